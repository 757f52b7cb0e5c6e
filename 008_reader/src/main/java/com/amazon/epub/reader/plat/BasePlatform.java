/*
 * Base class for the operating-system-specific application platform. It holds the startup
 * arguments, the configuration properties, the SWT Display and the list of open reader windows.
 * The constructor takes a file lock and initialises the font and book-view managers. startReading
 * then opens one window per argument, and closing the last window disposes the Display. Subclasses
 * supply shell commands, UI metrics and update information, and loadUpdateProperties and
 * converToDouble help them read release data from a configured URL.
 */
package com.amazon.epub.reader.plat;

import com.amazon.util.ResourceLoader;
import com.amazon.epub.reader.view.AboutDialog;
import com.amazon.epub.reader.view.MainWindow;
import com.amazon.epub.reader.font.FreeTypeFontManager;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public abstract class BasePlatform {
    /**
     * Each entry is treated as a book path, and startReading opens it in its own window.
     */
    private final String[] iArgs;
    /**
     * Assigned by subclasses (MacPlatform creates it in its constructor); every window and message
     * box is built on it.
     */
    protected Display iDisplay;
    protected final Properties configProps;
    /**
     * Built once in the constructor and wrapped read-only; it maps the label "Books" to a
     * semicolon-separated pattern list.
     */
    private final Map<String, String> iFilters;
    /**
     * Guards startReading so that windows are opened only once per platform object.
     */
    private boolean iIsInitialized;
    protected final Logger LOG = Logger.getLogger(getClass().getName());
    /**
     * Windows opened through newReaderWindow; once it becomes empty, closeReaderWindow disposes
     * the Display.
     */
    protected List<MainWindow> iReaders = new ArrayList<>();
    /**
     * A lock on previewer.lock in the working directory, held in a field for the object's
     * lifetime.
     */
    private final FileLock previewerLock;

    public abstract boolean playMedia(String path);

    public abstract boolean playMediaWith(String path);

    public abstract List<String> getExecutionStringForMove(String source, String target);

    public abstract List<String> getExplorerCommand(String path);

    public abstract List<String> getExecutionStringForDelete(String path);

    public abstract List<String> getMailingCommand(String emailId);

    public abstract List<String> openURLCommand(String url);

    public abstract UpdateInfo getPlatformUpdateInfo();

    public abstract boolean openBookInLocalPlatformReader(String path);

    public abstract boolean isLocalPlatformReaderAvailable();

    public abstract String getCmdCtrlKey();

    public abstract int getHeightOfTitleBar();

    public abstract int getHeightOfMenuBar();

    public abstract void setMenuBackGroundColor(Menu menu);

    public abstract boolean needShellIcon();

    public abstract String getDownloadUrlForKindleForPlatform();

    public abstract String getKindleForPlatformString();

    /**
     * configProps must be assigned before getStandardFilters runs, because that method reads
     * EPUB_SUPPORT from it.
     */
    public BasePlatform(String[] args, Properties platformProperties) {
        if (platformProperties == null) {
            throw new IllegalStateException("cofiguration properties is null");
        }
        this.iArgs = args;
        this.configProps = platformProperties;
        this.iFilters = Collections.unmodifiableMap(getStandardFilters());
        this.previewerLock = ResourceLoader.acquireLock("./previewer.lock", true);
        FreeTypeFontManager.init(72);
        BookViewManager_Iphone.init();
    }

    public String getconfigProperty(String propertyName) {
        return this.configProps.getProperty(propertyName);
    }

    /**
     * Synchronized together with the flag, so a second or concurrent call throws
     * IllegalStateException. With no arguments it opens one window; with two paths it opens two
     * windows.
     */
    public synchronized void startReading() {
        if (this.iIsInitialized) {
            throw new IllegalStateException("Reading can be started only once");
        }
        this.iIsInitialized = true;
        if (this.iArgs.length == 0) {
            newReaderWindow();
            return;
        }
        for (int i = 0; i < this.iArgs.length; i++) {
            String param = this.iArgs[i];
            newReaderWindow(param);
        }
    }

    /**
     * When EPUB conversion is enabled, *.epub is appended to the patterns. Subclasses may override
     * this, but it is called from the constructor.
     */
    protected Map<String, String> getStandardFilters() {
        Map<String, String> filters = new HashMap<>();
        if (isEPUBConversionSupported()) {
            filters.put("Books", "*.azw;*.mobi;*.prc;*.epub");
        } else {
            filters.put("Books", "*.azw;*.mobi;*.prc");
        }
        return filters;
    }

    public Map<String, String> getFileFilters() {
        return this.iFilters;
    }

    public boolean isEPUBConversionSupported() {
        // A missing key counts as "true"; "TRUE" also enables it, while any other text, such as
        // "yes", disables it.
        String lsEpubSupport = this.configProps.getProperty("EPUB_SUPPORT", "true");
        return lsEpubSupport.equalsIgnoreCase("true");
    }

    public MainWindow newReaderWindow() {
        return newReaderWindow(null);
    }

    /**
     * The window is added to iReaders before run(fileName); null is what the no-argument overload
     * passes.
     */
    public MainWindow newReaderWindow(String fileName) {
        MainWindow win = new MainWindow(this.iDisplay);
        this.iReaders.add(win);
        win.run(fileName);
        return win;
    }

    /**
     * The window is removed from iReaders first, then its book is closed. For a null window, only
     * the emptiness check runs.
     */
    public void closeReaderWindow(MainWindow win) {
        this.iReaders.remove(win);
        if (win != null) {
            win.closeBook();
        }
        if (this.iReaders.size() <= 0) {
            this.iDisplay.dispose();
        }
    }

    public void closePreviewer() {
        // Iterates over a copy, because closeReaderWindow removes entries from iReaders and would
        // otherwise break the loop.
        List<MainWindow> readerList = new ArrayList<>(this.iReaders);
        for (MainWindow win : readerList) {
            closeReaderWindow(win);
        }
    }

    /**
     * A throwaway shell serves as the dialog's parent and is disposed once open() returns.
     * messageStyle becomes the dialog title.
     */
    public void showErrorMessage(String message, String messageStyle) {
        Shell dummyShell = new Shell(this.iDisplay);
        MessageBox dialog = new MessageBox(dummyShell, 33);
        dialog.setText(messageStyle);
        dialog.setMessage(message);
        dialog.open();
        dummyShell.dispose();
    }

    public void openAboutDialog() {
        AboutDialog.showAbout(this.iDisplay);
    }

    public void openAboutDialog(Shell parent) {
        AboutDialog.showAboutOn(parent);
    }

    public boolean hasApplicationMenu() {
        return false;
    }

    /**
     * The URL comes from the Platform singleton's PREVIEWER_RELEASE_INFO_URL. Any failure,
     * including a missing or malformed URL, is logged and returns null. The stream is closed in
     * finally on both paths.
     */
    protected Properties loadUpdateProperties() {
        Properties prop = new Properties();
        InputStream is = null;
        try {
            URL pURL = new URL(Platform.getInstance().getconfigProperty("PREVIEWER_RELEASE_INFO_URL"));
            is = pURL.openStream();
            prop.load(is);
        } catch (Exception e) {
            this.LOG.log(Level.SEVERE, " exception while loading update info", e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    this.LOG.log(Level.WARNING, ioe.getMessage(), ioe);
                }
            }
        }
        return prop;
    }

    /**
     * "1.5" gives 1.5. Null or empty input gives null silently, while text such as "abc" logs a
     * warning and also gives null.
     */
    protected Double converToDouble(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        Double returnValue = null;
        try {
            returnValue = new Double(value);
        } catch (NumberFormatException ee) {
            this.LOG.log(Level.WARNING, " error coverting double [" + value + "]", ee);
        }
        return returnValue;
    }
}
