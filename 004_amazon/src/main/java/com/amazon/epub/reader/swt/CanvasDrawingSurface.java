package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.image.SwtGraphics;
import com.amazon.epub.reader.render.SwtImage;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.utils.StringTruncator;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.Canvas2;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;

/**
 * Drawing surface backed by an offscreen SWT image; offsetBy hands out a child surface whose image
 * flush later scales and draws onto this one.
 */
public class CanvasDrawingSurface implements Surface {

	private Canvas canvas;

	
	private GC gc;

	
	private Image image;
	private Canvas2 graphics;

	
	private Rectangle imageBounds;
	/**
	 * The next surface to be added as image in the current surface
	 */
	private CanvasDrawingSurface nextSurface = null;

	CanvasDrawingSurface(Canvas canvas) {
		this.canvas = canvas;

	}

	/**
	 * The image takes the canvas origin but the given size; the fill covers the canvas size, so a
	 * buffer larger than the canvas keeps an unfilled margin.
	 */
	public void initBuffer(int width, int height) {
		Rectangle rectangle = canvas.getBounds();
		rectangle.width = width;
		rectangle.height = height;
		image = new Image(canvas.getDisplay(), rectangle);

		gc = new GC(image);
		Point point = canvas.getSize();
		gc.fillRectangle(0, 0, point.x, point.y);

		graphics = new SwtGraphics(gc);

	}

	/**
	 * Null until initBuffer runs, which is why the drawing methods below return early on a null
	 * graphics.
	 */
	public Canvas2 getPaint() {

		return graphics;
	}

	public void drawText(FontFactory fontprovider, String fontName, String text,
			int fontSize, int margin, int top) {

		// To prevent the null pointer exception while loading the image.
		if (graphics == null)
			return;

		Font2 font = fontprovider.createFont(
				"SansSerif-aa", fontSize, false,
				false, false);

		graphics.setFont(font);

		// imageBounds is only set by drawImageFile; until then the buffer's bounds are used. The
		// text is cut to fit inside the margins on both sides.
		Rectangle bounds = imageBounds != null ? imageBounds : image.getBounds();
		text = StringTruncator.truncate(text, font, bounds.width - margin
				* 2);
		int w = font.stringWidth(text);

		char[] chars = text.toCharArray();
		// Centres the text horizontally, e.g. width 600 and text width 200 start it at x 200.
		graphics.drawChars(chars, 0, chars.length, (bounds.width - w) / 2,
				top, w);
	}

	/**
	 * Loads an image from the given path, draws it at the origin and records its bounds for later
	 * text layout.
	 */
	public void drawImageFile(String imagePath) {

		// To prevent the null pointer exception while loading the image.
		if (graphics == null)
			return;

		Image fileImage = new Image(canvas.getDisplay(), imagePath);
		imageBounds = fileImage.getBounds();

		SwtImage image = new SwtImage(fileImage, imageBounds.width,
				imageBounds.height);

		graphics.drawImage(image, 0, 0);
		fileImage.dispose();

	}

	public void clipTo(com.dalvilix.amazon.system.drawing.Rectangle clip) {

		// To prevent the null pointer exception while loading the image.
		if (graphics == null)
			return;
		graphics.setClip(clip.x, clip.y, clip.width, clip.height);
	}

	public void fillRect(com.dalvilix.amazon.system.drawing.Rectangle r) {

		// To prevent the null pointer exception while loading the image.
		if (graphics == null)
			return;
		// The previous cursor is saved so it is restored once the fill is done.
		int cursor = graphics.getCursor();
		graphics.setCursor(32512);
		graphics.fillRect(r.x, r.y, r.width, r.height);

		graphics.setCursor(cursor);
	}

	GC getGc() {
		return gc;
	}

	Image getImage() {
		return image;
	}

	/**
	 * Both SWT resources must be released by hand; the GC is disposed before the image it draws
	 * on.
	 */
	void disposeResources() {
		gc.dispose();

		image.dispose();
	}

	@Override
	public void flush() {

		// if there is nothing added on this Canvas2
		if (nextSurface == null)
			return;
		// scale the next surface to the size of this surface
		Image scaledImage = SwtUtils.scaleImage(nextSurface.getImage(),
				image.getBounds().width, image.getBounds().height,
				canvas.getShell());

		// The scaled image is a new resource, separate from the child's image, so both are
		// disposed below after drawing.
		Rectangle bounds = scaledImage.getBounds();
		SwtImage image = new SwtImage(scaledImage, bounds.width,
				bounds.height);

		graphics.drawImage(image, 0, 0);

		// dispose the memory for this surface
		scaledImage.dispose();
		image.release();
		nextSurface.disposeResources();

		// reset the nextSurface
		nextSurface = null;
	}

	/**
	 * Only one child surface exists at a time; an earlier one is disposed before being replaced.
	 * The dx and dy are used as the child buffer size.
	 */
	@Override
	public Surface offsetBy(int dx, int dy) {
		if (nextSurface != null) {
			nextSurface.disposeResources();
			nextSurface = null;
		}

		nextSurface = new CanvasDrawingSurface(canvas);

		nextSurface.initBuffer(dx, dy);

		return nextSurface;
	}

	@Override
	public float[] transformPoints(float[] points, int dpiFrom, int dpiTo,
			int dx, int dy) {
		Transform transform = new Transform(canvas.getDisplay());
		// The points array is changed in place and also returned.
		transform.scale(dx / (float) dpiFrom, dy / (float) dpiTo);
		transform.transform(points);
		transform.dispose();

		return points;
	}

}
