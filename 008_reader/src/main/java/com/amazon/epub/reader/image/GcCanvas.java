/*
 * Implements the drawing interface on an SWT GC: lines, arcs and rectangles go straight through,
 * and text is delegated to a MixedFont. The SWT foreground serves as the single drawing color, and
 * fills borrow it as the background for the moment of the fill.
 */
package com.amazon.epub.reader.image;

import java.util.logging.Logger;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;

import com.amazon.epub.reader.font.MixedFont;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.amazon.system.drawing.Surface;

public class GcCanvas implements Canvas2 {

    private GC gc;

    private Logger logger = Logger.getLogger(GcCanvas.class.getPackage().getName());

    private MixedFont font;

    public GcCanvas(GC gc) {
        if (gc == null)
            throw new IllegalArgumentException("GC cannot be null");
        this.gc = gc;
    }

    /**
     * The bitmap must be a BitmapImage; any other implementation fails the cast with
     * ClassCastException.
     */
    public void drawBitmap(Bitmap bmp, int x, int y) {
        gc.drawImage(((BitmapImage)bmp).image, x, y);
    }

    public void drawGraphic(Surface bmp, int x, int y) {
        gc.drawImage(((BitmapImage)bmp).image, x, y);
    }

    /**
     * Returns silently for null or empty text, and draws nothing until setFont has installed a
     * MixedFont. A fallback font also gets a rectangle of the given width, with its top at y plus
     * ascent plus line gap and its height equal to the font's tracking.
     */
    public void drawText(char[] text, int offset, int length, int x, int y,
                         int width) {
        if (text == null || text.length <= 0)
            return;

        if (offset + length > text.length)
            throw new IndexOutOfBoundsException(
                "offest + length exceeds text.length");

        if (font != null) {
            font.drawChars(gc, text, offset, length, x, y);

            if (font.isFallback()) {
                int ascent = font.getAscent();
                gc.drawRectangle(x, y + ascent + font.getLineGap(), width,
                                 font.getTracking());
            }
        }
    }

    public void clipRect(int x, int y, int w, int h) {

    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        gc.drawLine(x1, y1, x2, y2);
    }

    public void drawArc(int x, int y, int w, int h, int start, int end) {
        gc.drawArc(x, y, w, h, start, end);
    }

    /**
     * SWT fills with the background color, so the foreground is swapped in for the fill and the
     * old background is put back afterwards.
     */
    public void fillArc(int x, int y, int w, int h, int start, int end) {
        Color oldBgColor = gc.getBackground();
        gc.setBackground(gc.getForeground());

        gc.fillArc(x, y, w, h, start, end);

        gc.setBackground(oldBgColor);
    }

    public void drawRect(int x, int y, int widht, int height) {
        gc.drawRectangle(x, y, widht, height);
    }

    public void fillRect(int x, int y, int widht, int height) {
        Color oldBgColor = gc.getBackground();
        Color oldFgColor = gc.getForeground();
        gc.setBackground(oldFgColor);

        gc.fillRectangle(x, y, widht, height);

        gc.setBackground(oldBgColor);
        gc.setForeground(oldFgColor);
    }

    /**
     * Fonts of any other class are only logged, and the previously set font stays in use.
     */
    public void setFont(Font2 newFont) {
        if (newFont instanceof MixedFont) {
            font = (MixedFont)newFont;
        } else {
            logger.warning("Unsupported font class " +
                           newFont.getClass().getName());
        }
    }

    public int getColor() {
        RGB rgb = gc.getForeground().getRGB();
        // Packs the foreground as 0xRRGGBB; for example red 18, green 52 and blue 86 give
        // 0x123456.
        return (rgb.red << 16) + (rgb.green << 8) + (rgb.blue);
    }

    public void setColor(int argb) {
        // The top byte of argb is masked off, so alpha has no effect.
        RGB rgb =
            new RGB((argb & 0xff0000) >>> 16, (argb & 0xff00) >>> 8, argb &
                    0xff);
        gc.setForeground(new Color(gc.getDevice(), rgb));
    }

    /**
     * The GC is null after this, so any later drawing call throws NullPointerException.
     */
    void dispose() {
        gc.dispose();
        gc = null;
    }
}
