package com.amazon.epub.reader.history;

/**
 * Lets an object hold and report the HistorySource currently set on it.
 */
public interface HistoryTarget {
    HistorySource getSource();

    void setSource(HistorySource source);
}
