/*
 * Static helpers for loading classpath properties, locking whole files, deleting files and
 * directories, starting daemon threads and sleeping. Loading this class also redirects root
 * java.util.logging output: all existing root handlers are removed and replaced with one file
 * handler in the .kindle folder under the user's home. lockFile and unlockFile work as a pair: the
 * second releases the lock returned by the first, closes its channel and deletes the file.
 */
package com.amazon.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class FileUtils {
	
	private final static Logger logger = Logger.getLogger(FileUtils.class.getName());
	
	// route root logging to a rolling log file in the user's home directory
	static {
		Logger logRoot = Logger.getLogger("");
		try {
			File dir = new File(System.getProperty("user.home") + File.separator	+ ".kindle");
			if (!dir.exists()) {
				if(!dir.isDirectory()) {
					dir.delete();
				}
				dir.mkdir();
			}

			Handler [] handlers = logRoot.getHandlers();
			for (int i = 0; i < handlers.length; i++) {
				logRoot.removeHandler(handlers[i]);
			}
			
			// "%h" expands to the user's home directory. Each log file is capped at 2000000 bytes
			// and rotation cycles through 5 files, about 10 MB in total, appending to existing
			// logs.
			Handler handler = new FileHandler("%h/.kindle/dalvilix.log", 2000000, 5, true);
			handler.setLevel(Level.INFO);
			handler.setEncoding("UTF-8");
			handler.setFormatter(new SimpleFormatter());
			logRoot.addHandler(handler);

		} catch (IOException ioex) {
			// If the handler cannot be created, the root logger is left with no handlers at all,
			// because the old ones were already removed.
			ioex.printStackTrace();
		}
	}
	
	public static Properties loadProperties(String propertiesFile) {
		// The name is resolved through the class loader on the classpath, not on the file system.
		InputStream is =  FileUtils.class.getClassLoader().getResourceAsStream(propertiesFile);
		if(is == null) {
			return null;
		}
		Properties config = new Properties();
        try {
            config.load(is);
        }
        catch (IOException ioe) {
            logger.log(Level.SEVERE, " Unable to load properties file ", ioe);
            // Returns null both for a missing resource and for a read error, so callers cannot
            // tell the two apart.
            return null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ioe) {
                	logger.log(Level.INFO, " Error while closing the stream", ioe);
                }
            }
        }
            
        return config;
	}
	
	public static synchronized FileLock lockFile (String filename, boolean isShared) {
		
		File f = new File(filename);
		RandomAccessFile raf = null;
        FileLock fl = null;        

        try {
            raf = new RandomAccessFile(f, "rw");
            FileChannel fc = raf.getChannel();             
            // tryLock returns null instead of waiting when another program holds an overlapping
            // lock. The range 0 to Long.MAX_VALUE covers the whole file, and opening in "rw" mode
            // creates the file if it is missing.
            fl = (fc.tryLock(0, Long.MAX_VALUE, isShared));                  
        }
        catch (Exception e) {
        	logger.log(Level.WARNING, "Exception while aquiring file lock for file " + filename, e);
        }
        
        return fl;
	}
	
	public static synchronized void unlockFile(FileLock lock, String filepath) {
		
        try {
	        // Steps run in order: release, close, delete. The first exception skips the remaining
	        // steps and is only logged; a null lock fails here in the same way.
	        lock.release();
	        lock.channel().close();
	        deleteFile(filepath);
        } 
        catch (Exception e) {
        	logger.log(Level.INFO, "Error while releaseing lock ", e);
        }
	}
		
	public static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		if(!file.delete()) {			
			logger.log(Level.SEVERE, "Error while deleting file " + filePath);
			return false;
		}
		return true;
	}
	
	/**
	 * A null runnable returns null and starts nothing; as a daemon, the thread does not keep the
	 * JVM running.
	 */
	public static Thread startDaemonThread(Runnable runnableObj) {
		Thread daemonThread = null;
		if(runnableObj != null) {
			daemonThread = new Thread(runnableObj);
			daemonThread.setDaemon(true);
			daemonThread.start();			
		}
		return daemonThread;
	}
	
	
	
	public static boolean deleteDirectory(String dirPath) {
		if(!deleteRecursively(dirPath)) {
			logger.log(Level.SEVERE, "Error while deleting directory " + dirPath);
			return false;
		}
		return true;
	}
	
	/**
	 * The result of deleting a subdirectory is ignored, but a leftover entry makes the parent's
	 * delete fail, so false still reaches the caller. A null or missing path also returns false.
	 */
	private static boolean deleteRecursively(String path) {
		if(path == null) {
			return false;
		}
		File dir = new File(path);
		if(!dir.exists()){
			return false;
		}
		
		File[] files = dir.listFiles(); 
		if(files != null){ 			
			for(int i = 0; i < files.length; i++){ 
				if(files[i].isDirectory()){
					deleteRecursively(files[i].getAbsolutePath());
				}
				else {
					if(!files[i].delete()){
						return false;
					}
				}
			}
		}
		if(!dir.delete()) { 
			return false; 
		}
		return true;
	}
	
	public static void sleep(long sleepTime) {
        try {
    		Thread.sleep(sleepTime);
    	}
    	catch(InterruptedException ie) {
    		logger.log(Level.SEVERE, " exception while waiting ", ie);
    	}
    }
	
	public static String getSimpleName(String name) {
		// Keeps the text after the last dot: "a.b.Name" gives "Name", and with no dot lastIndexOf
		// returns -1, so the whole string comes back.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
