/*
 * Supplies a base ResourceBundle in the same shape as FontData, but for the touch family keys.
 * Each family maps to ascending pairs of code point bounds, default.fallback.order is empty, a
 * font sits under system.default.font, and the decompositions string is the same as in FontData.
 * Unlike FontData it has no preference keys and no dialog, symbol or monospaced bounds, and eight
 * families add a leading 0x0000–0x00ff pair before their higher ranges. The static contents array
 * is built on class initialization, so the getFont call at size 17, for the first family listed
 * and with a different DeviceProfiles profile than FontData uses, runs once. The _ja, _ko and _zh
 * bundles only repeat the empty default.fallback.order.
 */
package com.amazon.epub.reader.font.resources;

import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;

import java.util.ListResourceBundle;

/**
  * Maps each touch font family to the Unicode code point bounds it covers, and holds
  * the fallback ordering, the system default font and the decomposition bounds.
  */
 public class TouchFontData extends ListResourceBundle
 {
    /**
      * Contents of this resource.
      */
    static final Object[][] contents =
    {
        // font family => Unicode code point bounds it covers
        {"caecilia", new int[]{
           0x0000, 0x0250,
           0x0259, 0x025A,
           0x0292, 0x0293,
           0x02BB, 0x02BE,
           0x02C6, 0x02C8,
           0x02C9, 0x02CC,
           0x02D8, 0x02DE,
           0x0300, 0x03D8,
           0x0400, 0x0500,
           0x0590, 0x07BF,
           0x0900, 0x0DFF,
           0x0F00, 0x0FFF,
           0x1E00, 0x2017,
           0x2018, 0x2023,
           0x2024, 0x2025,
           0x2026, 0x2032,
           0x2039, 0x203B,
           0x203C, 0x203D,
           0x203F, 0x2057,
           0x2058, 0x2113,
           0x2114, 0x2190,
           0xF001, 0xF003,
           0xFB00, 0xFB07
        }},
        {"baskerville", new int[]{
           0x0000, 0x0250,
           0x0259, 0x025A,
           0x0292, 0x0293,
           0x02BB, 0x02BE,
           0x02C6, 0x02C8,
           0x02C9, 0x02CC,
           0x02D8, 0x02DE,
           0x0300, 0x03D8,
           0x0400, 0x0500,
           0x0590, 0x07BF,
           0x0900, 0x0DFF,
           0x0F00, 0x0FFF,
           0x1E00, 0x2017,
           0x2018, 0x2023,
           0x2024, 0x2025,
           0x2026, 0x2032,
           0x2039, 0x203B,
           0x203C, 0x203D,
           0x203F, 0x2057,
           0x2058, 0x2113,
           0x2114, 0x2190,
           0xF001, 0xF003,
           0xFB00, 0xFB07
        }},
        {"futura", new int[]{
           0x0000, 0x0250,
           0x0259, 0x025A,
           0x0292, 0x0293,
           0x02BB, 0x02BE,
           0x02C6, 0x02C8,
           0x02C9, 0x02CC,
           0x02D8, 0x02DE,
           0x0300, 0x03D8,
           0x0400, 0x0500,
           0x0590, 0x07BF,
           0x0900, 0x0DFF,
           0x0F00, 0x0FFF,
           0x1E00, 0x2017,
           0x2018, 0x2023,
           0x2024, 0x2025,
           0x2026, 0x2032,
           0x2039, 0x203B,
           0x203C, 0x203D,
           0x203F, 0x2057,
           0x2058, 0x2113,
           0x2114, 0x2190,
           0xF001, 0xF003,
           0xFB00, 0xFB07
        }},
        {"helvetica", new int[]{
           0x0000, 0x0250,
           0x0259, 0x025A,
           0x0292, 0x0293,
           0x02BB, 0x02BE,
           0x02C6, 0x02C8,
           0x02C9, 0x02CC,
           0x02D8, 0x02DE,
           0x0300, 0x03D8,
           0x0400, 0x0500,
           0x0590, 0x07BF,
           0x0900, 0x0DFF,
           0x0F00, 0x0FFF,
           0x1E00, 0x2017,
           0x2018, 0x2023,
           0x2024, 0x2025,
           0x2026, 0x2032,
           0x2039, 0x203B,
           0x203C, 0x203D,
           0x203F, 0x2057,
           0x2058, 0x2113,
           0x2114, 0x2190,
           0xF001, 0xF003,
           0xFB00, 0xFB07
        }},
        {"palatino", new int[]{
           0x0000, 0x0250,
           0x0259, 0x025A,
           0x0292, 0x0293,
           0x02BB, 0x02BE,
           0x02C6, 0x02C8,
           0x02C9, 0x02CC,
           0x02D8, 0x02DE,
           0x0300, 0x03D8,
           0x0400, 0x0500,
           0x0590, 0x07BF,
           0x0900, 0x0DFF,
           0x0F00, 0x0FFF,
           0x1E00, 0x2017,
           0x2018, 0x2023,
           0x2024, 0x2025,
           0x2026, 0x2032,
           0x2039, 0x203B,
           0x203C, 0x203D,
           0x203F, 0x2057,
           0x2058, 0x2113,
           0x2114, 0x2190,
           0xF001, 0xF003,
           0xFB00, 0xFB07
        }},
        {"caeciliaco", new int[]{
           0x0000, 0x0250,
           0x0259, 0x025A,
           0x0292, 0x0293,
           0x02BB, 0x02BE,
           0x02C6, 0x02C8,
           0x02C9, 0x02CC,
           0x02D8, 0x02DE,
           0x0300, 0x03D8,
           0x0400, 0x0500,
           0x0590, 0x07BF,
           0x0900, 0x0DFF,
           0x0F00, 0x0FFF,
           0x1E00, 0x2017,
           0x2018, 0x2023,
           0x2024, 0x2025,
           0x2026, 0x2032,
           0x2039, 0x203B,
           0x203C, 0x203D,
           0x203F, 0x2057,
           0x2058, 0x2113,
           0x2114, 0x2190,
           0xF001, 0xF003,
           0xFB00, 0xFB07
        }},
        {"jatbmincho", new int[]{
           0x0000, 0x00ff,
           0x3000, 0x3100,
           0x31f0, 0x3500,
           0x4e00, 0x9fd0,
           0xf900, 0xfb00,
           0xfe30, 0xfe50,
           0xff00, 0xffff
        }},
        {"jatbgothic", new int[]{
           0x0000, 0x00ff,
           0x3000, 0x3100,
           0x31f0, 0x3500,
           0x4e00, 0x9fd0,
           0xf900, 0xfb00,
           0xfe30, 0xfe50,
           0xff00, 0xffff
        }},
        {"kogothic", new int[]{
           0x0000, 0x00ff,
           0x3000, 0x3100,
           0x3130, 0x3190,
           0x3200, 0x3400,
           0x4e00, 0x9fd0,
           0xac00, 0xd7b0,
           0xf900, 0xfb00,
           0xff00, 0xfffc
        }},
        {"komyeongjo", new int[]{
           0x0000, 0x00ff,
           0x3000, 0x3100,
           0x3130, 0x3190,
           0x3200, 0x3400,
           0x4e00, 0x9fd0,
           0xac00, 0xd7b0,
           0xf900, 0xfb00,
           0xff00, 0xfffc
        }},
        {"zhheis", new int[]{
           0x0000, 0x00ff,
           0x2e80, 0x2fe0,
           0x3000, 0x3130,
           0x31c0, 0x31f0,
           0x3200, 0x3500,
           0x4e00, 0x9fd0,
           0xf900, 0xfb00,
           0xfe30, 0xfe70,
           0xff00, 0xfffc
        }},
        {"zhsongs", new int[]{
           0x0000, 0x00ff,
           0x2e80, 0x2fe0,
           0x2ff0, 0x3130,
           0x3200, 0x3500,
           0x4e00, 0x9fd0,
           0xf900, 0xfb00,
           0xfe30, 0xfe70,
           0xff00, 0xfffc
        }},
        {"zhheit", new int[]{
           0x0000, 0x00ff,
           0x2e80, 0x2fe0,
           0x3000, 0x3130,
           0x31c0, 0x31f0,
           0x3200, 0x3500,
           0x4e00, 0x9fd0,
           0xf900, 0xfb00,
           0xfe30, 0xfe70,
           0xff00, 0xfffc
        }},
        {"zhsongt", new int[]{
           0x0000, 0x00ff,
           0x2e80, 0x2fe0,
           0x2ff0, 0x3130,
           0x3200, 0x3500,
           0x4e00, 0x9fd0,
           0xf900, 0xfb00,
           0xfe30, 0xfe70,
           0xff00, 0xfffc
        }},
        {"alt", new int[]{
           0x0, 0xfffc
        }},
        {"code2000", new int[]{
           0x100, 0xfffc
        }},
        { "default.fallback.order", new String[]{} },
        // System default font.
        {"system.default.font", FreeTypeFontManager.getInstance()
            .getFont(DeviceProfiles.paperwhiteProfile,"caecilia",17,false,false)},

        // Hex code point bounds, separated by semicolons.
        {"decompositions", "" +

            "100;" +
            "10f;" +
            "112;" +
            "125;" +
            "128;" +
            "130;" +
            "132;" +
            "137;" +
            "139;" +
            "148;" +
            "14c;" +
            "151;" +
            "154;" +
            "15f;" +
            "162;" +
            "165;" +
            "168;" +
            "177;" +
            "179;" +
            "17c;" +
            "1a0;" +
            "1a1;" +
            "1af;" +
            "1b0;" +
            "1c4;" +
            "1dc;" +
            "1de;" +
            "1e3;" +
            "1e6;" +
            "1eb;" +
            "1f0;" +
            "1f1;" +
            "1f8;" +
            "21c;" +
            "21e;" +
            "220;" +
            "226;" +
            "234;" +
            "1e00;" +
            "1ed7;" +
            "1f00;" +
            "1f15;" +
            "1f18;" +
            "1f1d;" +
            "1f20;" +
            "1f7e;" +
            "1f80;" +
            "1fff;" +
            "2160;" +
            "2180;"
            + ""},
     };

    /**
     * Override the getContents method.
     * Returns an Object[][] with the font data.
     */
    @Override
    protected Object[][] getContents()
    {
        // ListResourceBundle reads this array once per bundle instance, when the table is first
        // needed, and keeps the arrays by reference, so changing an int[] obtained through
        // getObject alters it for later lookups. Each family array has an even length, with each
        // lower bound before its upper one and each pair above the previous one. For example, the
        // leading 0x0000–0x00ff pair of the eight touch families sits below their next pair, which
        // begins at 0x2e80, 0x3000 or 0x3000. The alt family covers 0x0 to 0xfffc in a single
        // pair.
        return contents;
    }
}
