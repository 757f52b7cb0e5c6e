package com.amazon.epub.reader.swt;

import com.amazon.previewer.PreviewerUtils;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.plat.PlatformApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports metrics to Previewer backend and maintains the files for offline metrics.
 * Here in case previewer is not online at the time metrics are collected this class will 
 * store the metrics for later retransmission.
 */
public class MetricsReporter {
	
	public static String bookType ;
	public static String bookCategory ;
	// flags for the device modes. the value will be 0 by default and 1 once set.   
	public static String deviceModeFlags;
	//flags for orientation, 0 by default and 1 once set. 
	public static String orientationFlags;
	//flags for contentCount, it will have 3 flags available. 
	public static String contentCountFlags;
	// flag for autoflip, it will have two flags. 
	public static String autoFlipFlags;
	// flag for search, it will be 0 by default. 
	public static String search;
	// flag for transcode, only reported for book category 4. 
	public static String transcode;
	public static String extraFlags;
	public static int pageViews;
	public static String title;
	public static String autoUpdate;
	public static String osVersion;
	public static String kprVersion;
	public static String kprLanguage;
	
	//this day of year will remain same throughout the run.  
	private static int dayOfYear ;
	//Name of the metrics file where stored metrics messages are kept.
    private static String metricsFileName;
    //File name where stored URL messages are kept.
    private static String metricsUrlFileName;
    
    //number of milliseconds between retries when acquiring a lock.
    private static int lockRetryDelayMs = 1000;
    //number of times to retry before giving up.
    private static int lockRetryCount = 100;
    //time in milliseconds to wait between passes over the stored metrics.
    private static int sendIntervalMs = 10000;
    public static boolean stopped = false;
   
    static {
    	resetBookFields();
    	resetAutoUpdateFields();
    	dayOfYear = Calendar.getInstance().get( Calendar.DAY_OF_YEAR);
    	// The day of year is fixed once here, so a session running past midnight keeps writing to
    	// the file named for the day it started.
    	metricsFileName = "kpr.metrics." + dayOfYear;
    	metricsUrlFileName = "kpr.metrics.url." + dayOfYear;
    	//making sure metrics directoy is there
        String fileName = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics";
        File metricsDir = new File(fileName);
        // mkdir only creates the last path element, so this succeeds only when user.dir/lib
        // already exists; a failure is not reported here.
        if(!metricsDir.exists() || (metricsDir.exists() && !metricsDir.isDirectory())){
        	metricsDir.mkdir();
        }
    } 

	private static final Logger logger = Logger.getLogger(MetricsReporter.class.getName());
	/**
	 * Any IOException goes to the caller; callers log it and then check exists() again, so a
	 * failed create just skips the write.
	 */
	private static void ensureFile(File fileToCreate) throws IOException {
        //create file if it does not exists already.
        if(!fileToCreate.exists()){
            fileToCreate.createNewFile();
        }
    }
	
    /**
     * The write and send happen on a new thread, so the caller never waits on the lock (up to
     * lockRetryCount * lockRetryDelayMs, 100 s by default) or on the network.
     */
    public static void reportAutoUpdate(final String updatableVersion){
    	if (PlatformApplication.getUdcDisabled()){
    		return;
    	}
    	Thread reportThread = new Thread( new Runnable(){
            public void run(){
                //Since this will run in its own thread. We need to handle all the exceptions here
                //to prevent the thread from terminating abruptly
            	String fileName = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator + metricsFileName;
                
            	FileLock fileLock;
                File metricsFile = new File(fileName);
                BufferedWriter bw;
                
                try {
                    ensureFile(metricsFile);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, " exception while saving metric info",e);
                }
                
                if(metricsFile.exists()){
                	// The lock guards the day's metrics file through a sibling ".lock" file. A
                	// null result after all retries drops this report without writing anything.
                	fileLock = acquireLock(fileName);
                	if(fileLock != null){
                		try
                        {
                			// autoUpdate is set only after the lock is held, and it stays set
                			// until resetAutoUpdateFields runs at the end of reportLaunch.
                			autoUpdate = updatableVersion;
                			bw = new BufferedWriter(new FileWriter(fileName, true));
                			bw.append("AutoUpdate:"+updatableVersion);
                            bw.newLine();
                            // sendMetric runs while the metrics-file lock is held. It writes the
                            // URL file without taking a lock of its own, so this lock is what
                            // orders it against the retry thread.
                            sendMetric("General","&AU="+updatableVersion);
                            bw.close();
                        }
                        catch(IOException e){
                        	//if IO exception happens here it will be pretty bad and there is not much we can 
                        	//do about it other than catching it here and letting the 
                        	//thread go.
                        } finally {
                        	//make sure we release the lock even if we encounter an exception
                        	releaseLock(fileLock, fileName);
                        }
                	}
                }
            }});
            reportThread.start();
    }
    
    public static void reportLaunch(){
    	if (PlatformApplication.getUdcDisabled()){
    		return;
    	}
    	Thread reportThread = new Thread( new Runnable(){
            public void run(){
                //Since this will run in its own thread. We need to handle all the exceptions here
                //to prevent the thread from terminating abruptly
            	String fileName = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator + metricsFileName;
                
            	FileLock fileLock;
                File metricsFile = new File(fileName);
                BufferedWriter bw;
                
                try {
                    ensureFile(metricsFile);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, " exception while saving metric info",e);
                }
                
                if(metricsFile.exists()){
                	fileLock = acquireLock(fileName);
                	if(fileLock != null){
                		try
                        {
                			String urlString = "";
                			// os.version is lowercased, so the same value is both written to the
                			// file and sent in the URL.
                			osVersion = System.getProperty("os.version").toLowerCase();
                			bw = new BufferedWriter(new FileWriter(fileName, true));
                			bw.append("Launched KPR :"+PlatformLauncher.getPlatform().getKprID());
                            bw.newLine();
                            bw.append("OS:"+osVersion);
                            bw.newLine();
                            // Each field is appended to the file and to the query string together,
                            // so the stored log and the sent metric carry the same values.
                            urlString = urlString.concat("&OS="+osVersion);
                            bw.append("KPRVersion:"+kprVersion);
                            bw.newLine();
                            urlString = urlString.concat("&VER="+kprVersion);
                            bw.append("KPRLang:"+kprLanguage);
                            bw.newLine();
                            urlString = urlString.concat("&LAN="+kprLanguage);
                            sendMetric("General",urlString);
                            bw.close();
                        }
                        catch(IOException e){
                        	//if IO exception happens here it will be pretty bad and there is not much we can 
                        	//do about it other than catching it here and letting the 
                        	//thread go.
                        } finally {
                        	//make sure we release the lock even if we encounter an exception
                        	releaseLock(fileLock, fileName);
                        }
                	}
                }
                // This reset runs whether or not the lock was acquired, so a launch report that
                // fails to lock still clears the version and language fields.
                resetAutoUpdateFields();
            }});
            reportThread.start();
    }
    
    /**
     * Send metric to Previewer via HTTP. If that is unsuccessful
     * then store it for later retransmission
     * @param type - Metric type.
     * @param params - Query parameters of the metric, each starting with '&'.
     */
    protected static void sendMetric(String type , String params){
        
        // The URL file is separate from the human-readable metrics file. Only this file is
        // replayed by sendStoredMetrics.
        String metricsUrlFilename = System.getProperty("user.dir") + File.separator +
            "lib" + File.separator + "metrics" + File.separator + metricsUrlFileName;
        BufferedWriter bw;
        String urlString = "";
        File urlFile;
        InputStream is = null;
        
        try
        {
            // The query becomes <base>?KPRID=<id>&Type=<type><params>. params must start with '&',
            // for example type "General" with params "&AU=2" gives "...&Type=General&AU=2".
            urlString = PlatformLauncher.getPlatform().getconfigProperty("PREVIEWER_METRICS_URL");
            urlString = urlString.concat(new String("?KPRID="+PlatformLauncher.getPlatform().getKprID())
                    .concat("&Type="+type+params));
            is = new URL(urlString).openStream();
            // Clearing urlString marks the send as successful. The finally block stores the URL
            // only when it is still non-empty, that is, when openStream threw.
            urlString = "";
        }
        catch(IOException e){
            //the unsent metric is stored below
        } finally {
            //If it was not sent, then store the metric for later transmission.
            if(urlString.length() > 0){
                
                urlFile = new File(metricsUrlFilename);
                
                try {
                    ensureFile(urlFile);
                } catch (IOException e2) {
                    logger.log(Level.SEVERE, " exception while saving metric info",e2);
                }
                
                if(!urlFile.exists()){
                    // Returning here skips closing is below. This is harmless only because is is
                    // null on every path that reaches it, since storing happens only after a
                    // failed open.
                    return;
                }
                    
                try
                {
                    bw = new BufferedWriter(new FileWriter(metricsUrlFilename, true));
                    bw.append(urlString);
                    bw.newLine();
                    bw.close();
                }
                catch(IOException e1){
                    logger.log(Level.WARNING, e1.getMessage(), e1);
                } 
            }
            if(is != null){
                try{
                    is.close();
                }
                catch(IOException ex){
                    logger.log(Level.WARNING, ex.getMessage(), ex);
                }
            }    
        }
    }
    
    /**
     * Acquire a file lock on the file denoted by the given filename. Use of this
     * method implies cooperation of the threads and processes competing for the
     * lock as this does not provide mutual exclusion. The lock is obtained on a
     * temporary file and as long as all threads and processes cooperate in
     * obtaining and releasing the lock we have file synchronization.
     * @param fileName - Guarded filename
     * @return - The resource lock on successful acquisition of lock. null
     *         otherwise.
     */
    private static FileLock acquireLock(String fileName){
        FileLock fileLock = null;
        int numAttempts = 0;
        String lockFileName = fileName + ".lock";
        
        // Each attempt is non-blocking; the loop waits lockRetryDelayMs between attempts, so it
        // tries at most lockRetryCount times.
        while(fileLock == null && numAttempts < lockRetryCount){
            fileLock = PreviewerUtils.acquireFileLock(lockFileName, false);
            if(fileLock != null){
                break;
            }
            
            try {
                Thread.sleep(lockRetryDelayMs);
                numAttempts++;
            } catch (InterruptedException e) {
                // An interrupt abandons the wait and returns null. The interrupt status is not
                // restored.
                logger.log(Level.INFO,"Metric thread interrupted ", e);
                fileLock = null;
                break;
            }
        }

        return fileLock;
    }
    
    
    /**
     * Release the file lock on the resource denoted by the given fileName.
     * @param fileLock - The resource lock obtained using acquireLock.
     * @param fileName - the Guarded filename. 
     */
    private static void releaseLock(FileLock fileLock, String fileName){
        // The lock file name must be built the same way as in acquireLock, fileName + ".lock", or
        // the release will not match the lock.
        String lockFileName = fileName + ".lock";
        PreviewerUtils.releaseFileLock(fileLock,lockFileName);
    }
    
    
    public static void reportBookOpened(){
    	if (PlatformApplication.getUdcDisabled()){
    		return;
    	}
    	Thread reportThread = new Thread( new Runnable(){
            public void run(){
                //Since this will run in its own thread. We need to handle all the exceptions here
                //to prevent the thread from terminating abruptly
            	String fileName = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "metrics" + File.separator + metricsFileName;
                
            	FileLock fileLock;
                File metricsFile = new File(fileName);
                BufferedWriter bw;
                
                try {
                    ensureFile(metricsFile);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, " exception while saving metric info",e);
                }
                
                if(metricsFile.exists()){
                	fileLock = acquireLock(fileName);
                	if(fileLock != null){
                		try
                        {
                			String urlStringBookOpened = "";
                			String urlStringPageview = "";
                			bw = new BufferedWriter(new FileWriter(fileName, true));
                			bw.append("OpenedBook in KPR "+PlatformLauncher.getPlatform().getKprID());
                            bw.newLine();
                            bw.append("BookType:"+bookType);
                            bw.newLine();
                            urlStringBookOpened = urlStringBookOpened.concat("&BT="+bookType);
                            bw.append("BookCategory:"+bookCategory);
                            bw.newLine();
                            urlStringBookOpened = urlStringBookOpened.concat("&BC="+bookCategory);
                            bw.append("DeviceMode:"+deviceModeFlags);
                            bw.newLine();
                            urlStringBookOpened = urlStringBookOpened.concat("&DM="+deviceModeFlags);
                            bw.append("Orientation:"+orientationFlags);
                            bw.newLine();
                            urlStringBookOpened = urlStringBookOpened.concat("&OT="+orientationFlags);
                            bw.append("CNT:"+contentCountFlags);
                            bw.newLine();
                            urlStringBookOpened = urlStringBookOpened.concat("&CNT="+contentCountFlags);
                            bw.append("AutoFlip:"+autoFlipFlags);
                            bw.newLine();
                            urlStringPageview = urlStringPageview.concat("&AF="+autoFlipFlags);
                            bw.append("Search:"+search);
                            bw.newLine();
                            urlStringPageview = urlStringPageview.concat("&SCH="+search);
                            // bookCategory must not be null here; resetBookFields makes it "0" by
                            // default. The transcode flag is only added for category "4".
                            if(bookCategory.equals("4")){
                            	bw.append("Transcode:"+transcode);
                            	bw.newLine();
                            	urlStringPageview = urlStringPageview.concat("&TC="+transcode);
                            }
                            bw.append("PageViews:"+pageViews);
                            bw.newLine();
                            urlStringPageview = urlStringPageview.concat("&PV="+pageViews);
                            bw.append("Title:"+title);
                            bw.newLine();
                            // The title goes into both messages, so the two Book sends can be
                            // linked. It is concatenated without URL encoding.
                            urlStringBookOpened = urlStringBookOpened.concat("&TI="+title);
                            urlStringPageview = urlStringPageview.concat("&TI="+title);
                           
                            // The file is closed before sending, unlike the other reporters. An
                            // IOException while writing skips both sends.
                            bw.close();
                            sendMetric("Book",urlStringBookOpened);
                            sendMetric("Book",urlStringPageview);
                            
                        }
                        catch(IOException e){
                        	//if IO exception happens here it will be pretty bad and there is not much we can 
                        	//do about it other than catching it here and letting the 
                        	//thread go.
                        } finally {
                        	//make sure we release the lock even if we encounter an exception
                        	releaseLock(fileLock, fileName);
                        }
                	}
                }
                // The book fields reset after each report, even when locking failed, so the flags
                // collected for the next book start from zero.
                resetBookFields();
            }});
            reportThread.start();
    }
    
  
    /**
     * The defaults set the lengths of the flag strings: 11 device-mode flags, 2 orientation, 3
     * content count, 2 auto-flip. The set*Flag methods index into these strings.
     */
    public static void resetBookFields(){
      bookType = "0";
      bookCategory = "0";
      deviceModeFlags = "00000000000";
      orientationFlags = "00";
      contentCountFlags = "000";
      autoFlipFlags = "00";
      search = "0";
      transcode = "0";
      extraFlags = "000";
      pageViews = 0;
      title = "";
    }
    
    public static void resetAutoUpdateFields(){
    	autoUpdate = "-1";
    	osVersion = "";
        kprVersion = "";
        kprLanguage = "";
    }
  
    /**
     * index must be within 0..2. Any other value throws ArrayIndexOutOfBoundsException on the
     * caller's thread. Setting a flag twice changes nothing.
     */
    public static void setContentCountFlag(int index){
  	  char[] value = MetricsReporter.contentCountFlags.toCharArray();
  	  value[index] = '1';
  	  MetricsReporter.contentCountFlags = new String(value);
    }
    
    /**
     * index must be 0 or 1.
     */
    public static void setAutoFlipFlag(int index){
    	  char[] value = autoFlipFlags.toCharArray();
    	  value[index] = '1';
    	  autoFlipFlags = new String(value);
    }
    
    /**
     * index must be 0 or 1.
     */
    public static void setOrientationFlag(int index){
    	  char[] value = orientationFlags.toCharArray();
    	  value[index] = '1';
    	  orientationFlags = new String(value);
    }
        
    /**
     * index must be within 0..10.
     */
    public static void setDeviceModeFlag(int index){
    	  char[] value = deviceModeFlags.toCharArray();
    	  value[index] = '1';
    	  deviceModeFlags = new String(value);  	  
    }
    
    public static void cleanOldMetricFiles()
    {
    	// Both prefixes are cleaned. The plain prefix never matches url files, because it is
    	// followed directly by a day number.
    	String metricPrefix = "kpr.metrics.";
    	String metricUrlPrefix = "kpr.metrics.url.";
    	deleteOldFiles(metricPrefix);
    	deleteOldFiles(metricUrlPrefix);
    }
    
    private static void deleteOldFiles(final String prefix)
    {
        Thread deleteFiles = new Thread( new Runnable(){
            
            public void run()
            {
                int currentDay = Calendar.getInstance().get( Calendar.DAY_OF_YEAR);

                // The files are keyed only by day of year, so a file left from late last year is
                // removed as "future" once indx is greater than currentDay. For example, with
                // currentDay 3, days 4..365 and everything up to day -4 are deleted, which keeps
                // days 0..3.
                for(int indx = 0; indx < 366; indx++)
                {
                    //we only keep 7 days data.
                    if(indx > currentDay || indx <= (currentDay - 7))
                    {
                        String fileName = System.getProperty("user.dir") + File.separator +
                                "lib" + File.separator + "metrics" + File.separator + prefix + String.valueOf(indx);

                        File expiredFile = new File(fileName);
                        if(expiredFile.exists())
                        {
                            expiredFile.delete();
                        }

                        // Leftover lock files and retry .tmp files for the same expired day are
                        // removed along with the data file.
                        fileName = System.getProperty("user.dir") + File.separator +
                                "lib" + File.separator + "metrics" + File.separator + prefix + String.valueOf(indx) + ".lock";

                        expiredFile = new File(fileName);
                        if(expiredFile.exists())
                        {
                            expiredFile.delete();
                        }

                        fileName = System.getProperty("user.dir") + File.separator +
                                "lib" + File.separator + "metrics" + File.separator + prefix + String.valueOf(indx) + ".tmp";

                        expiredFile = new File(fileName);
                        if(expiredFile.exists())
                        {
                            expiredFile.delete();
                        }
                    }
                }
            }});
        deleteFiles.start();
    }
    
    //below will send the metric URLs file by file. this is using concept of file system lock for sync across threads. 
    public static void sendStoredMetrics()
    {
        Thread sendStoredMetricThread = new Thread( new Runnable()
        {
            public void run(){
                // The day is captured once, so a thread running past midnight keeps scanning the
                // original seven-day window. Near the start of the year currentday-6+indx can be
                // zero or negative, and those names never match any file.
                int currentday = Calendar.getInstance().get( Calendar.DAY_OF_YEAR);
                //this thread runs until stopped is set. 
                while(!stopped){
                    try {
                        // An interrupt only shortens the wait. The loop exits only when stopped
                        // becomes true.
                        Thread.sleep(sendIntervalMs);
                    } catch (InterruptedException e) {
                    }
                    //checking metrics for the last seven days. 
                    for(int indx = 0 ; indx < 7 ; indx++){
                            
                        String metricsUrlFilename = System.getProperty("user.dir") + File.separator +
                                "lib" + File.separator + "metrics" + File.separator + "kpr.metrics.url." + String.valueOf(currentday - 6 + indx);
                        
                        String metricsFileName = System.getProperty("user.dir") + File.separator +
                                "lib" + File.separator + "metrics" + File.separator + "kpr.metrics." + String.valueOf(currentday - 6 + indx);
                        
                        File urlFile = new File(metricsUrlFilename);
                        if(urlFile.exists())
                        {
                            // The URL file is guarded by the metrics-file lock, the same one the
                            // reporters hold while calling sendMetric, so appends and this rewrite
                            // do not overlap.
                            FileLock fileLock = acquireLock(metricsFileName);
                            if(fileLock != null)
                            {
                                //stop going through the files when stopped or the previewer can't be reached. 
                                if(stopped || !isPreviewerReachable()){
                                    releaseLock(fileLock , metricsFileName );
                                    // An unreachable previewer ends this pass over the days. The
                                    // next pass starts after sendIntervalMs.
                                    break;
                                }
                                
                                //Process the current file
                                try
                                {
                                    String newMetricsUrlFilename = System.getProperty("user.dir") + File.separator +
                                            "lib" + File.separator + "metrics" + File.separator + "kpr.metrics.url." + String.valueOf(currentday - 6 + indx) + ".tmp";
                                    String line;
                                    File tempFile = new File(newMetricsUrlFilename);
                                    
                                    //delete tmp file for temporary storage if previous one is there.
                                    if(tempFile.exists()){
                                        tempFile.delete();
                                    }
                                    
                                    BufferedReader reader = new BufferedReader(new FileReader(urlFile));
                                    BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
                                    // Each stored URL is tried again. Lines that fail are copied
                                    // to the .tmp file, and lines without "http" are dropped.
                                    while((line = reader.readLine()) != null)
                                    {
                                    	//sanity check for correct URL
                                    	if(isHttpUrl(line))
                                    	{
	                                        if(isUrlReachable(line))
	                                        {
	                                            //sent, so it is not kept
	                                        }
	                                        else
	                                        {   
	                                            tempFile = new File(newMetricsUrlFilename);
	                                            
	                                            if(!tempFile.exists()){
	                                                tempFile.createNewFile();
	                                            }
	                                            
	                                            if(tempFile.exists()){    
	                                                writer.append(line);
	                                                writer.newLine();
	                                            }
	                                        }
                                    	}
                                    }
                                    reader.close();
                                    writer.close();
                                    // The original is deleted before the rename. If the rename
                                    // fails, the unsent lines stay only in the .tmp file, which
                                    // deleteOldFiles later removes.
                                    urlFile.delete();
                                    if(tempFile.exists()){
                                        tempFile.renameTo(urlFile);
                                    }
                                }
                                catch(IOException e){
                                
                                } finally {
                                    //make sure we release the lock even if we encounter an exception
                                    releaseLock(fileLock, metricsFileName);
                                }
                            }
                        }
                    }
                }
            }});
            sendStoredMetricThread.start(); 
        
    }

    /**
     * Checks to see if a URL can be reached. 
     * @param urlStr
     * @return true if url can be reached otherwise false.
     */
    protected static boolean isUrlReachable(String urlStr){
        InputStream is = null;
        try
        {
            is = new URL(urlStr).openStream();
            if(is == null){
                return false;
            }
            is.close();
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }
    
    protected static boolean isPreviewerReachable(){
        InputStream is = null;
        try
        {
            // Reachability means the bare metrics URL opens. No metric data is sent by this check.
            String urlStr = PlatformLauncher.getPlatform().getconfigProperty("PREVIEWER_METRICS_URL");
            is = new URL(urlStr).openStream();
            if(is == null){
                return false;
            }
            is.close();
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }
    
    protected static boolean isHttpUrl(String line)
    {
    	// This is a substring test only, so any line that contains "http" anywhere passes.
    	if(line.contains("http"))
    	{
    		return true;
    	} 
    	return false;
    }
}
