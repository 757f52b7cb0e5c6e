/*
 * Finds the nearest "<img" tag after or before the reading position and moves the reader there.
 * nextImage and previousImage call findNextImage or findPreviousImage, which open a separate Book
 * from the current document's file, walk it page by page from the clamped current offset and close
 * it in a finally block. A found offset is shown through showImage, which records the position it
 * leads to. lastImageOffset and lastPosition carry state between calls, so a repeat request skips
 * the image just shown until the reader moves and resetIfMoved clears it.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.ui.ReaderState;
import com.amazon.epub.reader.view.Dialogs;
import com.amazon.epub.reader.view.PreviewPane;
import com.amazon.epub.reader.toolbar.TextTrimmer;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.dalvilix.layout.BookFormatException;
import com.zalratec.core.layout.engine.book.Book;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageFlipper {

	/**
	 * Absolute text offset of the last image found, or -1 when none has been found since the
	 * position last changed.
	 */
	private int lastImageOffset = -1;
	private Pattern imgTagPattern;
	PreviewPane reader;
	/**
	 * Reading position recorded right after the last showImage; -1 until the first one.
	 */
	private int lastPosition = -1;
	private Logger logger;
	
	public ImageFlipper(PreviewPane reader) {
		this.logger = Logger.getLogger(this.getClass().getName());
		this.reader = reader;
		// Matches only the tag opening in any letter case; each match start is the tag's offset
		// within the page text.
		this.imgTagPattern = Pattern.compile("<img",Pattern.CASE_INSENSITIVE);
	}
	
	
	/**
	 * Outcome of one search; findPreviousImage yields only NO_PREVIOUS_IMAGE or IMAGE_AVAILABLE.
	 */
	enum ImageState {
		NO_NEXT_IMAGE, NO_PREVIOUS_IMAGE, BOOK_STILL_DOWNLOADING, IMAGE_AVAILABLE;
	}
	
	/**
	 * Pairs a search outcome with the absolute offset found, which is -1 unless the state is
	 * IMAGE_AVAILABLE.
	 */
	class ImageResult {
		int offset;
		ImageState state;
		
		ImageResult(int offset, ImageState state) {
			this.offset = offset;
			this.state = state;
		}

		int getOffset() {
			return offset;
		}

		ImageState getState() {
			return state;
		}
	
	}
	
	/**
	 * Returns true only when an image was found and shown; the other states return false and show
	 * a dialog naming the cause only when showScreens is true.
	 */
	public boolean nextImage(boolean showScreens) {
		boolean success = false;
		ImageResult result = findNextImage();
		int currentImgLoc = result.getOffset();
		if(result.getState() == ImageState.IMAGE_AVAILABLE){
			showImage(currentImgLoc);
			success = true;
		} else if (result.getState() == ImageState.NO_NEXT_IMAGE){
			String msg = "No more images ahead";
			String title = "No Image";
			showMessage(showScreens, title, msg);
		} else if (result.getState() == ImageState.BOOK_STILL_DOWNLOADING){
			String title = "No Image";
			// With no download state the title stays empty and the message just has a blank line.
			ReaderState rs = reader.getHost().getDownloads().getCurrentState();
			String bookName = "";
			if(rs != null) {
				bookName = rs.getTitle();
			}
			String msg = "Book is still downloading\n"+bookName+"\ntry after some time";
			showMessage(showScreens, title, msg);
		}
		
		
		return success;
	}

	public boolean previousImage(boolean showScreens) {
		boolean success = false;
		ImageResult result = findPreviousImage();
		int currentImgLoc = result.getOffset();
		if(result.getState() == ImageState.IMAGE_AVAILABLE){
			showImage(currentImgLoc);
			success = true;
		} else {
			String msg = "No more images behind";
			String title = "No Image";
			showMessage(showScreens, title, msg);
		}
		
		return success;
	}

	ImageResult findPreviousImage(){
		int foundImgLoc = -1;
		String filePath = reader.getCurrentBook().getDocument().getFilePath();
		logger.log(Level.INFO, " indexing image tags started for " + filePath);
		Book book = null;
		try {
			book = new Book(filePath, reader.getBookSource(), null);
			int currentOffset = currentOffset();
			int startPos = currentOffset;
			// Must run before the scan below, which reads lastImageOffset.
			resetIfMoved();
			Book.PageRef page;
			// walk back page by page, starting each time just before the previous page's start
			for(int pos = startPos; pos > 0; pos = page.start - 1){
				page = book.getPageAt(pos);
				int startOffset = page.start;
				String pageData = TextTrimmer.getEntryText(book, pos);
				Matcher matcher = this.imgTagPattern.matcher(pageData);
				// Unlike the forward search this loop does not break, so the last qualifying match
				// on the page wins; e.g. with current offset 500 and a page starting at 400
				// holding tags at 420 and 470, 470 is picked.
				while(matcher.find()) {
					int imgLoc = startOffset + matcher.start();
					// lastImageOffset == -1 means no image has been shown yet
					boolean sameImage = (lastImageOffset != -1 && imgLoc == lastImageOffset);
					boolean imageInCurrentPage = (imgLoc < book.getEndOffset(page)) && (imgLoc < currentOffset);
					if(!sameImage && imageInCurrentPage) {
						foundImgLoc = imgLoc;
					}
				}
				
				// Earlier pages are scanned only when this page had no match.
				if(foundImgLoc != -1) {
					break;
				}
			}

		} catch (BookFormatException e) {
			logger.log(Level.SEVERE, " indexing image tags errored for " + filePath + e);
		} finally {
			if(book != null)
				book.close();
		}
		// A caught BookFormatException also ends here, as no previous image.
		if(foundImgLoc == -1)
			return new ImageResult(-1, ImageState.NO_PREVIOUS_IMAGE);
			
		lastImageOffset = foundImgLoc;
		return new ImageResult(foundImgLoc, ImageState.IMAGE_AVAILABLE);
	}

	ImageResult findNextImage(){
		int foundImgLoc = -1;
		String filePath = reader.getCurrentBook().getDocument().getFilePath();
		logger.log(Level.INFO, " indexing image tags started for " + filePath);
		Book book = null;
		try {
			book = new Book(filePath, reader.getBookSource(), null);
			int currentOffset = currentOffset();
			int startPos = currentOffset;
			resetIfMoved();
			Book.PageRef page;
			// Each step starts at the end offset of the page just scanned, until the end of the
			// text.
			for(int pos = startPos; pos < book.header.textLength; pos = book.getEndOffset(page)){
				page = book.getPageAt(pos);
				int startOffset = page.start;
				// if the page is not fully downloaded, abort and return
				if(!isDownloaded(book, pos)) {
					return new ImageResult(-1, ImageState.BOOK_STILL_DOWNLOADING);
				}
				String pageData = TextTrimmer.getEntryText(book, pos);
				Matcher matcher = this.imgTagPattern.matcher(pageData);
				while(matcher.find()) {
					int imgLoc = startOffset + matcher.start();
					// lastImageOffset == -1 means no image has been shown yet
					boolean differentImage =  (lastImageOffset == -1 || imgLoc != lastImageOffset);
					// Strictly after the offset, so an image exactly at the current position is
					// skipped.
					boolean imageInCurrentPage = (imgLoc > currentOffset) && (imgLoc < book.getEndOffset(page));
					if(differentImage && imageInCurrentPage) {
						foundImgLoc = imgLoc;
						// The forward search takes the first qualifying match, the nearest one
						// ahead.
						break;
					}
				}
				
				if(foundImgLoc != -1) {
					break;
				}
			}

		} catch (BookFormatException e) {
			logger.log(Level.SEVERE, " indexing image tags errored for " + filePath + e);
		} finally {
			if(book != null)
				book.close();
		}
		if(foundImgLoc == -1)
			return new ImageResult(foundImgLoc, ImageState.NO_NEXT_IMAGE);
			
		// Remembered so a repeat search from the same position does not return this image again.
		lastImageOffset = foundImgLoc;
		return new ImageResult(foundImgLoc, ImageState.IMAGE_AVAILABLE);
	}
	
	private void showMessage(boolean showScreens, String title, String msg) {
		// ImageFlipTimer passes false here, so image auto-flip never opens a dialog.
		if(!showScreens)
			return;
		
		Dialogs.showErrorMessage(reader.getShell(), msg, title);
	}

	private int currentOffset() {
		// Clamps to the last valid offset; e.g. with document length 1000 a position of 1000
		// becomes 999.
		int currentOffset = reader.getCurrentBook().getPosition();
		if(currentOffset >= reader.getCurrentBook().getDocument().getLength()){
			currentOffset = reader.getCurrentBook().getDocument().getLength() - 1;
		}
		return currentOffset;
	}

	/**
	 * Checks whether the page containing the given offset is available in the
	 * current download state.
	 * 
	 * @param book
	 * @param pos
	 */
	private boolean isDownloaded(Book book, int pos) {
		ReaderState rs = reader.getHost().getDownloads().getCurrentState();
		// Page indexes are 0-based, while the state is asked with a 1-based page number; with no
		// download state every page counts as downloaded.
		int page = book.getPageIndex(pos) + 1;
		if(rs != null && !rs.hasFeature(page)) {
			return false;
		}
		return true;
	}
	
	/**
	 * If the reading position changed since the last shown image, we reset
	 * the last image offset and start image flipping again
	 */
	private void resetIfMoved() {
		int currentOffset = currentOffset();
		// lastPosition is taken after each showImage, so only a move made since then clears the
		// memory of the last image.
		if(lastPosition != currentOffset)
			lastImageOffset = -1;
	}

	/**
	 * Displays the image at the given offset.
	 * 
	 * @param currentImgLoc
	 */
	private void showImage(int currentImgLoc) {
		// The offset is passed under the "FileLocKey" key; lastPosition is read after the request
		// so it holds the position this navigation produced.
		reader.handleRequest(16, UiUtils.singletonMap("FileLocKey", currentImgLoc));
		lastPosition = currentOffset();
	}
}
