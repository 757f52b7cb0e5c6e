/*
 * Layout-side font contract on top of Font2: it measures and draws char ranges into a BitmapSink,
 * reports metrics and style flags, and derives restyled fonts.
 */
package com.amazon.dalvilix.common.font;

import com.dalvilix.amazon.system.drawing.Font2;

/**
 * Interface for representing one of the fonts in the layout subsystem.
 */
public interface LayoutFont extends Font2 {

    public int stringWidth(String s);

    public int getScaleX();

    public int getScaleY();

    void draw(BitmapSink g, char[] chars, int offset, int length, int x, int y);

    /**
     * Returns the width of chars[offset, offset+length); implementations may throw on a range
     * outside the array.
     */
    int measureChars(char[] chars, int offset, int length) throws IllegalArgumentException;

    int getHeight();

    int getSize();

    int getAscent();

    int getDescent();

    boolean isBold();

    boolean isItalic();

    boolean isUnderlined();

    Font2 deriveStyle(boolean bold, boolean italic, boolean underline);
}
