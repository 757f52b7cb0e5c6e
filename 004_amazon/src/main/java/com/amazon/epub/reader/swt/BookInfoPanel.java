/*
 * A fixed-height strip for book information that keeps the PreviewerComposite it is built for. Its
 * height of 30 reaches layout through PaintedComposite.computeSize, and its width follows the
 * parent.
 */
package com.amazon.epub.reader.swt;

import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The book information panel, 30 pixels high
 */
public class BookInfoPanel extends PaintedComposite {
    private final String fontFamily = "serif";
    private final int style = SWT.BOLD;
    private static final SimpleDateFormat longDateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The previewer this panel belongs to, stored once by the constructor.
     */
    final PreviewerComposite book;

    public BookInfoPanel(Composite parent, PreviewerComposite book) {
        super(parent, SWT.NONE);
        this.book = book;
    }

    @Override
    protected int getHeight() {
        // computeSize in PaintedComposite returns this value as the height, so the panel always
        // asks for 30 pixels whatever height hint it gets.
        return 30;
    }
}
