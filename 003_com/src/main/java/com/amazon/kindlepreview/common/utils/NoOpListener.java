/*
 * Implements MediaCatalog with no effect: added entries are dropped, accept always reports false,
 * and draw paints nothing on the canvas.
 */
package com.amazon.kindlepreview.common.utils;

import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.pagination.KeyedEntry;
import com.dalvilix.pagination.MediaCatalog;

public class NoOpListener implements MediaCatalog {
    @Override
    public void addEntry(KeyedEntry image) {
    }

    @Override
    public boolean accept(int first, int second, int third) {
        return false;
    }

    @Override
    public void draw(Canvas2 gc, int value, boolean flag) {

    }
}
