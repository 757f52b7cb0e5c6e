package com.amazon.epub.reader.wrapper;

import com.zalratec.core.layout.Hyperlink;
import com.zalratec.core.layout.api.BookSource;
import com.zalratec.core.layout.ElementVisitor;
import com.zalratec.core.layout.api.Page;
import com.zalratec.core.layout.api.PageBlock;
import com.dalvilix.layout.Indexer;
import com.amazon.book.settings.ReaderSettings;
import com.amazon.epub.reader.dither.SwtGraphics;

import java.io.IOException;

/**
 * <B>BookView</B>
 * 
 * Interface to handle the book
 * view related methods.
 *
 */
public interface BookView {
    /**
     * Returns the different sections present in the book.
     * @return Different section titles as Hyperlink.
     *      {@link Hyperlink}
     */	    
    public Hyperlink[] getTableOfContents();
    /**
     * Checks whether this document has "NextPage".
     * @return Boolean value representing whether this document has "NextPage".
     */
    public boolean canGoNext();
    
    /**
     * Checks whether this document has "PreviousPage".
     * @return Boolean value representing whether this document has "PreviousPage".
     */
    public boolean canGoPrevious();
    
    /**
     * Checks whether a next page number follows.
     * @return Boolean value representing whether a next page number follows.
     */	    
    public boolean hasNextPageNumber();

    /**
     * Checks whether a previous page number comes before.
     * @return Boolean value representing whether a previous page number comes before.
     */	    
    public boolean hasPreviousPageNumber();

    /**
     * Jumps to the next page in the document.
     * @see <b>gotoPreviousPage</b> (Jumps to the Previous page in the document)
     */
    
    public void gotoNextPage();

    /**
     * Jumps to the Previous page in the document.
     * @see <b>gotoNextPage</b> (Jumps to the Next page in the document)
     */
    public void gotoPreviousPage();

    /**
     * Jumps to the Table Of contents page.
     */	    
    public boolean gotoToc();
    
    /**
     * Jumps to the first page.
     */	    
    public void gotoFirstPage();

    /**
     * Jumps to where a guide item leads.
     * @param link the guide item.
     * @return Boolean value representing whether the operation is successful or not.
     */	    
    public boolean gotoGuideItem(Hyperlink link);
    
    /**
     * Returns the end position of the current page.
     * @return End position as integer.
     */
    public int getCurrentEndPosition();
    
    /**
     * Returns the next page number.
     * @return Page number as integer.
     */
    public int getNextPageNumber() throws IOException;
    
    /**
     * Returns the previous page number.
     * @return Page number as integer.
     */
    public int getPreviousPageNumber() throws IOException;
    
    /**
     * @return Returns the max position.
     */
    public int getMaxPosition();
    
    /**
     * Returns the current position of the book.
     * @return Current position as Indexer.
     * @see Indexer
     */
    public Indexer getIndexer() throws IOException;    
    
    /**
     * Draws the current page onto the <b>SwtGraphics</b> g.
     * @param g Graphics instance of onto which the image will be drawn.
     */
    public void drawPage(SwtGraphics g);

    /**
     * Set the size of the layout
     * @param width Width of the layout to be set.
     * @param height Height of the layout to be set.
     */
    public void setPageSize(int width, int height);

    /**
     * Sets the default paragraph spacing in the current book.
     * @param spaceBetweenParagraphs Spacing to be set.
     * @return Boolean value representing whether the operation is successful or not.
     */
    public boolean setDefaultParagraphSpacing(int spaceBetweenParagraphs);

    /**
     * Enables/Disables High Resolution images in book.
     * @param high Value to set the high resolution images to.
     */
    public void enableHighResolutionImages(boolean high);

    /**
     * Sets the default paragraph identation of the book.
     * @param indentation Indentation value to set the paragraph indent to.
     * @return Boolean value representing whether the operation is successful or not.
     */
    public boolean setDefaultParagraphIndentation(int indentation);

    /**
     * Sets the font size of the current book.
     * @param fontSize Font size to be set.
     */
    public void setFontSize(int fontSize);

    /**
     * Handles a click at the given location.
     * @param x Horizontal position of the mouse click.
     * @param y Vertical position of the mouse click.
     * @param isContextMenu
     * @param create
     * @return Result of the click handling.
     */
    public int handleTap(int x, int y, boolean isContextMenu, boolean create);

    /**
     * Returns the external link the last tap hit.
     * @return The link as String, or null.
     */
    public String getExternalLink();

    /**
     * Checks whether the book is ready to load or display.
     * @return Boolean that represents readiness of the book to load or display.
     */
    public boolean isReady();

    /**
     * Returns the data of the last tapped image.
     * @return Image data as byte[], or null.
     */
    public byte[] getImageData();
    
    /**
     * Jumps to the given position.
     * @param position Indexer to jump to.
     */
    public void gotoPosition(int position);
    
    /**
     * Jumps to the start reading position.
     * @param forward
     */
    public boolean gotoStartReading(boolean forward);
    
    /**
     * Returns the index of the current layout.
     * @return Current layout index as integer.
     */	    
    public int getSectionIndex();
    
    /**
     * Returns the current file that is being opened.
     * @return BookSource.
     */
    public BookSource getCurrentBook();
    
    /**
     * Returns the current start position of the book.
     * @return Integer that represents the start position of the book.
     */
    public int getCurrentStartPosition();
    
    /**
     * Returns the metadata of the book.
     * @return ElementVisitor of book metadata.
     */
    public ElementVisitor getMetadata();
    
    /**
     * Sets the Label of the Book. 
     * @param label
     */
    public void setLabel(String label);
    
    /**
     * Sets the Font weight of the Book. 
     * @param weight
     */
    public void setFontWeight(int weight);
    
    /**
     * Gets the Page count of the Book. 
     */
    public int getPageCount();
    /**
     * Sets the margin of the book. 
     * @param vmargin
     */
    public void setMargin(int vmargin);
    
    /**
     * Sets the Lineheight of the Book. 
     * @param lineHeight
     */
    public void setLineHeight(int lineHeight);
    
    /**
     * Clears the highlights.
     */
    public void clearHighlights();
    
    /**
     * checks whether Feature is enabled 
     * @param feature
     * @return status
     */
    public boolean isFeatureEnabled(int feature);
    
    /**
     * Enables/Disables Feature
     * @param feature
     */
    public void setFeatureEnabled(int feature);
    
    /**
     * Set the Hyphenation on/off
     * @param enabled
     */
    public void setHyphenation(boolean enabled);
    
    /*
     * Opens the cover page
     */
    public void gotoCover();
    
    /**
     * Implementations may return null; the native-backed view always does.
     */
    PageBlock createPageBlock(Page page, int width, ReaderSettings style, BookSource book, int height, int offset, int overflow);
    
    /**
     * The native-backed view always returns false.
     */
    boolean acceptBlock(PageBlock block);
}
