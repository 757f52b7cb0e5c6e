/*
 * Drawing surface with a current colour and font that later draw calls use. It draws line, arc,
 * rectangle, oval and text primitives, and places decoded images or whole render sessions at an
 * offset.
 */
package com.amazon.imaging;

public interface Canvas2 {
    int getColor();
    void setColor(int color);
    void drawLine(int x1, int y1, int x2, int y2);
    void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);
    void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);
    void drawRect(int x, int y, int width, int height);
    void fillRect(int x, int y, int width, int height);
    void setFont(Sequence font);
    void drawText(char[] text, int offset, int length, int x, int y, int mode) throws IndexOutOfBoundsException;
    void fillOval(int l, int t, int r, int d);
    void drawImageInfo(ImageInfo img, int xo, int yo);
    void drawRenderSession(RenderSession session, int xo, int yo);
}
