package com.amazon.epub.reader.swt;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import com.amazon.epub.reader.position.AbstractPosition;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.reader.BookInfo;
import com.amazon.dalvilix.common.reader.ReaderView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Used to represent the contents of the table of contents.
 */
public class TocView extends Composite implements HistoryPosition, CommandFilter {

    private final ReaderViewComposite reader;

    private Tree tree;

    private final Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Create a TocView with the specified parent and reader.
     *
     * @param parent The Composite that contains the TocView.
     * @param reader The ReaderViewComposite that is rendering the content.
     */
    public TocView(final Composite parent, final ReaderViewComposite reader) {
        super(parent, SWT.NONE);
        this.reader = reader;

        this.setLayout(new MigLayout("fill, novisualpadding, ins 0, gap 0 0"));

        this.addKeyListener(new ShortcutKeyListener(reader, this));
    }

    /**
     * Rebuild the TocView.
     */
    public void rebuildTree() {

        if (this.tree != null) {
            // The old tree is disposed so repeated rebuilds do not stack up trees in the layout.
            this.tree.dispose();
        }

        this.tree = new Tree(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        this.tree.setLayoutData("grow");
        // Laying out here gives the new tree a real size, which the column width below depends on.
        this.layout();
        final TreeColumn c = new TreeColumn(this.tree, SWT.LEFT);

        c.setText(SWTReader.getKprMessages().getString("NCX_View"));
        c.setWidth(this.tree.getSize().x - 5);
        this.tree.setHeaderVisible(true);
        this.tree.addSelectionListener(new TocSelectionListener());

        // Generate the tree structure.
        final ReaderView bookView = this.reader.getCurrentBookView();
        // When the book has no NCX, the tree is left with only its header and nothing is
        // built.
        if (bookView.hasNcx() == false) {
            this.logger.log(Level.WARNING, "No Toc found");
            return;
        }

        NcxTreeBuilder.buildTree(bookView.getToc(), this.tree);
    }

    /**
     * Used to update the column title according to the selected locale.
     */
    public void refreshColumnTitle() {
        // Requires rebuildTree to have run first, or tree is null.
        this.tree.getColumn(0).setText(SWTReader.getKprMessages().getString("NCX_View"));
    }

    @Override
    public HistoryItem getCurrent() {
        return this.reader.getCurrentBookView() != null ? new TocState(this, this.reader.getCurrentBookView().getBookInfo())
                : null;
    }

    @Override
    public void setCurrent(final HistoryItem state) {
        if (!(state instanceof TocState)) {
            // Any other state type is rejected. A null state fails on getClass with a
            // NullPointerException instead.
            throw new IllegalArgumentException("Argument " + " state [" + state.getClass() + "]is not of type "
                    + TocView.class);
        }

        this.rebuildTree();
    }

    public void onDispose() {
    }

    public boolean acceptsCommand(final int command) {
        switch (command) {
            // Command 2 is the only command this view reports handling.
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Listener handles selection of a TreeItem in the TOC view.
     */
    class TocSelectionListener implements SelectionListener {

        public void widgetDefaultSelected(final SelectionEvent e) {
            if (e.item instanceof TreeItem) {
                // Each item must carry an Integer under "LocationInBook"; a missing value fails
                // when it is unboxed.
                final int fileLocation = (int) (Integer) e.item.getData("LocationInBook");
                TocView.this.reader.handleRequest(16,
                        SwtUtils.singletonMap("FileLocKey", fileLocation));
            }
        }

        public void widgetSelected(final SelectionEvent e) {
        }
    }

    /**
     * State of the TOC.
     */
    class TocState extends AbstractPosition {

        public TocState(final HistoryPosition owner, final BookInfo book) {
            super(owner, book);
        }

        @Override
        public boolean equals(final Object obj) {
            return super.equals(obj);
        }
    }

}
