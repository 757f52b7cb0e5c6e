package com.amazon.kindlepreview.common.utils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.management.VMManagement;

/**
 * Static helpers for platform detection and for locating native libraries, executables and fonts.
 * The set methods and the override change process-wide static state and are meant to be called
 * before the path lookups.
 */
public class PlatformUtils {

    private static Logger iLogger = Logger.getLogger("PlatformUtils");
    private static String libPath = null;
    private static String binPath = null;
    private static boolean overRideRunAsService = false;

    public static void setLibPath(String libPath)
    {
        PlatformUtils.libPath = libPath;
    }

    public static void setBinPath(String binPath)
    {
        PlatformUtils.binPath = binPath;
    }

    public static void setServiceOverride() {
        overRideRunAsService = true;
    }


    /**
     *The return value gives the execution platform i.e Windows/Linux/Mac
     *by reading the os.name System property
     * @return Platform
     */
    public static Platform getPlatform() {
        // os.name is lowercased first, so the checks below are substring matches on lowercase
        // names. The first match wins in the order Windows, Linux, Mac.
        String osStr = System.getProperty("os.name").toLowerCase();
        Platform platform = Platform.UNKNOWN;

        if (osStr.indexOf("windows") >= 0) {
            return Platform.WINDOWS;
        } else if (osStr.indexOf("linux") >= 0) {
            return Platform.LINUX;
        } else if (osStr.indexOf("mac os x") >= 0) {
            return Platform.MAC;
        }
        // Reached only when no known name matched, so each call on such a host logs this warning
        // again.
        iLogger.log(Level.WARNING, "Unknown or unsupported platform identified by Kindle Previewer");
        return platform;
    }

    /**
     *@return the Java Process ID of the current process
     **/
    public static String getJavaProcId() {
        Platform platform = PlatformUtils.getPlatform();
        // On Linux and Mac the result is an empty string, not an id. On other platforms a failed
        // lookup returns "-1", so callers must handle three shapes of result.
        if (platform == Platform.LINUX || platform == Platform.MAC)
        {
          return "";
        }
        else
        {

        try {
            RuntimeMXBean rtb = ManagementFactory.getRuntimeMXBean();
            // Reads a private field of the runtime bean by reflection. Any failure falls through
            // to the catch and gives "-1".
            Field privateF = rtb.getClass().getDeclaredField("jvm");
            privateF.setAccessible(true);
            VMManagement vmManagement = (VMManagement) privateF.get(rtb);
            Method getProcessIdM = vmManagement.getClass().getDeclaredMethod("getProcessId");
            getProcessIdM.setAccessible(true);
            return String.valueOf((Integer) getProcessIdM.invoke(vmManagement));

        } catch (Exception e) {
            iLogger.log(Level.WARNING, " Exception while trying to find java proc id", e);
        }
        }
        return "-1";
    }

    /**
     * Detects whether the platform is Mac OS X Leopard
     *
     * @return true is this platform is Mac OS X Leopard
     */
    public static boolean isLeopard() {
        if (getPlatform() != Platform.MAC) { // check the platform, only mac can be Leopard
            return false;
        }

        // sw_vers runs without a path, so the executable is resolved through the process PATH.
        List<String> args = Arrays.asList("sw_vers"); // run the sw_vers tool to get the version
        ProcessRunner runner = new ProcessRunner(args,true);

        try{
            // A non-zero exit means "not Leopard". If start or wait throws, the code still goes on
            // to read whatever output was captured.
            int exitValue = runner.start().waitFor();

            if (exitValue != 0) {
                return false;
            }
        } catch (IOException e){
            iLogger.log(Level.WARNING, "Failed to identify if platform is Mac Leopard", e);
        } catch (InterruptedException e){
            iLogger.log(Level.WARNING, "Failed to identify if platform is Mac Leopard", e);
        }

        String output = runner.getOutput();

        // This is a substring test, so any output containing "10.5" matches, for example "10.15"
        // as well as "10.5.8".
        if (output != null && output.contains("10.5")) {
            return true;
        }

        return false;

   }

    /**
     * Detects whether the platform is a Mac whose OS version contains 10.8
     * @return true if this platform is a Mac with OS version 10.8
     */
    public static boolean isMacMountainLion() {
        // check if platform is Mac OS X
        if (getPlatform() != Platform.MAC) {
            return false;
        }

        // check whether the OS version string contains 10.8
        String OSVersion = System.getProperty("os.version");

        // This is a substring test on os.version, so "10.8.5" matches, and so would any other
        // version containing "10.8".
        if (OSVersion != null && OSVersion.toLowerCase().contains("10.8")) {
            return true;
        }

        return false;

    }

    /**
     * @return the local Lib path under the working directory
     * This method verifies if the directory exists. If directory does not exist,
     * it creates one on the user's machine
     */
    static String getLocalLibFolder() {
        // Get the working directory
        String libFolder = System.getProperty("user.dir");
        // The folder is relative to user.dir, so the result depends on the directory the JVM was
        // started from.
        String kpLocalLib = libFolder + File.separator + "LocalLib";

        // Create the directory if it does not exist
        File dirPath = new File(kpLocalLib);
        // If a regular file already has this name, mkdir fails without notice and the returned
        // path still names that file. The result of mkdir is not checked either way.
        if (!dirPath.exists() || (dirPath.exists() && dirPath.isDirectory() == false)) {
            dirPath.mkdir();
        }
        return kpLocalLib + File.separator;
    }

    /**
     * @return The Development Lib folder
     */
    private static String getDevLibFolder() {
        // The development tree is taken to be a sibling of the working directory. On Linux and
        // unknown platforms no platform subfolder is appended.
        String devLibFolder = ".." + File.separator + "DalviLixNative" + File.separator + "lib"
                + File.separator;

        switch (getPlatform()) {
        case WINDOWS:
            devLibFolder += "Win32";
            break;

        case MAC:
            devLibFolder += "mac";
            break;

        default:
            break;
        }

        File libFolder = new File(devLibFolder);
        return libFolder.getAbsolutePath() + File.separator;
    }

    /**
     * @return The Development Bin folder
     */
    private static String getDevBinFolder() {
        String devBinFolder = ".." + File.separator + "DalviLixNative" + File.separator + "bin"
                + File.separator;

        switch (getPlatform()) {
        case WINDOWS:
            devBinFolder += "Win32";
            break;

        case MAC:
            devBinFolder += "mac";
            break;

        default:
            break;
        }

        File binFolder = new File(devBinFolder);
        return binFolder.getAbsolutePath() + File.separator;
    }

    /**
     * @param libFileName
     * @return The absolute path of the library with the given library name.
     */
    public static String getGenericLibPath(String libFileName) {
        // An explicit setLibPath wins. Otherwise the order is user.dir/lib if the file exists,
        // then the development folder, which is returned without checking that the file exists.
        if (libPath != null) {
            return libPath + File.separator + libFileName;
        }

        String appLibPath = System.getProperty("user.dir") + File.separator + "lib" + File.separator + libFileName;

        if (new File(appLibPath).exists()) {
            return appLibPath;
        }
        return getDevLibFolder() + libFileName;
    }

    /**
     * @param binFileName
     * @return The absolute path of the executable file with the given file name
     */
    public static String getGenericBinPath(String binFileName) {
        // Same lookup order as getGenericLibPath, but applied to bin folders.
        if (binPath != null) {
            return binPath + File.separator + binFileName;
        }

        String appBinPath = System.getProperty("user.dir") + File.separator + "bin" + File.separator + binFileName;

        if (new File(appBinPath).exists()) {
            return appBinPath;
        }
        return getDevBinFolder() + binFileName;

    }

    /**
     * @param fontFileName
     * @return The absolute path of the font file with the given file name
     */
    public static String getFontFilePath(String fontFileName) {
        if (!isLinuxPlatform())
        {
            // Off Linux, fonts are looked up under an extra c/a/r subdirectory.
            fontFileName = "c" + File.separator + "a" + File.separator + "r" + File.separator + fontFileName;
        }

        if (libPath != null) {
            return libPath + File.separator + "touchLibs" + File.separator + "etc" + File.separator + "fonts"
                    + File.separator + "fonts" + File.separator + fontFileName;
        }

        String appLibPath = System.getProperty("user.dir") + File.separator + "lib" + File.separator + "touchLibs"
                + File.separator + "etc" + File.separator + "fonts" + File.separator + "fonts" + File.separator
                + fontFileName;

        if (new File(appLibPath).exists()) {
            return appLibPath;
        }

        // getDevLibFolder already ends with a separator, so this gives a doubled separator, which
        // the file system accepts.
        return getDevLibFolder() + File.separator + "touchLibs" + File.separator + "etc" + File.separator + "fonts"
                + File.separator + "fonts" + File.separator + fontFileName;

    }

    /**
     * Loads the target library on behalf of the calling application
     *
     * @param libFileName
     *            is the name of library including the suffix (.dll/.so.0/.Dylib)
     */
    public static void loadJNILib(String libFileName) {
        // With setLibPath set, there is no fallback. A load failure is logged and rethrown as
        // IllegalStateException.
        if (libPath != null) {
            try {
                System.load(libPath + File.separator + libFileName);
            } catch (Throwable t) {
                iLogger.log(Level.SEVERE, "Failed to load JNI library " + libFileName, t);
                throw new IllegalStateException(t);
            }
            return;
        }

        // Search the lib folder under the working directory, then the development lib folder
        String libPath = "";
        String libFolder = System.getProperty("user.dir");
        libPath = libFolder + File.separator + "lib" + File.separator + libFileName;

        if (!new File(libPath).exists()) {
            libPath = getDevLibFolder() + libFileName;
        }

        try {
            // Loading failures, including UnsatisfiedLinkError, surface as IllegalStateException.
            System.load(libPath);
        } catch (Throwable t) {
            iLogger.log(Level.SEVERE, "Failed to load JNI library " + libPath, t);
            throw new IllegalStateException(t);
        }
    }

    /**
     * @return true if the service override is set or the platform is Linux or unknown
     */

    public static boolean runAsBookViewService() {
        // The override forces service mode on any platform and cannot be unset once set.
        if (overRideRunAsService)
            return true;
        if ((getPlatform() == Platform.LINUX)  ||  (getPlatform() == Platform.UNKNOWN) )
            return true;
        return false;
    }

    /**
     * @return true if the current platform and web reader supports port option
     */

    public static boolean webReaderSupportsPortOption() {

        // Same platform rule as runAsBookViewService, but without the override.
        return ((getPlatform() == Platform.LINUX)  ||  (getPlatform() == Platform.UNKNOWN) ) ? true : false;
    }

    /**
     * @return true if the current platform is Linux
     */
    public static boolean isLinuxPlatform() {
        return (getPlatform() == Platform.LINUX) ? true : false;
    }

    /*
     * @return true if this platform is Mac
     */
    public static boolean isPlatformMac() {
        return (getPlatform() == Platform.MAC);
    }

    /*
     * @return true if this platform is Windows
     */
    public static boolean isPlatformWindows() {
        return (getPlatform() == Platform.WINDOWS);
    }
}
