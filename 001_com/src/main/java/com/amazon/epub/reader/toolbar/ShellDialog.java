package com.amazon.epub.reader.toolbar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * An abstract base class for dialogs built as Shells, with helpers to position them relative to a parent shell.
 */
public abstract class ShellDialog {

    protected Shell shell;

    /**
     * This method is responsible for building the actual content of the SWT hierarchy
     */
    protected abstract void buildContent(Shell shell);

    public void show(Shell parent, boolean modal)
    {
        showPositioned(parent, modal, true);
    }

    /**
     * The order matters: content is built before pack() so the size fits it, and the shell is
     * positioned after pack() because positioning reads the packed size.
     */
    public void showPositioned(Shell parent, boolean modal, boolean centered) {
        // APPLICATION_MODAL blocks input to the other shells of the application while this one is
        // open.
        int createSwtRes = modal ?  SWT.APPLICATION_MODAL : SWT.NONE;
        shell = new Shell(parent, SWT.DIALOG_TRIM | createSwtRes);
        shell.setImages(UiUtils.loadIcons(shell.getDisplay()));
        buildContent(shell);
        shell.pack();
        positionRelative(shell, parent, centered);
        shell.open();
    }

    /**
     * Safe to call more than once; the shell field is null afterwards, so getShell() returns null
     * until the next show.
     */
    public void close()
    {
       if (shell != null)
       {
           shell.dispose(); 
       }
        shell = null;
    }

    /**
     * Position the <code>shell</code> relative to its <code>parent</code>.
     * 
     * @param centered - if true the shell is put in the relative center of the parent, 
     * otherwise it is put to the left or right of the parent. 
     * If it shall not fit to either side the method fallbacks to centered regardless of the <code>centered</code> flag.
     */
    public static void positionRelative(Shell shell, Shell parent, boolean centered)
    {
        if (centered)
        {
            centerOver(shell, parent);
        }
        else
        {
            placeBesideOwner(shell, parent);
        }
    }
    /**
     * Centers the dialog horizontally but puts it a quarter of the way down, not in the middle.
     * Example: an 800x600 owner at (0,0) and a 200x100 dialog give (300,125).
     */
    private static void centerOver(Shell dialog, final Shell owner) {
        final Rectangle rect = owner.getBounds();
        final Point size = dialog.getSize();
        Point location = new Point(rect.x + (rect.width - size.x) / 2, rect.y + (rect.height - size.y) / 4);

        // make sure dialog is visible on current monitor
        Rectangle screenSize = owner.getMonitor().getClientArea();

        if (location.x < screenSize.x) {
            location.x = screenSize.x;
        } else if ((location.x + size.x) > screenSize.x + screenSize.width) {
            location.x = screenSize.x + screenSize.width - size.x;
        }
        if (location.y < screenSize.y) {
            location.y = screenSize.y;
        } else if ((location.y + size.y) > screenSize.y + screenSize.height) {
            location.y = screenSize.y + screenSize.height - size.y;
        }
        dialog.setLocation(location);

    }

    public Shell getShell() {
        return shell;
    }

    /**
     * Tries the left side of the owner first, then the right, keeping the dialog's current y. If
     * neither side has room, it centers the dialog.
     */
    private static void placeBesideOwner(Shell dialog, final Shell owner) {
        int screenWidth = owner.getMonitor().getClientArea().width;
        Rectangle ownerBounds = owner.getBounds();
        Rectangle dialogBounds = dialog.getBounds();
        // ownerBounds.x is the free space to the left, assuming the monitor starts at x = 0.
        if (dialogBounds.width <= ownerBounds.x) {
            dialog.setLocation(ownerBounds.x - dialogBounds.width, dialogBounds.y);
        } else if (dialogBounds.width <= screenWidth - (ownerBounds.x + ownerBounds.width)) {
            dialog.setLocation(ownerBounds.x + ownerBounds.width, dialogBounds.y);
        } else {
            centerOver(dialog, owner);
        }
    }
}
