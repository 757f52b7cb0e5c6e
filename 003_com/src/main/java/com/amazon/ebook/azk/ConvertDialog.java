package com.amazon.ebook.azk;

import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.dialog.CompileDialog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.logging.Level;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * Displays the results of the conversion process in the 'Compile' / 'Preview'
 * dialog
 */
public class ConvertDialog extends CompileDialog {

    protected Label statusLabel;

    /**
     * Creates the dialog for the given converter
     */
    public ConvertDialog(AzkConverter converter) {
        // The dialog cancels and resets this converter from its own listeners.
        compileTask = converter;
        setShowDetails(false);
    }

    /**
     * Builds the content of the Compiling dialog
     */
    @Override
    protected void loadContent() {
        // Create a close listener for the 'X' button in the top-right corner
        // of the Compiling dialog
        shell.addShellListener(new ShellListener() {
            public void shellIconified(ShellEvent event) {
            }

            public void shellDeiconified(ShellEvent event) {
            }

            public void shellDeactivated(ShellEvent event) {
            }

            // Closing the window with its close button cancels the conversion instead of only
            // hiding the dialog.
            public void shellClosed(ShellEvent event) {
                /* Used to cancel the conversion */
                compileTask.cancel();
            }

            public void shellActivated(ShellEvent event) {
            }
        });

        // Set up a MigLayout
        MigLayout layout = new MigLayout("", "[375][150]", "[][][][][][]");
        // Set up the shell
        shell.setLayout(layout);
        // Every component wraps to a new row after being added.
        layout.setLayoutConstraints("wrap");
        shell.setText(SWTReader.getKprMessages().getString("converting_book"));
        shell.setImage(shell.getDisplay().getSystemImage(SWT.ICON_WORKING));

        // The label displaying the "Compiling" text
        titleLabel = new Label(shell, SWT.LEFT);
        titleLabel.setBackground(shell.getBackground());
        titleLabel.setLayoutData("cell 0 0 2 1");
        titleLabel.setText(SWTReader.getKprMessages().getString(
                "kpr_compiling_book_using_azk_convertor"));

        messageLabel = new Label(shell, SWT.NONE);
        messageLabel.setBackground(shell.getBackground());
        messageLabel.setLayoutData("cell 0 1 2 1");

        // Link that opens the output folder
        outputLink = new Link(shell, SWT.NONE);
        outputLink.setLayoutData("cell 0 2 2 1");
        // Clicking the link opens the output folder in the platform's file explorer.
        outputLink.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                List explorerCommand;

                try {
                    // The command is built from a file URL first; if that fails, the plain folder
                    // path is used.
                    explorerCommand = PlatformServices.getInstance().getExplorerCommand(
                            new File(compileTask.getOutputFolder()).toURL()
                                    .toString());
                } catch (MalformedURLException e) {
                    logger
                            .log(
                                    Level.SEVERE,
                                    "Malformed URL Exception while using Mobi Output Folder Path.");
                    explorerCommand = PlatformServices.getInstance().getExplorerCommand(
                            compileTask.getOutputFolder());
                }
                logger.info("Command String: " + explorerCommand);

                logger.info("building process builder");
                // The explorer is started without waiting for it to exit.
                ProcessBuilder builder = new ProcessBuilder(explorerCommand);

                try {
                    builder.start();
                } catch (IOException e) {
                    logger.log(Level.SEVERE,
                            "Exception while copying the epub file ", e);
                }
            }
        });

        // Status label
        statusLabel = new Label(shell, SWT.NONE);
        statusLabel.setBackground(shell.getBackground());
        // Row 3 is not used here; the status label goes in row 4.
        statusLabel.setLayoutData("cell 0 4 2 1");
    }

    /**
     * Called for exit codes 0 and 1, which both produce an .azk file.
     */
    public void showSuccessMessage() {
        statusLabel.setText(SWTReader.getKprMessages().getString(
                "azk_output_generated"));
    }

    /**
     * This function sets the status label
     */
    public void setStatus(String messageText, String detailsText, int style) {
        // Only forwards to showResult; kept so the callback can pass results through.
        showResult(messageText, detailsText, style);
    }

    /**
     * This function sets the listener for the OK button
     */
    @Override
    protected void createExtraContent() {
        // Set up listener for OK button
        // When clicked it should close the dialog
        okButton.addSelectionListener(new SelectionListener() {
            // Both selection paths hide the dialog and clear the compiling flag, so OK always ends
            // the compile state.
            public void widgetDefaultSelected(SelectionEvent event) {
                getShell().setVisible(false);
                compileTask.setCompiling(false);
            }

            public void widgetSelected(SelectionEvent event) {
                getShell().setVisible(false);
                compileTask.setCompiling(false);
            }
        });
    }
}
