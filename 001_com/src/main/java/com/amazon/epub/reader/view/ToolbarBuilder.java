/*
 * Builds the window's horizontal toolbar of navigation, rotate, font-size and view buttons, and
 * later switches their enabled state. build must run once before any other method, because it
 * creates toolBar and every item those methods touch. Each push button sends its clicks to a
 * SizeListener created on the previewer with a numeric command id. The font button instead opens a
 * pop-up menu from the previewer's sizeMenuBuilder. Enabling checks the previewer's viewer to
 * choose the rotate button's icon.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.MenuCommand;
import com.amazon.epub.reader.toolbar.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The toolbar builder, who collaborates both with the container (PreviewerWindow)
 * and the inner fields (toobar items, etc.)
 */
public class ToolbarBuilder {

	private ToolBar toolBar;
	private ToolItem nextPageItem;
	private ToolItem prevPageItem;
	private ToolItem nextChapterItem;
	private ToolItem prevChapterItem;
	private ToolItem backItem;
	private ToolItem rotateItem;	
	private ToolItem fontSizeItem;
	private Menu fontSizeMenu;

	private ToolItem tocItem;
	private ToolItem coverItem;
	private ToolItem ncxItem;

	private final PreviewerWindow previewer;
	private final Shell shell;
	
	/**
	 * Only stores its collaborators; no widgets exist until build is called.
	 */
	ToolbarBuilder(PreviewerWindow previewer, Shell shell) {
		this.previewer = previewer;
		this.shell = shell;
	}

	void build() {

		// Despite its name, width is the insertion index for the next item and is incremented
		// after every item, separators included. Back lands at 0, the first separator at 1, rotate
		// at 7, the font button at 8, and NCX at 12, giving 13 items.
		int width = 0;
		toolBar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL);
		// In MigLayout constraint syntax this grows the toolbar horizontally, wraps to a new row
		// after it, and fixes its height at 32.
		toolBar.setLayoutData("growx, wrap, h 32!");
		// Back
		backItem = createItem(width++, "images/icon_back01.png",  2, MenuCommand.goBack.getLabelWithShortcut());
		new ToolItem(toolBar, SWT.SEPARATOR, width++);
		// Prev Chapter
		prevChapterItem = createItem(width++, "images/icon_preChapter01.png", 10, MenuCommand.gotoPrevSection.getLabelWithShortcut());

		// Prev Page
		prevPageItem = createItem(width++, "images/icon_prevPage01.png",
				8, MenuCommand.gotoPrevPage.getLabelWithShortcut());

		// Next Page
		nextPageItem = createItem(width++, "images/icon_nextPage01.png",
				7, MenuCommand.gotoNextPage.getLabelWithShortcut());

		// Next Chapter
		nextChapterItem = createItem(width++, "images/icon_nextChapter01.png",
				9, MenuCommand.gotoNextSection.getLabelWithShortcut());

		// Separator
		new ToolItem(toolBar, SWT.SEPARATOR, width++);

		// Rotate
		rotateItem = createItem(width++, "images/icon_rotate_port01.png",
				21, MenuCommand.rotateScreen.getLabelWithShortcut());
		// The rotate item already has the SizeListener added by createItem; RotateListener is
		// added after it, so SWT runs it second on each click.
		rotateItem.addSelectionListener(new RotateListener());

		// Font
		fontSizeItem = new ToolItem(toolBar, SWT.DROP_DOWN, width++);
		final Image fontSize = UiUtils.loadImage("images/icon_fontSize.png", shell.getDisplay());
		fontSizeItem.setImage(fontSize);
		// The menu is first built for size index 8; buildFontSizeMenu can be called again to
		// replace it.
		buildFontSizeMenu(8);
		fontSizeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The item bounds are relative to the toolbar, so the item's bottom-left corner is
				// converted to display coordinates before the pop-up is placed there.
				final Rectangle rect = fontSizeItem.getBounds();
				Point p = new Point(rect.x, rect.y + rect.height);
		        p = toolBar.toDisplay(p);
		        fontSizeMenu.setLocation(p.x, p.y);
		        fontSizeMenu.setVisible(true);
			}
		});
		// Unlike the other buttons, this tooltip uses the plain label with no shortcut.
		fontSizeItem.setToolTipText(MenuCommand.setFont.getLabel());
		
		// Separator
		new ToolItem(toolBar, SWT.SEPARATOR, width++);

		// Cover
		coverItem = createItem(width++, "images/icon_cover01.png",
				4, MenuCommand.cover.getLabelWithShortcut());
		// TOC
		tocItem = createItem(width++, "images/icon_toc01.png", 3, MenuCommand.tableOfContents.getLabelWithShortcut());

		// NCX
		ncxItem = createItem(width++, "images/icon_ncx01.png",
				22, MenuCommand.ncxView.getLabelWithShortcut());

		toolBar.layout();
		toolBar.pack();
		// The toolbar starts disabled and must be enabled through setEnabled.
		setEnabled(false);
	}
	
	void buildFontSizeMenu(int sizeIndex){
		fontSizeMenu = previewer.sizeMenuBuilder.buildSizeMenu(SWT.POP_UP, sizeIndex);
	}
	
	/**
	 * The rotate button is refreshed only when a viewer with a skin has a book open; otherwise it
	 * keeps its current icon and state.
	 */
	void setEnabled(boolean enabled) {
		toolBar.setEnabled(enabled); 
		
		if (previewer.viewer != null && previewer.viewer.getSkin() != null && previewer.viewer.hasBook()) {
			setRotateEnabled(previewer.viewer.getSkin().isSkinEnabled());
		}
	}

	void setChapterNavEnabled(boolean enabled) {
		prevChapterItem.setEnabled(enabled);
		nextChapterItem.setEnabled(enabled);
	}
	
	/**
	 * When enabled, the icon follows the viewer's rotation; when disabled, the portrait icon is
	 * always shown.
	 */
	void setRotateEnabled(boolean enabled) {
		String image = previewer.viewer.isRotated()
				? "images/icon_rotate_land01.png" : "images/icon_rotate_port01.png";
		updateItemImage(rotateItem, image, "images/icon_rotate_port01.png", enabled);
	}

	private void updateItemImage(ToolItem item, String onImage, String offImage, boolean enabled) {
		if (enabled) {
			item.setImage(UiUtils.loadImage(onImage, shell.getDisplay()));
		} else {
			item.setImage(UiUtils.loadImage(offImage, shell.getDisplay()));
		}
		item.setEnabled(enabled);
	}

	/**
	 * The index argument fixes the item's position on the toolbar, and the tooltip is supplied
	 * already formatted by the caller.
	 */
	private ToolItem createItem(int width, String image, int commandId, String tooltip) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH, width);
		item.setImage(UiUtils.loadImage(image, shell.getDisplay()));
		item.setToolTipText(tooltip);		
		// The inner-class instance is bound to this previewer, so each button reports its
		// commandId to it.
		item.addSelectionListener(previewer.new SizeListener(commandId));
		return item;
	}
	
	/**
	 * Loads both rotate icons once, then after each click sets the clicked item's icon to match
	 * the viewer's current rotation.
	 */
	class RotateListener extends SelectionAdapter {
		final Image landscapeImage;
		final Image portraitImage;
		Image currentImage;

		public RotateListener() {
			landscapeImage = UiUtils.loadImage("images/icon_rotate_land01.png", shell.getDisplay());
			portraitImage = UiUtils.loadImage("images/icon_rotate_port01.png", shell.getDisplay());
			currentImage = portraitImage;
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			if (event.widget instanceof ToolItem) {
				final ToolItem widget = (ToolItem) event.widget;
				
				currentImage = previewer.viewer.isRotated() ? landscapeImage
						: portraitImage;

				widget.setImage(currentImage);
			}

		}
	}
}
