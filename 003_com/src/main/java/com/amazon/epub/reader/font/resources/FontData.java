package com.amazon.epub.reader.font.resources;

import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.dalvilix.common.reader.KindleSkinFactory;

import java.util.ListResourceBundle;

/**
 * Font tables for the reader, served through the standard ResourceBundle lookup. The value type
 * depends on the key, so a caller must cast to match: int[] for a font or script name, String[]
 * for the order keys, a String for "decompositions", and whatever getFont returns for
 * "system.default.font". The whole table, including the getFont call, is built when this class is
 * initialized, not when a bundle is first fetched. An exception from getInstance or getFont
 * therefore surfaces as ExceptionInInitializerError, and later uses of the class fail with
 * NoClassDefFoundError.
 */
public class FontData extends ListResourceBundle {
    static final Object[][] contents = {
        {
           "dialog",
           // code point ranges
           new int[] {
                 0x0000, 0x0250, // Basic Latin, Latin-1 Supplement, Latin Extended-A and -B
                 0x0259, 0x025a, // schwa
                 0x0292, 0x0293, // ezh
                 0x02bb, 0x02be, // modifier letters
                 0x02c6, 0x02c8, // modifier circumflex, caron
                 0x02c9, 0x02cc, // modifier macron, acute, grave
                 0x02d8, 0x02de, // breve, dot above, ring above, ogonek, tilde, double acute accent
                 0x0300, 0x03d8, // combining diacritics, Greek
                 0x0400, 0x0500, // Cyrillic
                 0x0590, 0x07bf, // Hebrew, Arabic, Syriac, Thaana
                 0x0900, 0x0dff, // Devanagari to Sinhala
                 0x0f00, 0x0fff, // Tibetan
                 0x1e00, 0x2017, // Latin Extended Additional, Greek Extended, general punctuation
                 0x2018, 0x2023, // quotation marks, daggers, bullet
                 0x2024, 0x2025, // one dot leader
                 0x2026, 0x2032, // ellipsis to prime
                 0x2039, 0x203b, // single angle quotation marks
                 0x203c, 0x203d, // double exclamation mark
                 0x203f, 0x2057, // further punctuation
                 0x2058, 0x2113, // punctuation, superscripts, currency and letterlike symbols
                 0x2114, 0x2190, // letterlike symbols, number forms
                 0xf001, 0xf003, // private use area
                 0xfb00, 0xfb07  // Latin ligatures
           }
        },
        {
           "serif",
           // code point ranges
           new int[] {
                 0x0000, 0x0250, // Basic Latin, Latin-1 Supplement, Latin Extended-A and -B
                 0x0259, 0x025a, // schwa
                 0x0292, 0x0293, // ezh
                 0x02bb, 0x02be, // modifier letters
                 0x02c6, 0x02c8, // modifier circumflex, caron
                 0x02c9, 0x02cc, // modifier macron, acute, grave
                 0x02d8, 0x02de, // breve, dot above, ring above, ogonek, tilde, double acute accent
                 0x0300, 0x03d8, // combining diacritics, Greek
                 0x0400, 0x0500, // Cyrillic
                 0x0590, 0x07bf, // Hebrew, Arabic, Syriac, Thaana
                 0x0900, 0x0dff, // Devanagari to Sinhala
                 0x0f00, 0x0fff, // Tibetan
                 0x1e00, 0x2017, // Latin Extended Additional, Greek Extended, general punctuation
                 0x2018, 0x2023, // quotation marks, daggers, bullet
                 0x2024, 0x2025, // one dot leader
                 0x2026, 0x2032, // ellipsis to prime
                 0x2039, 0x203b, // single angle quotation marks
                 0x203c, 0x203d, // double exclamation mark
                 0x203f, 0x2057, // further punctuation
                 0x2058, 0x2113, // punctuation, superscripts, currency and letterlike symbols
                 0x2114, 0x2190, // letterlike symbols, number forms
                 0xf001, 0xf003, // private use area
                 0xfb00, 0xfb07  // Latin ligatures
           }
        },
        {
           "sansserif",
           // code point ranges
           new int[] {
                 0x0000, 0x0250, // Basic Latin, Latin-1 Supplement, Latin Extended-A and -B
                 0x0259, 0x025a, // schwa
                 0x0292, 0x0293, // ezh
                 0x02bb, 0x02be, // modifier letters
                 0x02c6, 0x02c8, // modifier circumflex, caron
                 0x02c9, 0x02cc, // modifier macron, acute, grave
                 0x02d8, 0x02de, // breve, dot above, ring above, ogonek, tilde, double acute accent
                 0x0300, 0x03d8, // combining diacritics, Greek
                 0x0400, 0x0500, // Cyrillic
                 0x0590, 0x07bf, // Hebrew, Arabic, Syriac, Thaana
                 0x0900, 0x0dff, // Devanagari to Sinhala
                 0x0f00, 0x0fff, // Tibetan
                 0x1e00, 0x2017, // Latin Extended Additional, Greek Extended, general punctuation
                 0x2018, 0x2023, // quotation marks, daggers, bullet
                 0x2024, 0x2025, // one dot leader
                 0x2026, 0x2032, // ellipsis to prime
                 0x2039, 0x203b, // single angle quotation marks
                 0x203c, 0x203d, // double exclamation mark
                 0x203f, 0x2057, // further punctuation
                 0x2058, 0x2113, // punctuation, superscripts, currency and letterlike symbols
                 0x2114, 0x2190, // letterlike symbols, number forms
                 0xf001, 0xf003, // private use area
                 0xfb00, 0xfb07  // Latin ligatures
           }
        },
        {
           "monospaced",
           new int[] {
                 0x0000, 0x0250, // Basic Latin, Latin-1 Supplement, Latin Extended-A and -B
                 0x0259, 0x025a, // schwa
                 0x0292, 0x0293, // ezh
                 0x02bb, 0x02be, // modifier letters
                 0x02c6, 0x02c8, // modifier circumflex, caron
                 0x02c9, 0x02cc, // modifier macron, acute, grave
                 0x02d8, 0x02de, // breve, dot above, ring above, ogonek, tilde, double acute accent
                 0x0300, 0x03d8, // combining diacritics, Greek
                 0x0400, 0x0500, // Cyrillic
                 0x0590, 0x07bf, // Hebrew, Arabic, Syriac, Thaana
                 0x0900, 0x0dff, // Devanagari to Sinhala
                 0x0f00, 0x0fff, // Tibetan
                 0x1e00, 0x2017, // Latin Extended Additional, Greek Extended, general punctuation
                 0x2018, 0x2023, // quotation marks, daggers, bullet
                 0x2024, 0x2025, // one dot leader
                 0x2026, 0x2032, // ellipsis to prime
                 0x2039, 0x203b, // single angle quotation marks
                 0x203c, 0x203d, // double exclamation mark
                 0x203f, 0x2057, // further punctuation
                 0x2058, 0x2113, // punctuation, superscripts, currency and letterlike symbols
                 0x2114, 0x2190, // letterlike symbols, number forms
                 0xf001, 0xf003, // private use area
                 0xfb00, 0xfb07  // Latin ligatures
           }
        },
        {
           "symbol",
           new int[] {
                 /*** modifier letters ***/
                 0x02be, 0x02c0,
                 0x02c8, 0x02c9,
                 0x02cc, 0x02cd,
                 0x02d0, 0x02d1,
                 /*** punctuation and letterlike symbols ***/
                 0x2017, 0x2018,
                 0x2023, 0x2024,
                 0x2025, 0x2026,
                 0x2032, 0x2039,
                 0x203b, 0x203c,
                 0x203d, 0x203f,
                 0x2057, 0x2058,
                 0x2113, 0x2114,
                 /*** arrows and further symbol blocks ***/
                 0x2190, 0x2800,
                 0x2900, 0x2c00,
           }
        },
        {
           "monospacedsymbol",
           new int[] {
                 /*** modifier letters ***/
                 0x02be, 0x02c0,
                 0x02c8, 0x02c9,
                 0x02cc, 0x02cd,
                 0x02d0, 0x02d1,
                 /*** punctuation and letterlike symbols ***/
                 0x2017, 0x2018,
                 0x2023, 0x2024,
                 0x2025, 0x2026,
                 0x2032, 0x2039,
                 0x203b, 0x203c,
                 0x203d, 0x203f,
                 0x2057, 0x2058,
                 0x2113, 0x2114,
                 /*** arrows and further symbol blocks ***/
                 0x2190, 0x2800,
                 0x2900, 0x2c00,
           }
        },
        {
           // non-symbol scripts
           "jpan",
           new int[] {
                 0x3000, 0x3100, // CJK symbols and punctuation, hiragana, katakana
                 0x31f0, 0x3500, // katakana phonetic extensions, enclosed CJK, CJK compatibility
                 0x4e00, 0x9fd0, // CJK unified ideographs
                 0xf900, 0xfb00, // CJK compatibility ideographs
                 0xfe30, 0xfe50, // CJK compatibility forms
                 0xff00, 0xffff, // halfwidth and fullwidth forms, specials
           }
        },
        {
           // non-symbol scripts
           "kore",
           new int[] {
                 0x3000, 0x3100, // CJK symbols and punctuation, hiragana, katakana
                 0x3130, 0x3190, // Hangul compatibility jamo
                 0x3200, 0x3400, // enclosed CJK, CJK compatibility
                 0x4e00, 0x9fd0, // CJK unified ideographs
                 0xac00, 0xd7b0, // Hangul syllables
                 0xf900, 0xfb00, // CJK compatibility ideographs
                 0xff00, 0xfffc, // halfwidth and fullwidth forms, specials
           }
        },
        {
           // non-symbol scripts
           "hans",
           new int[] {
                 0x2e80, 0x2fe0, // CJK radicals, Kangxi radicals
                 0x3000, 0x3130, // CJK symbols and punctuation, kana, bopomofo
                 0x31c0, 0x31f0, // CJK strokes
                 0x3200, 0x3500, // enclosed CJK, CJK compatibility
                 0x4e00, 0x9fd0, // CJK unified ideographs
                 0xf900, 0xfb00, // CJK compatibility ideographs
                 0xfe30, 0xfe70, // CJK compatibility forms, small form variants
                 0xff00, 0xfffc, // halfwidth and fullwidth forms, specials
           }
        },
        {
           // non-symbol scripts
           "hant",
           new int[] {
                 0x2e80, 0x2fe0, // CJK radicals, Kangxi radicals
                 0x2ff0, 0x3130, // ideographic description, CJK symbols and punctuation, kana, bopomofo
                 0x3200, 0x3500, // enclosed CJK, CJK compatibility
                 0x4e00, 0x9fd0, // CJK unified ideographs
                 0xf900, 0xfb00, // CJK compatibility ideographs
                 0xfe30, 0xfe70, // CJK compatibility forms, small form variants
                 0xff00, 0xfffc, // halfwidth and fullwidth forms, specials
           }
        },
        {
           "alt",
           new int[] {
                 0x0, 0xfffc
           }
        },
        {
           "code2000",
           new int[] {
                 0x100, 0xfffc
           }
        },
        {
           "font.order.preference", new String[]{"jpan"}
        },
        {
           "fallback.order.serif", new String[]{"jpan"}
        },
        {
    	   "default.fallback.order", new String[]{"jpan"}
        },
        {
           "sansserif.font.order.preference", new String[]{"jpan"}
        },
        {
           "serif.font.order.preference", new String[]{"jpan"}
        },
        {
           "monospaced.font.order.preference", new String[]{"monospaced", "jpan"}
        },
        {
       		"system.default.font", FreeTypeFontManager.getInstance().getFont(KindleSkinFactory.kindleKeyboardProfile, "dialog", 17,  false, false)
        },
        {
           "decompositions", new StringBuilder()
                 .append("100;")
                 .append("10f;")
                 .append("112;")
                 .append("125;")
                 .append("128;")
                 .append("130;")
                 .append("132;")
                 .append("137;")
                 .append("139;")
                 .append("148;")
                 .append("14c;")
                 .append("151;")
                 .append("154;")
                 .append("15f;")
                 .append("162;")
                 .append("165;")
                 .append("168;")
                 .append("177;")
                 .append("179;")
                 .append("17c;")
                 .append("1a0;")
                 .append("1a1;")
                 .append("1af;")
                 .append("1b0;")
                 .append("1c4;")
                 .append("1dc;")
                 .append("1de;")
                 .append("1e3;")
                 .append("1e6;")
                 .append("1eb;")
                 .append("1f0;")
                 .append("1f1;")
                 .append("1f8;")
                 .append("21c;")
                 .append("21e;")
                 .append("220;")
                 .append("226;")
                 .append("234;")
                 .append("1e00;")
                 .append("1ed7;")
                 .append("1f00;")
                 .append("1f15;")
                 .append("1f18;")
                 .append("1f1d;")
                 .append("1f20;")
                 .append("1f7e;")
                 .append("1f80;")
                 .append("1fff;")
                 .append("2160;")
                 .append("2180;")
                 .toString()
        },
    };

    /**
     * ListResourceBundle calls this when it first needs its key map. The static array is returned
     * without a copy, so every instance of this class reads the same rows and the same int[]
     * objects.
     */
    @Override
    protected Object[][] getContents() {
        return contents;
    }
}
