package com.amazon.epub.reader.swt.dialog;

import com.amazon.epub.reader.kindlegen.ProcessRunner;
import com.amazon.epub.reader.swt.FontChangeListener;
import com.amazon.epub.reader.swt.SWTReader;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Base class for Compile tasks.
 */
public class CompileTask {

    /*
     * Logger for this class.
     */
    protected Logger logger = Logger.getLogger(CompileTask.class.getName());

    /**
     * Listener notified of the compilation progress and output.
     */
    protected FontChangeListener listener;

    /**
     * Handler for Processrunner.
     */
    protected ProcessRunner process;

    /**
     * Percentage of kindlegen compilation process.
     */
    protected int progress = -1;

    /**
     * Shell for parent.
     */
    protected Shell shell;

    /**
     * Flag for kindlegen process cancellation.
     */
    protected boolean cancelled;

    /**
     *  Date format for appending.
     */
    protected final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    /**
     * Output folder path.
     */
    protected String outputFolder;

    /**
     * Output file name.
     */
    protected String outputFileName;

    /**
     * Output file path.
     */
    protected String outputFilePath;

    /**
     * Name of the book.
     */
    protected String bookName;

    /**
     * Extension of the book.
     */
    protected String bookExtension;

    /**
     * Compile dialog instance.
     */
    protected CompileDialog compileDialog;

    /**
     * Thread for copying file to zip.
     */
    protected Thread copyThread;
    
    /**
     * Receives the compiling state that setCompiling passes on, including when a task is
     * cancelled.
     */
    protected SWTReader reader;

    /**
     * Constructor for <code>CompileTask</code>.
     * @param shell
     *            parent shell.
     */
    public CompileTask(Shell shell, SWTReader r) {
        this.shell = shell;
        this.copyThread = null;
        this.cancelled = false;
        this.compileDialog = null;
        this.reader =  r;
    }

    /**
     * Showing error messages.
     * @param message
     *            error message.
     */
    protected void showMessage(String message) {
        MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR
                | SWT.OK);
        messageBox.setText(shell.getText());
        messageBox.setMessage(message);
        messageBox.open();
    }

    /**
     * Creates an output folder for a given output filename.
     * @param name
     *            base for the output filename.
     */
    protected void createOutputFolder(String name) {
        this.outputFolder = name + "converted-" + bookName + bookExtension;
        File outputFile = new File(outputFolder);
        // mkdir is skipped only when a directory already exists. It does not create parent
        // folders, and a failure is silently ignored.
        if (!outputFile.exists() || (outputFile.exists() && !outputFile.isDirectory())) {
            outputFile.mkdir();
        }
    }

    /**
     * Cancel the compilation.
     */
    public void cancel() {
        // The flag is set first so that polling loops and pending progress updates see the
        // cancellation before the process is killed.
        this.cancelled = true;

        if (null != this.process && null != this.process.getProcess()) {
            this.process.getProcess().destroy();
        }

        if (null != copyThread && copyThread.isAlive()) {
            logger.log(Level.INFO, "Killed copying thread...");
            // Thread.stop is deprecated and may leave the copy half written; the thread reference
            // is dropped afterwards in any case.
            copyThread.stop();
        }

        copyThread = null;

        setCompiling(false);
    }

    /**
     * Sets the FontChangeListener.
     * @param fontChangeListener
     *            listener to be set.
     */
    public void setListener(FontChangeListener fontChangeListener) {
        this.listener = fontChangeListener;
    }

    /**
     * Start polling on the Kindlegen compilation to get progress and output.
     */
    protected void pollProgress() {
        // Progress -1 means no percentage is known yet; polling goes on about once a second until
        // a value arrives or the task is cancelled.
        while (this.progress == -1 && !this.cancelled) {
            notifyProgress();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                logger
                        .log(
                                Level.SEVERE,
                                "Interrupted while sleeping for updating status"
                                        + " from kindlegen process",
                                ie);
            }
        }
    }

    /**
     * Passes the progress, or the process output while no progress is known,
     * to the listener on the UI thread.
     */
    synchronized protected void notifyProgress() {
        // Listener calls are posted to the UI thread, because this method runs on the polling
        // thread.
        shell.getDisplay().asyncExec(new Runnable() {

            public void run() {
                // While no progress is known, or after a cancel, the raw process output is
                // forwarded instead of a percentage.
                if (progress != -1 && !cancelled) {
                    listener.setFontSize(progress);
                } else {
                    listener.setFontFamily(process.getOutput());
                }
            }
        });
    }

    /**
     * @return Returns the progress values..
     */
    public int getProgress() {
        return progress;
    }

    /**
     * @return the process
     */
    public ProcessRunner getProcess() {
        return process;
    }

    /**
     * @return the outputFolder
     */
    public String getOutputFolder() {
        return outputFolder;
    }

    /**
     * @return the outputFileName
     */
    public String getOutputFileName() {
        return outputFileName;
    }

    /**
     * @return the outputFilePath
     */
    public String getOutputFilePath() {
        return outputFilePath;
    }

    /**
     * Set Compile Dialog.
     * @param compileDialog
     *            compile dialog.
     */
    public void setCompileDialog(CompileDialog compileDialog) {
        this.compileDialog = compileDialog;
    }

    /**
     * Sets whether the compilation is in progress or not.
     * @param compiling
     *            whether the compilation is in progress or not.
     */
    public void setCompiling(boolean compiling) {
        this.reader.setIsCompiling(compiling);
    }
}
