package com.amazon.epub.reader.transcode;

/**
 * Listens for changes in transcode status.
 *
 */
public interface ProgressListener {

	/**
	 * Called when the status of a specific transcoding operation changes.
	 * @param status The new status of the operation
	 * @param mediaId The ID of the media file under transcode
	 */
	public void onProgress(String status, int mediaId);
}
