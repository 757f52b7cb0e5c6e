/*
 * Turns a book file into an azk archive by running an external converter and zipping its output.
 * startConversion starts a ConvertTask thread that sets up the paths and the converter command,
 * then starts this object's run on a daemon thread. run launches the converter and polls progress.
 * finishConversion then packages the result. All these threads share inherited fields, so
 * ConvertTask must set them before run starts.
 */
package com.amazon.ebook.azk;

import com.amazon.common.FileUtils;
import com.amazon.epub.reader.kindlegen.ProcessRunner;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.dialog.CompileTask;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Level;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AzkConverter extends CompileTask implements Runnable {
    public AzkConverter(Shell shell, SWTReader reader) {
        super(shell, reader);
    }

    /**
     * This method starts the conversion process
     * 
     * @param bookFolder
     *            The path of the book without its extension
     * @param container
     *            The book's file extension
     * @return true if the conversion started successfully
     */
    public boolean startConversion(String bookFolder, String container) {
        // Kept with its leading dot so ConvertTask can append it directly, e.g. "epub" gives
        // ".epub".
        bookExtension = "." + container;
        copyThread = new Thread(new ConvertTask(bookFolder, this));
        copyThread.start();
        // Always true; problems found by ConvertTask are reported through the dialog instead.
        return true;
    }

    public void run() {
        Runnable convertActionWorker = new Runnable() {
            public void run() {
                try {
                    // A cancel before launch skips the converter, but finishConversion still runs.
                    if (!cancelled) {
                        Process p = process.start();
                        progress = p.waitFor();
                    }
                } catch (IOException e) {
                    logger
                            .log(Level.SEVERE,
                                    "Exception while running azk convertor ", e);
                    // Code 2 is neither 0 nor 1, so finishConversion will not write an azk.
                    progress = 2;
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE,
                            "Interrupted while waiting for azk convertor to complete",
                            e);
                    progress = 2;
                } finally {
                    finishConversion();
                }
                // notifyProgress comes after finishConversion, when outputFilePath already names
                // the azk file.
                if ((progress != -1) && (!cancelled)) {
                    // Use status for final progress
                    notifyProgress();
                }
            }
        };

        // Run the converter in the background while polling its progress
        Thread daemon = new Thread(convertActionWorker);
        daemon.start();
        pollProgress();
    }

    /**
     * Packages the converter output into the azk file
     */
    private void finishConversion() {
        // The azk sits beside the book: outputFolder "/books/" plus "novel_T.azk" gives
        // "/books/novel_T.azk".
        File fileObj = new File(outputFolder + outputFileName);
        if (fileObj.exists()) {
            // Remove output path if cancelled
            if (cancelled) {
                fileObj.delete();
                return;
            }

            createOutputFolder(outputFolder);
        }

        // Only subdirectories of the work folder are collected; anything but exactly one aborts
        // packaging.
        String[] bookName = new File(outputFilePath)
                .list(new FilenameFilter() {
                    public boolean accept(File current, String name) {
                        return new File(current, name).isDirectory();
                    }
                });

        if (bookName.length != 1) {
            FileUtils.deleteDirectory(outputFilePath);
            return;
        }

        // The archive root is the fixed path <subdir>/x/y/book, so its top entry is named "book".
        String pathToBook = outputFilePath + File.separator + bookName[0]
                + File.separator + "x" + File.separator + "y" + File.separator
                + "book";
        try {
            // Codes 0 and 1 are both packaged, matching ConvertCallback's success and
            // success-with-warnings cases.
            if ((progress == 0 || progress == 1) && !cancelled) {
                FileUtils.zipPath(pathToBook, fileObj.getAbsolutePath());
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error creating the azk file", e);
        }

        FileUtils.deleteDirectory(outputFilePath);
        // After this, outputFilePath names the azk file rather than the work folder.
        outputFilePath = fileObj.getAbsolutePath();
        return;
    }

    private class ConvertTask implements Runnable {
        String sourcePath;
        AzkConverter owner;

        public ConvertTask(String path, AzkConverter parent) {
            sourcePath = path;
            owner = parent;
        }

        public void run() {
            // Split the source path into directory and book name
            int index = sourcePath.lastIndexOf(File.separator);
            // "/books/novel" splits into bookName "novel" and directory "/books/", keeping the
            // trailing separator.
            bookName = sourcePath.substring(index + 1, sourcePath.length());
            String directoryName = sourcePath.substring(0, index + 1);

            // Set up path to the converter
            String sourceDirectory = System.getProperty("user.dir");
            String converter = sourceDirectory + File.separator + "lib"
                    + File.separator + "azkcreator";

            outputFolder = directoryName;
            // Set up full path to file
            String fullPath = directoryName + bookName + bookExtension;

            // The message goes through syncExec because this is not the UI thread; the dialog and
            // compiling flag are reset here since run never starts.
            if (fullPath.length() > 256) {
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        showMessage(SWTReader.getKprMessages().getString(
                                "long_file_path_error"));
                    }
                });
                compileDialog.close();
                setCompiling(false);
                return;
            }

            // Set up file path for the azk file
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd_HH-mm-ss");
            Calendar calendar = Calendar.getInstance();
            String timestamp = dateFormat.format(calendar.getTime());
            
            // With timestamp T, "/books/novel" gives "novel_T.azk" and work folder "/books/_T",
            // the converter's --target.
            outputFileName = bookName + "_" + timestamp + ".azk";
            outputFilePath = outputFolder + "_" + timestamp;
            File workFolder = new File(outputFilePath);
            if (!workFolder.exists()
                    || (workFolder.exists() && !workFolder.isDirectory())) {
                workFolder.mkdir();
            }

            // Set up the converter process
            process = new ProcessRunner(Arrays.asList(new String[] { converter,
                    "--source", fullPath, "--target", outputFilePath }), true);

            // Start the init worker thread and return
            FileUtils.startDaemon(owner);
        }
    };
}
