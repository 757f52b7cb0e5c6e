/*
 * Turns a file the user picks, or a given path, into an opened book, and keeps the last used path
 * and a list of recent books in user preferences. showOpenDialog builds a file dialog from the
 * platform's filters, starts it in the remembered folder and passes the chosen path to openPath.
 * openPath records the path as recent, then runs an epub through a converter with a progress
 * dialog, hands a supported extension to openBook, or reports an error. openBook checks that the
 * file is readable, remembers the path and passes the absolute path to the callback.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.compile.CompileDialog;
import com.amazon.epub.reader.conversion.KindlegenConverter;
import com.amazon.epub.reader.plat.PlatformBase;
import com.amazon.epub.reader.plat.PlatformLoader;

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

public class BookOpener {
	/**
	 * One per-package user preferences node, shared by every instance and by the static
	 * recent-books methods.
	 */
	private static final Preferences PREFS = Preferences.userNodeForPackage(BookOpener.class);
	
	private final Shell shell;
	private final PreviewerWindow host;
	private final OpenBookCallback callback;
	
	private final PlatformBase platform;
	private Logger logger = Logger.getLogger(BookOpener.class.getPackage().getName());
	
	public BookOpener(Shell shell, PreviewerWindow host, OpenBookCallback callback) {
		this.shell = shell;
		this.host = host;
		this.callback = callback;
		platform = PlatformLoader.getPlatform();
	}

	/**
	 * Opens a file select dialog. If the user chooses a file, it is opened with {@link #openPath(String)}.
	 */
	public void showOpenDialog() {

		String lastOpenDir = PREFS.get("KINDLE_LAST_OPEN_DIR", null);
		
		final Set<Entry<String, String>> filters = platform.getFileFilters().entrySet();

		// filterNames and extensions must stay index-aligned, because SWT pairs filter name k with
		// extension k.
		String[] extensions = new String[filters.size()];
		String[] filterNames = new String[filters.size()];
		new ArrayList<String> (platform.getFileFilters().keySet()).toArray(filterNames);
		new ArrayList<String> (platform.getFileFilters().values()).toArray(extensions);

		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		// The stored value is the last opened file path: a path that no longer exists falls back
		// to its parent, and a file path is cut down to its folder.
		if (lastOpenDir != null) {
			File dir = new File(lastOpenDir);
			if (!dir.exists()) {
				dir = dir.getParentFile();
			}
			if (dir.isFile()) {
				dir = dir.getParentFile();
			}
			dialog.setFilterPath(dir.getAbsolutePath());
		}
		dialog.setText("Open Kindle Book");
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(extensions);

		// register: we're busy
		host.busy = true;
		String path = dialog.open();
		host.busy = false;
		if (path != null) {
			openPath(path);
		}
	}

	/**
	 * Opens a book from the given path.
	 * 
	 * @param path a file path.
	 */
	public void openPath(String path) {
		int lastDot = path.lastIndexOf('.');
		// A path with no dot is rejected before anything is recorded.
		if (lastDot == -1) {
			host.showError("This book is not of supported file format", "File Error");
		}
		else {
			// The path is added to the recent list and the menu is refreshed before the format is
			// checked, so epub and unsupported files are listed too.
			addRecentBook(path);
			host.menuBar.refresh();
			// For example, "/books/a.epub" gives ext "epub" and base "/books/a".
			String ext = path.substring(lastDot + 1, path.length());
			String base = path.substring(0, lastDot);

			if (ext.equalsIgnoreCase("epub")) {
				KindlegenConverter converter = new KindlegenConverter(shell);
				CompileDialog compileDialog = new CompileDialog(this, converter);
				CompileReporter reporter = new CompileReporter(compileDialog);
				converter.setReporter(reporter);
				compileDialog.open(shell, true);
				// The converter gets the path without its extension; when convert returns false,
				// the dialog opened above is closed.
				if (!converter.convert(base)) {
					compileDialog.close();
				}
			} else if (isSupportedExtension(ext)) {
				openBook(path, true);
			} else {
				host.showError("This book is not of supported file format", "File Error");
			}
		}
	}

	private boolean isSupportedExtension(String ext) {
		// Entries of the "Books" filter are split on semicolons and lose their first two
		// characters before the case-insensitive compare, so "*.abc;*.xyz" matches "abc" or "xyz".
		String[] validExts = platform.getFileFilters().get("Books").split(";");
		for (int i = 0; i < validExts.length; i++) {
			if (ext.equalsIgnoreCase(validExts[i].substring(2))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens a book at the given path.
	 * 
	 * @param path
	 *            a file path.
	 * @param remember
	 *            true if the path should be remembered as the last open directory.
	 */
	public void openBook(String path, boolean remember) {
		File f = new File(path);
		if (!f.exists() || !f.canRead()) {
			String errMsg = "Either book " + path + " doesn't exist or is not readable";
			host.showError(errMsg, "Error");
			logger.warning(errMsg);
			return;
		} else {
			if (remember) {
				// The full file path is saved here, and showOpenDialog later reduces it to its
				// folder.
				PREFS.put("KINDLE_LAST_OPEN_DIR", path);
			}
		}

		try {

			String book = f.getAbsolutePath();
			// Any exception from the callback is logged, not shown to the user.
			callback.onFileSelected(book);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error opening book " + f.getAbsolutePath(), e);
		}
	}

	/**
	 * Gets the list of recently opened books.
	 */
	public static List<String> getRecentBooks() {
		// The list is stored as a count key plus numbered keys from 0 up to count-1.
		int numRecentBooks = PREFS.getInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS", 0);
		List<String> recentBooks = new ArrayList<String>();
		for (int n = 0; n < numRecentBooks; n++) {
			String bookPath = PREFS.get("KINDLE_RECENTLY_OPENED_BOOKS" + n, null);
			// Entries whose file no longer exists are skipped, so the list can be shorter than the
			// stored count.
			if (new File(bookPath).exists()) {
				recentBooks.add(bookPath);
			}
		}
		return recentBooks;
	}

	public static void addRecentBook(String bookPath) {
		List<String> recentBooks = getRecentBooks();
		if (bookPath != null) {
			if (new File(bookPath).exists()) {
				// Removing the path first and then adding it at index 0 moves a repeated book to
				// the front without a duplicate.
				if (recentBooks.contains(bookPath)) {
					recentBooks.remove(bookPath);
				}
				recentBooks.add(0, bookPath);
			}
		}
		// The list read back has at most ten entries and this method adds at most one, so dropping
		// index 10 caps it at ten.
		if (recentBooks.size() > 10) {
			recentBooks.remove(10);
		}
		
		// Readers go by the count, so numbered keys past it are ignored.
		PREFS.putInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS", recentBooks.size());
		for (int n = 0; n < recentBooks.size(); n++) {
			PREFS.put("KINDLE_RECENTLY_OPENED_BOOKS" + n, recentBooks.get(n));
		}
	}

	public static void clearRecentBooks() {
		// Resetting the count alone empties the list that getRecentBooks returns; the numbered
		// keys stay until they are written over.
		PREFS.putInt("KINDLE_NUMBER_OF_RECENTLY_OPENED_BOOKS", 0);
	}
}
