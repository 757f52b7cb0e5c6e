/*
 * Draws a one-pixel horizontal line across the parent's width by setting the content height to 1
 * and drawing one line at y 0.
 */
package com.amazon.epub.reader.swt;

import org.eclipse.swt.widgets.Composite;

import com.dalvilix.amazon.system.drawing.Canvas2;

class RuleView extends PaintPanel {
    public RuleView(Composite parent) {
        super(parent, 0);
    }

    @Override
    protected void drawContent(Canvas2 gc) {
        gc.drawLine(0, 0, getContentWidth(), 0);
        super.drawContent(gc);
    }

    @Override
    protected int getContentHeight() {
        return 1;
    }
}
