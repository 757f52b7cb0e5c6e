/*
 * Declares the operations a reader offers on one opened book: opening and releasing it, moving by
 * page, position, location, table of contents and guide items, changing layout and font settings,
 * drawing onto a caller-supplied Surface, handling taps, and searching. Implementations come from
 * the createRenderer methods of the ReaderPage profiles in DeviceProfiles, and setProfile also
 * takes a ReaderPage. Positions and locations are both plain ints, converted by
 * getLocationForPosition and getPositionForLocation. Search comes in two forms: search returns a
 * list of ints directly, while startSearch takes a SearchListener; isSearching,
 * isSearchIndexReady, isSearchFinished and markSearchFinished are the only search state this
 * interface exposes.
 */
package com.amazon.kindlepreview.common.reader;

import com.amazon.kindlepreview.common.api.BookControl;
import com.amazon.dalvilix.common.search.SearchListener;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.reader.structs.BookSource;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.dalvilix.engine.core.layout.render.Note;
import com.dalvilix.layout.BookFormatException;

import java.util.List;

/** PURPOSE: Operations on a book opened in the reader. */
public interface BookReader {
    
    /**
     * Open the supplied book
     * 
     * @param filename of the book to open
     */
    public boolean openBook(String filename, boolean flag) throws BookFormatException ,BookException; 

    public void release();

    public boolean canGoNext();

    public boolean canGoPrevious();

    public void gotoNextPage();

    public void gotoPreviousPage();

    public boolean isNextTogglablePossible();

    public boolean isPreviousTogglablePossible();

    public boolean hasTogglable();

    public boolean isTogglableOnPageTurn();

    public int getSectionPosition(boolean flag);

    public boolean hasNcx();

    public BookSource getToc();

    public List<Integer> getTocPositions();

    /**
     * getPreviousImagePosition and getNextImagePosition give the position of the image before or
     * after the given position.
     */
    public int getPreviousImagePosition(int value);

    public int getNextImagePosition(int value);

    public void enableHighResolutionImages(boolean flag);

    public byte[] getImageData();

    public int getCurrentEndPosition();

    public int getMaxPosition();

    public int getTotalPages();

    public int getCurrentStartPosition();

    /**
     * This method and getPositionForLocation both map one int to another, so nothing in the types
     * stops a location from being passed where a position is expected; callers must keep the two
     * apart.
     */
    public int getLocationForPosition(int value);

    public int getPositionForLocation(int value);

    public boolean gotoToc();

    public void gotoFirstPage();

    public void gotoPosition(int value);

    public void gotoLocation(int value);

    public boolean gotoStartReading(boolean flag);

    public void showCover(Surface canvas);

    public boolean hasCover();

    public boolean gotoGuideItem(Object obj);

    public boolean hasTocPage();

    public GuideInfo getGuideData();

    /**
     * Like showCover and handleTap, this takes the Surface on each call; the interface has no
     * method that sets a canvas once.
     */
    public void drawPage(Surface canvas);

    public void setPageSize(int width, int height);

    public boolean setDefaultParagraphSpacing(int value);

    public boolean setDefaultParagraphIndentation(int value);

    public void setFontSize(float size);

    public boolean selectFont(String fontName);

    public void setFontFamily(String fontFamily);

    public void setMargin(int value);

    public void setLineSpacing(int value);

    public void setPadding(int value);

    public void refresh();

    public String getFontName();

    public boolean panPage(int startX, int startY, int endX, int endY);

    public void setScale(double factor);

    public void setDrawEnabled(boolean flag);

    /**
     * Takes the same ReaderPage type as the profiles in DeviceProfiles, whose createRenderer
     * methods build BookReader instances.
     */
    public void setProfile(ReaderPage profile, int value);

    /**
     * Handles a tap at x, y on the given canvas and returns -1 if it was not handled; the three
     * flags are passed to the implementation unchanged.
     */
    public int handleTap(Surface canvas, int x, int y, boolean flag, boolean flag1,
            boolean flag2);

    public String getExternalLink();

    public boolean isSearching();

    public TocNodeWrapper getBookInfo();

    public int getLanguageCode();

    public boolean isFixedLayoutBook();

    public Orientation getOrientation();

    public boolean isRightToLeft();

    public boolean isTapHandled();

    public boolean canScrollTable(int value);

    public void scrollTable(int type);

    public Note highlightMatch(int value);

    public boolean addNote(Note note);

    public void setInverted(boolean inverted);

    public boolean supportsSearchList();

    /**
     * Returns the matching positions as a list, whereas startSearch below hands its results to a
     * SearchListener and returns only a boolean.
     */
    public List<Integer> search(String searchPhrase, SearchMode mode);

    public boolean startSearch(String s, SearchListener listener);

    public String getSnippet(int value);

    public boolean isSearchIndexReady();

    public List<Integer> findWordPositions(String query, int n);

    public boolean isSearchFinished();

    /**
     * Returns a BookControl, the interface that ReaderAdapter implements by forwarding each call
     * to BookViewManager_KRF.
     */
    public BookControl getTextCursor();

    /**
     * Marks the last search as finished.
     */
    public void markSearchFinished();

    /**
     * Takes a Theme such as those the tablet profiles in DeviceProfiles list from getColorThemes;
     * the boolean return is the only result.
     */
    public boolean setColorTheme(Theme theme);

    public String getWritingMode();

    public String getBookType();

    public String getFixedLayout();

    public String getRegionMagnification();

    public String getOrientationLock();
}
