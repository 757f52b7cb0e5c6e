/*
 * Draws one string at its padding offset and sizes itself to that text: width is the string width
 * plus left padding, and height is top padding plus the font's ascent and descent. invalidateText
 * marks the panel dirty and redraws it; the next paint replaces the font with a copy whose bold
 * flag is flipped, then draws.
 */
package com.amazon.epub.reader.swt;

import org.eclipse.swt.widgets.Composite;

import com.amazon.dalvilix.common.font.ReaderFont;
import com.dalvilix.amazon.system.drawing.Canvas2;

public class TextPanel extends PaintPanel {
    final String text;
    ReaderFont font;
    private boolean dirty;

    public TextPanel(Composite parent, int style, String text, ReaderFont font) {
        super(parent,style);
        this.text = text;
        this.font = font;
        dirty = false;
    }

    @Override
    protected void drawContent(Canvas2 gc) {
        if (dirty) {
            // The dirty flag is a boolean, so several invalidations before one paint flip bold
            // only once.
            font = (ReaderFont) font.deriveFont(font.getName(), font.getSize(), !font.isBold());
            dirty = false;
        }
        gc.setFont(font);
        gc.drawChars(text.toCharArray(), 0, text.length(), getPaddingLeft(), getPaddingTop(),  getContentWidth());
    }

    protected int getPaddingLeft() {
        return 0;
    }

    protected int getPaddingTop() {
        return 0;
    }

    @Override
    protected int getContentHeight() {
        // Height depends on the current font, so it can change after a bold toggle replaces the
        // font.
        return getPaddingTop() + font.getAscent() + font.getDescent();
    }

    @Override
    protected int getContentWidth() {
        return getPaddingLeft() + font.stringWidth(text);
    }

    // Toggles the font's bold style on the next repaint.
    public void invalidateText() {
        dirty = true;
        redraw();
    }
}
