/*
 * Turns an SWT image into a 16-level grayscale image by running the inherited DitherQuantizer
 * dither with a fixed gray palette, while quantizeLevelAlt supplies the level each input value
 * snaps to.
 */
package com.amazon.epub.reader.dither;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public class GrayConverter extends DitherQuantizer
{
	/**
	 * Sixteen grays in steps of 17 from 0 to 255, the same values quantizeLevelAlt returns.
	 */
	private static final PaletteData grayPalette = new PaletteData(new RGB[]{
		new RGB(0, 0, 0), new RGB(17, 17, 17), new RGB(34, 34, 34), new RGB(51, 51, 51), new RGB(68, 68, 68),
		new RGB(85, 85, 85), new RGB(102, 102, 102), new RGB(119, 119, 119), new RGB(136, 136, 136), 
		new RGB(153, 153, 153), new RGB(170, 170, 170), new RGB(187, 187, 187), new RGB(204, 204, 204), 
		new RGB(221, 221, 221), new RGB(238, 238, 238), new RGB(255, 255, 255)
	});

	@SuppressWarnings("deprecation")
	public static Image toGray(Image sourceImage) {
		// quantizeFilter is assigned inside a static method, so it is a static field shared by
		// every quantizer, and the value stays set for later calls.
		quantizeFilter = 0;
		
		GrayConverter converter = new GrayConverter();
		return converter.dither(sourceImage, grayPalette, 4);
	}

	@Override
	protected int quantizeLevel(int s) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected int quantizeLevelAlt(int s) {

		// s: 0 - 255
		if (s >= 240) return 255;
		// Each band of 16 input values maps to one palette gray; for example, 130 falls in
		// 128..143 and becomes 136.
		if (s >= 224) return 238;
		if (s >= 208) return 221;
		if (s >= 192) return 204;
		if (s >= 176) return 187;
		if (s >= 160) return 170;
		if (s >= 144) return 153;
		if (s >= 128) return 136;
		if (s >= 112) return 119;
		if (s >= 96)  return 102;
		if (s >= 80)  return 85;
		if (s >= 64)  return 68;
		if (s >= 48)  return 51;
		if (s >= 32)  return 34;
		if (s >= 16)  return 17;
		return 0;
	}
		

	@Override
	protected int shift() { return 4; }
	
}
