/*
 * Folds UTF-16 text by rewriting selected characters above 0xff. Depending on the character, it is
 * replaced by one or more plain characters, dropped, copied unchanged, or written behind the
 * 0xee01 marker. fold passes each such character to findNode, which picks a static node tree by
 * the character's high byte. That tree's match walks down through composite nodes to a leaf, and
 * the leaf's emit writes the output units. fold scans the input twice: first it asks every matched
 * leaf how many units it will write, so the output can be sized exactly, and then it writes them.
 * The node trees are static final constants built once and only read afterwards.
 */
package com.amazon.epub.reader.font.fold;

public class UnicodeFolder
{
    /**
     * A node either recognises a character or returns null from match. match returns the leaf that
     * will produce the output, and emit on that leaf writes it. Composite nodes return a child
     * from match, so emit is only meaningful for a character the node has already matched.
     */
    private static abstract class FoldNode
    {
        /**
         * Returns the leaf responsible for c, or null when this node does not cover c. A null
         * result lets a parent group try its next child.
         */
        abstract FoldNode match(char c);
        /**
         * Writes the folded form of c into buf starting at pos and returns how many units it
         * wrote. When buf is null, it writes nothing and only returns the count, which is how
         * charLength measures. buf must have room for the returned count past pos.
         */
        abstract int emit(char c, char[] buf, int pos);

        /**
         * Measures the output size without writing, by passing a null buffer to emit. fold relies
         * on this count being exactly what a later emit with a real buffer writes.
         */
        private int charLength(char c) { return emit(c, null, 0); }
    }

    /**
     * Tries its children in order, optionally limited to an inclusive start..end window.
     */
    private static class RangeGroup extends FoldNode
    {
        private final char start;
        private final char end;
        private final FoldNode[] children;

        /**
         * A zero start and end mean no window, so every character reaches the children.
         */
        private RangeGroup(FoldNode[] children) {
            this.start = 0;
            this.end = 0;
            this.children = children;
        }

        private RangeGroup(char start, char end, FoldNode[] children) {
            this.start = start;
            this.end = end;
            this.children = children;
        }

        @Override
        FoldNode match(char c)
        {
            // A bound of 0 means that side is open. For that reason, character 0 itself can never
            // serve as a real bound.
            if (start > 0 && c < start) return null;
            if (end > 0 && c > end) return null;

            // The first child that matches wins, so a specific entry must come before any broader
            // catch-all range in the same group. With no children, the loop never runs and match
            // returns null for every character.
            for (int i=0; i<children.length; i++) {
                final FoldNode node = children[i].match(c);
                if (node != null) return node;
            }

            return null;
        }

        /**
         * emit runs match again to find the leaf and delegates to it. It therefore assumes c
         * already matched this group.
         */
        @Override
        int emit(char c, char[] buf, int pos) { return match(c).emit(c, buf, pos); }
    }

    /**
     * Direct lookup: the child for character c sits at index c - start. For example, the 0x2010
     * table has 8 entries and covers 0x2010 to 0x2017.
     */
    private static class OffsetTable extends FoldNode
    {
        private final char start;
        private final FoldNode[] children;

        private OffsetTable(char start, FoldNode[] children) {
            this.start = start;
            this.children = children;
        }

        @Override
        FoldNode match(char c)
        {
            if (c < start) return null;
            // With 8 children, 0x2018 - 0x2010 = 8 is out of range and returns null, so the
            // enclosing group moves on to its next child.
            if (c - start >= children.length) return null;
            // A child may be null, as for 0x2013 and 0x2014. That gives the same result as no
            // match, so a parent group tries its remaining children.
            return children[c - start];
        }

        @Override
        int emit(char c, char[] buf, int pos) { return match(c).emit(c, buf, pos); }
    }

    /**
     * Matches an inclusive range and copies the character unchanged. Placed ahead of a catch-all,
     * it shields a character from the broader rule. Any match still makes fold return a new array,
     * even if nothing in it differs.
     */
    private static class CharRange extends FoldNode
    {
        private final char start;
        private final char end;

        private CharRange(char c) {
            start = c;
            end = c;
        }

        private CharRange(char start, char end) {
            this.start = start;
            this.end = end;
        }

        @Override
        FoldNode match(char c)
        {
            if (start <= c && c <= end) { return this; }
            return null;
        }

        @Override
        int emit(char c, char[] buf, int pos) {
            // The null check lets charLength count without writing. The count is always 1.
            if (buf != null) buf[pos] = c;
            return 1;
        }
    }

    /**
     * Replaces exactly one character with one other character.
     */
    private static class CharMapping extends FoldNode
    {
        private final char c;
        private final char dst;

        private CharMapping(char c, char dst) {
            this.c = c;
            this.dst = dst;
        }

        @Override
        FoldNode match(char c)
        {
            // The parameter c shadows the field, so the comparison needs this.c.
            if (c == this.c) return this;
            return null;
        }

        @Override
        int emit(char c, char[] buf, int pos) {
            if (buf != null) buf[pos] = dst;
            return 1;
        }
    }

    /**
     * Matches a single character and writes nothing for it. Its count of 0 makes fold's
     * extraLength go down by one.
     */
    private static class IgnorableChar extends FoldNode
    {
        private final char c;

        private IgnorableChar(char c) {
            this.c = c;
        }

        @Override
        FoldNode match(char c)
        {
            if (c == this.c) return this;
            return null;
        }

        @Override
        int emit(char c, char[] buf, int pos) { return 0; }
    }

    /**
     * Replaces one character with a fixed sequence. The convenience constructors build sequences
     * of two to four units.
     */
    private static class MultiChar extends FoldNode
    {
        private final char c;
        private final char[] lit;

        private MultiChar(char c, char[] lit) {
            this.c = c;
            this.lit = lit;
        }

        private MultiChar(char c, char a, char b) { this(c, new char[] { a, b }); }
        private MultiChar(char c, char a, char b, char d) { this(c, new char[] { a, b, d }); }
        private MultiChar(char c, char a, char b, char d, char e) { this(c, new char[] { a, b, d, e }); }

        @Override
        FoldNode match(char c)
        {
            if (c == this.c) return this;
            return null;
        }

        @Override
        int emit(char c, char[] buf, int pos) {
            // The returned length feeds charLength. For example, 0x2167 gives "VIII", 4 units,
            // which adds 3 to fold's extraLength.
            final int len = lit.length;
            if (buf != null)
                for (int i=0; i<len; i++)
                    buf[pos + i] = lit[i];
            return len;
        }
    }

    /**
     * A packed table with width units per character, starting at start. Each row holds either the
     * output characters, ended by a 0 unit when shorter than width, or a child index in its first
     * unit.
     */
    private static class MappingTable extends FoldNode
    {
        private final int width;
        private final char start;
        private final char end;
        /**
         * Row r occupies table[width*r] through table[width*r + width - 1].
         */
        private final char[] table;
        private final FoldNode[] children;

        private MappingTable(int width, char start, char end, char[] table, FoldNode[] children)
        {
            this.width = width;
            this.start = start;
            this.end = end;
            this.table = table;
            this.children = children;
        }

        private MappingTable(int width, char start, char[] table, FoldNode[] children) {
            // end is the last character with a full row. For example, a width of 3 with 12 table
            // units gives 4 rows, so end = start + 3.
            this(width, start, (char)(start + (table.length / width) - 1), table, children);
        }

        private MappingTable(int width, char start, char[] table) {
            this(width, start, (char)(start + (table.length / width) - 1), table, null);
        }

        @Override
        FoldNode match(char c)
        {
            if (c < start) return null;
            if (c > end) return null;

            // entries below ' ' are 1-based indexes into children, 0 means no mapping
            final char ch = table[width * (c - start)];
            // A first unit of ' ' or above is literal output, so this table emits the character
            // itself. A 0 means no folding, and any other value below ' ' selects children[value -
            // 1]. For example, a value of 2 delegates to children[1].
            if (ch >= ' ') return this;
            if (ch == 0) return null;
            return children[ch - 1].match(c);
        }

        @Override
        int emit(char c, char[] buf, int pos)
        {
            // Copies units of c's row until a 0 or width units. It never sees child-index rows,
            // because match has already handed those characters to a child.
            final int src = width * (c - start);
            for (int i=0; i<width; i++) {
                final char ch = table[src + i];
                // Returns i, the number of units written before the 0 terminator. With a width of
                // 3 and a row 'a', 'b', 0, this gives 2.
                if (ch == 0) return i;
                if (buf != null) buf[pos + i] = ch;
            }
            return width;
        }
    }

    /**
     * Drops every character in an inclusive range. It uses the same convention as RangeGroup,
     * where a 0 bound means that side is open.
     */
    private static class IgnorableRange extends FoldNode
    {
        private final char start;
        private final char end;

        private IgnorableRange(char start, char end) {
            this.start = start;
            this.end = end;
        }

        @Override
        FoldNode match(char c)
        {
            if (start > 0 && c < start) return null;
            if (end > 0 && c > end) return null;
            // Past the bound checks, every remaining character matches. There are no children to
            // consult.
            return this;
        }

        @Override
        int emit(char c, char[] buf, int pos) { return 0; }
    }

    /**
     * Writes a fixed prefix unit followed by the character itself, always 2 units. It matches a
     * range, a single character, or, when low is 0, anything.
     */
    private abstract static class CombiningPrefix extends FoldNode
    {
        private final char prefix;
        private final char low;
        private final char high;

        /**
         * low of 0 means match disregards c entirely and matches every input.
         */
        private CombiningPrefix(char prefix) {
            this.prefix = prefix;
            this.low = 0;
            this.high = 0;
        }

        private CombiningPrefix(char c, char prefix) {
            this.prefix = prefix;
            this.low = c;
            this.high = c;
        }

        private CombiningPrefix(char low, char high, char prefix) {
            this.prefix = prefix;
            this.low = low;
            this.high = high;
        }

        @Override
        FoldNode match(char c) {
            // Only the low field is tested for the open case. high is meaningful only when low is
            // nonzero.
            if (low == 0) return this;
            if (low <= c && c <= high) return this;
            return null;
        }

        @Override
        int emit(char c, char[] buf, int pos) {
            // Writes the prefix, then the original character. The count of 2 adds 1 to fold's
            // extraLength.
            if (buf != null) {
                buf[pos] = prefix;
                buf[pos + 1] = c;
            }
            return 2;
        }
    }

    // Emits the private-use marker 0xee01 followed by the original character
    private static class CombiningSuffix extends CombiningPrefix
    {
        /**
         * The no-argument form matches any character. The other forms limit it to one character or
         * to an inclusive s..e range.
         */
        private CombiningSuffix() { super(      (char)0xee01); }
        private CombiningSuffix(char c) { super(c, (char)0xee01); }
        private CombiningSuffix(char s, char e) { super(s, e, (char)0xee01); }
    }

    /**
     * These groups have no children, so match returns null and findNode leaves characters from
     * those blocks unchanged.
     */
    private static final FoldNode latinExtendedA = new RangeGroup(new FoldNode[] {});
    private static final FoldNode latinExtendedB = new RangeGroup(new FoldNode[] {});

    /**
     * Every character from 0x300 to 0x36f is dropped. findNode sends the whole 0x0300 block here,
     * so 0x370 to 0x3ff fall outside the range and stay unchanged.
     */
    private static final FoldNode combiningDiacritics = new RangeGroup(new FoldNode[] { new IgnorableRange((char)0x300, (char)0x36f) });
    private static final FoldNode latinExtendedAdditional = new RangeGroup(new FoldNode[] {});
    private static final FoldNode greekExtended = new RangeGroup(new FoldNode[] {});

    /**
     * Children are tried in order within 0x2000 to 0x20ff. For example, 0x2001 becomes four
     * spaces, and 0x200b is removed. 0x2013 hits a null table entry, then fails the remaining
     * children and is left as is. 0x2026 matches none of the listed entries in its 0x2020 group,
     * so it is also unchanged, as is anything from 0x2065 up.
     */
    private static final FoldNode generalPunctuation = new RangeGroup(new FoldNode[]
    {
        //
        // 0x2000-0x200f
        //
        new OffsetTable((char)0x2000, new FoldNode[]
        {
            new MultiChar((char)0x2000, ' ', ' '),
            new MultiChar((char)0x2001, ' ', ' ', ' ', ' '),
            new MultiChar((char)0x2002, ' ', ' '),
            new MultiChar((char)0x2003, ' ', ' ', ' ', ' '),
            new MultiChar((char)0x2004, ' ', ' '),
            new CharMapping((char)0x2005, ' '),
            new CharMapping((char)0x2006, ' '),
            new CharMapping((char)0x2007, ' '),
            new CharMapping((char)0x2008, ' '),
            new CharMapping((char)0x2009, ' '),
            new CharMapping((char)0x200a, ' '),
            new IgnorableChar((char)0x200b),    // (ZWSP)
            new IgnorableChar((char)0x200c),    // (ZWNJ)
            new IgnorableChar((char)0x200d),    // (ZWJ)
            new IgnorableChar((char)0x200e),    // (LRM)
            new IgnorableChar((char)0x200f),    // (RLM)
        }),

        //
        // 0x2010-0x2017
        //
        new OffsetTable((char)0x2010, new FoldNode[]
        {
            new CharMapping((char)0x2010, '-'),
            new CharMapping((char)0x2011, '-'),
            new CharMapping((char)0x2012, '\u2013'),
            null,   // (EN DASH)
            null,   // (EM DASH)
            new CharMapping((char)0x2015, '\u2014'),
            new CombiningSuffix((char)0x2016),  // (DOUBLE VERTICAL LINE)
            new CombiningSuffix((char)0x2017),  // (DOUBLE LOW LINE)
        }),

        //
        // 0x2018-0x201f
        //
        new CharRange((char)0x2018, (char)0x201f),   // (LEFT/RIGHT SINGLE/DOUBLE QUOTATION MARK ...)

        //
        // 0x2020-0x202f
        //
        new RangeGroup((char)0x2020, (char)0x202f, new FoldNode[]
        {
            new CombiningSuffix((char)0x2023),  // (TRIANGULAR BULLET)
            new CharMapping((char)0x2024, '.'), // (ONE DOT LEADER)
            new CombiningSuffix((char)0x2025),  // (TWO DOT LEADER)
            new CharMapping((char)0x2027, '\u00b7'), // (HYPHENATION POINT -> MIDDLE DOT)
            new IgnorableRange((char)0x2028, (char)0x202e),
            new CharMapping((char)0x202f, ' '), // (NARROW NO-BREAK SPACE)
        }),

        //
        // 0x2030-0x203f
        //
        new RangeGroup((char)0x2030, (char)0x203f, new FoldNode[]  // (PER THOUSAND SIGN ...)
        {
            new CombiningSuffix((char)0x2032, (char)0x2038),    // (PRIME ..., CARET)
            new CombiningSuffix((char)0x203b),  // (REFERENCE MARK)
            new MultiChar((char)0x203c, '!', '!'), // (DOUBLE EXCLAMATION MARK)
            new CombiningSuffix((char)0x203e),  // (OVERLINE)
        }),

        //
        // 0x2040-0x204f
        //
        new RangeGroup((char)0x2040, (char)0x204f, new FoldNode[]
        {
            new CharMapping((char)0x2043, '-'), // (HYPHEN BULLET)
            new MultiChar((char)0x2047, '?', '?'), // (DOUBLE QUESTION MARK)
            new MultiChar((char)0x2048, '?', '!'), // (QUESTION EXCLAMATION MARK)
            new MultiChar((char)0x2049, '!', '?'), // (EXCLAMATION QUESTION MARK)
        }),

        //
        // 0x2050-0x205f
        //
        new RangeGroup((char)0x2050, (char)0x205f, new FoldNode[]
        {
            new CharMapping((char)0x2053, '~'), // (SWUNG DASH)
            new CombiningSuffix((char)0x2057),  // (QUADRUPLE PRIME)
            new CharMapping((char)0x205f, ' '), // (MEDIUM MATHEMATICAL SPACE)
        }),

        //
        // 0x2060-0x2064
        //
        new IgnorableRange((char)0x2060, (char)0x2064),
    });

    /**
     * The 0x2190 to 0x21ff suffix range is listed first, but it cannot overlap the later tables.
     * Inside the 0x2100 group, single-character entries precede the final catch-all. As a result,
     * 0x2122 is copied plain, while 0x2102 falls through to the catch-all and becomes 0xee01
     * followed by 0x2102. 0x2161 is found in the numeral table and yields "II".
     */
    private static final FoldNode letterlikeSymbols = new RangeGroup(new FoldNode[]
    {
        //
        // 0x2190-0x21ff
        //
        new CombiningSuffix((char)0x2190, (char)0x21ff),

        //
        // 0x2153-0x215f
        //
        new OffsetTable((char)0x2153, new FoldNode[]
        {
            new MultiChar((char)0x2153, '1', (char)0x2044, '3'), // (VULGAR FRACTION ONE THIRD)
            new MultiChar((char)0x2154, '2', (char)0x2044, '3'), // (VULGAR FRACTION TWO THIRDS)
            new MultiChar((char)0x2155, '1', (char)0x2044, '5'), // (VULGAR FRACTION ONE FIFTH)
            new MultiChar((char)0x2156, '2', (char)0x2044, '5'), // (VULGAR FRACTION TWO FIFTHS)
            new MultiChar((char)0x2157, '3', (char)0x2044, '5'), // (VULGAR FRACTION THREE FIFTHS)
            new MultiChar((char)0x2158, '4', (char)0x2044, '5'), // (VULGAR FRACTION FOUR FIFTHS)
            new MultiChar((char)0x2159, '1', (char)0x2044, '6'), // (VULGAR FRACTION ONE SIXTH)
            new MultiChar((char)0x215a, '5', (char)0x2044, '6'), // (VULGAR FRACTION FIVE SIXTHS)
            new MultiChar((char)0x215b, '1', (char)0x2044, '8'), // (VULGAR FRACTION ONE EIGHTH)
            new MultiChar((char)0x215c, '3', (char)0x2044, '8'), // (VULGAR FRACTION THREE EIGHTHS)
            new MultiChar((char)0x215d, '5', (char)0x2044, '8'), // (VULGAR FRACTION FIVE EIGHTHS)
            new MultiChar((char)0x215e, '7', (char)0x2044, '8'), // (VULGAR FRACTION SEVEN EIGHTHS)
            new MultiChar((char)0x215f, '1', (char)0x2044),      // (FRACTION NUMERATOR ONE)
        }),

        //
        // 0x2160-0x217f  (roman numerals)
        //
        new OffsetTable((char)0x2160, new FoldNode[]
        {
            // 0x2160-0x216f
            new CharMapping((char)0x2160, 'I'),  // ROMAN NUMERAL ONE
            new MultiChar((char)0x2161, 'I', 'I'),  // ROMAN NUMERAL TWO
            new MultiChar((char)0x2162, 'I', 'I', 'I'), // ROMAN NUMERAL THREE
            new MultiChar((char)0x2163, 'I', 'V'),  // ROMAN NUMERAL FOUR
            new CharMapping((char)0x2164, 'V'),  // ROMAN NUMERAL FIVE
            new MultiChar((char)0x2165, 'V', 'I'),    // ROMAN NUMERAL SIX
            new MultiChar((char)0x2166, 'V', 'I', 'I'),  // ROMAN NUMERAL SEVEN
            new MultiChar((char)0x2167, 'V', 'I', 'I', 'I'), // ROMAN NUMERAL EIGHT
            new MultiChar((char)0x2168, 'I', 'X'),  // ROMAN NUMERAL NINE
            new CharMapping((char)0x2169, 'X'),  // ROMAN NUMERAL TEN
            new MultiChar((char)0x216a, 'X', 'I'),     // ROMAN NUMERAL ELEVEN
            new MultiChar((char)0x216b, 'X', 'I', 'I'),   // ROMAN NUMERAL TWELVE
            new CharMapping((char)0x216c, 'L'),  // ROMAN NUMERAL FIFTY
            new CharMapping((char)0x216d, 'C'),  // ROMAN NUMERAL ONE HUNDRED
            new CharMapping((char)0x216e, 'D'),  // ROMAN NUMERAL FIVE HUNDRED
            new CharMapping((char)0x216f, 'M'),  // ROMAN NUMERAL ONE THOUSAND
            // 0x2170-0x217f
            new CharMapping((char)0x2170, 'i'),  // SMALL ROMAN NUMERAL ONE
            new MultiChar((char)0x2171, 'i', 'i'),  // SMALL ROMAN NUMERAL TWO
            new MultiChar((char)0x2172, 'i', 'i', 'i'), // SMALL ROMAN NUMERAL THREE
            new MultiChar((char)0x2173, 'i', 'v'),  // SMALL ROMAN NUMERAL FOUR
            new CharMapping((char)0x2174, 'v'),  // SMALL ROMAN NUMERAL FIVE
            new MultiChar((char)0x2175, 'v', 'i'),    // SMALL ROMAN NUMERAL SIX
            new MultiChar((char)0x2176, 'v', 'i', 'i'),  // SMALL ROMAN NUMERAL SEVEN
            new MultiChar((char)0x2177, 'v', 'i', 'i', 'i'), // SMALL ROMAN NUMERAL EIGHT
            new MultiChar((char)0x2178, 'i', 'x'),  // SMALL ROMAN NUMERAL NINE
            new CharMapping((char)0x2179, 'x'),  // SMALL ROMAN NUMERAL TEN
            new MultiChar((char)0x217a, 'x', 'i'),     // SMALL ROMAN NUMERAL ELEVEN
            new MultiChar((char)0x217b, 'x', 'i', 'i'),   // SMALL ROMAN NUMERAL TWELVE
            new CharMapping((char)0x217c, 'l'),  // SMALL ROMAN NUMERAL FIFTY
            new CharMapping((char)0x217d, 'c'),  // SMALL ROMAN NUMERAL ONE HUNDRED
            new CharMapping((char)0x217e, 'd'),  // SMALL ROMAN NUMERAL FIVE HUNDRED
            new CharMapping((char)0x217f, 'm'),  // SMALL ROMAN NUMERAL ONE THOUSAND
        }),

        //
        // 0x2100-0x214f (other)
        //
        new RangeGroup((char)0x2100, (char)0x214f, new FoldNode[]
        {
            new MultiChar((char)0x2100, 'a', '/', 'c'),   // (ACCOUNT OF)
            new MultiChar((char)0x2101, 'a', '/', 's'),   // (ADDRESSED TO THE SUBJECT)
            new MultiChar((char)0x2103, '\u00b0', 'C'),   // DEGREE CELSIUS
            new MultiChar((char)0x2105, 'c', '/', 'o'),   // (CARE OF)
            new MultiChar((char)0x2106, 'c', '/', 'u'),   // (CAUSE OF)
            new MultiChar((char)0x2109, '\u00b0', 'F'),   // DEGREE FAHRENHEIT
            new CombiningSuffix((char)0x2113), // SCRIPT SMALL L -> prefixed with ee01
            new MultiChar((char)0x2116, 'N', 'o', '.'),   // (NUMERO SIGN)
            new MultiChar((char)0x211e, 'R', 'x'),        // (PRESCRIPTION TAKE)
            new MultiChar((char)0x2121, 'T', 'E', 'L'),   // (TELEPHONE SIGN)
            new CharRange((char)0x2122),  // TRADE MARK SIGN
            new CharRange((char)0x2126),  // OHM SIGN
            new CharMapping((char)0x212a, 'K'),   // KELVIN SIGN
            new CharMapping((char)0x212b, '\u00c5'),   // ANGSTROM SIGN
            new CharMapping((char)0x212e, 'e'),   // ESTIMATED SYMBOL
            new MultiChar((char)0x213b, 'F', 'A', 'X'),   // (FACSIMILE SIGN)
            // everything else in 0x2100-0x214f
            new CombiningSuffix((char)0x2100, (char)0x214f),
        }),
    });

    /**
     * The explicit entries come before the 0x2200 to 0x22ff catch-all. For example, 0x2212 stays a
     * single unit, 0x2223 becomes '|', and 0x2200 is written as 0xee01 followed by 0x2200. 0x2225
     * is spelled out with the marker in front of 0x2016 instead of itself.
     */
    private static final FoldNode mathOperators = new RangeGroup(new FoldNode[]
    {
        new CharRange((char)0x2202),    // (PARTIAL DIFFERENTIAL)
        new CharRange((char)0x2206),    // (INCREMENT)
        new CharRange((char)0x220f),    // (N-ARY PRODUCT)
        new CharRange((char)0x2211),    // (N-ARY SUMMATION)
        new CharRange((char)0x2212),    // (MINUS SIGN)
        new CharMapping((char)0x2215, '\u2044'),    // (DIVISION SLASH -> FRACTION SLASH)
        new CharMapping((char)0x2216, '\\'),    // (SET MINUS)
        new CharRange((char)0x221a),    // (SQUARE ROOT)
        new CharRange((char)0x221e),    // (INFINITY)
        new CharMapping((char)0x2223, '|'),    // (DIVIDES)
        new MultiChar((char)0x2225, (char)0xee01, (char)0x2016),   // (PARALLEL TO -> PRIVATE[PREFIX] DOUBLE VERTICAL LINE)
        new CharRange((char)0x222b),    // (INTEGRAL)
        new CharMapping((char)0x2236, ':'),    // (RATIO)
        new CharRange((char)0x2248),    // (ALMOST EQUAL TO)
        new CharRange((char)0x2260),    // (NOT EQUAL TO)
        new CharRange((char)0x2264, (char)0x2265),    // (LESS-THAN/GREATER-THAN OR EQUAL TO)

        //
        // 0x2200-0x22ff
        //
        new CombiningSuffix((char)0x2200, (char)0x22ff), // (remaining mathematical operators)
    });

    /**
     * Only 0x24eb to 0x24f4 and 0x24ff match. Every other character in 0x2400 to 0x24ff gets null
     * and is copied unchanged.
     */
    private static final FoldNode enclosedAlphanumerics = new RangeGroup(new FoldNode[]
    {
        new CombiningSuffix((char)0x24eb, (char)0x24f4),   // (black|white|double|negative circled number ...)
        new CombiningSuffix((char)0x24ff),    // (neg circled digit zero)
    });

    /**
     * 0x25ca is listed first so it escapes the catch-all that marks the rest of 0x2500 to 0x25ff.
     */
    private static final FoldNode boxDrawing = new RangeGroup(new FoldNode[]
    {
        new CharRange((char)0x25ca),                    // LOZENGE
        new CombiningSuffix((char)0x2500, (char)0x25ff),   // (box drawing / block elements / geometric shapes)
    });

    /**
     * Only 0xf001 and 0xf002 are remapped. fold never refolds its own output, so the mapped units
     * are emitted as they are.
     */
    private static final FoldNode privateUseArea = new RangeGroup(new FoldNode[]
    {
        new CharMapping((char)0xf001, (char)0xfb01),    // (LIGATURE FI)
        new CharMapping((char)0xf002, (char)0xfb02),    // (LIGATURE FL)
    });

    /**
     * 0xfb01 and 0xfb02 have no entry here, so they pass through unchanged.
     */
    private static final FoldNode presentationForms = new RangeGroup(new FoldNode[]
    {
        new MultiChar((char)0xfb00, 'f', 'f'),          // (LIGATURE FF)
        new MultiChar((char)0xfb03, 'f', 'f', 'i'),     // FFI
        new MultiChar((char)0xfb04, 'f', 'f', 'l'),     // FFL
        new MultiChar((char)0xfb05, (char)0x17f, 't'),  // LIGATURE LONG S T
        new MultiChar((char)0xfb06, 's', 't'),          // LIGATURE ST
    });

    /**
     * A shared catch-all that marks every character of each block that findNode routes to it,
     * adding one unit per character.
     */
    private static final FoldNode placeholder = new CombiningSuffix();


    /**
     * Dispatches on the high byte to one block's tree and returns its matched leaf, or null for no
     * folding.
     */
    private static FoldNode findNode(final char c)
    {
        // Characters below 0x100 never need folding. fold also skips them before calling.
        if (c < 0x100) { return null; }

        // The mask keeps the block. For example, 0x2161 & 0xff00 = 0x2100, which selects
        // letterlikeSymbols.
        switch (c & 0xff00) {
            case 0x0100: return latinExtendedA.match(c);
            case 0x0200: return latinExtendedB.match(c);
            case 0x0300: return combiningDiacritics.match(c);
            case 0x1E00: return latinExtendedAdditional.match(c);
            case 0x1F00: return greekExtended.match(c);
            case 0x2000: return generalPunctuation.match(c);
            case 0x2100: return letterlikeSymbols.match(c);
            case 0x2200: return mathOperators.match(c);
            // Every character from 0x2300 to 0x23ff is marked without lookup. The 0x2600, 0x2700,
            // 0x2900 and 0x2a00 blocks below are treated the same way.
            case 0x2300: return placeholder;
            case 0x2400: return enclosedAlphanumerics.match(c);
            case 0x2500: return boxDrawing.match(c);
            case 0x2600:
            case 0x2700:
            case 0x2900:
            case 0x2A00: return placeholder;
            case 0xf000: return privateUseArea.match(c);
            case 0xfb00: return presentationForms.match(c);
            // Unlisted blocks, including 0x2800 and the surrogate ranges, return null. Surrogate
            // halves are looked at one unit at a time and are never combined.
            default:return null;
        }
    }

    /**
     * Returns a folded copy of the given range, or null if no character in it needs folding.
     */
    public static char[] fold(final char[] n, final int start, final int length)
    {
        // nodes[i] holds the leaf for n[start + i], and a null slot means copy unchanged. The
        // array is allocated only when the first match occurs.
        FoldNode[] nodes = null;
        int extraLength = 0;

        // Precondition: start through start + length - 1 must lie inside n, otherwise indexing
        // throws. With a length of 0, nothing is scanned and null is returned.
        for (int i=0; i<length; i++) {
            final char ch = n[start + i];
            if (ch > 0xff) {
                final FoldNode node = findNode(ch);
                if (node != null) {
                    // Allocation is deferred, so input with no foldable characters allocates
                    // nothing.
                    if (nodes == null) { nodes = new FoldNode[length]; }
                    nodes[i] = node;
                    // This is the net growth: a MultiChar of 3 adds 2, a marked character adds 1,
                    // and a dropped character subtracts 1. For example, "a", 0x2161, "b" gives 1,
                    // so the output length is 4: a, I, I, b.
                    extraLength += node.charLength(ch) - 1;
                }
            }
        }

        // null tells the caller to keep the original range, because no leaf matched.
        if (nodes == null) { return null; }

        // The exact size comes from the counts gathered in the first pass. That size is correct
        // only because emit writes the same number of units that charLength reported.
        final char[] f = new char[length + extraLength];
        int fPos = 0;

        // The second pass reuses the stored leaves, so findNode is not called again.
        for (int i=0; i<length; i++) {
            final char ch = n[start + i];
            final FoldNode node = nodes[i];
            if (node == null) {
                f[fPos++] = ch;
            } else {
                // emit writes at fPos and returns the number of units written, which advances
                // fPos. A dropped character returns 0 and leaves fPos where it was.
                fPos += node.emit(ch, f, fPos);
            }
        }

        return f;
    }
}
