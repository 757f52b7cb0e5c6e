package com.amazon.epub.reader.dither;

import com.amazon.dalvilix.common.font.BitmapSink;
import com.amazon.dalvilix.common.font.LayoutFont;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.amazon.system.drawing.Surface;

import java.util.logging.Logger;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Implements a canvas for drawing bitmap on top of a SWT GC object.
 *
 */
public class GcCanvas implements BitmapSink, Canvas2 {
	/** The GC (graphics context) */
	private GC gc;

	/** Font for chars */
	private LayoutFont font;
    private Logger logger = Logger.getLogger(GcCanvas.class.getPackage().getName());
	/**
	 * Create a GcCanvas from a SWT GC
	 * @param gc the gc to draw with
	 */
	public GcCanvas(GC gc) {
		if (gc == null) {
			throw new IllegalArgumentException("GC cannot be null");
		}
		this.gc = gc;
	}

	/**
	 * @return the gc for this canvas
	 */
	public GC getGc() {
		return gc;
	}

	/**
	 * Builds a 1-bit black image whose alpha comes from pixels, so only coverage is drawn.
	 */
	public synchronized void drawBitmap(int width, int height, byte[] pixels, int destX, int destY) {
		ImageData data = new ImageData(width, height, 1, new PaletteData(new RGB[] { new RGB(0, 0, 0) }));
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// Reads rows packed at exactly width bytes each.
				data.setAlpha(x, y, 0xff & pixels[y * width + x]);
				data.setPixel(x, y, 0);
			}
		}
		Image image = new Image(Display.getCurrent(), data);
		gc.drawImage(image, destX, destY);
		image.dispose();
	}

	public void drawImage(Bitmap bm, int x, int y) {
		// The bitmap's image is disposed after a single draw, so a Bitmap cannot be drawn again.
		gc.drawImage(((ImageWrapper) bm).image, x, y);
		((ImageWrapper) bm).disposeImage();
	}

	public void drawSurface(Surface bm, int x, int y) {
		// A Surface stays alive after drawing, unlike drawImage.
		gc.drawImage(((ImageWrapper) bm).image, x, y);
	}
	
	public void drawChars(char[] chars, int start, int length, int x, int y, int width) {
		// Null or empty arrays are ignored silently; with no font set, nothing is drawn.
		if (chars==null || chars.length <= 0)
			return;
		if (start + length > chars.length)
			throw new IndexOutOfBoundsException("offest + length exceeds text.length");
		if (font != null) {
			font.draw(this, chars, start, length, x, y);
			if (font.isUnderlined()) {
				int ascent = font.getAscent();
				// The underline is drawn as a rectangle of height getScaleY, offset below y by the
				// font ascent plus getScaleX.
				gc.drawRectangle(x, y + ascent + font.getScaleX(), width, font.getScaleY());
			}
		}
	}


	public void drawLine(int startX, int startY, int endX, int endY) {
	}

	public void fillRect(int x1, int y1, int x2, int y2) {
		gc.drawLine(x1, y1, x2, y2);
	}
	
	public void drawArc(int x, int y, int width, int height, int startAngle, int sweepAngle) {
		gc.drawArc(x, y, width, height, startAngle, sweepAngle);
	}
	
	public void fillArc(int x, int y, int width, int height, int startAngle, int sweepAngle) {
		// Saves and restores the background so the temporary swap to the foreground colour does
		// not leak to later drawing.
		Color oldColor = gc.getBackground();
		gc.setBackground(gc.getForeground());
		gc.fillArc(x, y, width, height, startAngle, sweepAngle);
		gc.setBackground(oldColor);
	}
	
	public void drawRect(int x, int y, int width, int height) {
		gc.drawRectangle(x, y, width, height);
	}
	
	/**
	 * Fills with the foreground colour, then puts the background back.
	 */
	public void clearRect(int x, int y, int width, int height) {
		Color oldBg = gc.getBackground();
		Color oldFg = gc.getForeground();
		gc.setBackground(oldFg);
		gc.fillRectangle(x, y, width, height);
		gc.setBackground(oldBg);
		gc.setForeground(oldFg);
	}

	public void fillRectTranslucent(int x, int y, int width, int height, int systemColor) {
		Color oldBg = gc.getBackground();
		int oldAlpha = gc.getAlpha();
		// System colours belong to the device, so none is created or disposed here.
		gc.setBackground(gc.getDevice().getSystemColor(systemColor));
		// Draws at alpha 100 out of 255, then restores the earlier alpha.
		gc.setAlpha(100);
		gc.fillRectangle(x, y, width, height);
		gc.setBackground(oldBg);
		gc.setAlpha(oldAlpha);
	}

	public void fillArcTranslucent(int x, int y, int width, int height, int startAngle, int sweepAngle, int systemColor) {
		Color oldBg = gc.getBackground();
		int oldAlpha = gc.getAlpha();
		gc.setBackground(gc.getDevice().getSystemColor(systemColor));
		gc.setAlpha(100);
		gc.fillArc(x, y, width, height, startAngle, sweepAngle);
		gc.setBackground(oldBg);
		gc.setAlpha(oldAlpha);
	}

	public void setFont(Font2 font) {
		if (font instanceof LayoutFont) {
			this.font = (LayoutFont) font;
		} else {
            // A null font throws NullPointerException here, on getClass.
            logger.warning("Unsupported font class " + font.getClass().getName());
		}
	}

	/**
	 * @return the foreground color expressed as 0xRRGGBB
	 */
	public int getColor() {
		RGB rgb = gc.getForeground().getRGB();
		// Packs the colour as 0xRRGGBB; e.g. (18, 52, 86) gives 0x123456.
		return (rgb.red << 16) + (rgb.green << 8) + rgb.blue;
	}

	/**
	 * Sets the foreground color
	 * @param color expressed as 0xRRGGBB
	 */
	public void setColor(int color) {
		RGB rgb = new RGB((color & 0xFF0000) >>> 16, (color & 0xFF00) >>> 8, color & 0xFF);
		gc.setForeground(new Color(gc.getDevice(), rgb));
	}

	/**
	 * Disposes the graphics context
	 */
	void release() {
		// Sets gc to null afterwards, so any later call on this canvas throws
		// NullPointerException.
		gc.dispose();
		gc = null;
	}
}
