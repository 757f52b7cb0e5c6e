/*
 * Page auto-flip timer: forward turns to the next page and backward to the previous one, returning
 * false at either end so the timer stops.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.view.PreviewPane;

public class PageFlipTimer extends FlipTimer {

	public PageFlipTimer(PreviewPane reader) {
		super(reader);
	}

	protected boolean flipPage() {
		if (reader.getCurrentBook().canGoNext()) {
			reader.handleAction(7);
			return true;
		}
		return false;
	}

	protected boolean flipImage() {
		if (reader.getCurrentBook().canGoPrevious()) {
			reader.handleAction(8);
			return true;
		}
		return false;
	}


}
