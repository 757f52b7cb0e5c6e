/*
 * Runs the application's update check in the background and offers a manual check from the UI,
 * downloading a new jar to a fixed update path. The run loop first finishes any pending executable
 * swap, then polls the platform's update info until an update applies, waits for a shared lock
 * file, restores saved preferences and state, downloads, saves state and releases the lock.
 * checkForUpdate is the manual path: it takes the same lock and hands the download to a daemon
 * thread. Both paths share static flags (updateInterrupted, updateDeferred, startedDownloading,
 * checkedForVersion) that steer getDownloadUrl and stop downloads between chunks. Downloads resume
 * with an HTTP Range request only when the partial file's SHA-1 and the server's last-modified
 * time match saved values.
 */
package com.amazon.autoupdate;

import com.amazon.common.FileUtils;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.plat.PlatformServices;
import com.amazon.epub.reader.plat.UpdateInfo;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.FlipSettings;
import com.amazon.kindlepreview.common.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * this class will present few options to the user to download update and
 * install it.
 */
public class AutoUpdater implements Runnable {
    /**
     * Lock file in the working directory. The automatic loop and checkForUpdate both lock this
     * path before downloading, so only one download runs at a time.
     */
    private static final String lockFilePath = System.getProperty("user.dir") + File.separator + "autoupdate.lock";

    /**
     * Milliseconds between attempts to take the lock file; from config, default 1000.
     */
    private final int lockRetryInterval;

    /**
     * Milliseconds between update-info polls when no update applies; from config, default 10000.
     */
    private final int autoUpdateRetryInterval;

    /**
     * Loaded from the "UPDATEOPTIONDIALOG" preference (default true); when true, getDownloadUrl
     * returns the URL for automatic checks without showing the update message or needing consent.
     */
    public static boolean autoDownloadUpdates = false;

    /**
     * Restored from the USERINPUTFORCANDOWNLOAD state property (default true); on the automatic
     * prompt path a URL is returned only while this is true.
     */
    public static boolean userDownloadConsent;

    /**
     * Restored from SHOWAUTOUPDATEKEY (default true); when false, an automatic check for the
     * version already in checkedForVersion turns update checks off. getDownloadUrl sets it back to
     * true once past that check.
     */
    public static boolean showAutoUpdateKey;

    /**
     * Set true just before the download stream is read and cleared after a finished or failed
     * download; the early return for a stopped download leaves it true. getDownloadUrl uses it to
     * avoid re-showing the update message for a download already under way.
     */
    public static boolean startedDownloading = false;

    /**
     * Version the user was last told about, restored by loadPreviewerState. It is boxed and
     * unboxed in the automatic comparisons, so the automatic path loads state before calling
     * getDownloadUrl.
     */
    public static Double checkedForVersion;

    /**
     * Server Last-Modified value recorded when a full download starts; a resume appends only when
     * the server still reports the same value.
     */
    public static long jarLastModified = 0;

    /**
     * SHA-1 of the partial temp file taken when a socket error stopped a download;
     * isPartialFileMatching compares the temp file against it before resuming. loadPreviewerState
     * defaults it to "EMPTY".
     */
    public static String partialDownloadSha1;

    public static final Preferences preferences = SWTReader.getReaderpreferences();

    /**
     * Stop flag for automatic downloads, checked before and while each chunk is written. When set,
     * run leaves its loop straight after promptApplyDownload, skipping the state save and lock
     * release below it.
     */
    public static boolean updateInterrupted = false;

    private static final Logger logger = Logger.getLogger(AutoUpdater.class.getName());

    /**
     * Lock held by the automatic loop while it downloads; reset to null after release.
     */
    public static FileLock updateLock;

    /**
     * Daemon thread started by checkForUpdate for a manual download.
     */
    public static Thread updateThread = null;

    /**
     * Stop flag for manual downloads, the counterpart of updateInterrupted; when set, the manual
     * thread returns without releasing its lock.
     */
    public static boolean updateDeferred = false;

    /**
     * Serialises each chunk write with the final rename of the temp file. The stop flags are
     * checked again inside it, so no chunk is written once a stop is seen under the lock.
     */
    private static Object downloadLock = new Object();

    /**
     * Held while deciding whether to post the completion dialog, so the stop flags are read once
     * under the lock for that decision.
     */
    public static Object dialogLock = new Object();

    /**
     * Read timeout in milliseconds for download connections, and also the pause between reconnect
     * probes after a socket error.
     */
    private static int connectionTimeout = 60000;

    /**
     * Reads both intervals from platform config. A missing key falls back to its default, while a
     * non-numeric value makes new Integer throw NumberFormatException out of the constructor.
     */
    public AutoUpdater() {
        String lockRetryIntervalValue =
                        PlatformServices.getInstance().getconfigProperty("UPDATE_LOCK_RETRY_INTERVAL_KEY");
        String autoUpdateRetryIntervalValue =
                        PlatformServices.getInstance().getconfigProperty("AUTOUPDATE_RETRY_INTERVAL_KEY");
        lockRetryInterval =
                        (lockRetryIntervalValue == null) ? 1000 : new Integer(lockRetryIntervalValue).intValue();
        autoUpdateRetryInterval =
                        (autoUpdateRetryIntervalValue == null) ? 10000 : new Integer(autoUpdateRetryIntervalValue)
                                        .intValue();

        logger.setLevel(Level.INFO);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Makes the bundled tool executable on macOS before anything else runs; it runs on each
        // start whether or not an update is pending.
        fixKindlegenPermissions();
        // A non-empty "_tmp" executable is a replacement left by an earlier update. The platform
        // rename command installs it, and a successful rename is followed by the bundle touch.
        File exe_tmp = new File(PlatformServices.getInstance().getDownloadExeFileName() + "_tmp");
        logger.info("exe_tmp :: " + exe_tmp.exists());
        if (exe_tmp.exists() && exe_tmp.length() > 0) {
            if (runRenameCommand()) {
                touchPreviewerApp();
            }
            logger.info("Exe successfully renamed");
        }
        // Labelled loop that exits when an update file already exists, after one download attempt,
        // or on interruption; it repeats only while no applicable update is reported.
        b: while (true) {
            if (!updateFileExists()) {
                UpdateInfo info = PlatformServices.getInstance().getPlatformUpdateInfo();
                if (info != null && isUpdateRequired(info)) {
                    updateLock = null;
                    // Keeps retrying the lock every lockRetryInterval ms until it is held and no
                    // forced download thread is running. An interrupt during the wait ends run
                    // entirely.
                    while (updateLock == null || PlatformServices.getInstance().isForcedThreadDownloading()) {
                        updateLock = FileUtils.lockFile(lockFilePath, false);
                        if ((updateLock == null) || PlatformServices.getInstance().isForcedThreadDownloading()) {
                            try {
                                Thread.sleep(lockRetryInterval);
                            } catch (InterruptedException e) {
                                logger.log(Level.INFO, "Update thread interrupted ", e);
                                break b;
                            }
                        }
                    }
                    logger.info("Aquired lock for file for autoupdate.lock");
                    // Preferences and saved state must be loaded before promptApplyDownload,
                    // because getDownloadUrl reads autoDownloadUpdates, checkedForVersion,
                    // startedDownloading and the other restored flags.
                    loadBackupPreference();
                    loadPreviewerState();
                    promptApplyDownload(false, info);
                    if (updateInterrupted) {
                        break b;
                    }
                    // State is saved while the lock is still held, so the next process to take the
                    // lock reads the values this run left.
                    PlatformPreviewer.savePreviewerState(SWTReader.transcodeAutomatically);
                    FileUtils.releaseLock(updateLock, lockFilePath);
                    updateLock = null;
                    break b;
                } else {
                    try {
                        logger.info("Autoupdate check sleep for interval " + autoUpdateRetryInterval);
                        Thread.sleep(autoUpdateRetryInterval);
                    } catch (InterruptedException e) {
                        logger.log(Level.INFO, "Update thread interrupted ", e);
                        break b;
                    }
                    continue b;
                }
            }
            break b;
        }
    }

    /**
     * checks if the current version of reader has to be updated or not
     * 
     * @param update_info update info object
     * @return <code>true</code> if we should update <code>false</code> otherwise
     */
    public static boolean isUpdateRequired(UpdateInfo update_info) {
        // If the OS is in the supported list, an update is needed exactly when an OS-specific URL
        // exists, whatever the version numbers. Otherwise either version must exceed the running
        // one: with current 1.8, primary 1.5 and secondary 2.0 the result is true.
        if (matchesOsVersion(update_info)) {
            if (!(update_info != null && update_info.getOsSpecificDownloadUrl() == null)) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((update_info != null) && ((update_info.getPrimaryVersion() > SWTReader.VERSION)
                            || (update_info.getSecondaryVersion() > SWTReader.VERSION))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Substring match of each ';'-separated entry against the platform OS string, so "10.15"
     * matches "Mac OS X 10.15.7". A null info or null list means no match, which sends callers to
     * the version comparison.
     */
    private static boolean matchesOsVersion(UpdateInfo update_info) {
        boolean matches;
        if (update_info == null) {
            matches = false;
            return matches;
        }
        if (update_info.getSupportedOsVersions() == null) {
            matches = false;
            return matches;
        }
        String[] supportedOs = StringUtils.split(update_info.getSupportedOsVersions(), ';');
        String systemOs = PlatformServices.getInstance().getOSVersion();

        for (int i = 0; i < supportedOs.length; i++) {
            if (systemOs.contains(supportedOs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the auto-download preference; with no stored value, automatic downloads default to on.
     */
    private void loadBackupPreference() {
        logger.info("loading Preference from back up store");
        autoDownloadUpdates = preferences.getBoolean("UPDATEOPTIONDIALOG", true);
        logger.info("Finished loading Preference from back up store");
    }

    /**
     * Starts chmod 755 on the relative lib path only on macOS and only if the file exists. The
     * process is not waited for, so its exit status is never checked; only a failure to start is
     * logged.
     */
    private void fixKindlegenPermissions() {
        if (System.getProperty("os.name").toLowerCase().indexOf("mac os x") >= 0
                        && new File("lib/kindlegen").exists()) {
            List<String> commandString = Arrays.asList("chmod", "755", "lib/kindlegen");
            logger.info("Command String: " + commandString);
            Process process = null;
            logger.info("building process builder");
            ProcessBuilder pb = new ProcessBuilder(commandString);

            try {
                process = pb.start();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Exception while setting permissions for kindlegen ", e);
            }
        }

    }

    /**
     * On macOS, touches the application bundle three directories above the working directory so
     * its timestamp reflects the swapped executable. Like the chmod call, the process is started
     * but not waited for.
     */
    private void touchPreviewerApp() {
        if (System.getProperty("os.name").toLowerCase().indexOf("mac os x") >= 0) {
            logger.info("touch : " + new File("../../../Kindle\\ Previewer.app")
                            .getAbsolutePath());
            List<String> commandString = Arrays.asList("touch", "../../../Kindle Previewer.app");
            logger.info("Command String: " + commandString);
            Process process = null;
            logger.info("building process builder");
            ProcessBuilder pb = new ProcessBuilder(commandString);
            try {
                process = pb.start();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Exception while doing a touch on Kindle Previewer.app ", e);
            }
        }
    }

    /**
     * Downloads the update and tells the user it can be applied.
     * 
     * @param manuallyInitiated <code>true</code> if manually initiated <code>false</code> otherwise
     * @param update_info update info object
     * @return <code>true</code> if the update was downloaded and the user was notified
     */
    private static boolean promptApplyDownload(boolean manuallyInitiated, UpdateInfo update_info) {
        // Returns false without contacting the server when an update jar is already in place; it
        // also returns false when no URL is chosen, the download fails, or the mode's stop flag is
        // set.
        String download_url = null;

        if (AutoUpdater.updateFileExists()) {
            return false;
        }

        if ((download_url = getDownloadUrl(manuallyInitiated, update_info)) != null) {
            if (AutoUpdater.downloadUpdate(manuallyInitiated, download_url)) {
                synchronized (AutoUpdater.dialogLock) {
                    // Shows the dialog only if this mode's stop flag is clear: updateInterrupted
                    // for automatic runs, updateDeferred for manual ones.
                    if (!(!manuallyInitiated && AutoUpdater.updateInterrupted)
                                    && !(manuallyInitiated && AutoUpdater.updateDeferred)) {
                        // This runs on a worker thread, so the dialog is posted to the SWT UI
                        // thread with asyncExec and true is returned before the user sees it.
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                Shell shell = new Shell(PlatformServices.getInstance().getDisplay());
                                MessageBox mb =
                                                new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION
                                                                | SWT.OK);
                                String applyDownload_message =
                                                SWTReader.getKprMessages().getString("apply_download");
                                mb.setText(applyDownload_message);
                                String main_message =
                                                SWTReader.getKprMessages().getString("apply_download_new_update");
                                mb.setMessage(main_message);
                                mb.open();
                            }
                        });
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * An existing jar at the update path means a download already finished; callers use this to
     * skip checking and downloading again.
     */
    public static boolean updateFileExists() {
        File checkUpdateFile = new File(FileUtils.updateJarPath);
        logger.info("checking for the presence of update file Exists ? " + checkUpdateFile.exists());
        return checkUpdateFile.exists();
    }

    /**
     * Downloads into the update path plus "_tmp" and renames it only after a size check. A
     * malformed URL is logged and leaves downloadUrl null; downloadToFile then fails inside its
     * try block and returns false.
     */
    private static boolean downloadUpdate(boolean manuallyInitiated, String url) {
        logger.info("staring download update from " + url);
        boolean download = false;
        URL downloadUrl = null;

        try {
            downloadUrl = new URL(url);
        } catch (MalformedURLException e) {
            logger.log(Level.SEVERE, "The download url is not correct", e);
        }

        File fileToDownload = new File(FileUtils.updateJarPath + "_tmp");
        startedDownloading = true;
        download = downloadToFile(manuallyInitiated, downloadUrl, fileToDownload);
        // A stopped download returns here before any cleanup, keeping the partial temp file on
        // disk and startedDownloading set.
        if ((!manuallyInitiated && updateInterrupted) || (manuallyInitiated && updateDeferred)) {
            return false;
        }
        if (download) {
            logger.info("downloaded update renaming the file");
            synchronized (downloadLock) {

                File updateJar = new File(FileUtils.updateJarPath);

                // The temp file becomes the update jar only when FileUtils confirms its size
                // against the URL; on mismatch the temp file is deleted so the next attempt starts
                // fresh.
                if (FileUtils.isSizeMatching(downloadUrl, fileToDownload)) {
                    fileToDownload.renameTo(updateJar);
                    startedDownloading = false;
                    logger.info("update successfully downloaded");
                } else {
                    logger.log(Level.SEVERE, "Content-length of downloaded file, did not match with file in url");
                    download = false;
                    FileUtils.deleteFile(fileToDownload.getAbsolutePath());
                    startedDownloading = false;
                }
            }
        } else {
            // Deletes a failed partial file, so a later call that finds no temp file downloads
            // from the start.
            if (fileToDownload.exists()) {
                fileToDownload.delete();
            }
            startedDownloading = false;
        }
        return download;
    }

    /**
     * Runs the platform's rename command and waits for it. An empty command list returns false
     * without starting a process.
     */
    private boolean runRenameCommand() {
        boolean isRenameRequired = false;
        List<String> commandString = PlatformServices.getInstance().getExecutionStringForRename();
        logger.info("Command String: " + commandString);

        if (commandString.isEmpty()) {
            return false;
        }
        logger.info("building process builder");
        ProcessBuilder pb = new ProcessBuilder(commandString);
        Process process = null;
        // Stays -1 if the process could not start or the wait was interrupted, so those cases fall
        // into the failure branch below.
        int exitcode = -1;
        try {
            logger.info("starting update");
            process = pb.start();
            exitcode = process.waitFor();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "exception while running update for KindlePreviewer.exe ", e);
            isRenameRequired = false;
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, " interrupted while waiting for update process to complete", e);
            isRenameRequired = false;
        }

        // KindlePreviewer.exe failure
        if (exitcode != 0) {
            isRenameRequired = false;
        } else {
            // On exit code 0 the temp executable is deleted, so the next start does not try the
            // swap again.
            File exe_tmp = new File(PlatformServices.getInstance().getDownloadExeFileName() + "_tmp");
            boolean isDeleted = exe_tmp.delete();
            logger.info("update file exe_tmp deleted " + isDeleted);
            isRenameRequired = true;
        }
        return isRenameRequired;
    }

    /**
     * 
     * @param manuallyInitiated <code>true</code> if manually initiated <code>false</code> otherwise
     * @param downloadUrl
     * @param fileToDownload
     * @return <code>true</code> if the whole file was downloaded
     */
    private static boolean downloadToFile(boolean manuallyInitiated, URL downloadUrl, File fileToDownload) {
        InputStream is = null;
        FileOutputStream fos = null;
        boolean success = false;
        boolean retry = false;
        try {
            URLConnection urlConnection = downloadUrl.openConnection();
            // Resuming needs a non-empty temp file whose SHA-1 equals partialDownloadSha1, the
            // hash saved when the earlier attempt broke off.
            if ((fileToDownload.exists() && fileToDownload.length() > 0) && isPartialFileMatching(fileToDownload)) {
                logger.info("tmp download file exits, so resuming download" + " - Size downloaded so far:"
                                + fileToDownload.length());

                // Asks for the bytes after the ones already held; with a 40960-byte temp file the
                // header is "bytes=40960-".
                urlConnection.setRequestProperty("Range", "bytes=" + fileToDownload.length() + "-");
                urlConnection.setReadTimeout(connectionTimeout);
                urlConnection.connect();
                int responseCode = 0;
                if (urlConnection instanceof HttpURLConnection) {
                    responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                    logger.info("got http Response code: " + responseCode);
                }
                logger.info("got Response with size: " + urlConnection.getContentLength());
                logger.info("Last Modified matched conn LastModified :" + urlConnection.getLastModified()
                                + "\t current modified: " + jarLastModified);
                // Appends only if the server's Last-Modified equals the saved value and the reply
                // is 206 Partial Content. Otherwise the temp file is truncated and a new
                // connection without a Range header starts over, recording the new Last-Modified.
                if ((jarLastModified == urlConnection.getLastModified()) && (responseCode == 206)) {
                    fos = new FileOutputStream(fileToDownload, true);
                } else {
                    fos = new FileOutputStream(fileToDownload);
                    urlConnection = downloadUrl.openConnection();
                    urlConnection.setReadTimeout(connectionTimeout);
                    urlConnection.connect();
                    jarLastModified = urlConnection.getLastModified();
                    logger.info("Deleted temp file Started new Connection content length"
                                    + urlConnection.getContentLength());
                }
            } else {
                // Fresh download: truncates or creates the temp file and records the server's
                // Last-Modified for a later resume check.
                fos = new FileOutputStream(fileToDownload);
                urlConnection = downloadUrl.openConnection();
                urlConnection.setReadTimeout(connectionTimeout);
                urlConnection.connect();
                jarLastModified = urlConnection.getLastModified();
                logger.info("Either temp file doesnot exit or Deleted temp file because it didnt match. "
                                + "Started new Connection content length" + urlConnection.getContentLength());
                logger.info("content length :" + urlConnection.getContentLength() + "Last Modified :"
                                + jarLastModified);
            }
            is = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            int contentLength = 0;

            // Reads in 1 KB chunks. The stop flags are checked before taking the lock and again
            // inside it, so a stop stops further writes.
            while ((bytesRead = is.read(buffer)) != -1) {
                if ((!manuallyInitiated && AutoUpdater.updateInterrupted)
                                || (manuallyInitiated && updateDeferred)) {
                    break;
                }
                synchronized (downloadLock) {
                    if ((manuallyInitiated || !AutoUpdater.updateInterrupted)
                                    && !(manuallyInitiated && updateDeferred)) {
                        fos.write(buffer, 0, bytesRead);
                        fos.flush();
                    }
                }
            }
            // A break for a stop leaves bytesRead at a non-negative count, so only a stream read
            // to its end counts as success.
            if (bytesRead == -1) {
                success = true;
            }
        } catch (SocketTimeoutException e) {
            logger.log(Level.SEVERE, "time out in downloading 1024 bytes", e);
            success = false;
            partialDownloadSha1 = FileUtils.computeSha1(fileToDownload);
            while (!FileUtils.canConnect(downloadUrl)) {
                try {
                    Thread.sleep(connectionTimeout);
                } catch (InterruptedException ite) {
                    logger.log(Level.SEVERE, "Interrupted while waiting for reconnect", ite);
                }
            }
            retry = true;
        } catch (SocketException e) {
            logger.log(Level.SEVERE, " time out in downloading 1024 bytes", e);
            success = false;
            partialDownloadSha1 = FileUtils.computeSha1(fileToDownload);
            while (!FileUtils.canConnect(downloadUrl)) {
                try {
                    Thread.sleep(connectionTimeout);
                } catch (InterruptedException ite) {
                    logger.log(Level.SEVERE, "Interrupted while waiting for reconnect", ite);
                }
            }
            retry = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, " exception while downloading the file ", e);
            success = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ie) {
                    logger.log(Level.INFO, " exception while closing input-stream ", ie);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ie) {
                    logger.log(Level.INFO, " exception while closing output-stream ", ie);
                }
            }
        }

        // The retry runs after the finally block has closed both streams, so the next attempt
        // reopens the temp file itself.
        if (retry) {
            success = downloadToFile(manuallyInitiated, downloadUrl, fileToDownload);
        }
        return success;
    }

    /**
     * A null file or a null saved hash gives false; otherwise the file's SHA-1 is compared with
     * partialDownloadSha1, ignoring case.
     */
    private static boolean isPartialFileMatching(File partiallyDownloadedFile) {
        // First check if last downloaded file is here or not
        if (partiallyDownloadedFile == null) {
            return false;
        }
        // compare against the checksum recorded for the interrupted download
        if ((AutoUpdater.partialDownloadSha1 != null)
                        && (AutoUpdater.partialDownloadSha1.equalsIgnoreCase(FileUtils
                                        .computeSha1(partiallyDownloadedFile)))) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * depending on whether manual request or auto-update request this method returns the download-url
     * 
     * @param manuallyInitiated <code>true</code> if manually initiated <code>false</code> otherwise
     * @param updateInfo update info object
     * @return <b>update_info</b> download url <code>null</code> otherwise
     */
    private static String getDownloadUrl(boolean manuallyInitiated, UpdateInfo updateInfo) {
        String download_url = null;
        double toBeDownloadedVersion = 0;

        if (updateInfo == null) {
            logger.info("no update info found");
            return download_url;
        }

        if (matchesOsVersion(updateInfo)) {

            if (updateInfo.getOsSpecificDownloadUrl() != null) {
                download_url = updateInfo.getOsSpecificDownloadUrl();
                return download_url;
            }
        }

        // Find out if we have any version to be downloaded
        {
            // The higher of the two versions is the one reported: primary 2.1 and secondary 2.3
            // give 2.3.
            if (updateInfo.getPrimaryVersion() < updateInfo.getSecondaryVersion()) {
                toBeDownloadedVersion = updateInfo.getSecondaryVersion();
            } else {
                toBeDownloadedVersion = updateInfo.getPrimaryVersion();
            }
        }

        // Skip a version the user chose not to be asked about again
        // Do this only for automated downloads
        if (!manuallyInitiated && !autoDownloadUpdates && !showAutoUpdateKey && (toBeDownloadedVersion == checkedForVersion)) {
            logger.info("User requested to not checkForUpdates for version " + checkedForVersion);
            FlipSettings.checkForUpdates = "0";
            FlipSettings.setCheckForUpdates("0");
            return null;
        }
        AutoUpdater.showAutoUpdateKey = true;

        logger.info(updateInfo.toString());
        // Uses the server's message if there is one; otherwise builds part1 + " 2.3 " + part2 from
        // the message bundle for a version of 2.3.
        String downloadUpdateMessage_end_note = updateInfo.getUpdateMessage();
        if (downloadUpdateMessage_end_note == null) {
            String downloadUpdateMessage_part1 =
                            SWTReader.getKprMessages().getString("download_update_message_part1").trim();
            String downloadUpdateMessage_part2 =
                            SWTReader.getKprMessages().getString("download_update_message_part2").trim();
            downloadUpdateMessage_end_note =
                            downloadUpdateMessage_part1 + " " + toBeDownloadedVersion + " "
                                            + downloadUpdateMessage_part2;
        }

        // The primary URL is chosen whenever the primary version is newer, even if the reported
        // version came from the secondary. With current 2.0, primary 2.1 and secondary 2.3, the
        // message says 2.3 but the primary URL is returned.
        if (updateInfo.getPrimaryVersion() > SWTReader.VERSION) {
            if (!manuallyInitiated && !autoDownloadUpdates) {
                // The message is skipped only when consent is given, a download is already under
                // way, and the version is the one already shown, so a resumed download does not
                // prompt again.
                if (!userDownloadConsent || !startedDownloading
                                || (AutoUpdater.checkedForVersion != toBeDownloadedVersion)) {
                    String downloadUpdateMessage_start_note =
                                    SWTReader.getKprMessages().getString("download_update_message_current_version")
                                                    .trim();
                    String downloadUpdateMessage_final =
                                    downloadUpdateMessage_start_note + " " + SWTReader.VERSION + ".\n"
                                                    + downloadUpdateMessage_end_note;
                    PlatformServices.getInstance().showUpdateMessage(downloadUpdateMessage_final, toBeDownloadedVersion);
                }
                checkedForVersion = toBeDownloadedVersion;
                // Automatic downloads need consent and no forced download thread; otherwise null
                // makes promptApplyDownload do nothing.
                if (userDownloadConsent && !PlatformServices.getInstance().isForcedThreadDownloading()) {
                    return updateInfo.getPrimaryDownloadUrl();
                } else {
                    return null;
                }
            }
            // Manual checks, or automatic ones with auto-download on, record the version and take
            // the URL without any message.
            checkedForVersion = toBeDownloadedVersion;
            download_url = updateInfo.getPrimaryDownloadUrl();
        } else if (updateInfo.getSecondaryVersion() > SWTReader.VERSION) {
            if (!manuallyInitiated && !autoDownloadUpdates) {
                if (!userDownloadConsent || !startedDownloading
                                || (AutoUpdater.checkedForVersion != toBeDownloadedVersion)) {
                    String downloadUpdateMessage_start_note =
                                    SWTReader.getKprMessages().getString("download_update_message_current_version")
                                                    .trim();
                    String downloadUpdateMessage_final =
                                    downloadUpdateMessage_start_note + " " + SWTReader.VERSION + ".\n"
                                                    + downloadUpdateMessage_end_note;
                    PlatformServices.getInstance().showUpdateMessage(downloadUpdateMessage_final, toBeDownloadedVersion);
                }
                checkedForVersion = toBeDownloadedVersion;
                if (userDownloadConsent && !PlatformServices.getInstance().isForcedThreadDownloading()) {
                    return updateInfo.getSecondaryDownloadUrl();
                } else {
                    return null;
                }
            }
            checkedForVersion = toBeDownloadedVersion;
            download_url = updateInfo.getSecondaryDownloadUrl();
        }
        // Null when neither version is newer than the running one.
        return download_url;
    }

    /**
     * 
     * @param shell parent shell of the dialogs
     */
    public static void checkForUpdate(Shell shell) {
        if (updateFileExists()) {
            MessageBox mb = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
            mb.setText(SWTReader.getKprMessages().getString("check_for_update"));
            mb.setMessage(SWTReader.getKprMessages().getString("check_for_update_already_downloaded"));

            mb.open();
            return;
        }
        UpdateInfo updateInfo = PlatformServices.getInstance().getPlatformUpdateInfo();
        MessageBox mb = null;
        if (updateInfo == null) {

            mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.APPLICATION_MODAL);
            mb.setText(SWTReader.getKprMessages().getString("check_for_update"));
            mb.setMessage(SWTReader.getKprMessages().getString("check_for_update_error_info"));
            mb.open();
            return;
        }

        if (isUpdateRequired(updateInfo)) {
            // A single lock attempt with no retry loop; failing to get it, or an automatic
            // download already started, leads to the "already downloading" message.
            FileLock fl = FileUtils.lockFile(lockFilePath, false);
            if (fl != null && !PlatformServices.getInstance().isAutoUpdateStartedDownloading()) {
                logger.info("Aquired lock for file " + "autoupdate.lock");
                mb =
                                new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO
                                                | SWT.APPLICATION_MODAL);
                mb.setText(SWTReader.getKprMessages().getString("check_for_update"));
                mb.setMessage(SWTReader.getKprMessages().getString("check_for_update_new_update"));
                // The automatic state is checked again after the modal dialog closes, since an
                // automatic download may have started while the user was deciding.
                if (mb.open() == SWT.YES && (!PlatformServices.getInstance().isAutoUpdateStartedDownloading())) {
                    updateDeferred = false;
                    final UpdateInfo info = updateInfo;
                    final FileLock lock = fl;
                    updateThread = new Thread(new Runnable() {

                        public void run() {
                            promptApplyDownload(true, info);
                            // A deferred manual download returns without releasing the lock, so
                            // the lock file stays held by this process.
                            if (updateDeferred) {
                                return;
                            }
                            FileUtils.releaseLock(lock, lockFilePath);
                        }
                    });
                    updateThread.setDaemon(true);
                    updateThread.start();
                } else {
                    // Answering No releases the lock at once so the automatic loop can take it.
                    FileUtils.releaseLock(fl, lockFilePath);
                }
            } else {
                mb = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
                mb.setText(SWTReader.getKprMessages().getString("check_for_update"));
                mb.setMessage(SWTReader.getKprMessages().getString("check_for_update_already_downloading"));

                mb.open();

            }
        } else {
            mb = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
            mb.setText(SWTReader.getKprMessages().getString("check_for_update"));
            mb.setMessage(SWTReader.getKprMessages().getString("check_for_update_no_new_update"));

            mb.open();
        }

    }

    /**
     * Loads the auto-update state from previewerstate.properties.
     */
    public static void loadPreviewerState() {
        String filePath = System.getProperty("user.dir") + File.separator + "previewerstate.properties";
        File file = new File(filePath);
        Properties property = new Properties();
        FileInputStream fis;

        if (file.exists()) {
            try {
                fis = new FileInputStream(filePath);
                property.load(fis);
                fis.close();
            } catch (FileNotFoundException fe) {
                logger.info("[File Not Found Exception] unable to find previewerstate.properties file");
            } catch (IOException ie) {
                logger.info("[IOException ] unable to load from previewerstate.properties file");
            }
        }

        String checkForUpdateValue = property.getProperty("CHECKEDFORVERISON");
        if (checkForUpdateValue != null) {
            checkedForVersion = parseDoubleValue(property.getProperty("CHECKEDFORVERISON"));
            // A stored value that fails to parse gives 0 from parseDoubleValue, so "abc" and "0"
            // both fall back to the running VERSION.
            if (checkedForVersion == 0) {
                checkedForVersion = SWTReader.VERSION;
            }
        } else {
            checkedForVersion = SWTReader.VERSION;
        }

        checkForUpdateValue = property.getProperty("SHOWAUTOUPDATEKEY");
        if (checkForUpdateValue != null) {
            showAutoUpdateKey = Boolean.parseBoolean(property.getProperty("SHOWAUTOUPDATEKEY"));
        } else {
            showAutoUpdateKey = true;
        }
        checkForUpdateValue = property.getProperty("JARLASTMODIFIED");
        if (checkForUpdateValue != null) {
            jarLastModified = parseLongValue(property.getProperty("JARLASTMODIFIED"));
        } else {
            jarLastModified = 0;
        }
        checkForUpdateValue = property.getProperty("STARTEDDOWNLOADING");
        if (checkForUpdateValue != null) {
            startedDownloading = Boolean.parseBoolean(property.getProperty("STARTEDDOWNLOADING"));
        } else {
            startedDownloading = false;
        }

        checkForUpdateValue = property.getProperty("USERINPUTFORCANDOWNLOAD");
        if (checkForUpdateValue != null) {
            userDownloadConsent = Boolean.parseBoolean(property.getProperty("USERINPUTFORCANDOWNLOAD"));
        } else {
            userDownloadConsent = true;
        }
        checkForUpdateValue = property.getProperty("PARTIALLYDOWNLOADEDFILE");
        if (checkForUpdateValue != null) {
            partialDownloadSha1 = property.getProperty("PARTIALLYDOWNLOADEDFILE");
        } else {
            // "EMPTY" is the default when no partial-download hash was saved.
            partialDownloadSha1 = "EMPTY";
        }
    }

    /**
     * Convert string value to long
     * 
     * @param value
     * @return a long value
     */
    public static long parseLongValue(String value) {
        // Returns 0 when the text is not a valid long, including a null value, which
        // Long.parseLong rejects with NumberFormatException.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException en) {
            logger.info("[Number Format Exception] unable to convert string (to Long ):" + value);
        }
        return 0;
    }

    /**
     * Convert string value to double
     * 
     * @param value
     * @return a double value
     */
    public static double parseDoubleValue(String value) {
        // Returns 0 when the text is not a valid double; the caller passes only values it has
        // already checked are non-null.
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException en) {
            logger.info("[Number Format Exception] unable to convert string (to double):" + value);
        }
        return 0;
    }

}
