/*
 * Builds and updates an SWT dialog that reports the progress of a book compilation driven by the
 * shared compile controller. buildContent lays out status and message labels, a link that opens
 * the output folder, an output-file line, Cancel and OK buttons and a collapsible details panel
 * holding the log. Every widget field stays null until buildContent runs, so setLog, showProgress
 * and the two setters must be called after it. Closing the window or pressing Cancel cancels the
 * compile; OK opens the produced book when the exit code is 0 or 1 and the file exists.
 * showProgress and the expand listener size the shell from the height fields recorded after
 * packing.
 */
package com.amazon.epub.reader.compile2;

import com.amazon.epub.reader.compile.KindlegenCompiler;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.swt.ReaderWindow;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.epub.reader.swt.util.SwtUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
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

/***
 * This class defines the dialog that shows the progress
 *          of a kindlegen compilation.
 *
 */
public class CompileDialog extends ShellDialog {

    private Logger logger = Logger.getLogger(CompileDialog.class.getName());

    private ReaderWindow bookOpener;
    private KindlegenCompiler compileController;
    private Button okButton;
    private Button cancelButton;
    private Label statusLabel;
    private Label messageLabel;
    Link folderLink;
    private Text logText;
    private StyledText outputText;
    private ExpandBar detailsBar;
    private ExpandItem detailsItem;
    /**
     * Mirrors whether the details item is open; showProgress re-applies it and uses it to pick
     * expandedHeight or collapsedHeight.
     */
    private boolean expanded = false;

    // These track the shell size when and when not expanded.
    private int shellWidth;
    /**
     * Starts at 400; buildContent adds the link, message and output heights, and showProgress adds
     * more on success or warning calls.
     */
    private int expandedHeight = 400;
    /**
     * Set from the packed shell height in buildContent, with the details panel collapsed.
     */
    private int collapsedHeight;

    // These track the bar size when and when not expanded.
    private int barWidth;
    /**
     * The bar and item heights below are applied only by the expand listener when the user opens
     * or closes the details item.
     */
    private int expandedBarHeight = 300;
    private int collapsedBarHeight = 25;

    // These track the detail item size when and when not expanded.
    private int itemExpandedHeight = 275;
    private int itemCollapsedHeight = 0;

    /**
     * Only stores the collaborators; no widget exists until buildContent runs.
     */
    public CompileDialog(ReaderWindow bookOpener, KindlegenCompiler compileController) {
        this.compileController = compileController;
        this.bookOpener = bookOpener;
    }

    @Override
    protected void buildContent(final Shell shell) {
        // Only shellClosed does anything, so closing the window from its title bar cancels the
        // running compile just as Cancel does.
        shell.addShellListener(new ShellListener() {
            @Override
            public void shellIconified(ShellEvent e) {
            }

            @Override
            public void shellDeiconified(ShellEvent e) {
            }

            @Override
            public void shellDeactivated(ShellEvent e) {
            }

            @Override
            public void shellClosed(ShellEvent e) {
                compileController.cancel();
            }

            @Override
            public void shellActivated(ShellEvent e) {
            }
        });
        // Two 250-pixel columns and six rows: status, message, folder link, output text, buttons
        // and the details bar, each placed by an explicit cell.
        MigLayout layout = new MigLayout("", "[250][250]",
                "[][][][][][]");
        shell.setLayout(layout);
        layout.setLayoutConstraints("wrap");
        shell.setText(SWTReader.getKprMessages()
                .getString("compiling_eBook"));
        // The working icon stays until showProgress replaces it with a system icon or the
        // application icons.
        shell.setImage(shell.getDisplay().getSystemImage(SWT.ICON_WORKING));

        statusLabel = new Label(shell, SWT.LEFT);
        statusLabel.setBackground(shell.getBackground());
        statusLabel.setLayoutData("cell 0 0 2 1");
        statusLabel.setText(SWTReader.getKprMessages().getString(
                "kpr_compiling_book_using_kindlegen"));

        messageLabel=new Label(shell,SWT.NONE);
        messageLabel.setBackground(shell.getBackground());
        // Left empty here; showProgress fills it only for warnings.
        messageLabel.setLayoutData("cell 0 1 2 1");

        // Has no text until showProgress sets it, so nothing is visible to click while the compile
        // runs.
        folderLink = new Link(shell, SWT.NONE);
        folderLink.setLayoutData("cell 0 2 2 1");
        folderLink.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                Object obj = null;
                List<String> commandAndArguments;
                try {
                    // Turns the output folder into a file URL and asks the platform for a command
                    // that opens it; if the URL cannot be built, the raw path is passed instead.
                    commandAndArguments = PlatformManager.getPlatform()
                            .getExplorerCommand(
                                    (new File(compileController.getOutputDir()))
                                            .toURL().toString());
                } catch (MalformedURLException e) {
                    logger.log(Level.SEVERE,
                            "Malformed URL Exception while using Mobi Output Folder Path.");
                    commandAndArguments = PlatformManager.getPlatform()
                            .getExplorerCommand(compileController.getOutputDir());
                }
                
                logger.info("Command String: " + commandAndArguments);
                logger.info("building process builder");
                // The process is started and left running; its exit and output are not read here.
                ProcessBuilder builder = new ProcessBuilder(commandAndArguments);

                try {
                    builder.start();
                } catch (IOException e) {
                    logger.log(Level.SEVERE,"Exception while copying the epub file ", e);
                }
                
            }
            
        });
        // The tooltip is set on every hover, so it shows the output folder as it is at that
        // moment.
        folderLink.addListener(SWT.MouseHover,new Listener(){

            @Override
            public void handleEvent(Event event) {

                folderLink.setToolTipText(compileController.getOutputDir());
            }
        });
        // A read-only StyledText with no caret and the shell background, so it reads like a label
        // yet its text can be selected.
        outputText = new StyledText(shell, SWT.MULTI);
        outputText.setCaret(null);
        outputText.setLayoutData("cell 0 3 2 1");
        outputText.setBackground(shell.getBackground());
        outputText.setEditable(false);
        createButtons(shell);

        createDetailsPanel(shell);
        // Packing first gives the natural collapsed size, which the following lines record as the
        // base for all later resizing.
        shell.pack();
        shell.layout();

        // Record the size of the shell with details panel collapsed.
        shellWidth = shell.getSize().x;
        collapsedHeight = shell.getSize().y;
        // For example, if the three widgets are 15, 15 and 20 pixels high, expandedHeight becomes
        // 400 + 15 + 15 + 20 = 450.
        expandedHeight = expandedHeight + folderLink.getSize().y
                + messageLabel.getSize().y + outputText.getSize().y;
        // Record the size of the ExpandBar when collapsed.
        barWidth = detailsBar.getSize().x;
    }

    /**
     * Create Ok and Cancel buttons
     */
    private void createButtons(Shell parent) {

        cancelButton = new Button(parent, SWT.PUSH);
        cancelButton.setText(SWTReader.getKprMessages().getString("cancel"));
        // OK is placed in the same cell, so both buttons sit together, right-aligned, in the
        // second column of row 4.
        cancelButton.setLayoutData("cell 1 4 1 1, w 75!, align right");
        cancelButton.addSelectionListener(new SelectionListener() {

            // Cancels the compile before closing, so no work keeps running once the dialog is
            // gone.
            public void widgetSelected(SelectionEvent e) {
                compileController.cancel();
                close();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                compileController.cancel();
                close();
            }

        });

        okButton = new Button(parent, SWT.PUSH);
        okButton.setLayoutData("cell 1 4 1 1, w 75!, align right");
        okButton.setText(SWTReader.getKprMessages().getString("ok"));
        // Disabled until showProgress finds the process complete or a caller enables it through
        // setOkEnabled.
        okButton.setEnabled(false);
        okButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) {
                // Closes the dialog and clears the compiling flag before opening the book, so the
                // book opens only after the dialog is gone.
                close();
                compileController.setCompiling(false);
                // An exit code of 0 or 1 counts as usable output, but the book is opened only when
                // outputDir plus the separator plus outputName names an existing file.
                if((compileController.getExitCode()==0 || 
                        compileController.getExitCode()==1)  && 
                        new File(compileController.getOutputDir()+File.separator+compileController.getOutputName()).exists()){
                    bookOpener.openBook(compileController.getOutputDir()
                            + File.separator + compileController.getOutputName(), true);
                }

            }

            public void widgetSelected(SelectionEvent e) {
                // Same steps as the default selection, so clicking OK and pressing Enter behave
                // alike.
                close();
                compileController.setCompiling(false);
                if ((compileController.getExitCode() == 0 || compileController
                        .getExitCode() == 1)
                        && new File(compileController.getOutputDir()
                                + File.separator
                                + compileController.getOutputName()).exists()) {
                    bookOpener.openBook(compileController.getOutputDir()
                            + File.separator + compileController.getOutputName(), true);
                }
            }
        });
    }

    /**
     * Create kindlegen compile details panel
     */
    private void createDetailsPanel(final Shell parent) {

        detailsBar = new ExpandBar(parent, SWT.NONE);
        // Takes the last row across both columns and grows to fill the space the expand listener
        // gives the shell.
        detailsBar.setLayoutData("grow, cell 0 5 2 1");
        detailsBar.setBackground(shell.getBackground());
        Composite detail = new Composite(detailsBar, SWT.NONE);
        MigLayout layout = new MigLayout("", "[450]", "[]");
        detail.setLayout(layout);
        layout.setLayoutConstraints("fill");

        // Scrolls both ways and is read-only; setLog replaces its whole text on each update.
        logText = new Text(detail, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER
                | SWT.H_SCROLL);
        logText.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        logText.setLayoutData("grow,cell 0 0");

        detailsItem = new ExpandItem(detailsBar, SWT.NONE, 0);
        detailsItem.setText(SWTReader.getKprMessages().getString(
                "compilation_details"));
        detailsItem.setControl(detail);
        // Starts collapsed so the first packed size is the small one.
        expanded = false;
        detailsItem.setExpanded(expanded);
        detailsBar.addExpandListener(new ExpandAdapter() {
            @Override
            public void itemExpanded(ExpandEvent e) {
                // Expanding sets the item to 275, the shell to shellWidth by expandedHeight and
                // the bar to 300; collapsing uses 0, collapsedHeight and 25.
                detailsItem.setHeight(itemExpandedHeight);
                parent.setSize(shellWidth, expandedHeight);
                detailsBar.setSize(barWidth, expandedBarHeight);
                expanded = true;
            }

            @Override
            public void itemCollapsed(ExpandEvent e) {
                detailsItem.setHeight(itemCollapsedHeight);
                parent.setSize(shellWidth, collapsedHeight);
                detailsBar.setSize(barWidth, collapsedBarHeight);
                expanded = false;
            }
        });
        detailsBar.setSpacing(1);
    }

    /**
     * Enable OK button
     * 
     * @param enabled
     */
    public void setOkEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
    }

    /**
     * Enable Cancel button
     * 
     * @param enabled
     */
    public void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    /**
     * Set kindlegen log on compile dialog
     * 
     * @param log
     *            kindlegen log
     */
    public void setLog(String log) {
        // The shell check keeps log updates from reaching widgets after the dialog has closed.
        if (getShell() != null && !getShell().isDisposed()) {
            // Saves the first visible line before replacing the text and restores it afterwards,
            // so the user's scroll position survives each update.
            int top = logText.getTopIndex();
            logText.setText(log);
            logText.setTopIndex(top);
        } else {
            logger.info("CompileDialog shell closed,so ending all the process forked for it.");
            // If the dialog is already closed, a late log update cancels the compile instead.
            compileController.cancel();
        }
    }

    /**
     * Show compilation progress
     * 
     * @param status
     *            progress message
     */
    public void showProgress(String status, String message, int icon) {
        // An icon of -1 marks the successful finish and restores the application icons; any other
        // value is taken as an SWT system icon constant.
        if (icon != -1) {
            shell.setImage(shell.getDisplay().getSystemImage(icon));
        } else {
            shell.setImages(SwtUtils.loadIcons(shell.getDisplay()));
        }

        statusLabel.setText(status);

        // OK is enabled exactly when the controller's process reports completion.
        setOkEnabled(compileController.getProcess().isComplete());
        detailsItem.setExpanded(expanded);
        if (icon == -1) {
            folderLink.setText(SWTReader.getKprMessages().getString(
                    "outputfile_generated"));
            outputText.setText(SWTReader.getKprMessages().getString(
                    "output_file")
                    + " : " + compileController.getOutputName());

            // Both heights grow by the link and output-text heights on every call with -1, so the
            // shell gains room for the new lines.
            collapsedHeight = collapsedHeight + (folderLink.getSize().y )
                    + (+outputText.getSize().y);
            expandedHeight = expandedHeight + (folderLink.getSize().y )
                    + (+outputText.getSize().y);
        } else if (icon == SWT.ICON_WARNING) {
            messageLabel.setText(message);
            folderLink.setText(SWTReader.getKprMessages().getString(
                    "outputfile_generated"));
            outputText.setText("Output File : "
                    + compileController.getOutputName());
            collapsedHeight = collapsedHeight + (messageLabel.getSize().y)
                    + (folderLink.getSize().y ) + outputText.getSize().y;
            expandedHeight = expandedHeight + (messageLabel.getSize().y)
                    + (folderLink.getSize().y ) + (outputText.getSize().y);
        }

        // Resizes to match the current expansion state, using the totals just updated.
        if (expanded) {
            shell.setSize(shellWidth, expandedHeight);
        } else {
            shell.setSize(shellWidth, collapsedHeight);
        }

    }
}
