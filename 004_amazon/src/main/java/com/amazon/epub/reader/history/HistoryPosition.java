/*
 * Position holding the current history item, which can be read and replaced.
 */
package com.amazon.epub.reader.history;

public interface HistoryPosition {
    public HistoryItem getCurrent();

    public void setCurrent(HistoryItem current);
}
