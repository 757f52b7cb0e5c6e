/*
 * Builds the modal update-options window with two radio choices, inform only or download
 * automatically, and an OK button. The radios start from the stored preference. Their listeners
 * only change AutoUpdater.autoDownloadUpdates, and OkListener alone writes that value back to
 * preferences and closes the window.
 */
package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class UpdateOptionsDialog extends ShellDialog {

    /**
     * This gives when to give update info to user
     */
    final UpdateOptionsRunner runner;

    /**
     * constructor.
     *
     * @param runner
     *            object of UpdateOptionsRunner class.
     */
    UpdateOptionsDialog(final UpdateOptionsRunner runner) {
        this.runner = runner;
    }

    /**
     * initializes the content for update option shell.
     *
     * @param shell
     *            parent shell
     */
    @Override
    protected void buildContent(final Shell shell) {
        shell.setText(SWTReader.getKprMessages().getString("Help_Update_Options"));
        shell.setLayout(new MigLayout("fill"));

        final Label updateOptionsLabel = new Label(shell, SWT.NONE);
        updateOptionsLabel.setText(SWTReader.getKprMessages().getString("update_available"));
        updateOptionsLabel.setLayoutData("wrap 10");

        // Reloaded each time the dialog is built, so a radio change that was not saved with OK is
        // replaced here. With no stored value, the default true selects the download radio.
        AutoUpdater.autoDownloadUpdates = AutoUpdater.preferences.getBoolean("UPDATEOPTIONDIALOG", true);

        final Button[] buttons = new Button[2];

        buttons[0] = new Button(this.shell, SWT.RADIO);
        buttons[0].setText(SWTReader.getKprMessages().getString("update_available_inform"));
        buttons[0].setLayoutData("wrap");

        buttons[1] = new Button(this.shell, SWT.RADIO);
        buttons[1].setText(SWTReader.getKprMessages().getString("update_available_download"));
        buttons[1].setLayoutData("wrap");

        // Exactly one radio starts selected, matching the flag just loaded.
        if (AutoUpdater.autoDownloadUpdates) {
            buttons[1].setSelection(true);
        }
        else {
            buttons[0].setSelection(true);
        }

        buttons[0].addSelectionListener(new InformOnlyListener(this));
        buttons[1].addSelectionListener(new AutoDownloadListener(this));

        // An empty label fills a layout cell ahead of the OK button.
        final Label l = new Label(shell, SWT.NONE);
        l.setLayoutData("align center");

        final Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText(SWTReader.getKprMessages().getString("ok"));
        okButton.setLayoutData("width 60");
        okButton.addSelectionListener(new OkListener(this));
        // OK is the default button, so Enter saves the current choice.
        shell.setDefaultButton(okButton);
    }

}
