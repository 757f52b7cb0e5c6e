package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.font.AbstractTextFont;
import com.dalvilix.amazon.system.drawing.Canvas2;

import org.eclipse.swt.widgets.Composite;

/**
 * Paints one line of text with no wrapping; its size is measured from the font and the text.
 */
public class PageLabel extends PaintedComposite {

    /**
     * The text of this PageLabel.
     */
    final String text;

    /**
     * Stores a reference to the font instance of this PageLabel.
     */
    AbstractTextFont font;

    /** flag, tells whether the font has changed for this page label. */
    private boolean fontDirty;

    /**
     * Constructs a PageLabel.
     *
     * @param parent the parent composite.
     * @param style the style.
     * @param text the text to display.
     * @param font the font to use.
     */
    public PageLabel(Composite parent, int style, String text,
                     AbstractTextFont font) {
        super(parent, style);
        this.text = text;
        this.font = font;
        this.fontDirty = false;
    }

    @Override
    protected void draw(Canvas2 gc) {
        if (fontDirty) {
            // Derives the font again with hinting flipped; this happens lazily on the next paint
            // after markFontDirty.
            font = (AbstractTextFont) font.deriveFont(font.isBold(),
                                         font.isItalic(),
                                         !font.isHinted());
            fontDirty = false;
        }
        gc.setFont(font);
        gc.drawChars(text.toCharArray(),
                     0, text.length(),
                     getLeftPadding(), getTopPadding(),
                     getWidth());
    }

    /**
     * Returns the left padding of this Label.
     *
     * @return left padding of this Label.
     */
    protected int getLeftPadding() {
        return 0;
    }

    /**
     * Returns the top padding of this Label.
     *
     * @return top padding of this Label.
     */
    protected int getTopPadding() {
        return 0;
    }

    @Override
    protected int getHeight() {
        // Height includes the descent so descenders are not clipped.
        return getTopPadding() + font.getHeight() + font.getDescent();
    }

    @Override
    protected int getWidth() {
        return getLeftPadding() + font.measure(text);
    }

    /**
     * Notifies this Label that the associated
     * font has been changed which might effect the dimension of this
     * component.
     */
    public void markFontDirty() {
        fontDirty = true;
        redraw();
    }
}
