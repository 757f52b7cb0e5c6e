/*
 * Reduces a color image to 16 evenly spaced gray levels through the inherited quantizeImage. It
 * supplies a 4-bit palette and a mapping that sends each 16-wide band of 0 to 255 input to one
 * palette level.
 */
package com.amazon.epub.reader.image;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * This image quantizer converts a colour bitmap to grayscale at a bit depth
 * of 4.
 */
public class GrayscaleQuantizer extends ColorQuantizer {

    /**
     * Entry k holds gray k times 0x11, so the sixteen entries span 0 to 255 in steps of 17 and
     * match exactly the values quantizeLevel returns.
     */
    private static final PaletteData PALETTE =
        new PaletteData(new RGB[]{
            new RGB(0x00, 0x00, 0x00), // 0: Black
            new RGB(0x11, 0x11, 0x11), // 1: Palette index 1
            new RGB(0x22, 0x22, 0x22), // 2: Palette index 2
            new RGB(0x33, 0x33, 0x33), // 3: Palette index 3
            new RGB(0x44, 0x44, 0x44), // 4: Palette index 4
            new RGB(0x55, 0x55, 0x55), // 5: Palette index 5
            new RGB(0x66, 0x66, 0x66), // 6: Palette index 6
            new RGB(0x77, 0x77, 0x77), // 7: Palette index 7
            new RGB(0x88, 0x88, 0x88), // 8: Palette index 8
            new RGB(0x99, 0x99, 0x99), // 9: Palette index 9
            new RGB(0xAA, 0xAA, 0xAA), // 10: Palette index a
            new RGB(0xBB, 0xBB, 0xBB), // 11: Palette index b
            new RGB(0xCC, 0xCC, 0xCC), // 12: Palette index c
            new RGB(0xDD, 0xDD, 0xDD), // 13: Palette index d
            new RGB(0xEE, 0xEE, 0xEE), // 14: Palette index e
            new RGB(0xFF, 0xFF, 0xFF), // 15: White

        });

    /**
     * mode is an inherited static field, so setting it here changes it for every quantizer. Each
     * call then quantizes with a fresh instance at 4 bits.
     */
    public static Image quantize(Image src) {
        mode = 0;
        return new GrayscaleQuantizer().quantizeImage(src, PALETTE, 4);
    }

    @Override
    protected int quantizeUnsupported(int val) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int quantizeLevel(int val) {
        if (val >= 256 * 15 / 16) {
            return 255;
        } else if (val >= 256 * 14 / 16) {
            return 255 * 14 / 15;
        } else if (val >= 256 * 13 / 16) {
            return 255 * 13 / 15;
        } else if (val >= 256 * 12 / 16) {
            return 255 * 12 / 15;
        } else if (val >= 256 * 11 / 16) {
            return 255 * 11 / 15;
        } else if (val >= 256 * 10 / 16) {
            return 255 * 10 / 15;
        } else if (val >= 256 * 9 / 16) {
            return 255 * 9 / 15;
        } else if (val >= 256 * 8 / 16) {
            return 255 * 8 / 15;
        } else if (val >= 256 * 7 / 16) {
            return 255 * 7 / 15;
        } else if (val >= 256 * 6 / 16) {
            return 255 * 6 / 15;
        } else if (val >= 256 * 5 / 16) {
            return 255 * 5 / 15;
        } else if (val >= 256 * 4 / 16) {
            return 255 * 4 / 15;
        } else if (val >= 256 * 3 / 16) {
            return 255 * 3 / 15;
        } else if (val >= 256 * 2 / 16) {
            return 255 * 2 / 15;
        } else if (val >= 256 * 1 / 16) {
            return 255 * 1 / 15;
        } else {
            return 0;
        }
    }

    @Override
    protected int getBitsPerChannel() {
        return 4;
    }

}
