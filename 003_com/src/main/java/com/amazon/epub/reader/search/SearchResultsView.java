/*
 * Shows search hits as a tree inside a PaintPanel: one parent row for the searched word and one
 * child row per hit, giving its location and a snippet. showResults replaces the whole tree, while
 * appendResults adds children under the current parent row, which SearchCallback does as a search
 * goes on. Picking a hit sends command 20 to the ReaderController with a SearchRequest for that
 * position. As a Navigator, the view hands out its hits as a SearchLocatable, and when given one
 * back it either runs the search again or shows the stored hits.
 */
package com.amazon.epub.reader.search;

import com.amazon.epub.reader.navigation.AbstractLocatable;
import com.amazon.epub.reader.navigation.Locatable;
import com.amazon.epub.reader.navigation.Navigator;
import com.amazon.epub.reader.swt.CommandHandler;
import com.amazon.epub.reader.swt.PageKeyListener;
import com.amazon.epub.reader.swt.PaintPanel;
import com.amazon.epub.reader.swt.ReaderController;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.dialog.DialogUtils;
import com.amazon.dalvilix.common.search.WordHits;
import com.amazon.dalvilix.common.reader.BookInfo;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * @class SearchResultsView
 */
public class SearchResultsView extends PaintPanel implements Navigator,
                CommandHandler {
    final ReaderController reader;
    @SuppressWarnings("unused")
    private final Logger logger = Logger
                    .getLogger(getClass().getName());
    Tree tree;
    WordHits hits;
    /**
     * The parent row for the current word; appended hits go under it.
     */
    private TreeItem resultsItem = null;

    /**
     * Constructor for SearchResultsView.
     */
    public SearchResultsView(Composite parent,
                             final ReaderController r) {
        super(parent, SWT.NONE);
        this.reader = r;
        this.addKeyListener(new PageKeyListener(r, this));
    }

    /**
     * Populates the query results and displays them
     * 
     * @param results
     *            The list of hits for the search query.
     */
    public void showResults(WordHits results) {
        // The old tree is disposed, so each call starts from an empty tree with a single parent
        // row.
        if (tree != null) {
            tree.dispose();
        }
        this.hits = results;
        tree = new Tree(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        tree.setBounds(0, 0, getContentWidth(), getContentHeight());
        TreeColumn titleColumn = new TreeColumn(tree, SWT.LEFT);
        titleColumn.setText(SWTReader.getKprMessages()
                        .getString("search_title"));
        titleColumn.setWidth(150);
        TreeColumn snippetColumn = new TreeColumn(tree, SWT.LEFT);
        snippetColumn.setText(SWTReader.getKprMessages().getString(
                        "search_snippet"));
        // The snippet column takes the width left after the 150-pixel first column, for example
        // 450 when the content is 600 wide.
        snippetColumn.setWidth(getContentWidth() - 150);
        tree.setHeaderVisible(true);
        addResults(results, true);
    }

    public void appendResults(WordHits results) {
        // Nothing is appended before showResults has built a tree.
        if (tree == null || results.getPositions() == null) {
            return;
        }
        addResults(results, false);
    }

    private void addResults(final WordHits results, boolean newItem) {
        if (newItem) {
            resultsItem = new TreeItem(tree, SWT.NONE);
            resultsItem.setText(0, results.getWord());
        }
        // Without a parent row there is nowhere to put the hits.
        if (resultsItem == null) {
            return;
        }
        for (Integer position : results.getPositions()) {
            String title = pageTitle(position);
            TreeItem item = new TreeItem(resultsItem, SWT.NONE);
            // The first column shows the location the reader reports for the position, and the
            // second the snippet from pageTitle.
            item.setText(0, "Location  "
                            + String.valueOf(reader.getReader().
                                            getLocationForPosition(position)));
            item.setText(1, title);
            // The raw position is stored on the row, and the selection handler reads it back under
            // the same key.
            item.setData("LocationInBook", position);
        }
        resultsItem.setExpanded(true);
        // The listener is added only along with a new parent row, which comes with a new tree, so
        // each tree gets exactly one.
        if (newItem) {
            tree.addSelectionListener(new SelectionListener() {
                // A plain selection is handled the same way as a default selection, such as a
                // double click.
                public void widgetSelected(SelectionEvent e) {
                    widgetDefaultSelected(e);
                }

                public void widgetDefaultSelected(SelectionEvent e) {
                    if (e.item instanceof TreeItem) {
                        TreeItem item = (TreeItem) e.item;
                        Integer index = (Integer) item.getData("LocationInBook");
                        // The parent word row has no stored position, so selecting it does
                        // nothing.
                        if (index == null) {
                            return;
                        }
                        SearchRequest r = new SearchRequest(index,
                                        results.getWord());
                        reader.executeCommand(
                                        20, DialogUtils
                                                        .createSingletonMap(
                                                                        "WordLocationKey", r));
                    }
                }
            });
        }

    }

    private String pageTitle(int index) {
        return reader.getReader().getSnippet(index);
    }

    /**
     * @return null if there are no results to show.
     */
    @Override
    public Locatable getLocatable() {
        // Until results are shown, or after clear, there is nothing to record.
        if (hits == null) {
            return null;
        }
        return new SearchLocatable(this, DialogUtils.getBook(reader), hits);
    }

    /**
     * Clears out the stored query result data. Using <code>showResults</code>
     * re-populates it.
     */
    public void clear() {
        this.hits = null;
    }

    @Override
    public void setLocatable(Locatable l) {
        // Only a SearchLocatable carries the hits this view needs.
        if (!(l instanceof SearchLocatable)) {
            throw new IllegalArgumentException("Argument is not of type "
                            + SearchLocatable.class);
        }
        SearchLocatable locatable = (SearchLocatable) l;

        WordHits results = locatable.hits;
        String searchword = results.getWord();
        // Run the search again before displaying the results
        if (reader.getReader().supportsSearchList()) {
            // A SearchCallback that does not create a view receives the fresh hits as the search
            // runs; without search list support, the stored hits are shown at once instead.
            reader.getReader().startSearch(searchword,
                            new SearchCallback(reader, false));
        } else {
            // Otherwise the stored results can be displayed immediately
            showResults(results);
        }
    }

    @Override
    public boolean isCommandEnabled(int command) {

        // Command 2 is the only one this view enables.
        switch (command) {
        case 2:
            return true;
        default:
            return false;
        }

    }

    /*
     * Updates table column titles from the current messages.
     */
    public void updateColumnTitles() {
        // Relies on showResults having already built the tree with its two columns.
        tree.getColumn(0).setText(
                        SWTReader.getKprMessages().getString("search_title"));
        tree.getColumn(1)
                        .setText(
                                        SWTReader.getKprMessages().getString(
                                                        "search_snippet"));
    }

    class SearchLocatable extends AbstractLocatable {
        final WordHits hits;

        public SearchLocatable(Navigator navigator, BookInfo b,
                               WordHits hits) {
            super(navigator, b);
            this.hits = hits;
        }

        @Override
        public boolean equals(Object o) {
            // Two locatables are equal when the base comparison agrees and either their hits are
            // equal or both have none.
            if (super.equals(o) == false) {
                return false;
            }
            if (!(o instanceof SearchLocatable)) {
                return false;
            }
            SearchLocatable that = (SearchLocatable) o;
            if (this.hits != null && this.hits.equals(that.hits)) {
                return true;
            }
            if (this.hits == that.hits) {
                return true;
            }
            return false;
        }
    }
}
