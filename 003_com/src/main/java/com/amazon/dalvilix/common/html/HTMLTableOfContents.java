package com.amazon.dalvilix.common.html;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.ContentProvider;
import com.amazon.ebook.androidsdk.TableOfContents;
import com.amazon.ebook.androidsdk.TableOfContentsEntry;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.content.Locatable;
import com.amazon.dalvilix.common.utils.logging.Logger2;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Wraps the book's SDK table of contents. Entries handed out are kept so close() can dispose them
 * all.
 */
public class HTMLTableOfContents {

    private static final Logger2 LOG = Logger2.getLogger("HTMLTableOfContents");

    private HTMLBook book;
    private boolean opened = false;

    // Object that provides access to the table of contents
    private TableOfContents tableOfContents = null;
    private HashSet entries = null;
    /**
     * Construct a HTMLTableOfContents.
     */
    public HTMLTableOfContents() {
        entries = new HashSet();
    }

    /**
     * Open a table of contents for a HTMLBook Must be called immediately after instantiation.
     *
     * @param book -
     *            The book whose table of contents we need
     * @param tocAvailable -
     *            if true, nothing is opened
     */
    public void open(HTMLBook book, boolean tocAvailable) {
        // When the flag is true, book stays null and nothing is opened, so isAvailable stays
        // false.
        if (tocAvailable) {
            return;
        }
        this.book = book;
        // retrieve book content provider, might be null
        ContentProvider bookContentProvider = this.book.getContentProvider();
        // first, verify the table of contents availability
        if ((bookContentProvider == null) || !bookContentProvider.isTableOfContentsAvailable()) {
            // toc hasn't been opened yet
            return;
        }
        try {
            // try to open the book TOC
            tableOfContents = bookContentProvider.getTableOfContents();
            // A null TOC leaves opened false.
            if (tableOfContents == null) {
                return;
            }
            opened = true;
        } catch (AndroidSDKException sdke) {
            LOG.error("HTMLTOC open error", sdke);
        } finally {
            // The provider is disposed in every case, including on success, once the TOC object
            // has been taken from it.
            bookContentProvider.dispose();
        }
    }

    /**
     * Close this table of contents
     */
    public void close() {

        // Safe to call repeatedly; every step is null-checked or idempotent.
        if (tableOfContents != null) {
            tableOfContents.dispose();
            tableOfContents = null;
        }
        disposeEntries();
        book = null;
        opened = false;

    }

    /**
     * Is this table of contents available for use.
     *
     * @return true if this table of contents can be used.
     */
    public boolean isAvailable() {
        // All three must hold; close() clears each of them.
        if (this.opened && this.book != null && this.tableOfContents != null) {
            return true;
        }
        return false;
    }

    /**
     * Find the first child under this locatable
     *
     * @param l
     *            - the reference locatable under which we want to find the first child
     * @return Locatable - the result
     * @exception BookException
     *                on any errors
     */
    public Locatable firstChild(Locatable l) throws BookException {
        TableOfContentsEntry entry = null;
        try {
            if (l != null) {
                // Any Locatable passed here must be an HTMLTableOfContentsEntry, or the cast
                // throws ClassCastException.
                entry = ((HTMLTableOfContentsEntry) l).getFirstChild();
            }
            return wrap(entry);
        } catch (AndroidSDKException sdke) {
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    /**
     * Find the last child under this locatable
     *
     * @param l
     *            - the reference locatable under which we want to find the last child
     * @return Locatable - the result
     * @exception BookException
     *                on any errors
     */
    public Locatable lastChild(Locatable l) throws BookException {
        TableOfContentsEntry entry = null;
        try {
            if (l != null) {
                entry = ((HTMLTableOfContentsEntry) l).getLastChild();
            }
            return wrap(entry);
        } catch (AndroidSDKException sdke) {
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    /**
     * Find the parent of this locatable
     *
     * @param l
     *            - the reference locatable under which we want to find the parent
     * @return Locatable - the parent of l
     * @exception BookException
     *                on any errors
     */
    public Locatable parent(Locatable l) throws BookException {
        TableOfContentsEntry entry = null;
        try {
            if (l != null) {
                entry = ((HTMLTableOfContentsEntry) l).getParent();
            }
            return wrap(entry);
        } catch (AndroidSDKException sdke) {
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    /**
     * Find the next sibling of this locatable
     *
     * @param l
     *            - the reference locatable under we want to find the next sibling
     * @return Locatable - the next sibling of l
     * @exception BookException
     *                on any errors
     */
    public Locatable nextSibling(Locatable l) throws BookException {
        TableOfContentsEntry entry = null;
        try {
            // A null reference starts at the first section, so next from nothing yields the first
            // entry.
            if (l == null) {
                entry = tableOfContents.getEntryForFirstSection();
            } else {
                entry = ((HTMLTableOfContentsEntry) l).getNextEntry();
            }
            return wrap(entry);
        } catch (AndroidSDKException sdke) {
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    /**
     * Find the previous sibling of this locatable
     *
     * @param l
     *            - the reference locatable under we want to find the previous sibling
     * @return Locatable - the previous sibling of l
     * @exception BookException
     *                on any errors
     */
    public Locatable previousSibling(Locatable l) throws BookException {
        TableOfContentsEntry entry = null;
        try {
            if (l == null) {
                // Also returns the first section for null, matching nextSibling.
                entry = tableOfContents.getEntryForFirstSection();
            } else {
                entry = ((HTMLTableOfContentsEntry) l).getPreviousEntry();
            }
            return wrap(entry);
        } catch (AndroidSDKException sdke) {
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    public Locatable entryAtPosition(int position) throws BookException {
        TableOfContentsEntry entry = null;
        try {
            // Needs open() to have succeeded; tableOfContents is null otherwise.
            entry = tableOfContents.getEntryFromPosition(position);
            return wrap(entry);
        } catch (AndroidSDKException sdke) {
            // error code 47: no entry at this position, ignore
            if (sdke.getErrorCode() == 47)
                return null;
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    private synchronized HTMLTableOfContentsEntry wrap(TableOfContentsEntry entry) {
        if (entry == null) {
            return null;
        }
        // The raw entry, not the wrapper, is recorded, so closing disposes it under any wrappers
        // still held.
        HTMLTableOfContentsEntry wrappedEntry = new HTMLTableOfContentsEntry(entry, this.book);
        entries.add(entry);
        return wrappedEntry;
    }

    /**
     * Synchronized with wrap so no entry is added while the set is being disposed and cleared.
     */
    private synchronized void disposeEntries() {
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            TableOfContentsEntry entry = (TableOfContentsEntry)iterator.next();
            entry.dispose();
        }
        entries.clear();
    }
}
