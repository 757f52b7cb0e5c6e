/*
 * Holds one rasterized glyph returned by the native getGlyphRaster: its advance, its bearings and
 * an 8-bit coverage bitmap. render draws the glyph at a baseline position. It builds an SWT image
 * from the bitmap the first time and reuses that image afterwards.
 */
package com.amazon.epub.reader.font;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class FreeTypeGlyph {
    private char ch;
    private int xAdvance;
    private int bearingX;
    private int bearingY;
    private int pitch;
    private int bitmapRow;
    private int bitmapCol;
    private byte[] bitmap;
    private Image glyphImage;

    public char getCh() {
        return ch;
    }

    public int getGlyphWidth() {
        return xAdvance;
    }

    public void render(final GC gc, final int x, final int y) {
        // A glyph with no bitmap columns draws nothing, but it still reports its advance.
        if (bitmapCol == 0) {
            return;
        }
        // bearingX shifts the image right from the pen, and bearingY lifts its top above the
        // baseline y.
        gc.drawImage(getGlyphImage(), x + bearingX, y - bearingY);
    }

    private Image getGlyphImage() {
        if (glyphImage == null) {
            synchronized (this) {
                if (glyphImage == null) {
                    // Builds a one-colour black image whose per-pixel alpha carries the coverage,
                    // so the glyph is blended onto whatever lies behind it.
                    final ImageData imageData = new ImageData(bitmapCol, bitmapRow, 1, new PaletteData(new RGB[] { new RGB(0, 0, 0) }));
                    for (int i = 0; i < bitmapRow; i++) {
                        for (int j = 0; j < bitmapCol; j++) {
                            // The bitmap is read row by row, each row bitmapCol bytes long.
                            // Masking turns the signed byte into an alpha from 0 to 255; for
                            // example, byte -1 becomes 255.
                            imageData.setAlpha(j, i, (0 | bitmap[i * bitmapCol + j]) & 0xff);
                            imageData.setPixel(j, i, 0);
                        }
                    }
                    // Display.getCurrent() is non-null only on a UI thread, so the first render
                    // must happen there.
                    glyphImage = new Image(Display.getCurrent(), imageData);
                }
            }
        }
        return glyphImage;
    }
}
