package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Declines for now: clears download consent but leaves showAutoUpdate set, so the prompt can
 * appear again.
 */
class RemindLaterListener implements SelectionListener {

    /**
     * dialog object.
     */
    final UpdateDialog dialog;

    /**
     * constructor.
     *
     * @param dialog
     *            UpdateDialog object
     */
    RemindLaterListener(final UpdateDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Released when user clicks on "Remind me later" button in update available shell
     *
     * @param event
     *            SelectionEvent
     */
    public void widgetSelected(final SelectionEvent event) {
        AutoUpdater.userDownloadConsent = false;
        dialog.close();
    }

    /**
     * Released when user clicks on "Remind me later" button in update available shell
     *
     * @param event
     *            SelectionEvent
     */
    public void widgetDefaultSelected(final SelectionEvent event) {
        // Only clears consent; the dialog is not closed on default selection.
        AutoUpdater.userDownloadConsent = false;
    }
}
