/*
 * Shows a book's front matter as three stacked child widgets, a masthead, a date header and a
 * section list, built by rebuild inside a single-column MigLayout. Keys reach the reader through a
 * KeyActionMapper, which this view limits to action id 2. Its history state carries only the book
 * model, so restoring a state rebuilds the children.
 */
package com.amazon.epub.reader.view;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.amazon.epub.reader.history.Restorable;
import com.amazon.epub.reader.history.StateHolder;
import com.amazon.epub.reader.history.ViewState;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.zalratec.core.book.layout.BookInfo;

public class ContentWidget extends BaseWidget implements ActionSupport, StateHolder {
    final Composite parent2;
    final PreviewPane reader;
    private MastHeadWidget header;
    private DateHeaderWidget dateWidget;
    private SectionListView footer;

    public ContentWidget(Composite parent, PreviewPane reader) {
        super(parent, SWT.NONE);
        this.parent2 = parent;
        this.reader = reader;
        addKeyListener(new KeyActionMapper(reader, this));
    }

    void rebuild() {
        // The layout is created on the first rebuild only, and later calls reuse it.
        if (getLayout() == null) {
            MigLayout layout = new MigLayout();
            layout.setLayoutConstraints(
                    " novisualpadding, ins 10 10 10 10, gap 0 0 ");

            setLayout(layout);
        }

        // The previous children must be disposed first, or they would stay in the composite
        // alongside the new set. MastHeadWidget reads the current book in its constructor, so a
        // book must be loaded before rebuilding.
        disposeChildren();
        header = new MastHeadWidget(this, reader);
        header.setLayoutData("cell 0 0 ");

        dateWidget = new DateHeaderWidget(this, reader);
        dateWidget.setLayoutData("cell 0 1 ");

        footer = new SectionListView(this, reader);
        footer.setLayoutData("cell 0 2 ");

        layout();
    }

    private void disposeChildren() {
        if (header != null)
            header.dispose();

        if (dateWidget != null)
            dateWidget.dispose();

        if (footer != null)
            footer.dispose();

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

    class ContentState extends ViewState {
        public ContentState(StateHolder holder, BookInfo info) {
            super(holder, info);
        }

    }

    @Override
    public Restorable getState() {
        return new ContentState(this, UiUtils.getBookModel(reader));
    }

    public void onShow() {
    }

    @Override
    public void setState(Restorable state) {
        // Only a state created by this same instance is accepted; a state from any other holder
        // raises IllegalArgumentException before anything is rebuilt.
        if (state.getHolder() != this) {
            throw new IllegalArgumentException(" The state does not belongs to this view");
        }
        // There is no other preferences other than book model.
        rebuild();
    }

}
