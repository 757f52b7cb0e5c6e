package com.dalvilix.amazon.system.drawing;

import com.dalvilix.common.util.logging.Log;

/**
 * Steps between the sorted size stops a font offers.
 */
public class CaretNavigator {

    
    private CaretNavigator() {
        //this is a all static class
    }
    
    /**
     * Returns the stop one step forward or back from the caret, clamped to the first and last
     * stop.
     */
    public static int nextStop(final Font2 pFont, final int pCurrentCaret, final boolean pForward) {
        final int chars[] = pFont.getAvailableSizes();
        Log.logIf(8, chars.length == 0, "but why ??");
        // Without stops the font size is returned instead of a stop.
        if (chars.length == 0) { 
            return pFont.getSize(); 
        } 
        final int nextCaret = indexAtOrAfter(chars, pCurrentCaret);
        int newCaret = pForward ? nextCaret + 1 : nextCaret - 1;
        if (newCaret < 0) {newCaret = 0;}
        if (newCaret >= chars.length) {newCaret = chars.length -1;}
        return chars[newCaret];
    }
    
    /**
     * @param pMoveModifier number of stops to move, offset by 3 (3 keeps the stop at or after the caret)
     * @param pFont font to use for caret moving
     * @param pCurrentCaret current caret point
     * @return font derived with the size found at the new stop
     */
    public static Font2 moveCaret(final int pMoveModifier, final Font2 pFont, final int pCurrentCaret) {
        final int chars[] = pFont.getAvailableSizes();
        Log.logIf(8, chars.length == 0, "but why ??");
        if (chars.length == 0) { return pFont; } 
        final int nextCaretIndex = indexAtOrAfter(chars, pCurrentCaret);
        // Modifier 3 keeps the stop at or after the caret; 5 moves two stops up, 1 two down.
        int newCaretIndex = nextCaretIndex +(pMoveModifier - 3);
        if (newCaretIndex < 0) {newCaretIndex = 0;}
        if (newCaretIndex >= chars.length) {newCaretIndex = chars.length -1;}
        final int newSize = chars[newCaretIndex];
        return pFont.deriveSize(newSize);
    }
    
    
    
    /**
     * Linear scan assuming ascending stops; returns pStops.length when every stop is below the
     * caret.
     */
    static int indexAtOrAfter(final int[] pStops, final int pCurrentCaret) {
        int i = 0;
        while (i < pStops.length &&  pStops[i] < pCurrentCaret ) { i++; }
        return i;
        
    }

}
