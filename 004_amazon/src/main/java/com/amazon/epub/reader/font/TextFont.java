package com.amazon.epub.reader.font;

import com.amazon.epub.reader.font.engine.EngineTextFont;
import com.amazon.epub.reader.font.fold.GlyphMeasurer;
import com.amazon.epub.reader.font.fold.TextTransliterator;

import org.eclipse.swt.graphics.GC;

/**
 * A font backed by a single engine font. Text whose transliterated chars all lie below the
 * GlyphMeasurer's narrow limit is measured and drawn by the engine font, other text by the
 * GlyphMeasurer.
 */
public class TextFont extends AbstractTextFont {

    static boolean enabled = true;

    private final FontFactory factory;
    private EngineTextFont engineFont;
    private GlyphMeasurer fontEngine;
    private final boolean hinted;

    private final String fontName;
    private int lineHeight;
    private int spaceWidth;
    private String family;

    /**
     * Fonts are built by the FontFactory.
     */
    TextFont(FontFactory factory, EngineTextFont engine, String fontName, boolean hinted, String family) {

        this.fontName = fontName;
        this.factory = factory;
        this.engineFont = engine;
        this.hinted = hinted;

        // Line height and space width are read once, here. Later changes to the engine font do not
        // reach getHeight or getSpaceWidth.
        this.lineHeight = engine.getHeight();
        this.spaceWidth = engine.charWidth(' ');

        this.fontEngine = GlyphMeasurer.create(engine, family);
        // The family is the name the GlyphMeasurer reports, which may differ from the family
        // argument passed in.
        this.family = fontEngine.getName();
    }

    /**
     * Width of a single char.
     */
    public int charWidth(char ch) {
        char[] chars = { ch };
        return measureChars(chars, 0, chars.length);
    }


    /**
     * Width of the whole string.
     */
    @Override
    public int measure(String str) {
        char[] charArray = str.toCharArray();

        return measureChars(charArray, 0, str.length());
    }


    /**
     *
     * Logic for this method can be summarized as:
     *
     * 1.Transliterate the chars provided in the input.
     * 2.check whether the transliterated chars are all below the GlyphMeasurer's narrow limit. If yes, use
     *   the engine font to measure them.
     * 3.For all other chars, delegate the call to GlyphMeasurer to find the width for the characters
     *
     */
    @Override
    public int measureChars(char[] chars, int offset, int length) {

        if (length == 0)
        {
            return 0;
        }
        // Zero length returns 0 before this check, so an empty range at an offset equal to the
        // array length is accepted. For any other range, a negative length, an offset at or past
        // the end, or a range running past the end throws.
        if( length < 0 || offset >= chars.length || offset+length > chars.length)
        {
            throw new ArrayIndexOutOfBoundsException("error in input parameters offset " + offset + " length " + length);
        }
        // The -1 is always overwritten, because both branches below assign the result.
        int result = -1;

        char[] transliterated = TextTransliterator.transliterate(chars, offset, length);

        // Transliteration can make the text longer or shorter, because one char may become several
        // or none. Both paths therefore measure the transliterated array, not the input range.
        if (transliterated == null ) return 0;


        // One char at or above the narrow limit sends the whole run to the GlyphMeasurer, so a run
        // is never split between the two measurers.
        if (isNarrow(transliterated, 0, transliterated.length)) {

            result = measureEngine(transliterated, 0, transliterated.length);
        }

        else {
            /* Have to call GlyphMeasurer for these widths !*/
            result = fontEngine.measureChars(transliterated, 0, transliterated.length);
        }

        return result;
    }
    /**
     * Checks whether all chars lie below the narrow limit of the GlyphMeasurer.
     * @param chars
     * @param offset
     * @param len
     * @return true if every char is below the narrow limit, else false.
     */
    private boolean isNarrow(char[] chars, int offset, int len) {

        int narrowLimit = fontEngine.narrowLimit();
        boolean narrow = true;

        for (int i = offset, n = offset + len; i < n; i++){
            if (chars[i] >= narrowLimit) {
                narrow = false;
                break;
            }
        }
        return narrow;
    }

    // Measures the chars with the engine font.

    private int measureEngine(char[] chars, int offset, int length) {


        return engineFont.measure(new String(chars, offset, length));

    }

    @Override
    public void drawChars(GC gc, char[] chars, int offset, int length, int x, int y) {

        if (length == 0) {
            return;
        }
        if (length < 0 || offset >= chars.length || offset + length > chars.length) {
            throw new ArrayIndexOutOfBoundsException("error in input parameters offset " + offset + " length " + length);
        }

        // As in measureChars, a null transliterated array is tested before isNarrow reads its length.
        char[] transliterated = TextTransliterator.transliterate(chars, offset, length);
        if (transliterated == null) return;

        if (isNarrow(transliterated, 0, transliterated.length)) {


            engineFont.drawString(gc,new String(transliterated, 0, transliterated.length), x, y);

        }

        else {
            // This null test repeats the one made before isNarrow.
            if (transliterated == null) return;

            fontEngine.drawChars(gc, transliterated, 0, transliterated.length, x, y);
        }
    }

    @Override
    public com.dalvilix.amazon.system.drawing.Font2 deriveFont(boolean isBold, boolean isItalic, boolean hinted) {

        // The new font keeps this font's name and size and goes through the factory, so the
        // factory's current mode picks the concrete class.
        return factory.createFont(fontName, getFontSize(), isBold, isItalic, hinted);

    }

    public com.dalvilix.amazon.system.drawing.Font2 deriveFontSize(int newFontSize) {

        // The bold, italic and hinted settings carry over; only the size changes.
        return factory.createFont(fontName, newFontSize, isBold(), isItalic(), hinted);

    }

    @Override
    public int getAscent() {
        return engineFont.getAscent();
    }

    @Override
    public int getDescent() {
        return engineFont.getDescent();
    }

    @Override
    public int getHeight() {
        return lineHeight;
    }

    @Override
    public int getFontSize() {
        return engineFont.getSize();
    }

    public int[] getSizes() {
        return factory.getSizes();
    }

    public int getSpaceWidth() {
        return spaceWidth;
    }

    @Override
    public boolean isBold() {
        return engineFont.isBold();
    }

    @Override
    public boolean isItalic() {
        return engineFont.isItalic();
    }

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

    @Override
    public void finalize() {
    }
}
