/*
 * Converts ImageData to an 8-bit grayscale image of a configured size. configure must run first to
 * record both sizes and pick a mode. convert then notes the transparent color, and resample
 * returns the source as is for equal sizes, doubles every pixel for an exact 2x enlargement, or
 * area-averages for any other size. The row counters and accumulator live in fields and persist
 * between calls, so each instance is set up for one conversion.
 */
package com.amazon.epub.reader.dither;

import com.amazon.imaging.ImageSize;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public class ImageResampler {
    // If false, an image whose size does not change is returned as is.
    static boolean skipIdentity = true;
    public static int defaultWeight = 1;

    // Some shared, constant values.
    private static final PaletteData grayPalette;
    static final RGB white = new RGB(255, 255, 255);

    static {
        RGB[] p = new RGB[256];

        for (int i = 0; i < 256; i++) {
            p[i] = new RGB(i, i, i);
        }
        grayPalette = new PaletteData(p);
    }

    boolean ready;

    private int srcWidth, srcHeight;
    int dstWidth, dstHeight;
    private int mode;          // simple, expand, or reduce

    /**
     * Color used in place of pixels matching the transparent color; subclasses set it.
     */
    RGB background;
    private RGB transparent;
    private int rowsLeft = 0, rowIndex = 0;
    private long[] accumulator = null;

    void configure(ImageSize srcSize, ImageSize dstSize) {
        srcWidth = srcSize.width;
        srcHeight = srcSize.height;
        dstWidth = dstSize.width;
        dstHeight = dstSize.height;
        // Mode 1 returns the source ImageData itself, keeping its own depth and palette rather
        // than converting to gray.
        if (srcWidth == dstWidth && srcHeight == dstHeight) {
            mode = 1; // same size
        } else if (2 * srcWidth == dstWidth && 2 * srcHeight == dstHeight) {
            mode = 2; // exact doubling
        } else {
            mode = 0; // default
        }
        // Very large images that need averaging get no special treatment.
        if (mode == 0 && srcWidth * srcHeight >= (1 << 23)) {
        }
    }

    private int luminance(ImageData data, int x, int y) {
        int pixel = data.getPixel(x, y);
        RGB rgb = data.palette.getRGB(pixel);
        int r, g, b;

        if (transparent != null && rgb.equals(transparent)) {
            rgb = background;
        }
        r = rgb.red;
        g = rgb.green;
        b = rgb.blue;
        if (r == g && g == b) { // already gray
            return r;
        } else {
            // The weights add to 256, so white stays 255, and pure red gives 77*255>>8 = 76.
            return (77 * r + 150 * g + 29 * b) >> 8; // weighted luminance
        }
    }
    
	/**
	 * Averages by area using integers only. Each source pixel spans dstWidth horizontal units and
	 * each source row spans dstHeight vertical units, while each destination pixel covers srcWidth
	 * by srcHeight units, so the sum divided by srcWidth*srcHeight is the average. Example: width
	 * 3 to 2 with one row kept gives dst0 = (2*p0 + p1)/3.
	 */
	private ImageData averageDown(ImageData src) {
		ImageData dst = new ImageData(dstWidth, dstHeight, 8, grayPalette);
		final int dw = dstWidth;

		if (accumulator == null) {
			accumulator = new long[dstWidth];
		}

		for (int y = 0; y < src.height; y++) {
			int ch = dstHeight;
			while (ch > 0) {
				if (rowsLeft == 0) {
					for (int i = 0; i < dw; i++) {
						accumulator[i] = 0;
					}
					rowsLeft = srcHeight;
				}
				int dh = (ch < rowsLeft) ? ch : rowsLeft;
				for (int sx = 0, dx = 0, px = 0, rx = srcWidth, lum = 0; sx < srcWidth; ) {
					if (px == 0) {
						px = dw;
						lum = luminance(src, sx, y);
					}
					int n = (px < rx) ? px : rx;
					accumulator[dx] += (long) n * dh * lum;
					if ((px -= n) == 0) { sx += 1; }
					if ((rx -= n) == 0) { dx += 1; rx = srcWidth; }
				}
				if ((rowsLeft -= dh) == 0) {
					int size = srcWidth * srcHeight;
					byte[] pixels = new byte[dw];
					for (int i = 0; i < dw; i++) {
						int pixel = (int) (accumulator[i] / size);
						if (pixel < 0) { pixel = 0; }
						else if (pixel > 255) { pixel = 255; }
						pixels[i] = (byte) pixel;
					}
					// When one source row alone filled the destination row, as happens when
					// enlarging vertically, the same pixels are written again for each further
					// full row it covers. Example: heights 2 to 5 write source row 0 into rows 0
					// and 1, then its last unit starts row 2.
					do {
						dst.setPixels(0, rowIndex, dw, pixels, 0);
						rowIndex += 1;
					} while ((ch -= dh) >= dh && dh == srcHeight);
				} else {
					ch -= dh;
				}
			}
		}
		return dst;
	}

	private ImageData doubleSize(ImageData src) {
        ImageData dst = new ImageData(2 * src.width, 2 * src.height,
                                      8, grayPalette);
        int[] pixels = new int[dst.width];

        for (int y = 0; y < src.height; y++) {
            for (int x = 0; x < src.width; x++) {
                byte p = (byte) luminance(src, x, y);
                pixels[2 * x + 1] = p;
                pixels[2 * x] = p;
            }
            dst.setPixels(0, 2 * y, dst.width, pixels, 0);
            dst.setPixels(0, 2 * y + 1, dst.width, pixels, 0);
        }
        return dst;
    }

    private ImageData resample(ImageData src) {
        ImageData dst;

        if (mode == 1) {
            dst = src;
        } else if (mode == 2) {
            dst = doubleSize(src);
        } else {
            dst = averageDown(src);
        }
        return dst;
    }

    protected ImageData convert(ImageData source) {
        return convertPixels(source, 0);
    }

    protected ImageData convertPixels(ImageData source, int start) {
        ImageData dst;

        // A source without a transparent index leaves transparent as it was, which is null on a
        // fresh instance.
        if (source.transparentPixel >= 0) {
            transparent = source.palette.getRGB(source.transparentPixel);
        }
        dst = null;
        dst = resample(source);
        return dst;
    }
}
