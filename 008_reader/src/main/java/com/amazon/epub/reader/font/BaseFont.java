/*
 * Defines the drawing and measuring methods that SystemFont and FreeTypeFont implement, and stores
 * the size and bold and italic flags, which are fixed at construction. drawChar returns the char's
 * advance so that callers can step x across a string.
 */
package com.amazon.epub.reader.font;

import org.eclipse.swt.graphics.GC;

abstract class BaseFont {

	protected final int size;
	protected final boolean bold;
	protected final boolean italic;

	public BaseFont(final int size, final boolean bold, final boolean italic) {
		this.size = size;
		this.bold = bold;
		this.italic = italic;
	}

	public abstract void drawString(GC gc, String text, int x, int y);

	public abstract int drawChar(GC gc, char c, int x, int y);

	public abstract int charWidth(char c);

	public abstract int stringWidth(String str);

	public abstract int getDescent();

	public abstract int getAscent();

	public boolean isItalic() {
		return italic;
	}

	public boolean isBold() {
		return bold;
	}

	public int getSize() {
		return size;
	}

}
