/*
 * Converts a book source to a .mobi file by running the bundled kindlegen tool. startConversion
 * hands the path to a ConversionStarter thread, which builds the command and passes this converter
 * to FileUtils.startDaemon. run() then starts the process on a worker thread while the calling
 * thread goes on to pollProgress. The work file is renamed with a timestamp by cleanUpOutput after
 * the process ends. Fields such as progress, cancelled and outputFolder are inherited and shared
 * across these threads.
 */
package com.amazon.epub.reader.kindlegen;

import com.amazon.common.FileUtils;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.dialog.CompileTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Level;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class KindlegenConverter extends CompileTask implements Runnable {

    public KindlegenConverter(Shell parentShell, SWTReader epubReader) {
        super(parentShell, epubReader);
    }

    /**
     * Name of the file kindlegen writes in the source folder, passed with -o; it is set once
     * ConversionStarter runs and read again by cleanUpOutput.
     */
    private String outputFile;

    /**
     * Start the conversion by preparing the kindlegen command
     * on a background thread.
     * @param filePath The path of the book source.
     * @param outputExtension The extension of the book source, without the leading dot
     * @return true
     */
    public boolean startConversion(String filePath, String outputExtension) {
        bookExtension = "." + outputExtension;
        // The path handling runs on a separate thread, so this method returns true before the
        // command has been built.
        copyThread = new Thread(new ConversionStarter(filePath, this));
        copyThread.start();
        return true;

    }
    private class ConversionStarter implements Runnable {
        String path;
        KindlegenConverter converter;

        public ConversionStarter(String path, KindlegenConverter converter) {
            this.path = path;
            this.converter = converter;
        }

        @Override
        public void run() {
            //launch the conversion with kindlegen

            int i = path.lastIndexOf(File.separator);
            // Splits at the last separator, so "/books/novel" gives bookName "novel" and baseDir
            // "/books/", keeping the trailing separator; with no separator, i is -1 and baseDir is
            // empty.
            bookName = path.substring(i + 1, path.length());
            String baseDir = path.substring(0, i + 1);

            String kindleGenPath = System.getProperty("user.dir")
            + File.separator + "lib" + File.separator + "kindlegen";

            // Output lands next to the source, so cleanUpOutput copies within the same folder.
            outputFolder = baseDir;

            // full path of the book source
            String sourcePath = baseDir + File.separator + bookName + bookExtension;

            // check for files with long path names
            if (sourcePath.length() > 256) {
                // syncExec runs the message on the UI thread and blocks until it is shown, before
                // the dialog is closed and compiling is cleared.
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(SWTReader.getKprMessages().getString("long_file_path_error"));
                    }
                });
                compileDialog.close();
                setCompiling(false);
                return;
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            Calendar c = Calendar.getInstance();
            String timeStamp = df.format(c.getTime());
            // A second-level timestamp keeps both the work file and the final file names distinct
            // between runs, e.g. book_2000-01-01_12-00-00.mobi.
            outputFile = "book_" + timeStamp + ".mobi";
            outputFileName = bookName + "_" + timeStamp + ".mobi";

            String arguments[] = {
                    kindleGenPath,
                    "-amzncreator", "kpr",
                    "-verbose",
                    "-locale", SWTReader.getCurrentLocale().getLanguage(),
                    "-o", outputFile,
                    sourcePath};
            boolean collectOutput = true;
            // Output is collected, so the runner buffers kindlegen's stdout and stderr while it
            // runs.
            process = new ProcessRunner(Arrays.asList(arguments), collectOutput);
            FileUtils.startDaemon(converter);
        }
    }

    /**
     * If the expected output exists, move it to
     * the output folder.  Either way delete
     * the work files
     */
    private void cleanUpOutput() {

        String sourceDir = outputFolder;
        File outputFileObj = new File(sourceDir + File.separator + outputFile);
        if (outputFileObj.exists()) {
            // A cancelled run keeps no result, so its work file is removed right away.
            if (cancelled) {
                outputFileObj.delete();
                return;
            }

            createOutputFolder(outputFolder);
            String targetFile = outputFileName;
            FileUtils.copyFile(sourceDir + File.separator + outputFile,
                    outputFolder + File.separator + targetFile);
        }
        // Runs whether or not the copy happened, so the timestamped work file never stays behind.
        FileUtils.deleteFile(sourceDir + File.separator + outputFile);
    }

    /**
     * Get the output folder where converted file was copied
     *
     * @return The path to the output folder
     */
    @Override
    public String getOutputFolder() {
        return outputFolder;
    }

    @Override
    public void run() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!cancelled) {
                        // waitFor blocks until kindlegen exits; its exit code becomes the progress
                        // value.
                        Process p = process.start();
                        progress = p.waitFor();
                    }
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Exception while running kindlegen ",e);
                    // Both failure paths store 2 so they are still reported through
                    // notifyProgress.
                    progress = 2;
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE,"Interrupted while waiting for kindlegen process to complete",e);
                    progress = 2;
                } finally {
                    // Cleanup runs in the finally block, so it happens after success, failure or a
                    // cancelled start.
                    cleanUpOutput();
                }
                if (progress != -1 && !cancelled) {
                    notifyProgress();
                }
            }
        }).start();
        // Called on the original thread right after the worker starts, so polling overlaps the
        // running process.
        pollProgress();
    }

}
