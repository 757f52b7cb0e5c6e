/*
 * Handles the Go button of the go-to-location dialog. It reads the typed digits and keeps the
 * number within 0..maxLocation. It then converts that number to a position, asks the dialog's
 * preview pane to navigate there with request 16 under the key FileLocKey, and closes the dialog.
 */
package com.amazon.epub.reader.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.toolbar.UiUtils;

  /**
   * Parses the location, clamps it and sends the navigate request.
   */
  class GoListener extends SelectionAdapter {
    final Text locationField;
    final int maxLocation;
    final GoToLocationDialog dialog;
    
    GoListener(GoToLocationDialog dialog, Text locationField, int maxLocation) {
      this.dialog = dialog;
      this.locationField = locationField;
      this.maxLocation = maxLocation;
    }

    public void widgetSelected(SelectionEvent event) {

      // Empty input does nothing and leaves the dialog open.
      if (locationField.getText().length() == 0) {
        return;
      }
      String loc = locationField.getText();
      int intLoc = -1;
      try {
        // Digit strings too large for an int throw here, leaving intLoc at -1.
        intLoc = Integer.valueOf(loc);
      }
      catch (NumberFormatException e) {
        Dialogs.LOGGER.info("Exception while parsing " + loc + " from the Go to Location Dialog \n " + e.getMessage());
      }

      // Out-of-range values, including the -1 left by a failed parse, go to the end; with
      // maxLocation 500, input 700 becomes 500.
      if (intLoc < 0 || intLoc > maxLocation) {
        intLoc = maxLocation;
      }

      int location = UiUtils.toPosition(intLoc);
      
      dialog.preview.handleRequest(16, UiUtils.singletonMap("FileLocKey", Integer.valueOf(location)));

      dialog.close();
    }

  }
