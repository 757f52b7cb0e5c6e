package com.amazon.epub.reader.image;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

import com.dalvilix.amazon.system.drawing.Size;

/**
 * Area-averaging grayscale image scaler working on SWT image data.
 */
public class AreaAveragingFilter {
    // when true, images are filtered even if source and target sizes are equal
    static boolean preserveIdentity = true;

    /**
     * Area-averaging scaler producing 8-bit gray image data with a 256-entry gray palette.
     */
    public static int quality = 1;

    private final static PaletteData GRAY_PALETTE;

    static final RGB WHITE = new RGB(255, 255, 255);

    static {
        // Palette index equals gray level, so pixel bytes store the gray value directly.
        RGB colors[] = new RGB[256];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = new RGB(i, i, i);
        }
        GRAY_PALETTE = new PaletteData(colors);
    }

    /* configured is true if the subclass has been configured with a size. */
    boolean configured;

    private int srcWidth;

    private int srcHeight;

    int dstWidth;

    int dstHeight;

    /*
     * 1: source and destination sizes are equal, 2: scale up by exactly two,
     * 0: area-averaging scale.
     */
    private int mode;

    RGB fillColor = null;

    private RGB transparentColor = null;

    private int rowsRemaining = 0; // How many rows remain to be done

    // in rowAccumulator
    private int outputRow = 0; // Where to put the next row in the

    // destination
    private long[] rowAccumulator = null;

    void setSize(Size src, Size dest) {
        srcWidth = src.width;
        srcHeight = src.height;
        dstWidth = dest.width;
        dstHeight = dest.height;
        // Equal sizes copy through, exact doubling replicates pixels, anything else uses area
        // averaging.
        if (srcWidth == dstWidth && srcHeight == dstHeight) {
            mode = 1;
        } else if (2 * srcWidth == dstWidth && 2 * srcHeight == dstHeight) {
            mode = 2;
        } else {
            mode = 0;
            if (srcWidth * srcHeight >= 0x800000) {
            }
        }
    }

    private int grayAt(ImageData dat, int x, int y) {
        int pix = dat.getPixel(x, y);
        RGB rgb = dat.palette.getRGB(pix);
        if (transparentColor != null && rgb.equals(transparentColor)) {
            // Transparent pixels are replaced by the fill colour before conversion to gray.
            rgb = fillColor;
        }
        int r = rgb.red;
        int g = rgb.green;
        int b = rgb.blue;
        // Pixels that are already gray skip the weighting so their value is kept exactly.
        if (r == g && g == b) {
            return r;
        }
        // luminance weights 0.299, 0.587 and 0.114, scaled by 256
        int gray = (77 * r + 150 * g + 29 * b) >> 8;
        return gray;
    }

    private ImageData scaleDown(ImageData imageData) {
        ImageData scaledImageData =
            new ImageData(dstWidth, dstHeight, 8, GRAY_PALETTE);
        if (rowAccumulator == null) {
            // The accumulator persists across calls on the same filter, as do rowsRemaining and
            // outputRow.
            rowAccumulator = new long[dstWidth];
        }
        for (int srcRow = 0; srcRow < imageData.height; srcRow++) {

            // Each source row is weighted dstHeight times in total across destination rows,
            // matching the srcHeight-row weight of each output row.
            int destRowsRemainingInPass = dstHeight;
            while (destRowsRemainingInPass > 0) {
                // Don't start a new accumulation until the accumulator
                // buffer has been flushed.
                if (rowsRemaining == 0) {
                    // Reset before running loop
                    for (int i = 0; i < dstWidth; i++) {
                        rowAccumulator[i] = 0;
                    }
                    rowsRemaining = srcHeight;
                }

                int destRowsToDo; // The number of rows to get from
                // this source line
                if (destRowsRemainingInPass < rowsRemaining) {
                    // don't do more than we are supposed to
                    destRowsToDo = destRowsRemainingInPass;
                } else {
                    destRowsToDo = rowsRemaining;
                }
                // Do one source row.
                int destCol = 0;
                // The row accumulator is destination-sized.
                // On each loop, handle a group of source pixels that
                // contribute to a single destination pixel, or to a run of
                // destination pixels.
                int srcCol = 0; // source column index
                int destColsLeftInSrcPixel = 0;
                // Each source pixel is split into dstWidth parts and each destination pixel
                // collects srcWidth parts, so the weights cover both grids exactly.
                int srcColsLeftInDestPixel = srcWidth;
                int pixel = 0; // gray value of the current source pixel
                while (srcCol < srcWidth) {
                    if (destColsLeftInSrcPixel == 0) {
                        pixel = grayAt(imageData, srcCol, srcRow);
                        destColsLeftInSrcPixel = dstWidth;
                    }
                    // Get the number of pixels to be read.
                    int toGo;
                    if (destColsLeftInSrcPixel < srcColsLeftInDestPixel) {
                        toGo = destColsLeftInSrcPixel;
                    } else {
                        toGo = srcColsLeftInDestPixel;
                    }
                    // Weight is horizontal overlap times vertical overlap; a 4-to-2 scale gives
                    // each output pixel 2 columns by 2 rows of weight 2 each.
                    long contribution = (long) toGo * destRowsToDo * pixel;
                    rowAccumulator[destCol] += contribution;
                    destColsLeftInSrcPixel -= toGo;
                    if (destColsLeftInSrcPixel == 0) {
                        // Bump up source column.
                        srcCol++;
                    }
                    srcColsLeftInDestPixel -= toGo;
                    if (srcColsLeftInDestPixel == 0) {
                        // Bump up destination column for next time.
                        destCol++;
                        srcColsLeftInDestPixel = srcWidth;
                    }
                }
                rowsRemaining -= destRowsToDo;
                if (rowsRemaining == 0) {
                    // It's time to write out all filled-in rows of the
                    // accumulator.
                    int divisor = srcWidth * srcHeight;
                    byte[] outputBuffer = new byte[dstWidth];
                    for (int i = 0; i < dstWidth; i++) {
                        int v = (int) (rowAccumulator[i] / divisor);
                        if (v < 0) {
                            v = 0;
                        } else if (v > 0xFF) {
                            v = 0xFF;
                        }
                        outputBuffer[i] = (byte)v;
                    }
                    // When one source row covers several whole destination rows, the same output
                    // row is written repeatedly.
                    do {
                        scaledImageData
                                .setPixels(0, outputRow, dstWidth, outputBuffer, 0);
                        outputRow++;
                    } while ((destRowsRemainingInPass -= destRowsToDo) >= destRowsToDo &&
                             destRowsToDo == srcHeight);
                } else {
                    destRowsRemainingInPass -= destRowsToDo;
                }
            }
        }
        return scaledImageData;
    }

    private ImageData scaleUp2x(ImageData imageData) {
        ImageData scaledImageData =
            new ImageData(imageData.width * 2, imageData.height * 2, 8,
                          GRAY_PALETTE);
        // The row buffer is twice the source width; each pixel fills two adjacent columns and the
        // row is written twice.
        int[] rows = new int[scaledImageData.width];
        for (int y = 0; y < imageData.height; y++) {
            for (int x = 0; x < imageData.width; x++) {
                byte gray = (byte)grayAt(imageData, x, y);
                rows[x * 2 + 1] = gray;
                rows[x * 2] = gray;
            }
            scaledImageData.setPixels(0, y * 2, scaledImageData.width,
                                      rows, 0);
            scaledImageData.setPixels(0, y * 2 + 1,
                                      scaledImageData.width, rows, 0);
        }
        return scaledImageData;
    }

    private ImageData selectMode(ImageData imageData) {
        ImageData scaledImageData;
        if (mode == 1) {
            // No scaling needed.
            scaledImageData = imageData;
            if (preserveIdentity) {
                scaledImageData = new ImageData(imageData.width, imageData.height, 8,
                                                GRAY_PALETTE);
                for (int y = 0; y < imageData.height; y++) {
                    for (int x = 0; x < imageData.width; x++) {
                        scaledImageData.setPixel(x, y, grayAt(imageData, x, y));
                    }
                }
            }
        } else if (mode == 2) {
            // The easiest case, handle by replicating pixels
            scaledImageData = scaleUp2x(imageData);
        } else {
            scaledImageData = scaleDown(imageData);
        }
        return scaledImageData;
    }

    protected ImageData filter(ImageData imagedata) {
        return filterWithQuality(imagedata, 0);
    }

    protected ImageData filterWithQuality(ImageData imageData, int quality) {
        // The transparent colour is taken from the palette only when the image declares a
        // transparent pixel.
        if (imageData.transparentPixel >= 0) {
            transparentColor =
                    imageData.palette.getRGB(imageData.transparentPixel);
        }
        ImageData result = null;
        result = selectMode(imageData);
        return result;
    }
}
