package com.dalvilix.layout;

import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.dictionary.index.EntryTable;
import com.dalvilix.dictionary.index.Position;
import com.dalvilix.dictionary.index.TagDecoder;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.engine.format.pdb.RecordSource;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the book engine's page engine, the facade the readers drive (HtmlTableRenderer
 * extends it). It opens a Mobipocket book through the project's own BookItem and MobiBook
 * (PalmDOC and HUFF/CDIC text; encrypted books are refused there) and reads its text with the
 * engine's lexer (TokenScanner): the words, and a line break where a block tag (p, div, br,
 * headings, list items...) starts or ends, a page break at mbp:pagebreak, and each img that names
 * an image record (recindex) as a picture on lines of its own. It lays the text out as plain lines
 * in one font (the style's family and size, from the font factory the reader hands it) into pages
 * of the view size less the margins, a picture as an ImageElement fitted to that area by the
 * image factory the reader hands it, and draws the current page's lines as TextSegments and its
 * pictures as ImageElements on the canvas. Positions are the book's text positions; a position
 * between two pages' text belongs to the page that follows it. It reads the book's guide (the
 * references in the text's head) and its table of contents (the NCX index, with the engine's
 * index reader). The book's styles, tables and hit tests on the page are not part of this
 * stand-in: no tap hits anything.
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

    /** The character that stands for a picture in the text. */
    private static final char PICTURE = '\ufffc';

    /** The tags that start a new line. */
    private static final String BLOCK_TAGS = " p div br h1 h2 h3 h4 h5 h6 li dt dd tr blockquote hr mbp:pagebreak ";

    private BookItem bookItem;
    private MobiBook book;
    /** The guide's references; their text is the reference's type, their name its title. */
    private Annotation[] guide = new Annotation[0];
    /** The table of contents' entries, in the order of the book's NCX index. */
    private NcxEntry[] ncx = new NcxEntry[0];
    /** The book's text: words, single spaces, '\n' between blocks and '\f' at page breaks. */
    private char[] text = new char[0];
    /** The pictures: the index in text of each picture's character, and the image record it names. */
    private final HashMap pictures = new HashMap();
    private int textLength;
    /** The book position of each character of text. */
    private int[] textPositions = new int[0];
    /** The laid-out lines (start and end in text, height in lines) and the first line of each page. */
    private int[] lineStarts = new int[0];
    private int[] lineEnds = new int[0];
    private int[] lineHeights = new int[0];
    private int[] pageLines = new int[0];
    private int pageCount;
    /** What the pages were laid out for (font, size, view and margins); null when not laid out. */
    private String layoutKey;
    private Font2 font;
    private int lineHeight;
    /** The page's text area, which a picture is fitted to. */
    private Size pictureArea;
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
        readGuide();
        readNcx();
        bookmarks = new BookmarkStore(bookStore, item.getPath(), book.header.pdbName, book.header.randomId);
        Annotation start = findGuideReference("text");
        bookStart = start != null ? start.getPosition() : 0;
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

    /** The book's language: the locale (an LCID) its header gives. */
    public int getLanguageCode() {
        return book == null ? 0 : book.header.reserved;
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
     * the guide's "text" reference, else the book's start; the flag (whether a visual locale is
     * assumed) changes nothing here.
     */
    public boolean setHyphenation(boolean enabled) {
        pageBuilder.moveTo(bookStart, true, true);
        return true;
    }

    /** The number of pages the book's text takes at the view size and font. */
    public int getPageCount() {
        return currentPage.getPageCount();
    }

    /**
     * The book's table of contents: readNext gives the first entry, decorate an entry's parent,
     * transform its first child, normalize its next sibling, filter its previous sibling, resolve
     * its last child and convert the entry after it in the table's order (depth first).
     */
    public ContentSource getTableOfContents() {
        return new ContentSource() {
            public Indexer readNext() {
                return ncx.length > 0 ? ncx[0] : null;
            }

            public Indexer decorate(Indexer index) {
                int parent = ((NcxEntry) index).parent;
                return parent >= 0 && parent < ncx.length ? ncx[parent] : null;
            }

            public Indexer transform(Indexer index) {
                return findChild((NcxEntry) index, 1);
            }

            public Indexer normalize(Indexer index) {
                return findSibling((NcxEntry) index, 1);
            }

            public Indexer filter(Indexer index) {
                return findSibling((NcxEntry) index, -1);
            }

            public Indexer resolve(Indexer index) {
                return findChild((NcxEntry) index, -1);
            }

            public Indexer convert(Indexer index) {
                Indexer next = transform(index);
                for (Indexer entry = index; next == null && entry != null; entry = decorate(entry)) {
                    next = normalize(entry);
                }
                return next;
            }
        };
    }

    /** The next (step 1) or previous (step -1) entry with the same parent. */
    private NcxEntry findSibling(NcxEntry entry, int step) {
        for (int i = entry.index + step; i >= 0 && i < ncx.length; i += step) {
            if (ncx[i].parent == entry.parent) {
                return ncx[i];
            }
        }
        return null;
    }

    /** The first (step 1) or last (step -1) child of an entry. */
    private NcxEntry findChild(NcxEntry entry, int step) {
        for (int i = step > 0 ? 0 : ncx.length - 1; i >= 0 && i < ncx.length; i += step) {
            if (ncx[i].parent == entry.index) {
                return ncx[i];
            }
        }
        return null;
    }

    /** The guide reference of a type ("toc", "text"...), or null. */
    private Annotation findGuideReference(String type) {
        for (int i = 0; i < guide.length; i++) {
            if (guide[i].getText().equals(type)) {
                return guide[i];
            }
        }
        return null;
    }

    /**
     * Reads the guide's references from the text's head, e.g.
     * {@code <reference type="toc" title="Table of Contents" filepos=0000024922 />}.
     */
    private void readGuide() {
        String head = new String(book.getBuffer(0).text);
        int end = head.indexOf("</head>");
        Matcher reference = Pattern.compile("<reference\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(end < 0 ? head : head.substring(0, end));
        Vector references = new Vector();
        while (reference.find()) {
            HashMap attributes = new HashMap();
            Matcher attribute = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>/]+))").matcher(reference.group());
            while (attribute.find()) {
                String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                attributes.put(attribute.group(1).toLowerCase(), value);
            }
            String filepos = (String) attributes.get("filepos");
            if (attributes.get("type") != null && filepos != null && filepos.matches("0*[0-9]{1,9}")) {
                String title = (String) attributes.get("title");
                Annotation annotation = new Annotation(title != null ? title : (String) attributes.get("type"),
                        (String) attributes.get("type"), (byte) 0, null);
                annotation.setPosition(Integer.parseInt(filepos));
                references.addElement(annotation);
            }
        }
        guide = new Annotation[references.size()];
        references.copyInto(guide);
    }

    /**
     * Reads the table of contents from the book's NCX index (its record is named in the header)
     * with the engine's index reader: each entry's position (tag 1), label (3), depth (4) and
     * parent (21). A book without one, or with one that cannot be read, has none.
     */
    private void readNcx() {
        ncx = new NcxEntry[0];
        RecordSource records = book.header.ffv6Index > 0 ? bookStore.openRecords(bookItem.getPath()) : null;
        if (records == null) {
            return;
        }
        try {
            EntryTable table = new EntryTable(records, book.header.ffv6Index);
            TagDecoder tags = new TagDecoder(table);
            NcxEntry[] entries = new NcxEntry[table.getEntryCount()];
            for (int i = 0; i < entries.length; i++) {
                Position entry = table.findEntry(i);
                String label = tags.readString(entry, 3);
                entries[i] = new NcxEntry(i, label != null ? label : "", tags.readInt(entry, 1), tags.readInt(entry, 4) + 1,
                        tags.readInt(entry, 21));
            }
            ncx = entries;
        } catch (Exception e) {
            Log.log(8, "the NCX index could not be read", e);
        } finally {
            records.close();
        }
    }

    /** The table of contents' entry the current page is in: the last one that starts on or before its end. */
    private NcxEntry getCurrentEntry() {
        int end = pages.getPageWidth();
        NcxEntry current = null;
        for (int i = 0; i < ncx.length; i++) {
            if (ncx[i].position <= end && (current == null || ncx[i].position > current.position
                    || ncx[i].position == current.position && ncx[i].depth > current.depth)) {
                current = ncx[i];
            }
        }
        return current;
    }

    /** An entry of the table of contents: its label is the title, its position the count, its depth (1 for the top) the size. */
    static class NcxEntry implements Indexer {
        final int index;
        final String label;
        final int position;
        final int depth;
        final int parent;

        NcxEntry(int index, String label, int position, int depth, int parent) {
            this.index = index;
            this.label = label;
            this.position = position;
            this.depth = depth;
            this.parent = parent;
        }

        public String getTitle() {
            return label;
        }

        public int getCount() {
            return position;
        }

        public int getSize() {
            return depth;
        }

        public String[] lookupStrings(String key) {
            return null;
        }

        public byte[][] lookupBytes(String key) {
            return null;
        }
    }

    int getTextLength() {
        return book == null ? 0 : book.header.storyLength;
    }

    /**
     * Reads the book's text with the engine's lexer into text and textPositions: runs of white
     * space become one space, a block tag a line break, a page break tag '\f', an img tag that
     * names an image record a PICTURE on a line of its own (at the tag's position, its record in
     * pictures); the head (title, guide) and comments give no text, entities give their character.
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
        boolean image = false;
        String attribute = "";
        int record = 0;
        int tagStart = 0;
        int start = 0;
        pictures.clear();
        while (scanner.scan(kind, Integer.MAX_VALUE) != 2) {
            if (scanner.consumeAction(kind[0], action)) {
                TextBuffer token = new TextBuffer();
                switch (action[0]) {
                    case 4: // closing tag start
                    case 5: // tag start
                        closing = action[0] == 4;
                        tagName = true;
                        tagStart = start;
                        record = 0;
                        break;
                    case 11: // a name: the tag's own, then its attributes' and their values'
                        String name = scanner.getTextAt(0).toString().toLowerCase();
                        if (tagName && name.equals("head")) {
                            inHead = !closing;
                        } else if (tagName && BLOCK_TAGS.indexOf(" " + name + " ") >= 0) {
                            append(chars, positions, name.equals("mbp:pagebreak") ? '\f' : '\n', start);
                        } else if (attribute.equals("recindex") && name.matches("[0-9]{1,9}")) {
                            record = Integer.parseInt(name);
                        }
                        if (tagName) {
                            image = !closing && name.equals("img");
                        }
                        attribute = name;
                        tagName = false;
                        break;
                    case 1: // the end of a tag
                        if (image && record > 0) {
                            append(chars, positions, '\n', tagStart);
                            pictures.put(Integer.valueOf(chars.length()), Integer.valueOf(record));
                            append(chars, positions, PICTURE, tagStart);
                            append(chars, positions, '\n', tagStart);
                        }
                        image = false;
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
     * margins, a new page at a page break; a picture, fitted to that area, takes as many lines as
     * its height needs.
     */
    private void layOut() {
        String name = view.style.getName() != null ? view.style.getName() : fontFactory.getStyleName();
        String key = name + "/" + bookData.metrics.fontSize + "/" + view.width + "x" + view.height + "/"
                + view.getTopMargin() + "/" + view.getBottomMargin();
        if (key.equals(layoutKey)) {
            return;
        }
        layoutKey = key;
        font = fontFactory.createFont(name, Math.max(bookData.metrics.fontSize, 1), false, false, false);
        lineHeight = Math.max(font.getHeight(), 1);
        int width = view.width - 2 * view.getSideMargin();
        int linesPerPage = Math.max((view.height - view.getTopMargin() - view.getBottomMargin()) / lineHeight, 1);
        pictureArea = new Size(width, linesPerPage * lineHeight);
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
                addLine(lines, pageStarts, linesPerPage, lineStart, i - 1, 1, false);
                lineStart = i;
                lineWidth = 0;
            }
            lineWidth += (i > lineStart ? space : 0) + wordWidth.intValue();
            if (wordEnd == textLength || text[wordEnd] != ' ') {
                ImageElement picture = getPicture(lineStart);
                int height = picture == null ? 1 : Math.max((picture.getWidth() + lineHeight - 1) / lineHeight, 1);
                addLine(lines, pageStarts, linesPerPage, lineStart, wordEnd, height, wordEnd < textLength && text[wordEnd] == '\f');
                lineStart = wordEnd + 1;
                lineWidth = 0;
            }
            i = wordEnd + 1;
        }
        lineStarts = new int[lines.size()];
        lineEnds = new int[lines.size()];
        lineHeights = new int[lines.size()];
        for (int l = 0; l < lines.size(); l++) {
            int[] line = (int[]) lines.elementAt(l);
            lineStarts[l] = line[0];
            lineEnds[l] = line[1];
            lineHeights[l] = line[2];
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

    /**
     * Adds a line of a height (in lines); it starts a new page when it does not fit on the page,
     * and a page break ends its page.
     */
    private static void addLine(Vector lines, Vector pageStarts, int linesPerPage, int start, int end, int height, boolean pageBreak) {
        int used = 0;
        for (int l = ((Integer) pageStarts.lastElement()).intValue(); l < lines.size(); l++) {
            used += ((int[]) lines.elementAt(l))[2];
        }
        if (used > 0 && used + height > linesPerPage) {
            pageStarts.addElement(Integer.valueOf(lines.size()));
        }
        lines.addElement(new int[] {start, end, height});
        if (pageBreak) {
            pageStarts.addElement(Integer.valueOf(lines.size()));
        }
    }

    /**
     * The page that holds a book position: the first page whose text ends at or after it, so a
     * position between two pages' text (the markup before a heading) belongs to the page that
     * follows it.
     */
    int getPageAt(int position) {
        layOut();
        int low = 0;
        int high = pageCount - 1;
        while (low < high) {
            int middle = (low + high) / 2;
            if (getPageEnd(middle) < position) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return Math.max(low, 0);
    }

    /** The book position a page starts at (its first character's); the first page starts at 0. */
    int getPageStart(int page) {
        return page <= 0 ? 0 : positionOf(lineStarts[pageLines[page]]);
    }

    /** The book position of the last character of a page (the end of the text for the last page). */
    int getPageEnd(int page) {
        return page + 1 < pageCount ? positionOf(lineEnds[pageLines[page + 1] - 1] - 1) : getTextLength();
    }

    /**
     * The picture whose character is at an index of text, fitted to the page's text area by the
     * image factory; null when there is none there or it cannot be decoded.
     */
    private ImageElement getPicture(int index) {
        Integer record = (Integer) pictures.get(Integer.valueOf(index));
        if (record == null) {
            return null;
        }
        // in the default display mode: drawn where it is placed, at the size the factory gives it
        ImageElement picture = new ImageElement(imageFactory, null, book, record.intValue(), 26, 0,
                new Size(pictureArea.width, pictureArea.height), positionOf(index));
        return picture.hasImage() ? picture : null;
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

        /** Goes to the table of contents page the guide names; false when it names none. */
        public boolean isTwoPage() {
            Annotation toc = findGuideReference("toc");
            if (toc != null) {
                goTo(toc.getPosition());
            }
            return toc != null;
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

        /** The book's guide references. */
        public Annotation[] getAnnotations() {
            return guide;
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

        /** The table of contents' entry the current page is in, or null before the first one. */
        public Indexer getIndexer() {
            return getCurrentEntry();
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

        /** Draws the current page's lines, in black, and its pictures, from the top left margin. */
        public void draw(Canvas2 canvas) {
            if (book == null || !active) {
                return;
            }
            int page = getPageAt(pageBuilder.position);
            LayoutElement.resetSharedState();
            LayoutBox box = new LayoutBox(font, false, 0x000000, 0, 0, 0, 0);
            int y = getTopMargin();
            for (int l = pageLines[page]; l < pageLines[page + 1]; l++) {
                ImageElement picture = getPicture(lineStarts[l]);
                if (picture != null) {
                    picture.draw(canvas, getSideMargin(), y);
                } else if (!pictures.containsKey(Integer.valueOf(lineStarts[l]))) {
                    TextBuffer line = new TextBuffer(text, lineStarts[l], lineEnds[l] - lineStarts[l]);
                    new TextSegment(line, box, positionOf(lineStarts[l])).draw(canvas, getSideMargin(), y);
                }
                y += lineHeights[l] * lineHeight;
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

        /** Takes the style's font size for the pages. */
        public void refresh() {
            if (style.getFontSize() > 0) {
                bookData.metrics.fontSize = style.getFontSize();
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
