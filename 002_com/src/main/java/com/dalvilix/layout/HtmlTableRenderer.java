/*
 * Builds a PageEngine for HTML tables through a factory that returns an anonymous subclass. That
 * subclass's page filter stops layout once either an item count passes countLimit or free heap
 * falls below memoryLimit; the static useCountLimit flag, read from system properties, picks
 * which. The constructor registers a pass-through hyphenation engine in the shared registry, and
 * search clears that registry after adding a highlight. Navigation methods bracket pageBuilder
 * moves with Navigation.lock and unlock. Optional hooks let callers wrap the prelayout task and
 * observe each memory check.
 */
package com.dalvilix.layout;

import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.history.HistoryRecorder;
import com.dalvilix.hyphenation.engine.HyphenatedWord;
import com.dalvilix.hyphenation.engine.HyphenationEngine;
import com.dalvilix.hyphenation.engine.HyphenationEngineRegistry;
import com.dalvilix.engine.format.pdb.BookStore;

import java.io.IOException;

/**
 * PageEngine for HTML tables, limited either by free memory or by an item count.
 */
public class HtmlTableRenderer extends PageEngine {
    private HtmlTableRenderer(BookStore bookStore, FontFactory fontFactory, ImageFactory imageFactory, TextMetrics textMetrics,
                              SearchListener searchListener, HistoryRecorder historyRecorder) {
        super(bookStore, fontFactory, imageFactory, textMetrics, searchListener, historyRecorder);
        // Every instance adds its TagProvider at index 0 of the shared registry, and search later
        // clears the whole registry.
        HyphenationEngineRegistry.getInstance().addEngine(0, new TagProvider());
    }

    public static HtmlTableRenderer create(BookStore bookStore, FontFactory fontFactory, ImageFactory imageFactory, TextMetrics textMetrics,
                                            SearchListener searchListener, HistoryRecorder historyRecorder,
                                            HtmlTableRenderer.MemoryListener memoryListener,
                                            HtmlTableRenderer.RunnableWrapper runnableWrapper) {
        // The anonymous subclass captures memoryListener and runnableWrapper, which may be null,
        // so each hook checks for null before using them.
        return new HtmlTableRenderer(bookStore, fontFactory, imageFactory, textMetrics, searchListener, historyRecorder) {
            @Override
            protected Runnable getPrelayoutTask() {
                Runnable base = super.getPrelayoutTask();
                // With no wrapper, the base prelayout task is returned unchanged.
                return runnableWrapper == null ? base : runnableWrapper.wrap(base);
            }

            @Override
            protected PageEngine.IntFilter createPageFilter() {
                return new PageEngine.IntFilter() {
                    final Runtime runtime = Runtime.getRuntime();
                    // Records that one GC has already been tried in the current low-memory spell,
                    // so the next failing check reports the limit instead of collecting again.
                    private boolean gcRequested = false;

                    public boolean accepts(int itemCount) {
                        // In count mode with the default countLimit of 400000, 400000 items pass
                        // and 400001 reach the limit. Memory mode compares the runtime's current
                        // free heap against memoryLimit, which defaults to 2048 * 1024 = 2097152
                        // bytes.
                        boolean limitReached = useCountLimit
                                ? (itemCount > countLimit)
                                : (runtime.freeMemory() < memoryLimit);
                        if (limitReached) {
                            if (!useCountLimit && !gcRequested) {
                                // In memory mode, try one GC before reporting the limit.
                                System.gc();
                                gcRequested = true;
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException ignored) {
                                }
                                // The first low-memory hit runs a GC, pauses 100 ms and returns
                                // false without calling the listener. Only a second low reading in
                                // a row reports the limit.
                                return false;
                            }
                        } else {
                            // Resetting the flag once memory recovers gives any later shortage its
                            // own GC attempt.
                            gcRequested = false;
                        }

                        if (memoryListener != null) {
                            memoryListener.onMemoryCheck(limitReached, itemCount);
                        }
                        // The listener sees every reported result in count mode and every check
                        // except the deferred GC one in memory mode. A return of true means the
                        // limit is reached.
                        return limitReached;
                    }
                };
            }

            @Override
            protected PageEngine.CounterSource createOffsetSource() {
                return new PageEngine.CounterSource() {
                    public int getCount() {
                        // Always reports the largest int value, so this source sets no offset
                        // bound of its own.
                        return Integer.MAX_VALUE;
                    }
                };
            }
        };
    }

    public int getBookStart() {
        return bookStart;
    }

    public SearchHit search(WordSearcher wordSearcher, int searchType, TextMetrics textMetrics, BookItem bookItem, int highlightColor, int pageWidth, int pageHeight) {
        Log.check(8, highlightColor < 0, "highlightColor must be >= 0");
        byte[] transcodedBookContent;
        try {
            transcodedBookContent = transcodeManager.getBytes();
        } catch (IOException e) {
            // If reading fails, the content stays null and is passed on to addHighlight as null.
            transcodedBookContent = null;
        }

        String text;
        try {
            text = wordSearcher.wordSearch.getWords(searchType, textMetrics, bookItem, pageWidth, pageHeight);
            wordSearcher.wordSearch.closeBook();
        } catch (BookFormatException e) {
            return null;
        }

        // An empty word result returns null before any highlight is added or any state is cleared.
        if (text.length() <= 0) {
            return null;
        }

        SearchHit topLevel = bookmarks.addHighlight(pageWidth, pageHeight, RenderSettings.getWidth(), RenderSettings.getHeight(),
                "", transcodedBookContent, highlightColor);
        // After a hit, cached page annotations are dropped and the hyphenation registry is
        // emptied, including the TagProvider added in the constructor.
        pageAnnotations = null;
        HyphenationEngineRegistry.getInstance().clear();
        return topLevel;
    }

    /**
     * Move the renderer to the given location.
     */
    public void goToLocation(int bookPosition) {
        Log.check(8, bookPosition < 0, "user Location can't be < 0");

        // The move runs under the navigation lock so it doesn't interleave with other locked
        // navigation.
        Navigation.lock();
        pageBuilder.moveTo(bookPosition, true, true);
        Navigation.unlock();
    }

    public int getPageCount() {
        return currentPage.getPageCount();
    }

    /**
     * Get the font size currently used by this instance.
     */
    public int getFontSize() {
        return bookData.metrics.fontSize;
    }

    @Override
    public boolean openBookWithRestore(BookItem bookItem, boolean restoreState) throws BookFormatException {
        boolean restored = restoreState;
        openBook(bookItem);
        Navigation.lock();
        if (restoreState) {
            // The restore result replaces restoreState, and the lock is released only when the
            // final value is true.
            restored = pageBuilder.restoreState();
        }
        if (restored) {
            Navigation.unlock();
        }
        return restored;
    }

    /**
     * Go to previous location in cache.
     */
    public boolean goBack(boolean moveBookmarkToCurrentPosition) {
        boolean moved;
        Navigation.lock();
        int historySize = pageBuilder.getHistorySize();
        if (historySize > 0) {
            moved = true;
            // The history size is passed as the move target. With an empty history the builder is
            // cleared instead and false is returned.
            pageBuilder.moveTo(historySize, false, true);
        } else {
            moved = false;
            pageBuilder.clear(moveBookmarkToCurrentPosition);
        }
        Navigation.unlock();
        return moved;
    }

    /**
     * Close the book with the given status.
     */
    @Override
    public void closeBook(boolean manualClose) {
        super.closeBook(manualClose);
    }

    /**
     * Wraps the runnable returned by getPrelayoutTask.
     */
    public interface RunnableWrapper {
        Runnable wrap(Runnable runnable);
    }

    /**
     * Listener notified with the result of each memory check.
     */
    public interface MemoryListener {
        void onMemoryCheck(boolean limitReached, int itemCount);
    }

    /**
     * Memory limit used when count limit isn't active.
     */
    public static long memoryLimit = Long.getLong("html.table.limit", 2048L * 1024L);

    /**
     * If count limit is active, else will use the memory limit.
     */
    public static boolean useCountLimit = Boolean.getBoolean("mobi.html.table.size.limit");
    /**
     * Read from system properties when the class loads. It defaults to 400000 items and is
     * consulted only when useCountLimit is true.
     */
    public static int countLimit = Integer.getInteger("mobi.html.table.size.limit.value", 400000);

    /**
     * Whether to save the table status.
     */
    public static boolean saveTableStatus = Boolean.getBoolean("mobi.html.save.table.status");

    /**
     * Claims language id 0 and hands each word back wrapped as given, computing no break points
     * itself.
     */
    private class TagProvider implements HyphenationEngine {
        @Override
        public int[] getLanguageIds() {
            return new int[]{0};
        }

        @Override
        public String getHyphenationMarker() {
            return "";
        }

        @Override
        public HyphenatedWord hyphenate(String word) {
            return new HyphenatedWord(word);
        }
    }
}
