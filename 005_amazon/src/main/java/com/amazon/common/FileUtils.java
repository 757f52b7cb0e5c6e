/*
 * Static helpers for file, lock, network and archive work, plus one-time logging setup for the
 * whole process. Loading the class runs the static block, which swaps the root logger's handlers
 * for a rotating UTF-8 file log under the user's home, so loggers that pass records up to the root
 * write there. downloadToDir chains copyFileAsync and copyFile and names the copy through
 * buildTimestampedName. tryLock and releaseLock pair up around a lock file that releaseLock
 * removes through deleteFile. zipDirectory walks a directory tree through addToZip.
 */
package com.amazon.common;

import com.amazon.epub.reader.exec.CommandProcess;
import com.amazon.epub.reader.plat.Platform;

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

public class FileUtils {
	
	private static final Logger logger = Logger.getLogger(FileUtils.class
			.getName());

	/**
	 * Working directory with a trailing separator, so the constants below can append bare file
	 * names.
	 */
	private static final String userDir = System.getProperty("user.dir")
			+ File.separator;

	public static final String PREVIEWER_LOCK_PATH = userDir + "previewer.lock";
	public static final String UPDATE_JAR_PATH = userDir + "update.jar";
	public static final String PREVIEWER_EXE_PATH = userDir + "KindlePreviewer.exe";
	public static final String PREVIEWER_DIR_PATH = userDir + "Kindle Previewer";
	public static final String PREVIEWER_PATH = userDir + "KindlePreviewer";
	public static final String UPDATE_COMPLETE_PATH = userDir + "update.complete";
	static{
		Logger root = Logger.getLogger("");
		try {

			// create a folder in user's workspace for storing logs
			File dir = new File(System.getProperty("user.home")
					+ File.separator + ".kindle");
			if (!dir.exists()) {
				if (!dir.isDirectory()) {
					dir.delete();
				}
				// mkdir creates only the last level, so the home directory itself must already
				// exist.
				dir.mkdir();
			}

			// To remove all default handlers
			Handler handlers[] = root.getHandlers();
			// Removing the handlers from the default logging configuration makes the file handler
			// below the only output for root-bound records.
			for (int i = 0; i < handlers.length; i++) {
				root.removeHandler(handlers[i]);
			}

			// %h expands to user.home; each file is capped at 2000000 bytes, output rotates among
			// 5 files, and append=true keeps earlier logs across runs.
			FileHandler fh = new FileHandler("%h/.kindle/dalvilix.log",
					2000000, 5, true);
			// INFO drops FINE and lower records even when loggers emit them.
			fh.setLevel(Level.INFO);
			fh.setEncoding("UTF-8");
			fh.setFormatter(new SimpleFormatter());
			root.addHandler(fh);
		} catch (IOException e) {
			// The old handlers are already removed at this point, so if the log file can't be
			// opened the root logger has no handlers and its records go nowhere.
			e.printStackTrace();
		}
	}

	/**
	 * Reads a resource from the classpath through this class's loader, not from the file system.
	 * Returns null when the resource is missing or fails to load, so callers must check for null.
	 */
	public static Properties loadProperties(String configFile) {

		Properties config = null;

		InputStream file = FileUtils.class.getClassLoader().getResourceAsStream(
				configFile);
		if (file == null) {
			return null;
		}
		config = new Properties();
		try {
			config.load(file);
		} catch (IOException e) {
			logger.log(Level.SEVERE, " Unable to load properties file ", e);
			config = null;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					logger.log(Level.INFO, " Error while closing the stream", e);
				}
			}
		}
		return config;
	}

	/**
	 * Returns false for null, for a path that doesn't exist and for a failed delete alike. A plain
	 * file works too, because deleteRecursively lists no children for it.
	 */
	public static boolean deleteDirectory(String toDeleteDirectory) {
		if (toDeleteDirectory == null) {
			return false;
		}
		File dir = new File(toDeleteDirectory);
		if (!dir.exists()) {
			return false;
		}
		if (!deleteRecursively(dir)) {
			logger.log(Level.SEVERE, "Error while deleting directory");
			return false;
		}
		return true;
	}

	/**
	 * Depth-first, because File.delete fails on a non-empty directory. A plain file that won't
	 * delete returns false at once. A subdirectory's own result isn't checked, but if it left
	 * anything behind, the final root.delete fails.
	 */
	private static boolean deleteRecursively(File root) {
		if (root == null || !root.exists()) {
			return false;
		}
		File[] children = root.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory()) {
					deleteRecursively(new File(children[i].getAbsolutePath()));
				} else {
					if (!children[i].delete()) {
						return false;
					}
				}
			}
		}
		if (!root.delete()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Opens or creates the file read-write and asks for a non-blocking lock over the whole range.
	 * Returns null if another process holds a conflicting lock or if anything throws; an
	 * overlapping lock already held in this JVM throws OverlappingFileLockException, which also
	 * ends in null. The RandomAccessFile stays open while the lock lives, and releaseLock closes
	 * it through the lock's channel.
	 */
	public synchronized static FileLock tryLock(String toLockFileStrPath,
			boolean shared) {
		FileLock lock = null;
		File lockFile = new File(toLockFileStrPath);
		@SuppressWarnings("resource")
		RandomAccessFile raFile = null;
		try {
			raFile = new RandomAccessFile(lockFile, "rw");
			lock = raFile.getChannel().tryLock(0, Long.MAX_VALUE, shared);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while aquiring file lock for file ", e);
		}
		return lock;
	}
	
	/**
	 * Releases the lock and deletes the lock file.
	 * @param lock
	 * @param lockFileStr
	 */
	public synchronized static void releaseLock(FileLock lock, String lockFileStr) {
		try {
			// Release comes before closing the channel and deleting the file. A null lock throws
			// NullPointerException here, which is caught and only logged.
			lock.release();
			lock.channel().close();
			deleteFile(lockFileStr);
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Error while releaseing lock ", e);
		}
	}

	/**
	 * File.delete returns false for a path that doesn't exist, so that case is logged as an error
	 * too.
	 */
	public static boolean deleteFile(String filePath) {
		File fp = new File(filePath);
		if (!fp.delete()) {
			logger.log(Level.SEVERE,"Error while deleting file ");
			return false;
		}
		return true;
	}

	/**
	 * Returns null and starts nothing when fn is null. Daemon threads don't keep the JVM alive at
	 * exit.
	 */
	public static Thread startDaemon(Runnable fn) {
		Thread thread = null;
		if (fn != null) {
			thread = new Thread(fn);
			thread.setDaemon(true);
			thread.start();
		}
		return thread;

	}

	/**
	 * An interrupt ends the sleep early and is only logged; the thread's interrupt status stays
	 * cleared.
	 */
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE, " exception while waiting ", e);
		}
	}

	public static String getExtension(String path) {
		// Returns the text after the last dot: "a/b.epub" gives "epub". With no dot, lastIndexOf
		// gives -1 and the whole path comes back, so "README" gives "README". A dot in a directory
		// name counts too: "dir.x/file" gives "x/file".
		return path.substring(path.lastIndexOf('.') + 1);
	}

	public static boolean copyFile(String inputFilePath, String outPutFilePath) {
		File inputFile = new File(inputFilePath);
		File outputFile = new File(outPutFilePath);
		InputStream inputStream = null;
		OutputStream outPutStream = null;
		boolean copyDone = true;
		try {

			// An existing output file is deleted first, and a directory as target is refused with
			// false.
			if (outputFile.exists()) {
				if (outputFile.isDirectory()) {
					logger.log(Level.SEVERE, "Output File is a directory ");
					return false;
				} else {
					deleteFile(outPutFilePath);
				}
			}
			if (!outputFile.exists()) {
				outputFile.createNewFile();
			}
			inputStream = new FileInputStream(inputFile);
			outPutStream = new FileOutputStream(outputFile);
			// The buffer is the input size capped at 1 MiB: a 300-byte file gets 300 bytes, a 5 MB
			// file gets 1048576. An empty input gets a zero-length buffer, so read returns 0, the
			// loop ends and the output stays empty.
			int bufferSize = (inputFile.length() > (1024 * 1024))?(1024 * 1024):(int) inputFile.length();
			byte[] buffer = new byte[bufferSize];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				outPutStream.write(buffer, 0, bytesRead);
			}
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE,
					"File is not found in given path", e);
			copyDone = false;
		} catch (IOException e) {
			logger.log(Level.SEVERE,
					"Exception while copying the file from source to destination", e);
			copyDone = false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE,
							"Exception while copying the file from source to destination", e);
				}
			}
			if (outPutStream != null) {
				try {
					outPutStream.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE,
							"Exception while copying the file from source to destination", e);
				}
			}
		}
		return copyDone;
	}

	/**
	 * Builds the thread but doesn't start it; the caller must call start(), as downloadToDir does.
	 * copyFile's boolean result isn't passed back.
	 */
	public static Thread copyFileAsync(final String src, final String dst) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				copyFile(src, dst);

			}
		});
		return t;

	}

	/**
	 * Success only means connect() didn't throw; the response itself is never read.
	 */
	public static boolean canConnect(URL url) {
		URLConnection connection;
		try {
			connection = url.openConnection();
			connection.connect();
		} catch (Exception e) {
			logger.log(Level.INFO, "Trying can Connect To URL retruned error");
			return false;
		}
		return true;
	}

	public static boolean isRemoteSizeMatching(URL url, File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		int remoteSize = -1;
		try {
			URLConnection connection;
			connection = url.openConnection();
			connection.connect();
			// getContentLength is -1 when no length is known, which never equals an existing
			// file's length, so the method returns false.
			remoteSize = connection.getContentLength();
			if (remoteSize != file.length()) {
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "can Connect To URL retruned error",e);
			return false;
		}
		return true;
	}

	/**
	 * Exact, case-sensitive comparison: "book.PRC" doesn't match "prc".
	 */
	public static boolean hasExtension(String inputFile, String checkExt) {
		String ext = getExtension(inputFile); 
		if (ext.equals(checkExt)) {
			return true;
		}
		return false;
	}

	/**
	 * Blocks the caller by polling every 100 ms until the copy thread ends, and ignores
	 * interrupts. src is a local path handed to copyFile. The destination path is returned whether
	 * or not the copy succeeded.
	 */
	public static String downloadToDir(String src, String dstDir) {
		long retryTime = 100;
		String dest = dstDir + File.separator + buildTimestampedName(src);
		Thread t = copyFileAsync(src, dest);
		t.start();
		while (t.isAlive()) {
			try {
				Thread.currentThread().sleep(retryTime);
			} catch (InterruptedException e) {
			}
		}
		return dest;
	}
	
	/**
	 * The name is the current local time plus the lowercased source extension, with prc mapped to
	 * mobi. hasExtension is case-sensitive, so "x/Book.prc" ends in ".mobi" but "x/Book.PRC" ends
	 * in ".prc". Two calls in the same second give the same name, and the later copy replaces the
	 * earlier one.
	 */
	private static String buildTimestampedName(String path) {
		String date = "yyyy-MM-dd_HH-mm-ss";
		SimpleDateFormat sdf = new SimpleDateFormat(date);
		Calendar cal = Calendar.getInstance();
		String ext = getExtension(path).toLowerCase();
		if (hasExtension(path, "prc")) {
			ext = "mobi";
		}
		return sdf.format(cal.getTime()) + "." + ext;
	}

    /**
     * Execute 'url' in browser
     *
     * @param url
     */
    public static void openInBrowser(final String url) {
        // Platform builds the open command for the current OS. The call waits on the started
        // command, and failures are only logged, never thrown.
        List<String> cmd =  Platform.getInstance().openURLCommand(url);
        CommandProcess cp = new CommandProcess(cmd, false);
        try {
            cp.start().waitFor();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", ex);
        } catch (InterruptedException iEx) {
            logger.log(Level.WARNING, "Interrupted Exception", iEx);
        }
    }

    /*
     * zips the given directory into zipFile
     */
    public static void zipDirectory(String dir, String zipFile)
            throws IOException {
        FileOutputStream fOut = null;
        BufferedOutputStream bOut = null;
        ZipArchiveOutputStream tOut = null;
        try {
            // Streams are layered file, then buffer, then zip. finish() writes the archive's
            // closing records before the streams close.
            fOut = new FileOutputStream(new File(zipFile));
            bOut = new BufferedOutputStream(fOut);
            tOut = new ZipArchiveOutputStream(bOut);
            addToZip(tOut, dir, "");
        }
        finally {
            tOut.finish();
            tOut.close();
            bOut.close();
            fOut.close();
        }
    }

    /*
     * utility to recursively add to archive
     */
    private static void addToZip(ZipArchiveOutputStream zOut, String path,
            String base) throws IOException {
        File f = new File(path);
        // base carries the parent entry path, so zipping "/tmp/book" gives entries "book/" and
        // "book/a.txt". The directory entry gets its trailing slash from ZipArchiveEntry.
        String entryName = base + f.getName();
        ZipArchiveEntry zipEntry = new ZipArchiveEntry(f, entryName);

        zOut.putArchiveEntry(zipEntry);

        if (f.isFile()) {
            FileInputStream fInputStream = null;
            try {
                fInputStream = new FileInputStream(f);
                IOUtils.copy(fInputStream, zOut);
                // Each entry must be closed before the next putArchiveEntry. Directories are
                // closed empty before recursing, so child entries never go into an open entry.
                zOut.closeArchiveEntry();
            }
            finally {
                fInputStream.close();
            }
        }
        else {
            zOut.closeArchiveEntry();
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(zOut, child.getAbsolutePath(), entryName + "/");
                }
            }
        }
    }

    /**
     * Returns "" for a null, missing or empty file and on any read error. The 20-byte digest
     * becomes an unsigned BigInteger printed in base 10, so the result is a decimal number without
     * leading zeros, not hex.
     */
    public static String computeSha1(File f) {
        final int BUFFER_SIZE = 1024 * 1024 * 16;
        String strSha1 = "";
        if (f != null && f.exists() && f.length() > 0) {
            InputStream inputStream;
            try {

                inputStream = new FileInputStream(f);
                // The buffer is the file size capped at 16 MiB.
                byte[] buf = new byte[(f.length() > BUFFER_SIZE) ? BUFFER_SIZE
                        : (int) f.length()];
                int bytesRead = 0;
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                // The loop ends only after read returns -1; the final -1 is never passed to
                // update.
                while (bytesRead != -1) {
                    bytesRead = inputStream.read(buf);
                    if (bytesRead >= 0) {
                        md.update(buf, 0, bytesRead);
                    }
                }
                inputStream.close();
                byte[] hashBytes = md.digest();
                BigInteger bi = new BigInteger(1, hashBytes);
                strSha1 += bi.toString();
            } catch (NoSuchAlgorithmException e) {
                logger.info("Error while calculating SHA1 "+e);
            } catch (IOException e) {
                logger.info("Error while calculating SHA1 "+e);
            }

        }
        return strSha1;
    }
	
}
