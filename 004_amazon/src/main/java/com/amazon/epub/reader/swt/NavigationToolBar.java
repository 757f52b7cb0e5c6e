/*
 * Builds a horizontal bar of device buttons under a separator on the shell and keeps it matched to
 * the current device skin. build creates the widgets once; refresh later rebuilds the items in
 * place through clearItems, and both return early until build has run. Each device of the active
 * kind gets one tool item followed by a separator item. Only items for devices other than the
 * current skin get a listener, which asks the previewer to show that device.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.amazon.kindlepreview.common.reader.ReaderPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class NavigationToolBar {

    private final SWTReader reader;
    private final Shell shell;
    private ToolBar toolBar;
    private Label separator;

    NavigationToolBar(SWTReader reader, Shell shell) {
        this.reader = reader;
        this.shell = shell;
    }

    /**
     * Creates the separator and toolbar with layout-constraint strings that give fixed heights of
     * 1 and 25 pixels and let both grow horizontally. Devices come from the current skin's kind
     * when the reader, its previewer and the skin are all set; otherwise they come from
     * DeviceProfiles.maxProfile's kind, with that profile shown as selected.
     */
    void build() {
        separator = new Label(shell, SWT.HORIZONTAL | SWT.SEPARATOR);
        separator.setLayoutData("growx, wrap, h 1!");

        toolBar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL);
        toolBar.setLayoutData("growx, wrap, h 25!");

        if (reader != null && reader.previewer != null && PreviewerComposite.skin != null) {
            ReaderPage[] sections =
                PreviewerComposite.skin.getKind().getDevices();
            for (int i = 0; i < sections.length; i++) {
                createItem(i, sections[i], sections[i] == PreviewerComposite.skin);
                new ToolItem(toolBar, SWT.SEPARATOR);
            }
            toolBar.layout();
            toolBar.pack();
        } else {
            ReaderPage[] sections =
                DeviceProfiles.maxProfile.getKind().getDevices();
            for (int i = 0; i < sections.length; i++) {
                createItem(i, sections[i], sections[i] == DeviceProfiles.maxProfile);
                new ToolItem(toolBar, SWT.SEPARATOR);
            }
            toolBar.layout();
            toolBar.pack();
        }
    }

    /**
     * The selected device gets a plain non-push item with its selected image and no listener, so
     * clicking it does nothing; every other device gets a push item with its unselected image.
     * Image names are looked up in the message bundle, trimmed and loaded as "images/<name>.png".
     */
    private ToolItem createItem(int index, ReaderPage section, boolean selected) {
        int style = SWT.PUSH;
        if (selected) {
            style = SWT.NONE;
        }

        ToolItem item = new ToolItem(toolBar, style);
        item.setWidth(120);
        item.setSelection(selected);
        if (!selected) {
            item.setImage(SwtUtils.loadImage("images/" +
                                             SWTReader.getKprMessages().getString(section.getUnselectedImage()).trim() +
                                             ".png", shell.getDisplay()));
            item.addSelectionListener(new ItemSelectionListener(reader,
                                                                section));
        } else {
            item.setImage(SwtUtils.loadImage("images/" +
                                             SWTReader.getKprMessages().getString(section.getSelectedImage()).trim() +
                                             ".png", shell.getDisplay()));
        }
        return item;
    }

    public void clearItems() {

        if (toolBar == null) {
            return;
        }
        // The count is taken first and item 0 is disposed that many times, because each dispose
        // shifts the remaining items, separators included, down by one.
        int itemCount = toolBar.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            toolBar.getItem(0).dispose();
        }
        toolBar.setEnabled(true);
    }

    public void refresh() {
        if (toolBar == null) {
            return;
        }

        clearItems();

        // Unlike build there is no maxProfile fallback here, so when any of the three references
        // is null the bar stays empty after clearing.
        if (reader != null && reader.previewer != null && PreviewerComposite.skin != null) {
            ReaderPage[] sections =
                PreviewerComposite.skin.getKind().getDevices();
            for (int i = 0; i < sections.length; i++) {
                createItem(i, sections[i], sections[i] == PreviewerComposite.skin);
                new ToolItem(toolBar, SWT.SEPARATOR);
            }
        }
    }

    class ItemSelectionListener extends SelectionAdapter {

        final ReaderPage section;
        final SWTReader reader;

        public ItemSelectionListener(SWTReader reader, ReaderPage section) {
            this.section = section;
            this.reader = reader;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Covers the case where the skin already became this device after the items were
            // built; the event is cancelled through doit and nothing is shown.
            if (PreviewerComposite.skin ==
                section) {
                e.doit = false;
                return;
            }
            reader.previewer.showPage(section);
        }
    }
}
