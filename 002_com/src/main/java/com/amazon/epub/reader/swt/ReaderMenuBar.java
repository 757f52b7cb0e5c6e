/*
 * Builds and maintains the SWT menu bar of the reader shell. The bar holds File, View, Go to,
 * Devices, Utilities and Help menus in that order, and loadPlugins appends a Plugins menu once the
 * bar exists. View and Go to start empty and disabled; updateMenus fills them from the open book
 * through the reader's preview manager and empties them again when no book is loaded. refresh
 * re-reads localized texts by disposing each dropdown and calling the matching refresh builder, so
 * each clear method must run before its rebuild or items would be appended twice. Most actions
 * either call the reader directly or go through the reader's ItemSelectionListener, keyed by a
 * MenuAction request id.
 */
package com.amazon.epub.reader.swt;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.common.IMenuBarPlugin;
import com.amazon.common.IPluginLoadArgs;
import com.amazon.common.IPluginManager;
import com.amazon.common.IPluginMenuSelectedArgs;
import com.amazon.common.IReader;
import com.amazon.common.IViewPlugin;
import com.amazon.common.PluginManager;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.language.LanguageSettingsDialog;
import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.plugin.SwtPluginReader;
import com.amazon.epub.reader.search.SearchResultsView;
import com.amazon.epub.reader.transcode.TranscodeStatusView;
import com.amazon.epub.reader.wrapper.ReaderViewManager;
import com.amazon.epub.reader.MenuAction;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.dalvilix.common.reader.BookInfo;
import com.amazon.dalvilix.common.reader.enums.BookFormatKind;
import com.amazon.dalvilix.common.reader.enums.DeviceKind;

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
 * Defines reader menu bar.
 */
public class ReaderMenuBar
{
    /**
     * Dropdown of the File menu; each clearFileMenu replaces it with a new Menu, so references
     * held elsewhere go stale after refresh.
     */
    private Menu fileMenu;
    private MenuItem fileMenuItem;
    /**
     * Close item, recreated on each File menu rebuild and enabled only while the preview manager
     * reports an open book; exposed through getCloseMenuItem.
     */
    private MenuItem closeMenuItem;
    /**
     * Open Recent cascade, whose submenu is replaced on every buildRecentFilesMenu call.
     */
    private MenuItem recentFilesMenuItem;
    /**
     * Dropdowns of the Go to and View menus; they stay empty until updateMenus fills them for an
     * open book.
     */
    private Menu navigateMenu;
    private Menu viewMenu;
    private MenuItem navigateMenuItem;
    private MenuItem viewMenuItem;
    /**
     * Devices dropdown holding one radio item per device kind.
     */
    private Menu previewMenu;
    private MenuItem previewMenuItem;
    private MenuItem helpMenuItem;
    private Menu helpMenu;
    private Menu utilitiesMenu;
    private MenuItem utilitiesMenuItem;
    /**
     * Transcode cascade under Utilities; it is disabled when first built, and refresh carries its
     * enabled state over to the rebuilt one.
     */
    private MenuItem transcodeMenuItem;
    /**
     * UDC cascade under Utilities, holding the enable and disable radio items.
     */
    private MenuItem udcMenuItem;
    private Menu udcMenu;
    private Menu transcodeMenu;
    /** The Search item of the Go to menu; null while the menu offers no search. */
    private MenuItem findItem;
    /**
     * Owner of the menu bar; its previewManager supplies the open book, skin and transcoder that
     * most listeners act on.
     */
    private final SWTReader reader;
    private final Shell shell;
    /**
     * One radio item per DeviceKind in the Devices menu; addPreviewItem overwrites the entry for
     * its kind, so after a rebuild the map holds only the new items.
     */
    private HashMap<DeviceKind, MenuItem> previewItems;

    /**
     * Set by loadPlugins and handed to the reader; null until then.
     */
    private List<IViewPlugin> viewPlugins;
    private List<IMenuBarPlugin> menuBarPlugins;

    /**
     * Read from the message bundle when the class loads and re-read by refresh so a language
     * change takes effect; listeners read it at selection time, not when the item is built.
     */
    private static String publishingGuidelinesUrl = SWTReader.getKprMessages().getString("publishing_guidelines");
    /**
     * Relative to the working directory, under lib; the file name comes from the message bundle
     * and is re-read by refresh.
     */
    private static String userGuidePath = "./lib/" + SWTReader.getKprMessages().getString("userguide");

    private Logger logger = Logger.getLogger(ReaderMenuBar.class.getName());

    /**
     * Only stores the owner and the shell; nothing is built until buildMenuBar runs.
     */
    ReaderMenuBar(SWTReader reader, Shell shell) {
        this.reader = reader;
        this.shell = shell;
    }

    /**
     * Builds menu bar.
     * 
     * @param isFloatableWindow
     *            passed on to the help menu
     */
    public void buildMenuBar(boolean isFloatableWindow) {
        // The build calls create the cascades left to right, so their order is the order shown on
        // the bar; Help stays last until loadPlugins appends Plugins after it.
        PlatformApplication platformInstance = PlatformLauncher.getPlatform();

        // The bar is installed on the shell before any menu is built, and loadPlugins later finds
        // it through shell.getMenuBar.
        final Menu menuBar = new Menu(this.shell, SWT.BAR);
        shell.setMenuBar(menuBar);
        platformInstance.setMenuBackGroundColor(menuBar);

        buildFileMenu(menuBar);
        buildViewMenu(menuBar);
        buildNavigateMenu(menuBar);
        buildPreviewMenu(menuBar);
        buildUtilitiesMenu(menuBar);

        buildHelpMenu(menuBar, isFloatableWindow);
    }

    /**
     * Builds File menu.
     * 
     * @param menuBar
     *            menu bar
     */
    private void buildFileMenu(Menu menuBar) {
        // Open is enabled in every case, Close only with an open book, and Exit exists only where
        // the platform has no application menu.
        this.fileMenu = new Menu(shell, SWT.DROP_DOWN);
        this.fileMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        this.fileMenuItem.setText(MenuAction.FileMenu.toMenuString());
        this.fileMenuItem.setMenu(this.fileMenu);

        addResourceItemWithListener(this.fileMenu, SWT.PUSH, MenuAction.OpenBook,
                new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        ReaderMenuBar.this.reader.openFileDialog();
                    }
                }, true);

        this.closeMenuItem = addResourceItemWithListener(this.fileMenu, SWT.PUSH, MenuAction.CloseBook,
                new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        ReaderMenuBar.this.reader.closeReader();
                    }
                }, true);

        // Without a preview manager or an open book the Close item starts disabled; it was created
        // enabled, so addMenuItem has already attached its listener and enabling it later makes it
        // work.
        if ((reader.previewManager == null) || !reader.previewManager.hasBookOpen())
        {
            closeMenuItem.setEnabled(false);
        }

        // A cascade with no listener: buildRecentFilesMenu attaches its submenu and sets whether
        // it is enabled.
        this.recentFilesMenuItem = addResourceItemWithListener(
                this.fileMenu,
                SWT.CASCADE, MenuAction.OpenRecent, null, true);

        buildRecentFilesMenu();

        // A separator and the Exit item are added only when the platform reports no application
        // menu; Exit closes the shell.
        if (!PlatformLauncher.getPlatform().hasApplicationMenu()) {
            new MenuItem(this.fileMenu, SWT.SEPARATOR);
            addResourceItemWithListener(this.fileMenu, SWT.PUSH, MenuAction.Exit,
                    new SelectionAdapter()
                    {
                        @Override
                        public void widgetSelected(SelectionEvent e)
                        {
                            ReaderMenuBar.this.shell.close();
                        }
                    }, true);
        }

    }

    /**
     * Rebuild/Refresh File menu.
     */
    private void refreshFileMenu() {
        // Fills the empty dropdown left by clearFileMenu with the same items as buildFileMenu. It
        // reuses the existing cascade and only resets its text, so the strings of the current
        // language appear.
        this.fileMenuItem.setText(MenuAction.FileMenu.toMenuString());
        addResourceItemWithListener(this.fileMenu, SWT.PUSH, MenuAction.OpenBook,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        ReaderMenuBar.this.reader.openFileDialog();
                    }
                }, true);

        this.closeMenuItem = addResourceItemWithListener(this.fileMenu, SWT.PUSH, MenuAction.CloseBook,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        ReaderMenuBar.this.reader.closeReader();
                    }
                }, true);
        // as when the menu is first built, there is nothing to close without a book
        closeMenuItem.setEnabled((reader.previewManager != null) && reader.previewManager.hasBookOpen());
        this.recentFilesMenuItem = addResourceItemWithListener(this.fileMenu,
                SWT.CASCADE, MenuAction.OpenRecent, null, true);

        buildRecentFilesMenu();

        if (!PlatformLauncher.getPlatform().hasApplicationMenu()) {
            new MenuItem(this.fileMenu, SWT.SEPARATOR);
            addResourceItemWithListener(this.fileMenu, SWT.PUSH, MenuAction.Exit,
                    new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            ReaderMenuBar.this.shell.close();
                        }
                    }, true);
        }
    }

    /**
     * Clear content of File menu.
     */
    private void clearFileMenu() {
        // Disposes every item and then the dropdown itself, and attaches a fresh empty dropdown to
        // the same cascade for refreshFileMenu to fill; the cascade keeps its place on the bar.
        MenuItem[] mis = this.fileMenu.getItems();
        if (mis != null) {
            for (int i = 0; i < mis.length; i++) {
                mis[i].dispose();
            }
        }
        this.fileMenu.dispose();
        this.fileMenu = new Menu(shell, SWT.DROP_DOWN);
        this.fileMenuItem.setMenu(this.fileMenu);
    }

    /**
     * Builds View menu
     * 
     * @param menuBar
     *            menu bar
     */
    private void buildViewMenu(Menu menuBar) {

        // Creates the View cascade with an empty dropdown and leaves it disabled; buildViewItems
        // fills it once a book is open.
        this.viewMenuItem = new MenuItem(menuBar, SWT.CASCADE);

        this.viewMenu = new Menu(shell, SWT.DROP_DOWN);

        this.viewMenuItem.setText(MenuAction.ViewMenu.toMenuString());
        this.viewMenuItem.setMenu(this.viewMenu);
        this.viewMenuItem.setEnabled(false);
    }

    /**
     * Builds navigate menu.
     * 
     * @param menuBar
     *            menu bar
     */
    private void buildNavigateMenu(Menu menuBar) {
        // Same shape as the View menu: an empty, disabled Go to cascade that buildNavigateItems
        // fills later.
        this.navigateMenuItem = new MenuItem(menuBar, SWT.CASCADE);

        this.navigateMenu = new Menu(shell, SWT.DROP_DOWN);

        this.navigateMenuItem.setText(MenuAction.GoToMenu.toMenuString());
        this.navigateMenuItem.setMenu(this.navigateMenu);
        this.navigateMenuItem.setEnabled(false);
    }

    /**
     * Mark passed device(independent of color) as selected.
     *
     * @param page
     *         reader page, page for which to mark user preferred device to true.
     */
    public void selectPreviewItem(ReaderPageBase page) {
        // All items are cleared first because setSelection on an SWT radio item does not clear its
        // siblings. Then the item for the page's kind, if one exists, is selected and the
        // navigation bar refreshed. Example: with TABLET selected and an EINK page, TABLET is
        // cleared and EINK selected; a page whose kind has no item leaves every item cleared.
        if (this.previewItems != null) {
            for( MenuItem item : this.previewItems.values() ) {
                item.setSelection( false );
            }
            MenuItem item = this.previewItems.get( page.getKind() );
            if (item != null) {
                item.setSelection( true );
                this.reader.navigationBar.refreshItems();
            }
        }
    }

    /**
     * Deselect the preview item of the page's device.
     *
     * @param page
     *            reader page, page for which to unmark user preferred device if true.
     */
    public void deselectPreviewItem(ReaderPageBase page) {
        // Clears only the page's own item and leaves the others as they are; a null page or an
        // unbuilt Devices menu does nothing.
        if (page == null) {
            return;
        }

        if (this.previewItems != null) {
            MenuItem item = this.previewItems.get(page.getKind());
            if (item != null) {
                item.setSelection(false);
                this.reader.navigationBar.refreshItems();
            }
        }
    }

    /**
     * Builds preview (devices) menu.
     * 
     * @param menuBar
     *            menu bar
     */
    private void buildPreviewMenu(Menu menuBar) {
        // Creates the map and one radio item per device kind, none selected; refreshPreviewMenu
        // instead selects the item that matches the current skin.
        this.previewMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        this.previewItems = new HashMap<DeviceKind, MenuItem>();
        this.previewMenu = new Menu(shell, SWT.DROP_DOWN);
        this.previewMenuItem.setMenu(this.previewMenu);

        this.previewMenuItem.setText(MenuAction.DevicesMenu.toMenuString());
        addPreviewItem(DeviceKind.EINK, previewMenu, false);
        addPreviewItem(DeviceKind.TABLET, previewMenu, false);
        addPreviewItem(DeviceKind.IOS, previewMenu, false);
    }

    /**
     * Rebuild/Refresh preview menu.
     */
    void refreshPreviewMenu() {
        this.previewMenuItem.setText(MenuAction.DevicesMenu.toMenuString());
        // The kind of the preview manager's current skin decides which of the three rebuilt items
        // starts selected, so at most one is.
        ReaderPageBase page = reader.getPreviewManager().getSkin();
        addPreviewItem(DeviceKind.EINK, previewMenu, page.getKind() == DeviceKind.EINK );
        addPreviewItem(DeviceKind.TABLET, previewMenu, page.getKind() == DeviceKind.TABLET );
        addPreviewItem(DeviceKind.IOS, previewMenu, page.getKind() == DeviceKind.IOS );
    }

    /**
     * Is device is available to preview.
     *
     * @param deviceKind
     *            device for which availability to preview needs to be checked.
     * @return true if page for device is available to render else false
     */
    public boolean isPreviewAvailable(DeviceKind deviceKind) {
        // ORs the result over every device of the kind. With no book open each device counts as
        // available; with a book, a device counts only if ReaderViewManager supports it. Example:
        // devices A and B, with A unsupported and B supported, gives true; a kind with no devices
        // gives false.
        boolean previewAvail = false;
        for (ReaderPageBase nextPage : deviceKind.getDevices()) {
            if ((this.reader != null) && (this.reader.previewManager != null) && this.reader.previewManager.hasBookOpen()) {
                previewAvail |= ReaderViewManager.getInstance().isSupported(nextPage);
            }
            else
            {
                previewAvail |= true;
            }
        }

        return previewAvail;
    }

    /**
     * Clear content of preview menu.
     */
    void clearPreviewMenu() {
        // Same dispose-and-replace as clearFileMenu; previewItems still holds the disposed items
        // until refreshPreviewMenu overwrites them.
        MenuItem[] mis = this.previewMenu.getItems();
        if (mis != null) {
            for (int i = 0; i < mis.length; i++) {
                mis[i].dispose();
            }
        }
        this.previewMenu.dispose();
        this.previewMenu = new Menu(shell, SWT.DROP_DOWN);
        this.previewMenuItem.setMenu(this.previewMenu);
    }

    /**
     * Adds preview items in menu.
     *
     * @param kind
     *         Device kind.
     * @param containingMenu
     *            menu to which preview item UI to be added.
     * @param selected
     *            whether the item starts selected.
     */
    private void addPreviewItem(final DeviceKind kind, Menu containingMenu, boolean selected) {
        // The item is registered in previewItems before its text and state are set, so
        // selectPreviewItem and deselectPreviewItem can find it by kind.
        MenuItem menuItem = new MenuItem(containingMenu, SWT.RADIO);
        this.previewItems.put(kind, menuItem);
        menuItem.setText(SWTReader.getKprMessages().getString(kind.getLabel()));
        if (selected) {
            menuItem.setSelection(true);
        }

        // An unavailable kind gets a disabled item with no listener at all, so enabling it later
        // would not make it act.
        menuItem.setEnabled(isPreviewAvailable(kind));
        if (isPreviewAvailable(kind)) {
            menuItem.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // The device kind changes only when a preview manager exists; layout and pack
                    // then size the shell to the newly chosen device.
                    if (reader.previewManager != null) {
                        reader.previewManager.setDeviceKind(kind);
                        shell.layout();
                        shell.pack();
                    }
                }
            });
        }
    }

    /**
     * Build Help menu
     * 
     * @param menuBar
     *            menu bar
     */
    private void buildHelpMenu(Menu menuBar , final boolean isFloatableWindow) {
        // The Help items fall into three groups split by separators: guide and shortcuts,
        // guidelines and feedback, then update options and update check, with About added last on
        // some platforms.
        this.helpMenuItem = new MenuItem(menuBar, SWT.CASCADE);
        this.helpMenu = new Menu(shell, SWT.DROP_DOWN);
        this.helpMenuItem.setText(MenuAction.HelpMenu.toMenuString());
        this.helpMenuItem.setMenu(this.helpMenu);

        // Previewer help opens the user guide through openBookInNewProcess, not in this window.
        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.PreviewerHelp,
                createOpenBookListener(), true);
        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.KeyboardShortcuts,
                new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        MenuAction.openShortcutTable(shell);
                    }
                }, true);
        new MenuItem(this.helpMenu, SWT.SEPARATOR);

        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.PublishingGuidelines,
                createOpenBrowserListener(), true);
        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.SendFeedback,
                createFeedbackMailListener(), true);
        new MenuItem(this.helpMenu, SWT.SEPARATOR);

        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.HelpUpdateOptions,
                new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        PlatformLauncher.getPlatform().openUpdateOptionDialog(shell);
                    }
                }, true);

        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.HelpCheckForUpdate,
                new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        AutoUpdater.checkForUpdate(shell);
                    }
                }, true);

        // As in the File menu, About is added only when the platform has no application menu.
        if (!PlatformLauncher.getPlatform().hasApplicationMenu())
        {
            new MenuItem(this.helpMenu, SWT.SEPARATOR);
            addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.AboutPreviewer,
                    new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            PlatformLauncher.getPlatform().openAboutDialog(shell);
                        }
                    }, true);
        }
    }

    /**
     * Rebuild/Refresh Help menu
     *
     */
    private void refreshHelpMenu() {
        // Mirrors buildHelpMenu item for item and must follow clearHelpMenu; the help, guidelines
        // and feedback listeners are created anew.
        this.helpMenuItem.setText(MenuAction.HelpMenu.toMenuString());

        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.PreviewerHelp,
                createOpenBookListener(), true);
        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.KeyboardShortcuts,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        MenuAction.openShortcutTable(shell);
                    }
                }, true);
        new MenuItem(this.helpMenu, SWT.SEPARATOR);

        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.PublishingGuidelines,
                createOpenBrowserListener(), true);

        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.SendFeedback,
                createFeedbackMailListener(), true);
        new MenuItem(this.helpMenu, SWT.SEPARATOR);

        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.HelpUpdateOptions,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        PlatformLauncher.getPlatform().openUpdateOptionDialog(shell);
                    }
                }, true);

        addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.HelpCheckForUpdate,
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        AutoUpdater.checkForUpdate(shell);
                    }
                }, true);

        if (!PlatformLauncher.getPlatform().hasApplicationMenu()) {
            new MenuItem(this.helpMenu, SWT.SEPARATOR);
            addResourceItemWithListener(this.helpMenu, SWT.PUSH, MenuAction.AboutPreviewer,
                    new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            PlatformLauncher.getPlatform().openAboutDialog(shell);
                        }
                    }, true);
        }
    }

    /**
     * Clear content of Help menu.
     */
    private void clearHelpMenu() {
        // Same dispose-and-replace as clearFileMenu, leaving an empty dropdown for
        // refreshHelpMenu.
        MenuItem[] mis = this.helpMenu.getItems();
        if (mis != null) {
            for (int i = 0; i < mis.length; i++) {
                mis[i].dispose();
            }
        }
        this.helpMenu.dispose();
        this.helpMenu = new Menu(shell, SWT.DROP_DOWN);
        this.helpMenuItem.setMenu(this.helpMenu);
    }

    /**
     * Reads the bar from the shell, so it must run after buildMenuBar; the Plugins cascade goes
     * after Help. refresh neither rebuilds nor retitles it.
     */
    void loadPlugins() {
        Menu bar = shell.getMenuBar();
        
        final PluginManager pluginManager = new PluginManager();
        // Each getReader call wraps the reader in a new SwtPluginReader, and getPluginManager
        // returns the manager being initialized, so plugins can reach it while they load.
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
        // View plugins are passed to the reader; only menu bar plugins get items here.
        reader.setViewPlugins(viewPlugins);

        // With no menu bar plugins no Plugins cascade is created at all.
        if (!menuBarPlugins.isEmpty()) {
            MenuItem pluginItem = new MenuItem(bar, SWT.CASCADE);
            Menu pluginMenu = new Menu(shell, SWT.DROP_DOWN);
            pluginItem.setText(MenuAction.PluginsMenu.toMenuString());
            pluginItem.setMenu(pluginMenu);


            for (final IMenuBarPlugin plugin : menuBarPlugins) {
                // Each plugin chooses its item style and an optional accelerator; on selection it
                // receives arguments exposing its own item, for example to read a check state.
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
     * Builds Utilities menu
     * 
     * @param menuBar
     *            The menu bar.
     */
    private void buildUtilitiesMenu(Menu menuBar) {
        // The Transcode submenu holds three items in fixed order: path, status, and the automatic
        // check item at index 2, which createTranscodeToggleListener and refreshUtilitiesMenu read
        // by index.
        this.utilitiesMenuItem = new MenuItem(menuBar, SWT.CASCADE);

        this.utilitiesMenu = new Menu(shell, SWT.DROP_DOWN);

        this.utilitiesMenuItem.setMenu(this.utilitiesMenu);
        this.utilitiesMenuItem.setText(MenuAction.UtilitiesMenu.toMenuString());

        this.transcodeMenuItem = new MenuItem(this.utilitiesMenu, SWT.CASCADE);
        this.transcodeMenuItem.setText(SWTReader.getKprMessages().getString("Transcode"));

        this.transcodeMenu = new Menu(this.utilitiesMenu);
        this.transcodeMenuItem.setMenu(this.transcodeMenu);

        addResourceItemWithListener(this.transcodeMenu, SWT.PUSH, MenuAction.SetFfmpegPath,
                createFfmpegPathListener(), true);
        addResourceItemWithListener(this.transcodeMenu, SWT.PUSH, MenuAction.TranscodeStatus,
                createFocusOrOpenListener(), true);
        addResourceItemWithListener(this.transcodeMenu, SWT.CHECK, MenuAction.TranscodeAutomatically,
                createTranscodeToggleListener(), true);
        // Transcoding starts disabled here; other code can enable it through getTranscodeMenu and
        // getTranscodeMenuItem.
        this.transcodeMenu.setEnabled(false);
        this.transcodeMenuItem.setEnabled(false);

        addResourceItemWithListener(this.utilitiesMenu, SWT.PUSH, MenuAction.Language,
                createOpenDialogListener(), true);

        // The UDC cascade holds two radio items, enable at index 0 and disable at index 1; the
        // toggle listener reads index 1, and the default selection is chosen by index.
        this.udcMenuItem = addResourceItemWithListener(this.utilitiesMenu,
                SWT.CASCADE, MenuAction.Udc, null, true);
        this.udcMenu = new Menu(utilitiesMenu);
        this.udcMenuItem.setMenu(this.udcMenu);
        addResourceItemWithListener(this.udcMenu, SWT.RADIO, MenuAction.UdcEnable,
                createUdcToggleListener(), true);
        addResourceItemWithListener(this.udcMenu, SWT.RADIO, MenuAction.UdcDisable,
                createUdcToggleListener(), true);
        // Example: getUdcDisabled returning true selects index 1, the disable item; otherwise the
        // enable item at index 0 is selected.
        int defaultIndex = 0;
        if (PlatformApplication.getUdcDisabled())
        {
            defaultIndex = 1;
        }
        this.udcMenu.getItem(defaultIndex).setSelection(true);
    }

    /**
     * Rebuild/Refresh Utilities menu
     * 
     * @param transcodeMenuEnabled
     *            transcode menu shall be enabled or not
     */
    private void refreshUtilitiesMenu(boolean transcodeMenuEnabled) {
        // Fills the fresh dropdown from clearUtilitiesMenu with the same items as
        // buildUtilitiesMenu, but applies the enabled state saved by refresh instead of starting
        // disabled.
        this.utilitiesMenuItem.setText(MenuAction.UtilitiesMenu.toMenuString());
        
        this.transcodeMenuItem = new MenuItem(utilitiesMenu, SWT.CASCADE);
        this.transcodeMenuItem.setText(SWTReader.getKprMessages().getString("Transcode"));

        this.transcodeMenu = new Menu(utilitiesMenu);
        this.transcodeMenuItem.setMenu(transcodeMenu);

        addResourceItemWithListener(this.transcodeMenu, SWT.PUSH,
                MenuAction.SetFfmpegPath, createFfmpegPathListener(), true);

        addResourceItemWithListener(this.transcodeMenu, SWT.PUSH,
                MenuAction.TranscodeStatus, createFocusOrOpenListener(), true);

        addResourceItemWithListener(this.transcodeMenu, SWT.CHECK,
                MenuAction.TranscodeAutomatically, createTranscodeToggleListener(), true);
        this.transcodeMenu.setEnabled(transcodeMenuEnabled);
        this.transcodeMenuItem.setEnabled(transcodeMenuEnabled);

        // Unlike the first build, the automatic check item is restored from the reader's stored
        // string; parseBoolean gives true only for "true" in any letter case, so null or any other
        // value leaves it unchecked.
        this.transcodeMenu.getItem(2).setSelection(
                Boolean.parseBoolean(this.reader.getTranscodeAutomatically()));

        addResourceItemWithListener(this.utilitiesMenu, SWT.PUSH, MenuAction.Language,
                createOpenDialogListener(), true);

        this.udcMenuItem = addResourceItemWithListener(this.utilitiesMenu,
                SWT.CASCADE, MenuAction.Udc, null, true);
        this.udcMenu = new Menu(utilitiesMenu);
        this.udcMenuItem.setMenu(this.udcMenu);
        addResourceItemWithListener(this.udcMenu, SWT.RADIO, MenuAction.UdcEnable,
                createUdcToggleListener(), true);
        addResourceItemWithListener(this.udcMenu, SWT.RADIO, MenuAction.UdcDisable,
                createUdcToggleListener(), true);
        int defaultIndex = 0;
        if (PlatformApplication.getUdcDisabled())
        {
            defaultIndex = 1;
        }
        this.udcMenu.getItem(defaultIndex).setSelection(true);
    }

    /**
     * Clear content of Utilities menu.
     */
    private void clearUtilitiesMenu() {
        // The disposed items include the Transcode and UDC cascades, which refreshUtilitiesMenu
        // recreates along with their submenus.
        MenuItem[] mis = utilitiesMenu.getItems();
        if (mis != null) {
            for (int i = 0; i < mis.length; i++) {
                mis[i].dispose();
            }
        }
        utilitiesMenu.dispose();
        this.utilitiesMenu = new Menu(shell, SWT.DROP_DOWN);
        this.utilitiesMenuItem.setMenu(this.utilitiesMenu);
    }

    /**
     * Creates a listener that opens the settings dialog.
     * 
     * @return Selection Adapter that opens Settings dialog
     */
    private SelectionAdapter createOpenDialogListener()
    {
        // The language dialog opens on the preview manager's shell, which therefore must exist
        // when the item is selected.
        SelectionAdapter dialogListener = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                new LanguageSettingsDialog().open(
                        ReaderMenuBar.this.reader.previewManager.getShell(), true);
            }
        };
        return dialogListener;
    }

    /**
     * Creates a listener that opens the FFmpeg path dialog from the menu.
     * 
     * @return Selection Adapter that opens the FFmpeg path dialog
     */
    private SelectionAdapter createFfmpegPathListener()
    {
        // The preview manager is looked up when the item is selected, so the listener acts on
        // whichever manager the reader holds at that moment.
        SelectionAdapter ffmpegPathListener = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                // Opened from the menu: closing the dialog then leaves automatic transcoding on.
                ReaderMenuBar.this.reader.previewManager.setManualTranscode(true);
                ReaderMenuBar.this.reader.previewManager.getFfmpegPathDialog().open(ReaderMenuBar.this.reader.previewManager.getShell(),
                        true);
            }
        };
        return ffmpegPathListener;
    }

    /**
     * Create a listener to focus the transcode status view if it is open. If the view is
     * closed, open it.
     * 
     * @return Selection Adapter that focuses or opens the transcode status view
     */
    private SelectionAdapter createFocusOrOpenListener()
    {
        // A status view shell that is null because it was never opened, or disposed after closing,
        // leads to opening the view again; a live one only gets focus.
        SelectionAdapter listener = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                TranscodeStatusView statusView = ReaderMenuBar.this.reader.previewManager.getTranscodeStatusView();
                if ((statusView.getShell() != null)
                        && !statusView.getShell().isDisposed())
                {
                    statusView.getShell().forceFocus();
                }
                else
                {
                    statusView.open(ReaderMenuBar.this.reader.previewManager.getShell(), false);
                }
            }
        };
        return listener;
    }

    /**
     * Create a listener that toggles automatic transcoding.
     * 
     * @return SelectionAdapter listener for transcode automatically
     */
    private SelectionAdapter createTranscodeToggleListener()
    {
        // SWT has already flipped the check item when this runs, so index 2 gives the new state.
        // It is stored on the reader as the string "true" or "false", the form
        // refreshUtilitiesMenu parses, and passed on to the transcoder.
        SelectionAdapter autoListener = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                boolean transcodeAutomatically = ReaderMenuBar.this.transcodeMenu.getItem(2)
                        .getSelection();
                ReaderMenuBar.this.reader
                        .setTranscodeAutomatically(transcodeAutomatically ? "true" : "false");
                ReaderMenuBar.this.reader.previewManager.getTranscoder().setAutoTranscode(
                        transcodeAutomatically);
            }
        };
        return autoListener;
    }

    /**
     * Create a listener that toggles UDC support.
     * 
     * @return SelectionAdapter listener for UDC
     */
    private SelectionAdapter createUdcToggleListener()
    {
        // Both radio items share this listener type; SWT notifies both the item losing and the
        // item gaining selection, and each call writes the same value read from the disable item.
        // Example: choosing Disable selects index 1 and sets UDC disabled to true.
        SelectionAdapter udcListener = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                PlatformApplication.setUdcDisabled(ReaderMenuBar.this.udcMenu.getItem(1).getSelection());
            }
        };
        return udcListener;
    }

    /**
     * Creates a listener to open user guide.
     * 
     * @return Selection adapter that opens the user guide
     */
    private SelectionAdapter createOpenBookListener()
    {
        // userGuidePath is read when the item is selected, so a path reloaded by refresh also
        // applies to items built earlier.
        SelectionAdapter open = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                ReaderMenuBar.this.reader
                        .openBookInNewProcess(userGuidePath);
            }
        };
        return open;
    }

    /**
     * Create a listener that opens the Kindle publishing guidelines page in the default browser.
     * 
     * @return SelectionAdapter for publishing guidelines page
     */
    private SelectionAdapter createOpenBrowserListener()
    {
        SelectionAdapter openBrowser = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                // The platform supplies the command that opens the URL. The listener waits for it
                // to exit, and treats a start failure (no process) or a non-zero exit code as an
                // error, showing the URL so the user can open it by hand.
                List<String> openURLCommand = PlatformLauncher.getPlatform().openURLCommand(publishingGuidelinesUrl);

                ProcessRunner2 p = new ProcessRunner2(openURLCommand, false);

                Process process = null;

                try {
                    process = p.start();
                    process.waitFor();
                } catch (IOException ioException) {
                    ReaderMenuBar.this.logger.log(Level.WARNING,"Unexpected Error While Executing exec Command" , ioException);
                } catch (InterruptedException e) {
                    ReaderMenuBar.this.logger.log(Level.WARNING,"Interrupted Exception" , e);
                }
                if (process == null || process.exitValue() != 0) {
                    ReaderMenuBar.this.reader.
                            showErrorMessage("Could not open default browser,please " + " check Kindle" +
                                    " Publishing Guidelines at " + publishingGuidelinesUrl, "Error Opening Browser");
                }
            }
        };
        return openBrowser;
    }

    /**
     * Create a listener that opens the default mailing client.
     * 
     * @return SelectionAdapter for opening default Email client
     */
    private SelectionAdapter createFeedbackMailListener()
    {
        SelectionAdapter openFeedback = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                // Failure here means the command did not start, the wait was interrupted, or the
                // runner captured any error output; unlike the browser listener, the exit code is
                // not checked. The configured address appears in the error message.
                boolean error = false;
                Process process = null;
                String eAddr = PlatformLauncher.getPlatform().getconfigProperty("FEEDBACK_E_ADDR");
                // The configured address is trimmed before the platform builds the mail command
                // from it.
                List<String> mailingCommand = PlatformLauncher.getPlatform().getMailingCommand(eAddr.trim());

                ProcessRunner2 openMail = new ProcessRunner2(mailingCommand, true);
                try
                {
                    process = openMail.start();
                    process.waitFor();
                }
                catch (IOException ioException)
                {
                    ReaderMenuBar.this.logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ioException);
                    error = true;
                }
                catch (InterruptedException e)
                {
                    ReaderMenuBar.this.logger.log(Level.WARNING,"Interrupted Exception" , e);
                    error = true;
                }

                // Error output is checked only when no exception occurred, since error is already
                // set otherwise.
                if(!error && (openMail.getErrorOutput().length()) > 0)
                {
                    error = true;
                }

                if ( error ) {
                    ReaderMenuBar.this.reader.
                            showErrorMessage("Could not open default mailing client,please " + "send us the feedback at " + eAddr, "Feedback");
                }
            }
        };

        return openFeedback;
    }

    /**
     * Each call attaches a new submenu to the Open Recent cascade and disables the cascade; it is
     * enabled again only when at least one recent book exists. It runs from the File menu builds,
     * from updateMenus when a book opens, and from the clear action.
     */
    void buildRecentFilesMenu() {
        List<String> recentBooks = BookOpener.getRecentBooks();

        final Menu menu = new Menu(this.fileMenu);
        this.recentFilesMenuItem.setMenu(menu);
        this.recentFilesMenuItem.setEnabled(false);
        if (recentBooks.size() == 0) {
            return;
        }
        this.recentFilesMenuItem.setEnabled(true);
        for (int i = 0; i < recentBooks.size(); i++) {
            String path = recentBooks.get(i);
            String item = path;
            // Shorten long paths, keeping their end.
            if (item.length() > 75) {
                // Example: a 100-character path shows as '~' followed by its last 75 characters,
                // 76 in all; a path of 75 characters or fewer shows whole.
                item = '~' + item.substring(item.length() - 75, item.length());
            }

            // The label may be shortened, but the listener captures the full path and opens it
            // through a new BookOpener from the reader.
            addMenuItem(menu, SWT.PUSH, item , null, new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    BookOpener opener = ReaderMenuBar.this.reader.createBookOpener();
                    opener.openBook(path);
                }
            }, true);
        }

        // A separator and the Clear item follow the books; clearing empties the stored list and
        // rebuilds, which leaves the cascade disabled.
        new MenuItem(menu, SWT.SEPARATOR);
        SelectionAdapter clearImpl = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                BookOpener.clearRecentBooks();
                buildRecentFilesMenu();
            }
        };

        addResourceItemWithListener(menu, SWT.PUSH, MenuAction.ClearRecent, clearImpl, true);
    }

    /**
     * Needs an open book: it reads the preview manager's book view, current book and skin without
     * null checks. Items made with addResourceItem act through the reader's request-id listener;
     * the others call the reader or the image navigator directly.
     */
    void buildNavigateItems(ReaderView readerView)
    {
        addResourceItem(this.navigateMenu, SWT.PUSH, MenuAction.Home, true);
        addResourceItemWithListener(this.navigateMenu, SWT.PUSH, MenuAction.Location,
                new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent event)
                    {
                        ReaderMenuBar.this.reader.openGotoUserLocationDialog();
                    }
                }, true);
        addResourceItem(this.navigateMenu, SWT.PUSH, MenuAction.EndLocation, true);
        // Table of contents and Cover are enabled only when the book has them; an item created
        // disabled gets no listener.
        addResourceItem(this.navigateMenu, SWT.PUSH,
                    MenuAction.TableOfContents,this.reader.previewManager.bookView.hasTocPage());
        addResourceItem(this.navigateMenu, SWT.PUSH, MenuAction.NextPage, true);
        addResourceItem(this.navigateMenu, SWT.PUSH, MenuAction.PrevPage, true);
        addResourceItem(this.navigateMenu, SWT.PUSH, MenuAction.Beginning, true);
        addResourceItem(this.navigateMenu, SWT.PUSH, MenuAction.Cover, this.reader.previewManager.currentBook.hasCover());

        ReaderPageBase page = this.reader.previewManager.getSkin();

        // The image navigation items are left out for the kindlePaperwhite skin.
        if (page != KindleDevices.kindlePaperwhite) {
            addResourceItemWithListener(this.navigateMenu, SWT.PUSH, MenuAction.PrevImage, new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    ReaderMenuBar.this.reader.previewManager.getImageNavigator().previousImage(true);
                }
            }, true);

            addResourceItemWithListener(this.navigateMenu, SWT.PUSH, MenuAction.NextImage, new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    ReaderMenuBar.this.reader.previewManager.getImageNavigator().nextImage(true);
                }
            }, true);
        }

        // AutoFlip is added as a cascade through the request-id path.
        addResourceItem(this.navigateMenu, SWT.CASCADE, MenuAction.AutoFlip, true);

        // The language tag stays null when there is no current book, which keeps Search out below.
        String lang = null;
        if (this.reader.previewManager.currentBook != null) {
            int lcidValue = this.reader.previewManager.currentBook.getLanguageCode();
            lang = LanguageTag.fromLCID(lcidValue);

        }

        // Search appears only for skins other than kindleIpad, kindleIphone and kindlePaperwhite,
        // for books that are not fixed layout, and for a known language whose tag contains neither
        // "ja" nor "zh". Example: "en-US" adds it, "zh-CN" or a null tag does not; the test is a
        // substring match on the tag.
        if (page != KindleDevices.kindleIpad && page != KindleDevices.kindleIphone
                && page != KindleDevices.kindlePaperwhite && !this.reader.previewManager.fixedLayout &&
                    (lang != null) && !lang.contains("ja") && !lang.contains("zh")) {
            new MenuItem(this.navigateMenu, SWT.SEPARATOR);
            this.findItem = addResourceItemWithListener(this.navigateMenu, SWT.PUSH, MenuAction.SearchWord, new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    SearchResultsView searchResultsView = ReaderViewComposite.getSearchResultsView();
                    // The search dialog opens only when the results view is absent, hidden, or
                    // behind the book page; otherwise selecting the item does nothing.
                    if (searchResultsView == null || !searchResultsView.isVisible() ||
                            ReaderMenuBar.this.reader.previewManager.bookView.isVisible())
                    {
                        ReaderMenuBar.this.reader.openSearchDialog();
                    }

                }
            }, true);
        }

        // Guide entries from the book are appended last, below every item built above.
        NcxTreeBuilder.addMenuItems(this.reader.previewManager.currentBook.getGuideData(), this,
                this.reader.previewManager, this.navigateMenu);
    }

    /**
     * Clear content of Navigate menu.
     */
    void clearNavigateMenu() {
        // Besides replacing the dropdown, findItem is reset so getFindItem returns null until a
        // rebuild adds Search again.
        MenuItem[] mis = this.navigateMenu.getItems();
        if (mis != null) {
            for (int i = 0; i < mis.length; i++) {
                mis[i].dispose();
            }
        }

        this.navigateMenu.dispose();
        this.findItem = null;
        this.navigateMenu = new Menu(shell, SWT.DROP_DOWN);
        this.navigateMenuItem.setMenu(this.navigateMenu);
    }

    /**
     * Update menu state depending on whether a document is loaded in reader or not
     * 
     * @param readerView
     *            The ReaderView.
     * @param enable
     *            enable menu
     */
    void updateMenus(ReaderView readerView, boolean enable) {
        // Cascades and their dropdowns are enabled or disabled together. Clearing comes first in
        // both branches, so repeated calls with true rebuild the items instead of appending
        // duplicates; with false the menus are left empty and disabled.
        this.navigateMenuItem.setEnabled(enable);
        this.viewMenuItem.setEnabled(enable);
        this.viewMenu.setEnabled(enable);
        this.navigateMenu.setEnabled(enable);
        if (enable)
        {
            clearNavigateMenu();
            clearViewMenu();
            buildNavigateItems(readerView);
            buildViewItems(readerView);
            // Recent files are rebuilt too, so the list includes books opened since the File menu
            // was built.
            buildRecentFilesMenu();
        }
        else
        {
            clearNavigateMenu();
            clearViewMenu();
        }
    }

    /**
     * Book information is enabled in every case, the NCX view only when the current book has an
     * NCX.
     */
    private void buildViewItems(ReaderView readerView) {
        final BookInfo bookInfo = readerView.getBookInfo();

        addResourceItem(this.viewMenu, SWT.PUSH, MenuAction.BookInformation, true)
                .setEnabled(true);
        addResourceItem(this.viewMenu, SWT.PUSH, MenuAction.NcxView,
                this.reader.previewManager.currentBook.hasNcx()).setEnabled(this.reader.previewManager.currentBook.hasNcx());

            // Opening in the local platform reader has three outcomes: if a local reader exists,
            // the book is opened there and a failure is reported; with no local reader and no
            // download address, its absence is reported; otherwise the user is prompted to get
            // one.
            SelectionAdapter listener = new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    if (PlatformLauncher.getPlatform().isLocalPlatformReaderAvailable()) {
                        if (!PlatformLauncher.getPlatform().openBookInLocalPlatformReader(bookInfo.getPath())) {
                            Dialogs.showMessage(
                                    ReaderMenuBar.this.shell,
                                    PlatformLauncher.getPlatform().getBookNotOpeningInNativeReaderString());

                        }
                    } else if (PlatformLauncher.getPlatform().getDownloadUrlForKindleForPlatform() == null) {
                        // no local reader to install on this platform: only say so
                        Dialogs.showMessage(ReaderMenuBar.this.shell,
                                PlatformLauncher.getPlatform().getNativeReaderUnAvailableString());
                    } else {
                        Dialogs.showKindlePlatformPrompt(ReaderMenuBar.this.shell);
                    }
                }
            };

            // The item is disabled when reader.isAsin() holds or the book format is MOBI_8, and
            // then has no listener, since addMenuItem attaches one only to items that start
            // enabled.
            addMenuItem(this.viewMenu, SWT.PUSH, MenuAction.OpenInKindle.toMenuString(), null, listener, true)
                .setEnabled(!this.reader.isAsin() && (this.reader.previewManager.getBookFormat() != BookFormatKind.MOBI_8));

        // The toolbar's enabled state follows whether the reader view has an NCX.
        if (!readerView.hasNcx()) {
            this.reader.toolBar.updateEnabledState(false);
        } else {
            this.reader.toolBar.updateEnabledState(true);
        }
    }

    /**
     * Same dispose-and-replace as the other clear methods, leaving an empty View dropdown.
     */
    private void clearViewMenu() {
        MenuItem[] mis = this.viewMenu.getItems();
        if (mis != null) {
            for (int i = 0; i < mis.length; i++) {
                mis[i].dispose();
            }
        }
        this.viewMenu.dispose();
        this.viewMenu = new Menu(shell, SWT.DROP_DOWN);
        this.viewMenuItem.setMenu(this.viewMenu);
    }

    /**
     * The listener is an inner object of the reader, created with reader.new, and passes the
     * action's request id to it.
     */
    private MenuItem addResourceItem(Menu menu, int style, MenuAction action,
            boolean enabled)
    {
        SWTReader.ItemSelectionListener selListener = null;
        // Actions without a request id get no listener, so their items show text and
        // accelerator but do nothing when selected from the menu.
        if (action.getRequestId() != null) {
            selListener = this.reader.new ItemSelectionListener(
                    action.getRequestId());
        }

        return addResourceItemWithListener(menu, style, action, selListener, enabled);
    }

    /**
     * Text and accelerator both come from the action, so the localized string and the key code
     * follow the MenuAction.
     */
    private MenuItem addResourceItemWithListener(Menu menu, int style,
            MenuAction action, SelectionListener listener, boolean enabled)
    {
        return addMenuItem(menu, style, action.toMenuString(), action.getKeyCode(), listener, enabled);
    }

    /**
     * A null key code leaves the item without an accelerator. The listener is attached only when
     * the item starts enabled: a later setEnabled(true) makes the item selectable, but selecting
     * it still does nothing. A null listener is skipped either way.
     */
    public MenuItem addMenuItem(Menu menu, int style, String value,
            Integer keyCode, SelectionListener listener, boolean enabled) {
        MenuItem item = new MenuItem(menu, style);
        item.setText(value);
        if (keyCode != null) {
            item.setAccelerator(keyCode);
        }
        item.setEnabled(enabled);
        if ((listener != null) && enabled) {
            item.addSelectionListener(listener);
        }
        return item;

    }

    /**
     * Returns the current Transcode dropdown; refresh replaces it, so a reference held across a
     * refresh points at the old, disposed one.
     */
    public Menu getTranscodeMenu()
    {
        return this.transcodeMenu;
    }

    /**
     * Refresh/Rebuild reader menu
     * 
     */
    public void refresh() {
        // View and Go to keep their items, and only their titles change here; updateMenus rebuilds
        // their contents. The other four menus are cleared and refilled in turn.
        this.viewMenuItem.setText(MenuAction.ViewMenu.toMenuString());
        this.navigateMenuItem.setText(MenuAction.GoToMenu.toMenuString());

        clearFileMenu();
        refreshFileMenu();

        clearPreviewMenu();
        refreshPreviewMenu();

        clearHelpMenu();
        refreshHelpMenu();

        // The enabled state of the transcode menu is read before clearUtilitiesMenu disposes it;
        // reading it afterwards would throw because the widget is already disposed, and the
        // rebuilt menu would lose whether a book had enabled transcoding.
        boolean transcodeMenuEnabled = this.transcodeMenu.getEnabled();
        clearUtilitiesMenu();
        refreshUtilitiesMenu(transcodeMenuEnabled);

        // The URL and guide path are reloaded after the Help menu is rebuilt; that order works
        // because listeners read these static fields only on selection.
        publishingGuidelinesUrl = SWTReader.getKprMessages().getString("publishing_guidelines");
        userGuidePath = "./lib/" + SWTReader.getKprMessages().getString("userguide");

    }

    /**
     * Also replaced on each refresh, along with the Transcode dropdown.
     */
    public MenuItem getTranscodeMenuItem()
    {
        return this.transcodeMenuItem;
    }

    public MenuItem getFindItem()
    {
        return this.findItem;
    }

    /**
     * The Devices cascade; unlike its dropdown, it lasts through refresh.
     */
    public MenuItem getPreviewMenuItem()
    {
        return this.previewMenuItem;
    }

    /**
     * Gets close menu item.
     *
     * @return The item.
     */
    public MenuItem getCloseMenuItem()
    {
        // refresh recreates the Close item, so the value returned changes after each refresh.
        return this.closeMenuItem;
    }
}
