/*
 * Scales palette-based SWT image data into 8-bit data over a 256-entry gray palette. configure
 * must run first; it records source and destination sizes and picks a mode: 1 returns the source
 * unchanged, 2 doubles each pixel both ways, and 0 averages by overlapping area. resample or
 * resampleImage then records the source's transparent color and dispatches through scaleByMode,
 * with luminance giving each pixel's gray. downsampleAverage keeps its accumulator, remaining row
 * units and output row in fields, so they persist across calls on one instance.
 */
package com.amazon.epub.reader.image;

import com.dalvilix.amazon.system.drawing.Size;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public class ImageResampler {

	static boolean enabled = true;

	public static int quality = 1;

	private static final PaletteData grayPalette;

	static final RGB white = new RGB(255, 255, 255);

	boolean pending;
	private int srcWidth, srcHeight;
	int dstWidth, dstHeight;
	private int mode;

	RGB replacement;
	private RGB transparentColor;

	static {
		// One entry per byte value, so a stored gray byte equals its own palette index.
		RGB[] colors = new RGB[0x100];
		for (int gray = 0; gray < 0x100; ++gray) {
			colors[gray] = new RGB(gray, gray, gray);
		}
		grayPalette = new PaletteData(colors);
	}

	void configure(Size src, Size dest) {
		srcWidth = src.width;
		srcHeight = src.height;
		dstWidth = dest.width;
		dstHeight = dest.height;
		// For example, 100x50 to 200x100 gives mode 2, while 100x50 to 40x20, or to 150x75, gives
		// mode 0.
		if (srcWidth == dstWidth && srcHeight == dstHeight) {
			mode = 1;
		} else if (srcWidth * 2 == dstWidth && srcHeight * 2 == dstHeight) {
			mode = 2;
		} else {
			mode = 0;
		}
		if (mode == 0 && srcWidth * srcHeight >= 0x800000) {
		}
	}

	private int luminance(ImageData image, int x, int y) {
		int rgbPixel = image.getPixel(x, y);
		RGB rgb = image.palette.getRGB(rgbPixel);
		// substitute the transparent color
		if (transparentColor != null && rgb.equals(transparentColor)) {
			rgb = replacement;
		}
		
		int red = rgb.red;
		int green = rgb.green;
		int blue = rgb.blue;
		// Pure grays skip the weighting; the weights 77+150+29 sum to 256, so >>8 divides them
		// out: pure red 255 gives 255*77>>8 = 76.
		if (red == green && green == blue) {
			return red;
		}
		return (red * 77 + green * 150 + blue * 29) >> 8;
	}

	/**
	 * Each source pixel spans dstWidth units across and each destination pixel srcWidth units, so
	 * their overlaps weight the sum: for widths 3 to 2, destination 0 gets 2*p0+1*p1 and
	 * destination 1 gets 1*p1+2*p2.
	 */
	private ImageData downsampleAverage(ImageData src) {

		// Averaging downsample
		ImageData dst = new ImageData(dstWidth, dstHeight, 8, grayPalette); 
		if (accumulator == null) {
			accumulator = new long[dstWidth];
		}
		for (int srcY = 0; srcY < src.height; ++srcY) {
			// Vertically each source row offers dstHeight units, yCons, and rows counts the units
			// the current destination row still needs.
			for (int yCons = dstHeight; yCons > 0;) {
				if (rows == 0) {
					for (int i = 0; i < dstWidth; ++i) {
						accumulator[i] = 0;
					}
					rows = srcHeight;
				}
				int yUse = (yCons < rows) ? yCons : rows;
				int xCons = srcWidth;
				int xProd = 0;
				int gray = 0;
				for (int srcX = 0, dstX = 0; srcX < srcWidth;) {
					if (xProd == 0) {
						xProd = dstWidth;
						gray = luminance(src, srcX, srcY);
					}
					int xUse = (xProd < xCons) ? xProd : xCons;
					accumulator[dstX] += (long) xUse * yUse * gray;
					if ((xProd -= xUse) == 0) {
						++srcX;
					}
					if ((xCons -= xUse) == 0) {
						++dstX;
						xCons = srcWidth;
					}
				}
				if ((rows -= yUse) == 0) {
					// Every destination pixel has taken srcWidth*srcHeight weight units in all, so
					// the division yields the mean gray.
					int area = srcWidth * srcHeight;
					byte[] targetLine = new byte[dstWidth];
					for (int i = 0; i < dstWidth; ++i) {
						int level = (int) (accumulator[i] / area);
						if (level < 0) {
							level = 0;
						} else if (level > 0xff) {
							level = 0xff;
						}
						targetLine[i] = (byte) level;
					}
					// When a whole destination row fits inside one source row, the same line is
					// written again while that source row still has a full row's units left.
					do {
						dst.setPixels(0, dstY, dstWidth, targetLine, 0);
						++dstY;
					} while ((yCons -= yUse) >= yUse && yUse == srcHeight);
					continue;
				}
				yCons -= yUse;
			}
		}
		return dst;
	}

	private ImageData upscaleDouble(ImageData src) {
		// Each gray is written twice within a line and each line to two rows, so one pixel becomes
		// a 2x2 block.
		ImageData dst = new ImageData(2 * src.width, 2 * src.height, 8, grayPalette); 
		int[] line = new int[dst.width];
		for (int srcY = 0; srcY < src.height; ++srcY) {
			for (int srcX = 0; srcX < src.width; ++srcX) {
				byte gray = (byte) luminance(src, srcX, srcY);
				line[2 * srcX] = gray;
				line[2 * srcX + 1] = gray;
			}
			dst.setPixels(0, 2 * srcY, dst.width, line, 0);
			dst.setPixels(0, 2 * srcY + 1, dst.width, line, 0);
		}
		return dst;
	}

	private ImageData scaleByMode(ImageData src) { 
		ImageData dst;
		if (mode == 1) {
			dst = src;
		} else if (mode == 2) {
			dst = upscaleDouble(src);
		} else {
			dst = downsampleAverage(src);
		}
		return dst;
	}

	protected ImageData resample(ImageData src) {
		return resampleImage(src, 0);
	}

	/**
	 * Records the transparent color, if any, and scales the image
	 * according to the configured mode.
	 * 
	 * @param src the source image
	 * @param options currently unused
	 * @return the scaled image
	 */
	protected ImageData resampleImage(ImageData src, int options) {
		// A negative transparentPixel means none is set; transparentColor then keeps whatever an
		// earlier call stored.
		if (src.transparentPixel >= 0) {
			transparentColor = src.palette.getRGB(src.transparentPixel);
		}
		return scaleByMode(src);
	}

	// We keep the accumulator buffer as an instance variable
	private long[] accumulator = null;

	// Remaining source rows for the current destination row
	private int rows = 0;

	// The next destination line to produce
	private int dstY = 0;
}
