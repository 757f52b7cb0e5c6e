package com.amazon.imaging;

public interface Canvas2 {
    int getColor();
    void setColor(int color);
    void drawRect(int l, int t, int r, int d);
    void drawBitmap(int w, int h, int xo, int yo, int mode, int color);
    void drawPath(int w, int h, int xo, int yo, int mode, int color);
    void drawOval(int l, int t, int r, int d);
    void fillRect(int l, int t, int r, int d);
    void drawSequence(Sequence seq);
    void drawText(char[] text, int offset, int length, int x, int y, int mode) throws IndexOutOfBoundsException;
    void fillOval(int l, int t, int r, int d);
    void drawImageInfo(ImageInfo img, int xo, int yo);
    void drawRenderSession(RenderSession session, int xo, int yo);
}
