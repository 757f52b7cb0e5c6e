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

/**
 * This class implements the logic of running a process, since its
 * logic is quite involved. The standard output of the process can be
 * captured and returned to the caller.
 * 
 */
public class ProcessRunner {
    private final Logger logger = Logger.getLogger(ProcessRunner.class.getName());

    private final List<String> args;
    private final Map<String, String> environment;
    private final boolean captureOutput;
    private Process process;
    private OutputReader outputReader;
    private OutputReader errorReader;
    private boolean redirectErrorStream = false;
    private String directory = null;

    public ProcessRunner(List<String> args, boolean captureOutput) {
        this(args, null, captureOutput, false, null);
    }

    public ProcessRunner(List<String> args, Map<String, String> environment, 
    		boolean captureOutput, boolean redirectErrorStream, String directory) {
        // The arguments are copied so later changes to the caller's list do not affect the
        // command.
        this.args = new ArrayList<>(args);

        this.environment = environment;
        this.captureOutput = captureOutput;
        this.redirectErrorStream=redirectErrorStream;
        this.directory=directory;
    }

    /**
     * Starts the process and returns it so that the caller can wait for
     * it or terminate it if desired.
     */
    public Process start() throws IOException {
    
        ProcessBuilder processBuilder = new ProcessBuilder(args);

        if (environment != null) {
            // Entries are added on top of the inherited environment, replacing it only for
            // matching keys.
            processBuilder.environment().putAll(environment);
        }
        if (directory != null) {
            processBuilder.directory(new File(directory));
        }

        // When this is true, stderr is merged into stdout and captured along with it.
        processBuilder.redirectErrorStream(redirectErrorStream);

        process = processBuilder.start();

        // Hook up an OutputReader to the input stream.
        outputReader = new OutputReader(process.getInputStream(), captureOutput);
        // Stdout is drained on its own thread, so a full pipe cannot block the child process.
        new Thread(outputReader).start();

        if (!redirectErrorStream) {
            // The error stream is read on its own thread.
            errorReader = new OutputReader(process.getErrorStream(), captureOutput);
            // Stderr is drained on its own thread, so start() returns while the process runs.
            new Thread(errorReader).start();
        }

        return process;
    }

    /**
     * Return stdout of the subprocess
     * 
     * @return a string repersenting the subprocess output
     */
    public String getOutput() {
        // Before start(), this returns an empty string. While the reader thread is still running,
        // the text may be partial.
        if (outputReader != null) {
            return outputReader.getText();
        }
        return new String();
    }

    /**
     * Reads the whole InputStream line by line, optionally keeping
     * its text.
     */
    private class OutputReader implements Runnable {

        StringWriter buffer = new StringWriter();
        InputStream stream;
        boolean capture;

        OutputReader(InputStream stream, boolean capture) {
            this.capture = capture;
            this.stream = stream;
        }

        public void run() {

            // Decoding uses the platform's default charset.
            BufferedReader bufFromStream = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            try {
                while ((line = bufFromStream.readLine()) != null) {
                    if (capture) {
                        buffer.write(line + "\n");
                    }
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, " Exception while reading stream ", e);
            } finally {
                try {
                    bufFromStream.close();
                } catch (IOException f) {
                    logger.log(Level.WARNING, "Exception while closing stream", f);
                }
            }
        }

        String getText() {
            try {
                    // This re-encodes with the default charset and then decodes as UTF-8, which
                    // gives the same text only when the default is UTF-8.
                    return new String(buffer.toString().getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.log(Level.SEVERE, "Unsupported encoding from kindlegen output", e);
                // At least preserve the data. Worst case, it will be
                // garbled.
                logger.log(Level.INFO, buffer.toString());
                return "";
            }
        }
    }
}
