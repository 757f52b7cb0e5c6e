/*
 * Wraps one engine font and, on each measure or draw call, normalizes the requested chars with
 * TextNormalizer. If every normalized char lies below the fallback chain's latin limit, the whole
 * run goes to the base font; otherwise the whole run goes to the FallbackChain. Line height and
 * space width are read from the base font once, in the constructor. Size and style queries
 * delegate to the base font. Deriving a style or size asks the owning FontFactory for a new font
 * of the same family name.
 */
package com.amazon.epub.reader.font;

import com.amazon.epub.reader.font.text.FallbackChain;
import com.amazon.epub.reader.font.text.TextNormalizer;
import com.amazon.epub.reader.font.engine.EngineFont;
import com.amazon.imaging.Sequence;

import org.eclipse.swt.graphics.GC;

public class LatinFirstFont extends ReaderFont {
    static boolean ready = true;

    private final FontFactory factory;
    private EngineFont baseFont;
    private FallbackChain fallback;
    private final boolean antialiased;
    private final String fontName;
    /**
     * Cached once from the base font; getHeight returns this value rather than asking the font
     * again.
     */
    private int lineHeight;
    private String fallbackName;

    private int spaceWidth;



    /**
     * Create a font that draws latin text first
     * @param factory
     * @param baseFont
     * @param fontName
     * @param antialiased
     * @param fallbackFamily
     */
    LatinFirstFont(FontFactory factory, EngineFont baseFont, String fontName, boolean antialiased, String fallbackFamily) {
        super();
        this.fontName = fontName;
        this.factory = factory;
        this.baseFont = baseFont;
        this.antialiased = antialiased;
        this.lineHeight = baseFont.getHeight();
        this.spaceWidth = baseFont.charWidth(' ');
        // The chain is built around the base font, and its latin limit decides for each call which
        // of the two renders the text.
        fallback = FallbackChain.create(baseFont, fallbackFamily);
        fallbackName = fallback.getFamilyName();

    }



    ////// ::::::: start new Latin-First methods


    @Override
    public int measureChar(char ch) {
        // A single char goes through the same normalize-and-route path as a whole string.
        return measure(new char[] {ch}, 0, 1);

    }

    @Override
    public int measureString(String s) {
        return measure(s.toCharArray(), 0, s.length());
    }

    @Override
    public int measure(char[] str, int offset, int len) {

        // Checked before the bounds test, so an empty run returns 0 even when offset is not a
        // valid index: measureString("") passes offset 0 on an empty array and gets 0.
        if (len == 0) return 0;

        // For example, with a 5-char array, offset 3 and len 3 give 6 > 5 and throw.
        if (len < 0 || offset >= str.length || offset + len > str.length)
            throw new ArrayIndexOutOfBoundsException("error in input parameters offset " + offset + " length " + len);

        int width = -1;
        // From here on only the returned array is used, from index 0, so its length bounds the run
        // rather than len.
        char[] norm = TextNormalizer.normalize(str,offset,len);
        // A null result from the normalizer counts as zero width.
        if (norm == null) {
            return 0;
        }
        // All-or-nothing: one char at or above the limit sends the entire run to the fallback
        // chain, including any Latin chars in it.
        if (isLatin(norm, 0, norm.length)) {
            width = measureLatin(norm, 0, norm.length);
        }
        else {
            width = fallback.measure(norm,0,norm.length);
        }

        return width;
    }

    private boolean isLatin(char[] str, int offset, int len) {
        boolean res = true;
        // The limit is exclusive: a char equal to it already counts as non-Latin.
        int upper = fallback.getLatinLimit();
        int e = offset + len;
        for (int i = offset; i < e; ++i) {
            if (str[i] >= upper) {
                res = false;
                break;
            }
        }
        return res;
    }

    private int measureLatin(char[] str, int offset, int len) {
        return baseFont.stringWidth(new String(str, offset, len));
    }

    @Override
    public void draw(GC gc, char[] textChars, int start, int len,
            int x, int y) {



        // As in measure, an empty run returns before the bounds check and draws nothing.
        if (len == 0) return ;

        if (len < 0 || start >= textChars.length || start + len > textChars.length)
            throw new ArrayIndexOutOfBoundsException("error in input parameters offset "  + start + " length " + len);


        char[] norm = TextNormalizer.normalize(textChars,start,len);
        // Nothing is drawn when normalization yields null, matching measure's zero width.
        if (norm == null) return;
        if (isLatin(norm, 0, norm.length)) {
        baseFont.drawString(gc, new String(norm, 0, norm.length), x, y);
        }
        else {
            fallback.draw(gc, norm, 0, norm.length, x, y);
        }


    }

    /**
     * Factory method for deriving a new instance of the current font, but with
     * the supplied style and decorations.
     * 
     * @param bold
     *            boolean - whether the font should be bold or not.
     * @param italic
     *            boolean - whether the font should be italic or not.
     * @param antialias
     *            boolean - whether the font is to be rendered antialiased.
     */
    @Override
    public Sequence deriveFontStyle(boolean bold, boolean italic, boolean antialias) {

        // Keeps the base font's pixel size; the factory's current device profile decides which
        // wrapper class comes back.
        int size = getSize();
        return factory.createFont(fontName, size, bold, italic, antialias);
    }

    public Sequence deriveFontSize(int fontSize) {
        // Keeps the base font's bold and italic flags and this font's antialias flag.
        return factory.createFont(fontName, fontSize, isBold(), isItalic(), antialiased);
    }

    @Override
    public int getHeight() {
        return lineHeight;  
    }

    /**
     * Gets the pixel size of the font.
     * @return int - description of font size.
     */
    @Override
    public int getSize() {
        return baseFont.getSize();
    }


    @Override
    public int getAscent() {
        return baseFont.getAscent();
    }

    @Override
    public int getDescent() {
        return baseFont.getDescent();
    }
    public int[] getAvailableSizes() {
        // The factory already returns a fresh copy, so callers may modify the array.
        return (int[]) factory.getAvailableSizes();
    }

    public int getSpaceWidth() {
        return spaceWidth;
    }

    @Override
    public boolean isBold() {
        return baseFont.isBold();
    }

    @Override
    public boolean isItalic() {
        return baseFont.isItalic();
    }

    @Override
    public boolean isAntialiased() {
        return antialiased;
    }

    @Override
    public int getMinScale() {
        // Minimum and maximum scale are both 1, so this font offers no scaling range.
        return 1;
    }

    @Override
    public int getMaxScale() {
        return 1;
    }

    @Override
    public void finalize() {

    }

}
