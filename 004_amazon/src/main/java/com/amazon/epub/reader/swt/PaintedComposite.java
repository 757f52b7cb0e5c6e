package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.image.SwtGraphics;
import com.dalvilix.amazon.system.drawing.Canvas2;

import java.util.logging.Logger;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * base class for all painted composites. Fills the area white and hands
 * the paint event's GC to {@link #draw(Graphics)}.
 */
public abstract class PaintedComposite extends Composite {

    /**
     * Created with a null device, which uses the default display. Being static, they are shared by
     * all subclasses.
     */
    static final Color BLACK = new Color(null, 0, 0, 0);
    static final Color WHITE = new Color(null, 255, 255, 255);
    final Logger logger = Logger.getLogger(getClass().getName());
    protected final Composite parent;

    /**
     * Construct a new PaintedComposite.
     *
     * @param parent parent composite
     * @param target SWT style bits
     */
    public PaintedComposite(Composite parent, int target) {
        super(parent, target);
        this.parent = parent;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                onPaint(e);
            }
        });
    }

    /**
     * callback triggered for each paint event
     *
     * @param event the SWT PaintEvent
     */
    protected void onPaint(PaintEvent event) {
        event.gc.setBackground(WHITE);
        event.gc.setForeground(BLACK);
        // getWidth and getHeight may be overridden, so the fill covers exactly the area a subclass
        // reports.
        event.gc.fillRectangle(0, 0, getWidth(), getHeight());
        // Drawing starts after the fill, so subclass output appears on white with black as the
        // default foreground.
        draw(new SwtGraphics(event.gc));
    }

    /**
     * override with your custom paint
     *
     * @param g graphics class you'd like to paint to
     */
    protected void draw(Canvas2 g) {
    }

    /**
     * ignores the hints and returns this control's width and height, which by
     * default are the size of the parent control
     *
     * @param wHint
     * @param hHint
     * @param changed
     * @return the size
     */
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // The hints and the changed flag never affect the result. Layouts always get the size
        // reported by getWidth and getHeight.
        return new Point(getWidth(), getHeight());
    }

    /**
     * The parent's current bounds are used, so the value changes whenever the parent is resized.
     */
    protected int getWidth() {
        return parent.getBounds().width;
    }

    /**
     * Subclasses such as thin dividers override this to report a fixed height.
     */
    protected int getHeight() {
        return parent.getBounds().height;
    }

}
