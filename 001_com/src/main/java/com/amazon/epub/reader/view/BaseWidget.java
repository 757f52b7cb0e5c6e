/*
 * Base composite that paints itself: each paint event fills the content area white, sets black as
 * the foreground colour and hands an SwtGraphics wrapper to paintContent, which subclasses
 * override. The content size is used both for painting and for computeSize, and defaults to the
 * parent's current bounds.
 */
package com.amazon.epub.reader.view;

import java.util.logging.Logger;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

import com.amazon.epub.reader.dither.SwtGraphics;
import com.amazon.imaging.Canvas2;

public abstract class BaseWidget extends Composite {
	final Logger log = Logger.getLogger(getClass().getName());
	final protected Composite parent;
	/**
	 * Both colours are shared by every instance and created without a device; this class does not
	 * dispose them.
	 */
	static final Color BLACK = new Color(null, 0, 0, 0);
	static final Color WHITE = new Color(null, 255, 255, 255);

	public BaseWidget(final Composite parent, int style) {
		super(parent, style);
		this.parent = parent;
		this.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				paint(e);
			}

		});
	}

	protected void paint(PaintEvent e) {
		e.gc.setBackground(WHITE);
		e.gc.setForeground(BLACK);
		// Only the content rectangle is cleared, so a subclass with a smaller content size leaves
		// the rest of its bounds unpainted here.
		e.gc.fillRectangle(0, 0, getContentWidth(), getContentHeight());
		paintContent(new SwtGraphics(e.gc));
	}

	protected void paintContent(Canvas2 gr) {
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(getContentWidth(), getContentHeight());
	}

	protected int getContentWidth() {
		return parent.getBounds().width;
	}

	protected int getContentHeight() {
		return parent.getBounds().height;
	}
}
