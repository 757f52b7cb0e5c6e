/*
 * Callbacks given to a search; in list mode TextSearch calls onSearchComplete after each match.
 */
package com.amazon.dalvilix.common.search;

public interface SearchListener  {

    public void onMatchFound(SearchController controller);

    public void onSearchComplete();
}
