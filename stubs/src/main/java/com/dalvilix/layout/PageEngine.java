package com.dalvilix.layout;

import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.history.HistoryRecorder;
import com.dalvilix.huffdic.index.MobiBook;
import com.dalvilix.search.DfaTables;
import com.dalvilix.search.LayoutBox;
import com.dalvilix.search.TextBuffer;
import com.dalvilix.search.TokenScanner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the book engine's page engine, the facade the readers drive (HtmlTableRenderer
 * extends it). It opens a Mobipocket book through the project's own BookItem and MobiBook
 * (PalmDOC and HUFF/CDIC text; encrypted books are refused there) and reads its text with the
 * engine's lexer (TokenScanner): the words, and a line break where a block tag (p, div, br,
 * headings, list items...) starts or ends, a page break at mbp:pagebreak. It lays the text out as
 * plain lines in one font (the style's family and size, from the font factory the reader hands
 * it) into pages of the view size less the margins, and draws the current page's lines as
 * TextSegments on the canvas. Positions are the book's text positions. The book's styles, images,
 * tables, guide and table of contents, and hit tests on the page are not part of this stand-in:
 * the guide and the table of contents are empty and no tap hits anything.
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

    /** The tags that start a new line. */
    private static final String BLOCK_TAGS = " p div br h1 h2 h3 h4 h5 h6 li dt dd tr blockquote hr mbp:pagebreak ";

    private BookItem bookItem;
    private MobiBook book;
    /** The book's text: words, single spaces, '\n' between blocks and '\f' at page breaks. */
    private char[] text = new char[0];
    private int textLength;
    /** The book position of each character of text. */
    private int[] textPositions = new int[0];
    /** The laid-out lines (start and end in text) and the first line of each page. */
    private int[] lineStarts = new int[0];
    private int[] lineEnds = new int[0];
    private int[] pageLines = new int[0];
    private int pageCount;
    /** What the pages were laid out for (font, size, view and margins); null when not laid out. */
    private String layoutKey;
    private Font2 font;
    private int lineHeight;
    private boolean active = true;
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
        readText();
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
        textLength = 0;
        layoutKey = null;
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

    /** An inactive engine keeps its book and position but the reader draws the book by other means. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Goes to where reading starts (the readers call it for "Beginning" and after opening a book):
     * the book's start; the flag (whether a visual locale is assumed) changes nothing here.
     */
    public boolean setHyphenation(boolean enabled) {
        pageBuilder.moveTo(bookStart, true, true);
        return true;
    }

    /** The number of pages the book's text takes at the view size and font. */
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

    /**
     * Reads the book's text with the engine's lexer into text and textPositions: runs of white
     * space become one space, a block tag a line break, a page break tag '\f'; the head (title,
     * guide) and comments give no text, entities give their character.
     */
    private void readText() {
        StringBuffer chars = new StringBuffer();
        int[] positions = new int[Math.max(book.header.storyLength, 16)];
        TokenScanner scanner = new TokenScanner(book);
        scanner.setTable(DfaTables.HTML_START);
        scanner.setPosition(0);
        int[] kind = {0};
        int[] action = {0};
        boolean closing = false;
        boolean tagName = false;
        boolean inHead = false;
        int start = 0;
        while (scanner.scan(kind, Integer.MAX_VALUE) != 2) {
            if (scanner.consumeAction(kind[0], action)) {
                TextBuffer token = new TextBuffer();
                switch (action[0]) {
                    case 4: // closing tag start
                    case 5: // tag start
                        closing = action[0] == 4;
                        tagName = true;
                        break;
                    case 11: // a name: the tag's own, then its attributes'
                        String name = scanner.getTextAt(0).toString().toLowerCase();
                        if (tagName && name.equals("head")) {
                            inHead = !closing;
                        } else if (tagName && BLOCK_TAGS.indexOf(" " + name + " ") >= 0) {
                            append(chars, positions, name.equals("mbp:pagebreak") ? '\f' : '\n', start);
                        }
                        tagName = false;
                        break;
                    case 16: // entity
                        scanner.readEntity(token, false);
                        break;
                    case 17: // text
                        token = scanner.getTextAt(0);
                        break;
                    default:
                        tagName = false;
                }
                for (int i = 0; i < token.getLength() && !inHead; i++) {
                    append(chars, positions, token.charAt(i), start + i);
                }
            }
            start = scanner.getPosition();
        }
        textLength = chars.length();
        text = new char[textLength];
        chars.getChars(0, textLength, text, 0);
        textPositions = positions;
        layoutKey = null;
    }

    /** Adds one character of the book's text, at a position, to what readText has read so far. */
    private static void append(StringBuffer chars, int[] positions, char c, int position) {
        int last = chars.length() - 1;
        char previous = last < 0 ? '\n' : chars.charAt(last);
        if (c == '\n' || c == '\f') {
            if (previous == ' ') {
                chars.setLength(last--);
                previous = last < 0 ? '\n' : chars.charAt(last);
            }
            if (previous == '\n' && c == '\f' && last >= 0) {
                chars.setCharAt(last, c);
            }
            if (previous == '\n' || previous == '\f') {
                return;
            }
        } else if (Character.isWhitespace(c)) {
            if (previous == ' ' || previous == '\n' || previous == '\f') {
                return;
            }
            c = ' ';
        }
        if (chars.length() < positions.length) {
            positions[chars.length()] = position;
            chars.append(c);
        }
    }

    /** The book position of a character of text (the end of the story past the last one). */
    private int positionOf(int index) {
        return index < textLength ? textPositions[index] : getTextLength();
    }

    /**
     * Lays the text out, when the view size or font changed since: lines as wide as the view less
     * the side margins (words are not split), as many to a page as fit between the top and bottom
     * margins, a new page at a page break.
     */
    private void layOut() {
        String name = view.style.getName() != null ? view.style.getName() : fontFactory.getStyleName();
        String key = name + "/" + fontFactory.getStyleName() + "/" + bookData.metrics.fontSize + "/" + view.width
                + "x" + view.height + "/" + view.getTopMargin() + "/" + view.getBottomMargin();
        if (key.equals(layoutKey)) {
            return;
        }
        layoutKey = key;
        font = fontFactory.createFont(name, Math.max(bookData.metrics.fontSize, 1), false, false, false);
        lineHeight = Math.max(font.getAscent(), 1);
        int width = view.width - 2 * view.getSideMargin();
        int linesPerPage = Math.max((view.height - view.getTopMargin() - view.getBottomMargin()) / lineHeight, 1);
        HashMap widths = new HashMap();
        int space = font.charWidth(' ');
        Vector lines = new Vector();
        Vector pageStarts = new Vector();
        pageStarts.addElement(Integer.valueOf(0));
        int lineStart = 0;
        int lineWidth = 0;
        int i = 0;
        while (i < textLength) {
            int wordEnd = i;
            while (wordEnd < textLength && text[wordEnd] != ' ' && text[wordEnd] != '\n' && text[wordEnd] != '\f') {
                wordEnd++;
            }
            String word = new String(text, i, wordEnd - i);
            Integer wordWidth = (Integer) widths.get(word);
            if (wordWidth == null) {
                wordWidth = Integer.valueOf(font.stringWidth(word));
                widths.put(word, wordWidth);
            }
            if (i > lineStart && lineWidth + space + wordWidth.intValue() > width) {
                addLine(lines, pageStarts, linesPerPage, lineStart, i - 1, false);
                lineStart = i;
                lineWidth = 0;
            }
            lineWidth += (i > lineStart ? space : 0) + wordWidth.intValue();
            if (wordEnd == textLength || text[wordEnd] != ' ') {
                addLine(lines, pageStarts, linesPerPage, lineStart, wordEnd, wordEnd < textLength && text[wordEnd] == '\f');
                lineStart = wordEnd + 1;
                lineWidth = 0;
            }
            i = wordEnd + 1;
        }
        lineStarts = new int[lines.size()];
        lineEnds = new int[lines.size()];
        for (int l = 0; l < lines.size(); l++) {
            int[] line = (int[]) lines.elementAt(l);
            lineStarts[l] = line[0];
            lineEnds[l] = line[1];
        }
        if (lines.size() > 0 && ((Integer) pageStarts.lastElement()).intValue() == lines.size()) {
            pageStarts.removeElementAt(pageStarts.size() - 1);
        }
        pageLines = new int[pageStarts.size() + 1];
        for (int p = 0; p < pageStarts.size(); p++) {
            pageLines[p] = ((Integer) pageStarts.elementAt(p)).intValue();
        }
        pageLines[pageStarts.size()] = lines.size();
        pageCount = pageStarts.size();
    }

    /** Adds a line; it starts a new page when the page is full, and a page break ends its page. */
    private static void addLine(Vector lines, Vector pageStarts, int linesPerPage, int start, int end, boolean pageBreak) {
        int pageStart = ((Integer) pageStarts.lastElement()).intValue();
        if (lines.size() - pageStart == linesPerPage) {
            pageStarts.addElement(Integer.valueOf(lines.size()));
        }
        lines.addElement(new int[] {start, end});
        if (pageBreak) {
            pageStarts.addElement(Integer.valueOf(lines.size()));
        }
    }

    /** The page that holds a book position (the first page for one before the text). */
    int getPageAt(int position) {
        layOut();
        int low = 0;
        int high = pageCount - 1;
        while (low < high) {
            int middle = (low + high + 1) / 2;
            if (getPageStart(middle) <= position) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return Math.max(low, 0);
    }

    /** The book position a page starts at; the first page starts at 0. */
    int getPageStart(int page) {
        return page <= 0 ? 0 : positionOf(lineStarts[pageLines[page]]);
    }

    /** The book position of the last character of a page. */
    int getPageEnd(int page) {
        return page + 1 < pageCount ? getPageStart(page + 1) - 1 : getTextLength();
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

        /**
         * Serialises moves through the book on one thread. An open that restores no state keeps
         * its hold (the engine would let go once it has laid the book out in the background, which
         * this stand-in does not do), so another thread, such as the search indexer opening its
         * own copy of the book, goes on without waiting for it.
         */
        public static void lock() {
            NAVIGATION_LOCK.tryLock();
        }

        public static void unlock() {
            if (NAVIGATION_LOCK.isHeldByCurrentThread()) {
                NAVIGATION_LOCK.unlock();
            }
        }

        /** True when a page follows the current one. */
        public boolean isOpen() {
            return hasNextPage();
        }

        /** True when a page comes before the current one. */
        public boolean isBusy() {
            return hasPrevPage();
        }

        public boolean hasNextPage() {
            return book != null && getPageAt(pageBuilder.position) + 1 < pageCount;
        }

        public boolean hasPrevPage() {
            return book != null && getPageAt(pageBuilder.position) > 0;
        }

        /** Turns to the next page. */
        public void pause() {
            if (hasNextPage()) {
                pageBuilder.moveTo(getPageStart(getPageAt(pageBuilder.position) + 1), false, true);
            }
        }

        /** Turns to the previous page. */
        public void resume() {
            if (hasPrevPage()) {
                pageBuilder.moveTo(getPageStart(getPageAt(pageBuilder.position) - 1), false, true);
            }
        }

        /** Goes to the table of contents page; the stand-in reads none, so it stays and gives false. */
        public boolean isTwoPage() {
            return false;
        }

        /** Goes to the first page. */
        public void clearSelection() {
            input.selection = null;
            pageBuilder.moveTo(0, true, true);
        }

        /** Goes to where a guide reference leads. */
        public boolean matches(Annotation annotation) {
            goTo(annotation.getPosition());
            return true;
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
        /** The book position of the current page's last character. */
        public int getPageWidth() {
            return book == null ? 0 : getPageEnd(getPageAt(pageBuilder.position));
        }

        /** The largest book position (the length of the book's text). */
        public int getPageHeight() {
            return getTextLength();
        }

        /** The book position the current page starts at. */
        public int getCurrentPageIndex() {
            return book == null ? 0 : getPageStart(getPageAt(pageBuilder.position));
        }

        public Page getNextPage() {
            return new Page(getPageStart(Math.min(getPageAt(pageBuilder.position) + 1, pageCount - 1)));
        }

        public Page getPreviousPage() {
            return new Page(getPageStart(getPageAt(pageBuilder.position) - 1));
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
        private int width = RenderSettings.width;
        private int height = RenderSettings.height;

        /** Draws the current page's lines, in black, from the top left margin. */
        public void draw(Canvas2 canvas) {
            if (book == null || !active) {
                return;
            }
            int page = getPageAt(pageBuilder.position);
            LayoutElement.resetSharedState();
            LayoutBox box = new LayoutBox(font, false, 0x000000, 0, 0, 0, 0);
            int y = getTopMargin();
            for (int l = pageLines[page]; l < pageLines[page + 1]; l++) {
                TextBuffer line = new TextBuffer(text, lineStarts[l], lineEnds[l] - lineStarts[l]);
                new TextSegment(line, box, positionOf(lineStarts[l])).draw(canvas, getSideMargin(), y);
                y += lineHeight;
            }
        }

        public void setSize(int width, int height) {
            RenderSettings.width = width;
            RenderSettings.height = height;
            this.width = width;
            this.height = height;
        }

        /**
         * The margins: a twentieth of the width at the sides, the style's top and bottom margins (its
         * spacing and weight), at least as much, above and below.
         */
        int getSideMargin() {
            return width / 20;
        }

        int getTopMargin() {
            return Math.max(style.getSpacing(), getSideMargin());
        }

        int getBottomMargin() {
            return Math.max(style.getWeight(), getSideMargin());
        }

        /** Sets the default spacing between paragraphs; the plain pages keep none, so nothing changes. */
        public boolean isVisible(int spacing) {
            return false;
        }

        /** Sets the default indentation of paragraphs; the plain pages indent none, so nothing changes. */
        public boolean isPageVisible(int indentation) {
            return false;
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

        /** Drops the laid-out pages; they are laid out again when next asked for. */
        public void flush() {
            layoutKey = null;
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

    /** Sideways scrolling of a table wider than the page (2 left, 0 right); the stand-in lays out no tables. */
    public class Touch {
        public boolean isEnabled(int direction) {
            return false;
        }

        public void enable(int direction) {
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
            if (book == null) {
                return 0;
            }
            layOut();
            return pageCount;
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
