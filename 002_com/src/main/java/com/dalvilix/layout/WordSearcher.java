package com.dalvilix.layout;

import com.dalvilix.common.util.logging.Log;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.core.engine.book.StoreManager;
import com.dalvilix.huffdic.index.MobiBook;
import com.dalvilix.search.HtmlEbookParser;
import com.dalvilix.search.Parser;
import com.dalvilix.search.SearchThread;
import com.dalvilix.search.TxtEbookParser;

/**
 * Opens books for searching through one BookStore and hands out the WordSearch inner object that
 * runs searches and extracts text.
 */
public class WordSearcher {
    private BookStore pdbFactory;
    private ResourceCache resourceCache;
    
    public final WordSearch wordSearch;



    public WordSearcher(final BookStore pdbFactory) {
        this.pdbFactory = pdbFactory;
        Log.logIf(8, pdbFactory==null, "PdbFactory is null");
        wordSearch = new WordSearch();
        resourceCache = new ResourceCache(pdbFactory);
    }

    /**
     * Opens the book for searching and sizes it with the current text style.
     *
     * @param event
     * @param srceBook
     * @param styleProvider
     * @param metrics
     * @param width
     * @param height
     * @return the opened book, or null when the font or the size is invalid
     * @throws BookFormatException
     */
    private MobiBook openSearchBook(ElementHandle event, BookItem srceBook, FontFactory styleProvider,
            TextMetrics metrics, int width, int height) throws BookFormatException {

        // These checks only log; a null event or book still fails further down.
        Log.logIf(8, event==null, "the searchEvent is null");
        Log.logIf(8, srceBook==null, "the book is null");

        MobiBook book;
        Font2 f; // needed for the line height

        // A non-positive size or a missing style provider finishes the event with nothing found and
        // returns null instead of throwing.
        if ((width > 0) && (height > 0) && (styleProvider != null)) {
            book = new MobiBook(srceBook.getPath(), pdbFactory, metrics);
            // Missing style fields are filled from the provider, so a stored style only overrides
            // the parts it sets.
            TextStyle style = StoreManager.getInstance().getStyle();
            if (style == null) {
                style = new TextStyle();
            }
            if (style.getName() == null) {
                style.setName(styleProvider.getStyleName());
            }
            if (style.getFontSize() <= 0) {
                style.setFontSize(styleProvider.getSize());
            }
            f = styleProvider.createFont(style.getName(), style.getFontSize(), style.isVisible(), false, false);
            int lineHeight = f.getHeight();

            // A zero or negative line height cannot size records, so the event is finished with
            // nothing found and null returned.
            if (lineHeight <= 0) {
                Log.log(8, "Invalid font size in the settings:" + lineHeight);
                // at least we don't crash.
                event.finish(false);
                return null;
            }

            book.setRecordWindow(width, height, lineHeight);
            // Range is inclusive, so the last valid position is story length minus one.
            event.setRange(0, book.header.getStoryLength() - 1);
        } else {
            Log.log(8, "fontFactory==null or Invalid width(" + width + ") or height(" + height + "):must be > 0");
            // at least we don't crash.
            event.finish(false);
            return null;
        }

        return book;
    }

    /**
     * @param book
     * @return parser position of the first matching tag
     * @throws BookFormatException
     *             when no such tag is found
     */
    private int findWordOffset(MobiBook book) throws BookFormatException {

        // The HTML parser is used only when parseDocument accepts the book; otherwise the text
        // parser reads it.
        Parser tokenizer;
        if (!HtmlEbookParser.parseDocument(book)) {
            tokenizer = new TxtEbookParser(book);
        } else {
            tokenizer = new HtmlEbookParser(book);
        }
        boolean found = false;
        int pos = 0;
        // give up when nothing is found within the first 100 counted entities
        int remainingTags = 100;
        int offset = 0;
        boolean silence = false;
        // A zero entity type means the parser is not yet on an entity, so the first one is fetched
        // before the loop.
        int entityType = tokenizer.getEntityType();
        if (entityType == 0) {
            entityType = tokenizer.getNextEntity();
        }
        // Stops on the first tag of kind 2, at end of input (entityType 0) or once the budget of counted
        // entities is spent.
        while (!found && (entityType != 0) && (remainingTags > 0)) {
            switch (entityType) {
            case 2:
                boolean closing[] = new boolean[1];
                closing[0] = false;
                boolean selfClosing[] = new boolean[1];
                selfClosing[0] = false;
                switch (tokenizer.getTag(closing, selfClosing)) {
                case 64:
                    // fall through
                case 67:
                    // do nothing
                    break;
                case 65:
                    // An opening tag 65 starts a silent span and its closing tag ends it; entities
                    // inside are not counted.
                    silence = !closing[0];
                    break;
                case 2:
                    found = true;
                    pos = tokenizer.getPosition();
                    break;
                default:
                    // Default is to count tags and move on:
                    if (!silence) {
                        remainingTags--;
                    }
                }
                break;
            case 1:
                // fall through
            case 5:
                // entities and characters are counted like tags
                if (!silence) {
                    remainingTags--;
                }
                break;
            default:
                // no op
            }
            entityType = tokenizer.getNextEntity();
        }
        // No matching tag within the budget is treated as a malformed book.
        if (!found) {
            throw new BookFormatException(BookFormatException.BAD_FORMAT);
        }
        return pos;

    }

    /**
     * Searches a book for words and extracts the text between two positions.
     */
    public class WordSearch {
        private MobiBook currentBook = null;

        private WordSearch() {
        }

        
        /**
         * Starts a search over the book.
         * @param len
         * @param event
         * @param offset
         *            start position, moved forward to the first word found
         * @param limit
         *            negative for no limit
         * @param srceBook
         * @param metrics
         * @param styleProvider
         * @param width
         * @param height
         * @return MobiBook : book searched, as a side effect
         * @throws BookFormatException
         */
        public MobiBook search(int len, ElementHandle event, int offset, int limit, BookItem srceBook,
                TextMetrics metrics, FontFactory styleProvider, int width, int height) throws BookFormatException {
            // A null result from openSearchBook means the event was finished, so null is returned.
            MobiBook book = openSearchBook(event, srceBook, styleProvider, metrics, width, height);
            if (book == null) {
                return null;
            }
            // find first text offset
            int textOffset = findWordOffset(book);
            // The search never starts before the first word position, so an earlier offset is
            // raised to it.
            if (offset < textOffset) {
                offset = textOffset;
            }
            // start search task
            PageSearchTask task = new PageSearchTask(book);
            // A negative limit means unlimited and becomes Integer.MAX_VALUE.
            if (limit < 0) {
                limit = Integer.MAX_VALUE;
            }
            task.start(event, len, true, limit, offset, book.header.getStoryLength() - 1);
            return book;
        }

        /**
         * Returns an empty string for a negative start, an end before the start, or an end past
         * the story length.
         */
        public String getWords(int len, TextMetrics metrics, BookItem book, int startOffset, int endOffset) throws BookFormatException {
            if (startOffset >= 0 && endOffset >= startOffset) {
                // A different path closes the cached book before opening the new one.
                if ((currentBook == null) || (!book.getPath().equals(currentBook.getPath()))) {
                    closeBook();
                    currentBook = new MobiBook(book.getPath(), pdbFactory, metrics);
                }

                // An end equal to the story length is still accepted; only a larger one is
                // refused.
                if (endOffset > currentBook.header.getStoryLength()) {
                    Log.log(8, "getWord called with a endPosition bigger than the size of the book :" + endOffset + ">"
                            + currentBook.header.getStoryLength());
                    return "";
                }

                SearchThread t = new SearchThread(currentBook, null);
                return t.extractText(len, startOffset, endOffset, Integer.MAX_VALUE);
            } else {
                Log.log(8, "getWords called with wrong beginPosition (" + startOffset + ") or endPosition (" + endOffset + ")");
                return "";
            }
        }

        /**
         * Safe to call repeatedly; the cache is always cleared afterwards.
         */
        public void closeBook() {
            if (currentBook != null) {
                currentBook.close();
            }
            currentBook = null;
        }
    }

}
