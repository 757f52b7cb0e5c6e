/*
 * Builds the reader window's SWT tool bar and keeps its items so the main window can later enable,
 * disable or restyle them. Push items come from one helper that attaches the controller's
 * CommandListener with a numeric command, so a click is routed through MainWindow. buildToolbar
 * must run before the other methods, because they use the tool bar and items it creates. The
 * font-size drop-down shows a popup menu built by the controller's size menu, and the rotate item
 * swaps its icon to match the viewer's orientation.
 */
package com.amazon.epub.reader.view;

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

import com.amazon.epub.reader.ToolbarText;
import com.amazon.epub.reader.util.UiUtils;

public class Toolbar {
    private ToolBar toolBar;
    private ToolItem nextPageItem;
    private ToolItem prevPageItem;
    private ToolItem nextChapterItem;
    private ToolItem preChapterItem;
    private ToolItem backItem;
    private ToolItem rotateItem;
    private ToolItem fontSizeItem;
    private Menu fontSizeMenu;
    private ToolItem tocItem;
    private ToolItem coverItem;
    private ToolItem ncxItem;
    
    /**
     * Supplies the command listeners, the size menu and the viewer whose state drives the rotate
     * icon.
     */
    private final MainWindow controller;
    private final Shell shell;
    
    /**
     * Only stores the references; no widgets exist until buildToolbar runs.
     */
    Toolbar(final MainWindow controller, final Shell shell) {
        this.controller = controller;
        this.shell = shell;
    }
    
    /**
     * Set up the toolbar
     */
    void buildToolbar() {
        // Each item and separator is inserted at the next position, so the order of these calls
        // sets the left-to-right order.
        int index = 0;
        toolBar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL);
        // The tool bar fills the row horizontally and keeps a fixed 32-pixel height.
        toolBar.setLayoutData("growx, wrap, h 32!");
        // Back Button
        backItem = createToolItem(index++, "images/icon_back01.png", 2, ToolbarText.BACK.getTooltip());

        // Navigation Buttons
        new ToolItem(toolBar, SWT.SEPARATOR, index++);
        preChapterItem = createToolItem(index++, "images/icon_preChapter01.png", 10, ToolbarText.PREVIOUS_CHAPTER.getTooltip());
        prevPageItem = createToolItem(index++, "images/icon_prevPage01.png", 8, ToolbarText.PREVIOUS_PAGE.getTooltip());
        nextPageItem = createToolItem(index++, "images/icon_nextPage01.png", 7, ToolbarText.NEXT_PAGE.getTooltip());
        nextChapterItem = createToolItem(index++, "images/icon_nextChapter01.png", 9, ToolbarText.NEXT_CHAPTER.getTooltip());

        // Rotate
        new ToolItem(toolBar, SWT.SEPARATOR, index++);
        rotateItem = createToolItem(index++, "images/icon_rotate_port01.png", 21, ToolbarText.ROTATE.getTooltip());
        // The rotate item now has two listeners: the CommandListener from createToolItem and this
        // one, which swaps the icon.
        rotateItem.addSelectionListener(new RotateIconListener());

        // Font Size related items
        fontSizeItem = new ToolItem(toolBar, SWT.DROP_DOWN, index++); 
        fontSizeItem.setImage(UiUtils.loadImage("images/icon_fontSize.png", shell.getDisplay()));
        // Builds the popup with entry 6 as the initial selection.
        createFontSizeMenu(6);
        fontSizeItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Puts the popup at the item's bottom-left corner, converted from tool bar
                // coordinates to display coordinates.
                Rectangle r = fontSizeItem.getBounds ();
                Point p = new Point(r.x, r.y + r.height);
                p = toolBar.toDisplay (p);
                fontSizeMenu.setLocation(p.x, p.y);
                fontSizeMenu.setVisible(true);
            }
        });
        fontSizeItem.setToolTipText(ToolbarText.FONT_SIZE.getLabel());

        // NCX, TOC, Cover Buttons
        new ToolItem(toolBar, SWT.SEPARATOR, index++);
        coverItem = createToolItem(index++, "images/icon_cover01.png", 4, ToolbarText.COVER.getTooltip());
        tocItem = createToolItem(index++, "images/icon_toc01.png", 3, ToolbarText.TOC.getTooltip());
        ncxItem = createToolItem(index++, "images/icon_ncx01.png", 22, ToolbarText.NCX.getTooltip());

        toolBar.layout();
        toolBar.pack();
        // The tool bar starts disabled and is enabled later through setToolbarEnabled.
        setToolbarEnabled(false);
    }
    
    void createFontSizeMenu(int selectedIndex) {
        // Replaces the stored menu, so calling this again with another index rebuilds the popup
        // with that selection.
        fontSizeMenu = controller.sizeMenu.buildMenu(SWT.POP_UP, selectedIndex);
    } 
    
    void setToolbarEnabled(final boolean yes) {
        toolBar.setEnabled(yes);
        if (controller.viewer != null && controller.viewer.getDeviceProfile() != null) {
            // the rotate button is only updated once a viewer and its profile exist.
            updateRotateItem(controller.viewer.getDeviceProfile().isRotatable());
        }
    }
    
    void setPageNavigationEnabled(final boolean yes) {
        // Only the chapter items are switched here; the page items follow the tool bar's overall
        // state.
        preChapterItem.setEnabled(yes);
        nextChapterItem.setEnabled(yes);
    }
    
    /**
     * Enabled, the icon matches the current orientation; disabled, it always shows the portrait
     * image.
     */
    void updateRotateItem(final boolean toEnable) {
        setItemImage(rotateItem,
                controller.viewer.isLandscape() ? "images/icon_rotate_land01.png"
                        : "images/icon_rotate_port01.png",
                "images/icon_rotate_port01.png",
                toEnable);
    }

    private void setItemImage(
            final ToolItem item,
            final String enabledImage,
            final String disabledImage,
            final boolean enable) {
        if (enable) {
            item.setImage(UiUtils.loadImage(enabledImage, shell.getDisplay()));
        } else {
            item.setImage(UiUtils.loadImage(disabledImage, shell.getDisplay()));
        }
        item.setEnabled(enable);
    }
    
    private ToolItem createToolItem(int index, final String iconImageFileName,
            int command, final String toolTipTxt) {
        // The item is inserted at the given index instead of being appended.
        final ToolItem item = new ToolItem(toolBar, SWT.PUSH, index);
        item.setImage(UiUtils.loadImage(iconImageFileName, shell.getDisplay()));
        item.setToolTipText(toolTipTxt);
        item.addSelectionListener(controller.new CommandListener(command));
        return item;
    }
    
    /**
     * Listener to change the rotate image, based on clicking on the rotate button
     * based on whether the reader panel is landscape or portrait.
     */
    class RotateIconListener extends SelectionAdapter {
        /**
         * Both images are loaded once in the constructor and reused on every click.
         */
        final Image landscapeImage;
        final Image portraitImage;
        Image currentImage;

        public RotateIconListener() {
            landscapeImage = UiUtils.loadImage("images/icon_rotate_land01.png", shell.getDisplay());
            portraitImage =  UiUtils.loadImage("images/icon_rotate_port01.png", shell.getDisplay());
            currentImage = portraitImage;
        }

        public void widgetSelected(SelectionEvent event) {
            if (event.widget instanceof ToolItem) {
                final ToolItem rotateButton = (ToolItem)event.widget;
                // Orientation is read at click time, so the icon reflects whatever the viewer
                // reports when the event arrives.
                currentImage = controller.viewer.isLandscape() ? landscapeImage : portraitImage;
                rotateButton.setImage(currentImage);
            }
        }
    }
}
