/*
 * Forwards each status update unchanged to the preview pane's transcode status dialog.
 */
package com.amazon.epub.reader.video;

import com.amazon.epub.reader.view.PreviewPane;

public class StatusReporter implements StatusListener {

	private PreviewPane previewPane;

	public StatusReporter(PreviewPane previewPane) {
		this.previewPane = previewPane;
	}

	@Override
	public void notifyStatus(String bookName, int percentage) {
		previewPane.getTranscodeStatusDialog().notifyStatus(bookName, percentage);
	}
}
