/*
 * Wraps a font engine for the Paperwhite settings. Each measure or draw first passes the chars
 * through CompatibilityDecomposer. The result goes to the engine when every char is below the
 * fallback chain's inversion size, and to the TouchFallbackFontChain otherwise. Line height and
 * space width are read from the engine once, at construction. Restyling or resizing goes back
 * through the FontFactory, which picks the wrapper class again from its reader settings.
 */
package com.amazon.dalvilix.common.font;

import com.amazon.epub.reader.font.decomposition.CompatibilityDecomposer;
import com.amazon.epub.reader.font.decomposition.TouchFallbackFontChain;
import com.amazon.epub.reader.font.engine.AbstractFont;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;
import com.dalvilix.amazon.system.drawing.Font2;

/**
 *
 * Layout font created for the Kindle Paperwhite settings.
 *
 */
public class PbpTextFont  implements LayoutFont {

    static boolean initialized = true;

    private AbstractFont engine;
    private final FontFactory factory;
    private String shapingName;
    private TouchFallbackFontChain layout;

    
    private static final AbstractLogger logger = AbstractLogger.getLogger("PBPFont");

    private final String fontName;

    private int lineHeight;
    private int spaceWidth;
    boolean synthetic;

    /**
     * The fallback chain is built from this same engine and fallbackFamily, so it measures and
     * draws the runs that are not simple; syntheticUnderline only feeds isUnderlined and derived
     * fonts.
     */
    public PbpTextFont(FontFactory ff, AbstractFont engine, String fontName, boolean syntheticUnderline, String fallbackFamily) {
        this.fontName = fontName;
        this.factory = ff;
        this.engine = engine;
        this.synthetic = syntheticUnderline;
        this.layout = TouchFallbackFontChain.create(engine, fallbackFamily);
        shapingName = layout.getLanguage();
        this.lineHeight = engine.getHeight();
        this.spaceWidth = engine.charWidth(' ');

    }

    /**
     * There is no range check here, unlike TextFont; a null decomposition measures 0. One run is
     * measured entirely by the engine or entirely by the chain, never split between them.
     */
    @Override
    public int measureChars(char[] chars, int offset, int length) {

        char[] reordered = CompatibilityDecomposer.decompose(chars, offset, length);
        if (reordered == null) {
            return 0;
        }
        if (isSimpleText(reordered, 0, reordered.length)) {
            return  measureWithEngine(reordered, 0, reordered.length);
        } else {
            return layout.measureText(reordered, 0, reordered.length);
        }
    }

    /**
     * Returns true when every char in the range is below layout.getInversionSize(); a single char
     * at or above it sends the whole run to the chain. An empty range counts as simple.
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
     * The engine measures Strings, so the range is copied into one first.
     */
    private int measureWithEngine(char[] chars, int i, int length) {
        return  engine.stringWidth(new String(chars, i, length));
    }

    /**
     * Uses the same simple-text test as measureChars, so a run is drawn by the same path that
     * measured it.
     */
    @Override
    public void draw(BitmapSink g, char[] chars, int offset, int length, int x, int y) {

        // A null result from the decomposer draws nothing.
        char[] reordered = CompatibilityDecomposer.decompose(chars, offset, length);
        if (reordered == null) {
            return;
        }

        if (isSimpleText(reordered, 0, reordered.length)) {
            engine.drawString(g, new String(reordered, 0, reordered.length), x, y);
        } else {
            if (reordered == null) {
                return;
            }
            layout.drawChars(g, reordered, 0, reordered.length, x, y);
        }

    }

    @Override
    public Font2 deriveStyle(boolean bold, boolean italic, boolean underline) {
        // Keeps the engine's current size; the factory may hand back a different wrapper class if
        // its settings changed.
        return createFontOfSize(bold, italic, underline, engine.getSize());
    }

    @Override
    public Font2 deriveSize(int size) {
        // Bold and italic come from the engine, while underline comes from this wrapper's flag,
        // since the engine holds no underline state.
        return createFontOfSize(engine.isBold(), engine.isItalic(), synthetic, size);
    }

    private  Font2 createFontOfSize(boolean bold, boolean italic, boolean underline, int size) {
        return factory.createFont(fontName, size, bold, italic, underline);
    }

    @Override
    public int getAscent() {
        return engine.getAscent();
    }

    @Override
    public int getDescent() {
        return engine.getDescent();
    }

    /**
     * Cached from engine.getHeight() in the constructor.
     */
    @Override
    public int getHeight() {
        return lineHeight;
    }

    @Override
    public int getSize() {
        return engine.getSize();
    }

    @Override
    public int[] getAvailableSizes() {
        // The font sizes the reader settings offer serve as the available sizes.
        return factory.getAvailableSizes();
    }

    @Override
    public int getSpaceWidth() {
        return spaceWidth;
    }

    @Override
    public boolean isBold() {
        return engine.isBold();
    }

    @Override
    public boolean isItalic() {
        return engine.isItalic();
    }

    /**
     * Reports the flag given at construction, not a property of the engine.
     */
    @Override
    public boolean isUnderlined() {
        return synthetic;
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
     * A single char still goes through decomposition and may be measured by the chain rather than
     * the engine.
     */
    @Override
    public int charWidth(char ch) {
        return measureChars(new char[]{ch}, 0, 1);
    }

    @Override
    public int stringWidth ( String s){
        return measureChars(s.toCharArray(), 0, s.length());
    }

}
