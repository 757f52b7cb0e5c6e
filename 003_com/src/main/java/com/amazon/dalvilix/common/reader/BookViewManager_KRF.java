/*
 * Drives a native book engine through JNI and exposes it as a BaseReader. One shared instance is
 * used: create() loads the native library once, builds the instance, and reopens only when a
 * different file path is requested. Opening a book runs in a fixed order: document navigator,
 * native open, comic flag, font selection, then cached layout facts such as writing mode and
 * whether comic pages are read zone by zone. Most navigation and queries are thin native wrappers,
 * while a BookDocument navigator answers table-of-contents, guide and book-info questions. Pages
 * are rendered to a bitmap file in the book's directory, handed to the Renderer, cropped to the
 * current zone in flip mode and overlaid with table rectangles, search highlights and the title.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.epub.reader.font.fallback.FontFallback;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.render.Renderer;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.reader.types.Platform;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.structs.PageRegion;
import com.amazon.dalvilix.common.reader.structs.RgbColor;
import com.amazon.dalvilix.common.reader.structs.TableOfContents;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.structs.WritingMode;
import com.amazon.dalvilix.common.search.ResourceHandle;
import com.amazon.dalvilix.common.search.SearchController;
import com.amazon.dalvilix.common.search.SearchListener;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.search.TextSearch;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.dalvilix.amazon.system.drawing.Rectangle;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.layout.BookFormatException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Apart from the native wrappers, the class keeps toggle, zone-flip, search and highlight state in
 * instance fields that several methods read and reset. When adding a new jump or draw path, check
 * which of these flags the existing paths clear.
 */
public class BookViewManager_KRF extends BaseReader {

    /**
     * Cached from the native engine in open() and cleared in release(). It switches margins to
     * zero, line spacing to zero and suppresses the title.
     */
    private boolean isFixedLayout;

    /**
     * Path of the book currently open on the native side. create() compares it with the requested
     * file to decide whether to reopen, and release() sets it back to null.
     */
    private String openBookPath;
    /**
     * Set false when a search starts and true only through markSearchFinished().
     */
    private boolean searchFinished;
    /**
     * Document-side helper that create() replaces on every reopen. Methods that use it check for
     * null and fall back to null, -1, false or a native query.
     */
    private BookDocument navigator = null;
    /**
     * Directory where drawPage(Renderer) writes the rendered page bitmap.
     */
    private String bookDirectory;
    /**
     * Page range that was showing when highlightMatch last ran, -1 when unset. drawHighlights
     * draws the highlights only while the current page range still equals this range.
     */
    private int savedStartPosition = -1;
    /**
     * Range of the highlighted match, passed to each new TextSearch in search() and reset to -1
     * once the page moves away.
     */
    private int highlightStart = -1;
    private int highlightEnd = -1;
    /**
     * Runs searches started through startSearch(); release() stops it.
     */
    private SearchController searchManager = new SearchController();
    private boolean isComic;
    /**
     * True only for comics without fixed page breaks. It gates every zone-flip path: tap handling,
     * page turns, toggle stepping, orientation changes and cropping in drawPage.
     */
    private boolean usesPageTurn;
    /**
     * Stays null until the first open(), so isRightToLeft() and isFixedLayout() need a book to
     * have been opened.
     */
    private WritingMode writingMode = null;
    /**
     * Screen rectangles of the highlighted match, as reported by the native engine for the current
     * page.
     */
    private LinkedList<Rectangle> highlightRects = new LinkedList<Rectangle>();
    /**
     * Parallel to hitEndPositions: the entry at index i of each list belongs to the same match.
     * Both are rebuilt from searchSession by loadHitLists().
     */
    List<Integer> hitPositions;
    List<Integer> hitEndPositions;
    private int savedEndPosition = -1;
    private BookStore nativeBook = null;
    /**
     * Null while a tap is waiting for a page change; handleMouseUp fills it when the native result
     * is 1.
     */
    private byte[] imageData = null;
    /**
     * Replaced on every create() call.
     */
    private Renderer canvas;
    /**
     * Whether a toggle element is active. Tap results set and clear it, and gotoPosition clears
     * it.
     */
    private boolean toggleOn;
    private int panelIndex;
    private String pageLabel;
    /**
     * Maps a font family to the font files that loadFontIfValid feeds to the native engine.
     */
    private static final HashMap<String, String[]> fontFamilies =
            FontFallback.fontFileNames();
    /**
     * Maps a font family to the family that selectFont installs as the sans-serif default.
     */
    private static final HashMap<String, String> fallbackFonts =
            FontFallback.fallbackFamilies();
    /**
     * Set only after a successful native init, so a platform that returns early keeps rechecking
     * on later calls.
     */
    private static boolean libraryLoaded = false;
    private String pendingPath;
    /**
     * Snapshot of the page taken when the view switches to landscape, used when switching back.
     */
    private SavedPosition savedPosition;
    /**
     * flipActive is the real switch for zone mode. pageFlip can stay non-null after gotoPosition
     * or gotoLocation clear the flag, so users of pageFlip also test flipActive.
     */
    private boolean flipActive;
    private ZoneNavigator pageFlip;
    TextSearch searchSession;
    private String currentFont;
    private boolean drawEnabled;
    private static BookViewManager_KRF instance = null;

    /**
     * Private so that create() is the only way to get a reader. The defaults make a fresh instance
     * start outside toggle and flip mode with drawing enabled.
     */
    private BookViewManager_KRF(){
        savedPosition    = null;
        panelIndex       = 0;
        pendingPath      = null;
        toggleOn         = false;
        flipActive       = false;
        pageLabel        = null;
        pageFlip         = null;
        searchSession    = null;
        hitPositions     = null;
        hitEndPositions  = null;
        searchFinished   = false;
        currentFont      = null;
        drawEnabled      = true;
    }

    /**
     * Returns null only when no instance exists yet and PlatformUtils.isLeopard() is true. Every
     * other call returns the shared instance after updating its renderer and skin. The book is
     * reopened only if the path differs (exact, case-sensitive match), and reader settings from
     * the skin are reapplied on every call, even when nothing was reopened.
     */
    public static BookViewManager_KRF create( String fileName, 
                                              String tmpDir,
                                              ReaderLayout skin,
                                              Renderer renderer )
            throws BookFormatException, BookException {

        if (instance == null) {
        	if(PlatformUtils.isLeopard()) {
        		// KRF is not available on Leopard
        		return null;
        	}
        	
            initNativeLibrary();
            instance = new BookViewManager_KRF();
        }
        instance.canvas = renderer;
        instance.setDevice( skin );
        // Open the book unless it is already the open one
        if (instance.openBookPath == null
                || !instance.openBookPath.contentEquals(fileName)) {
            
            // Closes the previous book on the native side and frees navigator resources before the
            // new one is opened.
            if (instance.openBookPath != null)
               instance.release();
            // The navigator must exist before setPageSize and open, because both forward to it.
            instance.navigator = new BookDocument(renderer);
            // The portrait, non-zoomed layout size is passed in, but setPageSize recomputes the
            // size from the skin anyway.
            instance.setPageSize(
                    skin.getLayoutSize(false, false).width
                    , skin.getLayoutSize(false, false).height);
            instance.open(fileName, tmpDir, false);
        }
        ReaderUtils.applyReaderSettings(instance, skin);
        return instance;
    }


    private native static void nativeKRFInit( String fontPath,
                                                     String font );

    /**
     * Initializes the native shared library.
     */
    synchronized static void initNativeLibrary() {
        // do not load native library twice
        if (libraryLoaded) {
            return;
        }
        
        if (PlatformUtils.isLeopard()) {
        	// KRF is not available on Leopard
        	return;
        }

        PlatformUtils.loadJNILib( "k4alib.jni" );
        
        // Path of the bundled font file, passed with its family id so the native side has a
        // default font before any book is opened.
        String codeFont = PlatformUtils.getGenericLibPath("code2000.ttf");
        
        nativeKRFInit( codeFont, "code2000" );

        libraryLoaded = true;
    }
    
    private native boolean nativeAndroidOpenBook(String fileName, String tmpDir);

    /**
     * openBookPath is recorded before anything can fail, so it is already set if the native open
     * throws. The comic flag and the language tag both come from native metadata and can only be
     * read after nativeAndroidOpenBook succeeds. Returns true or throws; it never returns false.
     */
    @Override
    public boolean open(String file, String tmpDir, boolean debug)
            throws BookFormatException, BookException {
        openBookPath = file;
        navigator.open( file, tmpDir );
        // Load this file
        if (nativeAndroidOpenBook(file, tmpDir) == false) {
           throw new BookException("Book failed to open in KRF");
        }
        
        // Initialize some properties
        isComic = isComicBook();
        nativeAndroidSetComicBook(isComic);
        boolean isWah = false;
        // HD content is always requested as not preferred.
        nativeAndroidSetHDContentPreferred(isWah);
        // Only tablet and iOS skins pick a font here. Other kinds keep whatever currentFont held
        // before, possibly from a previous book.
        if (listener.getKind() == Platform.TABLET) {

			currentFont = KindleSkinFactory.fireProfile.chooseFonts(
					getLanguageTag(), false, false);
		} else if (listener.getKind() == Platform.IOS) {
			currentFont = listener.getFontName();
		}
        
        // A font that still fails to load is not an error here; selectFont() below makes the final
        // check and only reports false.
        if (currentFont != null) {
        	if (!nativeKRFIsValidFont(currentFont)) {
				if (!loadFontIfValid(currentFont)) {
				}
			}
        }
        selectFont(currentFont);
        

        // save the book directory for the rendered page files
        bookDirectory = new File(file).getParent();

        // Cache the data we might need later
        isFixedLayout = isFixedLayoutBook();
        writingMode = loadWritingMode();
        // For example, a comic whose fixed-page-breaks metadata is "true" does not use page turns,
        // while a comic without that entry does.
        usesPageTurn = ( isComic && !hasFixedPageBreaks() );

        // Re-enable drawing in case setDrawEnabled(false) turned it off
        drawEnabled = true;
        
        return true;
    }

    /**
     * Loads every file registered for the family, by path on Linux and from a byte buffer
     * elsewhere; files that cannot be read into a buffer are skipped. The result is the native
     * validity check after loading, so it can be true even if only some files loaded. An
     * unregistered family loads nothing and only runs the check.
     */
    private boolean loadFontIfValid(String font) {
        if (font == null) {
            return false;
        }
        String[] fontList = getFontFiles(font);
        for ( int i = 0; (fontList != null) && (i < fontList.length); i++ ) {
            if ( PlatformUtils.isLinuxPlatform()) {
         	  nativeKRFLoadCustomFont( PlatformUtils.getFontFilePath(fontList[i]) , font );
            } else {
         	  byte fontBuffer[] = FontFallback.loadFontFile( PlatformUtils.getFontFilePath(fontList[i]) );
              if( fontBuffer != null) {
                  nativeKRFLoadCustomFontFromByteArray(fontBuffer, fontBuffer.length, font);
              }
            }
        }
        // check font now for validity
        if (nativeKRFIsValidFont(font)) {
            return true;
        }
        else {
           return false;
        }
    }
    
    /**
     * Returns null for an unregistered family, which the loop in loadFontIfValid treats as no
     * files.
     */
    private String[] getFontFiles(String typeface) {
        if (fontFamilies.containsKey(typeface)) {
            return fontFamilies.get(typeface);
        }
        return null;
    }
    
    private native boolean nativeKRFLoadCustomFont( String path, String id );

    private native boolean nativeKRFLoadCustomFontFromByteArray( byte[] font,
                                                                         int size, String id );

    private native boolean nativeKRFIsValidFont(String id);

    private native void nativeAndroidCloseBook();

    /**
     * Resets the flags tied to the current book and clears openBookPath, so the next create() call
     * opens a book again even when the path is the same.
     */
    @Override
    public void release() {
        if (navigator != null) {
            navigator.releaseResources();
        }
        searchManager.stop();
        nativeAndroidCloseBook();
        isFixedLayout = false;
        flipActive = false;
        instance.openBookPath = null;
    }

    private native boolean nativeAndroidIsFixedLayout();

    @Override
    public boolean isFixedLayoutBook() {
        return nativeAndroidIsFixedLayout();
    }

    private native boolean nativeAndroidIsNextPagePossible();

    @Override
    public boolean canGoNext() {
        return nativeAndroidIsNextPagePossible();
    }

    private native boolean nativeAndroidIsPreviousPagePossible();

    @Override
    public boolean canGoPrevious() {
        return nativeAndroidIsPreviousPagePossible();
    }

    private native void nativeAndroidNextPage();

    /**
     * After the native page move, the zones are rebuilt for the new page's type and the first one
     * is selected, so zone reading continues at the top of the next page.
     */
    @Override
    public void gotoNextPage() {
        nativeAndroidNextPage();
        if (usesPageTurn && flipActive && pageFlip != null) {
            // move to first zone of next page
            pageFlip.setDensity(getCurrentPageType());
            pageFlip.firstZone();
        }
    }

    private native void nativeAndroidPreviousPage();

    /**
     * Selecting the last zone lets backward zone reading continue from the end of the previous
     * page.
     */
    @Override
    public void gotoPreviousPage() {
        nativeAndroidPreviousPage();
        if (usesPageTurn && flipActive && pageFlip != null) {
            // move to last zone of prev page
            pageFlip.setDensity(getCurrentPageType());
            pageFlip.lastZone();
        }
    }

    private native void nativeAndroidGotoTOC();

    /**
     * Reports true whether or not the book has a table-of-contents page.
     */
    @Override
    public boolean gotoToc() {
        nativeAndroidGotoTOC();
        return true;
    }

    private native void nativeAndroidGotoFirstPage();

    @Override
    public void gotoFirstPage() {
        // go to the first page
        nativeAndroidGotoFirstPage();
    }

    /**
     * Returns true even when the navigator is missing or the item maps to no page (index -1), in
     * which case nothing moves.
     */
    @Override
    public boolean gotoGuideItem(Object item) {
        int index = -1;
        // All we are doing here is triggering load of the new page.
        if (navigator != null) {
            index = navigator.findPageIndex(item);
            if (index != -1) {
                gotoPosition(index);
            }
        }
        return true;
    }

    private native int nativeAndroidGetCurEndPosition();

    @Override
    public int getCurrentEndPosition() {
        return nativeAndroidGetCurEndPosition();
    }

    /**
     * Without a navigator, the count is found by walking: jump to the last location, read the end
     * position there as the total, then jump back. This moves the page and clears flip mode as a
     * side effect.
     */
    @Override
    public int getMaxPosition() {
        if (navigator != null) {
            return navigator.getMaxPosition();
        }
        // Else fetch position from KRF

        // Save current position so it can be restored
        int save = getCurrentStartPosition();

        // Set position to maxlocation puts at very end
        gotoLocation(getMaxLocation());

        // Now get cur end, which is how many pages into end we are, which is
        // same as number of pages
        int count = getCurrentEndPosition();

        // Restore where we were
        gotoPosition(save);

        return count;
    }

    // Renders the current page into the given file
    private native void nativeDrawPageInAndroid(String fileName);

    /**
     * Asks the native engine to write the current page as a bitmap at the given path.
     */
    private void drawPage(String fileName) {
        nativeDrawPageInAndroid(fileName);
    }

    private native int nativeAndroidGetTableMoveRectCount();
    private native Rectangle nativeAndroidGetTableMoveRect(int i);

    /**
     * Passes each table-move rectangle of the current page to clipRect in native order.
     */
    private void drawTableMoveRects(Renderer g) {
        Rectangle r = null;
        int count = nativeAndroidGetTableMoveRectCount();
        for (int i = 0; i < count; ++i) {
            r = nativeAndroidGetTableMoveRect(i);
            g.clipRect(r);
        }
    }
    
    /**
     * Compares the old and new landscape state. Going to landscape snapshots the page and returns
     * false. Coming back returns false for page-layout pages, and with a flip active it returns
     * true unless the flip is within the first three zones. With no snapshot it returns true.
     * Otherwise, a saved start of 100 and end of 180 against a current page of 90 to 200, with the
     * saved type carrying the page flag, returns false. Any other combination returns true, and an
     * unchanged orientation returns false.
     */
    private boolean updateTogglePosition( boolean initial, boolean newState, 
                                          boolean pageTurn ) {
        if ( (initial == false) && (newState == true) ) {
            // Switched to landscape, save position
            int type = getCurrentPageType();
            int start = nativeAndroidGetCurStartPosition();
            int end   = nativeAndroidGetCurEndPosition();
            savedPosition = null;
            // The type and positions are read before the native size changes, so they describe the
            // portrait page the reader was on.
            savedPosition = new SavedPosition( type, start, end );
        }
        else if ( (initial == true) && (newState == false) ) {
            // Switched back from landscape, decide whether to advance a page
            int curType  = getCurrentPageType();
            int curStart = nativeAndroidGetCurStartPosition();
            int curEnd   = nativeAndroidGetCurEndPosition();
            
            if ( ReaderFlags.isPageLayoutFlag( curType ) ) {
                return false;
            }
            else if ( pageTurn ) {
                // if a flip was in operation, stay unless we are past the
                // first zones of the page
                return !pageFlip.isAmongFirstThreeZones();
            }
            else if ( savedPosition == null ) {
                return true;  // never been saved so default to save
            }
            
            int savedStart = savedPosition.startPosition;
            int savedEnd   = savedPosition.endPosition;
            int savedType  = savedPosition.pageType;

            if ( (savedStart >= curStart) && (savedEnd <= curEnd)
                    && ReaderFlags.hasPageFlag( savedType ) ) {
                // the saved region is still on the current page
                return false;
            }
            return true;
        }
        return false;
    }

    private native void nativeAndroidSetSize(int width, int height);

    /**
     * Ignores the requested size in favour of the skin's layout size for the orientation it
     * implies, for example 1024x600 is treated as landscape and replaced by the landscape layout
     * size. The field isLandscape holds the result.
     */
    @Override
    public void setPageSize(int width, int height) {
        boolean needNextPage = false;
        
        int layoutWidth = listener.getLayoutSize(width > height, false).width;
        int layoutHeight = listener.getLayoutSize(width > height, false).height;

        // Always use the skin's layout size for this orientation
        if( width != layoutWidth || height != layoutHeight) {
            width = layoutWidth;
            height = layoutHeight;
        }
        
        // The old orientation has to be read before isLandscape is overwritten, because
        // updateTogglePosition compares the two.
        boolean wasLandscape = isLandscape;
        isLandscape = width > height;

        // An orientation change in page-turn mode may require advancing a page
        if ( usesPageTurn && !PlatformUtils.runAsBookViewService() ) {
            // Runs before nativeAndroidSetSize so the positions compared still belong to the old
            // layout. It is skipped entirely when running as the book view service.
            needNextPage = updateTogglePosition(wasLandscape, isLandscape, flipActive );
        }
        // The zones were built for the old size, so any flip ends here.
        flipActive = false; // if it was on, resizing clears it

        // Two columns in landscape for comics or when the skin supports it
        applyColumnLayout(isLandscape && isComic || isLandscape && listener.supportsTwoColumns() && listener.isTwoColumn() );

        nativeAndroidSetSize(width, height);

        // Keeps the navigator's viewport in step with the native page size.
        if (navigator != null) {
            navigator.setViewport(width, height);
        }
        
        // advance only after KRF has the new size
        if (needNextPage) {
            // Advancing only after the resize makes the next page follow the new layout's
            // pagination.
            nativeAndroidNextPage();
        }
    }

    private native void nativeAndroidSetHDContentPreferred(boolean value);

    /**
     * Not supported by this reader; always reports false.
     */
    @Override
    public boolean setDefaultParagraphSpacing(int spacing) {
        return false;
    }

    @Override
    public void enableHighResolutionImages(boolean enable) {
    }

    @Override
    public boolean setDefaultParagraphIndentation(int indentation) {
        return false;
    }

    private native void nativeAndroidSetFontSize(int size);

    /**
     * The skin turns the requested size into a scaled size, rounded to the nearest integer by
     * adding 0.5: 14.6 becomes 15.1 and is truncated to 15. The line spacing index uses the
     * unscaled size. Fixed layout gets spacing 0, tablets get a per-size value from the skin, and
     * other platforms get 5.
     */
    @Override
    public void setFontSize(float sizeVal) {
        // Set the font
        float wantScale = sizeVal;
        if (listener != null) {
            wantScale = listener.getFontSize(sizeVal, null, null);
        }
        nativeAndroidSetFontSize((int) (wantScale + .5));

        // set line spacing
        int fontSize = findFontSizeIndex(listener.getFontSizes(), sizeVal);

        if (!isFixedLayout) {
            if (listener.getKind() == Platform.TABLET) {
                nativeAndroidSetLineSpacing((int) listener.getLineSpacings()[fontSize]);
            } else {
                nativeAndroidSetLineSpacing(5);
            }
        } else {
            nativeAndroidSetLineSpacing(0);
        }
    }

    /**
     * Returns the first index whose entry is at least the size, and the last index when the size
     * exceeds all entries. With scales 10, 12, 14: size 13 gives 2, 9 gives 0 and 20 gives 2. An
     * empty array gives -1.
     */
    private int findFontSizeIndex(float[] fontScales, float sizeVal) {
        for (int i = 0; i < fontScales.length; i++) {
            if (sizeVal <= fontScales[i]) {
                return i;
            }
        }
        return fontScales.length - 1;
    }

    private native int nativeAndroidMouseUp(int x, int y, boolean isLeftToRight);

    private native byte[] nativeAndroidGetImageData();

    /**
     * Maps the native tap result to state. A result of -1 when running as the service reads
     * "a,b,c" panel information, takes the first field as the panel index (clamped to at least 0),
     * enters page mode at that panel with the toggle off, and returns false. A non-numeric first
     * field makes Integer.parseInt throw. If there are not exactly three fields, the previous
     * panelIndex is reused. Results 1, 2 and 3 update the image data or toggle flag; any other
     * result changes nothing and returns true.
     */
    private boolean handleMouseUp(int x, int y, boolean isLeftToRight) {
        int result = nativeAndroidMouseUp(x, y, isLeftToRight);
        if ((result == -1) && PlatformUtils.runAsBookViewService()) {
            // Get panel information only when running as book view service.
            String panelInfo = nativeAndroidGetCurrentPanelInformation();
            String[] values = null;
            if (panelInfo != null) {
                values = panelInfo.split(",");
            }
            if (values != null && values.length == 3) {
                panelIndex = Integer.parseInt(values[0]);
            }
            panelIndex = panelIndex > 0 ? panelIndex : 0;
            this.setPageMode(false, panelIndex);
            return false;
        } else if (result == 1) {
            // The page position has changed so load the new image
            imageData = nativeAndroidGetImageData();
            toggleOn = false;
        } else if (result == 2) {
            // A toggle element is active
            toggleOn = true;
        } else if (result == 3) {
            // No toggle element is active
            toggleOn = false;
        }
        return true;
    }

    // Here we handle the mouse click
    @Override
    public int handleTap(Renderer view, int x, int y,
            boolean isLeftToRight, boolean isDown,
            boolean panelMode) {
        
        // transform x,y values if viewport is bigger than mediaplayer.
        if (listener.hasLargerZoom()) {
            // Transform the tap values incase they were done on a 2x zoomed
            // page
            float[] inputs = new float[] { x, y };
            int w = listener.getLayoutSize(isLandscape, false).width;
            int h = listener.getLayoutSize(isLandscape, false).height;
            inputs = view.transformPoints(inputs,
                    listener.getLayoutSize(isLandscape, true).width,
                    listener.getLayoutSize(isLandscape, true).height, w, h);
            x = (int) inputs[0];
            y = (int) inputs[1];
        }

        if (panelMode && usesPageTurn) {
            if (flipActive) {
                // We were in a flip, so clean up
                flipActive = false;
                pageFlip = null;
            } else {
                // Start a flip
                flipActive = true;
                int w = listener.getLayoutSize(isLandscape, false).width;
                int h = listener.getLayoutSize(isLandscape, false).height;
                int type = getCurrentPageType();
                // Build the zones of the current page
                pageFlip = ZoneNavigator.getInstance(isLandscape, writingMode, w, h,
                        type);

                // select current or closest zone to where we tapped
                pageFlip.selectZoneAt(x, y);
            }
            // Return Zoomed
            return 1;
        }
        // Cleared so isSearching reports true until handleMouseUp brings in new image data.
        imageData = null;
        // Kick off the page call
        if (handleMouseUp(x, y, panelMode)) {
            // If successful, return Zoomed
            return 1;
        }
        // An error? Return Not zoomed
        return -1;
    }

    @Override
    public String getExternalLink() {
        return null;
    }

    /**
     * Tied only to imageData: it stays true after a tap until a native result of 1 delivers new
     * image data.
     */
    @Override
    public boolean isSearching() {
        // No image data yet
        if (imageData == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public byte[] getImageData() {
        // Comics provide no image data
        if (isComic != true) {
            return imageData;
        }
        else return null;
    }

    private native void nativeAndroidGotoPosition(int position);

    /**
     * pageFlip itself is kept, but with flipActive false none of the zone paths use it.
     */
    @Override
    public void gotoPosition(int position) {
        // Reset toggle and flip state
        toggleOn = false;
        flipActive = false;
        // Then summon up a page
        nativeAndroidGotoPosition(position);

    }

    private native void nativeAndroidGotoStartReading();

    @Override
    public boolean gotoStartReading(boolean assumeVisualLocale) {
        // Go to start
        nativeAndroidGotoStartReading();
        flipActive = false;
        return true;
    }

    /**
     * Always 1, whatever the book length.
     */
    @Override
    public int getTotalPages() {
        return 1;
    }

    @Override
    public BookInfo getBookInfo() {
        return (navigator != null) ? navigator.getBookInfo() : null;
    }

    private native int nativeAndroidGetCurStartPosition();

    @Override
    public int getCurrentStartPosition() {
        return nativeAndroidGetCurStartPosition();
    }

    // Passes the font family to the navigator
    @Override
    public void setFontFamily(String fontFamily) {
        if (navigator != null) {
            navigator.setAnchor(fontFamily);
        }
    }

    // Not supported
    @Override
    public void setPadding(int padding) {
    }

    // Not supported
    @Override
    public void setMarginTop(int margin) {
    }

    // Not supported
    @Override
    public void setMarginBottom(int margin) {
    }

    /**
     * Clears only the navigator's cache; the native page is not redrawn.
     */
    @Override
    public void refresh() {
        if (navigator != null) {
            navigator.clearCache();
        }
    }

    @Override
    public void setInverted(boolean inverted) {
    }

    private native void nativeAndroidGotoCover();

    /**
     * Flip mode is left only if the jump actually moved the start position, so calling this while
     * already on the cover keeps the current zone.
     */
    public void gotoCover() {
        // Leave flip mode if jumping to the cover moved the position
        int start = getCurrentStartPosition();
        nativeAndroidGotoCover();
        if (start != getCurrentStartPosition()) {
            flipActive = false;
        }
    }

    @Override
    public void clearHighlights() {
        if (highlightRects != null) {
            highlightRects.clear();
        }

        return;
    }

    /**
     * Returns 0 when no book info is available.
     */
    @Override
    public int getLanguageCode() {
        BookInfo info = getBookInfo();
        if (info != null) {
            return info.getLanguageCode();
        } else {
            return 0;
        }
    }

    private native String nativeAndroidGetBaseLanguage();

    @Override
    public String getLanguageTag() {
        return nativeAndroidGetBaseLanguage();
    }

    private native boolean nativeAndroidHasTocPage();

    @Override
    public boolean hasTocPage() {
        return nativeAndroidHasTocPage();
    }

    @Override
    public boolean hasNcx() {
        return (navigator != null) ? navigator.hasNcx() : false;
    }

    private native boolean nativeAndroidHasBigCover();

    @Override
    public boolean hasCover() {
        return nativeAndroidHasBigCover();
    }

    /**
     * Returns -1 without a navigator; otherwise the navigator searches from the current start
     * position in the given direction.
     */
    @Override
    public int getSectionPosition(boolean forward) {
        return (navigator != null) ? navigator.locatePage(forward, getCurrentStartPosition()) : -1;
    }

    private native int nativeAndroidGetUserLocationForPosition(int position);

    @Override
    public int getLocationForPosition(int position) {
        return nativeAndroidGetUserLocationForPosition(position);
    }

    /**
     * Works by navigating, so the current page really moves to the location and flip mode ends.
     */
    @Override
    public int getPositionForLocation(int location) {
        gotoLocation(location);
        return getCurrentStartPosition();
    }

    private native void nativeAndroidGotoLocation(int location);

    @Override
    public void gotoLocation(int location) {
        // Leave flip mode and go to the location
        flipActive = false;
        nativeAndroidGotoLocation(location);
    }

    @Override
    public List<Integer> getTocPositions() {
        return (navigator != null) ? navigator.getTocPositions() : null;
    }

    /**
     * The metadata value is compared case-insensitively, so "Landscape" gives LANDSCAPE. Any other
     * value, or none, gives UNDEFINED.
     */
    @Override
    public Orientation getOrientation() {
        // Orientation requested by the book metadata
        final String orientation = getOrientationLock();
        if (orientation == null)
            return Orientation.UNDEFINED;
        final String dir;
        dir = orientation.toLowerCase();
        if (dir.equals("portrait"))
            return Orientation.PORTRAIT;
        else if (dir.equals("landscape"))
            return Orientation.LANDSCAPE;

        return Orientation.UNDEFINED;
    }

    private native boolean nativeAndroidIsNextTogglablePossible();

    private native boolean nativeAndroidIsNextTogglableAvailable();

    /**
     * In zone mode this moves to the next zone as a side effect and returns true, so a call is
     * also the step itself. With a toggle active it asks the native engine, using the "available"
     * variant when running as the service. Otherwise it returns false.
     */
    @Override
    public boolean isNextTogglablePossible() {
        if (usesPageTurn) {
            // If there is a next zone, advance to it
            if (flipActive && pageFlip.hasNextZone()) {
                pageFlip.nextZone();
                return true;
            } else {
                return false;
            }
        } else if (toggleOn) {
            if (PlatformUtils.runAsBookViewService())
                return nativeAndroidIsNextTogglableAvailable();
            else
                return nativeAndroidIsNextTogglablePossible();
        } else {
            return false;
        }
    }

    private native boolean nativeAndroidIsPreviousTogglablePossible();

    private native boolean nativeAndroidIsPreviousTogglableAvailable();

    /**
     * Mirror of isNextTogglablePossible for the previous zone or togglable.
     */
    @Override
    public boolean isPreviousTogglablePossible() {
        if (usesPageTurn) {
            // If there is a previous zone, go back to it
            if (flipActive && pageFlip.hasPreviousZone()) {
                // Stepping here means a true result has already moved to the previous zone.
                pageFlip.previousZone();
                return true;
            } else {
                return false;
            }
        } else if (toggleOn) {
            if (PlatformUtils.runAsBookViewService())
                return nativeAndroidIsPreviousTogglableAvailable();
            else
                return nativeAndroidIsPreviousTogglablePossible();
        } else {
            return false;
        }
    }

    private native boolean nativeAndroidIsTogglableOnPageTurn();

    @Override
    public boolean hasTogglable() {
        // Toggle on has been set.
        return toggleOn;
    }

    /**
     * The native engine is asked only while a toggle element is active.
     */
    @Override
    public boolean isTogglableOnPageTurn() {
        if (toggleOn)
            return nativeAndroidIsTogglableOnPageTurn();
        else
            return false;
    }

    private native int nativeAndroidGetPreviousImagePosition(int startPos);

    @Override
    public int getPreviousImagePosition(int position) {
        return nativeAndroidGetPreviousImagePosition(position);
    }

    private native int nativeAndroidGetNextImagePosition(int startPos);

    @Override
    public int getNextImagePosition(int position) {
        return nativeAndroidGetNextImagePosition(position);
    }

    private native boolean nativeAndroidWordIteratorIsNull();
    /**
     * These package-private wrappers reach a single word iterator held on the native side; no
     * handle is passed, so every caller shares its position.
     */
    boolean isWordIteratorNull()
    {
        return nativeAndroidWordIteratorIsNull();
    }

    private native String nativeAndroidWordIteratorGetItem();
    String getWordItem()
    {
        return nativeAndroidWordIteratorGetItem();
    }

    private native int nativeAndroidWordIteratorGetItemPosition();
    int getWordItemPosition()
    {
        return nativeAndroidWordIteratorGetItemPosition();
    }

    private native void nativeAndroidWordIteratorFirst();
    void wordIteratorFirst()
    {
        nativeAndroidWordIteratorFirst();
    }

    private native void nativeAndroidWordIteratorNext();
    void wordIteratorNext() 
    {
        nativeAndroidWordIteratorNext();
    }

    private native void nativeAndroidWordIteratorPrevious();
    void wordIteratorPrevious() 
    {
        nativeAndroidWordIteratorPrevious();
    }

    private native void nativeAndroidWordIteratorGotoPosition(int index);
    void wordIteratorGotoPosition( int index ) 
    {
        nativeAndroidWordIteratorGotoPosition( index );
    }

    /**
     * Rebuilds both hit lists from the current searchSession on every call, so searchSession must
     * be non-null. Reading them right after a search keeps them in step with that session's
     * matches.
     */
    private void loadHitLists() {
        LinkedList<TextSearch.SearchMatch> matchList = searchSession.getMatches();
        this.hitPositions = new LinkedList<Integer>();
        this.hitEndPositions = new LinkedList<Integer>();
        // Read it all in one shot
        for (int i = 0; i < matchList.size(); i++) {
            hitPositions.add(matchList.get(i).getStart());
            hitEndPositions.add(matchList.get(i).getEnd());
        }
    }

    // Returns the matched text of the hit starting at the given position
    @Override
    public String getSnippet(int position) {
        loadHitLists();
        if (hitPositions == null)
            return null;
        int index = hitPositions.lastIndexOf(position);
        if (index >= 0)
            return searchSession.getMatchText(index);
        else
            return null;
    }

    @Override
    public boolean isSearchIndexReady() {
        return true;
    }

    /**
     * The new session starts from the current highlight range, and search() runs before the lists
     * are rebuilt. Each later loadHitLists replaces hitPositions, so the returned list reflects
     * this run only.
     */
    @Override
    public List<Integer> search(String phrase, SearchMode mode) {
        searchFinished = false;
        searchSession = new TextSearch(this, phrase, mode,
                highlightStart, highlightEnd, null );
        searchSession.search();
        loadHitLists();

        return hitPositions;
    }

    /**
     * The listener receives the controller before the search starts. The session is taken from the
     * controller afterwards, so getSnippet and highlightMatch use this search's matches.
     */
    @Override
    public boolean startSearch(String text, SearchListener listener) {
        searchFinished = false;

        listener.onMatchFound(searchManager);
        boolean begin = searchManager.start(this, text,
                SearchMode.OPEN_SEARCH_LIST, -1,
                -1, listener);
        searchSession = searchManager.getSearch();
        return begin;
    }

    // Just sends back the given location
    @Override
    public List<Integer> findWordPositions(String text, int position) {
        List<Integer> pages = new LinkedList<Integer>();
        pages.add(position);
        return pages;
    }

    private native int nativeAndroidGetHighLightRectanglesCount(int pos,
            int elementPosition);

    private native Rectangle nativeAndroidGetHighLightRectangle(int index);

    /**
     * Finds the match starting at the position and asks the native engine for its rectangles. For
     * example, with starts 40 and 120 and ends 45 and 130, position 120 gives index 1 and end 130,
     * so the rectangles for 120 to 130 are loaded. The current page range is then saved so
     * drawHighlights shows them only on this page. An unknown position clears the rectangles but
     * leaves the saved range as it was.
     */
    @Override
    public void highlightMatch(int position) {
        int highLightStartPos = -1;
        int highLightEndPos = -1;

        int index = -1;
        int count = 0;
        
        loadHitLists();
        final List<Integer> startList = hitPositions;
        final List<Integer> endList = hitEndPositions;

        highLightStartPos = position;

        if (startList == null || endList == null) {
            return;
        }
        // lastIndexOf matches getSnippet, so both use the same match when start positions repeat.
        index = startList.lastIndexOf(position);

        if (index == -1) {
            // clear the rectangles
            highlightRects.clear();
            return;
        }
        highLightEndPos = endList.get(index);

        if (highlightRects != null) {
            highlightRects.clear();
        }
        count = nativeAndroidGetHighLightRectanglesCount(highLightStartPos,
                highLightEndPos);

        for (int i = 0; i < count; i++) {
            Rectangle r = null;
            r = nativeAndroidGetHighLightRectangle(i);
            highlightRects.add(r);
        }
        savedStartPosition = getCurrentStartPosition();
        savedEndPosition = getCurrentEndPosition();
        highlightStart = highLightStartPos;
        highlightEnd = highLightEndPos;
    }

    /**
     * These two methods give the search flag its only reset and its only set outside search start.
     */
    @Override
    public boolean isSearchFinished() {
        return searchFinished;
    }

    @Override
    public void markSearchFinished() {
        searchFinished = true;
    }

    @Override
    public boolean isRightToLeft() {
        return writingMode.isRightToLeft();
    }

    private native String nativeAndroidGetPrimaryWritingMode();

    /**
     * Turns the native name into a WritingMode through fromName.
     */
    private WritingMode loadWritingMode() {
        return WritingMode.fromName(nativeAndroidGetPrimaryWritingMode());
    }

    @Override
    public String getFontName() {
        return currentFont;
    }

    private native boolean nativeKRFSetDefaultFont(String id);

    private native boolean nativeKRFSetDefaultSansSerifFont(String id);

    /**
     * Stores the font even when it cannot be used, so getFontName reports it. Returns false if the
     * font is invalid or cannot be made the default. Returns true once it is the default and
     * either no valid sans-serif fallback exists or setting the fallback succeeds. A font with no
     * fallback entry therefore returns true right after the default is set.
     */
    @Override
    public boolean selectFont(String font) {
        currentFont = font;
        if (currentFont == null) {
            return false;
        }
        if (nativeKRFIsValidFont(currentFont) || loadFontIfValid(currentFont)) {
            // Tell KRF which font to use as its default font
            if (!nativeKRFSetDefaultFont(currentFont)) {
                return false;
            }
            // Then tell KRF which font to use as its sans-serif font
            String sans = fallbackFonts.get(currentFont);
            // With && binding tighter than ||, this skips the sans-serif step when there is no
            // fallback, or when the fallback is neither valid nor loadable.
            if (sans == null || !nativeKRFIsValidFont(sans)
                    && !loadFontIfValid(sans)) {
                return true;
            }
            if (nativeKRFSetDefaultSansSerifFont(sans )) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTapHandled() {
        // Not supported
        return false;
    }

    @Override
    public boolean panPage(int startX, int startY, int endX, int endY) {
        // Not supported
        return false;
    }

    @Override
    public void setScale(double scale) {
        // Not supported
    }

    public native int nativeKRFGetCurrentPageType();

    /**
     * As the service, each draw writes a file named from the time and start position and deletes
     * it afterwards. Otherwise one page.bmp is overwritten on each draw. Table rectangles,
     * highlights and the title are drawn over the page in that order.
     */
    @Override
    public void drawPage(Renderer canvas) {

        if (!drawEnabled) {
            return;
        }
        
        // File name
        String pageFile = bookDirectory;
        String fileName;
        if (PlatformUtils.runAsBookViewService()) {
            fileName = String.valueOf(new Date().getTime());
            fileName = fileName + "_" + getCurrentStartPosition() + ".bmp";
            pageFile = pageFile + File.separator + fileName;
            drawPage(pageFile);
        } else {
            fileName = "page.bmp";
            pageFile = pageFile + File.separator + fileName;
            drawPage(pageFile);
        }

        int width = listener.getLayoutSize(isLandscape, false).width;
        int height = listener.getLayoutSize(isLandscape, false).height;

        int dx = 0;
        int dy = 0;
        // In flip mode only the current zone is shown
        if (usesPageTurn && flipActive) {
            Rectangle zone = pageFlip.getCurrentZoneBounds();
            width = zone.width;
            height = zone.height;
            // A negative offset of the zone origin shifts the page so that the zone's top-left
            // corner lands at the canvas origin.
            dx = -zone.x;
            dy = -zone.y;
        }

        canvas.drawText(pageFile, width, height, dx, dy);

        // Then draw the table move rectangles and our highlights over the page
        drawTableMoveRects(canvas);
        
        drawHighlights(canvas);
        
        if (!isFixedLayout)
            drawTitle(canvas);
        
        if (PlatformUtils.runAsBookViewService()) {
            // Remove the temporary page
            File tempPage = new File(pageFile);
            tempPage.delete();
        }
    }
    
    /**
     * Draws the title uppercased and trimmed. Its size is the scaled smallest skin font size minus
     * 5. Outside Linux the title comes from the book description, which is an empty string when no
     * book info exists, so an empty label is still drawn.
     */
    private void drawTitle(Renderer canvas) {
        // Skip for service
        if (PlatformUtils.runAsBookViewService()) {
            return;
        }

        String title = getBookTitle();
        if (title != null) {
            title = title.toUpperCase().trim();

            final int h = (int) listener.getFontSize(
                    listener.getFontSizes()[0], null, null) - 5;

            canvas.drawLabeledText( "code2000", title, h, 
                    17, 5 );
        }
    }

    /**
     * Highlights belong to the page range saved in highlightMatch. Once the page has moved, the
     * highlights and the saved range are reset to -1 rather than drawn.
     */
    private void drawHighlights(Renderer canvas) {
        // The check runs on every draw, so the first draw after a page move discards the
        // highlights and resets the saved and match ranges.
        if ((savedStartPosition != getCurrentStartPosition())
                || (savedEndPosition != getCurrentEndPosition())) {
            highlightRects.clear();
            savedStartPosition = -1;
            savedEndPosition = -1;
            highlightStart = -1;
            highlightEnd = -1;
            return;
        } else {
            for (int i = 0; i < highlightRects.size(); i++) {
                canvas.highlight((Rectangle) highlightRects.get(i), Renderer.HighlightColor.YELLOW);
            }
        }
    }

    /**
     * Draws whatever page gotoCover leaves, which is the previous page if the native jump did not
     * move.
     */
    @Override
    public void showCover(Renderer r) {
        gotoCover();
        drawPage(r);
    }

    /**
     * Returns a new adapter over this reader on each call.
     */
    @Override
    public ResourceHandle getTextCursor() {
    	return new BookViewManagerAdapter(this);
    }

    @Override
    public GuideInfo getGuideData() {
        if (navigator != null) {
            return navigator.getLinks();
        } else {
            return null;
        }
    }

    @Override
    public TableOfContents getToc() {
        if (navigator != null) {
            return navigator.getNavigation();
        } else {
            return null;
        }
    }

    @Override
    public boolean supportsSearchList() {
        return true;
    }

    @Override
    public void setDrawEnabled(boolean enabled) {
        // Enables or disables drawing of the page
        drawEnabled = enabled;
    }

    private native void nativeAndroidSetBgColor(int r, int g, int b);

    private native void nativeAndroidSetTextColor(int r, int g, int b);

    private native void nativeAndroidSetLinkColor(int r, int g, int b);

    /**
     * Comics ignore the argument and use NIGHT. Any other book needs a non-null theme because its
     * colors are read directly. Always reports true.
     */
    @Override
    public boolean setColorTheme(Theme theme) {
        // Comics always use the night theme
        if (isComic == true) {
            theme = Theme.NIGHT;
        }

        RgbColor bgColor = theme.getBackground();
        RgbColor txtColor = theme.getForeground();
        RgbColor linkColor = theme.getAccent();

        // Pass the theme colors down to KRF
        nativeAndroidSetBgColor(bgColor.getRed(), bgColor.getGreen(),
                bgColor.getBlue());
        nativeAndroidSetTextColor(txtColor.getRed(), txtColor.getGreen(),
                txtColor.getBlue());
        nativeAndroidSetLinkColor(linkColor.getRed(), linkColor.getGreen(),
                linkColor.getBlue());
        return true;
    }

    private native void nativeAndroidSetMargins(int m, int n);

    private native void nativeAndroidSetLineSpacing(int height);

    /**
     * The native margin call takes two values, filled with the left and top margins.
     */
    @Override
    public void applyMargins() {

        if (!isFixedLayout) {
            // Set margins for the platform
            nativeAndroidSetMargins(getMarginLeft(), getMarginTop());

        } else {
            // Fixed layout is rendered without margins
            nativeAndroidSetMargins(0, 0);
        }
    }

    /**
     * Margins in pixels per skin profile, larger in landscape. Fixed layout and unknown profiles
     * get 0.
     */
    private int getMarginLeft() {
        if (isFixedLayout) {
            // Fixed layout is rendered without margins
            return 0;
        }

        // Book margin
        if (listener == KindleSkinFactory.fireProfile)
            return ( isLandscape ) ? 133 : 58;
        else if (listener == KindleSkinFactory.fireHdProfile)
            return ( isLandscape ) ? 180 : 78;
        else if (listener == KindleSkinFactory.fireHd8Profile)
            return ( isLandscape && ( isRightToLeft() || !listener.isTwoColumn() ) ) ? 240 : 120;

        else if (listener == KindleSkinFactory.ipadSerifProfile)
            return 45;

    	else if (listener == KindleSkinFactory.iphoneSerifProfile)
    		return 20;

        // fall-through
        return 0;
    }

    /**
     * Uses the same identity matching as getMarginLeft. Here the HD 8 profile's landscape margin,
     * 149, is smaller than its portrait margin, 200.
     */
    private int getMarginTop() {
        if (isFixedLayout) {
            // Fixed layout is rendered without margins
            return 0;
        }
        
        // Book margin
        if (listener == KindleSkinFactory.fireProfile)
            return 55;
        else if (listener == KindleSkinFactory.fireHdProfile)
            return 74;
        else if (listener == KindleSkinFactory.fireHd8Profile)
            return ( isLandscape ) ? 149 : 200;

        else if (listener == KindleSkinFactory.ipadSerifProfile)
            return 28;

    	else if (listener == KindleSkinFactory.iphoneSerifProfile)
    		return 20;

        // fall-through
        return 0;
    }

    private native int nativeAndroidGetMaxLocation();

    @Override
    public int getMaxLocation() {
        return nativeAndroidGetMaxLocation();
    }

    @Override
    public String getWritingMode() {
        BookInfo info = getBookInfo();
        return info != null ? info.getTitle() : null;
    }

    /**
     * This and the next two getters return null without book info.
     */
    @Override
    public String getBookType() {
        BookInfo info = getBookInfo();
        return info != null ? info.getBookType() : null;
    }

    @Override
    public String getRegionMagnification() {
        BookInfo info = getBookInfo();
        return info != null ? info.getRegionMagnification() : null;
    }

    @Override
    public String getFixedLayout() {
        BookInfo info = getBookInfo();
        return info != null ? info.getFixedLayoutValue() : null;
    }

    // Call the metadata function
    private native String nativeAndroidGetXHMetadataAsString(int key);

    /**
     * Reads one numeric metadata key from the native engine; a missing entry gives null, which
     * getOrientation treats as undefined.
     */
    @Override
    public String getOrientationLock() {
        return nativeAndroidGetXHMetadataAsString(124);
    }

    /**
     * Boolean.valueOf is true only for "true" in any case, so "TRUE" counts as fixed page breaks
     * and "yes" does not. A missing entry means none.
     */
    public boolean hasFixedPageBreaks() {
        boolean hasBreaks = false;
        final String breaks = nativeAndroidGetXHMetadataAsString(132);
        if (breaks != null)
            hasBreaks = Boolean.valueOf(breaks);
        return hasBreaks;
    }

    private native boolean nativeAndroidSetComicBook(boolean isComic);

    /**
     * The metadata value is trimmed and uppercased before the exact comparison, so " comic "
     * counts as a comic book.
     */
    public boolean isComicBook() {
        // Check the metadata to see if this is a comic
        String httpVal = nativeAndroidGetXHMetadataAsString(123);

        if (httpVal != null) {
            final String val = httpVal.trim().toUpperCase();
            if (val.contentEquals("COMIC"))
                return true;
        }
        return false;
    }

    private native String nativeAndroidGetBookTitle();

    /**
     * On Linux the title comes from the native engine; elsewhere it is the book info's
     * description, or "" when there is none.
     */
    private String getBookTitle() {
        if (PlatformUtils.isLinuxPlatform()) {
            return nativeAndroidGetBookTitle();
        } else {
            BookInfo info = getBookInfo();
            return info != null ? info.getDescription() : "";
        }
    }

    /**
     * Uses gotoPosition, so the toggle and flip state are cleared too. Returns false and stays put
     * without a navigator.
     */
    @Override
    public boolean gotoEnd() {
        if (navigator != null) {
            // Go to the position given by the page count
            gotoPosition(navigator.getMaxPosition());
            return true;
        }
        return false;
    }

    private native void nativeKRFSetColumnCount(int count);

    private native void nativeKRFSetColumnSpacing(int count);

    /**
     * Right-to-left books always get one column. Margins are sent in both branches, and the column
     * gap is twice the left margin, so a left margin of 133 gives a gap of 266.
     */
    @Override
    public void setTwoColumnLayout(boolean twoColumns) {
        if (twoColumns && !isRightToLeft()) {
            nativeAndroidSetMargins(getMarginLeft(), getMarginTop());
            nativeKRFSetColumnCount(2);
            nativeKRFSetColumnSpacing(getMarginLeft() * 2);
        } else {
            // Back to a single column
            nativeAndroidSetMargins(getMarginLeft(), getMarginTop());
            nativeKRFSetColumnCount(1);
            nativeKRFSetColumnSpacing(0);
        }
    }

    /**
     * Sets up one or two columns; comics get no column spacing.
     * 
     * @param check
     *            whether two columns are wanted
     */
    private void applyColumnLayout(boolean check) {
        if (isComic) {
            if (check) {
                nativeKRFSetColumnCount(2);
            } else {
                nativeKRFSetColumnCount(1);
            }
            nativeKRFSetColumnSpacing(0);
        } else {
            // Only non-comics go through setTwoColumnLayout, so only they get their margins resent
            // and right-to-left books forced to one column.
            setTwoColumnLayout(check);
        }
    }

    /**
     * Reports the native page type, except that on the big cover (canGoPrevious() false while
     * hasCover() true) it reports 1024 so callers treat the cover as its own page type.
     */
    private int getCurrentPageType() {
        int type = nativeKRFGetCurrentPageType();
        if (!canGoPrevious() && hasCover()) {
            // On the big cover page report the cover page type
            type = 1024;
        }
        return type;
    }
    
    @Override
    public boolean isFixedLayout() {
        return writingMode.isVertical();
    }


    private native void nativeAndroidToggleOnToggleElement(int index);

    /**
     * Turning a toggle on informs the native engine, while turning it off only updates the fields.
     */
    @Override
    public void setPageMode(boolean toggleOn, int panelIndex) {
        if (toggleOn) {
            nativeAndroidToggleOnToggleElement(panelIndex);
        }
        this.toggleOn = toggleOn;
        this.panelIndex = panelIndex;
    }

    private native String nativeAndroidGetCurrentPanelInformation();

    private native ArrayList<?> nativeKRFGetCurrentPageElements();

    /**
     * Applies the same zoom transform as handleTap, then returns the z-index of the first page
     * element in native order whose bounds contain the point. Null entries are skipped, and -1 is
     * returned when there are no elements or none contains the point.
     */
    @Override
    public int computeOffset(Renderer view, int x, int y) {
        
        // transform x,y values if viewport is bigger than mediaplayer.
        if (listener.hasLargerZoom()) {
            // Transform the tap values incase they were done on a 2x zoomed page
            float[] inputs = new float[] { x, y };
            int w = listener.getLayoutSize(isLandscape, false).width;
            int h = listener.getLayoutSize(isLandscape, false).height;
            inputs = view.transformPoints(inputs,
                    listener.getLayoutSize(isLandscape, true).width,
                    listener.getLayoutSize(isLandscape, true).height, w, h);
            x = (int) inputs[0];
            y = (int) inputs[1];
        }
        
        ArrayList<?> elements = nativeKRFGetCurrentPageElements();
        if (elements == null) {
            return -1;
        }
        for (int i = 0; i < elements.size(); ++i) {
            PageRegion element = (PageRegion) elements.get(i);
            if (element != null
                    && element.getBounds().contains(x, y)) {
                return element.getZIndex();
            }
        }
        return -1;
    }

    /**
     * Page type and position range captured by updateTogglePosition when the view switches to
     * landscape.
     */
    class SavedPosition {
        int pageType;
        int startPosition;
        int endPosition;

        SavedPosition( int pageType, int start, int end ) {
            this.pageType = pageType;
            this.startPosition = start;
            this.endPosition = end;
        }
    }
}
