/*
 * Builds and maintains the shell's menu bar: File, a platform-reader menu, a guide menu, a device
 * View menu and Help. buildMenu must run first, because it creates the menus and items that
 * refreshRecentBooks and updateItems later rebuild or enable. The Recent Books submenu is
 * regenerated from BookOpener's stored list on every refresh. updateItems fills the platform and
 * guide menus when a BookView loads, and disposes and replaces them when it unloads. Every item is
 * created through addItem. Items labelled by a ToolbarText that carries a command get a MainWindow
 * PageSizeListener rather than a handler written here.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.ToolbarText;
import com.amazon.epub.reader.plat.BasePlatform;
import com.amazon.epub.reader.plat.Platform;
import com.amazon.epub.reader.tools.ProcessLauncher;
import com.amazon.epub.reader.util.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;
import com.ebook.core.epub.model.BookMetadata;
import com.dalvilix.layout.Annotation;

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

public class MenuBuilder {

    private final MainWindow mainWindow;

    private final Shell shell;

    private Menu viewMenu;

    private MenuItem recentBooksItem;

    /**
     * This is the File drop-down; the local of the same name in buildMenu is the menu bar itself.
     */
    private Menu fileMenu;

    /**
     * Replaced with a fresh menu on each unload, so the field always points to a live menu for the
     * next load.
     */
    private Menu guideMenu;

    private Menu platformMenu;

    /**
     * Disabled until a book is loaded; updateItems toggles it together with guideItem.
     */
    private MenuItem platformItem;

    private MenuItem guideItem;

    private Logger logger = Logger.getLogger(MenuBuilder.class.getName());

    /**
     * Build a new menu builder
     * 
     * @param mainWindow
     *            the main panel
     * @param shell
     *            the shell to build item shortcuts on
     */
    MenuBuilder(MainWindow mainWindow, Shell shell) {
        this.mainWindow = mainWindow;
        this.shell = shell;
    }

    /** Builds the menu bar */
    public void buildMenu(boolean updateToolbarText1) {
        BasePlatform platform = Platform.getInstance();
        // The bar is set on the shell before any cascade is added. The call order below fixes the
        // left-to-right order of the top-level menus.
        Menu fileMenu = new Menu(shell, SWT.BAR);
        shell.setMenuBar(fileMenu);
        platform.setMenuBackGroundColor(fileMenu);
        buildFileMenu(fileMenu);

        buildPlatformMenu(fileMenu);
        buildGuideMenu(fileMenu);
        buildViewMenu(fileMenu);
        buildHelpMenu(fileMenu, updateToolbarText1);
    }

    private void buildFileMenu(Menu menu) {
        this.fileMenu = new Menu(shell, SWT.DROP_DOWN);
        MenuItem fileMenuItem = new MenuItem(menu, SWT.CASCADE);
        fileMenuItem.setText(ToolbarText.FILE_MENU.getText());
        fileMenuItem.setMenu(fileMenu);

        SelectionAdapter reloadListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mainWindow.reload();
            }
        };
        addMenuItem(fileMenu, SWT.PUSH, ToolbarText.RELOAD, reloadListener);

        SelectionAdapter closeBookListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mainWindow.closeBook();
            }
        };
        addMenuItem(fileMenu, SWT.PUSH, ToolbarText.CLOSE_BOOK, closeBookListener);
        // Created without a listener because the user opens its submenu instead. The field must be
        // set before refreshRecentBooks, which attaches that submenu.
        this.recentBooksItem = addMenuItem(fileMenu, SWT.CASCADE,
            ToolbarText.RECENT_BOOKS, null);
        refreshRecentBooks();
        // Exit, like About in Help, appears only when the platform has no application menu of its
        // own.
        if (!Platform.getInstance().hasApplicationMenu()) {
            new MenuItem(fileMenu, SWT.SEPARATOR);
            SelectionAdapter closeListener = new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    shell.close();
                }
            };
            addMenuItem(fileMenu, SWT.PUSH, ToolbarText.EXIT, closeListener);
        }
    }

    private void buildPlatformMenu(Menu menu) {
        this.platformItem = new MenuItem(menu, SWT.CASCADE);
        this.platformMenu = new Menu(shell, SWT.DROP_DOWN);
        this.platformItem.setText(ToolbarText.PLATFORM_MENU.getText());
        this.platformItem.setMenu(platformMenu);
        // The cascade stays disabled until updateItems(book, true) runs.
        this.platformItem.setEnabled(false);
    }

    private void buildGuideMenu(Menu menu) {
        this.guideItem = new MenuItem(menu, SWT.CASCADE);
        this.guideMenu = new Menu(shell, SWT.DROP_DOWN);
        guideItem.setText(ToolbarText.GUIDE_MENU.getText());
        guideItem.setMenu(guideMenu);
        guideItem.setEnabled(false);
    }

    private void buildViewMenu(Menu menu) {
        MenuItem viewMenuItem = new MenuItem(menu, SWT.CASCADE);
        this.viewMenu = new Menu(shell, SWT.DROP_DOWN);
        viewMenuItem.setMenu(viewMenu);
        viewMenuItem.setText(ToolbarText.VIEW_MENU.getText());
        // Radio items in one menu keep a single selection, and the first profile starts selected.
        addViewOption(DeviceProfile.KINDLE, viewMenu, true);
        addViewOption(DeviceProfile.KINDLE_DX, viewMenu, false);
        addViewOption(DeviceProfile.KINDLE_IPHONE, viewMenu, false);
        addViewOption(DeviceProfile.KINDLE_IPAD, viewMenu, false);
        addViewOption(DeviceProfile.CUSTOM, viewMenu, false);
    }

    private void addViewOption(final DeviceProfile profile, Menu menu,
            boolean selected) {
        MenuItem item = new MenuItem(menu, SWT.RADIO);
        item.setText(profile.getName());
        if (selected) {
            item.setSelection(true);
        }
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Without a viewer, the radio selection still changes but no skin is applied. With
                // one, the shell is laid out and packed so its size follows the new profile.
                if (mainWindow.viewer != null) {
                    mainWindow.viewer.setSkin(profile);
                    shell.layout();
                    shell.pack();
                }
            }
        });
    }

    private void buildHelpMenu(Menu fileMenu, boolean updateToolbarText1) {
        MenuItem helpMenuItem = new MenuItem(fileMenu, SWT.CASCADE);
        Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
        helpMenuItem.setText(ToolbarText.HELP_MENU.getText());
        helpMenuItem.setMenu(helpMenu);

        addMenuItem(helpMenu, SWT.PUSH, ToolbarText.USER_GUIDE, userGuideListener());

        SelectionAdapter kpHelpListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ToolbarText.showHelp(shell);
            }
        };
        addMenuItem(helpMenu, SWT.PUSH, ToolbarText.PREVIEWER_HELP, kpHelpListener);

        new MenuItem(helpMenu, SWT.SEPARATOR);
        addMenuItem(helpMenu, SWT.PUSH, ToolbarText.PUBLISHING_GUIDELINES,
            publishingGuideListener());
        addMenuItem(helpMenu, SWT.PUSH, ToolbarText.FEEDBACK, feedbackListener());
        if (!Platform.getInstance().hasApplicationMenu()) {
            new MenuItem(helpMenu, SWT.SEPARATOR);
            SelectionAdapter aboutAdapter = new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    Platform.getInstance().openAboutDialog(shell);
                }
            };
            addMenuItem(helpMenu, SWT.PUSH, ToolbarText.ABOUT, aboutAdapter);
        }
    }

    private SelectionAdapter userGuideListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens a bundled book in a new reader window, using a path relative to the
                // working directory.
                Platform.getInstance().newReaderWindow(
                    "./lib/userguide.mobi");
            }
        };
    }

    private SelectionAdapter publishingGuideListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Runs the platform's open-URL command for the guidelines document and waits for
                // it to exit.
                List<String> command = Platform.getInstance().openURLCommand(
                    "http://guides.example/PublishingGuidelines.pdf");
                ProcessLauncher pl = new ProcessLauncher(command, false);

                Process proc = null;
                try {
                    proc = pl.start();
                    proc.waitFor();
                } catch (IOException e1) {
                    logger.log(Level.WARNING,
                        "Unexpected Error While Executing exec Command", e1);
                } catch (InterruptedException e1) {
                    logger.log(Level.WARNING, "Interrupted Exception", e1);
                }
                // Counts as failure when the process never started or exited non-zero; the user is
                // then shown the address to open by hand.
                if (proc == null || proc.exitValue() != 0) {
                    mainWindow.showError(
                        "Could not open default browser,please  check Kindle Publishing Guidelines at http://guides.example/PublishingGuidelines.pdf",
                        "Error Opening Browser");
                }
            }
        };
    }

    private SelectionAdapter feedbackListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The address comes from the platform configuration and is trimmed for the mail
                // command, while the error text shows the untrimmed value.
                String addr = Platform.getInstance().getconfigProperty(
                    "FEEDBACK_E_ADDR");
                List<String> command = Platform.getInstance()
                    .getMailingCommand(addr.trim());
                System.out.println(command);
                ProcessLauncher pl = new ProcessLauncher(command, true);
                Process proc = null;
                boolean success = true;
                try {
                    proc = pl.start();
                    proc.waitFor();
                } catch (IOException e1) {
                    logger.log(Level.WARNING,
                        "Unexpected Error While Executing exec Command", e1);
                    success = false;
                } catch (InterruptedException e1) {
                    logger.log(Level.WARNING, "Interrupted Exception", e1);
                    success = false;
                }
                // Any captured output from the launched command counts as failure, as do
                // exceptions from starting or waiting.
                if (success && pl.getOutput().length() > 0) {
                    success = false;
                }
                if (!success) {
                    mainWindow.showError(
                        "Could not open default mailing client,please send us the feedback at "
                            + addr, "Feedback");
                }
            }
        };
    }

    /** Updates the file menu with currently loaded recent content list */
    void refreshRecentBooks() {
        // Rebuilt from scratch on each call from the stored recent list, which already omits files
        // that no longer exist.
        List<String> recentBooks = BookOpener.getRecentBooks();
        Menu menu = new Menu(fileMenu);

        // call this even for the 0 case to wipe out items from the 1st position
        this.recentBooksItem.setMenu(menu);
        this.recentBooksItem.setEnabled(false);
        // An empty list leaves a disabled item with an empty submenu, so no Clear entry appears.
        if (recentBooks.size() == 0) {
            return;
        }
        this.recentBooksItem.setEnabled(true);

        for (int i = 0; i < recentBooks.size(); i++) {
            final String path = recentBooks.get(i);

            String text = path;
            // Paths over 75 characters keep only their last 75 behind a tilde; a 100-character
            // path shows as "~" plus characters 25 to 99.
            if (text.length() > 75) {
                text = "~"
                    + text.substring(text.length() - 75, text.length());

            }

            // Each entry captures its own full path and goes through a fresh BookOpener, so it
            // takes the same route by extension as a first open.
            SelectionAdapter listener = new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // if it's an epub, compile it first
                    mainWindow.createBookLoader().openPath(path);
                }
            };

            addItem(menu, SWT.PUSH, text, null, listener);
        }
        new MenuItem(menu, SWT.SEPARATOR);
        SelectionAdapter clearRecentBooksListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clearing and then refreshing leaves the submenu empty and the item disabled.
                BookOpener.clearRecentBooks();
                refreshRecentBooks();
            }
        };
        addMenuItem(menu, SWT.PUSH, ToolbarText.CLEAR_RECENT_BOOKS, clearRecentBooksListener);
    }

    /**
     * Adds menu items corresponding to guide items from the current content.
     *
     * @param book
     *            currently loaded content
     */
    private void buildGuideItems(BookView book) {
        addMenuItem(guideMenu, SWT.PUSH, ToolbarText.REFRESH,
            new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    mainWindow.refresh();
                }
            });
        // The spine is copied into a LinkedList so the first entry whose text is "toc" can be
        // dropped without touching the book's array.
        Annotation[] spineItems = book.getSpine();
        List<Annotation> spineItemList = new LinkedList<Annotation>(Arrays
            .asList(spineItems));

        List<Annotation> tocItem = new LinkedList<Annotation>();
        for (Annotation spineItem : spineItemList) {
            if (spineItem.getText().equals("toc")) {
                tocItem.add(spineItem);
                break;
            }
        }
        spineItemList.removeAll(tocItem);

        // These fixed guide entries get their handlers from the labels' commands through the
        // three-argument addMenuItem.
        addMenuItem(guideMenu, SWT.PUSH, ToolbarText.FIRST_GUIDE_ENTRY);
        addMenuItem(guideMenu, SWT.PUSH, ToolbarText.SECOND_GUIDE_ENTRY);
        addMenuItem(guideMenu, SWT.PUSH, ToolbarText.THIRD_GUIDE_ENTRY);
        addMenuItem(guideMenu, SWT.PUSH, ToolbarText.FOURTH_GUIDE_ENTRY);
        addMenuItem(guideMenu, SWT.PUSH, ToolbarText.LAST_GUIDE_ENTRY);

        // The separator appears only when some spine entry remains after the toc entry is dropped.
        if (spineItemList.size() > 0) {
            new MenuItem(guideMenu, SWT.SEPARATOR);
        }

        // Each remaining spine entry becomes an item, labelled with its name, that passes that
        // annotation to the viewer under "GuideItemKey".
        for (final Annotation si : spineItemList) {
            SelectionAdapter listener = new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // asks the viewer to jump to the chosen guide item
                    mainWindow.viewer
                        .handleRequest(
                            11,
                            UiUtils.singletonMap("GuideItemKey",
                                si));
                }
            };

            addItem(guideMenu, SWT.PUSH, si.getName(), null, listener);
        }
    }

    /** Clears out the existing Guide menu */
    private void clearGuideItems() {
        // Disposes the items, then the menu itself, and attaches a new empty menu, so the next
        // buildGuideItems starts from nothing.
        MenuItem[] items = guideMenu.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }
        guideMenu.dispose();
        guideMenu = new Menu(shell, SWT.DROP_DOWN);
        guideItem.setMenu(guideMenu);
    }

    /** Apply changes due to content loading/unloading */
    void updateItems(BookView book, boolean add) {
        // On unload the old menus are disabled and then replaced. The replacement menus are new,
        // while the cascade items stay disabled.
        this.guideItem.setEnabled(add);
        this.platformItem.setEnabled(add);
        this.platformMenu.setEnabled(add);
        this.guideMenu.setEnabled(add);
        if (add) {
            // Items are appended, so each load should follow an unload; two loads in a row would
            // list the guide and platform entries twice.
            buildGuideItems(book);
            buildPlatformItems(book);
            // The book is added to the recent list only when isOpened() is false, but the recent
            // menu is refreshed either way.
            if (!mainWindow.isOpened()) {
                BookOpener.addRecentBook(book.getMetadata().getPath());
            }
            refreshRecentBooks();

        } else {
            clearGuideItems();
            clearPlatformItems();
        }
    }

    private void buildPlatformItems(final BookView book) {
        final BookMetadata metadata = book.getMetadata();

        // Navigator gets its handler from the label's command, if it has one.
        MenuItem navigatorItem = addMenuItem(platformMenu, SWT.PUSH,
            ToolbarText.NAVIGATOR);
        navigatorItem.setEnabled(true);
        SelectionAdapter handMenuListener = new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the book's path in a locally installed platform reader when one is
                // available and shows an error if that fails. Otherwise it prompts the user to
                // download such a reader.
                if (Platform.getInstance().isLocalPlatformReaderAvailable()) {
                    if (!Platform.getInstance().openBookInLocalPlatformReader(
                        metadata.getPath())) {
                        Dialogs.showUnableToOpenError(shell, Platform
                            .getInstance().getKindleForPlatformString());
                    }
                } else {
                    Dialogs.promptKindleForPlatformDownload(shell);
                }
            }
        };
        // This item is enabled only when isOpened() is false.
        addItem(platformMenu, SWT.PUSH, ToolbarText.OPEN_IN_PLATFORM_READER.getText(), null,
            handMenuListener).setEnabled(!mainWindow.isOpened());

        // The main window's navigator setting follows whether the book metadata reports itself as
        // navigable.
        if (!metadata.isNavigable()) {
            mainWindow.setNavigatorEnabled(false);
        } else {
            mainWindow.setNavigatorEnabled(true);
        }
    }

    /** Clears the contents of the navigator menu */
    private void clearPlatformItems() {
        MenuItem[] items = this.platformMenu.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }
        this.platformMenu.dispose();
        this.platformMenu = new Menu(shell, SWT.DROP_DOWN);
        platformItem.setMenu(this.platformMenu);
    }

    private MenuItem addMenuItem(Menu menu, int typ, ToolbarText label) {
        // A label that carries a command gets a PageSizeListener bound to mainWindow for it;
        // without a command the item has no listener.
        MainWindow.PageSizeListener listener = null;
        if (label.getCommand() != null) {
            listener = mainWindow.new PageSizeListener(label.getCommand());
        }
        return addMenuItem(menu, typ, label, listener);
    }

    private MenuItem addMenuItem(Menu menu, int typ, ToolbarText label,
            SelectionListener l) {
        // The item's text and accelerator both come from the ToolbarText label.
        return addItem(menu, typ, label.getText(), label.getAccelerator(), l);
    }

    public MenuItem addItem(Menu menu, int typ, String label,
            Integer stroke, SelectionListener l) {
        MenuItem mi = new MenuItem(menu, typ);
        mi.setText(label);
        // The accelerator and listener are optional. The item is returned so callers can keep it
        // or change its enabled state.
        if (stroke != null) {
            mi.setAccelerator(stroke);
        }
        if (l != null) {
            mi.addSelectionListener(l);
        }
        return mi;
    }
}
