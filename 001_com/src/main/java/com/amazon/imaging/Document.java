/*
 * Supplies default and monospaced font names and builds the Sequence fonts that Canvas2.setFont
 * takes.
 */
package com.amazon.imaging;

public interface Document {
    String getMonospacedFamilyName();
    Sequence createFont(String name, int size, boolean bold, boolean italic, boolean antialiased);
    String getDefaultFontName();
    int getDefaultFontSize();
}
