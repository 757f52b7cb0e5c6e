/*
 * Sizes and resamples images for grayscale display: fitSize computes a target that keeps the
 * aspect ratio inside a bounding box, and resize runs the source image data through a
 * GrayscaleScaler configured for that size, with white replacing transparent pixels by default.
 */
package com.amazon.epub.reader.dither;

import com.dalvilix.amazon.system.drawing.Size;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;

public class GrayscaleResizer extends GrayscaleScaler {	
	private static final RGB WHITE_RGB = new RGB(255, 255, 255);

	static public Image resize(Image srcBitmap, int originalWidth, int originalHeight, int newWidth, int newHeight) {
		return resize(srcBitmap, new Size(originalWidth, originalHeight), new Size(newWidth, newHeight));
	}

	static public Image resize(Image srcBitmap, Size original, Size newSize) {
		// The source is returned unchanged only when identityShortcut is false and both sizes
		// match; otherwise a new Image is built.
		if (!identityShortcut && original.equals(newSize)) {
			return srcBitmap;
		}
		else {
			ImageData srcData = srcBitmap.getImageData();
			GrayscaleResizer resizer = new GrayscaleResizer(original, newSize);
			return new Image(srcBitmap.getDevice(), resizer.scale(srcData));
		}
	}
	
	public static Size fitSize(int originalWidth, int originalHeight, int newWidth, int newHeight, boolean upscaling) {
		int wf = originalWidth;
		int hf = originalHeight;
		if (upscaling) {
			wf *= 2;
			hf *= 2;
		}
		// With upscaling the box is compared against double the original size; for 800x600 into
		// 600x800, 800*800 > 600*600, so width limits and the result is 600x450.
		if (wf > newWidth || hf > newHeight) {
			if (wf * newHeight > hf * newWidth) {
				hf = hf * newWidth / wf;
				wf = newWidth;
			}
			else {
				wf = wf * newHeight / hf;
				hf = newHeight;
			}
		}
		return new Size(wf, hf);
	}


	GrayscaleResizer(Size srcSize, Size dstSize, RGB backgroundColor) {
		this.backgroundColor = backgroundColor;
		configure(srcSize, dstSize);
		initialized = true;
	}

	GrayscaleResizer(Size originalSize, Size fitSize) {
	    this(originalSize, fitSize, WHITE_RGB);
	}
}
