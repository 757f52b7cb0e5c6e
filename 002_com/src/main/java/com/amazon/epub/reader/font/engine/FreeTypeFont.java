package com.amazon.epub.reader.font.engine;

import com.amazon.epub.reader.font.FreeTypeFontData;
import com.amazon.dalvilix.common.font.BitmapSink;
import com.amazon.dalvilix.common.reader.ReaderPageBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Concrete class for fonts rendered with the FreeType library powered by fontlib
 * JNI wrapper.
 */
public class FreeTypeFont extends AbstractFont {

    // handle to the font in the native library
    private final long handle;

    private final FreeTypeFontData fontData;

    // glyph cache specific to this font
    private final Map<Character, FreeTypeGlyph> glyphCache;

    private final ReaderPageBase renderMode;

    /**
     * @param fontName
     *            - font name
     * @param handle
     *            - handle
     * @param fontData
     *            - font data
     * @param bold
     *            - bold flag
     * @param italic
     *            - italic flag
     * @param renderMode
     *            - Render mode basically the Device Type.
     */
    public FreeTypeFont(ReaderPageBase renderMode, String fontName, long handle, FreeTypeFontData fontData, boolean bold, boolean italic) {
        // The reported size comes from the native font data, not from the size that was requested.
        super(fontName, fontData.getSize(), bold, italic);
        this.renderMode = renderMode;
        this.handle = handle;
        this.fontData = fontData;
        // Glyphs are cached per character for the lifetime of this font object.
        glyphCache = new HashMap<Character, FreeTypeGlyph>();
    }

    /** {@inheritDoc} */
    @Override
    public void drawString(BitmapSink buffer, String s, int xOffset, int yOffSet) {
        for (int i = 0; i < s.length(); i++) {
            // Each character's advance moves the pen, so characters are drawn left to right with
            // no kerning.
            xOffset += drawChar(buffer, s.charAt(i), xOffset, yOffSet);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int drawChar(BitmapSink buffer, char c, int x, int y) {

        FreeTypeGlyph g = loadGlyph(c);

        // y is the top of the drawing box; adding the ascent moves it to the baseline that the
        // glyph expects.
        g.render(buffer, x, y + getAscent());

        return g.getGlyphWidth();
    }

    /** {@inheritDoc} */
    @Override
    public int charWidth(char c) {
        return loadGlyph(c).getGlyphWidth();
    }

    /** {@inheritDoc} */
    @Override
    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    private synchronized FreeTypeGlyph loadGlyph(char c) {
        if (!glyphCache.containsKey(c)) {
            synchronized (this) {
                if (!glyphCache.containsKey(c)) {
                    // Needs FreeTypeFontManager.init to have run first, otherwise getInstance
                    // returns null.
                    glyphCache.put(c, FreeTypeFontManager.getInstance().getGlyph(renderMode, c, this));
                }
            }
        }
        return glyphCache.get(c);
    }

    /* package */long getHandle() {
        return handle;
    }

    /** {@inheritDoc} */
    @Override
    public int getAscent() {
        // Derived from the native metrics. With height 20 and descent 5, the baseline lies 15
        // pixels below the top.
        return getHeight() - getDescent();
    }

    /** {@inheritDoc} */
    @Override
    public int getDescent() {
        return fontData.getDescent();
    }

    /** {@inheritDoc} */
    @Override
    public int getHeight() {
        return fontData.getHeight();
    }

}
