/*
 * A painted composite that reports a fixed height of 30 pixels. It holds the reader view, a serif
 * font setting and two date patterns, one long and one ISO year-month-day.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.swt.PaintedComposite;
import com.amazon.epub.reader.swt.ReaderViewComposite;

import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DateHeaderWidget extends PaintedComposite {
    private final String fontName = "serif";
    private final int fontSize = 1;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
        "EEE, MMM d, yyyy");
    private static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat(
        "yyyy-MM-dd");
    final ReaderViewComposite reader;

    public DateHeaderWidget(Composite parent, ReaderViewComposite reader) {
        super(parent, SWT.NONE);
        this.reader = reader;
    }

    @Override
    protected int getHeight() {

        return 30;

    }

}
