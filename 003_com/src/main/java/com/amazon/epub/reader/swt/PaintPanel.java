/*
 * Base SWT composite that paints itself. On each paint event it fills the content area with white,
 * sets black as the foreground, then lets subclasses draw through drawContent using a
 * GraphicsContext that wraps the event's GC. By default the content size is the parent's current
 * bounds, and computeSize reports it whatever the hints; subclasses change it by overriding
 * getContentWidth and getContentHeight.
 */
package com.amazon.epub.reader.swt;

import java.util.logging.Logger;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

import com.amazon.epub.reader.graphics.GraphicsContext;
import com.dalvilix.amazon.system.drawing.Canvas2;

public abstract class PaintPanel extends Composite  {
    final Logger   logger = Logger.getLogger(this.getClass().getName());
    protected final Composite parent;
    /**
     * Created with a null device and shared by every panel through these static fields.
     */
    static final Color   blackColor = new Color(null, 0, 0, 0);
    static final Color   whiteColor = new Color(null, 255, 255, 255);

    public PaintPanel(final Composite parent, int style) {
        super(parent, style);
        this.parent = parent;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                onPaint(e);
            }
        });
    }

    protected void onPaint(PaintEvent pe) {
        pe.gc.setBackground(whiteColor);
        pe.gc.setForeground(blackColor);
        pe.gc.fillRectangle(0, 0, getContentWidth(), getContentHeight());
        drawContent(new GraphicsContext(pe.gc));
    }

    protected void drawContent(Canvas2 gc)
    {}


    /**
     * The width and height hints are ignored; the reported size is always the content size.
     */
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        return new Point(getContentWidth(), getContentHeight());
    }

    protected int getContentWidth()
    {
        return parent.getBounds().width;
    }

    protected int getContentHeight()
    {
        return parent.getBounds().height;
    }
}
