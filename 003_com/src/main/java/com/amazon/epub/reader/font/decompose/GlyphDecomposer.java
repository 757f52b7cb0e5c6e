package com.amazon.epub.reader.font.decompose;

import com.amazon.dalvilix.common.utils.logging.Logger2;

public class GlyphDecomposer {
    private static final Logger2 log = Logger2.getLogger("CaeciliaFont");

    /**
     * Picks a table by the high byte of the char. Blocks with no table, and every char below
     * 0x100, give null, meaning the char is kept as is.
     */
    private static Node findNode(char expected) {
        if(expected < 0x100) return null; // no replacements below 0x100
        switch(expected & 0xFF00) {
        case 0x0100: return latinExtendedBTable.lookup(expected); // 0100 to 01FF
        case 0x0200: return latinExtendedBTail.lookup(expected);  // 0200 to 02FF
        case 0x0300: return combiningMarks.lookup(expected);      // 0300 to 03FF
        case 0x2000: return punctuation.lookup(expected);         // 2000 to 20FF
        case 0x2100: return letterlikeNumerals.lookup(expected);  // 2100 to 21FF
        case 0x3000: return combiningKanaMarks.lookup(expected);  // 3000 to 30FF
        case 0xF000: return privateUseLigatures.lookup(expected); // F000 to F0FF
        case 0xFB00: return alphabeticLigatures.lookup(expected); // FB00 to FBFF
        }
                       return null;
    }

    /**
     * Makes two passes. The first finds a node for each char and adds up how the length changes,
     * so the output array can be sized exactly. The second writes the output. For "a" followed by
     * U+FB03, extras is 2 and the result is 'a','f','f','i'.
     */
    public static char[] decompose(char[] chars, int offset, int len) {
        Node[] nodes = null;
        int extras = 0;

        for(int i = 0; i < len; ++i) {
            char ch = chars[i + offset];

            // Only chars above 0xFF can have a replacement, which matches the early return in
            // findNode.
            if(ch > 0xff) {
                Node node = findNode(ch);
                if(node != null) {
                    // The nodes array is only created once a replacement is found, so text with no
                    // replacements costs one plain copy.
                    if(nodes == null)  nodes = new Node[len];
                    nodes[i] = node;

                    // extras can go down as well as up. Nodes that delete a char have width 0 and
                    // add -1, so the result can be shorter than len.
                    extras += node.width(ch) - 1;
                }
                // TODO: leave a hint that decompose was needed?
            }
        }

        if(nodes == null)  return copyRange(chars, offset, len);

        char[] result = new char[len+extras];

        for(int i = 0, index = 0; i < len; ++i) {
            char ch = chars[i + offset];
            // Indexes are relative to offset, the same as in the first pass. Each cached node is a
            // leaf returned by lookup, so its write fills exactly width(ch) chars.
            Node node = nodes[i];
            if(node == null) {
                result[index++] = ch;
            } else {
                index += node.write(ch, result, index);
            }
        }

        return result;
    }

    private static char[] copyRange(char[] chars, int offset, int len) {
        char[] result = new char[len];
        for(int i = 0; i < len; ++i) {
            result[i] = chars[i + offset];
        }
        return result;
    }

    /**
     * A node is either a leaf that writes chars or a table that finds the leaf for a char. lookup
     * returns null when nothing matches.
     */
    private abstract static class Node {
        abstract Node lookup(char expected);
        abstract int write(char expected, char[] chars, int offset);
        // number of chars that write would produce, without writing them
        private int width(char expected) { return write(expected, null, 0); }
    }

    private static class CharMapping extends Node {
        private final char from;
        private final char to;

        private CharMapping(char from, char to) {
            this.from = from;
            this.to = to;
        }

        @Override Node lookup(char expected) {
            if(expected == from) return this;
            return null;
        }
        /**
         * Always writes exactly one char, whatever the char passed in.
         */
        @Override int write(char expected, char[] chars, int offset) {
            if(chars != null) chars[offset] = to;
            return 1;
        }
    }

    private static class Expansion extends Node {
        private final char key;
        private final char[] expansion;

        private Expansion(char key, char[] expansion) {
            this.key = key;
            this.expansion = expansion;
        }
        private Expansion(char key, char c1, char c2) { this(key, new char[] {c1, c2}); }
        private Expansion(char key, char c1, char c2, char c3) { this(key, new char[] {c1, c2, c3}); }
        private Expansion(char key, char c1, char c2, char c3, char c4) { this(key, new char[] {c1, c2, c3, c4}); }

        @Override Node lookup(char expected) {
            if(expected == key) return this;
            return null;
        }
        /**
         * Writes the whole expansion starting at offset. The caller must have room for
         * expansion.length chars.
         */
        @Override int write(char expected, char[] chars, int offset) {
            int len = this.expansion.length;
            if(chars != null) {
                for(int i = 0; i < len; i++) {
                    chars[offset + i] = expansion[i];
                }
            }
            return len;
        }
    }
    /**
     * A leaf that matches one char and writes nothing, so that char is removed from the output.
     */
    private static class SingleChar extends Node {
        private final char value;

        private SingleChar(char value) { this.value = value; }

        @Override Node lookup(char expected) {
            if(expected == value) return this;
            return null;
        }
        @Override int write(char expected, char[] chars, int offset) {
            return 0;
        }
    }
    /**
     * Matches every char from start to end and writes nothing, so all of them are removed. A bound
     * of 0 turns off the check on that side.
     */
    private static class RangeMark extends Node {
        private final char start; // inclusive
        private final char end; // inclusive

        private RangeMark(char start, char end) {
            this.start = start;
            this.end = end;
        }

        @Override Node lookup(char expected) {
            if(start > 0 && expected < start) {
                return null;
            } else if(end > 0 && expected > end) {
                return null;
            } else {
                return this;
            }
        }
        @Override int write(char expected, char[] chars, int offset) {
            return 0;
        }
    }
    /**
     * Finds a child by its place, not by its key. children[k] must be the node for base + k, with
     * no gaps. The table at 0x01C0 has 13 entries, so it covers 0x01C0 to 0x01CC.
     */
    private static class OffsetTable extends Node {
        private final char base;
        private final Node[] children;

        private OffsetTable(char base, Node[] children) {
            this.base = base;
            this.children = children;
        }

        /**
         * Returns the child without checking that the child's own key matches. Getting the order
         * wrong maps the wrong char without any error.
         */
        @Override Node lookup(char expected) {
            if(expected >= base && expected-base < children.length) {
                return children[expected-base];
            }
            return null;
        }
        @Override int write(char expected, char[] chars, int offset) {
            return lookup(expected).write(expected, chars, offset);
        }
    }
    /**
     * Each child covers 16 code points, starting at the masked base. A null slot means no
     * replacements in that block of 16.
     */
    private static class BlockTable extends Node {
        private final char base; // 4 "masked" bits at the lowerend will be zeroed out automatically
        private final Node[] children;

        private BlockTable(char base, Node[] children) {
            this.base = (char)(base & 0xfff0);
            this.children = children;
        }

        @Override Node lookup(char expected) {
            // Chars before base, or past the last block of 16, match nothing. With base 0x0180 and
            // 8 children, the table covers 0x0180 to 0x01FF.
            if(expected < base || (expected - base)/16 >= children.length) return null;

            int index = (expected-base)/16;
            Node child = children[index];
            // Asks the child again, so a leaf in a slot still checks its own key or range. This
            // works the same whatever kind of node the child is.
            if(child != null) return child.lookup(expected); // this is regardless of child type
                else return null;
        }
        @Override int write(char expected, char[] chars, int offset) {
            return lookup(expected).write(expected, chars, offset);
        }
    }
    /**
     * Tries its children in order, and the first match wins. A bound of 0 turns off the check on
     * that side.
     */
    private static class RangeTable extends Node {
        private final char start; // inclusive
        private final char end; // inclusive
        private final Node[] children;

        private RangeTable(Node[] children) { // no range limits
            // 0 means no bound, so this table only filters through its children.
            this.start = '\0'; // 0 disables the bound check
            this.end = '\0';
            this.children = children;
        }
        private RangeTable(char start, char end, Node[] children) {
            this.start = start;
            this.end = end;
            this.children = children;
        }

        @Override Node lookup(char expected) {
            if(start > 0 && expected < start) {
                return null;
            } else if(end > 0 && expected > end) {
                return null;
            } else {
                for(int i = 0; i < children.length; i++) {
                    Node needle = children[i].lookup(expected);
                    if(needle != null) return needle;
                }
                return null;
            }
        }
        @Override int write(char expected, char[] chars, int offset) {
            return lookup(expected).write(expected, chars, offset);
        }
    }

    /**
     * Each child fills a 16-char slot in order: 0x0180, 0x0190, 0x01A0, 0x01B0, 0x01C0, 0x01D0,
     * 0x01E0, 0x01F0. Chars from 0x0100 to 0x017F are before base and are kept.
     */
    @SuppressWarnings({ "UnnecessaryBoxing", "NumericOverflow" })
    private static final Node latinExtendedBTable =
            new BlockTable((char)0x0180, new Node[] {

            // Latin Extended-B: inline capital
            new RangeTable((char)0x0180, (char)0x018A, new Node[] {
                    new CharMapping((char)0x0180, Character.valueOf('b')), // LATIN SMALL LETTER B WITH STROKE
                    new CharMapping((char)0x0181, Character.valueOf('B')), // LATIN CAPITAL LETTER B WITH HOOK
                    new CharMapping((char)0x0187, Character.valueOf('C')), // LATIN CAPITAL LETTER C WITH HOOK
                    new CharMapping((char)0x0188, Character.valueOf('c')), // LATIN SMALL LETTER C WITH HOOK
                    new CharMapping((char)0x0189, Character.valueOf('Ð')), // LATIN CAPITAL LETTER AFRICAN D
                    new CharMapping((char)0x018a, Character.valueOf('D')), // LATIN CAPITAL LETTER D WITH HOOK
            }),
            new RangeTable((char)0x0191, (char)0x019A, new Node[] {
                    new CharMapping((char)0x0191, Character.valueOf('F')), // LATIN CAPITAL LETTER F WITH HOOK
                    new CharMapping((char)0x0193, Character.valueOf('G')), // LATIN CAPITAL LETTER G WITH HOOK
                    new CharMapping((char)0x0197, Character.valueOf('I')), // LATIN CAPITAL LETTER I WITH STROKE
                    new CharMapping((char)0x0198, Character.valueOf('K')), // LATIN CAPITAL LETTER K WITH HOOK
                    new CharMapping((char)0x0199, Character.valueOf('k')), // LATIN SMALL LETTER K WITH HOOK
                    new CharMapping((char)0x019A, Character.valueOf('l')), // LATIN SMALL LETTER L WITH BAR
            }),
            new RangeTable((char)0x01A4, (char)0x01AE, new Node[] {
                    new CharMapping((char)0x01a4, Character.valueOf('P')), // LATIN CAPITAL LETTER P WITH HOOK
                    new CharMapping((char)0x01a5, Character.valueOf('p')), // LATIN SMALL LETTER P WITH HOOK
                    new CharMapping((char)0x01ab, Character.valueOf('t')), // LATIN SMALL LETTER T WITH PALATAL HOOK
                    new CharMapping((char)0x01ac, Character.valueOf('T')), // LATIN CAPITAL LETTER T WITH HOOK
                    new CharMapping((char)0x01ad, Character.valueOf('t')), // LATIN SMALL LETTER T WITH HOOK
                    new CharMapping((char)0x01ae, Character.valueOf('T')), // LATIN CAPITAL LETTER T WITH RETROFLEX HOOK
            }),
            new RangeTable((char)0x01B2, (char)0x01BB, new Node[] {
                    new CharMapping((char)0x01B2, Character.valueOf('V')), // LATIN CAPITAL LETTER V WITH HOOK
                    new CharMapping((char)0x01B3, Character.valueOf('Y')), // LATIN CAPITAL LETTER Y WITH HOOK
                    new CharMapping((char)0x01B4, Character.valueOf('y')), // LATIN SMALL LETTER Y WITH HOOK
                    new CharMapping((char)0x01B5, Character.valueOf('Z')), // LATIN CAPITAL LETTER Z WITH STROKE
                    new CharMapping((char)0x01B6, Character.valueOf('z')), // LATIN SMALL LETTER Z WITH STROKE
                    new Expansion ((char)0x01BB, 'd', 'z'), // LATIN LETTER TWO WITH STROKE
            }), // % end RangeTable[0x01B2..0x01BB]
            new OffsetTable((char)0x01C0, new Node[] {
                    new CharMapping((char)0x01C0, Character.valueOf('|')), // LATIN LETTER DENTAL CLICK
                    new CharMapping((char)0x01C1, Character.valueOf('‖')), // LATIN LETTER LATERAL CLICK
                    new CharMapping((char)0x01C2, Character.valueOf('≠')), // LATIN LETTER ALVEOLAR CLICK
                    new CharMapping((char)0x01C3, Character.valueOf('!')), // LATIN LETTER RETROFLEX CLICK

                    new Expansion ((char)0x01c4, 'D', 'Ž'), // LATIN CAPITAL LETTER DZ WITH CARON
                    new Expansion ((char)0x01c5, 'D', 'ž'), // LATIN CAPITAL LETTER D WITH SMALL LETTER Z WITH CARON
                    new Expansion ((char)0x01c6, 'd', 'ž'), // LATIN SMALL LETTER DZ WITH CARON
                    new Expansion ((char)0x01c7, 'L', 'J'), // LATIN CAPITAL LETTER LJ
                    new Expansion ((char)0x01c8, 'L', 'j'), // LATIN CAPITAL LETTER L WITH SMALL LETTER J
                    new Expansion ((char)0x01c9, 'l', 'j'), // LATIN SMALL LETTER LJ
                    new Expansion ((char)0x01ca, 'N', 'J'), // LATIN CAPITAL LETTER NJ
                    new Expansion ((char)0x01cb, 'N', 'j'), // LATIN CAPITAL LETTER N WITH SMALL LETTER J
                    new Expansion ((char)0x01cc, 'n', 'j'), // LATIN SMALL LETTER NJ
            }), // % end OffsetTable[0x01C0..0x01CC]
            new CharMapping((char)0x01DD, Character.valueOf('ə')), // LATIN SMALL LETTER TURNED E
            new OffsetTable((char)0x01E4, new Node[] {
                    new CharMapping((char)0x01E4, Character.valueOf('G')), // LATIN CAPITAL LETTER G WITH STROKE
                    new CharMapping((char)0x01E5, Character.valueOf('g')), // LATIN SMALL LETTER G WITH STROKE
            }), // % end OffsetTable[0x01E4..0x01E5]
            new OffsetTable((char)0x01F1, new Node[] {
                    new Expansion ((char)0x01F1, 'D', 'Z'), // LATIN CAPITAL LETTER DZ
                    new Expansion ((char)0x01F2, 'D', 'z'), // LATIN CAPITAL LETTER D WITH SMALL LETTER Z
                    new Expansion ((char)0x01F3, 'd', 'z'), // LATIN SMALL LETTER DZ

            }), // % end OffsetTable[0x01F1..0x01F3]

    }); // % end BlockTable[0x0180..0x01FF] latin extended-B

    /**
     * The slots cover 0x0220, 0x0230 and 0x0240. Chars from 0x0200 to 0x021F, and from 0x0250 up,
     * are kept.
     */
    @SuppressWarnings({ "UnnecessaryBoxing", "NumericOverflow" })
    private static final Node latinExtendedBTail =
            new BlockTable((char)0x0220, new Node[] {
            new RangeTable( (char)0x0221, (char)0x0225, new Node[] {
                    new CharMapping((char)0x0221, Character.valueOf('d')), // LATIN SMALL LETTER D WITH CURL
                    new CharMapping((char)0x0224, Character.valueOf('Z')), // LATIN CAPITAL LETTER Z WITH HOOK
                    new CharMapping((char)0x0225, Character.valueOf('z')), // LATIN SMALL LETTER Z WITH HOOK
            }),
            new RangeTable((char)0x0234, (char)0x023F, new Node[] {
                    new CharMapping((char)0x0234, Character.valueOf('l')), // LATIN SMALL LETTER L WITH CURL
                    new CharMapping((char)0x0235, Character.valueOf('n')), // LATIN SMALL LETTER N WITH CURL
                    new CharMapping((char)0x0236, Character.valueOf('t')), // LATIN SMALL LETTER T WITH CURL
                    new CharMapping((char)0x023D, Character.valueOf('L')), // LATIN CAPITAL LETTER L WITH BAR
                    new CharMapping((char)0x023F, Character.valueOf('s')), // LATIN SMALL LETTER S WITH SWASH TAIL
            }),
            new RangeTable((char)0x0240, (char)0x024F, new Node[] {
                    new CharMapping((char)0x0240, Character.valueOf('z')), // LATIN SMALL LETTER Z WITH SWASH TAIL
                    new CharMapping((char)0x0243, Character.valueOf('B')), // LATIN CAPITAL LETTER B WITH STROKE
                    new CharMapping((char)0x0244, Character.valueOf('U')), // LATIN CAPITAL LETTER U BAR
                    new CharMapping((char)0x0248, Character.valueOf('J')), // LATIN CAPITAL LETTER J WITH STROKE
                    new CharMapping((char)0x0249, Character.valueOf('j')), // LATIN SMALL LETTER J WITH STROKE
                    new CharMapping((char)0x024a, Character.valueOf('Q')), // LATIN CAPITAL LETTER SMALL Q WITH HOOK TAIL
                    new CharMapping((char)0x024b, Character.valueOf('q')), // LATIN SMALL LETTER Q WITH HOOK TAIL
                    new CharMapping((char)0x024c, Character.valueOf('R')), // LATIN CAPITAL LETTER R WITH STROKE
                    new CharMapping((char)0x024d, Character.valueOf('r')), // LATIN SMALL LETTER R WITH STROKE
                    new CharMapping((char)0x024e, Character.valueOf('Y')), // LATIN CAPITAL LETTER Y WITH STROKE
                    new CharMapping((char)0x024f, Character.valueOf('y')), // LATIN SMALL LETTER Y WITH STROKE
            }),
    }); // % end BlockTable[0x0220..0x024F]

/**
 * Removes every combining mark from 0x0300 to 0x036F. The rest of the 0x03xx block is past the
 * mark's end and is kept.
 */
@SuppressWarnings({ "UnnecessaryBoxing", "NumericOverflow" })
    private static final Node combiningMarks = new RangeTable(new Node[]{new RangeMark(
            (char)0x0300, (char)0x036f)});

/**
 * Slot order matters. The null keeps 0x2010 to 0x201F unchanged, and each later slot must stay at
 * its place of 16.
 */
@SuppressWarnings({ "UnnecessaryBoxing", "NumericOverflow" })
    private static final Node punctuation = new BlockTable((char)0x2000, new Node[] {
            new OffsetTable((char)0x2000, new Node[] {
                    new Expansion ((char)0x2000,  ' ', ' '), // EN QUAD
                    new Expansion ((char)0x2001,  ' ', ' ', ' ', ' '), // EM QUAD
                    new Expansion ((char)0x2002,  ' ', ' '), // EN SPACE
                    new Expansion ((char)0x2003,  ' ', ' ', ' ', ' '), // EM SPACE
                    new Expansion ((char)0x2004,  ' ', ' '), // THREE-PER-EM SPACE

                    new CharMapping((char)0x2005, Character.valueOf(' ')),// FOUR-PER-EM SPACE
                    new CharMapping((char)0x2006, Character.valueOf(' ')),// SIX-PER-EM SPACE
                    new CharMapping((char)0x2007, Character.valueOf(' ')),// FIGURE SPACE
                    new CharMapping((char)0x2008, Character.valueOf(' ')),// PUNCTUATION SPACE
                    new CharMapping((char)0x2009, Character.valueOf(' ')),// THIN SPACE
                    new CharMapping((char)0x200a, Character.valueOf(' ')),// HAIR SPACE

                    new SingleChar((char)0x200b), // ZERO WIDTH SPACE ("break opportunity here")
                    new SingleChar((char)0x200c), // ZERO WIDTH NON-JOINER
                    new SingleChar((char)0x200d), // ZERO WIDTH JOINER
                    new SingleChar((char)0x200e), // LEFT-TO-RIGHT MARK
                    new SingleChar((char)0x200f), // RIGHT-TO-LEFT MARK
            }), // % end OffsetTable[0x2000..0x200F]
            null, // no replacements for 0x2010..0x201F
            new RangeTable((char)0x2020, (char)0x202f, new Node[] {
                    new CharMapping((char)0x2024, Character.valueOf('.')), // ONE DOT LEADER
                    new CharMapping((char)0x2027, Character.valueOf('·')), // HYPHENATION POINT
                    new RangeMark  ((char)0x2028, (char)0x202e), // line/paragraph separators and bidi controls
                    new CharMapping((char)0x202f, Character.valueOf(' ')),// NARROW NO-BREAK SPACE
            }),
            new RangeTable( (char)0x2030, (char)0x203f, new Node[] {
                    new Expansion((char)0x203c, '!', '!'),
            }),
            new RangeTable( (char)0x2040, (char)0x204f, new Node[] {
                    new CharMapping((char)0x2043, Character.valueOf('-')), // HYPHEN BULLET
                    new Expansion((char)0x2047, '?', '?'), // DOUBLE QUESTION MARK
                    new Expansion((char)0x2048, '?', '!'), // QUESTION EXCLAMATION MARK
                    new Expansion((char)0x2049, '!', '?'), // EXCLAMATION QUESTION MARK
            }),
            new RangeTable( (char)0x2050, (char)0x205f, new Node[] {
                    new CharMapping((char)0x2053, Character.valueOf('~')), // SWUNG DASH
                    new CharMapping((char)0x205f, Character.valueOf(' ')), // MEDIUM MATHEMATICAL SPACE
            }), // 0x2050..0x205F

            new RangeMark((char)0x2060, (char)0x2064), // invisible stuff (WORD JOINER)
    }); // % end BlockTable[0x2000..0x20FF] punctuation


/**
 * The sub-tables cover ranges that do not overlap, so their order only affects how many checks are
 * made. 0x215F writes two chars; the others in its table write three.
 */
@SuppressWarnings({ "UnnecessaryBoxing", "NumericOverflow" })
    private static final Node letterlikeNumerals = new RangeTable(
            new Node[] {
                    new OffsetTable((char)0x2153, new Node[] {
                            new Expansion ((char)0x2153 , '1', '\u2044', '3'), // VULGAR fraction
                            new Expansion ((char)0x2154 , '2', '\u2044', '3'), // VULGAR fraction
                            new Expansion ((char)0x2155 , '1', '\u2044', '5' ), // VULGAR fraction
                            new Expansion ((char)0x2156 , '2', '\u2044', '5'), // VULGAR fraction
                            new Expansion ((char)0x2157 , '3', '\u2044', '5'), // VULGAR fraction
                            new Expansion ((char)0x2158 , '4', '\u2044', '5'), // VULGAR fraction
                            new Expansion ((char)0x2159 , '1', '\u2044', '6'), // VULGAR fraction
                            new Expansion ((char)0x215a , '5', '\u2044', '6'), // VULGAR fraction
                            new Expansion ((char)0x215b , '1', '\u2044', '8'), // VULGAR fraction
                            new Expansion ((char)0x215c , '3', '\u2044', '8'), // VULGAR fraction
                            new Expansion ((char)0x215d , '5', '\u2044', '8'), // VULGAR fraction
                            new Expansion ((char)0x215e , '7', '\u2044', '8'), // VULGAR fraction
                            new Expansion ((char)0x215f , '1', '\u2044'), // FRACTION NUMERATOR ONE
                    }), // % end OffsetTable[0x2153..0x215F] vulgar fractions

                    new OffsetTable((char)0x2160, new Node[] {
                            new CharMapping((char)0x2160, Character.valueOf('I')), // ROMAN NUM. 1
                            new Expansion ((char)0x2161, 'I', 'I'), // ROMAN NUM. 2
                            new Expansion ((char)0x2162, 'I', 'I', 'I'), // ROMAN NUM. 3
                            new Expansion ((char)0x2163, 'I', 'V'), // ROMAN NUM. 4
                            new CharMapping((char)0x2164, Character.valueOf('V')), // ROMAN NUM. 5
                            new Expansion ((char)0x2165, 'V', 'I'), // ROMAN NUM. 6
                            new Expansion ((char)0x2166, 'V', 'I', 'I'), // ROMAN NUM. 7
                            new Expansion ((char)0x2167, 'V', 'I', 'I', 'I'), // ROMAN NUM. 8
                            new Expansion ((char)0x2168, 'I', 'X'), // ROMAN NUM. 9
                            new CharMapping((char)0x2169, Character.valueOf('X')), // ROMAN NUM. 10
                            new Expansion ((char)0x216a, 'X', 'I'), // ROMAN NUM. 11
                            new Expansion ((char)0x216b, 'X', 'I', 'I'), // ROMAN NUM. 12
                            new CharMapping((char)0x216c, Character.valueOf('L')), // ROMAN NUM. 50
                            new CharMapping((char)0x216d, Character.valueOf('C')), // ROMAN NUM. 100
                            new CharMapping((char)0x216e, Character.valueOf('D')), // ROMAN NUM. 500
                            new CharMapping((char)0x216f, Character.valueOf('M')), // ROMAN NUM. 1000
                            new CharMapping((char)0x2170, Character.valueOf('i')), // SMALL ROMAN NUM. 1
                            new Expansion ((char)0x2171, 'i', 'i'), // SMALL ROMAN NUM. 2
                            new Expansion ((char)0x2172, 'i', 'i', 'i'), // SMALL ROMAN NUM. 3
                            new Expansion ((char)0x2173, 'i', 'v'), // SMALL ROMAN NUM. 4
                            new CharMapping((char)0x2174, Character.valueOf('v')), // SMALL ROMAN NUM. 5
                            new Expansion ((char)0x2175, 'v', 'i'), // SMALL ROMAN NUM. 6
                            new Expansion ((char)0x2176, 'v', 'i', 'i'), // SMALL ROMAN NUM. 7
                            new Expansion ((char)0x2177, 'v', 'i', 'i', 'i'), // SMALL ROMAN NUM. 8
                            new Expansion ((char)0x2178, 'i', 'x'), // SMALL ROMAN NUM. 9
                            new CharMapping((char)0x2179, Character.valueOf('x')), // SMALL ROMAN NUM. 10
                            new Expansion ((char)0x217a, 'x', 'i'), // SMALL ROMAN NUM. 11
                            new Expansion ((char)0x217b, 'x', 'i', 'i'), // SMALL ROMAN NUM. 12
                            new CharMapping((char)0x217c, Character.valueOf('l')), // SMALL ROMAN NUM. 50
                            new CharMapping((char)0x217d, Character.valueOf('c')), // SMALL ROMAN NUM. 100
                            new CharMapping((char)0x217e, Character.valueOf('d')), // SMALL ROMAN NUM. 500
                            new CharMapping((char)0x217f, Character.valueOf('m')), // SMALL ROMAN NUM. 1000
            }), // % end OffsetTable roman numerals [0x2160..0x217F]

                    new RangeTable((char)0x2100, (char)0x214F, new Node[] {
                            new Expansion ((char)0x2100 , 'a', '/', 'c'),  // ACCOUNT OF
                            new Expansion ((char)0x2101 , 'a', '/', 's'), // ADDRESSED TO THE SUBJECT
                            new Expansion ((char)0x2103 , '°', 'C'), // degrees celsius
                            new Expansion ((char)0x2105 , 'c', '/', 'o'), // CARE OF
                            new Expansion ((char)0x2106 , 'c', '/', 'u'), // CADA UNA
                            new Expansion ((char)0x2109 , '°', 'F'), // degrees fahrenheit
                            new Expansion ((char)0x2116 , 'N', 'o', '.'), // NUMERO SIGN
                            new Expansion ((char)0x211e , 'R', 'x'), // PRESCRIPTION TAKE
                            new Expansion ((char)0x2121 , 'T', 'E', 'L'), // TELEPHONE SIGN

                            new CharMapping((char)0x212a, Character.valueOf('K')),  // KELVIN SIGN
                            new CharMapping((char)0x212b, Character.valueOf('Å')),  // ANGSTROM SIGN
                            new CharMapping((char)0x212e, Character.valueOf('e')), // ESTIMATED SYMBOL
                            new Expansion ((char)0x213b , 'F', 'A', 'X'), // FACSIMILE SIGN
            }), // % end RangeTable letterlike symbols (0x2100..0x214F)
    }); // % end RangeTable letterlike symbols and number forms

    /**
     * Both combining sound marks become the spacing form of the same mark, one char each.
     */
    private static final Node combiningKanaMarks = new RangeTable(new Node[]{
            new CharMapping((char)0x3099, Character.valueOf('゛')), // COMBINING DAKUTEN
            new CharMapping((char)0x309a, Character.valueOf('゜')), // COMBINING HANDAKUTEN
    });

    // private-use code points mapped to the fi and fl ligatures
    @SuppressWarnings({ "UnnecessaryBoxing", "NumericOverflow" })
    private static final Node privateUseLigatures = new RangeTable(new Node[] {
            new CharMapping((char)0xf001, Character.valueOf('ﬁ')), // fi ligature
            new CharMapping((char)0xf002, Character.valueOf('ﬂ')), // fl ligature
    });

    /**
     * All of these are expansions, so each one adds one or two chars to the output length.
     */
    @SuppressWarnings({ "UnnecessaryBoxing", "NumericOverflow" })
    private static final Node alphabeticLigatures = new RangeTable(new Node[] {
            new Expansion ((char)0xFB00, 'f', 'f'), // LATIN SMALL LIGATURE FF
            new Expansion ((char)0xFB03, 'f', 'f', 'i'), // LATIN SMALL LIGATURE FFI
            new Expansion ((char)0xFB04, 'f', 'f', 'l'), // LATIN SMALL LIGATURE FFL
            new Expansion ((char)0xFB05, 'ſ', 't'), // LATIN SMALL LIGATURE LONG S T
            new Expansion ((char)0xFB06, 's', 't'), // LATIN SMALL LIGATURE ST
    });
}
