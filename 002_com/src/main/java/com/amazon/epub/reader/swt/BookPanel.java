/*
 * Panel that acts as a history position: getCurrent records a state tied to this panel and the
 * current book, and setCurrent accepts only such a state, then disposes and recreates its three
 * widgets. Key input goes through a shortcut listener that asks acceptsCommand before forwarding a
 * command to the reader.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.position.AbstractPosition;
import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.epub.reader.view.DateHeaderWidget;
import com.amazon.dalvilix.common.reader.BookInfo;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Panel that rebuilds its masthead, date header and section-list widgets each time a state is restored,
 * and accepts only command 2 from its own key listener.
 */
public class BookPanel extends PaintedComposite implements HistoryPosition, CommandFilter {

    final Composite parent;
    final ReaderViewComposite reader;
    private MastHeadWidget mastHeadWidget;
    private DateHeaderWidget dateHeaderWidget;
    private SectionListView sectionListView;

    public BookPanel(Composite parent, ReaderViewComposite reader) {
        super(parent, SWT.NULL);
        this.parent = parent;
        this.reader = reader;
        this.addKeyListener(new ShortcutKeyListener(reader, this));
    }

    /**
     * Command 2 is the id the shortcut listener produces for the first modifier plus B; every
     * other id, including -1 for unbound keys, is refused.
     */
    public boolean acceptsCommand(int command) {
        switch (command) {
        case 2:
            return true;
        }

        return false;
    }

    public HistoryItem getCurrent() {
        return new ViewState(this, SwtUtils.getBookInfo(reader));
    }

    public void onHide() {

    }

    public void setCurrent(HistoryItem state) {
        // Compares by identity, so a state recorded by any other position throws.
        if (state.getPosition() != this) {
            throw new IllegalArgumentException(" The state does not belongs to this view");
        }
        buildLayout();

    }

    class ViewState extends AbstractPosition {
        public ViewState(HistoryPosition parent, BookInfo book) {
            super(parent, book);
        }
    }

    void buildLayout() {
        // The layout is created on the first rebuild only, one column with 10-pixel insets on
        // every side and no gaps, and later rebuilds reuse it.
        if (this.getLayout() == null) {
            MigLayout layout = new MigLayout();
            layout.setLayoutConstraints(" novisualpadding, ins 10 10 10 10, gap 0 0 ");
            BookPanel.this.setLayout(layout);
        }
        // Old widgets are disposed before new ones are made; otherwise each restore would add
        // another set of children to the panel.
        disposeWidgets();
        mastHeadWidget = new MastHeadWidget(this, reader);
        mastHeadWidget.setLayoutData("cell 0 0 ");
        dateHeaderWidget = new DateHeaderWidget(this, reader);
        dateHeaderWidget.setLayoutData("cell 0 1 ");
        sectionListView = new SectionListView(this, reader);
        sectionListView.setLayoutData("cell 0 2 ");
        // Lays out again so the new children, in rows 0 to 2 of the single column, get positions
        // and sizes.
        this.layout();
    }

    private void disposeWidgets() {
        if (mastHeadWidget != null) {
            mastHeadWidget.dispose();
        }
        if (dateHeaderWidget != null) {
            dateHeaderWidget.dispose();
        }
        if (sectionListView != null) {
            sectionListView.dispose();
        }

    }

}
