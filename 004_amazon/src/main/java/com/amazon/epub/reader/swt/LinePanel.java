/*
 * Defines a divider one pixel high whose drawContent draws a line along the top row across the
 * full width before calling the superclass drawContent.
 */
package com.amazon.epub.reader.swt;

import com.dalvilix.amazon.system.drawing.Canvas2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A very thin, minimally intrusive line divider
 */
class LinePanel extends PaintedComposite {

    public LinePanel(Composite parent) {
        super(parent, SWT.NONE);
    }

    @Override
    protected void drawContent(Canvas2 g) {
        // y = 0 places the line on the only pixel row, and getWidth is the parent's width, so the
        // line spans the parent.
        g.drawLine(0, 0, getWidth(), 0);
        super.drawContent(g);
    }

    @Override
    protected int getHeight() {
        // PaintedComposite.computeSize reports this height of 1 to layout, whatever hints it is
        // given.
        return 1;
    }
}
