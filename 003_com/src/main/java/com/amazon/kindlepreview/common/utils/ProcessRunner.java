package com.amazon.kindlepreview.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Helper class to run the process which helps to run external processes like
 * kindlegen, sw_vers to get OS information
 */
public class ProcessRunner {
    /**
     * Each instance runs its process at most once. getOutput reads the output of the most recent
     * start.
     */
    private final Logger LOGGER = Logger.getLogger(ProcessRunner.class.getName());
    private final List<String> arguments;
    private final Map<String, String> environment;
    private final boolean captureOutput;
    private Process process;
    private OutputCollector stdoutCollector;
    private Thread stdoutThread;
    private OutputCollector stderrCollector;
    private boolean redirectErrors;
    private String workingDirectory;

    /**
     * @param arguments
     *            list of the options for this process
     * @param captureOutput
     *            flag to determine whether output of this process must be
     *            captured and returned to the client
     * @param redirectErrors
     *            flag to determine whether error output of process must be
     *            merged into the standard output stream
     * @param workingDirectory
     *            Current working directory of this process to be executed
     */
    public ProcessRunner(final List<String> arguments, final boolean captureOutput, final boolean redirectErrors,
            final String workingDirectory) {
        this(arguments, null, captureOutput, redirectErrors, workingDirectory);
    }

    /**
     * @param arguments
     *            list of the options for this process
     * @param captureOutput
     *            flag to determine whether output of this process must be
     *            captured and returned to the client
     */
    public ProcessRunner(final List<String> arguments, final boolean captureOutput) {
        this(arguments, null, captureOutput, false, null);
    }

    /**
     * @param arguments
     *            list of the options for this process
     * @param environment
     *            the environment variable to inject into the process
     * @param captureOutput
     *            flag to determine whether output of this process must be
     *            captured and returned to the client
     * @param redirectErrors
     *            flag to determine whether error output of process must be
     *            merged into the standard output stream
     * @param workingDirectory
     *            Current working directory of this process to be executed
     */
    public ProcessRunner(final List<String> arguments,
            final Map<String, String> environment,
            final boolean captureOutput,
            final boolean redirectErrors,
            final String workingDirectory) {
        // The argument list is copied, so later changes to the caller's list have no effect.
        this.arguments = new ArrayList<String>(arguments);
        this.environment = environment;
        this.captureOutput = captureOutput;
        this.redirectErrors = redirectErrors;
        this.workingDirectory = workingDirectory;
    }

    public Process start() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(arguments);
        if (null != environment) {
            // These entries are added to the inherited environment, not used in place of it.
            builder.environment().putAll(this.environment);
        }

        if (null != workingDirectory) {

            builder.directory(new File(workingDirectory));

        }
        // When errors are merged, only one stream needs draining, so no stderr collector is
        // created.
        builder.redirectErrorStream(redirectErrors);
        process = builder.start();
        // Stdout is drained on its own thread so that a full pipe cannot block the child.
        stdoutCollector = new OutputCollector(process.getInputStream(), captureOutput);
        stdoutThread = new Thread(stdoutCollector);
        stdoutThread.start(); // the thread to read
        // stdoutCollector

        if (!redirectErrors) {
            // the error stream is read on the calling thread
            stderrCollector = new OutputCollector(process.getErrorStream(), captureOutput);
            (new Thread(stderrCollector)).run();
        }

        return process;
    }

    public String getOutput() {
        if (stdoutCollector != null) {
            try {
                stdoutThread.join();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            return stdoutCollector.getText();
        } else {
            // Before start() is called, the output is empty rather than null.
            return new String();
        }
    }

    /*
     * Reads a process stream line by line, optionally keeping its text, so
     * that the standard output and error streams are both drained
     */
    private class OutputCollector implements Runnable {
        StringWriter buffer = new StringWriter();

        InputStream stream;

        boolean collect = false;

        OutputCollector(InputStream stream, boolean collect) {
            this.collect = collect;
            this.stream = stream;
        }

        @Override
        public void run() {
            // The stream is decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = null;

            try {
                while ((line = reader.readLine()) != null) {
                    if (collect) {
                        // Line endings are normalized to "\n", and a final line without a
                        // terminator still gets one.
                        buffer.write(line + "\n");
                    }
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, " Exception while reading stream ", ex);
            } finally {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    LOGGER.log(Level.WARNING, "Exception while closing stream", ioe);
                }
            }
        }

        String getText() {
            String out = "";
            try {
                // getBytes uses the default charset, but the text is decoded as UTF-8. These agree
                // only when the default charset is UTF-8.
                out = new String(buffer.toString().getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException ue) {
                LOGGER.log(Level.SEVERE, "Unsupported encoding from kindlegen output", ue);
                LOGGER.log(Level.INFO, buffer.toString());
            }
            return out;
        }
    }

}
