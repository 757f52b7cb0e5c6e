/*
 * Supplies a book held in the abstract getBookContent store to the indexer. A layout word search
 * provides the words, and a rendering session provides the table-of-contents positions. getLayout,
 * getBookItem and getSession each build their object on first use and cache it, using stub font
 * and image factories with fixed metrics. getPositions opens the session, turns the table of
 * contents into a sorted array without duplicates, and closes the session again. iteratorFor
 * cancels any earlier iterator and returns a WordIterator, whose listener puts WordEntry objects
 * into a queue that hasNext and next read; a null in the queue marks the end and an Exception
 * marks a failed start.
 */
package com.amazon.ebook.booklet.index;

import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.Surface;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.BookItem;
import com.dalvilix.layout.BookPosition;
import com.dalvilix.layout.ElementHandle;
import com.dalvilix.layout.HtmlTableRenderer;
import com.dalvilix.layout.Indexer;
import com.dalvilix.layout.WordSearcher;
import com.dalvilix.huffdic.index.MobiBook;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MobiBookSource extends ContentSource {
    private HtmlTableRenderer session;
    private BookItem bookItem;
    private WordSearcher.WordSearch layout;
    WordIterator wordIterator = null;

    public MobiBookSource(String bookPath) {
        super(bookPath);
    }

    @Override
    public Iterator iteratorFor(int startingPosition) {
        // Cancelling first closes the previous search handle before a new search begins.
        release();
        wordIterator = new WordIterator(startingPosition);
        return wordIterator;
    }

    @Override
    public void release() {
        if (wordIterator != null) {
            wordIterator.cancel();
            wordIterator = null;
        }
    }

    public abstract BookStore getBookContent();

    public WordSearcher.WordSearch getLayout() {
        // Built once per source and reused by every WordIterator.
        if (layout == null) {
            layout = new WordSearcher(getBookContent()).wordSearch;
        }
        return layout;
    }

    public BookItem getBookItem() {
        if (bookItem == null) {
            // A null pointer failure is logged and rethrown, while a format error is logged and
            // becomes null. bookItem then stays null, so the next call tries again.
            try {
                bookItem = new BookItem(getSourceId(), getBookContent());
            } catch (NullPointerException e) {
                IndexSupport.logError("NullPointerException getting book item for " + getSourceId(), e);
                throw e;
            } catch (BookFormatException e) {
                IndexSupport.logError("InvalidBookException getting book item for " + getSourceId(), e);
                return null;
            }
        }
        return bookItem;
    }

    /**
     * Returns the same kind of stub metrics whatever face or style is asked for, and reports the
     * Serif family at size 64.
     */
    public static class StubFontFactory implements FontFactory {
        public Font2 createFont(String face, int style, boolean underline, boolean bold, boolean italic) {
            return new StubCharMetrics();
        }

        public String getFamily() {
            return "Serif";
        }

        public String getStyleName() {
            return "Serif";
        }

        public int getSize() {
            return 64;
        }
    }

    private static class StubCharMetrics implements Font2 {
        /**
         * Checks its arguments but throws only for a negative length; other bad values are logged
         * and measuring goes on. The width is 64 * length / 2, which is 32 per character, so 10
         * characters measure 320, the same per-character width as getSpaceWidth.
         */
        public int measureChars(char[] ch, int offset, int length) throws IllegalArgumentException {
            if (ch == null || length < 0 || offset >= ch.length || offset + length > ch.length) {
                List msg = new ArrayList();
                boolean shouldThrow = false;
                if (ch == null) {
                    msg.add("ch is null");
                }
                if (length < 0) {
                    msg.add("length is " + length);
                    shouldThrow = true;
                }
                if (ch != null) {
                    if (offset >= ch.length) {
                        msg.add("offset is " + offset + " and ch.length is " + ch.length);
                    }
                    if (offset + length > ch.length) {
                        msg.add("offset is " + offset + ", length is " + length + ", and ch.length is " + ch.length);
                    }
                }
                IllegalArgumentException badArgument = new IllegalArgumentException(String.join("; ", msg));
                if (shouldThrow) {
                    throw badArgument;
                }
                IndexSupport.logError("Mobi passed a bad value, but we don't use it.", badArgument);
            }
            return 64 * length / 2;
        }

        public Font2 deriveStyle(boolean bold, boolean italic, boolean underline) {
            return this;
        }

        public Font2 deriveSize(int newSize) {
            return this;
        }

        public int charWidth(char c) {
            return 0;
        }

        public int stringWidth(String str) {
            return 0;
        }

        public int getSpaceWidth() {
            return 32;
        }

        public int getHeight() {
            return 76;
        }

        public int getSize() {
            return 64;
        }

        public int getAscent() {
            return 51;
        }

        public int getDescent() {
            return 12;
        }

        public boolean isBold() { return false; }

        public boolean isItalic() { return false; }

        public boolean isUnderlined() { return false; }

        public int[] getAvailableSizes() {
            return new int[] { 64 };
        }
    }

    public abstract TextMetrics getDrawingSource();

    public HtmlTableRenderer getSession() {
        if (session == null) {
            // The session uses the stub font and image factories and a fixed 600 by 800 view. A
            // format error while opening the book is rethrown unchecked.
            session = HtmlTableRenderer.create(getBookContent(), new StubFontFactory(), new StubFontLoader(), getDrawingSource(), null, null, null, null);

            session.view.setSize(600, 800);
            try {
                session.openBookWithRestore(getBookItem(), true);
            } catch (BookFormatException e) {
                throw new RuntimeException(e);
            }
        }
        return session;
    }

    /**
     * Produces no bitmaps or surfaces, returning null for both.
     */
    private static class StubFontLoader implements ImageFactory {
        public Bitmap decodeImage(byte[] bytes, Size size, int bgColor) throws OutOfMemoryError {
            return null;
        }

        public Surface createSurface(int w, int h) {
            return null;
        }
    }

    /**
     * Clearing session makes the next getSession build and open a new one.
     */
    private void closeSession() {
        if (session != null) {
            session.closeBook(false);
            session = null;
        }
    }

    @Override
    public int[] getPositions() {
        IntList result = new IntList();
        // Each table-of-contents entry adds its count. The first entry comes from readNext and
        // each later one from convert, until null. An IOException is logged and the counts read so
        // far are kept.
        com.dalvilix.layout.ContentSource tableOfContents = getSession().getTableOfContents();
        if (tableOfContents != null) {
            Indexer entry;
            try {
                entry = tableOfContents.readNext();
                while (entry != null) {
                    result.add(entry.getCount());
                    entry = tableOfContents.convert(entry);
                }
            } catch (IOException e) {
                IndexSupport.logError("Error getting Mobi Table of Contents for indexing.", e);
            }
        }
        // Sorting brings equal values next to each other so the pass below can drop them; the
        // session is closed before the method returns.
        result.sortAscending();
        closeSession();
        // Now the sorted list has dupes, let's trim 'em off!
        for (int i = 1; i < result.size(); ) {
            // i moves on only when neighbours differ, so runs of any length collapse: [5, 3, 5, 5,
            // 9] sorts to [3, 5, 5, 5, 9] and ends as [3, 5, 9].
            if (result.get(i - 1) == result.get(i)) {
                result.removeAt(i);
            } else {
                i++;
            }
        }

        return result.toArray();
    }

    /**
     * Links the search listener to the caller through queue. The listener puts one WordEntry per
     * word and a null at the end, and each put waits up to 30000 ms. aborted is set by the
     * listener, makes hasNext and next fail, and is what isAborted reports back to the search.
     */
    private class WordIterator implements Iterator {
        TimedBlockingQueue queue = new TimedBlockingQueue(200);
        Thread thread = null;
        boolean aborted = false;
        MobiBook handle = null;

        private ElementHandle listener = new ElementHandle() {
            int wordCount = 0;

            public void setRange(int start, int end) {
            }

            public void setProgress(int position) {
            }

            public boolean isAborted() {
                return aborted;
            }

            public void addWord(BookPosition position) {
                try {
                    // The first thread that delivers a word is recorded and set to minimum
                    // priority; hasNext later uses it to tell whether the search is still running.
                    // Progress is reported every 50 words.
                    if (thread == null) {
                        thread = Thread.currentThread();
                        thread.setPriority(Thread.MIN_PRIORITY);
                    }
                    queue.put(new IndexSupport.WordEntry(position.getEnd(), position.getAnchor()), 30000L);
                    ++wordCount;
                    if (wordCount % 50 == 0) {
                        IndexSupport.current().onProgress(false);
                    }
                } catch (IndexSupport.AbortedException e) {
                    // An abort from the indexer only sets aborted, which the search sees through
                    // isAborted. Any other failure also sets aborted and is rethrown unchecked.
                    IndexSupport.logError("Aborting Mobi word iteration thread.", e);
                    aborted = true;
                } catch (Throwable e) {
                    if (IndexSupport.current().isLoggable()) {
                        IndexSupport.logError("Error in Mobi word iteration thread.", e);
                    }
                    aborted = true;
                    throw new RuntimeException(e);
                }
            }

            public void finish(boolean found) {
                try {
                    // The null entry tells hasNext that the words are done. Failures here are
                    // logged only when logging is enabled.
                    queue.put(null, 30000L);
                    IndexSupport.reportStage(33, new String[]{String.valueOf(wordCount)});
                } catch (Exception e) {
                    if (IndexSupport.current().isLoggable()) {
                        IndexSupport.logError("Error in Mobi word iteration thread.", e);
                    }
                }
            }
        };

        public WordIterator(int startingAt) {
            try {
                // If the search cannot start, its exception is queued in place of words, so the
                // reading side fails instead of waiting.
                handle = getLayout().search(-925734284, listener, startingAt, -1, getBookItem(), getDrawingSource(), new StubFontFactory(), 250, 350);
            } catch (BookFormatException e) {
                IndexSupport.logError("Error starting Mobi word iterator.", e);
                try {
                    queue.put(e, 30000L);
                } catch (Exception exc) {
                    throw new RuntimeException(exc);
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Closes the search handle if the iterator is dropped without release.
            cancel();
            super.finalize();
        }

        void cancel() {
            if (handle != null) {
                handle.close();
                handle = null;
            }
        }

        public boolean hasNext() {
            if (aborted) {
                throw new RuntimeException("Unknown error in Mobi word iterator");
            } else {
                Object result;
                try {
                    // An Exception found at the head of the queue is thrown into the catch below,
                    // so it is handled the same way as a failed peek.
                    result = queue.peek(1000L);
                    if (result instanceof Exception) {
                        throw (Exception) result;
                    }
                } catch (Exception e) {
                    int howLongPatience = 0;
                    // Waits up to about 60 more peeks while the search is running, or has not yet
                    // delivered its first word, before giving up.
                    while ((thread == null ? handle != null : thread.isAlive()) && howLongPatience < 60) {
                        try {
                            return queue.peek(1000L) != null;
                        } catch (Exception f) {
                            howLongPatience++;
                        }
                    }
                    throw new RuntimeException("Unknown error in Mobi word iterator");
                }
                // A null at the head is the end marker put there by finish.
                return result != null;
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public Object next() {
            if (aborted) {
                throw new RuntimeException("Unknown error in Mobi word iterator");
            } else {
                try {
                    // Any failure while waiting for the next entry is rethrown unchecked.
                    return queue.take(30000L);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

}
