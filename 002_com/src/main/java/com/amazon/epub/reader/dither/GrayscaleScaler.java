/*
 * Converts palette-based ImageData into 8-bit, 256-level gray ImageData at a new size. configure
 * picks one of three paths from the source and destination sizes; scale then records the
 * transparent color and dispatches to a plain copy, a 2x pixel doubling or a weighted area
 * average, each reading pixels through grayAt. The area path keeps its progress in instance fields
 * that are not reset on return, so an instance serves one image, as GrayscaleResizer.resize uses
 * it.
 */
package com.amazon.epub.reader.dither;

import com.dalvilix.amazon.system.drawing.Size;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * A grayscale image (of 256 grayscale levels) scaler.
 *
 */
public class GrayscaleScaler {
	static boolean identityShortcut = true;

	/**
	 * Image scaling mode.
	 */
	public static int scaleMode = 1;
	
	/**
	 * Entry i is gray i, so an output pixel value equals its gray level.
	 */
	private static final PaletteData grayPalette;
	static {
		RGB[] lut = new RGB[256];
		for (int i = 0; i < 256; ++i) {
			lut[i] = new RGB(i, i, i);
		}
		grayPalette = new PaletteData(lut);
	}
	
	static final RGB white = new RGB(255, 255, 255);

	boolean initialized;
	
	private int srcWidth;
	private int srcHeight;
	int dstWidth;
	int dstHeight;

	/**
	 * Scale factor.
	 * 0 = General
	 * 1 = Identity
	 * 2 = Double
	 */
	private int scaleFactor;
	
	RGB backgroundColor;
	private RGB transparentRgb;

	/** state variable used by downscaleArea(). */
	private int rowsRemaining = 0;
	/** state variable used by downscaleArea(). */
	private int outputRow = 0;
	/** rows of pixel data, used by downscaleArea(). */
	private long[] accumulator = null;
	
	void configure(Size src, Size dst) {
		srcWidth  = src.width;
		srcHeight = src.height;
		dstWidth  = dst.width;
		dstHeight = dst.height;
				
		// For example 100x50 to 100x50 selects 1, 100x50 to 200x100 selects 2, and any other pair
		// selects 0.
		if (srcWidth==dstWidth && srcHeight==dstHeight) {
			scaleFactor = 1;
		}
		else {
			if (2*srcWidth == dstWidth && 2*srcHeight==dstHeight) {
				scaleFactor = 2;
			}
			else {
				scaleFactor = 0;
			}
		}
	
		if (scaleFactor==0) {
			if (srcWidth * srcHeight >= (2048 * 1024 * 4)) {
			}
		}
	}
	
	private int grayAt(ImageData src, int x, int y) {
		int p = src.getPixel(x, y);
		RGB rgb = src.palette.getRGB(p);
		// Transparent pixels take the background color before conversion.
		if (transparentRgb!=null && rgb.equals(transparentRgb)) {
			rgb = backgroundColor;
		}
		int r = rgb.red;
		int g = rgb.green;
		int b = rgb.blue;
		int gray;
		if (r==g && g==b) {
			gray = r;
		}
		else {
			// The weights sum to 256, so the shift yields 0..255; pure red 255 gives 76.
			gray = (77 * r + 150 * g + 29 * b) >> 8;
		}
		return gray;
	}

	
	private ImageData downscaleArea(ImageData src) {
		ImageData dst = new ImageData(dstWidth, dstHeight, 8, grayPalette);
		int x, x2, y, sum;
		int rowBudget, divisor, amount, value, dither, ratio;
		
		if (accumulator==null) {
			accumulator = new long[dstWidth];
		}

		/* Scan source rows */
		for (y=0;y<src.height;y++) {
			// Each source row carries dstHeight units of vertical weight and each output row needs
			// srcHeight units, so every output pixel collects srcWidth*srcHeight units in total,
			// the divisor used when the row is emitted.
			rowBudget = dstHeight;
			while (rowBudget>0) {
				if (rowsRemaining == 0) {
					/* Reset accumulator */
					for (x=0;x<dstWidth;x++) {
						accumulator[x] = 0;
					}
					rowsRemaining = srcHeight;
				}
				if (rowBudget < rowsRemaining) {
					amount = rowBudget;
				}
				else {
					amount = rowsRemaining;
				}
				x = 0;
				x2 = 0;
				ratio = 0;
				divisor = srcWidth;
				dither = 0;
				// The horizontal split works the same way: with srcWidth 3 and dstWidth 2, pixel 0
				// gives 2 units to output 0, pixel 1 gives 1 to each, and pixel 2 gives 2 to
				// output 1.
				while (x < srcWidth) {
					if (ratio == 0) {
						ratio = dstWidth;
						dither = grayAt(src,x,y);
					}
					if (ratio<divisor) {
						value = ratio;
					}
					else {
						value = divisor;
					}
					accumulator[x2] += (long) value * amount * dither;
					if ((ratio -= value) == 0) {
						x++;
					}
					if ((divisor -= value) == 0) {
						x2++;
						divisor = srcWidth;
					}
				}
				if ((rowsRemaining -= amount) == 0) {
					int nbytes = srcWidth * srcHeight;
					byte[] buf = new byte[dstWidth];
					for (x = 0; x < dstWidth; x++) {
						sum = (int) (accumulator[x] / nbytes);
						if (sum < 0) {
							sum = 0;
						}
						else if (sum > 255) {
							sum = 255;
						}
						buf[x] = (byte) sum;
					}
					// When a whole output row comes from one source row, it is written again for
					// each further whole output row the budget still covers; going from 2 rows
					// high to 4 writes each row twice.
					do {
						dst.setPixels(0, outputRow, dstWidth, buf, 0);
						outputRow++;
					} while (  (rowBudget -= amount) >= amount  &&  amount==srcHeight);
				}
				else {
					rowBudget -= amount;
				}
			}
		}
	
		return dst;
	}


	private ImageData upscaleDouble(ImageData src) {
		ImageData dst = new ImageData(src.width * 2, src.height * 2, 8, grayPalette);
		int[] row = new int[dst.width];
		int x, y;
		byte p;
		for (y = 0; y < src.height; ++y) {
			for (x = 0; x < src.width; ++x) {
				p = (byte) grayAt(src, x, y);
				row[2 * x + 1] = p;
				row[2 * x + 0] = p;
			}
			dst.setPixels(0, 2 * y, dst.width, row, 0);
			dst.setPixels(0, 2 * y + 1, dst.width, row, 0);
		}
		return dst;
	}

	private ImageData scaleByMode(ImageData src) {
		ImageData dst;
		// The identity path returns the source data as is, without gray conversion.
		if (scaleFactor==1) {
			dst = src;
		}
		else if (scaleFactor==2) {
			dst = upscaleDouble(src);
		}
		else {
			dst = downscaleArea(src);
		}
		return dst;
	}

	protected ImageData scale(ImageData src) {
		return scaleWithOption(src, 0);
	}

	protected ImageData scaleWithOption(ImageData src, int option) {
		if (src.transparentPixel >= 0) {
			transparentRgb = src.palette.getRGB(src.transparentPixel);
		}
		ImageData dst = null;
		dst = scaleByMode(src);
		return dst;
	}
	
}
