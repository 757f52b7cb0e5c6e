/*
 * Wraps one HtmlTableRenderer engine and forwards reading, drawing, input, styling and search
 * calls to its navigation, pages, view, input, touch and highlights parts. A single
 * NullCallbackHandler is both the engine's callback handler and the bookStore that BookItem,
 * SearchIndexer, WordSearcher and the NcxUtils helpers read from. Calls must come in order:
 * construct, setDevice, setPageSize, openDocument, which the static open method does. On the
 * Kindle Paperwhite device, drawPage paints two narrow side zones whose bounds handleTap later
 * hit-tests to scroll tables. release disposes the background search indexer and closes the
 * engine.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.ebook.booklet.index.SearchIndexer;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.enums.BookFormat;
import com.amazon.dalvilix.common.reader.enums.Orientation;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.amazon.dalvilix.common.reader.structs.ContentInfo;
import com.amazon.dalvilix.common.reader.structs.GuideData;
import com.amazon.dalvilix.common.search.SearchCallback;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.search.TextCursor;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.utils.FileUtils;
import com.amazon.dalvilix.common.utils.NoOpListener;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.dalvilix.common.utils.SystemUtils;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.BookItem;
import com.dalvilix.layout.ContentSource;
import com.dalvilix.layout.HtmlTableRenderer;
import com.dalvilix.layout.Indexer;
import com.dalvilix.layout.SearchHit;
import com.dalvilix.layout.WordSearcher;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.ImageUtils;
import com.dalvilix.amazon.system.drawing.Rectangle;
import com.dalvilix.amazon.system.drawing.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BookReader extends ReaderBase
{
    /**
     * Used only by getSectionPosition, to log the message of an IOException before rethrowing it.
     */
    private Logger               logger;
    /**
     * The same handler object the constructor passes to the engine, so the engine and every
     * store-based helper share one store.
     */
    BookStore                    bookStore;
    /**
     * Null until openDocument sets the device's default font for the book's language.
     */
    private String               fontName;
    HtmlTableRenderer            engine;
    /**
     * Null before openDocument, after release, and whenever openDocument skips starting the
     * indexer.
     */
    SearchIndexer                searchIndexer;
    /**
     * Holds the hits added by highlightMatch so that clearHighlights can remove them from the
     * engine.
     */
    private List<SearchHit>      highlights;
    /**
     * Gates both drawPage and showCover.
     */
    private boolean              drawEnabled;
    /**
     * Rebuilt on each Paperwhite paint by drawZones and null when that side cannot scroll; on
     * other devices both zones stay null.
     */
    private Rectangle            leftZone;
    private Rectangle            rightZone;
    private int pageWidth;
    private int pageHeight;
    /**
     * Set by handleTap only when a side zone consumed the tap; isTapHandled reads it.
     */
    private boolean zoneTapped;
    private int             bottomMargin;
    private int             topMargin;
    private List<Integer>   wordPositions;

    /**
     * Builds a reader bound to a device and surface. The device must be set before setPageSize,
     * which reads margined sizes from it, and the document is opened before reader settings are
     * applied.
     */
    public static BookReader open(String path, ReaderPageBase device,Surface surface)throws BookFormatException,BookException  {
        // The engine gets the surface's own font and image factories.
        BookReader reader = new BookReader(surface.getFontFactory(),surface.getImageFactory());
        reader.setDevice(device);
        // Width and height are passed in this order, as PageCanvas passes the canvas size; the
        // unzoomed margined size decides landscape.
        reader.setPageSize(device.getMarginedSize(false,false).width, device.getMarginedSize(false,false).height);
        // The book is loaded with restoreState false.
        reader.openDocument(path, false);
        NcxUtils.applyReaderSettings(reader, device);
        return reader;
    }
    
 
    public BookReader(FontFactory fontFactory, ImageFactory imageFactory)
    {
        this.fontName = null;
        this.searchIndexer = null;
        this.logger = Logger.getLogger(this.getClass().getName());
        // The lists start empty rather than null, so clearHighlights and findWordPositions work
        // before any search.
        this.highlights = new ArrayList<SearchHit>();
        this.drawEnabled = true;
        this.leftZone = null;
        this.rightZone = null;
        this.pageWidth = 0;
        this.pageHeight = 0;
        this.zoneTapped = false;
        this.bottomMargin = 0;
        this.topMargin = 0;
        this.wordPositions = new ArrayList<Integer>();
        // The handler is created once and kept as bookStore after the engine is built, so both
        // refer to the same object.
        final NullCallbackHandler callbackHandler = new NullCallbackHandler();
        this.engine = HtmlTableRenderer.create(callbackHandler, fontFactory, imageFactory, new SystemUtils(), new NoOpListener(),null,null,null);
        this.bookStore = callbackHandler;
    }
    
    /**
     * Loads the book, then starts a background indexer unless running as the book view service
     * elsewhere than on Linux (where the previewer's own window, which searches, runs as one); in
     * that case searchIndexer stays null and isSearchIndexReady and search will throw.
     */
    public boolean openDocument(final String path,final boolean restoreState) throws BookFormatException {
        // The BookItem reads through the shared store; engine.load's result is passed back
        // unchanged.
        BookItem item = new BookItem(path, this.bookStore);
        boolean retVal= engine.load(item, restoreState);
        // The font name starts as the device's default font for the book's language code, and
        // selectFont compares font names against it.
        this.fontName = KindleDevices.kindlePaperwhite.chooseFonts(getLanguageCode(), false, false);
        if (!PlatformUtils.runAsBookViewService() || PlatformUtils.isLinuxPlatform()) {
            // The indexer gets the path of the item the engine actually loaded, not the argument,
            // and is started through FileUtils.startDaemonThread.
            this.searchIndexer = new SearchIndexer(this.engine.getBookItem().getPath(), this.bookStore);
            FileUtils.startDaemonThread(this.searchIndexer);
        }
        // Reopening turns drawing back on even after setDrawEnabled(false).
        this.drawEnabled = true;
        return retVal;
    }
    
    public GuideData getGuideData() {
        // A new GuideData is built from the navigation annotations on every call, so hasTocPage
        // rebuilds it each time.
        final GuideData guideData = new GuideData();
        guideData.loadMobi7Guide(this.engine.navigation.getAnnotations());
        return guideData;
    }
    
    /**
     * The navigation methods below each make one call on engine.navigation and return its result
     * unchanged.
     */
    public boolean canGoNext() {
        return this.engine.navigation.isOpen();
    }
    
    public boolean canGoPrevious() {
        return this.engine.navigation.isBusy();
    }
    
    public boolean hasNextPage() {
        return this.engine.navigation.hasNextPage();
    }
    
    public boolean hasPrevPage() {
        return this.engine.navigation.hasPrevPage();
    }
    
    public void gotoNextPage() {
        this.engine.navigation.pause();
    }
    
    public void gotoPreviousPage() {
        this.engine.navigation.resume();
    }
    
    public boolean gotoToc() {
        return this.engine.navigation.isTwoPage();
    }
    
    public void gotoFirstPage() {
        this.engine.navigation.clearSelection();
    }
    
    public boolean gotoGuideItem(Object ann) {
        return this.engine.navigation.matches((Annotation)ann);
    }
    
    public int getCurrentEndPosition() {
        return this.engine.pages.getPageWidth();
    }
    
    /**
     * These page-index reads can throw IOException; getSectionPosition catches it and rethrows it
     * unchecked.
     */
    public int getPrevPageIndex() throws IOException {
        return this.engine.pages.getPreviousPage().getIndex();
    }
    
    public int getNextPageIndex() throws IOException {
        return this.engine.pages.getNextPage().getIndex();
    }
    
    public int getMaxPosition() {
        return this.engine.pages.getPageHeight();
    }
    
    public Indexer getPageText() throws IOException {
        return this.engine.pages.getIndexer();
    }
    
    /**
     * Does nothing while drawing is disabled through setDrawEnabled. The margined size is read in
     * the current orientation.
     */
    public void drawPage(final Surface surface) {
        if (!this.drawEnabled) {
            return;
        }
        // A new bitmap is requested from the surface on each draw, at the unzoomed margined size.
        this.engine.view.draw(surface.createBitmap(this.context.getMarginedSize(this.isLandscape,false).width, this.context.getMarginedSize(this.isLandscape,false).height));
        // The device is compared by identity, so only the Paperwhite instance gets side zones.
        if (this.context == KindleDevices.kindlePaperwhite) {
            this.drawZones(surface);
        }
    }
    
    // Paints the tap zones along the left and right page edges and remembers their bounds.
    private void drawZones(final Surface surface) {
        // Both zones are cleared first, so a side that can no longer scroll stops catching taps.
        this.leftZone = null;
        this.rightZone = null;
        if (this.canScrollTable(true)) {
            // The left zone starts bottomMargin in from the left edge and topMargin down, 20 wide;
            // for a margined height of 1000 and topMargin 40 it is 920 high.
            this.leftZone = new Rectangle(this.bottomMargin, this.topMargin, 20, this.context.getMarginedSize(this.isLandscape,false).height - 2 * this.topMargin);
            surface.fillRect(this.leftZone, Surface.HighlightColor.GRAY);
        }
        if (this.canScrollTable(false)) {
            // The right zone ends bottomMargin short of the right edge; for a width of 758 and
            // bottomMargin 30 it starts at 708 and spans to 728.
            this.rightZone = new Rectangle(this.context.getMarginedSize(this.isLandscape,false).width - this.bottomMargin - 20, this.topMargin, 20, this.context.getMarginedSize(this.isLandscape,false).height - 2 * this.topMargin);
            surface.fillRect(this.rightZone, Surface.HighlightColor.GRAY);
        }
    }
    
    /**
     * Landscape is true when the first argument (the width) exceeds the second, for example 800 by
     * 600. The margined size gives the page width and height.
     */
    public void setPageSize(final int width, final int height) {
        this.isLandscape = (width > height);
        // The size is read after isLandscape is updated, so it matches the new orientation.
        int prefWidth=this.context.getMarginedSize(this.isLandscape,false).width;
        int prefHeight=this.context.getMarginedSize(this.isLandscape,false).height;
        this.pageWidth = prefWidth;
        this.pageHeight = prefHeight;
        // The view is sized from the device's margined size, so the arguments only choose the
        // orientation.
        this.engine.view.setSize(prefWidth, prefHeight);
    }
    
    public boolean setDefaultParagraphSpacing(final int spacing) {
        return this.engine.view.isVisible(spacing);
    }
    
    public void enableHighResolutionImages(final boolean enable) {
        this.engine.view.setNightMode(enable);
    }
    
    public boolean setDefaultParagraphIndentation(final int indentation) {
        return this.engine.view.isPageVisible(indentation);
    }
    
    public void setFontSize(final float size) {
        // The device scales the size for the book's language (from its LCID) and the MOBI_7
        // format, and the result is truncated, so 12.9 becomes 12.
        final float scaled = this.context.getFontSize(size, LanguageTag.fromLCID(this.getLanguageCode()), BookFormat.MOBI_7);
        this.engine.view.getStyle().setFontSize((int)scaled);
    }
    
    public int handleTap(final Surface surface, int x, int y, final boolean button3Down, final boolean handled, final boolean doubleClick) {
        // On a device with larger zoom, the point is mapped from the zoomed margined size to the
        // unzoomed one that the zones and the view use.
        if (this.context != null && this.context.hasLargerZoom()) {
            final float[] transformed = surface.transformPoints(new float[] { x, y }, this.context.getMarginedSize(this.isLandscape,true).width, this.context.getMarginedSize(this.isLandscape,true).height, this.context.getMarginedSize(this.isLandscape,false).width, this.context.getMarginedSize(this.isLandscape,false).height);
            x = (int)transformed[0];
            y = (int)transformed[1];
        }
        // Cleared on every call so isTapHandled reports only the most recent tap.
        this.zoneTapped = false;
        // With doubleClick set, the point is transformed and the flag cleared, but no tap is
        // dispatched.
        if (doubleClick) {
            return -1;
        }
        // The engine's input handler gets the tap first; any result other than -1 is returned and
        // the side zones are not checked.
        final int hit = this.engine.input.handleTap(x, y, handled);
        if (hit != -1) {
            return hit;
        }
        if (this.context != KindleDevices.kindlePaperwhite) {
            return -1;
        }
        // zoneAt gives -1 for the left zone, 1 for the right and 0 for neither; the left zone is
        // tested first, so a point inside both counts as left.
        final int zoneAt = this.zoneAt(x, y);
        if (zoneAt == 0) {
            return -1;
        }
        this.zoneTapped = true;
        // Either zone returns 1 after scrolling; the left zone scrolls with left set to true.
        switch (zoneAt) {
            case -1: {
                this.scrollTable(true);
                break;
            }
            case 1: {
                this.scrollTable(false);
                break;
            }
        }
        return 1;
    }
    
    private int zoneAt(final int x, final int y) {
        if (this.leftZone != null && this.leftZone.contains(x, y)) {
            return -1;
        }
        if (this.rightZone != null && this.rightZone.contains(x, y)) {
            return 1;
        }
        return 0;
    }
    
    public String getExternalLink() {
        return this.engine.input.getSelectedText();
    }
    
    public boolean isSearching() {
        return this.engine.input.isSearching();
    }
    
    public byte[] getImageData() {
        return this.engine.input.getThumbnail();
    }
    
    public void release() {
        // The indexer is disposed and nulled before the engine closes, so a second release skips
        // it; afterwards isSearchIndexReady and search throw as when no indexer was started.
        if (this.searchIndexer != null) {
            this.searchIndexer.dispose();
            this.searchIndexer = null;
        }
        this.engine.close();
    }
    
    public void gotoPosition(final int position) {
        this.engine.goTo(position);
    }
    
    public boolean gotoStartReading(final boolean assumeVisualLocale) {
        return this.engine.setHyphenation(assumeVisualLocale);
    }
    
    public int getTotalPages() {
        return this.engine.getPageCount();
    }
    
    /**
     * The book's details; the title is the book item's, as for the Mobi7 books that BookFacade
     * describes.
     */
    public BookInfo getBookInfo() {
        // A fresh BookInfo is built on each call and its language code stays 0, since
        // setLanguageCode is never called on it.
        final BookInfo info = new BookInfo(this.engine.getBookItem());
        info.setTitle(info.getName());
        return info;
    }
    
    public int getCurrentStartPosition() {
        return this.engine.pages.getCurrentPageIndex();
    }
    
    public ContentSource getTableOfContents() {
        return this.engine.getTableOfContents();
    }
    
    public void setFontFamily(final String fontFamily) {
        this.engine.view.getStyle().setName(fontFamily);
    }
    
    public void setPadding(final int padding) {
        this.engine.view.getStyle().setSize(padding);
    }
    
    public int getLanguageCode() {
        return this.engine.getLanguageCode();
    }
    
    /**
     * The top margin is also kept as topMargin, which sets the zones' vertical inset.
     */
    public void setMarginTop(final int margin) {
        this.topMargin = margin;
        this.engine.view.getStyle().setSpacing(margin);
    }
    
    /**
     * The bottom margin is also kept as bottomMargin, which sets the zones' horizontal inset from
     * the edges.
     */
    public void setMarginBottom(final int margin) {
        this.bottomMargin = margin;
        this.engine.view.getStyle().setWeight(margin);
    }
    
    @Override
    public void refresh() {
        this.engine.view.refresh();
    }
    
    @Override
    public boolean canScrollTable(final boolean left) {
        if (left) {
            // canScrollTable and scrollTable use the same touch indices: 2 for the left side and 0
            // for the right.
            return this.engine.touch.isEnabled(2);
        }
        return this.engine.touch.isEnabled(0);
    }
    
    @Override
    public void scrollTable(final boolean left) {
        if (left) {
            this.engine.touch.enable(2);
        }
        else {
            this.engine.touch.enable(0);
        }
    }
    
    public void setInverted(final boolean inverted) {
        this.engine.highlights.setInverted(inverted);
    }
    
    /**
     * Adds a highlight covering position to position + 1 and keeps it so clearHighlights can
     * remove it later; a null result is not stored.
     */
    public void highlightMatch(final int position) {
        // A new helper and WordSearcher are made per call; the two integer constants are passed to
        // engine.search as they are.
        final SystemUtils helper = new SystemUtils();
        final WordSearcher finder = new WordSearcher(this.bookStore);
        final BookItem bookItem = this.engine.getBookItem();
        final int start = position;
        final int end = position + 1;
        final SearchHit hit = this.engine.search(finder,-925734284, helper, bookItem, 10526880, start, end);
        if (hit != null) {
            this.highlights.add(hit);
        }

    }
    
    /**
     * Removes every highlight added by highlightMatch, then forgets them all.
     */
    public void clearHighlights() {
        // Each stored hit is removed from the engine's highlights before the list is cleared, so a
        // hit is removed only once.
        for (int i = 0; i < this.highlights.size(); ++i) {
            final SearchHit hit = this.highlights.get(i);
            this.engine.highlights.remove(hit);
        }
        this.highlights.clear();
    }

    public boolean hasTocPage() {
        return this.getGuideData().isToc();
    }
    
    public boolean hasNcx() {
        return this.engine.getBookItem().hasNcx();
    }
    
    public boolean hasCover() {
        return this.engine.getBookItem().hasCoverImage();
    }
    
    public void showCover(final Surface surface) {
        if (!this.drawEnabled) {
            return;
        }
        // No cover data means nothing is drawn.
        final byte[] coverImage = this.engine.getBookItem().getCoverImage();
        if (coverImage == null) {
            return;
        }
        final Size size = new Size();
        ImageUtils.readImageSize(coverImage, size);
        // Small covers are skipped: 40 by 40 sums to 80 and is not drawn, while 50 by 40 sums to
        // 90 and is drawn at the margined size.
        if (size.height + size.width >= 90) {
            surface.drawImageScaled(coverImage, this.context.getMarginedSize(this.isLandscape,false).width, this.context.getMarginedSize(this.isLandscape,false).height, true);
        }
    }
    
    private int getPageIndexForDirection(final boolean direction) throws IOException {
        // Direction true looks for the next page and false for the previous; -1 means no page that
        // way or a negative index.
        int index = -1;
        if (direction) {
            if (this.hasNextPage()) {
                index = this.getNextPageIndex();
            }
        }
        else if (this.hasPrevPage()) {
            index = this.getPrevPageIndex();
        }
        if (index >= 0) {
            return index;
        }
        return -1;
    }
    
    /**
     * Returns -1 for a book without an NCX. A record count of 257 to 259 uses page navigation;
     * any other count searches the table of contents. IO errors are logged and rethrown unchecked.
     */
    public int getSectionPosition(final boolean direction) {
        final BookItem bookItem = this.engine.getBookItem();
        if (!bookItem.hasNcx()) {
            return -1;
        }
        try {
            // For these three record counts the position is the adjacent page's index rather than
            // a table of contents entry.
            if (bookItem.getRecordCount() == 257 || bookItem.getRecordCount() == 258 || bookItem.getRecordCount() == 259) {
                return this.getPageIndexForDirection(direction);
            }
            // All other counts let NcxUtils find the adjacent table of contents entry from the
            // current page text.
            return NcxUtils.findTocPosition(this.getTableOfContents(), this.getPageText(), direction);
        }
        catch (IOException ex) {
            this.logger.log(Level.SEVERE, ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    
    public int getLocationForPosition(final int position) {
        // Positions 0 to 149 give location 1 and 150 to 299 give location 2, because the integer
        // division truncates; position * 2 overflows above about 1.07 billion.
        return (position * 2 / 3 + 100) / 100;
    }
    
    /**
     * A location of 3 gives (300 - 100) * 3 / 2 = 300, which getLocationForPosition maps back to 3.
     */
    public int getPositionForLocation(final int location) {
        // Location 1 gives 0 and location 2 gives 150, the first position of each location.
        return (location * 100 - 100) * 3 / 2;
    }
    
    public void gotoLocation(int location) {
        // The location becomes the first position that getLocationForPosition maps to it.
        this.gotoPosition(this.getPositionForLocation(location));
    }
    
    /**
     * Returns null when the book has no NCX.
     */
    public List<Integer> getTocPositions() {
        if (this.hasNcx()) {
            // NcxUtils gathers the positions from the engine's table of contents.
            return NcxUtils.collectTocPositions(this.engine.getTableOfContents());
        }
        return null;
    }
    
    /**
     * The fixed-layout, orientation and togglable queries below return constants whatever the book
     * is.
     */
    public boolean isFixedLayoutBook() {
        return false;
    }
    
    public Orientation getOrientation() {
        return Orientation.UNDEFINED;
    }
    
    public boolean isNextTogglablePossible() {
        return false;
    }
    
    public boolean isPreviousTogglablePossible() {
        return false;
    }
    
    public boolean hasTogglable() {
        return false;
    }
    
    public boolean isTogglableOnPageTurn() {
        return false;
    }
    
    public void setTwoColumnLayout(final boolean twoColumns) {
    }
    
    public int getPreviousImagePosition(final int position) {
        // The path comes from a new BookInfo; this reader and the store are passed so NcxUtils can
        // read the book's content.
        return NcxUtils.findPreviousImageTag(this.getBookInfo().getPath(), this.bookStore, this, position);
    }
    
    public int getNextImagePosition(final int position) {
        return NcxUtils.findNextImageTag(this.getBookInfo().getPath(), this.bookStore, this, position);
    }
    
    public String getSnippet(final int position) {
        return NcxUtils.getSnippet(this, position, this.bookStore);
    }
    
    public boolean isSearchIndexReady() {
        return this.searchIndexer.isIndexed();
    }
    
    public List<Integer> search(final String query, final SearchMode mode) {
        return this.searchIndexer.findPositions(query);
    }
    
    /**
     * Stores the found positions in wordPositions as well as returning them.
     */
    public List<Integer> findWordPositions(final String query, final int position) {
        // Each call replaces the previously stored list.
        return this.wordPositions = NcxUtils.findWordPositions(this.bookStore, this.engine.getBookItem(), query, position);
    }
    
    public boolean isSearchFinished() {
        return true;
    }
    
    public boolean isRightToLeft() {
        return false;
    }
    
    public String getFontName() {
        return this.fontName;
    }
    
    /**
     * Returns false when the name equals the current font name and throws if none is set.
     * Otherwise it stores the name and applies the mapped font to both the style and the device.
     */
    public boolean selectFont(final String fontName) {
        // An equal name returns false without touching the style or the device.
        if (!this.getFontName().equals(fontName)) {
            // The unmapped name is stored as fontName, while the mapped name goes to both the
            // style and the device.
            final String mapFontName = NcxUtils.mapFontName(this.fontName = fontName);
            this.setFontFamily(mapFontName);
            this.context.setFontName(mapFontName);
            return true;
        }
        return false;
    }
    
    public boolean isTapHandled() {
        // True only on the Paperwhite device when the most recent tap hit a side zone.
        return this.context == KindleDevices.kindlePaperwhite && this.zoneTapped;
    }
    
    public boolean panPage(final int startX, final int startY, final int endX, final int endY) {
        return false;
    }
    
    public void setScale(final double scale) {
    }
    
    public void setDrawEnabled(final boolean drawEnabled) {
        // No redraw follows; the flag takes effect at the next drawPage or showCover.
        this.drawEnabled = drawEnabled;
    }
    
    public boolean startSearch(final String query, final SearchCallback searchCallback) {
        return false;
    }
    
    public ContentInfo getToc() {
        // A new ContentInfo wraps the engine's table of contents as Mobi7 content.
        final ContentSource tableOfContents = this.engine.getTableOfContents();
        final ContentInfo contentInfo = new ContentInfo();
        contentInfo.setMobi7Content(tableOfContents);
        return contentInfo;
    }
    
    public TextCursor getTextCursor() {
        return null;
    }
    
    public boolean supportsSearchList() {
        return false;
    }
    
    public void markSearchFinished() {
    }
    
    public boolean setColorTheme(final ColorTheme theme) {
        return false;
    }
    
    public String getWritingMode() {
        return null;
    }
    
    public String getBookType() {
        return null;
    }
    
    public String getRegionMagnification() {
        return null;
    }
    
    public String getOrientationLock() {
        return null;
    }
    
    public String getFixedLayout() {
        return null;
    }
    
    public boolean gotoEnd() {
        // Goes to the position given by the item's getFlags value and always returns true.
        this.engine.goTo(this.engine.getBookItem().getFlags());
        return true;
    }
    
}
