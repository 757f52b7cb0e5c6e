package com.amazon.epub.reader.font.resources;

import java.util.ListResourceBundle;

/**
 * Simplified Chinese localized font information
 */
public class FontData_zh extends ListResourceBundle
{
    /**
     * Default simplified Chinese fallback font family preference order.
     */
    static final Object[][] contents =
    {
        {"font.order.preference",
            new String[]{"hans"} },
        {"fallback.order.serif",
            new String[]{"hans"} },
        /* the next line declares the default fallback order */
        {"default.fallback.order",
            new String[]{"hans"} },

        {"sansserif.font.order.preference",
            new String[]{"hans"} },

        {"serif.font.order.preference",
            new String[]{"hans"} },
        { "monospaced.font.order.preference",
            new String[]{ "monospaced", "hans" } },
      };

   /**
     * Override the getContents method.
     * Returns an Object[][] with the font data.
     */
    @Override
    protected Object[][] getContents()
    {
        // This bundle overrides only the preference and fallback order keys, swapping in "hans"
        // where the base bundle lists "jpan". Every other key, including the code point bounds,
        // resolves through the parent FontData bundle.
        return contents;
    }
}
