package com.amazon.epub.reader.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.amazon.imaging.Canvas2;

/**
 * A one-pixel-high widget that draws a single horizontal rule across the full content width.
 */
class SingleLineWidget extends BaseWidget {
    public SingleLineWidget(Composite parent) {
        super(parent, SWT.NONE);
    }

    @Override
    protected void paintContent(Canvas2 gr) {
        // The rectangle has height 0, so it draws as a line along the top row.
        gr.drawRect(0, 0, getContentWidth(), 0);
        super.paintContent(gr);
    }

    @Override
    protected int getContentHeight() {
        return 1;
    }

}
