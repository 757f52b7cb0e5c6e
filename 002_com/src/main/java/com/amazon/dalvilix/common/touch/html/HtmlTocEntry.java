/*
 * Wraps an Android SDK table-of-contents entry so it can be placed in an HtmlBook. The label and
 * node class are read directly from the entry. The location is built by passing the entry's
 * position and the book to HtmlPosition.fromPosition. Each of these reads catches
 * AndroidSDKException, logs it and returns a fallback value instead of throwing. The navigation
 * methods hand back unwrapped SDK entries and let the exception propagate to the caller.
 */
package com.amazon.dalvilix.common.touch.html;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.TableOfContentsEntry;
import com.amazon.dalvilix.common.touch.Location;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

public class HtmlTocEntry implements Locatable
{
    private static final AbstractLogger LOG = AbstractLogger.getLogger("HTMLTableOfContentsEntry");

    /**
     * Wrapped table of contents entry.
     */
    TableOfContentsEntry entry;

    /**
     * HtmlBook reference
     */
    private HtmlBook book;

    /**
     * Only the entry is checked for null. aBook must also be non-null for getLocation to work,
     * because fromPosition throws IllegalArgumentException for a null book.
     */
    public HtmlTocEntry(TableOfContentsEntry aTOCEntry, HtmlBook aBook)
    {
        super();

        if (aTOCEntry != null)
        {
            entry = aTOCEntry;
            book = aBook;
        }
        else
        {
            throw new IllegalArgumentException("HTMLTOCEntry cannot be instantiated with null androidsdk TOCEntry");
        }

    }

    public String getLabel()
    {
        try
        {
            return entry.getLabel();
        }
        catch (AndroidSDKException sdke)
        {
            LOG.error("getLabel Failed", sdke);
        }
        // An empty label is returned on failure, so two entries whose labels both fail to load
        // count as equal on label in equals.
        return "";
    }

    public String getNodeClass()
    {
        try
        {
            return entry.getNodeClass();
        }
        catch (AndroidSDKException sdke)
        {
            LOG.error("getNodeType Failed", sdke);
        }
        return null;
    }

    public Location getLocation()
    {
        try
        {
            // Each call builds a new HtmlPosition, asking the book for the end position and two
            // user locations. equals calls this once for each side.
            return HtmlPosition.fromPosition(entry.getPosition(), book);
        }
        catch (AndroidSDKException sdke)
        {
            LOG.error("getPosition Failed", sdke);
        }

        return null;

    }

    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hash uses label and class, which equals also compares, so equal entries hash alike.
        String label = getLabel();
        String nodeClass = getNodeClass();
        // For example, with a null label and a null class the result is 31 * (31 * 1 + 0) + 0 =
        // 961.
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((nodeClass == null) ? 0 : nodeClass.hashCode());
        return result;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof HtmlTocEntry))
        {
            return false;
        }
        HtmlTocEntry other = (HtmlTocEntry)obj;
        // Compare label attribute.
        String label = this.getLabel();
        String otherLable = other.getLabel();
        if (label == null)
        {
            if (otherLable != null)
            {
                return false;
            }
        }
        else if (!label.equals(otherLable))
        {
            return false;
        }

        // Compare NodeClass attribute.
        String nodeType = this.getNodeClass();
        String otherNodeClss = other.getNodeClass();
        if (nodeType == null)
        {
            if (otherNodeClss != null)
            {
                return false;
            }
        }
        else if (!nodeType.equals(otherNodeClss))
        {
            return false;
        }

        // Compare document Location attribute.
        Location location = this.getLocation();
        Location otherLocation = other.getLocation();
        // Locations are compared with HtmlPosition.equals, so two entries of the same book match
        // here when their SDK positions give the same position value.
        if (location == null)
        {
            if (otherLocation != null)
            {
                return false;
            }
        }
        else if (!location.equals(otherLocation))
        {
            return false;
        }

        return true;
    }

    /**
     * Unlike the getters, these return raw SDK entries that are not wrapped with the book, and
     * they throw on failure.
     */
    public TableOfContentsEntry getNextEntry() throws AndroidSDKException
    {
        return entry.getNextEntry();
    }

    public TableOfContentsEntry getPreviousEntry() throws AndroidSDKException
    {
        return entry.getPreviousEntry();
    }

    public TableOfContentsEntry getFirstChild() throws AndroidSDKException
    {
        return entry.getFirstChild();
    }

    public TableOfContentsEntry getLastChild() throws AndroidSDKException
    {
        return entry.getLastChild();
    }

    public TableOfContentsEntry getParent() throws AndroidSDKException
    {
        return entry.getParent();
    }

}
