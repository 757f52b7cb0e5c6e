/*
 * Base for the desktop previewer's per-operating-system layer: it holds the SWT display, the list
 * of open reader windows, and the state file previewerstate.properties in the working directory.
 * The constructor checks the configuration, may delete LocalLib, takes a lock, and asks the
 * subclass to set environment variables; only when no restart is requested does it go on to set up
 * fonts, device profiles, crash handling and the installation id. startReading then opens windows,
 * and closeReaderWindow settles any update download in flight, hashes the partial download on a
 * background thread and saves state before closing a window. The static save methods share the
 * class lock, so state writes from the UI thread and from hashing threads run one at a time. Modal
 * dialogs for errors, update prompts and update options each run their own event loop until they
 * close.
 */
package com.amazon.epub.reader.plat;

import com.amazon.webreader.WebReaderWrapper;
import com.amazon.update.ApplicationState;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.swt.AboutDialog;
import com.amazon.epub.reader.swt.MetricsReporter;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.epub.reader.wrapper.CrashHandler;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.amazon.kindlepreview.common.reader.ReaderPage;
import com.amazon.dalvilix.common.utils.FormatUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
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

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Subclasses supply the platform specifics through the abstract methods. The constructor already
 * calls the overridable getStandardFilters and setEnvironmentVariables, so an override runs before
 * the subclass's own field initialisers.
 */
public abstract class PlatformPreviewer
{
    protected Display                 iDisplay;
    /**
     * Open reader windows. A window is added before it runs and removed when it closes; an empty
     * list marks the point where the crash handler stops and the display may be disposed.
     */
    protected List<SWTReader>         iReaders = new ArrayList<SWTReader>();
    protected static final Logger     LOG      = Logger.getLogger(PlatformPreviewer.class.getName());
    /**
     * Configuration given to the constructor and never null after construction; read by
     * getconfigProperty and isEPUBConversionSupported.
     */
    protected final Properties        configProps;
    /**
     * File-dialog filters, computed once in the constructor and wrapped read-only, so later
     * changes to EPUB_SUPPORT are not reflected.
     */
    private final Map<String, String> iFilters;
    /**
     * Guard that makes startReading a one-shot call.
     */
    private boolean                   iIsInitialized;
    private final String[]            iArgs;
    /**
     * Lock held from construction onward. It is taken after cleanStartup has had its own
     * short-lived attempt on the same lock name.
     */
    private final FileLock            previewerLock;
    private String                    OSName;
    private String                    OSVersion;
    /**
     * The static fields from here down are shared by every instance and written by the static
     * savePreviewerState, so a setter called on any instance affects the next save. ffmpegPath is
     * kept non-null by setFfmpegPath because Properties rejects null values.
     */
    private static String             ffmpegPath = "";
    /**
     * Result of setEnvironmentVariables; when true, the constructor skips all later
     * initialisation.
     */
    protected static boolean          restart;
    /**
     * Installation id, filled by checkUUID. It stays null when the constructor returns early for a
     * restart.
     */
    private String                    kprID;
    /**
     * Saved as DEFAULT_DEVICE_MODE. The default orientation and the UDC flag below are likewise
     * written with every state save.
     */
    private static int                defaultDeviceMode =0;
    private static String             defaultOrientation = "Portrait";
    private static boolean            isUdcDisabled = false;

    public PlatformPreviewer(String[] aArgs, Properties configProps)
    {
        // Checked first because getStandardFilters, called a few lines below, reads configProps
        // through isEPUBConversionSupported.
        if (configProps == null)
            throw new IllegalStateException("cofiguration properties is null");
        this.iArgs = aArgs;
        this.configProps = configProps;
        this.iFilters = Collections.unmodifiableMap(getStandardFilters());
        // cleanStartup must come before the lock acquisition below: it tries the same lock name
        // itself and deletes LocalLib only when its own attempt yields a lock.
        cleanStartup();
        previewerLock = WebReaderWrapper.acquireLock(WebReaderWrapper.lockName, true);
        // Both values are lower-cased once here, so callers of getOSName and getOSVersion can
        // compare against lower-case text.
        OSName = System.getProperty("os.name").toLowerCase();
        OSVersion = System.getProperty("os.version").toLowerCase();
        // The subclass decides whether a restart is needed. Returning true leaves fonts, device
        // profiles, the crash handler and kprID uninitialised for this instance.
        restart = setEnvironmentVariables();
        if (restart)
            return;
        FreeTypeFontManager.init(72);
        DeviceProfiles.initialize();
        BookViewManager_Iphone.init();
        CrashHandler.install();
        // checkUUID runs last, after the crash handler is installed, and it also resets the
        // metrics fields.
        checkUUID();
    }
    
    /**
     * Releases a lock. If release throws, the failure is logged at INFO and a second attempt is
     * made by lock name through forceRelease.
     */
    void releaseLock(FileLock lock){
        try {
        lock.release();
    } catch (Exception e) {
        LOG.log(Level.INFO,
            "Error while releaseing lock ", e);
        WebReaderWrapper.forceRelease(WebReaderWrapper.lockName);
    }
}
    
    

    public String getKprID()
    {
        return kprID;
    }

    /**
     * Reads or creates the installation id in lib/kpr.id under the working directory. A missing
     * file is first created empty, so a fresh install loads no properties, finds no KPR_ID,
     * generates a random UUID and writes the file with that single key. A file that exists but
     * cannot be read also gets a new id, which then overwrites it. If the write fails, the id
     * lives in memory for this run only.
     */
    private void checkUUID()
    {
        String uuidFile = System.getProperty("user.dir") + File.separator
                + "lib" + File.separator + "kpr.id";

        File kprIDFile = new File(uuidFile);
        // A failed creation is only logged. The exists check below then skips loading, and a new
        // id is generated.
        if (false == kprIDFile.exists())
        {
            try
            {
                kprIDFile.createNewFile();
            }
            catch (IOException e)
            {
                LOG.info("[File Not Found Exception] unable to find uuid file");
            }
        }

        Properties props = new Properties();
        if (true == kprIDFile.exists())
        {
            try
            {
                FileInputStream in = new FileInputStream(uuidFile);
                props.load(in);
                in.close();
            }
            catch (FileNotFoundException e)
            {
                LOG.info("[File Not Found Exception] unable to find uuid file");
            }
            catch (IOException e)
            {
                LOG.info("[IOException ] unable to load from uuid file");
            }
        }
        // A file that holds other keys but no KPR_ID is treated like an empty one. It is replaced
        // by a file holding only the new id, because the whole file is rewritten.
        kprID = props.getProperty("KPR_ID");
        Properties updateProps = new Properties();
        if (null == kprID)
        {
            kprID = UUID.randomUUID().toString();
            updateProps.put("KPR_ID", kprID);
            try
            {
                FileOutputStream out = new FileOutputStream(uuidFile);
                updateProps.store(out, null);
                out.close();
            }
            catch (FileNotFoundException e)
            {
                LOG.log(Level.INFO,
                        "Exception while creating the file to write the uuid",
                        e);
            }
            catch (IOException e)
            {
                LOG.log(Level.INFO, "Exception while writing the uuid into the file", e);
            }
        }
        // The metrics resets run whether or not the id was new.
        MetricsReporter.resetAutoUpdateFields();
        MetricsReporter.resetBookFields();
    }

    /**
     * Tries to take the previewer lock without keeping it. Only when that call returns a lock is
     * LocalLib under the working directory deleted; the lock is then released so the constructor
     * can take it again and keep it.
     */
    private void cleanStartup()
    {
        FileLock lock = WebReaderWrapper.acquireLock(WebReaderWrapper.lockName,
                false);
        if (lock != null)
        {
            WebReaderWrapper.deleteDirectory(
                    System.getProperty("user.dir") + File.separator + "LocalLib");
            releaseLock(lock);
        }

    }

    /**
     * Returns null for a missing key; no default is applied.
     */
    public String getconfigProperty(String pName)
    {
        return configProps.getProperty(pName);
    }

    /**
     * Opens the first windows, once only; a second call throws IllegalStateException. With no
     * arguments one empty window opens. With arguments {"a.epub","b.epub"}, two windows open in
     * that order, each through newReaderWindow(String) with the largest device profile.
     */
    public synchronized void startReading()
    {
        if (iIsInitialized)
            throw new IllegalStateException(
                    "Reading can be started only once");

        iIsInitialized = true;

        if (iArgs.length == 0)
        {
            newReaderWindow();
        }
        else
        {
            for (int i = 0; i < iArgs.length; i++)
            {
                newReaderWindow(iArgs[i]);
            }
        }
    }

    public Display getDisplay()
    {
        return iDisplay;
    }

    protected Map<String, String> getStandardFilters()
    {
        Map<String, String> filters = new HashMap<String, String>();
        // A missing EPUB_SUPPORT counts as supported, so the broader filter pattern is the
        // default.
        if (this.isEPUBConversionSupported())
        {
            filters.put("Books", FormatUtilities.getAllFilterPattern());
        }
        else
        {
            filters.put("Books", FormatUtilities.getKindleFilterPattern());
        }
        return filters;
    }

    public Map<String, String> getFileFilters()
    {
        return iFilters;
    }

    /**
     * Only the text "true" in any letter case, or an absent key, enables conversion; "yes" or "1"
     * disables it.
     */
    public boolean isEPUBConversionSupported()
    {
        return this.configProps.getProperty("EPUB_SUPPORT", "true")
                .equalsIgnoreCase("true");
    }

    public abstract UpdateInfo getPlatformUpdateInfo();

    public SWTReader newReaderWindow()
    {
        return newReaderWindow(null);
    }

    /**
     * Uses the largest device profile and lets the display be disposed when this turns out to be
     * the last window closed.
     */
    public SWTReader newReaderWindow(String filename)
    {
        return newReaderWindow(filename, false, DeviceProfiles.maxProfile);
    }

    /**
     * The reader is registered in iReaders before run is called, so code reached from run already
     * sees it as open. PlatformManager.launch is called for every new window, not only the first.
     */
    public SWTReader newReaderWindow(String filename, boolean keepDisplay,
            ReaderPage rPage)
    {
        SWTReader ret = new SWTReader(iDisplay,keepDisplay,rPage);
        iReaders.add(ret);
        PlatformManager.launch();
        ret.run(filename);
        return ret;
    }

    public boolean closeReaderWindow(SWTReader pReader)
    {
        return closeReaderWindow(pReader, false);
    }

    /**
     * Closes one reader after settling the state of any update download. If the platform's update
     * thread is alive, a forced stop is flagged, the state is saved when a forced thread exists,
     * and a non-empty partial download is hashed on a background thread. If the state's
     * auto-update thread is alive, the download is marked forced and consented and saved, and the
     * partial file is hashed unless a hash thread already runs. Otherwise, unless a forced-state
     * save already happened, only the transcoding settings are saved.
     */
    public boolean closeReaderWindow(SWTReader pReader, boolean keepDisplay)
    {
        Thread calcSHA1 = null;
        boolean forcedStateSaved = false;
        if (PlatformManager.autoUpdateThread != null
                && PlatformManager.autoUpdateThread.isAlive())
        {

            // Forced download in progress
            if (PlatformManager.autoUpdateThread.isAlive())
            {
                ApplicationState.forcedStop = true;
                if ( ApplicationState.forcedThread != null)
                {
                    savePreviewerState(SWTReader.transcodeAutomatically);
                    // forcedStateSaved records this save, so the fallback save further down does
                    // not replace it with cleared download state.
                    forcedStateSaved = true;
                }
            }
            // The partial download is basePath with "_tmp" appended. The hash thread starts only
            // if that file exists, is longer than zero, a download has started and a forced thread
            // exists.
            final File tmpFile = new File(WebReaderWrapper.basePath + "_tmp");
            if (ApplicationState.downloadStarted == true)
            {
                // forced thread

                if (tmpFile != null && tmpFile.exists()
                        && tmpFile.length() > 0
                        && ApplicationState.forcedThread != null)
                {
                    // The hash runs off the calling thread. saveSHA1inState then writes it under
                    // the class lock, so it waits behind any save already in progress.
                    calcSHA1 = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            PlatformPreviewer.saveSHA1inState(ApplicationState
                                    .computeSha1(tmpFile));
                        }
                    });
                    calcSHA1.start();
                }
            }
        }

        if (ApplicationState.autoUpdateThread != null
                && ApplicationState.autoUpdateThread.isAlive())
        {

            // Auto-update download in progress
            if (ApplicationState.autoUpdateThread.isAlive())
            {
                // Holding the class lock keeps the three flags and the save together: a static
                // synchronized save from a hash thread cannot run between setting these flags and
                // writing them.
                synchronized (PlatformPreviewer.class)
                {
                    ApplicationState.forcedDownload = true;
                    ApplicationState.userDownloadConsent = true;
                    ApplicationState.downloadStarted = true;
                    savePreviewerState(SWTReader.transcodeAutomatically);
                }
            }
            // Not Downloading
            else
                saveTranscodingPreviewerState(SWTReader.transcodeAutomatically);
            
            // At most one hash thread is started per close, because the one from the forced branch
            // already covers the same temp file.
            if ( calcSHA1 != null && calcSHA1.isAlive()){
                // calcSHA1 thread is already running
                LOG.info("Both forced Thread and downloadUpdate Thread is downloading");
            }
            else {
                // This is the same basePath plus "_tmp" file that the forced branch hashes.
                final File file = new File(WebReaderWrapper.basePath + "_tmp");
                calcSHA1 = new Thread( new Runnable(){
                public void run(){
                    PlatformPreviewer.saveSHA1inState(ApplicationState
                        .computeSha1(file));
                }
            });
            calcSHA1.start();
            }
        }
        else if (!forcedStateSaved)
        {
            // When no auto-update download is active and no forced download state was saved, the
            // download part of the state is cleared and only the transcoding and related settings
            // are kept.
            saveTranscodingPreviewerState(SWTReader.transcodeAutomatically);
        }

        // A null pReader still goes through the state handling above, but nothing is closed.
        iReaders.remove(pReader);
        if (pReader != null)
            pReader.closeReader();
        // When the last reader goes, the crash handler shuts down and the display is disposed,
        // unless keepDisplay asks to keep it for a following window.
        if (iReaders.size() <= 0)
        {
            CrashHandler.shutdown();
            if (!keepDisplay)
                iDisplay.dispose();
        }
        // The wait comes after the reader is closed and the display possibly disposed, but the
        // method returns only once the hash has been saved. An interrupt ends the wait early while
        // the hash thread keeps running.
        if ( calcSHA1 != null){
            // waiting for Sha1 calculation to be completed
            if ( calcSHA1.isAlive()){
                try
                {
                    calcSHA1.join();
                }
                catch (InterruptedException e)
                {
                    LOG.info("interrupted when waiting for calculating SHA1 of the partially downloaded file ");
                }
            }
        }
        // Set on every close, not only the last one.
        MetricsReporter.stopped = true;
        return true;
    }

    /**
     * Writes the full state record: the tool path, the transcoding option, update bookkeeping from
     * ApplicationState and the static defaults. It first writes previewerstate.properties_temp,
     * then hands both files to renameFile. Properties.put throws NullPointerException on a null
     * value, so each value put here must be non-null. String.valueOf turns a null orientation into
     * the text "null". A failed write is logged at INFO, and the old state file is left untouched.
     */
    public static synchronized void savePreviewerState(String transciptionOption)
    {
        Properties updateProps = new Properties();
        updateProps.put("FFmpeg_library_Path", ffmpegPath);
        updateProps.put("Transcode_Automatically", transciptionOption);
        updateProps.put("CHECKEDFORVERISON",
                ApplicationState.checkedVersion.toString());
        updateProps.put("SHOWAUTOUPDATEKEY",
                String.valueOf(ApplicationState.showAutoUpdate));
        updateProps.put("JARLASTMODIFIED",
                String.valueOf(ApplicationState.jarLastModified));
        updateProps.put("STARTEDDOWNLOADING",
                String.valueOf(ApplicationState.downloadStarted));
        updateProps.put("USERINPUTFORCANDOWNLOAD",
                String.valueOf(ApplicationState.userDownloadConsent));
        updateProps.put("PARTIALLYDOWNLOADEDFILE",
                ApplicationState.partialFile);
        updateProps.put("DEFAULT_DEVICE_MODE",String.valueOf(defaultDeviceMode));
        updateProps.put("DEFAULT_ORIENTATION",String.valueOf(defaultOrientation));
        // getUdcDisabled reads DISABLE_UDC back by this exact spelling, so the key must stay
        // unchanged.
        updateProps.put("DISABLE_UDC",String.valueOf(isUdcDisabled));
        File previewerStateFile = new File(System.getProperty("user.dir")
                + File.separator + "previewerstate.properties");
        File previewerStateTempFile = new File(System.getProperty("user.dir")
                + File.separator + "previewerstate.properties_temp");
        try
        {
            FileOutputStream out = new FileOutputStream(previewerStateTempFile);
            updateProps.store(out, null);
            out.close();
            // renameFile gets the real state file first and the temp file second. After a zero
            // exit code it deletes the second file, which here is the temp file.
            renameFile(previewerStateFile, previewerStateTempFile);
        }
        catch (FileNotFoundException e)
        {
            LOG.log(Level.INFO,
                    "Exception while creating the file to write the previewer state",
                    e);
        }
        catch (IOException e)
        {
            LOG.log(Level.INFO,
                    "Exception while writing the previewer state into the file",
                    e);
        }
    }

    /**
     * clearState runs before the save, so the record written carries whatever download values
     * clearState leaves, along with the transcoding option and the static defaults.
     */
    public static synchronized void saveTranscodingPreviewerState(String transciptionOption)
    {
        ApplicationState.clearState();
        savePreviewerState(transciptionOption);
    }

    /**
     * Records the hash of the partial download: the state is cleared, partialFile is set to the
     * hash, then everything is saved. Because the method is static synchronized, it waits while
     * another save holds the class lock, and whichever save runs last decides what the file holds.
     */
    public static synchronized void saveSHA1inState(String Sha1)
    {
        ApplicationState.clearState();
        ApplicationState.partialFile = Sha1;

        savePreviewerState(SWTReader.transcodeAutomatically);
    }

    /**
     * Runs the platform's rename command for the two files and waits for it. The result is false
     * when the platform returns no command, the process cannot start, the wait is interrupted (the
     * exit value stays -1), or the exit code is non-zero; in each of these cases newName stays in
     * place. Only on exit code 0 is newName deleted and true returned.
     */
    private static boolean renameFile(File oldName, File newName)
    {
        List<String> renameCommand = PlatformManager.getPlatform()
                .getExecutionStringForFileRename(oldName, newName);
        LOG.info("Command String: " + renameCommand);
        // isEmpty would throw on null, so the platform has to return at least an empty list.
        if (renameCommand.isEmpty())
            return false;

        LOG.info("building process builder");
        ProcessBuilder pBld = new ProcessBuilder(renameCommand);
        Process updateProc = null;
        int exitValue = -1;
        try
        {
            LOG.info("starting update");
            updateProc = pBld.start();
            exitValue = updateProc.waitFor();
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE,
                    "exception while running update for KindlePreviewer.exe ",
                    e);
        }
        catch (InterruptedException e)
        {
            LOG.log(Level.SEVERE,
                    " interrupted while waiting for update process to complete",
                    e);
        }

        if (exitValue != 0)
        {
            return false;
        }

        boolean deleted = newName.delete();
        LOG.info("update file deleted " + deleted);
        return true;
    }

    /**
     * Works on a copy because closeReaderWindow removes each reader from iReaders while the loop
     * runs. It stops at the first close that reports false and leaves the remaining readers open.
     */
    public boolean closePreviewer()
    {
        List<SWTReader> toC = new ArrayList<SWTReader>(iReaders);
        for (SWTReader r : toC)
        {
            if (!closeReaderWindow(r))
                return false;
        }

        return true;
    }

    /**
     * The temporary shell only parents the modal box. open blocks until the user dismisses the
     * box, and the shell is disposed after that.
     */
    public void showErrorMessage(String aMessage, String aTitle)
    {
        Shell shell = new Shell(iDisplay);
        MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR
                | SWT.OK);
        mb.setText(aTitle);
        mb.setMessage(aMessage);
        mb.open();
        shell.dispose();
    }

    /**
     * Shows the modal update prompt on the default display's UI thread through syncExec, so a
     * calling thread waits until the user answers. The answer goes straight into ApplicationState:
     * Yes sets download consent, No clears consent and turns off further auto-update prompts, and
     * the third button clears consent only.
     */
    public void showUpdateMessage(String aMessage, double version)
    {
        Display display = Display.getDefault();

        display.syncExec(new Runnable()
        {

            public void run()
            {
                Shell letter = new Shell(iDisplay);
                ShellDialog letterDialog = new ShellDialog()
                {
                    @Override
                    protected void buildContent(Shell aShell)
                    {
                        aShell.setText(SWTReader
                                .getKprMessages().getString("download_update"));
                        aShell.setLayout(new MigLayout("fill"));
                        Label msg = new Label(aShell, SWT.NONE);
                        msg.setText(aMessage
                                + "\n"
                                + SWTReader
                                        .getKprMessages()
                                        .getString(
                                                "download_update_question"));
                        msg.setLayoutData("grow, push, span, wrap 20");

                        Link link = new Link(aShell, SWT.NONE);
                        // The release-notes address is resolved while the dialog is built, so the
                        // network probe in getReleaseNotesUrl delays the dialog's appearance.
                        link.setText("<a href=\""
                                + getReleaseNotesUrl(version)
                                + "\">"
                                + SWTReader.getKprMessages().getString(
                                        "release_notes") + "</a>");

                        link.setLayoutData("align left,width 150");

                        link.addSelectionListener(new SelectionAdapter()
                        {
                            public void widgetSelected(SelectionEvent e)
                            {
                                // e.text carries the link's href, which the platform turns into a
                                // command that opens it. A failure to start that command is only
                                // logged.
                                List<String> command = PlatformManager
                                        .getPlatform().openURLCommand(e.text);
                                ProcessRunner2 runner = new ProcessRunner2(
                                        command, false);
                                try
                                {
                                    runner.start();
                                }
                                catch (IOException e1)
                                {
                                    LOG.log(Level.WARNING,"Unexpected Error While Executing exec Command",e1);
                                }

                            }
                        });

                        Button yes = new Button(aShell, SWT.PUSH);
                        yes.setText(SWTReader.getKprMessages().getString(
                                "yes"));
                        yes.setLayoutData("width 60");
                        yes.addSelectionListener(new SelectionListener()
                        {

                            public void widgetSelected(SelectionEvent e)
                            {
                                // A click sets consent and closes the dialog. The
                                // default-selection callback below sets the same value but leaves
                                // the dialog open.
                                ApplicationState.userDownloadConsent = true;
                                close();
                            }

                            public void widgetDefaultSelected(SelectionEvent e)
                            {
                                ApplicationState.userDownloadConsent = true;
                            }
                        });
                        aShell.setDefaultButton(yes);
                        Button no = new Button(aShell, SWT.PUSH);
                        no.setText(SWTReader.getKprMessages().getString("no"));
                        no.setLayoutData("width 60");
                        no.addSelectionListener(new SelectionListener()
                        {

                            public void widgetSelected(SelectionEvent e)
                            {
                                ApplicationState.userDownloadConsent = false;
                                // Unlike the third button, No also turns off showAutoUpdate, which
                                // savePreviewerState writes as SHOWAUTOUPDATEKEY.
                                ApplicationState.showAutoUpdate = false;
                                close();
                            }

                            public void widgetDefaultSelected(SelectionEvent e)
                            {
                                ApplicationState.userDownloadConsent = false;
                            }
                        });

                        Button r = new Button(aShell, SWT.PUSH);
                        r.setText(SWTReader.getKprMessages().getString(
                                "Remaind_Later"));
                        r.setLayoutData("width 120");
                        r.addSelectionListener(new SelectionListener()
                        {

                            public void widgetSelected(SelectionEvent e)
                            {
                                ApplicationState.userDownloadConsent = false;
                                close();
                            }

                            public void widgetDefaultSelected(SelectionEvent e)
                            {
                                ApplicationState.userDownloadConsent = false;
                            }
                        });
                    }

                    // Probes the versioned notes file and otherwise falls back to the bundle's
                    // default address. The double is appended as text, so 3.0 gives "...3.0.txt"
                    // and 2.15 gives "...2.15.txt". Only an HTTP connection answering 200 replaces
                    // the default; any other code, a non-HTTP connection, a malformed URL or an
                    // I/O error keeps it.
                    private String getReleaseNotesUrl(double version)
                    {
                        String defaultURL = SWTReader.getKprMessages()
                                .getString("release_notes_url");
                        try
                        {
                            String versionURL = SWTReader.getKprMessages()
                                    .getString("release_notes_url_version")
                                    + version + ".txt";
                            URL url;
                            url = new URL(versionURL);
                            URLConnection conn = url.openConnection();
                            if (conn != null
                                    && (conn instanceof HttpURLConnection))
                            {
                                HttpURLConnection httpConn = (HttpURLConnection) conn;
                                httpConn.connect();
                                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
                                {
                                    defaultURL = versionURL;
                                    httpConn.disconnect();
                                }
                            }
                        }
                        catch (MalformedURLException e)
                        {
                            // ignore the error and return defaultURL
                        }
                        catch (IOException e)
                        {
                            // ignore the error and return defaultURL
                        }
                        return defaultURL;
                    }
                };
                int st = SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL;
                letterDialog.openWithStyle(letter, st);
                Display cDisplay = letterDialog.getShell().getDisplay();
                // A nested event loop keeps dispatching until the dialog's shell is disposed, so
                // run, and with it syncExec, returns only after the dialog has closed.
                while (letterDialog.getShell() != null
                        && !letterDialog.getShell().isDisposed())
                {
                    if (!cDisplay.readAndDispatch())
                    {
                        cDisplay.sleep();
                    }
                }
            }

        });
    }

    public abstract List<String> getMailingCommand(final String subject);

    public abstract List<String> openURLCommand(final String url);

    /**
     * Loads release information from the address in the PREVIEWER_RELEASE_INFO_URL setting, taken
     * from PlatformManager.getPlatform() rather than from this instance. Any failure, including a
     * missing setting, is logged and yields null rather than an empty Properties, so callers must
     * check for null.
     */
    protected Properties loadUpdateProperties()
    {
        Properties props = new Properties();

        InputStream in = null;
        try
        {
            URL updateURL = new URL(PlatformManager.getPlatform().getconfigProperty(
                    "PREVIEWER_RELEASE_INFO_URL"));
            in = updateURL.openStream();
            props.load(in);
            return props;
        }
        catch (Exception e)
        {
            LOG.log(Level.SEVERE," exception while loading update info",e);
            return null;
        }
        finally
        {
            // The stream is closed in finally even after a successful return; a failure to close
            // is only logged.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    LOG.log(Level.WARNING,e.getMessage(),e);
                }
            }
        }
    }

    /**
     * Null or empty text gives null. Text that does not parse, such as "1.2.3", is logged and also
     * gives null. "2.10" gives 2.1.
     */
    protected Double converToDouble(String value)
    {
        if (value == null || value.length() == 0)
            return null;

        Double ret = null;
        try
        {
            ret = new Double(value);
        }
        catch (NumberFormatException e)
        {
            LOG.log(Level.WARNING, " error coverting double [" + value
                    + "]", e);
        }

        return ret;
    }

    public abstract boolean openBookInLocalPlatformReader(String aFile);

    public abstract boolean isLocalPlatformReaderAvailable();

    public abstract int getHeightOfMenuBar();

    public abstract String getCmdCtrlKey();

    public abstract String getKindleForPlatformString();

    public abstract String getDownloadUrlForKindleForPlatform();

    public abstract int getHeightOfTitleBar();

    public void openAboutDialog()
    {
        AboutDialog.showDialog(iDisplay);
    }

    public void openAboutDialog(Shell aShell)
    {
        AboutDialog.showDialogFor(aShell);
    }
    
    /**
     * Shows the modal dialog for choosing how updates are handled. It is parented to aShell and
     * runs synchronously on the default display's UI thread. The current choice is loaded from the
     * UPDATEOPTIONDIALOG preference, which defaults to true and so selects the download option.
     */
    public void openUpdateOptionDialog(final Shell aShell)
    {
        Display display = Display.getDefault();

        display.syncExec(new Runnable()
        {

            public void run()
            {
                Shell letter = new Shell(aShell);

                ShellDialog letterDialog = new ShellDialog()
                {
                    @Override
                    protected void buildContent(Shell aShell)
                    {
                        aShell.setText(SWTReader
                                .getKprMessages().getString("Help_Update_Options"));
                        aShell.setLayout(new MigLayout("fill"));
                        Label msg = new Label(aShell, SWT.NONE);
                        msg.setText(SWTReader
                                        .getKprMessages()
                                        .getString(
                                                "update_available"));
                        msg.setLayoutData("wrap 10");
                        
                        // updateChoice is overwritten from the preference each time the dialog is
                        // built, so an earlier radio click that was never confirmed is discarded.
                        ApplicationState.updateChoice = ApplicationState.preferences.getBoolean("UPDATEOPTIONDIALOG", true);
                        final Button[] radio = new Button[2];
                        // the radio buttons are placed on the dialog's own shell
                        radio[0] = new Button(dialogShell, SWT.RADIO); 
                        radio[0].setText(SWTReader
                                .getKprMessages().getString(
                                        "update_available_inform"));
                        radio[0].setLayoutData("wrap");
                     
                        radio[1] = new Button(dialogShell, SWT.RADIO); 
                        radio[1].setText(SWTReader
                                .getKprMessages().getString(
                                        "update_available_download"));
                        radio[1].setLayoutData("wrap");
                        if(ApplicationState.updateChoice)
                            radio[1].setSelection(true);
                        else
                            radio[0].setSelection(true);
                        
                        // radio[0], the inform-only option, maps to false, and radio[1], the
                        // download option, maps to true. A click changes updateChoice in memory
                        // only.
                        radio[0].addSelectionListener(new SelectionListener(){
                            public void widgetSelected(SelectionEvent arg0)
                            {
                                ApplicationState.updateChoice = false;
                            }

                            public void widgetDefaultSelected(SelectionEvent arg0)
                            {
                            }
                            
                        });
                        radio[1].addSelectionListener(new SelectionListener(){
                            public void widgetSelected(SelectionEvent arg0)
                            {
                                ApplicationState.updateChoice = true;
                            }

                            public void widgetDefaultSelected(SelectionEvent arg0)
                            {
                                ApplicationState.updateChoice = true;
                            }
                            
                        });
                        
                        // The empty label fills a layout cell ahead of the OK button.
                        Label dummyLabel = new Label(aShell, SWT.NONE);
                        dummyLabel.setLayoutData("align center");
                        
                        Button yes = new Button(aShell, SWT.PUSH);
                        yes.setText(SWTReader.getKprMessages().getString(
                                "ok"));
                        yes.setLayoutData("width 60");
                        yes.addSelectionListener(new SelectionListener()
                        {

                            public void widgetSelected(SelectionEvent e)
                            {
                                // The choice is written to preferences only here. Until OK is
                                // pressed, a radio click changes updateChoice in memory only.
                                ApplicationState.preferences.putBoolean("UPDATEOPTIONDIALOG", ApplicationState.updateChoice);
                                close();
                            }

                            public void widgetDefaultSelected(SelectionEvent e)
                            {
                            }
                        });
                        aShell.setDefaultButton(yes);                        
                    }                    
                };
                int st = SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL;
                letterDialog.openWithStyle(letter, st);
                // As in showUpdateMessage, the caller of syncExec stays blocked until the dialog
                // shell is disposed.
                Display cDisplay = letterDialog.getShell().getDisplay();
                while (letterDialog.getShell() != null
                        && !letterDialog.getShell().isDisposed())
                {
                    if (!cDisplay.readAndDispatch())
                    {
                        cDisplay.sleep();
                    }
                }
            }

        });
    }
    
    /**
     * Defaults to no application-level menu; a platform subclass may override this.
     */
    public boolean hasApplicationMenu()
    {
        return false;
    }

    public abstract void setMenuBackGroundColor(Menu menu);

    public abstract boolean needShellIcon();

    public abstract boolean playMedia(String mediaPath);

    public abstract boolean playMediaWith(String mediaPath);

    public abstract List<String> getExplorerCommand(String dir);

    public abstract String getExeFileName();

    public abstract String getDownloadExeFileName();

    public abstract List<String> getExecutionStringForRename();

    public String getFfmpegPath()
    {
        return ffmpegPath;
    }

    /**
     * A null argument is stored as an empty string, so savePreviewerState's Properties.put does
     * not fail on a null value.
     */
    public void setFfmpegPath(String ffmpegLine)
    {
        if (ffmpegLine == null)
            ffmpegPath = "";
        else
            ffmpegPath = ffmpegLine;
    }
    
    /**
     * Only updates the shared static value. It reaches the state file on the next
     * savePreviewerState call.
     */
    public void setDefaultDeviceMode(int defaultDeviceMode)
    {
        PlatformPreviewer.defaultDeviceMode = defaultDeviceMode;
    }
    
    /**
     * A null value is later written as the text "null", because savePreviewerState passes it
     * through String.valueOf.
     */
    public void setDefaultOrientation(String defaultOrientation)
    {
        PlatformPreviewer.defaultOrientation = defaultOrientation;
    }
    
    /**
     * Re-reads previewerstate.properties and refreshes the shared isUdcDisabled flag, so later
     * saves write what was read. A missing file, an unreadable file or a missing DISABLE_UDC key
     * gives false. Only the exact lower-case text "true" gives true, so "TRUE" counts as false.
     */
    public static boolean getUdcDisabled()
    {
        // Reset first, so a failed read leaves false rather than the previous value.
        isUdcDisabled = false;
        String previewerStateFile = System.getProperty("user.dir")
                + File.separator + "previewerstate.properties";
        File kprStateFile = new File(previewerStateFile);
        Properties props = new Properties();
        if (true == kprStateFile.exists())
        {
            try
            {
                FileInputStream in = new FileInputStream(previewerStateFile);
                props.load(in);
                in.close();
            }
            catch (FileNotFoundException e)
            {
                LOG.info("[File Not Found Exception] unable to find previewerstate.properties file");
            }
            catch (IOException e)
            {
                LOG.info("[IOException ] unable to load from previewerstate.properties file");
            }
        }
        String isDisabled = props.getProperty("DISABLE_UDC");
        if (null == isDisabled)
        {
            isUdcDisabled = false;
            return isUdcDisabled;
        }
        if (isDisabled.equals("true"))
        {
            isUdcDisabled = true;
        }
        else
        {
            isUdcDisabled = false;
        }
        return isUdcDisabled;
    }

    /**
     * Saves at once with the current transcoding option, so the new value and all other shared
     * state are written in a single save.
     */
    public static void setUdcDisabled(boolean isUdcDisabled)
    {
        PlatformPreviewer.isUdcDisabled = isUdcDisabled;
        savePreviewerState(SWTReader.transcodeAutomatically);
    }

    public abstract String getFfmpegFileExtension();

    public abstract String[] getFfmpegPass1Command(String bookDirectory,
            String movieIn, String options);

    public abstract String[] getFfmpegPass2Command(String movieIn,
            String bookDirectory, String movieOut, String options);

    /**
     * renameFile runs the returned command. An empty list makes it report failure without running
     * anything.
     */
    public abstract List<String> getExecutionStringForFileRename(File oldName,
            File newName);

    public abstract String getNativeReaderUnAvailableString();

    public abstract String getBookNotOpeningInNativeReaderString();

    public abstract int getTextFontSize();

    public abstract Map<String, String> getEnvironmentVariables();

    /**
     * Called from the constructor; returning true sets restart and stops the rest of construction.
     */
    public abstract boolean setEnvironmentVariables();

    public abstract boolean isForcedThreadDownloading();

    public abstract boolean isAutoUpdateStartedDownloading();

    public abstract String getJavaProcId();

    /**
     * Lower-cased from os.name at construction time.
     */
    public String getOSName()
    {
        return OSName;
    }

    /**
     * Lower-cased from os.version at construction time.
     */
    public String getOSVersion()
    {
        return OSVersion;
    }
    
}
