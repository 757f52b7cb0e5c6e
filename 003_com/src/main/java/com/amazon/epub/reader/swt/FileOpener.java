/*
 * Lets the user pick a book file in a native open dialog, then sends the chosen path either to a
 * compile step or straight to the book loader, depending on its extension. openFileDialog starts
 * the dialog in the folder of the last opened book and passes the result to openBook, which calls
 * openBookFile with the preview suffix. Directories and content extensions go through a converter
 * driven by a compile dialog. Other supported extensions go to openBookWithLoader, which records
 * the path and calls the loader. A static preferences node, shared by all instances, holds the
 * last-open path and a recent-books list stored as a count plus numbered keys.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.compile.CompileDialog;
import com.amazon.epub.reader.kindlegen.KindlegenConverter;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.kindlepreview.common.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Class handles opening files and selection of files.
 *
 */
public class FileOpener {
    
    /**
     * Per-user preferences node tied to this class's package; it is static so the static
     * recent-books methods can use it without an instance.
     */
    private final static Preferences prefs = Preferences.userNodeForPackage(FileOpener.class);

    private final Shell shell;
    private final SWTReader reader;
    private final BookOpenHandler loader;
    private final PlatformPreviewer platform;

    private static Logger logger = Logger.getLogger(FileOpener.class.getPackage().getName());

    public FileOpener(Shell shell, SWTReader reader, BookOpenHandler loader ) {
        this.shell = shell;
        this.reader = reader;
        this.loader = loader;
        this.platform = PlatformServices.getInstance();
    }

    public void openFileDialog()
    {
        // The stored value is the full path of the last book opened by the loader, not necessarily
        // a folder; it is null until something has been stored.
        String lastOpenDir = prefs.get("KINDLE_LAST_OPEN_DIR", null);
        Set<Entry<String, String>> fileFilterSet = platform.getFileFilters().entrySet();
        String filters[]=new String[fileFilterSet.size()];
        String filterNames[]=new String[fileFilterSet.size()];

        // Display names come from the keys of the filter map and extension patterns from its
        // values, so position i in each array describes the same filter.
        new ArrayList<String>(platform.getFileFilters().keySet()).toArray(filterNames);
        new ArrayList<String>(platform.getFileFilters().values()).toArray(filters);

        FileDialog fd = new FileDialog(shell, SWT.OPEN);
        if (lastOpenDir != null) {
            File openPath = new File(lastOpenDir);
            // A stored path that no longer exists falls back to its parent; a stored file is also
            // reduced to its parent. Example: a stored "/books/a.epub" that still exists is a
            // file, so the dialog opens in "/books".
            if(!openPath.exists()){
                openPath = openPath.getParentFile();
            }
            if(openPath.isFile()) {
                openPath = openPath.getParentFile();
            }
            fd.setFilterPath(openPath.getAbsolutePath());
        }
        fd.setText(SWTReader.getKprMessages().getString("open_kindle_book"));
        fd.setFilterNames(filterNames);
        fd.setFilterExtensions(filters);

        // isLoadingBook is true only while the dialog is open; fd.open() blocks until the user
        // picks a file or cancels.
        reader.isLoadingBook = true;
        String selectedFile = fd.open();
        reader.isLoadingBook = false;
        // A null result means the user cancelled, so nothing is opened.
        if (selectedFile != null) {
            openBook(selectedFile);
        }
    }

    public void openBook(String path) {
        openBookFile(path, new PreviewSuffix().getSuffix(), true);
    }

    public void openBook(String path, boolean updateRecentFiles) {
        openBookFile(path, new PreviewSuffix().getSuffix(), updateRecentFiles);
    }

    /**
     * The extension is the text after the last dot in the whole path, compared in lower case, and
     * bookName is the path with that extension removed. Example: "/x/My.Book.EPUB" gives extension
     * "EPUB" and bookName "/x/My.Book".
     */
    public void openBookFile(String path, String bookSuffix, boolean updateRecentFiles) {
        File file = new File(path);
        if(!file.exists()||!file.canRead())
        {
            String message = path + " : " + SWTReader.getKprMessages().getString("book_not_exists");
            reader.showErrorMessage(message, SWTReader.getKprMessages().getString("error"));
            logger.warning(message);
            return;
        }
        boolean directory = file.isDirectory();
        int index = path.lastIndexOf(".");
        // A plain file with no dot anywhere in its path has no extension to classify, so it is
        // rejected before any other work.
        if(!directory&&index==-1){
            reader.showErrorMessage(SWTReader.getKprMessages().getString("unsupported_file_format"), SWTReader.getKprMessages().getString("file_error"));
            return;
        }
        String extension= "";
        String bookName= "";
        if(!directory){
            extension=path.substring(index + 1, path.length());
            bookName=path.substring(0, index);
        }
        else{
            // A directory is passed whole as the book name, with an empty extension.
            bookName=path;
        }

        if (directory || FormatUtils.isContentExtension(extension.toLowerCase())) {
            // The compile path sets FlipSettings.mode to "1" and the direct-load path sets it to
            // "0".
            FlipSettings.mode = "1";
            // The recent list is updated and the menu bar rebuilt before compiling starts, so the
            // entry is added even if the conversion later fails.
            if(updateRecentFiles){
                addRecentBook(path);
                reader.menuBar.reset();
            }
            // isCompiling stays true while the conversion runs; this method clears it only when
            // startConversion reports failure.
            reader.isCompiling = true;

            //create the kindlegen runtime to do the compilation
            KindlegenConverter converter = new KindlegenConverter(shell, reader);
            // The dialog and the converter are linked both ways before the dialog opens: the
            // dialog gets the converter, and the converter gets the dialog both directly and
            // through a ConverterListener.
            CompileDialog compiler = new CompileDialog(this, converter);
            converter.setListener(new ConverterListener(compiler));
            converter.setCompileDialog(compiler);

            compiler.open(shell,true);

            //invoke the conversion to start the process.
            boolean success =converter.startConversion(bookName, extension);
            // When the conversion fails to start, the dialog is closed and the flag reset here; on
            // success the converter and dialog handle the rest.
            if(!success){
                compiler.close();
                reader.isCompiling = false;
            }
        } else if (FormatUtils.isSupportedExtension(extension.toLowerCase())) {
            if(updateRecentFiles){
                addRecentBook(path);
                reader.menuBar.reset();
            }
            FlipSettings.mode = "0";
            // The suffix from openBook is passed unchanged to the loader.
            openBookWithLoader(path , bookSuffix, updateRecentFiles);
        } else {
            reader.showErrorMessage(SWTReader.getKprMessages().getString("unsupported_file_format"), SWTReader.getKprMessages().getString("file_error"));
        }
    }

    /**
     * Unlike openBookFile, this also rejects directories, because the loader is given a single
     * file path.
     */
    public void openBookWithLoader(String path, String fileSuffix, boolean updateRecentFiles) {
        File file = new File(path);
        if(!file.exists()||file.isDirectory()||!file.canRead())
        {
            String message = path + " : "+ SWTReader.getKprMessages().getString("book_not_exists");
            reader.showErrorMessage(message, SWTReader.getKprMessages().getString("error"));
            logger.warning(message);
            return;
        }
        // Stores the full file path, not its folder; openFileDialog reduces it to the parent
        // folder. A failed flush is only logged, and the book still opens.
        prefs.put("KINDLE_LAST_OPEN_DIR", path);
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            logger.log(Level.SEVERE, "Error while flushing the preferences to the backing store "+ e);
        }

        try {
            String filePath = file.getAbsolutePath();
            // Any exception from the loader is logged and swallowed, so the caller gets no sign
            // that opening failed.
            loader.open(filePath, fileSuffix);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error opening book " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Gets the list of recently opened books
     * @return list of recently opened books
     */
    public static List<String> getRecentBooks() {
        // The list is stored as a count plus keys numbered 0 to count-1; with no stored count the
        // result is empty. Entries whose files no longer exist are skipped, so the list can be
        // shorter than the count.
        int noOfRecentBooks = prefs.getInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS", 0);
        List<String> recentBooksList = new ArrayList<String>();
        for ( int i = 0; i < noOfRecentBooks; i++) {
            String recentBook = prefs.get("KINDLE_RECENTLY_OPENED_BOOKS"+i, null);
            if (new File(recentBook).exists()) {
                recentBooksList.add(recentBook);
            }
        }
        return recentBooksList;
    }

    /**
     * Adds a book to the front of the list of recently opened books
     * @param path
     */
    public static void addRecentBook(String path) {
        // Starting from the filtered list means entries for deleted files drop out whenever a book
        // is added. A path already listed moves to the front instead of appearing twice. A null or
        // missing path leaves the order unchanged, but the list is still rewritten.
        List<String> recentBooksList = getRecentBooks();
        if(path != null && (new File(path)).exists())
        {
            if (recentBooksList.contains(path)) {
                recentBooksList.remove(path);
            }
            recentBooksList.add(0, path);
        }
        // At most one entry is removed here, which cuts an eleven-item list back to ten.
        if (recentBooksList.size() > 10) {
            recentBooksList.remove(10);
        }

        // Keys beyond the new count stay stored, but reads stop at the count, so they are never
        // returned.
        prefs.putInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS", recentBooksList.size());
        for (int i = 0; i< recentBooksList.size(); i++) {
            prefs.put("KINDLE_RECENTLY_OPENED_BOOKS"+i, recentBooksList.get(i));
        }
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            logger.log(Level.SEVERE, "Error while flushing the preferences to the backing store "+ e);
        }
    }

    /**
     * Clears the list of recently opened books
     */
    public static void clearRecentBooks() {
        // Only the count is reset. The numbered entries remain stored but getRecentBooks reads
        // none of them, and the next addRecentBook overwrites them from index 0.
        prefs.putInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS", 0);
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            logger.log(Level.SEVERE, "Error while flushing the preferences to the backing store "+ e);
        }
    }
}
