/*
 * Wraps an SWT Font as an AbstractFont, so the reader's text engine can measure and draw text with
 * SWT. The constructor builds the font and reads its metrics once from a single GC shared by all
 * fonts, which later width queries reuse. Drawing instead uses the GC of the canvas passed in,
 * which must be a GraphicsContext.
 */
package com.amazon.epub.reader.font;

import com.amazon.epub.reader.font.engine.AbstractFont;
import com.amazon.epub.reader.graphics.GraphicsContext;
import com.amazon.dalvilix.common.font.BitmapSink;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class SwtFont extends AbstractFont {

    final Font font;
    final FontMetrics metrics; 
    
    public SwtFont(Display display, String name, int size, boolean bold, boolean italic) {
        super(name, size, bold, italic);
        
        // The style bits are added together, so bold plus italic gives SWT.BOLD | SWT.ITALIC, and
        // neither gives 0, the plain style.
        int style = 0;
        style += bold ? SWT.BOLD : 0;
        style += italic ? SWT.ITALIC : 0;
        
        font = new Font(display, name, size, style);
        // Only the first font ever built creates the shared GC, on its own display; later calls
        // leave it unchanged.
        FontMetricsCache.initialize((Display) font.getDevice());
        metrics = FontMetricsCache.getInstance().measure(font);
    }

    /**
     * Shared GC used to measure fonts and text
     */
    private static class FontMetricsCache {
        
        private final GC gc;
                
        static FontMetricsCache instance = null;
        
        static FontMetricsCache getInstance() {
            return instance;
        }
        
        static void initialize(Display display) {
            if (instance == null) {
                // The second check inside the lock ensures that two threads racing on the first
                // font create only one GC.
                synchronized (FontMetricsCache.class) {
                    if (instance == null) {
                        instance = new FontMetricsCache(display);
                    }
                }
            }
        }
        
        private FontMetricsCache(Display display) {
            this.gc = new GC(display);
        }
        
        /**
         * Setting the font and then reading from the shared GC must not interleave between
         * threads, or one font's metrics could be read with another font selected.
         */
        synchronized FontMetrics measure(Font font) {
            gc.setFont(font);
            return gc.getFontMetrics();
        }
        
        synchronized int measureText(String text, Font font) {
            gc.setFont(font);
            return gc.textExtent(text).x;    
        }
        
    }
    
    
    @Override
    public int drawChar(BitmapSink canvas, char ch, int x, int y) {
        // The char is drawn as a one-character string, and its measured width is returned so the
        // caller can advance x.
        String string = "" + ch;
        
        drawString(canvas, string, x, y);
        
        return FontMetricsCache.getInstance().measureText(string, font);
    }

    @Override
    public void drawString(BitmapSink canvas, String string, int x, int y) {
        GC graphics = ((GraphicsContext) canvas).getGC();
        
        // Revert font back after the draw
        Font previousFont = graphics.getFont();
        
        graphics.setFont(font);
        boolean isTransparent = true;
        // With transparent drawing, only the glyphs are painted and the background behind the text
        // is left as it was.
        graphics.drawText(string, x, y, isTransparent);
        
        graphics.setFont(previousFont);
    }

    @Override
    public int charWidth(char ch) {
        return FontMetricsCache.getInstance().measureText("" + ch, font);
    }

    @Override
    public int stringWidth(String string) {
        return FontMetricsCache.getInstance().measureText(string, font);    
    }

    @Override
    public int getAscent() {
        // The ascent includes the internal leading, so text drawn at a baseline offset by this
        // value keeps its top inside the line.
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

}
