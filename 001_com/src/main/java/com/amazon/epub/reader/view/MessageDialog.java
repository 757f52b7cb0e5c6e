/*
 * Shell dialog that shows a read-only, wrapping multi-line message with an OK button, titled like
 * its parent window.
 */
package com.amazon.epub.reader.view;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.toolbar.ShellDialog;

class MessageDialog extends ShellDialog {

  final Shell parentShell;
  final int maxWidth;
  final String message;

  MessageDialog(Shell parent, int width, String message) {
    this.parentShell = parent;
    this.maxWidth = width;
    this.message = message;
  }

  @Override
  protected void buildContent(Shell shell) {

    shell.setLayout(new MigLayout("fill"));
    shell.setText(parentShell.getText());

    // A read-only Text with the shell's background looks like a label but wraps to the given
    // width.
    Text label = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.LEFT);
    label.setEditable(false);
    label.setBackground(shell.getBackground());

    // Width is capped at 400: 230 stays 230, 500 becomes 400.
    int width = (maxWidth > 400) ? 400 : maxWidth;

    label.setLayoutData("grow, gapbottom 10, wrap," + "w " + width);

    label.setText(message);

    Button ok = new Button(shell, SWT.PUSH);
    ok.setText("&OK");
    ok.setFocus();
    ok.addSelectionListener(new OkListener(this));
    // The button is made at least three times its preferred width.
    ok.setLayoutData("bottom, center, wmin pref*3");
    shell.setDefaultButton(ok);

  }
}
