/*
 * Declares the measuring, drawing and metric methods that an SWT text font must supply on top of
 * Font2, leaving every one to subclasses such as the composite and pbp fonts.
 */
package com.amazon.epub.reader.font;

import com.dalvilix.amazon.system.drawing.Font2;

import org.eclipse.swt.graphics.GC;

/**
 * Base class for the fonts that measure and draw text on an SWT graphic.
 */
public abstract class AbstractTextFont implements Font2 {
    public abstract int measure(String string);

    public abstract int getScaleX();

    public abstract int getScaleY();

    public abstract void drawChars(GC graphic, char[] buffer, int offset, int length, int x, int y);

    /**
     * Measures length characters starting at offset; implementations decide how to handle a bad
     * range.
     */
    public abstract int measureChars(char[] buffer, int offset, int length) throws IllegalArgumentException;

    public abstract int getHeight();

    public abstract int getFontSize();

    public abstract int getAscent();

    public abstract int getDescent();

    public abstract boolean isBold();

    public abstract boolean isItalic();

    public abstract boolean isHinted();

    public abstract Font2 deriveFont(boolean bold, boolean italic, boolean b);

}
