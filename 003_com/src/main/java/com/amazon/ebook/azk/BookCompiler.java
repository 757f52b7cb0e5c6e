package com.amazon.ebook.azk;

import com.amazon.common.FileUtils;
import com.amazon.epub.reader.swt.SWTReader;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

/**
 * This class provides a simple utility for building azk from a book file.
 * 
 */
public class BookCompiler {

    private String templatePath = null;
    private String bookPath = null;
    private String bookHash = null;
    /**
     * SHA-1 of the book after the last compile; a match means the book is unchanged and the old
     * output can be reused.
     */
    private String lastHash = null;
    private ConvertDialog dialog = null;
    final Shell shell;
    final SWTReader reader;

    public BookCompiler(Shell shell, SWTReader reader) {
        super();
        this.shell = shell;
        this.reader = reader;
    }

    /**
     * This method is used to set the source book file by building a sha1 hash
     * for it
     * 
     * @param bp
     *            the path of the book
     */
    public void setBookPath(String bp) {
        bookPath = bp;
        // computeSha1 returns "" rather than null for a missing file, so bookHash is never null
        // after this call.
        bookHash = FileUtils.computeSha1(new File(bookPath));
    }

    /**
     * This method performs the actual compilation of the book
     */
    public void compileBook() {
        // Skips compiling until setBookPath has been called.
        if (bookPath == null || bookHash == null) {
            return;
        }

        // If the book has not been touched, check if the output is still valid.
        if (bookHash != null && bookHash.equals(lastHash)
                && dialog.getOutputPath() != null
                && new File(dialog.getOutputPath()).exists()) {
            // Try to reopen the book
            if (dialog.reopen(shell, true)) {
                // Book was reopened; we are done
                return;
            }
        }

        // A missing book is created from templatePath; with no template there is nothing to compile.
        if (!new File(bookPath).exists()) {
            if (templatePath == null) {
                return;
            }
            FileUtils.copyFile(templatePath, bookPath);
        }

        // Identify book type by its extension
        int index = bookPath.lastIndexOf(".");
        String type = bookPath.substring(index + 1, bookPath.length());
        String bookFolder = bookPath.substring(0, index);

        // Set up task to convert the book to azk
        AzkConverter compileTask = new AzkConverter(shell, reader);

        // Any previous dialog is closed so only one conversion dialog is shown at a time.
        if (dialog != null) {
            dialog.close();
        }

        reader.isCompiling = true;
        dialog = new ConvertDialog(compileTask);
        compileTask.setListener(new ConvertCallback(dialog));
        compileTask.setCompileDialog(dialog);
        dialog.open(shell, true);

        // Start the conversion thread
        boolean success = compileTask.startConversion(bookFolder, type);

        // Perform any necessary post-processing
        if (!success) {
            dialog.close();
            reader.isCompiling = false;
        }
        // The hash is taken right after the conversion starts, not after it finishes.
        lastHash = FileUtils.computeSha1(new File(bookPath));
    }
}
