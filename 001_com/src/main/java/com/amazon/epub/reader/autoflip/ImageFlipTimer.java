/*
 * Image auto-flip timer: forward asks the reader's controller for the next image, backward for the
 * previous, passing showScreens false.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.view.PreviewPane;

public class ImageFlipTimer extends FlipTimer {

	public ImageFlipTimer(PreviewPane reader) {
		super(reader);
	}

	protected boolean flipPage() {
		return reader.getController().nextImage(false);
	}

	protected boolean flipImage() {
		return reader.getController().previousImage(false);
	}
}
