/*
 * Builds a menu of radio items labelled "Size 1" to "Size n", each showing the platform's command
 * key shortcut. Choosing an item sets the viewer page to that number. selectSize makes the radio
 * state match a given page. On building, the menu is synced to viewer.currentPage.
 */
package com.amazon.epub.reader.view;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import com.amazon.epub.reader.plat.Platform;

public class SizeMenuBuilder {

    private final MainWindow window;

    /**
     * Replaced by a new list on every buildMenu, so selectSize only updates the most recently
     * built menu.
     */
    private List<Menu> menus;

    private final Shell shell;

    public SizeMenuBuilder(MainWindow window, Shell shell) {
        this.window = window;
        this.shell = shell;
    }


    Menu buildMenu(int menuStyle, int pageCount) {
        menus = new ArrayList<Menu>();
        Menu menu = new Menu(shell, menuStyle);
        // Items are numbered from 1, and each item's data holds its number for the listener.
        for (int page = 1; page <= pageCount; page++) {
            MenuItem pageItem = new MenuItem(menu, SWT.RADIO);
            pageItem.setText("Size " + page + "  " + Platform.getInstance().getCmdCtrlKey() + "+" + page);
            pageItem.setData(page);
            pageItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    MenuItem item = (MenuItem) e.widget;
                    // SWT fires radio selection events for the item being deselected as well as
                    // the one selected, so only the newly selected item acts.
                    if (item.getSelection()) {
                        int page = (Integer) item.getData();
                        window.viewer.setPage(page);
                    }
                }
            });
        }
        menus.add(menu);

        // viewer is null until MainWindow's buildLayout has run, so no selection is synced before
        // then.
        if (window.viewer != null) {
            // reflect the current selection
            selectSize(window.viewer.currentPage);
        }

        return menu;
    }

    void selectSize(int item) {
        for (Menu menu : menus) {
            for (int i=0; i<menu.getItemCount(); i++) {
                menu.getItems()[i].setSelection(false);
            }
            // The argument is 1-based, so item 3 selects index 2. A value outside 1 to the item
            // count throws ArrayIndexOutOfBoundsException.
            menu.getItems()[item-1].setSelection(true);
        }
    }
}
