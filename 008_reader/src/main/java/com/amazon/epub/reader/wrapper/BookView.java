package com.amazon.epub.reader.wrapper;

import com.zalratec.engine.book.model.Annotations;
import com.zalratec.engine.book.model.BookMetadata;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.Indexer;
import com.amazon.epub.reader.image.GcCanvas;

import java.io.IOException;

/**
 * Common view over an open book, implemented by BookViewManager and BookViewManager_Iphone.
 * Positions are ints within the book, and getMaxPosition gives the upper one.
 */
public interface BookView {

	/**
     * Returns an array of the spine items within the current book.
     * @return an array of the spine items within the current book.
     */
    public Annotation[] getSpineItems();
    /**
     * Returns whether the page is able to move to the next page.
     * @return true if this is possible the page; false otherwise.
     */
    public boolean canGoNext();

    /**
     * Returns whether the page is able to move to the previous page.
     * @return true if this is possible the page; false otherwise.
     */
    public boolean canGoPrevious();

    /**
     * Returns whether a next page number follows.
     * @return true if a next page number follows; false otherwise.
     */
    public boolean hasNextPageNumber();

    /**
     * Returns whether a previous page number comes before.
     * @return true if a previous page number comes before; false otherwise.
     */
    public boolean hasPreviousPageNumber();

    /**
     * Go to the next page in the book.
     */
    public void gotoNextPage();

    /**
     * Go to the previous page in the book.
     */
    public void gotoPreviousPage();

    /**
     * Go to the  TOC page.
     */
    public boolean gotoToc();

    /**
     * Go to the first page in the book.
     */
    public void gotoFirstPage();

    /**
     * Takes the user to where a guide item leads.
     * @param guideItem the guide item.
     * @return true unless the guide item does not exist or is not flowable.
     */
    public boolean gotoGuideItem(Annotation guideItem);

    /**
     * Returns the end position of the current page.
     * @return the end position value.
     */
    public int getCurrentEndPosition();

    /**
     * Returns the next page number.
     * @return the page number.
     * @throws IOException
     */
    public int getNextPageNumber() throws IOException;

    /**
     * Returns the previous page number.
     * @return the page number.
     * @throws IOException
     */
    public int getPreviousPageNumber() throws IOException;

    /**
     * Returns the maximum position in the current book.
     * @return the maximum position in the current book.
     */
    public int getMaxPosition();

    /**
     * Returns the <code>Indexer</code> instance of the current page.
     *
     * @return the current spine item's Indexer instance.
     */
    public Indexer getIndexer() throws IOException;

    /**
     * Draws the current page on the given <code>GcCanvas</code>.
     *
     * @param canvas the instance of <code>GcCanvas</code> to draw the page on.
     */
    public void drawPage(GcCanvas canvas);

    /**
     * Sets the witdh and the height of the display
     * @param width
     * @param height
     */
    public void setPageSize(int width, int height);

    /**
     * Applies a default paragraph spacing and returns the implementation's result.
     */
    public boolean setDefaultParagraphSpacing(int spacing);

    /**
     * Switches high-resolution image rendering on or off.
     */
    public void enableHighResolutionImages(boolean isHighResolutionImagesEnabled);

    /**
     * Applies a default paragraph indentation and returns the implementation's result.
     */
    public boolean setDefaultParagraphIndentation(int indentation);

    /**
     * Sets the render view's text size.
     * @param fontSize the text size to use.
     */
    public void setFontSize(int fontSize);

    /**
     * Based on the current x,y position of the mouse it determines which link within the TOC
     * was clicked on and loads the corresponding book/location within the book.
     * @param x the x position relative to the left of the render view.
     * @param y the y position relative to the top of the rendered view.
     * @return 0 if there was no hit for a link; 1 if the user clicked on a valid link; -1 if there was an error.
     */
    public int handleTap(int x, int y, boolean isMouseRightButton, boolean isSingleClick );


    /**
     * Retrieves the external link the last tap hit.
     * @return the link, or null.
     */
    public String getExternalLink();

    /**
     * Returns whether the book is ready to be flipped.
     * @return true if ready; false otherwise.
     */
    public boolean isLoaded();
    

    /**
     * Returns the image data.
     * @return the image data.
     */
    public byte[] getImageData();
    /**
     * Takes the user to a position within the current <code>Annotation</code>.
     * @param position the position within the current spineitem to go to.
     */
    public void gotoPosition(int position);

    /*
     * True for Start Reading False for Cover
     */
    public boolean gotoStartReading(boolean isIphoneLibOpen);


    /**
     * Returns the page number based on whether it's a print page or reflowed page.
     * @return the page number.
     */
    public int getPageNumber();

    /**
     * Returns the navigation metadata for the current book.
     * @return the navigation metadata for the current book.
     */
    public BookMetadata getNavigation();

    /**
     * Returns the starting position of the book for the current page.
     * @return the starting position value.
     */
    public int getCurrentStartPosition();

    /**
     * Returns all of the parsed highlights for this book.
     * @return  ParsedHighlights instance for this book.
     */
    public Annotations getAnnotations();
    
    /**
     * The style setters from here on may be no-ops in an implementation; BookViewManager_Iphone
     * ignores them.
     */
    public void setText(String value);
    
    public void setColor(int value);

    public void setMargin(int value);

    public void setLineSpacing(int value);

	/**
	 * Clears the renderer's cache.
	 */
	public void clearCache();
	
	/**
	 * Selection is addressed by a book position, not by screen coordinates.
	 */
	public boolean isSelected(int position) ;

    public void select(int position);
    
    
    /**
     * Toggles night mode; implementations may ignore it.
     */
    public void setNightMode(boolean nightModeEnabled);
	
    /**
     * Moves to the cover of the book.
     */
    public void gotoCover();
}
