/*
 * Fetches an image resource by id from the book store, decodes it through the image factory to a
 * requested size and takes its element size from the bitmap. The display mode then chooses the
 * baseline and descent in layoutImage and the vertical offset in checkLayout. redimension reloads
 * the bitmap at a size that fits the line and keeps the old bitmap if that load fails. Before
 * painting, draw asks the bitmap whether it has decoded and skips it once a failure has been
 * recorded.
 */
package com.dalvilix.layout;

import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.huffdic.index.MobiBook;
import com.dalvilix.search.LayoutBox;
import com.dalvilix.common.util.logging.Log;

/**
 * An image in the flow. The bitmap's height is stored as the element's width, and the bitmap's
 * width as the element's height, from which the baseline is set.
 */
class ImageElement extends LayoutElement {
	/**
	 * Null when the resource is missing or the first load failed; redimension keeps the previous
	 * bitmap on failure.
	 */
	private Bitmap image;
	private final ImageFactory graphicsFactory;
	private final MobiBook imageStore;
	private final int imageId;
	private final int displayMode;
	private final int targetSize;
	/**
	 * Once checkLoaded sets this, it is never cleared, so later draws stop asking the bitmap and
	 * paint nothing.
	 */
	private boolean loadFailed = false;

	public ImageElement(ImageFactory graphicsFactory, LayoutBox styleInfo, MobiBook imgStorage, int num, int displayMode, int targetSize,
			Size size, int bookPos) {
		this.graphicsFactory = graphicsFactory;
		setStyleInfo(styleInfo);
		imageStore = imgStorage;
		imageId = num;
		this.displayMode = displayMode;
		this.targetSize = targetSize;
		setBookPosition(bookPos);
		// On failure the element keeps its default size and layout, and image stays null.
		if (!loadImage(size)) {
			return;
		}
		layoutImage();
		loadFailed = false;
	}

	/**
	 * Returns false for a missing resource, a null decode, any exception or an OutOfMemoryError;
	 * the element's sizes are written only after the decode has returned a bitmap.
	 */
	private boolean loadImage(Size size) {
		byte[] data = imageStore.getResource(imageId);
		if (data == null) {
			image = null;
			return false;
		}
		try {
			image = graphicsFactory.decodeImage(data, size, targetSize);
			if (image == null) {
				Log.log(8, "Image not generated");
				return false;
			}
			setWidth(image.getHeight());
			setHeight(image.getWidth());
		} catch (Exception e) {
			Log.log(8, "Exception", e);
			image = null;
			return false;
		} catch (OutOfMemoryError e) {
			Log.log(8, "OutOfMemoryError", e);
			image = null;
			return false;
		}
		return true;
	}

	boolean hasImage() {
		return image != null;
	}

	private void layoutImage() {
		// Modes 23, 27 and 28 leave baseline and descent unchanged and are placed by line height
		// in checkLayout. The default puts the baseline at the full height, so the descent is 0
		// and the image sits on the text baseline.
		switch (displayMode) {
		case 23:
		case 27:
		case 28:
			break;
		case 24:
		    // Example for mode 24: a height of 40, font height 16 and size 12 give baseline 20 + (16 -
		    // 14) = 22 and descent 18.
		    setBaseline((getHeight() >> 1) + (getStyleInfo().getFont().getHeight() - ((getStyleInfo().getFont().getHeight() + getStyleInfo().getFont().getSize()) >> 1)));
		    setDescent(getHeight() - getBaseline());
		    break;
		case 29:
		    setBaseline(getStyleInfo().getFont().getHeight());
		    setDescent(getHeight() - getBaseline());
		    break;
		default:
		    setBaseline(getHeight());
		    setDescent(getHeight() - getBaseline());
		    break;
		}

	}

	@Override
	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * Picks a target height per mode from the height above the baseline, the room below it and the
	 * line height, keeping the width. Example for mode 24: areaHeight 30, upperBound 10, font
	 * height 16 and size 12 give lmp = 14*2 + 28 = 56 and rmp = 26*2 - 28 = 24, so 24 is used.
	 */
	public void redimension(int areaHeight, int upperBound, int lineHeight) {
		// the redimensionnement always makes an inferior size
		Size size = null;
		switch (displayMode) {
		case 23:
		case 27:
		case 28:
			size = new Size(getWidth(), lineHeight);
			break;
		case 24: {
			int lmp = ((areaHeight - getStyleInfo().getFont().getHeight()) << 1) + (getStyleInfo().getFont().getHeight() + getStyleInfo().getFont().getSize());
			int rmp = ((upperBound + getStyleInfo().getFont().getHeight()) << 1) - (getStyleInfo().getFont().getHeight() + getStyleInfo().getFont().getSize());
			int mp = lmp > rmp ? rmp : lmp;
			size = new Size(getWidth(), mp);
			break;
		}
		case 29:
			int value = getStyleInfo().getFont().getHeight();
			size = new Size(getWidth(), upperBound + value);
			break;
		default:
			size = new Size(getWidth(), areaHeight);
			break;
		}
		Bitmap previous = image;
		// A failed reload restores the old bitmap so the element still has something to draw; its
		// sizes were not rewritten by the failed load.
		if (!loadImage(size)) {
			image = previous;
		}
		layoutImage();
		Log.logIf(8, getHeight() > lineHeight || getBaseline() > areaHeight || getDescent() > upperBound,
				"error in the redimension algorithm");
	}

	@Override
	public void checkLayout(int areaHeight, int upperBound, int lineHeight) {
		int y = getY();
		switch (displayMode) {
		case 23:
			break;
		// Mode 27 centres the image: half of the spare height is added to y.
		case 27:
			setY(y + (lineHeight - getHeight() >> 1));
			break;
		case 28:
			setY(y + lineHeight - getHeight());
			break;
		// The default aligns baselines: with areaHeight 30 and baseline 22 the image moves down by
		// 8.
		default:
			setY(y + areaHeight - getBaseline());
			break;
		}
	}

	/**
	 * Asks the bitmap only while it is not ready and no failure is recorded. A failed decode or an
	 * OutOfMemoryError marks the load as failed for good.
	 */
	public void checkLoaded() {
		if (!image.isReady()) {
			if (!loadFailed) {
				try {
					loadFailed = !image.isDecoded();
				} catch (OutOfMemoryError ex) {
					Log.log(8, "OutOfmemory Exception during creation of image");
					loadFailed = true;
				}
			}
		}
	}

	@Override
	public void draw(Canvas2 canvas, int x, int y) {
		checkLoaded();
		if (!loadFailed) {
			// A zero-sized bitmap is skipped rather than drawn.
			if (image.getWidth() != 0 && image.getHeight() != 0) {
				canvas.drawImage(image, x + getX(), y + getY());
			}
		}
	}

	public int getImageId() {
		return imageId;
	}

	public boolean isOpaque() {
		return image.isAnimated();
	}

	@Override
	public boolean isSpacer() {
		return true;
	}

	@Override
	public boolean isImage() {
		return true;
	}

}
