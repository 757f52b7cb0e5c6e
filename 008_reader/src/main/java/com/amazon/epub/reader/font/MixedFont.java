/*
 * Wraps a base font and lets text carry inline symbol runs. A char whose high byte is 0xEE and
 * whose low nibble is 0 to 2 marks a run. The low nibble picks one of three symbol fonts, bits 4
 * and 5 give the run length including the marker, and the chars after the marker are drawn by that
 * symbol font instead of the base font. measureChars and drawChars both shape the text first, then
 * walk it as alternating plain and symbol runs, either summing widths or advancing x. Symbol fonts
 * are built on first use and resolve their own face lazily.
 */
package com.amazon.epub.reader.font;

import com.dalvilix.amazon.system.drawing.Font2;

import org.eclipse.swt.graphics.GC;

public class MixedFont implements Font2 {
    static boolean enabled = true;
    private final FontFactory factory;
    private int spaceWidth;
    private final boolean fallback;
    private String fontName;

    MixedFont(FontFactory factory, BaseFont baseFont, boolean fallback, String fontName) {
        this.factory = factory;
        this.fallback = fallback;
        this.baseFont = baseFont;
        this.fontName = fontName;
        // Cached once here because the base font never changes after construction.
        this.spaceWidth = baseFont.charWidth(' ');
    }

    private BaseFont baseFont;
    private static final String defaultName = null;
    private SymbolFont[] symbolFonts = null;

    char[] shapeText(char[] chars, int offset, int length) {
        char[] result = null;
        try {
            // TextShaper may return a rewritten array for the range. A null result, whether
            // returned or caused by an exception, means the caller keeps the original chars and
            // indices.
            result = TextShaper.shape(chars, offset, length);
        }
        catch (Exception e) {
            // shaping failed; the caller uses the original chars
        }

        return result;
    }

    public int charWidth(char ch) {
        return measureChars(new char[]{ch}, 0, 1);
    }

    public int stringWidth(String str) {
        return measureChars(str.toCharArray(), 0, str.length());
    }

    public int measureChars(char text[], int offset, int length) {
        if (length == 0) {
            return 0;
        }
        // Rejects ranges that run past the array. A zero length has already returned 0 above, even
        // when the offset is bad.
        if (length < 0 || offset >= text.length || offset + length > text.length) {
            throw new ArrayIndexOutOfBoundsException("error in input parameters offset " + offset
                    + " length " + length);
        }
        int width = 0;
        char[] chars = text;
        int beginIndex = offset;
        int endIndex = beginIndex + length - 1;
        // Shaped output replaces the whole range, so the walk then covers the entire new array
        // starting at index 0.
        char[] shapedChars = shapeText(chars, beginIndex, length);
        if (shapedChars != null) {
            chars = shapedChars;
            beginIndex = 0;
            endIndex = shapedChars.length - 1;
        }
        int i = beginIndex;
        while (i <= endIndex) {
            int charCount;
            int symbolIndex = symbolIndex(chars[i]);
            if (symbolIndex == -1) {
                // A plain run stops at the next marker or at the end. It is at least one char
                // long, because chars[i] is plain.
                charCount = countPlainChars(chars, i, endIndex);
            }
            else {
                // The length of a symbol run is encoded in its marker char; it is cut at the end.
                charCount = Math.min(symbolAdvance(chars[i]), endIndex - i + 1);
            }
            // For "ab", then marker U+EE21, then "xyz", then "c", the marker's bits give a length
            // of 4. The runs are therefore "ab", the marker plus "xyz", and then "c".
            width += measureRun(symbolIndex, chars, i, charCount);
            i += charCount;
        }
        return width;
    }

    private int measureRun(int symbolIndex, char[] chars, int start, int charCount) {
        if (symbolIndex == -1) {
            return measureText(chars, start, charCount);
        }
        else {
            return getSymbolFont(symbolIndex).measure(chars, start, charCount);
        }
    }

    private int measureText(char text[], int offset, int length) {
        return baseFont.stringWidth(new String(text, offset, length));
    }

    public void drawChars(GC gc, char[] text, int offset, int length, int x, int y) {
        char[] chars = text;
        int startIndex = offset;
        int endIndex = startIndex + length - 1;
        char[] shapedChar = shapeText(chars, startIndex, length);
        if (shapedChar != null) {
            chars = shapedChar;
            startIndex = 0;
            endIndex = shapedChar.length - 1;
        }
        int width = 0;
        int i = startIndex;
        while (i <= endIndex) {
            int charCount;
            int symbolIndex = symbolIndex(chars[i]);
            if (symbolIndex == -1) {
                charCount = countPlainChars(chars, i, endIndex);
                baseFont.drawString(gc, new String(chars, i, charCount), x + width, y);
            }
            else {
                charCount = Math.min(symbolAdvance(chars[i]), endIndex - i + 1);
                getSymbolFont(symbolIndex).draw(gc, chars, i, charCount, x + width, y);
            }
            // The width of the last run would never be used, so it is not measured.
            if (i + charCount > endIndex) {
                // the last run has been drawn
                break;
            }
            // x for the next run is the sum of all earlier run widths, measured the same way
            // measureChars does.
            width += measureRun(symbolIndex, chars, i, charCount);
            i += charCount;
        }
    }

    private static int countPlainChars(char[] chars, int start, int endIndex) {
        // counts the non-symbol chars from start up to endIndex
        int j = start;
        while (j <= endIndex) {
            if (symbolIndex(chars[j]) != -1) {
                break;
            }
            j++;
        }
        final int charCount = j - start;
        return charCount;
    }

    public Font2 deriveFont(boolean bold, boolean italic, boolean fallback) {
        // Goes back through the factory, which builds a new MixedFont on each call; nothing is
        // cached here.
        return factory.createFont(fontName, getSize(), bold, italic, fallback);
    }

    public Font2 deriveSize(int fontSize) {
        return factory.createFont(fontName, fontSize, isBold(), isItalic(), fallback);
    }

    public int getAscent() {
        return baseFont.getAscent();
    }

    public int getDescent() {
        return baseFont.getDescent();
    }
    
    public int getHeight() {
        // Height is ascent plus descent; for SystemFont the ascent already includes the leading.
        return getAscent()+getDescent();
    }

    public int getSize() {
        return baseFont.getSize();
    }

    public int[] getBoldSizes() {
        return factory.getBoldSizes();
    }

    public int getSpaceWidth() {
        return spaceWidth;
    }

    public boolean isBold() {
        return baseFont.isBold();
    }

    public boolean isItalic() {
        return baseFont.isItalic();
    }

    public boolean isFallback() {
        return fallback;
    }

    public int getLineGap() {
        return 1;
    }

    public int getTracking() {
        return 1;
    }

    @Override
    public void finalize() {
    }

    private boolean isKindleFont() {
        return FontFactory.getKindleFontName().equals(fontName);
    }

    private class KindleSymbolFont extends SymbolFont {
        KindleSymbolFont(String name) {
            this.name = name;
        }

        @Override
        int measure(char[] chars, int start, int charCount) {
            if (!resolveFont()) {
                return 0;
            }
            // A marker at the array's last position has no symbol chars after it, so it measures
            // and draws as nothing.
            if (start >= chars.length - 1) {
                return 0;
            }
            // Skips the marker and measures only the chars after it, in the symbol face.
            return fallback.stringWidth(new String(chars, start + 1, charCount - 1));
        }

        @Override
        void draw(GC gc, char[] chars, int start, int charCount, int x, int y) {
            if (!resolveFont()) {
                return;
            }
            if (start >= chars.length - 1) {
                return;
            }
            fallback.drawString(gc, new String(chars, start + 1, charCount - 1), x, y);
        }
    }

    private class CenteredSymbolFont extends SymbolFont {
        CenteredSymbolFont(String name) {
            this.name = name;
        }

        @Override
        int measure(char[] chars, int start, int charCount) {
            // Centred symbols overlay the previous unit and take no width of their own.
            return 0;
        }

        /**
         * Returns the width of the unit just before the marker. That unit is one plain char
         * measured by the base font, or, when the char two back is itself a marker, that marker
         * and its one char measured by their symbol font.
         */
        private int measureSymbolAt(char[] chars, int start) {
            int previousWidth;
            if (start < 2) {
                previousWidth = measureText(chars, start - 1, 1);
            }
            else {
                int prevSymbolIndex = symbolIndex(chars[start - 2]);
                if (prevSymbolIndex == -1) {
                    previousWidth = measureText(chars, start - 1, 1);
                }
                else {
                    previousWidth = getSymbolFont(prevSymbolIndex).measure(chars, start - 2, 2);
                }
            }
            return previousWidth;
        }

        @Override
        void draw(GC gc, char[] chars, int start, int charCount, int x, int y) {
            if (!resolveFont()) {
                return;
            }
            if (start == 0) {
                return;
            }
            int previousWidth = measureSymbolAt(chars, start);
            // Bit 7 of the marker chooses between two layouts. When set, the run is centred as one
            // string; when clear, each char is centred on its own over the same unit.
            if ((chars[start] & 0x80) != 0) {
                // Centres the symbol over the preceding unit. With x at 100, a previous width of
                // 10 and a symbol width of 6, drawing starts at 100 - (10 + 6) / 2 = 92, which
                // centres the symbol on the unit spanning 90 to 100.
                int adjustX = x - (previousWidth + fallback.stringWidth(new String(chars, start + 1,
                        charCount - 1))) / 2;
                fallback.drawString(gc, new String(chars, start + 1, charCount - 1), adjustX, y);
            }
            else {
                for (int i = 1; i < charCount; i++) {
                    int adjustX = x - (previousWidth + fallback.charWidth(chars[start + i])) / 2;
                    fallback.drawChar(gc, chars[start + i], adjustX, y);
                }
            }
        }
    }

    private class MonospaceSymbolFont extends SymbolFont {
        private final int advance;

        MonospaceSymbolFont(String name, int advance) {
            this.name = name;
            this.advance = advance;
        }

        @Override
        int measure(char[] chars, int start, int charCount) {
            if (!resolveFont()) {
                return 0;
            }
            // The marker takes no space, and each following char takes exactly advance. Three
            // symbol chars at an advance of 5 therefore measure 15.
            return advance * (charCount - 1);
        }

        @Override
        void draw(GC gc, char[] chars, int start, int charCount, int x, int y) {
            if (!resolveFont()) {
                return;
            }
            for (int i = 1; i < charCount; i++) {
                // Each char is drawn at a fixed step, whatever its own glyph width.
                fallback.drawChar(gc, chars[start + i], x, y);
                x += advance;
            }
        }
    }

    private abstract class SymbolFont {
        String name;
        BaseFont fallback = null;

        abstract void draw(GC gc, char[] chars, int start, int charCount, int x, int y);

        abstract int measure(char[] chars, int start, int charCount);

        boolean resolveFont() {
            // A null name means the symbol is drawn in the base font itself.
            if (name == null) {
                if (fallback == null) {
                    fallback = baseFont;
                }
                return true;
            }
            if (fallback == null) {
                // Otherwise the symbol face is loaded at the base font's size and style through
                // FreeTypeFontManager, which must already be initialised. A lookup failure throws
                // rather than making this return false.
                fallback = FreeTypeFontManager.getInstance().getFont(name, baseFont.getSize(),
                        baseFont.isBold(), baseFont.isItalic());
            }
            return true;
        }
    }

    private SymbolFont createSymbolFallback() {
        if (isKindleFont()) {
            // The monospace symbol face is used only when this font's name equals
            // getKindleFontName exactly. Each symbol char then advances by the base font's space
            // width.
            return new MonospaceSymbolFont("Kindle MonospaceSymbol", spaceWidth); 
        }
        return new KindleSymbolFont("Kindle Symbol");
    }

    /**
     * The table is built lazily. Index n is the low nibble of the marker char, so U+EE00 to U+EE02
     * map to 0 to 2. symbolIndex gives no other index.
     */
    private SymbolFont getSymbolFont(final int symbolIndex) {
        if (symbolFonts == null) {
            symbolFonts = new SymbolFont[3];
            // Index 0 centres symbols in the base font, index 1 runs them inline in a symbol face,
            // and index 2 centres them in the symbol face.
            symbolFonts[symbolIndex('\uEE00')] = new CenteredSymbolFont(defaultName);
            symbolFonts[symbolIndex('\uEE01')] = createSymbolFallback();
            symbolFonts[symbolIndex('\uEE02')] = new CenteredSymbolFont("Kindle Symbol");
        }
        return symbolFonts[symbolIndex];
    }

    private static boolean isSymbolChar(char c) {
        return (c & 0xFF00) == 0xEE00;
    }

    private static int symbolIndex(char c) {
        // Markers whose low nibble is above 2 have no symbol font and are treated as plain text.
        return isSymbolChar(c) && (c & 0x000F) < 3 ? (c & 0x000F) : -1;
    }

    private static int symbolAdvance(char sc) {
        // Bits 4 and 5 add 0 to 3 to a minimum of 2, so run lengths range from 2 to 5 with the
        // marker included; 0xEE30 gives 5.
        int len = (sc & 0x0030);
        if (len == 0) {
            return 2;
        }
        return (len >> 4) + 2;
    }

}
