/*
 * Opens books chosen in a file dialog or given as paths. It keeps the last opened book and a
 * recent list of up to ten paths in this package's user preferences. The file dialog and
 * recent-menu entries both lead to openPath, which sorts by extension: epub sources are compiled
 * by an EpubLoader under a BookOpenTask, and other supported extensions go straight to openBook.
 * openBook checks the file and passes its absolute path to the PathCallback. The recent-list
 * methods are static, so menus can read and change the list without an instance.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.plat.BasePlatform;
import com.amazon.epub.reader.plat.Platform;
import com.amazon.epub.reader.task.BookOpenTask;
import com.amazon.epub.reader.tools.EpubLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Encapsulates the process of opening books
 */
public class BookOpener {

    /** User preferences node of this package. */
    private final static Preferences PREFS = Preferences
        .userNodeForPackage(BookOpener.class);

    private final Shell shell;

    /**
     * Used for error dialogs, for the busy flag around the file dialog, and to reset contents
     * before a new book.
     */
    private final MainWindow mainWindow;

    /**
     * Receives the absolute path of each book that passes openBook's existence and readability
     * checks.
     */
    private final PathCallback bookHost;

    private final BasePlatform platform;

    private Logger logger = Logger
        .getLogger(BookOpener.class.getPackage().getName());

    public BookOpener(Shell shell, MainWindow mainWindow,
            PathCallback bookHost) {
        this.shell = shell;
        this.mainWindow = mainWindow;
        this.bookHost = bookHost;
        this.platform = Platform.getInstance();
    }

    /** Opens a book that the user chooses with a dialog box. */
    public void openBookDialog() {
        // Holds the path of the last book opened with store set, which is a file rather than a
        // directory; the checks below turn it into a folder.
        String lastDir = PREFS.get("KINDLE_LAST_OPEN_DIR", null);

        Set<Entry<String, String>> filterEntries = platform.getFileFilters()
            .entrySet();
        String[] filterExtensions = new String[filterEntries.size()];
        String[] filterNames = new String[filterExtensions.length];

        // Names and extensions are paired by index, relying on the key and value views of the
        // filter map iterating in the same order.
        List<String> filterNameList = new ArrayList<String>(platform
            .getFileFilters().keySet());
        filterNameList.toArray(filterNames);

        List<String> filterExtensionList = new ArrayList<String>(platform
            .getFileFilters().values());
        filterExtensionList.toArray(filterExtensions);

        FileDialog dialog = new FileDialog(shell, SWT.OPEN);

        if (lastDir != null) {
            File lastOpenDir = new File(lastDir);
            // A stored book that has since been deleted falls back to its parent folder, and an
            // existing file is likewise replaced by its folder.
            if (!lastOpenDir.exists()) {
                lastOpenDir = lastOpenDir.getParentFile();
            }
            if (lastOpenDir.isFile()) {
                lastOpenDir = lastOpenDir.getParentFile();
            }
            dialog.setFilterPath(lastOpenDir.getAbsolutePath());
        }
        dialog.setText("Open Kindle Book");
        dialog.setFilterNames(filterNames);
        dialog.setFilterExtensions(filterExtensions);
        // busy is raised only while the blocking open() call runs. A cancelled dialog returns null
        // and nothing is opened.
        mainWindow.busy = true;
        String path = dialog.open();
        mainWindow.busy = false;
        if (path != null) {
            openPath(path);
        }
    }

    /**
     * Open a path that could be either a book source, such as an unprocessed
     * epub, or a book itself
     */
    public void openPath(String pathname) {
        // The extension is whatever follows the last dot, so "/b/x.epub" gives ext "epub" and
        // sourcePath "/b/x". A path with no dot is rejected before anything is recorded.
        int idx = pathname.lastIndexOf(".");
        if (idx == -1) {
            mainWindow.showError("This book is not of supported file format",
                "File Error");
            return;
        }

        // Any path containing a dot is recorded as recent, and the contents are reset, here,
        // before the format is checked.
        addRecentBook(pathname);
        mainWindow.contents.reset();

        String ext = pathname.substring(idx + 1, pathname.length());
        String sourcePath = pathname.substring(0, idx);

        if (ext.equalsIgnoreCase("epub")) {
            // if it's an epub, compile it first
            EpubLoader loader = new EpubLoader(shell);

            BookOpenTask task = new BookOpenTask(this, loader);
            // The listener is wired and the task started before load runs, so compile status
            // reaches the task. A false return from load marks the task failed.
            loader.setListener(new CompileStatusHandler(task));
            task.start(shell, true);
            if (!loader.load(sourcePath)) {
                task.fail();
            }
        } else if (isSupportedExtension(ext)) {
            openBook(pathname, true);
        } else {
            mainWindow.showError("This book is not of supported file format",
                "File Error");
        }
    }

    private boolean isSupportedExtension(String ext) {
        String exts = (String) platform.getFileFilters().get("Books");
        // Each entry of the "Books" filter loses its first two characters, so "*.mobi;*.azw"
        // matches "mobi" or "azw", ignoring case.
        String[] split = exts.split(";");
        for (int i = 0; i < split.length; i++) {
            if (ext.equalsIgnoreCase(split[i].substring(2))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a specific book. If you need to perform some additional processing
     * on a file (such as .epub) prior to opening it, use openPath() instead.
     */
    public void openBook(String book, boolean store) {
        File localBookPath = new File(book);
        if (!localBookPath.exists() || !localBookPath.canRead()) {
            String msg = "Either book " + book
                + " does't exist or is not readable";
            mainWindow.showError(msg, "Error");
            logger.warning(msg);
            return;
        }
        if (store) {
            // Stores the book's own path, not its folder; openBookDialog derives the folder when
            // it reads the value back.
            PREFS.put("KINDLE_LAST_OPEN_DIR", book);
        }

        try {
            String loadTarget = localBookPath.getAbsolutePath();
            // Exceptions from the host are only logged; no error dialog is shown for them.
            bookHost.open(loadTarget);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error opening book "
                + localBookPath.getAbsolutePath(), e);
        }

    }

    // Start Recent File Menu Section

    /**
     * Returns a list of recently opened content.
     * 
     * @return the recent content
     */
    public static List<String> getRecentBooks() {
        // The list is stored as a count plus keys suffixed 0 to count-1. Paths whose files are
        // gone are skipped, so the result can be shorter than the count.
        int items = PREFS.getInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS",
            0);
        List<String> recentBooks = new ArrayList<String>();
        for (int i = 0; i < items; i++) {
            String recentFile = PREFS
                .get("KINDLE_RECENTLY_OPENED_BOOKS" + i, null);
            if ((new File(recentFile)).exists()) {
                recentBooks.add(recentFile);
            }
        }
        return recentBooks;
    }

    /**
     * Add recent book path to preferences. Trims the list if necessary.
     */
    public static void addRecentBook(String bookPath) {
        List<String> recentBooks = getRecentBooks();
        // An existing path moves to the front without duplication. Otherwise the list is simply
        // rewritten without its missing files.
        if (bookPath != null && (new File(bookPath)).exists()) {
            if (recentBooks.contains(bookPath)) {
                recentBooks.remove(bookPath);
            }
            recentBooks.add(0, bookPath);
        }
        // At most one path is added per call, so dropping index 10 keeps ten: with ten stored, the
        // new path makes eleven and the oldest goes.
        if (recentBooks.size() > 10) {
            recentBooks.remove(10);
        }
        // The count is written first. Keys above it, left over from a longer list, are ignored by
        // getRecentBooks.
        PREFS.putInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS", recentBooks
            .size());
        for (int i = 0; i < recentBooks.size(); i++) {
            PREFS.put("KINDLE_RECENTLY_OPENED_BOOKS" + i, recentBooks
                .get(i));
        }
    }

    /**
     * Clears recent content.
     */
    public static void clearRecentBooks() {
        // Only the count is reset. The indexed keys remain, but getRecentBooks reads none of them.
        PREFS.putInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS", 0);
    }
}
