/*
 * Draws and measures text with glyphs that FreeTypeFontManager rasterizes from a native font
 * handle, one glyph per char and no kerning between them. Each char's glyph is fetched from the
 * manager on first use and kept in a per-font cache, so drawing and width queries share the same
 * glyphs. Vertical metrics come from the FreeTypeFontData passed in at construction.
 */
package com.amazon.epub.reader.font.engine;

import com.amazon.epub.reader.view.DeviceProfile;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.GC;

public class FreeTypeFont extends EngineFont {
    private final long handle;
    private final FreeTypeFontData fontData;
    /**
     * Filled lazily by loadGlyph and never cleared, so it grows by one entry per distinct char
     * drawn or measured.
     */
    private final Map<Character, FreeTypeGlyph> glyphCache;
    private final DeviceProfile kind;

    public FreeTypeFont(final DeviceProfile aKind, final String name,
            final long handle, final FreeTypeFontData metaData,
            final boolean isBold, final boolean isItalic) {
        super(name, metaData.getSize(), isBold, isItalic);
        this.kind = aKind;
        this.handle = handle;
        this.fontData = metaData;
        this.glyphCache = new HashMap<Character, FreeTypeGlyph>();
    }

    @Override
    public void drawString(final GC gc, final String text, int x, final int y) {
        for (int i = 0; i < text.length(); i++) {
            // Each char's advance moves x along, e.g. widths 7 and 9 put the third char at x + 16.
            x += drawChar(gc, text.charAt(i), x, y);
        }
    }

    @Override
    public int drawChar(final GC gc, final char c, final int x, final int y) {
        FreeTypeGlyph glyph = loadGlyph(c);
        // The y given is shifted down by the ascent before rendering.
        glyph.render(gc, x, y + getAscent());
        return glyph.getGlyphWidth();
    }

    @Override
    public int charWidth(final char c) {
        return loadGlyph(c).getGlyphWidth();
    }

    @Override
    public int stringWidth(final String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += charWidth(text.charAt(i));
        }
        return length;
    }

    /**
     * The whole lookup runs under the lock, so each glyph is fetched once. This requires
     * FreeTypeFontManager.init to have run.
     */
    private synchronized FreeTypeGlyph loadGlyph(final char c) {
        if (!glyphCache.containsKey(c)) {
            synchronized (this) {
                if (!glyphCache.containsKey(c)) {
                    glyphCache.put(c, FreeTypeFontManager.getInstance()
                            .getGlyph(kind, c, this));
                }
            }
        }
        return glyphCache.get(c);
    }

    long getHandle() {
        return handle;
    }

    @Override
    public int getAscent() {
        // Ascent is derived rather than read: a height of 20 with a descent of 5 gives 15.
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
