package com.amazon.dalvilix.common.utils;

import com.dalvilix.reader.core.view.events.ReaderContext;
import com.dalvilix.reader.core.view.events.ReaderEvent;
import com.dalvilix.amazon.system.drawing.Canvas2;

/**
 * No-op listener: it ignores page changes and events and declines every state transition.
 */
public class NullRenderListener implements ReaderContext {

	public void onPageChanged(Canvas2 renderCanvas, int readerType, boolean animate) {
	}

	public boolean accepts(int readerType, int currentState, int newState) {
		return false;
	}

	public void onEvent(ReaderEvent event) {
	}
}
