package com.amazon.epub.reader.font.resources;

import java.util.ListResourceBundle;

/**
 * Simplified Chinese localized touch font information
 */
public class TouchFontData_zh extends ListResourceBundle
{
    /**
     * Default simplified Chinese fallback font family preference order.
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
        // The empty fallback order applies to Chinese locales. Other keys resolve through the
        // parent TouchFontData bundle.
        return contents;
    }
}
