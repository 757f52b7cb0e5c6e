/*
 * Shows the book's table of contents as a single-column SWT Tree built by walking the book's
 * ElementVisitor. A default selection (double-click or Enter) on an item becomes request 16,
 * carrying the item's book location. rebuildTree replaces the whole tree each time. The history
 * state holds only the book info, so restoring a state rebuilds the tree. Keys pass through a
 * KeyActionMapper, which this view limits to action id 2.
 */
package com.amazon.epub.reader.view;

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

import com.amazon.epub.reader.history.Restorable;
import com.amazon.epub.reader.history.StateHolder;
import com.amazon.epub.reader.history.ViewState;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;
import com.zalratec.core.book.layout.BookInfo;
import com.zalratec.core.layout.ElementVisitor;
import com.dalvilix.layout.Indexer;

public class TocWidget extends Composite implements ActionSupport, StateHolder {

    private Tree tree;
    private final PreviewPane reader;
    private final Logger log = Logger.getLogger(getClass().getName());

    public TocWidget(Composite parent, PreviewPane reader) {
        super(parent, SWT.NONE);
        this.reader = reader;

        // fill lets the tree grow into the whole composite with no insets or gaps.
        this.setLayout(new MigLayout("fill, novisualpadding, ins 0, gap 0 0"));
        addKeyListener(new KeyActionMapper(reader, this));
    }

    public void rebuildTree() {
        if (tree != null) {
            tree.dispose();
        }

        // A new tree replaces the old one on every rebuild, so no items or listeners carry over.
        tree = new Tree(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        tree.setLayoutData("grow");

        // Laying out before adding the column gives the tree its real size; the column width is
        // that width minus 5.
        this.layout();

        TreeColumn col = new TreeColumn(tree, SWT.LEFT);
        col.setText("NCX View");
        col.setWidth(tree.getSize().x - 5);

        tree.setHeaderVisible(true);

        // The listener and header are set before the toc check, so a book without a toc still
        // shows an empty tree with a header.
        tree.addSelectionListener(new TocSelectionListener());

        // A current book must be loaded, since its info is read without a null check.
        BookView view = reader.getCurrentBook();
        if (!view.getInfo().hasToc()) {
            log.log(Level.WARNING, "No Toc found");
            return;
        }
        ElementVisitor visitor = view.getVisitor();

        Indexer start;
        try {
            // The first element read starts the top-level list. An IOException stops the walk and
            // leaves the items already added.
            start = visitor.readNext();
            addTreeItems(start, visitor, tree, null);
        } catch (IOException ex) {
            log.log(Level.SEVERE, "Error while builing NCX tree ", ex);
        }

    }

    class TocSelectionListener implements SelectionListener {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
            // Only default selection acts, and plain selection does nothing. addTreeItems stores
            // each item's location under LocationInBook.
            if (e.item instanceof TreeItem) {
                int loc = (Integer) ((TreeItem) e.item)
                        .getData("LocationInBook");
                // The location reaches the pane under the key FileLocKey.
                reader.handleRequest(16, UiUtils
                        .singletonMap("FileLocKey", loc));
            }
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Do nothing
        }

    }

    private void addTreeItems(Indexer start, ElementVisitor visitor, Tree t,
            TreeItem parentItem) throws IOException {
        // Walks one sibling list. Each node gets an item; its children start at
        // visitor.visitLink(node) and are added under that item with a null tree, and
        // visitStyle(node) yields the next sibling. A null node ends the list. A non-null tree
        // makes top-level items, and a null one makes child items.
        Indexer node = start;
        while (node != null) {
            TreeItem item = t == null ? new TreeItem(parentItem, SWT.NONE)
                    : new TreeItem(t, SWT.NONE);
            item.setText(node.getTitle());
            item.setData("LocationInBook", node.getLocation());
            if (node != null) {
                Indexer child = visitor.visitLink(node);
                addTreeItems(child, visitor, null, item);
            }
            node = visitor.visitStyle(node);
        }

    }

    @Override
    public boolean supportsAction(int id) {
        switch (id) {
        case 2:
            return true;
        default:
            return false;
        }
    }

    public void onShow() {

    }

    class TocState extends ViewState {

        public TocState(StateHolder holder, BookInfo info) {
            super(holder, info);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is just the ViewState comparison.
            if (!super.equals(obj))
                return false;
            return true;
        }

    }

    @Override
    public Restorable getState() {
        // With no book there is nothing to save, so null is returned.
        if (reader.getCurrentBook() == null)
            return null;

        return new TocState(this, reader.getCurrentBook().getInfo());
    }

    @Override
    public void setState(Restorable state) {
        // Unlike ContentWidget, this accepts any TocState, even one created by another TocWidget
        // instance.
        if (!(state instanceof TocState)) {
            throw new IllegalArgumentException("Argument  state [" + state.getClass()
                    + "]is not of type " + TocWidget.class);
        }
        // There is no other preferences other than book model.
        rebuildTree();
    }
}
