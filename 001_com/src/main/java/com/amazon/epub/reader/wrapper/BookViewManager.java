package com.amazon.epub.reader.wrapper;

import com.dalvilix.layout.BookFormatException;
import com.zalratec.core.layout.api.BookSource;
import com.zalratec.core.layout.ElementVisitor;
import com.zalratec.core.layout.Hyperlink;
import com.zalratec.core.layout.api.LayoutEngine;
import com.zalratec.core.layout.LayoutListener;
import com.zalratec.core.layout.api.Page;
import com.zalratec.core.layout.api.PageBlock;
import com.dalvilix.layout.Indexer;
import com.zalratec.core.layout.cache.LayoutCache;
import com.zalratec.core.media.MediaHost;
import com.amazon.imaging.Document;
import com.amazon.imaging.ImageDecoderFactory;
import com.amazon.book.settings.ReaderSettings;
import com.amazon.epub.reader.dither.SwtGraphics;

import java.io.IOException;

/**
 * <B>BookViewManager</B>
 * 
 *  This class handles the Book Layout related
 * operations in the reader.
 *
 */
public class BookViewManager implements BookView {
	
	 /**
	  * All calls are passed straight to this engine; this class keeps no state of its own.
	  */
	 LayoutEngine engine;    
	 
	    /**
	     * Constructs the BookViewManager instance.
	     * @param mediaHost
	     * @param fontFactory
	     * @param decoder
	     * @param style
	     * @param l
	     * @param layout
	     * @param config
	     * @param nav
	     */
	    public BookViewManager(MediaHost mediaHost, Document fontFactory, ImageDecoderFactory decoder,
	                                  ReaderSettings style, LayoutListener l, LayoutCache layout,
	                                  LayoutEngine.Config config, LayoutEngine.Callbacks nav)
	    {
	        this.engine = LayoutEngine.create(mediaHost, fontFactory, decoder, style, l, layout, config, nav);
	    }
	   
	    /**
	     * Creates a BookViewManager instance.
	     * @return The new BookViewManager.
	     */
	    public static BookViewManager create(MediaHost mediaHost, Document fontFactory,
	                                       ImageDecoderFactory decoder, ReaderSettings style,
	                                       LayoutListener l, LayoutCache layout,
	                                       LayoutEngine.Config config, LayoutEngine.Callbacks nav)
	    {
	        return new BookViewManager(mediaHost, fontFactory, decoder, style, l, layout, config, nav);
	    }  
	    
	    /**
	     * Opens the document from Book Path
	     * @param bookSource
	     * @param firstPageOffset
	     * @return <code>true</code> if the operation is successful or <code>false</code> if the operation fail
	     * @throws BookFormatException
	     */
	    public boolean openBook(BookSource bookSource, boolean firstPageOffset) throws BookFormatException
	    {
	        // The second flag is passed on to the engine as is.
	        return this.engine.openBook(bookSource, firstPageOffset);
	    }
	    
	    /**
	     * Returns the different sections present in the book.
	     * @return Different section titles as Hyperlink.
	     *      {@link Hyperlink}
	     */	    
	    public Hyperlink[] getTableOfContents() {
	        return this.engine.navigator.getTableOfContents();
	    }

	    /**
	     * Checks whether this document has "NextPage".
	     * @return Boolean value representing whether this document has "NextPage".
	     */
	    public boolean canGoNext() {
	        return this.engine.navigator.hasNextPage();
	    }
	    
	    /**
	     * Checks whether this document has "PreviousPage".
	     * @return Boolean value representing whether this document has "PreviousPage".
	     */
	    public boolean canGoPrevious() {
	        return this.engine.navigator.hasPreviousPage();
	    }
	    
	    /**
	     * Checks whether a next page number follows.
	     * @return Boolean value representing whether a next page number follows.
	     */	    
	    public boolean hasNextPageNumber() {
	        return this.engine.navigator.hasNextSection();
	    }

	    /**
	     * Checks whether a previous page number comes before.
	     * @return Boolean value representing whether a previous page number comes before.
	     */	    
	    public boolean hasPreviousPageNumber() {
	        return this.engine.navigator.hasPreviousSection();
	    }

	    /**
	     * Jumps to the next page in the document.
	     * @see <b>gotoPreviousPage</b> (Jumps to the Previous page in the document)
	     */
	    
	    public void gotoNextPage() {
	        this.engine.navigator.nextPage();
	    }

	    /**
	     * Jumps to the Previous page in the document.
	     * @see <b>gotoNextPage</b> (Jumps to the Next page in the document)
	     */
	    public void gotoPreviousPage() {
	        this.engine.navigator.previousPage();
	    }

	    /**
	     * Jumps to the Table Of contents page.
	     */	    
	    public boolean gotoToc() {
	        return this.engine.navigator.gotoTableOfContents();
	    }
	    
	    /**
	     * Jumps to the first page.
	     */	    
	    public void gotoFirstPage() {
	        this.engine.navigator.firstPage();
	    }

	    /**
	     * Jumps to where a guide item leads.
	     * @param link the guide item.
	     * @return Boolean value representing whether the operation is successful or not.
	     */	    
	    public boolean gotoGuideItem(Hyperlink link) {
	        return this.engine.navigator.goToSection(link);
	    }
	    
	    /**
	     * Returns the end position of the current page.
	     * @return End position as integer.
	     */
	    public int getCurrentEndPosition() {
	        return this.engine.pager.currentPosition();
	    }
	    
	    /**
	     * Returns the next page number.
	     * @return Page number as integer.
	     */
	    public int getNextPageNumber() throws IOException {
	        return this.engine.pager.pageCounter().value();
	    }

	    /**
	     * Returns the previous page number.
	     * @return Page number as integer.
	     */
	    public int getPreviousPageNumber() throws IOException {
	        return this.engine.pager.chapterCounter().value();
	    }
	    
	    /**
	     *  Returns the max position.
	     * @return Max position as integer.
	     */
	    public int getMaxPosition() {
	        return this.engine.pager.maxPosition();
	    }
	    
	    /**
	     * Returns the current position of the book.
	     * @return Current position as Indexer.
	     * @see Indexer
	     */
	    public Indexer getIndexer() throws IOException {
	        return this.engine.pager.getPosition();
	    }    
	    
	    /**
	     * Draws the current page onto the <b>SwtGraphics</b> g.
	     * @param g Graphics instance of onto which the image will be drawn.
	     */
	    public void drawPage(SwtGraphics g) {
	        // Draws directly from the engine, unlike the native-backed view which reads a bitmap
	        // file from disk.
	        this.engine.display.draw(g);
	    }

	    /**
	     * Set the size of the layout
	     * @param width Width of the layout to be set.
	     * @param height Height of the layout to be set.
	     */
	    public void setPageSize(int width, int height) {
	        this.engine.display.setSize(width, height);
	    }

	    /**
	     * Sets the default paragraph spacing in the current book.
	     * @param spaceBetweenParagraphs Spacing to be set.
	     * @return Boolean value representing whether the operation is successful or not.
	     */
	    public boolean setDefaultParagraphSpacing(int spaceBetweenParagraphs) {
	        return this.engine.display.setParagraphSpacing(spaceBetweenParagraphs);
	    }

	    /**
	     * Enables/Disables High Resolution images in book.
	     * @param high Value to set the high resolution images to.
	     */
	    public void enableHighResolutionImages(boolean high) {
	        this.engine.display.setHighResolution(high);
	    }

	    /**
	     * Sets the default paragraph identation of the book.
	     * @param indentation Indentation value to set the paragraph indent to.
	     * @return Boolean value representing whether the operation is successful or not.
	     */
	    public boolean setDefaultParagraphIndentation(int indentation) {
	        return this.engine.display.setParagraphIndentation(indentation);
	    }

	    /**
	     * Sets the font size of the current book.
	     * @param fontSize Font size to be set.
	     */
	    public void setFontSize(int fontSize) {
	        this.engine.display.style().setFontSize(fontSize);
	    }

	    /**
	     * Handles a click at the given location.
	     * @param x Horizontal position of the mouse click.
	     * @param y Vertical position of the mouse click.
	     * @param isContextMenu Not used here.
	     * @param create Passed on to the click handling.
	     * @return Result of the click handling.
	     */
	    public int handleTap(int x, int y, boolean isContextMenu, boolean create) {
	        // The isContextMenu flag is dropped; only the coordinates and the create flag reach
	        // the engine.
	        return this.engine.thumbnails.handleClick(x, y, create);
	    }

	    /**
	     * Returns the external link the last tap hit.
	     * @return The link as String, or null.
	     */
	    public String getExternalLink()
	    {
	        return this.engine.thumbnails.layoutName();
	    }

	    /**
	     * Checks whether the book is ready to load or display.
	     * @return Boolean that represents readiness of the book to load or display.
	     */
	    public boolean isReady()
	    {
	        return this.engine.thumbnails.isReady();
	    }

	    /**
	     * Returns the data of the last tapped image.
	     * @return Image data as byte[], or null.
	     */
	    public byte[] getImageData()
	    {
	        return this.engine.thumbnails.getThumbnail();
	    } 
	    
	    /**
	     * Closes the current book.
	     */
	    public void release() {
	    	this.engine.close();
	    }
	    
	    /**
	     * Returns the index of the current layout.
	     * @return Current layout index as integer.
	     */	    
	    public int getSectionIndex() {
	        return this.engine.getSectionIndex();
	    }

	    /**
	     * Returns the current file that is being opened.
	     * @return BookSource.
	     */
	    public BookSource getCurrentBook() {
	        return this.engine.getCurrentBook();
	    }	    
	    
	    /**
	     * Returns the current start position of the book.
	     * @return Integer that represents the start position of the book.
	     */
	    public int getCurrentStartPosition() {
	        // switchView reads this to move the native view when switching to an iPad or iPhone
	        // profile.
	        return this.engine.pager.currentStartPosition();
	    }	    	    
	    
	    /**
	     * Returns the metadata of the book.
	     * @return ElementVisitor of book metadata.
	     */
	    public ElementVisitor getMetadata()
	    {
	        return this.engine.getMetadata();
	    }	    
	    
	    /**
	     * Jumps to the start reading position.
	     * @param forward
	     */
	    public boolean gotoStartReading(boolean forward) {
	        return this.engine.gotoStartReading(forward);
	    }	    

	    /**
	     * Jumps to the given position.
	     * @param position Indexer to jump to.
	     */
	    public void gotoPosition(int position) {
	        // BookViewHolder.switchView calls this to carry the native view's start position over
	        // when leaving an iPad or iPhone profile.
	        this.engine.gotoPosition(position);
	    }	    
	    
	    @Override public void setLabel(String label) {this.engine.display.style().setLabel(label); }
	    @Override public void setFontWeight(int weight) {this.engine.display.style().setFontWeight(weight); }

		@Override public int getPageCount() {
			return this.engine.getPageCount();
		}

		@Override public void setLineHeight(int lineHeight) {this.engine.display.style().setLineHeight(lineHeight); }
		@Override public void setMargin(int margin) {this.engine.display.style().setMargin(margin); }
		@Override public void clearHighlights() {this.engine.display.clearHighlights();}
		@Override public boolean isFeatureEnabled(int feature) { return this.engine.features.isFeatureEnabled(feature); }
		@Override public void setFeatureEnabled(int feature) { this.engine.features.setFeatureEnabled(feature); }
		@Override public void setHyphenation(boolean enabled) { this.engine.blocks.setHyphenation(enabled); }
		/**
		 * Does nothing here; only the native-backed view moves to a cover page.
		 */
		@Override public void gotoCover() { }
		@Override
		public PageBlock createPageBlock(Page page, int width, ReaderSettings style, BookSource book, int height, int offset, int overflow)
		{
			return this.engine.createPageBlock(page, width, style, book, height, offset, overflow);
		}
		@Override
		public boolean acceptBlock(PageBlock block)
		{
			return this.engine.blocks.acceptBlock(block);
		}
}
