/*
 * Maps a 1-based size index onto the factory's available sizes and requests a font of that size.
 * createScaledFont also accepts a fractional index and scales the looked-up size. Indices outside
 * 1 to the list length throw IllegalArgumentException.
 */
package com.amazon.epub.reader.swt.support;

import com.amazon.epub.reader.font.SwtFontFactory;
import com.amazon.dalvilix.common.font.LayoutFont;

public class FontFactory {
    /**
     * 
     * @param size size between 1 and fontManager.getAvailableSizes().length
     */
    public static LayoutFont createFont(SwtFontFactory fontManager, String familyName, int size) {
        return createFont(fontManager, familyName, size, false, false);
    }
    
    public static LayoutFont createFont(SwtFontFactory fontManager, String familyName, int size, boolean isBold, boolean isItalic) {
        int realSize = resolveSize(fontManager, size);
        return (LayoutFont) fontManager.createFont(familyName, realSize, isBold, isItalic, false);
    }
    
    private static int resolveSize(SwtFontFactory fontManager, int size) {
        int[] sizes = fontManager.getAvailableSizes();
        if (size < 1 || size > sizes.length) {
            throw new IllegalArgumentException(" size should be between 1 and " + sizes.length);
        }
        return sizes[size - 1];
    }

    public static LayoutFont createScaledFont(SwtFontFactory fontManager, String familyName, double finalSize, boolean isBold, boolean isItalic) {
        int scale = (int)Math.floor(finalSize);
        // Indices below 1 floor to 0, and clamping to 1 avoids dividing by zero.
        if (scale == 0)
            scale = 1;
        // Example: finalSize 2.5 gives scale 2, and with sizes[1] = 10, realSize = floor(10 / 2 *
        // 2.5) = 12.
        int realSize = (int)Math.floor((double) resolveSize(fontManager, scale) / scale * finalSize);
        return (LayoutFont) fontManager.createFont(familyName, realSize, isBold, isItalic, false);
    }

}
