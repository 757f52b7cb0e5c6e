/*
 * Collects usage values in static fields, appends them as readable lines to a per-day file under
 * user.dir/lib/metrics, and sends them as GET requests to the URL in the PREVIEWER_METRICS_URL
 * config property. Each send method returns at once when PreviewerState reports UDC disabled.
 * Otherwise it does its file and network work on a new thread, guarded by a sibling .lock file
 * obtained through FileUtils.tryLock. A request that fails is appended to a per-day URL file,
 * which uploadPendingMetrics replays in a loop until the stopped flag is set. purgeOldMetrics
 * deletes files for days outside the last week, and the book and version fields are reset after
 * their values are sent.
 */
package com.amazon.epub.reader.swt;

import com.amazon.common.FileUtils;
import com.amazon.epub.reader.plat.PreviewerState;
import com.amazon.epub.reader.plat.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetricsReporter {
	/** metrics related variables**/	
	//Book 
	public static String 		bookType;
	public static String 		bookCategory;
	/**
	 * Eleven '0'/'1' characters after a reset; setDeviceModeFlag turns one position to '1', so
	 * valid indexes are 0 to 10.
	 */
	public static String 		deviceMode;
	/**
	 * Two flag characters after a reset; setOrientationFlag accepts index 0 or 1.
	 */
	public static String 		orientation;
	/**
	 * Three flag characters after a reset; setContentFlag accepts indexes 0 to 2.
	 */
	public static String	 	contentFlags;
	/**
	 * Two flag characters after a reset; setAutoFlipFlag accepts index 0 or 1.
	 */
	public static String		autoFlip; 
	public static String 		search;
	public static String		transcode;
	/**
	 * Sent as its decimal text, so 12 page views becomes &PV=12.
	 */
	public static int		pageViews;
	public static String		unusedCounter;
	/**
	 * Free text that is URL-encoded before sending, unlike the other fields.
	 */
	public static String		title;
	//General
	public static String 		autoUpdate; // last auto update setting
	/**
	 * Filled from the os.version system property, lower-cased, each time sendLaunchMetric runs.
	 */
	public static String 		osVersion;
	/**
	 * Only reset in this class, so callers must set it before sendLaunchMetric, otherwise an empty
	 * value is written and sent.
	 */
	public static String 		kprVersion;
	public static String 		kprLanguage;
	
	/**
	 * Captured once in the static initializer, so a session that runs past midnight keeps using
	 * the day it started on.
	 */
	private static int dayOfYear;
	private static String metricsFileName;
	private static String metricsUrlFileName;
	
	// time to wait between lock attempt in millis	
	private static int sleepMillis = 1000;
	// default maximum lock attempt
	private static int maxLockAttempts = 100;
	// interval between attempts to upload pending metrics
	private static int lockWaitMillis = 10000;
	
	// set to true when the metric code needs to stop
	public static boolean stopped = false;

    private static final Logger logger = Logger.getLogger(MetricsReporter.class.getName());

	
	static {
		// Initialize the metric variables		
		resetSessionMetrics();	// initialize all the book related variables
		resetVersionMetrics();	//initialize all the version related variables 
		
		// The name of the metric file depends on the current day of the year.
		// Create the metrics directory if it doesn't exist
	    dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// On day 45 the names are kpr.metrics.45 and kpr.metrics.url.45; purge and upload rebuild
		// these names from day numbers, so the prefixes must match here.
		metricsFileName = "kpr.metrics." + dayOfYear;
		metricsUrlFileName = "kpr.metrics.url." + dayOfYear;
		String metricsDir = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics";

		File dir = new File(metricsDir);
		// mkdir creates only the last directory, so user.dir/lib must already exist; if a plain
		// file named metrics is present, mkdir returns false and no directory is made.
		if(!dir.exists() || (dir.exists() && !dir.isDirectory())){
			dir.mkdir();
		}
	}

	/**
	 * If another thread creates the file between the exists check and createNewFile, createNewFile
	 * just returns false, so concurrent senders do not collide here.
	 */
	private static void createFileIfMissing(File f) throws IOException {
		if(!f.exists()){
			f.createNewFile();
		};
	}

	/**
	 * Records the current AutoUpdate setting in the metrics file and sends a UDC metric for it
	 * @param status - current AutoUpdate setting
	 */
	public static void sendAutoUpdateMetric(final String status) {
		// Checked on the caller's thread, so with UDC disabled no thread is started and no file is
		// touched.
		if (PreviewerState.getUdcDisabled()){
			return;
		}
		
		(new Thread(new Runnable() {
			public void run() {

			    String filename = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator +  metricsFileName ;       
				File metricF = new File(filename);
				try {
					createFileIfMissing(metricF);
				} catch (IOException e) {
					logger.log(Level.SEVERE, " exception while saving metric info", e);
				}
				// Errors from createFileIfMissing are only logged; this check skips the write if
				// the file still does not exist.
				if(metricF.exists()){
					// Can block for up to maxLockAttempts times sleepMillis, 100 x 1000 ms or
					// about 100 seconds; a null result drops this metric without any record.
					FileLock fileLock = acquireFileLock(filename);
					if(fileLock != null){
						try {
							// autoUpdate is assigned only after the lock is held, so a lock
							// timeout leaves the previous value in place.
							autoUpdate = status;
							BufferedWriter out = new BufferedWriter(new FileWriter(filename, true));
							String params = "";
							out.append("AutoUpdate:" + status);
							out.newLine();
							
							params = new String("&AU=" + autoUpdate); // auto update value is already a string							
							// The request runs while the file is open and the lock is held, so
							// network time lengthens the lock hold seen by other metric threads.
							sendMetric("General",params);
							
							out.close();
						} catch (IOException e) {
							return;
						} finally {
							// Runs on the early return in the catch as well, so the .lock file is
							// always released once taken.
							releaseFileLock(fileLock, filename);
						}
					}
				}
			}}
		)).start();
		
	}

	/**
	 * Sends a UDC metric with version information
	 */
	public static void sendLaunchMetric() {
		if (PreviewerState.getUdcDisabled()){
			return;
		}
		
		(new Thread(new Runnable() {
			public void run() {

			    String filename = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator +  metricsFileName ;      
				File metricF = new File(filename);
				try {
					createFileIfMissing(metricF);
				} catch (IOException e) {
					logger.log(Level.SEVERE, " exception while saving metric info", e);
				}
				if(metricF.exists()){
					FileLock fileLock = acquireFileLock(filename);
					if(fileLock != null){
						try {
							String params = "";
							
							// Fetch the values
							osVersion = System.getProperty("os.version").toLowerCase();
							
							BufferedWriter out = new BufferedWriter(new FileWriter(filename, true));
							out.append("Launched KPR :" + Platform.getInstance().getKprID());
							out.newLine();
							
							out.append("OS:" + osVersion);
							out.newLine();
							// params grows to &OS=<os>&VER=<version>&LAN=<language>; unlike the
							// book title, these values go into the query string unencoded.
							params = params.concat(new String("&OS=" + osVersion));
							
							out.append("KPRVersion:" + kprVersion);
							out.newLine();
							params = params.concat(new String("&VER=" + kprVersion));
							
							out.append("KPRLang:" + kprLanguage);
							out.newLine();
							params = params.concat(new String("&LAN=" + kprLanguage));
							
							sendMetric("General", params);
							
							out.close();
						} catch (IOException e) {
							
						} finally {
							// Releases the lock even when writing fails; the version fields are
							// reset afterwards in every case, including a lock timeout.
							releaseFileLock(fileLock, filename);
							}
						}
					}
                    /* Reset the version info after launch */
					resetVersionMetrics(); }
			}
		)).start();		
	}
	
	/**
	 * Builds <base>?KPRID=<id>&Type=<type><params>; for example, type General with params &AU=1
	 * gives <base>?KPRID=<id>&Type=General&AU=1. Opening the stream issues the GET and the body is
	 * never read. metricsUrlText is cleared only after openStream succeeds, so a non-empty value
	 * in finally marks a failure, and the full URL is then appended to the day's URL file for
	 * uploadPendingMetrics to replay.
	 */
	protected static void sendMetric(String type, String params) 
	{
		String metricsurlfilename = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator +  metricsUrlFileName;
		String metricsUrlText = "";
		InputStream inputStream = null;
		try {
			metricsUrlText = Platform.getInstance().getconfigProperty("PREVIEWER_METRICS_URL");
			metricsUrlText = metricsUrlText.concat(new String("?KPRID=" + Platform.getInstance().getKprID()).concat("&Type=" + type + params));
			java.net.URL url2;
			url2 = new java.net.URL(metricsUrlText);
			inputStream = url2.openStream();
			// Clearing the text is the success signal that the finally block checks.
			metricsUrlText = "";

		} catch (IOException e) {

		} finally {
			// An IOException raised before the query is appended leaves only the base URL here,
			// and that base URL is then saved for retry.
			if (metricsUrlText.length() > 0) { // failed to post to UDC
			    File metricUrlF = new File(metricsurlfilename);
				try {
					createFileIfMissing(metricUrlF);
				} catch (IOException e) {
					logger.log(Level.SEVERE, " exception while saving metric info", e);
				}
				if(!metricUrlF.exists()){
					return;
				}
				BufferedWriter out;
				try {
					// save failed metric posts for retry later
					out = new BufferedWriter(new FileWriter(metricsurlfilename, true));
					out.append(metricsUrlText);
					out.newLine();
					out.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, e.getMessage(), e);

				}
			}
			// The stream is closed only after the failure check, whatever the outcome.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			}
		}
	}
	
	
	/**
	 * Polls FileUtils.tryLock on <name>.lock up to maxLockAttempts times, sleeping sleepMillis
	 * after each miss. It returns null after the last miss or on interrupt, and every caller
	 * treats null as a reason to skip its work. The data file itself is opened without a lock;
	 * exclusion depends on all writers taking this lock first.
	 */
	private static FileLock acquireFileLock(String Filename){
		int numAttempts = 0;
		FileLock fileLock = null;
		// Acquire lock
		while(fileLock == null && numAttempts < maxLockAttempts){
			fileLock = FileUtils.tryLock( Filename + ".lock", false);
			if(fileLock == null){
				try {
					Thread.sleep(sleepMillis);
					// The counter only advances after a full sleep, so an interrupt ends the wait
					// at once instead of retrying.
					numAttempts++;
				} catch (InterruptedException e) {
					logger.log(Level.INFO, "Metric thread interrupted ", e);
					return null;
				}
			} else {
				return fileLock;
			}
		}
		return null;
	}
	
	private static void  releaseFileLock(FileLock fileLock, String Filename){
		//	Release lock
		FileUtils.releaseLock(fileLock, Filename + ".lock");
	}

	/**
	 * Sends a UDC metric with session book information
	 */
	public static void sendBookOpenedMetric() {
		
		if (PreviewerState.getUdcDisabled()){
			return;
		}
		
		(new Thread(new Runnable() {
			public void run() {

			    String filename = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator +  metricsFileName ;    
				File metricF = new File(filename);
				try {
					createFileIfMissing(metricF);
				} catch (IOException e) {
 					logger.log(Level.SEVERE, " exception while saving metric info", e);
				}
				if(metricF.exists()){
					FileLock fileLock = acquireFileLock(filename);
					if(fileLock != null){
						try {
							// Two query strings are built and each goes out as its own Book
							// request: params carries type, category, device mode, orientation and
							// content flags, and params2 carries auto-flip, search, optional
							// transcode and page views. Both end with the same encoded title.
							String params = "";
							String params2 = "";
							BufferedWriter out = new BufferedWriter(new FileWriter(filename, true));
							out.append("OpenedBook in KPR " + Platform.getInstance().getKprID());
							out.newLine();
	
							out.append("BookType:" + bookType);
							out.newLine();
							params = params.concat(new String("&BT=" + bookType));
							out.append("BookCategory:" + bookCategory);
							out.newLine();
							params = params.concat(new String("&BC=" + bookCategory));
							out.append("DeviceMode:" + deviceMode);
							out.newLine();
							params = params.concat(new String("&DM=" + deviceMode));
							out.append("Orientation:" + orientation);
							out.newLine();
							params = params.concat(new String("&OT=" + orientation));
							out.append("CNT:" + contentFlags);
							out.newLine();
							params = params.concat(new String("&CNT=" + contentFlags));
							out.append("AutoFlip:" + autoFlip);
							out.newLine();
							params2 = params2.concat(new String("&AF=" + autoFlip));
							out.append("Search:" + search);
							out.newLine();
							params2 = params2.concat(new String("&SCH=" + search));
							// A transcode line and &TC field are produced only when bookCategory
							// is exactly "4".
							if (bookCategory.equals("4")) {
								out.append("Transcode:" + transcode);
								out.newLine();
								params2 = params2.concat(new String("&TC=" + transcode));
							}
	
	
							out.append("PageViews:" + String.valueOf(pageViews));
							out.newLine();
							params2 = params2.concat(new String("&PV=" + pageViews));
							out.append("Title:" + title);
							out.newLine();
							// the title is free text, so it is encoded for the query string
							String encodedTitle = URLEncoder.encode(String.valueOf(title), "UTF-8");
							params = params.concat(new String("&TI=" + encodedTitle));
							params2 = params2.concat(new String("&TI=" + encodedTitle));
	
							// The file is closed here, before the two sends, while the lock is
							// still held until finally.
							out.close();
							
							sendMetric("Book", params);							
							sendMetric("Book", params2);
							
						} catch (IOException e) {
						} finally {
							releaseFileLock(fileLock, filename);
						}
					}
				}
				/* Reset book metrics after sending */
				resetSessionMetrics();
			}
		})).start();
	}
	
	/**
	 * Restores the book defaults used in every sendBookOpenedMetric; the flag-string widths set
	 * here (11, 2, 3 and 2 characters) bound the indexes the set*Flag methods accept.
	 */
	public static void resetSessionMetrics(){
		bookType = "0";
		bookCategory = "0";
		deviceMode = "00000000000";
		orientation = "00";
		contentFlags = "000";
		autoFlip = "00";
		search = "0";
		transcode = "0";
		unusedCounter = "000";
		pageViews = 0;		
		title = "";
	}
	
	/**
	 * A value of "-1" for autoUpdate stands until sendAutoUpdateMetric records a real setting.
	 */
	public static void resetVersionMetrics(){
		autoUpdate = "-1";
		osVersion = "";
		kprVersion = "";
		kprLanguage = "";		
	}

	/**
	 * Sets position i to '1' through a char array copy, so "000" with i=1 becomes "010". An index
	 * outside 0 to 2 throws ArrayIndexOutOfBoundsException, and a flag stays set until
	 * resetSessionMetrics.
	 */
	public static void setContentFlag(int i)
	{
		char[] contentFlagArray = contentFlags.toCharArray();
	    contentFlagArray[i] = '1';
	    contentFlags = new String(contentFlagArray);
	}

	/**
	 * Same rule as setContentFlag for the two-character autoFlip string: "00" with i=0 becomes
	 * "10".
	 */
	public static void setAutoFlipFlag(int i)
	{
		char[] autoFlipArray = autoFlip.toCharArray();
		autoFlipArray[i] = '1';
		autoFlip = new String(autoFlipArray);
	}

	public static void setOrientationFlag(int i)
	{
		char[] orientationArray = orientation.toCharArray();
		orientationArray[i] = '1';
		orientation = new String(orientationArray);
	}

	/**
	 * Valid indexes are 0 to 10 for the eleven-character default.
	 */
	public static void setDeviceModeFlag(int i)
	{
		char[] deviceModeArray = deviceMode.toCharArray();
		deviceModeArray[i] = '1';
		deviceMode = new String(deviceModeArray);
	}
	
	 //Purges the metric and metric url files outside the last week.
	 public static void purgeOldMetrics() {
		// Each call starts its own thread, so the two prefixes are purged concurrently.
		purgeMetricFiles("kpr.metrics.");
		purgeMetricFiles("kpr.metrics.url.");
	 }       
	        
	 /**
	  * For each day number from 0 to 365 outside the window currentDoY-6 to currentDoY, deletes
	  * <prefix><day> along with its .lock and .tmp files. On day 100, days 94 to 100 survive and
	  * days 93 and 101 are removed. On day 3 the window is days 0 to 3, so last year's
	  * high-numbered files are removed as well. Day number 366 is never checked.
	  */
	 private static void purgeMetricFiles(final String fileprefix){        
		    (new Thread(new Runnable() {
					public void run() {
							// get the current date
							Calendar rightNow = Calendar.getInstance();
							int currentDoY = rightNow.get(Calendar.DAY_OF_YEAR);
							// go through every day of the year
							for(int i=0; i < 366; i++){
								// purge only days outside the last week
								if(i > currentDoY || i <= currentDoY - 7) {
									// The base file, the .lock file and the .tmp file are each
									// deleted only if they exist, and without taking the lock.
									String filename = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator +  fileprefix + String.valueOf(i);
									File metricF = new File(filename);
									if (metricF.exists()) {
										// delete the metric file
										metricF.delete();
									}
									filename = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator +  fileprefix + String.valueOf(i) + ".lock";
									metricF = new File(filename);
									if (metricF.exists()) {
										// delete the lock file
										metricF.delete();
									}
									filename = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator +  fileprefix + String.valueOf(i) + ".tmp";
									metricF = new File(filename);
									if (metricF.exists()) {
										// delete the temp file
										metricF.delete();
									}
								}
							}
						}
				}
			)).start();		
		}
	
	// go through the pending metric posts and try to upload them. 
	public static void uploadPendingMetrics(){
		(new Thread(new Runnable() {
			// Until stopped is true, sleeps lockWaitMillis (10 s) and then scans the URL files for
			// the seven days ending at currentDoY. For each file it checks the base metrics URL,
			// replays every line that contains http, and copies the lines that fail again into a
			// .tmp file, which then replaces the original. Lines without http are dropped.
			public void run()  {
				BufferedReader in;
				BufferedWriter out;
				// Get the current day of the year
				Calendar rightNow = Calendar.getInstance();
				// Read once when the thread starts, so the seven-day window does not move during a
				// long-running session.
				int currentDoY = rightNow.get(Calendar.DAY_OF_YEAR); 
				// Continue until stopped
				while(!stopped){
					try {
						// An interrupt only cuts the sleep short; the loop keeps running until
						// stopped is set.
						Thread.sleep(lockWaitMillis);
					} catch (InterruptedException e1) {
					}
					// Go through a week's worth of metric files
					for(int i=0; i < 7; i++){
						// On day 100, i from 0 to 6 covers days 94 to 100; early in the year the
						// numbers reach zero or below and match no file.
						String filename = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator +  "kpr.metrics.url." + String.valueOf(currentDoY - 6 + i);
						String metricsfilename = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator +  "kpr.metrics." + String.valueOf(currentDoY - 6 + i);
						File metricsF = new File(filename);
						if(metricsF.exists()){
							// Locks the day's kpr.metrics.<day> file rather than the URL file, the
							// same lock the senders hold around their sendMetric calls.
							FileLock fileLock = acquireFileLock(metricsfilename);
							if(fileLock != null){
								// With the service unreachable or a stop requested, the remaining
								// days are skipped until the next pass.
								if(stopped || !isMetricsUrlReachable()){
									releaseFileLock(fileLock, metricsfilename);
									break;
								}
								File tmpFile = null;
								try {
									String tmpfilename =  System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator + "kpr.metrics.url." + String.valueOf(currentDoY - 6 + i) + ".tmp";
									tmpFile = new File(tmpfilename);
									if(tmpFile.exists()){
										tmpFile.delete();
									}
									in = new BufferedReader(new FileReader(metricsF));
									out = new BufferedWriter(new FileWriter(tmpFile));
									String line = null;
									while (((line = in.readLine()) != null)) {
										// Replaying a line issues the full GET again through
										// isUrlReachable; a line that now succeeds is left out of
										// the rewritten file.
										if(isHttpUrl(line)){
											// keep the posts that still fail
											if(!isUrlReachable(line)){
												tmpFile = new File(tmpfilename);
												if(!tmpFile.exists()){
													tmpFile.createNewFile();
												}
												if(tmpFile.exists()){
													out.append(line);
													out.newLine();
												}
											}
										}
									}
				
									in.close();
									out.close();
									// overwrite the old file with the temp file
									metricsF.delete();
									if(tmpFile.exists()){
										tmpFile.renameTo(metricsF);
									}
				
								} catch (IOException e) {
								} finally {
									releaseFileLock(fileLock, metricsfilename);
								}
							}						
						}
					}
				}
			}
		})).start();	
	}
	
	/**
	 * Verifies whether the path is reachable
	 * 
	 * @param urlstring
	 * @return true if is path is reachable 
	 */
	protected static boolean isUrlReachable(String urlstring) 
	{
		// Counts as reachable whenever openStream returns without IOException; the stream is
		// closed unread. Because opening sends the request, calling this on a saved line is itself
		// the retry.
		try{
			java.net.URL url = new java.net.URL(urlstring);
			InputStream in = url.openStream();
			if(in == null){
				return false;
			}
			in.close();
			return true;
		}
		catch(IOException e){
			return false;
		}
	}
	
	/**
	 * Verifies whether the metrics url is reachable
	 * 
	 * @return true if the metrics url is reachable 
	 */
	protected static boolean isMetricsUrlReachable() 
	{
		try{
			// Probes the base URL with no query string, so the check itself does not record a
			// metric.
			String urlstring = Platform.getInstance().getconfigProperty("PREVIEWER_METRICS_URL");
			java.net.URL url = new java.net.URL(urlstring);
			InputStream in = url.openStream();
			if(in == null){
				return false;
			}
			in.close();
			return true;
		}
		catch(IOException e){
			return false;
		}
	}
	
	/**
	* check whether the string contains a http url
	* 
	* @param urlstring
	* @return true if the string contains "http" 
	*/
	protected static boolean isHttpUrl(String urlstring)
	{
		// A substring test: any line containing http anywhere passes, whatever the scheme or
		// position.
		if(urlstring.contains("http")){
			return true;
		}
		return false;
	}
	
}
