package com.dalvilix.amazon.system.drawing;

/**
 * Creates fonts by family, size and style flags.
 */
public interface FontFactory {
    
    public String getFamily();
    
    /**
     * @param name     font family name
     * @param pSize    font size
     * @param bold     is this font bold ?
     * @param italic   is this font italic ?
     * @param underlined  is this font underlined ? 
     */
    public Font2 createFont(final String name, final int pSize, final boolean bold, final boolean italic, final boolean underlined);
    
    public String getStyleName();
    
    public int getSize();

}
