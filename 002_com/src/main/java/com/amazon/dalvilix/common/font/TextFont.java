/*
 * Wraps a font engine for the default device settings. Measuring and drawing first check the
 * range, then pass the chars through CompatibilityDecomposer. The result goes to the engine when
 * every char is below the FallbackFontChain's inversion size, and to the chain otherwise. Height
 * and space width are cached from the engine at construction. Derived fonts are requested again
 * from the FontFactory under the same font name.
 */
package com.amazon.dalvilix.common.font;

import com.amazon.epub.reader.font.decomposition.CompatibilityDecomposer;
import com.amazon.epub.reader.font.decomposition.FallbackFontChain;
import com.amazon.epub.reader.font.engine.AbstractFont;
import com.dalvilix.amazon.system.drawing.Font2;

/**
 * An implementation of the {@link LayoutFont}.
 *
 * Simple text is measured and drawn with the engine, other text with a fallback font chain.
 */
public class TextFont implements LayoutFont {

    static boolean initialized = true;

    private AbstractFont engine;
    private final FontFactory factory;
    private String shapingName;
    private final String fontName;
    private int lineHeight;
    private int spaceWidth;
    private final boolean synthetic;
    private FallbackFontChain layout;

    /**
     * The chain built here from the engine and fallbackFamily handles every run that is not
     * simple; synthetic only feeds isUnderlined and deriveSize.
     */
    public TextFont(FontFactory ff, AbstractFont engine, String fontName, boolean synthetic, String fallbackFamily) {
        this.fontName = fontName;
        this.factory = ff;
        this.engine = engine;
        this.synthetic = synthetic;
        lineHeight = engine.getHeight();
        spaceWidth = engine.charWidth(' ');
        layout = FallbackFontChain.create(engine, fallbackFamily);
        this.shapingName = layout.getLanguage();
    }

    /**
     * Routed through measureChars, so one char gets the same range check, decomposition and
     * engine-or-chain choice as a longer run.
     */
    public int charWidth(char ch) {
        return measureChars(new char[]{ch}, 0, 1);
    }

    public int stringWidth(String s) {
        return measureChars(s.toCharArray(), 0, s.length());
    }

    /**
     * Length 0 returns 0 before any bounds test, so even an out-of-range offset is accepted then.
     * Otherwise a range past the array end throws: with 5 chars, offset 3 and length 3, 3+3=6 > 5
     * throws.
     */
    public int measureChars(char[] chars, int offset, int length) {
        if (length==0) return 0;
        else if (length<0 || offset >= chars.length || offset+length> chars.length ) throw new ArrayIndexOutOfBoundsException("error in input parameters offset "+offset+" length "+length);
        else {
            // Always overwritten by one of the two branches below.
            int w = -1;

            // A null decomposition measures 0, matching draw, which then draws nothing.
            char[] reordered = CompatibilityDecomposer.decompose(chars, offset, length);
            if (reordered == null) {
                return 0;
            }
            if (isSimpleText(reordered, 0, reordered.length)) {
                w = measureWithEngine(reordered, 0, reordered.length);
            } else {
                w = layout.measureText(reordered, 0, reordered.length);
            }
            return w;
        }
    }

    /**
     * Returns true when every char is below layout.getInversionSize(); one char at or above it
     * sends the whole run to the chain. An empty range is simple.
     */
    private boolean isSimpleText(final char[] reordered, int i, final int length) {
        boolean  simpleText = true;
        int maxInversion = layout.getInversionSize();
        for (int e = i + length; i < e; i++) {
            char c = reordered[i];
            if (c >= maxInversion) {
                 simpleText = false;
                break;
            }
        }
        return simpleText;
    }

    /**
     * The engine measures Strings, so the range is copied into one.
     */
    private int measureWithEngine(char[] chars, int i, int length) {
        return  engine.stringWidth(new String(chars, i, length));
    }

    /**
     * Checks the range the same way as measureChars, so a range that measures without throwing
     * also draws without throwing.
     */
    public void draw(BitmapSink g, char[] chars, int offset, int length, int x, int y) {

        if (length==0) return;
        else if (length<0 || offset >= chars.length || offset+length> chars.length) throw new ArrayIndexOutOfBoundsException("error in input parameters offset "+offset+" length "+length);
        else {

            // A null result from the decomposer draws nothing.
            char[] reordered = CompatibilityDecomposer.decompose(chars, offset, length);
            if (reordered == null) {
                return;
            }
            // This is the same test measureChars uses, so the drawn width matches the measured
            // width for the chosen path.
            if (isSimpleText(reordered, 0, reordered.length)) {
                engine.drawString(g, new String(reordered, 0, reordered.length), x, y);
            } else {
                if (reordered == null) {
                    return;
                }
                layout.drawChars(g, reordered, 0, reordered.length, x, y);
            }

        }

    }

    public Font2 deriveStyle(boolean bold, boolean italic, boolean underline) {
        // getSize() returns the engine size, so the derived font keeps the current size.
        return factory.createFont(fontName, getSize(), bold, italic, underline);
    }

    /**
     * Bold and italic come from the engine and underline from this wrapper, so only the size
     * changes.
     */
    public Font2 deriveSize(int size) {
        return factory.createFont(fontName, size, isBold(), isItalic(), synthetic);
    }

    public int getAscent() {
        return engine.getAscent();
    }

    public int getDescent() {
        return engine.getDescent();
    }

    /**
     * Fixed at construction from engine.getHeight().
     */
    public int getHeight() {
        return lineHeight;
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

    /**
     * Returns the constructor flag; the engine holds no underline state.
     */
    public boolean isUnderlined() {
        return this.synthetic;
    }

    /**
     * Scale is fixed at 1 on both axes.
     */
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
