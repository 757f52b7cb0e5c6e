/*
 * Paints one line of text in a MixedFont at left and top insets. The width is the left inset plus
 * the text width, and the height is the top inset plus the font height plus its descent. markDirty
 * makes the next paint re-derive the font with its fallback flag inverted, then requests a redraw.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.font.MixedFont;

import org.eclipse.swt.widgets.Composite;

public class TextLabel extends ResizableComposite {

    final String text;

    MixedFont font;

    private boolean dirty;

    public TextLabel(Composite parent, int style, String text, MixedFont font) {

        super(parent, style);
        this.text = text;
        this.font = font;
        dirty = false;
    }

    @Override
    protected void paint(com.amazon.ui.graphics.DrawContext yieldDc) {
        if (dirty) {
            // Bold and italic are kept, only the fallback flag flips. Clearing dirty means each
            // markDirty causes exactly one re-derivation.
            font = (MixedFont)font.deriveFont(font.isBold(), font.isItalic(), !font.isFallback());
            dirty = false;
        }

        yieldDc.setFont(font);
        yieldDc.drawChars(text.toCharArray(), 0, text.length(), getLeftInset(),
                getTopInset(), getWidth());
    }

    /**
     * Both insets are zero here. Subclasses can override them, and the size and paint position
     * follow.
     */
    protected int getLeftInset() {
        return 0;
    }

    protected int getTopInset() {
        return 0;
    }

    @Override
    protected int getHeight() {
        return getTopInset() + font.getHeight() + font.getDescent();
    }

    @Override
    protected int getWidth() {
        return getLeftInset() + font.stringWidth(text);
    }

    public void markDirty() {
        dirty = true;
        redraw();
    }
}
