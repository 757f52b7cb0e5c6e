/*
 * Shows the converter's outcome in a ConvertDialog, reading the FontChangeListener calls as result
 * reports: setFontSize carries the result code and setFontFamily carries detail text.
 */
package com.amazon.ebook.azk;

import com.amazon.epub.reader.swt.FontChangeListener;
import com.amazon.epub.reader.swt.SWTReader;

import org.eclipse.swt.SWT;

/**
 * Updates the convert dialog with the converter's results.
 * 
 */
public class ConvertCallback implements FontChangeListener {
    private ConvertDialog dialog;

    public ConvertCallback(ConvertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Code 0 is plain success, 1 is success with a warning icon and warning details, and any other
     * code is failure. Each message is left-justified and padded with spaces to 75 characters.
     */
    @Override
    public void setFontSize(int size) {
        String details = "";
        int style = -1;

        // set buttons
        dialog.setCancelEnabled(false);
        dialog.setOkEnabled(true);

        // Show correct status message based on results
        String message;
        if (size == 0) {
            message = String.format("%-75s",
                    SWTReader.getKprMessages().getString(
                            "azk_conversion_successful"));
            dialog.showSuccessMessage();
        } else if (size == 1) {
            message = String.format("%-75s",
                    SWTReader.getKprMessages().getString(
                            "azk_conversion_successful"));
            style = SWT.ICON_WARNING;
            details = SWTReader.getKprMessages().getString(
                    "azk_conversion_warnings");
            dialog.showSuccessMessage();
        } else {
            message = String.format("%-75s",
                    SWTReader.getKprMessages().getString("azk_conversion_failed"));
            style = SWT.ICON_ERROR;
        }

        // View the dialog
        dialog.setStatus(message, details, style);
    }

    /**
     * Each call adds the given text to the dialog's details.
     */
    @Override
    public void setFontFamily(String family) {
        dialog.appendDetails(family);
    }
}
