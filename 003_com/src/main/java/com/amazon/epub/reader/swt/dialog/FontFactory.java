package com.amazon.epub.reader.swt.dialog;

import com.amazon.epub.reader.font.SwtFontFactory;
import com.amazon.dalvilix.common.font.TextFont;

/**
 * Factory class for fonts.
 */
public class FontFactory {

    /**
     * Creates a new Font.
     * @param swtFontFactory
     *            SwtFontFactory.
     * @param fontName
     *            the name of the font to create.
     * @param size
     *            the size of the font (related to the base size.)
     * @return the new created font or a known font is it was already created.
     */
    public static TextFont createFont(final SwtFontFactory swtFontFactory,
            final String fontName, final int size) {
        // The plain variant is the styled one with bold and italic switched off.
        return createStyledFont(swtFontFactory, fontName, size, false, false);
    }

    /**
     * Creates a new Font.
     * @param swtFontFactory
     *            SwtFontFactory.
     * @param fontName
     *            the name of the font to create.
     * @param size
     *            the size of the font (related to the base size.)
     * @param bold
     *            a boolean to create a bold font.
     * @param italic
     *            a boolean to create an italic font.
     * @return the new created font or a known font is it was already created.
     */
    public static TextFont createStyledFont(final SwtFontFactory swtFontFactory,
            final String fontName, final int size, final boolean bold,
            final boolean italic) {
        /*
         * Interpret the size of the font relatively to the base size of the
         * font.
         */
        return (TextFont) swtFontFactory.getFont(fontName, resolveFontSize(
                swtFontFactory, size), bold, italic, false);
    }

    // Maps a 1-based size index to the corresponding font size of the factory.
    private static int resolveFontSize(final SwtFontFactory swtFontFactory,
            final int size) {
        int[] fontSizes = swtFontFactory.getFontSizes();

        // Size indices are 1-based: 1 selects the first entry of getFontSizes(), and 0 or anything
        // above the table length is rejected.
        if (size < 1 || size > fontSizes.length) {
            throw new IllegalArgumentException(" size should be between 1 and "
                     + fontSizes.length);
        }

        return fontSizes[size - 1];
    }

    /**
     * Create a font based on scale parameter.
     * @param swtFontFactory
     *            SwtFontFactory.
     * @param fontName
     *            font name.
     * @param scale
     *            scale for the font.
     * @param bold
     *            up to the rendering.
     * @param italic
     *            up to the rendering.
     * @return a new font based on scale factor.
     */
    public static TextFont createScaledFont(final SwtFontFactory swtFontFactory,
            final String fontName, final double scale, final boolean bold,
            final boolean italic) {
        /*
         * Interpret the size of the font relatively to the base size of the font.
         */
        int scaleSize = (int) Math.floor(scale);
        // Scales below 1 floor to 0 and are raised to 1 so the table lookup is still valid.
        if (scaleSize == 0) {
            scaleSize = 1;
        }
        int size = resolveFontSize(swtFontFactory, scaleSize);
        // The table size is spread linearly over the index, e.g. scale 2.5 with table entry 2 = 12
        // gives 6 per step, so 15.
        double sizePerStep = (double) size / scaleSize;
        int scaledSize = (int) Math.floor(sizePerStep * scale);
        return (TextFont) swtFontFactory.getFont(fontName, scaledSize, bold, italic,
                false);
    }
}
