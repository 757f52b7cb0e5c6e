package com.amazon.epub.reader;

import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.plat.PlatformApplication;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.dalvilix.common.reader.KindleDevices;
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

/**
 * main class.
 *
 */
public class Main {
    private static final String LOG_DIR = ".kindle";


    private static final String DEBUG_MODE = "--debug";
    private static final String DEBUG_MODE_SHORT = "-d";

    public static Boolean debug_mode = false;

    /**
     * Entry point of the application.
     * It controls the startup of the application on different platforms.
     * @param args The command line arguments; the debug flags are taken out before the platform is initialized.
     */
    public static void main(String[] args) {
        final Logger logger = Logger.getLogger(Main.class.getName());
        Log.setOptions(12);

        Log.setErrorHandler(new LogSink());

        PlatformApplication plat = null;
        try {
            // collect the arguments without the debug flags.
            ArrayList<String> newArgs = new ArrayList<String>();
            // Both the long and the short debug flag set debug_mode and are left out of the list
            // handed to the platform.
            for (int i=0; i<args.length; i++) {
                // check if the arg is debug_mode. if yes, set debug_mode to true. Else copy to list of newArgs.
                if (args[i].equals(DEBUG_MODE) || args[i].equals(DEBUG_MODE_SHORT)) {
                    debug_mode = true;
                } else {
                    newArgs.add(args[i]);
                }
            }

            // A false result means this process cannot run the reader itself; it relaunches the
            // executable and returns without reading.
            if (!PlatformLauncher.initialize(newArgs.toArray(new String[newArgs.size()]))) {
                // restart in a new process.
                Map<String, String> environmentVariables = PlatformLauncher.getPlatform().getEnvironmentVariables();
                restartInNewProcess(logger, args, environmentVariables);
                return;
            }
            plat = PlatformLauncher.getPlatform();
            plat.startReading();
        } catch (Throwable t) {
            // Device shutdown comes first so devices are released even if logging or the error
            // dialog fails.
            KindleDevices.shutdown();
            logger.severe("Crash:" + t.getMessage());

            final StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));

            logger.severe("Previewer crashed with exception\n" + sw.toString());
            // plat is set only after initialize succeeds, so a failure during startup is logged
            // but no dialog is shown.
            if (plat != null) {
                plat.showErrorMessage("The Kindle Previewer encoutered an unexpected error and must close.", "Internal Error");
            }
        }
    }

    private static void restartInNewProcess(Logger logger, String[] args, Map<String, String> environs) {
        logger.info("building process builder");
        String[] cmdArgs = new String[1];
        cmdArgs[0] = PlatformLauncher.getPlatform().getExeFileName();
        List<String> cmds = new ArrayList<String>(Arrays.asList(cmdArgs));
        // Note: we will supply the environment variable from the parent process.
        for (int i=0; i<args.length; i++) {
            cmds.add(args[i]);
        }
        // The child gets the platform's environment variables, not an empty environment.
        ProcessRunner2 processLauncher = new ProcessRunner2(cmds, environs, true);
        try {
            logger.info("restarting open Book in a new process");
            processLauncher.start();
        } catch (IOException e) {
            logger.log(Level.SEVERE,
                "exception while running restarting for KindlePreviewer.exe ", e);
        }
    }
}
