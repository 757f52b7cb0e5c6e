/*
 * Holds one rasterized character, with its bitmap size, advance and bearings, and draws it into a
 * BitmapSink.
 */
package com.amazon.epub.reader.font.engine;

import com.amazon.dalvilix.common.font.BitmapSink;

/**
 * Represents a rasterized character from a FreeType font face.
 */
public class FreeTypeGlyph {

    private int bitmapRow;

    private int bitmapCol;

    private byte[] bitmap;

    private int xAdvance;

    private int pitch;

    private char ch;

    private int bearingX;

    private int bearingY;

    public char getCh() {
        return ch;
    }

    public int getGlyphWidth() {
        return xAdvance;
    }

    public void render(BitmapSink buffer, int xoffs, int yoffs) {

        // Glyphs with no bitmap columns, such as spaces, draw nothing but still report their
        // advance. yoffs is the baseline, so the bitmap's top sits bearingY above it.
        if (bitmapCol == 0) {
            return;
        }
        buffer.drawBitmap(bitmapCol, bitmapRow, bitmap, xoffs + bearingX, yoffs - bearingY);
    }
}
