/*
 * Shows the book's table of contents as an SWT Tree, with each node storing its book position. A
 * default selection (double-click or Enter) sends request 16 with that position to the host.
 * populate discards any old tree, builds a new one with a single column, and fills it recursively
 * from the annotations root through addNodes. For history, TocState records only the book's
 * metadata, and setSource rebuilds the tree from the current book.
 */
package com.amazon.epub.reader.view;

import com.render.engine.book.model.Annotations;
import com.render.engine.book.model.BookMetadata;
import com.dalvilix.layout.Indexer;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import com.amazon.epub.reader.history.BaseHistorySource;
import com.amazon.epub.reader.history.HistorySource;
import com.amazon.epub.reader.history.HistoryTarget;
import com.amazon.epub.reader.util.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;

public class TocView extends Composite implements RequestHandler, HistoryTarget {

    private final ReaderPanel host;

    /**
     * Replaced on every populate call.
     */
    private Tree tree;

    private final Logger logger = Logger.getLogger(this.getClass().getName());

    public TocView(Composite parent, ReaderPanel panel) {
        super(parent, SWT.NONE);
        this.host = panel;
        setLayout(new MigLayout("fill, novisualpadding, ins 0, gap 0 0"));
        addKeyListener(new KeyShortcutListener(panel, this));
    }

    /**
     * The tree is laid out before the column width is read, so the column gets the laid-out width
     * minus 5. Requires an open book view.
     */
    public void populate() {
        if (tree != null) {
            tree.dispose();
        }
        tree = new Tree(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        tree.setLayoutData("grow");
        layout();

        TreeColumn col = new TreeColumn(tree, SWT.LEFT);
        col.setText("NCX View");
        col.setWidth(tree.getSize().x - 5);

        tree.setHeaderVisible(true);
        tree.addSelectionListener(new TocSelectionListener());

        BookView view = host.getCurrentView();
        // When there is no table of contents, the tree is left empty with its header and a warning
        // is logged.
        if (!view.getNavigation().hasToc()) {
            logger.log(Level.WARNING, "No Toc found");
            return;
        }

        Annotations an = view.getAnnotations();
        try {
            // The root and its siblings become top-level items.
            addNodes(an.getRoot(), an, tree, null);
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Error while builing NCX tree ", e);
        }
    }

    /**
     * Walks a sibling chain starting at stream. When tree is non-null the items are top level;
     * otherwise they become children of parent. Recursion goes one level deeper for each nesting
     * level and ends when getFirstChild returns null.
     */
    private void addNodes(Indexer stream, Annotations an, Tree tree, TreeItem parent) throws IOException {

        Indexer next = stream;
        while (next != null) {
            TreeItem item;
            if (tree == null) {
                item = new TreeItem(parent, SWT.NONE);
            }
            else {
                item = new TreeItem(tree, SWT.NONE);
            }

            item.setText(next.getTitle());
            // The listener reads this key back to find the offset to open.
            item.setData("LocationInBook", next.getPosition());

            if (next != null) {
                Indexer child = an.getFirstChild(next);
                addNodes(child, an, null, item);
            }

            next = an.getNextSibling(next);
        }
    }

    /**
     * Returns null when no book is open.
     */
    public HistorySource getSource() {
        if (host.getCurrentView() == null) {
            return null;
        }

        return new TocState(this, host.getCurrentView().getMetadata());
    }

    /**
     * Equality is decided entirely by the base class, which compares the target and book metadata.
     */
    class TocState extends BaseHistorySource {
        public TocState(HistoryTarget target, BookMetadata md) {
            super(target, md);
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
    }

    /**
     * Accepts only TocState. It rebuilds the whole tree from the current book and does not restore
     * any previous selection.
     */
    public void setSource(HistorySource state) {
        if (!(state instanceof TocState)) {
            throw new IllegalArgumentException("Argument " + " state [" + state.getClass() + "]is not of type " + TocView.class);
        }
        this.populate();
    }

    public void clear() {
    }

    ;


    class TocSelectionListener implements SelectionListener {

        /**
         * A plain selection does nothing. Only default selection navigates.
         */
        public void widgetSelected(SelectionEvent event) {

        }

        public void widgetDefaultSelected(SelectionEvent event) {
            if (event.item instanceof TreeItem) {
                TreeItem item = (TreeItem) event.item;
                // The stored value is unboxed; every item built by addNodes sets this key.
                int offset = (Integer) item.getData("LocationInBook");
                host.handleRequest(16, UiUtils.singletonMap("FileLocKey", offset));
            }

        }
    }

    /**
     * Reports only request 2 as supported.
     */
    public boolean supports(int requestId) {
        switch (requestId) {
            case 2:
                return true;
            default:
                return false;
        }
    }
}
