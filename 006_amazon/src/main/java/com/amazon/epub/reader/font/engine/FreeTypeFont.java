/*
 * Draws and measures text in one font at one size. It renders each character from a glyph that is
 * rasterized through FreeTypeFontManager on first use and then kept in a per-font cache.
 * drawString and stringWidth walk the string one char at a time through drawChar and charWidth,
 * and both reach the cache through getGlyph. Line metrics come from the FreeTypeFontData passed in
 * at construction.
 */
package com.amazon.epub.reader.font.engine;

import com.amazon.dalvilix.common.font.BitmapSink;
import com.amazon.kindlepreview.common.reader.BaseReaderView;

import java.util.HashMap;
import java.util.Map;

public class FreeTypeFont extends BaseFont {
    /**
     * Native face handle obtained by the manager. The manager passes it back to the native layer
     * whenever a glyph of this font is rasterized.
     */
    private final long handle;
    private final FreeTypeFontData fontData;
    private final BaseReaderView view;
    /**
     * Filled only by getGlyph. Holds at most one glyph per char value for this font's size.
     */
    private final Map<Character, FreeTypeGlyph> glyphCache;

    public FreeTypeFont(final BaseReaderView view, final String name, final long handle, final FreeTypeFontData fontData, final boolean bold, final boolean italic) {
        super(name, fontData.getSize(), bold, italic);
        this.view = view;
        this.handle = handle;
        this.fontData = fontData;
        this.glyphCache = new HashMap<Character, FreeTypeGlyph>();
    }

    @Override
    public void drawString(final BitmapSink g, final String stringToDraw, int x, final int y) {
        for (int i = 0; i < stringToDraw.length(); ++i) {
            x += drawChar(g, stringToDraw.charAt(i), x, y);
        }
    }

    @Override
    public int drawChar(final BitmapSink g, final char ch, final int x, final int y) {
        final FreeTypeGlyph glyph = this.getGlyph(ch);
        glyph.render(g, x, y + this.getAscent());
        return glyph.getGlyphWidth();
    }

    @Override
    public int charWidth(final char ch) {
        return getGlyph(ch).getGlyphWidth();
    }

    @Override
    public int stringWidth(final String stringToWidth) {
        // Sums the same widths drawString advances by, so the result equals the pen travel. An
        // empty string gives 0.
        int retval = 0;
        for (int i = 0; i < stringToWidth.length(); ++i) {
            retval += charWidth(stringToWidth.charAt(i));
        }
        return retval;
    }

    /**
     * Fills the glyph cache under the lock, so one glyph is rasterized per character.
     */
    private synchronized FreeTypeGlyph getGlyph(final char ch) {
        // The method is synchronized, so this check and the put already run under this font's
        // monitor. The inner block re-enters that same monitor.
        if (!glyphCache.containsKey(ch)) {
            synchronized (this) {
                if (!glyphCache.containsKey(ch)) {
                    this.glyphCache.put(ch, FreeTypeFontManager.getInstance().getGlyph(view, ch, this));
                }
            }
        }
        return this.glyphCache.get(ch);
    }

    long getHandle() {
        return this.handle;
    }
    
    @Override
    public int getAscent() {
        // Derived from the font data rather than read directly: a height of 20 with a descent of 5
        // gives an ascent of 15.
        return getHeight() - getDescent();
    }

    @Override
    public int getDescent() {
        return fontData.getDescent();
    }

    @Override
    public int getHeight() {
        return fontData.getHeight();
    }
}
