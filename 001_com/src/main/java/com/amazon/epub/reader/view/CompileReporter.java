/*
 * Turns a compile result into dialog state: it disables cancel, enables OK and shows a padded
 * status line with an optional message and icon severity. Message text from the run goes to the
 * dialog's details.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.compile.CompileDialog;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;

public class CompileReporter implements CompileListener {

	private final Logger log = Logger
			.getLogger(CompileReporter.class.getName());

	private CompileDialog host;

	public void onResult(int result) {
		String status;
		String msg = "";
		// -1 means no icon and stays for result 0.
		int severity = -1;

		host.setCancelEnabled(false);
		host.setOkEnabled(true);

		// 0 means plain success, 1 means success with a warning icon and message, and any other
		// value means failure.
		if (result == 0) {
			// %-75s left-aligns the status and pads it to at least 75 characters.
			status = String.format("%-75s",
					"Kindle Previewer has successfully compiled the book");

		} else if (result == 1) {
			status = String.format("%-75s",
					"Kindle Previewer has successfully compiled the book");
			severity = SWT.ICON_WARNING;
			msg = "But there are warnings !";
		} else {
			status = String.format("%-75s",
					"Kindle Previewer has failed to compile the book");
			severity = SWT.ICON_ERROR;
		}
		host.showStatus(status, msg, severity);
	}

	@Override
	public void onMessage(String message) {
		host.setDetails(message);
	}

	public CompileReporter(CompileDialog host) {
		this.host = host;
	}

}
