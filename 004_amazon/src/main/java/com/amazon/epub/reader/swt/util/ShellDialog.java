package com.amazon.epub.reader.swt.util;

import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.support.SwtUtils;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for dialogs that own one SWT shell; subclasses fill it in buildContent, and shell stays
 * null until an open method runs and again after close.
 */
public abstract class ShellDialog {
    protected Shell shell;
    private Locale locale;

    protected abstract void buildContent(Shell s);

    /**
     * Open the dialog on the center of the parent dialog.
     * 
     * @param parent
     * @param modal
     *            Whether the dialog is application modal
     */
    public void open(Shell parent, boolean modal) {
        openPositioned(parent, modal, true);
    }

    /**
     * Open the dialog on the center of the parent dialog. The dialog style is specified by the 'style' parameter.
     *
     * @param parent
     * @param style
     *            The SWT shell style
     */
    public void openWithStyle(Shell parent, int style) {
        openStyled(parent, style, true);
    }

    /**
     * Open the dialog with the position adjusted to still within the screen
     *
     * @param parent
     * @param modal
     *            Whether the dialog is application modal
     * @param centered
     *            Whether to try to put the dialog on the center of the parent dialogue as possible.
     */
    public void openPositioned(Shell parent, boolean modal, boolean centered) {
        int modality = modal ? SWT.APPLICATION_MODAL : 0;
        // Every open call builds a new shell and overwrites the field, so a second open without
        // close leaves the first shell undisposed and unreachable from here.
        shell = new Shell(parent, SWT.BORDER | SWT.CLOSE | SWT.TITLE | modality);
        shell.setImages(SwtUtils.loadIcons(shell.getDisplay()));
        // Content is built before pack so the packed size includes it; positioning needs that
        // size, so pack must come before positionNear.
        buildContent(shell);
        // The locale is taken after buildContent, so content built there sees the previous value
        // of getLocale, which is null on the first open.
        locale = SWTReader.getCurrentLocale();
        shell.pack();
        positionNear(shell, parent, centered);
        shell.open();
    }

    /**
     * Open the dialog with the position adjusted to still within the screen
     *
     * @param parent
     * @param style
     *            The SWT shell style
     * @param centered
     *            Whether to try to put the dialog on the center of the parent dialogue as possible.
     */
    public void openStyled(Shell parent, int style, boolean centered) {
        shell = new Shell(parent, style);
        shell.setImages(SwtUtils.loadIcons(shell.getDisplay()));
        buildContent(shell);
        locale = SWTReader.getCurrentLocale();
        shell.pack();
        positionNear(shell, parent, centered);
        shell.open();
    }

    public void close() {
        if (shell != null) {
            // Dispose runs on the default display's UI thread, so close may be called from a
            // worker thread; syncExec blocks until the dispose is done.
            Display.getDefault().syncExec(new Runnable() {

                @Override
                public void run() {
                    // Checked again inside the runnable because the field may have been cleared
                    // between queuing and running.
                    if (shell != null) {
                        shell.dispose();
                    }
                }

            });
        }
        // Cleared unconditionally, so repeated close calls are no-ops.
        shell = null;
    }

    public static void positionNear(Shell pShell, Shell parent, boolean centered) {
        if (centered) {
            centerOn(pShell, parent);
        } else {
            placeSideOf(pShell, parent);
        }
    }

    private static void centerOn(Shell pShell, Shell parent) {
        Rectangle parentBounds = parent.getBounds();
        Point shellSize = pShell.getSize();
        // Horizontally centered, but only a quarter of the spare height above, so the dialog sits
        // in the upper part of the parent; a shell larger than the parent gives negative offsets.
        Point shellLocation = new Point(
                parentBounds.x + (parentBounds.width - shellSize.x) / 2,
                parentBounds.y + (parentBounds.height - shellSize.y) / 4);
        // Clamping uses the client area with its origin, so it holds on any monitor.
        Rectangle displaySize = parent.getMonitor().getClientArea();
        if (shellLocation.x < displaySize.x) {
            // The parent is mostly out of the screen.
            shellLocation.x = displaySize.x;
        } else if (shellLocation.x + shellSize.x > displaySize.x + displaySize.width) {
            // The parent is mostly to the right edge
            shellLocation.x = displaySize.x + displaySize.width - shellSize.x;
        }
        if (shellLocation.y < displaySize.y) {
            //The parent is too high
            shellLocation.y = displaySize.y;
        } else if (shellLocation.y + shellSize.y > displaySize.y + displaySize.height) {
            //The parent is too low
            shellLocation.y = displaySize.y + displaySize.height - shellSize.y;
        }
        pShell.setLocation(shellLocation);
    }

    public Shell getShell() {
        return shell;
    }

    private static void placeSideOf(Shell pShell, Shell parent) {
        int maxWidth = parent.getMonitor().getClientArea().width;
        Rectangle parentBounds = parent.getBounds();
        Rectangle shellBounds = pShell.getBounds();
        // Fits on the left when the parent's x is at least the dialog width, e.g. parent at x=300
        // and dialog 250 wide gives x=50; y is left where the shell already is.
        if (shellBounds.width <= parentBounds.x) {
            //If the dialog fits on the left hand side of the parent
            pShell.setLocation(parentBounds.x - shellBounds.width, shellBounds.y);
            return;
        }
        // Room on the right is the client width minus the parent's right edge, e.g. 1920 - (300 +
        // 1200) = 420.
        if (shellBounds.width <= maxWidth - (parentBounds.x + parentBounds.width)) {
            //If the dialog fits on the right hand side of the parent
            pShell.setLocation(parentBounds.x + parentBounds.width, shellBounds.y);
            return;
        }
        //Otherwise just center it.
        centerOn(pShell, parent);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
