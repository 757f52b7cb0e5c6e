/*
 * Opens books chosen in a file dialog or named by path, and keeps the last-opened location and a
 * list of up to ten recent books in user preferences. openFileDialog collects a path and hands it
 * to openBook. openBook sends directories and markup files through a compile dialog and passes
 * other supported files to openAndRemember, which loads them through the book loader. Both
 * openBook routes call addRecentBook before rebuilding the recent-files menu, so the menu sees the
 * new entry. The recent list is stored as a count key plus one key per index, and every static
 * method here shares it.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.compile.BookCompiler;
import com.amazon.epub.reader.dialog.CompileDialog;
import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.dalvilix.common.utils.BookFormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class BookOpener {

    /**
     * Static, so every opener and the static recent-book methods read and write the same stored
     * keys.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(BookOpener.class);

    private final Shell shell;

    private final SWTReader reader;

    private final BookLoader bookLoader;

    private final PlatformApplication platform;

    private static Logger logger = Logger.getLogger(BookOpener.class.getPackage().getName());

    public BookOpener(Shell parent, SWTReader reader, BookLoader loader) {
        shell = parent;
        this.reader = reader;
        this.bookLoader = loader;
        this.platform = PlatformLauncher.getPlatform();
    }

    public void openFileDialog() {
        // The stored value is the full path of the last file opened through openAndRemember, not a
        // directory, hence the checks below.
        String lastOpenDir = preferences.get("KINDLE_LAST_OPEN_DIR", null);
        Set<Map.Entry<String, String>> fileFiltersEntrySet = this.platform.getFileFilters().entrySet();

        // Build the list of filter extensions and the matching filter names
        String[] filterExtensions = new String[fileFiltersEntrySet.size()];
        String[] filterNames = new String[fileFiltersEntrySet.size()];
        // Names come from the map's keys and patterns from its values; the dialog pairs them by
        // array index.
        new ArrayList<String>(this.platform.getFileFilters().keySet()).toArray(filterNames);
        new ArrayList<String>(this.platform.getFileFilters().values()).toArray(filterExtensions);

        FileDialog dialog = new FileDialog(shell, SWT.OPEN);

        if (lastOpenDir != null) {
            // Ensure that the last dialog path is sane before trying to set it
            File lastOpenDirPath = new File(lastOpenDir);
            // A path that no longer exists falls back to its parent, and a stored file path is
            // then reduced to the folder that holds it.
            if (!lastOpenDirPath.exists()) {
                lastOpenDirPath = lastOpenDirPath.getParentFile();
            }

            if (lastOpenDirPath.isFile()) {
                lastOpenDirPath = lastOpenDirPath.getParentFile();
            }
            dialog.setFilterPath(lastOpenDirPath.getAbsolutePath());
        }
        dialog.setText(SWTReader.getKprMessages().getString("open_kindle_book"));

        dialog.setFilterNames(filterNames);
        dialog.setFilterExtensions(filterExtensions);
        // Dropping files is turned off while the dialog shows, since open blocks until the user
        // picks a file or cancels, returning null on cancel.
        reader.dropDisabled = true;
        String open = dialog.open();
        reader.dropDisabled = false;
        if (open != null) {
            openBook(open);
        }
    }

    /**
     * Validates the path, then picks a route by extension: directories and markup extensions are
     * compiled first, other supported extensions are loaded directly, and anything else shows an
     * unsupported-format error.
     */
    public void openBook(String fileName) {
        File bookFile = new File(fileName);
        if (!bookFile.exists() || !bookFile.canRead()) {
            String message = fileName + " : " +
                             SWTReader.getKprMessages().getString("book_not_exists");
            reader.showErrorMessage(
                                    message,
                                    SWTReader.getKprMessages().getString("error"));
            logger.warning(message);
            return;
        }
        boolean isDir = bookFile.isDirectory();

        int index = fileName.lastIndexOf("."); // find the extension

        if (!isDir && index == -1) {
            // cant open book without extension
            reader.showErrorMessage(SWTReader.getKprMessages().getString("unsupported_file_format"),
                           SWTReader.getKprMessages().getString("file_error"));
            return;
        }
        String extension = "";
        String nameWithOutExt = "";
        // Directories keep an empty extension and pass their full path as the base name.
        if (isDir) {
            nameWithOutExt = fileName;
        } else {
            // The extension is taken after the last dot in the whole path; for "/books/novel.abc"
            // this gives extension "abc" and base "/books/novel".
            extension = fileName.substring(index + 1, fileName.length());
            nameWithOutExt = fileName.substring(0, index);
        }

        // Extensions are lowercased first, so ".ABC" and ".abc" take the same route.
        if (isDir || BookFormatUtils.isMarkupExtension(extension.toLowerCase())) {
            MetricsReporter.bookType = "1";
            addRecentBook(fileName);
            reader.menuBar.buildRecentFilesMenu();

            // The compiling flag is set before compilation and cleared here only when compile
            // reports failure; the listener and handler are attached before compile runs so its
            // progress reaches the open dialog.
            reader.isCompiling = true;
            BookCompiler compiler = new BookCompiler(shell, reader);
            CompileDialog dialog = new CompileDialog(BookOpener.this, compiler);
            compiler.setListener(new KindlegenStatusView(dialog));
            compiler.setHandler(dialog);
            dialog.open(shell, true);
            boolean ok = compiler.compile(nameWithOutExt, extension);
            if (!ok) {
                dialog.close();
                reader.isCompiling = false;
            }
        } else if (BookFormatUtils.isSupportedExtension(extension.toLowerCase())) {
            addRecentBook(fileName);
            reader.menuBar.buildRecentFilesMenu();
            MetricsReporter.bookType = "0";
            // Passing true stores this path for the next open dialog's starting folder.
            openAndRemember(fileName, true);
        } else {
            reader.showErrorMessage(SWTReader.getKprMessages().getString("unsupported_file_format"),
                           SWTReader.getKprMessages().getString("file_error"));
        }
    }

    /**
     * Unlike openBook, this also rejects directories; when remember is true the full file path is
     * saved and flushed before loading, and any exception from the loader is logged, not rethrown.
     */
    public void openAndRemember(String fileName, boolean remember) {
        File bookFile = new File(fileName);
        if (!bookFile.exists() || bookFile.isDirectory() || !bookFile.canRead()) {
            String message = fileName + " : " +
                             SWTReader.getKprMessages().getString("book_not_exists");
            reader.showErrorMessage(
                                    message, SWTReader.getKprMessages().getString("error"));
            logger.warning(message);
            return;
        } else {
            if (remember) {
                preferences.put("KINDLE_LAST_OPEN_DIR", fileName);
                try {
                    preferences.flush();
                } catch (BackingStoreException e1) {
                    logger.log(Level.SEVERE,
                               "Error while flushing the preferences to the backing store "
                                              + e1);
                }
            }

            try {
                String path = bookFile.getAbsolutePath();
                bookLoader.load(path);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error opening book "
                                         + bookFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Reads the stored count, defaulting to 0, then the path under the prefix key plus each index
     * below the count; paths whose files no longer exist are dropped, so the result can be shorter
     * than the count.
     */
    public static List<String> getRecentBooks() {

        // Get the number of recent books
        int nbBooks = preferences.getInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS",
                                         0);

        String key;
        String bookPath;
        List<String> recentBooks = new ArrayList<String>();

        for (int i = 0; i < nbBooks; i++) {
            key = "KINDLE_RECENTLY_OPENED_BOOKS" + i;
            bookPath = preferences.get(key, null);
            File book = new File(bookPath);
            if (book.exists()) {
                recentBooks.add(bookPath);
            }
        }
        return recentBooks;
    }

    /**
     * Rebuilds the list from getRecentBooks, moves an existing book to the front after removing
     * any earlier copy, then writes the whole list back; a null or missing book still causes a
     * rewrite without vanished files.
     */
    public static void addRecentBook(String book) {
        String key;

        List<String> recentBooks = getRecentBooks();
        if (book != null) {
            File bookFile = new File(book);
            if (bookFile.exists()) {
                if (recentBooks.contains(book)) {
                    recentBooks.remove(book);
                }
                recentBooks.add(0, book);
            }
        }

        int size = 10;
        // With ten stored books, adding a new one makes eleven, and removing index 10 drops the
        // oldest.
        if (recentBooks.size() > size) {
            recentBooks.remove(size);
        }

        // Put preferences into root node
        preferences.putInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS",
                           recentBooks.size());
        for (int i = 0; i < recentBooks.size(); i++) {
            key = "KINDLE_RECENTLY_OPENED_BOOKS" + i;
            preferences.put(key, recentBooks.get(i));
        }

        try {
            preferences.flush();
        } catch (BackingStoreException e1) {
            logger.log(Level.SEVERE, "Error while flushing the preferences to the backing store "
                                     + e1);
        }
    }

    public static void clearRecentBooks() {
        // Only the count is reset; the per-index keys stay stored but are no longer read.
        preferences.putInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS", 0);
        try {
            preferences.flush();
        } catch (BackingStoreException e1) {
            logger.log(Level.SEVERE, "Error while flushing the preferences to the backing store "
                                     + e1);
        }
    }
}
