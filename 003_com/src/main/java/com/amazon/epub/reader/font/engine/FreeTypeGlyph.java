package com.amazon.epub.reader.font.engine;

import com.amazon.dalvilix.common.font.BitmapSink;

/**
 * FreeType wrapper glyph object
 * This is created to make native glyph more friendlier to java.
 *
 */
public class FreeTypeGlyph {
    private int bearingY;
    private int bearingX;
    private int bitmapRow;
    private int bitmapCol;
    private int xAdvance;
    private byte[] bitmap;
    private int pitch;
    private char ch;

    /**
     * Returns the glyph corresponding character
     * @return the character corresponding to this glyph
     */
    public char getCh() {
        return ch;
    }

    /**
     * Returns the width of this glyph (for character spacing / kerning)
     * @return the width of this glyph
     */
    public int getGlyphWidth() {
        return xAdvance;
    }

    /**
     * Renders this glyph to the specified graphics context
     * @param g the graphics context to render this character into
     * @param x the x position of this glyph (left spacing)
     * @param y the y position of this glyph (top spacing)
     */
    public void render(BitmapSink g, int x, int y) {
        // A zero-width bitmap, such as a space, draws nothing, but the caller still advances by
        // the glyph width.
        if (bitmapCol == 0) {
            return;
        }
        // Bearings move from the pen position to the bitmap's top left, where y is the baseline
        // and bearingY is measured upward.
        g.drawBitmap(bitmapCol, bitmapRow, bitmap, x  + bearingX, y - bearingY);
    }
}
