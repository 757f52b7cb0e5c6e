/*
 * Runs an external command and reads its stdout and stderr line by line, logging every line and,
 * when asked, keeping the text for later retrieval. start launches the process with an optional
 * set of extra environment variables, then blocks until both output streams have ended. getOutput
 * and getErrorOutput return the kept text, either afterwards or from another thread while start is
 * still reading. Each stream gets its own OutputPump, which logs through the outer class's logger.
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
 * General purpose process creation that logs the stderr & stdout of the process.  Also allows the
 * stdout to be retrieved via {@link #getOutput()}.
 */
public class CapturedProcess {

    // Logger
    private final Logger log = Logger.getLogger(CapturedProcess.class.getName());
    private final List<String> command;
    private final Map<String, String> environment;
    private final boolean logOutput;
    private Process process;
    private OutputPump outPump;
    private OutputPump errPump;

    public CapturedProcess(List<String> command, boolean logOutput) {
        this(command, null, logOutput);
    }

    public CapturedProcess(List<String> command, Map<String, String> environment, boolean logOutput) {
        // The command is copied, so later changes to the caller's list do not alter what start
        // runs; environment is kept as given and may be null.
        this.command = new ArrayList<String>(command);
        this.environment = environment;
        this.logOutput = logOutput;
    }

    public Process getProcess() {
        return process;
    }

    public Process start() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (environment != null) {
            // Extra entries are added on top of the inherited environment and replace any variable
            // with the same name.
            builder.environment().putAll(environment);
        }
        // process is set before either stream is read, so getProcess can hand it out, for example
        // to destroy it, while start is still blocked below.
        process = builder.start();
        errPump = new OutputPump(process.getErrorStream(), logOutput);
        Thread errThread = new Thread(errPump);
        errThread.start();
        outPump = new OutputPump(process.getInputStream(), logOutput);
        // stderr is read on its own thread while Thread.run reads stdout on the calling thread, so
        // start returns only after both reach end of stream, which means after the child has
        // exited or closed both.
        new Thread(outPump).run();
        try {
            // Waiting for the stderr reader means getErrorOutput holds the complete text once
            // start returns; an interrupt ends the wait early and the interrupt flag is restored.
            errThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return process;
    }

    public String getOutput() {
        if (outPump != null) {
            return outPump.getText();
        } else {
            return new String();
        }
    }

    public String getErrorOutput() {
        if (errPump != null) {
            return errPump.getText();
        } else {
            return new String();
        }
    }


    private class OutputPump implements Runnable {
        StringWriter buffer = new StringWriter();
        InputStream stream;
        boolean capture;

        OutputPump(InputStream stream, boolean capture) {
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
                    // Every line is logged whatever the capture flag is; the flag only decides
                    // whether the line is also buffered.
                    log.info(data);
                    if (capture) {
                        // readLine strips the terminator, so each kept line is rejoined with a
                        // single newline: output "a\r\nb" is kept as "a\nb\n".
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
