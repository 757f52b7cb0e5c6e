/*
 * Runs a text search through the controller's touch handler and lists the hits in a two-column
 * tree. The tree has one root row holding the term and one child per hit, showing the hit's scaled
 * position and a surrounding snippet. Activating a child row sends request 20 with that hit to the
 * controller. The last term doubles as history: getSource wraps it in a SearchViewState and
 * setSource reruns the search from it.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.history.BaseHistorySource;
import com.amazon.epub.reader.history.HistorySource;
import com.amazon.epub.reader.history.HistoryTarget;
import com.amazon.epub.reader.search.WordLocation;
import com.amazon.epub.reader.util.UiUtils;
import com.dalvilix.layout.BookFormatException;
import com.ebook.engine.core.model.BookMetadata;
import com.ebook.engine.core.model.SnippetBuilder;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class SearchResultsPanel extends ResizableComposite implements HistoryTarget {

    /**
     * Replaced on every search; the previous tree is disposed first.
     */
    Tree resultTree;
    /**
     * Null before any search and after clearSearchTerm, in which case getSource offers no history
     * entry.
     */
    String searchTerm;
    final ReaderPanel bookController;
    
    public SearchResultsPanel(Composite parent, ReaderPanel controller) {
        super(parent, SWT.NONE);
        this.bookController = controller;
    }


    /**
     * @param text  The phrase to be searched in the book we are currently parsing.
     */
    public void search(String text) {
        List<WordLocation> results = bookController.getTouchHandler().search(text);
        // An empty result only shows a message; the tree is still rebuilt, holding just the term
        // row.
        if (results.isEmpty()) {
            bookController.controller.showMessage("No occurence of the " + text + " found", "0 Results");
        }
        
        if (resultTree != null) {
            resultTree.dispose();
        }
        searchTerm = text;

        resultTree = new Tree (this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        resultTree.setBounds(0, 0, getWidth(), getHeight());

        TreeColumn column = new TreeColumn(resultTree, SWT.LEFT);
        column.setText("Search term location");
        column.setWidth(150);
        
        column = new TreeColumn(resultTree, SWT.LEFT);
        column.setText("Snippet");
        // The snippet column takes the rest of the panel width after the fixed 150-pixel location
        // column.
        column.setWidth(getWidth() - 150);
        
        resultTree.setHeaderVisible(true);
        populateResults(text, results);
    }

    /**
     * @param term The word searched in the book
     * @param results List of the WordLocation which contains the term.
     */
    private void populateResults(String term, List<WordLocation> results) {

        TreeItem  searchTermEntry = new TreeItem(resultTree, SWT.NONE);
        searchTermEntry.setText(0, term);
        
        // The engine is closed in finally, so it is released even when the loop ends early with an
        // exception.
        SnippetBuilder builder = null;
        try {
            builder = new SnippetBuilder(bookController.getBook());
            for (WordLocation wl : results) {
                String snippet = "";
                try {
                    // Window of 30 positions on each side of the hit, clamped to 0 and to the
                    // book's end position. Example: a hit at 10..15 in a book ending at 1000 gives
                    // 0..45.
                    int start = wl.start - 30 < 0 ? 0 : wl.start - 30;
                    int end = bookController.getCurrentView().metadata().getEndPosition();
                    end = wl.end + 30 > end ? end : wl.end + 30;
                    snippet = builder.engine.extractSnippet(-925734284, new ReaderPanel.BookListener(), bookController.getCurrentView().metadata(), start, end);
                    System.out.println("snippet at pos[" + wl.start + "]: " + snippet);
                } catch (BookFormatException e) {
                    // A failed snippet leaves the text empty, but the row is still added.
                    logger.log(Level.WARNING, "Unable to retrive snippet ", e);
                }

                TreeItem termItem = new TreeItem(searchTermEntry, SWT.NONE);
                termItem.setText(0, String.valueOf(UiUtils.scaleDown(wl.start)));
                termItem.setText(1, snippet);
                // The hit is stored on the row so the activation handler can read it back.
                termItem.setData("LocationInBook", wl);
            }
        }
        finally {
           if (builder != null) {
              builder.engine.close();
           }
        }
        searchTermEntry.setExpanded(true);
        
        resultTree.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
            }
            
            // Fires on default selection, such as a double-click or Enter on a row; a plain
            // selection does nothing.
            public void widgetDefaultSelected(SelectionEvent e) {
                if (!(e.item instanceof TreeItem)) {
                    return;
                }
                
                WordLocation wl = (WordLocation)((TreeItem)e.item).getData("LocationInBook");

                bookController.handleRequest(20, UiUtils.singletonMap(
                   "WordLocationKey", wl));
                
            }
        });
    }


    public HistorySource getSource() {
        if (searchTerm == null) {
            return null;
        }
        return new SearchViewState(this, UiUtils.getBook(bookController), searchTerm);
    }


    public void clearSearchTerm() {
        searchTerm = null;
    }


    /**
     * Accepts only SearchViewState and reruns its term, which rebuilds the tree and shows the
     * no-results message again if nothing matches.
     */
    public void setSource(HistorySource restoredState) {
        if (!(restoredState instanceof SearchViewState)) {
            throw new IllegalArgumentException("Argument is not of type " + SearchViewState.class);
        }
        
        SearchViewState lastState = (SearchViewState) restoredState;
        search(lastState.term);
    }

    class SearchViewState extends BaseHistorySource {
        final String term;
        public SearchViewState(HistoryTarget target, BookMetadata buid, String term) {
            super(target, buid);
            this.term = term;
        }

        /**
         * Equal when the base comparison passes and both terms are equal strings or both null.
         */
        public boolean equals(Object obj) {
            if (!super.equals(obj)) {
                return false;
            }

            if (!(obj instanceof SearchViewState)) {
                return false;
            }

            SearchViewState other = (SearchViewState) obj;
            if (this.term != null && this.term.equals(other.term)) {
                return true;
            }
            
            if (this.term == other.term) {
                return true;
            }

            return false;
        }
        
    }
    
}
