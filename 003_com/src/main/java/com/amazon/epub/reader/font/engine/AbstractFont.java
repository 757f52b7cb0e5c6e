package com.amazon.epub.reader.font.engine;

import com.amazon.dalvilix.common.font.BitmapSink;

/**
 * Base font type with name, size and style fixed at construction; subclasses supply the metrics
 * and drawing.
 */
public abstract class AbstractFont {

    protected final String name;

    protected final int size;

    protected final boolean bold;

    protected final boolean italic;

    /**
     * Values are stored as given, and the constructor does not validate the name or size.
     */
    public AbstractFont(String name, int size, boolean bold, boolean italic) {
        super();
        this.name = name;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
    }
    /**
     * Draw String
     * @param g Graphics Context
     * @param str String
     * @param x int left spacing
     * @param y int top spacing
     */
    public abstract void drawString(BitmapSink g ,String str, int x, int y);

    /**
     * Draw char
     * @param g the graphics context
     * @param ch char
     * @param x int left spacing
     * @param y int top spacing
     * @return the width of character
     */
    public abstract int drawChar(BitmapSink g, char ch, int x, int y);

    /**
     * Width of a character in the font
     * @param ch char
     * @return int the width of ch in pixels
     */
    public abstract int charWidth(char ch);

    /**
     * Width of the String to be drawn
     * @param str String
     * @return int string width in pixels
     */
    public abstract int stringWidth(String str);

    /**
     *  Ascent is the space from the baseline to the top of the font
     * @return the ascent of this font in pixels
     */
    public abstract int getAscent();

    /**
     * Descent is the space from the baseline to the bottom of the font
     * @return the descent of this font in pixels
     */
    public abstract int getDescent();

    /**
     * Height of the font in pixels
     * @return the height of this font in pixels.
     */
    public abstract int getHeight();

    /**
     * return font italic representation
     * @return boolean - italic or not
     */
    public boolean isItalic() {
        return italic;
    }

    /**
     * return font bold representation
     * @return boolean - bold or not
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * Size of the font
     * @return the font size in Java size.
     */
    public int getSize() {
        return size;
    }

    /**
     * Name of the font
     * @return the name of this font
     */
    public String getName() {
        return name;
    }
}
