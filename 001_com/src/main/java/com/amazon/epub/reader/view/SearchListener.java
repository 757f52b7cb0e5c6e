/*
 * Runs a search when Search is pressed. It trims the text and looks it up in the preview pane's
 * page index. It then wraps the text and matches in a SearchMatch and sends it to the pane under
 * the key SearchText, as request 12 for a list, 14 for backward or 13 otherwise.
 */
package com.amazon.epub.reader.view;

import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.search.SearchMatch;
import com.amazon.epub.reader.toolbar.UiUtils;

class SearchListener implements SelectionListener {
  
   final Text searchField;
   final Button bSearchList;
   final Button bBackward;
   final SearchDialog dialog;
  
  SearchListener(SearchDialog dialog, Text searchField, Button bSearchList, Button bBackward) {
    this.dialog = dialog;
    this.searchField = searchField;
    this.bSearchList = bSearchList;
    this.bBackward = bBackward;
  }
  
  public void widgetSelected(SelectionEvent event) {
    // Trimming means text made only of spaces is reported as zero length.
    String searchText = this.searchField.getText().trim();
    List<Integer> searchResult = findMatches(searchText);
    // Returns silently here because findMatches has already told the user why nothing was found.
    if (searchResult == null || searchResult.isEmpty()) {
      return;
    } 
    
    SearchMatch searchMatch = new SearchMatch(searchText, searchResult);
    boolean isSearchList = this.bSearchList.getSelection();
    
    // Only a list search closes the dialog; forward and backward leave it open so the same search
    // can be repeated.
    if (isSearchList) {
      this.dialog.close();
      this.dialog.preview.handleRequest(12, UiUtils.singletonMap("SearchText", searchMatch));
    } else {
      int iSearchOption;
      boolean isBackward = this.bBackward.getSelection();
      
      if (isBackward) {
        iSearchOption = 14;
      } else {
        iSearchOption = 13;
      } 
      this.dialog.preview.handleRequest(iSearchOption, UiUtils.singletonMap("SearchText", searchMatch));
    } 
  }
  
  /**
   * A default selection such as Enter acts like pressing Search.
   */
  public void widgetDefaultSelected(SelectionEvent event) {
    widgetSelected(event);
  }
  
  /**
   * Returns null after showing a message when the index is not ready or the text is empty.
   * Otherwise it returns the index's search result, first telling the user when that result is
   * null or empty.
   */
  private List<Integer> findMatches(String text) {
    List<Integer> list = null;
    if (!this.dialog.preview.getPageIndex().isReady()) {
      Dialogs.showInfoMessage(this.dialog.preview.getShell(), "Indexing is taking place, try after sometime", "Try Later");
    } else if (text != null && text.length() != 0) {
      list = this.dialog.preview.getPageIndex().search(text);
      if (list == null || list.isEmpty())
        Dialogs.showInfoMessage(this.dialog.preview.getShell(), "No occurrence of the expression was found", "0 Results");
    } else {
      Dialogs.showErrorMessage(this.dialog.preview.getShell(), "Entered string is of zero length", "Zero Length");
    } 
    return list;
  }

}
