/*
 * Builds a menu of radio items, one per size level, whose selection calls the owner's
 * viewer.setSizeLevel. It keeps the built menu so selectSize can check the matching item from
 * code, for example when the level changes elsewhere.
 */
package com.amazon.epub.reader.view;

import java.util.ArrayList;
import java.util.List;

import com.amazon.epub.reader.plat.PlatformLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class MenuBuilder2 {

	private final PreviewerWindow owner;
	private final Shell shell;
	private List<Menu> menus;

	public MenuBuilder2(PreviewerWindow owner, Shell shell) {
		this.owner = owner;
		this.shell = shell;
	}

	Menu buildSizeMenu(int style, int levelCount) {
		// The list is replaced on each build, so selectSize only updates the most recently built
		// menu.
		menus = new ArrayList<Menu>();
		Menu sizeMenu = new Menu(shell, style);
		// Item numbers run from 1 to levelCount and are stored as item data; the selection handler
		// passes that number to setSizeLevel.
		for (int i = 1; i <= levelCount; i++) {
			MenuItem item = new MenuItem(sizeMenu, SWT.RADIO);
			item.setText("Size " + i + "  "
					+ PlatformLoader.getPlatform().getCmdCtrlKey() + "+" + i);
			item.setData(i);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					MenuItem item = (MenuItem) event.widget;
					// Radio items also fire when they are deselected; the getSelection check keeps
					// the deselected item from setting its level.
					if (item.getSelection()) {
						int level = (Integer) item.getData();
						owner.viewer.setSizeLevel(level);
					}
				}
			});
		}
		menus.add(sizeMenu);

		// With no viewer yet, no item is preselected.
		if (owner.viewer != null) {
			selectSize(owner.viewer.currentLevel);
		}
		return sizeMenu;
	}

	void selectSize(int index) {
		for (Menu menu : menus) {
			// Setting one radio item from code does not clear the others, so all are cleared
			// first. The index is 1-based: level 3 checks item 2, and 0 or a value above the item
			// count throws.
			for (int i = 0; i < menu.getItemCount(); i++) {
				menu.getItems()[i].setSelection(false);
			}
			menu.getItems()[index - 1].setSelection(true);
		}
	}

}
