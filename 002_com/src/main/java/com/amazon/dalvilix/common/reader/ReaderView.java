package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.reader.enums.Orientation;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.amazon.dalvilix.common.reader.structs.ContentInfo;
import com.amazon.dalvilix.common.reader.structs.GuideData;
import com.amazon.dalvilix.common.search.SearchCallback;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.search.TextCursor;
import com.amazon.dalvilix.common.touch.BookException;
import com.dalvilix.layout.BookFormatException;

import java.util.List;

/**
 * The Interface ReaderView.
 */
public interface ReaderView {

	/**
	 * Open document.
	 * 
	 * @param path
	 *            the path of the book
	 * @param restoreState
	 *            true to restore the saved reading state
	 * @return true, if successful
	 * @throws BookFormatException
	 *             the book format exception
	 * @throws BookException
	 *             the book exception
	 */
	boolean openDocument(String path, boolean restoreState) throws BookFormatException,
			BookException;

	/**
	 * Release.
	 */
	void release();

	/**
	 * Checks if a next page follows.
	 * 
	 * @return true, if a next page follows
	 */
	boolean canGoNext();

	/**
	 * Checks if a previous page comes before.
	 * 
	 * @return true, if a previous page comes before
	 */
	boolean canGoPrevious();

	/**
	 * Goes to the next page.
	 */
	void gotoNextPage();

	/**
	 * Goes to the previous page.
	 */
	void gotoPreviousPage();

	/**
	 * Checks if a next togglable state is possible; a comic spread steps to its next part.
	 * 
	 * @return true, if a next togglable state is possible
	 */
	boolean isNextTogglablePossible();

	/**
	 * Checks if a previous togglable state is possible; a comic spread steps to its previous part.
	 * 
	 * @return true, if a previous togglable state is possible
	 */
	boolean isPreviousTogglablePossible();

	/**
	 * Checks if the last tap hit a togglable element.
	 * 
	 * @return true, if the last tap hit a togglable element
	 */
	boolean hasTogglable();

	/**
	 * Checks if the togglable element changes on page turn.
	 * 
	 * @return true, if the togglable element changes on page turn
	 */
	boolean isTogglableOnPageTurn();

	/**
	 * Gets the position of the next or previous section.
	 * 
	 * @param next
	 *            true for the next section, false for the previous one
	 * @return the position, or -1 if there is none
	 */
	int getSectionPosition(boolean next);

	/**
	 * Checks if the book has an NCX table of contents.
	 * 
	 * @return true, if the book has an NCX
	 */
	boolean hasNcx();

	/**
	 * Gets the table of contents.
	 * 
	 * @return the table of contents
	 */
	ContentInfo getToc();

	/**
	 * Gets the positions of the table of contents entries.
	 * 
	 * @return the positions, or null if the book has no NCX
	 */
	List<Integer> getTocPositions();

	/**
	 * Gets the position of the previous image.
	 * 
	 * @param position
	 *            the position to start from
	 * @return the position of the previous image
	 */
	int getPreviousImagePosition(int position);

	/**
	 * Gets the position of the next image.
	 * 
	 * @param position
	 *            the position to start from
	 * @return the position of the next image
	 */
	int getNextImagePosition(int position);

	/**
	 * Enables or disables high resolution images.
	 * 
	 * @param enable
	 *            true to enable them
	 */
	void enableHighResolutionImages(boolean enable);

	/**
	 * Gets the data of the last tapped image.
	 * 
	 * @return the image data, or null
	 */
	byte[] getImageData();

	/**
	 * Gets the end position of the current page.
	 * 
	 * @return the end position
	 */
	int getCurrentEndPosition();

	/**
	 * Gets the largest position in the book.
	 * 
	 * @return the largest position
	 */
	int getMaxPosition();

	/**
	 * Gets the total pages.
	 * 
	 * @return the total pages
	 */
	int getTotalPages();

	/**
	 * Gets the start position of the current page.
	 * 
	 * @return the start position
	 */
	int getCurrentStartPosition();

	/**
	 * Gets the user location of a book position.
	 * 
	 * @param position
	 *            the position
	 * @return the location
	 */
	int getLocationForPosition(int position);

	/**
	 * Gets the book position of a user location.
	 * 
	 * @param location
	 *            the location
	 * @return the position
	 */
	int getPositionForLocation(int location);

	/**
	 * Goes to the table of contents page.
	 * 
	 * @return true, if successful
	 */
	boolean gotoToc();

	/**
	 * Goes to the first page.
	 */
	void gotoFirstPage();

	/**
	 * Goes to a book position.
	 * 
	 * @param position
	 *            the position
	 */
	void gotoPosition(int position);

	/**
	 * Goes to a user location.
	 * 
	 * @param location
	 *            the location
	 */
	void gotoLocation(int location);

	/**
	 * Goes to the start reading location.
	 * 
	 * @param assumeVisualLocale
	 *            the flag the iPhone reader passes on
	 * @return true, if successful
	 */
	boolean gotoStartReading(boolean assumeVisualLocale);

	/**
	 * Goes to the end of the book.
	 * 
	 * @return true, if successful
	 */
	boolean gotoEnd();

	/**
	 * Shows the cover on a surface.
	 * 
	 * @param surface
	 *            the surface
	 */
	void showCover(Surface surface);

	/**
	 * Checks if the book has a cover.
	 * 
	 * @return true, if the book has a cover
	 */
	boolean hasCover();

	/**
	 * Goes to where a guide item leads.
	 * 
	 * @param item
	 *            the guide item
	 * @return true, if successful
	 */
	boolean gotoGuideItem(Object item);

	/**
	 * Checks if the guide names a table of contents page.
	 * 
	 * @return true, if there is a table of contents page
	 */
	boolean hasTocPage();

	/**
	 * Gets the guide.
	 * 
	 * @return the guide
	 */
	GuideData getGuideData();

	/**
	 * Draws the current page on a surface.
	 * 
	 * @param surface
	 *            the surface
	 */
	void drawPage(Surface surface);

	/**
	 * Sets the page size.
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	void setPageSize(int width, int height);

	/**
	 * Sets the default spacing between paragraphs.
	 * 
	 * @param spacing
	 *            the spacing
	 * @return true, if successful
	 */
	boolean setDefaultParagraphSpacing(int spacing);

	/**
	 * Sets the default indentation of paragraphs.
	 * 
	 * @param indentation
	 *            the indentation
	 * @return true, if successful
	 */
	boolean setDefaultParagraphIndentation(int indentation);

	/**
	 * Sets the font size.
	 * 
	 * @param size
	 *            the font size
	 */
	void setFontSize(float size);

	/**
	 * Select font.
	 * 
	 * @param fontName
	 *            the font name
	 * @return true, if successful
	 */
	boolean selectFont(String fontName);

	/**
	 * Sets the font family the pages are laid out in.
	 * 
	 * @param fontFamily
	 *            the font family name
	 */
	void setFontFamily(String fontFamily);

	/**
	 * Sets the padding.
	 * 
	 * @param padding
	 *            the new padding
	 */
	void setPadding(int padding);

	/**
	 * Sets the margin top.
	 * 
	 * @param margin
	 *            the new margin top
	 */
	void setMarginTop(int margin);

	/**
	 * Sets the margin bottom.
	 * 
	 * @param margin
	 *            the new margin bottom
	 */
	void setMarginBottom(int margin);

	/**
	 * Refresh.
	 */
	void refresh();

	/**
	 * Gets the name of the current font.
	 * 
	 * @return the font name
	 */
	String getFontName();

	/**
	 * Pans the page by the distance between two points.
	 * 
	 * @param startX
	 *            the x coordinate the drag started at
	 * @param startY
	 *            the y coordinate the drag started at
	 * @param endX
	 *            the x coordinate the drag ended at
	 * @param endY
	 *            the y coordinate the drag ended at
	 * @return true, if the page may have moved
	 */
	boolean panPage(int startX, int startY, int endX, int endY);

	/**
	 * Sets the scale.
	 * 
	 * @param factor
	 *            the new scale
	 */
	void setScale(double factor);

	/**
	 * Turns drawing on or off.
	 * 
	 * @param enabled
	 *            true to draw
	 */
	void setDrawEnabled(boolean enabled);

	/**
	 * Sets the device.
	 * 
	 * @param device
	 *            the new device
	 */
	void setDevice(ReaderPageBase device);

	/**
	 * Applies the page margins.
	 */
	void applyMargins();

	/**
	 * Handles a tap on the page.
	 * 
	 * @param surface
	 *            the surface the tap is mapped with
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 * @param button3Down
	 *            true, if mouse button 3 is down
	 * @param arg4
	 *            the arg4
	 * @param doubleClick
	 *            true for a double click
	 * @return -1, if the tap was not handled
	 */
	int handleTap(Surface surface, int x, int y, boolean button3Down,
			boolean arg4, boolean doubleClick);

	/**
	 * Gets the external link the last tap hit.
	 * 
	 * @return the link, or null
	 */
	String getExternalLink();

	/**
	 * Checks if is searching.
	 * 
	 * @return true, if is searching
	 */
	boolean isSearching();

	/**
	 * Gets the book info.
	 * 
	 * @return the book info
	 */
	BookInfo getBookInfo();

	/**
	 * Gets the book's language code (an LCID).
	 * 
	 * @return the language code
	 */
	int getLanguageCode();

	/**
	 * Checks if the book is fixed layout.
	 * 
	 * @return true, if the book is fixed layout
	 */
	boolean isFixedLayoutBook();

	/**
	 * Gets the orientation the book asks for.
	 * 
	 * @return the orientation
	 */
	Orientation getOrientation();

	/**
	 * Checks if the book reads right to left.
	 * 
	 * @return true, if the book reads right to left
	 */
	boolean isRightToLeft();

	/**
	 * Checks if a table wider than the page can scroll.
	 * 
	 * @param left
	 *            true for left, false for right
	 * @return true, if the table can scroll that way
	 */
	boolean canScrollTable(boolean left);

	/**
	 * Scrolls a table wider than the page.
	 * 
	 * @param left
	 *            true for left, false for right
	 */
	void scrollTable(boolean left);

	/**
	 * Checks if the last tap hit a scroll or pan zone.
	 * 
	 * @return true, if the last tap was handled that way
	 */
	boolean isTapHandled();

	/**
	 * Highlights the search match at a position.
	 * 
	 * @param position
	 *            the start position of the match
	 */
	void highlightMatch(int position);

	/**
	 * Clears the search highlights.
	 */
	void clearHighlights();

	/**
	 * Sets the inverted.
	 * 
	 * @param inverted
	 *            the new inverted
	 */
	void setInverted(boolean inverted);

	/**
	 * Checks if all matches can be listed by an asynchronous search (startSearch).
	 * 
	 * @return true, if supported
	 */
	boolean supportsSearchList();

	/**
	 * Searches the book.
	 * 
	 * @param query
	 *            the text to search for
	 * @param mode
	 *            the search mode
	 * @return the positions of the matches
	 */
	List<Integer> search(String query, SearchMode mode);

	/**
	 * Starts an asynchronous search that lists all matches.
	 * 
	 * @param query
	 *            the text to search for
	 * @param callback
	 *            the callback told of the matches
	 * @return true, if the search started
	 */
	boolean startSearch(String query, SearchCallback callback);

	/**
	 * Gets the text around a position.
	 * 
	 * @param position
	 *            the position
	 * @return the text, or null
	 */
	String getSnippet(int position);

	/**
	 * Checks if the search index is ready.
	 * 
	 * @return true, if searching can start
	 */
	boolean isSearchIndexReady();

	/**
	 * Finds where the words of a search text occur just after a position.
	 * 
	 * @param text
	 *            the search text
	 * @param position
	 *            the position to look from
	 * @return the positions
	 */
	List<Integer> findWordPositions(String text, int position);

	/**
	 * Checks if the last search has finished.
	 * 
	 * @return true, if the search has finished
	 */
	boolean isSearchFinished();

	/**
	 * Gets a cursor over the book's text.
	 * 
	 * @return the text cursor, or null
	 */
	TextCursor getTextCursor();

	/**
	 * Marks the last search as finished.
	 */
	void markSearchFinished();

	/**
	 * Sets the color theme.
	 * 
	 * @param theme
	 *            the color theme
	 * @return true, if successful
	 */
	boolean setColorTheme(ColorTheme theme);

	/**
	 * Requests a two column or a one column layout.
	 * 
	 * @param twoColumns
	 *            true for two columns
	 */
	void setTwoColumnLayout(boolean twoColumns);

	/**
	 * Gets the writing mode metadata.
	 * 
	 * @return the writing mode
	 */
	String getWritingMode();

	/**
	 * Gets the book type metadata.
	 * 
	 * @return the book type
	 */
	String getBookType();

	/**
	 * Gets the fixed layout metadata.
	 * 
	 * @return the fixed layout value
	 */
	String getFixedLayout();

	/**
	 * Gets the region magnification metadata.
	 * 
	 * @return the region magnification value
	 */
	String getRegionMagnification();

	/**
	 * Gets the orientation lock metadata.
	 * 
	 * @return the orientation lock value
	 */
	String getOrientationLock();

	/**
	 * Gets the largest user location in the book.
	 * 
	 * @return the largest location
	 */
	int getMaxLocation();

}
