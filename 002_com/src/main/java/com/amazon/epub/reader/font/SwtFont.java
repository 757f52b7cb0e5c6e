/*
 * Adapts an SWT Font to the AbstractFont interface: the constructor builds the Font and caches its
 * metrics, drawing paints onto the GC behind a GcCanvas sink, and every width is measured through
 * one shared GcMeasurer GC. The constructor must call GcMeasurer.initialize before getInstance is
 * used, since the instance starts null.
 */
package com.amazon.epub.reader.font;

import com.amazon.epub.reader.dither.GcCanvas;
import com.amazon.epub.reader.font.engine.AbstractFont;
import com.amazon.dalvilix.common.font.BitmapSink;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * Font that draws text to an SWT GC.
 */
public class SwtFont extends AbstractFont {
    final Font font;
    final FontMetrics metrics;

    public SwtFont(Display device, String fontName, int size,
            boolean bold, boolean italic) {
        super(fontName, size, bold, italic);
        // The style bits add up: SWT uses 1 for bold and 2 for italic, so bold italic gives 3.
        int boldStyle = bold ? 1 : 0;
        int italicStyle = italic ? 2 : 0;
        font = new Font(device, fontName, size, boldStyle + italicStyle);
        // Only the first SwtFont creates the measuring GC; the displays passed by later fonts are
        // ignored.
        GcMeasurer.initialize((Display) font.getDevice());
        metrics = GcMeasurer.getInstance().getFontMetrics(font);
    }

    @Override
    public int drawChar(BitmapSink graphics, char ch, int x, int y) {
        String str = "" + ch;
        drawString(graphics, str, x, y);
        return GcMeasurer.getInstance().measureWidth(str, font);
    }

    @Override
    public void drawString(BitmapSink graphics, String text, int x, int y) {
        // The sink must be a GcCanvas, or this cast throws ClassCastException.
        GC gc = ((GcCanvas) graphics).getGc();
        // The previous font is put back afterwards so the caller's GC is left as it was; the true
        // argument draws with a transparent background.
        Font oldFont = gc.getFont();
        gc.setFont(font);
        gc.drawText(text, x, y, true);
        gc.setFont(oldFont);
    }

    @Override
    public int charWidth(char ch) {
        String str = "" + ch;
        return GcMeasurer.getInstance().measureWidth(str, font);
    }

    @Override
    public int stringWidth(String text) {
        return GcMeasurer.getInstance().measureWidth(text, font);
    }

    @Override
    public int getAscent() {
        // Leading is folded into the ascent so that ascent plus descent equals SWT's height, which
        // counts ascent, descent and leading.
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

    /**
     * Shared GC used to measure fonts and text.
     */
    private static class GcMeasurer {
        private final GC gc;

        static GcMeasurer instance = null;

        static GcMeasurer getInstance() {
            return instance;
        }

        static void initialize(Display display) {
            if (instance == null) {
                synchronized (GcMeasurer.class) {
                    if (instance == null) {
                        instance = new GcMeasurer(display);
                    }
                }
            }
        }

        private GcMeasurer(Display display) {
            this.gc = new GC(display);
        }

        /**
         * Synchronized because setting the font and reading from the shared GC must not interleave
         * with another thread's font.
         */
        synchronized FontMetrics getFontMetrics(Font font) {
            this.gc.setFont(font);
            return this.gc.getFontMetrics();
        }

        synchronized int measureWidth(String str, Font font) {
            this.gc.setFont(font);
            return this.gc.textExtent(str).x;
        }
    }
}
