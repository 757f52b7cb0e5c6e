/*
 * Relays each progress callback, a status and a media id, to the previewer's transcode results
 * view by calling its updateStatus.
 */
package com.amazon.epub.reader.transcode;

import com.amazon.epub.reader.swt.PreviewerComposite;

public class ProgressForwarder implements ProgressListener {

    private PreviewerComposite reader;

    public ProgressForwarder(PreviewerComposite reader) {
        this.reader = reader;
    }

    @Override
    public void onProgress(String status, int mediaId) {
        this.reader.getTranscodeResults().updateStatus(status, mediaId);
    }

}
