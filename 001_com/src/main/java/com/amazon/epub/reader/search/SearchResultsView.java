/*
 * SWT panel that lists the positions of one search term in the open book as a tree. A root row
 * holds the term, with one child row per position showing the position and a snippet of about 60
 * characters read from the book. Choosing a child row sends the reader a navigation request
 * carrying a SnippetSearch for that position and term. As a StateHolder for history, the panel
 * wraps its current SearchMatch in a ResultState and rebuilds the tree from one in setState.
 */
package com.amazon.epub.reader.search;

import com.amazon.epub.reader.history.Restorable;
import com.amazon.epub.reader.history.StateHolder;
import com.amazon.epub.reader.history.ViewState;
import com.amazon.epub.reader.view.ActionSupport;
import com.amazon.epub.reader.view.BaseWidget;
import com.amazon.epub.reader.view.KeyActionMapper;
import com.amazon.epub.reader.view.PreviewPane;
import com.amazon.epub.reader.view.ReaderBase;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.dalvilix.layout.BookFormatException;
import com.zalratec.core.layout.BookSearcher;
import com.dalvilix.layout.Indexer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**<br/>
 *         A table that shows up on search results
 * <br/>
 */
public class SearchResultsView extends BaseWidget implements ActionSupport, StateHolder
{
    final PreviewPane reader;
    
    // the search result tree
    Tree tree;
    SearchMatch results;
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    public SearchResultsView(Composite parent, PreviewPane reader)
    {
        super(parent, SWT.NONE);
        this.reader = reader;
        // KeyActionMapper gets this panel as its ActionSupport, which by supportsAction accepts
        // only action 2.
        addKeyListener(new KeyActionMapper(reader, this));
    }

    /**
     * Sets search results into the table
     * @param results search results
     */
    public void setResults(SearchMatch results)
    { 
        // Each call replaces the whole tree, so the selection listener added in populateTree is
        // attached once per tree.
        if (tree != null) {
            tree.dispose();
        }

        this.results = results;
        tree = new Tree(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        tree.setBounds(0, 0, getContentWidth(), getContentHeight());
        TreeColumn searchTextCollumn = new TreeColumn(tree, SWT.LEFT);
        searchTextCollumn.setText("Search term location");
        searchTextCollumn.setWidth(150);
        
        TreeColumn snippetCollumn = new TreeColumn(tree, SWT.LEFT);
        snippetCollumn.setText("Snippet");
        // The snippet column takes the rest of the content width; for example, 600 pixels wide
        // leaves 450.
        snippetCollumn.setWidth(getContentWidth() - 150);
        
        tree.setHeaderVisible(true);
        populateTree(results);
    }

    /**
     * Populate the search tree table  with the result
     * @param match search result
     */ 
    private void populateTree(SearchMatch match) {
        TreeItem item = new TreeItem(tree, SWT.NONE);
        //Set term to the first item of the tree
        item.setText(0, match.getTerm());
        String snippet = null;
        BookSearcher bookSearcher = null;
        try {
            // This searcher is closed in the finally block even if building a row throws.
            // fetchSnippet opens and closes its own searcher for every position.
            bookSearcher = new BookSearcher(reader.getBookSource());
            
            for (final Integer loc: match.getLocations()) {
                snippet = fetchSnippet(loc);
                TreeItem searchItem = new TreeItem(item, SWT.NONE);
                searchItem.setText(0, "Location  " + UiUtils.toLocation(loc));
                searchItem.setText(1, snippet != null ? snippet : "");
                // this is the location in book
                searchItem.setData("LocationInBook", loc);
                
            }
        } finally {
            if (bookSearcher != null) {
                bookSearcher.engine.close();
            }
        }
        item.setExpanded(true);
        tree.addSelectionListener( new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                // Default selection, such as a double-click or Enter, is handled like a plain
                // selection.
                widgetSelected(e);
            }
            public void widgetSelected(SelectionEvent e) {
                if (e.item instanceof TreeItem) {
                    Integer locationInBook = (Integer) ((TreeItem)e.item).getData("LocationInBook");
                    if (locationInBook == null) {
                        return; // no location on the node
                    }
                    SnippetSearch search = new SnippetSearch(locationInBook, match.getTerm());
                    reader.handleRequest(
                            20, // navigate and make the text in location visible
                        UiUtils.singletonMap("WordLocationKey", search));
                }
            }
        });
    }

    // fetches a snippet
    private String fetchSnippet(int start) {
        BookSearcher bookSearcher = new BookSearcher(reader.getBookSource());
        // The range end is clamped to the document length minus one. With a length of 1000 and a
        // start of 980, end becomes 999 rather than 1040.
        int end  = start + 60;
        int maxLen = reader.getCurrentBook().getDocument().getLength() - 1;
        if (end > maxLen) {
            end = maxLen;
        }
        // Stays null if the search throws BookFormatException. The warning is logged and null is
        // returned.
        String snippet = null;
        try {
         snippet = bookSearcher.engine.searchInRange(-925734284, new ReaderBase(),
                reader.getCurrentBook().getDocument(), start, end);
        } catch (BookFormatException be) {
            logger.log(Level.WARNING, "Unable to retrive snippet ", be);
        } finally {
            if (bookSearcher != null) {
                bookSearcher.engine.close();
            }
        }
        return snippet;
    }

    /**
     * Returns null when no results are set, including after clearResults. Otherwise the book model
     * from UiUtils serves as the history key.
     */
    public Restorable getState() {
        if (results == null) {
            return null;
        }
        return new ResultState(this, UiUtils.getBookModel(reader), results);
    }
    
    /**
     * Only drops the reference; the tree stays on screen.
     */
    public void clearResults() {
        results = null;
    }

    /**
     * Any other Restorable, including null, is rejected with IllegalArgumentException before the
     * tree is rebuilt.
     */
    public void setState(Restorable state) {
        if (!(state instanceof ResultState)) {
            throw new IllegalArgumentException("Argument is not of type " + ResultState.class);
        }

        setResults( ((ResultState)state).result);
    }

    /**
     * History support<br/>
     *
     */
    class ResultState extends ViewState {
        final SearchMatch result;

        public ResultState(StateHolder holder, Indexer key, SearchMatch result) {
            super(holder, key);
            this.result = result;
        }

        /**
         * ViewState checks class, holder and key. SearchMatch does not override equals, so results
         * compare by identity, and two snapshots holding the same SearchMatch object are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (! super.equals(obj)) {
                return false;
            }

            if(!(obj instanceof ResultState)) {
                return false;
            }

            ResultState resultState = (ResultState) obj;

            if (result != null && result.equals(resultState.result)) {
            return true;
            }

            if (result == resultState.result) {
                return true;
            }

            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsAction(int action) {
        // Only action code 2 is reported as supported; every other code returns false.
        switch(action) {
            case 2: return true;
        }
        return false;
    }
}
