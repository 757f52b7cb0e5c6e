package com.amazon.dalvilix.common.search;

/**
 * Chooses where a search starts and whether it stops at the first match.
 */
public enum SearchMode {

    /**
     * Lists all matches, searching from the beginning of the book.
     */
    OPEN_SEARCH_LIST,

    /**
     * Searches forward for the next match after the previous one.
     */
    NEXT_SEARCH_LOC,

    /**
     * Searches backward for the match before the previous one.
     */
    PREV_SEARCH_LOC
}
