package com.amazon.epub.reader.wrapper;

import com.zalratec.engine.book.model.Annotations;
import com.dalvilix.layout.BookFormatException;
import com.zalratec.engine.book.model.BookMetadata;
import com.zalratec.engine.book.model.BookSession;
import com.zalratec.engine.book.model.Settings;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.Indexer;
import com.zalratec.engine.book.storage.Storage;
import com.dalvilix.engine.format.pdb.BookStore;
import com.amazon.common.core.Logger2;
import com.amazon.common.core.Resources;
import com.amazon.common.device.Device2;
import com.amazon.epub.reader.image.GcCanvas;

import java.io.IOException;

/**
 * Controls all of the interactions with a book using the <code>BookSession</code> instance  created in its
 * constructor. It manages the state, e.g. flipping pages.
 */
public class BookViewManager implements BookView {
    /**
     * All calls delegate to this session. It is assigned only in the constructor within this
     * class.
     */
    BookSession session;

    /**
     * Constructor, also used by the <code>create()</code> static factory method.
     * @param config   User-configurable settings
     */
    public BookViewManager(BookStore config, Resources resources, Logger2 logger, Device2 device,
                           Settings settings, Storage storage, BookSession.MetadataParser metadataParser,
                           BookSession.HighlightsExporter highlightsExporter) {
        // Building the session does not open a book; openBook must be called before navigation or
        // rendering.
        this.session = BookSession.create(config, resources, logger, device, settings, storage, metadataParser,
            highlightsExporter);
    }

    /**
     * Static factory method to create an instance of this class.
     * @return an instance of this class.
     */
    public static BookViewManager create(BookStore config, Resources resources, Logger2 logger, Device2 device,
                                         Settings settings, Storage storage, BookSession.MetadataParser metadataParser,
                                         BookSession.HighlightsExporter highlightsExporter) {
        // Same as calling the constructor directly.
        return new BookViewManager(config, resources, logger, device, settings, storage, metadataParser,
            highlightsExporter);
    }
    
    /**
     * Open a book at a specific position or start at the beginning.
     * @param metadata  the metadata object for the book.
     * @param isReopen true if an existing book, so start at the position the book
     *                 was last read at; false if a new book so start at the beginning.
     * @return status as a boolean.
     */
    public boolean openBook(BookMetadata metadata, boolean isReopen) throws BookFormatException {
        // isReopen decides whether the session resumes at the last read position or starts at the
        // beginning.
        return session.openBook(metadata, isReopen);
    }

    /**
     * Returns an array of the spine items within the current book.
     * @return an array of the spine items within the current book.
     */
    public Annotation[] getSpineItems() {
        return session.navigator.getSpineItems();
    }

    /**
     * Returns whether the page is able to move to the next page.
     * @return true if this is possible the page; false otherwise.
     */
    public boolean canGoNext() {
        return session.navigator.hasNextPage();
    }

    /**
     * Returns whether the page is able to move to the previous page.
     * @return true if this is possible the page; false otherwise.
     */
    public boolean canGoPrevious() {
        return session.navigator.hasPreviousPage();
    }

    /**
     * Returns whether a next page number follows.
     * @return true if a next page number follows; false otherwise.
     */
    public boolean hasNextPageNumber() {
        return session.navigator.isBookOpen();
    }

    /**
     * Returns whether a previous page number comes before.
     * @return true if a previous page number comes before; false otherwise.
     */
    public boolean hasPreviousPageNumber() {
        return session.navigator.isFirstPage();
    }

    /**
     * Go to the next page in the book.
     */
    public void gotoNextPage() {
        session.navigator.nextPage();
    }

    /**
     * Go to the previous page in the book.
     */
    public void gotoPreviousPage() {
        session.navigator.previousPage();
    }

    /**
     * Go to the  TOC page.
     */
    public boolean gotoToc() {
        return session.navigator.gotoTableOfContents();
    }

    /**
     * Go to the first page in the book.
     */
    public void gotoFirstPage() {
        session.navigator.firstPage();
    }

    /**
     * Takes the user to where a guide item leads.
     * @param guideItem the guide item.
     * @return true unless the guide item does not exist or is not flowable.
     */
    public boolean gotoGuideItem(Annotation guideItem) {
        return session.navigator.gotoSpineItem(guideItem);
    }

    /**
     * Returns the end position of the current page.
     * @return the end position value.
     */
    public int getCurrentEndPosition() {
        // The end position of the page is the pagination's current position.
        return session.pagination.getCurrentPosition();
    }

    /**
     * Returns the next page number.
     * @return the page number.
     * @throws IOException
     */
    public int getNextPageNumber() throws IOException {
        return session.pagination.getLastPage().getNumber();
    }

    /**
     * Returns the previous page number.
     * @return the page number.
     * @throws IOException
     */
    public int getPreviousPageNumber() throws IOException {
        return session.pagination.getCurrentPage().getNumber();
    }

    /**
     * Returns the maximum position in the current book.
     * @return the maximum position in the current book.
     */
    public int getMaxPosition() {
        return session.pagination.getMaxPosition();
    }

    /**
     * Returns the <code>Indexer</code> instance of the current page.
     *
     * @return the current spine item's Indexer instance.
     */
    public Indexer getIndexer() throws IOException {
        return session.pagination.getTextStream();
    }

    /**
     * Draws the current page on the given <code>GcCanvas</code>.
     *
     * @param canvas the instance of <code>GcCanvas</code> to draw the page on.
     */
    public void drawPage(GcCanvas canvas) {
        session.renderer.setCanvas(canvas);
    }

    /**
     * Sets the witdh and the height of the display
     * @param width
     * @param height
     */
    public void setPageSize(int width, int height) {
        session.renderer.setSize(width, height);
    }

    public boolean setDefaultParagraphSpacing(int spacing) {
        return session.renderer.setParagraphSpacing(spacing);
    }

    public void enableHighResolutionImages(boolean isHighResolutionImagesEnabled) {
        session.renderer.setHighResolutionImages(isHighResolutionImagesEnabled);
    }

    public boolean setDefaultParagraphIndentation(int indentation) {
        return session.renderer.setParagraphIndentation(indentation);
    }

    /**
     * Sets the render view's text size.
     * @param fontSize the text size to use.
     */
    public void setFontSize(int fontSize){
    	// Font size, text, color, margin and line spacing all go through the renderer's shared
    	// style object.
    	session.renderer.getStyle().setFontSize(fontSize);
    }

    /**
     * Based on the current x,y position of the mouse it determines which link within the TOC
     * was clicked on and loads the corresponding book/location within the book.
     * @param x the x position relative to the left of the render view.
     * @param y the y position relative to the top of the rendered view.
     * @return 0 if there was no hit for a link; 1 if the user clicked on a valid link; -1 if there was an error.
     */
    public int handleTap(int x, int y, boolean isMouseRightButton, boolean isSingleClick ) {
        return this.session.pageView.mouseUp(x, y,isSingleClick);
    }

    /**
     * Retrieves the external link the last tap hit.
     * @return the link, or null.
     */
    public String getExternalLink() {
        return session.pageView.getDirection();
    }

    /**
     * Returns whether the book is ready to be flipped.
     * @return true if ready; false otherwise.
     */
    public boolean isLoaded() {
        return session.pageView.isLoaded();
    }

    /**
     * Returns the image data.
     * @return the image data.
     */
    public byte[] getImageData() {
        return session.pageView.getImageData();
    }

    /**
     * Sets whether full text search is enabled.
     * @param searchMode true if enabled; false otherwise.
     */
    public void setSearchMode(boolean searchMode) {
        // Not part of BookView, so it is only reachable through this concrete type.
        this.session.setSearchMode(searchMode);
    }

    /**
     * Takes the user to a position within the current <code>Annotation</code>.
     * @param position the position within the current spineitem to go to.
     */
    public void gotoPosition(int position) {
        session.gotoPosition(position);
    }

    /*
     * True for Start Reading False for Cover
     */
    public boolean gotoStartReading(boolean isIphoneLibOpen) {
        return session.gotoStartReading(isIphoneLibOpen);
    }

    /**
     * Returns the page number based on whether it's a print page or reflowed page.
     * @return the page number.
     */
    public int getPageNumber() {
        return session.getPageNumber();
    }

    /**
     * Returns the navigation metadata for the current book.
     * @return the navigation metadata for the current book.
     */
    public BookMetadata getNavigation() {
        return session.getNavigation();
    }

    /**
     * Returns the starting position of the book for the current page.
     * @return the starting position value.
     */
    public int getCurrentStartPosition() {
        // The start of the current page, paired with getCurrentEndPosition for its end.
        return session.pagination.getStartPosition();
    }

    /**
     * Returns all of the parsed highlights for this book.
     * @return  ParsedHighlights instance for this book.
     */
    public Annotations getAnnotations() {
        return session.getAnnotations();
    }
    
    public void setText(String value){
    	session.renderer.getStyle().setText(value);
    }
    
    public void setColor(int value) {
    	session.renderer.getStyle().setColor(value);
    }

    public void setMargin(int value) {
    	session.renderer.getStyle().setMargin(value);
    }

    public void setLineSpacing(int value) {
    	session.renderer.getStyle().setLineSpacing(value);
    }

	public void clearCache() {
		session.renderer.clearCache();
	}
	
	public boolean isSelected(int position) {
        // Selection state lives in the session's selection object and is keyed by position.
        return session.selection.isSelected(position);
    }

    public void select(int position) {
    	session.selection.select(position);
    }
    
    public void setNightMode(boolean nightModeEnabled) {
    	// Night mode is held by the session theme, not by the renderer style.
    	session.theme.setNightMode(nightModeEnabled);
    }
    
    public void gotoCover() {
    }

}
