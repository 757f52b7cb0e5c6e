package com.amazon.dalvilix.common.html;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.TableOfContentsEntry;
import com.amazon.dalvilix.common.content.Locatable;
import com.amazon.dalvilix.common.content.UserLocation;
import com.amazon.dalvilix.common.utils.logging.Logger2;

/**
 * Locatable view of one SDK TOC entry. The book reference is needed to turn the entry position
 * into a user location.
 */
public class HTMLTableOfContentsEntry implements Locatable {

    private static final Logger2 LOG = Logger2.getLogger("HTMLTableOfContentsEntry");
    TableOfContentsEntry entry;
    private HTMLBook book;

    public HTMLTableOfContentsEntry(TableOfContentsEntry entry, HTMLBook book) {
        // Never null after construction, so the delegate methods need no check.
        if(entry == null) {
            throw new IllegalArgumentException("HTMLTOCEntry cannot be instantiated with null androidsdk TOCEntry");
        }
        this.entry = entry;
        this.book = book;
    }

    /**
     * Get the label. An empty string "" is returned in the event of any errors
     *
     * @return String - the label
     * @see Locatable#getLabel()
     */
    @Override
    public String getLabel() {
        // Starts as "" so an SDK failure yields an empty label rather than null.
        String result = "";
        try {
            result = entry.getLabel();
        } catch (AndroidSDKException e) {
            LOG.error("getLabel Failed", e);
        }
        return result;
    }

    /**
     * Get node class for this toc entry.
     *
     * @return the node class, or null in the event of any errors
     */
    public String getNodeClass() {
        String result = null;
        try {
            result = entry.getNodeClass();
        } catch (AndroidSDKException e) {
            LOG.error("getNodeType Failed", e);
        }
        return result;
    }

    /**
     * Get the location/position. null is returned in the event of any errors
     *
     * @return UserLocation
     * @see Locatable#getLocation()
     */
    @Override
    public UserLocation getLocation() {
        UserLocation result = null;
        try {
            // A null book makes fromLocation throw IllegalArgumentException, which is not caught
            // here.
            result = HTMLPosition.fromLocation(entry.getPosition(), book);
        } catch (AndroidSDKException sdke) {
            LOG.error("getPosition Failed", sdke);
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes by label and node class, which equals also compares, so equal entries hash alike.
        String label = getLabel();
        String nodeClass = getNodeClass();
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((nodeClass == null) ? 0 : nodeClass.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof HTMLTableOfContentsEntry)) return false;
        HTMLTableOfContentsEntry other = (HTMLTableOfContentsEntry) obj;
        // Each comparison makes SDK calls on both sides; on failure the fallback values ("", null,
        // null) are what get compared.
        String label1 = this.getLabel();
        String label2 = other.getLabel();
        if(label1 == null) {
            if(label2 != null) {
                return false;
            }
        } else {
            if(!label1.equals(label2)) {
                return false;
            }
        }

        String nodeclass1 = this.getNodeClass();
        String nodeclass2 = other.getNodeClass();
        if(nodeclass1 == null) {
            if(nodeclass2 != null) {
                return false;
            }
        } else {
            if(!nodeclass1.equals(nodeclass2)) {
                return false;
            }
        }


        // Each getLocation call builds a new HTMLPosition, which goes through the book's location
        // lookups.
        UserLocation position1 = this.getLocation();
        UserLocation position2 = other.getLocation();
        if(position1 == null) {
            if(position2 != null) {
                return false;
            }
        } else {
            // HTMLPosition equality ignores the location number and compares position fields only.
            if(!position1.equals(position2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the next entry of this TOC entry in TOC
     *
     * @return - the next entry
     * @throws AndroidSDKException
     */
    public TableOfContentsEntry getNextEntry() throws AndroidSDKException {
        return entry.getNextEntry();
    }

    /**
     * Get the previous entry of this TOC entry in TOC
     *
     * @return - the previous entry
     * @throws AndroidSDKException
     */
    public TableOfContentsEntry getPreviousEntry() throws AndroidSDKException {
        return entry.getPreviousEntry();
    }

    /**
     * Get the first child under this TOC entry
     *
     * @return - the first child
     * @throws AndroidSDKException
     */
    public TableOfContentsEntry getFirstChild() throws AndroidSDKException {
        return entry.getFirstChild();
    }

    /**
     * Get the last child under this TOC entry
     *
     * @return - the last child
     * @throws AndroidSDKException
     */
    public TableOfContentsEntry getLastChild() throws AndroidSDKException {
        return entry.getLastChild();
    }

    /**
     * Get the parent of this TOC entry
     *
     * @return - the parent
     * @throws AndroidSDKException
     */
    public TableOfContentsEntry getParent() throws AndroidSDKException {
        return entry.getParent();
    }

}
