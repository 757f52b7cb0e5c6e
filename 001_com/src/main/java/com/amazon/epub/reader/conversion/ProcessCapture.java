/*
 * Runs an external command in two steps and keeps the stderr it produces. start only launches the
 * process, with an optional set of extra environment variables, and returns it at once. startPumps
 * must be called afterwards, because it reads from that process; it blocks until stdout and stderr
 * have both ended, logging every line. Only stderr is exposed afterwards, through getErrorOutput.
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
 * General purpose process creation that logs the stderr & stdout of the process.  Also
 * allows the stderr to be retrieved via {@link #getErrorOutput()}.
 *
 */
public class ProcessCapture {

    // Logger
    private final Logger log = Logger.getLogger(ProcessCapture.class.getName());
    private final List<String> command;
    private final Map<String, String> environment;
    private final boolean logOutput;
    private Process process;
    private CapturePump outPump;
    private CapturePump errPump;

    public ProcessCapture(List<String> command, boolean logOutput) {
        this(command, null, logOutput);
    }

    public ProcessCapture(List<String> command, Map<String, String> environment, boolean logOutput) {
        // Copying the command keeps later changes to the caller's list from affecting start;
        // environment may be null.
        this.command = new ArrayList<String>(command);
        this.environment = environment;
        this.logOutput = logOutput;
    }

    public Process start() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        // Extra variables are merged over the inherited environment and replace entries with the
        // same name.
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        process = builder.start();
        // No stream is read yet, so a child that writes more than its pipes can hold waits until
        // startPumps runs.
        return process;
    }

    /**
     * Stderr is read on a separate thread while stdout is read on the calling thread, so
     * neither pipe can fill and stall the child; returns once both streams have ended.
     */
    public void startPumps() {
        errPump = new CapturePump(process.getErrorStream(), logOutput);
        Thread errThread = new Thread(errPump);
        errThread.start();

        outPump = new CapturePump(process.getInputStream(), logOutput);
        outPump.run();
        try {
            // The stderr thread is joined so that getErrorOutput sees its complete text; on
            // interrupt the wait ends and the interrupt flag is restored.
            errThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String getErrorOutput() {
        // Before startPumps has run, this returns an empty string instead of null.
        if (errPump != null) {
            return errPump.getText();
        } else {
            return new String();
        }
    }


    private class CapturePump implements Runnable {
        StringWriter buffer = new StringWriter();
        InputStream stream;
        boolean capture;

        CapturePump(InputStream stream, boolean capture) {
            this.capture = capture;
            this.stream = stream;
        }

        @Override
        public void run() {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    stream));
            String data = null;
            try {
                while ((data = reader.readLine()) != null) {
                    // Every line is logged; capture only decides whether it is also kept, rejoined
                    // with a single newline because readLine drops the terminator.
                    log.info(data);
                    if (capture) {
                        buffer.write(data + "\n");
                    }
                }
            } catch (IOException e1) {
                log.log(Level.SEVERE, " Exception while reading stream ", e1);

            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Exception while closing stream", e);

                }
            }
        }

        String getText() {
            return new String(buffer.getBuffer().toString());
        }
    }
}
