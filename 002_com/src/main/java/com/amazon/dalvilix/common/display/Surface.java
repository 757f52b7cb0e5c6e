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
	 * Gets the font factory.
	 * 
	 * @return the font factory
	 */
	FontFactory getFontFactory();

	/**
	 * Gets the image factory.
	 * 
	 * @return the image factory
	 */
	ImageFactory getImageFactory();

	/**
	 * Draw the image read from a file.
	 * 
	 * @param fileName
	 *            the image file
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param x
	 *            the x axis
	 * @param y
	 *            the y axis
	 */
	void drawImageFile(String fileName, int width, int height, int x, int y);

	/**
	 * Draw image.
	 * 
	 * @param bitmap
	 *            the bitmap
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param x
	 *            the x axis
	 * @param y
	 *            the y axis
	 */
	void drawImage(byte[] bitmap, int width, int height, int x, int y);
	
	/**
	 * Variant of drawImage taking two int arguments and a flag for scaled drawing in place of two
	 * extra ints.
	 */
	void drawImageScaled(byte[] bitmap, int width, int height, boolean fillHeight);

	/**
	 * Draw text with font.
	 * 
	 * @param fontFamily
	 *            the font family
	 * @param text
	 *            the text
	 * @param size
	 *            the font size
	 * @param margin
	 *            the margin on each side
	 * @param y
	 *            the y axis
	 */
	void drawTextWithFont(String fontFamily, String text, int size, int margin, int y);

	/**
	 * Fill rect.
	 * 
	 * @param screenRect
	 *            the screen rect
	 * @param color
	 *            the highlight color
	 */
	void fillRect(Rectangle screenRect, HighlightColor color);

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
	 * @param fromX
	 *            the x extent scaled from
	 * @param fromY
	 *            the y extent scaled from
	 * @param toX
	 *            the x extent scaled to
	 * @param toY
	 *            the y extent scaled to
	 * @return the float[]
	 */
	float[] transformPoints(float[] points, int fromX, int fromY, int toX, int toY);

	/**
	 * Draw shape.
	 * 
	 * @param x
	 *            the x axis
	 * @param y
	 *            the y axis
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param startAngle
	 *            the start angle
	 * @param arcAngle
	 *            the arc angle
	 * @param color
	 *            the highlight color
	 */
	void drawShape(int x, int y, int width, int height, int startAngle, int arcAngle,
			HighlightColor color);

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
