package com.amazon.epub.reader.history;

import java.util.LinkedList;
import java.util.List;

/**
 * holds Restorable for ReaderView, Restorable is not added if it is same as current entry
 * and number of entries cannot be more than limit
 */

public class BackStack {

    final int limit;
    final List<Restorable> entries;

    public BackStack() {
        this(20);
    }

    public BackStack(int limit) {
        this.limit = limit;
        entries = new LinkedList<Restorable>();
    }

    /**
     * pop an entry from the history
     * @return next restorable entry in the history
     */
    public Restorable pop(){
        // An empty stack yields null rather than throwing, so callers must check for it.
        if(entries.isEmpty()) {
            return null;
        }

        return entries.remove(entries.size() -1);
    }

    /**
     * Push an entry onto the history.
     * @param restorable state to be saved
     * @return true if the operation succeeded, false if the state is same as the top of the history
     */
    public boolean push(Restorable restorable) {

        if (entries.isEmpty()) {
            entries.add(restorable);
            return true;
        }

        // Only the top entry is compared, using Restorable.equals, so a repeat deeper in the stack
        // is still added.
        if (entries.get(entries.size() -1).equals(restorable)) {
            return false; // ignore duplicate entries in the stack 
        }

        // For a limit of 1 or more, the oldest entry (index 0) is dropped before adding, so size
        // never passes the limit. With the default 20, the 21st push evicts the first.
        if (entries.size() == limit) {
            entries.remove(0);
        }

        entries.add(restorable);

        return true;
    }

    /**
     * @return true if the backstrack has entries that can be popped off
     */
    public boolean hasEntries() {
        return !entries.isEmpty();    
    }
}
