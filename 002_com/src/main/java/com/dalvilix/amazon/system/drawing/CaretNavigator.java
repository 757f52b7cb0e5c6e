package com.dalvilix.amazon.system.drawing;

import com.dalvilix.common.util.logging.Log;

/**
 * Steps between the sorted sizes a font offers.
 */
public class CaretNavigator {

    
    private CaretNavigator() {
        //this is a all static class
    }
    
    /**
     * Returns the size one step forward or back from the current size, clamped to the first and
     * last size.
     */
    public static int nextSize(final Font2 pFont, final int pCurrentSize, final boolean pForward) {
        final int sizes[] = pFont.getAvailableSizes();
        Log.logIf(8, sizes.length == 0, "but why ??");
        // Without sizes the font size is returned.
        if (sizes.length == 0) { 
            return pFont.getSize(); 
        } 
        final int index = indexAtOrAfter(sizes, pCurrentSize);
        int newIndex = pForward ? index + 1 : index - 1;
        if (newIndex < 0) {newIndex = 0;}
        if (newIndex >= sizes.length) {newIndex = sizes.length -1;}
        return sizes[newIndex];
    }
    
    /**
     * @param pMoveModifier number of sizes to move, offset by 3 (3 keeps the size at or after the current size)
     * @param pFont font to derive
     * @param pCurrentSize current font size
     * @return font derived with the size found at the new index
     */
    public static Font2 deriveSteppedSize(final int pMoveModifier, final Font2 pFont, final int pCurrentSize) {
        final int sizes[] = pFont.getAvailableSizes();
        Log.logIf(8, sizes.length == 0, "but why ??");
        if (sizes.length == 0) { return pFont; } 
        final int index = indexAtOrAfter(sizes, pCurrentSize);
        // Modifier 3 keeps the size at or after the current one; 5 moves two sizes up, 1 two down.
        int newIndex = index +(pMoveModifier - 3);
        if (newIndex < 0) {newIndex = 0;}
        if (newIndex >= sizes.length) {newIndex = sizes.length -1;}
        final int newSize = sizes[newIndex];
        return pFont.deriveSize(newSize);
    }
    
    
    
    /**
     * Linear scan assuming ascending sizes; returns pSizes.length when every size is below
     * pCurrentSize.
     */
    static int indexAtOrAfter(final int[] pSizes, final int pCurrentSize) {
        int i = 0;
        while (i < pSizes.length &&  pSizes[i] < pCurrentSize ) { i++; }
        return i;
        
    }

}
