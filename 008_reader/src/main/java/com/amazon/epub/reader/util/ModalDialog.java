/*
 * Base for dialogs whose content comes from a subclass: open creates a titled, closable shell with
 * the app icons, calls buildContent to fill it, then packs it and centres it on the parent before
 * showing it. The shell is application-modal only on request.
 */
package com.amazon.epub.reader.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public abstract class ModalDialog {
    protected Shell shell;

    protected abstract void buildContent(Shell shell);

    public void open(Shell parentShell, boolean modal) {
        int modality = modal ? SWT.APPLICATION_MODAL : SWT.NONE;
        shell = new Shell(parentShell, modality | SWT.CLOSE | SWT.TITLE
                | SWT.BORDER);
        shell.setImages(UiUtils.loadIcons(shell.getDisplay()));

        buildContent(shell);

        shell.pack();
        UiUtils.centerOn(shell, parentShell);
        shell.open();
    }

    /**
     * Can be called repeatedly; getShell returns null afterwards.
     */
    public void close() {
        if (shell != null) {
            shell.dispose();
        }
        shell = null;
    }

    public Shell getShell() {
        return shell;
    }
}
