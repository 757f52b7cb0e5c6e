/*
 * Chooses and builds the platform implementation for the running operating system, then starts
 * background update and launch work. initPlatform must run first: it loads config.properties and
 * constructs the matching PlatformPreviewer subclass into a static field. Unless
 * PlatformPreviewer.restart is set, it also initializes the update checker and handles stored
 * metrics. launch then starts the update checker on its own thread and starts the launch tasks.
 * All state is static and shared across the process; calling initPlatform again replaces the
 * platform.
 */
package com.amazon.epub.reader.plat;

import com.amazon.common.AppUtils;
import com.amazon.epub.reader.Main;
import com.amazon.epub.reader.launch.LaunchTasks;
import com.amazon.epub.reader.plat.linux.LinuxPlatform;
import com.amazon.epub.reader.plat.mac.MacPlatform;
import com.amazon.epub.reader.plat.win.PlatformWindows;
import com.amazon.epub.reader.swt.MetricsReporter;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.updater.UpdateChecker;

import java.util.Properties;
import java.util.logging.Logger;

public class PlatformManager{
    private static PlatformPreviewer platform;
    private static UpdateChecker launcher;
    
    private static Logger logger = java.util.logging.Logger.getLogger(Main.class.getName());
    
    public static Thread autoUpdateThread;
    
    public static boolean initPlatform(String[] args){
        // Used only in the error message. The branch follows PlatformUtils.getPlatform().
        String os = System.getProperty("os.name").toLowerCase();
        Properties props = AppUtils.loadProperties("config.properties");
        // A missing config file stops start-up before any platform is constructed, since every
        // platform constructor takes these properties.
        if(props==null){
               throw new IllegalStateException("could not load config.properties file");
        }
        switch (PlatformUtils.getPlatform()) {
        
          case WINDOWS : {
                platform = new PlatformWindows(args, props);
                break;
            }
          case LINUX : {
                platform = new LinuxPlatform(args, props);
                break;
            }
          case MAC : {
                platform = new MacPlatform(args, props);
                break;
          }
          default : throw new IllegalArgumentException("Unrecognized platform - "+os);
        }
        
        // Checked after the constructor has run, so a flag set during construction is seen here.
        // When it is set, update and metrics work is skipped and false tells the caller not to
        // continue.
        if(PlatformPreviewer.restart){
            return false;
        }else{
            UpdateChecker.initialize();
        
            // Old metric files are removed before the stored metrics are sent.
            MetricsReporter.cleanOldMetricFiles();
            MetricsReporter.sendStoredMetrics();
        
            return true;
        }
    }
    
    /**
     * Call only after initPlatform returned true. autoUpdateThread is later polled by the Mac update
     * checks to see whether an update download is still running.
     */
    public static void launch(){
        launcher = new UpdateChecker();
        autoUpdateThread = AppUtils.startThread(launcher);
        LaunchTasks.start();
    }
    
    /**
     * Null until initPlatform has constructed a platform.
     */
    public static PlatformPreviewer getPlatform(){
        return platform;
    }
}
