package com.amazon.epub.reader.font.resources;

import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.dalvilix.common.reader.KindleSkinFactory;

import java.util.ListResourceBundle;

/**
 * Font tables for the touch profile, looked up through ResourceBundle like FontData but with its
 * own keys. It has named text faces instead of "dialog", "serif", "sansserif" and "monospaced",
 * and per-language faces instead of "jpan", "kore", "hans" and "hant". It has no symbol entries
 * and no font.order.preference keys. A lookup of a key absent here goes to the parent bundle chain
 * and throws MissingResourceException if no parent has it, so code written against FontData keys
 * must not assume they exist in this one. As in FontData, the getFont call for
 * "system.default.font" runs during class initialization, here with paperwhiteProfile and
 * "caecilia" at size 17. Any exception it throws becomes ExceptionInInitializerError, and later
 * uses of the class then fail with NoClassDefFoundError.
 */
public class TouchFontData extends ListResourceBundle {
    /**
     * Each int[] is a flat list of start and end pairs with an exclusive end (the schwa pair
     * 0x0259, 0x025a covers only U+0259), so lengths must stay even; a trailing comma adds no
     * element. The six Latin-script arrays carry identical numbers in separate objects, so a
     * change must be copied to each of them. Unlike the script entries in FontData, every CJK face
     * here also begins with the pair 0x0000, 0x00ff, so each one covers Basic Latin itself.
     * "default.fallback.order" is an empty String[], not a missing key: getStringArray returns a
     * zero-length array instead of throwing, so a loop over it does nothing. "decompositions" is
     * the same String as in FontData: 50 hex tokens, each followed by ';'. A null key or value
     * makes ListResourceBundle throw NullPointerException when the table is first loaded, and a
     * repeated key keeps only its last value.
     */
    static final Object[][] contents = {
        {
           "caecilia",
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
           "baskerville",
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
           "futura",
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
           "helvetica",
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
           "palatino",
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
           "caeciliaco",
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
           // non-symbol scripts
           "jatbmincho",
           new int[] {
                 0x0000, 0x00ff, // Basic Latin, Latin-1 Supplement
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
           "jatbgothic",
           new int[] {
                 0x0000, 0x00ff, // Basic Latin, Latin-1 Supplement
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
           "kogothic",
           new int[] {
                 0x0000, 0x00ff, // Basic Latin, Latin-1 Supplement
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
           "komyeongjo",
           new int[] {
                 0x0000, 0x00ff, // Basic Latin, Latin-1 Supplement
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
           "zhheis",
           new int[] {
                 0x0000, 0x00ff, // Basic Latin, Latin-1 Supplement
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
           "zhsongs",
           new int[] {
                 0x0000, 0x00ff, // Basic Latin, Latin-1 Supplement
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
           // non-symbol scripts
           "zhheit",
           new int[] {
                 0x0000, 0x00ff, // Basic Latin, Latin-1 Supplement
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
           "zhsongt",
           new int[] {
                 0x0000, 0x00ff, // Basic Latin, Latin-1 Supplement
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
    	   "default.fallback.order", new String[]{}
        },
        {
       		"system.default.font", FreeTypeFontManager.getInstance().getFont(KindleSkinFactory.paperwhiteProfile, "caecilia", 17,  false, false)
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
     * Returns the shared static array without a copy; ListResourceBundle calls this when it first
     * needs its key map, and every instance of this class sees the same rows.
     */
    @Override
    protected Object[][] getContents() {
        return contents;
    }
}
