/*
 * Builds the window's SWT menu bar and keeps it in step with the open document and the current
 * language. buildMenuBar creates the File, Open In, Go To, View Mode, Tools and Help cascades
 * once. updateDocumentMenus enables, clears and refills Go To and Open In as documents load and
 * unload, while rebuildMenus disposes and recreates the File, View Mode, Help and Tools drop-downs
 * so their text is read again from the message bundle. Every item goes through addMenuItem, which
 * attaches a listener only to items created enabled. loadPlugins appends a Plugins cascade to the
 * bar that buildMenuBar set on the shell, so it must run after it.
 */
package com.amazon.epub.reader.swt;

import com.amazon.update.UpdateChecker;
import com.amazon.common.IMenuBarPlugin;
import com.amazon.common.IPluginLoadArgs;
import com.amazon.common.IPluginManager;
import com.amazon.common.IPluginMenuSelectedArgs;
import com.amazon.common.IReader;
import com.amazon.common.IViewPlugin;
import com.amazon.common.PluginManager;
import com.amazon.epub.reader.MenuEntry;
import com.amazon.epub.reader.index.IndexView;
import com.amazon.epub.reader.language.LanguageSettingsDialog;
import com.amazon.epub.reader.process.CommandProcess;
import com.amazon.epub.reader.plat.Platform;
import com.amazon.epub.reader.plat.PreviewerState;
import com.amazon.epub.reader.plugin.SwtPluginReader;
import com.amazon.epub.reader.search.SearchWindow;
import com.amazon.epub.reader.wrapper.SkinAvailability;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.BookInfo;
import com.amazon.dalvilix.common.reader.DeviceSkin;
import com.amazon.kindlepreview.common.reader.DeviceSkins;
import com.amazon.dalvilix.common.reader.PreviewDocument;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.dalvilix.common.reader.types.ViewMode;

import java.io.IOException;
import java.util.HashMap;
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
 * Builds and refreshes the reader's menu bar.
 * 
 * Menus that are not available to the current document are disabled.
 */
public class MainMenuBar {

    /**
     * Drop-down under the File cascade. clearFileMenu disposes and replaces it, so callers must
     * read this field again rather than keep an earlier reference.
     */
    private Menu fileMenu;
    private Menu goToMenu;

    /**
     * Top-level Go To cascade. It starts disabled and is switched by updateDocumentMenus.
     */
    private MenuItem goToMenuItem;

    private MenuItem viewModeMenuItem;
    private MenuItem helpMenuItem;

    /**
     * Filled by loadPlugins and null until it runs. The view plugins are also handed to the
     * reader.
     */
    private List<IViewPlugin> viewPlugins;
    private List<IMenuBarPlugin> menuBarPlugins;

    /**
     * Gives access to the previewer, toolbar and persisted settings. Its previewer field can be
     * null before a book is opened, and only some listeners check for that.
     */
    private final SWTReader reader;
    private final Shell shell;

    /**
     * Path to the user guide, relative to the working directory. rebuildMenus recomputes it from
     * the bundle, and the user guide listener reads the field at click time, so a language change
     * takes effect without rebuilding that listener.
     */
    private static String userGuidePath = "./lib/" + SWTReader.getKprMessages().getString("userguide");

    /**
     * Records failures to launch the external browser or mail command.
     */
    private Logger logger = Logger.getLogger(MainMenuBar.class.getName());

    /**
     * Only stores its arguments. No widget exists until buildMenuBar is called.
     */
    MainMenuBar(SWTReader reader, Shell shell) {
        this.reader = reader;
        this.shell = shell;
    }

    /**
     * The call order below fixes the left-to-right order of the top-level menus: File, Open In, Go
     * To, View Mode, Tools, Help.
     */
    public void buildMenuBar(boolean docLoaded) {
        PreviewerState ps = Platform.getInstance();
        // general settings for the menu
        
        final Menu bar = new Menu(shell, SWT.BAR);
        // The bar is installed on the shell here because loadPlugins later reads it back with
        // getMenuBar.
        shell.setMenuBar(bar);
        ps.setMenuBackGroundColor(bar);

        // build eBook menus
        buildFileMenu(bar);
        buildOpenInMenu(bar);
        buildGoToMenuItem(bar);
        buildViewModeMenu(bar);

        // Build Tools Menu
        buildToolsMenu(bar);

        // build help menu
        buildHelpMenu(bar, docLoaded);
    }

    /**
     * Each drop-down below is disposed and replaced by its clear method, which reattaches the new
     * menu to the matching cascade item field so the menu keeps its place in the bar.
     */
    private Menu openInMenu;
    private Menu toolsMenu;
    private Menu transcodeMenu;
    private Menu udcMenu;
    private Menu viewModeMenu;
    private Menu helpMenu;

    private MenuItem openInMenuItem;
    private MenuItem toolsMenuItem;
    private MenuItem transcodeMenuItem;
    private MenuItem udcMenuItem;
    private MenuItem fileMenuItem;
    /**
     * Exposed through getCloseBookItem so other code can switch it when a book opens or closes.
     */
    private MenuItem closeBookItem;
    /**
     * Cascade whose submenu refreshRecentBooks replaces on every call.
     */
    private MenuItem recentBooksItem;

    /**
     * Fills File with Open, Close, Recent Books and, where the platform has no application menu,
     * Exit. Close starts disabled when no previewer exists or no book is open.
     */
    private void buildFileMenu(Menu menuBar) {
        fileMenu = new Menu(shell, SWT.DROP_DOWN);
        fileMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        fileMenuItem.setText(MenuEntry.FILE_MENU.getText());

        fileMenuItem.setMenu(fileMenu);
        addEntryItemWithListener(fileMenu, SWT.PUSH, MenuEntry.OPEN_BOOK, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                reader.openBook();
            }
        }, true);
        
        closeBookItem = addEntryItemWithListener(fileMenu, SWT.PUSH, MenuEntry.CLOSE_BOOK, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                reader.closeBook();
            }
        }, true);
        if (reader.previewer == null || !reader.previewer.isBookOpen()) {
            closeBookItem.setEnabled(false);
        }

        // The cascade has no listener; it only opens its submenu. refreshRecentBooks must run
        // after this assignment because it attaches the submenu to recentBooksItem.
        recentBooksItem = addEntryItemWithListener(fileMenu, SWT.CASCADE, MenuEntry.RECENT_BOOKS, null, true);
        refreshRecentBooks();

        // Skipped on platforms that have an application menu
        if (!Platform.getInstance().hasApplicationMenu()) {
            // The separator is created only together with Exit, so File never ends with a dangling
            // separator.
            new MenuItem(fileMenu, SWT.SEPARATOR);
            addEntryItemWithListener(fileMenu, SWT.PUSH, MenuEntry.EXIT, new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    shell.close();
                }
            }, true);
        }
    }

    /**
     * Refills the file menu after it has been cleared
     */
    private void refreshFileMenu() {

        // Expects clearFileMenu to have run first. Otherwise every entry would appear twice in the
        // same drop-down.
        fileMenuItem.setText(MenuEntry.FILE_MENU.getText());
        addEntryItemWithListener(fileMenu, SWT.PUSH, MenuEntry.OPEN_BOOK, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                reader.openBook();
            }
        }, true);
        closeBookItem = addEntryItemWithListener(fileMenu, SWT.PUSH, MenuEntry.CLOSE_BOOK, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                reader.closeBook();
            }
        }, true);

        recentBooksItem = addEntryItemWithListener(fileMenu, SWT.CASCADE, MenuEntry.RECENT_BOOKS, null, true);
        refreshRecentBooks();

        // Skipped on platforms that have an application menu
        if (!Platform.getInstance().hasApplicationMenu()) {
            new MenuItem(fileMenu, SWT.SEPARATOR);
            addEntryItemWithListener(fileMenu, SWT.PUSH, MenuEntry.EXIT, new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    shell.close();
                }
            }, true);
        }

    }

    /**
     * Clear all the items in the file menu
     */
    private void clearFileMenu() {
        // Disposes each item, then the menu itself, and creates a fresh empty drop-down on the
        // same cascade. The File title and its position in the bar therefore stay unchanged.
        MenuItem[] items = fileMenu.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }
        fileMenu.dispose();
        fileMenu = new Menu(shell, SWT.DROP_DOWN);
        fileMenuItem.setMenu(fileMenu);
    }

    /**
     * Builds the empty Open In menu
     */
    private void buildOpenInMenu(Menu menuBar) {
        // Created empty and disabled. populateOpenInMenu fills it when updateDocumentMenus reports
        // a loaded document.
        openInMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        openInMenu = new Menu(shell, SWT.DROP_DOWN);

        openInMenuItem.setText(MenuEntry.OPEN_IN_MENU.getText());
        openInMenuItem.setMenu(openInMenu);

        // this starts out disabled
        openInMenuItem.setEnabled(false);
    }

    /**
     * Created empty and disabled, like Open In. populateGoToMenu fills it once a document is
     * available.
     */
    private void buildGoToMenuItem(Menu menuBar) {
        goToMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        goToMenu = new Menu(shell, SWT.DROP_DOWN);
        goToMenuItem.setText(MenuEntry.GO_TO_MENU.getText());
        goToMenuItem.setMenu(goToMenu);

        // this starts out disabled
        goToMenuItem.setEnabled(false);
    }

    /**
     * Maps each view mode to its radio item. addViewModeItem puts entries, so after a refresh a
     * mode's key points to the newly built item.
     */
    private HashMap<ViewMode, MenuItem> viewModeItems;

    /**
     * Displays the view mode of the passed in skin as checked, and unchecks the others.
     * 
     * @param preview
     *            skin whose view mode is checked, typically the one from
     *            {@link SWTReader#getPreviewManager()}.
     */
    public void selectViewMode(DeviceSkin preview) {
        if (viewModeItems != null) {
            for (ViewMode mType : viewModeItems.keySet()) {
                viewModeItems.get(mType).setSelection(false);
            }
            // The toolbar is refreshed only when the skin's mode has an item. A mode absent from
            // the map leaves every radio unchecked.
            MenuItem item = viewModeItems.get(preview.getViewMode());
            if (item != null) {
                item.setSelection(true);
                reader.toolbar.updateSkinSelector();
                reader.toolbar.updateBackground();

            }
        }

    }

    /**
     * Displays the view mode of the passed in skin as unchecked
     * 
     * @param preview
     *            the skin whose view mode is deselected in the view mode menu
     * 
     */
    public void deselectViewMode(DeviceSkin preview) {
        // A null skin is ignored here, unlike selectViewMode, which would fail on one.
        if (preview == null) {
            return;
        }
        if (viewModeItems != null) {
            // attempt to de-select the view mode previously selected.
            MenuItem item = viewModeItems.get(preview.getViewMode());
            if (item != null) {
                item.setSelection(false);
                reader.toolbar.updateSkinSelector();
                reader.toolbar.updateBackground();
            }
        }

    }

    /**
     * Adds one radio item per mode (EINK, TABLET, IOS), all unchecked at build time.
     * selectViewMode checks one later.
     */
    private void buildViewModeMenu(Menu menuBar) {
        viewModeMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        viewModeItems = new HashMap<ViewMode, MenuItem>();
        viewModeMenu = new Menu(shell, SWT.DROP_DOWN);
        viewModeMenuItem.setMenu(viewModeMenu);
        viewModeMenuItem.setText(MenuEntry.VIEW_MODE_MENU.getText());

        addViewModeItem(ViewMode.EINK, viewModeMenu, false);
        addViewModeItem(ViewMode.TABLET, viewModeMenu, false);
        addViewModeItem(ViewMode.IOS, viewModeMenu, false);

    }

    /**
     * Expects clearViewModeMenu to have run first, and expects the preview manager to return a
     * non-null current skin. Only the item matching that skin's mode starts checked. For example,
     * a TABLET skin checks only the TABLET item.
     */
    void refreshViewModeMenu() {
        viewModeMenuItem.setText(MenuEntry.VIEW_MODE_MENU.getText());
        DeviceSkin current = reader.getPreviewManager().getCurrentSkin();
        addViewModeItem(ViewMode.EINK, viewModeMenu, (current.getViewMode() == ViewMode.EINK) ? true : false);
        addViewModeItem(ViewMode.TABLET, viewModeMenu, (current.getViewMode() == ViewMode.TABLET) ? true : false);
        addViewModeItem(ViewMode.IOS, viewModeMenu, (current.getViewMode() == ViewMode.IOS) ? true : false);
    }

    /**
     * Checks if any skin of the view mode is available
     */
    public boolean isModeAvailable(ViewMode viewMode) {
        // ORs availability across every skin of the mode. With a book open, a mode is available if
        // any of its skins passes SkinAvailability; for example, skins [unavailable, available]
        // give true. With no book open, any mode with at least one skin counts as available. A
        // mode with no skins is always false.
        boolean available = false;
        for (DeviceSkin preview : viewMode.getSkins()) {

            // reader is null or no book open, then view ALL modes
            if (reader != null && reader.previewer != null && reader.previewer.isBookOpen()) {
                available |= SkinAvailability.getInstance().isAvailable(preview);
            } else {

                available |= true;
            }
        }

        return available;
    }

    void clearViewModeMenu() {
        // The map still refers to the disposed items until refreshViewModeMenu puts new ones.
        MenuItem[] items = viewModeMenu.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }
        viewModeMenu.dispose();
        viewModeMenu = new Menu(shell, SWT.DROP_DOWN);
        viewModeMenuItem.setMenu(viewModeMenu);
    }

    /** Builds the item for a specific view mode */
    private void addViewModeItem(final ViewMode viewMode, Menu menu, boolean initialValue) {
        
        // SWT groups RADIO items within one menu, so a user selection unchecks the sibling modes.
        // A listener is attached only when the mode is available; an unavailable mode's item is
        // disabled and never reacts.
        MenuItem item = new MenuItem(menu, SWT.RADIO);
        viewModeItems.put(viewMode, item);
        item.setText(SWTReader.getKprMessages().getString(viewMode.getMessageKey()));
        if (initialValue) {
            item.setSelection(true);
        }
        item.setEnabled(isModeAvailable(viewMode));

        if (isModeAvailable(viewMode)) {
            item.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // With no previewer the click only toggles the radio. Otherwise the mode is
                    // applied, and layout plus pack refit the shell to the new skin's preferred
                    // size.
                    if (reader.previewer != null) {
                        reader.previewer.setViewMode(viewMode);

                        shell.layout();
                        shell.pack();
                    }
                }
            });
        }
    }

    /**
     * Builds user guide, online help, publishing guidelines, feedback, update options and update
     * check entries. About is added only on platforms without an application menu.
     */
    private void buildHelpMenu(Menu menuBar, boolean docLoaded) {
        helpMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        helpMenu = new Menu(shell, SWT.DROP_DOWN);
        helpMenuItem.setText(MenuEntry.HELP_MENU.getText());
        helpMenuItem.setMenu(helpMenu);

        // The listener reads userGuidePath when clicked, so the path set by rebuildMenus is used.
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.USER_GUIDE, createOpenInNewProcessListener(), true);
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.ONLINE_HELP, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                MenuEntry.openHelp(shell);
            }
        }, true);
        new MenuItem(helpMenu, SWT.SEPARATOR);
        // The guidelines listener also reads publishingGuidelinesUrl at click time.
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.PUBLISHING_GUIDELINES, createOpenGuidelinesListener(), true);
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.FEEDBACK, createFeedbackListener(), true);
        new MenuItem(helpMenu, SWT.SEPARATOR);
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.UPDATE_OPTIONS, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Platform.getInstance().openUpdateOptionDialog(shell);
            }
        }, true);
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.CHECK_FOR_UPDATES, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                UpdateChecker.check(shell);
            }
        }, true);

        // Skipped on platforms that have an application menu
        if (!Platform.getInstance().hasApplicationMenu()) {
            new MenuItem(helpMenu, SWT.SEPARATOR);
            addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.ABOUT, new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    Platform.getInstance().openAboutDialog(shell);
                }
            }, true);
        }

    }

    private void refreshHelpMenu() {
        // Same entries as buildHelpMenu. It must follow clearHelpMenu, which supplies the empty
        // drop-down.
        helpMenuItem.setText(MenuEntry.HELP_MENU.getText());

        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.USER_GUIDE, createOpenInNewProcessListener(), true);
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.ONLINE_HELP, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                MenuEntry.openHelp(shell);
            }
        }, true);
        new MenuItem(helpMenu, SWT.SEPARATOR);
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.PUBLISHING_GUIDELINES, createOpenGuidelinesListener(), true);
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.FEEDBACK, createFeedbackListener(), true);
        new MenuItem(helpMenu, SWT.SEPARATOR);
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.UPDATE_OPTIONS, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Platform.getInstance().openUpdateOptionDialog(shell);
            }
        }, true);
        addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.CHECK_FOR_UPDATES, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                UpdateChecker.check(shell);
            }
        }, true);

        // Skipped on platforms that have an application menu
        if (!Platform.getInstance().hasApplicationMenu()) {
            new MenuItem(helpMenu, SWT.SEPARATOR);
            addEntryItemWithListener(helpMenu, SWT.PUSH, MenuEntry.ABOUT, new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    Platform.getInstance().openAboutDialog(shell);
                }
            }, true);
        }

    }

    private void clearHelpMenu() {
        // Same dispose-and-replace pattern as clearFileMenu, applied to the Help drop-down.
        MenuItem[] items = helpMenu.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }
        helpMenu.dispose();
        helpMenu = new Menu(shell, SWT.DROP_DOWN);
        helpMenuItem.setMenu(helpMenu);

    }

    void loadPlugins() {
        // Reads back the bar installed by buildMenuBar. Calling this first would leave bar null or
        // point it at another bar.
        Menu bar = shell.getMenuBar();
        
        final PluginManager pluginManager = new PluginManager();
        // The load arguments give plugins the shell, a fresh SwtPluginReader wrapper on each
        // getReader call, and this same manager.
        pluginManager.initializePlugins(new IPluginLoadArgs() {
            @Override
            public Shell getParentShell() {
                return shell;
            }

            @Override
            public IReader getReader() {
                return new SwtPluginReader(reader);
            }

            @Override
            public IPluginManager getPluginManager() {
                return pluginManager;
            }
        });

        this.viewPlugins = pluginManager.getViewPlugins();
        this.menuBarPlugins = pluginManager.getMenuBarPlugins();
        reader.setViewPlugins(viewPlugins);

        // The Plugins cascade is appended after Help and only when at least one menu bar plugin
        // exists. rebuildMenus does not touch it.
        if (!menuBarPlugins.isEmpty()) {
            MenuItem pluginItem = new MenuItem(bar, SWT.CASCADE);
            Menu pluginMenu = new Menu(shell, SWT.DROP_DOWN);
            pluginItem.setText(MenuEntry.PLUGINS_MENU.getText());
            pluginItem.setMenu(pluginMenu);


            for (final IMenuBarPlugin plugin : menuBarPlugins) {
                // The plugin chooses the item style and optional accelerator. The selected item
                // itself is passed to handle, so the plugin can inspect it, for example its check
                // state.
                final MenuItem pluginItem2 = new MenuItem(pluginMenu, plugin.getStyle());
                Integer accelerator = plugin.getAccelerator();
                if (accelerator != null) {
                    pluginItem2.setAccelerator(accelerator);
                }
                pluginItem2.setText(plugin.getText());
                pluginItem2.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        plugin.handle(new IPluginMenuSelectedArgs() {
                            
                            @Override
                            public MenuItem getMenuItem() {
                                return pluginItem2;
                            }
                        });
                    }
                });
            }
        }
    }


    /**
     * Adds a Transcode submenu with Now, Search and Automatically, in that order, plus Preferences
     * and a UDC radio submenu. Other methods reach the Automatically check item by index 2 and the
     * UDC disabled item by index 1, so reordering these calls breaks them.
     */
    private void buildToolsMenu(Menu menuBar) {

        toolsMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        toolsMenu = new Menu(shell, SWT.DROP_DOWN);
        toolsMenuItem.setMenu(toolsMenu);
        toolsMenuItem.setText(MenuEntry.TOOLS_MENU.getText());

        transcodeMenuItem = new MenuItem(toolsMenu, SWT.CASCADE);
        transcodeMenuItem.setText(SWTReader.getKprMessages().getString("Transcode"));
        // The submenu is parented to the Tools drop-down rather than the shell.
        transcodeMenu = new Menu(toolsMenu);
        transcodeMenuItem.setMenu(transcodeMenu);

        addEntryItemWithListener(transcodeMenu, SWT.PUSH, MenuEntry.TRANSCODE_NOW, createTranscodeNowListener(), true);
        addEntryItemWithListener(transcodeMenu, SWT.PUSH, MenuEntry.TRANSCODE_SEARCH, createSearchListener(), true);
        addEntryItemWithListener(transcodeMenu, SWT.CHECK, MenuEntry.TRANSCODE_AUTOMATICALLY, createTranscodeAutoListener(), true);
        // Both the submenu and its cascade start disabled. refreshToolsMenu later restores the
        // state rebuildMenus captured.
        transcodeMenu.setEnabled(false);
        transcodeMenuItem.setEnabled(false);

        addEntryItemWithListener(toolsMenu, SWT.PUSH, MenuEntry.PREFERENCES, createPreferencesListener(), true);

        udcMenuItem = addEntryItemWithListener(toolsMenu, SWT.CASCADE, MenuEntry.UDC_MENU, null, true);
        udcMenu = new Menu(toolsMenu);
        udcMenuItem.setMenu(udcMenu);

        addEntryItemWithListener(udcMenu, SWT.RADIO, MenuEntry.UDC_ENABLED, createUdcListener(), true);
        addEntryItemWithListener(udcMenu, SWT.RADIO, MenuEntry.UDC_DISABLED, createUdcListener(), true);

        // Index 0 is UDC_ENABLED and 1 is UDC_DISABLED, so the stored flag picks which radio
        // starts checked.
        int i = 0;
        if (PreviewerState.getUdcDisabled()) {
            i = 1;
        }
        udcMenu.getItem(i).setSelection(true);
    }

    /**
     * Same structure as buildToolsMenu, but it takes its enabled state from docLoaded. Unlike the
     * build, it also restores the Automatically check from the reader's stored setting.
     */
    private void refreshToolsMenu(boolean docLoaded) {
        toolsMenuItem.setText(MenuEntry.TOOLS_MENU.getText());

        transcodeMenuItem = new MenuItem(toolsMenu, SWT.CASCADE);
        transcodeMenuItem.setText(SWTReader.getKprMessages().getString("Transcode"));
        transcodeMenu = new Menu(toolsMenu);
        transcodeMenuItem.setMenu(transcodeMenu);

        addEntryItemWithListener(transcodeMenu, SWT.PUSH, MenuEntry.TRANSCODE_NOW, createTranscodeNowListener(), true);
        addEntryItemWithListener(transcodeMenu, SWT.PUSH, MenuEntry.TRANSCODE_SEARCH, createSearchListener(), true);
        addEntryItemWithListener(transcodeMenu, SWT.CHECK, MenuEntry.TRANSCODE_AUTOMATICALLY, createTranscodeAutoListener(), true);
        transcodeMenu.setEnabled(docLoaded);
        transcodeMenuItem.setEnabled(docLoaded);
        // Boolean.parseBoolean is true only for "true" in any case. A null or other stored value
        // leaves the item unchecked.
        transcodeMenu.getItem(2).setSelection(Boolean.parseBoolean(reader.getTranscodeAutomatically()));

        addEntryItemWithListener(toolsMenu, SWT.PUSH, MenuEntry.PREFERENCES, createPreferencesListener(), true);

        udcMenuItem = addEntryItemWithListener(toolsMenu, SWT.CASCADE, MenuEntry.UDC_MENU, null, true);
        udcMenu = new Menu(toolsMenu);
        udcMenuItem.setMenu(udcMenu);

        addEntryItemWithListener(udcMenu, SWT.RADIO, MenuEntry.UDC_ENABLED, createUdcListener(), true);
        addEntryItemWithListener(udcMenu, SWT.RADIO, MenuEntry.UDC_DISABLED, createUdcListener(), true);

        int i = 0;
        if (PreviewerState.getUdcDisabled()) {
            i = 1;
        }
        udcMenu.getItem(i).setSelection(true);

    }

    private void clearToolsMenu() {
        // Disposes the Tools items, including the Transcode and UDC cascades, then replaces the
        // drop-down. refreshToolsMenu reassigns the transcode and UDC fields afterwards.
        MenuItem[] items = toolsMenu.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }
        toolsMenu.dispose();
        toolsMenu = new Menu(shell, SWT.DROP_DOWN);
        toolsMenuItem.setMenu(toolsMenu);

    }

    /**
     * Assumes a previewer exists, since its shell becomes the dialog parent.
     */
    private SelectionAdapter createPreferencesListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent ignored) {

                new LanguageSettingsDialog().open(reader.previewer.getShell(), true);
            }
        };
    }

    private SelectionAdapter createTranscodeNowListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                // Marks a transcode as pending before the dialog opens on the previewer's shell.
                reader.previewer.setTranscodePending(true);
                reader.previewer.getTranscodeDialog().open(reader.previewer.getShell(), true);

            }
        };
    }

    private SelectionAdapter createSearchListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                // Reuses the search window when its shell exists and is not disposed, giving it
                // focus. Otherwise a new one is opened.
                SearchWindow viewer = reader.previewer.getSearchWindow();
                if (viewer.getWindow() != null && !viewer.getWindow().isDisposed()) {
                    viewer.getWindow().forceFocus();
                } else {
                    viewer.open(reader.previewer.getShell(), false);
                }
            }
        };
    }

    private SelectionAdapter createTranscodeAutoListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                // SWT has already toggled the check item when this runs, so its selection is the
                // new value. It is persisted as the string "true" or "false" and applied to the
                // previewer's transcode settings.
                boolean select = transcodeMenu.getItem(2).getSelection();
                reader.setTranscodeAutomatically(select ? "true" : "false");
                reader.previewer.getTranscodeSettings().setAutomatic(select);

            }
        };
    }

    private SelectionAdapter createUdcListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Both UDC radios share this listener. SWT notifies the deselected and the
                // selected radio, and both calls read item 1, so the stored flag ends up the same.
                PreviewerState.setUdcDisabled(udcMenu.getItem(1).getSelection());
            }
        };
    }

    private SelectionAdapter createOpenInNewProcessListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                reader.openBookInNewProcess(userGuidePath);

            }
        };
    }

    private SelectionAdapter createOpenGuidelinesListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Asks the platform for the command that opens the URL, then blocks the UI thread
                // until that process exits.
                List command = Platform.getInstance().openURLCommand(publishingGuidelinesUrl);
                CommandProcess launcher = new CommandProcess(command, false);
                Process proc = null;
                try {
                    proc = launcher.start();
                    proc.waitFor();
                }
                catch (IOException ioe) {
                    logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ioe);
                }
                catch (InterruptedException ie) {
                    logger.log(Level.WARNING, "Interrupted Exception", ie);
                }
                // Failure means the process never started (proc is null) or it exited with a
                // non-zero code. Either way the user is shown the URL to open manually.
                if (proc == null || (proc != null && proc.exitValue() != 0)) {
                    reader.showErrorMessage("Could not open default browser,please  check Kindle Publishing Guidelines at " + publishingGuidelinesUrl,
                            "Error Opening Browser");
                }

            }
        };
    }

    private SelectionAdapter createFeedbackListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The address comes from the FEEDBACK_E_ADDR configuration property and is trimmed
                // before the platform builds the mail command. The launcher is created with true
                // here, unlike the browser launcher, and its output is checked below.
                String mailAddress = Platform.getInstance().getconfigProperty("FEEDBACK_E_ADDR");
                List command = Platform.getInstance().getMailingCommand(mailAddress.trim());
                CommandProcess launcher = new CommandProcess(command, true);
                boolean isExecSuccess = true;
                Process proc = null;
                try {
                    proc = launcher.start();
                    proc.waitFor();
                }
                catch (IOException ioe) {
                    logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ioe);
                    isExecSuccess = false;
                }
                catch (InterruptedException ie) {
                    logger.log(Level.WARNING, "Interrupted Exception", ie);
                    isExecSuccess = false;

                }
                // any output from the mailing command counts as a failure
                if (isExecSuccess == true) {
                    if (launcher.getOutput().length() > 0) {
                        isExecSuccess = false;
                    }
                }
                // An exception from start or waitFor, or any output, leads to an error dialog that
                // shows the address.
                if (isExecSuccess == false) {
                    reader.showErrorMessage("Could not open default mailing client,please send us the feedback at " + mailAddress,
                            "Feedback");
                }

            }
        };
    }

    /**
     * 
     * This method fills out the List of Files that have been opened recently
     */
    void refreshRecentBooks() {
        // Each call attaches a new submenu and disables the cascade. It is re-enabled only when
        // the list is non-empty, so an empty list leaves Recent Books greyed out.
        List<String> recentFiles = RecentFiles.getFiles();

        Menu recentMenu = new Menu(fileMenu);
        recentBooksItem.setMenu(recentMenu);
        recentBooksItem.setEnabled(false);

        if (recentFiles.size() == 0) {
            return;
        }

        recentBooksItem.setEnabled(true);

        for (int i = 0; i < recentFiles.size(); i++) {

            final String path = recentFiles.get(i);
            String shortname = path;
            // For example, a 100-character path becomes "~" followed by its last 75 characters, 76
            // in total. Each item's listener still opens the full path it captured.
            if (shortname.length() > 75) {
                // keep only the last 75 characters of long paths
                shortname = "~" + shortname.substring(shortname.length() - 75, shortname.length());
            }
            addMenuItem(recentMenu, SWT.PUSH, shortname, null, new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    reader.createSelector(false).open(path);
                }
            }, true);
        }

        new MenuItem(recentMenu, SWT.SEPARATOR);
        // Clearing empties the stored list and calls this method again, which swaps in an empty
        // submenu and disables the cascade.
        SelectionAdapter clearRecentSelector = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                RecentFiles.clear();

                refreshRecentBooks(); // updates the menu items
            }
        };

        addEntryItemWithListener(recentMenu, SWT.PUSH, MenuEntry.CLEAR_RECENT_BOOKS, clearRecentSelector, true);

    }

    /**
     * Fills out the GoToMenu with the various options available to this reader
     */
    void populateGoToMenu(PreviewDocument document) {
        // Assumes reader.previewer and its book are set, since the table of contents and page
        // number checks read them directly. Items added through addEntryItem get the reader's
        // command listener for the entry, but only when enabled.
        addEntryItem(goToMenu, SWT.PUSH, MenuEntry.GO_TO_COVER, true);
        addEntryItemWithListener(goToMenu, SWT.PUSH, MenuEntry.GO_TO_LOCATION, new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                reader.openGotoUserLocationDialog();
            }
        }, true);

        addEntryItem(goToMenu, SWT.PUSH, MenuEntry.GO_TO_BEGINNING, true);
        addEntryItem(goToMenu, SWT.PUSH, MenuEntry.GO_TO_TABLE_OF_CONTENTS, reader.previewer.tableOfContents.isAvailable());
        addEntryItem(goToMenu, SWT.PUSH, MenuEntry.GO_TO_NEXT_PAGE, true);
        addEntryItem(goToMenu, SWT.PUSH, MenuEntry.GO_TO_PREVIOUS_PAGE, true);
        addEntryItem(goToMenu, SWT.PUSH, MenuEntry.GO_TO_END, true);
        addEntryItem(goToMenu, SWT.PUSH, MenuEntry.GO_TO_PAGE, reader.previewer.book.hasPageNumbers());

        // these options are not valid in the paperwhite skin
        DeviceSkin skin = reader.previewer.getSkin();

        // Next and Previous Section are left out for that skin and for fixed-layout books.
        if (skin != DeviceSkins.paperwhiteSkin && !reader.previewer.fixedLayout) {
            addEntryItemWithListener(goToMenu, SWT.PUSH, MenuEntry.GO_TO_NEXT_SECTION, new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    reader.previewer.getNavigator().nextSection(true);
                }
            }, true);
            
            addEntryItemWithListener(goToMenu, SWT.PUSH, MenuEntry.GO_TO_PREVIOUS_SECTION, new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    reader.previewer.getNavigator().previousSection(true);
                }
            }, true);
        }

        addEntryItem(goToMenu, SWT.CASCADE, MenuEntry.GO_TO_NCX, true);

        String languageTag = null;
        if (reader.previewer.book != null) {
            languageTag = LanguageTag.fromLCID(reader.previewer.book.getLocaleId());
        }
        // Search is offered only for reflowable books outside the listed skins, and only when the
        // book's language tag is known and contains neither "ja" nor "zh".
        if (skin != DeviceSkins.iPadSkin && skin != DeviceSkins.iPhoneSkin && skin != DeviceSkins.paperwhiteSkin && !reader.previewer.fixedLayout 
                && languageTag != null && !languageTag.contains("ja") && !languageTag.contains("zh")) {
            new MenuItem(goToMenu, SWT.SEPARATOR);
            addEntryItemWithListener(goToMenu, SWT.PUSH, MenuEntry.SEARCH, new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {

                    IndexView indexView = PreviewerPanel.getIndexView();
                    // The dialog opens unless the index view is visible while the document view
                    // disallows search.
                    if (indexView == null || !indexView.isVisible() || (indexView.isVisible() && reader.previewer.getDocumentView().isSearchAllowed())) {
                        reader.openSearchDialog();
                    }
                }
            }, true);
        }

        // NCX entries are appended last by NcxUtils, which receives this menu bar and the Go To
        // drop-down.
        NcxUtils.addNcxItems(reader.previewer.getDocumentView().getNcx(), this, reader.previewer, goToMenu);

    }

    /**
     * Clears the Go to Menu entirely
     */
    void clearGoToMenu() {
        // Same dispose-and-replace pattern as the other clear methods, so populateGoToMenu always
        // starts from an empty drop-down.
        MenuItem[] items = goToMenu.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }
        goToMenu.dispose();
        goToMenu = new Menu(shell, SWT.DROP_DOWN);
        goToMenuItem.setMenu(goToMenu);

    }

    void updateDocumentMenus(PreviewDocument document, boolean enabled) {
        // Enables or disables the top-level items and their current drop-downs before the clear
        // calls below replace those drop-downs.
        goToMenuItem.setEnabled(enabled);
        openInMenuItem.setEnabled(enabled);

        openInMenu.setEnabled(enabled);
        goToMenu.setEnabled(enabled);

        // Clearing before populating keeps repeated loads from stacking duplicate entries. When
        // disabled, both menus are left empty.
        if (enabled) {
            clearGoToMenu();
            clearOpenInMenu();
            populateGoToMenu(document);
            populateOpenInMenu(document);
            // updates the recent files list as well
            refreshRecentBooks();
        } else { // reset all menu items
            clearGoToMenu();
            clearOpenInMenu();
        }
    }

    private void populateOpenInMenu(PreviewDocument document) {
        // The book path captured here is what the native reader entry opens.
        final BookInfo bookInfo = document.getBookInfo();

        addEntryItem(openInMenu, SWT.PUSH, MenuEntry.OPEN_IN_PREVIEWER, true).setEnabled(true);

        // The editor entry is enabled and wired only when the loaded book is editable.
        addEntryItem(openInMenu, SWT.PUSH, MenuEntry.OPEN_IN_EDITOR, reader.previewer.book.isEditable()).setEnabled(reader.previewer.book.isEditable());

        SelectionAdapter normalListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (Platform.getInstance().isLocalPlatformReaderAvailable()) {
                    if (!Platform.getInstance().openBookInLocalPlatformReader(bookInfo.getPath())) {
                        MessageDialogs.showError(shell, Platform.getInstance().getBookNotOpeningInNativeReaderString());
                    }
                } else {
                    MessageDialogs.showNativeReaderUnavailable(shell);
                }
            }
        };
        // The native reader entry is disabled for ASIN content and for MOBI_8 books. When clicked,
        // it shows an error if the platform has no local reader or fails to open the book.
        addMenuItem(openInMenu, SWT.PUSH, MenuEntry.OPEN_IN_NATIVE_READER.getText(), null, normalListener, true).setEnabled(!reader.isAsin() && reader.previewer.getBookFormat() != BookFormat.MOBI_8);

        // Copies the document's logging flag onto the reader each time Open In is repopulated.
        if (!document.isLoggingEnabled()) {
            this.reader.setLoggingEnabled(false);
        } else {
            this.reader.setLoggingEnabled(true);
        }
    }

    private void clearOpenInMenu() {
        // Disposes the Open In items and drop-down and attaches an empty replacement to the same
        // cascade.
        MenuItem[] items = openInMenu.getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }
        openInMenu.dispose();
        openInMenu = new Menu(shell, SWT.DROP_DOWN);
        openInMenuItem.setMenu(openInMenu);

    }

    /**
     * Wires the entry to the reader's MenuCommandListener for its command. An entry without a
     * command gets no listener.
     */
    private MenuItem addEntryItem(Menu menu, int style, MenuEntry entry, boolean enabled) {
        SelectionListener listener = null;
        if (entry.getCommand() != null) {
            listener = reader.new MenuCommandListener(entry.getCommand());
        }
        return addEntryItemWithListener(menu, style, entry, listener, enabled);
    }

    /**
     * Takes the entry's localized text and accelerator, so every call site stays in sync with
     * MenuEntry.
     */
    private MenuItem addEntryItemWithListener(Menu menu, int style, MenuEntry entry, SelectionListener listener, boolean enabled) {
        return addMenuItem(menu, style, entry.getText(), entry.getAccelerator(), listener, enabled);
    }

    /**
     * The accelerator is optional. The listener is attached only when the item starts enabled, so
     * enabling a disabled item later does not make it respond.
     */
    public MenuItem addMenuItem(Menu menu, int style, String text, Integer keyStroke, SelectionListener listener, boolean enabled) {
        MenuItem item = new MenuItem(menu, style);
        item.setText(text);
        if (keyStroke != null) {
            item.setAccelerator(keyStroke);
        }
        item.setEnabled(enabled);
        if (listener != null && enabled) {
            item.addSelectionListener(listener);
        }
        return item;
    }

    /**
     * Returns the current transcode submenu, which changes after rebuildMenus.
     */
    public Menu getTranscodeMenu() {
        return this.transcodeMenu;
    }

    /**
     * Go To and Open In only get new titles here. Their contents are rebuilt on the next
     * updateDocumentMenus call.
     */
    public void rebuildMenus() {
        // update top level menus
        openInMenuItem.setText(MenuEntry.OPEN_IN_MENU.getText());
        goToMenuItem.setText(MenuEntry.GO_TO_MENU.getText());

        // clear out everyting and rebuild File menu
        clearFileMenu();
        refreshFileMenu();

        // clear out things and rebuild the view mode menu
        clearViewModeMenu();
        refreshViewModeMenu();

        clearHelpMenu();
        refreshHelpMenu();

        // keep the enabled state of the transcode menu
        boolean status = transcodeMenu.getEnabled();

        clearToolsMenu();
        refreshToolsMenu(status);

        // reset the localized url
        publishingGuidelinesUrl = SWTReader.getKprMessages().getString("publishing_guidelines");
        userGuidePath = "./lib/" + SWTReader.getKprMessages().getString("userguide");

    }

    /**
     * Initialized from the message bundle when the class loads, and replaced by rebuildMenus.
     */
    private static String publishingGuidelinesUrl = SWTReader.getKprMessages().getString("publishing_guidelines");

    /**
     * Returns the cascade created by the latest build or refresh of the Tools menu.
     */
    public MenuItem getTranscodeMenuItem() {
        return transcodeMenuItem;
    }


    public MenuItem getViewModeMenuItem() {
        return viewModeMenuItem;
    }

    /**
     * Returns the Close entry from the latest File menu build or refresh.
     */
    public MenuItem getCloseBookItem() {
        return closeBookItem;
    }

}
