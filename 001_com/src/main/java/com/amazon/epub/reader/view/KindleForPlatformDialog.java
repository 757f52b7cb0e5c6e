/*
 * Builds the prompt shown when the platform's reader product is missing. It holds a message naming
 * the product, an install button that hands the platform's download URL to InstallListener, and a
 * later button that only closes the prompt. Both strings are read from the platform object each
 * time the content is built.
 */
package com.amazon.epub.reader.view;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.toolbar.ShellDialog;

class KindleForPlatformDialog extends ShellDialog {

  final Shell parentShell;

  KindleForPlatformDialog(Shell parent) {
    this.parentShell = parent;
  }

  @Override
  protected void buildContent(Shell shell) {
    String productName = PlatformLoader.getPlatform().getKindleForPlatformString();
    String downloadUrl = PlatformLoader.getPlatform().getDownloadUrlForKindleForPlatform();

    // The title bar copies the parent window's title.
    shell.setText(parentShell.getText());

    shell.setLayout(new MigLayout());

    Label label = new Label(shell, SWT.NONE);
    label.setText(productName + " is not available on your system");
    label.setLayoutData("wrap, span, gapbottom 10");

    Button installButton = new Button(shell, SWT.PUSH);
    installButton.setText("&Install Now");
    // split and span 2 place both buttons in one centered cell below the label.
    installButton.setLayoutData("bottom, center, split, span 2");
    installButton.addSelectionListener(new InstallListener(this, downloadUrl, productName));

    Button cancel = new Button(shell, SWT.PUSH);
    cancel.setText("&Later");
    cancel.setLayoutData("bottom, center");
    cancel.addSelectionListener(new LaterListener(this));
    // Enter triggers install, not later.
    shell.setDefaultButton(installButton);
  }
}
