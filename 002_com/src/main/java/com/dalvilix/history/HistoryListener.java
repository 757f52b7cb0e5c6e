/*
 * Callback that History runs, with no arguments, after each record() or clear().
 */
package com.dalvilix.history;

public interface HistoryListener {
    void onChanged();
}
