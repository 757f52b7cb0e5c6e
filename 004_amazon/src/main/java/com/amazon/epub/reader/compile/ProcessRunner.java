package com.amazon.epub.reader.compile;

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

/** Spawns an external process and logs information sent to stderr/stdout. */
public class ProcessRunner {
    private final Logger logger = Logger.getLogger(ProcessRunner.class.getName());
    private final List<String> command;
    private final Map<String, String> env;
    private final boolean captureOutput;

    private Process process;
    private StreamLogger outputReader;
    private StreamLogger errorReader;

    /**
     * Initialize the process wrapper to run the given command.
     * 
     * @param command
     *            Command to run
     * @param captureOutput
     *            True to capture the output, false to not.
     */
    public ProcessRunner(List<String> command, boolean captureOutput) {
        this(command, null, captureOutput);
    }

    /**
     * Initialize the process wrapper to run the given command and set the new environment variables specified by env.
     * 
     * @param command
     *            Command to run
     * @param env
     *            Environment variables to set.
     * @param captureOutput
     *            True to capture the output, false to not.
     */
    public ProcessRunner(List<String> command, Map<String, String> env, boolean captureOutput) {
        // The command is copied, so later changes to the caller's list do not reach the process.
        this.command = new ArrayList<String>(command);
        this.env = env;
        this.captureOutput = captureOutput;
    }

    /** Start the process. */
    public Process start() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);

        if (env != null) {
            // Entries are added to the inherited environment, not used in place of it; null keeps
            // the inherited environment unchanged.
            builder.environment().putAll(env);
        }

        process = builder.start();

        // Both streams are drained on their own threads, so the process cannot stall on a full
        // pipe buffer.
        outputReader = new StreamLogger(process.getInputStream(), captureOutput);
        new Thread(outputReader).start();

        errorReader = new StreamLogger(process.getErrorStream(), captureOutput);
        new Thread(errorReader).start();

        return process;
    }

    /**
     * Stream logger reads the byte stream and logs its lines to the standard java logging.
     */
    private class StreamLogger implements Runnable {
        InputStream stream;
        /**
         * With capture off, lines are only logged and the buffer stays empty.
         */
        StringWriter buffer = new StringWriter();
        boolean capture;

        /**
         * Initializes the output logger
         * 
         * @param stream
         *            Input stream to read text from.
         * @param captureOutput
         *            True to capture output, false to not.
         */
        StreamLogger(InputStream stream, boolean captureOutput) {
            this.capture = captureOutput;
            this.stream = stream;
        }

        @Override
        public void run() {
            // Uses the platform default charset to decode the process output.
            BufferedReader bfr = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            try {
                while ((line = bfr.readLine()) != null) {
                    logger.info(line);
                    if (capture) {
                        buffer.write(line + "\n");
                    }
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, " Exception while reading stream ", e);
            } finally {
                try {
                    bfr.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Exception while closing stream", e);
                }
            }
        }
    }
}
