/*
 * Turns an EPUB into a .mobi file by placing a temporary copy of it in a per-book output directory
 * and running kindlegen from the lib folder under the working directory on that copy. convert
 * prepares the directory and the copy on the caller's thread, builds the command and hands this
 * object to FileUtils.startDaemonThread. run then starts the process on a worker thread while it
 * polls, passing status to the listener on the SWT UI thread. exitCode is shared by these threads:
 * -1 means still running; otherwise it holds the exit status, or 2 if starting or waiting failed.
 */
package com.amazon.epub.reader.conversion;

import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.view.CompileListener;
import com.amazon.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs kindlegen on an EPUB file and reports its progress to a listener.
 */
public class KindlegenConverter implements Runnable {

    // Logger
    private Logger log = Logger.getLogger(KindlegenConverter.class.getName());
    private CompileListener listener;
    private CapturedProcess process;
    /**
     * The worker thread overwrites -1 with the exit status, while pollStatus and reportStatus read
     * it.
     */
    private int exitCode = -1;
    private Shell shell;
    /**
     * Set by cancel; it stops pollStatus and keeps the worker thread from reporting a result.
     */
    private boolean cancelled;
    private final String dateFormat = "yyyy-MM-dd_HH-mm-ss";
    private String outputName;
    private String outputDir;
    private String baseName;

    public KindlegenConverter(Shell shell) {
        this.shell = shell;
    }

    /**
     * spinDir is the book's path without the .epub extension: for "/books/novel", baseName is
     * "novel", parentDir is "/books/", the copy is made from "/books/novel.epub", and outputDir is
     * "/books/Compiled-novel.epub". With no separator in spinDir, ndx is -1, so baseName is the
     * whole string and parentDir is empty.
     */
    public boolean convert(String spinDir) {

        // split the path into the base name and the parent directory
        int ndx = spinDir.lastIndexOf(File.separator);
        baseName = spinDir.substring(ndx + 1, spinDir.length());
        String parentDir = spinDir.substring(0, ndx + 1);

        //Create required directory for compilation
        createOutputDir(parentDir);

        boolean compileSuccess = runBuild(parentDir);

        if (compileSuccess) {

            // build the output file name
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            Calendar cal = Calendar.getInstance();
            // Gives a name of the form novel_yyyy-MM-dd_HH-mm-ss.mobi, with the pattern filled in
            // from the local clock.
            outputName = baseName + "_" + sdf.format(cal.getTime()) + ".mobi";

            String cmd = System.getProperty("user.dir") + File.separator + "lib"
                    + File.separator + "kindlegen";

            // kindlegen runs on the temporary copy inside outputDir, not on the original EPUB;
            // passing true makes CapturedProcess keep stdout so that reportStatus can send it.
            List<String> list = Arrays.asList(new String[]{cmd, "-verbose",
                    "-o", outputName, outputDir + File.separator + baseName + "_temp" + "." + "epub"});
            process = new CapturedProcess(list, true);

            // convert returns without waiting; the result arrives later through listener.onResult.
            FileUtils.startDaemonThread(this);

            return true;
        } else {
            showError("Kindle Previewer has encountered an unexpected error. Please try opening the file again.");
            return false;
        }
    }

    private void showError(String text) {
        MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
        mb.setText(shell.getText());
        mb.setMessage(text);
        mb.open();
    }

    //Create directory if not exists
    private void createOutputDir(String parentDir) {

        outputDir = parentDir + "Compiled-" + baseName + ".epub";
        File outDir = new File(outputDir);
        if (!outDir.exists()) {
            outDir.mkdir();
        } else if (outDir.exists() && !outDir.isDirectory()) {
            outDir.mkdir();
        }
    }

    //Copy the epub into the output directory as a temp file
    private boolean runBuild(String parentDir) {

        // The command list comes from the platform layer; a null or empty list counts as failure
        // and nothing is run.
        List<String> copyCommand = PlatformLoader.getPlatform().getExecutionStringForMove(parentDir + baseName + "." + "epub", outputDir + File.separator + baseName + "_temp" + "." + "epub");

        log.info("Command String: " + copyCommand);

        if (copyCommand != null && (!copyCommand.isEmpty())) {

            log.info("building process builder");
            ProcessBuilder builder = new ProcessBuilder(copyCommand);
            Process proc = null;
            int exitStatus = -1;
            try {
                // If start or waitFor throws, exitStatus stays -1, which the check below treats as
                // a failure, the same as a nonzero exit.
                exitStatus = builder.start().waitFor();
            } catch (IOException e) {
                log.log(Level.SEVERE, "Exception while copying the epub file ", e);
            } catch (InterruptedException e) {
                log.log(Level.SEVERE, " Interrupted while waiting for copying process to complete", e);

            }

            if (exitStatus != 0) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Cancels the current kindlegen build task.
     */
    public void cancel() {
        this.cancelled = true;
        process.getProcess().destroy();
    }

    /**
     * Add the listener to the process. Updates will be forwarded.
     *
     * @param listener the listener receiving output and the exit code
     */
    public void setListener(CompileListener listener) {
        this.listener = listener;
    }

    /**
     * Run the kindlegen process created in {@link #convert(String)} on a separate thread capturing
     * both stderr and stdout, and poll it for status until it completes. Once completed, assign the
     * return value to exitCode.
     */
    @Override
    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // process.start blocks until kindlegen's stdout and stderr have both ended,
                    // and waitFor then collects the exit status; meanwhile the outer thread keeps
                    // polling.
                    Process proc = process.start();

                    exitCode = proc.waitFor();

                } catch (IOException e) {
                    log.log(Level.SEVERE, "Exception while running kindlegen ", e);

                    exitCode = 2;
                } catch (InterruptedException e) {
                    log.log(Level.SEVERE, "Interrupted while waiting for kindlegen process to complete", e);

                    exitCode = 2;
                } finally {
                    // The temporary copy is removed whether kindlegen succeeded, failed or could
                    // not be started.
                    deleteTempFiles();
                }
                // Reports the final result once exitCode has left -1, unless cancel was called.
                if (exitCode != -1 && !cancelled) {
                    reportStatus();
                }
            }
        }).start();

        // Runs on the thread that called run, looping until the worker sets exitCode or cancel is
        // called.
        pollStatus();
    }

    private void deleteTempFiles() {

        List<String> deleteCommand = PlatformLoader.getPlatform().getExecutionStringForDelete(outputDir + File.separator + baseName + "_temp" + "." + "epub");
        log.info("Command String: " + deleteCommand);

        if (deleteCommand != null && (!deleteCommand.isEmpty())) {

            log.info("building process builder");
            ProcessBuilder builder = new ProcessBuilder(deleteCommand);
            Process proc = null;
            int exitStatus = -1;
            try {
                builder.start().waitFor();
            } catch (IOException e) {
                log.log(Level.SEVERE, "Exception while deleting the temp epub file ", e);
            } catch (InterruptedException e) {
                log.log(Level.SEVERE, " Interrupted while waiting for deletion process to complete", e);

            }

            // File.delete removes a directory only when it is empty, so this succeeds only if
            // nothing else remains in outputDir.
            File tempOutput = new File(outputDir);
            if (tempOutput.exists()) {
                tempOutput.delete();
            }
        }
    }

    /**
     * Periodically poll the kindlegen process while it's running for status updates.
     */
    private void pollStatus() {
        // Each pass sends the stdout captured so far, about once a second; an interrupt is only
        // logged, and the loop continues.
        while (exitCode == -1 && !cancelled) {

            reportStatus();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.log(Level.SEVERE, "Interrupted while sleeping for updating status from kindlegen process", e);
            }
        }
    }

    /**
     * Send status up to the parent UI: the captured output while running, the exit code once done.
     */
    private synchronized void reportStatus() {
        // asyncExec runs the update on the SWT UI thread, so every listener call happens there;
        // exitCode is read when the runnable runs, not when it is queued, so a queued progress
        // update can turn into onResult.
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (exitCode == -1) {
                    // Sends the whole captured stdout each time, not just the lines added since
                    // the last call.
                    listener.onMessage(process.getOutput());
                } else {
                    listener.onResult(exitCode);
                }
            }
        });
    }

    public int getExitCode() {
        return exitCode;
    }

    public CapturedProcess getProcess() {
        return process;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public String getOutputName() {
        return outputName;
    }
}
