package com.amazon.epub.reader.swt;

import com.amazon.dalvilix.common.font.LayoutFont;
import com.dalvilix.amazon.system.drawing.Canvas2;

import org.eclipse.swt.widgets.Composite;

/**
 * Class to abstract away a small swt component used to display small pieces of text on a panel.
 */
public class TextLabel extends PaintedComposite
{
    /** The text this label is to display. */
    final String text;

    /** The font to use to draw the text. */
    LayoutFont font;

    /** Mark the font as stale. */
    private boolean fontStale;

    /**
     * Create a new label with a fixed text to display and fixed font style.
     * @param parent parent composite to append this label to.
     * @param style style to use with SWT.
     * @param text text to display on this label.
     * @param font font to use for the text.
     */
    public TextLabel( Composite parent, int style, String text, LayoutFont font )
    {
        super( parent, style );

        this.text = text;
        this.font = font;
        this.fontStale = false;
    }

    /**
     * Draw this label's text onto the surface.
     * @param canvas canvas to draw onto.
     */
    @Override
    protected void drawContent( Canvas2 canvas )
    {
        if (fontStale) {
            // Each stale flag toggles underlining once, and the derived font replaces the stored
            // one.
            font = (LayoutFont) font.deriveStyle( font.isBold(), font.isItalic(), !font.isUnderlined() );
            fontStale = false;
        }
        canvas.setFont( font );
        canvas.drawChars( text.toCharArray(), 0, text.length(), getLeftInset(), getTopInset(), getWidth() );
    }

    /**
     * Get the left inset for placing the text within the component.
     * @return inset in pixels.
     */
    protected int getLeftInset()
    {
        return 0;
    }

    /**
     * Get the top inset for placing the text within the component.
     * @return inset in pixels.
     */
    protected int getTopInset()
    {
        return 0;
    }

    @Override
    protected int getHeight()
    {
        // Height is the top inset plus one line of text.
        return getTopInset() + font.getHeight() + font.getSize();
    }

    @Override
    protected int getWidth()
    {
        return getLeftInset() + font.stringWidth( text );
    }

    /**
     * This method will flip whether the font is underlined during the next paint().
     * In other words, after calling this method, whether the font is underlined will be opposite of what it was before.
     */
    public void markFontStale()
    {
        fontStale = true;
        redraw(); // Let's invalidate the previous drawn text.
    }
}
