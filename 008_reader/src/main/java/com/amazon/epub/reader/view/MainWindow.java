/*
 * Builds the main reader window, a resizable shell holding a menu, a toolbar and a ReaderPanel,
 * and runs the SWT event loop until the shell is disposed. Books open from a startup path, a drop
 * onto the shell or a dialog. Each of these goes through createBookLoader, whose callback parses
 * BookMetadata, rejects unsupported or encrypted files, then keeps a modal progress dialog open
 * while renderBook closes the old book and opens the new one. opened is false during an open and
 * true only after openBook succeeds. Errors reach the user through showError's message box.
 */
package com.amazon.epub.reader.view;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;
import net.miginfocom.swt.SwtComponentWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import com.dalvilix.layout.BookFormatException;
import com.render.engine.book.model.BookMetadata;
import com.amazon.epub.reader.panel.Panel;
import com.amazon.epub.reader.panel.PanelFactory;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.amazon.epub.reader.plat.Platform;
import com.amazon.epub.reader.util.ModalDialog;
import com.amazon.epub.reader.util.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;

public class MainWindow {

    private Shell shell;

    private Display display;

    private boolean opened;

    public boolean isOpened() {
        return opened;
    }

    /**
     * Toolbar built disabled; showBook enables it once a book is displayed.
     */
    Toolbar navigator;

    MenuBuilder contents;

    SizeMenuBuilder sizeMenu;

    ReaderPanel viewer;

    /**
     * While set, dropped files are ignored.
     */
    boolean busy;

    Panel toolbar;

    private Logger logger = Logger.getLogger(MainWindow.class.getName());

    public MainWindow(Display display) {
        this.display = display;

        shell = new Shell(SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.RESIZE);
        shell.setImages(UiUtils.loadIcons(this.display));

        SwtComponentWrapper.setMinimumSizeZero(true);
        sizeMenu = new SizeMenuBuilder(this, shell);
        toolbar = PanelFactory.create(shell, this);
        buildLayout();

        // Only closing the window has an effect: the window is handed to the platform's
        // closeReaderWindow.
        shell.addShellListener(new ShellListener() {
            public void shellDeactivated(ShellEvent e) {
            }

            public void shellDeiconified(ShellEvent e) {
            }

            public void shellIconified(ShellEvent e) {
            }

            public void shellActivated(ShellEvent e) {
            }

            public void shellClosed(ShellEvent e) {
                Platform.getInstance().closeReaderWindow(MainWindow.this);
            }
        });

        // viewer is created in buildLayout, which runs before this listener is added.
        shell.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                viewer.resizeWindow();
            }
        });

        // Handle drag and drop to default shell
        DropTarget target = new DropTarget(shell, DND.DROP_MOVE | DND.DROP_DEFAULT);
        // Only file transfers are accepted.
        target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        target.addDropListener(new DropTargetAdapter() {
            public void drop(DropTargetEvent event) {
                if (!busy) {
                    String[] files = null;

                    if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
                        files = (String[]) event.data;
                        // When several files are dropped, only the first path is opened.
                        createBookLoader().openPath(files[0]);
                    }
                }
            }
        });
    }

    /**
     * The window is laid out and opened before the startup book loads, so the progress and error
     * dialogs have a visible parent.
     */
    public void run(String startupBook) {
        shell.layout();
        shell.pack();
        shell.open();

        if (startupBook != null) {
            try {
                createBookLoader().openPath(startupBook);
            }
            catch (Exception ex) {
                showError("Could not open book " + startupBook, "Error opening book");
                logger.log(Level.WARNING, "Could not open book " + startupBook, ex);
            }
        }

        // An exception thrown while dispatching is logged and shown, and the loop keeps running
        // until the shell is disposed.
        while (!shell.isDisposed()) {
            try {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Unexpected Error", e);

                if (!shell.isDisposed()) {
                    showError("There was an unexpected error reading your book. Please try again. " +
                        "If the problem persists please contact vendor.example", "Unexpected Error");
                }
            }
        }
    }

    /**
     * Fill layout with no gaps or insets. The menu, toolbar and reader panel are built in that
     * order, and the toolbar starts disabled.
     */
    private void buildLayout() {
        MigLayout boxes = new MigLayout();
        boxes.setLayoutConstraints("fill, gap 0 0, novisualpadding, ins 0");
        shell.setLayout(boxes);

        contents = new MenuBuilder(this, shell);
        contents.buildMenu(true);

        navigator = new Toolbar(this, shell);
        navigator.buildToolbar();
        navigator.setToolbarEnabled(false);

        viewer = new ReaderPanel(shell, this, DeviceProfile.KINDLE);
        viewer.setSkin(DeviceProfile.KINDLE);
    }

    /**
     * Each call builds a new BookOpener around the shell, this window and a callback that performs
     * the actual open.
     */
    BookOpener createBookLoader() {
        // Book opening callback
        PathCallback callback = new PathCallback() {
            public void open(String path) {
                //open and display the chosen book
                NullCallbackHandler factory = new NullCallbackHandler();
                BookMetadata md = null;

                try {
                    // A BookFormatException here means the file cannot be parsed at all; the user
                    // sees a format message and the current book stays untouched.
                    md = new BookMetadata(path, factory);
                }
                catch (BookFormatException e) {
                    showError("This book is not of supported file format", "File Error");
                    logger.log(Level.INFO, "Error opening book", e);
                    return;
                }

                // Encrypted books are refused before anything else changes.
                if (md.isEncrypted()) {
                    showError("This Book is encrypted. Previewer does not support encrypted Kindle Book", "Encrypted Kindle Book");
                    return;
                }

                // Cleared before rendering, so it is true afterwards only if openBook succeeded.
                opened = false;

                ModalDialog progress = new ModalDialog() {
                    @Override
                    protected void buildContent(Shell shell) {
                        shell.setLayout(new MigLayout());
                        shell.setText("Opening eBook");
                        new Label(shell, SWT.NONE).setText("Kindle Previewer is opening the Book. Please wait...");
                    }
                };
                // The progress dialog is closed in the finally block, so it disappears even if
                // renderBook throws.
                progress.open(shell, true);
                try {
                renderBook(md, factory);
            }
                finally {
                    progress.close();
                }
            }
        };

        return new BookOpener(shell, this, callback);
    }

    /**
     * Shows the open dialog using a new loader.
     */
    void reload() {
        createBookLoader().openBookDialog();
    }

    void setTitle(String text) {
        shell.setText(text);
    }

    /**
     * Opens the go-to-location dialog, but only when a book view and its metadata both exist;
     * otherwise it does nothing.
     */
    protected void refresh() {
        // Only offered while a book is open
        BookView book = viewer.getCurrentView();
        if (book != null) {
            BookMetadata md = book.getMetadata();
            if (md != null) {
                Dialogs.showGoToLocationDialog(shell, viewer);

                return;
            }
        }
    }

    /**
     * The current book is always closed first, so a null md leaves the viewer empty. On a
     * BookFormatException the toolbar and menus are disabled through showBook(null, false) and the
     * message is mapped to user text. Other exceptions show their own message.
     */
    public void renderBook(BookMetadata md, NullCallbackHandler pdbFileFactory) {
        viewer.closeBook();

        if (md == null) {
            return;
        }

        try {
            viewer.openBook(pdbFileFactory, md);
            opened = true;
        }
        catch (BookFormatException e) {
            showBook(null, false);
            logger.log(Level.SEVERE, "Rendering library failed to open book " + md.getName(), e);

            String message = e.getMessage();
            String errorMsg = "";
            // Compared by reference, so only the exact constant strings from BookFormatException match;
            // an equal but distinct string falls to the generic message.
            if (message == BookFormatException.INVALID) {
                errorMsg = "This book is not valid";
            }
            else if (message == BookFormatException.UNSUPPORTED_VERSION) {
                errorMsg = "Book file format not supported by Kindle Previewer. Download a new version from vendor.example.";
            }
            else if (message == BookFormatException.CORRUPTED) {
                errorMsg = "This book is corrupted.";
            }
            else if (message == BookFormatException.EXPIRED) {
                errorMsg = "This book has expired.";
            }
            else if (message == BookFormatException.DEVICE_LOCKED) {
                errorMsg = "This book is locked to a device, it cannot be previewed";
            }
            else if (message == BookFormatException.MULTIPART) {
                errorMsg = "Multipart books not supported.";
            }
            else if (message == BookFormatException.NOT_ACTIVE) {
                errorMsg = "This book is not active yet.";
            }
            else if (message == BookFormatException.WRONG_FORMAT) {
                errorMsg = "Wrong file format.";
            }
            else if (message == BookFormatException.UNKNOWN_ERROR) {
                errorMsg = "An unknown error occurred.";
            }
            else if (message == BookFormatException.PASSWORD_REQUIRED) {
                errorMsg = "This book requires a password.";
            }
            else if (message == BookFormatException.NOT_ALLOWED) {
                errorMsg = "This book is not allowed to be opened on the previewer";
            }
            else {
                errorMsg = "An unexpected error occurred.";
            }
            showError(errorMsg, "Open Error");

        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error opening book " + md.getName(), e);
            showError("Error opening book. " + e.getMessage(), "Open Error");
        }
    }

    public void closeBook() {
        if (viewer != null) {
            viewer.closeBook();
        }
    }

    /**
     * The flag enables both the toolbar and the menu items for the given view.
     */
    void showBook(BookView bookView, boolean enableZoom) {
        navigator.setToolbarEnabled(enableZoom);
        contents.updateItems(bookView, enableZoom);
    }

    /**
     * The caption becomes the first line and the message follows. The box title is the shell's
     * title.
     */
    public void showError(String message, String caption) {
        showMessage(caption + "\n" + message, SWT.ICON_ERROR | SWT.OK);
    }

    private void showMessage(String message, int style) {
        MessageBox dlg = new MessageBox(shell, style);
        dlg.setText(shell.getText());
        dlg.setMessage(message);
        dlg.open();
    }

    /**
     * Menu listener that passes its fixed pageSize value to the viewer's handleAction.
     */
    class PageSizeListener extends SelectionAdapter {
        final int pageSize;

        public PageSizeListener(int pageSize) {
            this.pageSize = pageSize;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            viewer.handleAction(pageSize);
        }
    }

    void setNavigatorEnabled(boolean enabled) {
        navigator.setPageNavigationEnabled(enabled);
    }
}
