package com.amazon.epub.reader.font.fold;

import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

/**
 * Transliterator replaces characters above U+00FF by simpler substitutes and drops
 * invisible and combining characters.
 */
public class Transliterator {
    private static final AbstractLogger FONT_NAME = AbstractLogger.getLogger("CaeciliaFont");

    private static final Node LATIN_EXT_A;
    private static final Node LATIN_EXT_B;
    private static final Node COMBINING_MARKS;
    private static final Node GENERAL_PUNCTUATION;
    private static final Node NUMBER_FORMS;
    private static final Node KANA_COMBINING;
    private static final Node PRIVATE_USE;
    private static final Node ALPHABETIC_PRESENTATION;

    private abstract static class Node {

        abstract Node find(char ch);

        abstract int write(char ch, char[] dst, int dstPos);

        // Number of chars the substitute takes.
        private int width(char uch) {
            // Calling write with a null destination only counts chars, which lets transliterate
            // size its output before filling it.
            return write(uch, null, 0);
        }
    }

    private static class CharMapping extends Node {
        private final char from;
        private final char to;

        private CharMapping(char from, char to) {
            this.from = from;
            this.to = to;
        }

        Node find(char ch) {
            return ch == from ? this : null;
        }

        int write(char ch, char[] dst, int dstPos) {
            if (dst != null) dst[dstPos] = to;
            return 1;
        }
    }

    private static class MultiCharMapping extends Node {
        private final char from;
        private final char[] to;

        private MultiCharMapping(char from, char[] to) {
            this.from = from;
            this.to = to;
        }

        private MultiCharMapping(char from, char same1, char same2) {
            this(from, new char[]{same1, same2});
        }

        private MultiCharMapping(char from, char same1, char same2, char same3) {
            this(from, new char[]{same1, same2, same3});
        }

        private MultiCharMapping(char from, char same1, char same2, char same3, char same4) {
            this(from, new char[]{same1, same2, same3, same4});
        }

        Node find(char ch) {
            return ch == from ? this : null;
        }

        int write(char ch, char[] dst, int dstPos) {
            int len = to.length;
            if (dst != null) for (int i = 0; i < len; i++) dst[dstPos + i] = to[i];
            return len;
        }
    }

    private static class ZeroWidthChar extends Node {
        private final char ch;

        private ZeroWidthChar(char exzero) {
            this.ch = exzero;
        }

        Node find(char ch) {
            return (ch == this.ch) ? this : null;
        }

        int write(char ch, char[] dst, int dstPos) {
            return 0;
        }
    }

    private static class CombiningRange extends Node {
        private final char from;
        private final char to;

        private CombiningRange(char from, char to) {
            this.from = from;
            this.to = to;
        }

        Node find(char ch) {
            // A bound of 0 means that side is open. The empty RangeTable constructor relies on the
            // same rule for its own bounds.
            if (from > 0 && ch < from) return null;
            return to > 0 && ch > to ? null : this;
        }

        int write(char ch, char[] dst, int dstPos) {
            return 0;
        }
    }

    private static class OffsetTable extends Node {
        private final char from;
        private final Node[] elements;

        private OffsetTable(char from, Node[] elements) {
            this.from = from;
            this.elements = elements;
        }

        Node find(char ch) {
            if (ch < from) return null;
            // Subtracting the start turns the char into an index, so element k must map char
            // from+k. The U+2000 table, for example, lists U+2000 to U+200F in order.
            ch -= from;
            return ch < elements.length ? elements[ch] : null;
        }

        int write(char ch, char[] dst, int dstPos) {
            // This delegates to find, which returns null for unmapped chars. write must therefore
            // be called only for chars that find matched.
            return find(ch).write(ch, dst, dstPos);
        }
    }

    private static class BlockTable extends Node {
        private final char from;
        private final Node[] elements;

        private BlockTable(char from, Node[] elements) {
            // each element covers 16 chars, starting at a multiple of 16
            this.from = (char) (from & 0xfff0);
            this.elements = elements;
        }

        Node find(char ch) {
            if (ch < from) return null;
            // A null element means its block of 16 chars has no mappings.
            int i = (ch - from) / 16;
            if (i >= elements.length) return null;
            Node e = elements[i];
            return e != null ? e.find(ch) : null;
        }

        int write(char ch, char[] dst, int dstPos) {
            return find(ch).write(ch, dst, dstPos);
        }
    }

    private static class RangeTable extends Node {
        private final char from;
        private final char to;
        private final Node[] elements;

        private RangeTable(Node[] elements) {
            this.from = this.to = 0;
            this.elements = elements;
        }

        private RangeTable(char start, char end, Node[] elements) {
            this.from = start;
            this.to = end;
            this.elements = elements;
        }

        Node find(char ch) {
            if (from > 0 && ch < from) return null;
            if (to > 0 && ch > to) return null;
            // Elements are tried in order and the first match wins, so overlapping entries resolve
            // to the earlier one.
            for (Node e : elements) {
                Node r = e.find(ch);
                if (r != null) return r;
            }
            return null;
        }

        int write(char ch, char[] dst, int dstPos) {
            return find(ch).write(ch, dst, dstPos);
        }
    }

    static {
        /*
         * Latin Extended-B, U+0180 - U+01FF:
         */

        LATIN_EXT_A = new BlockTable('\u0180', new Node[]{new RangeTable('\u0180', '\u018a', new Node[]{new CharMapping('\u0180', 'b'), // LATIN SMALL LETTER B WITH STROKE
            new CharMapping('\u0181', 'B'), // LATIN CAPITAL LETTER B WITH HOOK
            new CharMapping('\u0187', 'C'), // LATIN CAPITAL LETTER C WITH HOOK
            new CharMapping('\u0188', 'c'), // LATIN SMALL LETTER C WITH HOOK
            new CharMapping('\u0189', '\u00d0'), // LATIN CAPITAL LETTER AFRICAN D
            new CharMapping('\u018a', 'D'), // LATIN CAPITAL LETTER D WITH HOOK
        }), new RangeTable('\u0191', '\u019a', new Node[]{new CharMapping('\u0191', 'F'), // LATIN CAPITAL LETTER F WITH HOOK
            new CharMapping('\u0193', 'G'), // LATIN CAPITAL LETTER G WITH HOOK
            new CharMapping('\u0197', 'I'), // LATIN CAPITAL LETTER I WITH STROKE
            new CharMapping('\u0198', 'K'), // LATIN CAPITAL LETTER K WITH HOOK
            new CharMapping('\u0199', 'k'), // LATIN SMALL LETTER K WITH HOOK
            new CharMapping('\u019a', 'l'), // LATIN SMALL LETTER L WITH BAR
        }), new RangeTable('\u01a4', '\u01ae',
            new Node[]{new CharMapping('\u01a4', 'P'), // LATIN CAPITAL LETTER P WITH HOOK
            new CharMapping('\u01a5', 'p'), // LATIN SMALL LETTER P WITH HOOK
            new CharMapping('\u01ab', 't'), // LATIN SMALL LETTER T WITH PALATAL HOOK
            new CharMapping('\u01ac', 'T'), // LATIN CAPITAL LETTER T WITH HOOK
            new CharMapping('\u01ad', 't'), // LATIN SMALL LETTER T WITH HOOK
            new CharMapping('\u01ae', 'T'), // LATIN CAPITAL LETTER T WITH RETROFLEX HOOK
        }), new RangeTable('\u01b2', '\u01bb', new Node[]{new CharMapping('\u01b2', 'V'), // LATIN CAPITAL LETTER V WITH HOOK
            new CharMapping('\u01b3', 'Y'), // LATIN CAPITAL LETTER Y WITH HOOK
            new CharMapping('\u01b4', 'y'), // LATIN SMALL LETTER Y WITH HOOK
            new CharMapping('\u01b5', 'Z'), // LATIN CAPITAL LETTER Z WITH STROKE
            new CharMapping('\u01b6', 'z'), // LATIN SMALL LETTER Z WITH STROKE
            new MultiCharMapping('\u01bb', 'd', 'z'), // LATIN LETTER TWO WITH STROKE
        }), new OffsetTable('\u01c0', new Node[]{new CharMapping('\u01c0', '|'), // LATIN LETTER DENTAL CLICK
            new CharMapping('\u01c1', '\u2016'), // LATIN LETTER LATERAL CLICK
            new CharMapping('\u01c2', '\u2260'), // LATIN LETTER ALVEOLAR CLICK
            new CharMapping('\u01c3', '!'), // LATIN LETTER RETROFLEX CLICK
            new MultiCharMapping('\u01c4', 'D', '\u017d'), // LATIN CAPITAL LETTER DZ WITH CARON
            new MultiCharMapping('\u01c5', 'D', '\u017e'), // LATIN CAPITAL LETTER D WITH SMALL LETTER Z WITH CARON
            new MultiCharMapping('\u01c6', 'd', '\u017e'), // LATIN SMALL LETTER DZ WITH CARON
            new MultiCharMapping('\u01c7', 'L', 'J'), // LATIN CAPITAL LETTER LJ
            new MultiCharMapping('\u01c8', 'L', 'j'), // LATIN CAPITAL LETTER L WITH SMALL LETTER J
            new MultiCharMapping('\u01c9', 'l', 'j'), // LATIN SMALL LETTER LJ
            new MultiCharMapping('\u01ca', 'N', 'J'), // LATIN CAPITAL LETTER NJ
            new MultiCharMapping('\u01cb', 'N', 'j'), // LATIN CAPITAL LETTER N WITH SMALL LETTER J
            new MultiCharMapping('\u01cc', 'n', 'j'), // LATIN SMALL LETTER NJ
        }), new CharMapping('\u01dd', '\u0259'), // LATIN SMALL LETTER TURNED E
        new OffsetTable('\u01e4', new Node[]{new CharMapping('\u01e4', 'G'), // LATIN CAPITAL LETTER G WITH STROKE
            new CharMapping('\u01e5', 'g'), // LATIN SMALL LETTER G WITH STROKE
        }), new OffsetTable('\u01f1', new Node[]{new MultiCharMapping('\u01f1', 'D', 'Z'), // LATIN CAPITAL LETTER DZ
            new MultiCharMapping('\u01f2', 'D', 'z'), // LATIN CAPITAL LETTER D WITH SMALL LETTER Z
            new MultiCharMapping('\u01f3', 'd', 'z'), // LATIN SMALL LETTER DZ
        })});

        /*
         * Latin Extended-B, U+0220 - U+024F:
         */
        LATIN_EXT_B = new BlockTable('\u0220', new Node[]{new RangeTable('\u0221', '\u0225', new Node[]{new CharMapping('\u0221', 'd'), // LATIN SMALL LETTER D WITH CURL
            new CharMapping('\u0224', 'Z'), // LATIN CAPITAL LETTER Z WITH HOOK
            new CharMapping('\u0225', 'z'), // LATIN SMALL LETTER Z WITH HOOK
        }), new RangeTable('\u0234', '\u023f', new Node[]{new CharMapping('\u0234', 'l'), // LATIN SMALL LETTER L WITH CURL
            new CharMapping('\u0235', 'n'), // LATIN SMALL LETTER N WITH CURL
            new CharMapping('\u0236', 't'), // LATIN SMALL LETTER T WITH CURL
            new CharMapping('\u023d', 'L'), // LATIN CAPITAL LETTER L WITH BAR
            new CharMapping('\u023f', 's'), // LATIN SMALL LETTER S WITH SWASH TAIL
        }), new RangeTable('\u0240', '\u024f',
            new Node[]{new CharMapping('\u0240', 'z'), // LATIN SMALL LETTER Z WITH SWASH TAIL
            new CharMapping('\u0243', 'B'), // LATIN CAPITAL LETTER B WITH STROKE
            new CharMapping('\u0244', 'U'), // LATIN CAPITAL LETTER U BAR
            new CharMapping('\u0248', 'J'), // LATIN CAPITAL LETTER J WITH STROKE
            new CharMapping('\u0249', 'j'), // LATIN SMALL LETTER J WITH STROKE
            new CharMapping('\u024a', 'Q'), // LATIN CAPITAL LETTER SMALL Q WITH HOOK TAIL
            new CharMapping('\u024b', 'q'), // LATIN SMALL LETTER Q WITH HOOK TAIL
            new CharMapping('\u024c', 'R'), // LATIN CAPITAL LETTER R WITH STROKE
            new CharMapping('\u024d', 'r'), // LATIN SMALL LETTER R WITH STROKE
            new CharMapping('\u024e', 'Y'), // LATIN CAPITAL LETTER Y WITH STROKE
            new CharMapping('\u024f', 'y'), // LATIN SMALL LETTER Y WITH STROKE
        })});

        /*
         * Combining diacritical marks are dropped.
         */

        COMBINING_MARKS = new RangeTable(new Node[]{new CombiningRange('\u0300', '\u036f')});

        /*
         * General punctuation.
         */
        GENERAL_PUNCTUATION = new BlockTable('\u2000', new Node[]{new OffsetTable('\u2000',
            new Node[]{new MultiCharMapping('\u2000', ' ', ' '), // EN QUAD
                new MultiCharMapping('\u2001', ' ', ' ', ' ', ' '), // EM QUAD
                new MultiCharMapping('\u2002', ' ', ' '), // EN SPACE
                new MultiCharMapping('\u2003', ' ', ' ', ' ', ' '), // EM SPACE
                new MultiCharMapping('\u2004', ' ', ' '), // THREE PER EM SPACE
                new CharMapping('\u2005', ' '), // FOUR PER EM SPACE
                new CharMapping('\u2006', ' '), // SIX PER EM SPACE
                new CharMapping('\u2007', ' '), // FIGURE SPACE
                new CharMapping('\u2008', ' '), // PUNCTUATION SPACE
                new CharMapping('\u2009', ' '), // THIN SPACE
                new CharMapping('\u200a', ' '), // HAIR SPACE
                new ZeroWidthChar('\u200b'), // ZERO WIDTH SPACE
                new ZeroWidthChar('\u200c'), // ZERO WIDTH NON-JOINER
                new ZeroWidthChar('\u200d'), // ZERO WIDTH JOINER
                new ZeroWidthChar('\u200e'), // LEFT-TO-RIGHT MARK
                new ZeroWidthChar('\u200f'), // RIGHT-TO-LEFT MARK
            }), null, // U+2010 - U+201F: no mappings
            new RangeTable('\u2020', '\u202f', new Node[]{new CharMapping('\u2024', '.'), // ONE DOT LEADER
                new CharMapping('\u2027', '·'), // HYPHENATION POINT
                new CombiningRange('\u2028', '\u202e'), // LINE SEPARATOR, PARAGRAPH SEPARATOR,
                // LEFT-TO-RIGHT EMBEDDING,
                // RIGHT-TO-LEFT EMBEDDING, POP DIRECTIONAL FORMATTING,
                // LEFT-TO-RIGHT OVERRIDE, RIGHT-TO-LEFT OVERRIDE
                new CharMapping('\u202f', ' '), // NARROW NO-BREAK SPACE
            }), new RangeTable('\u2030', '\u203f', new Node[]{new MultiCharMapping('\u203c', '!', '!'), // DOUBLE EXCLAMATION MARK
            }), new RangeTable('\u2040', '\u204f', new Node[]{new CharMapping('\u2043', '-'), // HYPHEN BULLET
                new MultiCharMapping('\u2047', '?', '?'), // DOUBLE QUESTION MARK
                new MultiCharMapping('\u2048', '?', '!'), // QUESTION EXCLAMATION MARK
                new MultiCharMapping('\u2049', '!', '?'), // EXCLAMATION QUESTION MARK
            }), new RangeTable('\u2050', '\u205f', new Node[]{new CharMapping('\u2053', '~'), // SWUNG DASH
                new CharMapping('\u205f', ' '), // MEDIUM MATHEMATICAL SPACE
            }), new CombiningRange('\u2060', '\u2064') // WORD JOINER and invisible operators
        });
        
        /*
         * Letterlike symbols and number forms.
         */
        NUMBER_FORMS = new RangeTable(new Node[]{
            new OffsetTable('\u2153', new Node[]{
                new MultiCharMapping('\u2153', '1', '\u2044', '3'), // VULGAR FRACTION ONE THIRD
                new MultiCharMapping('\u2154', '2', '\u2044', '3'), // VULGAR FRACTION TWO THIRDS
                new MultiCharMapping('\u2155', '1', '\u2044', '5'), // VULGAR FRACTION ONE FIFTH
                new MultiCharMapping('\u2156', '2', '\u2044', '5'), // VULGAR FRACTION TWO FIFTHS
                new MultiCharMapping('\u2157', '3', '\u2044', '5'), // VULGAR FRACTION THREE FIFTHS
                new MultiCharMapping('\u2158', '4', '\u2044', '5'), // VULGAR FRACTION FOUR FIFTHS
                new MultiCharMapping('\u2159', '1', '\u2044', '6'), // VULGAR FRACTION ONE SIXTH
                new MultiCharMapping('\u215a', '5', '\u2044', '6'), // VULGAR FRACTION FIVE SIXTHS
                new MultiCharMapping('\u215b', '1', '\u2044', '8'), // VULGAR FRACTION ONE EIGHTH
                new MultiCharMapping('\u215c', '3', '\u2044', '8'), // VULGAR FRACTION THREE EIGHTHS
                new MultiCharMapping('\u215d', '5', '\u2044', '8'), // VULGAR FRACTION FIVE EIGHTHS
                new MultiCharMapping('\u215e', '7', '\u2044', '8'), // VULGAR FRACTION SEVEN EIGHTHS
                new MultiCharMapping('\u215f', '1', '\u2044'), // FRACTION NUMERATOR ONE
            }),
            new OffsetTable('\u2160', new Node[]{
                new CharMapping('\u2160', 'I'), // ROMAN NUMERAL ONE
                new MultiCharMapping('\u2161', 'I', 'I'), // ROMAN NUMERAL TWO
                new MultiCharMapping('\u2162', 'I', 'I', 'I'), // ROMAN NUMERAL THREE
                new MultiCharMapping('\u2163', 'I', 'V'), // ROMAN NUMERAL FOUR
                new CharMapping('\u2164', 'V'), // ROMAN NUMERAL FIVE
                new MultiCharMapping('\u2165', 'V', 'I'), // ROMAN NUMERAL SIX
                new MultiCharMapping('\u2166', 'V', 'I', 'I'), // ROMAN NUMERAL SEVEN
                new MultiCharMapping('\u2167', 'V', 'I', 'I', 'I'), // ROMAN NUMERAL EIGHT
                new MultiCharMapping('\u2168', 'I', 'X'), // ROMAN NUMERAL NINE
                new CharMapping('\u2169', 'X'), // ROMAN NUMERAL TEN
                new MultiCharMapping('\u216a', 'X', 'I'), // ROMAN NUMERAL ELEVEN
                new MultiCharMapping('\u216b', 'X', 'I', 'I'), // ROMAN NUMERAL TWELVE
                new CharMapping('\u216c', 'L'), // ROMAN NUMERAL FIFTY
                new CharMapping('\u216d', 'C'), // ROMAN NUMERAL ONE HUNDRED
                new CharMapping('\u216e', 'D'), // ROMAN NUMERAL FIVE HUNDRED
                new CharMapping('\u216f', 'M'), // ROMAN NUMERAL ONE THOUSAND
                new CharMapping('\u2170', 'i'), // SMALL ROMAN NUMERAL ONE
                new MultiCharMapping('\u2171', 'i', 'i'), // SMALL ROMAN NUMERAL TWO
                new MultiCharMapping('\u2172', 'i', 'i', 'i'), // SMALL ROMAN NUMERAL THREE
                new MultiCharMapping('\u2173', 'i', 'v'), // SMALL ROMAN NUMERAL FOUR
                new CharMapping('\u2174', 'v'), // SMALL ROMAN NUMERAL FIVE
                new MultiCharMapping('\u2175', 'v', 'i'), // SMALL ROMAN NUMERAL SIX
                new MultiCharMapping('\u2176', 'v', 'i', 'i'), // SMALL ROMAN NUMERAL SEVEN
                new MultiCharMapping('\u2177', 'v', 'i', 'i', 'i'), // SMALL ROMAN NUMERAL EIGHT
                new MultiCharMapping('\u2178', 'i', 'x'), // SMALL ROMAN NUMERAL NINE
                new CharMapping('\u2179', 'x'), // SMALL ROMAN NUMERAL TEN
                new MultiCharMapping('\u217a', 'x', 'i'), // SMALL ROMAN NUMERAL ELEVEN
                new MultiCharMapping('\u217b', 'x', 'i', 'i'), // SMALL ROMAN NUMERAL TWELVE
                new CharMapping('\u217c', 'l'), // SMALL ROMAN NUMERAL FIFTY
                new CharMapping('\u217d', 'c'), // SMALL ROMAN NUMERAL ONE HUNDRED
                new CharMapping('\u217e', 'd'), // SMALL ROMAN NUMERAL FIVE HUNDRED
                new CharMapping('\u217f', 'm'), // SMALL ROMAN NUMERAL ONE THOUSAND
            }),
            new RangeTable('\u2100', '\u214f', new Node[]{
                new MultiCharMapping('\u2100', 'a', '/', 'c'), // ACCOUNT OF
                new MultiCharMapping('\u2101', 'a', '/', 's'), // ADDRESSED TO THE SUBJECT
                new MultiCharMapping('\u2103', '°', 'C'), // DEGREE CELSIUS
                new MultiCharMapping('\u2105', 'c', '/', 'o'), // CARE OF
                new MultiCharMapping('\u2106', 'c', '/', 'u'), // CADA UNA
                new MultiCharMapping('\u2109', '°', 'F'), // DEGREE FAHRENHEIT
                new MultiCharMapping('\u2116', 'N', 'o', '.'), // NUMERO SIGN
                new MultiCharMapping('\u211e', 'R', 'x'), // PRESCRIPTION TAKE
                new MultiCharMapping('\u2121', 'T', 'E', 'L'), // TELEPHONE SIGN
                new CharMapping('\u212a', 'K'), // KELVIN SIGN
                new CharMapping('\u212b', 'Å'), // ANGSTROM SIGN
                new CharMapping('\u212e', 'e'), // ESTIMATED SYMBOL
                new MultiCharMapping('\u213b', 'F', 'A', 'X'), // FACSIMILE SIGN
            })});
        
        /*
         * Combining kana voiced sound marks become their spacing forms.
         */
        KANA_COMBINING = new RangeTable(new Node[]{new CharMapping('\u3099', '\u309b'), // COMBINING KATAKANA-HIRAGANA VOICED SOUND MARK
            new CharMapping('\u309a', '\u309c'), // COMBINING KATAKANA-HIRAGANA SEMI-VOICED SOUND MARK
        });

        /*
         * Private use ligatures.
         */
        PRIVATE_USE = new RangeTable(new Node[]{new CharMapping('\uf001', '\ufb01'), // f/i ligature
            new CharMapping('\uf002', '\ufb02'), // f/l ligature
        });

        /*
         * Alphabetic presentation forms.
         */
        ALPHABETIC_PRESENTATION = new RangeTable(new Node[]{new MultiCharMapping('\ufb00', 'f', 'f'), // f f ligature
            new MultiCharMapping('\ufb03', 'f', 'f', 'i'), // f f i ligature
            new MultiCharMapping('\ufb04', 'f', 'f', 'l'), // f f l ligature
            new MultiCharMapping('\ufb05', 'ſ', 't'), // long s t ligature
            new MultiCharMapping('\ufb06', 's', 't'), // s t ligature
        });
    }

    /**
     * Finds the mapping for a char.
     *
     * @param ch unicode char
     * @return the mapping node, or null if the char is kept as is
     */
    private static Node findNode(char ch) {
        // Chars up to U+00FF are never mapped, so Latin-1 text always passes through as is.
        if (ch < '\u0100') return null;
        // Dispatch uses the high byte only, so each table must lie within its own 256-char page.
        // For example, U+2153 has high byte 0x2100 and goes to NUMBER_FORMS.
        switch (ch & 0xff00) {
            case 0x0100:
                return LATIN_EXT_A.find(ch);
            case 0x0200:
                return LATIN_EXT_B.find(ch);

            case 0x0300:
                return COMBINING_MARKS.find(ch);

            case 0x2000:
                return GENERAL_PUNCTUATION.find(ch);

            case 0x2100:
                return NUMBER_FORMS.find(ch);

            case 0x3000:
                return KANA_COMBINING.find(ch);

            case 0xf000:
                return PRIVATE_USE.find(ch);

            case 0xfb00:
                return ALPHABETIC_PRESENTATION.find(ch);

            default:
                return null;
        }
    }

    /**
     * Copies the given range, replacing mapped chars above U+00FF by their substitutes.
     *
     * @param src input
     * @return transliterated
     */
    public static char[] transliterate(char[] src, int off, int len) {
        // avoid creating new characterArray if possible
        Node[] subs = null;
        int delta = 0;
        for (int i = 0; i < len; i++) {
            char ch = src[off + i];
            // Only chars above U+00FF are looked up, which matches the early return in findNode.
            if (ch > 0xff) {
                Node sub = findNode(ch);
                if (sub != null) {
                    if (subs == null) {
                        // The substitute array is created on the first hit only, so runs with
                        // nothing to map never allocate it.
                        subs = new Node[len];
                    }
                    subs[i] = sub;
                    delta += sub.width(ch) - 1;
                }
            }
        }
        if (subs == null) {
            // Even with no substitutions, a fresh copy is returned, so callers never share the
            // source array.
            return copyChars(src, off, len);
        }
        // create char array big enough to hold all the characters
        char[] result = new char[len + delta];
        int pos = 0;
        for (int i = 0; i < len; i++) {
            char ch = src[off + i];
            Node sub = subs[i];
            if (sub == null) {
                result[pos++] = ch;
            } else {
                // The position advances by the count written, which is 0 for dropped chars, so
                // following chars close up the gap.
                pos += sub.write(ch, result, pos);
            }
        }
        return result;
    }

    private static char[] copyChars(char[] src, int off, int len) {
        char[] result = new char[len];
        for (int i = 0; i < len; i++) {
            result[i] = src[i + off];
        }
        return result;
    }
}
