package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.common.FileUtils;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.swt.AboutDialog;
import com.amazon.epub.reader.swt.FlipSettings;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.dalvilix.common.reader.KindleSkinFactory;
import com.amazon.dalvilix.common.reader.ReaderLayout;
import com.amazon.dalvilix.common.utils.ConfigurationException;
import com.amazon.kindlepreview.common.utils.FormatUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is a base class for Platform specific previewer. Each platform must implement a class that extends this
 * class and implement all it's abstract methods.
 */
public abstract class PlatformPreviewer {
    /** A display/event (read UI) thread for SWT. Shared by all reader windows */
    protected Display iDisplay;

    /** All readers that are currently active */
    protected List<SWTReader> iReaders = new ArrayList<SWTReader>();

    /** Log */
    protected static final Logger LOG = Logger.getLogger(PlatformPreviewer.class.getName());

    /**
     * Read through getconfigProperty and isEPUBConversionSupported; the constructor rejects a null
     * value, so it is never null after construction.
     */
    protected final Properties configProps;
    private final Map<String, String> iFilters;
    private boolean iIsInitialized;
    private final String[] iArgs;

    /**
     * Held for the life of the previewer; it is taken after cleanStartup has released its own try
     * on the same lock path.
     */
    private final FileLock previewerLock;
    private String OSName;
    private String OSVersion;

    // this contain absolute path for ffmpeg library.
    private static String ffmpegPath = "";
    // If set, the constructor returns before the reader libraries are initialized
    protected static boolean restart;
    /**
     * Set only by checkUUID, so it stays null when the constructor returns early for a restart.
     */
    private String kprID;

    /** Default device mode for book. */
    private static int defaultDeviceMode = 0;

    /** Default orientation for book. */
    private static String defaultOrientation = "Portrait";

    /**
     * Written to previewerstate.properties as DISABLE_UDC and reread from that file by
     * getUdcDisabled.
     */
    private static boolean isUdcDisabled = false;


    /**
     * Creates the previewer for the given arguments and configuration.
     *
     * @param args
     *            Arguments passed on to the previewer
     * @param props
     *            configuration properties
     *
     * @throws ConfigurationException
     *             thrown if there are any problems with the configuration
     */
    public PlatformPreviewer(final String[] args, final Properties props)

    throws ConfigurationException {
        // Checked first because getStandardFilters, called just below, reads configProps through
        // isEPUBConversionSupported.
        if (props == null) {
            throw new IllegalStateException("cofiguration properties is null");
        }
        this.iArgs = args;
        this.configProps = props;
        // Filters are computed once here, so later changes to EPUB_SUPPORT do not change them.
        this.iFilters = Collections.unmodifiableMap(getStandardFilters());
        // Cleans launch application startup folder
        cleanStartup();
        // Must come after cleanStartup, which deletes LocalLib only when it can get this lock
        // itself.
        previewerLock = FileUtils.lockFile(FileUtils.previewerLockPath, true);

        OSName = System.getProperty("os.name").toLowerCase();
        OSVersion = System.getProperty("os.version").toLowerCase();

        // The result is stored in a static, so it is shared by every previewer in the process.
        restart = setEnvironmentVariables();

        // On restart the font manager, skins, native library and the id check are all skipped.
        if (restart) {
            return;
        }


		// Initialize FreeTypeFontManager.
		FreeTypeFontManager.init(72);

		// Skins are initialized before any reader window can be built from
		// KindleSkinFactory.deviceMaxProfile.
		KindleSkinFactory.initialize();

		BookViewManager_Iphone.loadNativeLibrary();
        checkUUID();
    }

    /**
     * If the release fails, the lock file is deleted so that a later lockFile call on the same
     * path is not blocked by it.
     */
    void releaseLock(final FileLock lock) {

        try {
            lock.release();
        } catch (final Exception e) {
            LOG.log(Level.INFO, "Error while releaseing lock ", e);
            FileUtils.deleteFile(FileUtils.previewerLockPath);
        }

    }

    public String getKprID() {
        return kprID;
    }

    /**
     * Reads KPR_ID from user.dir/lib/kpr.id and creates a new random id when it is missing. A file
     * that cannot be read still gets a new id, which then replaces its contents.
     */
    private void checkUUID() {
        final String filePath =

        System.getProperty("user.dir") + File.separator + "lib" + File.separator + "kpr" + ".id";
        final File file = new File(filePath);
        // An empty file is created so the load below has something to read; failure is only
        // logged.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (final IOException e) {
                LOG.info("[File Not Found Exception] unable to find uuid file");
            }
        }
        Properties prop = new Properties();

        if (file.exists()) {
            try {
                final FileInputStream fis = new FileInputStream(filePath);
                prop.load(fis);
                fis.close();
            } catch (final FileNotFoundException e) {
                LOG.info("[File Not Found Exception] unable to find uuid file");
            } catch (final IOException e) {
                LOG.info("[IOException ] unable to load from uuid file");
            }
        }

        kprID = prop.getProperty("KPR_ID");
        Properties kprProp = new Properties();
        // Only the single KPR_ID key is written, so any other keys in the file are lost.
        if (kprID == null) {

            kprID = UUID.randomUUID().toString();
            kprProp.put("KPR_ID", kprID);
            try {
                final FileOutputStream output = new FileOutputStream(filePath);
                kprProp.store(output,null);
                output.close();
            } catch (final FileNotFoundException e) {
                LOG.log(Level.INFO, "Exception while creating the file to write the uuid", e);
            } catch (final IOException e) {
                LOG.log(Level.INFO, "Exception while writing the uuid into the file", e);
            }
        }
         // Flip defaults are loaded and applied here whether or not the id step worked.
         FlipSettings.loadDefaults();
         FlipSettings.applyDefaults();
    }

    /**
     * If the lock cannot be taken, another previewer holds it and LocalLib is left alone;
     * otherwise LocalLib is cleared and the lock is released at once.
     */
    private void cleanStartup() {
        final FileLock fileLock = FileUtils.lockFile(FileUtils.previewerLockPath, false);
        if (fileLock != null) {
            final String localLibPath =
            System.getProperty("user.dir") + File.separator + "LocalLib";
            FileUtils.deleteDirectory(localLibPath);
            releaseLock(fileLock);
        }

    }

    public String getconfigProperty(final String key) {
        return configProps.getProperty(key);
    }

    /**
     * Begins reading of the requested files.
     */
    public synchronized void startReading() {
        // Guarded by synchronized, so a second call throws even when it comes from another thread.
        if (iIsInitialized) {
            throw new IllegalStateException("Reading can be started only once");
        }

        iIsInitialized = true;

        // With no arguments, one empty window is opened; otherwise each argument opens its own
        // window, in order.
        if (iArgs.length == 0) {
            newReaderWindow();
        } else {
            for (int tempCnt = 0; tempCnt < iArgs.length; tempCnt++) {
                newReaderWindow(iArgs[tempCnt]);
            }
        }
    }

    /**
     * Getter for iDisplay.
     *
     * @return iDisplay
     */
    public Display getDisplay() {
        return iDisplay;
    }

    /**
     * This method obtains the file filters for the platform and frees it from implementers to override.
     *
     * @return A map of file names to file suffixes
     */
    protected Map<String, String> getStandardFilters() {
        final Map<String, String> linuxGlobs = new HashMap<String, String>();

        // All supported types
        if (isEPUBConversionSupported()) {
            linuxGlobs.put("Books", FormatUtils.getAllFileGlob());
        } else {
            linuxGlobs.put("Books", FormatUtils.getKindleFileGlob());
        }
        return linuxGlobs;
    }

    /**
     * Getter for iFilters.
     *
     * @return iFilters
     */
    public Map<String, String> getFileFilters() {
        return iFilters;
    }

    public boolean isEPUBConversionSupported() {

        // Any value other than a case-insensitive "true" disables EPUB; a missing key counts as
        // "true".
        return configProps.getProperty("EPUB_SUPPORT", "true").equalsIgnoreCase("true") ? true : false;
    }

    /**
     * This method returns the UpdateInfo object which contains details on if an update is available and information
     * about the update.
     *
     * @return PlatformUpdateInfo object which has details on update info of kindle previewer
     */
    public abstract UpdateInfo getPlatformUpdateInfo();

    /**
     * A simplified form of newReaderWindow to create a default reader (used by default) with the default view style.
     *
     * @return a reader object
     */
    public SWTReader newReaderWindow() {
        return newReaderWindow(null);
    }

    /**
     * A simplified form of newReaderWindow to create a default reader (used by default) with the default view style.
     *
     * @param path
     *            What to launch as a start-up book (can be null)
     * @return a reader object
     */
    public SWTReader newReaderWindow(final String path) {
        // Windows opened this way never reuse the display and always use the largest device
        // profile.
        return newReaderWindow(path, false, KindleSkinFactory.deviceMaxProfile);
    }

    /**
     * Used to create a new either default or experimental (debugging flows) SWT window.
     *
     * @param bookFullPath
     *            What to launch as a start-up book (can be null)
     */
    public SWTReader newReaderWindow(final String bookFullPath, final boolean reusedDisplay,
            final ReaderLayout layout) {
        // Create and add a new reader to our display
        final SWTReader reader = new SWTReader(iDisplay, reusedDisplay, layout);
        // The reader is added before run so that closeReaderWindow can find it even if run blocks
        // or closes it.
        iReaders.add(reader);

        // Make sure the platform services are initialized
        PlatformServices.ensureInitialized();

        // The reader will launch itself
        reader.run(bookFullPath);

        return reader;
    }

    /**
     * Once a reader is closed by a user, it gets back here to be closed.
     *
     * @param reader
     *            the reader to close
     *
     * @return true if reader is successfully closed, false otherwise
     */
    public boolean closeReaderWindow(final SWTReader reader) {
        return closeReaderWindow(reader, false);
    }

    /**
     * Once a reader is closed by a user, it gets back here to be closed.
     *
     * @param reader
     *            the reader to close
     * @param keepDisplay
     *            a boolean value giving an indication if we want the display to be disposed here or not.
     *
     * @return true if reader is successfully closed, false otherwise
     */
    public boolean closeReaderWindow(final SWTReader reader, final boolean keepDisplay) {
        // This is the partially downloaded update jar whose SHA-1 is saved so a later download can
        // resume.
        final File tmpFile = new File(FileUtils.updateJarPath + "_tmp");
        Thread sha1Thread = null;
        // When the previewer thread is alive, the update is flagged as interrupted and the state
        // is saved before hashing the partial file.
        if (PlatformServices.previewerThread != null && PlatformServices.previewerThread.isAlive()) {
            if (PlatformServices.previewerThread.isAlive()) {
                AutoUpdater.updateInterrupted = true;
                if (AutoUpdater.updateLock != null) {
                    savePreviewerState(SWTReader.transcodeAutomatically);
                }
            }
            // Hashing runs only if a download started, the temp file is non-empty and the update
            // lock is held.
            if (AutoUpdater.startedDownloading && tmpFile != null && tmpFile.exists() && tmpFile.length() > 0
                    && AutoUpdater.updateLock != null) {
                sha1Thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        final String computeSha1 = FileUtils.computeSha1(tmpFile);
                        saveSHA1inState(computeSha1);
                    }
                });
                sha1Thread.start();
            }
        }
        // When no update thread is running, the state is reloaded and saved without changing the
        // download flags.
        if (AutoUpdater.updateThread == null || !AutoUpdater.updateThread.isAlive()) {
            saveTranscodingPreviewerState(SWTReader.transcodeAutomatically);
        } else {
            if (AutoUpdater.updateThread.isAlive()) {
                // The update is deferred and marked as user-approved and started, so the next
                // launch can continue it.
                AutoUpdater.updateDeferred = true;
                AutoUpdater.userDownloadConsent = true;
                AutoUpdater.startedDownloading = true;
                savePreviewerState(SWTReader.transcodeAutomatically);
            } else {
                saveTranscodingPreviewerState(SWTReader.transcodeAutomatically);
            }
            // Avoids starting a second hash of the same temp file.
            if (sha1Thread != null && sha1Thread.isAlive()) {
                LOG.info("Both forced Thread and downloadUpdate Thread is downloading");
            } else {
                final File file = new File(FileUtils.updateJarPath + "_tmp");
                sha1Thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        final String computeSha1 = FileUtils.computeSha1(file);
                        saveSHA1inState(computeSha1);
                    }
                });
                sha1Thread.start();
            }
        }
        // Removal happens before the count check below; a reader that is not in the list still
        // closes the display when the list is empty.
        iReaders.remove(reader);

        if (reader != null) {
            reader.closeBook();
        }

        // Once all the readers are closed, reset the skins and dispose the display unless it is to be kept
        if (iReaders.size() <= 0) {
            KindleSkinFactory.reset();
            if (!keepDisplay) {
                iDisplay.dispose();
            }
        }
        // Waits for the hash so the saved state includes the SHA-1 before the method returns.
        if (sha1Thread != null && sha1Thread.isAlive()) {
            try {
                sha1Thread.join();
            } catch (final InterruptedException e) {
                LOG.info("interrupted when waiting for calculating SHA1 of the partially downloaded file ");
            }
        }
        FlipSettings.readerClosed = true;
        return true;
    }

    /**
     * Writes a full snapshot of the static state. It goes to a _temp file first and is then
     * renamed over previewerstate.properties by the platform rename command.
     */
    public static void savePreviewerState(final String checkBoxState) {
        final Properties props = new Properties();
        props.put("FFmpeg_library_Path", ffmpegPath);
        props.put("Transcode_Automatically", checkBoxState);
        props.put("CHECKEDFORVERISON", AutoUpdater.checkedForVersion.toString());
        props.put("SHOWAUTOUPDATEKEY", String.valueOf(AutoUpdater.showAutoUpdateKey));
        props.put("JARLASTMODIFIED", String.valueOf(AutoUpdater.jarLastModified));
        props.put("STARTEDDOWNLOADING", String.valueOf(AutoUpdater.startedDownloading));
        props.put("USERINPUTFORCANDOWNLOAD", String.valueOf(AutoUpdater.userDownloadConsent));
        // Properties.put rejects null, so partialDownloadSha1 must not be null here.
        props.put("PARTIALLYDOWNLOADEDFILE", AutoUpdater.partialDownloadSha1);
        props.put("DEFAULT_DEVICE_MODE", String.valueOf(defaultDeviceMode));
        props.put("DEFAULT_ORIENTATION", String.valueOf(defaultOrientation));
        props.put("DISABLE_UDC", String.valueOf(isUdcDisabled));
        final File file = new File(System.getProperty("user.dir") + File.separator + "previewerstate.properties");
        final File tmpFile =
        new File(System.getProperty("user.dir") + File.separator + "previewerstate.properties_temp");
        try {

            final FileOutputStream output = new FileOutputStream(tmpFile);

            props.store(output, null);
            output.close();
            renameFile(file, tmpFile);
        } catch (final FileNotFoundException e) {
            LOG.log(Level.INFO, "Exception while creating the file to write the previewer state", e);
        } catch (final IOException e) {
            LOG.log(Level.INFO, "Exception while writing the previewer state into the file", e);
        }

    }

    /**
     * Reloads the saved AutoUpdater fields first so the write below keeps them and changes only
     * the transcode state.
     */
    public static void saveTranscodingPreviewerState(String saveTranscode) {
        AutoUpdater.loadPreviewerState();
        savePreviewerState(saveTranscode);
    }

    /**
     * Reloads first so the hash replaces only the partial-file entry and the other saved fields
     * stay as they were.
     */
    public static void saveSHA1inState(final String computeSha1) {
        AutoUpdater.loadPreviewerState();

        AutoUpdater.partialDownloadSha1 = computeSha1;
        savePreviewerState(SWTReader.transcodeAutomatically);
    }

    /**
     * Returns false when no command is available, the process fails, or it exits non-zero; in
     * those cases the temp file is kept. On success the temp file is deleted.
     */
    private static boolean renameFile(final File file, final File tmpFile) {
        final List<String> command = PlatformServices.getPlatform().getExecutionStringForFileRename(file, tmpFile);
        LOG.info("Command String: " + command);
        if (command.isEmpty()) {
            return false;
        }
        LOG.info("building process builder");
        final ProcessBuilder builder = new ProcessBuilder(command);
        // Stays at -1 when the process cannot start or is interrupted, so those cases count as
        // failure.
        int exitCode = -1;
        Process process = null;
        try {
            LOG.info("starting update");
            process = builder.start();
            exitCode = process.waitFor();
        } catch (final IOException e) {
            LOG.log(Level.SEVERE, "exception while running update for KindlePreviewer.exe ", e);
        } catch (final InterruptedException e) {
            LOG.log(Level.SEVERE, " interrupted while waiting for update process to complete", e);
        }

        if (exitCode != 0) {
            return false;
        }
        final boolean successful = tmpFile.delete();
        LOG.info("update file deleted " + successful);
        return true;
    }

    /**
     * Closes all reader windows.
     *
     * @return false if a reader window could not be closed, true otherwise
     */
    public boolean closePreviewer() {
        // Iterates over a copy because closeReaderWindow removes entries from iReaders.
        for (final SWTReader reader : new ArrayList<SWTReader>(iReaders)) {
            if (!closeReaderWindow(reader)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Show an error message on the screen.
     *
     * @param message
     *            error message
     * @param title
     *            title for error dialog
     */
    public void showErrorMessage(final String message, final String title) {
        // A throwaway shell is used as parent so the dialog does not depend on any reader window;
        // it is disposed after the modal box closes.
        final Shell shellDlg = new Shell(iDisplay);
        final MessageBox messageBox = new MessageBox(shellDlg, SWT.ICON_ERROR | SWT.OK);
        messageBox.setText(title);
        messageBox.setMessage(message);
        messageBox.open();
        shellDlg.dispose();
    }

    /**
     * This method is used to show the update message
     *
     * @param updateMessage
     *            message indicating that an update is available
     * @param versionNumber
     *            of the update
     */
    public void showUpdateMessage(final String updateMessage, final double versionNumber) {
        final UpdateDialogRunner runner = new UpdateDialogRunner(this, updateMessage, versionNumber);
        // syncExec blocks the caller until the dialog loop in the runner ends.
        Display.getDefault().syncExec(runner);
    }

    /**
     * returns execution string for opening mailto URL of E-Mail client.
     *
     * @param toAddress
     *            E-Mail address to which mail needs to be sent
     * @return the command for opening the URL to open E-Mail client
     */
    public abstract List<String> getMailingCommand(final String toAddress);

    /**
     * Opens the URL in the native broswer.
     *
     * @param url
     *            URL to open
     * @return the command for opening the URL in the native browser
     */
    public abstract List<String> openURLCommand(String url);

    /**
     * loads the update info from the URL configured as PREVIEWER_RELEASE_INFO_URL.
     *
     * @return Properties if successful, null otherwise.
     */
    protected Properties loadUpdateProperties() {
        final Properties props = new Properties();
        InputStream is = null;
        try {
            URL url = null;
            // A missing key makes new URL throw; that case is caught below and returns null.
            url =
            new URL(PlatformServices.getPlatform().getconfigProperty("PREVIEWER_RELEASE_INFO_URL"));
            is = url.openStream();
            props.load(is);
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, " exception while loading update info", e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    LOG.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }
        return props;
    }

    /**
     * returns the Double object of the string, null if conversion is unsuccessful.
     *
     * @param str
     *            String to convert to double
     * @return Double
     */
    protected Double converToDouble(final String str) {
        // Both null and empty input give null without logging; other unparseable text is logged
        // and also gives null.
        if (str == null || str.length() == 0) {
            return null;
        }

        Double value = null;
        try {
            value = new Double(str);
        } catch (final NumberFormatException e) {
            LOG.log(Level.WARNING, " error coverting double [" + str + "]", e);
        }

        return value;
    }

    /**
     * Opens a book in the local platform reader.
     *
     * @param path
     *            path of book to be opened
     * @return true if successful, otherwise false
     */

    public abstract boolean openBookInLocalPlatformReader(String path);

    /**
     * checks whether the native reader of the platform is available or not.
     *
     * @return true if available otherwise false
     */
    public abstract boolean isLocalPlatformReaderAvailable();

    /**
     * returns the CMD/CTRL key for the platform
     *
     * @return default "Ctrl" string for windows CMD for MAC
     */
    public abstract String getCmdCtrlKey();

    /**
     * Kindle For Platform String eg: "Kindle for PC" or "Kindle for Mac"
     *
     * @return kindle for particular platform string.
     */
    public abstract String getKindleForPlatformString();

    /**
     * Download URL for Kindle For Platform.
     *
     * @return url from where Kindle For Platform software can be dowloaded.
     */
    public abstract String getDownloadUrlForKindleForPlatform();

    /**
     * Gets height of window title bar
     *
     * @return the height of window title bar.
     */
    public abstract int getHeightOfTitleBar();

    /**
     * Gets height of menu bar
     *
     * @return the height of menu bar.
     */
    public abstract int getHeightOfMenuBar();

    /**
     * Opens about Dialog
     */
    public void openAboutDialog() {
        AboutDialog.show(iDisplay);
    }


    public void openAboutDialog(Shell shell) {
        AboutDialog.show(shell);
    }

    /**
     * Open Update Option dialog
     * @param parentShell
     */
    public void openUpdateOptionDialog(final Shell parentShell) {
        final UpdateOptionsRunner runner = new UpdateOptionsRunner(this, parentShell);
        Display.getDefault().syncExec(runner);
    }


    /**
     * Checks whether a platform specific application menu is present or not .
     *
     */
    public boolean hasApplicationMenu() {
        return false;
    }

    /**
     * sets background color for the menu.
     *
     * @param menu
     *            menu for which background color is to be set.
     */

    public abstract void setMenuBackGroundColor(final Menu menu);

    /**
     * returns true if Kindle Previewer's icon needs to be set as shell icon otherwise false.
     *
     * @return
     */

    public abstract boolean needShellIcon();

    /**
     * Plays Media i.e. Audio or Video in default media player.
     *
     * @ param absolutePathToMedia: absolute path to media than needs to be played.
     */
    public abstract boolean playMedia(String absolutePathToMedia);

    /**
     * Plays Media i.e. Audio or Video.Ask user to select a media player.
     *
     * @ param absolutePathToMedia: absolute path to media than needs to be played.
     */
    public abstract boolean playMediaWith(String absolutePathToMedia);

    /**
     * Returns execution string for displaying path to given resource in base directory to explorer. In Windows opens
     * explorer with given resource file selected. In Linux and Mac it opens resource as directory and displays its
     * content.
     *
     */
    public abstract List<String> getExplorerCommand(String resource);

    /**
     * Default name of the executable file specific to platform.
     *
     * @return exe file name
     */
    public abstract String getExeFileName();

    /**
     * Default name of the downloaded executable file specific to platform.
     *
     * @return exe file name
     */
    public abstract String getDownloadExeFileName();

    /**
     * Returns the execution string for renaming real installer file in the update package.
     *
     * @return list containing execution string.
     */
    public abstract List<String> getExecutionStringForRename();


    public String getFfmpegPath() {
        return ffmpegPath;
    }

    public void setFfmpegPath(final String filePath) {
        // Null is stored as "" because savePreviewerState puts this value into Properties, which
        // rejects null.
        if (filePath == null) {
            ffmpegPath = "";
        } else {
            ffmpegPath = filePath;
        }
    }

    public void setDefaultDeviceMode(int deviceMode) {
        defaultDeviceMode = deviceMode;
    }

    public void setDefaultOrientation(String orientation) {
        defaultOrientation = orientation;
    }

    /**
     * Rereads the file on every call and overwrites the cached flag; only the exact string "true"
     * counts, so a missing file or key means false.
     */
    public static boolean getUdcDisabled() {

        isUdcDisabled = false;
        final File file = new File(System.getProperty("user.dir") + File.separator + "previewerstate.properties");
        Properties prop = new Properties();

        if (file.exists()) {
            try {
                final FileInputStream fis = new FileInputStream(System.getProperty("user.dir") + File.separator + "previewerstate.properties");
                prop.load(fis);
                fis.close();
            } catch (final FileNotFoundException e) {
                LOG.info("[File Not Found Exception] unable to find previewerstate.properties file");
            } catch (final IOException e) {
                LOG.info("[IOException ] unable to load from previewerstate.properties file");
            }
        }
        String disableUDC = prop.getProperty("DISABLE_UDC");
        if (disableUDC == null) {

            isUdcDisabled = false;
        }
        else {
            if (disableUDC.equals("true")) {
                isUdcDisabled = true;

            } else {
                isUdcDisabled = false;
            }
        }
        return isUdcDisabled;

    }

    /**
     * Saved at once so that getUdcDisabled, which reads from disk, sees the new value.
     */
    public static void setUdcDisabled(boolean udcCheckBoxState) {
        isUdcDisabled = udcCheckBoxState;
        savePreviewerState(SWTReader.transcodeAutomatically);
    }

    /**
     * Return the extension of the ffmpeg library corresponding to the platform.
     *
     * @return a String(with the extension).
     */
    public abstract String getFfmpegFileExtension();

    /**
     * Returns the command for pass1 which should be executed to transcode media files using ffmpeg library.
     *
     * @param audioCommand
     * @param videoCommand
     * @param passLogFileName
     * @return
     */
    public abstract String[] getFfmpegPass1Command(String audioCommand, String videoCommand, String passLogFileName);

    /**
     * Returns the command for pass2 which should be executed to transcode media files using ffmpeg library.
     *
     * @param libpath
     * @param audioCommand
     * @param videoCommand
     * @param passLogFileName
     * @return
     */
    public abstract String[] getFfmpegPass2Command(String libpath, String audioCommand, String videoCommand,
            String passLogFileName);

    /**
     * Returns the command for renaming any hardcoded file names in the update to the right format for that version of
     * Kindle previewer.
     *
     * @param src
     * @param dest
     * @return
     */
    public abstract List<String> getExecutionStringForFileRename(File src, File dest);

    /*
     * Gets a custom text for viewing non-native content i.e content viewer applicable.
     */
    public abstract String getNativeReaderUnAvailableString();

    /*
     * Gets a custom text for book not opening in native content i.e content viewer applicable.
     */
    public abstract String getBookNotOpeningInNativeReaderString();

    /*
     * Gets a custom height for the font size i.e content viewer applicable.
     */
    public abstract int getTextFontSize();

    /*
     * Gets a custom environment variable required for an operation .
     */
    public abstract Map<String, String> getEnvironmentVariables();

    /*
     * Sets all the environment variable.
     */
    public abstract boolean setEnvironmentVariables();


    public abstract boolean isForcedThreadDownloading();

    public abstract boolean isAutoUpdateStartedDownloading();

    public String getOSVersion() {
        return this.OSVersion;
    }
}
