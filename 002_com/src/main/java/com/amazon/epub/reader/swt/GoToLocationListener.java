package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.swt.support.SwtUtils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

/**
 * Encapsulates the handling of activations of the "Go" button in a Go To Location dialog.
 */
class GoToLocationListener extends SelectionAdapter {

    final Text locationText;

    final GoToLocationDialog owner;

    final int maxLocation;

    GoToLocationListener(final GoToLocationDialog owner, final Text locationText, final int maxLocation) {
        super();
        this.owner = owner;
        this.locationText = locationText;
        this.maxLocation = maxLocation;
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        // don't do anything if the value entered is blank
        if (this.locationText.getText().length() == 0) {
            return;
        }

        int logicalPosition = -1;
        final String logPosition = this.locationText.getText();
        try {
            // Parsing fails for input with only digits but too large for an int. It then keeps -1,
            // which the clamp below turns into maxLocation.
            logicalPosition = Integer.valueOf(logPosition);
        } catch (final NumberFormatException nfe) {
            Dialogs.LOG.info("Exception while parsing " + logPosition
                    + " from the Go to Location Dialog \n " + nfe.getMessage());
        }

        // Cater for an out-of-bounds location by setting the location to the maxLocation
        logicalPosition = (logicalPosition < 0) || (logicalPosition > this.maxLocation) ? this.maxLocation : logicalPosition;

        // Convert the logical position to a file location
        final int fileLocation = this.owner.view.getCurrentBookView().getPositionForLocation(logicalPosition);

        // Send the request for navigation using book file location
        this.owner.view.handleRequest(16,
                SwtUtils.singletonMap("FileLocKey", fileLocation));
        this.owner.close();
    }
}
