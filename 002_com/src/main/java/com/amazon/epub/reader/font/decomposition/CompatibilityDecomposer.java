/*
 * Rewrites a run of chars so that characters above Latin-1 with a compatibility entry are replaced
 * by one or more plainer characters or dropped, while every other character is copied as is.
 * lookupEntry picks a static tree by the high byte of a character, and each tree is built from
 * container nodes (BlockNode by 16-char row, TableNode by offset, RangeNode by first matching
 * child) that narrow down to a leaf: CharMapping, ExpansionNode, CharMatch or RangeMatch.
 * decompose walks the input twice, first storing each leaf and summing length changes through
 * measureLength, then sizing the output once and letting each leaf write itself. Replacements are
 * not decomposed again.
 */
package com.amazon.epub.reader.font.decomposition;

/**
 * CompatibilityDecomposer is a utility class that maps characters from several Unicode blocks (Latin Extended-B,
 * combining marks, general punctuation, letterlike symbols and number forms, kana marks and ligatures) to characters
 * that may be present in a normal font. For example, it maps ROMAN NUMERAL FOUR to I followed by V. Combining marks
 * and invisible format characters are dropped.
 */
public class CompatibilityDecomposer {
    /**
     * Tree for 0x180–0x1ff: a BlockNode with base 0x180 whose eight entries cover the rows 0x180,
     * 0x190 up to 0x1f0 in that order; characters 0x100–0x17f fall below the base and stay
     * unchanged.
     */
    private static final Node latinExtendedB1;

    /**
     * Tree for 0x220–0x24f: a BlockNode with base 0x220 and three row entries, so 0x200–0x21f lie
     * below the base and 0x250–0x2ff give a row index of 3 or more, and both find nothing.
     */
    private static final Node latinExtendedB2;

    /**
     * Unbounded RangeNode holding one RangeMatch, so 0x300–0x36f are dropped while the rest of the
     * 0x300 block, 0x370–0x3ff, is left alone.
     */
    private static final Node combiningDiacriticals;

    /**
     * BlockNode from 0x2000 with seven row entries; the null second entry leaves the row
     * 0x2010–0x201f unchanged, and anything from 0x2070 up has no row and finds nothing.
     */
    private static final Node generalPunctuation;

    /**
     * Unbounded RangeNode trying two TableNodes and then a bounded RangeNode; their ranges do not
     * overlap, so the order of the children does not change the result. Characters 0x2150–0x2152
     * and 0x2180–0x21ff match none of them.
     */
    private static final Node letterlikeSymbols;

    /**
     * Only 0x3099 and 0x309a in the whole 0x3000 block have entries; each maps to a single other
     * char, and everything else in the block is kept.
     */
    private static final Node kanaCombining;

    /**
     * Maps 0xf001 and 0xf002 to 0xfb01 and 0xfb02; those results are not looked up again, and the
     * 0xfb00 tree has no entry for them anyway, so they reach the output as they are.
     */
    private static final Node privateUseLigatures;

    /**
     * Expands five characters of the 0xfb00 block into two or three chars each; 0xfb01 and 0xfb02
     * have no entry here and pass through.
     */
    private static final Node alphabeticPresentationForms;

    static {
        // Each BlockNode entry stands for one 16-char row counted from the base, so entries must
        // stay in row order, with null for a row without mappings; inserting an entry shifts every
        // later row. For example 0x1c7 gives index (0x1c7 − 0x180) / 16 = 4, the TableNode at
        // 0x1c0, whose slot 7 expands it to 'L','J'.
        latinExtendedB1 = new BlockNode((char) 0x180,
                new Node[] {
                        new RangeNode((char) 0x180, (char) 0x18a,
                                new Node[] {
                                        new CharMapping((char) 0x180, 'b'),
                                        new CharMapping((char) 0x181, 'B'),
                                        new CharMapping((char) 0x187, 'C'),
                                        new CharMapping((char) 0x188, 'c'),
                                        new CharMapping((char) 0x189, (char) 0xd0),
                                        new CharMapping((char) 0x18a, 'D') }),
                        new RangeNode((char) 0x191, (char) 0x19a,
                                new Node[] {
                                        new CharMapping((char) 0x191, 'F'),
                                        new CharMapping((char) 0x193, 'G'),
                                        new CharMapping((char) 0x197, 'I'),
                                        new CharMapping((char) 0x198, 'K'),
                                        new CharMapping((char) 0x199, 'k'),
                                        new CharMapping((char) 0x19a, 'l') }),
                        new RangeNode((char) 0x1a4, (char) 0x1ae,
                                new Node[] {
                                        new CharMapping((char) 0x1a4, 'P'),
                                        new CharMapping((char) 0x1a5, 'p'),
                                        new CharMapping((char) 0x1ab, 't'),
                                        new CharMapping((char) 0x1ac, 'T'),
                                        new CharMapping((char) 0x1ad, 't'),
                                        new CharMapping((char) 0x1ae, 'T') }),
                        new RangeNode((char) 0x1b2, (char) 0x1bb,
                                new Node[] {
                                        new CharMapping((char) 0x1b2, 'V'),
                                        new CharMapping((char) 0x1b3, 'Y'),
                                        new CharMapping((char) 0x1b4, 'y'),
                                        new CharMapping((char) 0x1b5, 'Z'),
                                        new CharMapping((char) 0x1b6, 'z'),
                                        new ExpansionNode((char) 0x1bb, 'd',
                                                'z') }),
                        new TableNode((char) 0x1c0,
                                new Node[] {
                                        new CharMapping((char) 0x1c0, '|'),
                                        new CharMapping((char) 0x1c1, (char) 0x2016),
                                        new CharMapping((char) 0x1c2, (char) 0x2260),
                                        new CharMapping((char) 0x1c3, '!'),
                                        new ExpansionNode((char) 0x1c4, 'D',
                                                (char) 0x17d),
                                        new ExpansionNode((char) 0x1c5, 'D',
                                                (char) 0x17e),
                                        new ExpansionNode((char) 0x1c6, 'd',
                                                (char) 0x17e),
                                        new ExpansionNode((char) 0x1c7, 'L',
                                                'J'),
                                        new ExpansionNode((char) 0x1c8, 'L',
                                                'j'),
                                        new ExpansionNode((char) 0x1c9, 'l',
                                                'j'),
                                        new ExpansionNode((char) 0x1ca, 'N',
                                                'J'),
                                        new ExpansionNode((char) 0x1cb, 'N',
                                                'j'),
                                        new ExpansionNode((char) 0x1cc, 'n',
                                                'j') }),
                        new CharMapping((char) 0x1dd, (char) 0x259),
                        new TableNode((char) 0x1e4,
                                new Node[] {
                                        new CharMapping((char) 0x1e4, 'G'),
                                        new CharMapping((char) 0x1e5, 'g') }),
                        new TableNode((char) 0x1f1,
                                new Node[] {
                                        new ExpansionNode((char) 0x1f1, 'D', 'Z'),
                                        new ExpansionNode((char) 0x1f2, 'D', 'z'),
                                        new ExpansionNode((char) 0x1f3, 'd',
                                                'z') }) });

        // Rows are indexed from 0x220, so 0x234 lands in entry (0x234 − 0x220) / 16 = 1, the
        // RangeNode bounded to 0x234–0x23f, whose CharMapping turns it into 'l'.
        latinExtendedB2 = new BlockNode((char) 0x220,
                new Node[] {
                        new RangeNode((char) 0x221, (char) 0x225,
                                new Node[] {
                                        new CharMapping((char) 0x221, 'd'),
                                        new CharMapping((char) 0x224, 'Z'),
                                        new CharMapping((char) 0x225, 'z') }),
                        new RangeNode((char) 0x234, (char) 0x23f,
                                new Node[] {
                                        new CharMapping((char) 0x234, 'l'),
                                        new CharMapping((char) 0x235, 'n'),
                                        new CharMapping((char) 0x236, 't'),
                                        new CharMapping((char) 0x23d, 'L'),
                                        new CharMapping((char) 0x23f, 's') }),
                        new RangeNode((char) 0x240, (char) 0x24f,
                                new Node[] {
                                        new CharMapping((char) 0x240, 'z'),
                                        new CharMapping((char) 0x243, 'B'),
                                        new CharMapping((char) 0x244, 'U'),
                                        new CharMapping((char) 0x248, 'J'),
                                        new CharMapping((char) 0x249, 'j'),
                                        new CharMapping((char) 0x24a, 'Q'),
                                        new CharMapping((char) 0x24b, 'q'),
                                        new CharMapping((char) 0x24c, 'R'),
                                        new CharMapping((char) 0x24d, 'r'),
                                        new CharMapping((char) 0x24e, 'Y'),
                                        new CharMapping((char) 0x24f, 'y') }) });

        combiningDiacriticals = new RangeNode(
                new Node[] { new RangeMatch((char) 0x300, (char) 0x36f) });

        // TableNode slots are found by offset, not by their own char, so the sixteen entries from
        // 0x2000 must stay contiguous; 0x2001 lands on slot 1 and expands to four spaces, adding 3
        // to the output length.
        generalPunctuation = new BlockNode(
                (char) 0x2000,
                new Node[] {
                        new TableNode(
                                (char) 0x2000,
                                new Node[] {
                                        new ExpansionNode((char) 0x2000, ' ',
                                                ' '),
                                        new ExpansionNode((char) 0x2001, ' ',
                                                ' ', ' ', ' '),
                                        new ExpansionNode((char) 0x2002, ' ',
                                                ' '),
                                        new ExpansionNode((char) 0x2003, ' ',
                                                ' ', ' ', ' '),
                                        new ExpansionNode((char) 0x2004, ' ',
                                                ' '),
                                        new CharMapping((char) 0x2005, ' '),
                                        new CharMapping((char) 0x2006, ' '),
                                        new CharMapping((char) 0x2007, ' '),
                                        new CharMapping((char) 0x2008, ' '),
                                        new CharMapping((char) 0x2009, ' '),
                                        new CharMapping((char) 0x200a, ' '),
                                        new CharMatch((char) 0x200b),
                                        new CharMatch((char) 0x200c),
                                        new CharMatch((char) 0x200d),
                                        new CharMatch((char) 0x200e),
                                        new CharMatch((char) 0x200f) }),
                        null,
                        new RangeNode(
                                (char) 0x2020,
                                (char) 0x202f,
                                new Node[] {
                                        new CharMapping((char) 0x2024, '.'),
                                        new CharMapping((char) 0x2027,
                                                (char) 0xb7),
                                        new RangeMatch((char) 0x2028,
                                                (char) 0x202e),
                                        new CharMapping((char) 0x202f, ' ') }),
                        new RangeNode(
                                (char) 0x2030,
                                (char) 0x203f,
                                new Node[] { new ExpansionNode((char) 0x203c,
                                        '!', '!') }),
                        new RangeNode(
                                (char) 0x2040,
                                (char) 0x204f,
                                new Node[] {
                                        new CharMapping((char) 0x2043, '-'),
                                        new ExpansionNode((char) 0x2047, '?',
                                                '?'),
                                        new ExpansionNode((char) 0x2048, '?',
                                                '!'),
                                        new ExpansionNode((char) 0x2049, '!',
                                                '?') }),
                        new RangeNode(
                                (char) 0x2050,
                                (char) 0x205f,
                                new Node[] {
                                        new CharMapping((char) 0x2053, '~'),
                                        new CharMapping((char) 0x205f, ' ') }),
                        new RangeMatch((char) 0x2060, (char) 0x2064) });

        // In the 0x2153 table the last slot, 0x215f, uses the two-char ExpansionNode form, so it
        // grows the text by one char where its neighbours grow by two.
        letterlikeSymbols = new RangeNode(
                new Node[] {
                        new TableNode(
                                (char) 0x2153,
                                new Node[] {
                                        new ExpansionNode((char) 0x2153, '1',
                                                (char) 0x2044, '3'),
                                        new ExpansionNode((char) 0x2154, '2',
                                                (char) 0x2044, '3'),
                                        new ExpansionNode((char) 0x2155, '1',
                                                (char) 0x2044, '5'),
                                        new ExpansionNode((char) 0x2156, '2',
                                                (char) 0x2044, '5'),
                                        new ExpansionNode((char) 0x2157, '3',
                                                (char) 0x2044, '5'),
                                        new ExpansionNode((char) 0x2158, '4',
                                                (char) 0x2044, '5'),
                                        new ExpansionNode((char) 0x2159, '1',
                                                (char) 0x2044, '6'),
                                        new ExpansionNode((char) 0x215a, '5',
                                                (char) 0x2044, '6'),
                                        new ExpansionNode((char) 0x215b, '1',
                                                (char) 0x2044, '8'),
                                        new ExpansionNode((char) 0x215c, '3',
                                                (char) 0x2044, '8'),
                                        new ExpansionNode((char) 0x215d, '5',
                                                (char) 0x2044, '8'),
                                        new ExpansionNode((char) 0x215e, '7',
                                                (char) 0x2044, '8'),
                                        new ExpansionNode((char) 0x215f, '1',
                                                (char) 0x2044) }),
                        new TableNode(
                                (char) 0x2160,
                                new Node[] {
                                        new CharMapping((char) 0x2160, 'I'),
                                        new ExpansionNode((char) 0x2161, 'I',
                                                'I'),
                                        new ExpansionNode((char) 0x2162, 'I',
                                                'I', 'I'),
                                        new ExpansionNode((char) 0x2163, 'I',
                                                'V'),
                                        new CharMapping((char) 0x2164, 'V'),
                                        new ExpansionNode((char) 0x2165, 'V',
                                                'I'),
                                        new ExpansionNode((char) 0x2166, 'V',
                                                'I', 'I'),
                                        new ExpansionNode((char) 0x2167, 'V',
                                                'I', 'I', 'I'),
                                        new ExpansionNode((char) 0x2168, 'I',
                                                'X'),
                                        new CharMapping((char) 0x2169, 'X'),
                                        new ExpansionNode((char) 0x216a, 'X',
                                                'I'),
                                        new ExpansionNode((char) 0x216b, 'X',
                                                'I', 'I'),
                                        new CharMapping((char) 0x216c, 'L'),
                                        new CharMapping((char) 0x216d, 'C'),
                                        new CharMapping((char) 0x216e, 'D'),
                                        new CharMapping((char) 0x216f, 'M'),
                                        new CharMapping((char) 0x2170, 'i'),
                                        new ExpansionNode((char) 0x2171, 'i',
                                                'i'),
                                        new ExpansionNode((char) 0x2172, 'i',
                                                'i', 'i'),
                                        new ExpansionNode((char) 0x2173, 'i',
                                                'v'),
                                        new CharMapping((char) 0x2174, 'v'),
                                        new ExpansionNode((char) 0x2175, 'v',
                                                'i'),
                                        new ExpansionNode((char) 0x2176, 'v',
                                                'i', 'i'),
                                        new ExpansionNode((char) 0x2177, 'v',
                                                'i', 'i', 'i'),
                                        new ExpansionNode((char) 0x2178, 'i',
                                                'x'),
                                        new CharMapping((char) 0x2179, 'x'),
                                        new ExpansionNode((char) 0x217a, 'x',
                                                'i'),
                                        new ExpansionNode((char) 0x217b, 'x',
                                                'i', 'i'),
                                        new CharMapping((char) 0x217c, 'l'),
                                        new CharMapping((char) 0x217d, 'c'),
                                        new CharMapping((char) 0x217e, 'd'),
                                        new CharMapping((char) 0x217f, 'm') }),
                        new RangeNode(
                                (char) 0x2100,
                                (char) 0x214f,
                                new Node[] {
                                        new ExpansionNode((char) 0x2100, 'a',
                                                '/', 'c'),
                                        new ExpansionNode((char) 0x2101, 'a',
                                                '/', 's'),
                                        new ExpansionNode((char) 0x2103,
                                                (char) 0xb0, 'C'),
                                        new ExpansionNode((char) 0x2105, 'c',
                                                '/', 'o'),
                                        new ExpansionNode((char) 0x2106, 'c',
                                                '/', 'u'),
                                        new ExpansionNode((char) 0x2109,
                                                (char) 0xb0, 'F'),
                                        new ExpansionNode((char) 0x2116, 'N',
                                                'o', '.'),
                                        new ExpansionNode((char) 0x211e, 'R',
                                                'x'),
                                        new ExpansionNode((char) 0x2121, 'T',
                                                'E', 'L'),
                                        new CharMapping((char) 0x212a, 'K'),
                                        new CharMapping((char) 0x212b,
                                                (char) 0xc5),
                                        new CharMapping((char) 0x212e, 'e'),
                                        new ExpansionNode((char) 0x213b, 'F',
                                                'A', 'X') }) });

        kanaCombining = new RangeNode(
                new Node[] {
                        new CharMapping((char) 0x3099, (char) 0x309b),
                        new CharMapping((char) 0x309a, (char) 0x309c) });

        privateUseLigatures = new RangeNode(
                new Node[] {
                        new CharMapping((char) 0xf001, (char) 0xfb01),
                        new CharMapping((char) 0xf002, (char) 0xfb02) });

        // Here 0xfb03 becomes 'f','f','i', so this one input char adds two to the length that
        // decompose measures.
        alphabeticPresentationForms = new RangeNode(
                new Node[] {
                        new ExpansionNode((char) 0xfb00, 'f', 'f'),
                        new ExpansionNode((char) 0xfb03, 'f', 'f', 'i'),
                        new ExpansionNode((char) 0xfb04, 'f', 'f', 'l'),
                        new ExpansionNode((char) 0xfb05, (char) 0x17f, 't'),
                        new ExpansionNode((char) 0xfb06, 's', 't') });
    }

    /**
     * Selects a tree by the high byte of ch; for example 0x2163 & 0xFF00 = 0x2100 picks
     * letterlikeSymbols. A block with no case returns null, which means the char is kept
     * unchanged, and characters below 0x100 never reach a tree.
     */
    private static Node lookupEntry(char ch) {
        char block = (char) (ch & 0xFF00);
        if (block < 0x100)
            return null;
        switch (block) {
        case 0x100:
            return latinExtendedB1.lookup(ch);
        case 0x200:
            return latinExtendedB2.lookup(ch);
        case 0x300:
            return combiningDiacriticals.lookup(ch);
        case 0x2000:
            return generalPunctuation.lookup(ch);
        case 0x2100:
            return letterlikeSymbols.lookup(ch);
        case 0x3000:
            return kanaCombining.lookup(ch);
        case 0xf000:
            return privateUseLigatures.lookup(ch);
        case 0xfb00:
            return alphabeticPresentationForms.lookup(ch);
        }
        return null;
    }

    /**
     * Returns a new array holding chars[offset, offset + length) after decomposition; the input
     * array is not written. With length 0 it returns an empty array without reading chars;
     * otherwise chars must not be null and offset + length must stay within it, or an exception is
     * thrown.
     */
    public static char[] decompose(char[] chars, int offset, int length) {
        // parses[i] keeps the leaf found for input position i and stays null until the first
        // match, so text with no matches allocates only the plain copy.
        Node[] parses = null;
        // Net length change: each leaf adds its output length minus one, so a dropped char counts
        // −1 and a three-char expansion +2. The total can be negative but never below −length,
        // since no char writes fewer than zero.
        int expansion = 0;
        for (int i = 0; i < length; i++) {
            char ch = chars[offset + i];
            // Latin-1 characters are copied without any lookup.
            if (ch > 255) {
                Node parse = lookupEntry(ch);
                if (parse != null) {
                    if (parses == null) {
                        parses = new Node[length];
                    }
                    parses[i] = parse;
                    expansion += parse.measureLength(ch) - 1;
                }
            }
        }
        // With no match at all the result is a plain copy of the range.
        if (parses == null) {
            return copyRange(chars, offset, length);
        }
        // Worked case: 'a', 0x2163, 0x200b, 'b' gives +1 for 'I','V' and −1 for the dropped
        // 0x200b, so the output is again 4 chars long: 'a','I','V','b'.
        char[] expanded = new char[length + expansion];
        int expandedIndex = 0;
        for (int i = 0; i < length; i++) {
            char ch = chars[offset + i];
            Node parse = parses[i];
            if (parse == null) {
                expanded[expandedIndex++] = ch;
            } else {
                // The stored leaf writes its chars and returns how many, the same count
                // measureLength gave in the first pass, so expandedIndex ends exactly at
                // expanded.length.
                expandedIndex += parse.writeTo(ch, expanded, expandedIndex);
            }
        }
        return expanded;
    }

    /**
     * Copies length chars starting at offset into a fresh array, so callers get a new array even
     * when nothing needed replacing.
     */
    private static char[] copyRange(char[] target, int offset, int length) {
        char[] newField = new char[length];
        for (int i = 0; i < length; i++) {
            newField[i] = target[i + offset];
        }
        return newField;
    }

    /**
     * Matches characters within an optional start/end range and delegates to the first child that matches.
     */
    private static class RangeNode extends Node {
        /**
         * A bound of 0 means no bound on that side; only the one-argument constructor leaves both
         * at 0.
         */
        private final char start;
        private final char end;
        private final Node[] entries;

        /**
         * Unbounded form: every char is passed on to the children, which then do their own range
         * or equality checks.
         */
        private RangeNode(Node[] entries) {
            this.start = 0;
            this.end = 0;
            this.entries = entries;
        }

        private RangeNode(char start, char end, Node[] entries) {
            this.start = start;
            this.end = end;
            this.entries = entries;
        }

        /**
         * Rejects chars outside the set bounds, then returns the first non-null lookup among the
         * children in array order, so with overlapping children the earlier entry wins. Unlike
         * BlockNode, a null child here would throw NullPointerException.
         */
        @Override
        Node lookup(char ch) {
            if ((start > 0) && (ch < start)) {
                return null;
            }
            if ((end > 0) && (ch > end)) {
                return null;
            }
            for (int i = 0; i < entries.length; i++) {
                Node match = entries[i].lookup(ch);
                if (match != null) {
                    return match;
                }
            }
            return null;
        }

        /**
         * Looks ch up again and lets the matching leaf write; ch must be one this node matches,
         * since a null lookup would throw NullPointerException. BlockNode and TableNode follow the
         * same rule.
         */
        @Override
        int writeTo(char ch, char[] target, int offset) {
            return lookup(ch).writeTo(ch, target, offset);
        }
    }

    /**
     * Dispatches to one entry per 16-character row, starting at the row of the base character.
     */
    private static class BlockNode extends Node {
        /**
         * The base is rounded down to a multiple of 16 so row indexes line up with 16-char
         * boundaries; 0x180, 0x220 and 0x2000 are already aligned.
         */
        private final char base;
        private final Node[] entries;

        private BlockNode(char base, Node[] entries) {
            this.base = (char) (base & 0xfff0);
            this.entries = entries;
        }

        @Override
        Node lookup(char ch) {
            if (ch < base) {
                return null;
            }
            // Row index from the base; 0x2045 gives (0x2045 − 0x2000) / 16 = 4, the RangeNode for
            // 0x2040–0x204f, which has no entry for it and so returns null.
            int index = (ch - base) / 16;
            if (index >= entries.length) {
                return null;
            }
            Node entry = entries[index];
            // A null row entry means no char in that row changes.
            return (entry != null) ? entry.lookup(ch) : null;
        }

        @Override
        int writeTo(char ch, char[] target, int offset) {
            return lookup(ch).writeTo(ch, target, offset);
        }
    }

    /**
     * Holds one entry per consecutive character, starting at the base character.
     */
    private static class TableNode extends Node {
        private final char base;
        private final Node[] entries;

        private TableNode(char base, Node[] entries) {
            this.base = base;
            this.entries = entries;
        }

        /**
         * Returns the slot at ch − base without asking the entry whether it matches, so slot order
         * is the only link between a char and its replacement; a null slot yields no match.
         */
        @Override
        Node lookup(char ch) {
            if (ch < base) {
                return null;
            }
            // Past the last slot there is no match; the 0x1e4 table has two slots, so 0x1e6
            // returns null.
            if (ch - base >= entries.length) {
                return null;
            }
            return entries[ch - base];
        }

        @Override
        int writeTo(char ch, char[] target, int offset) {
            return lookup(ch).writeTo(ch, target, offset);
        }
    }

    /**
     * Matches a range of characters that are dropped.
     */
    private static class RangeMatch extends Node {
        private final char start;
        private final char end;

        private RangeMatch(char start, char end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Same zero-means-unbounded rule as RangeNode; a match returns this node itself, whose
         * writeTo writes nothing.
         */
        @Override
        Node lookup(char ch) {
            if ((start > 0) && (ch < start)) {
                return null;
            }
            if ((end > 0) && (ch > end)) {
                return null;
            }
            return this;
        }

        @Override
        int writeTo(char ch, char[] target, int offset) {
            // Zero output chars: decompose counts this as −1 and the char vanishes from the
            // result.
            return 0;
        }
    }

    /**
     * Matches a single character that is dropped.
     */
    private static class CharMatch extends Node {
        private final char ch;

        private CharMatch(char ch) {
            this.ch = ch;
        }

        /**
         * Matches by equality, so it can sit at any position in a RangeNode's child list as well
         * as in a TableNode slot.
         */
        @Override
        Node lookup(char ch) {
            return (ch == this.ch) ? this : null;
        }

        @Override
        int writeTo(char ch, char[] target, int offset) {
            return 0;
        }
    }

    /**
     * Replaces a single character with a sequence of characters.
     */
    private static class ExpansionNode extends Node {
        private final char ch;
        private final char[] expansion;

        /**
         * The array is kept as given and its length is the replacement length; the 2-, 3- and
         * 4-char constructors below build it.
         */
        private ExpansionNode(char original, char[] expansion) {
            this.ch = original;
            this.expansion = expansion;
        }

        private ExpansionNode(char original, char character1, char character2) {
            this(original, new char[]{character1, character2});
        }

        private ExpansionNode(char original, char character1, char character2, char character3) {
            this(original, new char[]{character1, character2, character3});
        }

        private ExpansionNode(char original, char character1, char character2, char character3, char character4) {
            this(original, new char[]{character1, character2, character3, character4});
        }

        @Override
        Node lookup(char ch) {
            return (ch == this.ch) ? this : null;
        }

        /**
         * With a null target only the length is returned, which is how measureLength sizes the
         * output; otherwise target must have len free slots from offset, which decompose ensures
         * by sizing expanded from those same counts.
         */
        @Override
        int writeTo(char ch, char[] target, int offset) {
            int len = expansion.length;
            if (target != null) {
                for (int i = 0; i < len; i++) {
                    target[offset + i] = expansion[i];
                }
            }
            return len;
        }
    }

    /**
     * Replaces a single character with another single character.
     */
    private static class CharMapping extends Node {
        private final char from;
        private final char to;

        private CharMapping(char from, char to) {
            this.from = from;
            this.to = to;
        }

        @Override
        Node lookup(char ch) {
            return (ch == from) ? this : null;
        }

        /**
         * Always one char, so it never changes the output length; a null target again only counts.
         */
        @Override
        int writeTo(char ch, char[] target, int offset) {
            if (target != null) {
                target[offset] = to;
            }
            return 1;
        }
    }

    private static abstract class Node {
        /**
         * Returns the leaf that handles ch, or null when this node has no entry for it; containers
         * forward to their children, leaves return themselves.
         */
        abstract Node lookup(char ch);

        /**
         * Writes the replacement for ch into target at offset, or only counts it when target is null.
         */
        abstract int writeTo(char ch, char[] target, int offset);

        /**
         * Counts the replacement length of ch by running writeTo with a null target; every leaf
         * either checks for null or writes nothing, so nothing is stored.
         */
        private int measureLength(char ch) {
            return writeTo(ch, null, 0);
        }
    }
}
