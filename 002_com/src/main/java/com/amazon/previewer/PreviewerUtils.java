package com.amazon.previewer;

import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.plat.PlatformLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class containing common routines 
 */
public class PreviewerUtils {

    private static final Logger logger = Logger.getLogger(PreviewerUtils.class.getName());

    private static final String baseDir = System.getProperty("user.dir") + File.separator;

    public static final String previewerLockPath  = baseDir + "previewer.lock";
    public static final String updateJarPath = baseDir + "update.jar";
    public static final String kindlePreviewerExePath = baseDir + "KindlePreviewer.exe";
    public static final String kindlePreviewerDirPath = baseDir + "Kindle Previewer";
    public static final String kindlePreviewerPath = baseDir + "KindlePreviewer";
    public static final String updateCompletePath = baseDir + "update.complete";

    static {
        Logger root = Logger.getLogger("");
        try {
        	File kindlePreviewerDir = new File(System.getProperty("user.home")+File.separator+".kindle");
			if (!kindlePreviewerDir.exists()) {
				if (!kindlePreviewerDir.isDirectory()) {
					kindlePreviewerDir.delete();
				}
				kindlePreviewerDir.mkdir();
			}
        	//Remove the root logger's handlers.
        	java.util.logging.Handler[] handler = root.getHandlers();
        	// Handlers are removed before the file handler is added so log records go only to the
        	// file and not to the default console handler.
        	for (int i=0; i < handler.length; i++) {
        		root.removeHandler(handler[i]);
        	}
		   	// %h expands to user.home, matching the directory created above. The log rotates
		   	// across 5 files of about 2,000,000 bytes each and appends across restarts. If the
		   	// directory could not be made, the IOException is printed and the root logger is left
		   	// with no handlers.
		   	java.util.logging.FileHandler fh = new java.util.logging.FileHandler("%h/.kindle/dalvilix.log", 2000000, 5, true);
		   	fh.setLevel(java.util.logging.Level.INFO);
		   	fh.setEncoding("UTF-8");
		   	fh.setFormatter( new java.util.logging.SimpleFormatter());
		   	root.addHandler(fh);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
    }

    /**
     * Read the properties file
     * @param propertiesFile name of the properties file
     * @return Properties object. null if the file read has any problem
     */
    public static Properties loadProperties(String propertiesFile) {
        Properties props = null;
        // The name is resolved on the classpath, not the file system. A missing resource returns
        // null, just as a failed load does.
        InputStream is = PreviewerUtils.class.getClassLoader().getResourceAsStream(propertiesFile);
        if (is == null) {
            return null;
        }
        props = new Properties();
        try {
            props.load(is);
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, " Unable to load properties file ", ioe);
            props = null; 
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    logger.log(Level.INFO, " Error while closing the stream", ioe);
                }
            }
        }
        return props;
    }

    /**
     * Delete the directory 
     */
    public static boolean deleteDirectory(String dir) {
        if (dir == null) { 
            return false;
        }
        File directory = new File(dir);
        if (!directory.exists()) {
            return false;
        }
        if (!deleteRecursive(directory)) {
            logger.log(Level.SEVERE, "Error while deleting directory");
            return false;
        }
        
        return true; 
    }
    
    /**
     * delete the files/folders recursively 
     */
    private static boolean deleteRecursive(File directory) {
        if (directory == null || !directory.exists()) {
            return false;
        }
        // listFiles returns null for a plain file or an I/O error; the loop is then skipped and
        // delete() is attempted directly, so a single file is removed too.
        File [] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // The result of the nested call is ignored, so a subdirectory that cannot be
                    // emptied is only caught when deleting this directory fails below.
                    deleteRecursive(new File(files[i].getAbsolutePath()));
                } else if (!files[i].delete()){
                    return false;
                }
            }
        }
        if (!directory.delete()){
            return false;
        }
        return true;
    }
    
    //if success don't forget to call releaseFileLock( lock, file ) 
    public static synchronized FileLock acquireFileLock( String file ,  boolean shared ) {

        FileLock lock = null;
        File f = new File( file );

        try {
            RandomAccessFile stream = new RandomAccessFile(f, "rw");
            FileChannel channel = stream.getChannel();
            //try to get a lock on whole channel
            lock = channel.tryLock( 0, Long.MAX_VALUE , shared );
            if (lock == null) {
                // Another process holds it. Closed now, not when collected: that close would drop
                // the lock this process takes on the file afterwards.
                stream.close();
            }
        
        } catch(Exception e) {
            logger.log(Level.WARNING, "Exception while aquiring file lock for file ", e);
            lock = null;
        }
        return lock;
    }
    //Release the lock, close underlying FileChannel and delete the file
    //All the locks on file will be invalidated
    public static synchronized void releaseFileLock( FileLock lock , String fileName) {
        try {
            // Release before closing the channel and before deleting the file, so the file is only
            // removed once this process no longer holds it. A null lock ends up in the catch, and
            // then the file is not deleted.
            lock.release();
            lock.channel().close();
            deleteFile(fileName);
        } catch( Exception e ) {
            logger.log(Level.INFO, "Error while releaseing lock ", e);
        }
    }
    
    /**
     * Delete the file 
     */
    public static boolean deleteFile(String file) {
        File f = new File(file);
        // Returns false, and logs at SEVERE, also when the file simply does not exist.
        if (!f.delete()) {
            logger.log(Level.SEVERE, "Error while deleting file ");
            return false;
        }
        return true;
    }

    /**
     * Start the passed runnable on a separate daemon thread
     * @param runnable
     * @return new thread
     */
    public static Thread startDaemonThread(Runnable runnable) {
        Thread thread = null;
        if (runnable != null) {
            // Returns null without starting anything when runnable is null.
            thread = new Thread(runnable);

            //Set this thread as daemon
            thread.setDaemon(true);

            thread.start();
        }
        return thread;
    }

    /**
     * Pause the current thread for the given time
     * @param miliseconds - time in milisec to sleep the current thread
     */
    public static void sleep(long miliseconds) {
        try {
            // An interrupt ends the sleep early and is logged, and the thread's interrupt flag
            // stays cleared.
            Thread.sleep(miliseconds);
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, " exception while waiting ", e);
        }
    }
    
    /**
     * Returns the file extension from a filename 
     * @param filename
     * @return file extension
     */
    public static String getFileExtension(String filename) {
        // Without a dot, lastIndexOf gives -1 and the whole name is returned, e.g. "README" yields
        // "README". A trailing dot yields "". A null filename throws NullPointerException.
        return filename.substring(filename.lastIndexOf('.') + 1);
    }
    
    public static boolean copyFile(String src, String dst){
        File input = new File(src);
        File output = new File(dst);
        InputStream in = null;
        OutputStream os = null;
        int buffSize = 1048576 ; // 1MB
        int read = 0;
        try{
            if(output.exists()){
                if(output.isDirectory()){
                    logger.log(Level.SEVERE, "Output File is a directory ");
                    return false;
                }else{
                    // An existing destination is deleted first; if that fails, the
                    // FileOutputStream below still truncates it.
                    deleteFile(dst);
                }
            }
            if(!output.exists())// creat the file
                output.createNewFile();
            in = new FileInputStream(input);
            os = new FileOutputStream(output);

            //Compute the buffer size
            if (input.length() < buffSize) {
                // Shrinks the buffer for small sources, e.g. a 300-byte file uses a 300-byte
                // buffer. For an empty source the buffer has length 0, read returns 0 and the loop
                // exits at once, leaving an empty output file.
                buffSize = (int)(input.length());
            }
            byte[] buffer = new byte[buffSize];
            read = 0;
            // Stops on a return of 0 as well as -1.
            while ((read = in.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
        }catch(FileNotFoundException fe){
            logger.log(Level.SEVERE, "File is not found in given path", fe);
            return false;
        }catch(IOException ie){
            logger.log(Level.SEVERE, "Exception while copying the file from source to destination", ie);
            return false;
        }finally{
            if (in != null){
                try{
                    in.close();
                }catch(IOException ie){
                    logger.log(Level.SEVERE, "Exception while copying the file from source to destination", ie);
                }
            }

            if (os != null){
                try{
                    os.close();
                }catch(IOException ie){
                    logger.log(Level.SEVERE, "Exception while copying the file from source to destination", ie);
                }
            }
        }        
        return true;
    }
    
    public static Thread copyFileInBackground(final String src, final String dst) {
        // The thread is returned unstarted; the caller must call start().
        return new Thread(new Runnable() {
            public void run() {
                PreviewerUtils.copyFile(src, dst);
            }
        });
    }
    
    /**
     * check if we can connect to this url 
     */
    public static boolean canConnect(URL url) {
       try {
           // Only the connection is opened, nothing is read. Any exception, including a
           // NullPointerException for a null url, counts as unreachable.
           URLConnection urlConnection = url.openConnection();
           urlConnection.connect();
           return true;
       } catch (Exception ex) {
           logger.log(Level.INFO, "Trying can Connect To URL retruned error");
       }
       return false;
    }
    
    /**
     * checks if the size of the url matches the local file size
     */
    public static boolean matchesRemoteSize(URL url, File localFile) {
        if (localFile == null || !localFile.exists()) {
            return false;
        }
       try {
           URLConnection urlConnection = url.openConnection();
           urlConnection.connect();
           // getContentLength returns -1 when the length is unknown, which never equals a file
           // length, so the result is then false. It is an int, so sizes above Integer.MAX_VALUE
           // also fail to match.
           if (urlConnection.getContentLength() != localFile.length()) {
               return false;
           }
           return true;
       } catch (Exception ex) {
           logger.log(Level.INFO, "can Connect To URL retruned error", ex);
       }
       return false;
    }
    
    /**
     * returns true if <b>fullpath</b> has the required <b>ext</b>
     * @param fullPath full path of the file
     * @param ext extension without the . (dot)
     * @return true if the extension matches
     */
    public static boolean hasExtension(String fullPath, String ext){
        if(getFileExtension(fullPath).equals(ext)){
            return true;
        }
        return false;
    }
    
    /**
     * copy a file from src to dest directory in a separate thread and wait till the 
     * copy is done and return
     * @param src
     * @param destDir
     * @return new path of the file
     */
    public static String copyWithTimestamp(String src, String destDir) {
        // Two copies made in the same second to the same directory with the same extension get the
        // same name, and the second one replaces the first.
        String newPath = destDir + File.separator + timestampedName(src);
        Thread copyFile = PreviewerUtils.copyFileInBackground(src, newPath);
        copyFile.start();
        // Polling every 100 ms makes this call block until the copy thread ends. Interrupts are
        // swallowed and the wait continues. The path is returned even if copyFile failed, because
        // its result is discarded.
        while (copyFile.isAlive()) {
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {                
            }
        }
        return newPath;
    }

    /**
     * Get the filename with timestamp. The file name will be yyyy-MM-dd_HH-mm-ss.<extension of toAppend>,
     * where a prc extension becomes mobi
     */
    private static String timestampedName(String toAppend) {

        String dateFormat = "yyyy-MM-dd_HH-mm-ss";
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar c = Calendar.getInstance();
        String timestampPrefix = formatter.format(c.getTime());

        //File name should be based on mobi file. So if extension is prc, make it mobi
        String extension = getFileExtension(toAppend).toLowerCase();
        // hasExtension compares case-sensitively, so only lowercase "prc" is mapped; "PRC" stays
        // "prc" after toLowerCase.
        if(hasExtension(toAppend, "prc")){
            extension = "mobi";
        }
        // Example: "book.prc" copied at 2:05:09 PM on a given day becomes
        // "yyyy-MM-dd_14-05-09.mobi", with that day's date in the first part.
        return timestampPrefix + ("." + extension);
    }
    
     /**
     * ****************************************************************************************
     * Opens the url provided with the default application set at OS
     * @param uri
     * ***************************************************************************************
     */
    public static void openUrl(String uri){
      List<String> cmdList = PlatformLauncher.getPlatform().openURLCommand(uri);
      ProcessRunner2 pr = new ProcessRunner2(cmdList, false);
      try{
        Process p = pr.start();
        // Blocks until the launcher command exits.
        p.waitFor();
      }catch(IOException ioe){
        logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ioe);
      }catch(InterruptedException ie){
        logger.log(Level.WARNING, "Interrupted Exception", ie);
      }
    }
}
