/*
 * Builds and maintains the reader window's horizontal toolbar. build inserts push buttons at
 * increasing indices, with separators between groups, and each button forwards its numeric event
 * id to SWTReader through a ToolItemAction. The font size button is a drop-down that opens the
 * popup built by the reader's FontMenu, which updateFontSizeMenu rebuilds when the number of
 * levels or the language changes. After build every item is disabled except home. setToolsEnabled
 * then enables or disables items together and adjusts rotation, zoom and scale from the book
 * view's device profile. The remaining helpers swap icons and tooltips when orientation, scaling
 * or the language changes.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;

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

public class ReaderToolBar
{
    private ToolBar toolBar;

    private ToolItem nextPageItem;

    private ToolItem prevPageItem;

    private ToolItem nextChapterItem;

    private ToolItem prevChapterItem;

    private ToolItem backItem;

    private ToolItem rotateItem;
    
    private ToolItem fontSizeItem;
    
    /**
     * Popup returned by reader.fontMenu.buildMenu; it is recreated by updateFontSizeMenu rather
     * than changed in place.
     */
    private Menu fontSizeMenu;
    
    private ToolItem tocItem;
    
    private ToolItem coverItem;
    
    private ToolItem ncxItem;
    
    private ToolItem homeItem;
    
    private ToolItem zoomInItem;
    
    private ToolItem zoomOutItem;
    
    private ToolItem zoomFitItem;
    
    private ToolItem scaleItem;

    private final Shell shell;

    private final SWTReader reader;

    ReaderToolBar(final SWTReader reader, final Shell shell)
    {
        super();
        this.reader = reader;
        this.shell = shell;
    }

    /**
     * i is the insertion index for each new item, separators included, so the items appear in the
     * order they are created here.
     */
    void build()
    {
        int i=0;
        toolBar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL);
        // The toolbar fills the width and is fixed at a height of 32 pixels.
        toolBar.setLayoutData("growx, wrap, h 32!");
        
        //go back
        backItem = createItem(i++, "images/icon_back01.png", 2, MenuAction.goBack.getLabelWithAccelerator());
        homeItem = createItem(i++, "images/home.png", 36, MenuAction.homeAlt.getLabelWithAccelerator());
        new ToolItem(toolBar, SWT.SEPARATOR, i++);
        //page move
        prevChapterItem = createItem(i++, "images/icon_preChapter01.png", 10, MenuAction.gotoPrevSection.getLabelWithAccelerator());
        prevPageItem = createItem(i++, "images/icon_prevPage01.png", 8, MenuAction.gotoPrevPage.getLabelWithAccelerator());
        nextPageItem = createItem(i++, "images/icon_nextPage01.png", 7, MenuAction.gotoNextPage.getLabelWithAccelerator());
        nextChapterItem = createItem(i++, "images/icon_nextChapter01.png", 9, MenuAction.gotoNextSection.getLabelWithAccelerator());
        
        new ToolItem(toolBar, SWT.SEPARATOR, i++);
        //rotation
        rotateItem = createItem(i++, "images/icon_rotate_port01.png", 21, MenuAction.rotateScreen.getLabelWithAccelerator());
        // Added after the ToolItemAction listener from createItem, so it runs after that listener
        // and sets the icon from the orientation the view reports at that point.
        rotateItem.addSelectionListener(new RotateIconListener());
        
        // font size
        fontSizeItem = new ToolItem(toolBar, SWT.DROP_DOWN, i++);
        fontSizeItem.setImage(SwtUtils.loadImage("images/icon_fontSize.png", shell.getDisplay()));
        // Builds an initial popup with 8 size levels before any book has supplied its zoom levels.
        updateFontSizeMenu(8); 
        fontSizeItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event)
            {
                // The popup opens only for a loaded book without fixed layout; otherwise doit is
                // cleared and the click has no effect.
                if (reader.bookView.hasBook() && !reader.bookView.fixedLayout)
                {
                    Rectangle rect = fontSizeItem.getBounds();
                    // Anchors the popup at the item's bottom-left corner, converted from toolbar
                    // coordinates to display coordinates.
                    Point pt = new Point(rect.x, rect.y + rect.height);
                    pt = toolBar.toDisplay(pt);
                    fontSizeMenu.setLocation(pt.x, pt.y);
                    fontSizeMenu.setVisible(true);
                }
                else
                {
                    // notify that this element has not been selected
                    event.doit = false;
                    return;
                }
            }
        });
        fontSizeItem.setToolTipText(MenuAction.setFont.getLabel());
        
        //zooming
        zoomInItem = createItem(i++, "images/icon_zoom_in.png", 37, MenuAction.zoomIn.getLabelWithAccelerator());
        zoomOutItem = createItem(i++, "images/icon_zoom_out.png", 38, MenuAction.zoomOut.getLabelWithAccelerator());
        zoomFitItem = createItem(i++, "images/icon_zoom_fit.png", 39, MenuAction.zoomFit.getLabelWithAccelerator());
        // The scale button starts with the icon and tooltip for the current device profile, and
        // ZoomIconListener refreshes both after each click.
        scaleItem = createItem(i++, getScaleIconPath(), 40, getScaleTooltip());
        scaleItem.addSelectionListener(new ZoomIconListener());

        new ToolItem(toolBar, SWT.SEPARATOR, i++);
        
        //TOC
        coverItem = createItem(i++, "images/icon_cover01.png", 4, MenuAction.cover.getLabelWithAccelerator());
        tocItem = createItem(i++, "images/icon_toc01.png", 3, MenuAction.tableOfContents.getLabelWithAccelerator());
        ncxItem = createItem(i++, "images/icon_ncx01.png", 22, MenuAction.ncxView.getLabelWithAccelerator());
        // paint toolbar
        toolBar.layout();
        toolBar.pack();
        
        // The toolbar starts disabled; setToolsEnabled still re-enables home at the end.
        setToolsEnabled(false);
    }
    
    /**
     * Returns the scale-down icon only when the profile supports scaling and is not scale-up;
     * every other case, including no view or no profile, returns the scale-up icon.
     */
    private String getScaleIconPath() {
        if(reader.bookView != null
                && reader.bookView.getDeviceProfile() != null
                && reader.bookView.getDeviceProfile().supportsScaling()) {
            if(reader.bookView.getDeviceProfile().isScaleUp())
                return "images/scale_up.png";
            else
                return "images/scale_down.png";
        }
        else {
            return "images/scale_up.png";
        }
    }
    
    /**
     * Three cases: scale-up or scale-down labels when the profile supports scaling, otherwise the
     * no-scaling label.
     */
    private String getScaleTooltip() {
        if(reader.bookView != null
                && reader.bookView.getDeviceProfile() != null
                && reader.bookView.getDeviceProfile().supportsScaling()) {
            if(reader.bookView.getDeviceProfile().isScaleUp())
                return MenuAction.scaleUp.getLabelWithAccelerator();
            else
                return MenuAction.scaleDown.getLabelWithAccelerator();
        }
        else
            return MenuAction.noScaling.getLabelWithAccelerator();
    }
    
    /**
     * The old popup and FontMenu's menus are disposed before a new one is built, because buildMenu
     * replaces FontMenu's menu list and selectFontSize works on its first entry.
     */
    void updateFontSizeMenu(int i) {
        if ( fontSizeMenu != null )
        {
            reader.fontMenu.disposeMenus();
            fontSizeMenu.dispose();
            fontSizeMenu = null;
        }
        fontSizeMenu = reader.fontMenu.buildMenu(SWT.POP_UP, i);
    }

    
    /**
     * All items, separators included, are first set to b; with a loaded book and a device profile,
     * rotate, zoom and scale are then set again from the profile.
     */
    void setToolsEnabled(boolean b) {
        for (int i = 0; i < toolBar.getItemCount(); i++)
            toolBar.getItem(i).setEnabled(b);
        if (reader.bookView != null && reader.bookView.getDeviceProfile() != null && reader.bookView.hasBook()) {
            updateRotateItem(reader.bookView.getDeviceProfile().supportsRotation());
            // Zoom buttons are enabled only when the profile is the exact DeviceProfiles constant
            // compared here (by reference) and the book has fixed layout.
            setZoomEnabled(reader.bookView.getDeviceProfile() == DeviceProfiles.paperwhiteProfile && reader.bookView.fixedLayout);
            updateScaleItem(reader.bookView.getDeviceProfile().supportsScaling());
        }
        // Set last so that home stays usable even when every other item was just disabled.
        homeItem.setEnabled(true); // home button is always enabled
    }
    
    void setChapterNavEnabled(boolean b)
    {
        prevChapterItem.setEnabled(b);
        nextChapterItem.setEnabled(b);
    }
    
    void setZoomEnabled(boolean b) {
        zoomInItem.setEnabled(b);
        zoomOutItem.setEnabled(b);
        zoomFitItem.setEnabled(b);
    }
    
    /**
     * The icon and tooltip are reloaded from the current profile in both branches; only the
     * enabled state depends on b.
     */
    public void updateScaleItem(boolean b) {
        if(b) {
            scaleItem.setImage(SwtUtils.loadImage(getScaleIconPath(), shell.getDisplay()));
            scaleItem.setToolTipText(getScaleTooltip());
        }
        else {
            scaleItem.setImage(SwtUtils.loadImage(getScaleIconPath(), shell.getDisplay()));
            scaleItem.setToolTipText(getScaleTooltip());
        }
        scaleItem.setEnabled(b);
    }
    
    /**
     * When enabled, the icon follows the view's orientation; when disabled, the portrait icon is
     * always shown.
     */
    void updateRotateItem(boolean b) {
        setItemImage(rotateItem, reader.bookView.isLandscape() ? "images/icon_rotate_land01.png" : "images/icon_rotate_port01.png",
                "images/icon_rotate_port01.png", b);
    }
    
    void updateFontSizeItem(boolean b) {
        setItemImage(fontSizeItem, "images/icon_fontSize.png", "images/icon_fontSize.png", b);
    }
    
    /**
     * Loads the enabled or disabled image according to b and sets the enabled state to match.
     */
    private void setItemImage(ToolItem item, String imageFile, String imageFileDisabled, boolean b)
    {
        if ( b )
            item.setImage(SwtUtils.loadImage(imageFile, shell.getDisplay()));
        else
            item.setImage(SwtUtils.loadImage(imageFileDisabled, shell.getDisplay()));
        item.setEnabled(b);
    }
    
    /**
     * Inserts a push item at position idx and attaches a SWTReader ToolItemAction carrying the
     * given event id.
     */
    private ToolItem createItem(int idx, String imagePathName, int event, String tooltip)
    {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH, idx);
        item.setImage(SwtUtils.loadImage(imagePathName, shell.getDisplay()));
        item.setToolTipText(tooltip);
        item.addSelectionListener( reader.new ToolItemAction(event) );
        return item;
    }

    /**
     * Re-reads every tooltip from MenuAction so the toolbar follows the current language.
     */
    void refreshTooltips() {
        backItem.setToolTipText(MenuAction.goBack.getLabelWithAccelerator());
        homeItem.setToolTipText(MenuAction.homeAlt.getLabelWithAccelerator());
        //page move
        prevChapterItem.setToolTipText(MenuAction.gotoPrevSection.getLabelWithAccelerator());
        prevPageItem.setToolTipText(MenuAction.gotoPrevPage.getLabelWithAccelerator());
        nextPageItem.setToolTipText(MenuAction.gotoNextPage.getLabelWithAccelerator());
        nextChapterItem.setToolTipText(MenuAction.gotoNextSection.getLabelWithAccelerator());
        //rotation
        rotateItem.setToolTipText(MenuAction.rotateScreen.getLabelWithAccelerator());
        //font size
        fontSizeItem.setToolTipText(MenuAction.setFont.getLabelWithAccelerator());
        // Rebuilds the font popup with the book view's zoom-level count, or with 8 when no zoom
        // levels are known, so its labels are reloaded too.
        if(reader != null && reader.bookView != null && reader.bookView.zoomLevels != null)
            updateFontSizeMenu(reader.bookView.zoomLevels.length);
        else
            updateFontSizeMenu(8);
        //scale items
        scaleItem.setToolTipText(getScaleTooltip());
        zoomInItem.setToolTipText(MenuAction.zoomIn.getLabelWithAccelerator());
        zoomOutItem.setToolTipText(MenuAction.zoomOut.getLabelWithAccelerator());
        zoomFitItem.setToolTipText(MenuAction.zoomFit.getLabelWithAccelerator());
        //toc 
        coverItem.setToolTipText(MenuAction.cover.getLabelWithAccelerator());
        tocItem.setToolTipText(MenuAction.tableOfContents.getLabelWithAccelerator());
        ncxItem.setToolTipText(MenuAction.ncxView.getLabelWithAccelerator());
    }

    /**
     * Loads the landscape and portrait images once, when the listener is created, and picks one of
     * them on each click.
     */
    class RotateIconListener extends SelectionAdapter
    {

        final Image landImage;

        final Image portImage;

        Image currentImage; 
        
        public RotateIconListener()
        {
            super();
            landImage = SwtUtils.loadImage("images/icon_rotate_land01.png", shell.getDisplay());
            portImage = SwtUtils.loadImage("images/icon_rotate_port01.png", shell.getDisplay());
            currentImage = portImage;
        }

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            if ( e.widget instanceof ToolItem )
            {
                ToolItem item = (ToolItem) e.widget;
                // Reads the orientation from the view after the earlier listener has run, so the
                // icon matches the view's current state.
                currentImage = reader.bookView.isLandscape() ? landImage : portImage;
                item.setImage(currentImage);
            }
        }
    }
    
    /**
     * After a click on the scale button, reloads its icon and tooltip from the current device
     * profile.
     */
    class ZoomIconListener extends SelectionAdapter
    {
        
        public ZoomIconListener()
        {
            super();
            
        }

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            if ( e.widget instanceof ToolItem )
            {
                ToolItem item = (ToolItem) e.widget;
                item.setImage(SwtUtils.loadImage(getScaleIconPath(), shell.getDisplay()));
                item.setToolTipText(getScaleTooltip());
            }
        }
    }
}
