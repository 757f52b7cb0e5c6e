/*
 * Builds a small dialog that takes a numeric location and moves the reader there. initContent lays
 * out a label, a fixed-width text field and a Go button, and filters keystrokes in the field to
 * digits. It reads the maximum location for the current page from the controller's search index
 * once, then hands the field and that limit to a GoToSelectionListener, which clamps the number,
 * dispatches the move and closes the dialog.
 */
package com.amazon.epub.reader.swt;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.swt.dialog.ShellDialog;

final class GoToLocationDialog extends ShellDialog {
    /**
     * Read by GoToSelectionListener through dialog.controller to convert and dispatch the chosen
     * location.
     */
    final ReaderController controller;

    GoToLocationDialog(ReaderController controller) {
        super();
        this.controller = controller;
    }

    @Override
    protected void initContent(Shell shell) {
        shell.setText(SWTReader.getKprMessages().getString("go_to_location"));
        shell.setLayout(new MigLayout("fill"));
        new Label(shell, SWT.NONE).setText(SWTReader.getKprMessages().getString("Location"));
        final Text input = new Text(shell, SWT.BORDER);
        input.setLayoutData(" w 100!");

        final Button goButton = new Button(shell, SWT.PUSH);
        goButton.setText(SWTReader.getKprMessages().getString("go"));
        goButton.setLayoutData("growx");

        // Tab moves only between the field and the Go button, skipping the label.
        shell.setTabList(new Control[] { input, goButton });

        // accept digits only
        input.addVerifyListener(new VerifyListener() {
            // Rejects the whole insertion if any character is not 0-9, so pasting "12a" inserts
            // nothing and a minus sign can never be typed; a deletion has empty text and always
            // passes.
            public void verifyText(final VerifyEvent event) {
                final String chars = event.text;
                final char[] new_chars = new char[chars.length()];
                chars.getChars(0, new_chars.length, new_chars, 0);

                for (int i = 0; i < new_chars.length; i++) {
                    if (!('0' <= new_chars[i] && new_chars[i] <= '9')) {
                        event.doit = false;
                        return;
                    }
                }
            }
        });


        //To get MaxLocation
        int currentPage = controller.getSearchIndex().getCurrentPageIndex();

        //get the max location in the book for the current page.
        final int maxLocation = controller.getSearchIndex().getMaxLocation(currentPage);

        // The limit is fixed when the dialog is built; a page change while it is open does not
        // update it.
        goButton.addSelectionListener(new GoToSelectionListener(this, input, maxLocation));

        shell.setDefaultButton(goButton);
    }
}
