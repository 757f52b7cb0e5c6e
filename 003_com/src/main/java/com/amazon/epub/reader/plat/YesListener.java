package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Accepts the update by setting the download consent flag that AutoUpdater reads.
 */
class YesListener implements SelectionListener {

    /**
     * dialog object
     */
    final UpdateDialog dialog;

    /**
     * constructor.
     *
     * @param dialog
     *            UpdateDialog object.
     */
    YesListener(final UpdateDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Released when user clicks on "yes" button in update available shell
     *
     * @param event
     *            SelectionEvent
     */
    public void widgetSelected(final SelectionEvent event) {
        AutoUpdater.userDownloadConsent = true;
        dialog.close();
    }

    /**
     * Released when user clicks on "yes" button in update available shell
     *
     * @param event
     *            SelectionEvent
     */
    public void widgetDefaultSelected(final SelectionEvent event) {
        // The dialog stays open here; only widgetSelected closes it.
        AutoUpdater.userDownloadConsent = true;
    }

}
