package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * The inform-only radio sets autoDownloadUpdates to false; the value is saved only by OkListener.
 */
class InformOnlyListener implements SelectionListener {

    /**
     * dialog for the shell object
     */
    final UpdateOptionsDialog dialog;

    /**
     * constructor.
     *
     * @param dialog
     *            dialog for shell object
     */
    InformOnlyListener(final UpdateOptionsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * called when the inform option is selected.
     *
     * @param event
     *            SelectionEvent
     */
    @Override
    public void widgetSelected(final SelectionEvent event) {
        // Default selection is ignored for this button, unlike AutoDownloadListener.
        AutoUpdater.autoDownloadUpdates = false;
    }

    /**
     * called when the inform option is selected by default.
     *
     * @param event
     *            SelectionEvent
     */
    @Override
    public void widgetDefaultSelected(final SelectionEvent event) {

    }

}
