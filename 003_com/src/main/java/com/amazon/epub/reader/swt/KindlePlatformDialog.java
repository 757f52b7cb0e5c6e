/*
 * Prompts the user to install the platform's native reader when it is unavailable. buildContent
 * gets the product name and download URL from the platform, copies the parent shell's title, and
 * shows the platform's unavailability message. The install button gets a DownloadListener, which
 * closes the dialog and runs the platform's open-URL command, and the later button gets a
 * LaterListener, which only closes it.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.plat.PlatformLauncher;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.amazon.epub.reader.swt.util.ShellDialog;

final class KindlePlatformDialog extends ShellDialog {

    /**
     * Only its title is used, as this dialog's title.
     */
    final Shell parentShell;

    KindlePlatformDialog(Shell parentShell) {
        super();
        this.parentShell = parentShell;

    }

    @Override
    protected void buildContent(Shell shell) {

        //Product name
        final String kindleForPlatform = PlatformLauncher.getPlatform().getKindleForPlatformString();
        //Download URL corresponding to the product
        final String downloadUrl = PlatformLauncher.getPlatform().getDownloadUrlForKindleForPlatform();

        shell.setText(parentShell.getText());
        shell.setLayout(new MigLayout());

        final Label lab = new Label(shell, SWT.NONE);
        lab.setText(PlatformLauncher.getPlatform().getNativeReaderUnAvailableString());
        // The label takes its own full-width row, with a 10-pixel gap above the buttons.
        lab.setLayoutData("wrap, span, gapbottom 10");

        final Button downloadButton = new Button(shell,  SWT.PUSH);
        downloadButton.setText(SWTReader.getKprMessages().getString("install_now"));
        // The split cell lets the Later button that follows share this cell, so both buttons sit
        // centered on one bottom row.
        downloadButton.setLayoutData("bottom, center, split, span 2");
        downloadButton.addSelectionListener(new DownloadListener(this, downloadUrl, kindleForPlatform));


        final Button later =  new Button(shell,  SWT.PUSH);
        later.setText(SWTReader.getKprMessages().getString("later"));
        later.setLayoutData("bottom, center");
        later.addSelectionListener(new LaterListener(this));

        //downloadButton is the default.
        shell.setDefaultButton(downloadButton);

    }
}
