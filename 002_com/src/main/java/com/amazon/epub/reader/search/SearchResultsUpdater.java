/*
 * Receives callbacks for an asynchronous search and pushes its matches to a reader view on the UI
 * thread. onSearchStarted must store the session before onListOpened runs. The first onListOpened
 * that finds matches hands them all to the reader as a new result set. Later calls append only the
 * matches beyond those already recorded in indexes to the results view, and stop the session once
 * that view is hidden or gone.
 */
package com.amazon.epub.reader.search;

import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.amazon.dalvilix.common.search.Highlight;
import com.amazon.dalvilix.common.search.PageSearch;
import com.amazon.dalvilix.common.search.SearchCallback;
import com.amazon.dalvilix.common.search.SearchSession;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class SearchResultsUpdater implements SearchCallback {

    private ReaderViewComposite readerView;
    private Shell shell;
    /**
     * Match positions already handed on; its size is the number of session matches consumed so
     * far.
     */
    List<Integer> indexes = null;
    private SearchSession session;
    /**
     * Passed through to showSearchResults with the first result set.
     */
    boolean recordPosition = false;

    public SearchResultsUpdater(ReaderViewComposite view, boolean recordPosition) {
        shell = view.getShell();
        session = null;
        indexes = new LinkedList<Integer>();
        readerView = view;
        this.recordPosition = recordPosition;
    }

    @Override
    public void onListOpened() {
        // A missing or disposed shell drops the callback entirely.
        if (shell == null || shell.isDisposed()) {
            return;
        }
        // syncExec blocks the search's calling thread until the UI work below is done.
        shell.getDisplay().syncExec(new Runnable() {

            @Override
            public void run() {
                // If the first call finds no matches, indexes stays empty and the next call is
                // again treated as the first.
                if (indexes.size() == 0) {
                    // session is set by onSearchStarted, which has to run before this callback.
                    LinkedList<PageSearch.SearchResult> matches = session.getSearch().getMatches();
                    for (int i = 0; i < matches.size(); i++) {
                        indexes.add(Integer.valueOf(matches.get(i).getLocation()));
                    }
                    Highlight highlight = new Highlight(session.getSearch().getQuery(), indexes);
                    readerView.showSearchResults(highlight, recordPosition);
                    return;
                }

                // Further results are only added while the results view is shown.
                SearchResultsView view = ReaderViewComposite.getSearchResultsView();
                if (view == null || view.isDisposed() || !view.isVisible()) {
                    // Window not active. Abort.
                    session.stopAsync();
                    return;
                }

                LinkedList<PageSearch.SearchResult> matches = session.getSearch().getMatches();
                if (indexes.size() == matches.size()) {
                    return; // More data has not been colleted
                }

                // With 5 positions recorded and 8 matches, matches 5 to 7 are appended and only
                // those three go to the view.
                int start = indexes.size();
                for (int i = start; i < matches.size(); i++) {
                    indexes.add(Integer.valueOf(matches.get(i).getLocation()));
                }
                // A view over the newly appended range of indexes, not a separate list.
                List<Integer> newIndexes = indexes.subList(start, indexes.size());
                ReaderViewComposite.getSearchResultsView().addResults(new Highlight("", newIndexes));
            }
        });

    }

    public void onSearchStarted(SearchSession source) {
        this.session = source;
    }
}
