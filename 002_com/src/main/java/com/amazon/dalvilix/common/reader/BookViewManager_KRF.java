package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.reader.enums.Orientation;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.amazon.dalvilix.common.reader.structs.ContentInfo;
import com.amazon.dalvilix.common.reader.structs.GuideData;
import com.amazon.dalvilix.common.reader.structs.RgbColor;
import com.amazon.dalvilix.common.reader.structs.WritingMode;
import com.amazon.dalvilix.common.search.PageSearch;
import com.amazon.dalvilix.common.search.SearchCallback;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.search.SearchSession;
import com.amazon.dalvilix.common.search.TextCursor;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.dalvilix.amazon.system.drawing.Rectangle;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.engine.format.pdb.BookStore;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Book view manager for KRF books, backed by the native k4alib library.
 */
class BookViewManager_KRF extends ReaderBase {

    /** Debug logging */
    private static Logger LOG = Logger.getLogger("BookViewManager_KRF");

    /** An instance of this class */
    private static BookViewManager_KRF instance = null;
    /** Boolean to identify if the native code has been loaded */
    private static boolean libraryLoaded = false;

    private BookFacade viewBridge = null;

    /** The Document's directory path */
    private String bookDirectory;

    /** The search manager used for search operations */
    private SearchSession searchManager = new SearchSession();

    private BookStore bookStore = null;

    /** Indication of whether the book is fixed layout or reflowable */
    private boolean fixedLayout;

    /** Whether comic book handling with two page spreads is active */
    private boolean comicMode = false;

    /** Writing mode of the book */
    private WritingMode writingMode = null;

    /** Whether the last tap hit a togglable element */
    private boolean togglableOnPageTurn = false;

    /** To hold Highlight rectangles on current page during search */
    private LinkedList<Rectangle> highlightRects = new LinkedList<Rectangle>();

    /** Start and end positions of the page on which the highlight was set, and the highlighted range **/
    private int highlightPageStart = -1; /** denotes the start position of the page showing the highlight **/
    private int highlightStart = -1; /** denotes the start location of the search item which is to be rendered for search highlighting **/
    private int highlightEnd = -1; /** denotes the End location of the search item which is to be rendered for search highlighting **/
    private int highlightPageEnd = -1; /** denotes the end position of the page showing the highlight **/

    /** array holding image data*/
    private byte[] imageData = null;

    /** Whether the last search finished, reset when a search starts */
    private boolean searchFinished = false;

    /** The Surface which is used for rendering */
    private Surface pageRenderer;

    /** The Document's path */
    private String currentBookPath;

    private PageSnapshot pageSnapshot = null;


    /*
       Loading font
     */

    /**
     * Font files for each supported custom font family
     */
    private static final HashMap<String, String[]> fontFilesByFamily = new HashMap<String, String[]>() {
        {
            put("TBMincho", new String[]{ "TBMinchoMedium_213.ttf", "TBMinchoBold_213.ttf" });
            put("TBGothic", new String[]{ "TBGothicMed_213.ttf", "TBGothicBold_213.ttf" });

            // Chinese font
            put("STBShuSong", new String[]{ "STBShusongRegular.ttf", "SongSBold.ttf" });
            put("MYing Hei S", new String[]{ "MYingHeiSMedium.ttf", "MYingHeiSBold.ttf" });
            put("MKaiGB18030C-Medium", new String[]{ "MKaiPRC-Medium.ttf" });

            // Taiwanese font
            put("Song T", new String[]{ "SongTMedium.ttf", "SongTBold.ttf" });
            put("MYing Hei T", new String[]{ "MYingHeiTMedium.ttf", "MYingHeiTBold.ttf" });

            put("HyMyeongJo Medium", new String[]{ "HYMyeongJoMedium.ttf" });
            put("HyGothic Medium", new String[]{ "HYGothicMedium.ttf" });
        }
    };

    /**
     * Sans serif font used together with each custom font family
     */
    private static final HashMap<String, String> sansSerifFallbacks = new HashMap<String, String>() {
        {
            put("TBMincho", "TBGothic");
            put("TBGothic", "TBGothic");

            // Chinese font
            put("STBShuSong", "MYing Hei S");
            put("MYing Hei S", "MYing Hei S");

            put("MKaiGB18030C-Medium", "MYing Hei S");

            // Taiwanese font
            put("Song T", "MYing Hei T");
            put("MYing Hei T", "MYing Hei T");

            put("HyMyeongJo Medium", "HyGothic Medium");
            put("HyGothic Medium", "HyGothic Medium");
        }
    };

    /**
     * Steps through the parts of a comic page while a two page spread is shown.
     */
    private ScreenRotation pageToggler = null;

    /**
     * The current default font name
     */
    private String currentFont = null;

    private boolean inTwoPageSpread = false;

    private boolean drawPages = true;

    private final int stateNone = 0;

    private final int stateImage = 1;

    private final int stateToggle = 2;

    PageSearch searchSession = null;

    List<Integer> wordPositions = null;

    List<Integer> wordEndPositions = null;

    // The following method defines a singleton interface for the BookViewManager.
    private BookViewManager_KRF() {
    }

    /**
     * Initialize and load the KRF book.
     *
     * @param sPath the absolute file name of the document to open
     * @param pageView the page view the book is shown in
     * @param surface the surface used for rendering
     * @return returns a BookViewManager_KRF reference opening the book on success, else null
     */
    public static BookViewManager_KRF openBook(String sPath, ReaderPageBase pageView, Surface surface) throws BookFormatException, BookException {
        // The singleton is created only once. On Leopard, or without the native library, nothing is
        // created and null is returned.
        if (instance == null) {
            if(PlatformUtils.isLeopard()) {
                LOG.log(Level.WARNING, "Platform not supported by Leopard Mac platform");
                return null;
            }
            initNativeLibrary();
            if (!libraryLoaded) {
                return null;
            }
            instance = new BookViewManager_KRF();
        }
        instance.pageRenderer = surface;
        instance.setDevice(pageView);
        // The book is reopened only when the path differs. Calling again with the same path only
        // updates the surface, the device and the reader settings.
        if (instance.currentBookPath == null || !instance.currentBookPath.contentEquals(sPath)) {
            if (instance.currentBookPath != null) {
                // The previous book is closed before its view bridge is replaced.
                instance.release();
            }

            // The bridge must exist before setPageSize runs, so that setPageSize can pass the page
            // size on to it.
            instance.viewBridge = new BookFacade(surface);

            // Setting Page Width
            final int width = pageView.getMarginedSize(false, false).width;
            final int height = pageView.getMarginedSize(false, false).height;
            // The page size is set before the document is opened.
            instance.setPageSize(width,height);

            instance.openDocument(sPath, false);
        }


        NcxUtils.applyReaderSettings(instance, pageView);

        return instance;
    }

    /**
     * Native method to initialize KRF resource
     * @param fontFilename Resolved default font
     * @param fontName
     */
    private static native void nativeKRFInit(String fontFilename, String fontName);

    /**
     * Initialize the native library
     */
    static synchronized void initNativeLibrary() {
        // Repeated calls return early. The flag is set only after the library has loaded and the
        // native init has run, so a failure on the way leaves it false.
        if (libraryLoaded) {
            return;
        }
        if(PlatformUtils.isLeopard()) {
            LOG.log(Level.WARNING, "Failed to initialize bookviewmanager - Platform not supported by Leopard Mac platform");
            return;
        }
        try {
            PlatformUtils.loadJNILib("k4alib.jni");
        } catch (IllegalStateException e) {
            LOG.log(Level.WARNING, "Failed to initialize bookviewmanager - native library not loaded", e);
            return;
        }
        // Initialize KRF
        nativeKRFInit(PlatformUtils.getGenericLibPath("code2000.ttf"), "code2000");
        libraryLoaded = true;
    }

    @Override
    public void refresh() {
        if (viewBridge != null) {
            viewBridge.flushCache();
        }
    }

    public void gotoNextPage() {
        // This moves to the next page. For an active comic spread, the toggler is then rebuilt
        // for the new page type and starts at its first part.
        nativeAndroidNextPage();
        if(comicMode && inTwoPageSpread && pageToggler != null) {
            pageToggler.setLayoutMode(nativeKRFGetCurrentPageType());
            pageToggler.moveToFirst();
        }
    }

    public void gotoPreviousPage() {
        // This moves to the previous page, and the spread restarts at its last part, so stepping
        // backwards continues from the end.
        nativeAndroidPreviousPage();
        if(comicMode && inTwoPageSpread && pageToggler != null) {
            pageToggler.setLayoutMode(nativeKRFGetCurrentPageType());
            pageToggler.moveToLast();
        }
    }


    /**
     * This function will open a book and initialize it for reading.
     *
     * @param sPath The absolute file name of the KRF document to open
     * @param restoreState not used
     * @return True on success
     * @throws BookException
     * @throws BookFormatException
     */
    public boolean openDocument(String sPath, boolean restoreState) throws BookFormatException, BookException {

        currentBookPath = sPath;
        viewBridge.setPath(sPath);
        // The native open must succeed before any other native call that reads the book.
        if (!nativeAndroidOpenBook(sPath, "PREVIEW$")) {
            LOG.log(Level.SEVERE, "Failed to open book  - " + sPath);
            currentBookPath = null;
            throw new BookException("Book failed to open in KRF");
        }

        // Set the book type
        nativeAndroidSetComicBook(isComicBook());

        // Select the default font for the device
        currentFont = KindleDevices.kindleFire.chooseFonts(getLanguageCode(), false, false);

        // A default font that the native code does not know yet is loaded from its font files
        // first.
        if ((currentFont != null) && (!nativeKRFIsValidFont(currentFont))) {
            if (!loadCustomFont(currentFont)) {
                LOG.log(Level.SEVERE, "Failed to load Custom font  - " + currentFont);
            }
        }

        selectFont(currentFont);

        File temp = new File(sPath);
        bookDirectory = temp.getParent();
        // This asks the native code whether the book is fixed layout.
        fixedLayout = isFixedLayoutBook();
        writingMode = loadWritingMode();
        // A book whose type says comic is handled in comic mode unless its region magnification
        // value parses as true.
        comicMode = isComicBook() && !isComicMetadata();

        drawPages = true;
        return true;
    }

    /**
     * Loads a custom font to memory
     * @param CustomFont Name of the font to be loaded
     * @return status to indicate success or failure
     */
    private boolean loadCustomFont(String CustomFont) {
        LOG.info("LoadingCustomFont : " + CustomFont);

        if (CustomFont == null) {
            return false;
        }
        String[] fontsToLoad = getFontFiles(CustomFont);
        // An unknown family has no file list. In that case nothing is loaded, and the result
        // depends only on the validity check below.
        for (int iCont = 0; (fontsToLoad != null) && (iCont < fontsToLoad.length); iCont++) {
            nativeKRFLoadCustomFont(PlatformUtils.getFontFilePath(fontsToLoad[iCont]), CustomFont);
        }

        if (nativeKRFIsValidFont(CustomFont))
        {
            return  true;
        }
        return false;
    }

    /**
     * Utility function to get font file List per font
     *
     * @param CustomFont Name of the font to be loaded
     * @return List of font file based on the font selected, or null if unknown
     */
    private String[] getFontFiles(String CustomFont) {

        if (fontFilesByFamily.containsKey(CustomFont)) {
            return fontFilesByFamily.get(CustomFont);
        }

        // Fallback
        return null;
    }

    /**
     * loads the font
     * @param fontFilePath path to the font file
     * @param fontName name under which the font is registered
     * @return fontLoadState
     */
    private native boolean nativeKRFLoadCustomFont(String fontFilePath, String fontName);

    /**
     * checks if the passed font is a valid font
     * @param fontName name of the font which is passed
     * @return isValidFont
     */
    private native boolean nativeKRFIsValidFont(String fontName);

    /** Opens the book at the given path */
    private native boolean nativeAndroidOpenBook(String strPath, String previewKey);

    /** Close the currently opened book; End the book reading */
    private native void nativeAndroidCloseBook();
     /** Close the currently opened book */
    public void release() {
        if (viewBridge != null) {
            viewBridge.dispose();
        }
        // Any running search is stopped before the native book is closed.
        searchManager.stopAsync();
        nativeAndroidCloseBook();
        fixedLayout = false;
        inTwoPageSpread = false;
        // Clearing the path makes the next openBook call reopen a book, even one with the same
        // path.
        instance.currentBookPath = null;
    }

    /** Returns if the book is fixed layout or not
     *
     * @return return a boolean value indicating if the book is fixed layout
     */
    private native boolean nativeAndroidIsFixedLayout();

    /**
     Returns whether the book is fixed layout or not
     * @return  return a boolean value indicating if the book is fixed layout
     */
    public boolean isFixedLayoutBook() {
        return nativeAndroidIsFixedLayout();
    }

    /** Checks if the book has a next page.
     * @return true if a next page is possible
     */
    private native boolean nativeAndroidIsNextPagePossible();


    public boolean canGoNext() {
        return nativeAndroidIsNextPagePossible();
    }

    /** Checks if the book has a previous page.
     * @return true if a previous page is possible
     */
    private native boolean nativeAndroidIsPreviousPagePossible();

    public boolean canGoPrevious() {
        return nativeAndroidIsPreviousPagePossible();
    }


    /** Move to next page. Display next page of the book
     */
    private native void nativeAndroidNextPage();


    /**
     * Move to previous page. Display previous page of the book
     */
    private native void nativeAndroidPreviousPage();

    /**
     * Moves to the table of contents.
     */
    private native void nativeAndroidGotoTOC();

    /**
     * Moves to the table of contents.
     * @return always true
     */
    public boolean gotoToc() {
        nativeAndroidGotoTOC();
        return true;
    }

    /**
     * Moves to the first page.
     */
    private native void nativeAndroidGotoFirstPage();

    public void gotoFirstPage() {
        nativeAndroidGotoFirstPage();
    }

    /**
     * Moves to the position the view bridge resolves for the given target, if any.
     * @param target the target to go to
     * @return always true
     */
    public boolean gotoGuideItem(Object target) {
        if (viewBridge != null) {
            int position = viewBridge.indexOfItem(target);
            if (position != -1) {
                gotoPosition(position);
            }
        }
        return true;
    }

    /**
     * Returns the end position of the current page.
     */
    private native int nativeAndroidGetCurEndPosition();

    public int getCurrentEndPosition() {
        return nativeAndroidGetCurEndPosition();
    }

    /**
     * Returns the maximum position from the view bridge, or else the end position of the
     * last page, restoring the current position afterwards.
     */
    public int getMaxPosition() {
        if (viewBridge != null) {
            return viewBridge.getMaxPosition();
        }
        // The maximum position from the view bridge is preferred. Otherwise this jumps to the
        // highest user location, reads that page's end, and goes back to the start of the page it
        // began on. Going back also clears the spread and togglable flags.
        int startPosition = getCurrentStartPosition();
        gotoLocation(getMaxLocation());
        int endPosition = getCurrentEndPosition();
        gotoPosition(startPosition);
        return endPosition;
    }


    /**
     * Returns the language code stored in the book info.
     */
    public int getLanguageCode() {
        BookInfo bookInfo = getBookInfo();
        if(bookInfo != null) {
            return bookInfo.getLanguageCode();
        }
        return 0;
    }

    /**
     *  Batch render into image file.
     *  @param strFileName  Name of the file in which page needs to be saved
     *  */
    private native void nativeDrawPageInAndroid(String strFileName);

    /**
     * Gets the number of table move rectangles.
     * @return the number of rectangles to be rendered
     */
    private native int nativeAndroidGetTableMoveRectCount();

    /**
     * Gets a table move rectangle.
     * @param nIndex the index at which the rectangle is to be fetched
     * @return the rectangle at that index
     */
    private native Rectangle nativeAndroidGetTableMoveRect(int nIndex);

    /**
     * Draw Table move Rectangles
     * @param surface the surface to draw on
     */
    private void drawTableMoveRects(Surface surface) {
        Rectangle rect = null;
        int nCount = nativeAndroidGetTableMoveRectCount();
        for (int iCount = 0; iCount < nCount; iCount++) {
            rect = nativeAndroidGetTableMoveRect(iCount);
            surface.refreshRect(rect);
        }
    }

    /**
     * Handle the State Changes when the orientation changes.
     * @return true if a next page is needed after resizing
     */
    private boolean updateSpreadState(boolean wasLandscape, boolean isLandscape, boolean twoPageSpread) {
        // This compares against the isLandscape field, which setPageSize has already updated to the
        // new size, so the wasLandscape argument is the only value that still describes the old
        // orientation.
        if(!wasLandscape && this.isLandscape) {

            // Portrait to Landscape Case
            int pagetype = nativeKRFGetCurrentPageType();
            int startPos = nativeAndroidGetCurStartPosition();
            int endPos = nativeAndroidGetCurEndPosition();
            pageSnapshot = null;
            // The page type and range are kept so that the return to portrait can tell whether the
            // same content is still on screen.
            pageSnapshot = new PageSnapshot(pagetype, startPos, endPos);
            return false;

        } else if(wasLandscape && !this.isLandscape) {

            // Landscape to Portrait Case
            int pagetype = nativeKRFGetCurrentPageType();
            int startPos = nativeAndroidGetCurStartPosition();
            int endPos = nativeAndroidGetCurEndPosition();

            // Only pages without layout flags are checked. Any page with layout flags stays where
            // it is after the rotation.
            if(!PageFlags.hasLayoutFlags(pagetype)) {
                if(twoPageSpread) {
	                // While the spread shows one of its first three parts, the current page still
	                // holds the visible content, so the page is not advanced.
	                if(pageToggler.isInFirstThree()) {
		                return false;
	                }
                    return true; // Force Next page now to get out of two page spread
                }

                if(pageSnapshot == null) {
                    return true; // No snapshot, Force Next page now
                }

                int spos = pageSnapshot.startPosition;
                int epos = pageSnapshot.endPosition;
                int pType = pageSnapshot.pageType;

                // The snapshot was taken on entering landscape. When its range lies inside the
                // current portrait page and its type has page flags, the reader is already on that
                // content, so no forced page turn is needed.
                if(spos >= startPos && epos <= endPos && PageFlags.hasPageFlags(pType)) {
                    return false; // The snapshot page lies within the current page
                }

                return true; // Force Next page now
            }
        }

        return false;
    }

    /**
     * Sets the size for the page.
     * @param width specify the width to which it needs to be set
     * @param height specify the height to which it needs to be set
     */
    private native void nativeAndroidSetSize(int width, int height);

    /**
     * Sets the page size, adjusted to the margined size of the device.
     */
    public void setPageSize(int width, int height) {
        int adjustedWidth = context.getMarginedSize(width > height, false).width;
        int adjustedHeight = context.getMarginedSize(width > height, false).height;
        if(width != adjustedWidth || height != adjustedHeight) {
            width = adjustedWidth;
            height = adjustedHeight;
        }

        boolean wasLandscape = isLandscape;
        isLandscape = (width > height);
        boolean nextPage = false;
        if(comicMode) {
            nextPage = updateSpreadState(wasLandscape, isLandscape, inTwoPageSpread);
        }
        // This is cleared only after updateSpreadState has read it, because the landscape to
        // portrait decision depends on whether a spread was active.
        inTwoPageSpread = false;

        // Two columns are requested in landscape comic mode, or in landscape when the device
        // supports two columns and has them turned on.
        applyColumnLayout((isLandscape && comicMode) || (isLandscape && context.supportsTwoColumns() && context.isTwoColumn()));

        // The current render is dropped before the new size is applied. The actual draw happens
        // later, in drawPage.
        nativeDrawPageInAndroid(null);
        nativeAndroidSetSize(width, height);
        if (viewBridge != null) {
            viewBridge.setPosition(width, height);
        }
        // The forced page turn comes after the new size is set, so it steps through pages laid out
        // for the new orientation.
        if(nextPage) {
            nativeAndroidNextPage();
        }
    }

    /**
     * Not supported; always returns false.
     */
    public boolean setDefaultParagraphSpacing(int spacing) {
        return false;
    }

    public boolean setDefaultParagraphIndentation(int indentation) {
        return false;
    }

    private native void nativeAndroidSetFontSize(int fontSize);

    /**
     * Method to set the font size and the matching line spacing
     * @param fontSize Font size that needs to be set
     */
    public void setFontSize(float fontSize) {
        float scaledSize = fontSize;
        if (context != null) {
            scaledSize = context.getFontSize(fontSize, null, null);
        }
        // The scaled size is rounded half up before it is truncated to an int, so 11.5 becomes 12
        // and 11.4 becomes 11.
        nativeAndroidSetFontSize((int)((scaledSize)+0.5));

        // This picks the first font size entry that is at least the unscaled size, or the last
        // entry if none is. For a table {10, 12, 14}, a size of 11 gives index 1, and a size of 20
        // gives index 2.
        int fontSizeIndex = findFontSizeIndex(context.getFontSizes(), fontSize);
        // Reflowable books take their line spacing from the device's line spacings, while fixed layout
        // books always get 0.
        if(!fixedLayout) {
            nativeAndroidSetLineSpacing((int)context.getLineSpacings()[fontSizeIndex]);
        } else {
            nativeAndroidSetLineSpacing(0);
        }
    }

    public void setDrawEnabled(boolean enabled) {
        this.drawPages = enabled;
    }

    /**
     * The table is expected to be in ascending order. An empty table would return -1.
     */
    private int findFontSizeIndex(float[] fontSizes, float fontSize) {
        for (int iCounter = 0; iCounter < fontSizes.length; iCounter++) {
            if (fontSize <= fontSizes[iCounter]) {
                return iCounter;
            }
        }
        return (fontSizes.length - 1);
    }

    /**
     * Call back function to be invoked when the mouse is left button is released.
     * @param x the x coordinate of the current mouse position on the page
     * @param y the y coordinate of the current mouse position on the page
     * @param coords flag passed on to the native code
     * @return status of the hit, -1 if nothing was hit
     */
    private native int nativeAndroidMouseUp(int x, int y, boolean coords);

    /**
     * Call back to get the image data.
     * @return bit array of the image data for the image
     */
    private native byte[] nativeAndroidGetImageData();

    /**
     * Passes a tap to the native code and records the result.
     * @param x the x coordinate of the current mouse position on the page
     * @param y the y coordinate of the current mouse position on the page
     * @param doubleClick true for a double click, passed on to the native code
     * @return false if the native code reported no hit, else true
     */
    private boolean handleMouseUp(int x, int y, boolean doubleClick) {

        int status = nativeAndroidMouseUp(x, y, doubleClick);

        // -1 means nothing was hit. 1 fetches the tapped image's data, 2 marks a togglable
        // element, and 3 clears that mark. Any other status is still reported as a hit and changes
        // nothing.
        switch(status) {

            case -1:
                return false;

            case stateImage:
                imageData = nativeAndroidGetImageData();
                togglableOnPageTurn = false;
                break;

            case stateToggle:
                togglableOnPageTurn = true;
                break;

            case 3:
                togglableOnPageTurn = false;
                break;

        }

        return true;
    }

    /**
     * Handles a tap on the page. For comic books a double click toggles the two page spread;
     * otherwise the tap is passed on to the native code.
     * @param surface The surface used to map the tap when zoomed
     * @return 1 if the tap was handled, else -1
     */
    public int handleTap(Surface surface, int x, int y, boolean button3Down, boolean dragged, boolean doubleClick) {
        // When zoomed, the tap is mapped from the zoomed size back to unzoomed page coordinates
        // before it is used.
        if (context.hasLargerZoom()) {

            float[] pos = new float[2];
            pos[0] = x;
            pos[1] = y;
            final int screenWidth = context.getMarginedSize(isLandscape, false).width;
            final int screenHeight = context.getMarginedSize(isLandscape, false).height;
            pos = surface.transformPoints(pos,
                    context.getMarginedSize(isLandscape, true).width,
                    context.getMarginedSize(isLandscape, true).height,
                    screenWidth, screenHeight);

            x = (int) pos[0];
            y = (int) pos[1];

        }

        // Toggle the two page spread for comic books.
        if(doubleClick) {
            // In comic mode a double click only toggles the spread and is never passed to
            // the native code. A new toggler is built for the current page and starts at the
            // corner under the tap.
            if(comicMode) {
                if(inTwoPageSpread) {
                    inTwoPageSpread = false;
                    pageToggler = null;
                } else {
                    inTwoPageSpread = true;
                    int drawWidth = context.getMarginedSize(isLandscape, false).width;
                    int drawHeight = context.getMarginedSize(isLandscape, false).height;
                    int pgtype = nativeKRFGetCurrentPageType();
                    pageToggler = ScreenRotation.getInstance(isLandscape, writingMode,drawWidth, drawHeight, pgtype);
                    pageToggler.selectCornerAt(x,y);
                }
                return 1;
            }
        }

        // Image data left over from an earlier tap is dropped, so it never survives a tap that did
        // not hit an image.
        imageData = null;
        if(handleMouseUp(x, y, doubleClick)) {
            return 1;
        }

        return -1;
    }

    /**
     * KRF reports no external link.
     * @return always null
     */
    public String getExternalLink() {
        return null;
    }

    /**
     * Returns whether no image data is held.
     * @return true if there is no image data
     */
    public boolean isSearching() {
        // This returns true whenever no image data is held, including before any tap.
        return (imageData == null ? true: false);
    }

    /**
     * Returns the image data of the last tapped image; null for comic books.
     * @return the image data
     */
    public byte[] getImageData() {
        // Comic books never hand out image data.
        return (isComicBook() ? null: imageData);
    }

    /**
     * Position to be positioned on within the book.
     * @param locator the position to go to
     */
    private native void nativeAndroidGotoPosition(int locator);

    public void gotoPosition(int locator) {
        this.togglableOnPageTurn = false;
        // Any jump to a new position ends the spread and clears the togglable state from the last
        // tap.
        this.inTwoPageSpread = false;
        nativeAndroidGotoPosition(locator);
    }

    /**
     * Moves to the reading start of the book.
     * @param enableFlag not used
     * @return always true
     */
    public boolean gotoStartReading(boolean enableFlag) {
        nativeAndroidGotoStartReading();
        this.inTwoPageSpread = false;
        return true;
    }

    /**
     * Moves to the reading start of the book.
     */
    private native void nativeAndroidGotoStartReading();

    /**
     * Not supported; always returns false.
     */
    public boolean isTapHandled() {
        return false;
    }

    /**
     * Function always returns 1
     */
    public int getTotalPages() {
        return 1;
    }

    /**
     * Returns structure containing the information about the book.
     * @return returns structure containing the information about the book.
     */
    public BookInfo getBookInfo() {
        if (viewBridge != null) {
            return viewBridge.getBookInfo();
        }
        return null;
    }

    /**
     * Returns the start position of the current page.
     */
    private native int nativeAndroidGetCurStartPosition();

    /**
     * Method to return the start position of the current page.
     */
    public int getCurrentStartPosition() {
        return nativeAndroidGetCurStartPosition();
    }

    /**
     * Passes the font family to the view bridge.
     * @param fontFamily the font family name
     */
    public void setFontFamily(String fontFamily) {
        if (viewBridge != null) {
            viewBridge.setAnchor(fontFamily);
        }
    }

    /**
     * No implementation required; always returns false.
     */
    public boolean panPage(int startX, int startY, int endX, int endY) {
        return false;
    }

    /**
     * Overriding methods of the class ReaderBase No implementation required
     */
    public void setPadding(int padding) {
    }

    /**
     * Overriding methods of the class ReaderBase No implementation required
     */
    public void setMarginTop(int margin) {
    }

    /**
     * No implementation required
     */
    public void setScale(double factor) {
    }

    /**
     * Overriding methods of the class ReaderBase No implementation required
     */
    public void setMarginBottom(int margin) {
    }

    /**
     * Overriding methods of the class ReaderBase No implementation required
     */
    public void setInverted(boolean inverted) {
    }


    public native int nativeKRFGetCurrentPageType();


    public void enableHighResolutionImages(boolean enable) {
    }

    /**
     * Sets the margins and uses two columns when requested and the book is not right to left,
     * else one column.
     * @param twoColumns true to request two columns
     */
    public void setTwoColumnLayout(boolean twoColumns) {
	    // isRightToLeft is true for right to left books. Those always get a single column, even when
	    // two are requested.
	    if(twoColumns && !isRightToLeft()) {
		    nativeAndroidSetMargins(getHorizontalMargin(), getVerticalMargin());

		    nativeKRFSetColumnCount(2);
		    // The gap between the two columns is twice the horizontal margin. For example, a
		    // margin of 133 gives a gap of 266.
		    nativeKRFSetColumnSpacing(getHorizontalMargin() * 2);
		    return;
	    }

	    nativeAndroidSetMargins(getHorizontalMargin(), getVerticalMargin());

	    nativeKRFSetColumnCount(1);
	    nativeKRFSetColumnSpacing(0);
    }

    private void applyColumnLayout(boolean isTwoColumn) {
        // Comic books set the column count directly, with no gap and no change to the margins.
        if(comicMode) {
            if(isTwoColumn) {
                nativeKRFSetColumnCount(2);
            } else {
                nativeKRFSetColumnCount(1);
            }

            nativeKRFSetColumnSpacing(0);
        } else {
            setTwoColumnLayout(isTwoColumn);
        }
    }

    /**
     * Show Cover. it is used to move to show the cover of the KRF book
     */
    private native void nativeAndroidGotoCover();

    /**
     * Method which goes to the cover page of the book.
     */
    public void gotoCover() {
    	this.inTwoPageSpread = false;
        nativeAndroidGotoCover();
    }

    /**
     * Clears the search highlight rectangles.
     */
    public void clearHighlights() {
        if(highlightRects != null) {
            highlightRects.clear();
        }
    }

    /**
     * Returns whether the book has a table of contents page.
     * @return true if the book contains a table of contents page.
     */
    private native boolean nativeAndroidHasTocPage();
    public boolean hasTocPage() {
        return nativeAndroidHasTocPage();
    }

    /**
     * Overriding methods of the class ReaderBase
     * Always returns true
     */
    public boolean supportsSearchList() {
        return true;
    }

    /**
     * Returns whether the view bridge reports an NCX.
     * @return false when there is no view bridge
     */
    public boolean hasNcx() {
        return (viewBridge != null ? viewBridge.hasNcx(): false);
    }

    /**
     * Returns whether the book has a big cover.
     * @return  true if the book has a big cover
     */
    private native boolean nativeAndroidHasBigCover();
    public boolean hasCover() {
        return nativeAndroidHasBigCover ();
    }

    /**
     * Looks up the next or previous section's position through the view bridge.
     * @param next true for the next section, false for the previous one
     * @return the position, or -1 when there is no view bridge
     */
    public int getSectionPosition(boolean next) {
        return (viewBridge !=  null ? viewBridge.findPage(next,
            getCurrentStartPosition()): -1);
    }

    /**
     * Low level API: Maps a position in the book back to a user location
     * @param position Position value to convert
     * @return the user location representing the position.
     */
    private native int nativeAndroidGetUserLocationForPosition(int position);
    public int getLocationForPosition(int position) {
        return nativeAndroidGetUserLocationForPosition (position);
    }

    /**
     * Goes to a user location and returns the start position of the page there
     * @param location user location
     * @return the start position of the page
     */
    public int getPositionForLocation(int location) {
        // Going to the location also ends any two page spread.
        gotoLocation(location);
        return getCurrentStartPosition();
    }

    /**
     * Method which takes the user to a particular location in the book.
     * @param position the user location.
     */
    private native void nativeAndroidGotoLocation(int position);
    public void gotoLocation(int location) {
    	this.inTwoPageSpread = false;
        nativeAndroidGotoLocation(location);
    }

    /**
     * Returns the TOC positions from the view bridge.
     * @return the TOC positions, or null when there is no view bridge
     */
    public List<Integer> getTocPositions() {
        return (viewBridge != null ? viewBridge.getTocPositions(): null) ;
    }

    /**
     * Orientation given in the book metadata.
     * @return orientation value.
     */
    public Orientation getOrientation() {
        String orientation = getOrientationLock();
        if (orientation == null) {
            return (Orientation.UNDEFINED);
        }
        orientation = orientation.toLowerCase();
        if (orientation.equals("portrait")) {
            return (Orientation.PORTRAIT);
        }
        if (orientation.equals("landscape")) {
            return (Orientation.LANDSCAPE);
        }
        return (Orientation.UNDEFINED);
    }

    /**
     * Native Call to check if the next togglable state is possible.
     * @return a boolean value indicating if the next state can be toggled.
     */
    private native boolean nativeAndroidIsNextTogglablePossible();

    /**
     * Steps forward in the two page spread for comics, else checks the next togglable state.
     * @return a boolean value indicating if the next state could be toggled.
     */
    public boolean isNextTogglablePossible() {
        if(comicMode) {
            // pageToggler is set whenever handleTap turns the spread on, so it is non-null while
            // inTwoPageSpread is true. Outside a spread, comic books report false here, and the
            // togglable path is never used.
            if(inTwoPageSpread && pageToggler.hasNext()) {
                pageToggler.next();
                return true;
            } else {
                return false;
            }
        }
        if(togglableOnPageTurn)
        {
            return nativeAndroidIsNextTogglablePossible();
        }
        else
        {
            return false;
        }
    }

    /**
     * Native Call to check if the previous togglable state is possible.
     * @return a boolean value indicating if the previous state can be toggled.
     */
    private native boolean nativeAndroidIsPreviousTogglablePossible();

    /** Steps back in the two page spread for comics, else checks the previous togglable state.
     * @return a boolean value indicating if the previous state could be toggled.
     */
    public boolean isPreviousTogglablePossible() {
        if(comicMode) {
            // Same as isNextTogglablePossible, but this steps back through the spread.
            if(inTwoPageSpread && pageToggler.hasPrevious()) {
                pageToggler.previous();
                return true;
            } else {
                return false;
            }
        }
        if(togglableOnPageTurn) {
            return nativeAndroidIsPreviousTogglablePossible();
        }
        else {
            return false;
        }
    }

    /**
     * Native Call to check if the togglable element changes on page turn.
     * @return a boolean value indicating if the state is togglable on page turn.
     */
    private native boolean nativeAndroidIsTogglableOnPageTurn();

    /** Returns whether the last tap hit a togglable element.
     * @return  the togglable state
     */
    public boolean hasTogglable() {
        return this.togglableOnPageTurn;
    }

    /** Returns whether the togglable element changes on page turn.
     * @return false if the last tap hit no togglable element.
     */
    public boolean isTogglableOnPageTurn() {
        if(togglableOnPageTurn) {
            return nativeAndroidIsTogglableOnPageTurn();
        }
        else {
            return false;
        }
    }

    /**Low level API:  Returns the position of the previous image.
     * @param position position to start from
     * @return position of the previous image.
     */
    private native int nativeAndroidGetPreviousImagePosition(int position);
    public int getPreviousImagePosition(int position) {
        return nativeAndroidGetPreviousImagePosition(position);
    }

    /**Low level API:  Returns the position of the next image.
     * @param position position to start from
     * @return position of the next image.
     */
    private native int nativeAndroidGetNextImagePosition(int position);
    public int getNextImagePosition(int position) {
        return nativeAndroidGetNextImagePosition (position);
    }

    /**
     * Checks if the word iterator is null.
     * @return true if the word iterator is null
     */
    private native boolean nativeAndroidWordIteratorIsNull();
    boolean isWordIteratorNull() {
        return nativeAndroidWordIteratorIsNull();
    }

    /**
     * Returns the current word of the word iterator.
     * @return the current word
     */
    private native String nativeAndroidWordIteratorGetItem();
    String getWordIteratorItem() {
        return nativeAndroidWordIteratorGetItem();
    }

    /**
     * Returns the position of the current word of the word iterator.
     * @return the position of the current word
     */
    private native int nativeAndroidWordIteratorGetItemPosition();
    int getWordIteratorItemPosition() {
        return nativeAndroidWordIteratorGetItemPosition();
    }

    /**
     * Sets the word iterator to the first word.
     */
    private native void nativeAndroidWordIteratorFirst();
    void firstWord() {
        nativeAndroidWordIteratorFirst();
    }

    /**
     * Sets the word iterator to the next word.
     */
    private native void nativeAndroidWordIteratorNext();
    void nextWord() {
        nativeAndroidWordIteratorNext();
    }

    /**
     * Sets the word iterator to the previous word.
     */
    private native void nativeAndroidWordIteratorPrevious();
    void previousWord() {
        nativeAndroidWordIteratorPrevious();
    }

    /**
     * Set the word iterator to the position specified.
     * @param position Position value to go to
     */
    private native void nativeAndroidWordIteratorGotoPosition(int position);
    void gotoWordPosition(int position) {
        nativeAndroidWordIteratorGotoPosition(position);
    }

    /**
     * Rebuilds the start and end position lists from the matches of the search session
     */
    private void refreshWordIterator() {
        // Both lists are rebuilt in match order, so index i of each one describes the same match.
        List<PageSearch.SearchResult> searchResultList = searchSession.getMatches();
        wordPositions = new LinkedList<Integer>();
        wordEndPositions = new LinkedList<Integer>();
        for(int iCounter = 0; iCounter < searchResultList.size(); iCounter++) {
            wordPositions.add(searchResultList.get(iCounter).getStart());
            wordEndPositions.add(searchResultList.get(iCounter).getEnd());
        }
    }

    /**
     * Get the text of the search match starting at the given position
     * @param position start position of a search match
     * @return The text of the match; NULL if there is no match at that position
     */
    public String getSnippet(int position) {
        // The position lists are rebuilt from the current search session on every call. This
        // requires a search to have run first, because searchSession starts out null.
        refreshWordIterator();
        if (wordPositions == null) {
            return null;
        }
        // If the same start position occurs more than once, the last match wins.
        int indexInSearchList = wordPositions.lastIndexOf(position);
        if(indexInSearchList < 0) {
            return null;
        }
        return (searchSession.getMatchText(indexInSearchList));
    }

    /**
     * Always returns true.
     */
    public boolean isSearchIndexReady() {
        return true;
    }


    /**
     * Runs a search for the given text and returns the start positions of the matches
     * @param query the text to be searched
     * @param mode the search mode
     * @return start positions of the matches
     */
    public List<Integer> search(String query, SearchMode mode) {
        // The flag is cleared at the start of each search. Only markSearchFinished sets it again.
        searchFinished = false;

        // The last highlighted range is handed to the search, or -1 and -1 when none is set.
        searchSession = new PageSearch(this, query, mode, highlightStart, highlightEnd, null);
        searchSession.runSearch();
        refreshWordIterator();
        return wordPositions;
    }

    /**
     * Starts a search through the search manager with the given query.
     * @param searchString A non-null & non empty string to search for
     * @param searchCallback the search call back object to be called back
     * @return the result of starting the search
     */
    public boolean startSearch(String searchString, SearchCallback searchCallback) {

        searchFinished = false;
        searchCallback.onSearchStarted(searchManager);
        // The range arguments of -1 pass no previous highlight range to the search.
        boolean searchStarted = searchManager.start(this, searchString, SearchMode.OPEN_SEARCH_LIST,
        -1, -1, searchCallback);
        searchSession = searchManager.getSearch();
        return searchStarted;
    }

    /**
     * Returns a list holding only the given position
     * @param text not used
     * @param position the position to return in the list
     * @return list containing the position
     */
    public List<Integer> findWordPositions(String text, int position) {
        // A fresh list is returned on every call, holding just this position.
        List<Integer> result = new LinkedList<Integer>();
        result.add(position);
        return result;
    }

    /**
     * Gets the number of highlight rectangles for the given range.
     * @return the number of rectangles constituting the highlight location.
     */
    private native int nativeAndroidGetHighLightRectanglesCount(int location, int position);
    /**
     * Gets a highlight rectangle.
     * @index the index at which the rectangle to be fetched
     * @return the highlight rectangle at the mentioned location
     */
    private native Rectangle nativeAndroidGetHighLightRectangle(int index);

    /**
     * Collects the highlight rectangles of the search match starting at the given position.
     * @param position the start position of the match
     */
    public void highlightMatch(int position) {
        refreshWordIterator();
        List<Integer> startwords = wordPositions;
        List<Integer> endwords = wordEndPositions;
        if(startwords == null || endwords == null) {
            return;
        }
        int start = position;
        // As in getSnippet, the last match with this start position is used. An unknown position
        // clears any highlight still shown.
        int indexInSearchList = startwords.lastIndexOf(position);
        if(indexInSearchList == -1) {
            highlightRects.clear();
            return;
        }
        int end = endwords.get(indexInSearchList);

        if(highlightRects != null) {
            highlightRects.clear();
        }
        int count = nativeAndroidGetHighLightRectanglesCount(start, end);
        for(int iCounter = 0; iCounter < count; iCounter++) {
            Rectangle rect = nativeAndroidGetHighLightRectangle(iCounter);
            highlightRects.add(rect);
        }
        // The page range is recorded so that drawHighlights can tell whether the reader is still
        // on this page.
        highlightPageStart = getCurrentStartPosition();
        highlightPageEnd = getCurrentEndPosition();
        highlightStart = start;
        highlightEnd = end;
    }

    /**
     * Returns whether the last search finished.
     * @return true once markSearchFinished was called after the last search started
     */
    public boolean isSearchFinished() {
        return this.searchFinished;
    }

    public void markSearchFinished() {
        this.searchFinished = true;
    }

    /**
     * Returns whether the writing mode of the book is right to left.
     * @return true for right to left books
     */
    public boolean isRightToLeft() {
        // writingMode is set in openDocument, so this is valid only after a book has been opened.
        return writingMode.getRightToLeft();
    }

    private WritingMode loadWritingMode() {
        String style = null;
        if (viewBridge != null) {
            // This assumes getBookInfo is non-null whenever a view bridge exists. With no bridge, a
            // null style goes to WritingMode.fromCss.
            style = viewBridge.getBookInfo().getTitle();
        }

        return WritingMode.fromCss(style);
    }

    /**
     * Returns the current default font.
     * @return the font name, or null
     */
    public String getFontName() {
        return currentFont;
    }

    /**
     * Sets the default font to the native code.
     * @param fontName Font to be set to the native code
     * @return true if it is successful else false
     */
    private native boolean nativeKRFSetDefaultFont(String fontName);

    /**
     * Sets the default sans serif font for KRF text
     * @param fontName the sans serif font
     * @return true on success else it returns false
     */
    private native boolean nativeKRFSetDefaultSansSerifFont(String fontName);

    /**
     * Sets the default font and its sans serif font
     * @param font   the desired font name
     * @return true if the default font could be set
     */
    public boolean selectFont(String font) {
        // currentFont is updated before the checks, so it keeps the requested name even when
        // setting it fails.
        this.currentFont = font;

        if (this.currentFont == null) {
            return (false);
        }

        if ((!nativeKRFIsValidFont(this.currentFont)) && (!loadCustomFont(this.currentFont))) {
            LOG.log(Level.SEVERE, "Failed to load Default font in KRF  - " + this.currentFont);
            return false;
        }

        // The native code receives the mapped name, while currentFont keeps the family name used
        // to look up the sans serif font.
        if(!nativeKRFSetDefaultFont(mapFontName(this.currentFont))) {
            LOG.log(Level.SEVERE, "Failed to set Default font in KRF  - " + this.currentFont);
            return false;
        }

        String customSansSerifFont = sansSerifFallbacks.get(currentFont);
        // A missing or unloadable sans serif font is logged but still counts as success, because
        // the default font itself was set.
        if (customSansSerifFont == null || (!nativeKRFIsValidFont(customSansSerifFont) && !loadCustomFont(customSansSerifFont))) {
            LOG.log(Level.SEVERE, "Failed to load Default sans serif font in KRF  - " + customSansSerifFont);
            return true;
        }

        if(nativeKRFSetDefaultSansSerifFont(customSansSerifFont)) {
            return true;
        }

        LOG.log(Level.SEVERE, "Failed to set Default sans serif font in KRF  - " + customSansSerifFont);
        LOG.log(Level.SEVERE, "Failed to load Default font in KRF  - " + this.currentFont);
        return false;
    }

    /**
     * Maps font names to font file names on Linux.
     * @param fontName font name that needs to be mapped
     * @return mapped font Name
     */
    private String mapFontName(String fontName) {
        if (PlatformUtils.isLinuxPlatform() && fontName != null) {
            // On Linux the family name is replaced by the base name of its first font file. This
            // first name is matched exactly, and the rest ignore case. Unknown names are returned
            // unchanged.
            if (fontName.equals("TBMincho")) {
                return ("TBMinchoMedium_213");
            } else if (fontName.equalsIgnoreCase("TBGothic")) {
                return ("TBGothicMed_213");
            }
            // Chinese font
            else if (fontName.equalsIgnoreCase("STBShuSong")) {
                return ("STBShusongRegular");
            }
            else if (fontName.equalsIgnoreCase("MYing Hei S")) {
                return ("MYingHeiSMedium");
            }
            else if (fontName.equalsIgnoreCase("MKaiGB18030C-Medium")) {
                return ("MKaiPRC-Medium");
            }
            // Taiwanese font
            else if (fontName.equalsIgnoreCase("Song T")) {
                return ("SongTMedium");
            }
            else if (fontName.equalsIgnoreCase("MYing Hei T")) {
                return ("MYingHeiTMedium");
            }
            // Korean font
            else if (fontName.equalsIgnoreCase("HyMyeongJo Medium")) {
                return ("HYMyeongJoMedium");
            }
            else if (fontName.equalsIgnoreCase("HyGothic Medium")) {
                return ("HYGothicMedium");
            }
        }
        return fontName;
    }

    /**
     * Draws the search highlights if still on the same page, else clears them.
     * @param surface the surface for the highlights
     */
    private void drawHighlights(Surface surface) {
        // Highlights stay valid only while both the start and the end position of the page match
        // the ones recorded in highlightMatch. Any page turn, resize or reflow that changes either
        // one drops them and resets the stored range to -1.
        if(highlightPageStart == getCurrentStartPosition() && highlightPageEnd == getCurrentEndPosition()) {
            for(int iCounter = 0; iCounter < highlightRects.size(); iCounter++) {
                surface.fillRect(highlightRects.get(iCounter), Surface.HighlightColor.YELLOW);
            }
        } else {
            highlightRects.clear();
            highlightPageStart = -1;
            highlightPageEnd = -1;
            highlightStart = -1;
            highlightEnd = -1;
        }
    }

    /**
     * Renders the current page into a bitmap file and draws it with its overlays onto the surface.
     */
    public void drawPage(Surface surface) {
        // setDrawEnabled(false) turns rendering off entirely, including the overlays.
        if(!drawPages) {
            return;
        }
        final String fileId = bookDirectory;
        String fileName;
        if (PlatformUtils.runAsBookViewService()) {
            Date date = new java.util.Date();
            long randomNumber = date.getTime();
            // In service mode each render gets its own file, named from the current time in
            // milliseconds and the page start. Concurrent renders therefore do not overwrite each
            // other, and the file is deleted after use.
            fileName = fileId + File.separator + String.valueOf(randomNumber) + "_" + getCurrentStartPosition() + ".bmp";
            drawPage(fileName);
        } else {
            // Outside service mode the same file is overwritten on every render.
            fileName = fileId + File.separator + "page.bmp";
            drawPage(fileName);
        }

        int drawWidth = context.getMarginedSize(isLandscape, false).width;
        int drawHeight = context.getMarginedSize(isLandscape, false).height;

        int xPos = 0;
        int yPos = 0;

        if(comicMode && inTwoPageSpread) {
            // Only the current part of the spread is drawn. The negative offsets shift the full
            // page image so that this part's top left corner lands at the origin.
            Rectangle bounds = pageToggler.getCurrentBounds();
            drawWidth = bounds.width;
            drawHeight = bounds.height;
            xPos -= bounds.x;
            yPos -= bounds.y;
        }

        surface.drawImageFile(fileName, drawWidth, drawHeight, xPos, yPos);
        drawTableMoveRects(surface);
        drawHighlights(surface);

        if(!fixedLayout) {
            drawTitle(surface);
        }

        if (PlatformUtils.runAsBookViewService()) {
            File file = new File(fileName);
            // The bitmap is needed only until drawText has consumed it.
            file.delete();
        }
    }

    /**
     * Draws the book's title from the book info in upper case onto the page
     * @param surface Rendering Surface
     */
    private void drawTitle(Surface surface) {
        String title = getBookTitle();
        if(title != null) {
            // The label is drawn at the scaled size of the first font size entry minus 2, at x
            // 17 and y 5.
            surface.drawTextWithFont("SansSerif-aa", title.toUpperCase().trim(),
            (int)context.getFontSize(context.getFontSizes()[0], null, null) - 2, 17, 5);
        }
    }

    /**
     * Renders the current page into the given file
     * @param fileName the path of the bitmap file
     */
    private void drawPage(String fileName) {
        nativeDrawPageInAndroid(fileName);
    }

    /**
     * Goes to the cover and renders it onto the surface.
     * @param surface the surface to render on
     */
    public void showCover(Surface surface) {
        // The cover jump ends any spread before the page is rendered.
        gotoCover();
        drawPage(surface);
    }

    /**
     * @return a new adapter for this book view
     */
    public TextCursor getTextCursor() {
        return new BookViewAdapter(this);
    }

    /**
     * @return the guide data from the view bridge, or null
     */
    public GuideData getGuideData() {
        return (viewBridge != null ? viewBridge.getGuideItems(): null);
    }

    /**
     * @return the content info from the view bridge, or null
     */
    public ContentInfo getToc() {
        return (viewBridge != null ? viewBridge.getToc(): null);
    }

    /**
     * Set the line spacing of the book.
     * @param height specifies the line height to which it needs to be set.
     */
   private native void nativeAndroidSetLineSpacing(int height);

    /**
     * Set the background color.
     */
    private native void nativeAndroidSetBgColor(int red, int green, int blue);

    /**
     * Set the text color.
     */
    private native void nativeAndroidSetTextColor(int red, int green, int blue);

    /**
     * Set the link color.
     */
    private native void nativeAndroidSetLinkColor(int red, int green, int blue);

    /**
     * Applies the colors of a color theme; comic books always use the night theme.
     * @param theme the color theme to apply
     * @return always true
     */
    public boolean setColorTheme(ColorTheme theme) {
        if (comicMode) {
            // Comic books ignore the requested theme and always use the night colors.
            theme = ColorTheme.NIGHT;
        }
        RgbColor backgroundMode = theme.getBackground();
        RgbColor foregroundMode = theme.getForeground();
        RgbColor foregroundModeEx = theme.getAccent();
        nativeAndroidSetBgColor(backgroundMode.getRed(),
        backgroundMode.getGreen(),backgroundMode.getBlue());
        nativeAndroidSetTextColor(foregroundMode.getRed(),
        foregroundMode.getGreen(), foregroundMode.getBlue());
        nativeAndroidSetLinkColor(foregroundModeEx.getRed(),
        foregroundModeEx.getGreen(), foregroundModeEx.getBlue());
        return true;
    }

    /**
     * Set the page margins.
     * @param horizontal the horizontal margin
     * @param vertical the vertical margin
     */
    private native void nativeAndroidSetMargins(int horizontal,int vertical);

    /**
     * Applies the page margins; fixed layout books get no margins.
     */
    @Override
    public void applyMargins() {
        if(!fixedLayout) {
            nativeAndroidSetMargins(getHorizontalMargin(), getVerticalMargin());
        } else {
            nativeAndroidSetMargins(0,0);
        }
    }

    /** Relative KindleDevice Dependent Variables
     */

    /** get the horizontal margin of the page(in pixels)
     * @return value of the horizontal margin
     */
    private int getHorizontalMargin() {

        // Fixed layout books never get margins, which matches the 0,0 set in applyMargins.
        if(fixedLayout) {
            return 0;
        }

        if(context == KindleDevices.kindleFire) {
            return (isLandscape ? 133 /* Landscape */ : 58 /* Portrait */);
        } else if(context == KindleDevices.kindleFireHd) {
            return (isLandscape ? 180 /* Landscape */ : 78 /* Portrait */);
        } else if(context == KindleDevices.kindleFireHd8) {
            // In landscape on this device the margin is 240 for right to left books or when the
            // device is not in two-column view, and 120 otherwise. In portrait it is always 120.
            return (isLandscape ? (isRightToLeft() || !context.isTwoColumn() ? 240: 120)  /* Landscape */ : 120 /* Portrait */);
        }

        return 0;
    }

    /** get the vertical margin of the page(in pixels)
     * @return value of the vertical margin
     */
    private int getVerticalMargin() {

        if(fixedLayout) {
            return 0;
        }

        if(context == KindleDevices.kindleFire) {
            return (55);
        } else if(context == KindleDevices.kindleFireHd) {
            return (74);
        } else if(context == KindleDevices.kindleFireHd8) {
            // This device has a different vertical margin for each orientation, while the other
            // devices use one value for both.
            return (isLandscape ? 149 : 200);
        }

        return 0;
    }

    /**
     * Gets the maximum value for user location in the book.
     * @return the maximum value for user location
     */
    private native int nativeAndroidGetMaxLocation();


    /**
     * Gets the maximum value for user location in the book.
     * @return the maximum user location
     */
    @Override
    public int getMaxLocation() {
        return nativeAndroidGetMaxLocation();
    }

    public String getWritingMode() {
        BookInfo metaData = this.getBookInfo();
        return (metaData != null ? metaData.getTitle(): null);
    }

    public String getBookType(){
        BookInfo metaData = this.getBookInfo();
        return (metaData != null ? metaData.getBookType(): null);
    }

    public String getRegionMagnification() {
        BookInfo metaData = getBookInfo();
        return (metaData != null ? metaData.getRegionMagnification() : null);
    }

    public String getFixedLayout() {
        BookInfo metaData = getBookInfo();
        return (metaData != null ? metaData.getFixedLayoutValue() : null);
    }

    /**
     * Returns a metadata string of the book.
     * @param sMetadata id of the metadata entry
     */
    private native String nativeAndroidGetXHMetadataAsString(int sMetadata);

    /**
     * Returns the metadata entry 124, which holds the orientation.
     */
    public String getOrientationLock() {
        return nativeAndroidGetXHMetadataAsString(124);
    }


    public boolean isComicMetadata() {
        String regionMagnification = getRegionMagnification();
        boolean isComicEnabled = false;
        if (regionMagnification != null) {
            // Boolean.valueOf is true only for "true", ignoring case. Any other region
            // magnification text reads as false.
            isComicEnabled = Boolean.valueOf(regionMagnification);
        }
        return isComicEnabled;
    }

    /**
     * Sets whether the book is shown as a comic book
     * @param hValue true if it is a comic book
     */
    private native boolean nativeAndroidSetComicBook(boolean hValue);

    /**
     * Returns if the book type is comic or not.
     * @return true if the book type is comic else false
     */
    boolean isComicBook() {
        String constant = nativeAndroidGetXHMetadataAsString(123);
        // The type check ignores case and surrounding spaces.
        return ((constant != null && constant.trim().toUpperCase().contentEquals("COMIC")) ? (true): (false));
    }

    /**
     * Returns the book's title from the book info
     * @return the title, or an empty string when there is no book info
     */
    private String getBookTitle() {
        BookInfo bookInfo = getBookInfo();
        return (bookInfo != null ? (bookInfo.getName()) : "");
    }

    /**
     * Moves to the maximum position of the view bridge.
     * @return true if there is a view bridge else false
     */
    public boolean gotoEnd() {
        if (viewBridge != null) {
                        gotoPosition(viewBridge.getMaxPosition());
            return (true);
        }
        return false;
    }

    /**
     * Sets the number of text columns
     * @param parameter the column count
     */
    private native void nativeKRFSetColumnCount(int parameter);

    /**
     * Sets the spacing between text columns
     * @param parametre the column spacing
     */
    private native void nativeKRFSetColumnSpacing(int parametre);



    class PageSnapshot {
        int pageType;
        int startPosition;
        int endPosition;

        PageSnapshot(int type, int start, int end) {
            pageType = type;
            startPosition = start;
            endPosition = end;
        }
    }
}
