/*
 * Provides the abstract desktop base that starts the application, opens and closes reader windows,
 * and persists previewer state, leaving OS-specific commands and strings to subclasses. The
 * constructor builds the book file filters, clears the work directory when no other instance holds
 * the previewer lock, takes that lock, and calls setEnvironmentVariables. When that call reports a
 * restart it returns early; otherwise it initialises fonts, devices and the native library and
 * loads or creates an id. Windows are tracked in iReaders from newReaderWindow until
 * closeReaderWindow, which saves auto-update state and, after the last window, shuts devices down.
 * savePreviewerState writes the static fields (ffmpegPath, defaultDeviceMode, defaultOrientation,
 * isUdcDisabled) together with AutoUpdater's flags to a temp file and moves it over
 * previewerstate.properties with the platform rename command.
 */
package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.swt.AboutDialog;
import com.amazon.epub.reader.swt.MetricsReporter;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.amazon.dalvilix.common.utils.BookFormatUtils;
import com.amazon.dalvilix.common.utils.UtilityException;
import com.amazon.previewer.PreviewerUtils;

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
import java.util.Iterator;
import java.util.LinkedList;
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
 * iDisplay is not assigned in this class, yet newReaderWindow, showErrorMessage and
 * openAboutDialog all pass it on.
 */
public abstract class PlatformApplication {

    protected Display iDisplay;
    protected final Properties configProps;
    /**
     * Open windows: a reader is added before it runs and removed when its window closes, and an
     * empty list is one of the two conditions for shutdown.
     */
    protected List<SWTReader> iReaders = new ArrayList<SWTReader>();

    /**
     * Built once in the constructor and wrapped unmodifiable; it holds the single key "Books".
     */
    private final Map<String, String> iFilters;

    private boolean iIsInitialized;
    private final String[] iArgs;
    /**
     * Count of command-line books not yet started; closeReaderWindow shuts down only when it and
     * iReaders are both empty.
     */
    private int iBooksToOpen;

    protected static final Logger LOG = Logger.getLogger(PlatformApplication.class.getName());

    /**
     * Taken after cleanStartup has finished with its own short-lived lock on the same path.
     */
    private final FileLock previewerLock;
    private String OSName;
    private String OSVersion;
    /**
     * Static and shared by all instances; it is never null because it goes into a Properties
     * table, which rejects null values.
     */
    private static String ffmpegPath = "";
    private String kprID;
    private static int defaultDeviceMode = 0;
    private static String defaultOrientation = "Portrait";
    private static boolean isUdcDisabled = false;
    protected static boolean restart;  // set when setting the environment variables requires a restart
    public PlatformApplication(String[] args, Properties configProps) throws UtilityException {
        // configProps must be set before getStandardFilters runs, because that reads EPUB_SUPPORT
        // through isEPUBConversionSupported.
        if (configProps == null) {
            throw new IllegalStateException("cofiguration properties is null");
        }
        this.iArgs = args;

        this.configProps = configProps;
        iFilters = Collections.unmodifiableMap(getStandardFilters());
        // Runs before the long-lived lock below is taken; it takes and releases its own lock on
        // the same path.
        cleanStartup();
        previewerLock = PreviewerUtils.acquireFileLock(PreviewerUtils.previewerLockPath, true);
        OSName = System.getProperty("os.name").toLowerCase();
        OSVersion = System.getProperty("os.version").toLowerCase();
        // restart is static so it can be read after construction; when true, fonts, devices, the
        // native library and the id are all left uninitialised.
        restart = setEnvironmentVariables();
        if(restart){
            return;
        }
        FreeTypeFontManager.init(72);
        KindleDevices.initialize();
        BookViewManager_Iphone.loadNativeLibrary();
        checkUUID();
    }
    /*
     * Release the lock
     */
    void releaseLock(FileLock previewerLock) {
        // Any failure in release or close is logged, and the lock file is then deleted by path.
        try {
            previewerLock.release();
            // Left open, the file would be closed whenever it is collected, and closing any handle
            // of the lock file drops all of this process's locks on it, the long-lived one too.
            previewerLock.channel().close();
        } catch (Exception e) {
            LOG.log(Level.INFO, "Error while releaseing lock ", e);
            PreviewerUtils.deleteFile(PreviewerUtils.previewerLockPath);
        }
    }

    public String getKprID(){
        return kprID;
    }
    /**
     * Reads KPR_ID from lib/kpr.id under the working directory. On a first run the file is created
     * empty, no key is loaded, and a random UUID is generated and written back. If the write
     * fails, the UUID lives only in memory, so a new one is generated at the next start.
     */
    private void checkUUID(){
        String uuidPath=System.getProperty("user.dir") + File.separator + "lib" + File.separator
            + "kpr.id";
        File uuidFile = new File(uuidPath);
        if (!uuidFile.exists()) {
            try {
                // A failure to create the file is only logged; the load below is then skipped and
                // a new id is generated.
                uuidFile.createNewFile();
            } catch (IOException e) {
                LOG.info("[File Not Found Exception] unable to find "+"uuid file");
            }
        }
        Properties uuidProps = new Properties();// properties holding the kpr_id
        if (uuidFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(uuidPath);
                uuidProps.load(fis);
                fis.close();
            } catch (FileNotFoundException ex) {
                LOG.info("[File Not Found Exception] unable to find "+"uuid file");
            } catch (IOException ex) {
                LOG.info("[IOException ] unable to load from "+"uuid file");
            }
        }
        kprID=uuidProps.getProperty("KPR_ID");
        Properties tempProps = new Properties();// set properties for again saving in files
        if(kprID==null){
            kprID=UUID.randomUUID().toString();
            tempProps.put("KPR_ID", kprID);
            try {
                // Overwrites the whole file with the single KPR_ID entry.
                FileOutputStream fos = new FileOutputStream(uuidPath);
                tempProps.store(fos, null);
                fos.close();
            } catch (FileNotFoundException ex) {
                LOG.log(Level.INFO,"Exception while creating the file to write the uuid", ex);
            } catch (IOException ex) {
                LOG.log(Level.INFO, "Exception while writing the uuid into the file", ex);
            }
        }
        // Both metrics resets run on every construction that does not stop for a restart.
        MetricsReporter.resetAutoUpdateFields();
        MetricsReporter.resetBookFields();
    }

    /**
     * If the lock cannot be taken, another instance holds it and the LocalLib work directory is
     * left alone; otherwise the directory is deleted while the lock is held, then the lock is
     * released.
     */
    private void cleanStartup() {
        FileLock tempLock = PreviewerUtils.acquireFileLock(PreviewerUtils.previewerLockPath, false);
        if (tempLock == null) {
            // starting Previewer in second instance
            return;
        }
        // Delete the work-directory if it exists.
        PreviewerUtils.deleteDirectory(System.getProperty("user.dir") + File.separator + "LocalLib");
        releaseLock(tempLock);
    }

    /**
     * Returns null when the key is absent.
     */
    public String getconfigProperty(String aKey) {
        return configProps.getProperty(aKey);
    }

    /**
     * Opens one window per argument, each once the one before it has closed, or a single empty window
     * when there are none; a second call throws.
     */
    public synchronized void startReading() {
        if (iIsInitialized) {
            throw new IllegalStateException("Reading can be started only once");
        }
        iIsInitialized = true;
        if (iArgs.length == 0) {
            newReaderWindow();
        } else {
            // The counter drops before each window opens, so while the last argument's window is
            // open it is already zero and closing that window can shut down. With two arguments it
            // goes from 2 to 1 before the first window, so closing that first window does not shut
            // down.
            iBooksToOpen = iArgs.length;
            for (int i = 0; i < iArgs.length; i++) {
                iBooksToOpen--;
                newReaderWindow(iArgs[i]);
            }
        }
    }

    /**
     * Returns an SWT Display to create Shells and manage the event loop.
     * 
     * @return an SWT Display.
     */
    public Display getDisplay() {
        return iDisplay;
    }

    /**
     * Called from the constructor. With EPUB_SUPPORT enabled the full book filter is used;
     * otherwise only the Kindle filter is used.
     */
    protected Map<String, String> getStandardFilters() {
        Map<String, String> filterMap = new HashMap<String, String>();
        if (isEPUBConversionSupported()) {
            filterMap.put("Books", BookFormatUtils.getFullFileFilter());
        } else {
            filterMap.put("Books", BookFormatUtils.getKindleFileFilter());
        }
        return filterMap;
    }

    public Map<String, String> getFileFilters() {
        return iFilters;
    }

    public boolean isEPUBConversionSupported() {
        // A missing key counts as "true"; any value other than "true", ignoring case, disables
        // conversion.
        return configProps.getProperty("EPUB_SUPPORT", "true").equalsIgnoreCase("true");
    }

    public SWTReader newReaderWindow() {
        return newReaderWindow(null);
    }

    public SWTReader newReaderWindow(String bookPath) {
        return newReaderWindow(bookPath, false, KindleDevices.kindleDefault);
    }

    /**
     * The reader is added to iReaders before run, so it is counted as open while it runs; the
     * background start is requested for every window.
     */
    public SWTReader newReaderWindow(String bookPath, boolean takeFromLocal, ReaderPageBase device) {
        SWTReader reader = new SWTReader(iDisplay, takeFromLocal, device);
        iReaders.add(reader);
        PlatformLauncher.startBackground();
        reader.run(bookPath);
        return reader;
    }

    public boolean closeReaderWindow(SWTReader reader) {
        return closeReaderWindow(reader, false);
    }

    /**
     * Always returns true. While the auto-update thread is alive, this sets the cancel flag and
     * saves state when updateLock is held. If a non-empty partial download exists, it hashes that
     * file on a separate thread. A running AutoUpdater.updateThread also gets its flags set, state
     * saved and its temp file hashed, unless the first hashing thread is still alive. Hashing
     * threads are joined before returning, so the SHA-1 is stored by then.
     */
    public boolean closeReaderWindow(SWTReader reader, boolean takeFromLocal) {
        Thread updateThread = null;

        if (PlatformLauncher.autoUpdateThread != null && PlatformLauncher.autoUpdateThread.isAlive()) {
            if (PlatformLauncher.autoUpdateThread.isAlive()) {
                AutoUpdater.cancelled = true;
                if(AutoUpdater.updateLock!=null){
                    savePreviewerState(SWTReader.transcodeAutomatically);
                }
            }
            // The partial download is updateJarPath plus "_tmp"; it is hashed only when a download
            // was started, the file is non-empty and updateLock is held.
            final File tmpFileUpdate = new File(PreviewerUtils.updateJarPath + "_tmp");
            if (AutoUpdater.startedDownloading && tmpFileUpdate != null && tmpFileUpdate.exists()
                    && tmpFileUpdate.length() > 0 && AutoUpdater.updateLock != null) {
                updateThread = new Thread(new Runnable() {
                    public void run() {
                        String sha1String = AutoUpdater.computeSha1(tmpFileUpdate);
                        saveSHA1inState(sha1String);
                    }
                });
                updateThread.start();
            }
        }
        if (AutoUpdater.updateThread != null && AutoUpdater.updateThread.isAlive()) {
            if (AutoUpdater.updateThread.isAlive()) {
                // These flags are set before the save, so the stored state records a started,
                // consented download.
                AutoUpdater.userCancelled = true;
                AutoUpdater.userDownloadConsent = true;
                AutoUpdater.startedDownloading = true;
                savePreviewerState(SWTReader.transcodeAutomatically);
            } else {
                saveTranscodingPreviewerState(SWTReader.transcodeAutomatically);
            }
            if (updateThread != null && updateThread.isAlive()) {
                LOG.info("Both forced Thread and downloadUpdate Thread is downloading");
            } else {
                final File tempFileDownload = new File(PreviewerUtils.updateJarPath + "_tmp");
                updateThread = new Thread(new Runnable() {
                    public void run() {
                        String sha1String = AutoUpdater.computeSha1(tempFileDownload);
                        saveSHA1inState(sha1String);
                    }
                });
                updateThread.start();
            }
        } else {
            // With no update thread running, only the transcoding state is saved, after
            // AutoUpdater.loadPreviewerState is called.
            saveTranscodingPreviewerState(SWTReader.transcodeAutomatically);
        }

        iReaders.remove(reader);

        if (reader != null) {
            // The reader is removed from the list before it is closed, so the shutdown check below
            // already excludes it.
            reader.closeReader();
        }
        // When the last window closes and no book of the command line is left to open, devices shut
        // down; the display is also disposed unless takeFromLocal is set.
        if (iReaders.size() <= 0 && iBooksToOpen <= 0) {
            KindleDevices.shutdown();
            if (!takeFromLocal) {
                iDisplay.dispose();
            }
        }
        if (updateThread != null && updateThread.isAlive()) {
            try {
                updateThread.join(); // Wait for the threads to complete in this case for getting the SHA1 string in main thread to store in properties
            } catch (InterruptedException e) {
                LOG.info("interrupted when waiting for calculating SHA1 of the partially downloaded file ");
            }
        }
        // Set on every window close, not only on the last one.
        MetricsReporter.stopped = true;
        return true;
    }

    /**
     * Static and synchronized on the class, so saves from hashing threads and the UI thread do not
     * interleave. Every call writes the full key set, so any field not set in memory overwrites
     * the value on disk.
     */
    public static synchronized void savePreviewerState(String transcodeAutomatically) {
        Properties properties = new Properties();
        properties.put("FFmpeg_library_Path", ffmpegPath);
        properties.put("Transcode_Automatically", transcodeAutomatically);
        properties.put("CHECKEDFORVERISON",AutoUpdater.checkedForVersion.toString());
        properties.put("SHOWAUTOUPDATEKEY", String.valueOf(AutoUpdater.showAutoUpdate));
        properties.put("JARLASTMODIFIED", String.valueOf(AutoUpdater.jarLastModified));
        properties.put("STARTEDDOWNLOADING",String.valueOf(AutoUpdater.startedDownloading));
        properties.put("USERINPUTFORCANDOWNLOAD",String.valueOf(AutoUpdater.userDownloadConsent));
        properties.put("PARTIALLYDOWNLOADEDFILE", AutoUpdater.partialDownloadSha1);
        properties.put("DEFAULT_DEVICE_MODE", String.valueOf(defaultDeviceMode));
        properties.put("DEFAULT_ORIENTATION", String.valueOf(defaultOrientation));
        properties.put("DISABLE_UDC", String.valueOf(isUdcDisabled));
        File file = new File(System.getProperty("user.dir") + File.separator
                + "previewerstate.properties");
        File tempFile = new File(System.getProperty("user.dir") + File.separator
                + "previewerstate.properties" + "_temp");
        // The state goes to a _temp file first and is then moved over the real file by renameFile.
        try {
            FileOutputStream fos = new FileOutputStream(tempFile);
            properties.store(fos, null);
            fos.close();
            renameFile(file, tempFile);
        } catch (FileNotFoundException ex) {
            LOG.log(Level.INFO,
                    "Exception while creating the file to write the previewer state", ex);
        } catch (IOException ex) {
            LOG.log(Level.INFO,
                    "Exception while writing the previewer state into the file", ex);
        }
    }

    /**
     * Calls AutoUpdater.loadPreviewerState before writing, so the AutoUpdater fields come from
     * that call rather than from whatever was in memory.
     */
    public static synchronized void saveTranscodingPreviewerState(String transcodeAutomatically) {
        AutoUpdater.loadPreviewerState();
        savePreviewerState(transcodeAutomatically);
    }
    /**
     * Runs on the hashing threads started by closeReaderWindow; the new SHA-1 is set after
     * loadPreviewerState, so the reload cannot overwrite it.
     */
    public static synchronized void saveSHA1inState(String sha1String){
        AutoUpdater.loadPreviewerState();
        AutoUpdater.partialDownloadSha1 = sha1String;
        savePreviewerState(SWTReader.transcodeAutomatically);
    }
    public abstract List<String> getMailingCommand(String aStringToMail);
    public abstract List<String> openURLCommand(String url);



    /**
     * Runs the platform's rename command and waits for it. An empty command returns false; exit
     * code 0 deletes the temp file and returns true. An IOException or an interrupt leaves exitVal
     * at -1, so the result is false and the temp file is kept.
     */
    private static boolean renameFile(File originalFile, File tempFile) {
        List<String> list = PlatformLauncher.getPlatform().getExecutionStringForFileRename(originalFile, tempFile);
        LOG.info("Command String: " +list);
        if (list.isEmpty()) {
            return false;
        } else {
            LOG.info("building process builder");
            ProcessBuilder pbr = new ProcessBuilder(list);
            Process pr = null;
            int exitVal = -1;
            try {
                LOG.info("starting update");
                pr = pbr.start();
                exitVal = pr.waitFor();
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "exception while running update for KindlePreviewer.exe ", ex);
            } catch (InterruptedException ex) {
                LOG.log(Level.SEVERE, " interrupted while waiting for update process to complete",ex);
            }
            if (exitVal != 0) {
                return false;
            } else {
                boolean isFileDeleted = tempFile.delete();
                LOG.info("update file deleted " + isFileDeleted);
                return true;
            }
        }
    }

    public boolean closePreviewer() {

        // Iterates over a copy because closeReaderWindow removes each reader from iReaders during
        // the loop.
        List<SWTReader> list = new ArrayList<SWTReader>(iReaders);
        for (SWTReader reader : list) {
            if (!closeReaderWindow(reader)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Displays a modal error message
     * 
     * @param aMessage
     *            the message to be displayed
     * @param aTitle
     *            the title of the message box
     */
    public void showErrorMessage(String aMessage, String aTitle) {
        // A temporary shell is the dialog's parent; open blocks until the box is dismissed, and
        // the shell is disposed afterwards.
        Shell shell = new Shell(iDisplay);
        MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR
                | SWT.OK);
        dialog.setText(aTitle);
        dialog.setMessage(aMessage);
        dialog.open();
        shell.dispose();
    }

    /**
     * Displays a modal Download message
     * @param aMessage
     *            the message to be displayed
     * @param aMutiplierForPercentage
     *            factor applied to the shown progress percentage
     */
    public void showUpdateMessage(final String aMessage, final double aMutiplierForPercentage) {
        // syncExec blocks the calling thread until every open reader has been updated on the UI
        // thread; the list is copied so windows closing meanwhile do not affect the loop.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                LinkedList<SWTReader> currReaderList = new LinkedList<SWTReader>(iReaders);
                for (Iterator<SWTReader> iterator = currReaderList.iterator(); iterator.hasNext();) {
                    SWTReader swtReader = iterator.next();
                    if(swtReader!=null){
                        swtReader.showUpdateMessage(aMessage,aMutiplierForPercentage);
                    }

                }
            }
        });
    }

    /**
     * Loads the properties from the URL.
     *
     * @return Properties file
     */
    protected Properties loadUpdateProperties() {
        // Returns null on any failure, including a missing PREVIEWER_RELEASE_INFO_URL. The URL is
        // read from PlatformLauncher's platform instance, not from this object's configProps.
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = (new URL(PlatformLauncher.getPlatform().getconfigProperty("PREVIEWER_RELEASE_INFO_URL"))).openStream();
            props.load(is);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, " exception while loading update info", ex);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioException) {
                    LOG.log(Level.WARNING, ioException.getMessage(), ioException);
                }
            }
        }
        return props;
    }

    /**
     * Returns null for null, empty or unparsable input; "2.5" gives 2.5, and "abc" logs a warning
     * and gives null.
     */
    protected Double converToDouble(String stringForConversion) {
        Double returnvalue = null;
        if (stringForConversion == null || stringForConversion.length() == 0) {
            return  returnvalue;
        }
        try {
            returnvalue = new Double(stringForConversion);
        } catch (NumberFormatException ex) {
            LOG.log(Level.WARNING, " error coverting double [" + stringForConversion + "]", ex);
        }
        return returnvalue;
    }

    public abstract UpdateInfo getPlatformUpdateInfo();
    public abstract boolean openBookInLocalPlatformReader(String bookPath);
    public abstract boolean isLocalPlatformReaderAvailable();
    public abstract String getCmdCtrlKey();
    public abstract String getKindleForPlatformString();
    public abstract String getDownloadUrlForKindleForPlatform();
    public abstract int getHeightOfTitleBar();
    public abstract int getHeightOfMenuBar();
    public void openAboutDialog(){
        AboutDialog.show(iDisplay);
    }
    public void openAboutDialog(Shell aboutShell){
        AboutDialog.showFor(aboutShell);
    }
    public void  openUpdateOptionDialog(final Shell readerrShell){
        // syncExec runs the dialog on the UI thread and blocks the caller until it returns.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                new UpdateOptionsRunner(PlatformApplication.this, readerrShell).run();
            }
        });
    }
    public abstract void setMenuBackGroundColor(Menu menu);
    /**
     * Returns false by default; subclasses that show an application menu override it.
     */
    public boolean hasApplicationMenu() {
        return false;
    }
    public  abstract boolean needShellIcon();

    public abstract boolean playMedia(String aMediaToPlay);
    public abstract boolean playMediaWith(String aMediaToPlay);
    public abstract List<String> getExplorerCommand(String path);
    public abstract String getExeFileName();
    public abstract String getDownloadExeFileName();
    public abstract List<String> getExecutionStringForRename();
    public abstract boolean isForcedThreadDownloading();
    public abstract boolean isAutoUpdateStartedDownloading();
    public String getFfmpegPath(){
        return ffmpegPath;
    }
    public void setFfmpegPath(String ffmpegPath){
        // A null path is stored as "" because savePreviewerState puts this value into Properties.
        if(ffmpegPath==null){
            this.ffmpegPath="";
        }else{
            this.ffmpegPath=ffmpegPath;
        }
    }
    public void setDefaultDeviceMode(int deviceMode) {
        // Static and shared; it reaches the state file only at the next savePreviewerState.
        defaultDeviceMode = deviceMode;

    }
    public void setDefaultOrientation(String orientation) {
        defaultOrientation = orientation;
    }

    /**
     * Re-reads the state file on every call and updates the static flag. Only the exact value
     * "true" is treated as true; a missing file, missing key, unreadable file or any other value
     * gives false.
     */
    public static boolean getUdcDisabled() {

        isUdcDisabled = false;
        String path = System.getProperty("user.dir") + File.separator + "previewerstate.properties";

        File stateFile = new File(path);
        Properties stateProps = new Properties();
        if (stateFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(path);
                stateProps.load(fis);
                fis.close();
            } catch (FileNotFoundException ex) {
                LOG.info("[File Not Found Exception] unable to find " + "previewerstate.properties" + " file");
            } catch (IOException ex) {
                LOG.info("[IOException ] unable to load from " + "previewerstate.properties" + " file");
            }
        }

        String temp = stateProps.getProperty("DISABLE_UDC");
        if (temp == null) {
            isUdcDisabled = false;
            return isUdcDisabled;
        }
        if (temp.equals("true")) {
            isUdcDisabled = true;
        } else {
            isUdcDisabled = false;
        }
        return isUdcDisabled;
    }

    public static void setUdcDisabled(boolean flag) {
        // Unlike the device mode and orientation setters, this saves the state file immediately.
        isUdcDisabled = flag;
        savePreviewerState(SWTReader.transcodeAutomatically);
    }
    public abstract Map<String, String> getEnvironmentVariables();
    public abstract boolean setEnvironmentVariables();
    public abstract String getNativeReaderUnAvailableString();
    public abstract String getBookNotOpeningInNativeReaderString();
    public String getOSVersion() {
        return OSVersion;
    }
    public abstract String getFfmpegFileExtension();
    public abstract String[] getFfmpegPass1Command(String currentDevice,String ffmpegAbsoluteFilePath,String inputFilePath);
    public abstract String[] getFfmpegPass2Command(String currentDevice,String ffmpegAbsoluteFilePath,String inputFilePath,String outputFilePath);
    public abstract List<String> getExecutionStringForFileRename(File originalFile, File tempFile);
    public abstract int getTextFontSize();
}
