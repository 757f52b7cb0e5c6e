package com.amazon.dalvilix.common.font;

/**
 * Target that receives rendered glyph bitmaps.
 */
public interface BitmapSink {

    /**
     * Each byte in alphaValues is one pixel's alpha, for a width by height bitmap at x, y.
     */
    void drawBitmap(int width, int height, byte[] alphaValues, int x, int y);

}
