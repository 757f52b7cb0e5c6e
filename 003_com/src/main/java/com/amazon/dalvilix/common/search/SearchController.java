/*
 * Runs one TextSearch at a time on its own thread. start cancels and joins any earlier search,
 * launches the new one, and busy-waits until a match exists, the reader reports the search
 * finished, or the thread dies; it then returns whether any match was found. The search can keep
 * running after start returns. stop joins that thread later, from a fresh thread, through a
 * cleanup task; the task locks the controller just as start does.
 */
package com.amazon.dalvilix.common.search;

import com.amazon.dalvilix.common.reader.Reader;

public final class SearchController {
    TextSearch search;
    private Reader reader;
    private SearchThread thread;
    private volatile Runnable cleanupTask;

    public synchronized boolean start(Reader reader, String query, SearchMode mode, int seek, int seekEnd, SearchListener listener) {
        // Cancels and joins any running search first, so two searches never move the reader's
        // cursor at once.
        joinThread();
        this.reader = reader;

        this.search = new TextSearch(this.reader, query, mode, seek, seekEnd, listener);
        this.thread = new SearchThread(this.search);
        this.thread.start();

            // Busy-waits until a match exists, the reader reports the search finished or the search
            // thread ends.
            while (this.search.getMatches().size() < 1 && !this.reader.isSearchFinished()
                    && this.thread.isAlive()) {
            }

        final boolean found;

        found = this.search.getMatches().size() >= 1 ;

        // The cleanup task captures this thread and joins only if it is still current, so a late
        // stop cannot cancel a search started after it.
        final SearchThread started = this.thread;
        cleanupTask = new Runnable() {
            @Override
            public void run() {
                synchronized (SearchController.this) {
                    if (thread == started) {
                        joinThread();
                    }
                }
            }
        };

        return found;

    }


    /**
     * Returns without blocking: the join happens on a new thread. If no search is pending, nothing
     * is done.
     */
    public void stop(){
        if(null == cleanupTask) {
            return;
        }
        Thread cleanupThread = new Thread(cleanupTask);
        cleanupThread.start();
    }
    
    

    /**
     * Interruption of the join is ignored. Clearing thread and cleanupTask makes a second call, or
     * a later stop, a no-op.
     */
    private void joinThread() {
        if(null == thread) {
            return;
        }

        thread.cancel();
        try {
            thread.join();
        } catch (InterruptedException e) {
        }

        this.thread = null;
        this.cleanupTask = null;
    }

    public TextSearch getSearch() {
        return search;
    }
    

    private static final class SearchThread extends Thread {
        private TextSearch search;

        SearchThread(TextSearch search) {
            super("Book Search Thread");
            this.search = search;
        }

        /**
         * Sets the search's cancelled flag and resets the shared static search state.
         */
        void cancel() {
            search.cancel();
        }

        @Override
		public void run() {
            this.search.search();
        }
    }
}
