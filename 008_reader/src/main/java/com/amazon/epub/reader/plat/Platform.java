/*
 * Static entry point that picks the BasePlatform subclass from the JVM's os.name, keeps it as a
 * process-wide singleton, and starts a background FileLocker thread. start must run before
 * getInstance, which returns null until then; BasePlatform.loadUpdateProperties relies on this.
 */
package com.amazon.epub.reader.plat;

import com.amazon.monitor.FileLocker;
import com.amazon.util.ResourceLoader;
import com.amazon.epub.reader.plat.linux.LinuxPlatform;
import com.amazon.epub.reader.plat.mac.MacPlatform;
import com.amazon.epub.reader.plat.win.PlatformWindows;

import java.util.Properties;

public class Platform {
    private static BasePlatform instance;
    private static FileLocker watcher;

    public static void start(String[] arguments) {
        // Lower-casing lets "Linux" match "linux" and "Mac OS X" match "mac os x". A missing
        // config file stops startup before any platform object is built.
        String osName = System.getProperty("os.name").toLowerCase();
        Properties configProperties = ResourceLoader.loadProperties("config.properties");
        if (configProperties == null) {
            throw new IllegalStateException("could not load config.properties file");
        }
        if (osName.indexOf("windows") >= 0) {
            instance = new PlatformWindows(arguments, configProperties);
        } else if (osName.indexOf("linux") >= 0) {
            instance = new LinuxPlatform(arguments, configProperties);
        } else if (osName.indexOf("mac os x") >= 0) {
            instance = new MacPlatform(arguments, configProperties);
        } else {
            // Any other OS name aborts startup, and no watcher is started.
            throw new IllegalArgumentException("Unrecognized platform - " + osName);
        }
        watcher = new FileLocker();
        // A daemon thread, so the watcher does not keep the JVM alive after the UI ends.
        Thread watcherThread = new Thread(watcher);
        watcherThread.setDaemon(true);
        watcherThread.start();
    }

    public static BasePlatform getInstance() {
        return instance;
    }
}
