/*
 * Implements the reader interface over one engine built in the constructor, mostly by forwarding
 * calls to its page renderer, document, view state, hit tester, flags and annotator. The paging
 * arrows share state across calls: drawPage records their bounds through drawNavigationArrows,
 * handleTap hit-tests those bounds and sets the scroll flags, and isTapHandled reports the
 * outcome. Elements created by highlightMatch are kept in a list until clearHighlights removes
 * them. The booklet session opened in open backs search and isSearchIndexReady, and release closes
 * it before freeing the engine.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.ebook.booklet.indexing.BookletSession;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.structs.TableOfContents;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.ContentFormat;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.render.Renderer;
import com.amazon.dalvilix.common.search.ResourceHandle;
import com.amazon.dalvilix.common.search.SearchListener;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.utils.BookletRegistry;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.amazon.dalvilix.common.utils.NoOpListener;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.kindlepreview.common.utils.SystemHelper;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.ImageUtils;
import com.dalvilix.amazon.system.drawing.Rectangle;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.pagination.BookController;
import com.dalvilix.pagination.BookElement;
import com.dalvilix.pagination.BookMetadata;
import com.dalvilix.pagination.BookSearcher;
import com.dalvilix.pagination.ElementFilter;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.Indexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reader backed by a BookController built over a NullCallbackHandler. The engine is created once in
 * the constructor and freed in release(). Most queries pass straight through to one of its parts.
 */
public class PreviewBookView extends BaseReader {
    /**
     * Null until open sets it, so selectFont must not run before open, because it calls equals on
     * this value.
     */
    private String fontName = null;
    /**
     * The same handler the engine reads from; metadata, searchers, booklets and the ReaderUtils
     * helpers are all built over it.
     */
    BookStore cache;
    BookController engine;
    /**
     * Stays null when running as the book view service; release closes it and sets it back to
     * null.
     */
    BookletSession booklet = null;
    private Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Owned here from highlightMatch until clearHighlights hands each element back to the
     * annotator.
     */
    private List<BookElement> annotations = new ArrayList<>();
    /**
     * Gates drawPage and showCover only; open sets it back to true.
     */
    private boolean renderingEnabled = true;
    /**
     * Both bounds are null when that arrow was not drawn on the last draw, so hitTestArrows cannot
     * match a hidden arrow.
     */
    private Rectangle previousArrowBounds = null;
    private Rectangle nextArrowBounds = null;
    private int lastWidth = 0;
    private int lastHeight = 0;
    /**
     * Set by handleTap and read by isTapHandled.
     */
    private boolean arrowTapped = false;
    /**
     * Written by setMarginBottom and used as the horizontal inset of both arrows.
     */
    private int leftMargin = 0;
    /**
     * Written by setMarginTop and used as the vertical inset, so each arrow is the layout height
     * minus twice this value.
     */
    private int topMargin = 0;
    /**
     * Holds only the most recent findWordPositions result; each call replaces it.
     */
    private List<Integer> searchResults = new ArrayList();

    /**
     * Wires a view in a fixed order. The listener is set before setPageSize because setPageSize
     * reads its layout size. open runs before applyReaderSettings because the settings go to the
     * engine of the opened book.
     */
    public static PreviewBookView create(String titleId, String bookPath, ReaderLayout prop, Renderer r) throws BookFormatException, BookException {
        PreviewBookView driver = new PreviewBookView(r.getCanvas(), r.getPaint());
        driver.setDevice(prop);
        // The size passed here only decides orientation; setPageSize swaps it for the listener's
        // layout size anyway.
        driver.setPageSize(prop.getLayoutSize(false, false).width, prop.getLayoutSize(false, false).height);
        // open must follow setPageSize and precede the settings, since its booklet and font choice
        // depend on the opened book.
        driver.open(titleId, bookPath, false);
        ReaderUtils.applyReaderSettings(driver, prop);
        return driver;
    }

    /**
     * The same NullCallbackHandler goes to the engine and is kept in cache, so metadata, searches
     * and booklets all read the same source.
     */
    public PreviewBookView(FontFactory screen, ImageFactory metrics) {
        NullCallbackHandler cache = new NullCallbackHandler();
        this.engine = BookController.create(cache, screen, metrics, new SystemHelper(), new NoOpListener(), null, null, null);
        this.cache = cache;
    }

    /**
     * Resets fontName to the paperwhite profile's label and turns rendering back on, even
     * after setDrawEnabled(false). The booklet session is only opened, and registered, when not
     * running as the book view service.
     */
    @Override
    public boolean open(String levelDesc, String mediaId, boolean adjustDir) throws BookFormatException {
        // The metadata is built from levelDesc over the shared handler, and the engine opens the
        // book from it.
        BookMetadata metadata = new BookMetadata(levelDesc, this.cache);
        boolean loaded = this.engine.open(metadata, adjustDir);
        // Only the kindleSizedProfile listener gets its background color set here; other profiles
        // keep the engine's setting.
        if (this.listener == KindleSkinFactory.kindleSizedProfile) {
            this.engine.viewState.getSettings().setBackgroundColor(16777215);
        }

        // The steps from here on run even when the engine reports a failed load; the returned flag
        // is the only sign of failure.
        this.fontName = KindleSkinFactory.paperwhiteProfile.chooseFonts(this.getLanguageCode(), false, false);
        if (!PlatformUtils.runAsBookViewService()) {
            // The session is keyed by the opened book's identifier, so it can only be created
            // after engine.open.
            this.booklet = new BookletSession(this.engine.getMetadata().getIdentifier(), this.cache);
            BookletRegistry.register(this.booklet);
        }

        this.renderingEnabled = true;
        return loaded;
    }

    @Override
    public GuideInfo getGuideData() {
        // A new GuideInfo is built on each call, so hasTocPage rebuilds the guide every time it is
        // asked.
        GuideInfo guide = new GuideInfo();
        guide.loadMobi8Guide(this.engine.pageRenderer.getMobi8Items());
        return guide;
    }

    @Override
    public boolean canGoNext() {
        return this.engine.pageRenderer.isRightToLeft();
    }

    @Override
    public boolean canGoPrevious() {
        return this.engine.pageRenderer.isLoaded();
    }

    public boolean canPageForward() {
        return this.engine.pageRenderer.canPageForward();
    }

    public boolean canPageBackward() {
        return this.engine.pageRenderer.canPageBackward();
    }

    @Override
    public void gotoNextPage() {
        this.engine.pageRenderer.clearSelection();
    }

    @Override
    public void gotoPreviousPage() {
        this.engine.pageRenderer.clearHighlights();
    }

    @Override
    public boolean gotoToc() {
        return this.engine.pageRenderer.isScrolling();
    }

    @Override
    public void gotoFirstPage() {
        this.engine.pageRenderer.reset();
    }

    @Override
    public boolean gotoGuideItem(Object item) {
        return this.engine.pageRenderer.handleEvent((Annotation)item);
    }

    @Override
    public int getCurrentEndPosition() {
        return this.engine.document.getCurrentPage();
    }

    public int readForwardPage() throws IOException {
        return this.engine.document.getNextPosition().getIndex();
    }

    public int readBackwardPage() throws IOException {
        return this.engine.document.getPreviousPosition().getIndex();
    }

    @Override
    public int getMaxPosition() {
        return this.engine.document.getPageCount();
    }

    public Indexer getPageIndexInfo() throws IOException {
        return this.engine.document.getPageSummary();
    }

    @Override
    public void drawPage(Renderer r) {
        // When drawing is off nothing is redrawn, so the arrow bounds keep their values from the
        // last draw and handleTap can still match them.
        if (!this.renderingEnabled) {
            return;
        }

        // The background bitmap uses the unzoomed layout size for the current orientation.
        this.engine.viewState.setBackground(r.createBitmap(this.listener.getLayoutSize(this.isLandscape, false).width, this.listener.getLayoutSize(this.isLandscape, false).height));
        // Arrows are drawn only for paperwhiteProfile, matching the profile checks in handleTap
        // and isTapHandled.
        if (this.listener == KindleSkinFactory.paperwhiteProfile) {
            this.drawNavigationArrows(r);
        }
    }

    private void drawNavigationArrows(Renderer r) {
        // Clearing both bounds first means an arrow whose flag is no longer set cannot be tapped
        // after this draw.
        this.previousArrowBounds = null;

        this.nextArrowBounds = null;
        if (this.canScrollTable(true)) {
            int width = 20;
            int height = this.listener.getLayoutSize(this.isLandscape, false).height - 2 * this.topMargin;
            int x = this.leftMargin;
            int y = this.topMargin;
            // The highlight rectangle and the stored bounds both pass the position first and the
            // size second. Keep both orders the same.
            r.highlight(new Rectangle(x, y, width, height), Renderer.HighlightColor.GRAY);
            this.previousArrowBounds = new Rectangle(x, y, width, height);
        }

        if (this.canScrollTable(false)) {
            int width = 20;
            int height = this.listener.getLayoutSize(this.isLandscape, false).height - 2 * this.topMargin;
            // The right arrow sits against the right edge: with layout width 600 and leftMargin
            // 20, x is 600 - 20 - 20 = 560.
            int x = this.listener.getLayoutSize(this.isLandscape, false).width - this.leftMargin - width;
            int y = this.topMargin;
            r.highlight(new Rectangle(x, y, width, height), Renderer.HighlightColor.GRAY);
            this.nextArrowBounds = new Rectangle(x, y, width, height);
        }

    }

    @Override
    public void setPageSize(int w, int h) {
        // Only the ratio of the passed size matters: 1024 by 768 selects landscape, equal sides
        // select portrait, and both values are then replaced by the listener's layout size.
        this.isLandscape = w > h;
        w = this.listener.getLayoutSize(this.isLandscape, false).width;
        h = this.listener.getLayoutSize(this.isLandscape, false).height;
        this.lastWidth = w;
        this.lastHeight = h;
        this.engine.viewState.setSize(w, h);
    }

    @Override
    public boolean setDefaultParagraphSpacing(int spacing) {
        return this.engine.viewState.isPageVisible(spacing);
    }

    @Override
    public void enableHighResolutionImages(boolean enable) {
        this.engine.viewState.setNightMode(enable);
    }

    @Override
    public boolean setDefaultParagraphIndentation(int indentation) {
        return this.engine.viewState.isPageLoaded(indentation);
    }

    @Override
    public void setFontSize(float size) {
        // The size is mapped through the listener for the book's language as MOBI_7 content, then
        // cut down to an int zoom level.
        float scaledZoom = this.listener.getFontSize(size, LanguageTag.fromLCID(this.getLanguageCode()), ContentFormat.MOBI_7);
        this.engine.viewState.getSettings().setZoomLevel((int)scaledZoom);
    }

    /**
     * The engine's hit test takes precedence over the arrows. Returns the engine's hit, 1 when an
     * arrow handled the tap, or -1 otherwise.
     */
    @Override
    public int handleTap(Renderer r, int x, int y, boolean flag1, boolean flag2, boolean verbose) {
        if (this.listener != null && this.listener.hasLargerZoom()) {
            // Map the point from the zoomed layout size to the regular layout size
            float[] points = new float[]{(float)x, (float)y};
            int screenWidth = this.listener.getLayoutSize(this.isLandscape, false).width;
            int screenHeight = this.listener.getLayoutSize(this.isLandscape, false).height;
            float[] transformedPoints = r.transformPoints(points, this.listener.getLayoutSize(this.isLandscape, true).width, this.listener.getLayoutSize(this.isLandscape, true).height, screenWidth, screenHeight);
            x = (int)transformedPoints[0];
            y = (int)transformedPoints[1];
        }

        // Cleared on every call, so isTapHandled only reports a tap that this call handled.
        this.arrowTapped = false;
        // A verbose call returns -1 after clearing arrowTapped and runs no hit test at all.
        if (verbose) {
            return -1;
        } else {
            int hit = this.engine.hitTester.hitTest(x, y, flag2);
            if (hit != -1) {
                return hit;
            } else if (this.listener != KindleSkinFactory.paperwhiteProfile) {
                return -1;
            } else {
                // The local value is -1 for the previous arrow, 1 for the next arrow and 0 for
                // neither; it hides the field of the same name.
                int arrowTapped = this.hitTestArrows(x, y);
                if (arrowTapped == 0) {
                    return -1;
                } else {
                    this.arrowTapped = true;
                    // The previous arrow scrolls with true and the next with false; hitTestArrows
                    // returns only -1, 0 or 1, and 0 is handled above, so no default case is
                    // needed.
                    switch(arrowTapped) {
                        case -1:
                            this.scrollTable(true);
                            break;
                        case 1:
                            this.scrollTable(false);
                    }

                    // Either arrow yields 1, so callers cannot tell from the result which arrow
                    // was hit.
                    return 1;
                }
            }
        }
    }

    private int hitTestArrows(int xPosition, int yPosition) {
        // The previous arrow is tested first, so if the two bounds overlap, the previous arrow
        // wins.
        if (this.previousArrowBounds != null && this.previousArrowBounds.contains(xPosition, yPosition)) {
            return -1;
        } else {
            return this.nextArrowBounds != null && this.nextArrowBounds.contains(xPosition, yPosition) ? 1 : 0;
        }
    }

    @Override
    public String getExternalLink() {
        return this.engine.hitTester.getAuthor();
    }

    @Override
    public boolean isSearching() {
        return this.engine.hitTester.isLoading();
    }

    @Override
    public byte[] getImageData() {
        return this.engine.hitTester.getImageData();
    }

    @Override
    public void release() {
        if (this.booklet != null) {
            this.booklet.close();
            // Setting booklet to null keeps a second release from closing the session again.
            this.booklet = null;
        }
        this.engine.release();
    }

    @Override
    public void gotoPosition(int position) {
        // gotoLocation and gotoEnd also reach the engine through this same setFontSize call.
        this.engine.setFontSize(position);
    }

    @Override
    public boolean gotoStartReading(boolean assumeVisualLocale) {
        return this.engine.applyFlag(assumeVisualLocale);
    }

    @Override
    public int getTotalPages() {
        return this.engine.getPosition();
    }

    @Override
    public BookInfo getBookInfo() {
        return new BookInfo(this.engine.getMetadata());
    }

    @Override
    public int getCurrentStartPosition() {
        return this.engine.document.getLength();
    }

    public ElementFilter getPageLayout() {
        return this.engine.getElementFilter();
    }

    @Override
    public void setFontFamily(String fontFamily) {
        this.engine.viewState.getSettings().setSearchText(fontFamily);
    }

    @Override
    public void setPadding(int padding) {
        this.engine.viewState.getSettings().setTextAlign(padding);
    }

    @Override
    public int getLanguageCode() {
        return this.engine.getLocaleId();
    }

    @Override
    public void setMarginBottom(int margin) {
        // The value goes both to the engine's column gap and to the arrow layout's horizontal
        // inset.
        this.leftMargin = margin;
        this.engine.viewState.getSettings().setColumnGap(margin);
    }

    @Override
    public void setMarginTop(int margin) {
        this.topMargin = margin;
        // The value goes both to the engine's line spacing and to the arrow layout's vertical
        // inset.
        this.engine.viewState.getSettings().setLineSpacing(margin);
    }

    @Override
    public void refresh() {
        this.engine.viewState.clearCache();
    }

    /**
     * Only reads state: true reads flag 2, false reads flag 0. scrollTable sets those same flags.
     */
    @Override
    public boolean canScrollTable(boolean left) {
        return left ? this.engine.flags.isFlagSet(2) : this.engine.flags.isFlagSet(0);
    }

    @Override
    public void scrollTable(boolean left) {
        if (left) {
            // True sets flag 2 and false sets flag 0; nothing in this class clears either flag.
            this.engine.flags.setFlag(2);
        } else {
            this.engine.flags.setFlag(0);
        }

    }

    @Override
    public void setInverted(boolean inverted) {
        this.engine.annotator.setLocked(inverted);
    }

    /**
     * Each element created is recorded so that clearHighlights can remove it later. A null result is
     * not recorded.
     */
    @Override
    public void highlightMatch(int position) {
        // A new helper and a new searcher over the shared handler are built on each call.
        SystemHelper version = new SystemHelper();
        BookSearcher index = new BookSearcher(this.cache);
        BookMetadata header = this.engine.getMetadata();
        int resourceId = 10526880;
        int formatId = -925734284;
        // The element spans exactly one position: position 42 gives the range 42 to 43.
        BookElement container = this.engine.createElement(index, formatId, version, header, resourceId, position, position + 1);
        if (container != null) {
            this.annotations.add(container);
        }

    }

    /**
     * Removes every element added through highlightMatch and forgets them.
     */
    @Override
    public void clearHighlights() {
        for(int i = 0; i < this.annotations.size(); ++i) {
            BookElement container = (BookElement)this.annotations.get(i);
            this.engine.annotator.removeAnnotation(container);
        }

        // The list is cleared only after the loop, so if a removal throws, every element stays
        // recorded.
        this.annotations.clear();
    }

    @Override
    public boolean hasTocPage() {
        return this.getGuideData().hasToc();
    }

    @Override
    public boolean hasNcx() {
        return this.engine.getMetadata().isEmpty();
    }

    @Override
    public boolean hasCover() {
        return this.engine.getMetadata().isAnimating();
    }

    @Override
    public void showCover(Renderer r) {
        if (!this.renderingEnabled) {
            return;
        }
        // Without cover bytes nothing is drawn.
        byte[] image = this.engine.getMetadata().getCoverBytes();
        if (image == null) {
            return;
        }
        Size size = new Size();
        ImageUtils.readImageSize(image, size);
        // Width and height are summed, not multiplied: 40 by 40 gives 80 and is skipped, while 50
        // by 50 gives 100 and is drawn.
        int imageDesc = size.width + size.height;
        // Skip very small images
        int MIN_IMAGE_SIZE = 90;
        if (imageDesc < MIN_IMAGE_SIZE) {
            return;
        }
        // The cover is scaled to the unzoomed layout size for the current orientation.
        r.drawBytes(image, this.listener.getLayoutSize(this.isLandscape, false).width, this.listener.getLayoutSize(this.isLandscape, false).height, true);
    }

    private int getAdjacentPageIndex(boolean forward) throws IOException {
        // The result is -1 when the engine cannot page in that direction, and any negative index
        // read is also turned into -1.
        int pi = -1;
        if (forward) {
            if (this.canPageForward()) {
                pi = this.readForwardPage();
            }
        } else if (this.canPageBackward()) {
            pi = this.readBackwardPage();
        }

        return pi >= 0 ? pi : -1;
    }

    @Override
    public int getSectionPosition(boolean forward) {
        BookMetadata meta = this.engine.getMetadata();
        // Same gate as getTocPositions: a position is looked up only when the metadata reports
        // empty.
        if (!meta.isEmpty()) {
            return -1;
        } else {
            try {
                // Formats 257, 258 and 259 step to the adjacent page; every other format searches
                // the page layout for a table-of-contents entry.
                if (meta.getFormat() != 257 && meta.getFormat() != 258 && meta.getFormat() != 259) {
                    return ReaderUtils.findTocPosition(this.getPageLayout(), this.getPageIndexInfo(), forward);
                } else {
                    return this.getAdjacentPageIndex(forward);
                }
            } catch (IOException ioe) {
                this.logger.log(Level.SEVERE, ioe.getMessage());
                // The IOException is logged at SEVERE and rethrown unchecked, so callers see a
                // RuntimeException wrapping it.
                throw new RuntimeException(ioe);
            }
        }
    }

    // Inverse of getPositionForLocation
    @Override
    public int getLocationForPosition(int position) {
        // Integer division makes this a floor: positions 150 to 299 give location 2, while 0 to
        // 149 give location 1.
        return (2 * position / 3 + 100) / 100;
    }

    @Override
    public int getPositionForLocation(int location) {
        // Location 1 maps to 0 and location 3 to (300 - 100) * 3 / 2 = 300; locations above
        // 7158279 overflow int.
        return (location * 100 - 100) * 3 / 2;
    }

    @Override
    public void gotoLocation(int location) {
        // A location reaches the engine by way of getPositionForLocation and gotoPosition.
        this.gotoPosition(this.getPositionForLocation(location));
    }

    @Override
    public List<Integer> getTocPositions() {
        // Null unless the metadata reports empty, which is the same gate getSectionPosition uses.
        return !this.hasNcx() ? null : ReaderUtils.getTocPositions(this.getPageLayout());
    }

    @Override
    public boolean isFixedLayoutBook() {
        // Constant answers, whatever book is open.
        return false;
    }

    @Override
    public Orientation getOrientation() {
        return Orientation.UNDEFINED;
    }

    @Override
    public boolean isNextTogglablePossible() {
        return false;
    }

    @Override
    public boolean isPreviousTogglablePossible() {
        return false;
    }

    @Override
    public boolean hasTogglable() {
        return false;
    }

    @Override
    public boolean isTogglableOnPageTurn() {
        return false;
    }

    @Override
    public int getPreviousImagePosition(int position) {
        // getBookInfo builds a new BookInfo from the metadata on each call, just to supply the
        // display name.
        return ReaderUtils.findPreviousImageTag(this.getBookInfo().getDisplayName(), this.cache, this, position);
    }

    @Override
    public int getNextImagePosition(int position) {
        return ReaderUtils.findNextImageTag(this.getBookInfo().getDisplayName(), this.cache, this, position);
    }

    @Override
    public String getSnippet(int position) {
        return ReaderUtils.getSnippet(this, position, this.cache);
    }

    @Override
    public boolean isSearchIndexReady() {
        // Throws if no booklet session was opened, as happens under the book view service or
        // before open. search has the same limit.
        return this.booklet.isCached();
    }

    @Override
    public boolean isSearchFinished() {
        // startSearch returns false and search returns its list directly, so no search is ever
        // left pending.
        return true;
    }

    @Override
    public boolean panPage(int startX, int startY, int endX, int endY) {
        return false;
    }

    @Override
    public boolean isRightToLeft() {
        return false;
    }

    @Override
    public String getFontName() {
        return this.fontName;
    }

    /**
     * The font name is stored only when it changes. Returns false for a repeat, in which case the
     * font family and listener name are left as they were.
     */
    @Override
    public boolean selectFont(String font) {
        if (!this.getFontName().equals(font)) {
            this.fontName = font;
            // The mapped family goes to both the engine and the listener, while fontName keeps the
            // name as passed, so getFontName returns the unmapped value.
            String mappedText = ReaderUtils.mapFontFamily(this.fontName);
            this.setFontFamily(mappedText);
            this.listener.setFontName(mappedText);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isTapHandled() {
        // arrowTapped can only become true under paperwhiteProfile; checking the profile here as
        // well keeps a later listener change from reporting an old tap.
        return this.listener == KindleSkinFactory.paperwhiteProfile ? this.arrowTapped : false;
    }

    @Override
    public void setScale(double scale) {
    }

    @Override
    public void setDrawEnabled(boolean enabled) {
        // open sets drawing back on, so a disabled state does not survive reopening.
        this.renderingEnabled = enabled;
    }

    @Override
    public boolean startSearch(String text, SearchListener listener) {
        return false;
    }

    @Override
    public List<Integer> search(String text, SearchMode mode) {
        // The mode is not used; matches come only from the booklet session.
        return this.booklet.findMatches(text);
    }

    @Override
    public List<Integer> findWordPositions(String text, int position) {
        this.searchResults = ReaderUtils.findMatchingWordOffsets(this.cache, this.engine.getMetadata(), text, position);
        return this.searchResults;
    }

    @Override
    public TableOfContents getToc() {
        ElementFilter layout = this.engine.getElementFilter();
        // A new table is built from the engine's element filter on each call and loaded as MOBI 7
        // content.
        TableOfContents toc = new TableOfContents();
        toc.setMobi7Content(layout);
        return toc;
    }

    @Override
    public ResourceHandle getTextCursor() {
        return null;
    }

    @Override
    public boolean supportsSearchList() {
        return false;
    }

    @Override
    public void markSearchFinished() {
    }

    @Override
    public boolean setColorTheme(Theme theme) {
        return false;
    }

    @Override
    public String getWritingMode() {
        return null;
    }

    @Override
    public String getBookType() {
        return null;
    }

    @Override
    public String getRegionMagnification() {
        return null;
    }

    @Override
    public String getOrientationLock() {
        return null;
    }

    @Override
    public String getFixedLayout() {
        return null;
    }

    @Override
    public boolean gotoEnd() {
        // Passes the metadata's getFontSize value to the same engine call that gotoPosition uses,
        // and reports success whatever the engine does.
        this.engine.setFontSize(this.engine.getMetadata().getFontSize());
        return true;
    }

    @Override
    public void setTwoColumnLayout(boolean twoColumns) {
    }

    @Override
    public int computeOffset(Renderer r, int x, int y) {
        return -1;
    }

}
