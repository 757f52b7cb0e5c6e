/*
 * Holds one font's size, ascent, descent and height for a given size and DPI, as returned by
 * getFontData. FreeTypeFont reads the size, height and descent, and derives its ascent from the
 * last two.
 */
package com.amazon.epub.reader.font;

/**
 * Font metrics filled in by the native FreeType code.
 */
public class FreeTypeFontData {
	private int size;
	private int ascent;
	private int descent;
	private int height;

	public FreeTypeFontData() {
	}

	public FreeTypeFontData(final int size, final int ascent,
			final int descent, final int height) {
		super();
		this.size = size;
		this.ascent = ascent;
		this.descent = descent;
		this.height = height;
	}

	public int getSize() {
		return size;
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public int getHeight() {
		return height;
	}

}
