package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * The download radio sets autoDownloadUpdates to true; the value is saved only when OK is pressed.
 */
class AutoDownloadListener implements SelectionListener {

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
    AutoDownloadListener(final UpdateOptionsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * called when the download option is selected.
     *
     * @param event
     *            SelectionEvent
     */
    @Override
    public void widgetSelected(final SelectionEvent event) {
        AutoUpdater.autoDownloadUpdates = true;
    }

    /**
     * called when the download option is selected by default.
     *
     * @param event
     *            SelectionEvent
     */
    @Override
    public void widgetDefaultSelected(final SelectionEvent event) {
        // Default selection sets the same value as a normal selection.
        AutoUpdater.autoDownloadUpdates = true;
    }

}
