/*
 * Progress listener whose abort() sets a flag that is never cleared; from then on every onProgress
 * or throwIfAborted call throws AbortedException, so a long indexing loop stops at its next
 * progress check.
 */
package com.amazon.ebook.booklet.index;

public class AbortableListener implements IndexSupport.ProgressListener {
    
    private boolean aborted = false;

    public void abort() {
        this.aborted = true;
    }

    public void onStart() {
    }

    public void throwIfAborted() throws IndexSupport.AbortedException {
        if (this.aborted) {
            throw new IndexSupport.AbortedException("abort indexing");
        }
    }

    public void onProgress(boolean offTimer) throws IndexSupport.AbortedException {
        throwIfAborted();
    }

    public boolean isLoggable() {
        return true;
    }

    public boolean isRenameOnFailure() {
        return false;
    }

}
