package com.amazon.epub.reader.font;

import com.amazon.epub.reader.font.engine.EngineTextFont;
import com.amazon.epub.reader.font.fold.GlyphMap;
import com.amazon.epub.reader.font.fold.Transliterator;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;
import com.dalvilix.amazon.system.drawing.Font2;

import org.eclipse.swt.graphics.GC;

/**
 * A pbp font: text in the base range is handled by the metrics font, other
 * text by a glyph map.
 * Implements both drawChars and measureChars. 
 *   
 */
public class PbpFont extends AbstractTextFont {

    /**
     * A logger
     */

    private static final AbstractLogger log = AbstractLogger.getLogger("PBPFont");

    /**
     * Package-wide switch for this font type; it is not read in this class.
     */
    static boolean enabled = true;

    private EngineTextFont metrics;

    /**
     * The font height reported by the metrics font
     */
    private int fontSize;

    /**
     * The name of the glyph map
     */
    private String name;

    private GlyphMap glyphMap;

    boolean hinted;

    private final String fontName;
    
    /**
     * 
     * In order to create a derived font,
     * we need the font factory from which we created the current font 
     */
    private final FontFactory fontFactory;
    

    /**
     * Width of the space character in the metrics font.
     */
    private int spaceWidth;

    /**
     * Generates a pbp font class that provides text draw and
     * metric functionality.
     * 
     * @param metrics
     *            the metric font that provides most functionality
     *          
     * @param hinted
     *            if the font has hints available 
     * @param glyphSource
     *            the source of the glyph map
     */
    PbpFont(FontFactory fontFactory, EngineTextFont metrics, String fontName, boolean hinted, String glyphSource) {
        this.fontName = fontName;
        this.fontFactory = fontFactory;
        
        this.metrics = metrics;
        this.hinted = hinted;

        glyphMap = GlyphMap.create(metrics, glyphSource);
        name = glyphMap.getName();
        // The height is stored at construction from the metrics font, not from ascent plus
        // descent.
        this.fontSize = metrics.getHeight();

        this.spaceWidth = metrics.measureChar(' ');

    }

    /**
     * A partial character measurer.
     * 
     * @param chars
     *            the characters (includes one-code point characters represented
     *            by surrogate pairs
     * @param offset
     *            the starting character to measure
     * @param length
     *            number of characters of the character array to count
     * @return pixels wide
     */
    @Override
    public int measureChars(char[] chars, int offset, int length) {

        // Transliteration runs on the whole span; a null result measures as 0.
        char chs[] = Transliterator.transliterate(chars, offset, length);

        if (chs == null) {
            return 0;
        }

        // The whole span goes to one path: the metrics font only if every char fits, otherwise the
        // glyph map.
        if (fitsBaseRange(chs, 0, chs.length)) {
            return measureText(chs, 0, chs.length);
        } else {
            return glyphMap.measureChars(chs, 0, chs.length);
        }
    }

    /**
     * Is the span of characters ready to be measured or drawn : true if all
     * characters are below the glyph map's base range end.
     */
    private boolean fitsBaseRange(char[] chars, int offset, int length) {
        boolean fits = true;
        int c = glyphMap.getBaseRangeEnd();
        int end = offset + length;

        for (int i = offset; i < end; i++) {
            // The base range end is exclusive; a char equal to it already needs the glyph map.
            if (chars[i] >= c) {
                fits = false;

                break;
            }
        }

        return fits;
    }

    /**
     * A partial character measurer on a string that fits the base range. This
     * is used when already folded or transposed.
     * 
     * @param chars
     *            the characters (includes one-code point characters represented
     *            by surrogate pairs
     * @param offset
     *            the starting character to measure
     * @param length
     *            number of characters of the character array to count
     * @return pixels wide
     */
    private int measureText(char[] chars, int offset, int length) {
        return metrics.measure(new String(chars, offset, length));
    }

    /**
     * 
     * A draw character-span.
     * 
     * @param graphic
     *            the graphic to draw the font on
     * @param chars
     *            the character array for measuring
     * @param offset
     *            the offset of the first characters to draw
     * @param length
     *            number of characters to draw
     * @param x
     *            current baseline of the text string
     * @param y
     *            current top of the text string
     */
    @Override
    public void drawChars(GC graphic, char[] chars, int offset, int length, int x, int y) {
        // After this call, offset and length no longer apply; the new array is used whole from 0.
        chars = Transliterator.transliterate(chars, offset, length);

        if (chars == null) {
            return;
        }

        if (fitsBaseRange(chars, 0, chars.length)) {
            metrics.drawString(graphic, new String(chars, 0, chars.length), x, y);
        } else {
            glyphMap.drawChars(graphic, chars, 0, chars.length, x, y);
        }
    }

    @Override
    public Font2 deriveFont(boolean bold, boolean italic, boolean hinted) {
        return deriveFontWithSize(bold, italic, hinted, metrics.getFontSize());
    }

    public Font2 deriveFontSize(int size) {
        return deriveFontWithSize(metrics.isBold(), metrics.isItalic(), hinted, size);
    }

    private Font2 deriveFontWithSize(boolean bold, boolean italic, boolean hinted, int size) {
        return fontFactory.createFont(fontName, size, bold, italic, hinted);
    }

    public int[] getFontData() {
        return fontFactory.getSizes();
    }

    /**
     * @return the font ascent
     */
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
     * @return the font height
     */
    @Override
    public int getHeight() {
        return fontSize;
    }

    /**
     * @return the font size (points)
     */
    @Override
    public int getFontSize() {
        return metrics.getFontSize();
    }

    /**
     * @return width of the space in this font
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
     * Measure a single character.
     * 
     * @param c
     *            the character to measure
     * @return pixels wide
     */
    public int measureChar(char c) {
        return measureChars(new char[] { c }, 0, 1);
    }

    /**
     * Measure a string of characters.
     * 
     * @param string
     *            the string to measure
     * @return pixels wide
     */
    @Override
    public int measure(String string) {
        return measureChars(string.toCharArray(), 0, string.length());
    }
}
