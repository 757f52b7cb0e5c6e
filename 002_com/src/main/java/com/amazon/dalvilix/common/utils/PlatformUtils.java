/*
 * Detects the host operating system from system properties and resolves native library and font
 * paths. Each lookup uses the libPath from setLibPath when it is set, else the working directory's
 * lib folder when the file exists there, else a development folder beside the working directory.
 * The platform checks each call getPlatform, so every call rereads os.name. setLibPath and
 * setServiceOverride must run before the lookups they affect, and neither can be undone.
 */
package com.amazon.dalvilix.common.utils;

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

public class PlatformUtils
{
    private static Logger iLogger;
    private static String libPath;
    /**
     * When set, runAsBookViewService returns true on any platform.
     */
    private static boolean overRideRunAsService;

    static {
        PlatformUtils.iLogger = Logger.getLogger("PlatformUtils");
        PlatformUtils.libPath = null;
        PlatformUtils.overRideRunAsService = false;
    }

    public static void setLibPath(final String strLibPath) {
        PlatformUtils.libPath = strLibPath;
    }

    public static void setServiceOverride() {
        PlatformUtils.overRideRunAsService = true;
    }

    public static OperatingSystem getPlatform() {
        // Matches substrings of the lower-cased name in a fixed order, so "Mac OS X" becomes "mac
        // os x" and gives MAC; any other name logs a warning on each call and returns UNKNOWN.
        final String os = System.getProperty("os.name").toLowerCase();
        OperatingSystem retval = OperatingSystem.UNKNOWN;
        if (os.indexOf("windows") >= 0) {
            retval = OperatingSystem.WINDOWS;
        }
        else if (os.indexOf("linux") >= 0) {
            retval = OperatingSystem.LINUX;
        }
        else if (os.indexOf("mac os x") >= 0) {
            retval = OperatingSystem.MAC;
        }
        else {
            PlatformUtils.iLogger.log(Level.WARNING, "Unknown or unsupported platform identified by Kindle Previewer");
        }
        return retval;
    }

    public static String getJavaProcId() {
        final OperatingSystem system = getPlatform();
        // Returns an empty string on Linux and Mac; on other systems it reflects into the runtime
        // bean's private jvm field and its getProcessId method, and logs any reflective failure
        // and reports it as "-1", so callers see "", "-1" or a number.
        if (system == OperatingSystem.LINUX || system == OperatingSystem.MAC) {
            return "";
        }
        try {
            final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            final Field jvmField = runtime.getClass().getDeclaredField("jvm");
            jvmField.setAccessible(true);
            final Object mgmt = jvmField.get(runtime);
            final Method pid_method = mgmt.getClass().getDeclaredMethod("getProcessId", new Class[0]);
            pid_method.setAccessible(true);
            final Integer pid = (Integer)pid_method.invoke(mgmt, new Object[0]);
            return String.valueOf(pid);
        }
        catch (Exception e) {
            PlatformUtils.iLogger.log(Level.WARNING, " Exception while trying to find java proc id", e);
            return "-1";
        }
    }

    public static boolean isLeopard() {
        if (getPlatform() != OperatingSystem.MAC) {
            return false;
        }
        final List<String> defaultCommand = Arrays.asList("sw_vers");
        final ProcessRunner runner = new ProcessRunner(defaultCommand, true);
        Process p = null;
        try {
            p = runner.start();
            final int retVal = p.waitFor();
            // A non-zero exit returns false, but an I/O or interrupt failure is only logged, and
            // execution still goes on to read the runner's output below.
            if (retVal != 0) {
                return false;
            }
        }
        catch (IOException e) {
            PlatformUtils.iLogger.log(Level.WARNING, "Failed to identify if platform is Mac Leopard", e);
        }
        catch (InterruptedException e2) {
            PlatformUtils.iLogger.log(Level.WARNING, "Failed to identify if platform is Mac Leopard", e2);
        }
        final String res = runner.getOutput();
        // True only when the output text is non-null and contains "10.5".
        return res != null && res.contains("10.5");
    }

    public static boolean isMacMountainLion() {
        if (getPlatform() != OperatingSystem.MAC) {
            return false;
        }
        final String os = System.getProperty("os.version");
        // A missing os.version property gives false rather than an exception.
        return os != null && os.toLowerCase().contains("10.8");
    }

    /**
     * Package-private so that FileUtils can place temporary directories here; it creates
     * user.dir/LocalLib when absent and returns the path with a trailing separator, so callers
     * append names directly.
     */
    static String getLocalLibPath() {
        final String localLibFolder = System.getProperty("user.dir") + File.separator + "LocalLib";
        final File localLibFolderDir = new File(localLibFolder);
        if (!localLibFolderDir.exists() || (localLibFolderDir.exists() && !localLibFolderDir.isDirectory())) {
            localLibFolderDir.mkdir();
        }
        return localLibFolder + File.separator;
    }

    private static String getDevLibFolder() {
        String devLibFolder = ".." + File.separator + "DalviLixNative";
        devLibFolder = devLibFolder + File.separator + "lib" + File.separator;
        // Only Mac and Windows add a subfolder; on Linux or unknown systems the path stays at
        // ../DalviLixNative/lib/, resolved against the working directory, and it always ends with
        // a separator.
        switch (getPlatform()) {
            case MAC: {
                devLibFolder += "mac";
                break;
            }
            case WINDOWS: {
                devLibFolder += "Win32";
                break;
            }
        }
        return new File(devLibFolder).getAbsolutePath() + File.separator;
    }

    public static String getGenericLibPath(final String libName) {
        if (PlatformUtils.libPath != null) {
            return PlatformUtils.libPath + File.separator + libName;
        }
        final String localLibFolder = System.getProperty("user.dir");
        final String localLibPath = localLibFolder + File.separator + "lib" + File.separator + libName;
        final File localLibFile = new File(localLibPath);
        if (localLibFile.exists()) {
            return localLibPath;
        }
        // Fallback order: the override folder, then user.dir/lib when the file exists, then the
        // development folder; neither the override path nor this last path is checked for
        // existence.
        return getDevLibFolder() + libName;
    }

    public static String getFontFilePath(final String fontFileName) {
        if (PlatformUtils.libPath != null) {
            // Same three-step lookup as getGenericLibPath, with the touchLibs/etc/fonts/fonts
            // subpath appended to each base.
            return PlatformUtils.libPath + File.separator + "touchLibs" + File.separator + "etc" + File.separator + "fonts" + File.separator + "fonts" + File.separator + fontFileName;
        }
        final String localLibFolder = System.getProperty("user.dir");
        final String fontFilePath = localLibFolder + File.separator + "lib" + File.separator + "touchLibs" + File.separator + "etc" + File.separator + "fonts" + File.separator + "fonts" + File.separator + fontFileName;
        final File fontFile = new File(fontFilePath);
        if (fontFile.exists()) {
            return fontFilePath;
        }
        return getDevLibFolder() + File.separator + "touchLibs" + File.separator + "etc" + File.separator + "fonts" + File.separator + "fonts" + File.separator + fontFileName;
    }

    public static void loadJNILib(final String jniLibName) {
        if (PlatformUtils.libPath != null) {
            try {
                // System.load needs an absolute path; with an override set there is no fallback,
                // and any Throwable, including a missing or incompatible library, is logged and
                // rethrown as IllegalStateException.
                System.load(PlatformUtils.libPath + File.separator + jniLibName);
            }
            catch (Throwable e) {
                PlatformUtils.iLogger.log(Level.SEVERE, "Failed to load JNI library " + jniLibName, e);
                throw new IllegalStateException(e);
            }
            return;
        }
        String libPath = "";
        final String localLibFolder = System.getProperty("user.dir");
        final String localLibPath = localLibFolder + File.separator + "lib" + File.separator + jniLibName;
        final File localLibFile = new File(localLibPath);
        // Picks the local lib copy when it exists, else the development folder path, then loads it
        // with the same log-and-wrap failure handling.
        if (localLibFile.exists()) {
            libPath = localLibPath;
        }
        else {
            libPath = getDevLibFolder() + jniLibName;
        }
        try {
            System.load(libPath);
        }
        catch (Throwable e2) {
            PlatformUtils.iLogger.log(Level.SEVERE, "Failed to load JNI library " + libPath, e2);
            throw new IllegalStateException(e2);
        }
    }

    public static boolean runAsBookViewService() {
        // True when the override is set or the platform is Linux or unknown;
        // webReaderSupportsPortOption uses the same platform test without the override.
        return PlatformUtils.overRideRunAsService || (getPlatform() == OperatingSystem.LINUX || getPlatform() == OperatingSystem.UNKNOWN);
    }

    public static boolean webReaderSupportsPortOption() {
        return getPlatform() == OperatingSystem.LINUX || getPlatform() == OperatingSystem.UNKNOWN;
    }

    public static boolean isLinuxPlatform() {
        return getPlatform() == OperatingSystem.LINUX;
    }

    public static boolean isPlatformMac() {
        return getPlatform() == OperatingSystem.MAC;
    }
}
