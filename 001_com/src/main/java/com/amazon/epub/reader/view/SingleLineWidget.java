/*
 * A 1-pixel-high widget that draws a single horizontal line across its content width in the
 * foreground colour set by BaseWidget.paint.
 */
package com.amazon.epub.reader.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.amazon.imaging.Canvas2;

class SingleLineWidget extends BaseWidget {
    public SingleLineWidget(Composite parent) {
        super(parent, SWT.NONE);
    }

    @Override
    protected void paintContent(Canvas2 gr) {
        gr.drawLine(0, 0, getContentWidth(), 0);
        super.paintContent(gr);
    }

    @Override
    protected int getContentHeight() {
        return 1;
    }

}
