/*
 * Closes the install prompt when the later button is selected; a default selection event does
 * nothing.
 */
package com.amazon.epub.reader.view;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class LaterListener implements SelectionListener {

  final KindleForPlatformDialog dialog;

  LaterListener(KindleForPlatformDialog dialog) {
    this.dialog = dialog;
  }

  public void widgetDefaultSelected(SelectionEvent e) {
  }

  public void widgetSelected(SelectionEvent e) {
    this.dialog.close();
  }
}
