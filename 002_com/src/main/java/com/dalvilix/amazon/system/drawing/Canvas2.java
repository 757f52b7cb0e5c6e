package com.dalvilix.amazon.system.drawing;

/**
 * Drawing target; colours are passed as rgb ints.
 */
public interface Canvas2 {
    
    public int getColor();
    public void setColor(final int rgb);
    public void fillRect(final int x1, final int y1, final int x2, final int y2);
    public void drawArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle);
    public void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle);
    public void drawRect(final int x, final int y, final int width, final int height);
    public void clearRect(final int x, final int y, final int width, final int height);
    public void setFont(final Font2 pFont);
    /**
     * Draws length chars from offset at x, y; width is the length of the underline an underlined
     * font gets. A range outside the array throws.
     */
    public void drawChars(final char[] cs, final int offset, final int length, final int x, final int y, final int width) throws IndexOutOfBoundsException;
    public void drawLine(final int x1, final int y1, final int x2, final int y2);
    public void drawImage(final Bitmap pImage, final int x, final int y);
    /**
     * Copies a whole surface so its top-left lands at pDestX, pDestY.
     */
    public void drawSurface(final Surface pSurface, final int pDestX, final int pDestY);
}
