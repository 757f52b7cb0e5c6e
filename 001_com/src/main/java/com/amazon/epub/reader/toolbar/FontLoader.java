/*
 * Turns a size index, or a fractional scaled size, into a pixel size taken from the factory's
 * table of available sizes, then asks the factory to create the font. Both getFont overloads and
 * getScaledFont go through getFontSize, so an index outside that table throws.
 */
package com.amazon.epub.reader.toolbar;

import com.amazon.epub.reader.font.FontFactory;
import com.amazon.epub.reader.font.ReaderFont;

/**
 * This class loads fonts by size index from a FontFactory.
 */
public class FontLoader {

    public static ReaderFont getFont(FontFactory fontFactory, String name, int sizeIndex)
    {
        return getFont(fontFactory,name,sizeIndex, false, false);
    }
    
    
    public static ReaderFont getFont(FontFactory fontFactory, String name, int sizeIndex, boolean bold, boolean italic)
    {
        return (ReaderFont)fontFactory.createFont(name, getFontSize(fontFactory, sizeIndex), bold, italic, false);
    }

    private static int getFontSize(FontFactory fontFactory, int sizeIndex)
    {
        int[] sizes =  fontFactory.getAvailableSizes();
        // Indexes are 1-based. With sizes {8, 10, 12}, index 2 gives 10, while 0 or 4 throw. An
        // empty table throws for every index.
        if (sizeIndex  >= 1 && sizeIndex  <= sizes.length)
        {
                return sizes[sizeIndex  - 1];            
        }
        throw new IllegalArgumentException(" size should be between 1 and " + sizes.length);
    }

    public static ReaderFont getScaledFont(FontFactory fontFactory, String name, double size, boolean bold, boolean italic)
    {
        int lowerIndex = (int)Math.floor(size);
        // A size below 1 floors to 0 and is moved to the first table entry. Below 0 the index
        // stays negative and getFontSize throws.
        if (lowerIndex == 0) {
            lowerIndex = 1;
        }
        int actualSize = getFontSize(fontFactory, lowerIndex);
        // Pixels per index step. With sizes {8, 10, 12}, size 2.5 gives 10/2 = 5 and a final size
        // of floor(12.5) = 12.
        double scalar = ((double) actualSize) / ((double)lowerIndex);
        actualSize = (int)Math.floor(scalar * size);
        return (ReaderFont)fontFactory.createFont(name, actualSize, bold, italic, false);
    }

}
