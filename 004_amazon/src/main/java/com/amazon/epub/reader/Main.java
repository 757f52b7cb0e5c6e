/*
 * Starts the previewer: it strips the debug flags from the command line, sets the debug_mode flag
 * and asks PlatformManager to initialise the platform with the remaining arguments. If
 * initialisation reports false, the same executable is launched again as a child process with the
 * platform's environment variables, and this process returns. Otherwise the platform starts
 * reading. Any Throwable from these steps is logged with its stack trace, and an error dialog is
 * shown only if the platform was already obtained.
 */
package com.amazon.epub.reader;

import com.amazon.epub.reader.compile.ProcessRunner;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.wrapper.CrashHandler;
import com.dalvilix.common.util.logging.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {
    private final static String LOG_DIR = ".kindle";
    private final static String DEBUG_MODE = "--debug";
    private final static String DEBUG_MODE_SHORT = "-d";
    /**
     * Set to true as soon as either debug flag appears, and never cleared afterwards.
     */
    public static Boolean debug_mode = false;

    public static void main(String[] args) {
        Logger log = Logger.getLogger(Main.class.getName());

        Log.setLevel(12);
        Log.setLogger(new ConsoleLogger());

        PlatformPreviewer platform = null;
        try {

            List<String> filteredArgs = new ArrayList<String>();

            // Both "--debug" and "-d" are removed wherever they appear, so the platform sees only
            // the other arguments, in their original order.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals(DEBUG_MODE) || args[i].equals(DEBUG_MODE_SHORT)) {
                    debug_mode = true;
                } else {
                    filteredArgs.add(args[i]);
                }
            }

            // the platform could not start in this process, so relaunch the executable
            if (!PlatformManager.initPlatform(filteredArgs.toArray(new String[filteredArgs.size()]))) {
                // The raw args are passed on, not filteredArgs, so a debug flag given here also
                // reaches the relaunched process.
                restartInNewProcess(log, args, PlatformManager.getPlatform().getEnvironmentVariables());
                return;
            }

            // platform is assigned only at this point, so a crash during argument handling or
            // initialisation leaves it null and produces only log output.
            platform = PlatformManager.getPlatform();
            platform.startReading();

        } catch (Throwable e) {

            CrashHandler.onCrash();
            log.severe("Crash:" + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            log.severe("Previewer crashed with exception\n" + sw.toString());
            // With no platform there is no window in which to show the dialog, so the crash is
            // reported only through the log.
            if (platform != null) {
                platform.showErrorMessage("The Kindle Previewer encoutered an unexpected error and must close.", "Internal Error");
            }
        }
    }

    private static void restartInNewProcess(Logger log, String[] args, Map<String, String> environment) {

        log.info("building process builder");
        String cmdString = PlatformManager.getPlatform().getExeFileName();
        // The command is the executable name followed by every original argument, for example
        // [exe, "-d", "book.epub"].
        List<String> commandsList = new ArrayList<String>(Arrays.asList(cmdString));

        for (int i = 0; i < args.length; i++) {
            commandsList.add(args[i]);
        }

        ProcessRunner runner = new ProcessRunner(commandsList, environment, true);

        try {
            log.info("restarting open Book in a new process");
            // A launch failure is only logged, and main then returns without any platform running
            // in either process.
            runner.start();
        } catch (IOException ex) {
            log.log(Level.SEVERE,
                    "exception while running restarting for KindlePreviewer.exe ",
                    ex);
        }
    }
}
