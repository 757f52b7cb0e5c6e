package com.amazon.dalvilix.common.touch.html;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.ContentProvider;
import com.amazon.ebook.androidsdk.TableOfContents;
import com.amazon.ebook.androidsdk.TableOfContentsEntry;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

import java.util.HashSet;
import java.util.Iterator;

/**
 * The table of contents of a Mobi8 {@link HtmlBook}, read through the SDK. Entries handed out are
 * kept so close() can dispose them all.
 */
public class Mobi8Content
{
    private static final AbstractLogger LOG = AbstractLogger.getLogger("Mobi8Content");

    /**
     * SDK error code for a position that has no table of contents entry.
     */
    private static final int NO_ENTRY_AT_POSITION = 47;

    private HtmlBook book;
    private boolean opened = false;
    private TableOfContents tableOfContents = null;
    private HashSet entries = new HashSet();

    /**
     * Opens the table of contents of a book.
     * 
     * @param aBook
     *            the book whose table of contents is read
     * @param tocAvailable
     *            if true, nothing is opened
     */
    public void open(HtmlBook aBook, boolean tocAvailable)
    {
        // A true flag leaves this object unopened, so isAvailable stays false.
        if (tocAvailable)
        {
            return;
        }
        // The book is set before the provider checks, so it stays set even when no table is found.
        // Even then, opened stays false.
        this.book = aBook;
        ContentProvider contentProvider = this.book.openContentProvider();
        if ((contentProvider == null) || !contentProvider.isTableOfContentsAvailable())
        {
            return;
        }
        try
        {
            tableOfContents = contentProvider.getTableOfContents();
            // A null table leaves opened false.
            opened = tableOfContents != null;
        }
        catch (AndroidSDKException sdke)
        {
            // An SDK error is logged, not thrown, and this object stays unavailable.
            LOG.error("Mobi8Content open error", sdke);
        }
        finally
        {
            // The provider is disposed as soon as the table is fetched. The table itself is kept
            // until close.
            contentProvider.dispose();
        }
    }

    /**
     * Closes this table of contents and disposes every entry handed out.
     */
    public void close()
    {
        if (tableOfContents != null)
        {
            tableOfContents.dispose();
            tableOfContents = null;
        }
        disposeEntries();
        // After close, isAvailable is false until open succeeds again.
        book = null;
        opened = false;
    }

    /**
     * @return true if this table of contents can be used.
     */
    public boolean isAvailable()
    {
        return opened && book != null && tableOfContents != null;
    }

    public Locatable firstChild(Locatable l) throws BookException
    {
        try
        {
            // l must be an entry handed out by this object, or the cast throws ClassCastException.
            // A null l gives null.
            return wrap(l == null ? null : ((HtmlTocEntry)l).getFirstChild());
        }
        catch (AndroidSDKException sdke)
        {
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    public Locatable lastChild(Locatable l) throws BookException
    {
        try
        {
            return wrap(l == null ? null : ((HtmlTocEntry)l).getLastChild());
        }
        catch (AndroidSDKException sdke)
        {
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    public Locatable parent(Locatable l) throws BookException
    {
        try
        {
            return wrap(l == null ? null : ((HtmlTocEntry)l).getParent());
        }
        catch (AndroidSDKException sdke)
        {
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    /**
     * @return the next sibling of l, or the first entry when l is null
     */
    public Locatable nextSibling(Locatable l) throws BookException
    {
        try
        {
            // Callers check isAvailable first, since tableOfContents is null until a successful
            // open.
            return wrap(l == null ? tableOfContents.getEntryForFirstSection() : ((HtmlTocEntry)l).getNextEntry());
        }
        catch (AndroidSDKException sdke)
        {
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    /**
     * @return the previous sibling of l, or the first entry when l is null
     */
    public Locatable previousSibling(Locatable l) throws BookException
    {
        try
        {
            return wrap(l == null ? tableOfContents.getEntryForFirstSection() : ((HtmlTocEntry)l).getPreviousEntry());
        }
        catch (AndroidSDKException sdke)
        {
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    /**
     * @return the entry that covers the position, or null if there is none
     */
    public Locatable entryAtPosition(int position) throws BookException
    {
        try
        {
            return wrap(tableOfContents.getEntryFromPosition(position));
        }
        catch (AndroidSDKException sdke)
        {
            // A position outside every entry is an ordinary miss, not an error.
            if (sdke.getErrorCode() == NO_ENTRY_AT_POSITION)
            {
                return null;
            }
            throw new BookException(sdke.getMessage(), sdke);
        }
    }

    /**
     * Synchronized with disposeEntries, so an entry cannot be added while close is emptying the
     * set.
     */
    private synchronized HtmlTocEntry wrap(TableOfContentsEntry entry)
    {
        if (entry == null)
        {
            return null;
        }
        // The SDK entry is kept so close can dispose it. The set holds each entry object once,
        // however often it is wrapped.
        entries.add(entry);
        // Each call makes a new wrapper, even for an entry already handed out.
        return new HtmlTocEntry(entry, this.book);
    }

    private synchronized void disposeEntries()
    {
        Iterator iterator = entries.iterator();
        while (iterator.hasNext())
        {
            ((TableOfContentsEntry)iterator.next()).dispose();
        }
        entries.clear();
    }
}
