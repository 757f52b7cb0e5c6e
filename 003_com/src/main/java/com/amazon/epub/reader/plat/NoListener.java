package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Declines the update: clears consent and also showAutoUpdate, unlike RemindLaterListener.
 */
class NoListener implements SelectionListener {

    /**
     * dialogs object
     */
    final UpdateDialog dialog;

    /**
     * constructor.
     *
     * @param dialog
     *            UpdateDialog object
     */
    NoListener(final UpdateDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Released when user clicks on "no" button in update available shell
     *
     * @param event
     *            SelectionEvent
     */
    public void widgetSelected(final SelectionEvent event) {
        AutoUpdater.userDownloadConsent = false;
        AutoUpdater.showAutoUpdate = false;
        dialog.close();
    }

    /**
     * Released when user clicks on "no" button in update available shell
     *
     * @param event
     *            SelectionEvent
     */
    public void widgetDefaultSelected(final SelectionEvent event) {
        // Unlike widgetSelected, showAutoUpdate is left unchanged and the dialog stays open.
        AutoUpdater.userDownloadConsent = false;
    }

}
