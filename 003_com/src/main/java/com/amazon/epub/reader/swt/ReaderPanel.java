package com.amazon.epub.reader.swt;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.amazon.epub.reader.navigation.AbstractLocatable;
import com.amazon.epub.reader.navigation.Locatable;
import com.amazon.epub.reader.navigation.Navigator;
import com.amazon.epub.reader.swt.dialog.DialogUtils;
import com.amazon.dalvilix.common.reader.BookInfo;

/**
 *  Panel to be shown on the left side of the reader
 */

public class ReaderPanel extends PaintPanel implements Navigator, CommandHandler {

    //parent composite of this panel
    final Composite parent;

    //the reader controller
    final ReaderController controller;

    //constituent panels as shown on the left side

    //Table of Contents panel
    private TocPanel tocPanel;

    //Search Panel
    private SearchPanel searchPanel;

    //Bookmark panel which lists the bookmarks
    private BookmarkPanel bookmarkPanel;

    // Public constructor
    public ReaderPanel(Composite parent, ReaderController controller) {
        super(parent, SWT.NONE);

        // Kept so the panel still has the composite it was built in.
        this.parent = parent;
        this.controller = controller;

        //Listen to the keyboard input from the left panel and act upon the same
        addKeyListener(new PageKeyListener(controller, this));
    }

    /**
     * Add the children to panel in a 3 row one column layout.
     * The layout is as follows,
     *  1st row : Table of contents panel
     *  2nd row : Search panel
     *  3rd row : List of Bookmarks
     */
    void initChildren() {
        // The layout is created once; later calls reuse it and only rebuild the child panels.
        if (getLayout() == null) {
            MigLayout layout = new MigLayout();
            layout.setLayoutConstraints(" novisualpadding, ins 10 10 10 10, gap 0 0 ");
            setLayout(layout);
        }

        // Old panels are disposed first so repeated calls do not stack duplicate children in the
        // same cells.
        disposeChildren();

        tocPanel = new TocPanel(this, controller);
        // Cells 0 0, 0 1 and 0 2 put the three panels in one column, top to bottom.
        tocPanel.setLayoutData("cell 0 0 ");

        searchPanel = new SearchPanel(this, controller);
        searchPanel.setLayoutData("cell 0 1 ");

        bookmarkPanel = new BookmarkPanel(this, controller);
        bookmarkPanel.setLayoutData("cell 0 2 ");
        // Lays out again so newly created children are sized and shown.
        layout();
    }

    /**
     * Disposes the child panels, if any.
     */
    private void disposeChildren() {
        if (tocPanel != null) {
            tocPanel.dispose();
        }
        if (searchPanel != null) {
            searchPanel.dispose();
        }
        if (bookmarkPanel != null) {
            bookmarkPanel.dispose();
        }
    }

    /*
     * (@inheritDoc)
     */
    @Override
    public boolean supportsAction(int action) {
        switch (action) {
        case 2:
            // Action 2 is the only one this panel handles.
            return true;
        }
        return false;
    }

    /*
     * (@inheritDoc)
     */
    @Override
    public Locatable getLocatable() {
        // The state carries only this navigator and the current book; restoring it rebuilds the
        // children.
        return new PanelState(this, DialogUtils.getBook(controller));
    }

    public void reset() {

    }

    /*
     * (@inheritDoc)
     */
    @Override
    public void setLocatable(Locatable state) {
        // Rejects state captured by another navigator.
        if (state.getNavigator() != this ) {
            throw new IllegalArgumentException(
                    " The state does not belongs to this view");
        }
        initChildren();
    }

    /**
     * The AbstractLocatable implementation for this panel
     *
     */
    class PanelState  extends AbstractLocatable {
        public PanelState (Navigator navigator, BookInfo bookinfo) {
            super (navigator, bookinfo);
        }
    }
}
