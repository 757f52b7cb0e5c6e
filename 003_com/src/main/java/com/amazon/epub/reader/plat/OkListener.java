package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Saves the radio choice to preferences only on OK; closing the dialog any other way keeps the
 * stored value.
 */
class OkListener implements SelectionListener {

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
    OkListener(final UpdateOptionsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * if ok button is clicked then this function get called.
     *
     * @param event
     *            SelectionEvent
     */
    @Override
    public void widgetSelected(final SelectionEvent event) {
        // autoDownloadUpdates holds the current radio state set by AutoDownloadListener or
        // InformOnlyListener.
        AutoUpdater.preferences.putBoolean("UPDATEOPTIONDIALOG", AutoUpdater.autoDownloadUpdates);
        dialog.close();
    }

    /**
     * if this method get called then ok button is cliked by default.
     *
     * @param event
     *            SelectionEvent
     */
    @Override
    public void widgetDefaultSelected(final SelectionEvent event) {

    }

}
