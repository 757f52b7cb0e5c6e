package com.amazon.dalvilix.common.search;

import com.amazon.dalvilix.common.reader.ReaderView;

/**
 * The search session that performs the searches
 */
public final class SearchSession
{
    /**
     * The thread which will asynchronously perform the search.
     */
    private SearchThread worker;

    /**
     * The search that the thread is following.
     */
    PageSearch search;

    /**
     * The reader that is being searched.
     */
    private ReaderView reader;

    /**
     * A single-use Runnable that is used internally by
     * stopAsync() to do the actual work on another thread.
     */
    private volatile Runnable cleanupTask;

    /**
     * Starts the search session
     *
     * @param reader the reader that is being searched
     * @param query the query for the search
     * @param mode specifies the direction of the search
     * @param start the start location of the session
     * @param end the end location of the session
     * @param callback the callback for this session
     * @return true if at least one match was found, false otherwise
     */
    public synchronized boolean start(ReaderView reader, String query, SearchMode mode,
            int start, int end, SearchCallback callback)
    {
        // Stop any previous search.
        stopSearch();
        // stopSearch above must finish first so only one worker thread uses the shared static
        // search state at a time.
        this.reader = reader;
        search = new PageSearch(reader, query, mode, start, end, callback);
        worker = new SearchThread(search);
        worker.start();
        // Wait until the first match appears or the reader reports that
        // waiting should stop.
        while (search.getMatches().size() < 1 && !this.reader.isSearchFinished()
                && worker.isAlive()) {
        }
        boolean found = false;
        if (search.getMatches().size() >= 1) {
            found = true;
        }
        // Build the Runnable for cleaning up the worker.
        final SearchThread current = worker;
        cleanupTask = new Runnable()
        {
            public void run()
            {
                synchronized (SearchSession.this) {
                    if (worker == current) {
                        stopSearch();
                    }
                }
            }
        };
        return found;
    }

    /**
     * Cancels the running search on a separate thread so that the caller
     * is not blocked.
     */
    public void stopAsync()
    {
        if (cleanupTask == null) {
            return;
        }
        // Run the cleanup task on another thread, because we don't want
        // to block the main thread.
        new Thread(cleanupTask).start();
    }

    /**
     * Cancels the running search and waits for the worker thread to
     * finish.
     */
    private synchronized void stopSearch()
    {
        if (worker == null) {
            return;
        }
        // Cancel before join so the worker leaves its loop; without it join waits until the whole
        // search ends.
        worker.cancel();
        // Wait for the worker thread to terminate.
        try {
            worker.join();
        }
        catch (InterruptedException exp) {
            // Interrupted while waiting; carry on with the cleanup.
        }
        // Clearing both makes a repeated stopSearch or stopAsync a no-op.
        worker = null;
        cleanupTask = null;
    }

    /**
     * Gets the page search instance
     *
     * @return the page search instance
     */
    public PageSearch getSearch()
    {
        return search;
    }

    /** A simple Thread for doing our background work. */
    private final static class SearchThread extends Thread
    {
        /**
         * The search we're working on.
         */
        private PageSearch search;

        /**
         * Construct this worker with the given search session.
         *
         * @param search the PageSearch to do the work for.
         */
        SearchThread(PageSearch search)
        {
            // Named so the worker can be picked out in thread dumps.
            super("Book Search Thread");
            this.search = search;
        }

        /**
         * Cancels the search this worker is running.
         */
        void cancel()
        {
            search.cancel();
        }

        /** Runs the search. */
        @Override
        public void run()
        {
            search.runSearch();
        }
    }
}
