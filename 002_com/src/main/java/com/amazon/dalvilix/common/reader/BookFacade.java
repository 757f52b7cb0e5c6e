/*
 * Loads an e-book lazily from a path and answers navigation and metadata queries about it,
 * choosing readers by the detected format. Both MOBI_7 and MOBI_8 open a BookItem. MOBI_8 also
 * opens an HtmlBook and a fresh Mobi8Content table of contents, while MOBI_7 creates an
 * HtmlTableRenderer and loads the BookItem into it. Most public queries first call ensureLoaded,
 * then switch on the format; BookFormatException and BookException are swallowed, so callers get a
 * default such as -1, 1, false, an empty holder or null. Call setPath first; setPosition and
 * setAnchor take effect at the next query that loads, not when they are called.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.dalvilix.common.touch.html.Mobi8Content;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.reader.enums.BookFormat;
import com.amazon.dalvilix.common.reader.structs.ContentInfo;
import com.amazon.dalvilix.common.reader.structs.GuideData;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.utils.BookFormatUtils;
import com.amazon.dalvilix.common.utils.SystemUtils;
import com.amazon.dalvilix.common.utils.NoOpListener;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.BookItem;
import com.dalvilix.layout.HtmlTableRenderer;
import com.dalvilix.layout.Indexer;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class BookFacade {
    
    /**
     * Used only where page or TOC lookups fail: findPageMobi7 logs IOException, and getTocNode
     * logs BookException.
     */
    private static Logger LOG = Logger.getLogger(BookFacade.class.getName());
    
    private String path;
    private Surface surface;
    /**
     * Opened for both MOBI_7 and MOBI_8, so getBookInfo uses a non-null value to choose the
     * detailed BookInfo over the path-only one.
     */
    private BookItem mobi7Book = null;
    /**
     * Non-null only for MOBI_7 after loading; ensureLoaded pushes position and anchor, and loads
     * the book, only while it exists.
     */
    private HtmlTableRenderer mobi7Handler = null;
    /**
     * Non-null only for MOBI_8; setPath clears it, because dispose only flushes it.
     */
    private HtmlBook mobi8Reader = null;
    /**
     * Cached by getBookInfo and cleared by dispose.
     */
    private BookInfo bookInfo = null;
    /**
     * Starts empty and is filled lazily by buildToc on the first TOC query; each MOBI_8 load
     * replaces it, so entries from an earlier book are not reused.
     */
    private Mobi8Content tocTree = new Mobi8Content();

    /**
     * Zero section with zero offset is the default and counts as no position, so nothing is pushed
     * to the renderer.
     */
    private int sectionIndex = 0, offset = 0;
    private String anchor = null;

    /**
     * Set once detection has run for the current path; setPath clears it.
     */
    private boolean loaded = false;
    private BookFormat format = null;
    
    /**
     * The surface supplies the font and image factories that the MOBI_7 renderer needs at load
     * time.
     */
    public BookFacade(Surface surface) {
        this.surface = surface;
    }
    
    /**
     * Changing the path releases the previous book's readers and forces a fresh load on the next
     * query.
     */
    public void setPath(String path) {
        // Dispose runs before the path changes, so the old renderer is closed rather than left
        // open.
        dispose();
        mobi8Reader = null;
        this.path = path;
        this.loaded = false;
    }
    
    /**
     * Only stored here; ensureLoaded applies it to the MOBI_7 renderer at the next query.
     */
    public void setPosition(int sectionIndex, int offset) {
        this.sectionIndex = sectionIndex;
        this.offset = offset;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }
    
    /**
     * Detects the format and builds readers once per path, then applies position and anchor on
     * every call. If a constructor or load throws, loaded stays false, so the next query retries
     * from the start.
     */
    private void ensureLoaded() throws BookFormatException, BookException {
        if (!loaded) {
            // One no-op handler serves both the BookItem and the renderer.
            final NullCallbackHandler callbackHandler = new NullCallbackHandler();
            // A null result means the file is not supported: all readers stay null, and each query
            // returns its default.
            format = BookFormatUtils.detectReaderFormat(path, KindleDevices.kindleFire);
            if (format != null) {
                if (format.equals(BookFormat.MOBI_7) || format.equals(BookFormat.MOBI_8)) {
                    mobi7Book = new BookItem(path, callbackHandler);
                }
                if (format.equals(BookFormat.MOBI_8)) {
                    mobi8Reader = new HtmlBook(path);
                    tocTree = new Mobi8Content();
                }
                else if (format.equals(BookFormat.MOBI_7)) {
                    mobi7Handler = HtmlTableRenderer.create(callbackHandler, surface.getFontFactory(),
                            surface.getImageFactory(),
                            new SystemUtils(), new NoOpListener(),
                            null, null, null);
                }
    
            }
        }
        // This block runs even when already loaded, so a position or anchor set after the first
        // load still reaches the renderer on the next query.
        if (mobi7Handler != null) {
    
            // The position is applied when the section or the offset is non-zero. A position of
            // section 0 and offset 0 is never pushed.
            if (sectionIndex !=0 || offset != 0) {
                mobi7Handler.view.setPosition(sectionIndex, offset);
            }
            if (anchor != null) {
                mobi7Handler.view.getSettings().setAnchor(anchor);
            }
        }
    
        // The book is loaded into the renderer only on the first pass, after the position and
        // anchor above have been set on its view.
        if (!loaded && mobi7Handler != null) {
            mobi7Handler.load(mobi7Book, false);
            mobi7Handler.getPageCount();
        }
        // Set even when the format is null, so an unrecognised file is not detected again until
        // setPath is called.
        loaded = true;
    }
    
    /**
     * The ref must be an Annotation for MOBI_7 or a GuideItem for MOBI_8; a ref of another type
     * throws ClassCastException, which is not caught here. For MOBI_7, selecting the annotation
     * changes the renderer's navigation state before the target position is read. Returns -1 when
     * loading fails or the format is not one of these.
     */
    public int indexOfItem(Object ref) {
        int j = -1;
        try {
            ensureLoaded();
            if (format == null) {
                return j;
            }
            switch (format) {
                case MOBI_7:
                    Annotation annotation = (Annotation) ref;
                    mobi7Handler.navigation.select(annotation);
                    j = mobi7Handler.getTargetPosition();
                    break;
                case MOBI_8:
                    GuideItem item = (GuideItem) ref;
                    j = mobi8Reader.getResourcePosition(item.getResourceId());
                    break;
                default:
            }

        } catch (BookFormatException | BookException e) {}
        return j;
    }
    
    /**
     * Falls back to 1 if loading fails or the format is unrecognised. For MOBI 8, the maximum is
     * the end position minus one.
     */
    public int getMaxPosition() {
        int maxPosition = 1;
        try {
            ensureLoaded();
            if (format == null) {
                return maxPosition;
            }
            switch (format) {
                case MOBI_7:
                    maxPosition = mobi7Handler.pages.getPageHeight();
                    break;
                case MOBI_8:
                    maxPosition = ((HtmlPosition) mobi8Reader.getEndPosition()).getPosition() - 1;
                    break;
                default:
            } 
        } catch (BookFormatException | BookException e) {}
        return maxPosition;
    }
    
    /**
     * For MOBI_7 the answer comes from the BookItem, and for MOBI_8 from the HtmlBook. It is false
     * when loading fails or the format is unrecognised.
     */
    public boolean hasNcx() {
        boolean hasNcx = false;
        try {
            ensureLoaded();
            if (format == null) {
                return hasNcx;
            }
            switch (format) {
                case MOBI_7:
                    hasNcx = mobi7Book.hasNcx();
                break;
                case MOBI_8:
                    hasNcx = mobi8Reader.hasTableOfContentsAvailable();
                break;
                default:
            } 
        } catch (BookFormatException | BookException e) {}
        return hasNcx;
    }

    /**
     * Always returns a GuideData, left empty when nothing could be read. For MOBI_8 the guide is
     * copied only when the HtmlBook lists at least one item.
     */
    public GuideData getGuideItems() {
        GuideData data = new GuideData();
        try {
            ensureLoaded();
            if (format == null) {
                return data;
            }
            switch (format) {
                case MOBI_7:
                    data.loadMobi7Guide(mobi7Handler.navigation.getAnnotations());
                break;
                case MOBI_8:
                    if (mobi8Reader != null && mobi8Reader.getGuideItems().size() > 0) {
                        data.loadMobi8Guide(mobi8Reader.getGuideItems());
                    }
                break;
                default:
            }
        } catch (BookFormatException | BookException e) {}
        return data;
    }
    
    /**
     * For MOBI_8 the TOC tree is built on first use. If the build leaves it unavailable, an empty
     * ContentInfo is returned, and the next call tries the build again.
     */
    public ContentInfo getToc() {
        ContentInfo contentData = new ContentInfo();
        try {
            ensureLoaded();
            if (format == null) {
                return contentData;
            }
            switch (format) {
                case MOBI_7:
                    contentData.setMobi7Content(mobi7Handler.getTableOfContents());
                break;
                case MOBI_8:
                    if (!isTocReady()) {
                        buildToc();
                    }
                    if (isTocReady()) {
                        contentData.setMobi8Content(tocTree);
                    }
                break;
                default:
            }
        } catch (BookFormatException | BookException e) {}
        return contentData;
    }

    /**
     * Does not trigger loading and affects only a MOBI_7 renderer; otherwise it does nothing.
     */
    public void flushCache() {
        if (mobi7Handler != null) {
            mobi7Handler.view.flush();
        }
    }

    /**
     * The result is cached after the first successful build and cleared by dispose or setPath. If
     * loading throws before the cache is set, this returns null.
     */
    public BookInfo getBookInfo() {
        if (bookInfo != null) {
            return bookInfo;
        }
        try {
            ensureLoaded();
            // mobi7Book is null when the format is unrecognised, so that case and any earlier
            // failure before this point fall to the path-only BookInfo.
            if (mobi7Book != null) {
                BookInfo info = new BookInfo(mobi7Book);
                switch (format) {
                    case MOBI_7:
                        info.setTitle(mobi7Handler.getBookItem().getTitle());
                        break;
                    case MOBI_8:
                        info.setLanguageCode(mobi8Reader.getLanguage());
                        info.setTitle(mobi8Reader.getTitle());
                        info.setBookType(mobi8Reader.getContentType());
                        info.setRegionMagnification(mobi8Reader.getRegionMagnification());
                        info.setFixedLayoutValue(mobi8Reader.getFixedLayoutValue());
                        break;
                    default:
                }
                bookInfo = info;
            }
            else {
                bookInfo = new BookInfo(path);
            }
        } catch (BookFormatException | BookException e) {}
        return bookInfo;
    }

    /**
     * Returns null when loading fails, the format is unrecognised, or the book reports no NCX.
     */
    public List<Integer> getTocPositions() {
        try {
            ensureLoaded();
            if (format == null) {
                return null;
            }
            switch (format) {
                case MOBI_7:
                    return getTocPositionsMobi7();
                case MOBI_8:
                    return getTocPositionsMobi8();
                default:
            }
        } catch (BookFormatException | BookException e) {}
        return null;
    }

    /**
     * Releases the readers and the cached book info. The loaded flag is left set, so ensureLoaded
     * will not reload on a later query unless setPath is called again.
     */
    public void dispose() {

        // Closing the renderer and nulling it makes ensureLoaded skip the position, anchor and
        // load steps afterwards.
        if (mobi7Handler != null) {
            mobi7Handler.close();
            mobi7Handler = null;
        }
        if (mobi8Reader != null) {
            mobi8Reader.flush();
        }
        mobi7Book = null;
        bookInfo = null;
    }

    /**
     * A null tree or one that failed to open both count as not ready.
     */
    private boolean isTocReady() {
        return tocTree != null && tocTree.isAvailable();
    }
    
    /**
     * Opens the tree on the current HtmlBook, so it needs a loaded MOBI_8 reader. Callers check
     * isTocReady afterwards.
     */
    private boolean buildToc() {
        if (tocTree != null) {
            tocTree.open(mobi8Reader, false);
            return tocTree.isAvailable();
        }
        return false;
    }

    /**
     * The next flag selects forward or backward from currentIndex. The result is a target
     * position, or -1 when none is found, loading fails or the format is unrecognised.
     */
    public int findPage(boolean next, int currentIndex) {
        try {
            ensureLoaded();
            if (format == null) {
                return -1;
            }
            switch (format) {
                case MOBI_7:
                    return findPageMobi7(next, currentIndex);
                case MOBI_8:
                    return findTocPage(next, currentIndex);
                default:
            }
        } catch (BookFormatException | BookException e) {}
        return -1;
    }

    /**
     * An IOException from the renderer is logged and rethrown unchecked. It therefore escapes
     * findPage, whose catch covers only the two book exceptions.
     */
    private int findPageMobi7(boolean next, int currentIndex) {
        BookItem book = mobi7Book;
        // Books for which hasNcx() is false have no page navigation here.
        if (!book.hasNcx()) {
            return -1;
        }
        try {
            // A record count of exactly 257, 258 or 259 takes the adjacent-page path; any other
            // count takes the TOC path.
            if (book.getRecordCount() == 257
                    || book.getRecordCount() == 258
                    || book.getRecordCount() == 259) {
                return findRelativePage(next, currentIndex);
            } else {
                return NcxUtils.findTocPosition(mobi7Handler.getTableOfContents(), loadPage(currentIndex), next);
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Moves the renderer to currentIndex as a side effect before returning its indexer, so the
     * renderer's current page changes.
     */
    private Indexer loadPage(int currentIndex) throws IOException {
        mobi7Handler.goTo(currentIndex);
        return mobi7Handler.pages.getIndexer();
    }

    /**
     * Returns the adjacent page's start position when a move in the requested direction is
     * possible, and -1 otherwise.
     */
    private int findRelativePage(boolean next, int currentIndex) throws IOException {
        int i = -1;
        if (next) {
            if (canMoveForward(currentIndex)) {
                i = mobi7Handler.pages.getNextPage().getIndex();
            }
        } else {
            if (canMoveBack(currentIndex)) {
                i = mobi7Handler.pages.getPreviousPage().getIndex();
            }
        }
        // Any negative index from the renderer is reported as -1.
        return i >= 0 ? i : -1;
    }

    /**
     * For MOBI_7 this moves the renderer to currentIndex before asking, which changes its current
     * page. MOBI_8 always reports true, and other formats report false.
     */
    private boolean canMoveForward(int currentIndex) {
        boolean canMove;
        switch (format) {
            case MOBI_7:
                mobi7Handler.goTo(currentIndex);
                canMove = mobi7Handler.navigation.hasNextPage();
            break;
            case MOBI_8:
                canMove = true;
            break;
            default:
                canMove = false;
        }
        return canMove;
    }
    
    /**
     * Mirrors canMoveForward for the backward direction, with the same renderer move as a side
     * effect.
     */
    private boolean canMoveBack(int currentIndex) {
        boolean canMove;
        switch (format) {
            case MOBI_7:
                mobi7Handler.goTo(currentIndex);
                canMove = mobi7Handler.navigation.hasPrevPage();
                break;
            case MOBI_8:
                canMove = true;
                break;
            default:
               canMove = false;
        }
        return canMove;
    }
    
    /**
     * Builds the TOC on demand and returns -1 if it is still unavailable. Otherwise the entry at
     * currentIndex, which may be null, is passed to NcxUtils with the direction.
     */
    private int findTocPage(boolean next, int currentIndex) {
        
        if (tocTree == null) {
            return -1;
        }
        if (!isTocReady()) {
            buildToc();
            if (!isTocReady()) {
                return -1;
            }
        }
        Locatable loc = getTocNode(currentIndex);
        return NcxUtils.findAdjacentTocPosition(tocTree, loc, next);
    }

    /**
     * Recreates and opens the tree if it is null. A BookException is logged and yields null
     * instead of propagating.
     */
    private Locatable getTocNode(int currentIndex) {
        Locatable loc = null;
        try {
            if (tocTree == null) {
                tocTree = new Mobi8Content();
                tocTree.open(mobi8Reader, false);
            }
            loc = tocTree.entryAtPosition(currentIndex);
        } catch (BookException e) {
            LOG.log(Level.WARNING, "Get TOC Node Error", e);
        }
        return loc;
    }

    /**
     * TOC positions exist only when hasNcx() reports true. Otherwise the result is null.
     */
    private List<Integer> getTocPositionsMobi7() {
        if (!hasNcx()) {
            return null;
        }
        return NcxUtils.collectTocPositions(mobi7Handler.getTableOfContents());
    }

    /**
     * hasNcx calls ensureLoaded again, but the loaded flag stops a second load. Returns null when
     * there is no NCX or the tree cannot be built.
     */
    private List<Integer> getTocPositionsMobi8() {
        if (!hasNcx()) {
            return null;
        }
        if (!isTocReady()) {
            buildToc();
            if (!isTocReady()) {
                return null;
            }
        }
        return NcxUtils.collectTocNodePositions(tocTree);
    }

}
