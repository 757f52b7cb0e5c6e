package com.amazon.epub.reader.swt;

/**
 * Lets components accept font family and size changes.
 */
public interface FontChangeListener {

    /**
     * To set the font size for the component
     * @param fontSize
     */
    public void setFontSize(int fontSize);

    /**
     * To set the font family for the component
     * @param family
     */
    public void setFontFamily(String family);
}
