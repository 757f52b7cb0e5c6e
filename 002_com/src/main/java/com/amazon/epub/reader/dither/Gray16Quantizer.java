/*
 * Reduces an image to sixteen evenly spaced gray levels by handing ImageDitherer.ditherImage a
 * 16-entry gray palette and a per-value rounding rule; only the color path is supported, since
 * quantizeMono throws.
 */
package com.amazon.epub.reader.dither;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public class Gray16Quantizer extends ImageDitherer {

	/**
	 * Entry k holds gray 17*k, so index 0 is black and index 15 is white.
	 */
	private static final PaletteData PALETTE = new PaletteData(new RGB[] {
		new RGB(0, 0, 0),
		new RGB(17, 17, 17),
		new RGB(34, 34, 34),
		new RGB(51, 51, 51),
		new RGB(68, 68, 68),
		new RGB(85, 85, 85),
		new RGB(102, 102, 102),
		new RGB(119, 119, 119),
		new RGB(136, 136, 136),
		new RGB(153, 153, 153),
		new RGB(170, 170, 170),
		new RGB(187, 187, 187),
		new RGB(204, 204, 204),
		new RGB(221, 221, 221),
		new RGB(238, 238, 238),
		new RGB(255, 255, 255) });

	public static Image quantize(Image image) {
		quantizeFilter = 0;
		return new Gray16Quantizer().ditherImage(image, PALETTE, 4);
	}
	
	@Override
	protected int quantizeMono(int gray) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected int quantizeColor(int gray) {
		// Each band of 16 input values maps to 17 times its band number: gray 200 falls in the
		// band starting at 192 (band 12) and becomes 204, which is palette entry 12.
		if (gray >= 240) {
			return 255;
		}
		else if (gray >= 224) {
			return 238;
		}
		else if (gray >= 208) {
			return 221;
		}
		else if (gray >= 192) {
			return 204;
		}
		else if (gray >= 176) {
			return 187;
		}
		else if (gray >= 160) {
			return 170;
		}
		else if (gray >= 144) {
			return 153;
		}
		else if (gray >= 128) {
			return 136;
		}
		else if (gray >= 112) {
			return 119;
		}
		else if (gray >= 96) {
			return 102;
		}
		else if (gray >= 80) {
			return 85;
		}
		else if (gray >= 64) {
			return 68;
		}
		else if (gray >= 48) {
			return 51;
		}
		else if (gray >= 32) {
			return 34;
		}
		else if (gray >= 16) {
			return 17;
		}
		else {
			return 0;
		}
	}
	
	@Override
	protected int shiftBits() {
		return 4;
	}
}
