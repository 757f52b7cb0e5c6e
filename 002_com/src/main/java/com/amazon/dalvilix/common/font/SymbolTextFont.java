package com.amazon.dalvilix.common.font;

import com.amazon.epub.reader.font.decomposition.CompatibilityDecomposer;
import com.amazon.epub.reader.font.engine.AbstractFont;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.dalvilix.amazon.system.drawing.Font2;

/**
 * Layout font that draws runs marked with symbol characters (high byte 0xEE) through dedicated symbol fonts
 * and all other characters through the engine.
 */
public class SymbolTextFont implements LayoutFont {

    static boolean initialized = true;
    private static final String defaultFamily = null;

    private final FontFactory factory;
    private AbstractFont engine;
    private int spaceWidth;
    private String fontName;
    private final boolean synthetic;

    /*
     * Fonts for drawing symbol runs, indexed by the low nibble of the marker character.
     */
    private LazyFont[] handlers = null;


    public SymbolTextFont(FontFactory factory, AbstractFont engine, String fontName, boolean synthetic) {
        this.factory = factory;
        this.synthetic = synthetic;
        this.engine = engine;
        this.fontName = fontName;
        this.spaceWidth = engine.charWidth(' ');

    }

    /**
     * Measured through measureChars, so a lone symbol marker is sized as a symbol run, not as a
     * plain glyph.
     */
    public int charWidth(char ch) {
        return measureChars(new char[]{ch}, 0, 1);
    }

    public int stringWidth(String s) {
        return measureChars(s.toCharArray(), 0, s.length());
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when length is negative, offset is past the end, or
     * offset+length exceeds the array; length 0 returns 0 before any check.
     */
    public int measureChars(char[] chars, int offset, int length) {

        if (length==0) return 0;
        else if (length<0 || offset >= chars.length || offset+length> chars.length ) throw new ArrayIndexOutOfBoundsException("error in input parameters offset "+offset+" length "+length);
        else {
            int s = offset;
            int e = offset + length - 1;
            int w = 0;
            int symbolIndex = -1;

            // When shaping succeeds, the loop walks the whole returned array instead of the
            // requested slice; when it fails the original range is measured unchanged.
            char[] reordered = shapeText(chars, offset, length);
            if (reordered != null) {
                offset = 0;
                length = reordered.length;
                chars = reordered;
                s = offset;
                e = offset + length - 1;
            }

            // length is reused as the step: each pass sets it to the size of the run just found,
            // so i jumps to the start of the next run.
            for (int i=s; i<=e; i+=length) {
                symbolIndex = symbolIndex(chars[i]);

                if (symbolIndex == -1) {
                    // consecutive non symbol characters are measured in one go
                    length = countPlainChars(chars, i, e);
                } else {
                    // A marker with bits 0x30 clear spans 2 chars; otherwise 2 plus those bits,
                    // e.g. 0xEE21 spans 4 chars, marker included; a run near the end is cut at e.
                    length = Math.min(symbolSpan(chars[i]), e - i + 1);
                }

                w += measureRun(symbolIndex, chars, i, length);
            }

            return w;
        }
    }

    private  int measureRun(int symbolIndex, char[] chars, int i, int length) {
        if (symbolIndex == -1) { // normal char
            return measureWithEngine(chars, i, length);
        } else {
            return getSymbolFont(symbolIndex).measure(chars, i, length);
        }
    }

    private  int measureWithEngine(char[] chars, int i, int length) {
        return  engine.stringWidth(new String(chars, i, length));
    }

    private static int symbolIndex(char c) {
        // The low nibble selects the handler, e.g. 0xEE02 gives 2; a low nibble above 2, or a char
        // whose high byte is not 0xEE, gives -1 and is treated as plain text.
        return isSymbolChar(c) && (c & 0xF) < 3 ? c & 0xF : -1;
    }

    private static boolean isSymbolChar(char c) {
        return (((c & 0xFF00) == 0xEE00));
    }

    // number of chars taken by a symbol run, marker included
    private static int symbolSpan(char c) {
        // Only bits 4 and 5 count, so a run is at most 5 chars long.
        int len = c & 0x30;
        return len == 0 ? 2 : (len >> 4) + 2;
    }

    /**
     * Returns how many chars from i up to e inclusive come before the next symbol marker; this is
     * 0 when chars[i] is itself a marker.
     */
    private static int countPlainChars(char[] chars, int i, int e) {
        int j=i;
        for (; j<=e && symbolIndex (chars[j])==-1 ; j++);
        return j-i;
    }

    private abstract class LazyFont {
        /* font family for symbol fonts. null for the primary font */
        String familyName;
        /* cached native font */
        AbstractFont loadedFont = null;
        /* loads the font on first use */
        boolean ensureFont() {
            if (familyName==null) {
                // The primary font is the engine itself, so no native font is loaded for a null
                // family.
                if (loadedFont == null) loadedFont = engine;
                return true;
            } else {
                // Symbol fonts are always fetched with the kindleDx settings, and with the
                // engine's size, bold and italic as they stand on first use; later engine changes
                // are not seen.
                if (loadedFont == null) loadedFont = FreeTypeFontManager.getInstance().getFont(KindleDevices.kindleDx, familyName, engine.getSize(), engine.isBold(),engine.isItalic());
                return true;
            }
        }

        abstract void draw(BitmapSink g, char[] chars, int markerIndex, int length, int x, int y);
        abstract int measure(char[] chars, int markerIndex, int length);

    }

    /**
     * Zero-width marks that are drawn centred over the preceding character.
     */
    private class MarkerFont extends LazyFont {
        MarkerFont(String family) {
            familyName =  family;
        }

        @Override
        int measure(char[] chars, int markerIndex, int length) {
            return 0;
        }

        private int measurePreviousChar(char[] chars, int markerIndex) {
            // With the marker at index 0 or 1, the preceding char is read as a single plain char
            // at index-1.
            if (markerIndex < 2) {
                return measureWithEngine(chars, markerIndex - 1, 1);
            } else {
                int previousSymbolIndex = symbolIndex(chars[markerIndex- 2]);
                if (previousSymbolIndex == -1) {
                    return measureWithEngine(chars, markerIndex - 1, 1);
                } else {
                    // Assumes a 2-char symbol run just before the marker and measures it with its
                    // own handler.
                    return getSymbolFont(previousSymbolIndex).measure(chars, markerIndex - 2, 2);
                }
            }
        }

        @Override
        void draw(BitmapSink g, char[] chars, int markerIndex, int length, int x, int y) {
            if (!ensureFont()) return;
            // A marker at index 0 has no preceding char to sit over, so nothing is drawn.
            if (markerIndex == 0) {
                return;
            }

            int previousWidth = measurePreviousChar(chars, markerIndex);

            // Bit 0x80 of the marker centres the whole payload as one string; otherwise each
            // payload char is centred on its own at the same x.
            if ((chars[markerIndex]&0x80)!=0) {
                // Centring example: previous char 10 wide, payload 4 wide, gives x1 = x - 7.
                int x1 = x - (previousWidth + loadedFont.stringWidth(new String(chars, markerIndex+1, length-1)))/2;
                loadedFont.drawString(g, new String(chars, markerIndex+1, length-1), x1, y);
            } else for (int l=1; l<length; l++) {
                int x1 = x - (previousWidth + loadedFont.charWidth(chars[markerIndex+l]))/2;

                loadedFont.drawChar(g, chars[markerIndex+l], x1, y);
            }
        }

    }

    private class SymbolFont extends LazyFont {

        SymbolFont(String family) {
            familyName = family;
        }

        @Override
        int measure(char[] chars, int markerIndex, int length) {
            if (!ensureFont()) return 0;
            // A marker at the last array index has no payload, so it measures as 0 and draws
            // nothing.
            if (markerIndex>=chars.length-1) {
                return 0;
            } else {
                return loadedFont.stringWidth(new String(chars, markerIndex+1, length-1));
            }
        }

        @Override
        void draw(BitmapSink g, char[] chars, int markerIndex, int length, int x, int y) {
            if (!ensureFont()) return;
            if (markerIndex>=chars.length-1) return;
            loadedFont.drawString(g, new String(chars, markerIndex+1, length-1), x, y);
        }
    }

    private class MonospacedSymbolFont extends LazyFont {
        private final int advance;

        MonospacedSymbolFont(String family, int advance) {
            familyName =  family;
            this.advance =  advance;
        }

        @Override
        int measure(char[] chars, int markerIndex, int length) {
            if (!ensureFont()) return 0;
            // Width is fixed: every payload char advances by the same amount, e.g. 3 payload chars
            // at advance 6 give 18.
            return advance*(length-1);
        }

        @Override
        void draw(BitmapSink g, char[] chars, int markerIndex, int length, int x, int y) {
            if (!ensureFont()) return;
            for (int i=1; i<length; i++, x+=advance)
                loadedFont.drawChar(g, chars[markerIndex+i],  x, y);
        }
    }

    private  boolean isMonospaced() {
        return "monospaced".equals(fontName);
    }

    private  LazyFont getSymbolFont(int symbolIndex) {
        if (handlers==null) {
            // Only indices 0 to 2 are filled; symbolIndex gives no other index.
            handlers = new LazyFont[3];
            handlers[symbolIndex('\uee00')]   = new MarkerFont(defaultFamily);
            handlers[symbolIndex('\uee01')]   = createSymbolFont();
            handlers[symbolIndex('\uee02')]   = new MarkerFont("symbol");
        }

        return handlers[symbolIndex];
    }

    private LazyFont createSymbolFont() {
        // For the "monospaced" family the payload advance is the engine's space width, through
        // getSpaceWidth.
        if (isMonospaced()) return new MonospacedSymbolFont("monospacedsymbol", getSpaceWidth());
        else return new SymbolFont("symbol");
    }

    char[] shapeText(char[] chars, int offset, int length) {
        try {
            // A decomposer exception is treated as "no shaping", so callers go on with the
            // unshaped input.
            return CompatibilityDecomposer.decompose(chars, offset, length);
        } catch (Exception e) {
            return null;
        }
    }

    public Font2 deriveStyle(boolean bold, boolean italic, boolean underline) {
        // The size argument is getSize(), which returns the engine's size.
        return factory.createFont(fontName, getSize(), bold, italic, underline);
    }

    public Font2 deriveSize(int size) {
        return factory.createFont(fontName, size, isBold(), isItalic(), synthetic);
    }

    public void draw(BitmapSink g, char[] str, int offset, int len, int x, int y) {

        int w=0;

        int symbolIndex = -1;
        int e = offset + len - 1;

        char[] reordered = shapeText(str, offset, len);
        if (reordered != null) {
            offset = 0;
            len = reordered.length;
            str = reordered;
            e = offset + len - 1;
        }

        // As in measureChars, len is reused as the step to the next run.
        for (int i=offset; i<=e; i+=len) {
            symbolIndex = symbolIndex(str[i]);

            if (symbolIndex == -1) {
                // consecutive non symbol characters are drawn in one go
                len = countPlainChars(str, i, e);
                engine.drawString(g, new String(str, i, len), x+w, y);
            } else {
                len = Math.min(symbolSpan(str[i]), e - i + 1);
                getSymbolFont(symbolIndex).draw(g, str, i, len, x + w, y);
            }

            // the last run needs no advance
            if (i+len>e) break;

            // The advance comes from measureRun, so marker fonts add 0 and symbol runs add their
            // symbol font width.
            w += measureRun(symbolIndex, str, i, len);
        }
    }

    public int getAscent() {
        return engine.getAscent();
    }

    public int getDescent() {
        return engine.getDescent();
    }

    public int getHeight() {
        // Height here is the engine's ascent plus its descent, not the engine's height as in the
        // other layout fonts.
        return getAscent() + getDescent();
    }

    public int getSize() {
        return engine.getSize();
    }

    public int[] getAvailableSizes() {
        return factory.getAvailableSizes();
    }

    public int getSpaceWidth() {
        return spaceWidth;
    }

    public boolean isBold() {
        return engine.isBold();
    }

    public boolean isItalic() {
        return engine.isItalic();
    }

    public boolean isUnderlined() {
        // The synthetic flag doubles as the underline state handed on by deriveSize.
        return synthetic;
    }

    public int getScaleX() {
        return 1;
    }

    public int getScaleY() {
        return 1;
    }

    @Override
    public void finalize() {
    }

}
