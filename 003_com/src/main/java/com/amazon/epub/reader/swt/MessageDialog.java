/*
 * Shows a read-only, word-wrapped message with an OK button, titled like its parent shell. The
 * text width is capped at 400: the 230 used by Dialogs.showNarrowMessage and the 400 used by
 * showMessage pass unchanged, while a request of 600 becomes 400. An OkListener closes the dialog
 * on click or on default selection.
 */
package com.amazon.epub.reader.swt;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.swt.util.ShellDialog;

final class MessageDialog extends ShellDialog {

    final Shell parentShell;

    final int width;

    final String message;


    MessageDialog(Shell parentShell, int width, String message) {
        super();
        this.parentShell = parentShell;
        this.width = width;
        this.message = message;
    }

    @Override
    protected void buildContent(Shell shell) {
        shell.setLayout(new MigLayout("fill"));
        shell.setText(parentShell.getText());
        Text text = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.LEFT);
        text.setEditable(false);
        // Giving the read-only text the shell's background makes it look like a label rather than
        // an input box.
        text.setBackground(shell.getBackground()); // set the text editors background
                                                   // same as the dialog shell
        int maxDlogWidth = (width > 400) ? 400 : width;
        text.setLayoutData("grow, gapbottom 10, wrap,w " + maxDlogWidth);
        text.setText(message);
        final Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText(SWTReader.getKprMessages().getString("ok"));
        okButton.setFocus();
        okButton.addSelectionListener(new OkListener(this));
        // The OK button is at least three times its preferred width, so a short label still gives
        // a wide target.
        okButton.setLayoutData("bottom, center, wmin pref*3");
        shell.setDefaultButton(okButton);
    }


}
