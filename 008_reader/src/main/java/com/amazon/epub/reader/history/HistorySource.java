package com.amazon.epub.reader.history;

/**
 * Exposes the HistoryTarget that a page history entry belongs to.
 */
public interface HistorySource {
    HistoryTarget getTarget();
}
