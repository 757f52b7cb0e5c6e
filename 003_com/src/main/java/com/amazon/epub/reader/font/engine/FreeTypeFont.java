package com.amazon.epub.reader.font.engine;

import com.amazon.dalvilix.common.font.BitmapSink;
import com.amazon.dalvilix.common.reader.ReaderLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class representing a FreeType font.
 *
 */
public class FreeTypeFont extends AbstractFont {
    private final long handle;
    private final FreeTypeFontData fontData;
    /**
     * Glyphs are rasterized once per character at this font's size and reused for drawing and
     * width queries.
     */
    private final Map<Character, FreeTypeGlyph> glyphCache;
    private final ReaderLayout mode;

    /**
     * Default font constructor.
     * @param renderMode ReaderLayout
     * @param name font name
     * @param fontHandle handle to the specified font in freetype
     * @param ftfd freetype font data
     * @param bold true if this is a bold font
     * @param italic true if this is an italic font
     */
    public FreeTypeFont(ReaderLayout renderMode, String name, long fontHandle, FreeTypeFontData ftfd, boolean bold, boolean italic) {
        // The size passed up comes from the native metrics, which may differ from the requested
        // point size.
        super(name, ftfd.getSize(), bold, italic);

        this.mode = renderMode;
        this.handle = fontHandle;
        this.fontData = ftfd;
        this.glyphCache = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Draws string onto the screen.
     * @param g Graphics context
     * @param str String to draw
     * @param x left spacing
     * @param y top spacing
     */
    @Override
    public void drawString(BitmapSink g ,String str, int x, int y) {
        for (int i = 0; i < str.length(); i++) {
            // Each character moves the pen by its advance width; no kerning between pairs is
            // applied.
            x += drawChar(g, str.charAt(i),  x, y);
        }

    }

    /**
     * Draw a char to the drawing context
     * @param g the graphics context
     * @param ch the char
     * @param x the left spacing
     * @param y the top spacing
     */
    @Override
    public int drawChar(BitmapSink g ,char ch, int x, int y) {
        FreeTypeGlyph ftg = loadGlyph(ch);
        // Callers pass the top of the line, and adding the ascent moves y to the baseline that the
        // glyph rendering expects.
        ftg.render(g, x, y + getAscent());
        return ftg.getGlyphWidth();
    }

    /**
     * The check is repeated inside the lock so concurrent callers rasterize a character only once;
     * this depends on the manager instance being initialized.
     */
    private FreeTypeGlyph loadGlyph(char ch) {
        if (!glyphCache.containsKey(ch)) {
            synchronized (this) {
                if (!glyphCache.containsKey(ch)) {
                    glyphCache.put(ch, FreeTypeFontManager.getInstance().getGlyph(mode, ch, this));
                }
            }
        }
        return glyphCache.get(ch);
    }

    /**
     * Returns the width of String (for horizontal spacing )
     * @param str String
     * @return int string width in pixel
     */
    @Override
    public int stringWidth(String str) {
        int strLength = 0;
        for (int i = 0; i < str.length(); i++) {
            strLength += charWidth(str.charAt(i));
        }
        return strLength;
    }

    /**
     * Returns the width of char (for horizontal spacing )
     * @param ch char
     * @return the width of this character in pixels
     */
    @Override
    public int charWidth(char ch) {
        return loadGlyph(ch).getGlyphWidth();
    }

    long getHandle() {
        return this.handle;
    }

    /**
     * Gets the ascent of this font. Ascent is the space from the top of the font to the baseline
     * @return int ascent height in pixels
     */
    @Override
    public int getAscent() {
        // Derived from the line height, so any extra line spacing counts as ascent, for example
        // height 20 and descent 5 give ascent 15.
        return getHeight() - getDescent();
    }


    /**
     * Gets the descent of this font. Descent is the space from baseline to bottom of font
     * @return int descent height in pixels
     */
    @Override
    public int getDescent() {
        return fontData.getDescent();
    }

    /**
     * Gets the height of a font (line height ) in pixels
     * @return int height in pixels
     */
    @Override
    public int getHeight() {
        return fontData.getHeight();
    }
}
