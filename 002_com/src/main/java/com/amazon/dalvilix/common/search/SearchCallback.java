package com.amazon.dalvilix.common.search;

/**
 * This interface provides callbacks for the search events that can occur
 * within the book.
 */
public interface SearchCallback
{
    /**
     * Called when book has started its search
     *
     * @param session the search session
     */
    public void onSearchStarted(SearchSession session);

    /**
     * Called when the search list has been opened
     */
    public void onListOpened();
}
