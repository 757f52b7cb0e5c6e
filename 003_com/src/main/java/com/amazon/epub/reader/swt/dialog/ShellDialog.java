package com.amazon.epub.reader.swt.dialog;

import com.amazon.epub.reader.swt.SWTReader;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * All swt wrapper dialogs extends from ShellDialog.
 */
public abstract class ShellDialog {

    /**
     * Actual swt shell of the dialog.
     */
    protected Shell shell;

    /**
     * Subclasses need to implement this to initialize the content.
     * @param dialogShell
     *            SWT's org.eclipse.swt.widgets.Shell.
     */
    protected abstract void initContent(Shell dialogShell);

    /**
     * Opens the dialog centered on its parent.
     * 
     * @param parent
     *            the parent of this dialog
     * @param isModal
     *            true/false - whether the dialog should be modal.
     */
    public void open(final Shell parent, final boolean isModal) {
        openWithOptions(parent, isModal, true);
    }

    /**
     * New dialog with specified style bits.
     * 
     * @param parent
     *            the parent of this dialog
     * @param style
     *            swt's style from {@link SWT}
     */
    public void openWithStyle(final Shell parent, final int style) {
        openWithStyleAndPlacement(parent, style, true);
    }

    /**
     * Opens the dialog with an option to make the dialog modal.
     * @param parent
     *            the parent of this dialog
     * @param isModal
     *            true/false - whether the dialog should be modal.
     * @param absoluteCenter
     *            if true, dialog is centered, if false, dialog tries to position
     *            itself horizontally next to its parent
     */
    public void openWithOptions(final Shell parent, final boolean isModal,
            final boolean absoluteCenter) {
        // A non-modal dialog gets no modality bit, only the title, border and close styles that
        // follow.
        int modalBits = isModal ? SWT.APPLICATION_MODAL : SWT.NONE;

        shell = new Shell(parent, modalBits | SWT.TITLE | SWT.BORDER
                | SWT.CLOSE);
        // Icons are set before the content is built; positioning must wait for pack() so that the
        // shell size is known.
        shell.setImages(DialogUtils.loadIcons(shell.getDisplay()));
        initContent(shell);
        locale = SWTReader.getCurrentLocale();
        // pack() has to run before positionShell, because the placement math reads the packed size
        // and bounds of the dialog.
        shell.pack();
        positionShell(shell, parent, absoluteCenter);
        shell.open();
    }

    /**
     * Tries to open the same dialog again.
     * 
     * @param parent
     *            the parent of this dialog
     * @param absoluteCenter
     *            if true, dialog is centered, if false, dialog tries to position
     *            itself horizontally next to its parent
     * @return true if successful, false if the shell is missing or disposed
     */
    public boolean reopen(final Shell parent, final boolean absoluteCenter) {
        boolean success = false;

        // Only a shell that still exists and is not disposed can be shown again; after close() the
        // field is null and this returns false.
        if ((null != shell) && !shell.isDisposed()) {
            shell.pack();
            positionShell(shell, parent, absoluteCenter);
            shell.open();
            success = true;
        }

        return success;
    }

    /**
     * New dialog with specified style bits and class-specific parameters.
     * 
     * @param parent
     *            the parent of this dialog
     * @param style
     *            swt's style from {@link SWT}
     * @param absoluteCenter
     *            if true, dialog is centered, if false, dialog tries to position
     *            itself horizontally next to its parent
     */
    public void openWithStyleAndPlacement(final Shell parent, final int style,
            final boolean absoluteCenter) {
        // Unlike openWithOptions, the caller's style bits are used exactly as given, with nothing
        // added.
        shell = new Shell(parent, style);
        shell.setImages(DialogUtils.loadIcons(shell.getDisplay()));
        initContent(shell);
        locale = SWTReader.getCurrentLocale();
        shell.pack();
        positionShell(shell, parent, absoluteCenter);
        shell.open();
    }

    /**
     * Removes the dialog from the screen.
     */
    public void close() {
        if (null != shell) {
            // syncExec runs the disposal on the UI thread and waits for it, so close() can be
            // called from a worker thread.
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    // Checked again inside the runnable because the field may be cleared before
                    // the UI thread gets to it.
                    if (null != shell) {
                        shell.dispose();
                    }
                }
            });
        }
        // Cleared on every call, even when the shell was already null, which makes a second
        // close() do nothing.
        shell = null;
    }

    /**
     * Positions the passed in dialog based on the requested behavior relative to
     * parent.
     * @param dialog
     *            the dialog requesting to be positioned
     * @param parent
     *            the dialog's parent
     * @param absoluteCenter
     *            if true, dialog is centered, if false, dialog tries to position
     *            itself horizontally next to its parent
     */
    public static void positionShell(final Shell dialog, final Shell parent,
            final boolean absoluteCenter) {
        if (absoluteCenter) {
            centerOnParent(dialog, parent);
        } else {
            placeBesideParent(dialog, parent);
        }
    }

    /**
     * Positions the passed in dialog centered with respect to parent.
     * Restricts dialog location to the current monitor of parent.
     * @param dialog
     *            the dialog requesting to be positioned
     * @param parent
     *            the dialog's parent
     */
    private static void centerOnParent(final Shell dialog, final Shell parent) {
        Rectangle parentBounds = parent.getBounds();
        Point dialogSize = dialog.getSize();

        // centered horizontally, offset vertically by 1/4 of the height difference
        Point dialogPosition = new Point(
                parentBounds.x + ((parentBounds.width - dialogSize.x) / 2),
                parentBounds.y + ((parentBounds.height - dialogSize.y) / 4));

        // force the dialog to stay on the screen
        Rectangle clientArea = parent.getMonitor().getClientArea();
        // The clamp uses the monitor's client area including its origin, so it also holds on a
        // monitor that does not start at 0,0.
        if (dialogPosition.x < clientArea.x) {
            dialogPosition.x = clientArea.x;
        } else if ((dialogPosition.x + dialogSize.x) > (clientArea.x + clientArea.width)) {
            // A dialog wider than the client area ends up left of the client area here; the left
            // clamp is not applied again.
            dialogPosition.x = clientArea.x + clientArea.width - dialogSize.x;
        }

        if (dialogPosition.y < clientArea.y) {
            dialogPosition.y = clientArea.y;
        } else if ((dialogPosition.y + dialogSize.y) > (clientArea.y + clientArea.height)) {
            dialogPosition.y = clientArea.y + clientArea.height - dialogSize.y;
        }

        dialog.setLocation(dialogPosition);
    }

    /**
     * @return swt's org.eclipse.swt.widgets.Shell.
     */
    public Shell getShell() {
        return shell;
    }

    /**
     * Positions the passed in dialog beside parent if the space is available.
     * If not, default to center on parent.
     * @param dialog
     *            the dialog requesting to be positioned
     * @param parent
     *            the dialog's parent
     */
    private static void placeBesideParent(final Shell dialog, final Shell parent) {
        int screenWidth = parent.getMonitor().getClientArea().width;

        Rectangle parentBounds = parent.getBounds();
        Rectangle dialogBounds = dialog.getBounds();

        // The left side is tried first: it fits when the dialog width is no more than the free
        // space left of the parent, e.g. width 300 with parent x 400.
        if (dialogBounds.width <= parentBounds.x) {
            // place the dialog to the left of the parent
            dialog.setLocation(parentBounds.x - dialogBounds.width, dialogBounds.y);
        } else if (dialogBounds.width <= (screenWidth - (parentBounds.x + parentBounds.width))) {
            // place the dialog to the right of the parent
            dialog.setLocation(parentBounds.x + parentBounds.width, dialogBounds.y);
        } else {
            // When neither side has room, the dialog falls back to the clamped centering.
            centerOnParent(dialog, parent);
        }

    }

    /**
     * Memorized the locale it was opened on.
     */
    private Locale locale;

    /**
     * @return Returns the locale.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @param loc
     *            The locale to set.
     */
    public void setLocale(Locale loc) {
        this.locale = loc;
    }

}
