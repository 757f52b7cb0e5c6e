package com.amazon.ebook.booklet.index;

/**
 * Listener whose progress callbacks throw AbortedException once abort() has been called.
 */
public class AbortableListener implements Indexer.ProgressListener {
    
    private boolean aborted = false;

    public void abort() {
        this.aborted = true;
    }

    public void onStart() {
    }

    /**
     * Abort takes effect only at the next progress callback, not at once.
     */
    public void throwIfAborted() throws Indexer.AbortedException {
        if (this.aborted) {
            throw new Indexer.AbortedException("abort indexing");
        }
    }

    public void onProgress(boolean offTimer) throws Indexer.AbortedException {
        throwIfAborted();
    }

    public boolean isLoggable() {
        return true;
    }

    public boolean isRenameOnFailure() {
        return false;
    }

}
