package com.amazon.epub.reader.transcode;

import com.amazon.epub.reader.swt.ReaderViewComposite;

/**
 * ProgressListener implementation which forwards progress updates to the host object.
 *
 */
public class ProgressForwarder implements ProgressListener
{
	private ReaderViewComposite host;
	
	public ProgressForwarder(ReaderViewComposite host)
	{
		this.host = host;
	}
	
	@Override
	public void onProgress(String status, int mediaId)
	{
		// The host must already hold a status view, since the result is used without a check.
		host.getTranscodeStatusView().updateStatus(status, mediaId);
	}
}
