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

/**
 * Contract for an opened book: loading, paging, rendering, search and metadata.
 */
public interface Reader {
    /**
     * Returns whether the book opened; format or content errors are thrown.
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

    public int getSectionPosition(boolean currentPage);

    public boolean hasNcx();

    public BookSource getToc();

    public List<Integer> getTocPositions();

    /**
     * Position of the nearest image before the given position.
     */
    public int getPreviousImagePosition(int position);

    public int getNextImagePosition(int position);

    public void enableHighResolutionImages(boolean val);

    public byte[] getImageData();

    public int getCurrentEndPosition();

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

    public void gotoPosition(int pixels);

    public void gotoLocation(int pixels);

    /**
     * Returns the flag's effect; the meaning is left to each implementation.
     */
    public boolean gotoStartReading(boolean val);

    public boolean gotoEnd();

    public void showCover(Renderer renderer);

    public boolean hasCover();

    public boolean gotoGuideItem(Object event);

    public boolean hasTocPage();

    public GuideInfo getGuideData();

    public void drawPage(Renderer canvas);

    public void setPageSize(int width, int height);

    public boolean setDefaultParagraphSpacing(int index);

    public boolean setDefaultParagraphIndentation(int index);

    public void setFontSize(float ratio);

    public boolean selectFont(String text);

    public void setLanguage(String text);

    public void setPadding(int type);

    public void setMarginTop(int val);

    public void setMarginBottom(int val);

    public void refresh();

    public String getFontName();

    public boolean panPage(int x, int y, int type, int action);

    public void setScale(double scale);

    public void setDrawEnabled(boolean enabled);

    public void setDevice(ReaderLayout listener);

    public void applyMargins();

    /**
     * Handles a tap at x, y on the page; returns -1 when the tap was not handled.
     */
    public int handleTap(Renderer canvas, int x, int y, boolean scrolling, boolean center, boolean apply);

    public String getExternalLink();

    public boolean isSearching();

    public BookInfo getBookInfo();

    public int getLanguageCode();

    public boolean isFixedLayoutBook();

    public Orientation getOrientation();

    public boolean isRightToLeft();

    public boolean canScrollTable(boolean animation);

    public void scrollTable(boolean value);

    public boolean isTapHandled();

    public void highlightMatch(int value);

    public void clearHighlights();

    public void setInverted(boolean locked);

    public boolean supportsSearchList();

    /**
     * Positions of matches of word under the given search options.
     */
    public List<Integer> search(String word, SearchMode options);

    public boolean startSearch(String text, SearchListener listener);

    public String getSnippet(int position);

    public boolean isSearchIndexReady();

    /**
     * Pages containing text, searching from start.
     */
    public List<Integer> findWordPositions(String text, int start);

    public boolean isSearchFinished();

    public ResourceHandle getTextCursor();

    public void markSearchFinished();

    public boolean setColorTheme(Theme theme);

    public void setTwoColumnLayout(boolean val);

    public String getWritingMode();

    public String getBookType();

    public String getFixedLayout();

    public String getRegionMagnification();

    public String getOrientationLock();

    /**
     * Offset computed for the event type and action on canvas.
     */
    public int computeOffset(Renderer canvas, int type, int action);

}
