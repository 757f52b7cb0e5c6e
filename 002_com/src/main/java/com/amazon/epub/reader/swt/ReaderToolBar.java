package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.epub.reader.wrapper.ReaderViewManager;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderPageBase;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A useful abstraction that constructs the toolbar for use in the reader.
 */
public class ReaderToolBar
{

    /** The wrapper to SWT toolbar. */
    private ToolBar toolBar;
    /** Line below the toolbar. */
    private Label separator;
    /** The reader that is running. */
    private final SWTReader reader;
    /** The shell for the toolbar. */
    private final Shell shell;

    /**
     * Constructor.
     * 
     * @param reader The reader.
     * @param shell The shell.
     */
    ReaderToolBar( SWTReader reader, Shell shell )
    {
        this.reader = reader;
        this.shell = shell;
    }

    /**
     * Populates the tool bar with adequate entries.
     */
    void populateToolBar()
    {

        separator = new Label( shell, SWT.SEPARATOR | SWT.HORIZONTAL );
        separator.setLayoutData( "growx, wrap, h 1!" );
        toolBar = new ToolBar( shell, SWT.FLAT | SWT.HORIZONTAL );
        toolBar.setLayoutData( "growx, wrap, h 25!" );

        ReaderPageBase[] skins;
        ReaderPageBase current;
        // The current skin's sibling sections are used only when a preview manager and skin exist;
        // otherwise the kindle defaults are used.
        if (reader != null && reader.previewManager != null && ReaderViewComposite.skin != null) {
            skins = ReaderViewComposite.skin.getKind().getDevices();
            current = ReaderViewComposite.skin;
        }
        else {
            skins = KindleDevices.kindleDefault.getKind().getDevices();
            current = KindleDevices.kindleDefault;
        }

        for (int ii = 0; ii < skins.length; ii++) {
            // create a button for each.
            createItem( ii, skins[ii], skins[ii] == current );
            // A separator follows every skin button, including the last one.
            new ToolItem( toolBar, SWT.SEPARATOR );
        }
        toolBar.layout();
        toolBar.pack();
    }

    /**
     * Creates a tool item for a skin and appends it to the toolbar.
     * @param index position of the skin in the list.
     * @param skin The skin the item stands for.
     * @param selected True to select the item by default.
     * @return The created tool item.
     */
    private ToolItem createItem( int index, ReaderPageBase skin, boolean selected )
    {
        int style = SWT.PUSH;
        if (selected) {
            // The selected item uses SWT.NONE rather than SWT.PUSH.
            style = SWT.NONE;
        }
        final ToolItem item = new ToolItem( toolBar, style );
        item.setWidth( 120 );
        item.setSelection( selected );
        // Skins the view manager does not support are disabled.
        if (reader != null && reader.previewManager != null) {
            item.setEnabled( ReaderViewManager.getInstance().isSupported( skin ) );
        }
        if (selected == false) {
            // Unselected items take the device's unselected image, while the selected one uses
            // its selected image and has no listener.
            item.setImage( SwtUtils.loadImage(
                    "images/" + SWTReader.getKprMessages().getString( skin.getUnselectedImage() ).trim() + ".png",
                    shell.getDisplay() ) );
            item.addSelectionListener( new ItemSelectionListener( reader, skin ) );
        }
        else {
            item.setImage( SwtUtils.loadImage(
                    "images/" + SWTReader.getKprMessages().getString( skin.getSelectedImage() ).trim() + ".png",
                    shell.getDisplay() ) );
        }
        return item;
    }

    /**
     * Removes all dropdown list items.
     */
    public void clearItems()
    {
        if (toolBar == null) {
            return;
        }
        // Always disposes item 0, because the indices shift after each dispose; the count is read
        // once.
        for (int ii = 0, ll = toolBar.getItemCount(); ii < ll; ii++) {
            toolBar.getItem( 0 ).dispose();
        }
        toolBar.setEnabled( true );
    }

    /**
     * Refreshes the toolbar menu items.
     */
    public void refreshItems()
    {
        if (toolBar == null) {
            return;
        }
        clearItems();
        ReaderPageBase[] skins;
        if (reader != null && reader.previewManager != null && ReaderViewComposite.skin != null) {
            skins = ReaderViewComposite.skin.getKind().getDevices();
        }
        else {
            // Without a current skin the toolbar stays empty after clearing.
            return;
        }
        for (int ii = 0; ii < skins.length; ii++) {
            // create a button for each.
            createItem( ii, skins[ii], skins[ii] == ReaderViewComposite.skin );
            new ToolItem( toolBar, SWT.SEPARATOR );
        }

    }

    /**
     * Enables/disables all components in the toolbar.
     * @param toEnable enable if true, disable otherwise.
     */
    public void setToolBarEnabled( boolean toEnable )
    {
        if (toolBar == null) {
            return;
        }
        toolBar.setEnabled( toEnable );
    }

    /**
     * Listener class implementation invoked on item selection.
     */
    class ItemSelectionListener extends SelectionAdapter
    {
        /** Reference to the skin selected by this action. */
        final ReaderPageBase target;
        /** The reader. */
        final SWTReader reader;

        /**
         * Create a new selection listener for the given skin.
         * @param reader the reader whose skin is switched.
         * @param skin skin the use wishes to switch to upon selection.
         */
        public ItemSelectionListener( SWTReader reader, ReaderPageBase skin )
        {
            target = skin;
            this.reader = reader;
        }

        @Override
        public void widgetSelected( SelectionEvent e )
        {
            // Choosing the skin already active is ignored.
            if (ReaderViewComposite.skin == target) {
                e.doit = false;
                return;
            }
            if (reader != null && reader.previewManager != null) {
                reader.previewManager.setSkin( target );
            }
        }
    }
}
