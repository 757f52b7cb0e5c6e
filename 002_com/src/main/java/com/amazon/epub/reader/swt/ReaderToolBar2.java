package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.dalvilix.common.reader.enums.Orientation;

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
 * A horizontal ToolBar for navigating through kindle books.
 */
public class ReaderToolBar2 {

	private ToolBar toolBar;

	private ToolItem nextPageItem, prevPageItem;
	private ToolItem nextChapterItem, prevChapterItem;
	private ToolItem backItem;
	private ToolItem rotateItem;
	private ToolItem fontSizeItem;
	private Menu fontSizeMenu;
	private ToolItem tocItem;
	private ToolItem coverItem;
	private ToolItem ncxItem;
	private ToolItem homeItem;
	private ToolItem zoomInItem;
	private ToolItem zoomOutItem;
	private ToolItem zoomFitItem;
	private ToolItem scaleDownItem;
	private ToolItem scaleUpItem;

	private final SWTReader reader;
	private final Shell shell;

	ReaderToolBar2(SWTReader reader, Shell shell) {
		this.reader = reader;
		this.shell = shell;
	}

	/** Create the toolbar and its items */
	void createToolBar() {
		toolBar = new ToolBar(shell, SWT.HORIZONTAL | SWT.FLAT);
		// fixed height of 32 pixels
		toolBar.setLayoutData("growx, wrap, h 32!");
		createItems();
	}

	/** called from createToolBar() and rebuildItems().  build the toolbar items */
	void createItems() {
		// Items are inserted at explicit indexes, so i must grow by one for every item and
		// separator, in display order.
		int i = 0;

		// Each numeric argument is the command id given to the reader's ItemSelectionListener when
		// the item is clicked.
		backItem = createItem(i++, "images/icon_back01.png", 2, MenuAction.GoBack.toDisplayString());
		homeItem = createItem(i++, "images/home.png", 36, MenuAction.HomeShift.toDisplayString());		
		new ToolItem(toolBar, SWT.SEPARATOR, i++);
		prevChapterItem = createItem(i++, "images/icon_preChapter01.png",
				10, MenuAction.GotoPrevSection.toDisplayString());
		prevPageItem = createItem(i++, "images/icon_prevPage01.png",
				8, MenuAction.GotoPrevPage.toDisplayString());
		nextPageItem = createItem(i++, "images/icon_nextPage01.png",
				7, MenuAction.GotoNextPage.toDisplayString());
		nextChapterItem = createItem(i++, "images/icon_nextChapter01.png",
				9, MenuAction.GotoNextSection.toDisplayString());
		new ToolItem(toolBar, SWT.SEPARATOR, i++);
		rotateItem = createItem(i++, "images/icon_rotate_port01.png",
				21, MenuAction.RotateScreen.toDisplayString());
		// This is added on top of the command listener from createItem, so a click runs the rotate
		// command and also swaps the icon.
		rotateItem.addSelectionListener(new RotateItemListener());
		fontSizeItem = new ToolItem(toolBar, SWT.DROP_DOWN, i++);
		fontSizeItem.setImage(SwtUtils.loadImage("images/icon_fontSize.png", shell.getDisplay()));
		// Eight font size entries are built until the preview manager's font size count is
		// known, as in updateToolTips.
		updateFontSizeMenu(8);
		fontSizeItem.addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						// Without a book, or for fixed-layout books, the popup is not shown, so a
						// click on a disabled-looking item does nothing.
						if (!(reader.previewManager.hasBookOpen()) || reader.previewManager.fixedLayout) { //do not track click on disabled font size items
							fontSizeMenu.setEnabled(false);
							event.doit = false;
						} else {
							// pretend the menu came from the drop down button
							Rectangle r = fontSizeItem.getBounds();
							// The menu is placed at the item's bottom-left corner, turned into
							// display coordinates.
							Point pt = new Point(r.x, r.y + r.height);
							pt = toolBar.toDisplay(pt);
							fontSizeMenu.setLocation(pt.x, pt.y);
							fontSizeMenu.setVisible(true);
						}
					}
				});
		fontSizeItem.setToolTipText(MenuAction.SetFont.getLabel());
		
		// The zoom items exist only when the skin is paperwhite or the default device at build
		// time. Elsewhere the fields stay null or hold disposed items, which is why zoom callers
		// check both.
		if ((reader != null) && (reader.previewManager != null) && 
				(reader.previewManager.getSkin() != null) && 
				((reader.previewManager.getSkin() == KindleDevices.kindlePaperwhite) || 
						(reader.previewManager.getSkin() == KindleDevices.kindleDefault))) 
		{
			zoomInItem = createItem(i++, "images/icon_zoom_in.png", 37, MenuAction.ZoomIn.toDisplayString());
			zoomOutItem = createItem(i++, "images/icon_zoom_out.png", 38, MenuAction.ZoomOut.toDisplayString());
			zoomFitItem = createItem(i++, "images/icon_zoom_fit.png", 39, MenuAction.ZoomFit.toDisplayString());			
		}
		
		scaleDownItem = createItem(i++, "images/scale_down.png",
				40, MenuAction.ScaleDown.toDisplayString());
		scaleUpItem = createItem(i++, "images/scale_up.png",
				41, MenuAction.ScaleUp.toDisplayString());
		
		new ToolItem(toolBar, SWT.SEPARATOR, i++);
		coverItem = createItem(i++, "images/icon_cover01.png",
				4, MenuAction.Cover.toDisplayString());
		tocItem = createItem(i++, "images/icon_toc01.png",
				3, MenuAction.TableOfContents.toDisplayString());
		ncxItem = createItem(i++, "images/icon_ncx01.png",
				22, MenuAction.NcxView.toDisplayString());
		

		// Every item starts disabled until a book-aware update enables it.
		toolBar.layout();
		toolBar.pack();
		updateEnabledState(false); // disable all button initially
	}

	/**
	 * Dispose the toolbar items and recreate them with new strings.
	 *
	 */
	void rebuildItems() {
		// Nothing is built until createToolBar has run.
		if (toolBar == null) {
			return;
		}
		// Separators are disposed too, so createItems can insert again from index 0.
		ToolItem[] items = toolBar.getItems();
		for (int i = 0; i < items.length; i++) {
			items[i].dispose();
		}
		createItems();
	}

	void updateFontSizeMenu(int numItems) {
		// The old popup and its menu layout are disposed before a new one replaces them.
		if (fontSizeMenu != null) {
			reader.fontMenu.disposeMenus();
			fontSizeMenu.dispose(); // kill old font menu
			fontSizeMenu = null;
		}
		// numItems sets how many "Size N" entries the font size submenu gets.
		fontSizeMenu = reader.fontMenu.buildMenu(SWT.POP_UP, numItems);	
		
		// tablets and the paperwhite skin have no font size choice for fixed-layout books
		if ((reader != null) && (reader.previewManager != null) 
				&& (reader.previewManager.skin != null) && (reader.previewManager.skin != KindleDevices.kindleDefault)) 
		{
			if(reader.previewManager.fixedLayout &&
					((reader.previewManager.skin.getKind() == DeviceKind.TABLET) || (reader.previewManager.skin == KindleDevices.kindlePaperwhite))) {
				setFontSizeEnabled(false);
			} else{
				setFontSizeEnabled(true);
			}
		}
	}

	/**
	 * Update the enabled state of the toolbar items.  The toolbar buttons will stay enabled
	 * until they are disabled.
	 * @param allEnabled the enabled state set on all items before the
	 *  book-specific items are updated
	 */
	void updateEnabledState(boolean allEnabled) {
		// set all tool bar push button states to the given state.
		for (int i = 0; i < toolBar.getItemCount(); i++) {
			// The argument is applied to every item, separators included, before the book-specific
			// rules below override single items.
			toolBar.getItem(i).setEnabled(allEnabled);
		}

		// Without a skin or an open book, only the blanket state above applies, apart from Home.
		if ((reader.previewManager != null) && (reader.previewManager.getSkin() != null)) {
			if (reader.previewManager.hasBookOpen()){
				boolean rotatable = reader.previewManager.getSkin().isRotatable();
				// Rotation is offered only while the orientation is UNDEFINED.
				boolean orientationUndefined = reader.previewManager.orientation.equals(Orientation.UNDEFINED);
				setRotateEnabled(rotatable && orientationUndefined);
				boolean enabled = true;
				// tablets and the paperwhite skin have no font size choice for fixed-layout books
				if(reader.previewManager.fixedLayout &&
						((reader.previewManager.skin.getKind() == DeviceKind.TABLET)  ||  (reader.previewManager.skin == KindleDevices.kindlePaperwhite))) {
					enabled = false;
				}
				setFontSizeEnabled(enabled);
				
				// zoom only for fixed-layout books on the paperwhite skin
				setZoomEnabled((reader.previewManager.getSkin() == KindleDevices.kindlePaperwhite) && reader.previewManager.fixedLayout);
				
				setScaleEnabled(reader.previewManager.getSkin().supportsZoom());
				
				setBackEnabled(reader.previewManager.pagePositions.hasEntries());
				
				setTocEnabled(reader.previewManager.bookView.hasTocPage());
				
				setNcxEnabled(reader.previewManager.currentBook.hasNcx());

				// This runs after the loop has set every item, so the chapter buttons follow
				// hasChapters and not the blanket state.
				this.updateChapterButtons();
				
				setCoverEnabled(reader.previewManager.currentBook.hasCover());
			}
		}
		// home is always enabled
		this.homeItem.setEnabled(true);
	}

	/**
	 * Set the current state of the prev chapter button.
	 * @param enabled true to enable the button.
	 */
	private void setPrevChapterEnabled(boolean enabled) {
		this.prevChapterItem.setEnabled(enabled);
	}

	/**
	 * Set the current state of the next chapter button.
	 * @param enabled true to enable the button.
	 */
	private void setNextChapterEnabled(boolean enabled) {
		this.nextChapterItem.setEnabled(enabled);
	}

	void updateChapterButtons() {
		// Without a current book, NCX and both chapter buttons are forced off.
		if ((reader == null) || (reader.previewManager == null) || (reader.previewManager.currentBook == null)) {
			this.setNcxEnabled(false); // disable NCX
			this.nextChapterItem.setEnabled(false);
			this.prevChapterItem.setEnabled(false);
		} else {
			boolean hasChapters = reader.previewManager.currentBook.hasNcx();
			setNextChapterEnabled(hasChapters);
			setPrevChapterEnabled(hasChapters);
		}
	}
	
	/**
	 * Update the enabled state of the TOC item
	 * @param enabled
	 */
	void setTocEnabled(boolean enabled) {
		tocItem.setEnabled(enabled);
	}

	/**
	 * Update the enabled state of the NCX item
	 * @param enabled
	 */
	void setNcxEnabled(boolean enabled) {
		ncxItem.setEnabled(enabled);
	}

	/**
	 * Update the enabled state of the zoom items, if they exist
	 * @param enabled
	 */
	void setZoomEnabled(boolean enabled) {
		// Zoom items exist only for some skins and may be left disposed after a rebuild.
		if ((zoomInItem != null) && (!zoomInItem.isDisposed())) zoomInItem.setEnabled(enabled);
		if ((zoomOutItem != null) && (!zoomOutItem.isDisposed())) zoomOutItem.setEnabled(enabled);
		if ((zoomFitItem != null) && (!zoomFitItem.isDisposed())) zoomFitItem.setEnabled(enabled);
	}
	
	/**
	 * Update the enabled state of the Back item
	 * @param enabled
	 */
	public void setBackEnabled(boolean enabled) {
		backItem.setEnabled(enabled);
	}

	/**
	 * Update the enabled state of the Cover item
	 * @param enabled
	 */
	public void setCoverEnabled(boolean enabled) {
		coverItem.setEnabled(enabled);
	}
	
	public void setScaleEnabled(boolean enabled) {
		if (enabled) {
			// When scaling is on, each direction is still limited by whether the skin can go
			// further that way.
			scaleUpItem.setEnabled(reader.previewManager.getSkin().canZoomIn());
			scaleDownItem.setEnabled(reader.previewManager.getSkin().canZoomOut());
		} else {
			scaleUpItem.setEnabled(false);
			scaleDownItem.setEnabled(false);
		}
	}


	/**
	 * Update the state of the rotate icon based on which way the preview is currently rotated.
	 * @param enabled the state in which the Rotate item should be.  Set this to
	 * false to disable rotation.
	 */
	void setRotateEnabled(boolean enabled) {
		// The icon follows the current orientation: landscape art while in landscape.
		String imageFile = reader.previewManager.isLandscape() ? "images/icon_rotate_land01.png" : "images/icon_rotate_port01.png";
		updateItemImage(rotateItem, imageFile, "images/icon_rotate_port01.png", enabled);
	}
	
	void setFontSizeEnabled(boolean enabled) {
		// Both states use the same image, so only the enabled flag changes what is seen.
		String imageDisabledFile = "images/icon_fontSize.png";
		String imageEnabledFile = "images/icon_fontSize.png";
		updateItemImage(fontSizeItem, imageEnabledFile, imageDisabledFile, enabled);
	}

	private void updateItemImage(ToolItem item, String imageEnabledFile, String imageDisabledFile, boolean enabled) {
		if (enabled) {
			// This loads the image again on every call.
			item.setImage(SwtUtils.loadImage(imageEnabledFile, shell.getDisplay()));
		} else {
			item.setImage(SwtUtils.loadImage(imageDisabledFile, shell.getDisplay()));
		}
		item.setEnabled(enabled);
	}
	
	private ToolItem createItem(int i, String imageFileName, int commandId, String toolTip) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH, i);
		item.setImage(SwtUtils.loadImage(imageFileName, shell.getDisplay()));
		item.setToolTipText(toolTip);
		// Each item's listener is an inner instance bound to the reader and carries the item's
		// command id.
		item.addSelectionListener(reader.new ItemSelectionListener(commandId));
		return item;
	}

	void updateToolTips() {
		backItem.setToolTipText(MenuAction.GoBack.toDisplayString());
		homeItem.setToolTipText(MenuAction.HomeShift.toDisplayString());
		prevChapterItem.setToolTipText(MenuAction.GotoPrevSection.toDisplayString());
		prevPageItem.setToolTipText(MenuAction.GotoPrevPage.toDisplayString());
		nextPageItem.setToolTipText(MenuAction.GotoNextPage.toDisplayString());
		nextChapterItem.setToolTipText(MenuAction.GotoNextSection.toDisplayString());
		rotateItem.setToolTipText(MenuAction.RotateScreen.toDisplayString());
		fontSizeItem.setToolTipText(MenuAction.SetFont.toDisplayString());
		if ((reader != null) && (reader.previewManager != null) && (reader.previewManager.fontSizes != null)) {
			// The font size menu is rebuilt with one entry per font size, or 8 when none are
			// known.
			this.updateFontSizeMenu(reader.previewManager.fontSizes.length);
		} else {
			this.updateFontSizeMenu(8);
		}
		scaleUpItem.setToolTipText(MenuAction.ScaleUp.toDisplayString());
		scaleDownItem.setToolTipText(MenuAction.ScaleDown.toDisplayString());
		if ((zoomInItem != null) && (!zoomInItem.isDisposed())) zoomInItem.setToolTipText(MenuAction.ZoomIn.toDisplayString());
		if ((zoomOutItem != null) && (!zoomOutItem.isDisposed())) zoomOutItem.setToolTipText(MenuAction.ZoomOut.toDisplayString());
		if ((zoomFitItem != null) && (!zoomFitItem.isDisposed())) zoomFitItem.setToolTipText(MenuAction.ZoomFit.toDisplayString());		
		coverItem.setToolTipText(MenuAction.Cover.toDisplayString());
		tocItem.setToolTipText(MenuAction.TableOfContents.toDisplayString());
		ncxItem.setToolTipText(MenuAction.NcxView.toDisplayString());
	}

	/** Set the correct toolbar icon when a rotate item is clicked */
	class RotateItemListener extends SelectionAdapter {
		final Image landscapeImage;
		final Image portraitImage;

		Image currentImage;

		public RotateItemListener() {
			landscapeImage = SwtUtils.loadImage("images/icon_rotate_land01.png", shell.getDisplay());
			portraitImage = SwtUtils.loadImage("images/icon_rotate_port01.png", shell.getDisplay());
			currentImage = portraitImage;
		}
		public void widgetSelected(SelectionEvent event) {
			if (event.widget instanceof ToolItem) {
				// This reads the orientation after the rotate command's listener ran, if that
				// listener fired first, so the icon points to the next rotation.
				currentImage = (reader.previewManager.isLandscape() ? landscapeImage : portraitImage);
				rotateItem.setImage(currentImage);
			}
		}
	}
}
