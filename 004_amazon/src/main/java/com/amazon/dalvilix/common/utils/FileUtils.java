package com.amazon.dalvilix.common.utils;

import java.io.File;
import java.util.Random;
import java.util.logging.Logger;

public class FileUtils {
    private static Logger logger = Logger.getLogger(FileUtils.class.getName());

    /**
     * Get file extension from filename.
     * 
     * @param filename
     *            -
     * @return extension with no dot
     */
    public static String getExtension(String filename) {
        // With no dot, lastIndexOf returns -1 and the whole filename comes back. A dot inside a
        // directory name also counts.
        return filename.substring(filename.lastIndexOf('.') + 1);
    }

    /**
     * Creates a randomly named directory under the LocalLib folder and
     * returns the path to the directory.
     * 
     * @return path to temporary directory
     */
    public static String createTempDirectory() {
        Random r = new Random();
        String dirName;
        String path;
        File dir;
        do {
            // Tries random names until one does not exist. The check and mkdir() are separate
            // steps, and mkdir()'s result is ignored.
            dirName = String.valueOf(r.nextInt(Integer.MAX_VALUE));
            // getLocalLibPath will create the LocalLib dir for us
            path = PlatformUtils.getLocalLibPath() + dirName;
            dir = new File(path);
        } while (dir.exists());
        dir.mkdir();

        return dir.getAbsolutePath();
    }

    public static boolean deleteRecursively(File path) {
        if (path == null || !path.exists()) {
            return false;
        }

        File[] pathFiles = path.listFiles();
        if (pathFiles != null) {
            for (int i = 0; i < pathFiles.length; i++) {
                if (pathFiles[i].isDirectory()) {
                    // The result of deleting a subdirectory is ignored. A failure there shows up
                    // only when the parent directory's delete() fails.
                    deleteRecursively(new File(pathFiles[i].getAbsolutePath()));
                } else {
                    // Stops on the first file that cannot be deleted, leaving the rest in place.
                    if (!pathFiles[i].delete()) {
                        logger.warning("Failed to delete file " + pathFiles[i].getName());
                        return false;
                    }
                }
            }
        }

        if (!path.delete()) {
            logger.warning("Failed to delete directory " + path.getName());
            return false;
        }

        return true;
    }
}
