/*
 * Converts a book to a .mobi file by running the bundled kindlegen program on background threads
 * while streaming its output to a ConversionListener. compile starts a worker that runs
 * CompileTask, which splits the source path, rejects full paths over 256 characters and picks
 * timestamped temporary and final names. CompileTask then builds the ProcessRunner2 and starts run
 * on a further thread. run launches the process on yet another thread and polls every second,
 * posting output to the display thread until exitCode leaves -1 or the job is cancelled. cleanup
 * then copies the temporary file into a Compiled- folder beside the source, or deletes it after a
 * cancel.
 */
package com.amazon.epub.reader.compile;

import com.amazon.epub.reader.compile2.CompileDialog;
import com.amazon.epub.reader.swt.ConversionListener;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.util.WebReaderWrapper;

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
 * Compiles books with kindlegen into .mobi files.
 */
public class KindlegenCompiler implements Runnable {
    private Logger logger = Logger.getLogger(KindlegenCompiler.class.getName());
    private ConversionListener listener;
    private ProcessRunner2 process;
    /**
     * -1 means the process has not finished; run and pollStatus both test for it, and the failure
     * paths store 2.
     */
    private int exitCode = -1;
    private Shell parentShell;
    private boolean cancelled;
    private final String dateFormatPattern = "yyyy-MM-dd_HH-mm-ss";
    private String outputName;
    private String tempName;
    private String outputDir;
    private String sourceName;
    private String extension;
    private CompileDialog callback;
    private Thread worker;
    private SWTReader reader;

    public KindlegenCompiler(Shell parentShell, SWTReader swtReader) {
        this.parentShell = parentShell;
        this.worker = null;
        this.cancelled = false;
        this.callback = null;
        reader = swtReader;
    }

    /**
     * Compile the given source file in a background thread.
     */

    public boolean compile(String sourceName, String extension) {

        // The extension arrives without a dot; it is added here and used both in the source path
        // and in the output folder name.
        this.extension = "." + extension;
        this.worker = new Thread(new CompileTask(sourceName, this));
        this.worker.start();
        return true;

    }

    private void showError(String msg) {
        MessageBox dialog = new MessageBox(parentShell, SWT.ICON_ERROR | SWT.OK);
        dialog.setText(parentShell.getText());
        dialog.setMessage(msg);
        dialog.open();
    }

    private void createOutputDir(String path) {
        String parent = path;
        // outputDir is replaced, so later getOutputDir calls return this folder: for path /books/,
        // source story and extension .epub it becomes /books/Compiled-story.epub.
        outputDir = parent + "Compiled-" + sourceName + extension;
        File outputFile = new File(outputDir);
        if (!outputFile.exists() || (outputFile.exists() && !outputFile.isDirectory())) {
            outputFile.mkdir();
        }
    }

    /**
     * Cancel the compilation and notify other stuff (dialog etc)
     */
    public void cancel() {
        // Set first, so the process thread skips starting kindlegen, pollStatus exits, and cleanup
        // deletes the temporary file instead of copying it.
        cancelled = true;
        if (null != process && (process.getProcess() != null)) {
            process.getProcess().destroy();
        }
        if (worker != null && worker.isAlive()) {
            logger.log(Level.INFO, "Killed copying thread...");
            worker.stop();
        }
        cleanup();
        worker = null;
        setCompiling(false);
    }

    public void setListener(ConversionListener listener) {
        this.listener = listener;
    }

    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!cancelled) {
                        // Starting and waiting happen on this extra thread, which leaves the
                        // current thread free to poll output below.
                        Process p = process.start();
                        exitCode = p.waitFor();
                    }
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Exception while running kindlegen ", e);
                    exitCode = 2;
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE, "Interrupted while waiting for kindlegen process to complete", e);
                    exitCode = 2;
                } finally {
                    // Runs on success and on failure alike, moving or removing the temporary
                    // output.
                    cleanup();
                }
                // This final updateStatus reports conversionFinished; it is skipped after a cancel
                // and when the process never ran, which leaves exitCode at -1.
                if (exitCode != -1 && !cancelled) {
                    updateStatus();
                }
            }

        }).start();
        pollStatus();
    }

    private void cleanup() {
        String path = outputDir;
        // The temporary .mobi is looked for in outputDir, which until createOutputDir runs is the
        // source's own directory.
        File tempFile = new File(path + File.separator + tempName);
        if (tempFile.exists()) {
            if (cancelled) {
                tempFile.delete();
                return;
            } else {
                createOutputDir(outputDir);
                WebReaderWrapper.copyFile(path + File.separator + tempName, outputDir + File.separator + outputName);
            }
        }
        WebReaderWrapper.deleteFile(path + File.separator + tempName);
    }

    private void pollStatus() {

        // Runs on the thread executing run and blocks it until the process thread sets exitCode or
        // cancel is called.
        while (exitCode == -1 && !cancelled) {
            updateStatus();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "Interrupted while sleeping for updating status from kindlegen process", e);
            }
        }

    }

    /**
     * The work is posted so the listener is called on the display thread; exitCode is read when
     * the posted task runs, not when it is posted.
     */
    private synchronized void updateStatus() {
        parentShell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (exitCode == -1) {
                    listener.updateOutput(process.getOutput());
                } else {
                    listener.conversionFinished(exitCode);
                }
            }
        });
    }

    public int getExitCode() {
        return exitCode;
    }

    public ProcessRunner2 getProcess() {
        return process;
    }

    public String getOutputDir() {
        return this.outputDir;
    }

    public String getOutputName() {
        return this.outputName;
    }

    public void setCallback(CompileDialog callback) {
        this.callback = callback;
    }

    public void setCompiling(boolean compiling) {
        reader.setIsCompiling(compiling);
    }

    private class CompileTask implements Runnable {
        String sourceName;
        KindlegenCompiler object;

        public CompileTask(String sourceName, KindlegenCompiler object) {
            this.sourceName = sourceName;
            this.object = object;
        }

        public void run() {

            // lastIndexOf gives the split point: /books/story yields story and /books/; with no
            // separator the index is -1, so the whole string becomes the name and the parent is
            // empty.
            int index = sourceName.lastIndexOf(File.separator);
            KindlegenCompiler.this.sourceName = sourceName.substring(index + 1, sourceName.length());
            String parentDir = sourceName.substring(0, index + 1);
            String kindlegenPath = System.getProperty("user.dir") + File.separator + "lib"
                    + File.separator + "kindlegen";

            outputDir = parentDir;

            // the full path may not be longer than 256 characters
            String fullPath = parentDir + File.separator + KindlegenCompiler.this.sourceName + extension;

            // The error box is shown on the display thread, and syncExec waits for it to close
            // before aborting; this branch needs a callback set through setCallback.
            if (fullPath.length() > 256) {
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        showError(SWTReader.getKprMessages()
                                .getString("long_file_path_error"));
                    }
                });
                callback.abort();
                setCompiling(false);
                return;
            }

            SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
            String todaysDate = formatter.format(Calendar.getInstance().getTime());

            // Both names carry the same timestamp in the pattern yyyy-MM-dd_HH-mm-ss, so the
            // temporary file and the final copy pair up and builds started in different seconds
            // get different names.
            tempName = "book_" + todaysDate + ".mobi";
            outputName = KindlegenCompiler.this.sourceName + "_" + todaysDate + ".mobi";

            // The command passes the UI locale's language and asks kindlegen to write tempName;
            // updateStatus later streams this runner's getOutput to the listener.
            process = new ProcessRunner2(Arrays.asList(kindlegenPath, "-amzncreator", "kpr", "-verbose",
                    "-locale", SWTReader.getCurrentLocale().getLanguage(),
                    "-o", tempName, fullPath), true);

            // object is this compiler, so run and its polling loop start on a further thread and
            // this worker ends here.
            WebReaderWrapper.startThread(object);
        }
    }
}
