/*
 * Receives progress from a search run and shows its hits in the reader's results view.
 * onMatchFound keeps the SearchController that reported hits, and onSearchComplete, run on the SWT
 * UI thread through syncExec, reads that controller's match list. While matches is empty, it
 * builds the full result and asks the ReaderController to show it. Once matches holds hits, later
 * calls either add only the hits past those already shown or, when the results view is gone, stop
 * the search.
 */
package com.amazon.epub.reader.search;

import com.amazon.epub.reader.swt.ReaderController;
import com.amazon.dalvilix.common.search.SearchController;
import com.amazon.dalvilix.common.search.SearchListener;
import com.amazon.dalvilix.common.search.WordHits;
import com.amazon.dalvilix.common.search.SearchMatch;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * @class SearchCallback
 */
public class SearchCallback implements SearchListener {
    private SearchController controller;
    private ReaderController reader;
    private Shell shell;

    /**
     * Holds the locations already passed to the view; its size marks where the next batch of hits
     * starts.
     */
    List<Integer> matches = null;
    /**
     * Handed to showSearchResults with every full result.
     */
    boolean createView = false;

    public SearchCallback(ReaderController reader, boolean createView) {
        this.shell = reader.getShell();
        this.controller = null;
        this.matches = new LinkedList<Integer>();
        this.reader = reader;
        this.createView = createView;
    }

    @Override
    public void onSearchComplete() {
        // With no shell, or a disposed one, there is no display to run the update on.
        if (shell == null || shell.isDisposed())
            return;
        shell.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                // Populate the matches list
                if (matches.size() == 0) {
                    // If onMatchFound never ran there is no controller, and an empty result with
                    // an empty word is shown.
                    if (controller == null) {
                        // No hit was reported, so an empty result list is shown.
                        reader.showSearchResults(new WordHits("", matches), createView);
                        return;
                    }
                    // Fetch the hits and create the results.
                    LinkedList<SearchMatch> list = controller.getSearch()
                                    .getMatches();
                    for (int i = 0; i < list.size(); i++) {
                        matches.add(list.get(i).getLocation());
                    }
                    // create the WordHits and then do the callback
                    WordHits results = new WordHits(controller.getSearch()
                                    .getQuery(), matches);
                    reader.showSearchResults(results, createView);
                }
                // The results view is already open so feed it the
                // results
                else {
                    SearchResultsView results = ReaderController
                                    .getSearchResultsView();
                    if (results == null || results.isDisposed() ||
                                    !results.isVisible()) {
                        // A closed, disposed or hidden results view ends the running search
                        // instead of receiving more hits.
                        controller.stop();
                    } else {
                        // Fetch the hits and create the results.
                        LinkedList<SearchMatch> list = controller.getSearch()
                                        .getMatches();
                        if (matches.size() == list.size()) {
                            // no new results
                            return;
                        }
                        // find the indices for the latest hits
                        int startIndex = matches.size();
                        // Only the tail is new: with 3 locations held and 5 matches listed,
                        // entries 3 and 4 are added, and subList(3, 5) holds just those two, which
                        // go under the existing result row.
                        for (int i = startIndex; i < list.size(); i++) {
                            matches.add(list.get(i).getLocation());
                        }
                        List<Integer> hits = matches.subList(startIndex,
                                        matches.size());
                        // append the new locations to the results view
                        ReaderController
                                        .getSearchResultsView().
                                        appendResults(new WordHits("", hits));
                    }
                }
            }
        });
    }

    @Override
    public void onMatchFound(SearchController controller) {
        this.controller = controller;
    }
}
