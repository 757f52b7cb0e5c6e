/*
 * Draws and measures text with a FreeType face. Each char's glyph is fetched once from
 * FreeTypeFontManager and cached for this font, and the glyph's advance steps x along the string.
 * Vertical metrics come from the FreeTypeFontData captured when the font was loaded. The native
 * handle is shared by every size of the same face.
 */
package com.amazon.epub.reader.font;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.GC;

public class FreeTypeFont extends BaseFont {
	private final long handle;
	private final FreeTypeFontData data;
	private final Map<Character, FreeTypeGlyph> glyphCache;

	public FreeTypeFont(final long handle, final FreeTypeFontData data,
			final boolean bold, final boolean italic) {
		super(data.getSize(), bold, italic);
		this.handle = handle;
		this.data = data;
		glyphCache = new HashMap<Character, FreeTypeGlyph>();
	}

	@Override
	public void drawString(final GC gc, final String text, int x, final int y) {
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			// Each glyph's advance moves the pen, so a string is drawn one char at a time from
			// left to right.
			x += drawChar(gc, c, x, y);
		}
	}

	@Override
	public int drawChar(final GC gc, final char ch, final int x, final int y) {
		final FreeTypeGlyph glyph = getGlyph(ch);
		// Callers pass the top of the line, and adding the ascent turns that into the baseline the
		// glyph is placed from.
		glyph.render(gc, x, y + getAscent());
		return glyph.getGlyphWidth();
	}

	@Override
	public int charWidth(final char ch) {
		final FreeTypeGlyph glyph = getGlyph(ch);
		return glyph.getGlyphWidth();
	}

	@Override
	public int stringWidth(final String str) {
		int width = 0;
		for (int i = 0; i < str.length(); i++) {
			final char ch = str.charAt(i);
			width += charWidth(ch);
		}
		return width;
	}

	/**
	 * Loads each glyph once, under the lock. This requires FreeTypeFontManager to be initialized.
	 */
	private synchronized FreeTypeGlyph getGlyph(final char ch) {
		// On a miss, the manager rasterizes the char at this font's size and the platform DPI. The
		// glyph then stays cached for as long as the font exists.
		if (!glyphCache.containsKey(ch)) {
			synchronized (this) {
				if (!glyphCache.containsKey(ch)) {
					glyphCache.put(ch, FreeTypeFontManager.getInstance().getGlyph(ch, this));
				}
			}
		}
		return glyphCache.get(ch);
	}

	long getHandle() {
		return this.handle;
	}

	@Override
	public int getAscent() {
        // The ascent is derived here rather than read from the data's ascent field. For a height
        // of 24 and a descent of 5 it is 19.
        return getHeight() - getDescent();
	}

	@Override
	public int getDescent() {
        return data.getDescent();
	}
	
    public int getHeight() {
        return this.data.getHeight();
    }
}
