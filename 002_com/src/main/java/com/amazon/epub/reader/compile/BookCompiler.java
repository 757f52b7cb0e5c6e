package com.amazon.epub.reader.compile;

import com.amazon.epub.reader.dialog.CompileDialog;
import com.amazon.epub.reader.view.CompileListener;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.previewer.PreviewerUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The class which compiles the book into .mobi using KindleGen.
 */
public class BookCompiler implements Runnable {
    /**
     * Instance of the logger for this class.
     */
    private Logger logger = Logger.getLogger(BookCompiler.class.getName());
    private ProcessRunner2 processRunner;
    /**
     * -1 means still running or not started. pollStatus and reportStatus rely on this value. 2 is
     * recorded when launching or waiting fails.
     */
    private int exitCode = -1;
    private Shell shell;
    private boolean cancelled;
    private final String timestampFormat = "yyyy-MM-dd_HH-mm-ss";
    private String outputName;
    private String tempName;
    /**
     * It stays empty when compile() is given a null or empty type. Paths and the output folder
     * name then carry no extension.
     */
    private String extension = ""; // the extension of the input book file,
                                   // including the leading dot
    private CompileDialog handler;
    private Thread thread;
    private SWTReader reader;

    /**
     * Listener.
     */
    private CompileListener listener;

    /**
     * Constructor.
     * 
     * @param parentShell
     *            The parent shell.
     * @param parentReader
     *            The parent reader.
     */
    public BookCompiler(Shell parentShell, SWTReader parentReader) {
        shell = parentShell;
        thread = null;
        cancelled = false;
        handler = null;
        reader = parentReader;
    }

    /**
     * Compiles the book to mobi using KindleGen
     * 
     * @param path
     *            The path to the input file
     * @param type
     *            The extension of the input file, without the dot
     * @return true once the setup thread is started
     */
    public boolean compile(final String path, final String type) {
        // For example, "epub" becomes ".epub". Setup runs on a separate thread, so this returns
        // before any validation happens.
        if (type != null && type.length() != 0) {
            extension = "." + type;
        }

        thread = new Thread(new CompileSetup(path, this));
        thread.start();
        return true;
    }

    /**
     * Shows a dialog with the message given as an input
     * 
     * @param message
     *            The message to be displayed
     */
    private void showMessage(String message) {
        MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
        box.setText(shell.getText());
        box.setMessage(message);
        box.open();
    }

    /**
     * Create the output folder for the compiled book if it has not been created yet
     * 
     * @param path
     *            The default path selected for the output folder
     */
    private void createOutputDir(String path) {
        // The path passed in is prefixed directly with no separator added. For a directory ending
        // in the separator, this gives ".../Compiled-<baseName><extension>".
        outputDir = path + "Compiled-" + baseName + extension;
        File dir = new File(outputDir);

        // mkdir is attempted when the path is missing or is a file, and its result is not checked.
        if (!dir.exists() || (dir.exists() && !dir.isDirectory())) {
            dir.mkdir();
        }
    }

    /**
     * Used when the user cancels the book compilation.
     */
    public void cancel() {
        // The flag is set first so that the waiting thread and pollStatus both see the
        // cancellation and stop reporting.
        cancelled = true;
        if (this.processRunner != null) {
            if (this.processRunner.getProcess() != null) {
                this.processRunner.getProcess().destroy();
            }
        }

        if (this.thread != null) {
            if (this.thread.isAlive()) {
                logger.log(Level.INFO, "Killed copying thread...");
                this.thread.stop();
            }
        }

        // With cancelled set, cleanUp deletes the temporary output instead of copying it.
        cleanUp();
        this.thread = null;
        setCompiling(false);
    }

    public void setListener(CompileListener listener) {
        this.listener = listener;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // start background thread to wait for kindlegen to complete.

        Thread thread = new Thread(new Runnable() {

            @SuppressWarnings("synthetic-access")
            public void run() {

                Process process = null;
                try {
                    if (!cancelled) {
                        process = processRunner.start();
                        exitCode = process.waitFor();
                    }
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Exception while running kindlegen ", e);
                    exitCode = 2;
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE, "Interrupted while waiting for kindlegen process to complete", e);
                    exitCode = 2;
                } finally {
                    // cleanUp runs even after a failure, so the temporary .mobi is always copied
                    // or removed.
                    cleanUp();
                }
                // A final report carries the exit code. Polling stops once exitCode leaves -1, and
                // this covers the last status.
                if (exitCode != -1 && !cancelled) {
                    reportStatus();
                }
            }

        });
        thread.start();
        pollStatus();
    }

    /**
     * Delete the temporary book file if cancelled; otherwise copy it into the output folder under its real name (that displays the timestamp of creation) and delete it.
     */
    private void cleanUp() {
        // The value is captured before createOutputDir, which reassigns outputDir. The temporary
        // file is read from the old folder and copied into the new one.
        String compiledDir = this.outputDir;
        File f = new File(compiledDir + File.separator + tempName);
        if (f.exists()) {
            if (cancelled) {
                f.delete();
                return;
            }
            createOutputDir(outputDir);
            PreviewerUtils.copyFile(compiledDir + File.separator + tempName, outputDir + File.separator + outputName);
        }
        // The temporary file is deleted after any copy. A missing file is handed to deleteFile as
        // well.
        PreviewerUtils.deleteFile(compiledDir + File.separator + tempName);
    }

    private void pollStatus() {
        while (exitCode == -1 && !cancelled) {
            reportStatus();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "Interrupted while sleeping for updating status from kindlegen process", e);
            }
        }
    }

    /**
     * The listener is updated on the UI thread. A running compile shows the accumulated output so
     * far, and a finished one shows the exit code.
     */
    private synchronized void reportStatus() {
        shell.getDisplay().asyncExec(new Runnable() {

            @SuppressWarnings("synthetic-access")
            public void run() {
                if (exitCode == -1) {
                    listener.onStatus(processRunner.getOutput());
                } else {
                    listener.onCompileResult(exitCode);
                }
            }
        });
    }

    public int getExitCode() {
        return this.exitCode;
    }

    public ProcessRunner2 getProcessRunner() {
        return this.processRunner;
    }

    /**
     * The name of the folder where the compiled book is located.
     */
    private String outputDir;

    public String getOutputDir() {
        return this.outputDir;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setHandler(CompileDialog handler) {
        this.handler = handler;
    }

    public void setCompiling(boolean compiling) {
        reader.setIsCompiling(compiling);
    }

    /**
     * The name of the book file that is currently selected.
     */
    private String baseName;

    private class CompileSetup implements Runnable {
        String inputPath;
        BookCompiler owner;

        public CompileSetup(final String path, BookCompiler bookCompiler) {
            this.inputPath = path;
            this.owner = bookCompiler;
        }

        public void run() {

            // With no separator in the path, i is -1, so baseName is the whole path and the
            // directory is "".
            int i = inputPath.lastIndexOf(File.separator);
            baseName = inputPath.substring(i + 1, inputPath.length());
            String directory = inputPath.substring(0, i + 1);
            String kindlegenPath = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "kindlegen";
            
            outputDir = directory;
            final String bookFilePath = outputDir + File.separator + baseName + extension;
            // Paths longer than 256 characters are rejected before KindleGen is run. The user sees
            // an error, the dialog closes, and the compiling state is cleared.
            if (bookFilePath.length() > 256) {
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        showMessage(SWTReader.getKprMessages().getString("long_file_path_error"));
                    }
                });
                handler.close();
                setCompiling(false);
                return;
            }

            // changing file name ((.mobi) by adding a timestamp
            SimpleDateFormat sdf = new SimpleDateFormat(timestampFormat);
            Calendar cal = Calendar.getInstance();
            String timeStamp = sdf.format(cal.getTime());
            // Both names share one timestamp, for example "book_2020-01-31_13-05-09.mobi" and
            // "<baseName>_2020-01-31_13-05-09.mobi", so a temporary file and its final copy
            // correspond.
            tempName = "book" + "_" + timeStamp + ".mobi";
            outputName = baseName + "_" + timeStamp + ".mobi";

            // -o receives only a file name, so the output location is decided by KindleGen
            // relative to the input. cleanUp looks for it in outputDir.
            processRunner = new ProcessRunner2(Arrays.asList(new String[] { kindlegenPath, "-amzncreator", "kpr", "-verbose", "-locale", SWTReader.getCurrentLocale().getLanguage(), "-o", tempName, bookFilePath }), true);

            // run() only starts after the setup has filled in processRunner, tempName and
            // outputName.
            PreviewerUtils.startDaemonThread(owner);
      
        }

    }
}
