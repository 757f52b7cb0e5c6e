/*
 * Closes the message dialog on either a normal or a default selection of its OK button, so both a
 * click and Enter dismiss it.
 */
package com.amazon.epub.reader.view;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class OkListener implements SelectionListener {

  final MessageDialog dialog;

  OkListener(MessageDialog dialog) {
    this.dialog = dialog;
  }

  public void widgetDefaultSelected(SelectionEvent e) {
    dialog.close();
  }

  public void widgetSelected(SelectionEvent e) {
    dialog.close();
  }
}
