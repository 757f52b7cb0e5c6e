/*
 * Opens the update-available dialog and keeps dispatching SWT events until it is closed.
 * showUpdateMessage runs it through Display.syncExec, so the calling thread waits until the user
 * answers.
 */
package com.amazon.epub.reader.plat;

import com.amazon.epub.reader.swt.util.ShellDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UpdateDialogRunner implements Runnable {

    /**
     * message indicating that an update is avaialble
     */
    final String message;

    /**
     * version number of the update
     */
    final double version;

    /**
     * Previewer
     */
    final PlatformApplication previewer;

    public UpdateDialogRunner(final PlatformApplication previewer, final String message, final double version) {
        this.previewer = previewer;
        this.message = message;
        this.version = version;
    }

    /**
     * overriding the run method of Runnable interface.
     *
     * @see java.lang.Runnable#run();
     */
    @Override
    public void run() {
        // A new top-level shell on the previewer's shared display serves as the dialog's parent.
        final Shell shell = new Shell(previewer.iDisplay);
        final ShellDialog shellDialog = new UpdateDialog(this);
        final int options = SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER;
        shellDialog.openWithStyle(shell, options);
        final Display display = shellDialog.getShell().getDisplay();
        // Loops until a listener closes the dialog and its shell is disposed; sleeping when no
        // event is pending avoids a busy loop.
        while (shellDialog.getShell() != null && !shellDialog.getShell().isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
