/*
 * Drawing surface the reader engines paint through: text, pixel runs, images, raw bytes,
 * rectangles, clipping, point transforms, highlights and bitmaps. It also hands out the font and
 * image factories that BookDocument passes to the MOBI 7 controller.
 */
package com.amazon.dalvilix.common.render;

import com.amazon.dalvilix.common.font.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Rectangle;

public interface Renderer
{
    /**
     * Colour choices accepted by highlight and highlightRegion.
     */
    enum HighlightColor
    {
        YELLOW,
        GRAY
    }
    
    public void drawText(String text, int dest_x, int dest_y, int flags, int length);
    public void drawPixels(int[] pixels, int length, int flags);
    public void drawImage(byte[] handle, int x, int y, int orientation, int offset);
    public void drawBytes(byte[] bytes, int offset, int length, boolean needsPadding);
    public void drawLabeledText(String label, String resourceId, int offsetLeft, int offsetTop, int alignment);
    public void highlight(Rectangle origin, HighlightColor color);
    public void highlightRegion(int left, int top, int right, int bottom, int element, int index, HighlightColor color);
    public void fillRect(Rectangle rectangle);
    public void drawRect(Rectangle paint);
    public void clipRect(Rectangle rectangle);
    public float[] transformPoints(float[] points, int start, int length, int dx, int dy);
    public Canvas2 createBitmap(int width, int height);
    /**
     * BookDocument passes getCanvas first and getPaint second to BookController.create.
     */
    public ImageFactory getPaint();
    public FontFactory getCanvas();
}
