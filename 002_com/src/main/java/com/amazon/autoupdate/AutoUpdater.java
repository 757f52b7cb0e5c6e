/*
 * Runs the background check-and-download cycle for application updates, plus a manual check
 * started from the UI. run() first applies any pending executable swap, then polls the platform's
 * UpdateInfo until an update jar exists on disk. When an update applies, it takes a cross-process
 * file lock, restores persisted state and calls promptApplyUpdate, which picks a URL with
 * selectDownloadUrl and fetches it through downloadUpdate and downloadToFile into a "_tmp" file
 * that is size-checked and then renamed. checkForUpdate follows the same path from the UI with
 * forcedUpdate set, running the download on a daemon thread. Static flags such as cancelled,
 * userCancelled, checkedForVersion, jarLastModified and partialDownloadSha1 are shared by both
 * paths, and downloadLock serializes temp-file writes, hashing and the final rename.
 */
package com.amazon.autoupdate;

import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.plat.UpdateInfo;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.MetricsReporter;
import com.amazon.dalvilix.common.utils.StringUtil;
import com.amazon.previewer.PreviewerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

public class AutoUpdater implements Runnable {
	/**
	 * Lock file in the working directory, used by both run() and checkForUpdate so that only the
	 * holder of the lock downloads.
	 */
	private static final String lockFilePath = System.getProperty("user.dir")
			+ File.separator + "autoupdate.lock";
	/**
	 * Milliseconds between attempts to take the lock file in run(); 1000 when the config key is
	 * absent.
	 */
	private final int lockRetryInterval;
	/**
	 * Milliseconds run() sleeps between update checks that find nothing to apply; 10000 when the
	 * config key is absent.
	 */
	private final int autoUpdateRetryInterval;
	/**
	 * Read from preferences in loadPreferences. When true, selectDownloadUrl returns a URL without
	 * showing the update message or asking for consent.
	 */
	public static boolean autoDownloadUpdates;
	/**
	 * Restored by loadPreviewerState, defaulting to true. Without it, the non-forced path shows
	 * the message but selectDownloadUrl returns null.
	 */
	public static boolean userDownloadConsent;
	public static boolean showAutoUpdate;
	/**
	 * Set when downloadUpdate begins and cleared when it fails or renames. Together with consent
	 * and an unchanged version, it lets selectDownloadUrl resume without showing the message
	 * again.
	 */
	public static boolean startedDownloading;
	
	/**
	 * Highest version handled on the last check, restored from state with 2.8 as the default.
	 * selectDownloadUrl compares it with the newly offered version to decide whether to stay
	 * silent.
	 */
	public static Double checkedForVersion;  
	/**
	 * Last-Modified value of the server file from the last fresh connection. downloadToFile
	 * appends to the temp file only if a resumed response carries the same value.
	 */
	public static long jarLastModified;
	/**
	 * Hash of the partial temp file, taken after a socket failure and checked by
	 * isPartialFileValid before a resume. The loaded default "EMPTY" never equals a computeSha1
	 * result, which is digits or empty.
	 */
	public static String partialDownloadSha1;

	public static final Preferences preferences = SWTReader.getReaderpreferences();
	/**
	 * Cancel flag for the background path; downloadToFile stops at its next buffer once it is set,
	 * and run() then returns before saving state.
	 */
	public static boolean cancelled = false;
	private static final Logger logger = Logger.getLogger(AutoUpdater.class.getName());
	/**
	 * Lock held by run() while it downloads; reset to null once it is released.
	 */
	public static FileLock updateLock = null;
	public static Thread updateThread = null;
	/**
	 * Cancel flag for the forced path started by checkForUpdate; reset to false before each such
	 * thread starts.
	 */
	public static boolean userCancelled = false;
	/**
	 * Guards temp-file writes, hashing in computeSha1 and the size check and rename in
	 * downloadUpdate, so a hash never sees a half-written buffer.
	 */
	private static Object downloadLock = new Object();
	/**
	 * promptApplyUpdate checks the cancel flags and schedules its dialog while holding this lock.
	 */
	public static Object dialogLock = new Object();
	/**
	 * 60-second read timeout on connections, also used as the wait between reconnect probes after
	 * a socket failure.
	 */
	private static int readTimeout = 60*1000;

	/**
	 * Reads both intervals from platform config. A non-numeric value makes new Integer throw
	 * NumberFormatException, while "500" gives 500 ms.
	 */
	public AutoUpdater() {
		String lockRetryIntervalStr = PlatformLauncher.getPlatform()
				.getconfigProperty("UPDATE_LOCK_RETRY_INTERVAL_KEY");
		String autoUpdateRetryIntervalStr = PlatformLauncher.getPlatform()
				.getconfigProperty("AUTOUPDATE_RETRY_INTERVAL_KEY");

		lockRetryInterval = (lockRetryIntervalStr == null) ? 1000 : new Integer(
				lockRetryIntervalStr).intValue();

		autoUpdateRetryInterval = (autoUpdateRetryIntervalStr == null) ? 10000
				: new Integer(autoUpdateRetryIntervalStr).intValue();

		logger.setLevel(Level.INFO);
	}

	/**
	 * Background entry point. It loops until an update jar exists, sleeping
	 * autoUpdateRetryInterval between empty checks, and handles at most one applicable update
	 * before returning. An interrupt during any sleep ends the thread.
	 */
	public void run() {
		makeKindlegenExecutable();
		// rename a pending downloaded exe and touch previewer.app
		File exeTmpFile = new File(PlatformLauncher.getPlatform().getDownloadExeFileName() + "_tmp");
		
		logger.info("exe_tmp :: " + exeTmpFile.exists());
		// A non-empty "_tmp" executable left by an earlier download is swapped in first. The app
		// is touched only when the rename command exits with 0.
		if(exeTmpFile.exists() && exeTmpFile.length()>0){
			if(runRenameCommand())
				touchPreviewerApp();
			logger.info("Exe successfully renamed");
		}
		while (!isUpdateFilePresent()) {
			UpdateInfo platformUpdateInfo = PlatformLauncher.getPlatform().getPlatformUpdateInfo();
			// A null UpdateInfo, for example after a failed fetch, counts as no update and leads
			// to the sleep branch.
			if (platformUpdateInfo != null && isUpdateAvailable(platformUpdateInfo)) {
				updateLock = null;
				// Keeps retrying while another process holds the file lock or the platform reports
				// a forced download in progress, so the two never write the same temp file.
				while (updateLock == null
						|| PlatformLauncher.getPlatform().isForcedThreadDownloading()) {
					updateLock = PreviewerUtils.acquireFileLock(lockFilePath,
							false);
					if (updateLock == null
							|| PlatformLauncher.getPlatform().isForcedThreadDownloading()) {
						try {
							Thread.sleep(lockRetryInterval);
						} catch (InterruptedException e) {
							logger.log(Level.INFO, "Update thread interrupted ",
									e);
							return;
						}
					}
				}
				logger.info("Aquired lock for file for autoupdate.lock");
				// Preferences and persisted state must be loaded before promptApplyUpdate, because
				// selectDownloadUrl reads autoDownloadUpdates, checkedForVersion, consent and
				// jarLastModified.
				loadPreferences();
				loadPreviewerState();
				promptApplyUpdate(false,platformUpdateInfo);
				if (cancelled) {
					return;
				}
				// persist data
				PlatformApplication.savePreviewerState(SWTReader.transcodeAutomatically);
				PreviewerUtils.releaseFileLock(updateLock, lockFilePath);
				updateLock = null;
				return;
			} else {
				
				try {
					logger.info("Autoupdate check sleep for interval "+autoUpdateRetryInterval);
					Thread.sleep(autoUpdateRetryInterval);
				} catch (InterruptedException e) {
					logger.log(Level.INFO, "Update thread interrupted ", e);
					return;
				}
			}
		}
	}

	/**
	 * An OS-specific update applies only when it carries its own download URL. Otherwise either
	 * version above 2.8 counts; for example, min 2.5 and latest 3.0 give true. Null yields false
	 * because matchesOsVersion rejects it.
	 */
	public static boolean isUpdateAvailable(UpdateInfo platformUpdateInfo) {
		if (matchesOsVersion(platformUpdateInfo)) {
			if (platformUpdateInfo != null && platformUpdateInfo.getOsDownloadUrl() == null) {
				return false;
			}
			return true;
		}
		if (platformUpdateInfo != null && (platformUpdateInfo.getMinUpdateVersion() > 2.8 || platformUpdateInfo.getLatestUpdateVersion() > 2.8)) {
			return true;
		}
		return false;
	}

	/**
	 * Splits the OS list on ';' and tests each entry as a substring of the current OS version. For
	 * example, "10.9;10.10" matches "10.10.5" on its second entry.
	 */
	private static boolean matchesOsVersion(UpdateInfo platformUpdateInfo) {
		if (platformUpdateInfo == null)
			return false;
		if (platformUpdateInfo.getOsVersions() == null)
			return false;
		String allowedOsVersions[] = StringUtil.split(platformUpdateInfo.getOsVersions(), ';');
		String currentOsVersion = PlatformLauncher.getPlatform().getOSVersion();
		for (int index = 0; index < allowedOsVersions.length; index++) {
			if (currentOsVersion.contains(allowedOsVersions[index])) {
				return true;
			}
		}
		return false;
	}
	
	private void loadPreferences(){
		logger.info("loading Preference from back up store");
		// Defaults to automatic downloads when the preference has never been stored.
		autoDownloadUpdates = preferences.getBoolean("UPDATEOPTIONDIALOG", true);
		logger.info("Finished loading Preference from back up store");
		
	}
	
	/**
	 * Only on systems whose name contains "mac os x", and only if lib/kindlegen exists. The chmod
	 * process is started but not awaited, and a start failure is only logged.
	 */
	private void makeKindlegenExecutable() {
		String osName = System.getProperty("os.name");
		if (osName.toLowerCase().indexOf("mac os x") >= 0) {
			File f = new File("lib/kindlegen");
			if(!f.exists())
				return;
			List<String> command = Arrays.asList("chmod", "755",
					"lib/kindlegen");
			logger.info("Command String: " + command);
			logger.info("building process builder");
			ProcessBuilder builder = new ProcessBuilder(command);
			Process process = null;
			try {
				process = builder.start();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Exception while setting permissions for kindlegen ",
						e);
			}
		}
	}
	/**
	 * The File object is used only for logging. The touch command passes the spaced path as a
	 * single argument, so it needs no escaping.
	 */
	private void touchPreviewerApp(){
		String osName = System.getProperty("os.name");
		if (osName.toLowerCase().indexOf("mac os x") >= 0) {
			File f = new File("../../../Kindle\\ Previewer.app");
			logger.info("touch : "+f.getAbsolutePath());
			List<String> command = Arrays.asList("touch", "../../../Kindle Previewer.app");
			logger.info("Command String: " + command);
			logger.info("building process builder");
			ProcessBuilder builder = new ProcessBuilder(command);
			Process process = null;
			try {
				process = builder.start();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Exception while doing a touch on Kindle Previewer.app ",
						e);
			}
		}
	}

	/**
	 * Returns true once the download finished and the "apply" notice has been queued on the UI
	 * thread. It returns false when a jar is already present, no URL was chosen, the download
	 * failed or the matching cancel flag was set.
	 */
	private static boolean promptApplyUpdate(final boolean forcedUpdate, final UpdateInfo platformUpdateInfo) {
		
		Shell shell = null;
		if(isUpdateFilePresent())//if it is already downloaded then dont download again
			return false;
		String downloadUrl = null;
		if ((downloadUrl = selectDownloadUrl(forcedUpdate,platformUpdateInfo)) != null) {
			if (downloadUpdate(forcedUpdate, downloadUrl)) {
				synchronized (dialogLock) {
					// The cancel check and the dialog scheduling happen under dialogLock, so a
					// cancel taken under the same lock is either seen here or comes after the
					// notice is queued.
					if ((!forcedUpdate && cancelled)
							|| (forcedUpdate && userCancelled)) {
						return false;
					}
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							
							Shell shell = new Shell(PlatformLauncher.getPlatform().getDisplay());
							MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
							messageBox.setText(SWTReader.getKprMessages().getString("apply_download"));
							messageBox.setMessage(SWTReader.getKprMessages().getString("apply_download_new_update"));
							messageBox.open();
							
						}
					});
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Presence of the final update jar signals that a download is complete. Both run() and
	 * checkForUpdate stop there.
	 */
	public static boolean isUpdateFilePresent() {
		File f = new File(PreviewerUtils.updateJarPath);
		logger.info("checking for the presence of update file Exists ? "+f.exists());
		return f.exists();
		
		
	}

	/**
	 * Downloads into "<updateJarPath>_tmp" and renames it only after the remote size matches. A
	 * malformed URL leaves the URL null, so downloadToFile fails inside its catch-all handler and
	 * this returns false.
	 */
	private static boolean downloadUpdate(final boolean forcedUpdate,final String downloadUrl) {
		logger.info("staring download update from "+downloadUrl);
		boolean isDownloadSuccessfull = false;
		URL platformUpdateJarUrl = null;

		try {
			platformUpdateJarUrl = new URL(downloadUrl);
		} catch (MalformedURLException malform) {
			logger.log(Level.SEVERE, "The download url is not correct", malform);
		}
		File platformUpdateFileTmp = new File(PreviewerUtils.updateJarPath + "_tmp");
		startedDownloading = true;
		isDownloadSuccessfull = downloadToFile(forcedUpdate, platformUpdateJarUrl, platformUpdateFileTmp);

		// On cancel the temp file is kept and startedDownloading stays true, so a later pass can
		// resume.
		if ((!forcedUpdate && cancelled) || (forcedUpdate && userCancelled))
			return false;

		if (!isDownloadSuccessfull){
			if(platformUpdateFileTmp.exists())
				platformUpdateFileTmp.delete();
			startedDownloading = false;
			return false;
		}
		logger.info("downloaded update renaming the file");    
		synchronized (downloadLock) {
			File updateFile = new File(PreviewerUtils.updateJarPath);

			// Under downloadLock, so no buffer write can interleave between the size comparison
			// and the rename.
			if (PreviewerUtils.matchesRemoteSize(platformUpdateJarUrl,
					platformUpdateFileTmp)) {
				
				platformUpdateFileTmp.renameTo(updateFile);
				startedDownloading = false;
				logger.info("update successfully downloaded");
				return true;
			} else {
				logger.log(Level.SEVERE, "Content-length of downloaded file, did not match with file in url");
				PreviewerUtils.deleteFile(platformUpdateFileTmp.getAbsolutePath());
				startedDownloading = false;
				return false;
			}

		}

	}
	
	/**
	 * Runs the platform's rename command and waits for it. An empty command, a start failure or an
	 * interrupt leaves the exit code at -1 and returns false; only exit code 0 deletes the "_tmp"
	 * executable and returns true.
	 */
	private boolean runRenameCommand(){

		List<String> commandString = PlatformLauncher.getPlatform().
													getExecutionStringForRename();
		logger.info("Command String: "+commandString);
		if(commandString.isEmpty())
			return false;
		logger.info("building process builder");
		ProcessBuilder pb = new ProcessBuilder(commandString);
		Process p = null;
		int processInt = -1;
		try {
			logger.info("starting update");
			p = pb.start();
			processInt = p.waitFor();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "exception while running update for KindlePreviewer.exe ", e);
			
		} catch (InterruptedException e){
			logger.log(Level.SEVERE, " interrupted while waiting for update process to complete",e);
		}
		
		if(processInt != 0){//looks a update error
			return false;
		}
		boolean success = (new File(PlatformLauncher.getPlatform().
									getDownloadExeFileName() + "_tmp")).delete();
		logger.info(("update file exe_tmp deleted "+success));
		return true;
	}


	/**
	 * Streams the URL into the file, resuming with a Range request when a valid partial file
	 * exists. After a timeout or socket error it waits until the host answers and calls itself
	 * again. It returns true only when the stream reached its end.
	 */
	private static boolean downloadToFile(final boolean forcedUpdate, URL url,final File file) {

		boolean isDownloadSuccessful = false;
		InputStream inStream = null;
		OutputStream outStream = null;
		URLConnection urlConnection = null;
		int statusCode;
		boolean restart = false;
		try {
			urlConnection = url.openConnection();
			// Resuming needs a non-empty temp file whose hash equals partialDownloadSha1. Any
			// other file is truncated and downloaded from the start.
			if(file.exists() && file.length()>0 && isPartialFileValid(file)){//a tmp file exists check if server allows range/resume
				/*
				 * then we can probably resume
				 * get the length of the file and then append to the offset Range
				 */
				logger.info("tmp download file exits, so resuming download - Size downloaded so far:"+file.length());
				// Asks for the bytes after those already stored; a 4096-byte temp file sends
				// "bytes=4096-".
				urlConnection.setRequestProperty("Range", "bytes=" + file.length() + "-");
				urlConnection.setReadTimeout(readTimeout);
				urlConnection.connect();
				// Non-HTTP connections keep code 0 and so never take the append branch.
				statusCode = 0;
				if (urlConnection instanceof HttpURLConnection) {
		            final HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
		            statusCode = httpConnection.getResponseCode();
		            logger.info("got http Response code: " + statusCode);
		        }
				logger.info("got Response with size: " + urlConnection.getContentLength());
				logger.info("Last Modified matched conn LastModified :"+urlConnection.getLastModified() +"\t current modified: "+jarLastModified); 
				// for validating if server sent the partial content is it the same file. 
				if(jarLastModified == urlConnection.getLastModified() && statusCode == 206){ //206 is for partial content
					outStream = new FileOutputStream(file, true); //append if conditions are satisfied
				}else{
					// Truncates the temp file and opens a new full connection. The ranged
					// connection is discarded, and the new Last-Modified is recorded for future
					// resumes.
					outStream = new FileOutputStream(file); //create a new connection and delete the whole file
					urlConnection = url.openConnection();
					urlConnection.setReadTimeout(readTimeout);
					urlConnection.connect();
					jarLastModified= urlConnection.getLastModified(); //new last modified
					logger.info("Deleted temp file Started new Connection content length"+urlConnection.getContentLength());
				}
			}else{
				outStream = new FileOutputStream(file); //create a new connection and restart download
				urlConnection = url.openConnection();
				urlConnection.setReadTimeout(readTimeout);
				urlConnection.connect();
				jarLastModified= urlConnection.getLastModified();
				
				logger.info("Either temp file doesnot exit or Deleted temp file because it didnt match. Started new Connection content length"+urlConnection.getContentLength());
				logger.info("content length :"+urlConnection.getContentLength() +"Last Modified :"+jarLastModified);
			}


			inStream = urlConnection.getInputStream();
			byte[] buffer = new byte[1024];
			int numRead = 0;
			int byteFlag = 0;
			while ((numRead = inStream.read(buffer)) != -1) {	
				// The cancel flag is checked before taking downloadLock and again while holding
				// it, so a cancel set while waiting for the lock still skips the write.
				if ((!forcedUpdate && cancelled)
						|| (forcedUpdate && userCancelled))
					break;
				synchronized(downloadLock){
					byteFlag = byteFlag + numRead;
					if ((!forcedUpdate && cancelled)
							|| (forcedUpdate && userCancelled))
						break;
					outStream.write(buffer, 0, numRead);
					// Flushing each buffer keeps the file length accurate for the Range offset and
					// for computeSha1 if the stream breaks.
					outStream.flush();
				}
			}
			// numRead is -1 only when the stream ended; a cancel break leaves a positive count, so
			// a cancelled download returns false.
			if (numRead == -1) {//looks like a successful download
				isDownloadSuccessful = true;	
			}

		} catch (SocketTimeoutException timeOut) {
			logger.log(Level.SEVERE, "time out in downloading 1024 bytes", timeOut);
			isDownloadSuccessful = false;
			partialDownloadSha1 =computeSha1(file); // recompute sha1 of whatever file downloaded
			restart = true;
			
			while(!PreviewerUtils.canConnect(url)){
				try {
					Thread.sleep(readTimeout);
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, "Interrupted while waiting for reconnect", e);
				}
			}
		}catch(SocketException exception){
			logger.log(Level.SEVERE, " time out in downloading 1024 bytes", exception);
			isDownloadSuccessful = false;
			partialDownloadSha1 = computeSha1(file); //compute its sha 1 in case we need to check for a
			restart = true;								 //starting over
			while(!PreviewerUtils.canConnect(url)){
				try {
					Thread.sleep(readTimeout);
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, "Interrupted while waiting for reconnect", e);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, " exception while downloading the file ", e);
			isDownloadSuccessful = false;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					logger.log(Level.INFO, " exception while closing input-stream ", e);
				}
			}
			if (outStream != null) {
				try {
					outStream.close();

				} catch (IOException e) {
					logger.log(Level.INFO, " exception while closing output-stream ", e);
				}
			}
		}
		// The recursive call sees partialDownloadSha1 matching the file and resumes at its current
		// length.
		if(restart){
			/* Looks like a readTimeout or socketTimeout occurred
			 * retry downloading again with the same url
			 */
			isDownloadSuccessful = downloadToFile(forcedUpdate,url,file);
		}
		return isDownloadSuccessful;
	}

	
	/*
	 * check if a file is valid when we try to resume downloading. Can be done
	 * by calculating sha1. checks if partial file is downloaded for the same
	 * updateJar
	 */
	private static boolean isPartialFileValid(File file) {
		if (file == null) {
			return false;
		}
		if (partialDownloadSha1 == null) {
			return false;
		}
		// A mismatch means the temp file changed since the hash was taken, so it cannot be trusted
		// as a prefix.
		if (!partialDownloadSha1.equalsIgnoreCase(computeSha1(file))) {
			return false;
		}
		return true;
	}

	//compute SHA1 for given tmpFile 
	public static String computeSha1(final File file) {
		String sha1 = "";
		synchronized (downloadLock) {
			if (file == null || !file.exists() || file.length() <= 0) {
				return sha1;
			}
			try {
				InputStream inputStream = new FileInputStream(file);
				byte[] buffer = new byte[file.length() > 1024 * 1024 * 16 ? 1024 * 1024 * 16
						: (int) file.length()];
				int read = 0;
				MessageDigest digest = MessageDigest.getInstance("SHA-1");

				// read the data into a buffer to calculate SHA1
				while (read != -1) {
					read = inputStream.read(buffer);
					if (read >= 0) {
						digest.update(buffer, 0, read);
					}

				}
				inputStream.close();
				sha1 += new BigInteger(1, digest.digest()).toString();
			} catch (NoSuchAlgorithmException e) {
				logger.info("Error while calculating SHA1 " + e);
			} catch (IOException e) {
				logger.info("Error while calculating SHA1 " + e);
			}
			return sha1;
		}
	}

	/**
	 * Picks the URL to download, or null to skip, and may show the update message on the way. The
	 * OS-specific URL wins; otherwise the min-version URL if min exceeds 2.8, else the
	 * latest-version URL if latest exceeds 2.8.
	 */
	private static String selectDownloadUrl(final boolean forcedUpdate,final UpdateInfo platformUpdateInfo) {
		if (platformUpdateInfo == null) {
			logger.info("no update info found");
			return null;
		}
		if (matchesOsVersion(platformUpdateInfo) && platformUpdateInfo.getOsDownloadUrl() != null) {
			/* if os matches download the new up-to date jar file */
			return platformUpdateInfo.getOsDownloadUrl();
		}

		// The offered version is the larger of min and latest; for example, min 2.9 and latest 3.1
		// give 3.1.
		double latestVersion = platformUpdateInfo.getMinUpdateVersion();

		if (latestVersion < platformUpdateInfo.getLatestUpdateVersion())
			latestVersion = platformUpdateInfo.getLatestUpdateVersion();

		// Stays silent, and reports "0" to metrics, when this is not forced, automatic downloads
		// are off, auto-update display is off and the version was already handled.
		if (!forcedUpdate && !autoDownloadUpdates
				&& !showAutoUpdate
				&& latestVersion == checkedForVersion) {
			logger.info("User requested to not checkForUpdates for version "+checkedForVersion);
			MetricsReporter.autoUpdate = "0";
			MetricsReporter.reportAutoUpdate("0");
			return null;
		}

		// Offering an update turns auto-update display back on.
		showAutoUpdate = true;
		logger.info(platformUpdateInfo.toString());
		String msg = platformUpdateInfo.getUpdateMessage();
		// Without a server message, a default is built from two localized parts around the
		// version, such as "... 3.1 ...".
		if (msg == null) {
			msg = SWTReader.getKprMessages().getString("download_update_message_part1").trim()
					+ " "
					+ latestVersion
					+ " "
					+ SWTReader.getKprMessages().getString("download_update_message_part2").trim();
		}
		if (platformUpdateInfo.getMinUpdateVersion() > 2.8) {
			if (forcedUpdate || autoDownloadUpdates ) {
				checkedForVersion = latestVersion;
				return platformUpdateInfo.getMinUpdateUrl();
			} else {
				// The message is skipped only when resuming, that is when consent is given, a
				// download had started and the version is unchanged. A new version always shows it
				// again.
				if (!userDownloadConsent
						|| !startedDownloading
						|| checkedForVersion != latestVersion) {
					PlatformLauncher.getPlatform().showUpdateMessage(SWTReader.getKprMessages().getString(
							"download_update_message_current_version").trim()
							+ " "
							+ 2.8
							+ ".\n"
							+ msg, latestVersion);
				}
				checkedForVersion = latestVersion;
				// Records the version even when returning null, and returns null without consent
				// or while a forced download runs.
				if (!userDownloadConsent || PlatformLauncher.getPlatform().isForcedThreadDownloading()) {
					return null;
				}
			
				return platformUpdateInfo.getMinUpdateUrl();
			}
		} else if (platformUpdateInfo.getLatestUpdateVersion() > 2.8) {
			if (forcedUpdate || autoDownloadUpdates) {
				checkedForVersion = latestVersion;
				return platformUpdateInfo.getLatestUpdateUrl();
			} else {
				 //TODO: if any changes were done in the condition in branch above then do the same changes here too.  
				if (!userDownloadConsent
						|| !startedDownloading
						|| checkedForVersion != latestVersion) {
					PlatformLauncher.getPlatform().showUpdateMessage(SWTReader.getKprMessages().getString(
							"download_update_message_current_version").trim()
							+ " "
							+ 2.8
							+ ".\n"
							+ msg, latestVersion);
				}
				checkedForVersion = latestVersion;
				if (!userDownloadConsent || PlatformLauncher.getPlatform().isForcedThreadDownloading()) {
					return null;
				}
			
				return platformUpdateInfo.getLatestUpdateUrl();
			}
		}
		// Reached when neither version exceeds 2.8.
		return null;
	}
	
	/**
	 * Handles a user's manual check on the UI thread and reports each outcome in a modal box. It
	 * can report a jar already downloaded, no update info, a download already in progress, no new
	 * update, or it can offer to download.
	 */
	public static void checkForUpdate(final Shell shell) {
		if(isUpdateFilePresent()){
			MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
			messageBox.setText(SWTReader.getKprMessages().getString("check_for_update"));
			messageBox.setMessage(SWTReader.getKprMessages().getString("check_for_update_already_downloaded"));
			messageBox.open();
			return;
		}
		final UpdateInfo platformUpdateInfo = PlatformLauncher.getPlatform().getPlatformUpdateInfo();
		if (platformUpdateInfo == null) {
			MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_WARNING | SWT.OK);
			messageBox.setText(SWTReader.getKprMessages().getString("check_for_update"));
			messageBox.setMessage(SWTReader.getKprMessages().getString("check_for_update_error_info"));
			messageBox.open();

			return;
		} else if (isUpdateAvailable(platformUpdateInfo)) {
			// The box that reports a download in progress appears when this lock is held elsewhere
			// or the platform says an automatic download has started.
			final FileLock lock = PreviewerUtils.acquireFileLock(lockFilePath,false);
			if (lock != null && !PlatformLauncher.getPlatform().isAutoUpdateStartedDownloading()) {
				logger.info("Aquired lock for file autoupdate.lock");
				MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_WARNING | SWT.YES | SWT.NO);
				messageBox.setText(SWTReader.getKprMessages().getString("check_for_update"));
				messageBox.setMessage(SWTReader.getKprMessages().getString("check_for_update_new_update"));
				int buttonId = messageBox.open();
				if (SWT.YES == buttonId) {
					// Checked again after the modal box closes, since the background download may
					// have started while it was open.
					if((PlatformLauncher.getPlatform().isAutoUpdateStartedDownloading())){ 
						PreviewerUtils.releaseFileLock(lock, lockFilePath);
						return;
					}
					userCancelled = false;
					// The daemon thread runs the forced path and releases the lock when it
					// finishes. It keeps the lock if the user cancelled.
					updateThread = new Thread(new Runnable() {
						public void run() {
							AutoUpdater.promptApplyUpdate(true,platformUpdateInfo);
							if (userCancelled) {
								return;
							}
							PreviewerUtils.releaseFileLock(lock, lockFilePath);
						}
					});
					updateThread.setDaemon(true);
					updateThread.start();

				} else {
					PreviewerUtils.releaseFileLock(lock, lockFilePath);
				}
			} else {
				MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
				messageBox.setText(SWTReader.getKprMessages().getString("check_for_update"));
				messageBox .setMessage(SWTReader.getKprMessages().getString("check_for_update_already_downloading"));
				messageBox.open();
			}
		} else {
			MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION
					| SWT.OK);
			messageBox.setText(SWTReader.getKprMessages().getString("check_for_update"));
			messageBox.setMessage(SWTReader.getKprMessages().getString("check_for_update_no_new_update"));
			messageBox.open();
		}
	}

	//persisted in Previewerstate.property file will be  restored on start
	public static void loadPreviewerState(){

		String userDir = System.getProperty("user.dir");
		String fileName = userDir + File.separator +"previewerstate.properties";
		File stateFile = new File(fileName);
		Properties props = new Properties();
		if(stateFile.exists()){
			FileInputStream fis;
			try {
				fis = new FileInputStream(fileName);
				props.load(fis);
				fis.close();
			} catch (FileNotFoundException e) {
				logger.info("[File Not Found Exception] unable to find previewerstate.properties file");
			} catch (IOException e) {
				logger.info("[IOException ] unable to load from previewerstate.properties file");
			}
		}
		if(props.getProperty("CHECKEDFORVERISON")!=null){
			checkedForVersion = parseDoubleOrZero(props.getProperty("CHECKEDFORVERISON"));
			// An unparseable value or "0" parses to 0 and falls back to 2.8.
			if (checkedForVersion == 0){
				checkedForVersion = 2.8;
			}
				
		}else
			checkedForVersion = 2.8;
		
		if(props.getProperty("SHOWAUTOUPDATEKEY")!=null)
			showAutoUpdate =Boolean.parseBoolean(props.getProperty("SHOWAUTOUPDATEKEY"));
		else
			showAutoUpdate = true;
		
		if(props.getProperty("JARLASTMODIFIED")!=null)
			jarLastModified = parseLongOrZero(props.getProperty("JARLASTMODIFIED"));
		else
			jarLastModified = 0;
		
		if(props.getProperty("STARTEDDOWNLOADING")!=null)
			startedDownloading = Boolean.parseBoolean(props.getProperty("STARTEDDOWNLOADING"));
		else
			startedDownloading = false;
		
		if(props.getProperty("USERINPUTFORCANDOWNLOAD")!=null)
			userDownloadConsent = Boolean.parseBoolean(props.getProperty("USERINPUTFORCANDOWNLOAD"));
		else
			userDownloadConsent = true;
		
		if(props.getProperty("PARTIALLYDOWNLOADEDFILE")!=null)
			partialDownloadSha1 = props.getProperty("PARTIALLYDOWNLOADEDFILE");
		else
			partialDownloadSha1 ="EMPTY";
	
		
	}

	/**
	 * Returns 0 for non-numeric input; "abc" gives 0 and "1700" gives 1700.
	 */
	public static long parseLongOrZero(String s){
		
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			logger.info("[Number Format Exception] unable to convert string (to Long ):"+s);
			
		}
		return 0;
	}
	
	/**
	 * Returns 0 for non-numeric input, which loadPreviewerState turns into the 2.8 default.
	 */
	public static double parseDoubleOrZero(String s){
		
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			logger.info("[Number Format Exception] unable to convert string (to double):"+s);
		}
		return 0;
	}
	
	
	
}
