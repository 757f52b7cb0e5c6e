package com.amazon.epub.reader.font.resources;

import java.util.ListResourceBundle;

/*
 * Traditional Chinese localized font information
 */
public class FontData_zh_TW extends ListResourceBundle
{
    /*
     * Default traditional Chinese fallback font family preference order.
     */
    static final Object[][] contents =
    {
        {"font.order.preference",
            new String[]{"hant"} },
        {"fallback.order.serif",
            new String[]{"hant"} },
        /* the next line declares the default fallback order */
        {"default.fallback.order",
            new String[]{"hant"} },

        {"sansserif.font.order.preference",
            new String[]{"hant"} },

        {"serif.font.order.preference",
            new String[]{"hant"} },
        { "monospaced.font.order.preference",
            new String[]{ "monospaced", "hant" } },
      };

   /*
     * Override the getContents method.
     * Returns an Object[][] with the font data.
     */
    @Override
    protected Object[][] getContents()
    {
        // As a locale-specific bundle it takes precedence over FontData_zh for Taiwan. It replaces
        // the same six order keys with "hant", and all other keys fall through the parent chain.
        return contents;
    }
}
