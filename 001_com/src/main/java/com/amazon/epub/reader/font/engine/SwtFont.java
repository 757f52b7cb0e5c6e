/*
 * Wraps an SWT Font as an EngineFont, drawing through the caller's GC and measuring through one
 * shared GC. The first SwtFont created sets up that shared measuring context on its Display; later
 * fonts reuse it, and each font's metrics are read once at construction.
 */
package com.amazon.epub.reader.font.engine;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class SwtFont extends EngineFont {
	final Font swtFont;
	final FontMetrics metrics;
	
	public SwtFont(final Display device, final String name,
	        final int size, final boolean isBold, final boolean isItalic) {
		super(name, size, isBold, isItalic);
		// SWT.BOLD and SWT.ITALIC are separate bits, so adding them gives the same style as OR-ing
		// them.
		int style = (isBold ? SWT.BOLD:0) + (isItalic ? SWT.ITALIC:0);
		swtFont = new Font (device, name, size, style);
		// Must run before MeasureContext.getInstance is used, since it returns null until then;
		// only the first call creates the context, so later displays are ignored.
		MeasureContext.init((Display)swtFont.getDevice());
		metrics = MeasureContext.getInstance().getFontMetrics(swtFont);
	}
	
	@Override
	public int drawChar(final GC gc, final char c, final int x, final int y) {
		String charToDraw = c + "";
		drawString(gc, charToDraw, x, y);
		return MeasureContext.getInstance().textWidth(charToDraw, swtFont);
	}
	
	@Override
	public void drawString(final GC gc, final String text, final int x, final int y) {
		// The caller's font is put back afterwards, so this call leaves the GC as it found it.
		Font oldFont = gc.getFont();
		gc.setFont(swtFont);
		gc.drawText(text, x, y, true /*draw transparent*/);
		gc.setFont(oldFont);
	}
	
	@Override
	public int charWidth(final char c) {
		return MeasureContext.getInstance().textWidth(c+"", swtFont);
	}
	
	@Override
	public int stringWidth(final String text) {
		return MeasureContext.getInstance().textWidth(text, swtFont);
	}
	
	@Override
	public int getAscent() {
		// Leading is counted as part of the ascent here.
		return metrics.getLeading() + metrics.getAscent();
	}
	
	@Override
	public int getDescent() {
		return metrics.getDescent();
	}

	@Override
	public int getHeight() {
		return metrics.getHeight();
	}
	
	// A little swt utility class with support for synchronized access.
	private static class MeasureContext {
		/**
		 * Shared by all SwtFont instances; each method sets the font and reads from it under the
		 * lock, so concurrent measurements never see another call's font.
		 */
		private final GC gc;
		static MeasureContext instance = null;
		
		static MeasureContext getInstance() { 
			return instance;
		}
		
		static void init(Display d) {
			if (instance == null) {
				synchronized(MeasureContext.class) {
					if (instance == null) {
						instance = new MeasureContext(d);
					}
				}
			}
		}
		
		private MeasureContext(Display d) {
			gc = new GC(d);
		}
		
		synchronized FontMetrics getFontMetrics(Font f) {
			gc.setFont(f);
			return gc.getFontMetrics();
		}
		
		synchronized int textWidth(String text, Font font) {
			gc.setFont(font);
			return gc.textExtent(text).x;
		}
	}
}
