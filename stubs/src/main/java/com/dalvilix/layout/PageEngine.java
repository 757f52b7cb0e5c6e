package com.dalvilix.layout;

import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.history.HistoryRecorder;
import com.dalvilix.huffdic.index.MobiBook;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the book engine's page engine, the facade the readers drive (HtmlTableRenderer
 * extends it). It opens a Mobipocket book through the project's own BookItem and MobiBook
 * (encrypted books are refused there), keeps the reading position and cuts the text into pages of
 * the size the engine estimates for the view and font (MobiBook.estimateBufferSize). The engine's
 * layout and drawing of a page, its guide and table of contents, and hit tests on the page are not
 * part of this stand-in: draw leaves the canvas as it is, the guide and the table of contents are
 * empty and no tap hits anything.
 */
public class PageEngine {

    /** Decides, from the number of items laid out so far, whether a limit is reached. */
    public interface IntFilter {
        boolean accepts(int itemCount);
    }

    /** Gives a count (of positions the layout may go through). */
    public interface CounterSource {
        int getCount();
    }

    private static final ReentrantLock NAVIGATION_LOCK = new ReentrantLock();

    protected final BookStore bookStore;
    protected final FontFactory fontFactory;
    protected final ImageFactory imageFactory;
    protected final TextMetrics textMetrics;
    protected final SearchListener searchListener;
    protected final HistoryRecorder historyRecorder;

    protected int bookStart;
    protected Vector pageAnnotations = new Vector();
    /** The open book's annotations file (highlights and notes). */
    protected BookmarkStore bookmarks;
    protected final TranscodeManager transcodeManager = new TranscodeManager();
    protected final PageBuilder pageBuilder = new PageBuilder();
    protected final CurrentPage currentPage = new CurrentPage();
    protected final BookData bookData = new BookData();
    final LayoutUpdater layoutUpdater = new LayoutUpdater();

    public final Navigation navigation = new Navigation();
    public final Pages pages = new Pages();
    public final View view = new View();
    public final Input input = new Input();
    public final Touch touch = new Touch();
    public final Highlights highlights = new Highlights();

    private BookItem bookItem;
    private MobiBook book;
    private boolean hyphenation;
    private Annotation target;
    private final Settings settings = new Settings();

    protected PageEngine(BookStore bookStore, FontFactory fontFactory, ImageFactory imageFactory, TextMetrics textMetrics,
                         SearchListener searchListener, HistoryRecorder historyRecorder) {
        this.bookStore = bookStore;
        this.fontFactory = fontFactory;
        this.imageFactory = imageFactory;
        this.textMetrics = textMetrics;
        this.searchListener = searchListener;
        this.historyRecorder = historyRecorder;
        bookData.metrics.fontSize = fontFactory != null ? fontFactory.getSize() : 0;
    }

    /** The work run before a book is laid out; nothing is laid out ahead here. */
    protected Runnable getPrelayoutTask() {
        return new Runnable() {
            public void run() {
            }
        };
    }

    /** The memory limit of the layout of large tables; without one no limit is reached. */
    protected IntFilter createPageFilter() {
        return new IntFilter() {
            public boolean accepts(int itemCount) {
                return false;
            }
        };
    }

    protected CounterSource createOffsetSource() {
        return new CounterSource() {
            public int getCount() {
                return Integer.MAX_VALUE;
            }
        };
    }

    /** Opens the book's text; a book that cannot be read, or is encrypted, throws. */
    public void openBook(BookItem item) throws BookFormatException {
        closeBook(false);
        getPrelayoutTask().run();
        book = new MobiBook(item.getPath(), bookStore, textMetrics);
        bookItem = item;
        bookmarks = new BookmarkStore(bookStore, item.getPath(), book.header.pdbName, book.header.randomId);
        bookStart = 0;
        pageBuilder.history.removeAllElements();
        pageBuilder.position = 0;
        pageBuilder.moveTo(settings.getStartPosition(), false, false);
    }

    /** Opens the book; a saved reading position is not kept by this stand-in, so restoring gives false. */
    public boolean openBookWithRestore(BookItem item, boolean restoreState) throws BookFormatException {
        openBook(item);
        return restoreState && pageBuilder.restoreState();
    }

    public boolean load(BookItem item, boolean restoreState) throws BookFormatException {
        return openBookWithRestore(item, restoreState);
    }

    public void closeBook(boolean manualClose) {
        if (book != null) {
            book.close();
        }
        book = null;
        bookItem = null;
    }

    public void close() {
        closeBook(true);
    }

    public BookItem getBookItem() {
        return bookItem;
    }

    public int getLanguageCode() {
        return bookItem == null ? 0 : bookItem.getLanguageCode();
    }

    /** Moves to a text position, recording the current one in the history. */
    public void goTo(int position) {
        pageBuilder.moveTo(position, true, true);
    }

    /** Takes the position the reader shows as the engine's own, without recording a move. */
    public void updatePosition(int position) {
        pageBuilder.moveTo(position, false, false);
    }

    /** Where the selected guide reference leads, or the current position when none is selected. */
    public int getTargetPosition() {
        return target == null ? pageBuilder.position : target.getPosition();
    }

    /** An inactive engine is paused: the reader draws the book by other means. */
    public void setActive(boolean active) {
        if (active) {
            navigation.resume();
        } else {
            navigation.pause();
        }
    }

    public boolean setHyphenation(boolean enabled) {
        boolean changed = hyphenation != enabled;
        hyphenation = enabled;
        return changed;
    }

    public int getPageCount() {
        return currentPage.getPageCount();
    }

    /** The book's table of contents; this stand-in reads no entries from the book, so it is empty. */
    public ContentSource getTableOfContents() {
        return new ContentSource() {
            public Indexer readNext() {
                return null;
            }

            public Indexer decorate(Indexer index) {
                return null;
            }

            public Indexer transform(Indexer index) {
                return null;
            }

            public Indexer normalize(Indexer index) {
                return null;
            }

            public Indexer filter(Indexer index) {
                return null;
            }

            public Indexer resolve(Indexer index) {
                return null;
            }

            public Indexer convert(Indexer index) {
                return null;
            }
        };
    }

    int getTextLength() {
        return book == null ? 0 : book.header.storyLength;
    }

    /** Text positions per page for the current view size and font. */
    int getPageSize() {
        int size = MobiBook.estimateBufferSize(RenderSettings.width, RenderSettings.height, Math.max(bookData.metrics.fontSize, 1));
        return Math.max(size, 1);
    }

    /** The engine's view size, set by View.setSize. */
    public static class RenderSettings {
        static int width = 600;
        static int height = 800;

        public static int getWidth() {
            return width;
        }

        public static int getHeight() {
            return height;
        }
    }

    public class Navigation {
        private boolean paused;

        /** Serialises moves through the book. */
        public static void lock() {
            NAVIGATION_LOCK.lock();
        }

        public static void unlock() {
            if (NAVIGATION_LOCK.isHeldByCurrentThread()) {
                NAVIGATION_LOCK.unlock();
            }
        }

        public boolean isOpen() {
            return book != null;
        }

        /** True while the engine is paused; nothing is laid out in the background. */
        public boolean isBusy() {
            return paused;
        }

        public boolean hasNextPage() {
            return book != null && pageBuilder.position + getPageSize() < getTextLength();
        }

        public boolean hasPrevPage() {
            return book != null && pageBuilder.position > 0;
        }

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }

        /** Pages are shown one at a time. */
        public boolean isTwoPage() {
            return false;
        }

        public void clearSelection() {
            input.selection = null;
        }

        public boolean matches(Annotation annotation) {
            return false;
        }

        /** The book's guide references; the stand-in reads no guide. */
        public Annotation[] getAnnotations() {
            return new Annotation[0];
        }

        /** Makes a guide reference the target of the next move (see getTargetPosition). */
        public void select(Annotation annotation) {
            target = annotation;
        }
    }

    public class Pages {
        public int getPageWidth() {
            return RenderSettings.width;
        }

        public int getPageHeight() {
            return RenderSettings.height;
        }

        public int getCurrentPageIndex() {
            return pageBuilder.position;
        }

        public Page getNextPage() {
            return new Page(Math.min(pageBuilder.position + getPageSize(), Math.max(getTextLength() - 1, 0)));
        }

        public Page getPreviousPage() {
            return new Page(Math.max(pageBuilder.position - getPageSize(), 0));
        }

        /** The text of the current page is not indexed by the stand-in. */
        public Indexer getIndexer() {
            return null;
        }
    }

    /** A page, known by the text position it starts at. */
    public static class Page {
        private final int index;

        Page(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public class View {
        private final TextStyle style = new TextStyle();
        private boolean nightMode;

        /** Pages are not drawn by the stand-in; the canvas is left as it is. */
        public void draw(Canvas2 canvas) {
        }

        public void setSize(int width, int height) {
            RenderSettings.width = width;
            RenderSettings.height = height;
        }

        /** True when the text position lies on the current page. */
        public boolean isVisible(int position) {
            return position >= pageBuilder.position && position < pageBuilder.position + getPageSize();
        }

        public boolean isPageVisible(int page) {
            return page == pageBuilder.position / getPageSize();
        }

        public void setNightMode(boolean nightMode) {
            this.nightMode = nightMode;
        }

        public TextStyle getStyle() {
            return style;
        }

        /** Takes the style's font size (its index) for the pages. */
        public void refresh() {
            if (style.getIndex() > 0) {
                bookData.metrics.fontSize = style.getIndex();
            }
        }

        /** Where the next book opens: a text position (a Mobipocket book's text is one section). */
        public void setPosition(int section, int offset) {
            settings.startPosition = offset;
        }

        public Settings getSettings() {
            return settings;
        }

        /** Drops what is kept of laid-out pages; the stand-in keeps none. */
        public void flush() {
        }
    }

    public class Input {
        private String selection;

        /** The item tapped at x, y, or -1: the stand-in has no page layout, so nothing is hit. */
        public int handleTap(int x, int y, boolean handled) {
            return -1;
        }

        public String getSelectedText() {
            return selection;
        }

        public boolean isSearching() {
            return false;
        }

        /** The book's cover image bytes, or null. */
        public byte[] getThumbnail() {
            return bookItem == null ? null : bookItem.getCoverImage();
        }
    }

    public class Touch {
        private int mode;

        public boolean isEnabled(int mode) {
            return this.mode == mode;
        }

        public void enable(int mode) {
            this.mode = mode;
        }
    }

    public class Highlights {
        private boolean inverted;

        public void setInverted(boolean inverted) {
            this.inverted = inverted;
        }

        public void remove(SearchHit hit) {
            if (bookmarks != null) {
                bookmarks.removeAnnotation(hit);
            }
        }
    }

    /**
     * Where books open: the position set with View.setPosition, or the anchor's when it names a
     * text position ("filepos" and its digits, as Mobipocket links do, or the digits alone).
     */
    public static class Settings {
        int startPosition;
        private String anchor;

        public void setAnchor(String anchor) {
            this.anchor = anchor;
        }

        int getStartPosition() {
            String digits = anchor == null ? "" : anchor.replaceFirst("^filepos", "");
            if (digits.matches("[0-9]{1,9}")) {
                return Integer.parseInt(digits);
            }
            return startPosition;
        }
    }

    /** Moves through the book and keeps the positions moved away from. */
    protected class PageBuilder {
        int position;
        final Vector history = new Vector();

        public void moveTo(int target, boolean record, boolean redraw) {
            if (record) {
                history.addElement(Integer.valueOf(position));
                if (historyRecorder != null) {
                    historyRecorder.record();
                }
            }
            position = Math.max(0, Math.min(target, Math.max(getTextLength() - 1, 0)));
        }

        /** No reading state is saved by the stand-in. */
        public boolean restoreState() {
            return false;
        }

        public int getHistorySize() {
            return history.size();
        }

        public void clear(boolean keepPosition) {
            history.removeAllElements();
        }
    }

    protected class CurrentPage {
        public int getPageCount() {
            int length = getTextLength();
            return length == 0 ? 0 : (length + getPageSize() - 1) / getPageSize();
        }
    }

    /**
     * The layout state at the current position, which a highlight keeps with its range. The
     * stand-in lays no page out, so it has none to give.
     */
    protected class TranscodeManager {
        public byte[] getBytes() throws IOException {
            throw new IOException("no page layout");
        }
    }

    protected static class BookData {
        public final Metrics metrics = new Metrics();
    }

    protected static class Metrics {
        public int fontSize;
    }

    /** Brings the pages between two text positions up to date; the stand-in moves to the later one. */
    class LayoutUpdater {
        void update(int from, int to, int range, boolean redraw, boolean record) {
            pageBuilder.moveTo(to, record, redraw);
        }
    }
}
