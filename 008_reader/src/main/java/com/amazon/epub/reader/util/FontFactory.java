package com.amazon.epub.reader.util;

import com.amazon.epub.reader.font.MixedFont;

public class FontFactory {

    /** creates a font using the font category and a size index
     *  between 1 and the number of sizes the font factory offers */
    public static MixedFont createFont(com.amazon.epub.reader.font.FontFactory fontFactory,
            String category, int fontSize) {
        return createFont(fontFactory, category, fontSize, false, false);
    }

    /** creates a font using the font category, size index, bold style flag,
     *  italic style flag. The size index runs from 1 to the number of
     *  sizes the font factory offers */
    public static MixedFont createFont(com.amazon.epub.reader.font.FontFactory fontFactory,
            String category, int fontSize, boolean boldStyle, boolean italicStyle) {

        fontSize = resolveSize(fontFactory, fontSize);

        return (MixedFont) fontFactory.createFont(category, fontSize, boldStyle, italicStyle, false);
    }

    // given requested font size, return fontSize from font table.
    // throws IllegalArgumentException if size < 1 or > # of entries in table
    private static int resolveSize(com.amazon.epub.reader.font.FontFactory fontFactory, int size) {
        int[] boldSizes = fontFactory.getBoldSizes();
        // The bold size table sets the number of valid indices; index 1 maps to entry 0.
        if (size < 1 || size > boldSizes.length) {
            throw new IllegalArgumentException(" size should be between 1 and " + boldSizes.length);
        }

        return boldSizes[size - 1];
    }

    /**
     * creates a font from the font factory using the font category, a
     * fractional size index, bold style flag and italic style flag.
     * The table size for the whole part of the index (at least 1) is
     * scaled in proportion to the fractional index.
     * 
     * @param fontFactory
     * @param category
     *                the category name (serif, sans, etc...)
     * @param multFactor
     *        the fractional size index
     * @param bold
     * @param italic
     * @return the created font
     */
    public static MixedFont createScaledFont(com.amazon.epub.reader.font.FontFactory fontFactory,
            String category, double multFactor, boolean bold, boolean italic) {

        // Values below 1 floor to 0 and are raised to 1, which keeps the division below from
        // dividing by zero. Negative values floor below 0, stay as they are and make resolveSize
        // throw.
        int base = (int) Math.floor(multFactor);
        /* If it's fractional (< 1), we take a minimum
        * of 1 so floor(X) won't be 0 */
        if (base == 0) {
            base = 1;
        }
        // Size per index unit at the whole part. For a table entry of 12 at index 2 and multFactor
        // 2.5: 12/2 = 6.0, times 2.5 gives 15.
        double priorSize = ((double) resolveSize(fontFactory, base) / base);
        int calculatedSize = (int) Math.floor(priorSize * multFactor); // round
                                                                        // down

        return (MixedFont) fontFactory.createFont(category, calculatedSize, bold,
                italic, false);
    }

}
