/*
 * Implements BaseFont with an SWT Font and measures through one shared off-screen GC. The first
 * SystemFont created initialises MetricsCache with its display. From then on every SystemFont
 * measures text and reads metrics through that single GC under its lock, so measuring never
 * touches the GC a caller draws on.
 */
package com.amazon.epub.reader.font;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class SystemFont extends BaseFont {
	final Font font;
	final FontMetrics metrics;

	public SystemFont(final Display display, final String name, final int size,
			final boolean bold, final boolean italic) {
		super(size, bold, italic);
		final int boldFlag = (bold ? SWT.BOLD : 0x0);
		final int italicFlag = (italic ? SWT.ITALIC : 0x0);
		// SWT.BOLD and SWT.ITALIC are separate bits, so adding them gives the same value as
		// combining them.
		font = new Font(display, name, size, boldFlag + italicFlag);
		// Only the first call creates the cache; fonts on later displays reuse the first GC.
		MetricsCache.init((Display) font.getDevice());
		this.metrics = MetricsCache.getInstance().getFontMetrics(font);
	}

	@Override
	public int drawChar(final GC gc, final char ch, final int x, final int y) {
		drawString(gc, "" + ch, x, y);
		return MetricsCache.getInstance().measureText("" + ch, font);
	}

	@Override
	public void drawString(final GC gc, final String str, final int x, final int y) {
		// The caller's GC font is restored after drawing, so the caller's GC state is unchanged.
		final Font previousFont = gc.getFont();
		gc.setFont(font);
		// Transparent drawing leaves the background behind the text unfilled.
		gc.drawText(str, x, y, true);
		gc.setFont(previousFont);
	}

	@Override
	public int charWidth(final char ch) {
		return MetricsCache.getInstance().measureText("" + ch, font);
	}

	@Override
	public int stringWidth(final String str) {
		return MetricsCache.getInstance().measureText(str, font);
	}

	@Override
	public int getAscent() {
		// The leading is counted into the ascent, so it is also part of the height that MixedFont
		// reports.
		return metrics.getLeading() + metrics.getAscent();
	}

	@Override
	public int getDescent() {
		return metrics.getDescent();
	}

	private static class MetricsCache {
	    private final GC gc;
	    static MetricsCache instance = null;

	    static MetricsCache getInstance() {
	        return instance;
	    }

	    static void init(final Display display) {
	        if (instance == null) {
	            synchronized (MetricsCache.class) {
	                if (instance == null) {
	                    instance = new MetricsCache(display);
	                }
	            }
	        }
	    }

	    private MetricsCache(final Display display) {
	        gc = new GC(display);
	    }

	    /**
	     * Both methods set the font on the shared GC first, so the lock stops one caller's font
	     * being swapped in before another caller's measurement.
	     */
	    synchronized FontMetrics getFontMetrics(final Font font) {
	        gc.setFont(font);
	        return gc.getFontMetrics();
	    }

	    synchronized int measureText(final String str, final Font font) {
	        gc.setFont(font);
	        return gc.textExtent(str).x;
	    }
	}
}
