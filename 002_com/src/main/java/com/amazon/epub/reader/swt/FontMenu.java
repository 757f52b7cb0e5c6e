package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.amazon.dalvilix.common.reader.structs.StringPair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/** Builds the menu with font sizes, font families, color modes and two column view.
 */
public class FontMenu {
	private final SWTReader reader;
	private final Shell shell;
	private List<Menu> menus;

    /** @param reader a SWTReader instance
	 *  @param shell the shell owning the menus
	 */
	public FontMenu(SWTReader reader, Shell shell) {
		this.reader = reader;
		this.shell = shell;
	}
	@SuppressWarnings({ "unused", "unchecked" })
	Menu buildMenu(final int style, int fontSizeCount) {
		// The list is replaced on every build, so selectFontSize and disposeMenus always act on
		// the latest menu at index 0.
		menus = new ArrayList<Menu>();
		Menu rightMouseMenu = new Menu(shell, style);

		MenuItem fontSizeMenuItem = new MenuItem(rightMouseMenu, SWT.CASCADE);
		fontSizeMenuItem.setText(SWTReader.getKprMessages().getString("font_sizes"));
		Menu subMenu = new Menu(shell, SWT.DROP_DOWN);
		fontSizeMenuItem.setMenu(subMenu);

		int size = fontSizeCount;
		// The sizes are numbered from 1. The shortcut shown is i % 10, so size 10 shows key 0.
		for (int i = 1; i <= size; i++) {
			MenuItem item = new MenuItem(subMenu, SWT.RADIO);
			item.setText(SWTReader.getKprMessages().getString("size") + " " + i + "     " + PlatformLauncher.getPlatform().getCmdCtrlKey() + "+" + i % 10);
			// The 1-based size number is stored here and read back when the item is clicked.
			item.setData(i);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					MenuItem item = (MenuItem) event.widget;
					// Radio items also fire when they are deselected, so only the newly selected
					// item acts.
					if (item.getSelection()) {
						int i = (Integer)item.getData();
						if (reader.previewManager.hasBookOpen()) {
							reader.previewManager.setFontSizeIndex(i);
						}
					}
				}
			});
		}

		//fontFamily submenu item
		MenuItem fontFamilyMenuItem = new MenuItem(rightMouseMenu, SWT.CASCADE);
		fontFamilyMenuItem.setText(SWTReader.getKprMessages().getString("font_family")); //$NLS-1$
		// These items start disabled and are enabled only when there is data to fill their
		// submenu.
		fontFamilyMenuItem.setEnabled(false); //disabled until a book is open
		Menu fontFamilySubMenu = new Menu(shell, SWT.DROP_DOWN);
		fontFamilyMenuItem.setMenu(fontFamilySubMenu);

		if (reader != null && reader.previewManager != null 
			&& reader.previewManager.hasBookOpen()) 
		{
			List<StringPair> fontFamilies = reader.previewManager.skin.getFonts();
			String currentlySelectedFont = reader.previewManager.currentBook.getFontName();
			// The submenu is filled only when the skin lists families and the book reports a
			// current family.
			if (fontFamilies != null && fontFamilies.size() > 0 && currentlySelectedFont != null) {
				size = fontFamilies.size();
				for (int i = 0; i < size; i++) {
					MenuItem item = new MenuItem(fontFamilySubMenu, SWT.RADIO);
					item.setText(fontFamilies.get(i).key);
					// Each item holds the family value, which is compared with the book's current
					// family and passed on when the item is chosen.
					item.setData(fontFamilies.get(i).value);
					item.setSelection(false);
					if (currentlySelectedFont.equals(fontFamilies.get(i).value)) {
						item.setSelection(true);

					}
					item.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							MenuItem item = (MenuItem) event.widget;
							if (item.getSelection()) {
								String fontFam = (String)item.getData();
								if (reader.previewManager.hasBookOpen()) {
								    reader.previewManager.selectFont(fontFam);
								}
							}
						}
					});
				}
				fontFamilyMenuItem.setEnabled(true);
			}

		}

		//colorMode submenu item
		MenuItem colorModeMenuItem = new MenuItem(rightMouseMenu, SWT.CASCADE);
		colorModeMenuItem.setText(SWTReader.getKprMessages().getString("color_modes")); //$NLS-1$
		colorModeMenuItem.setEnabled(false); //disabled until a book is open
		Menu colorModeSubMenu = new Menu(shell, SWT.DROP_DOWN);
		colorModeMenuItem.setMenu(colorModeSubMenu);

		if (reader != null && reader.previewManager != null
			&& reader.previewManager.hasBookOpen())
		{
			List<ColorTheme> colorThemes = reader.previewManager.skin.getColorThemes();
			ColorTheme currentColorTheme = reader.previewManager.skin.getColorTheme();
			if (colorThemes != null && colorThemes.size() > 0 && currentColorTheme != null) {
				size = colorThemes.size();
				for (int i = 0; i < size; i++) {
					MenuItem item = new MenuItem(colorModeSubMenu, SWT.RADIO);
					item.setText(colorThemes.get(i).getName());
					item.setData(colorThemes.get(i));
					// The current theme is marked by equals, so a theme object that is equal but
					// not the same still matches.
					if (currentColorTheme.equals(colorThemes.get(i))) {
						item.setSelection(true);

					}
					item.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							MenuItem item = (MenuItem) event.widget;
							if (item.getSelection()) {
								ColorTheme colorTheme = (ColorTheme)item.getData();
								// The skin keeps the theme even with no book open, and it is
								// applied to the book only when one is open.
								reader.previewManager.skin.setColorTheme(colorTheme);
								if (reader.previewManager.hasBookOpen()) {
									reader.previewManager.setColorTheme(colorTheme);
								}
							}
						}
					});
				}
				colorModeMenuItem.setEnabled(true);
			}
		}

		//twoColumn submenu
		MenuItem twoColumnMenuItem = new MenuItem(rightMouseMenu, SWT.CASCADE);
		twoColumnMenuItem.setText(SWTReader.getKprMessages().getString("two_column_view")); //$NLS-1$
		twoColumnMenuItem.setEnabled(false); //disabled until a book is open
		Menu twoColumnSubMenu = new Menu(shell, SWT.DROP_DOWN);
		twoColumnMenuItem.setMenu(twoColumnSubMenu);

		// Two-column choices are offered only in landscape on a skin that supports them.
		if (reader != null && reader.previewManager != null && reader.previewManager.hasBookOpen() 
		    && reader.previewManager.isLandscape() 
			&& reader.previewManager.skin.supportsTwoColumns())
		{
		    MenuItem onOption = new MenuItem(twoColumnSubMenu, SWT.RADIO);
			onOption.setText(SWTReader.getKprMessages().getString("on"));
			onOption.setData(true);

			MenuItem offOption = new MenuItem(twoColumnSubMenu, SWT.RADIO);
			offOption.setText(SWTReader.getKprMessages().getString("off"));
			offOption.setData(true);

			// Exactly one of the two radio items starts selected, matching the skin's current
			// setting.
			if (reader.previewManager.skin.isTwoColumn()) {
				onOption.setSelection(true);
			} else {
				offOption.setSelection(true);
			}

			onOption.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					MenuItem item = (MenuItem) event.widget;
					if (item.getSelection()) {
					    // The skin setting is saved first, and the view is refreshed only when a
					    // book is open in landscape.
					    reader.previewManager.skin.setTwoColumn(true);
							if (reader.previewManager.hasBookOpen() 
									&& reader.previewManager.isLandscape()) 
						{
							reader.previewManager.setTwoColumnLayout(true);
						}
					}
				}
			});
			offOption.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					MenuItem item = (MenuItem) event.widget;
					if (item.getSelection()) {
						reader.previewManager.skin.setTwoColumn(false);
							if (reader.previewManager.hasBookOpen()
									&& reader.previewManager.isLandscape()) 
						{
							reader.previewManager.setTwoColumnLayout(false);
						}
					}
				}
			});
			twoColumnMenuItem.setEnabled(true);
		}
		//twoColumn end

		menus.add(rightMouseMenu);

		// After a rebuild, the menu's checked size is brought back in line with the current font
		// size index.
		if (reader.previewManager != null) {
			selectFontSize(reader.previewManager.fontSizeIndex);
		}
		return rightMouseMenu;
	}


	/**
	 * Select the font size item for the given index, starting at 1.
	 * @param fontSizeIndex
	 */
	@SuppressWarnings("unused")
	void selectFontSize(int fontSizeIndex) {

		//Get current font size menu
		Menu currentMenu = menus.get(0);
		// The font size submenu must stay the first cascade item of the root menu.
		Menu fontSizeMenu = currentMenu.getItem(0).getMenu();
		MenuItem selectedFontItem = null;

		//Set all unselected
		for (int i = 0; i < fontSizeMenu.getItemCount(); i++) {
			// Every size is cleared first, so at most one item is checked afterward.
			MenuItem item = fontSizeMenu.getItems()[i];
			item.setSelection(false);
		}

		//Set current selection
		if (fontSizeIndex <= fontSizeMenu.getItemCount()) {
			// fontSizeIndex is 1-based, which is why 1 is subtracted here.
			selectedFontItem = fontSizeMenu.getItems()[fontSizeIndex - 1];
			selectedFontItem.setSelection(true);
		}
	}

	/**
	 * Dispose the menu with its items and submenus.
	 */
	public void disposeMenus() {
		// Only the latest built menu is disposed, and menus must be non-empty.
		Menu fontMenu = menus.get(0);

		if (fontMenu != null) {
			for (int i = 0; i < fontMenu.getItemCount(); i++) {

				MenuItem item = fontMenu.getItem(i);
				Menu fontMenuItemSubMenu = item.getMenu();
				if (fontMenuItemSubMenu != null) {
					MenuItem[] menuItems = fontMenuItemSubMenu.getItems();

					if (menuItems != null) {
						for (int j = 0; j < menuItems.length; j++) {
							menuItems[j].dispose();
						}
					}

					// Submenus are created on the shell and not under their item, so they are
					// disposed here explicitly.
					fontMenuItemSubMenu.dispose();
				}  // end of fontMenuItemSubMenu is not null check

				item.dispose();

			} // end of going through font menu items to dispose them

			fontMenu.dispose();
		} // end of font menu not being null

	}// end of disposeMenus method

}
