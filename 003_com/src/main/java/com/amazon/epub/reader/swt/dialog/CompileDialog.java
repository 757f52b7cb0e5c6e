package com.amazon.epub.reader.swt.dialog;

import com.amazon.epub.reader.swt.SWTReader;

import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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
 * Compile dialogs need to extend this class.
 */
public abstract class CompileDialog extends ShellDialog {
    /**
     * The logger for this class.
     */
    protected Logger logger = Logger.getLogger(CompileDialog.class.getName());

    /**
     * Base for compile tasks.
     */
    protected CompileTask compileTask;

    /**
     * The OK button for the dialog.
     */
    protected Button okButton;

    /**
     * The cancel button for the dialog.
     */
    protected Button cancelButton;

    /**
     * The title of the dialog.
     */
    protected Label titleLabel;

    /**
     * The error/success message of the dialog.
     */
    protected Label messageLabel;

    /**
     * Outputpath link.
     */
    protected Link outputLink;

    /**
     * The details of the dialog.
     */
    private Text detailsText;

    /**
     * Output file path.
     */
    private StyledText outputText;

    /**
     * The expanding bar for details.
     */
    private ExpandBar detailsBar;

    /**
     * The expanding item of the bar.
     */
    private ExpandItem detailsItem;

    /**
     * Boolean to check whether details is expanded or not.
     */
    private boolean detailsExpanded = false;

    /**
     * The ordinary width when expanded.
     */
    private int shellWidth;

    /**
     * The ordinary height when expanded.
     */
    private int expandedShellHeight = 400;

    /**
     * The ordinary height when collapsed.
     */
    private int collapsedShellHeight;

    /**
     * The ordinary width of the details bar when expanded.
     */
    private int detailsBarWidth;

    /**
     * The ordinary height of the details bar when expanded.
     */
    private int expandedBarHeight = 300;

    /**
     * The ordinary height of the details bar when collapsed.
     */
    private int collapsedBarHeight = 25;

    /**
     * The ordinary height of the details item when expanded.
     */
    private int detailsItemHeight = 275;

    /**
     * The ordinary height of the details item when collapsed.
     */
    private int collapsedItemHeight = 0;

    /**
     * The path of the output file.
     */
    private String outputPath = null;

    /**
     * Show details or not.
     */
    private boolean detailsEnabled = true;

    /**
     * Abstract method which has to be implemented by the child classes to 
     * initialize only their content.
     */
    protected abstract void createExtraContent();

    /**
     * Loads the content for details 
     * Also initializes ok button.
     */
    protected abstract void loadContent();


   /**
    * Initializes all content.
    * 
    * @param shell
    *            The Shell object of the dialog
    */
   @Override
   protected void initContent(final Shell shell) {

        // Subclasses must create outputLink and messageLabel in loadContent, because the listener
        // and the size sums below use them.
        loadContent();
        
        // Show tooltip for the link
        outputLink.addListener(SWT.MouseHover, new Listener() {

            public void handleEvent(Event e) {
                // The tooltip is refreshed on each hover, so it shows the task's current output
                // folder.
                outputLink.setToolTipText(compileTask.getOutputFolder());
            }

        });

        // initializes output text
        outputText = new StyledText(shell, SWT.MULTI);
        // No caret and no editing turn the StyledText into a read-only label that can still be
        // selected.
        outputText.setCaret(null);
        outputText.setLayoutData("cell 0 3 2 1");
        outputText.setBackground(shell.getBackground());
        outputText.setEditable(false);

        createButtons(shell);

        if (detailsEnabled) {
            createDetails(shell);
        }

        // Packing and laying out first gives real widget sizes, which are saved below as the
        // collapsed shell size.
        shell.pack();
        shell.layout();
        // get the shell sizes
        shellWidth = shell.getSize().x;
        // The shell is measured while the details are collapsed; the expand and collapse handlers
        // return to these sizes.
        collapsedShellHeight = shell.getSize().y;

        // set the expanded shell height
        expandedShellHeight += outputLink.getSize().y + messageLabel.getSize().y
                + outputText.getSize().y;

        if (detailsEnabled) {
            // The bar width is saved only when the bar exists, because the expand handlers rely on
            // it.
            detailsBarWidth = detailsBar.getSize().x;
        }

    }

private void createButtons(final Shell shell) {
    cancelButton = new Button(shell, SWT.PUSH);
    cancelButton.setText(SWTReader.getKprMessages().getString("cancel"));
    // Both buttons share one cell with right alignment, so they sit next to each other at a fixed
    // width of 75.
    cancelButton.setLayoutData("cell 1 5 1 1, w 75!, align right");
    cancelButton.addSelectionListener(new SelectionListener() {
        public void widgetSelected(SelectionEvent e) {
            // The task is cancelled before close(), so the process and copy thread stop even
            // though the shell goes away.
            compileTask.cancel();
            close();
        }

        public void widgetDefaultSelected(SelectionEvent e) {
            compileTask.cancel();
            close();
        }
    });

    // Create ok Button objects
    okButton = new Button(shell, SWT.PUSH);
    okButton.setLayoutData("cell 1 5 1 1, w 75!, align right");
    okButton.setText(SWTReader.getKprMessages().getString("ok"));
    okButton.setEnabled(false);

    // Runs after both buttons exist, so subclasses can wire them up.
    createExtraContent();
}

/**
 * Displays details of the compilation made.
 * @param shell
 *            the shell object of the dialog
 */
private void createDetails(final Shell shell) {

    // Create a Details Bar
    detailsBar = new ExpandBar(shell, SWT.NONE);
    detailsBar.setLayoutData("grow, cell 0 6 2 1");

     // DetailsBar Construction

    detailsBar.setBackground(this.shell.getBackground());

    // Create details text

    Composite detailsComp = new Composite(detailsBar, SWT.NONE);
    // The column is sized to 450 pixels, which sets the width of the details text.
    MigLayout migLayout = new MigLayout("", "[450]", "[]");
    detailsComp.setLayout(migLayout);
    migLayout.setLayoutConstraints("fill");
    // set up the details text

    detailsText = new Text(detailsComp, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL
            | SWT.READ_ONLY | SWT.MULTI);
    detailsText.setBackground(this.shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    detailsText.setLayoutData("grow,cell 0 0");

    // Create DetailItem
    detailsItem = new ExpandItem(detailsBar, SWT.NONE, 0);
    
    detailsItem.setText(SWTReader.getKprMessages().getString("compilation_details"));
    
    detailsItem.setControl(detailsComp);
    detailsExpanded = false;
    // Starts collapsed, in line with the collapsed heights measured in initContent.
    detailsItem.setExpanded(false);

    // add a listener to handle item expanding
    detailsBar.addExpandListener(new ExpandAdapter() {

        public void itemExpanded(ExpandEvent e) {
            // set the height of the detailsItem
            detailsItem.setHeight(detailsItemHeight);
            // expand the dialog and the detailsBar
            shell.setSize(shellWidth, expandedShellHeight);
            // The item height and the shell and bar sizes are set by hand, because ExpandBar does
            // not resize its parent.
            detailsBar.setSize(detailsBarWidth, expandedBarHeight);
            detailsExpanded = true;
        }

        public void itemCollapsed(ExpandEvent e) {
            // set the height of the detailsItem
            detailsItem.setHeight(collapsedItemHeight);
            // shrink the dialog and the detailsBar
            shell.setSize(shellWidth, collapsedShellHeight);
            detailsBar.setSize(detailsBarWidth, collapsedBarHeight);
            detailsExpanded = false;
        }
    });

    detailsBar.setSpacing(1);
}

    /**
     * Reflect the enablement status of the Ok button.
     * 
     * @param enabledFlags
     *            The flags that require for enabling the ok button.
     */
    public void setOkEnabled(final boolean enabledFlags) {
        if (null != okButton && !okButton.isDisposed()) {
            this.okButton.setEnabled(enabledFlags);
        }
    }

    /**
     * Reflect the enablement status of the Cancel button.
     * 
     * @param enabledFlags
     *            The flags that require for enabling the cancel.
     */
    public void setCancelEnabled(final boolean enabledFlags) {
        if (null != cancelButton && !cancelButton.isDisposed()) {
            this.cancelButton.setEnabled(enabledFlags);
        }
    }

    /**
     * Replaces the text of the details area, keeping its scroll position.
     * Cancels the compile task if the dialog shell is already closed.
     * 
     * @param details
     *            The details to display.
     */
    public void appendDetails(String details) {
        if (detailsEnabled) {
            // A closed dialog means nobody is watching anymore, so the running compile is
            // cancelled.
            if ((null != this.getShell()) && !this.getShell().isDisposed()) {
                final String runnableDetails = details;

                // Replacing the text would otherwise jump back to the top; the saved index keeps
                // the user's scroll position.
                int top = detailsText.getTopIndex();
                this.detailsText.setText(runnableDetails);
                detailsText.setTopIndex(top);
            } else {
                logger.info("CompileDialog shell closed," + "so ending all "
                         + "the process forked for it.");
                this.compileTask.cancel();
            }

        }
    }

    /**
     * This method handles the display of the final result of compilation. If the
     * compilation is successful, it informs the user to view the details for
     * more information, else prints the error message.
     * 
     * @param outputFile
     *            The text for the title label
     * @param errorMsg
     *            the error message to display
     * @param imageID
     *            the SWT system image id for the dialog icon, or -1 to use the
     *            application icons
     */
    public void showResult(String outputFile, String errorMsg, int imageID) {
        if ((null == this.getShell()) || this.getShell().isDisposed()) {
            this.compileTask.cancel();
            return;
        }
        // display the icon
        if (imageID != -1) {
            // The system icon is shown only in the title; -1 restores the application icons.
            this.shell.setImage(this.shell.getDisplay().getSystemImage(imageID));
        } else {
            this.shell.setImages(DialogUtils.loadIcons(this.shell.getDisplay()));
        }
        // display the title text
        titleLabel.setText(outputFile);

        // Fills in the final process output, which cancels the task if the shell is already gone.
        appendDetails(compileTask.getProcess().getOutput());

        if (this.detailsEnabled) {
            // Keeps the expansion state the user last chose.
            detailsItem.setExpanded(detailsExpanded);
        }

        outputPath = compileTask.getOutputFilePath();

        if (imageID == -1) {
            outputLink.setText(SWTReader.getKprMessages().getString("outputfile_generated"));
            outputText.setText(SWTReader.getKprMessages().getString("output_file") + " : "
                    + compileTask.getOutputFileName());
            // Each call adds to the heights, so calling showResult more than once keeps growing
            // the dialog.
            collapsedShellHeight += outputLink.getSize().y + outputText.getSize().y;
            expandedShellHeight += outputLink.getSize().y + outputText.getSize().y;
        } else if (imageID == SWT.ICON_WARNING) {
            messageLabel.setText(errorMsg);

            outputLink.setText(SWTReader.getKprMessages().getString("outputfile_generated"));
            outputText.setText("Output File : " + compileTask.getOutputFileName());
            collapsedShellHeight += messageLabel.getSize().y + outputLink.getSize().y
                    + outputText.getSize().y;
            expandedShellHeight += messageLabel.getSize().y + outputLink.getSize().y
                     + outputText.getSize().y;
        } else {
            messageLabel.setText(errorMsg);
            collapsedShellHeight += messageLabel.getSize().y;
            expandedShellHeight += messageLabel.getSize().y;
        }

        // The size is applied by hand because the stored heights were changed above.
        if (detailsExpanded) {
            this.shell.setSize(shellWidth, expandedShellHeight);
        } else {
            this.shell.setSize(shellWidth, collapsedShellHeight);
        }
    }

    /**
     * @return the outputPath
     */
    public String getOutputPath() {
        return outputPath;
    }

    /**
     * @param showDetails the showDetails to set
     */
    protected void setShowDetails(boolean showDetails) {
        this.detailsEnabled = showDetails;
    }
}
