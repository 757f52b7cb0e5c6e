/*
 * Static file and thread helpers that log failures instead of throwing them, so callers must check
 * for a null or false result. lockFile and unlockFile work as a pair on one file name, and
 * createTempDirectory builds its paths on PlatformUtils.getLocalLibPath.
 */
package com.amazon.dalvilix.common.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtils
{
    private static Logger logger;

    static {
        FileUtils.logger = Logger.getLogger(FileUtils.class.getName());
    }

    /**
     * Opening in "rw" mode creates the file if it is absent; tryLock over the whole range returns
     * null when another process holds an overlapping lock, and any exception, including a lock
     * already held in this JVM, is logged and also yields null.
     */
    public static synchronized FileLock lockFile(final String strFileName, final boolean isShared) {
        FileLock fl = null;
        final File file = new File(strFileName);
        try {
            final RandomAccessFile raf = new RandomAccessFile(file, "rw");
            final java.nio.channels.FileChannel channel = raf.getChannel();
            fl = channel.tryLock(0L, Long.MAX_VALUE, isShared);
        }
        catch (Exception ex) {
            FileUtils.logger.log(Level.WARNING, "Exception while aquiring file lock for file ", ex);
        }
        return fl;
    }

    /**
     * The lock is released before its channel is closed, and then the lock file is deleted; a null
     * lock throws inside the try, is logged at INFO, and leaves the file in place.
     */
    public static synchronized void unlockFile(final FileLock fl, final String strFileName) {
        try {
            fl.release();
            fl.channel().close();
            deleteFile(strFileName);
        }
        catch (Exception ex) {
            FileUtils.logger.log(Level.INFO, "Error while releaseing lock ", ex);
        }
    }

    public static boolean deleteFile(final String strFileName) {
        final File fileToDelete = new File(strFileName);
        // A missing file also makes delete return false, so that case is logged as SEVERE too.
        if (!fileToDelete.delete()) {
            FileUtils.logger.log(Level.SEVERE, "Error while deleting file ");
            return false;
        }
        return true;
    }

    public static Thread startDaemonThread(final Runnable runnable) {
        Thread daemonThread = null;
        if (runnable != null) {
            daemonThread = new Thread(runnable);
            daemonThread.setDaemon(true);
            daemonThread.start();
        }
        return daemonThread;
    }

    public static String getFileExtension(final String fileName) {
        // Returns the text after the last character with code 46, so "a.b.gz" gives "gz"; with no
        // match the index -1 plus 1 is 0, so the whole name comes back.
        final int i = fileName.lastIndexOf(46);
        return fileName.substring(i + 1);
    }

    public static String createTempDirectory() {
        final Random random = new Random();
        String pageComdir;
        File pageComdirFile;
        // Retries random non-negative numbers until the name under the LocalLib folder is unused;
        // getLocalLibPath already ends with a separator, so the result looks like LocalLib/12345.
        do {
            final int randomNum = random.nextInt(Integer.MAX_VALUE);
            pageComdir = PlatformUtils.getLocalLibPath() + String.valueOf(randomNum);
            pageComdirFile = new File(pageComdir);
        } while (pageComdirFile.exists());
        pageComdirFile.mkdir();
        return pageComdirFile.getAbsolutePath();
    }

    public static boolean deleteRecursive(final File path) {
        if (path == null || !path.exists()) {
            return false;
        }
        final File[] files = path.listFiles();
        if (files != null) {
            int i = 0;
            while (i < files.length) {
                // Subdirectories are emptied and removed depth first, and the first plain file
                // that cannot be deleted stops the walk and returns false.
                if (files[i].isDirectory()) {
                    deleteRecursive(new File(files[i].getAbsolutePath()));
                }
                else if (!files[i].delete()) {
                    FileUtils.logger.warning("Failed to delete file " + files[i].getName());
                    return false;
                }
                ++i;
            }
        }
        if (!path.delete()) {
            FileUtils.logger.warning("Failed to delete directory " + path.getName());
            return false;
        }
        return true;
    }

    public static boolean writeBytes(final String fileName, final byte[] Bytes) {
        if (Bytes != null && fileName != null) {
            final File f = new File(fileName);
            // An existing regular file is removed before writing; a null name or null array skips
            // all of this and returns false.
            if (f.exists() && f.isFile()) {
                f.delete();
            }
            try {
                final FileOutputStream fos = new FileOutputStream(fileName);
                fos.write(Bytes);
                fos.close();
                return true;
            }
            catch (FileNotFoundException e) {
                FileUtils.logger.severe("writing touch image failed" + e.toString());
            }
            catch (IOException e2) {
                FileUtils.logger.severe("writing touch image failed" + e2.toString());
            }
        }
        return false;
    }

    public static String generateUniqueId() {
        final Date date = new Date();
        final long time = date.getTime();
        final Random rand = new Random();
        final long seed = rand.nextLong();
        final long tID = Thread.currentThread().getId();
        final StringBuilder sb = new StringBuilder();
        // The parts are joined without separators: epoch millis, then thread id, then a random
        // long that may be negative and so add a minus sign.
        sb.append(String.valueOf(time));
        sb.append(String.valueOf(tID));
        sb.append(String.valueOf(seed));
        return sb.toString();
    }
}
