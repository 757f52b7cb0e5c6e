/*
 * Opens the update-options dialog as a modal child of the caller's window and dispatches events
 * until it closes. openUpdateOptionDialog runs it through Display.syncExec, so the caller resumes
 * only after the dialog is dismissed.
 */
package com.amazon.epub.reader.plat;

import com.amazon.epub.reader.swt.util.ShellDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

class UpdateOptionsRunner implements Runnable {

    /**
     * Previewer
     */
    final PlatformApplication previewer;

    /**
     * Parent shetll from which this shell got open
     */
    final Shell parentShell;

    UpdateOptionsRunner(final PlatformApplication previewer, final Shell parentShell) {
        this.previewer = previewer;
        this.parentShell = parentShell;
    }

    /**
     * overriding the run method of Runnable interface.
     *
     * @see java.lang.Runnable#run();
     */
    @Override
    public void run() {
        // Parenting on parentShell ties the new dialog to the window the options were opened from.
        final Shell shell = new Shell(parentShell);
        final ShellDialog shellDialog = new UpdateOptionsDialog(this);
        final int options = SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER;
        shellDialog.openWithStyle(shell, options);
        final Display display = shellDialog.getShell().getDisplay();
        // Ends once OkListener, or any other close, disposes the dialog's shell.
        while (shellDialog.getShell() != null && !shellDialog.getShell().isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

}
