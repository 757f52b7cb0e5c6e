/*
 * Builds a menu with four cascades: font sizes, font families, color modes and a two-column on/off
 * choice. Their radio items send the user's choice to the reader's preview manager. The font-size
 * cascade is built with no book check; the other three start disabled and are filled and enabled
 * only when a book is open and the preview manager supplies the data. buildMenu records the top
 * menu in a list so selectFontSize and disposeMenus can find it later, so both must run after
 * buildMenu. selectFontSize reads item 0, so the font-size cascade must stay first.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.dalvilix.common.reader.structs.StringPair;
import com.amazon.dalvilix.common.reader.structs.Theme;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class MenuBuilder2{

    private final Shell ksStudioShell;
    private final SWTReader reader;
    /**
     * Holds the top menu from the latest buildMenu call; the list is recreated on each call, so
     * only the newest menu can be reached through it.
     */
    private List<Menu> menus;

    public MenuBuilder2(SWTReader reader, Shell ksStudioShell) {
        this.reader = reader;
        this.ksStudioShell = ksStudioShell;
    }

    /**
     * menuStyle is applied to the top menu, and maxFonts sets how many size items are created,
     * numbered 1 to maxFonts.
     */
    Menu buildMenu(int menuStyle, int maxFonts) {  
        menus = new ArrayList<Menu>();
        Menu menu = new Menu(ksStudioShell, menuStyle);

        //Font size menu
        MenuItem fontSizeMenu = new MenuItem(menu, SWT.CASCADE);
        fontSizeMenu.setText(SWTReader.getKprMessages().getString("font_sizes"));
        Menu fontSizeSubMenu = new Menu(ksStudioShell, SWT.DROP_DOWN);
        fontSizeMenu.setMenu(fontSizeSubMenu);

        // The label shows the size plus a shortcut hint: the platform's command or control key and
        // the last digit of the size. Example: size 10 shows "+0". The size is stored as Integer
        // data for the listener.
        for (int i = 1; i <= maxFonts; i++) {
            final MenuItem fontSizeMenuItem = new MenuItem(fontSizeSubMenu, SWT.RADIO);
            fontSizeMenuItem.setText(SWTReader.getKprMessages().getString("size") +
                    " " + i + "     " + PlatformServices.getInstance().getCmdCtrlKey() + "+" + i%10);
            fontSizeMenuItem.setData(i);
            fontSizeMenuItem.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent event) {
                    MenuItem selectedItem = (MenuItem)event.widget;
                    // SWT sends selection events to both the radio item being selected and the one
                    // being deselected; the getSelection check lets only the newly selected item
                    // act.
                    if(selectedItem.getSelection()) {
                        Integer size = (Integer) selectedItem.getData();
                        // With no book open the click changes only the menu state, and the size is
                        // not applied.
                        if (reader.previewManager.isBookOpen()) {
                            reader.previewManager.setFontSize(size);
                        }
                    }
                }
            });
        }

        //Font family menu
        MenuItem fontFamilyMenu = new MenuItem(menu, SWT.CASCADE);
        fontFamilyMenu.setText(SWTReader.getKprMessages().getString("font_family"));
        // Starts disabled and stays that way unless a book is open and a non-empty family list and
        // a current family are both available.
        fontFamilyMenu.setEnabled(false);
        Menu fontFamilySubMenu = new Menu(ksStudioShell, SWT.DROP_DOWN);
        fontFamilyMenu.setMenu(fontFamilySubMenu);

        // The reader and preview manager are null-checked here, before any settings are read.
        if(reader != null && reader.previewManager != null && reader.previewManager.isBookOpen()) {
            List<StringPair> fontFamilies = reader.previewManager.settings.getFontFamilies();
            String currentFontFamily = reader.previewManager.view.getFontFamily();
            if ((fontFamilies != null) && (fontFamilies.size() > 0) && (currentFontFamily != null)) {
                int size = fontFamilies.size();

                for(int index = 0; index < size; index++) {
                    final MenuItem fontFamilyMenuItem = new MenuItem(fontFamilySubMenu, SWT.RADIO);
                    // Each pair's first value is the label and its second is the family value,
                    // which is stored as data and compared with the current family to choose the
                    // item that starts selected.
                    fontFamilyMenuItem.setText(fontFamilies.get(index).first);
                    fontFamilyMenuItem.setData(fontFamilies.get(index).second);
                    fontFamilyMenuItem.setSelection(false);
                    if (currentFontFamily.equals(fontFamilies.get(index).second)) {
                        fontFamilyMenuItem.setSelection(true);
                    }

                    fontFamilyMenuItem.addSelectionListener(new SelectionAdapter() {

                        @Override
                        public void widgetSelected(SelectionEvent event) {
                            MenuItem selectedItem = (MenuItem)event.widget;
                            if (selectedItem.getSelection()) {
                                String fontFamily = (String) selectedItem.getData();
                                if (reader.previewManager.isBookOpen()) {
                                    reader.previewManager.setFontFamily(fontFamily);
                                }
                            }
                        }
                    });
                }
                fontFamilyMenu.setEnabled(true);
            }
        }

        //Color modes menu
        MenuItem colorModesMenuItem = new MenuItem(menu, SWT.CASCADE);
        colorModesMenuItem.setText(SWTReader.getKprMessages().getString("color_modes"));
        colorModesMenuItem.setEnabled(false);
        Menu colorModesSubMenu = new Menu(ksStudioShell, SWT.DROP_DOWN);
        colorModesMenuItem.setMenu(colorModesSubMenu);

        if(reader != null && reader.previewManager != null && reader.previewManager.isBookOpen()) {
            // The Theme objects themselves are stored as item data, and the current theme is
            // matched with equals.
            List<Theme> themes = reader.previewManager.settings.getThemes();
            Theme currentTheme = reader.previewManager.settings.getTheme();
            if ((themes != null) && (themes.size() > 0) && (currentTheme != null)) {
                int size = themes.size();

                for(int index = 0; index < size; index++) {
                    final MenuItem colorMenuItem = new MenuItem(colorModesSubMenu, SWT.RADIO);
                    colorMenuItem.setText(themes.get(index).getName());
                    colorMenuItem.setData(themes.get(index));

                    if (currentTheme.equals(themes.get(index))) {
                        colorMenuItem.setSelection(true);
                    }

                    colorMenuItem.addSelectionListener(new SelectionAdapter() {

                        @Override
                        public void widgetSelected(SelectionEvent event) {
                            MenuItem selectedItem = (MenuItem)event.widget;
                            if (selectedItem.getSelection()) {
                                Theme theme = (Theme) selectedItem.getData();
                                // Unlike size and family, the chosen theme is saved to settings
                                // even if the book has closed since the menu was built; it is
                                // applied to the view only while a book is open.
                                reader.previewManager.settings.setTheme(theme);
                                if (reader.previewManager.isBookOpen()) {
                                    reader.previewManager.applyTheme(theme);
                                }
                            }
                        }
                    });
                }
                colorModesMenuItem.setEnabled(true);
            }
        }

        //Two column menu
        MenuItem twoColumnViewMenuItem = new MenuItem(menu, SWT.CASCADE);
        twoColumnViewMenuItem.setText(SWTReader.getKprMessages().getString("two_column_view"));
        twoColumnViewMenuItem.setEnabled(false);
        Menu twoColumnViewSubMenu = new Menu(ksStudioShell, SWT.DROP_DOWN);
        twoColumnViewMenuItem.setMenu(twoColumnViewSubMenu);

        // The on/off items exist only when a book is open, the preview manager supports two
        // columns and the settings report two columns as available.
        if(reader != null && reader.previewManager != null 
                && reader.previewManager.isBookOpen()
                && reader.previewManager.supportsTwoColumn()
                && reader.previewManager.settings.isTwoColumnAvailable()) {
            final MenuItem colOnMenuItem = new MenuItem(twoColumnViewSubMenu, SWT.RADIO);
            colOnMenuItem.setText(SWTReader.getKprMessages().getString("on"));
            colOnMenuItem.setData(Boolean.TRUE);

            final MenuItem colOffMenuItem = new MenuItem(twoColumnViewSubMenu, SWT.RADIO);
            colOffMenuItem.setText(SWTReader.getKprMessages().getString("off"));
            colOffMenuItem.setData(Boolean.TRUE);

            // The starting selection reflects the saved two-column setting, so exactly one of the
            // two items is checked.
            if (reader.previewManager.settings.isTwoColumnEnabled()) {
                colOnMenuItem.setSelection(true);
            } else {
                colOffMenuItem.setSelection(true);
            }

            colOnMenuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    boolean selected = ((MenuItem) event.widget).getSelection();
                    if (selected) {
                        // The setting is saved first, then the column mode is applied only if a
                        // book is still open and still supports two columns.
                        reader.previewManager.settings.setTwoColumnEnabled(true);
                        if (reader.previewManager.isBookOpen() && reader.previewManager.supportsTwoColumn()) {
                            reader.previewManager.setColumnMode(true);
                        }
                    }
                }
            });

            colOffMenuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    boolean selected = ((MenuItem) event.widget).getSelection();
                    if (selected) {
                        reader.previewManager.settings.setTwoColumnEnabled(false);
                        if (reader.previewManager.isBookOpen() && reader.previewManager.supportsTwoColumn()) {
                            reader.previewManager.setColumnMode(false);
                        }
                    }
                }
            });
            twoColumnViewMenuItem.setEnabled(true);
        }

        // The top menu must be recorded before selectFontSize runs, because that method reads
        // menus.get(0).
        menus.add(menu);
        // Brings the size radio items in line with the preview manager's current font size.
        if (reader.previewManager != null) {
            selectFontSize(reader.previewManager.fontSize);
        }
        return menu;
    }

    
    /**
     * Clears every size item, then selects the item at fontSize - 1 if fontSize is within the item
     * count; a larger value leaves none selected. Example: with 8 items, fontSize 3 selects the
     * third item and fontSize 9 selects none.
     */
    void selectFontSize(int fontSize) {
        Menu fontMenu = menus.get(0).getItem(0).getMenu();
        for (int i = 0; i < fontMenu.getItemCount(); i++) {
            fontMenu.getItems()[i].setSelection(false);
        }
        if (fontSize <= fontMenu.getItemCount()) {
            fontMenu.getItems()[fontSize - 1].setSelection(true);
        }
    }

    /**
     * Disposes the latest top menu from the bottom up: each submenu's items, then the submenu,
     * then its cascade item, and finally the top menu. Needs buildMenu to have run, since menus is
     * created only there.
     */
    public void disposeMenus() {
        Menu menu = menus.get(0);
        if(menu != null) {
            for (int i = 0; i < menu.getItemCount(); i++) {
                MenuItem item = menu.getItem(i);
                Menu subMenu = item.getMenu();
                if(subMenu != null) {
                    MenuItem[] subItems = subMenu.getItems();
                    if(subItems != null) {
                        for (int j = 0; j < subItems.length; ++j) {
                            subItems[j].dispose();
                        }
                    }
                    subMenu.dispose();
                }
                item.dispose();
            }
            menu.dispose();
        }
    }
}
