/*
 * Shows the progress and outcome of a KindlegenConverter run in an SWT shell and lets the user
 * open the compiled book or the folder that holds it. buildContent creates the widgets in
 * MigLayout row order and records the packed width and collapsed height. The expand-bar listener
 * and showStatus then resize the shell between that collapsed height and an expanded height. The
 * converter session is shared by the handlers: closing the window or pressing Cancel cancels it,
 * OK opens the output through the BookOpener, and the link opens the output directory. setDetails
 * and showStatus are called from outside as compilation proceeds.
 */
package com.amazon.epub.reader.compile;

import com.amazon.epub.reader.conversion.KindlegenConverter;
import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.toolbar.ShellDialog;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.amazon.epub.reader.view.BookOpener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog used for displaying compilation status, as well as to provide user with the option to open the compiled book.
 */
public class CompileDialog extends ShellDialog {

    /**
     * Used by the link handler to log the explorer command and any failure to launch it.
     */
    private Logger logger = Logger.getLogger(CompileDialog.class.getName());

    /**
     * Reference to the bookOpener
     */
    private BookOpener bookOpener;

    /**
     * Conversion whose cancel, exit code, output directory, output name and process state drive
     * the buttons and status text.
     */
    private KindlegenConverter session;

    /**
     * Created disabled; showStatus enables it once the session's process reports completion.
     */
    private Button okButton;

    private Button cancelButton;

    private Label messageLabel;
    /**
     * Additional status detail shown below the message
     */
    private Label detailLabel;
    /**
     * This Link will let user to open the output generated to explorer by clicking.
     */
    Link outputLink;

    /**
     * Read-only scrolling text inside the expand item, replaced wholesale by setDetails.
     */
    private Text detailsText;

    /**
     * Non-editable text that shows the output file name once showStatus reports success or
     * warnings.
     */
    private StyledText outputText;

    private ExpandBar detailsBar;

    private ExpandItem detailsItem;

    /**
     * Tracks whether the details item is open, so showStatus can restore that state and pick the
     * matching shell height.
     */
    private boolean detailsExpanded = false;

    /**
     * Packed width captured at the end of buildContent and reused on every resize, so only the
     * height ever changes.
     */
    private int shellWidth;

    /**
     * Default dialog height in expanded state
     */
    private int expandedHeight = 400;

    /**
     * Default dialog height in collapsed state
     */
    private int collapsedHeight;

    /**
     * Packed width of the expand bar, reused when the bar is resized on expand and collapse.
     */
    private int barWidth;

    /**
     * Bar height while the details are shown; the collapsed bar height below leaves room for the
     * item header only.
     */
    private int expandedBarHeight = 300;

    private int collapsedBarHeight = 25;

    /**
     * Height of the details area when expanded.
     */
    private int detailsHeight = 250;

    /**
     * Item height used when collapsing, so the details text takes no space.
     */
    private int zeroHeight = 0;

    /**
     * Constructor
     * 
     * @param bookOpener
     * @param session
     */
    public CompileDialog(BookOpener bookOpener, KindlegenConverter session) {
        // Only stores the references; no widgets exist until buildContent runs.
        this.session = session;
        this.bookOpener = bookOpener;
    }

    /**
     * We will initialize dialog layout and fields method over-riding.
     * 
     * @param shell
     */
    @Override
    protected void buildContent(final Shell shell) {
        // Closing the window from its title bar cancels the conversion, the same as the Cancel
        // button.
        shell.addShellListener(new ShellListener() {
            public void shellIconified(ShellEvent e) {
            }

            public void shellDeiconified(ShellEvent e) {
            }

            public void shellDeactivated(ShellEvent e) {
            }

            public void shellClosed(ShellEvent e) {
                session.cancel();
            }

            public void shellActivated(ShellEvent e) {
            }

        });
        shell.setLayout(new MigLayout());
        shell.setText("Compiling eBook");
        shell.setImage(shell.getDisplay().getSystemImage(SWT.ICON_WORKING));
        // initialize the labels and add those to the shell
        messageLabel = new Label(shell, SWT.LEFT);
        messageLabel.setBackground(shell.getBackground());
        // "wrap" ends the MigLayout row, so each label sits on its own row above the buttons.
        messageLabel.setLayoutData("grow, gapbottom 0, wrap");
        messageLabel.setText("Kindle Previewer is compiling the book using Kindlegen. Please wait...");
        detailLabel = new Label(shell, SWT.NONE);
        detailLabel.setBackground(shell.getBackground());
        detailLabel.setLayoutData("wmin 300, wmax 300, gapbottom 0, wrap");

        // initialize the link to open in explorer
        outputLink = new Link(shell, SWT.NONE);
        outputLink.setLayoutData("wmin 300, wmax 300, gapbottom 0, wrap");
        // Clicking the link runs the platform's explorer command on the output directory.
        outputLink.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                List commandList = PlatformLoader.getPlatform().getExplorerCommand(session.getOutputDir());
                logger.info("Command String: " + commandList);
                logger.info("building process builder");
                // The process is started and not waited on; a launch failure is only logged and
                // the dialog stays open.
                ProcessBuilder builder = new ProcessBuilder(commandList);
                Process p = null;
                try {
                    p = builder.start();
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "Exception while copying the epub file ", ex);
                }
            }
        });

        // initialize the output text
        outputText = new StyledText(shell, SWT.MULTI | SWT.WRAP);
        outputText.setCaret(null); // hide the caret, don't want to show focus
        outputText.setLayoutData("wmin 300, wmax 300, gapbottom 0, wrap");
        outputText.setBackground(shell.getBackground());
        outputText.setEditable(false);
        
        // Creation order sets layout order: Cancel and OK share one row (OK ends it with "wrap"),
        // and the details bar spans both columns below.
        buildButtons(shell);
        buildDetailsPanel(shell);
        // Packing first makes the measured sizes below reflect the collapsed layout with the
        // details item closed.
        shell.pack();
        shell.layout();
        shellWidth = shell.getSize().x;
        collapsedHeight = shell.getSize().y;
        // The expanded height is 400 plus the link, detail label and output text heights; for
        // example, at 15 pixels each it becomes 445.
        expandedHeight += outputLink.getSize().y + detailLabel.getSize().y + outputText.getSize().y;
        barWidth = this.detailsBar.getSize().x;
    }

    private void buildButtons(Shell shell) {
        cancelButton = new Button(shell, SWT.PUSH);
        cancelButton.setText("&Cancel");
        cancelButton.setLayoutData("right, wmin 80");
        // Both plain and default selection cancel the session before closing the dialog.
        cancelButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                session.cancel();
                close();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                session.cancel();
                close();
            }
        });
        okButton = new Button(shell, SWT.PUSH);
        okButton.setLayoutData("wrap, right, wmin 80");
        okButton.setText("&Ok");
        okButton.setEnabled(false);
        okButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                close();
                // Exit codes 0 and 1 open the book at outputDir/outputName; any other code only
                // closes the dialog.
                if (session.getExitCode() == 0 || session.getExitCode() == 1) {
                    bookOpener.openBook(session.getOutputDir() + File.separator + session.getOutputName(), true);
                }
            }

            public void widgetSelected(SelectionEvent e) {
                close();
                if (session.getExitCode() == 0 || session.getExitCode() == 1) {
                    bookOpener.openBook(session.getOutputDir() + File.separator + session.getOutputName(), true);
                }
            }
        });
    }

    private void buildDetailsPanel(final Shell shell) {
        detailsBar = new ExpandBar(shell, SWT.NONE);
        detailsBar.setLayoutData("wrap, grow,span 2");
        detailsBar.setBackground(this.shell.getBackground());
        Composite composite = new Composite(detailsBar, SWT.NONE);
        composite.setLayout(new FillLayout());
        detailsText = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        detailsText.setBackground(this.shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        // Index 0 places this item first in the bar.
        detailsItem = new ExpandItem(this.detailsBar, SWT.NONE, 0);
        detailsItem.setText("Compilation Details");
        detailsItem.setControl(composite);
        detailsExpanded = false;
        detailsItem.setExpanded(detailsExpanded);
        // Expanding gives the item its 250-pixel height and grows shell and bar; collapsing zeroes
        // the item and restores the collapsed heights.
        this.detailsBar.addExpandListener(new ExpandAdapter() {
            @Override
            public void itemExpanded(ExpandEvent e) {
                detailsItem.setHeight(detailsHeight);
                shell.setSize(shellWidth, expandedHeight);
                detailsBar.setSize(barWidth, expandedBarHeight);
                detailsExpanded = true;
            }

            @Override
            public void itemCollapsed(ExpandEvent e) {
                detailsItem.setHeight(zeroHeight);
                shell.setSize(shellWidth, collapsedHeight);
                detailsBar.setSize(barWidth, collapsedBarHeight);
                detailsExpanded = false;
            }
        });
        detailsBar.setSpacing(1);
    }

    /**
     * This method enables or disables OK button
     * 
     * @param enable true if you want to enable otherwise false
     */
    public void setOkEnabled(boolean enable) {
        okButton.setEnabled(enable);
    }

    /**
     * This method enables or disables Cancel button
     * 
     * @param enable true if you want to enable otherwise false
     */
    public void setCancelEnabled(boolean enable) {
        cancelButton.setEnabled(enable);
    }

    /**
     * This method sets details text.
     * 
     * @param details
     */
    public void setDetails(final String details) {
        // Updates that arrive after the shell is disposed are dropped.
        if (!getShell().isDisposed()) {
            // setText resets scrolling, so the first visible line is saved and restored to keep
            // the user's scroll position.
            int topIndex = this.detailsText.getTopIndex();
            this.detailsText.setText(details);
            this.detailsText.setTopIndex(topIndex);
        }
    }

    /**
     * This method shows status of the compilation whether it is successfully generated or finished with warnings.
     * Also adds the output detail label and path link.
     * 
     * @param message
     * @param dl
     * @param iconId
     */
    public void showStatus(String message, String dl, int iconId) {
        // An iconId of -1 means success: the application icons are loaded instead of a system
        // icon.
        if (iconId != -1) {
            shell.setImage(shell.getDisplay().getSystemImage(iconId));
        } else {
            shell.setImages(UiUtils.loadIcons(shell.getDisplay()));
        }
        messageLabel.setText(message);
        // OK becomes usable only when the session's process has completed.
        setOkEnabled(session.getProcess().isCompleted());
        this.detailsItem.setExpanded(this.detailsExpanded);
        // Only success (-1) and warning add the output link and file name; any other iconId
        // changes just the icon and message.
        if (iconId == -1) {
            outputLink.setText("The output file has been generated <a>here</a>"); 
            outputText.setText("Output File : " + session.getOutputName());
            // Both heights grow by the newly filled widgets; for example, a 15-pixel link and
            // 15-pixel text add 30 pixels to each.
            collapsedHeight += outputLink.getSize().y + outputText.getSize().y; //adding the height of the outputLink and outputText to the Height
            expandedHeight += outputLink.getSize().y + outputText.getSize().y;
        } else if (iconId == SWT.ICON_WARNING) {
            this.detailLabel.setText(dl);
            outputLink.setText("The output file has been generated <a>here</a>");
            outputText.setText("Output File : " + session.getOutputName());
            collapsedHeight += this.detailLabel.getSize().y + outputLink.getSize().y + outputText.getSize().y;
            expandedHeight += this.detailLabel.getSize().y + outputLink.getSize().y + outputText.getSize().y;
        }
        // Applies the height that matches the current expand state, so a status update never
        // collapses an open details panel.
        if (this.detailsExpanded) {
            this.shell.setSize(shellWidth, expandedHeight);
        } else {
            this.shell.setSize(shellWidth, collapsedHeight);
        }
    }
}
