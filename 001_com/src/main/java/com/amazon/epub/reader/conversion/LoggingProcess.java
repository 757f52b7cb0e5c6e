/*
 * Runs an external command with an optional set of extra environment variables and logs each line
 * it writes to stdout and stderr. start launches the process and two LogPump threads, one for each
 * stream, then returns at once without waiting for the child or its output.
 */
package com.amazon.epub.reader.conversion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * General purpose process creation that logs the stderr & stdout of the process.
 *
 */
public class LoggingProcess {

    // Logger
    private final Logger log = Logger.getLogger(LoggingProcess.class.getName());
    private final List<String> command;
    private final Map<String, String> environment;
    private final boolean logOutput;
    private Process process;
    private LogPump outPump;
    private LogPump errPump;

    public LoggingProcess(List<String> command, boolean logOutput) {
        this(command, null, logOutput);
    }

    public LoggingProcess(List<String> command, Map<String, String> environment, boolean logOutput) {
        // The command list is copied; environment may be null, in which case the child inherits
        // this process's environment unchanged.
        this.command = new ArrayList<String>(command);
        this.environment = environment;
        this.logOutput = logOutput;
    }

    public Process start() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        process = builder.start();
        // Both streams are drained on their own threads, so the child does not stall on a full
        // pipe, and the caller can waitFor or destroy the returned process while logging
        // continues.
        outPump = new LogPump(process.getInputStream(), logOutput);
        new Thread(outPump).start();
        errPump = new LogPump(process.getErrorStream(), logOutput);
        new Thread(errPump).start();

        return process;
    }

    private class LogPump implements Runnable {
        StringWriter buffer = new StringWriter();
        InputStream stream;
        boolean capture;

        LogPump(InputStream stream, boolean capture) {
            this.capture = capture;
            this.stream = stream;
        }

        @Override
        public void run() {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    stream));
            String data = null;
            try {
                // Reads until the child closes the stream, logging each line at info level.
                while ((data = reader.readLine()) != null) {
                    log.info(data);
                    if (capture) {
                        buffer.write(data + "\n");
                    }
                }
            } catch (IOException e1) {
                log.log(Level.SEVERE, " Exception while reading stream ", e1);

            } finally {
                try {
                    // The reader, and with it the process stream, is closed even when reading
                    // fails.
                    reader.close();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Exception while closing stream", e);

                }
            }
        }
    }
}
