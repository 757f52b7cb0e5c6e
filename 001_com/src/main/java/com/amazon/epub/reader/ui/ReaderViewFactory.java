/*
 * Builds the reader view for a shell and window; callers see only the ReaderView interface.
 */
package com.amazon.epub.reader.ui;

import com.amazon.epub.reader.view.PreviewerWindow;

import org.eclipse.swt.widgets.Shell;

public class ReaderViewFactory {

    public static ReaderView create(Shell shell, PreviewerWindow frmMain) {
	    return new ReaderViewImpl(shell, frmMain);
    }
}
