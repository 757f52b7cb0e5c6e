/*
 * Converts an SWT image into a low-depth palette image by mapping each pixel to a luminance and
 * diffusing the quantization error to later pixels. dither walks pixels in row-major order and
 * calls ditherPixel, which picks one of five error kernels from the "ditherFilter" system
 * property. Each kernel reads neighbouring errors through a sliding window kept in instance fields
 * and refilled by advanceRow or advanceRowPair. It then quantizes through the subclass's
 * quantizeLevel or quantizeLevelAlt, as chosen by "quantizeFilter", and stores its own error for
 * later pixels. Because that window is shared instance state, calls on one instance must not
 * overlap.
 */
package com.amazon.epub.reader.dither;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * Converts an image to a reduced palette using error diffusion dithering.
 * Subclasses provide the appropriate quantization algorithms.
 */
public abstract class DitherQuantizer {

    /**
     * Read once when the class loads; 1 to 4 choose Jarvis, Sierra Lite, Sierra or Burkes, and any
     * other value chooses Stucki.
     */
    protected static int ditherFilter = Integer.getInteger("ditherFilter", 0);

    /**
     * Read once when the class loads; 1 selects quantizeLevel, any other value quantizeLevelAlt.
     */
    protected static int quantizeFilter = Integer.getInteger("quantizeFilter", 0);

    private final int quantizeMode;

    private final int ditherMode;

    /**
     * Default color for transparent pixels
     */
    private final RGB transparentColor;

    /**
     * Two error rows of width+2 entries; the two extra entries at the end are never written and
     * stay zero, padding reads at x+2 on the last columns.
     */
    private byte[][] rowErrors = null;

    // Diffused errors of the row two lines above the current pixel
    private int A2;

    /**
     * A1 is the error one column left in the row two above; B1, C1 and C2 are the same, next and
     * second-next columns.
     */
    private int A1;

    private int B1;

    private int C1;

    private int C2;

    // Diffused errors of the row directly above the current pixel
    private int AM2;

    /**
     * Same layout as the row-two-above window, for the row directly above.
     */
    private int AM1;

    private int BM1;

    private int CM1;

    private int CM2;

    // Errors of the two previous pixels in the current row
    private int B0;

    /**
     * C0 is the previous pixel's error, B0 the one before it.
     */
    private int C0;

    /**
     * White is the default background color for transparent pixels.
     */
    private static final RGB WHITE = new RGB(255, 255, 255);

    /**
     * Each instance copies the property values at construction.
     */
    private DitherQuantizer(RGB transparentColor) {
        this.transparentColor = transparentColor;
        quantizeMode = quantizeFilter;
        ditherMode = ditherFilter;
    }

    protected DitherQuantizer() {
        this(WHITE);
    }

    private int ditherPixel(int x, int y, RGB rgb) {
        int lum = luminance(rgb);
        switch (ditherMode) {
        case 0x1:
            lum = jarvisError(x, y, lum);
            break;
        case 0x2:
            lum = sierraLiteError(x, y, lum);
            break;
        case 0x3:
            lum = sierraError(x, y, lum);
            break;
        case 0x4:
            lum = burkesError(x, y, lum);
            break;
        default:
            lum = stuckiError(x, y, lum);
            break;
        }
        // The subclass shift turns the quantized luminance into the pixel value written to the
        // destination.
        lum = lum >> shift();
        return lum;
    }

    protected Image dither(Image image, PaletteData palette, int depth) {
        ImageData srcData = image.getImageData();
        ImageData dstData = new ImageData(srcData.width, srcData.height, depth, palette);
        // Allocated per call, so each image starts with zero diffused error.
        rowErrors = new byte[2][srcData.width + 2];
        byte[] rowLums = new byte[srcData.width];
        RGB transparentRgb = null;
        if (srcData.transparentPixel >= 0)
            transparentRgb = srcData.palette.getRGB(srcData.transparentPixel);
        for (int y = 0; y < srcData.height; y++) {
            for (int x = 0; x < srcData.width; x++) {
                RGB rgb = srcData.palette.getRGB(srcData.getPixel(x, y));
                // Any pixel whose colour equals the transparent pixel's colour is painted with the
                // transparent colour; with no transparent pixel the comparison against null never
                // matches.
                if (rgb.equals(transparentRgb))
                    rgb = transparentColor;
                rowLums[x] = (byte) ditherPixel(x, y, rgb);
            }
            // Pixel values pass through a byte array, so each value is kept to its low 8 bits.
            dstData.setPixels(0, y, srcData.width, rowLums, 0);
        }
        return new Image(image.getDevice(), dstData);
    }

    private int luminance(RGB rgb) {
        int r = rgb.red;
        int g = rgb.green;
        int b = rgb.blue;
        // Gray pixels return their shared channel value directly.
        if (r == g && g == b) {
            return r;
        }
        // The weights sum to 256, so the shift divides by 256; for example, pure red (255,0,0)
        // gives 19635 >> 8 = 76.
        return (77 * r + 150 * g + 29 * b) >> 8;
    }

    protected abstract int quantizeLevel(int lum);

    protected abstract int quantizeLevelAlt(int lum);

    protected abstract int shift();

    protected int quantize(int lum) {
        if (quantizeMode == 0x1)
            return quantizeLevel(lum);
        else
            return quantizeLevelAlt(lum);
    }

    protected byte[] advanceRow(int x, int y) {
        // A single buffer is enough: each entry from the row above is copied into the window
        // before this row overwrites it at the same column.
        byte[] nextErrors = rowErrors[0];
        if (x == 0) {
            if (y == 0) {
                CM2 = 0;
                CM1 = 0;
                BM1 = 0;
                AM1 = 0;
                AM2 = 0;
            } else {
                AM1 = 0;
                AM2 = 0;
                BM1 = nextErrors[x];
                CM1 = nextErrors[x + 1];
                CM2 = nextErrors[x + 2];
            }
            C0 = 0;
            B0 = 0;
        } else {
            if (y > 0) {
                AM2 = AM1;
                AM1 = BM1;
                BM1 = CM1;
                CM1 = CM2;
                CM2 = nextErrors[x + 2];
            }
        }
        return nextErrors;
    }

    protected byte[] advanceRowPair(int x, int y) {
        byte[] nextErrors, prevErrors;
        // Buffers alternate by row parity: prevErrors holds row y-1, and nextErrors still holds
        // row y-2 until this row overwrites it column by column.
        if ((y & 0x1) == 0) {
            prevErrors = rowErrors[0];
            nextErrors = rowErrors[1];
        } else {
            prevErrors = rowErrors[1];
            nextErrors = rowErrors[0];
        }
        if (x == 0) {
            if (y > 1) {
                A2 = 0;
                A1 = 0;
                B1 = nextErrors[x];
                C1 = nextErrors[x + 1];
                C2 = nextErrors[x + 2];
            } else {
                A2 = 0;
                A1 = 0;
                B1 = 0;
                C1 = 0;
                C2 = 0;
            }
            if (y == 0) {
                CM2 = 0;
                CM1 = 0;
                BM1 = 0;
                AM1 = 0;
                AM2 = 0;
            } else {
                AM1 = 0;
                AM2 = 0;
                BM1 = prevErrors[x];
                CM1 = prevErrors[x + 1];
                CM2 = prevErrors[x + 2];
            }
            C0 = 0;
            B0 = 0;
        } else {
            // After column 0, each window slides one column left and reads only the new entry at
            // x+2, which has not yet been overwritten.
            if (y > 1) {
                A2 = A1;
                A1 = B1;
                B1 = C1;
                C1 = C2;
                C2 = nextErrors[x + 2];
            }
            if (y > 0) {
                AM2 = AM1;
                AM1 = BM1;
                BM1 = CM1;
                CM1 = CM2;
                CM2 = prevErrors[x + 2];
            }
        }
        return nextErrors;
    }

    protected int stuckiError(int x, int y, int lum) {
        byte[] nextErrors = advanceRowPair(x, y);
        // Stucki weights total 42 (10 + 20 + 12); at (0,0) every window value is zero, so the
        // pixel is quantized from its own luminance alone.
        int newLum = 1 * A2 + 2 * A1 + 4 * B1 + 2 * C1 + 1 * C2;
        newLum += 2 * AM2 + 4 * AM1 + 8 * BM1 + 4 * CM1 + 2 * CM2;
        newLum += 4 * B0 + 8 * C0;
        newLum = quantize(lum + newLum / 42);
        lum -= newLum;
        B0 = C0;
        C0 = lum;
        // The error is stored as a byte, so values outside -128..127 wrap.
        nextErrors[x] = (byte) lum;
        return newLum;
    }

    protected int jarvisError(int x, int y, int lum) {
        byte[] nextErrors = advanceRowPair(x, y);
        // Jarvis weights total 48 (13 + 23 + 12), matching the divisor.
        int newLum = 1 * A2 + 3 * A1 + 5 * B1 + 3 * C1 + 1 * C2;
        newLum += 3 * AM2 + 5 * AM1 + 7 * BM1 + 5 * CM1 + 3 * CM2;
        newLum += 5 * B0 + 7 * C0;
        newLum = quantize(lum + newLum / 48);
        lum -= newLum;
        B0 = C0;
        C0 = lum;
        nextErrors[x] = (byte) lum;
        return newLum;
    }

    protected int sierraLiteError(int x, int y, int lum) {
        byte[] nextErrors = advanceRow(x, y);
        // These weights total 16 and use only the previous pixel and three pixels of the row
        // above.
        int newLum = 7 * C0;
        newLum += 1 * AM1 + 5 * BM1 + 3 * CM1;
        newLum = quantize(lum + newLum / 16);
        lum -= newLum;
        C0 = lum;
        nextErrors[x] = (byte) lum;
        return newLum;
    }

    protected int sierraError(int x, int y, int lum) {
        byte[] nextErrors = advanceRow(x, y);
        // These weights total 32 and use only the row directly above plus two previous pixels.
        int newLum = 2 * AM2 + 4 * AM1 + 8 * BM1 + 4 * CM1 + 2 * CM2;
        newLum += 4 * B0 + 8 * C0;
        newLum = quantize(lum + newLum / 32);
        lum -= newLum;
        B0 = C0;
        C0 = lum;
        nextErrors[x] = (byte) lum;
        return newLum;
    }

    protected int burkesError(int x, int y, int lum) {
        byte[] nextErrors = advanceRowPair(x, y);
        // Uses three pixels from the row two above, five from the row above and two from the
        // current row, with the weighted sum divided by 32.
        int newLum = 2 * A1 + 3 * B1 + 3 * C1;
        newLum = newLum + 2 * AM2 + 4 * AM1 + 5 * BM1 + 4 * CM1 + 2 * CM2;
        newLum = newLum + 3 * B0 + 5 * C0;
        newLum = quantize(lum + newLum / 32);
        lum -= newLum;
        B0 = C0;
        C0 = lum;
        nextErrors[x] = (byte) lum;
        return newLum;
    }
}
