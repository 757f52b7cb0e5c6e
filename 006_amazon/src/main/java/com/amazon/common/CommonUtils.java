package com.amazon.common;

import com.amazon.epub.reader.plat.PlatformFactory;
import com.amazon.epub.reader.util.KprProcessBuilder;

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
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * A class the has the common utils used by the updater and kindle previewer. -
 * Logging - Convenience methods for common file operations. .
 */
public class CommonUtils
{

    /**
     * Messages from this logger reach the log file only through the root handler installed by the
     * static block below.
     */
    private static final Logger LOG = Logger.getLogger(CommonUtils.class.getName());

    private static final String LOG_DIR = ".kindle";

    // Temporary location to download the update.
    private static final String DOWNLOAD_DIR = System.getProperty("user.dir") + File.separator;

    /**
     * All these paths are fixed when the class loads and are relative to the working directory at
     * that time, not the install location.
     */
    public static final String PREVIEWR_LOCK_FILE = DOWNLOAD_DIR + "previewer.lock";

    public static final String UPDATE_FILE_NAME = DOWNLOAD_DIR + "update.jar";

    public static final String UPDATE_EXE_FILE_NAME_WIN = DOWNLOAD_DIR
            + "KindlePreviewer.exe";

    public static final String UPDATE_EXE_FILE_NAME_MAC = DOWNLOAD_DIR + "Kindle Previewer";

    public static final String DOWNLOAD_EXE_FILE_NAME_MAC = DOWNLOAD_DIR + "KindlePreviewer";

    public static final String UPDATE_COMPLETE_FILE = DOWNLOAD_DIR + "update.complete";

    public static final String TRANSCODE_LOCK_FILE = "transcode.lock";

    /**
     * 1048576 bytes is 1 MiB, the upper bound for the copy buffer.
     */
    private static final int MAX_FILE_COPY_BUFFER_SIZE = 1048576;

    // Initalize the log file with a max size of 2 MB with a max of 5 files.
    static {
        // The empty name selects the root logger, so every logger in the process writes to this
        // file.
        Logger logger = Logger.getLogger("");
        try {
            File logDir = new File(System.getProperty("user.home") + File.separator
                    + LOG_DIR);
            if (!logDir.exists()) {
                if (!logDir.isDirectory()) {
                    logDir.delete();
                }
                logDir.mkdir();
            }
            // Remove all the existing handlers before adding new one
            Handler[] handlers = logger.getHandlers();
            // Dropping the existing root handlers, including any default console handler, makes
            // the file the only log output.
            for (int i = 0; i < handlers.length; i++) {
                logger.removeHandler(handlers[i]);
            }
            // %h expands to user.home. Each file rotates at 2000000 bytes, up to 5 files are kept,
            // and appending keeps earlier runs. Because count is above 1 and the pattern has no
            // %g, the generation number is added after a dot: dalvilix.log.0 to dalvilix.log.4.
            FileHandler fh = new FileHandler("%h/" + LOG_DIR + "/dalvilix.log", 2000000, 5,
                    true);
            fh.setLevel(Level.INFO);
            fh.setEncoding("UTF-8");
            fh.setFormatter(new SimpleFormatter());
            logger.addHandler(fh);
        } catch (IOException e) {
            // The handlers are already removed at this point, so a failure here leaves the root
            // logger with no handlers.
            e.printStackTrace();
        }
    }

    /**
     * Convenience method to load the property file specified by fileName from
     * classpath. In this call the caller can specify the properties directly
     * with out passing the full path to the file. This method will
     * automatically append classpath to the root.
     * 
     * @return loadProperties returns the property object. Null if there was an
     *         error.
     */
    public static Properties loadProperties(String fileName)
    {
        // The class loader resolves the name from the classpath root, so the name takes no leading
        // slash. A missing resource gives null rather than an exception.
        InputStream ip = CommonUtils.class.getClassLoader().getResourceAsStream(fileName);
        if (ip == null) {
            return null;
        }
        Properties props = new Properties();
        try {
            props.load(ip);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, " Unable to load properties file ", e);
            return null;
        } finally {
            if (ip != null) {
                try {
                    ip.close();
                } catch (IOException e) {
                    LOG.log(Level.INFO, " Error while closing the stream", e);
                }
            }
        }
        return props;
    }

    /**
     * This method will completely delete the given directory and its contents.
     * 
     * @param dirName Path to the directory to be deleted
     * 
     * @return returns true on success, false on error
     */
    public static boolean deleteDirectory(String dirName)
    {
        if (dirName == null) {
            return false;
        }
        File dirFile = new File(dirName);
        if (!dirFile.exists()) {
            return false;
        }
        if (!deleteDirectoryWithoutLogging(dirFile)) {
            LOG.log(Level.SEVERE, "Error while deleting directory");
            return false;
        }
        return true;
    }

    /**
     * Depth-first delete that stops at the first plain file it cannot delete. Results from nested
     * directories are ignored; a failed child only shows up when the parent's own delete fails
     * because it is not empty.
     */
    private static boolean deleteDirectoryWithoutLogging(File dirFile)
    {
        if (dirFile != null) {
            if (dirFile.exists()) {
                File[] tempFiles = dirFile.listFiles();
                if (tempFiles != null) {
                    for (int i = 0; i < tempFiles.length; i++) {
                        if (tempFiles[i].isDirectory()) {
                            deleteDirectoryWithoutLogging(new File(tempFiles[i]
                                    .getAbsolutePath()));
                        } else if (!tempFiles[i].delete()) {
                            return false;
                        }
                    }
                }
                if (!dirFile.delete()) {
                    return false;
                }
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    public static boolean deleteDirectoryOnExit(String dirName)
    {
        if (!deleteDirectoryWithoutLoggingOnExit(dirName)) {
            LOG.log(Level.SEVERE, "Error while deleting directory on Exit " + dirName);
            return false;
        }
        return true;
    }

    private static boolean deleteDirectoryWithoutLoggingOnExit(String dirName)
    {
        // Recursively walk the directory structure and delete the file on exit
        // first we delete all the files under the particular directory and then
        // delete the directories.
        if (dirName == null) {
            return false;
        }
        File dirFile = new File(dirName);
        if (!dirFile.exists()) {
            return false;
        }
        // The JVM deletes registered files in reverse order of registration. Registering the
        // directory before its children means the children go first and the directory is empty
        // when its turn comes.
        dirFile.deleteOnExit();
        File[] tempFiles = dirFile.listFiles();
        if (tempFiles != null) {
            for (int i = 0; i < tempFiles.length; i++) {
                if (tempFiles[i].isDirectory()) {
                    deleteDirectoryWithoutLoggingOnExit(tempFiles[i].getAbsolutePath());
                } else {
                    tempFiles[i].deleteOnExit();
                }
            }
        }
        return true;
    }

    /**
     * Tries to acquire a lock on the given file.
     * 
     * @param fileName file to be locked
     * @param isShared A boolean flag indicating if a shared file lock is to be
     *            acquired, true to request a shared lock, false to request an
     *            exclusive lock
     * @return FileLock the acquired lock, or null if the file could not be locked.
     */
    public static synchronized FileLock getFileLock(String fileName, boolean isShared)
    {
        FileLock lock = null;
        File file = new File(fileName);
        try {
            // "rw" creates the file if it is absent. The RandomAccessFile stays open as long as
            // the lock and is closed through lock.channel() in releaseFileLock.
            RandomAccessFile rFile = new RandomAccessFile(file, "rw");
            FileChannel channel = rFile.getChannel();
            // The region 0 to Long.MAX_VALUE covers the whole file, even as it grows. tryLock
            // returns null when another process holds an overlapping lock. If this JVM already
            // holds one, it throws OverlappingFileLockException, which is caught, so the result is
            // also null.
            lock = channel.tryLock(0, Long.MAX_VALUE, isShared);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception while aquiring file lock for file ", e);
        }
        return lock;
    }

    /**
     * Release the Lock and delete the file.
     * 
     * @param lock
     * @param filename
     */
    public static synchronized void releaseFileLock(FileLock lock, String filename)
    {
        try {
            // Order matters: release first, then close the channel, then delete. A null lock
            // throws here and is only logged.
            lock.release();
            lock.channel().close();
            deleteFile(filename);
        } catch (Exception e) {
            LOG.log(Level.INFO, "Error while releaseing lock ", e);
        }
    }

    public static boolean deleteFile(String fileName)
    {
        File file = new File(fileName);
        // Also returns false, and logs, when the file does not exist.
        if (!file.delete()) {
            LOG.log(Level.SEVERE, "Error while deleting file ");
            return false;
        }
        return true;
    }

    /**
     * Creates and starts a Daemon thread. The thread would be killed automatically
     * when the application exits.
     * 
     * @param runnable A runnable object.
     * @return Thread returns the started thread, or null if runnable is null.
     */
    public static Thread createAndRunDaemonThread(Runnable runnable)
    {
        Thread thread = null;
        if (runnable != null) {
            thread = new Thread(runnable);
            thread.setDaemon(true);
            thread.start();
        }
        return thread;
    }

    /**
     * Convenience wrapper around Thread.sleep().
     * 
     * @param sleepTime
     */
    public static void sleep(long sleepTime)
    {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            LOG.log(Level.SEVERE, " exception while waiting ", e);
        }
    }

    /**
     * Simple utility function to get the extension for the given file name.
     * 
     * @param filename
     * @return extension
     */
    public static String getFileExt(String filename)
    {
        // Without a dot, lastIndexOf gives -1 and the whole name is returned. "a.tar.gz" gives
        // "gz". A null name throws.
        return filename.substring(filename.lastIndexOf('.') + 1);
    }

    /**
     * Copies the sourcefile to the destination.
     * 
     * @param inFile input file.
     * @param outFile destination file.
     * 
     * @return true if the copy was succesful, else false.
     */
    public static boolean copyFile(String inFile, String outFile)
    {
        File inputFile = new File(inFile);
        File outputFile = new File(outFile);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (outputFile.exists()) {
                // we do not copy over dirs and want to check explicitly for a
                // dir.
                if (outputFile.isDirectory()) {
                    LOG.log(Level.SEVERE, "Output File is a directory ");
                    return false;
                } else {
                    deleteFile(outFile);
                }
            }
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);
            // Use a dynamic buffer size: the file size, capped at MAX_FILE_COPY_BUFFER_SIZE.
            int length = (int) (inputFile.length() > MAX_FILE_COPY_BUFFER_SIZE ? MAX_FILE_COPY_BUFFER_SIZE : inputFile.length());
            byte[] buf = new byte[length];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            LOG.log(Level.SEVERE, "File is not found in given path", e);
            return false;
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Exception while copying the file from source to destination",
                    e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.log(Level.SEVERE,
                            "Exception while copying the file from source to destination", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.log(Level.SEVERE,
                            "Exception while copying the file from source to destination", e);
                }
            }
        }
        // Errors while closing are logged but still return true.
        return true;
    }

    /**
     * Creates a thread, not yet started, that copies the file.
     * 
     * @param inFile
     * @param outFile
     * @return the copy thread.
     */
    public static Thread copyFileInThread(final String inFile, final String outFile)
    {
        // The thread is returned unstarted, so the caller must call start().
        return new Thread(new Runnable() {
            public void run()
            {
                copyFile(inFile, outFile);
            }
        });
    }

    /**
     * Checks if a connection can be made to the given URL.
     * 
     * @param u URL of the server/resource that needs to be checked.
     * @return true if a URL connection can be made, else false.
     */
    public static boolean canConnectToURL(URL u)
    {
        try {
            URLConnection uc = u.openConnection();
            // Any exception, not only IOException, counts as unreachable.
            uc.connect();
            return true;
        } catch (Exception e) {
            LOG.log(Level.INFO, "Trying can Connect To URL retruned error");
            return false;
        }
    }

    /**
     * This method checks for equality of the lengths.
     * 
     * @param u remote url.
     * @param file local file.
     * 
     * @return true if the lengths match else false.
     */
    public static boolean checkForContentLengthFromURL(URL u, File file)
    {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            URLConnection uc = u.openConnection();
            uc.connect();
            // getContentLength returns -1 when the length is unknown or above Integer.MAX_VALUE,
            // which never matches an existing file length.
            if (uc.getContentLength() != file.length()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOG.log(Level.INFO, "can Connect To URL retruned error", e);
            return false;
        }
    }

    /**
     * Method to write a byte array to a file ( Used to write the touch image ).
     * 
     * @param filePath Path of the file to created.
     * @param buffer Byte array to be written to file.
     * @return true on success, else false.
     */
    public static boolean writeByteArrayToFile(String filePath, byte[] buffer)
    {

        // Check params
        if (buffer == null || filePath == null) {
            return false;
        }

        File file = new File(filePath);
        if (file.exists()) {
            if (file.isFile()) {
                // A directory at the path is left in place. The FileOutputStream then throws
                // FileNotFoundException and the method returns false.
                file.delete();
            }
        }

        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(buffer);
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            LOG.log(Level.SEVERE, "writing touch image failed", e);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "writing touch image failed", e);
        }
        return false;
    }

    /**
     * Checks whether the file name has the given extension.
     */
    public static boolean checkFileExt(String fileName, String ext)
    {
        // The comparison is case-sensitive: "BOOK.PRC" does not match "prc".
        if (getFileExt(fileName).equals(ext)) {
            return true;
        }
        return false;
    }

    /**
     * Copy the sourcefile to the destination dir and get the new path to the copied file.
     * 
     * @param fileName input file.
     * @param destDir destination file dir.
     * 
     * @return local path of the copied file.
     */
    public static String copyAndGetFileName(String fileName, String destDir)
    {
        // The name comes from the current second, e.g. yyyy-MM-dd_HH-mm-ss.mobi. Two copies in the
        // same second share a name, and copyFile replaces the earlier one.
        String copiedFile = destDir + File.separator + getLocalFileName(fileName);
        Thread copyThread = copyFileInThread(fileName, copiedFile);
        copyThread.start();
        // Waits in 100 ms steps until the copy ends. The path is returned whether or not the copy
        // succeeded.
        while (copyThread.isAlive()) {
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return copiedFile;
    }

    /**
     * Gets the local name of the file.
     * 
     * @param fileName
     * @return localFileName.
     */
    private static String getLocalFileName(String fileName)
    {
        final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Calendar calendar = Calendar.getInstance();
        String fileExt = getFileExt(fileName).toLowerCase();
        // The check uses the original case, so "x.prc" becomes "mobi" but "x.PRC" stays "prc".
        if (checkFileExt(fileName, "prc")) {
            fileExt = "mobi";
        }
        return sdf.format(calendar.getTime()) + "." + fileExt;
    }

    /**
     * Opens a URL in the default browser
     * 
     * @param url
     */
    public static void openUrl(String url)
    {
        List<String> command = PlatformFactory.getPlatform().openURLCommand(url);
        KprProcessBuilder procBuilder = new KprProcessBuilder(command, false);
        Process proc = null;
        try {
            proc = procBuilder.start();
            // Blocks until the launcher command exits, not until the page is closed.
            proc.waitFor();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
        } catch (InterruptedException e) {
            LOG.log(Level.WARNING, "Interrupted Exception", e);
        }
    }
}
