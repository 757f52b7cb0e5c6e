/*
 * Shows search results as a two-column tree of location and snippet under a root node labelled
 * with the query. Selecting a result sends command 20 with a LocationKey to the reader. The view
 * also serves as a history position: getCurrent wraps the current Highlight in a SavedState, and
 * setCurrent either reruns that query through a SearchResultsUpdater when the search index is
 * ready or redraws the saved results. showResults replaces the whole tree, while addResults
 * appends under the existing root.
 */
package com.amazon.epub.reader.search;

import com.amazon.epub.reader.position.AbstractPosition;
import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.epub.reader.swt.CommandFilter;
import com.amazon.epub.reader.swt.PaintedComposite;
import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.ShortcutKeyListener;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.reader.BookInfo;
import com.amazon.dalvilix.common.search.Highlight;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Custom composite the display search results
 */


public class SearchResultsView extends PaintedComposite implements HistoryPosition, CommandFilter {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * The current result set; null means there is nothing to record in history.
     */
    Highlight searchResults;
    Tree resultTree;
    final ReaderViewComposite reader;
    /**
     * Set only when a new result set is shown; appended results are placed under it.
     */
    private TreeItem rootItem = null;

    class SavedState extends AbstractPosition {

        final Highlight results;

        public SavedState(HistoryPosition owner, BookInfo data, Highlight highlight) {
            super(owner, data);
            results = highlight;

        }

        @Override
        public boolean equals(Object obj) {
            // Two states are equal only if the superclass also finds them equal and their
            // highlights are equal or both null.
            if (!super.equals(obj)) {
                return false;
            }
            if (!(obj instanceof SavedState)) {
                return false;
            }
            SavedState other = (SavedState) obj;
            if (results != null && results.equals(other.results)) {
                return true;
            }
            if (results == other.results) {
                return true;
            }
            return false;
        }
    }

    public SearchResultsView(Composite parent, ReaderViewComposite reader) {
        super(parent, SWT.NONE);
        this.reader = reader;
        addKeyListener(new ShortcutKeyListener(this.reader, this));
    }

    public void showResults(final Highlight highlight) {


        // Disposing the old tree also removes its items and its selection listener, so each result
        // set starts from an empty tree.
        if (resultTree != null) {
            resultTree.dispose();
        }
        searchResults = highlight;
        resultTree = new Tree(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // The tree is sized to the composite once, at creation; the first column is 150 wide and
        // the snippet column takes the rest.
        resultTree.setBounds(0, 0, getWidth(), getHeight());
        TreeColumn column = new TreeColumn(resultTree, SWT.LEFT);
        column.setText(SWTReader.getKprMessages().getString("search_title"));
        column.setWidth(150);
        column = new TreeColumn(resultTree, SWT.LEFT);
        column.setText(SWTReader.getKprMessages().getString("search_snippet"));
        column.setWidth(getWidth() - 150);
        resultTree.setHeaderVisible(true);
        populateTree(highlight, true);
    }

    public void addResults(final Highlight highlight) {


        // Appends are ignored before any showResults call, or when the highlight carries no
        // positions.
        if (resultTree == null || highlight.getPositions() == null) {
            return;
        }
        populateTree(highlight, false);
    }

    /**
     * newResultSet true starts a new result set; false appends under the existing root, and the listener
     * is not added a second time.
     */
    private void populateTree(Highlight highlight, boolean newResultSet) {
        /*
         * A new result set gets a root node with the query text; further results are added below that root.
         */
        if (newResultSet) {
            rootItem = new TreeItem(resultTree, SWT.NONE);
            rootItem.setText(0, highlight.getText());
        }

        // Guards appends when no result set has been started.
        if (rootItem == null) {
            return;
        }

        String snippet;
        TreeItem item;
        for (Integer i : highlight.getPositions()) {
            snippet = getSnippet(i);
            item = new TreeItem(rootItem, SWT.NONE);
            // Each row shows the book view's location for the match position and stores that
            // position under "LocationInBook" for the listener below.
            item.setText(0, "Location  " + reader.getCurrentBookView().getLocationForPosition(i.intValue()));
            item.setText(1, snippet != null ? snippet : "");
            item.setData("LocationInBook", i);
        }
        rootItem.setExpanded(true);
        if (newResultSet) {
            // Added only when a new tree is built, so each tree has one listener. A single click
            // is forwarded to the default-selection handler, so it navigates just as a
            // double-click does.
            resultTree.addSelectionListener(new SelectionListener() {

                public void widgetSelected(SelectionEvent event) {
                    widgetDefaultSelected(event);
                }

                public void widgetDefaultSelected(SelectionEvent event) {
                    // Called when the user double-clicks a tree node or selects
                    // it and presses Enter. However, the source of the event
                    // can be any widget.
                    Object item = event.item;
                    if (!(item instanceof TreeItem)) {
                        return; // we don't know how to handle this.
                    }
                    // The root node carries no "LocationInBook" data, so selecting it does
                    // nothing.
                    Object data = ((TreeItem) item).getData("LocationInBook");
                    if (data == null) {
                        return;
                    }
                    // Uses the query text of the result set that built the tree, so rows appended
                    // later with empty-text highlights still navigate with the original query.
                    LocationKey key = new LocationKey(((Integer) data).intValue(), highlight.getText());
                    reader.handleRequest(20, SwtUtils.singletonMap(
                            "WordLocationKey", key));
                }
            });
        }
    }

    private String getSnippet(int index) {
        return reader.getCurrentBookView().getSnippet(index);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.epub.reader.position.PositionProvider#saveState()
     */
    public HistoryItem getCurrent() {
        // Returns null until results are shown, or after clearResults has run.
        if (searchResults == null) {

            return null;
        }
        return new SavedState(this, SwtUtils.getBookInfo(reader), searchResults);
    }

    /**
     * Only forgets the result set for history; the tree stays on screen.
     */
    public void clearResults() {
        searchResults = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.epub.reader.position.PositionProvider#restoreState(com.amazon.epub.reader.position.Position)
     */
    public void setCurrent(HistoryItem aState) {
        // Any other type, null included, is rejected.
        if (!(aState instanceof SavedState)) {
            throw new IllegalArgumentException("Argument is not of type " + SavedState.class);
        }
        SavedState state = (SavedState) aState;
        Highlight results = state.results;

        String query = results.getText();
        // When the index is ready, the query is searched again without recording a position;
        // otherwise the saved highlight is redrawn as it was.
        if (reader.getCurrentBookView().isSearchIndexReady()) {
            reader.getCurrentBookView().startSearch(query, new SearchResultsUpdater(reader, false));
        } else {
            showResults(results);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.epub.reader.swt.CommandFilter#acceptsCommand(int)
     */
    public boolean acceptsCommand(int commandId) {
        // Only command id 2 is accepted.
        switch (commandId) {

        case 2:
            return true;

        default:
            return false;
        }

    }

    // Updates the column headers from the current messages.
    public void updateColumnTitles() {
        // Requires showResults to have built the tree first.
        resultTree.getColumn(0).setText(SWTReader.getKprMessages().getString("search_title"));
        resultTree.getColumn(1).setText(SWTReader.getKprMessages().getString("search_snippet"));
    }
}
