package com.amazon.common;

import com.amazon.epub.reader.kindlegen.ProcessRunner;
import com.amazon.epub.reader.plat.PlatformServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Static helpers for files, locks, threads and hashing; loading this class also replaces the root
 * logger's handlers.
 */
public class FileUtils {
    private static final Logger logger = Logger.getLogger(FileUtils.class
            .getName());
    /**
     * Working directory with a trailing separator, so the paths below are built by plain
     * concatenation.
     */
    private static final String userDir;
    public static final String previewerLockPath;
    public static final String updateJarPath;
    public static final String previewerExePath;
    public static final String kindlePreviewerDir;
    public static final String kindlePreviewerPath;
    public static final String updateCompletePath;
    static {
        userDir = System.getProperty("user.dir") + File.separator;
        previewerLockPath = userDir + "previewer.lock";
        updateJarPath = userDir + "update.jar";
        previewerExePath = userDir + "KindlePreviewer.exe";
        kindlePreviewerDir = userDir + "Kindle Previewer";
        kindlePreviewerPath = userDir + "KindlePreviewer";
        updateCompletePath = userDir + "update.complete";

        //Adding logging
        Logger rootLogger = Logger.getLogger("");
        // Stays null if the handler cannot be created, and then the root logger is left with no
        // handlers at all.
        FileHandler fileHandler = null;
        try {
            // Check if directory exists
            final File direc = new File(System.getProperty("user.home") + File.separator + ".kindle");
            // A missing .kindle directory is created; if creation fails, the FileHandler below
            // throws IOException.
            if (!direc.exists()) {
                if (!direc.isDirectory()) {
                    direc.delete();
                }
                direc.mkdir();
            }

            // Replace the root logger's handlers with a file handler
            final Handler listHandlers[] = rootLogger.getHandlers();
            // Removing the existing handlers first keeps log output from also going to the
            // console.
            for (int i = 0; i < listHandlers.length; i++) {
                rootLogger.removeHandler(listHandlers[i]);
            }

            // Rotates over 5 files of about 2,000,000 bytes each and appends to an existing log
            // instead of truncating it.
            fileHandler = new FileHandler("%h/.kindle/dalvilix.log", 2000000, 5, true);
            fileHandler.setLevel(Level.INFO);
            fileHandler.setEncoding("UTF-8");
            fileHandler.setFormatter(new SimpleFormatter());
            // Add an handler to current logger
            rootLogger.addHandler(fileHandler);
        } catch (IOException e) {
            // Logging is not yet set up at this point, so the error can only go to stderr.
            e.printStackTrace();
        }
    }

    /**
     * Loaded the property file.
     * 
     * @param resourcePath
     *            the path of the property file.
     * @return the Properties object.
     */
    public static Properties loadProperties(String resourcePath) {
        // Resolved on the class path, not the file system; a missing resource gives null rather
        // than an exception.
        InputStream inputStream = FileUtils.class.getClassLoader()
                .getResourceAsStream(resourcePath);
        if (inputStream == null) {
            return null;
        }

        Properties properties = new Properties();

        try {
            properties.load(inputStream);
        } catch (IOException e) {
            logger.log(Level.SEVERE, " Unable to load properties file ", e);
            // Callers get null both for a missing resource and for a read failure, and cannot tell
            // them apart.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.log(Level.INFO,
                            " Error while closing the stream", e);
                }
            }
        }
        return properties;
    }

    /**
     * This method will delete Directory.
     * 
     * @param deletePath
     *            the directory path.
     * @return true if success else false.
     */
    public static boolean deleteDirectory(String deletePath) {
        // Returns false for null or missing paths, and true only when the whole tree was removed.
        if (deletePath == null) {
            return false;
        }
        File file = new File(deletePath);
        if (!file.exists()) {
            return false;
        }

        if (!deleteRecursively(file)) {
            logger.log(Level.SEVERE, "Error while deleting directory");
            return false;
        }
        return true;
    }

    /**
     * Returns false at the first file that cannot be deleted, which leaves the rest of the tree in
     * place.
     */
    private static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles returns null for a plain file, so a file path is deleted directly.
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // The result for a subdirectory is ignored; a failure there shows up only when
                    // the parent delete fails.
                    deleteRecursively(new File(files[i].getAbsolutePath()));
                } else {
                    if (!files[i].delete()) {
                        return false;
                    }
                }
            }
        }

        if (!file.delete()) {
            return false;
        }

        return true;
    }

    /**
     * Acquire a lock on the specified file.
     * 
     * @param path
     *            Path to the file.
     * @param shared
     *            Whether or not this lock is shared.
     * @return the Filelock if locked, else null.
     */
    public static synchronized FileLock lockFile(String path, boolean shared) {
        // Opening in "rw" mode creates the file if it does not exist.
        File file = new File(path);
        FileLock fl = null;
        try {
            // The channel stays open while the lock is held; releaseLock closes it.
            FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
            // tryLock does not block: fl is null if another process holds the lock, and it throws
            // if the lock overlaps one held in this JVM.
            fl = channel.tryLock(0L, Long.MAX_VALUE, shared);
        } catch (Exception e) {
            logger.log(Level.WARNING,
                    "Exception while aquiring file lock for file ", e);
        }
        return fl;
    }

    /**
     * Release a lock on the specified file and delete the file.
     * 
     * @param fl
     *            the file lock to be released.
     * @param path
     *            the path to the locked file.
     */
    public static synchronized void releaseLock(FileLock fl, String path) {
        // A null lock makes fl.release() throw, which is caught and logged, so the file is not
        // deleted.
        try {
            fl.release();
            fl.channel().close();
            // The file is deleted only after the channel is closed, because some platforms refuse
            // to delete open files.
            deleteFile(path);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while releaseing lock ", e);
        }
    }

    /**
     * Delete a file.
     * 
     * @param path
     *            path to the file.
     * @return true if file is deleted else false.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // A missing file also counts as a failure and is logged at SEVERE.
        boolean bRet = file.delete();
        if (!bRet) {
            logger.log(Level.SEVERE, "Error while deleting file ");
            return false;
        }
        return true;
    }

    /**
     * Start a daemon thread for entered task.
     * 
     * @param worker
     *            the runnable object.
     * @return the thread instance.
     */
    public static Thread startDaemon(Runnable worker) {
        // A null worker starts nothing and returns null.
        Thread daemon = null;
        if (worker != null) {
            daemon = new Thread(worker);
            // As a daemon thread it does not keep the JVM alive after the main thread exits.
            daemon.setDaemon(true);
            daemon.start();
        }
        return daemon;
    }

    /**
     * Pauses the execution of the current thread for passed milliseconds.
     * 
     * @param milliseconds
     *            pause time in milliseconds.
     */
    public static void pause(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // The interrupt status is not restored, so callers cannot see that the pause was cut
            // short.
            logger.log(Level.SEVERE, " exception while waiting ", e);
        }
    }

    /**
     * Gets extension given in filename.
     * 
     * @param fileName
     *            the file name.
     * @return the extension.
     */
    public static String getExtension(String fileName) {
        // respond best effort to fileName like foo.tar.gz -> gz
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    /**
     * Copy file from source to destination.
     * 
     * @param fileName
     *            the full path of the file.
     * @param newFilePath
     *            the full path to the destination.
     * @return True if file copied successfully else false.
     */
    public static boolean copyFile(String fileName, String newFilePath) {

        File source = new File(fileName);
        File target = new File(newFilePath);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // An existing target is deleted first, so a stale longer file never leaves trailing
            // bytes behind.
            if (target.exists()) {
                if (target.isDirectory()) {
                    logger.log(Level.SEVERE, "Output File is a directory ");
                    return false;
                }
                deleteFile(newFilePath);
            }
            if (!target.exists()) {
                target.createNewFile();
            }

            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(target);

            // The buffer is the file size capped at 1 MiB, e.g. 300 bytes -> 300 and 5 MB ->
            // 1048576; an empty source gets a zero-length buffer.
            byte[] buf = new byte[(int) (source.length() > 1048576 ? 1048576
                    : source.length())];
            int len;
            // Stops on a read of 0 as well as on -1 at end of file.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        } catch (FileNotFoundException fnfe) {

            logger.log(Level.SEVERE, "File is not found in given path", fnfe);

            return false;
        } catch (IOException ioe) {
            logger.log(Level.SEVERE,
                    "Exception while copying the file from source to destination",
                    ioe);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    logger.log(
                            Level.SEVERE,
                            "Exception while copying the file from source to destination",
                            ioe);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    logger.log(
                            Level.SEVERE,
                            "Exception while copying the file from source to destination",
                            ioe);
                }
            }
        }
        return true;
    }

    /**
     * Create a thread that copies a file from source to destination. The
     * thread is not started.
     * 
     * @param fileName
     *            the full path of the file.
     * @param newFilePath
     *            the full path of the destination.
     * @return the copy thread object.
     */
    public static Thread copyFileAsync(final String fileName,
            final String newFilePath) {

        // The thread is only created here; the caller must start it, and any copy failure is only
        // logged.
        Thread copyThread = new Thread(new Runnable() {
            public void run() {
                copyFile(fileName, newFilePath);
            }
        });

        return copyThread;
    }

    /**
     * Check whether we can connect to entered URL.
     * 
     * @param url
     *            the entered URL.
     * @return true if can connect to url else false.
     */
    public static boolean canConnect(URL url) {
        // true means only that connect() succeeded; nothing is read from the URL.
        boolean value = true;
        try {
            URLConnection connection = url.openConnection();
            connection.connect();
        } catch (Exception e) {
            value = false;
            logger.log(Level.INFO, "Trying can Connect To URL retruned error");
        }
        return value;
    }

    /**
     * Match URL content length and file size.
     * 
     * @param url
     *            the URL.
     * @param file
     *            the file.
     * @return true if URL and file size match else false.
     */
    public static boolean isSizeMatching(URL url, File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLength is -1 when the length is unknown, so a file of any size then counts
            // as a mismatch.
            if (connection.getContentLength() != file.length()) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "can Connect To URL retruned error", e);
            return false;
        }
        return true;
    }

    /**
     * Match the extension given in file name and extension we want.
     * 
     * @param filename
     *            the file name.
     * @param ext
     *            the extension.
     * @return true if extension matches else false.
     */
    public static boolean hasExtension(String filename, String ext) {
        // Case-sensitive comparison: "BOOK.PRC" does not match "prc".
        if (getExtension(filename).equals(ext)) {
            return true;
        }
        return false;
    }

    /**
     * Copy a file to a target directory under a timestamped name.
     * 
     * @param path
     *            the path to the file.
     * @param targetDirectory
     *            the path to the target directory.
     * @return path of the copied file.
     */
    public static String copyWithTimestamp(String path, String targetDirectory) {
        // The copy is named only by the current second plus extension, so two copies to one
        // directory in the same second share a name.
        String copyPath = targetDirectory + File.separator
                + timestampedName(path);
        Thread copyThread = copyFileAsync(path, copyPath);
        copyThread.start();
        // Wait for thread to complete
        while (copyThread.isAlive()) {
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException ie) {
                // Continue
            }
        }
        return copyPath;
    }

    /**
     * Builds a file name from the current timestamp and the file's extension.
     * 
     * @param filename
     *            the name of a file.
     * @return timestamped file name.
     */
    private static String timestampedName(String filename) {
        String format = "yyyy-MM-dd_HH-mm-ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Calendar date = Calendar.getInstance();
        String fileExtension = getExtension(filename).toLowerCase();
        // The check runs on the original name and is case-sensitive, e.g. "a.prc" ->
        // "2024-01-31_12-00-00.mobi" but "a.PRC" keeps "prc".
        if (hasExtension(filename, "prc")) {
            fileExtension = "mobi";
        }
        return simpleDateFormat.format(date.getTime()) + "."
                + fileExtension;
    }

    /**
     * Opens a URL with the platform's command and waits for it to finish.
     * 
     * @param url
     *            the URL to open.
     */
    public static void openUrl(String url) {
        List command = PlatformServices.getInstance().openURLCommand(url);

        ProcessRunner process = new ProcessRunner(command, false);
        Process p = null;
        try {
            p = process.start();
            // Blocks until the command exits.
            p.waitFor();
        } catch (IOException e) {            
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e);
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "Interrupted Exception", e);
        }
    }
    
    /**
     * Zips a file or directory.
     * 
     * @param source
     *            the path to zip.
     * @param dest
     *            the path of the zip file.
     */
    public static void zipPath(String source, String dest) throws IOException {
        BufferedOutputStream bufferedOutputStream = null;
        FileOutputStream fileOutputStream = null;
        ZipArchiveOutputStream zipArchiveOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(new File(dest));
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            zipArchiveOutputStream = new ZipArchiveOutputStream(bufferedOutputStream);
            addToZip(zipArchiveOutputStream, source, "");
        } finally {
            // If the FileOutputStream constructor throws, these streams are still null and this
            // block throws NullPointerException instead.
            zipArchiveOutputStream.finish();
            zipArchiveOutputStream.close();
            bufferedOutputStream.close();
            fileOutputStream.close();
        }
    }

    /**
     * Entry names are built from base plus the file name, so zipping "dir" gives entries "dir",
     * "dir/a.txt" and so on.
     */
    private static void addToZip(ZipArchiveOutputStream zOut, String path, String base)  throws IOException {
        File f = new File(path);
        String entryName = base + f.getName();
        ZipArchiveEntry zipEntry = new ZipArchiveEntry(f, entryName);
        zOut.putArchiveEntry(zipEntry);
        if (f.isFile()) {
            FileInputStream fIn = null;
            try {
                fIn = new FileInputStream(f);
                // The entry is closed only after its bytes are written; the finally block closes
                // just the input file.
                IOUtils.copy(fIn, zOut);
                zOut.closeArchiveEntry();
            } finally {
                fIn.close();
            }
        } else {
            // A directory entry has no content, so it is closed before its children are added.
            zOut.closeArchiveEntry();
         
            File[] children = f.listFiles();
         
            if (children != null){
                for (File child : children) {
                    addToZip(zOut, child.getAbsolutePath(), entryName + "/");
               }
            }
         }
    }
    
    /**
     * Method to read through the given file and return the SHA1 hash as a
     * decimal string
     * 
     * @param file
     * @return sha1Hash (SHA1 hash of the file)
     */
    public static String computeSha1(File file) {
        // Returns "" for a null, missing or empty file, or when hashing fails.
        String sha1Hash = "";
        if (file == null || !file.exists() || file.length() <= 0) {
            return sha1Hash;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // The read buffer is capped at 16 MiB (0x1000000); smaller files use their exact
            // length.
            final int maxBlockSize = 0x1000000;
            long fileLength = file.length();
            byte[] buffer = new byte[fileLength > maxBlockSize ? maxBlockSize
                    : (int) fileLength];
            int bytesRead = 0;
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            while (bytesRead != -1) {
                // A read of -1 ends the loop; zero-length reads are passed to update harmlessly.
                int returned = bytesRead = is.read(buffer);
                if (returned >= 0) {
                    md.update(buffer, 0, returned);
                }
            }
            // If an exception is thrown, this close is skipped and the stream is left open.
            is.close();
            byte[] digest = md.digest();
            // Signum 1 keeps the value non-negative, so the hash is a decimal string with no fixed
            // width and no leading zeros.
            BigInteger bi = new BigInteger(1, digest);
            sha1Hash = sha1Hash + bi.toString();
        } catch (NoSuchAlgorithmException e) {
            logger.info("Error while calculating SHA1 " + e);
        } catch (IOException e) {
            logger.info("Error while calculating SHA1 " + e);
        }
        return sha1Hash;
    }

}
