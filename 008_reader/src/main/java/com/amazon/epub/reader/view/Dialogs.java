/*
 * Static helpers that build and open modal SWT dialogs, each as an anonymous ModalDialog whose
 * buildContent lays out widgets with MigLayout before open(shell, true) shows it. The
 * go-to-location dialog accepts only digits and limits the entered value to the viewer's
 * scaled-down location total. It then scales the value back up and sends it to the viewer as a
 * request. Warning and error messages all go through one builder that shows read-only wrapped text
 * with an OK button. The download prompt asks Platform for a product name and URL and runs a
 * launcher process to open that URL.
 */
package com.amazon.epub.reader.view;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.amazon.epub.reader.plat.Platform;
import com.amazon.epub.reader.process.ProcessLauncher;
import com.amazon.epub.reader.util.ModalDialog;
import com.amazon.epub.reader.util.UiUtils;

public abstract class Dialogs {
    /**
     * Shared logger, used for parse failures and for the outcome of the download launch.
     */
    public static final Logger LOG = Logger.getLogger(Dialogs.class.getName());

    /**
     * The viewer's location total is read once while the content is built, so the upper limit
     * stays fixed while the dialog is open.
     */
    public static void showGoToLocationDialog(Shell shell, final ReaderPanel viewer) {
        new ModalDialog() {
            @Override
            protected void buildContent(Shell shl) {
                shl.setText("Go to Location");
                shl.setLayout(new MigLayout("fill"));
                new Label(shl, SWT.NONE).setText("Location");
                final Text text = new Text(shl, SWT.BORDER);
                text.setLayoutData(" w 100!");
                final Button goButton = new Button(shl, SWT.PUSH);
                goButton.setText("Go");
                goButton.setLayoutData("growx");

                // Limits tab traversal to the input field and the Go button.
                shl.setTabList(new Control[] {text, goButton});

                // required to verify input should be a whole number.
                text.addVerifyListener(new VerifyListener() {
                    // e.text holds the inserted text, whether typed or pasted. A single non-digit
                    // rejects the whole insertion, so pasting "12a" inserts nothing while "123" is
                    // accepted. Deletions carry empty text, so the loop does not run and they are
                    // allowed. A minus sign can never be entered.
                    public void verifyText(VerifyEvent e) {
                        String str = e.text;
                        char[] chars = new char[str.length()];
                        str.getChars(0, chars.length, chars, 0);
                        for (int i = 0; i < chars.length; i++) {
                            if (('0' > chars[i] || chars[i] > '9')) {
                                e.doit = false;
                                return;
                            }
                        }
                    }
                });

                int totalLocationPercentage = viewer.getCurrentView().getLocationInfo().getTotalLocations();
                // Converts the view's total to the units the user types. Input is checked against
                // this scaled-down value and only scaled up just before it is sent.
                final int totalLocation = UiUtils.scaleDown(totalLocationPercentage);
                // when the input passed is less than 0 or greater than Locations
                // in the view, set it to the Locations in view. When the input is
                // blank, do nothing.
                goButton.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent evt) {
                        if (text.getText().length() == 0) {
                            // empty input ignore.
                            return;
                        }
                        String locationStr = text.getText();
                        // The -1 sentinel survives a failed parse, such as a digit string too
                        // large for an int, and the range check below then turns it into
                        // totalLocation.
                        int location = -1;
                        try {
                            location = Integer.valueOf(locationStr);
                        } catch (NumberFormatException nfe) {
                            LOG.info("Exception while parsing " + locationStr + " from the Go to Location Dialog \n " + nfe.getMessage());
                        }
                        // For example, with totalLocation 500, an input of 750 becomes 500, 0
                        // stays 0 and 320 stays 320.
                        if (location < 0 || location > totalLocation) {
                            // invalid input set it to the last location in
                            // the view.
                            location = totalLocation;
                        }
                        // Scale the location up before passing it to the viewer
                        location = UiUtils.scaleUp(location);
                        // Sends request code 16 with the scaled-up location under "FileLocKey",
                        // then closes the dialog.
                        viewer.handleRequest(
                                16,
                                UiUtils.singletonMap("FileLocKey", location));
                        close();
                    }
                });

                // Pressing Enter in the text field fires the Go button.
                shl.setDefaultButton(goButton);
            }
        }.open(shell, true);
    }

    /**
     * Uses the 400-pixel width that showMessageWithWidth also treats as its maximum.
     */
    static void showMessage(final Shell shell, final String message) {
        final int preferredWidth = 400;
        showMessageWithWidth(shell, message, preferredWidth);
    }

    static void showMessageWithWidth(final Shell shell, final String message, final int preferredWidth) {
        new ModalDialog() {
            @Override
            protected void buildContent(Shell shl) {
                shl.setLayout(new MigLayout("fill"));
                // The dialog takes its title from the parent shell.
                shl.setText(shell.getText());
                Text textWidget = new Text(shl, SWT.MULTI | SWT.WRAP | SWT.LEFT);
                textWidget.setEditable(false);
                // The read-only text gets the shell's background so it reads like a label, and its
                // wrapping follows the width set below.
                textWidget.setBackground(shl.getBackground());
                // Caps the width at 400: 230 stays 230, while 600 becomes 400.
                int width = preferredWidth > 400 ? 400 : preferredWidth;
                // "wrap" ends the row, so the OK button lands on its own row beneath the text.
                textWidget.setLayoutData("grow, gapbottom 10, wrap,w " + width);
                textWidget.setText(message);

                Button okButton = new Button(shl, SWT.PUSH);
                okButton.setText("&OK");
                // Giving OK the focus lets the keyboard close the dialog at once.
                okButton.setFocus();

                // Both plain and default selection close the dialog.
                okButton.addSelectionListener(new SelectionListener() {
                    public void widgetDefaultSelected(SelectionEvent event) {
                        close();
                    }

                    public void widgetSelected(SelectionEvent event) {
                        close();
                    }
                });

                // wmin pref*3 keeps the button at least three times its preferred width.
                okButton.setLayoutData("bottom, center, wmin pref*3");
                shl.setDefaultButton(okButton);

            }
        }.open(shell, true);
    }

    public static void showMissingNcxWarning(Shell shell) {
        String message = "Missing NCX file\n"
                + "\n"
                + "Your book is currently missing a NCX file, which defines the sequence and organization of your book. The NCX file allows readers to skip between chapters or sections of a Kindle book. \n"
                + "Please refer to the Kindle Publishing Guidelines, available from the Kindle Previewer Help Menu, to learn how to create and define a NCX file.";
        showMessage(shell, message);
    }

    public static void showMissingTocWarning(Shell shell) {
        String message = "Missing Table of Contents\n"
                + "\n"
                + "Your book is currently missing a Table of Contents, which allows easy navigation in Kindle books.\n"
                + "Please refer to the Kindle Publishing Guidelines, available from the Kindle Previewer Help Menu, to learn how to create and define a Table of Contents.";
        showMessage(shell, message);
    }

    public static void showMissingCoverWarning(Shell shell) {
        String message = "Missing Cover Image \n"
                + "\n"
                + "Your book is currently missing a cover image, which is an integral part of the Kindle reading experience.\n"
                + "Please refer to the Kindle Publishing Guidelines, available from the Kindle Previewer Help Menu, to learn how to include a cover image.";
        showMessage(shell, message);
    }

    public static void showUnableToOpenError(Shell shell, String fileType) {
        // A narrower 230-pixel width suits this short one-line message.
        showMessageWithWidth(shell, " Unable to open current book in"+ " " + fileType, 230);
    }

    public static void promptKindleForPlatformDownload(final Shell shell) {
        LOG.log(Level.INFO, "Asking the user to download Kindle for Platform");
        new ModalDialog() {
            @Override
            protected void buildContent(final Shell parentShell) {
                // The name and URL are fetched once per dialog and captured by the Install
                // listener below.
                final String kindleForPlatformString = Platform.getInstance().getKindleForPlatformString();
                final String downloadUrlForKindleForPlatform = Platform.getInstance()
                        .getDownloadUrlForKindleForPlatform();
                parentShell.setText(shell.getText());
                parentShell.setLayout(new MigLayout());

                Label label = new Label(parentShell, SWT.NONE);
                label.setText(kindleForPlatformString + " is not available on your system");
                label.setLayoutData("wrap, span, gapbottom 10");

                Button downloadButton = new Button(parentShell, SWT.PUSH);
                downloadButton.setText("&Install Now");
                // "split, span 2" places both buttons in one centred cell, so Later follows
                // Install on the same row.
                downloadButton.setLayoutData("bottom, center, split, span 2");
                downloadButton.addSelectionListener(new SelectionListener() {

                    @Override
                    public void widgetDefaultSelected(SelectionEvent event) {
                        // do nothing
                    }

                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        // Closes the dialog first, then launches the URL-opening command and waits
                        // for it to exit before logging.
                        close();
                        List<String> command = Platform.getInstance().openURLCommand(downloadUrlForKindleForPlatform);
                        ProcessLauncher pLaunch = new ProcessLauncher(command, false);
                        Process pr = null;
                        try {
                            pr = pLaunch.start();
                            pr.waitFor();
                            LOG.log(Level.INFO, "Downloading " + kindleForPlatformString + "from "
                                    + downloadUrlForKindleForPlatform);
                        } catch (IOException ioe) {
                            LOG.log(Level.WARNING, "Unexpected Error While Executing exec Command", ioe);
                        } catch (InterruptedException ie) {
                            LOG.log(Level.WARNING, "Interrupted Exception", ie);
                        }
                        // Warns when start() threw, leaving pr null, or when the process exited
                        // with a non-zero status.
                        if (pr == null || pr.exitValue() != 0) {
                            LOG.log(Level.WARNING,
                                    "Could not download " + kindleForPlatformString + "from "
                                            + downloadUrlForKindleForPlatform);
                        }
                    }
                });

                // Later only closes the dialog and launches nothing.
                Button laterButton = new Button(parentShell, SWT.PUSH);
                laterButton.setText("&Later");
                laterButton.setLayoutData("bottom, center");
                laterButton.addSelectionListener(new SelectionListener() {
                    public void widgetDefaultSelected(SelectionEvent event) {
                    }

                    public void widgetSelected(SelectionEvent event) {
                        close();
                    }
                });

                // Enter triggers Install Now rather than Later.
                parentShell.setDefaultButton(downloadButton);
            }
        }.open(shell, true);
    }
}
