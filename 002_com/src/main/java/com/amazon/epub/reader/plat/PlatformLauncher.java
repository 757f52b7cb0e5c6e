/*
 * Sets up the application at startup: initialize reads config.properties, builds the
 * PlatformApplication subclass for the detected OS and keeps it in a static field that getPlatform
 * hands out, then, unless a restart is flagged, loads the saved previewer state and handles stored
 * metrics. startBackground then runs an AutoUpdater through PreviewerUtils.startDaemonThread and
 * clears stale search caches.
 */
package com.amazon.epub.reader.plat;

import com.amazon.autoupdate.AutoUpdater;
import com.amazon.ebook.booklet.index.SearchIndexer;
import com.amazon.epub.reader.Main;
import com.amazon.epub.reader.plat.linux.LinuxPlatform;
import com.amazon.epub.reader.plat.mac.MacPlatform;
import com.amazon.epub.reader.plat.win.PlatformWindows;
import com.amazon.epub.reader.swt.MetricsReporter;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.dalvilix.common.utils.UtilityException;
import com.amazon.previewer.PreviewerUtils;

import java.util.Properties;
import java.util.logging.Logger;

public class PlatformLauncher {
    
    private static PlatformApplication platform;
    private static AutoUpdater bootstrapTask;
    private static Logger logger = Logger.getLogger(Main.class.getName());
    public static Thread autoUpdateThread;
    
    public static boolean initialize(String[] args) throws UtilityException {
        
        // Only used in the error message of the default branch; the platform choice itself comes
        // from PlatformUtils.getPlatform.
        String currentOS = System.getProperty("os.name").toLowerCase();
        
        /**
         * load properties from config file
         */
        Properties props = PreviewerUtils.loadProperties("config.properties");
        if(props == null) {
            throw new IllegalStateException("could not load config.properties file");
        }
        
        /**
         * Create the application for the current platform
         */
        switch (PlatformUtils.getPlatform()) {
        case WINDOWS:
            platform = new PlatformWindows(args, props);
            break;
        case LINUX:
            platform = new LinuxPlatform(args, props);
            break;
        case MAC:
            platform = new MacPlatform(args, props);
            break;
        default:
            throw new IllegalArgumentException("Unrecognized platform - " +currentOS);
        }
        // If the restart flag is set once the platform exists, loading the previewer state and
        // both metrics steps are skipped and false is returned.
        if (PlatformApplication.restart) {
            return false;
        } else {
            AutoUpdater.loadPreviewerState();
            MetricsReporter.cleanOldMetricFiles();
            MetricsReporter.sendStoredMetrics();
            return true;
        }
    }

    public static void startBackground() {
        /**
         * start the thread responsible for checking updates
         */
        bootstrapTask = new AutoUpdater();
        // Kept in a public static field so other code can reach the update thread after it starts.
        autoUpdateThread = PreviewerUtils.startDaemonThread(bootstrapTask);
        SearchIndexer.cleanStaleCaches();
    }
    
    /**
     * Returns null until initialize has built a platform.
     */
    public static PlatformApplication getPlatform() {
        return platform;
    }

}
