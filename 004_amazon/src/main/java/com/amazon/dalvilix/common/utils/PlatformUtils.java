package com.amazon.dalvilix.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a way to get the platform that we will run on.
 * 
 */
public class PlatformUtils {

    private static Logger iLogger = Logger.getLogger("PlatformUtils");

    /**
     * When set, this path takes over lib and JNI lookup from the user.dir and dev folders.
     */
    private static String libPath = null;

    public static void setLibPath(String path) {
        libPath = path;
    }

    /**
     * @return the platform this is running on
     */
    public static Platform getPlatform() {
        // Matching is done by substring on the lowercased os.name, checked in the order windows,
        // linux, then "mac os x". Anything else is UNKNOWN and logs a warning on each call.
        String osName = System.getProperty("os.name");
        osName = osName.toLowerCase();
        Platform myPlatform = Platform.UNKNOWN;
        if (osName.indexOf("windows") >= 0) {
            myPlatform = Platform.WINDOWS;
        } else if (osName.indexOf("linux") >= 0) {
            myPlatform = Platform.LINUX;
        } else if (osName.indexOf("mac os x") >= 0) {
            myPlatform = Platform.MAC;
        } else {
            iLogger.log(Level.WARNING, "Unknown or unsupported platform identified by Kindle Previewer");
        }

        return myPlatform;
    }

    /**
     * @return true if this is macOS 10.5
     */
    public static boolean isLeopard() {
        if (getPlatform() != Platform.MAC) {
            return false;
        }
        // Runs sw_vers and looks for "10.5" anywhere in its output. A non-zero exit status returns
        // false.
        List<String> cmd = Arrays.asList("sw_vers");
        ProcessRunner pr = new ProcessRunner(cmd, true);
        Process p = null;
        try {
            p = pr.start();
            if (p.waitFor() != 0) {
                return false;
            }
        } catch (IOException e) {
            // Even after an exception, the code goes on to check whatever output was captured. If
            // start failed, getOutput() returns an empty string.
            iLogger.log(Level.WARNING, "Failed to identify if platform is Mac Leopard", e);
        } catch (InterruptedException e) {
            iLogger.log(Level.WARNING, "Failed to identify if platform is Mac Leopard", e);
        }
        // waitFor() returning does not prove the stdout reader thread has finished, so the
        // captured output may be incomplete.
        String output = pr.getOutput();
        if (output != null && output.contains("10.5")) {
            return true;
        }
        return false;
    }

    /**
     * @return a user.dir/LocalLib path, creating the folder if needed
     */
    static String getLocalLibPath() {
        String dirPath = System.getProperty("user.dir");
        dirPath += File.separator + "LocalLib";
        File dir = new File(dirPath);
        // The condition reduces to "is not a directory". If a plain file exists with this name,
        // mkdir() fails and the result is ignored.
        if (!dir.exists() || dir.exists() && !dir.isDirectory()) {
            dir.mkdir();
        }
        // The result ends with a separator so callers can append a name directly.
        return dirPath + File.separator;
    }

    /**
     * Get the development lib folder
     * @return absolute dev lib folder, platform specific if requested
     */
    private static String getDevLibFolder(boolean platformSpecific) {
        // The path is relative to the working directory and is made absolute below. On any
        // platform other than WINDOWS or MAC, no subfolder is added.
        String libDir = ".." + File.separator + "DalviLixCommon" + File.separator + "lib" + File.separator;
        if (platformSpecific) {
            Platform platform = getPlatform();
            switch (platform) {
                case WINDOWS:
                    libDir += "Win32";
                    break;
                case MAC:
                    libDir += "mac";
                    break;
            }
        }
        File file = new File(libDir);
        libDir = file.getAbsolutePath();
        libDir += File.separator;
        return libDir;
    }

    /**
     * @param componentDir
     *            a relative path for a component
     * @return a path to the component in the lib folder. If the file doesn't
     *         exist there, the path in the dev lib folder is returned.
     */
    public static String getGenericLibPath(String componentDir) {
        String libDir;
        // With libPath set, the file's existence is not checked.
        if (libPath != null) {
        	  libDir = libPath + File.separator + componentDir;
        } else {
	        // Get the user.dir property for the production lib folder structure
	        String userDir = System.getProperty("user.dir");
	        // Default to a LIB folder structure
	        libDir = userDir + File.separator + "lib" + File.separator + componentDir;
	        // See if there is a file there
	        File f = new File(libDir);
	        // The dev path is returned without checking that it exists.
	        if (!f.exists()) {
	            // Defer to a dev lib folder structure
	            libDir = getDevLibFolder(false) + componentDir;
	        }
        }
        return libDir;
    }
    
    /**
     * Loads a lib that is needed for JNI functionality. Since the bundled lib folder
     * can be organized in different ways depending on the development environment,
     * we first check the bundled runtime environment and then the default dev environment.
     * 
     * @param libFileName
     *          A file name for the JNI lib
     */
    public static void loadJNILib(String libFileName) {
        String libFullName = "";
        if (libPath != null) {
            try {
                // No fallback is tried here, and any load failure, including an Error, is rethrown
                // as an IllegalStateException.
                System.load(libPath + File.separator + libFileName);
            } catch (Throwable ex) {
                iLogger.log(Level.SEVERE, "Failed to load JNI library " + libFileName, ex);
                throw new IllegalStateException(ex);
            }
        } else {
	        // First check the bundled runtime environment
	        String userDir = System.getProperty("user.dir");
	        libFullName = userDir + File.separator + "lib" + File.separator + libFileName;
	        File f = new File(libFullName);
	        if (!f.exists()) {
	            // Defer to a dev lib folder structure
	            libFullName = getDevLibFolder(true) + libFileName;
	        }
	        // Finally, load the lib file
	        try {
	            System.load(libFullName);
	        } catch (Throwable ex) {
	            iLogger.log(Level.SEVERE, "Failed to load JNI library " + libFullName, ex);
	            throw new IllegalStateException(ex);
	        }
	    }
    }

}
