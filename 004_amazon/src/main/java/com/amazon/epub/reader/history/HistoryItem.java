/*
 * History entry that can report the position it belongs to.
 */
package com.amazon.epub.reader.history;

public interface HistoryItem {

    public HistoryPosition getPosition();

}
