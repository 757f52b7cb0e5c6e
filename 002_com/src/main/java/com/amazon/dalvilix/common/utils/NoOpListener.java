/*
 * Search listener that ignores every callback: page and word events do nothing, and onRange
 * answers false each time it is asked.
 */
package com.amazon.dalvilix.common.utils;

import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.layout.SearchListener;
import com.dalvilix.layout.SearchResult;

public class NoOpListener implements SearchListener {

    @Override
    public void onPage(Canvas2 g, int startY, boolean peekToLeft) {
    }

    @Override
    public boolean onRange(int offset, int size, int type) {
        return false;
    }

    @Override
    public void onWord(SearchResult context) {
    }
}
