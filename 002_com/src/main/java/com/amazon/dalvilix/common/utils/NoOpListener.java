package com.amazon.dalvilix.common.utils;

import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.layout.SearchListener;
import com.dalvilix.layout.SearchResult;

/**
 * SearchListener that ignores all callbacks; onRange returning false is its only behaviour.
 */
public class NoOpListener implements SearchListener {

    @Override
    public void onPage(Canvas2 arg0, int arg1, boolean arg2) {
    }

    @Override
    public boolean onRange(int arg0, int arg1, int arg2) {
        return false;
    }

    @Override
    public void onWord(SearchResult arg0) {
    }
}
