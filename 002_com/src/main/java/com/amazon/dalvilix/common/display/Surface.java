package com.amazon.dalvilix.common.display;

import com.amazon.dalvilix.common.font.FontFactory;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Rectangle;

/**
 * Drawing target a reader view paints into: bitmaps, text, images, highlight shapes, clipping and
 * repaint requests.
 */
public interface Surface {

	/**
	 * Create bitmap.
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @return the canvas2
	 */
	Canvas2 createBitmap(int width, int height);

	/**
	 * Gets the paint.
	 * 
	 * @return the paint
	 */
	FontFactory getPaint();

	/**
	 * Gets the canvas state.
	 * 
	 * @return the canvas state
	 */
	ImageFactory getCanvasState();

	/**
	 * Draw text.
	 * 
	 * @param txt
	 *            the text
	 * @param indent
	 *            the indent
	 * @param suggestedY
	 *            the suggested y
	 * @param dy
	 *            the dy value
	 * @param skew
	 *            the skew value
	 */
	void drawText(String txt, int indent, int suggestedY, int dy, int skew);

	/**
	 * Draw image.
	 * 
	 * @param bitmap
	 *            the bitmap
	 * @param i
	 *            the i value
	 * @param i2
	 *            the i2
	 * @param j
	 *            the j value
	 * @param k
	 *            the k
	 */
	void drawImage(byte[] bitmap, int i, int i2, int j, int k);
	
	/**
	 * Variant of drawImage taking two int arguments and a flag for scaled drawing in place of two
	 * extra ints.
	 */
	void drawImageScaled(byte[] bitmap, int i, int i2, boolean scaled);

	/**
	 * Draw text with font.
	 * 
	 * @param txt
	 *            the text
	 * @param fontFamily
	 *            the font family
	 * @param x
	 *            the x axis
	 * @param y
	 *            the y axis
	 * @param flags
	 *            the flags
	 */
	void drawTextWithFont(String txt, String fontFamily, int x, int y, int flags);

	/**
	 * Fill rect.
	 * 
	 * @param screenRect
	 *            the screen rect
	 * @param yellow
	 *            the yellow
	 */
	void fillRect(Rectangle screenRect, HighlightColor yellow);

	/**
	 * Clip rect.
	 * 
	 * @param clipRect
	 *            the clip rect
	 */
	void clipRect(Rectangle clipRect);

	/**
	 * Invalidate.
	 * 
	 * @param dirtyRect
	 *            the dirty rect
	 */
	void invalidate(Rectangle dirtyRect);

	/**
	 * Refresh rect.
	 * 
	 * @param contentRect
	 *            the content rect
	 */
	void refreshRect(Rectangle contentRect);

	/**
	 * Transform points.
	 * 
	 * @param points
	 *            the points
	 * @param x
	 *            the x
	 * @param y
	 *            the y value
	 * @param i
	 *            the i value
	 * @param j
	 *            the j value
	 * @return the float[]
	 */
	float[] transformPoints(float[] points, int x, int y, int i, int j);

	/**
	 * Draw shape.
	 * 
	 * @param left
	 *            the left
	 * @param top
	 *            the top
	 * @param i
	 *            the i value
	 * @param width
	 *            the width
	 * @param j
	 *            the j value
	 * @param height
	 *            the height
	 * @param yellow
	 *            the yellow
	 */
	void drawShape(int left, int top, int i, int width, int j, int height,
			HighlightColor yellow);

	/**
	 * The Enum HighlightColor.
	 */
	public enum HighlightColor {
		/**
		 * Only two highlight colours exist; fillRect and drawShape take one of these.
		 */
		YELLOW, GRAY
	}

}
