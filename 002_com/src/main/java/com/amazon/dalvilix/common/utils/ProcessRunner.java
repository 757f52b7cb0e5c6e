/*
 * Runs an external command and keeps reading its output streams so the child does not stall on a
 * full pipe. A runner holds the command, optional extra environment variables, a capture flag, an
 * error-merging flag and a working directory. start() launches the process and attaches a
 * StreamCollector to stdout on a new thread. Unless stderr is merged into stdout, it attaches a
 * second collector to stderr on the calling thread. getOutput() then returns the stdout text that
 * was captured, one line per newline.
 */
package com.amazon.dalvilix.common.utils;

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

public class ProcessRunner {

    private final Logger LOGGER = Logger.getLogger(ProcessRunner.class.getName());
    private final List<String> command;
    private final Map<String, String> environment;
    private final boolean captureOutput;
    private Process process;
    private StreamCollector outputCollector;
    private StreamCollector errorCollector;
    private boolean redirectErrorStream;
    private String workingDirectory;

    public ProcessRunner(List<String> command, boolean captureOutput,
            boolean redirectErrorStream, String workingDirectory) {
        this(command, null, captureOutput, redirectErrorStream, workingDirectory);
    }

    public ProcessRunner(List<String> command, boolean captureOutput) {
        this(command, null, captureOutput, false, null);
    }

    public ProcessRunner(List<String> command,
            Map<String, String> environment,
            boolean captureOutput,
            boolean redirectErrorStream,
            String workingDirectory) {
        // The command list is copied, so later changes to the caller's list do not affect start().
        this.command = new ArrayList<String>(command);
        this.environment = environment;
        this.captureOutput = captureOutput;
        this.redirectErrorStream = redirectErrorStream;
        this.workingDirectory = workingDirectory;
    }

    public Process start() throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);

        // These entries are added on top of the environment the child would otherwise inherit, and
        // they replace variables with the same name.
        if (environment != null) {
            processBuilder.environment().putAll(environment);
        }
        // With no working directory, the child starts in the current process directory.
        if (workingDirectory != null) {
            processBuilder.directory(new File(workingDirectory));
        }

        // When this is true, stderr is merged into stdout, so only the stdout collector is needed
        // and errorCollector stays null.
        processBuilder.redirectErrorStream(redirectErrorStream);

        process = processBuilder.start();

        // Create the stdout collector
        outputCollector = new StreamCollector(process.getInputStream(), captureOutput);
        Thread stdoutThread = new Thread(outputCollector);
        stdoutThread.start();

        if (!redirectErrorStream) {
            // Create the stderr collector; it is read on the calling thread
            errorCollector = new StreamCollector(process.getErrorStream(), captureOutput);
            Thread stderrThread = new Thread(errorCollector);
            // run() executes the collector on this thread, so start() returns only after the child
            // closes its stderr, usually when it exits.
            stderrThread.run();
        }

        return process;
    }

    public String getOutput() {
        if (outputCollector != null) {
            return outputCollector.getCapturedOutput();
        }
        // Before start() has run, no collector exists, so the result is an empty string.
        return new String();
    }

    private class StreamCollector implements Runnable {

        StringWriter buffer = new StringWriter();
        InputStream stream;
        boolean capture;

        StreamCollector(InputStream stream, boolean capture) {
            this.capture = capture;
            this.stream = stream;
        }

        public void run() {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = null;

            try {
                while ((line = reader.readLine()) != null) {
                    // Lines are read even when capture is false, which keeps the pipe drained;
                    // only the saving is skipped. readLine strips line endings, so each saved line
                    // gets a single newline.
                    if (capture) {
                        buffer.write(line + "\n");
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, " Exception while reading stream ", e);
            } finally {
                try {
                    reader.close();
                } catch(IOException e) {
                    LOGGER.log(Level.WARNING, "Exception while closing stream", e);
                }
            }
        }

        String getCapturedOutput() {
            try {
                return new String(buffer.toString().getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.log(Level.SEVERE, "Unsupported encoding from kindlegen output", e);
                LOGGER.log(Level.INFO, buffer.toString());
                return "";
            }
        }
    };

}
