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
public class CapturingProcessRunner {
    private final Logger logger = Logger.getLogger(CapturingProcessRunner.class.getName());
    private final List<String> command;
    private final Map<String, String> env;
    private final boolean captureOutput;

    private Process process;
    private OutputCapture outputReader;
    private OutputCapture errorReader;

    /**
     * Initialize the process wrapper to run the given command.
     * 
     * @param command
     *            Command to run
     * @param captureOutput
     *            True to capture the output, false to not.
     */
    public CapturingProcessRunner(List<String> command, boolean captureOutput) {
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
    public CapturingProcessRunner(List<String> command, Map<String, String> env, boolean captureOutput) {
        this.command = new ArrayList<String>(command);
        this.env = env;
        this.captureOutput = captureOutput;
    }

    /** Start the process. */
    public Process start() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (env != null) {
            builder.environment().putAll(env);
        }
        // Starting does not read the streams; readStreams must be called afterwards or the output
        // is lost.
        process = builder.start();
        return process;
    }

    public void readStreams() {
        errorReader = new OutputCapture(process.getErrorStream(), captureOutput);
        outputReader = new OutputCapture(process.getInputStream(), captureOutput);
        // stdout is read on its own thread while stderr is read on the calling thread; both are
        // read to the end before this method returns.
        Thread outputThread = new Thread(outputReader);
        outputThread.start();
        new Thread(errorReader).run();
        try {
            outputThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

    }

    public String getErrorOutput() {
        // Returns an empty string before readStreams has run.
        return errorReader != null ? errorReader.getOutput() : new String();

    }

    /**
     * Reads the byte stream, logs its lines to the standard java logging and optionally captures them.
     */
    private class OutputCapture implements Runnable {
        InputStream stream;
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
        OutputCapture(InputStream stream, boolean captureOutput) {
            this.capture = captureOutput;
            this.stream = stream;
        }

        @Override
        public void run() {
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

        String getOutput() {
            // Returns a copy of everything captured so far.
            return new String(buffer.getBuffer().toString());
        }

    }
}
