/*
 * Carries a query and a position, and asks the current book for the positions where the query
 * appears.
 */
package com.amazon.epub.reader.search;

import com.amazon.epub.reader.swt.ReaderController;

import java.util.List;
import java.util.logging.Logger;

/**
 * @class SearchRequest
 */
public class SearchRequest {
    @SuppressWarnings("unused")
    private final int limit = 60;
    @SuppressWarnings("unused") private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * SearchResultsView fills this with the position stored on the result row the user picked.
     */
    private int pageIndex;
    private String query;

    public SearchRequest(int pageIndex, String query) {
        this.pageIndex = pageIndex;
        this.query = query;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /* Asks the current book for the locations that match the query */
    public List<Integer> find(ReaderController reader) {
        return reader.getReader().findWordPositions(query, pageIndex);
    }
}
