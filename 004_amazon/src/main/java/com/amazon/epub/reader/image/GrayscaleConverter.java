/*
 * Converts an SWT image to 16 gray levels. A 16-entry palette of evenly spaced grays is built
 * once, and toGrayscale passes the image, that palette and a depth of 4 bits to the inherited
 * convert. quantizeLevel maps a 0–255 level to one of the palette's gray values.
 */
package com.amazon.epub.reader.image;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public class GrayscaleConverter extends ImageConverter {

	private static final PaletteData grayPalette;

	static {
		// Sixteen entries fill a 4-bit palette exactly; each step is 0x11, so entry n holds n*0x11
		// in all three channels.
		RGB[] colors = new RGB[16];
		colors[0] = new RGB(0x00, 0x00, 0x00);
		colors[1] = new RGB(0x11, 0x11, 0x11);
		colors[2] = new RGB(0x22, 0x22, 0x22);
		colors[3] = new RGB(0x33, 0x33, 0x33);
		colors[4] = new RGB(0x44, 0x44, 0x44);
		colors[5] = new RGB(0x55, 0x55, 0x55);
		colors[6] = new RGB(0x66, 0x66, 0x66);
		colors[7] = new RGB(0x77, 0x77, 0x77);
		colors[8] = new RGB(0x88, 0x88, 0x88);
		colors[9] = new RGB(0x99, 0x99, 0x99);
		colors[10] = new RGB(0xaa, 0xaa, 0xaa);
		colors[11] = new RGB(0xbb, 0xbb, 0xbb);
		colors[12] = new RGB(0xcc, 0xcc, 0xcc);
		colors[13] = new RGB(0xdd, 0xdd, 0xdd);
		colors[14] = new RGB(0xee, 0xee, 0xee);
		colors[15] = new RGB(0xff, 0xff, 0xff);
		grayPalette = new PaletteData(colors);
	}

	public static Image toGrayscale(Image image) {
		// quality is used from a static method without qualification, so it is an inherited static
		// field, and the 0 stays set for every later user of it.
		quality = 0;
		return new GrayscaleConverter().convert(image, grayPalette, 4);
	}

	@Override
	protected int mapIndex(int bestIndex) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Takes the level's 0x10 band and returns that band's gray, band*0x11: 0x9f falls in band 0x90
	 * and yields 0x99, 0xf5 yields 0xff, and anything below 0x10, negatives included, yields 0x00.
	 */
	@Override
	protected int quantizeLevel(int level) {
		if (level >= 0xf0) {
			return 0xff;
		}
		if (level >= 0xe0) {
			return 0xee;
		}
		if (level >= 0xd0) {
			return 0xdd;
		}
		if (level >= 0xc0) {
			return 0xcc;
		}
		if (level >= 0xb0) {
			return 0xbb;
		}
		if (level >= 0xa0) {
			return 0xaa;
		}
		if (level >= 0x90) {
			return 0x99;
		}
		if (level >= 0x80) {
			return 0x88;
		}
		if (level >= 0x70) {
			return 0x77;
		}
		if (level >= 0x60) {
			return 0x66;
		}
		if (level >= 0x50) {
			return 0x55;
		}
		if (level >= 0x40) {
			return 0x44;
		}
		if (level >= 0x30) {
			return 0x33;
		}
		if (level >= 0x20) {
			return 0x22;
		}
		if (level >= 0x10) {
			return 0x11;
		}
		return 0x00;
	}

	/**
	 * Agrees with the 16-entry palette and the depth of 4 passed in toGrayscale.
	 */
	@Override
	protected int bitDepth() {
		return 4;
	}
}
