/*
 * Declares everything a book reader offers its display code: opening and releasing a book, page
 * turning, table-of-contents and guide navigation, conversion between positions and user
 * locations, image access, text layout settings, taps, search and colour themes. BaseReader
 * implements a handful of these with defaults and leaves the rest to subclasses. open is the only
 * member declared to throw checked exceptions.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.reader.structs.BookSource;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.render.Renderer;
import com.amazon.dalvilix.common.search.ResourceHandle;
import com.amazon.dalvilix.common.search.SearchListener;
import com.amazon.dalvilix.common.search.SearchMode;
import com.dalvilix.layout.BookFormatException;

import java.util.List;

public interface Reader {
    /**
     * Besides the boolean result, failures can surface as the declared BookFormatException or
     * BookException.
     */
    public boolean open(String path, String annotationPath, boolean overrideFormat) throws BookFormatException, BookException;

    public void release();

    public boolean canGoNext();

    public boolean canGoPrevious();

    public void gotoNextPage();

    public void gotoPreviousPage();

    public boolean isNextTogglablePossible();

    public boolean isPreviousTogglablePossible();

    public boolean hasTogglable();

    public boolean isTogglableOnPageTurn();

    public int getSectionPosition(boolean next);

    public boolean hasNcx();

    /**
     * Uses the same BookSource type, and getGuideData the same GuideInfo type, that BookDocument
     * fills from MOBI 7 or MOBI 8 data.
     */
    public BookSource getToc();

    public List<Integer> getTocPositions();

    /**
     * Position of the nearest image before the given position.
     */
    public int getPreviousImagePosition(int position);

    public int getNextImagePosition(int position);

    public void enableHighResolutionImages(boolean enable);

    public byte[] getImageData();

    public int getCurrentEndPosition();

    /**
     * BaseReader.getMaxLocation passes this value through getLocationForPosition, so the two
     * methods work on the same position scale.
     */
    public int getMaxPosition();

    public int getTotalPages();

    public int getCurrentStartPosition();

    /**
     * User location of a book position, and the position of a location.
     */
    public int getLocationForPosition(int position);

    public int getPositionForLocation(int location);

    public boolean gotoToc();

    public void gotoFirstPage();

    public void gotoPosition(int position);

    public void gotoLocation(int location);

    public boolean gotoStartReading(boolean assumeVisualLocale);

    public boolean gotoEnd();

    public void showCover(Renderer canvas);

    public boolean hasCover();

    public boolean gotoGuideItem(Object item);

    public boolean hasTocPage();

    public GuideInfo getGuideData();

    public void drawPage(Renderer canvas);

    public void setPageSize(int width, int height);

    public boolean setDefaultParagraphSpacing(int spacing);

    public boolean setDefaultParagraphIndentation(int indentation);

    public void setFontSize(float size);

    public boolean selectFont(String fontName);

    public void setFontFamily(String fontFamily);

    public void setPadding(int padding);

    public void setMarginTop(int margin);

    public void setMarginBottom(int margin);

    /**
     * BaseReader gives refresh and applyMargins empty bodies.
     */
    public void refresh();

    public String getFontName();

    public boolean panPage(int startX, int startY, int endX, int endY);

    public void setScale(double scale);

    public void setDrawEnabled(boolean enabled);

    /**
     * BaseReader keeps this layout in its listener field, which stays null until this call.
     */
    public void setDevice(ReaderLayout device);

    public void applyMargins();

    /**
     * Handles a tap at x, y on the page; returns -1 when the tap was not handled.
     */
    public int handleTap(Renderer canvas, int x, int y, boolean scrolling, boolean center, boolean apply);

    public String getExternalLink();

    public boolean isSearching();

    public BookInfo getBookInfo();

    /**
     * BaseReader.getLanguageTag hands this value to LanguageTag.fromLCID, and BookInfo leaves it
     * at 0 until it is set.
     */
    public int getLanguageCode();

    public boolean isFixedLayoutBook();

    public Orientation getOrientation();

    public boolean isRightToLeft();

    /**
     * BaseReader answers false here and ignores scrollTable, so a reader with scrollable tables
     * overrides both methods.
     */
    public boolean canScrollTable(boolean left);

    public void scrollTable(boolean left);

    public boolean isTapHandled();

    public void highlightMatch(int position);

    public void clearHighlights();

    public void setInverted(boolean inverted);

    /**
     * search returns all positions in one List, while startSearch takes a SearchListener and
     * returns only a boolean.
     */
    public boolean supportsSearchList();

    /**
     * Positions of matches of query under the given search mode.
     */
    public List<Integer> search(String query, SearchMode mode);

    public boolean startSearch(String query, SearchListener listener);

    public String getSnippet(int position);

    public boolean isSearchIndexReady();

    /**
     * Positions where the words of text occur just after position.
     */
    public List<Integer> findWordPositions(String text, int position);

    public boolean isSearchFinished();

    public ResourceHandle getTextCursor();

    public void markSearchFinished();

    public boolean setColorTheme(Theme theme);

    public void setTwoColumnLayout(boolean twoColumns);

    public String getWritingMode();

    public String getBookType();

    public String getFixedLayout();

    public String getRegionMagnification();

    public String getOrientationLock();

    public int computeOffset(Renderer canvas, int type, int action);

}
