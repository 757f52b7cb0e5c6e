package com.amazon.epub.reader.font.engine;

import com.amazon.dalvilix.common.font.BitmapSink;

/**
 * AbstractFont.
 */
public abstract class AbstractFont {

    /**
     * The font's properties are fixed at construction; subclasses supply rendering and metrics.
     */
    protected final String name;

    protected final int size;

    protected final boolean bold;

    protected final boolean italic;

    /**
     * Creates a font with the given properties.
     *
     * @param name
     *            - name of the font
     * @param size
     *            - size of the font
     * @param bold
     *            - bold flag
     * @param italic
     *            - italic flag
     */
    public AbstractFont(String name, int size, boolean bold, boolean italic) {
        this.name = name;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
    }

    /**
     * Renders a string using the given pen position.
     *
     * @param buffer
     *            a destination surface to render the string into
     * @param s
     *            a text string to render.
     * @param l
     *            horizontal pen position to start rendering the string in pixels
     * @param t
     *            vertical pen position to start rendering the string in pixels
     */
    abstract public void drawString(BitmapSink buffer, String s, int l, int t);

    /**
     * Renders a character using the given pen position.
     *
     * @param buffer
     *            a destination surface to render the character into
     * @param c
     *            a character to render
     * @param l
     *            horizontal pen position to start rendering the character in pixels
     * @param t
     *            vertical pen position to start rendering the character in pixels
     * @return the pen advance for this character, in pixels.
     */
    abstract public int drawChar(BitmapSink buffer, char c, int l, int t);

    /**
     * Returns the pen advance for this character, in pixels.
     */
    abstract public int charWidth(char c);

    /**
     * Returns the sum of the pen advances for all the characters in the string, in pixels.
     */
    abstract public int stringWidth(String s);

    /**
     * Returns the font's descent in pixels.
     */
    abstract public int getDescent();

    /**
     * Returns the font's height in pixels.
     */
    abstract public int getHeight();

    /**
     * Returns the y-offset of the font's baseline from the top of the drawing box.
     */
    abstract public int getAscent();

    /**
     * Checks if it is italic.
     *
     * @return this font's italic property.
     */
    public boolean isItalic() {
        return italic;
    }

    /**
     * @return font's bold property
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * Returns the size of the font in pixels.
     */
    public int getSize() {
        return size;
    }

    /**
     * @return the font's name.
     */
    public String getName() {
        return name;
    }

}
