package com.amazon.epub.reader.swt;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Both plain selection and default selection (Enter) close the dialog.
 */
class OkListener implements SelectionListener {

    final MessageDialog dialog;

    OkListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Close this dialog.
     *
     * @param e SelectionEvent
     */
    public void widgetDefaultSelected(SelectionEvent e) {
        dialog.close();
    }

    /**
     * Close this dialog.
     *
     * @param e selection event
     */
    public void widgetSelected(SelectionEvent e) {
        dialog.close();
    }
}
