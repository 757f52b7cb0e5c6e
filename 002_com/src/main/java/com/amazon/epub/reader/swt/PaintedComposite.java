package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.dither.GcCanvas;
import com.dalvilix.amazon.system.drawing.Canvas2;

import java.util.logging.Logger;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * Base class for UI elements. PaintedComposite derives the width and height of the element from its parent, and uses
 * a GC canvas to draw the UI element itself.
 */
public abstract class PaintedComposite extends Composite {

    /**
     * These shared colours are created once for the class and are never disposed here.
     */
    static final Color BLACK = new Color(null, 0, 0, 0);

    static final Color WHITE = new Color(null, 255, 255, 255);

    /**
     * The logger is named after the concrete subclass, so each subclass logs under its own name.
     */
    final Logger logger = Logger.getLogger(this.getClass().getName());

    // Parent of the PaintedComposite
    protected final Composite parent;

    /**
     * Creates a new PaintedComposite on the specified parent with the specified style.
     *
     * @param parent The parent of the PaintedComposite.
     * @param style The style to be applied (the types of styles that can be applied are enumerated in the SWT class)
     */
    public PaintedComposite(final Composite parent, final int style) {
        super(parent, style);
        this.parent = parent;
        this.addPaintListener(new PaintListener() {
            public void paintControl(final PaintEvent e) {
                PaintedComposite.this.paint(e);
            }
        });
    }

    /**
     * Fills the background of the PaintedComposite, based on its height and width, then draws it on a new GcCanvas.
     *
     * @param e The PaintEvent for repainting.
     */
    protected void paint(final PaintEvent e) {
        e.gc.setBackground(WHITE);
        e.gc.setForeground(BLACK);
        // Fills only the area from getWidth/getHeight, which subclasses may make smaller than the
        // actual bounds.
        e.gc.fillRectangle(0, 0, this.getWidth(), this.getHeight());
        this.drawContent(new GcCanvas(e.gc));
    }

    /**
     * Called by paint to actually compose the PaintedComposite.
     *
     * @param canvas Canvas to be drawn on.
     */
    protected void drawContent(final Canvas2 canvas) {
        // no default implementation
    }

    @Override
    public Point computeSize(final int wHint, final int hHint, final boolean changed) {
        // The layout hints are ignored; the preferred size is always the width and height from
        // getWidth and getHeight.
        return new Point(this.getWidth(), this.getHeight());
    }

    /**
     * Returns the width of the PaintedComponent relative to its parent.
     *
     * @return The width of the PaintedComponent.
     */
    protected int getWidth() {
        return this.parent.getBounds().width;
    }

    /**
     * Returns the height of the PaintedComponent relative to its parent.
     *
     * @return The height of the PaintedComponent.
     */
    protected int getHeight() {
        return this.parent.getBounds().height;
    }
}
