package com.amazon.epub.reader.swt;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class LaterListener implements  SelectionListener {

    final KindlePlatformDialog dialog;

    LaterListener(KindlePlatformDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Widget was double clicked on. Does Nothing. Simply returns.
     *
     * @param e SelectionEvent
     */
    public void widgetDefaultSelected(SelectionEvent e) {
        // This method does nothing
    }
    /**
     * Close this dialog.
     *
     * @param e SelectionEvent
     */
    public void widgetSelected(SelectionEvent e) {
        // Dismisses without downloading; nothing is remembered.
        dialog.close();
    }
}
