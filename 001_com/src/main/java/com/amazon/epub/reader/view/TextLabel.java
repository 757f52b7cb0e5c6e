package com.amazon.epub.reader.view;

import com.amazon.epub.reader.font.ReaderFont;
import com.amazon.imaging.Canvas2;

import org.eclipse.swt.widgets.Composite;

/**
 * 
 * simple label to show some text
 */
public class TextLabel extends BaseWidget {

	/**
	 * Draws one line of text at its origin and can flip its font's italic style when painted.
	 */
	final String text;
	ReaderFont font;
	private boolean fontDirty;

	public TextLabel(Composite parent, int style, String text, ReaderFont font) {
		super(parent, style);
		this.text = text;
		this.font = font;
		fontDirty = false;
	}

	@Override
	protected void paintContent(Canvas2 canvas) {
		if (fontDirty) {
			// Derived lazily on the next paint, with the same family and size and the opposite
			// italic state.
			font = (ReaderFont) font.deriveFont(font.getFamily(), font.getSize(), !font.isItalic());
			fontDirty = false;
		}
		canvas.setFont(font);
		canvas.drawText(text.toCharArray(), 0, text.length(), getTextX(), getTextY(), getContentWidth());
	}

	protected int getTextX() {
		return 0;
	}

	protected int getTextY() {
		return 0;
	}

	@Override
	protected int getContentHeight() {
		// Height is the text offset plus the font's ascent and descent.
		return getTextY() + font.getAscent() + font.getDescent();
	}

	@Override
	protected int getContentWidth() {
		return getTextX() + font.getTextWidth(text);
	}

	/**
	 * mark the underlying font dirty, later come the paint event, it will
	 * derived an new similar font with a reverse italic state.
	 */
	public void markFontDirty() {
		fontDirty = true;
		redraw();
	}

}
