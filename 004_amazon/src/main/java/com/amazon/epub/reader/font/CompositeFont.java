package com.amazon.epub.reader.font;

import com.amazon.epub.reader.font.engine.EngineTextFont;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.font.fold.UnicodeFolder;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.dalvilix.amazon.system.drawing.Font2;

import org.eclipse.swt.graphics.GC;

/**
 * A font that measures and draws plain text with an engine font and symbol
 * characters (U+EE00 - U+EEFF) with dedicated symbol fonts. Implements both
 * drawChars and measureChars.
 */
public class CompositeFont extends AbstractTextFont {

    /**
     * Package-wide switch for this font type; it is not read in this class.
     */
    static boolean enabled = true;

    /**
     * The font factory is used to create derived fonts with different size,
     * bold, italics, etc.
     */
    private final FontFactory fontFactory;

    /**
     * Whether the font is hinted.
     */
    private final boolean hinted;

    /**
     * The Metrics calculator
     */
    private EngineTextFont metrics;

    /**
     * Width of the space character in the metrics font.
     */
    private int spaceWidth;

    /**
     * The font name, used for derived fonts and to detect the monospaced
     * family.
     */
    private String fontName;

    /**
     * A null glyph name makes a symbol use the metrics font itself.
     */
    private static final String defaultSymbolName = null;

    /**
     * Only used for symbol chars.
     */
    private SymbolBase[] symbolFonts = null;

    /**
     * @param fontFactory
     *            allows for derived versions (bold, italic, etc) of the font
     * @param metrics
     *            The metricsCalculator.
     * @param fontName
     *            the font name
     * @param hinted
     *            whether the font is hinted
     */
    CompositeFont(FontFactory fontFactory, EngineTextFont metrics, String fontName,
            boolean hinted) {
        this.fontFactory = fontFactory;
        this.hinted = hinted;
        
        this.metrics = metrics;
        this.fontName = fontName;
        // Measured once at construction; the monospaced symbol uses it as its advance.
        this.spaceWidth = metrics.measureChar(' ');
    }

    /**
     * Perform any character transformation such as unicode folding
     * 
     * @param chars
     * @param start
     * @param len
     * @return folded characters, or null if folding failed
     */
    char[] transformChars(char[] chars, int start, int len) {
        try {
            // Any exception while folding yields null, and callers then use the unfolded
            // characters.
            return UnicodeFolder.fold(chars, start, len);
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Measure a single Unicode Character
     * 
     * @param c
     *            the character to measure
     * @return pixels wide
     */
    public int measureChar(char c) {
        return measureChars(new char[] { c }, 0, 1);
    }

    /**
     * Measure a string
     * 
     * @param string
     *            the string to measure
     * @return pixels wide
     */
    @Override
    public int measure(String string) {
        return measureChars(string.toCharArray(), 0, string.length());
    }

    /**
     * Measure a set of characters in a character array.
     * 
     * @param chars
     *            the characters (includes one-code point characters represented
     *            by surrogate pairs
     * @param start
     *            the starting character to measure
     * @param len
     *            number of characters of the character array to count
     * @return pixels wide
     */
    @Override
    public int measureChars(char[] chars, int start, int len) {
        int width = 0;
        // A zero length returns 0 before the bounds check, so even an out-of-range start is
        // accepted.
        if (len == 0) {
            return 0;
        }

        if (len < 0 || start >= chars.length
                || (start + len) > chars.length) {

            throw new ArrayIndexOutOfBoundsException(
                    "error in input parameters offset " + start + " length "
                            + len);
        }

        // the original characters are measured if folding fails
        char[] newChars = transformChars(chars, start, len);
        // Once folded, the indexes refer to the new array, which starts at 0.
        if (newChars != null) {
            chars = newChars;
            start = 0;
            len = newChars.length;
        }

        int end = start + len - 1;

        // Walks the text in runs: a stretch of plain characters, or one symbol code with the
        // characters after it.
        for (int i = start; i <= end;) {
            int symbolFontIndex = symbolIndex(chars[i]);
            int runlen;

            if (symbolFontIndex == -1) // not symbol
                runlen = nonSymbolLength(chars, i, end);
            else
                runlen = Math.min(charSpan(chars[i]), end - i + 1);

            // A centered symbol measures 0, so it adds no width.
            width += measureRun(symbolFontIndex, chars, i, runlen);
            i += runlen;
        }

        return width;
    }

    /**
     * Measure a single font run. This is the set of consecutive characters
     * which do not require a symbol transformation.
     * 
     * @param symbolFontIndex
     *            the index of the symbol font used to measure the run, or -1 if
     *            none
     * @param chars
     *            the character array
     * @param start
     *            the start of measuring
     * @param len
     *            the number of characters to measure
     * @return the width in pixels
     */
    private int measureRun(int symbolFontIndex, char[] chars, int start, int len) {
        if (symbolFontIndex == -1) {
            return measureText(chars, start, len);
        }

        // The index is the low nibble, but only indexes 0-2 are filled, so other symbol codes use
        // slot 0.
        return getSymbolFont(symbolFontIndex).measure(chars, start, len);
    }

    /**
     * Measure a single font run within a character array. The characters do not
     * require symbol transformation.
     * 
     * @param chars
     *            the character array
     * @param start
     *            the starting character to measure
     * @param len
     *            number of characters of the character array to count
     * @return pixels wide
     */
    private int measureText(char[] chars, int start, int len) {
        return metrics.measure(new String(chars, start, len));
    }

    /**
     * Draw the characters on the graphic passed
     */
    @Override
    public void drawChars(GC graphic, char[] buffer, int offset, int length,
            int x, int y) {
        int currX = x;
        char[] newChars = transformChars(buffer, offset, length);
        if (newChars != null) {
            buffer = newChars;
            offset = 0;
            length = newChars.length;
        }

        // With length 0, end is offset-1 and the loop draws nothing.
        int end = offset + length - 1;

        for (int i = offset; i <= end;) {
            int symbolFontIndex = symbolIndex(buffer[i]);
            int runlen;

            if (symbolFontIndex == -1) // not symbol
            {
                runlen = nonSymbolLength(buffer, i, end);
                metrics.drawString(graphic, new String(buffer, i, runlen), currX, y);
            } else {
                runlen = Math.min(charSpan(buffer[i]), end - i + 1);
                getSymbolFont(symbolFontIndex).draw(graphic, buffer, i, runlen, currX, y);
            }

            i += runlen;
            // Stops after the last run, so it is not measured just to advance x.
            if ((i) > end) {
                break;
            }

            int width = measureRun(symbolFontIndex, buffer, i - runlen, runlen);
            currX += width;
        }
    }

    /**
     * Get the length of a run of nonsymbol characters.
     * 
     * @return number of non-symbol characters, 0 if it is a symbol character
     */
    private static int nonSymbolLength(char[] chars, int start, int end) {
        int i;
        for (i = start; i <= end; i++) {
            if (symbolIndex(chars[i]) != -1)
                break;
        }

        // Returns 0 if the first character is already a symbol.
        return i - start;
    }

    @Override
    public void finalize() {
    }

    /**
     * @return a derived font based on the source font
     * @param bold
     * @param italic
     * @param hinted
     */
    @Override
    public Font2 deriveFont(boolean bold, boolean italic, boolean hinted) {
        // The derived font keeps this font's size and name; only the style flags change.
        return fontFactory.createFont(fontName, getFontSize(), bold, italic,
                hinted);
    }

    /**
     * @return a derived font based on the source font
     * @param size
     */
    public Font2 deriveFontSize(int size) {
        return fontFactory.createFont(fontName, size, isBold(), isItalic(),
                hinted);
    }

    @Override
    public int getAscent() {
        return metrics.getAscent();
    }

    /**
     * @return the font descent
     */
    @Override
    public int getDescent() {
        return metrics.getDescent();
    }

    /**
     * @return the font height (ascent plus descent)
     */
    @Override
    public int getHeight() {
        // Unlike PbpFont, the height here is worked out from ascent and descent.
        return getAscent() + getDescent();
    }

    @Override
    public int getFontSize() {
        return metrics.getFontSize();
    }

    /**
     * @return an array of sizes for the font source
     */
    public int[] getFontData() {
        return (int[]) fontFactory.getSizes();
    }

    /**
     * @return width of the space in this composite font
     */
    public int getSpaceWidth() {
        return spaceWidth;
    }

    /**
     * @return true if the font is bold
     */
    @Override
    public boolean isBold() {
        return metrics.isBold();
    }

    /**
     * @return true if the font is italic
     */
    @Override
    public boolean isItalic() {
        return metrics.isItalic();
    }

    /**
     * @return true if the font is hinted
     */
    @Override
    public boolean isHinted() {
        return hinted;
    }

    @Override
    public int getScaleX() {
        return 1;
    }

    @Override
    public int getScaleY() {
        return 1;
    }

    /**
     * @return whether the current font is the default monospaced font.
     */
    private boolean isMonospacedFamily() {
        // Decides whether symbol slot 1 uses monospaced or string rendering.
        return FontFactory.defaultMonospacedName().equals(fontName);
    }

    /**
     * Create the symbol font for index 1: monospaced for the monospaced
     * family, a string symbol otherwise.
     * 
     * @return the new symbol font
     */
    private SymbolBase createSymbolFont() {
        if (isMonospacedFamily()) {
            return new MonospacedSymbol("monospacedsymbol", getSpaceWidth());
        }

        return new StringSymbol("symbol");
    }

    /**
     * Get the symbol font with the index given.
     * 
     * @param index
     *            the index: the value of the low nibble of the symbol character
     *            EE01 would have an index of 1.
     * @return the symbol font associated with the symbol value
     */
    private SymbolBase getSymbolFont(int index) {
        if (symbolFonts == null) {
            // Made lazily on first use; slots 0 and 2 are centered symbols and slot 1 depends on
            // the family.
            symbolFonts = new SymbolBase[3];

            symbolFonts[symbolIndex((char) 0xee00)] = new CenteredSymbol(defaultSymbolName);
            symbolFonts[symbolIndex((char) 0xee01)] = createSymbolFont();

            symbolFonts[symbolIndex((char) 0xee02)] = new CenteredSymbol("symbol");
        }

        if (index >= symbolFonts.length) {
            index = 0;
        }
        return symbolFonts[index];
    }

    /**
     * Symbols are the Unicode characters EE00-EEFF.
     * 
     * @param c
     *            the character to check.
     * 
     * @return true if the character is a symbol
     */
    private static boolean isSymbolChar(char c) {
        // Matches U+EE00 to U+EEFF, for example U+EE25 gives true.
        return (c & 0xFF00) == 0xee00;
    }

    /**
     * Return the index of a symbol character, that is, the value of the final
     * nibble.
     * 
     * @param c
     *            the character to test
     * @return the index of the symbol or -1 if not a symbol
     */
    private static int symbolIndex(char c) {
        if (isSymbolChar(c)) {
            // For example, U+EE25 gives index 5.
            return (c & 0xF);
        }

        return -1;
    }

    /**
     * @param c
     *            the symbol to test
     * @return the number of codes in the symbol (always at least 2)
     */
    private static int charSpan(char c) {
        // Bits 4-5 give the span: 0x00 gives 2, 0x10 gives 3, 0x20 gives 4, 0x30 gives 5.
        int s = (c & 0x30);

        if (s == 0) {
            return 2;
        } else {
            return (s >> 4) + 2;
        }
    }

    /**
     * A font symbol font base
     * 
     */
    private abstract class SymbolBase {
        /**
         * The glyph font name, null for the metrics font
         */
        String glyphName;

        /**
         * The engine font. Starts null, updated when isAvailable is run
         */
        EngineTextFont font = null;

        /**
         * Draw a symbol run.
         * 
         * @param graphic
         *            the GC to use
         * @param chars
         *            the array of characters
         * @param start
         *            the starting point for the drawing within the array
         * @param len
         *            the number of characters to draw
         * @param x
         *            the x location to start drawing
         * @param y
         *            the y location to start drawing
         */
        abstract void draw(GC graphic, char[] chars, int start, int len, int x,
                int y);

        /**
         * Measure a symbol run.
         * 
         * @param chars
         *            the array of characters
         * @param start
         *            the starting point for the drawing within the array
         * @param len
         *            the number of characters to draw
         * @return width
         */
        abstract int measure(char[] chars, int start, int len);

        /**
         * Set up the font used for the symbol.
         * 
         * @return true if the glyph is available
         */
        boolean isAvailable() {
            // Without a glyph name the symbol draws with the metrics font.
            if (glyphName == null) {
                if (font == null) {
                    font = metrics;
                }
                return true;
            }

            if (font == null) {
                // The font is loaded once, then cached, using the current metrics size and style.
                font = FreeTypeFontManager
                        .getInstance()
                        .getFont(
                                DeviceProfiles.dxProfile,
                                glyphName,
                                metrics.getFontSize(),
                                metrics.isBold(),
                                metrics.isItalic());
            }
            // Always returns true, so the callers' unavailable branches are never taken.
            return true;
        }
    }

    /**
     * Centered Symbol: draws a symbol centered over the character or symbol
     * preceding it.
     * 
     * 
     */
    private class CenteredSymbol extends SymbolBase {
        CenteredSymbol(String glyphName) {
            this.glyphName = glyphName;
        }

        /**
         * Centered symbols overlay the preceding glyph, so they take no horizontal space.
         */
        @Override
        int measure(char[] chars, int start, int len) {
            // measure of centered symbol is always 0

            return 0;
        }

        private int measurePrevious(char[] chars, int start) {
            // With start 1, only the single character before the symbol can be measured.
            if (start < 2) {
                return measureText(chars, (start - 1), 1);
            }

            // If the character two back is a symbol lead, the previous glyph is taken to be a
            // two-code symbol.
            int symbolIndex = symbolIndex((char) chars[start - 2]);

            if (symbolIndex == -1) {
                return measureText(chars, (start - 1), 1);
            }

            return getSymbolFont(symbolIndex).measure(chars, (start - 2), 2);
        }

        /**
         * Draws a centered symbol. This depends on the previous character
         */
        @Override
        void draw(GC graphic, char[] chars, int start, int len, int x, int y) {
            if (!isAvailable()) {
                return;
            }

            // nothing precedes the symbol
            if (start == 0) {
                return;
            }

            // width of whatever is rendered just before the symbol
            int significandWidth = measurePrevious(chars, start);

            // Bit 7 of the lead code chooses between drawing the following characters as one
            // string or one at a time.
            if ((chars[start] & 0x80) != 0) {
                // Significand is a string.
                int stringWidth = font.measure(new String(chars,
                        start + 1,
                        len - 1));

                // Shifts left from x by half of the previous glyph's width plus this string's
                // width.
                int renderX = (x - ((significandWidth + stringWidth) / 2));

                font.drawString(graphic, new String(chars,
                        start + 1,
                        len - 1), renderX, y);

            } else {
                for (int significandIndex = 1; significandIndex < len; significandIndex++) {
                    int renderX = ((x - ((significandWidth + font.measureChar(chars[start + significandIndex])) / 2)));
                    font.drawChar(graphic, chars[start + significandIndex], renderX, y);
                }
            }
        }
    }

    /**
     * Monospaced Symbol: draws and measures a monospaced symbol
     * 
     * 
     */
    private class MonospacedSymbol extends SymbolBase {
        /**
         * The width (advance) of every character drawn
         */
        private final int advance;

        /**
         * @param glyphName
         *            the glyph name
         * @param advance
         *            the width (advance) of every character drawn
         */
        MonospacedSymbol(String glyphName, int advance) {
            this.glyphName = glyphName;
            this.advance = advance;
        }

        /**
         * for all the characters in the run (not including the symbol
         * character):
         * 
         * @param chars
         *            the array of characters
         * @param start
         *            the starting point for the drawing within the array
         * @param len
         *            the number of characters to draw
         */
        @Override
        int measure(char[] chars, int start, int len) {
            if (!isAvailable()) {
                return 0;
            }

            // all but the first character, one advance each
            return (advance * (len - 1));
        }

        /**
         * for all the characters in the run (not including the symbol
         * character): draw the character the width of the character.
         */
        @Override
        void draw(GC graphic, char[] chars, int start, int len, int x, int y) {
            if (!isAvailable()) {
                return;
            }

            int currentX = x;

            // we are to draw all but the first character, adding one
            // each time...
            for (int j = 1; j < len; j++) {
                // Every character advances by the same fixed width, whatever the glyph's real
                // width.
                font.drawChar(graphic, chars[start + j], currentX, y);
                currentX += advance;
            }
        }
    }

    /**
     * Measures a symbol which has a valid associated string.
     * 
     * 
     */
    private class StringSymbol extends SymbolBase {
        /**
         * @param glyphName
         *            the name of the glyph font
         */
        StringSymbol(String glyphName) {
            this.glyphName = glyphName;
        }

        /**
         * Measures a symbol whose value is a string: the characters after the
         * lead symbol character.
         */
        @Override
        int measure(char[] chars, int start, int len) {
            if (!isAvailable()) // if cannot find, return 0
                return 0;

            // A lead code at the end of the array has nothing after it to measure.
            if (start >= chars.length - 1) {
                return 0; // no message char
            }

            return font.measure(new String(chars, start + 1, (len - 1)));
        }

        @Override
        void draw(GC graphic, char[] chars, int start, int width, int x, int y) {
            if (!isAvailable()) {
                return;
            }

            if (start >= chars.length - 1) {
                return; // no message char
            }

            // The parameter named width is the run length in chars.
            font.drawString(graphic, new String(chars, start + 1, (width - 1)), x, y);
        }
    }

}
