/*
 * Monitor handed to the search indexing library. Indexing is never paused, and once abort is
 * called every checkAbort or checkAbortOnStop call throws AbortException.
 */
package com.amazon.epub.reader.search;

import com.amazon.search.index.SearchSupport;

public class IndexingMonitor implements SearchSupport.Monitor {

    private boolean aborted = false;

    public void abort() {
        aborted = true;
    }
    
    public boolean supportsPause() {
         return true;
    }

    public boolean isPaused() {
         return false;
    }

    /**
     * The flag is never reset, so a monitor cannot be reused after abort.
     */
    public void checkAbort() throws SearchSupport.AbortException {
         if (aborted) {
              throw new SearchSupport.AbortException("abort indexing");
         }
    }

    public void checkAbortOnStop(boolean arg0) throws SearchSupport.AbortException {
         checkAbort();
    }

    public void onStart() {
         //Not used.
    }

}
