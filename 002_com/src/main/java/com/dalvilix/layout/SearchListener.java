/*
 * Callbacks for search ranges, drawing a page on a canvas, and each search result.
 */
package com.dalvilix.layout;

import com.dalvilix.amazon.system.drawing.Canvas2;

public interface SearchListener {

    public boolean onRange(int offset, int size, int type);

    public void onPage(Canvas2 g, int startY, boolean peekToLeft);

    public void onWord(SearchResult context);

}
