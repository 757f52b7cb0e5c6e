/*
 * Font metrics, text measurement and derivation of fonts with another style or size, used by
 * CaretNavigator and Canvas2.setFont.
 */
package com.dalvilix.amazon.system.drawing;

public interface Font2 {

    
    public int getSpaceWidth();
    
    public int measureChars(char[] data, int offset, int length) throws IllegalArgumentException;

    public int getHeight();

    public int getSize();

    public int getAscent();

    public int getDescent();

    public boolean isBold();

    public boolean isItalic();

    public boolean isUnderlined();

    /**
     * CaretNavigator scans these as ascending and falls back to getSize when the array is empty.
     */
    public int[] getAvailableSizes();

    public Font2 deriveStyle(boolean bold, boolean italic, boolean underlined);

    public Font2 deriveSize(int size);

    public int stringWidth(String line);

    public int charWidth(char c);

}
