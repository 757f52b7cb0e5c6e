package com.amazon.dalvilix.common.search;

/**
 * Selects how PageSearch positions the cursor and whether it stops at the first match.
 */
public enum SearchMode
{
    /** Notes that we're opening the search results list again. */
    OPEN_SEARCH_LIST,
    /** Notes that we're searching forward for the next match. */
    NEXT_SEARCH_LOC,
    /** Notes that we're searching backwards for the previous match. */
    PREV_SEARCH_LOC
}
