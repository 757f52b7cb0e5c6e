/*
 * Keeps a last-in, first-out history of items capped at capacity, 20 by default. push drops a new
 * item equal to the most recent one and evicts the oldest when full, and pop returns null once the
 * history is empty.
 */
package com.amazon.epub.reader.history;

import java.util.LinkedList;
import java.util.List;

public class BoundedHistory {

    final int capacity;
    final List<HistoryItem> items;

    public BoundedHistory() {
        this(20);
    }

    public BoundedHistory(int capacity) {
        this.capacity = capacity;
        items = new LinkedList<HistoryItem>();
    }

    public HistoryItem pop() {
        if (items.isEmpty()) {
            return null;
        }
        return items.remove(items.size() - 1);
    }

    public boolean push(HistoryItem item) {
        if (items.isEmpty()) {
            items.add(item);
            return true;
        } else {
            HistoryItem previousItem = items.get(items.size() - 1);
            if (previousItem.equals(item)) {
                return false;
            }

            // With capacity 20, the 21st distinct push removes the oldest item at index 0 before
            // adding the new one.
            if (items.size() == capacity) {
                items.remove(0);
            }

            // Store the item
            items.add(item);
        }
        return true;
    }

    public boolean hasEntries() {
        return !items.isEmpty();
    }

}
