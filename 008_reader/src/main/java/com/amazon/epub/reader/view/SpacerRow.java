/*
 * Composite one pixel high that draws a horizontal line across its width before normal painting.
 * It serves as a divider row.
 */
package com.amazon.epub.reader.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

class SpacerRow extends ResizableComposite {

    public SpacerRow(Composite parent) {
        super(parent, SWT.NONE);
    }

    @Override
    protected void paint(com.amazon.ui.graphics.DrawContext yieldDc) {
        yieldDc.drawLine(0, 0, getWidth(), 0);
        super.paint(yieldDc);
    }

    @Override
    protected int getHeight() {
        return 1;
    }
}
