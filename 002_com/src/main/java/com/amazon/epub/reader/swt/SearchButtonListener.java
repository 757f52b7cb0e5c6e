/*
 * Handles the search dialog's buttons: it reads the trimmed search text and picks a search mode
 * from which button is selected. If the open button is selected and the current book view supports
 * a search list, the text goes to startSearch with a SearchResultsUpdater. Otherwise findMatches
 * checks index readiness and empty input, then runs the view's search. Any returned positions are
 * wrapped in a Highlight and sent to the view as a numbered request.
 */
package com.amazon.epub.reader.swt;

import java.util.List;

import com.amazon.epub.reader.search.SearchResultsUpdater;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.search.Highlight;
import com.amazon.dalvilix.common.search.SearchMode;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

/**
 * This handles activation of all the buttons, keyboard and via mouse,
 * in a given search dialog.
 */
class SearchButtonListener implements SelectionListener {

    final Text searchText;

    final Button openButton;

    final Button prevButton;

    final SearchDialog owner;

    SearchButtonListener(final SearchDialog owner, final Text searchText, final Button openButton, final Button prevButton) {
        this.owner = owner;
        this.searchText = searchText;
        this.openButton = openButton;
        this.prevButton = prevButton;
    }

    public void widgetSelected(final SelectionEvent event) {
        // Set before any validation, so a blank or failed search still sets it.
        MetricsReporter.search = "1";

        final String expressionToFind = this.searchText.getText().trim();

        SearchMode searchDirection;
        // Open wins over previous; when neither is selected, the mode falls back to next.
        if (this.openButton.getSelection()) {
            searchDirection = SearchMode.OPEN_SEARCH_LIST;
        } else if (this.prevButton.getSelection()) {
            searchDirection = SearchMode.PREV_SEARCH_LOC;
        } else {
            searchDirection = SearchMode.NEXT_SEARCH_LOC;
        }

        // Find-all applies only when the open button is selected and the current view reports
        // supportsSearchList. Every other case goes through findMatches.
        final boolean shouldFindAll = this.owner.view.getCurrentBookView().supportsSearchList() && searchDirection == SearchMode.OPEN_SEARCH_LIST;
        if (shouldFindAll) {
            SearchResultsUpdater results = new SearchResultsUpdater(this.owner.view, true);
            // A false return is treated as zero results. The dialog stays open so the text can be
            // edited and tried again.
            if (this.owner.view.getCurrentBookView().startSearch(expressionToFind, results) == false) {
                final String resultZeroString = "0 " + SWTReader.getKprMessages().getString("results");
                Dialogs.showInfoMessage(this.owner.view.getShell(),
                        SWTReader.getKprMessages().getString("expression_not_found"), resultZeroString);
            } else {
                this.owner.close();
            }

        } else {
            final List<Integer> results = this.findMatches(expressionToFind, searchDirection);
            // findMatches has already shown the matching message for every null or empty case, so
            // this just stops and leaves the dialog open.
            if (results == null || results.isEmpty()) {
                return;
            } else {
                // only highlight if there were results
                final Highlight filter = new Highlight(expressionToFind, results);

                // Reached only when the view has no search list. The dialog closes before request
                // 12 is sent, while the previous and next requests below leave it open for
                // repeated stepping.
                if (this.openButton.getSelection()) {
                    this.owner.close();
                    this.owner.view.handleRequest(12,
                            SwtUtils.singletonMap("SearchText", filter));
                } else {
                    // Previous maps to 14 and next to 13.
                    final int cmd = this.prevButton.getSelection() ? 14 : 13;
                    this.owner.view.handleRequest(cmd, SwtUtils.singletonMap("SearchText", filter));
                }
            }
        }

    }

    public void widgetDefaultSelected(final SelectionEvent e) {
        // activation by keyboard:
        // should do the same thing as activation by mouse
        widgetSelected(e);
    }

    /**
     * Returns null when the index is not ready or the text is empty, and passes on whatever the
     * view's search returns. Each empty outcome shows its own message dialog.
     */
    private List<Integer> findMatches(final String expressionToFind, final SearchMode searchMode) {
        List<Integer> resultPageNumbers = null;

        final boolean indexReady = this.owner.view.getCurrentBookView().isSearchIndexReady();

        // Readiness is checked first, so an unready index shows the indexing message even for
        // empty input.
        if (indexReady == false) {

            Dialogs.showInfoMessage(this.owner.view.getShell(),
                    SWTReader.getKprMessages().getString("indexing_taking_place"),
                    SWTReader.getKprMessages().getString("try_later"));

        } else if ((expressionToFind == null) || (expressionToFind.length() == 0)) {

            Dialogs.showWarningMessage(this.owner.view.getShell(),
                    SWTReader.getKprMessages().getString("zero_length_string"),
                    SWTReader.getKprMessages().getString("zero_length"));

        } else {

            resultPageNumbers = this.owner.view.getCurrentBookView().search(expressionToFind, searchMode);
            if ((resultPageNumbers == null) || (resultPageNumbers.isEmpty())) {
                final String resultZeroString = "0 " + SWTReader.getKprMessages().getString("results");
                Dialogs.showInfoMessage(this.owner.view.getShell(),
                        SWTReader.getKprMessages().getString("expression_not_found"), resultZeroString);
            }
        }

        return resultPageNumbers;
    }
}
