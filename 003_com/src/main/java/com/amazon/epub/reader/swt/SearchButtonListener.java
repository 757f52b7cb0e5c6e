package com.amazon.epub.reader.swt;

import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.search.SearchCallback;
import com.amazon.epub.reader.swt.dialog.DialogUtils;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.search.WordHits;

class SearchButtonListener implements SelectionListener {

    final Text searchText;
    final Button searchListButton;
    final Button backwardButton;
    final SearchDialog dialog;

    SearchButtonListener(SearchDialog dialog, Text searchText, Button searchListButton, Button backwardButton) {
        this.dialog = dialog;
        this.searchText = searchText;
        this.searchListButton = searchListButton;
        this.backwardButton = backwardButton;
    }

    public void widgetSelected(SelectionEvent e) {
        // Sets the shared FlipSettings value to "1" on every search, before any check.
        FlipSettings.value = "1";

        final String query = searchText.getText().trim();
        SearchMode searchMode = null;

        // Radio precedence: search list, then backward, otherwise forward.
        if (searchListButton.getSelection()) {
            searchMode = SearchMode.OPEN_SEARCH_LIST;
        } else if (backwardButton.getSelection()) {
            searchMode = SearchMode.PREV_SEARCH_LOC;
        } else { // Either forward was explicitly selected or nothing was
            // selected
            searchMode = SearchMode.NEXT_SEARCH_LOC;
        }

        // If the search index can open a search list itself and the search mode is to
        // open search list, let the index search and show the results.
        if (dialog.controller.getSearchIndex().canOpenSearchList()
                && searchMode == SearchMode.OPEN_SEARCH_LIST) {
            // On success the index shows the results itself and the dialog closes; on no match it
            // stays open with a "0 results" notice.
            boolean searchFound = dialog.controller.getSearchIndex().searchAndShow(query, new SearchCallback(dialog.controller, true));
            if (!searchFound) {
                //display message saying Expression not found
                Dialogs.showInfoMessage(dialog.controller.getShell(), SWTReader.getKprMessages().getString("expression_not_found"),
                                                                       (0 + " " + SWTReader.getKprMessages().getString("results")));
            } else {
                dialog.close();
            }
            return;
        }

        List<Integer> listOfHits = findMatches(query,searchMode);
        // findMatches has already told the user why, so this only stops.
        if (listOfHits== null || listOfHits.isEmpty()) {
            return;
        }

        WordHits wordHits = new WordHits(query,listOfHits);

        // Determine if we're opening the search list popup or going directly to
        // the next/previous search location
        if (searchListButton.getSelection()) {
            // The dialog closes before command 12 opens the list; for next and previous it stays
            // open so the search can be repeated.
            dialog.close();
            dialog.controller.dispatchCommand(12, DialogUtils.createSingletonMap(
                    "SearchText", wordHits));
        } else {

            // Determine if the previous or next search needs to happen
            final int command = backwardButton.getSelection() ? 14
                    : 13;

            dialog.controller.dispatchCommand(command, DialogUtils.createSingletonMap(
                                        "SearchText", wordHits));
        }
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        // This is called when the enter key is pressed
        widgetSelected(e);

    }

    /**
     * Finds the list of hits the search term, if no matches or found or if
     * another problem is encountered, a message is displayed and a null
     * list is returned.
     *
     * @param term
     *            the term to search for
     * @param searchmode
     *            the search mode
     * @return a list of Hits for the term if found, null otherwise
     */
    private List<Integer> findMatches(String term,SearchMode searchmode) {
        List<Integer> listOfHits = null;

        // An unfinished index stops the search with a "try later" notice.
        if (! dialog.controller.getSearchIndex().isIndexComplete()) {
            Dialogs.showInfoMessage(dialog.controller.getShell(), SWTReader.getKprMessages().getString("indexing_taking_place"),
                                                                  SWTReader.getKprMessages().getString("try_later"));
            return listOfHits;
        }

        // An empty or blank query, after trimming, gives an error and returns null.
        if (term == null || term.length() == 0) {
            Dialogs.showErrorMessage(dialog.controller.getShell(), SWTReader.getKprMessages().getString("zero_length_string"),
                                                                  SWTReader.getKprMessages().getString("zero_length"));
            return listOfHits;
        }

        listOfHits = dialog.controller.getSearchIndex().search(term,searchmode);

        //if no matches were found for the search
        if (listOfHits == null || listOfHits.isEmpty()) {
            // If no match display empty dialog to indicate nothing was found
            Dialogs.showInfoMessage(dialog.controller.getShell(), SWTReader.getKprMessages().getString("expression_not_found"),
                                                                   (0 + " " + SWTReader.getKprMessages().getString("results")));


        }
        return listOfHits;
    }

}
