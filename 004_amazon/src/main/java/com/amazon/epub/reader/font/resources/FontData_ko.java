package com.amazon.epub.reader.font.resources;

import java.util.ListResourceBundle;

/**
 * Korean localized font information
 */
public class FontData_ko extends ListResourceBundle
{
    /**
     * Default Korean fallback font family preference order.
     */
    static final Object[][] contents =
    {
        {"font.order.preference",
            new String[]{"kore"} },
        {"fallback.order.serif",
            new String[]{"kore"} },
        /* the next line declares the default fallback order */
        {"default.fallback.order",
            new String[]{"kore"} },

        {"sansserif.font.order.preference",
            new String[]{"kore"} },

        {"serif.font.order.preference",
            new String[]{"kore"} },
        { "monospaced.font.order.preference",
            new String[]{ "monospaced", "kore" } },
     };

    /**
     * Override the getContents method.
     * @return An Object[][] with the font data.
     */
    @Override
    protected Object[][] getContents()
    {
        // ListResourceBundle looks up keys here first for a Korean locale and falls back to the
        // base FontData for any key not listed. So only the fallback order keys are overridden,
        // and the code point bounds and system default font still come from FontData.
        return contents;
    }
}
