package com.amazon.epub.reader.search;

import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.amazon.dalvilix.common.search.Highlight;
import com.amazon.dalvilix.common.search.PageSearch;
import com.amazon.dalvilix.common.search.SearchCallback;
import com.amazon.dalvilix.common.search.SearchSession;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Receives asynchronous search updates and moves new matches into the results view on the UI
 * thread.
 */
public class SearchResultsUpdater implements SearchCallback {

    private ReaderViewComposite v;
    private Shell s;
    List<Integer> indexes = null;
    private SearchSession ses;
    boolean forceShow = false;

    public SearchResultsUpdater(ReaderViewComposite view, boolean show) {
        s = view.getShell();
        ses = null;
        indexes = new LinkedList<Integer>();
        v = view;
        forceShow = show;
    }

    /**
     * Runs on the UI thread and blocks until done; nothing is done once the shell is gone.
     */
    @Override
    public void onListOpened() {
        if (s == null || s.isDisposed()) {
            return;
        }
        s.getDisplay().syncExec(new Runnable() {

            @Override
            public void run() {
                // The first callback shows the whole result set; later callbacks only append the
                // matches not yet seen.
                if (indexes.size() == 0) {
                    // ses is set by onSearchStarted, which has to run before this callback.
                    LinkedList<PageSearch.SearchResult> tmp = ses.getSearch().getMatches();
                    for (int i = 0; i < tmp.size(); i++) {
                        indexes.add(Integer.valueOf(tmp.get(i).getLocation()));
                    }
                    Highlight highlight = new Highlight(ses.getSearch().getQuery(), indexes);
                    v.showSearchResults(highlight, forceShow);
                    return;
                }

                // Further results are only added while the results view is shown.
                SearchResultsView view = ReaderViewComposite.getSearchResultsView();
                // The search is stopped once the view is closed or hidden, so no further updates
                // arrive.
                if (view == null || view.isDisposed() || !view.isVisible()) {
                    // Window not active. Abort.
                    ses.stopAsync();
                    return;
                }

                LinkedList<PageSearch.SearchResult> tmp = ses.getSearch().getMatches();
                // No new matches since the last callback.
                if (indexes.size() == tmp.size()) {
                    return; // More data has not been colleted
                }

                int start = indexes.size();
                for (int i = start; i < tmp.size(); i++) {
                    indexes.add(Integer.valueOf(tmp.get(i).getLocation()));
                }
                // Only the newly added tail is passed on; the empty query keeps the root text
                // unchanged.
                List<Integer> newIndexes = indexes.subList(start, indexes.size());
                SearchResultsView view2 = ReaderViewComposite.getSearchResultsView();
                view2.addResults(new Highlight("", newIndexes));
            }
        });

    }

    public void onSearchStarted(SearchSession source) {
        this.ses = source;
    }
}
