package com.dalvilix.history;

/**
 * Records states into a history.
 */
public interface HistoryRecorder {
    /** Adds the current state to the history. **/
    void record();
}
