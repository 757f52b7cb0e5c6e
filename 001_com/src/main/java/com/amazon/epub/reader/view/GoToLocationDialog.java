package com.amazon.epub.reader.view;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.toolbar.ShellDialog;
import com.amazon.epub.reader.toolbar.UiUtils;

/**
 * Asks for a location number in the book and navigates there through
 * GoListener.
 */
class GoToLocationDialog extends ShellDialog {

  final PreviewPane preview;

  GoToLocationDialog(PreviewPane viewer) {
    this.preview = viewer;
  }

  @Override
  protected void buildContent(Shell shell) {
    shell.setText("Go to Location");
    shell.setLayout(new MigLayout("fill"));

    Label headingLabel = new Label(shell, SWT.NONE);
    headingLabel.setText("Location");
    Text locationField = new Text(shell, SWT.BORDER);
    // The exclamation mark makes the 100-pixel width a fixed size.
    locationField.setLayoutData(" w 100!");

    Button goButton = new Button(shell, SWT.PUSH);
    goButton.setText("Go");
    goButton.setLayoutData("growx");

    shell.setTabList(new Control[] { locationField, goButton });

    //add listener to text to only allow digits
    locationField.addVerifyListener(new VerifyListener() {
      @Override
      public void verifyText(VerifyEvent e) {
        String text = e.text;
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        for (int i = 0; i < chars.length; i++) {
          if (!('0' <= chars[i] && chars[i] <= '9')) {
            e.doit = false;
            return;
          }
        }
      }
    });

    // The upper bound is the book's end location. A book without a page index would
    // fail here, which is why PreviewerWindow checks for one before opening this dialog.
    int maxLocation = UiUtils.toLocation(preview.getCurrentBook().getPageIndex().getEndLocation());
    goButton.addSelectionListener(new GoListener(this, locationField, maxLocation));
    shell.setDefaultButton(goButton);
  }

}
