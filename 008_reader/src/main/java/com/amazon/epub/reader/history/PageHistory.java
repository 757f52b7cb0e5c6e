/*
 * A bounded back-stack of history entries. push adds to the end, and pop removes from the end and
 * returns null when the history is empty.
 */
package com.amazon.epub.reader.history;

import java.util.LinkedList;
import java.util.List;

public class PageHistory {
    final int capacity;
    final List<HistorySource> entries;

    public PageHistory() {
        this(20);
    }

    public PageHistory(final int capacity) {
        this.capacity = capacity;
        entries = new LinkedList<HistorySource>();
    }

    public HistorySource pop() {
        HistorySource entry = null;
        if (!entries.isEmpty()) {
            entry = entries.remove(entries.size() - 1);
        }
        return entry;
    }

    public boolean push(final HistorySource entry) {
        boolean added = false;
        if (entries.isEmpty()) {
            entries.add(entry);
            added = true;
        } else if (!entries.get(entries.size() - 1).equals(entry)) {
            if (entries.size() == capacity) {
                // When the history is full the oldest entry is dropped, so with a capacity of 20
                // the 21st distinct push evicts the first.
                entries.remove(0);
            }
            entries.add(entry);
            added = true;
        }
        return added;
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }
}
