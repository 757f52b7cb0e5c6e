package com.amazon.epub.reader.font.resources;

import java.util.ListResourceBundle;

/**
 * Korean localized touch font information
 */
public class TouchFontData_ko extends ListResourceBundle
{
    /**
     * Default Korean fallback font family preference order.
     */
    static final Object[][] contents =
    {
        {"default.fallback.order",
            new String[]{} },
     };

    /**
     * Override the getContents method.
     * Returns an Object[][] with the font data.
     */
    @Override
    protected Object[][] getContents()
    {
        // The empty fallback order replaces the parent value for Korean. All other keys come from
        // TouchFontData.
        return contents;
    }
}
