/*
 * Implements SearchListener with no behaviour: page changes and events are ignored, and accepts
 * declines every state change.
 */
package com.amazon.dalvilix.common.utils;

import com.dalvilix.layout.SearchListener;
import com.dalvilix.layout.SearchResult;
import com.dalvilix.amazon.system.drawing.Canvas2;

public class NullRenderListener implements SearchListener {

	public void onPageChanged(Canvas2 renderCanvas, int readerType, boolean animate) {
	}

	public boolean accepts(int readerType, int currentState, int newState) {
		return false;
	}

	public void onEvent(SearchResult event) {
	}
}
