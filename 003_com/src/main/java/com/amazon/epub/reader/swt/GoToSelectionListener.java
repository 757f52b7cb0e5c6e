/*
 * Handles the Go button: does nothing for an empty field, otherwise parses the digits, clamps the
 * result into 0..maxLocation, converts it to a file location through the search index, dispatches
 * command 16 with that value under "FileLocKey", and closes the dialog.
 */
package com.amazon.epub.reader.swt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.swt.dialog.DialogUtils;

class GoToSelectionListener extends SelectionAdapter {

    final Text input;
    final int maxLocation;
    final GoToLocationDialog dialog;

    GoToSelectionListener(GoToLocationDialog dialog, Text input, int maxLocation) {
        super();
        this.dialog = dialog;
        this.input = input;
        this.maxLocation = maxLocation;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {

        // An empty field leaves the dialog open with no command sent.
        if (input.getText().length() == 0){
            return;
        }
        int locNum = -1;
        String userLoc = input.getText();

        // A number that cannot be parsed is treated as out of bounds and
        // leads to the end of the document.
        try {
            locNum = Integer.valueOf(userLoc);
        } catch(NumberFormatException ne) {
            Dialogs.LOG.info("Exception while parsing " + userLoc + " from the Go to Location Dialog \n "
                      + ne.getMessage());
        }

        // has to be at most max location
        if (locNum < 0 || locNum > maxLocation) {
            // With maxLocation 500, input 700 becomes 500, and an input too large for an int fails
            // to parse, keeps -1, and also becomes 500.
            locNum = maxLocation;
        }
        int fileloc = dialog.controller.getSearchIndex().toFileLocation(locNum);
        dialog.controller.dispatchCommand(16, DialogUtils.createSingletonMap("FileLocKey", Integer.valueOf(fileloc)));
        dialog.close();
    }
}
