package com.amazon.epub.reader.swt.util;

import com.amazon.epub.reader.font.AbstractTextFont;
import com.amazon.epub.reader.font.FontFactory;

public class FontSelector {

    /**
     * Select font by its position in the size list, neither bold nor italic
     * 
     * @param fontFactory
     *            The fontFactory to create the font
     * @param fontName
     *            The font name
     * @param size
     *            The 1-based index of the size in the factory's size array
     * @return the AbstractTextFont object
     */
    public static AbstractTextFont select(FontFactory fontFactory, String fontName, int size) {
        return selectBySizeIndex(fontFactory, fontName, size, false, false);
    }

    /**
     * Select the font by its position in the size list
     * 
     * @param fontFactory
     *            The factory for building the font
     * @param fontName
     *            The family name
     * @param size
     *            The 1-based index of the size in the factory's size array
     * @param bold
     *            Whether to make it bold weighted
     * @param italic
     *            Whether to make it italic
     * @return The created font
     */
    public static AbstractTextFont selectBySizeIndex(FontFactory fontFactory, String fontName, int size, boolean bold,
            boolean italic) {
        return (AbstractTextFont) fontFactory.createFont(fontName, pointSizeAt(fontFactory, size), bold, italic, false);
    }

    private static int pointSizeAt(FontFactory fontFactory, int size) {
        int[] sizes = fontFactory.getSizes();
        // Sizes are indexed from 1, so with four sizes only 1..4 are accepted; 0 or 5 throws.
        if (size < 1 || size > sizes.length) {
            throw new IllegalArgumentException(" size should be between 1 and " + sizes.length);
        }
        size = sizes[size - 1];
        return size;
    }

    /**
     * Create a scaled font from the font factory. The font family is decided by the fontName. The size is the point
     * size at index floor(scale), divided by that index and multiplied by scale, rounded down to int.
     * 
     * @param fontFactory
     *            The font factory, which also determines the default size of state 1
     * @param fontName
     *            The font family name
     * @param scale
     *            The screen scaling factor. For example, 1.2 = larger than state 1, and 1 = same as state 1
     * @param bold
     *            Set to true if the font style needs to be bold
     * @param italic
     *            Set to true if the font style needs to be italic
     * @return The created font
     */
    public static AbstractTextFont selectScaled(FontFactory fontFactory, String fontName, double scale, boolean bold,
            boolean italic) {
        // Scales below 1 floor to 0 and are lifted to index 1, so scale 0.5 uses the first size,
        // and a floored scale past the size count throws.
        int scalingFactor = (int) Math.floor(scale);
        if (scalingFactor == 0) {
            scalingFactor = 1;
        }
        int stateOnePointSize = pointSizeAt(fontFactory, scalingFactor);
        //Divide by scalingFactor to get the point size per unit of scale
        int pointSize = (int) Math.floor((double) stateOnePointSize / scalingFactor * scale);
        return (AbstractTextFont) fontFactory.createFont(fontName, pointSize, bold, italic, false);
    }
}
