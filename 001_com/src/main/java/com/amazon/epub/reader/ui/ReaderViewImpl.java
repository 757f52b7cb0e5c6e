/*
 * View that ignores its constructor arguments, returns null from getState and does nothing on
 * release.
 */
package com.amazon.epub.reader.ui;

import com.amazon.epub.reader.view.PreviewerWindow;

import org.eclipse.swt.widgets.Shell;

public class ReaderViewImpl implements ReaderView {

    ReaderViewImpl(Shell shell, PreviewerWindow frmMain){
    }

    public ReaderState getState() {
        return null;
    }

    public void release() {
    }
}
