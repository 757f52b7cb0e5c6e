/*
 * Builds the text-formatting popup menu and keeps it in step with the book view. buildMenu creates
 * a top-level menu with three cascades in a fixed order: font sizes, font families and color
 * modes. Each cascade holds radio items whose data is the zoom index, the font value or the Theme
 * that the item's listener hands to reader.bookView. The family and color cascades get items and
 * are enabled only when a book is loaded and the skin supplies a non-empty list and a current
 * value. selectFontSize and disposeMenus reach the menu through the first entry of menus, so
 * buildMenu must have run before either is called.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.dalvilix.common.reader.structs.KeyValue;
import com.amazon.dalvilix.common.reader.structs.Theme;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class FontMenu
{   
    private final SWTReader reader;
    
    private final Shell shell;
    
    /**
     * Replaced by a new list on each buildMenu call; its first entry is the menu built by that
     * call.
     */
    private List<Menu> menus;
    
    public FontMenu(final SWTReader reader, final Shell shell)
    {
        super();
        this.reader = reader;
        this.shell = shell;
    }
    
    /**
     * Order of the cascades matters: selectFontSize reads the size submenu as item 0 of the first
     * menu in menus.
     */
    Menu buildMenu(final int orientation, int numZoomLevels) 
    {
        menus = new ArrayList<Menu>();
        Menu menu = new Menu(shell, orientation);
        MenuItem menuFontSize = new MenuItem(menu, SWT.CASCADE);
        menuFontSize.setText(SWTReader.getKprMessages().getString("font_sizes"));
        
        Menu menuSubFontSize = new Menu(shell, SWT.DROP_DOWN);
        menuFontSize.setMenu(menuSubFontSize);

        // Sizes are numbered from 1 to numZoomLevels; if numZoomLevels is 0 or less, the size
        // submenu stays empty.
        for (int z = 1; z <= numZoomLevels; z++)
        {
            MenuItem menuSubFontItem = new MenuItem(menuSubFontSize, SWT.RADIO);
            // The shortcut shown is z modulo 10, so size 10 is labelled with key 0 and size 12
            // with key 2.
            menuSubFontItem.setText(SWTReader.getKprMessages().getString("size") +" "+ z + "     " + PlatformManager.getPlatform().getCmdCtrlKey() + "+" + z % 10);
            menuSubFontItem.setData(z);            
            menuSubFontItem.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e)
                {
                    MenuItem w = (MenuItem) e.widget;
                    // A click on a radio item also fires widgetSelected on the item being
                    // deselected, so only the item that is now selected acts.
                    if (w.getSelection())
                    {
                        // The 1-based zoom index stored in the item's data is passed straight to
                        // zoomTo.
                        int selectedNumberedFontIdx = (Integer) w.getData();
                        if ( reader.bookView.hasBook())
                            reader.bookView.zoomTo(selectedNumberedFontIdx);
                    }
                }
            });
        }
        
        //font family menu

        MenuItem menuFontFamily = new MenuItem(menu, SWT.CASCADE);
        menuFontFamily.setText(SWTReader.getKprMessages().getString("font_family"));
        menuFontFamily.setEnabled(false); // enabled below once font families are added
        Menu menuSubFontFamily = new Menu(shell, SWT.DROP_DOWN);
        menuFontFamily.setMenu(menuSubFontFamily);   
  
        // Without a loaded book the family submenu stays empty and its cascade stays disabled.
        if (reader != null 
                && reader.bookView !=null 
                && reader.bookView.hasBook() 
                ){      
            List<KeyValue> familyList = reader.bookView.skin.getFonts();
            String fontFamily = reader.bookView.bookReader.getFontName();          
            // The submenu is filled only when the skin has at least one font and the book reader
            // reports a current font name, which is needed for the equals comparison below.
            if (familyList != null && familyList.size() > 0 && fontFamily != null) {           
                final int count = familyList.size();

                for (int index = 0; index < count; ++index) {                    
                    MenuItem menuSubLanguageSupportItem = new MenuItem(menuSubFontFamily, SWT.RADIO);
                    // Each KeyValue supplies the visible text as key and the value passed to
                    // selectFont as value.
                    menuSubLanguageSupportItem.setText(familyList.get(index).key);
                    menuSubLanguageSupportItem.setData(familyList.get(index).value);
                    menuSubLanguageSupportItem.setSelection(false);
                    // The item whose value matches the book's current font name starts selected;
                    // if none matches, no item is selected.
                    if (fontFamily.equals(familyList.get(index).value)) {
                        menuSubLanguageSupportItem.setSelection(true);
                    }
                    menuSubLanguageSupportItem.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e)
                        {
                            MenuItem w = (MenuItem) e.widget;
                            if (w.getSelection())
                            {
                                String selfontfamily = (String) w.getData();
                                if ( reader.bookView.hasBook())
                                    reader.bookView.selectFont(selfontfamily);
                            }
                        }
                    });
                }
                
                menuFontFamily.setEnabled(true);
            }           
        }
        
        //color modes menu
        
        MenuItem menuColorMode = new MenuItem(menu, SWT.CASCADE);
        menuColorMode.setText(SWTReader.getKprMessages().getString("color_modes"));
        menuColorMode.setEnabled(false);            
        Menu menuSubColorMode = new Menu(shell, SWT.DROP_DOWN);
        menuColorMode.setMenu(menuSubColorMode);   

        if (reader != null
                && reader.bookView !=null 
                && reader.bookView.hasBook() 
                ){      
            List<Theme> themeList = reader.bookView.skin.getColorThemes();
            Theme pageBackgroundTheme = reader.bookView.skin.getColorTheme();
            // As with fonts, the color cascade is filled and enabled only when the skin returns a
            // non-empty theme list and a current theme.
            if (themeList != null && themeList.size() > 0 && pageBackgroundTheme != null) {           
               
                final int count = themeList.size();

                for (int index = 0; index < count; ++index) {                    
                    MenuItem menuSubLanguageSupportItem = new MenuItem(menuSubColorMode, SWT.RADIO);
                    menuSubLanguageSupportItem.setText(themeList.get(index).getName());
                    menuSubLanguageSupportItem.setData(themeList.get(index));
                    if (pageBackgroundTheme.equals(themeList.get(index))) {
                        menuSubLanguageSupportItem.setSelection(true);
                    }
                    menuSubLanguageSupportItem.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e)
                        {
                            MenuItem w = (MenuItem) e.widget;
                            if (w.getSelection())
                            {
                                 Theme theme = (Theme) w.getData();
                                 // The theme is stored on the skin even without a book; the page
                                 // is redrawn with showPosition only when a book is loaded.
                                 reader.bookView.skin.setColorTheme(theme);
                                 if ( reader.bookView.hasBook())
                                    reader.bookView.showPosition(theme);
                            }
                        }
                    });
                   
                }
                menuColorMode.setEnabled(true);    
            }
        }
        
        menus.add(menu);
        // Marks the radio item that matches the view's current zoom index, so a rebuilt menu shows
        // the active size.
        if (reader.bookView != null)
            selectFontSize(reader.bookView.zoomIndex);
        return menu;
    }
    
    /**
     * Clears every size item and then selects item fontSizeIndex - 1; for example, index 3 selects
     * the third item, and an index above the item count leaves none selected.
     */
    void selectFontSize(int fontSizeIndex)
    {
        Menu menuSubFontSize = menus.get(0).getItem(0).getMenu();
        for (int idx = 0; idx < menuSubFontSize.getItemCount(); idx++)
            menuSubFontSize.getItems()[idx].setSelection(false);
        // fontSizeIndex is 1-based
        if (fontSizeIndex <= menuSubFontSize.getItemCount())
            menuSubFontSize.getItems()[fontSizeIndex-1].setSelection(true);
    }
    
    /**
     * Disposes only the first menu in menus: the items of each submenu, then each submenu, each
     * top-level item and finally the menu itself.
     */
    public void disposeMenus()
    {
        Menu parent = menus.get(0); // only disposing main menus
        if (parent != null)
        {
            MenuItem[] pItems = parent.getItems();
            for (int x = 0; x < pItems.length; x++)   
            {
                MenuItem pItem = pItems[x];
                Menu child = pItem.getMenu();
                if (child != null)
                {
                    MenuItem[] cItem = child.getItems();
                    if (cItem != null)
                        for (int y = 0; y < cItem.length; y++)
                            cItem[y].dispose();
                    child.dispose();
                }
                pItem.dispose();
            }
            parent.dispose();                
        }
    }
}
