/*
 * A ResizableComposite row with a fixed height of 30. It keeps the reader panel it was built for,
 * along with a font name, a font size and long and ISO date patterns held as fields.
 */
package com.amazon.epub.reader.view;

import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class InfoRow extends ResizableComposite {

    private final String fontName = "Caecilia";

    private final int fontSize = 1;

    private static final SimpleDateFormat longDateFormat = new SimpleDateFormat(
            "EEE, MMM d, yyyy");

    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");

    final ReaderPanel book;

    public InfoRow(Composite parent, ReaderPanel book) {
        super(parent, SWT.NONE);
        this.book = book;
    }

    @Override
    protected int getHeight() {
        // Fixed height, whatever the row contains.
        return 30;
    }
}
