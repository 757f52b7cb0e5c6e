/*
 * Builds the window's SWT menu bar and keeps references to its drop-downs so later calls can
 * enable, fill and tear them down as a book opens and closes. install must run first: it appends
 * six cascades to the bar in left-to-right order, with the view, go-to and utilities menus
 * disabled. updateMenus then switches those menus on or off. When on, it fills the go-to and view
 * menus from the BookView and refreshes the recent-books list; when off, it disposes their items
 * and swaps in empty menus. Every item is created through the addMenuItem overloads, which set
 * text, accelerator and listener.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.MenuCommand;
import com.amazon.epub.reader.conversion.CapturedProcess;
import com.amazon.epub.reader.plat.PlatformBase;
import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.video.TranscodeStatusDialog;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;
import com.zalratec.core.layout.model.BookInfo;
import com.zalratec.core.layout.Hyperlink;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * MenuBuilder Class creates the complete Menu bar for the previewer.
 * 
 * There are six menus : filemenu,notesmenu,tocmenu,displaymenu,transcodemenu
 * and helpmenu.
 */

public class MenuBuilder {
    /** Holds reference to the file menu. */
    private Menu fileMenu;
    /** Item of the file menu that holds the 'Open Recent' sub-menu. */
    private MenuItem fileMenuItem;
    /** Holds reference to the 'Go To' menu. */
    private Menu tocMenu;
    /**
     * Drop-down behind the view cascade; resetNotesMenu replaces it with a fresh empty menu, so
     * code must read this field again rather than keep an old reference.
     */
    private Menu notesMenu;
    /** Top-level item for the menu containing the navigation commands. */
    private MenuItem tocMenuItem;
    /** Top-level item for the menu containing the view commands. */
    private MenuItem notesMenuItem;
    /**
     * Radio items for the device profiles, built once in createDisplayMenu.
     */
    private Menu displayMenu;
    /**
     * Holds the utilities drop-down created in createTranscodeMenu, the same menu helpMenuItem
     * opens; the help drop-down itself lives only in a local variable in createHelpMenu.
     */
    private Menu helpMenu;
    /** Top-level item for the menu containing the utilities commands. */
    private MenuItem helpMenuItem;
    /** Top-level item for the menu containing the transcode commands. */
    private MenuItem transcodeMenuItem;
    /**
     * Nested under the utilities menu; its item order matters because the toggle listener reads
     * the check item by index.
     */
    private Menu transcodeMenu;

    /**
     * Window whose actions the listeners call at click time; its viewer field is read then, and
     * only addStyleItem checks it for null.
     */
    private final PreviewerWindow controller;
    /**
     * Parent of every drop-down menu and owner of the menu bar; the Exit item closes it.
     */
    private final Shell shell;
    private Logger logger = Logger.getLogger(MenuBuilder.class.getName());

    /**
     * Only stores the collaborators; no widgets exist until install is called.
     */
    MenuBuilder(PreviewerWindow controller, Shell shell) {
        this.controller = controller;
        this.shell = shell;
    }

    /**
     * Install method create the main menubar for previewer and also adds the
     * sub-menu items for the same.
     * @param isLatestVersion is the Previewer version up-to-date.
     */
    public void install(boolean isLatestVersion) {
        // The platform decides the bar colour and, through hasApplicationMenu, whether Exit and
        // About are added to the file and help menus.
        PlatformBase pbase = PlatformLoader.getPlatform();
        Menu menuBar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(menuBar);
        pbase.setMenuBackGroundColor(menuBar);

        // Each creator appends one CASCADE item to menuBar, so this call order is the
        // left-to-right order of the menus on the bar.
        createFileMenu(menuBar);
        createNotesMenu(menuBar);
        createTocMenu(menuBar);
        createDisplayMenu(menuBar);
        createTranscodeMenu(menuBar);
        createHelpMenu(menuBar, isLatestVersion);
    }

    /**
     * Create the file menu, which is immediately at the left side of the bar.
     */
    private void createFileMenu(Menu menuBar) {
        fileMenu = new Menu(shell, SWT.DROP_DOWN);
        MenuItem item = new MenuItem(menuBar, SWT.CASCADE);
        item.setText(MenuCommand.fileMenu.getDisplayText());
        item.setMenu(fileMenu);

        addMenuItem(fileMenu, SWT.PUSH, MenuCommand.openBook,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        controller.reloadBook();
                    }
                });
        addMenuItem(fileMenu, SWT.PUSH, MenuCommand.closeBook,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        controller.refreshViewer();
                    }
                });
        // Cascade with no listener; rebuildRecentMenu supplies and later replaces its drop-down,
        // and it needs fileMenu and this item to be set already.
        fileMenuItem = addMenuItem(fileMenu, SWT.CASCADE,
                MenuCommand.openRecent, null);
        rebuildRecentMenu();
        // Exit is added only when the platform has no application menu of its own.
        if (!PlatformLoader.getPlatform().hasApplicationMenu()) {
            new MenuItem(fileMenu, SWT.SEPARATOR);
            addMenuItem(fileMenu, SWT.PUSH, MenuCommand.exit,
                    new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            shell.close();
                        }
                    });
        }
    }

    /**
     * Creates the notes menu; it stays disabled until a book is opened.
     */
    private void createNotesMenu(Menu menuBar) {
        // This cascade shows the view label and gets its items from addOpenInPlatformItem once a
        // book is open.
        notesMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        notesMenu = new Menu(shell, SWT.DROP_DOWN);
        notesMenuItem.setText(MenuCommand.viewMenu.getDisplayText());
        notesMenuItem.setMenu(notesMenu);
        notesMenuItem.setEnabled(false);
    }

    /**
     * Create the 'Go To' menu, which contains commands to navigate to various
     * logical locations (TOC, search, etc) in the book.
     */
    private void createTocMenu(Menu menuBar) {
        tocMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        tocMenu = new Menu(shell, SWT.DROP_DOWN);
        tocMenuItem.setText(MenuCommand.goToMenu.getDisplayText());
        tocMenuItem.setMenu(tocMenu);
        // Stays disabled until updateMenus enables it and populateTocMenu fills the menu.
        tocMenuItem.setEnabled(false);
    }

    /**
     * Create the devices menu.
     */
    private void createDisplayMenu(Menu menuBar) {
        MenuItem item = new MenuItem(menuBar, SWT.CASCADE);
        displayMenu = new Menu(shell, SWT.DROP_DOWN);
        item.setMenu(displayMenu);
        item.setText(MenuCommand.devicesMenu.getDisplayText());
        // Items are RADIO, so SWT keeps one selected within this menu; only the first profile
        // starts selected.
        addStyleItem(DeviceProfile.KINDLE, displayMenu, true);
        addStyleItem(DeviceProfile.KINDLE_DX, displayMenu, false);
        addStyleItem(DeviceProfile.KINDLE_IPHONE, displayMenu, false);
        addStyleItem(DeviceProfile.KINDLE_IPAD, displayMenu, false);

        addStyleItem(DeviceProfile.CUSTOM, displayMenu, false);
    }

    /**
     * Helper method to add style items to the device menu.
     */
    private void addStyleItem(final DeviceProfile profile, Menu displayMenu,
            boolean isDefault) {
        MenuItem item = new MenuItem(displayMenu, SWT.RADIO);
        item.setText(profile.getName());
        if (isDefault) {
            item.setSelection(true);
        }
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Before a viewer exists, a click only moves the radio mark; with a viewer, the
                // profile is applied and the shell is laid out and packed to fit the new size.
                if (controller.viewer != null) {
                    controller.viewer.setDeviceProfile(profile);
                    shell.layout();
                    shell.pack();
                }
            }
        });
    }

    /**
     * Creates help menu items.
     */
    private void createHelpMenu(Menu menuBar, boolean isLatestPreviewer) {
        MenuItem item = new MenuItem(menuBar, SWT.CASCADE);
        // Kept in a local variable, so this help menu is not reachable from the fields after
        // install.
        Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
        item.setText(MenuCommand.helpMenu.getDisplayText());
        item.setMenu(helpMenu);
        addMenuItem(helpMenu, SWT.PUSH, MenuCommand.previewerHelp,
                createUserGuideListener());
        addMenuItem(helpMenu, SWT.PUSH, MenuCommand.keyboardShortcuts,
                new SelectionAdapter() {
                    /**
                     * Open the help dialog with the shortcut table.
                     */
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        MenuCommand.showShortcutTable(shell);
                    }
                });

        new MenuItem(helpMenu, SWT.SEPARATOR);

        addMenuItem(helpMenu, SWT.PUSH, MenuCommand.publishingGuidelines,
                createGuidelinesListener());
        addMenuItem(helpMenu, SWT.PUSH, MenuCommand.sendFeedback,
                createFeedbackListener());
        // About is added here only when the platform has no application menu to hold it.
        if (!PlatformLoader.getPlatform().hasApplicationMenu()) {
            new MenuItem(helpMenu, SWT.SEPARATOR);
            addMenuItem(helpMenu, SWT.PUSH, MenuCommand.aboutPreviewer,
                    new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            PlatformLoader.getPlatform().openAboutDialog(shell);
                        }
                    });
        }
    }

    /**
     * Creates utility menu items.
     */
    private void createTranscodeMenu(Menu menuBar) {
        // The utilities cascade is stored in the helpMenuItem and helpMenu fields, which is how
        // updateMenus enables and disables it.
        helpMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        helpMenu = new Menu(shell, SWT.DROP_DOWN);
        helpMenuItem.setMenu(helpMenu);
        helpMenuItem.setText(MenuCommand.utilitiesMenu.getDisplayText());
        // Transcode sub-menu
        transcodeMenuItem = new MenuItem(helpMenu, SWT.CASCADE);
        transcodeMenuItem.setText("Transcode");
        // A drop-down created with the utilities menu as its parent, attached to the nested
        // transcode cascade.
        transcodeMenu = new Menu(helpMenu);
        transcodeMenuItem.setMenu(transcodeMenu);
        addMenuItem(transcodeMenu, SWT.PUSH, MenuCommand.setFfmpegPath,
                createExportListener());
        addMenuItem(transcodeMenu, SWT.PUSH, MenuCommand.transcodeStatus,
                createShowPanelListener());
        // This check item is the third item added, index 2, which the toggle listener depends on.
        addMenuItem(transcodeMenu, SWT.CHECK,
                MenuCommand.transcodeAutomatically, createToggleListener());
        // Both the utilities cascade and its transcode cascade start disabled; updateMenus enables
        // them together.
        helpMenuItem.setEnabled(false);
        transcodeMenuItem.setEnabled(false);
    }

    /**
     * Switches the viewer to full screen, then shows the ffmpeg path dialog on the viewer's shell.
     */
    private SelectionAdapter createExportListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                controller.viewer.setFullScreen(true);
                controller.viewer.getFfmpegPathDialog().show(
                        controller.viewer.getShell(), true);
            }
        };
    }

    private SelectionAdapter createShowPanelListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TranscodeStatusDialog statusDialog = controller.viewer
                        .getTranscodeStatusDialog();
                // A status dialog whose shell is still alive is only brought to focus; one never
                // shown or already disposed is shown again.
                if (statusDialog.getShell() != null
                        && !statusDialog.getShell().isDisposed()) {
                    statusDialog.getShell().forceFocus();
                } else {
                    statusDialog.show(controller.viewer.getShell(), false);
                }
            }
        };
    }

    private SelectionAdapter createToggleListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Index 2 is the check item added third in createTranscodeMenu; adding or
                // reordering items there would make this read a different item.
                boolean value = transcodeMenu.getItem(2).getSelection();
                // The setting is stored as the string "true" or "false" and also pushed straight
                // to the transcoder, so both stay in step.
                controller.setTranscodeSetting(value ? "true" : "false");
                controller.viewer.getTranscoder().setTranscodeAutomatically(
                        value);
            }
        };
    }

    private SelectionAdapter createUserGuideListener() {
        return new SelectionAdapter() {
            /**
             * On click of the help item, show a new Previewer window with the
             * user guide book.
             */
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Relative path, resolved against the process working directory.
                controller.openBookInNewWindow("./lib/userguide.mobi");
            }
        };
    }

    private SelectionAdapter createGuidelinesListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The platform turns the document address into a command line that opens it in the
                // default browser; the process is started and waited for.
                List<String> cliArgs = PlatformLoader.getPlatform()
                        .openURLCommand(
                                "http://kindlegen.s3.amazonaws.com/AmazonKindlePublishingGuidelines.pdf");
                CapturedProcess capturedProcess = new CapturedProcess(cliArgs,
                        false);
                Process process = null;
                try {
                    process = capturedProcess.start();
                    process.waitFor();
                } catch (IOException ioex) {
                    logger.log(Level.WARNING,
                            "Unexpected Error While Executing exec Command",
                            ioex);
                } catch (InterruptedException iex) {
                    logger.log(Level.WARNING, "Interrupted Exception", iex);
                }
                // An error is shown when the process never started (IOException leaves it null) or
                // exited with a non-zero code.
                if (process == null || process.exitValue() != 0) {
                    controller
                            .showError(
                                    "Could not open default browser,"
                                            + "please  check Kindle Publishing Guidelines at "
                                            + "http://kindlegen.s3.amazonaws.com/AmazonKindlePublishingGuidelines.pdf",
                                    "Error Opening Browser");
                }
            }
        };
    }

    private SelectionAdapter createFeedbackListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The mail command is built from the configured feedback address, trimmed first.
                String feedbackEmail = PlatformLoader.getPlatform()
                        .getconfigProperty("FEEDBACK_E_ADDR");
                List<String> cmd = PlatformLoader.getPlatform()
                        .getMailingCommand(feedbackEmail.trim());
                System.out.println(cmd);
                CapturedProcess cp = new CapturedProcess(cmd, true);
                Process process = null;
                // Failure here means the process could not start, the wait was interrupted, or the
                // command wrote anything to its error output.
                boolean success = true;
                try {
                    process = cp.start();
                    process.waitFor();
                } catch (IOException ioe) {
                    logger.log(Level.WARNING,
                            "Unexpected Error While Executing exec Command", ioe);
                    success = false;
                } catch (InterruptedException ex) {
                    logger.log(Level.WARNING, "Interrupted Exception", ex);
                    success = false;
                }
                // Non-empty captured error output counts as failure even when the process ran.
                if (success && cp.getErrorOutput().length() > 0) {
                    success = false;
                }
                if (!success) {
                    controller.showError("Could not open default mailing client,"
                            + "please send us the feedback" + " at "
                            + feedbackEmail, "Feedback");
                }
            }
        };
    }

    /**
     * Build, or rebuild, the menu that contains the list of recently opened
     * books.
     */
    void rebuildRecentMenu() {
        // Retrieve the list of recent books
        List<String> books = BookOpener.getRecentBooks();

        // A new menu replaces the previous one on each call, so entries are never duplicated; the
        // cascade stays disabled when the list is empty.
        Menu recentMenu = new Menu(fileMenu);
        fileMenuItem.setMenu(recentMenu);
        fileMenuItem.setEnabled(false);

        if (books.size() == 0) {
            return;
        }
        fileMenuItem.setEnabled(true);
        for (int i = 0; i < books.size(); i++) {
            final String path = books.get(i);
            String s = path;

            // long paths keep only their last 75 characters
            if (s.length() > 75) {
                // Keeps the tail of long paths: a 100-character path becomes "~" followed by its
                // last 75 characters, 76 in all.
                s = "~"
                        + s.substring(s.length() - 75,
                                s.length());
            }

            // Recent entries have no accelerator; the final path variable is captured so each item
            // opens its own book.
            addMenuItem(recentMenu, SWT.PUSH, s, null,
                    new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            controller.createBookOpener().openPath(path);
                        }
                    });
        }

        // Add a command to clear the list.

        new MenuItem(recentMenu, SWT.SEPARATOR);

        // Clearing calls rebuildRecentMenu again, which leaves an empty, disabled 'Open Recent'
        // cascade.
        SelectionAdapter clearListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                BookOpener.clearRecentBooks();
                rebuildRecentMenu();
            }
        };

        addMenuItem(recentMenu, SWT.PUSH, MenuCommand.clearList, clearListener);
    }

    /**
     * Populate the sub-menu with entries that represent locations in the book.
     * This should be called once the book has been successfully opened.
     */
    void populateTocMenu(BookView book) {
        // Add "Location…" item
        addMenuItem(tocMenu, SWT.PUSH, MenuCommand.location,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        controller.showGoToLocationDialog();
                    }
                });

        // Copies the hyperlinks into a mutable list and drops the first one titled "toc";
        // removeAll removes every entry equal to it.
        Hyperlink[] links = book.getHyperlinks();
        List<Hyperlink> toc = new LinkedList<Hyperlink>(Arrays.asList(links));
        List<Hyperlink> list = new LinkedList<Hyperlink>();

        for (Hyperlink h : toc) {
            if (h.getTitle().equals("toc")) {
                list.add(h);
                break;
            }
        }
        toc.removeAll(list);

        // These use the short addMenuItem overload, so each gets an action only when its command
        // has an icon index.
        addMenuItem(tocMenu, SWT.PUSH, MenuCommand.tableOfContents);
        addMenuItem(tocMenu, SWT.PUSH, MenuCommand.nextPage);
        addMenuItem(tocMenu, SWT.PUSH, MenuCommand.prevPage);
        addMenuItem(tocMenu, SWT.PUSH, MenuCommand.beginning);
        addMenuItem(tocMenu, SWT.PUSH, MenuCommand.cover);

        addMenuItem(tocMenu, SWT.PUSH, MenuCommand.prevImage,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        controller.viewer.getController().navigatePage(true);
                    }
                });
        addMenuItem(tocMenu, SWT.PUSH, MenuCommand.nextImage,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        controller.viewer.getController().navigateFileLocation(
                                true);
                    }
                });
        // A cascade with no drop-down attached.
        addMenuItem(tocMenu, SWT.CASCADE, MenuCommand.autoFlip);

        // The separator and search item are added for every profile except the two tablet and
        // phone ones.
        DeviceProfile profile = controller.viewer.getSkin();
        if (profile != DeviceProfile.KINDLE_IPHONE
                && profile != DeviceProfile.KINDLE_IPAD) {
            new MenuItem(tocMenu, SWT.SEPARATOR);

            addMenuItem(tocMenu, SWT.PUSH, MenuCommand.searchWord,
                    new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            controller.showSearchDialog();
                        }
                    });
        }
        // Add separator after "Location" and "Search" only if there are
        // items from the hyperlink file in the list.

        if (toc.size() > 0) {
            // The separator is added only when at least one hyperlink remains to be listed below
            // it.
            new MenuItem(tocMenu, SWT.SEPARATOR);
        }

        // Each remaining link becomes an item labelled with its URI; a click sends request 11 to
        // the viewer with the link under "GuideItemKey".
        for (final Hyperlink link : toc) {
            SelectionAdapter adapter = new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    controller.viewer.handleRequest(11,
                            UiUtils.singletonMap("GuideItemKey", link));
                }
            };
            addMenuItem(tocMenu, SWT.PUSH, link.getUri(), null, adapter);
        }

    }

    /**
     * Clear and dispose the items under the 'Go To' menu.
     */
    void clearTocMenu() {
        // Disposes the items and then the menu, and attaches an empty replacement so the next
        // populateTocMenu starts from nothing.
        MenuItem[] items = tocMenu.getItems();

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }

        tocMenu.dispose();

        tocMenu = new Menu(shell, SWT.DROP_DOWN);
        tocMenuItem.setMenu(tocMenu);
    }

    /**
     * Enables or disables the view, go-to and utilities menus as a group, then fills or empties
     * the book-specific menus to match.
     */
    void updateMenus(BookView book, boolean editEnabled) {
        tocMenuItem.setEnabled(editEnabled);
        notesMenuItem.setEnabled(editEnabled);
        helpMenuItem.setEnabled(editEnabled);
        transcodeMenuItem.setEnabled(editEnabled);
        notesMenu.setEnabled(editEnabled);
        tocMenu.setEnabled(editEnabled);
        helpMenu.setEnabled(editEnabled);
        transcodeMenu.setEnabled(editEnabled);
        if (editEnabled) {
            populateTocMenu(book);
            addOpenInPlatformItem(book);
            // The recent list is rebuilt because opening a book can change it.
            rebuildRecentMenu();
        } else {
            clearTocMenu();
            resetNotesMenu();
        }
    }

    /**
     * Adds the NCX view item and the open-in-local-reader item to the view menu, and sets the
     * toolbar state from whether the book is a local file.
     */
    private void addOpenInPlatformItem(BookView book) {
        final BookInfo bookInfo = book.getBookInfo();
        addMenuItem(notesMenu, SWT.PUSH, MenuCommand.ncxView)
                .setEnabled(true);
        SelectionAdapter openInKindleListener = new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Three outcomes: if the local reader is missing, a prompt is shown; if it is
                // present but the open fails, an error is shown; otherwise nothing more happens.
                if (PlatformLoader.getPlatform()
                        .isLocalPlatformReaderAvailable()) {
                    if (!PlatformLoader.getPlatform()
                            .openBookInLocalPlatformReader(bookInfo.getPath())) {
                        Dialogs.showBookOpenError(shell, PlatformLoader
                                .getPlatform().getKindleForPlatformString());
                    }
                } else {
                    Dialogs.showKindleForPlatformPrompt(shell);
                }
            }

        };
        addMenuItem(notesMenu, SWT.PUSH,
                MenuCommand.openInKindle.getDisplayText(), null,
                openInKindleListener).setEnabled(
                !controller.isBookLoading());
        // the toolbar is enabled only for local files
        if (!bookInfo.isLocalFile()) {
            controller.setToolbarEnabled(false);
        } else {
            controller.setToolbarEnabled(true);
        }
    }

    /**
     * Mirrors clearTocMenu for the view menu: disposes the items and the menu, then attaches an
     * empty replacement.
     */
    private void resetNotesMenu() {
        MenuItem[] items = notesMenu.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }
        notesMenu.dispose();
        notesMenu = new Menu(shell, SWT.DROP_DOWN);
        notesMenuItem.setMenu(notesMenu);
    }

    /**
     * Commands without an icon index get no listener, so their items do nothing when clicked.
     */
    private MenuItem addMenuItem(Menu menu, int type, MenuCommand cmd) {
        PreviewerWindow.IndexSelectionAdapter adapter = null;
        if (cmd.getIconIndex() != null) {
            adapter = controller.new IndexSelectionAdapter(cmd.getIconIndex());
        }
        return addMenuItem(menu, type, cmd, adapter);
    }

    /**
     * Uses the command's key code as the accelerator; a null key code means none is set.
     */
    private MenuItem addMenuItem(Menu menu, int type, MenuCommand cmd,
            SelectionListener l) {
        return addMenuItem(menu, type, cmd.getDisplayText(), cmd.getKeyCode(),
                l);
    }

    /**
     * Core builder: a null accelerator or listener is simply skipped.
     */
    public MenuItem addMenuItem(Menu menu, int type, String name,
            Integer accelerator, SelectionListener l) {
        MenuItem item = new MenuItem(menu, type);
        item.setText(name);
        if (accelerator != null) {
            item.setAccelerator(accelerator);
        }
        if (l != null) {
            item.addSelectionListener(l);
        }
        return item;
    }

    public Menu getTranscodeMenu() {
        return transcodeMenu;
    }
}
