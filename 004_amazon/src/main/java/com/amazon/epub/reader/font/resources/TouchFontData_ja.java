package com.amazon.epub.reader.font.resources;

import java.util.ListResourceBundle;

/**
 * Japanese localized touch font information.
 */
public class TouchFontData_ja extends ListResourceBundle
{
    /**
     * Default Japanese fallback font family preference order.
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
        // The empty array overrides the parent's "default.fallback.order" for Japanese. Lookups of
        // other keys fall back to TouchFontData.
        return contents;
    }

}
