/*
 * Builds and maintains the SWT menu bar of the reader's shell, and runs the actions its items
 * trigger. createMenuBar appends six cascades in a fixed order: file, open-in, navigate, device
 * preview, tools and help. The open-in and navigate cascades start empty and disabled;
 * updateMenuState clears and refills them each time a document loads or unloads. refreshMenus
 * re-reads every label by disposing a dropdown, hanging a fresh empty one on the same cascade item
 * and repopulating it, so the Menu fields always point at the newest widgets. Each item is created
 * through addLabeledItem, and most listeners call back into the shared SWTReader and its preview
 * manager.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.language.LanguageSettingsDialog;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.sidebar.Sidebar;
import com.amazon.epub.reader.transcode.TranscodeStatusDialog;
import com.amazon.dalvilix.common.reader.BookReader;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.amazon.kindlepreview.common.reader.ReaderPage;
import com.amazon.kindlepreview.common.reader.TocNodeWrapper;
import com.amazon.dalvilix.common.reader.types.DeviceType;
import com.amazon.dalvilix.common.reader.types.FileFormat;
import com.amazon.update.UpdateChecker;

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
 * Keeps the menu widgets it creates so later calls can clear, refill, enable or relabel them;
 * every method creates or changes SWT widgets and so must run on the shell's UI thread.
 */
public class MenuBarBuilder
{
    private MenuItem           fileMenuItem;
    private Menu               fileMenu;
    /**
     * Cascade item whose submenu rebuildRecentBooks replaces on each call.
     */
    private MenuItem           recentBooksItem;
    private Menu               navigateMenu;
    private MenuItem           navigateItem;
    private MenuItem           closeItem;
    /**
     * Replaced by clearOpenInMenu on each rebuild, so other code should re-read it rather than
     * cache it.
     */
    private Menu               openInMenu;
    private MenuItem           openInItem;
    /**
     * Maps each device kind to its radio item; addPreviewItem writes it, and a put for a kind that
     * is already present replaces the old item, so after a refresh it holds only the newest items.
     */
    private HashMap<DeviceType, MenuItem> previewItems;
    private Menu               previewMenu;
    private MenuItem           previewItem;

    private MenuItem           helpItem;
    private Menu               helpMenu;
    private Menu               toolsMenu;
    private MenuItem           toolsItem;
    private MenuItem           transcodeItem;
    private MenuItem           udcItem;
    /**
     * Holds two radio items: index 0 enables the setting and index 1 disables it.
     */
    private Menu               udcMenu;
    /**
     * Its item at index 2 is the automatic-transcode check item, which createTranscodeListener and
     * refreshToolsMenu read by position.
     */
    private Menu               transcodeMenu;
    private final SWTReader            swtReader;
    private final Shell                shell;

    /**
     * Static, so every instance shares it; refreshMenus reassigns it, and the browser listener
     * reads it at click time, so a click after a refresh uses the new value.
     */
    private static String      guidelinesUrl = SWTReader.getKprMessages().getString("publishing_guidelines");
    /**
     * A relative path made by prefixing the message value with ./lib/; refreshMenus rebuilds it
     * the same way.
     */
    private static String      userGuideUrl = "./lib/" + SWTReader.getKprMessages().getString("userguide");

    private Logger      logger = Logger.getLogger(MenuBarBuilder.class
                                                                .getName());

    /**
     * Builds no widgets; createMenuBar must run before any other method, because the rest
     * dereference the fields it sets.
     */
    MenuBarBuilder(SWTReader swtReader, final Shell shell)
    {
        this.swtReader = swtReader;
        this.shell = shell;
    }

    /**
     * Each builder appends one CASCADE item to the bar, so the order of these calls fixes the
     * left-to-right order of the menus.
     */
    public void createMenuBar(boolean epub2)
    {
        final PlatformPreviewer platform = PlatformManager.getPlatform();
        // create menu bar
        Menu menu = new Menu(shell,
                             SWT.BAR);
        // The bar is attached to the shell before its cascades are added; the items added later
        // still appear on it.
        shell.setMenuBar(menu);
        // set the background of the menu bar
        platform.setMenuBackGroundColor(menu);

        // file menu
        buildFileMenu(menu);

        // open in menu
        buildOpenInMenu(menu);

        // navigate menu
        buildNavigateMenu(menu);

        // preview menu
        buildPreviewMenu(menu);

        buildToolsMenu(menu);


        buildHelpMenu(menu, epub2);
    }

    /**
     * The file menu holds open, close and open-recent, plus a separator and an exit item on
     * platforms without an application menu.
     */
    private void buildFileMenu( Menu menu )
    {
        // create file menu
        fileMenu = new Menu(shell, SWT.DROP_DOWN);
        // add it to the menu bar
        fileMenuItem = new MenuItem(menu, SWT.CASCADE);
        fileMenuItem.setText(MenuAction.file.getMenuText());

        // The dropdown is kept in fileMenu so that clearFileMenu can later dispose it and swap in
        // a new one on this same cascade item.
        fileMenuItem.setMenu(fileMenu);
        addMenuItemWithListener(fileMenu,
                                SWT.PUSH,
                                MenuAction.openBook,
                                new SelectionAdapter()
                                {
                                    @Override
                                    public void widgetSelected( SelectionEvent e )
                                    {
                                        swtReader.openBook();
                                    }

                                });

        // The item is kept in closeItem, so other code can toggle it through getCloseItem.
        closeItem = addMenuItemWithListener( fileMenu, SWT.PUSH, MenuAction.closeBook, new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                swtReader.closeReader();
            }
        } );
        // Close starts disabled when there is no preview manager or no book is open; the null
        // check comes first, so isBookOpen is never called on null.
        if (swtReader.previewManager == null || !swtReader.previewManager.isBookOpen())
        {
            closeItem.setEnabled(false);
        }

        // build recent items
        recentBooksItem = addMenuItemWithListener(fileMenu,
                                                  SWT.CASCADE,
                                                  MenuAction.openRecent,
                                                  null);
        // Runs after recentBooksItem is assigned, because rebuildRecentBooks sets that item's
        // submenu.
        rebuildRecentBooks();

        // Platforms with an application menu get no exit item or separator here.
        if (!PlatformManager.getPlatform().hasApplicationMenu())
        {
            // the exit item quits the application
            new MenuItem(fileMenu, SWT.SEPARATOR);
            addMenuItemWithListener(fileMenu,
                                    SWT.PUSH,
                                    MenuAction.exit,
                                    new SelectionAdapter()
                                    {
                                        public void widgetSelected( SelectionEvent e )
                                        {
                                            shell.close();
                                        }
                                    });
        }
    }

    /**
     * Repeats buildFileMenu's items and expects clearFileMenu to have run first, so the items land
     * in an empty menu. It does not check for an open book, so the new close item starts enabled,
     * which is the SWT default.
     */
    private void refreshFileMenu()
    {
        fileMenuItem.setText(MenuAction.file.getMenuText());
        addMenuItemWithListener(fileMenu,
                                SWT.PUSH,
                                MenuAction.openBook,
                                new SelectionAdapter()
                                {
                                    @Override
                                    public void widgetSelected( SelectionEvent e )
                                    {
                                        swtReader.openBook();
                                    }

                                });
        closeItem = addMenuItemWithListener( fileMenu, SWT.PUSH, MenuAction.closeBook, new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                swtReader.closeReader();
            }
        } );

        recentBooksItem = addMenuItemWithListener(fileMenu,
                                                  SWT.CASCADE,
                                                  MenuAction.openRecent,
                                                  null);
        rebuildRecentBooks();

        if (!PlatformManager.getPlatform().hasApplicationMenu())
        {
            // the exit item quits the application
            new MenuItem(fileMenu, SWT.SEPARATOR);
            addMenuItemWithListener(fileMenu,
                                    SWT.PUSH,
                                    MenuAction.exit,
                                    new SelectionAdapter()
                                    {
                                        public void widgetSelected( SelectionEvent e )
                                        {
                                            shell.close();
                                        }
                                    });
        }
    }

    /**
     * Disposes each item and then the dropdown, and attaches a fresh empty dropdown to the same
     * cascade item; the cascade keeps its place on the bar while fileMenu now points at the new
     * menu.
     */
    private void clearFileMenu()
    {

        MenuItem items[] = fileMenu.getItems();
        if ( items != null )
        {
            for ( int b = 0; b < items.length; b++)
            {
                items[ b ].dispose();
            }
        }
        fileMenu.dispose();
        fileMenu = new Menu(shell, SWT.DROP_DOWN);
        fileMenuItem.setMenu(fileMenu);

    }

    /**
     * The open-in cascade starts disabled with an empty menu; updateMenuState enables it and
     * buildOpenInItems fills it once a document loads.
     */
    private void buildOpenInMenu( Menu menu )
    {
        openInItem = new MenuItem(menu, SWT.CASCADE);
        openInMenu = new Menu(shell, SWT.DROP_DOWN);
        openInItem.setText(MenuAction.view.getMenuText());
        openInItem.setMenu(openInMenu);
        openInItem.setEnabled(false);
    }

    /**
     * The navigate cascade also starts disabled and empty; updateMenuState fills it through
     * buildNavigateItems.
     */
    private void buildNavigateMenu( Menu menu )
    {
        navigateItem = new MenuItem(menu, SWT.CASCADE);
        navigateMenu = new Menu(shell, SWT.DROP_DOWN);
        navigateItem.setText(MenuAction.goTo.getMenuText());
        navigateItem.setMenu(navigateMenu);
        navigateItem.setEnabled(false);
    }

    /**
     * Keeps radio state in step with the page's kind: every device item is cleared, then
     * the matching one is checked. The view is only relaid out when a matching item exists.
     * renderContext must not be null when previewItems is set.
     */
    public void selectPreviewItem(ReaderPage renderContext)
    {
        if (previewItems != null) {
            for (MenuItem item: previewItems.values())
            {
                item.setSelection(false);
            }
            // Only EINK, TABLET and IOS have entries, so a page of any other kind leaves every
            // item cleared and skips the relayout.
            MenuItem curItem = previewItems.get(renderContext.getKind());
            if (curItem != null) {
                curItem.setSelection(true);
                swtReader.pageView.updateLayout();
                swtReader.pageView.refreshView();
            }
        }
    }

    /**
     * Clears the selection of the preview menu item matching the kind of the given page.
     * @param contentViewer the page whose kind is looked up; nothing happens if it is null
     */
    public void deselectPreviewItem(ReaderPage contentViewer)
    {
        if (contentViewer == null) return;

        if (previewItems != null) {
            // Unlike selectPreviewItem, this changes only the matching item and leaves the other
            // radio items as they are.
            MenuItem curItem = previewItems.get(contentViewer.getKind());
            if (curItem != null) {
                curItem.setSelection(false);
                swtReader.pageView.updateLayout();
                swtReader.pageView.refreshView();
            }
        }
    }

    /**
     * Adds one radio item for each of EINK, TABLET and IOS, in that order, with none checked. The
     * map is created here, so selectPreviewItem and deselectPreviewItem do nothing until this has
     * run.
     */
    private void buildPreviewMenu( Menu menu )
    {
        previewItem = new MenuItem(menu,
                                   SWT.CASCADE);
        previewItems = new HashMap<DeviceType, MenuItem>();
        previewMenu = new Menu(shell, SWT.DROP_DOWN);
        previewItem.setMenu(previewMenu);
        previewItem.setText(MenuAction.devices.getMenuText());

        addPreviewItem(DeviceType.EINK, previewMenu, false);
        addPreviewItem(DeviceType.TABLET, previewMenu, false);
        addPreviewItem(DeviceType.IOS, previewMenu, false);
    }

    /**
     * Re-adds the three device items and checks the one matching the current page. The preview
     * manager and its current page are dereferenced without a null check, so both must exist.
     */
    void refreshPreviewMenu()
    {
        previewItem.setText(MenuAction.devices.getMenuText());
        boolean bKindle = false;
        boolean bTablet  = false;
        boolean bIPad    = false;
        ReaderPage renderContext = swtReader.getPreviewManager().getCurrentPage();
        // For example, a page of kind TABLET sets only bTablet, so only the second radio item
        // starts checked.
        bKindle = (renderContext.getKind() == DeviceType.EINK);
        bTablet = (renderContext.getKind() == DeviceType.TABLET);
        bIPad   = (renderContext.getKind() == DeviceType.IOS);

        // These puts replace the map entries that pointed at the items clearPreviewMenu disposed.
        addPreviewItem(DeviceType.EINK, previewMenu, bKindle);
        addPreviewItem(DeviceType.TABLET, previewMenu, bTablet);
        addPreviewItem(DeviceType.IOS, previewMenu, bIPad);
    }

    /**
     * Until refreshPreviewMenu runs, previewItems still maps to the disposed items, so select and
     * deselect must not be called in between.
     */
    void clearPreviewMenu()
    {
        MenuItem items[] = previewMenu.getItems();
        if ( items != null )
        {
            for ( int b = 0; b < items.length; b++)
            {
                items[ b ].dispose();
            }
        }
        previewMenu.dispose();
        previewMenu = new Menu(shell, SWT.DROP_DOWN);
        previewItem.setMenu(previewMenu);
    }

    /**
     * The previewMenu parameter shadows the field, so the item goes into whichever menu is passed
     * in.
     */
    private void addPreviewItem(final DeviceType deviceType,
                                final Menu previewMenu,
                                final boolean selected)
    {
        final MenuItem item = new MenuItem(previewMenu, SWT.RADIO);
        previewItems.put(deviceType, item);
        // The label is looked up in the message bundle using the device's display name as the key.
        item.setText(SWTReader.getKprMessages().getString(deviceType.getDisplayName()));
        if (selected)
        {
            item.setSelection(true);
        }
        item.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                // Selection is ignored when there is no preview manager. Otherwise the device is
                // switched, and the shell is laid out and packed so it resizes to its new
                // preferred size.
                if (swtReader.previewManager != null) {
                    swtReader.previewManager.setDeviceType(deviceType);
                    shell.layout();
                    shell.pack();
                }
            }
        });
    }

    /**
     * The help menu runs, in order: help, shortcuts, a separator, publishing guidelines, feedback,
     * a separator, update options, update check, and, only without an application menu, a
     * separator and an about item.
     */
    private void buildHelpMenu( Menu menu, boolean epub2 )
    {
        helpItem = new MenuItem(menu,
                                     SWT.CASCADE);
        helpMenu = new Menu(shell, SWT.DROP_DOWN);
        helpItem.setText(MenuAction.help.getMenuText());
        helpItem.setMenu(helpMenu);

        // previewerHelp is wired to createGuidelinesListener, which opens userGuideUrl in a new
        // reader process.
        addMenuItemWithListener( helpMenu, SWT.PUSH, MenuAction.previewerHelp, createGuidelinesListener() );
        addMenuItemWithListener( helpMenu, SWT.PUSH, MenuAction.keyboardShortcuts, new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                MenuAction.showShortcutTable( shell );
            }
        } );
        new MenuItem(helpMenu, SWT.SEPARATOR);


        // openPublishingGuidelines is wired to createBrowserListener, which opens guidelinesUrl
        // through the platform's URL command.
        addMenuItemWithListener( helpMenu, SWT.PUSH, MenuAction.openPublishingGuidelines, createBrowserListener() );

        addMenuItemWithListener(helpMenu, SWT.PUSH, MenuAction.sendFeedback, createFeedbackListener());
        new MenuItem(helpMenu, SWT.SEPARATOR);

        addMenuItemWithListener(helpMenu, SWT.PUSH, MenuAction.helpUpdateOptions, new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                PlatformManager.getPlatform().openUpdateOptionDialog(shell);
            }
        });

        addMenuItemWithListener(helpMenu, SWT.PUSH, MenuAction.helpCheckForUpdate, new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                UpdateChecker.checkForUpdate(shell);
            }
        });

        // the about item goes in the help menu only when the platform has no application menu
        if (!PlatformManager.getPlatform().hasApplicationMenu())
        {
            new MenuItem(helpMenu, SWT.SEPARATOR);
            addMenuItemWithListener(helpMenu, SWT.PUSH, MenuAction.aboutPreviewer, new SelectionAdapter()
            {
                @Override
                public void widgetSelected( SelectionEvent e )
                {
                    PlatformManager.getPlatform().openAboutDialog(shell);
                }
            });
        }
    }

    /**
     * Appends the same item sequence as buildHelpMenu to the empty menu left by clearHelpMenu; the
     * two methods must be kept in step by hand.
     */
    private void refreshHelpMenu()
    {
        helpItem.setText(MenuAction.help.getMenuText());
        addMenuItemWithListener( helpMenu, SWT.PUSH, MenuAction.previewerHelp, createGuidelinesListener() );
        addMenuItemWithListener( helpMenu, SWT.PUSH, MenuAction.keyboardShortcuts, new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                MenuAction.showShortcutTable( shell );
            }
        } );
        new MenuItem(helpMenu, SWT.SEPARATOR);


        addMenuItemWithListener( helpMenu, SWT.PUSH, MenuAction.openPublishingGuidelines, createBrowserListener() );

        addMenuItemWithListener(helpMenu, SWT.PUSH, MenuAction.sendFeedback, createFeedbackListener());
        new MenuItem(helpMenu, SWT.SEPARATOR);

        addMenuItemWithListener(helpMenu, SWT.PUSH, MenuAction.helpUpdateOptions, new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                PlatformManager.getPlatform().openUpdateOptionDialog(shell);
            }
        });

        addMenuItemWithListener(helpMenu, SWT.PUSH, MenuAction.helpCheckForUpdate, new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                UpdateChecker.checkForUpdate(shell);
            }
        });

        // the about item goes in the help menu only when the platform has no application menu
        if (!PlatformManager.getPlatform().hasApplicationMenu())
        {
            new MenuItem(helpMenu, SWT.SEPARATOR);
            addMenuItemWithListener(helpMenu, SWT.PUSH, MenuAction.aboutPreviewer, new SelectionAdapter()
            {
                @Override
                public void widgetSelected( SelectionEvent e )
                {
                    PlatformManager.getPlatform().openAboutDialog(shell);
                }
            });
        }
    }

    /**
     * Same dispose-and-replace pattern as clearFileMenu, applied to the help menu.
     */
    private void clearHelpMenu()
    {
        MenuItem items[] = helpMenu.getItems();
        if ( items != null )
        {
            for ( int b = 0; b < items.length; b++)
            {
                items[ b ].dispose();
            }
        }
        helpMenu.dispose();
        helpMenu = new Menu(shell, SWT.DROP_DOWN);
        helpItem.setMenu(helpMenu);
    }

    /**
     * Builds the tools menu: a transcode submenu that starts disabled, a language item and a
     * two-item radio submenu. getTranscodeItem and getTranscodeMenu let other code enable the
     * transcode submenu later.
     */
    private void buildToolsMenu( Menu menu )
    {
        toolsItem = new MenuItem(menu,
                                 SWT.CASCADE);
        toolsMenu = new Menu(shell, SWT.DROP_DOWN);
        toolsItem.setMenu(toolsMenu);
        toolsItem.setText(MenuAction.utilities.getMenuText());

        transcodeItem = new MenuItem(toolsMenu, SWT.CASCADE);
        transcodeItem.setText(SWTReader.getKprMessages().getString("Transcode"));
        // A Menu built with a parent menu is a drop-down menu owned by that parent, so disposing
        // toolsMenu also disposes this menu.
        transcodeMenu = new Menu(toolsMenu);
        transcodeItem.setMenu(transcodeMenu);

        addMenuItemWithListener( transcodeMenu, SWT.PUSH, MenuAction.setFFmpegPath, createPreferencesListener() );
        addMenuItemWithListener( transcodeMenu, SWT.PUSH, MenuAction.transcodeStatus, createBookWindowListener() );
        // This CHECK item must stay third (index 2), because the transcode listener and
        // refreshToolsMenu read it by position. Here it starts unchecked; only refreshToolsMenu
        // applies the stored setting.
        addMenuItemWithListener( transcodeMenu, SWT.CHECK, MenuAction.transcodeAutomatically, createTranscodeListener() );
        transcodeMenu.setEnabled(false);
        transcodeItem.setEnabled(false);

        addMenuItemWithListener(toolsMenu, SWT.PUSH, MenuAction.language, createLanguageListener() );

        udcItem = addMenuItemWithListener(toolsMenu, SWT.CASCADE, MenuAction.udc, null);
        udcMenu = new Menu(toolsMenu);
        udcItem.setMenu(udcMenu);
        // Both radio items share one listener type, which reads the state of the disable item
        // itself.
        addMenuItemWithListener(udcMenu, SWT.RADIO, MenuAction.udcEnable, createUdcListener());
        addMenuItemWithListener(udcMenu, SWT.RADIO, MenuAction.udcDisable, createUdcListener());
        // Index 0 is the enable item and index 1 is the disable item; for example, when
        // getUdcDisabled returns true, item 1 gets checked.
        int diableItemIndex = 0;
        if (PlatformPreviewer.getUdcDisabled()) {
            diableItemIndex = 1;
        }
        udcMenu.getItem(diableItemIndex).setSelection(true);
    }

    /**
     * Rebuilds the tools menu into the empty menu from clearToolsMenu. The enabled argument
     * carries the transcode state that refreshMenus read before clearing, and the
     * automatic-transcode check is restored from the stored setting.
     */
    private void refreshToolsMenu(boolean enabled)
    {
        toolsItem.setText(MenuAction.utilities.getMenuText());
        transcodeItem = new MenuItem(toolsMenu, SWT.CASCADE);
        transcodeItem.setText(SWTReader.getKprMessages().getString("Transcode"));
        transcodeMenu = new Menu(toolsMenu);
        transcodeItem.setMenu(transcodeMenu);

        addMenuItemWithListener( transcodeMenu, SWT.PUSH, MenuAction.setFFmpegPath, createPreferencesListener() );
        addMenuItemWithListener( transcodeMenu, SWT.PUSH, MenuAction.transcodeStatus, createBookWindowListener() );
        addMenuItemWithListener( transcodeMenu, SWT.CHECK, MenuAction.transcodeAutomatically, createTranscodeListener() );
        transcodeMenu.setEnabled( enabled );
        transcodeItem.setEnabled(enabled);
        // The setting is stored as a string. Boolean.parseBoolean returns true only for "true",
        // ignoring case, so null or any other text leaves the item unchecked.
        String transcodeAutomatically = this.swtReader.getTranscodeAutomatically();
        transcodeMenu.getItem(2).setSelection(Boolean.parseBoolean(transcodeAutomatically));

        addMenuItemWithListener(toolsMenu, SWT.PUSH, MenuAction.language, createLanguageListener() );

        udcItem = addMenuItemWithListener(toolsMenu, SWT.CASCADE, MenuAction.udc, null);
        udcMenu = new Menu(toolsMenu);
        udcItem.setMenu(udcMenu);
        addMenuItemWithListener(udcMenu, SWT.RADIO, MenuAction.udcEnable, createUdcListener());
        addMenuItemWithListener(udcMenu, SWT.RADIO, MenuAction.udcDisable, createUdcListener());
        int diableItemIndex = 0;
        if (PlatformPreviewer.getUdcDisabled()) {
            diableItemIndex = 1;
        }
        udcMenu.getItem(diableItemIndex).setSelection(true);
    }

    /**
     * The transcode and udc items and menus are disposed here along with their parent; their
     * fields point at disposed widgets until refreshToolsMenu reassigns them.
     */
    private void clearToolsMenu()
    {
        MenuItem items[] = toolsMenu.getItems();
        if ( items != null )
        {
            for ( int b = 0; b < items.length; b++)
            {
                items[ b ].dispose();
            }
        }
        toolsMenu.dispose();
        toolsMenu = new Menu(shell, SWT.DROP_DOWN);
        toolsItem.setMenu(toolsMenu);
    }

    private SelectionAdapter createLanguageListener()
    {
        return new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                // Opens the language dialog; it needs a non-null preview manager.
                new LanguageSettingsDialog().open(swtReader.previewManager.getShell(), true);
            }
        };
    }

    /**
     * Marks a dialog as open on the preview manager before showing the path dialog; both calls
     * dereference previewManager without a null check.
     */
    private SelectionAdapter createPreferencesListener()
    {
        return new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                swtReader.previewManager.setDialogOpen(true);
                swtReader.previewManager.getFfmpegPathDialog().open(swtReader.previewManager.getShell(), true);

            }
        };
    }

    /**
     * A status dialog whose window is still live gets focus instead of a second copy; when it has
     * no window yet, or the window was disposed, the dialog is opened again.
     */
    private SelectionAdapter createBookWindowListener()
    {
        return new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                TranscodeStatusDialog dialog = swtReader.previewManager.getTranscodeStatusDialog();
                // The null test comes first because the dialog has no shell before its first open,
                // and isDisposed would otherwise be called on null.
                if ((dialog.getShell() != null)
                    && !dialog.getShell().isDisposed())
                {
                    dialog.getShell().forceFocus();
                } else {
                    dialog.open(swtReader.previewManager.getShell(), false);
                }
            }
        };
    }

    private SelectionAdapter createTranscodeListener()
    {
        return new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                // Reads the transcodeMenu field at click time, so after a refresh it reads the new
                // menu's item 2.
                boolean transcode = transcodeMenu.getItem(2).getSelection();
                // Stored as "true" or "false", which is the form refreshToolsMenu parses back.
                swtReader.setTranscodeAutomatically(transcode ? "true" : "false");
                swtReader.previewManager.getTranscodeManager().setTranscodeAutomatically(transcode);
            }
        };
    }

    private SelectionAdapter createUdcListener()
    {
        return new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                // Uses the disable item's state rather than the event source, so the outcome is
                // the same whichever of the two radio items fired the event.
                PlatformPreviewer.setUdcDisabled(udcMenu.getItem(1).getSelection());
            }
        };
    }

    private SelectionAdapter createGuidelinesListener()
    {
        return new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                // Reads the static userGuideUrl at click time, so a value set by refreshMenus
                // applies to existing items.
                swtReader.openBookInNewProcess(userGuideUrl);
            }
        };
    }

    /**
     * Runs the platform's URL-opening command and waits for it on the UI thread, so the shell
     * stops responding until the command exits. An error message is shown if the process never
     * started or exited with a nonzero code.
     */
    private SelectionAdapter createBrowserListener()
    {
        return new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                List<String> command = PlatformManager.getPlatform().openURLCommand(guidelinesUrl);
                ProcessRunner2 runner = new ProcessRunner2(command, false);
                Process p = null;
                try
                {
                    p = runner.start();
                    p.waitFor();
                }
                catch (IOException e1)
                {
                    logger.log(Level.WARNING,
                            "Unexpected Error While Executing exec Command",
                            e1);
                }
                catch (InterruptedException e2)
                {
                    logger.log(Level.WARNING,"Interrupted Exception",e2);
                }

                // p stays null when start threw an IOException; after an interrupt, p is set but
                // its exit value is still checked.
                if ((p == null) || (p.exitValue() != 0))
                {
                    swtReader.showErrorMessage("Could not open default browser,please "
                                + " check Kindle Publishing Guidelines at "
                                + guidelinesUrl, "Error Opening Browser");
                }
            }
        };
    }

    private SelectionAdapter createFeedbackListener()
    {
        return new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                boolean isError = false;
                // The target address comes from a platform config property and is passed to the
                // platform's mail command after trimming.
                String targetFeedbackEAddr = PlatformManager.getPlatform().getconfigProperty("FEEDBACK_E_ADDR");
                String feedbackToEmailAddress = targetFeedbackEAddr;
                List<String> command = PlatformManager.getPlatform().getMailingCommand(feedbackToEmailAddress.trim());
                ProcessRunner2 runner = new ProcessRunner2(command, true);
                Process p = null;
                try
                {
                    p = runner.start();
                    p.waitFor();
                }
                catch (IOException e1)
                {
                    logger.log(Level.WARNING,
                            "Unexpected Error While Executing exec Command",
                            e1);
                    isError = true;
                }
                catch (InterruptedException e2)
                {
                    logger.log(Level.WARNING,"Interrupted Exception",e2);
                    isError = true;
                }

                // The threshold is zero, so any text at all on the error stream counts as a
                // failure; the exit code is not checked.
                int stdError = 0;
                if (!isError)
                {
                    // any output on the error stream counts as a failure
                    final String stdout = runner.getErrorOutput();
                    // For example, an error output of "x" has length 1, which is greater than 0,
                    // so the feedback error dialog shows even when the process exits normally.
                    if (stdout.length() > stdError)
                    {
                        isError = true;
                    }
                }
                if (isError)
                {

                    swtReader.showErrorMessage("Could not open default mailing client,"
                                        + "please send us the feedback at "
                                        + targetFeedbackEAddr, "Feedback");
                }
            }
        };
    }

    /**
     * Builds a new submenu on each call and attaches it to recentBooksItem. With an empty list the
     * cascade stays disabled and gets no clear item; otherwise it gets one item per path, then a
     * separator and a clear item.
     */
    void rebuildRecentBooks()
    {
        List<String> list = ReaderWindow.getRecentBooks();
        Menu recentBooks = new Menu(fileMenu);
        recentBooksItem.setMenu(recentBooks);
        recentBooksItem.setEnabled(false);
        if (list.size() == 0)
            return;
        recentBooksItem.setEnabled(true);
        for (int i = 0; i < list.size(); i++)
        {
            // A final per-iteration copy, so that each listener loads its own path rather than the
            // last one.
            final String path = list.get(i);
            String text = path;
            // Paths longer than 75 characters are cut; for example, a 100-character path becomes
            // '~' plus its last 75 characters, 76 in all, while a path of exactly 75 characters is
            // left as is.
            if (text.length() > 75)
                // long paths keep only their last 75 characters
                text = '~' + text.substring(text.length() - 75,
                                            text.length());
            addLabeledItem(recentBooks, SWT.PUSH, text, null, new SelectionAdapter()
            {
                @Override
                public void widgetSelected( SelectionEvent e )
                {
                    swtReader.getBookLoader().loadBook(path);
                }
            });
        }
        new MenuItem(recentBooks, SWT.SEPARATOR);
        SelectionAdapter adapter = new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                // Clears the stored list and then rebuilds; with the list now empty, the rebuild
                // disables the cascade.
                ReaderWindow.clearRecentBooks();
                rebuildRecentBooks();
            }
        };
        addMenuItemWithListener( recentBooks, SWT.PUSH, MenuAction.clearList, adapter );
    }

    /**
     * Adds the navigation items to the navigate menu; image and search items
     * depend on the current render context.
     */
    void buildNavigateItems(final BookReader bookReader)
    {
        // Items created without a listener get a MenuActionListener from addMenuItem only when
        // their action has a request id.
        addMenuItem( navigateMenu, SWT.PUSH, MenuAction.home );

        addMenuItemWithListener( navigateMenu, SWT.PUSH, MenuAction.location, new SelectionAdapter()
        {
            @Override
            public void widgetSelected( SelectionEvent e )
            {
                swtReader.openGotoUserLocationDialog();
            }
        } );

        // These items rely on addMenuItem to attach a MenuActionListener from the action's request
        // id.
        addMenuItem( navigateMenu, SWT.PUSH, MenuAction.tableOfContents );
        addMenuItem( navigateMenu, SWT.PUSH, MenuAction.nextPage );
        addMenuItem( navigateMenu, SWT.PUSH, MenuAction.prevPage );
        addMenuItem( navigateMenu, SWT.PUSH, MenuAction.beginning );
        addMenuItem( navigateMenu, SWT.PUSH, MenuAction.cover );

        // The page is compared by identity with the shared DeviceProfiles constants, so a
        // different object with the same settings does not match.
        ReaderPage renderContext = swtReader.previewManager.getCurrentPage();
        // The previous-image and next-image items are left out only for the paperwhite profile.
        if (renderContext != DeviceProfiles.paperwhiteProfile) {
            addMenuItemWithListener( navigateMenu, SWT.PUSH, MenuAction.prevImage, new SelectionAdapter()
            {
                @Override
                public void widgetSelected( SelectionEvent e )
                {
                    swtReader.previewManager.getImageNavigator().previousImage(true);
                }
            } );
            addMenuItemWithListener( navigateMenu, SWT.PUSH, MenuAction.nextImage, new SelectionAdapter()
            {
                @Override
                public void widgetSelected( SelectionEvent e )
                {
                    swtReader.previewManager.getImageNavigator().nextImage(true);
                }
            } );
        }

        addMenuItem( navigateMenu, SWT.CASCADE, MenuAction.autoFlip );

        // Search is offered only when the page is none of these three profiles and search is not
        // disabled on the preview manager.
        if ((renderContext != DeviceProfiles.localeProfileDummy) && (renderContext != DeviceProfiles.ipadProfile) &&
                (renderContext != DeviceProfiles.paperwhiteProfile)) {
            if (!swtReader.previewManager.searchDisabled)
            {
                new MenuItem(navigateMenu, SWT.SEPARATOR);
                addMenuItemWithListener( navigateMenu, SWT.PUSH, MenuAction.searchWord, new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected( SelectionEvent e )
                    {
                        Sidebar sb = PreviewerComposite.getSidebar();
                        // The dialog opens when there is no sidebar, the sidebar is hidden, or the
                        // book view is already in search mode; with a visible sidebar outside
                        // search mode the click does nothing.
                        if ((sb == null) || !sb.isVisible()
                                || swtReader.previewManager.getBookView().isSearchMode())
                            swtReader.openSearchDialog();
                    }

                });
            }
        }
        // The guide entries are added last, after search, so they appear at the bottom of the
        // navigate menu.
        NcxUtils.addGuideMenu(swtReader.previewManager.getBookView().getGuide(),
                              this,
                              swtReader.previewManager,
                              navigateMenu);
    }

    /**
     * Same dispose-and-replace pattern; the new empty navigate menu is attached to the same
     * cascade item.
     */
    void clearNavigateMenu()
    {
        MenuItem items[] = navigateMenu.getItems();
        if ( items != null )
        {
            for ( int b = 0; b < items.length; b++)
            {
                items[ b ].dispose();
            }
        }
        navigateMenu.dispose();
        navigateMenu = new Menu(shell, SWT.DROP_DOWN);
        navigateItem.setMenu(navigateMenu);

    }

    /**
     * Enables or disables the open-in and navigate cascades. On load it clears and rebuilds both
     * menus and the recent list; on unload it clears them and leaves them empty.
     */
    void updateMenuState(final BookReader bookReader, boolean docLoaded)
    {
        navigateItem.setEnabled(docLoaded);
        openInItem.setEnabled(docLoaded);
        openInMenu.setEnabled(docLoaded);
        navigateMenu.setEnabled(docLoaded);

        if (docLoaded)
        {
            // Clearing before building keeps items from piling up when another book is loaded.
            clearNavigateMenu();
            clearOpenInMenu();
            buildNavigateItems(bookReader);
            buildOpenInItems(bookReader);
            rebuildRecentBooks();
        }
        else
        {
            clearNavigateMenu();
            clearOpenInMenu();
        }
    }

    private void buildOpenInItems(final BookReader bookReader)
    {
        // Captured once, so the open-in listener always uses this book's label, even if it is
        // clicked later.
        final TocNodeWrapper tocNode = bookReader.getBookInfo();

        MenuItem bookInfo = addMenuItem( openInMenu, SWT.PUSH, MenuAction.bookInformation );
        bookInfo.setEnabled( true );
        MenuItem ncxView = addMenuItem( openInMenu, SWT.PUSH, MenuAction.ncxView);
        ncxView.setEnabled(true);

        SelectionAdapter listener = new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                if (PlatformManager.getPlatform( ).isLocalPlatformReaderAvailable())
                {
                    if (!PlatformManager.getPlatform().openBookInLocalPlatformReader(tocNode.getLabel()))
                    {
                        DialogHelper.showSmallMessageDialog(shell,PlatformManager.getPlatform().getBookNotOpeningInNativeReaderString());
                    }
                }
                else
                {
                    DialogHelper.showKindlePlatformPrompt(shell);
                }
            }
        };
        // Built with the action's label but no accelerator, unlike items made through addMenuItem.
        MenuItem openIn = addLabeledItem( openInMenu,
                      SWT.PUSH,
                      MenuAction.openIn.getMenuText(),
                      null,
                      listener );
        boolean isAsin = swtReader.isAsin();
        // Enabled only when the book is not an ASIN and its format is not MOBI_8; for example,
        // with isAsin false and a different format, the item is enabled.
        openIn.setEnabled(!isAsin && (swtReader.previewManager.getFileFormat() != FileFormat.MOBI_8));
        // The book is marked locked exactly when the reader reports an NCX, and unlocked
        // otherwise.
        if (!bookReader.hasNcx() )
        {
            swtReader.setBookLocked( false );
        }
        else
        {
            swtReader.setBookLocked( true );
        }
    }

    /**
     * Same dispose-and-replace pattern, used by updateMenuState before the open-in items are
     * rebuilt.
     */
    private void clearOpenInMenu()
    {
        MenuItem items[] = openInMenu.getItems();
        if ( items != null )
        {
            for ( int b = 0; b < items.length; b++)
            {
                items[ b ].dispose();
            }
        }
        openInMenu.dispose();
        openInMenu = new Menu(shell, SWT.DROP_DOWN);
        openInItem.setMenu( openInMenu );
    }

    private MenuItem addMenuItem( Menu parent, int type, MenuAction menuItem)
    {
        SWTReader.MenuActionListener listener = null;

        // A null request id gives no listener, so the item has nothing to do when selected.
        if (menuItem.getRequestId() != null)
        {
            listener = swtReader.new MenuActionListener(menuItem.getRequestId());
        }
        return addMenuItemWithListener( parent, type, menuItem, listener );
    }

    /**
     * Both the label and the accelerator come from the MenuAction, so every item built this way
     * shows the action's text and key.
     */
    private MenuItem addMenuItemWithListener( Menu parent, int type, MenuAction menuItem, SelectionListener listener )
    {
        return addLabeledItem( parent, type, menuItem.getMenuText(), menuItem.getKeyCode(), listener );
    }

    /**
     * Add a menuItem labeled text to parent with the associated listener.
     * @param parent the menu receiving the item
     * @param style the SWT style of the item
     * @param text the label of the item
     * @param keyCode the accelerator, or null for none
     * @param listener the selection listener, or null for none
     * @return the created item
     */
    public MenuItem addLabeledItem( Menu parent, int style, String text, Integer keyCode, SelectionListener listener )
    {
        MenuItem item = new MenuItem(parent, style);
        item.setText(text);
        if (keyCode != null)
        {
            // The key is applied only when one is given; a null keyCode leaves the item with no
            // accelerator.
            item.setAccelerator(keyCode);
        }
        if ( listener != null )
        {
            item.addSelectionListener(listener);
        }
        return item;
    }

    public Menu getTranscodeMenu()
    {
        return transcodeMenu;
    }

    /**
     * Relabels the open-in and navigate cascades without rebuilding them, then clears and refills
     * the file, preview, help and tools menus in that order. Finally it reloads the two static
     * URLs, which listeners read at click time.
     */
    public void refreshMenus()
    {
        openInItem.setText(MenuAction.view.getMenuText());
        navigateItem.setText(MenuAction.goTo.getMenuText());
        clearFileMenu();
        refreshFileMenu();
        clearPreviewMenu();
        refreshPreviewMenu();
        clearHelpMenu();
        refreshHelpMenu();
        // Read before clearToolsMenu, because clearing disposes transcodeMenu and its state could
        // no longer be read.
        boolean enableTranscode = transcodeMenu.getEnabled();
        clearToolsMenu();
        refreshToolsMenu(enableTranscode);
        // Updated after the rebuild; this ordering is harmless because the listeners read these
        // statics only when clicked.
        guidelinesUrl = SWTReader.getKprMessages().getString("publishing_guidelines");
        userGuideUrl = "./lib/" + SWTReader.getKprMessages().getString("userguide");
    }

    /**
     * Replaced by refreshToolsMenu, so callers should fetch it again after a refreshMenus call.
     */
    public MenuItem getTranscodeItem()
    {
        return transcodeItem;
    }

    public MenuItem getPreviewItem()
    {
        return previewItem;

    }

    /**
     * Replaced by refreshFileMenu, so callers should fetch it again after a refreshMenus call.
     */
    public MenuItem getCloseItem()
    {
        return closeItem;
    }
}
