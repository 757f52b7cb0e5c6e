package com.amazon.epub.reader.compile;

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
 * Launches an external process and optionally captures its output.
 */
public class ProcessRunner2 {

    private final Logger logger = Logger.getLogger(ProcessRunner2.class.getName());

    private final List<String> command;
    private final Map<String, String> environment;
    private final boolean captureOutput;
    private Process process;
    private StreamGobbler outputReader;
    private Thread outputThread;
    private StreamGobbler errorReader;
    private boolean redirectErrorStream;
    private String workingDir;

    /**
     * @param cmd
     *            Command to be executed.
     * @param captureOutput
     *            true, if the output of the process needs to be captured.
     */
    public ProcessRunner2(List<String> cmd, boolean captureOutput) {
        // This defaults to no extra environment, separate stdout and stderr, and the inherited
        // working directory.
        this(cmd, null, captureOutput, false, null);
    }

    

    /**
     * @param cmd
     *            Command to be executed.
     * @param env
     *            The environment for the process.
     * @param captureOutput
     *            true, if the output of the process needs to be captured.
     * @param redirectErrorStream
     *            true, if the error stream of the process is merged into its standard output.
     * @param workingDir
     *            Working directory for that process.
     */
    public ProcessRunner2(List<String> cmd, Map<String, String> env, boolean captureOutput, boolean redirectErrorStream, String workingDir) {
        // The command is copied, so later changes to the caller's list do not affect the process.
        this.command = new ArrayList<String>(cmd);
        this.environment = env;
        this.captureOutput = captureOutput;
        this.redirectErrorStream = redirectErrorStream;
        this.workingDir = workingDir;
    }

    public ProcessRunner2(List<String> cmd, Map<String, String> env, boolean captureOutput) {
        this.command = new ArrayList<String>(cmd);
        this.environment = env;
        this.captureOutput = captureOutput;
        this.redirectErrorStream = false;
        this.workingDir = null;
    }

    /**
     * Returns the process identified by this ProcessRunner instance.
     * 
     * @return the process associated with this ProcessRunner.
     */
    public Process getProcess() {
        return process;
    }

    

    /**
     * Starts the external process and the readers of its output.
     * 
     * @return the started process.
     * @throws IOException
     *             if the process cannot be started.
     */
    public Process start() throws IOException {

        ProcessBuilder pb = new ProcessBuilder(command);
        if (this.environment != null) {
            // Entries are added on top of the inherited environment, which is not replaced.
            pb.environment().putAll(this.environment);
        }

        if (this.workingDir != null) {
            pb.directory(new File(this.workingDir));
        }
        pb.redirectErrorStream(redirectErrorStream);

        // The process is published before the readers start, so cancel() can destroy it while
        // output is still being read.
        this.process = pb.start();
        InputStream is = process.getInputStream();
        outputReader = new StreamGobbler(is, captureOutput);
        outputThread = new Thread(outputReader);
        // Stdout is drained on its own thread so a full pipe cannot block the child process.
        outputThread.start();

        if (!redirectErrorStream) {
            InputStream es = process.getErrorStream();
            errorReader = new StreamGobbler(es, captureOutput);
            Thread et = new Thread(errorReader);
            // reads the error stream on the calling thread
            et.run();
        }
        return process;
    }

    /**
     * Whether the started process has ended.
     */
    public boolean isFinished() {
        return process != null && !process.isAlive();
    }

    public String getOutput() {
        if (outputReader != null) {
            // Once the process has ended, its output is read to the end before it is returned.
            if (isFinished()) {
                try {
                    outputThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return outputReader.getText();
        } else {
            // Returns an empty string, never null, before start has run.
            return new String();
        }
    }

    public String getErrorOutput() {
        // When the streams are merged, stderr lines appear in the stdout buffer.
        if (redirectErrorStream) {
            return getOutput();
        } else if (errorReader != null) {
            return errorReader.getText();
        } else {
            return new String();
        }
    }

    private class StreamGobbler implements Runnable {
        /**
         * Buffer that holds the contents of the stream to be gobbled.
         */
        StringWriter buffer = new StringWriter();
        /**
         * The stream that is to be gobbled.
         */
        InputStream stream;

        /**
         * Flag to indicate if the read characters need to be captured.
         */
        boolean capture;

        /**
         * Constructor.
         * 
         * @param stream
         *            to read from
         * @param capture
         *            flag to indicate if the characters need to be captured.
         */
        StreamGobbler(InputStream stream, boolean capture) {
            this.capture = capture;
            this.stream = stream;
        }

        /**
         * Code to run in the stream reading thread. Reads from the sub-process command line output.
         */
        public void run() {
            BufferedReader r = new BufferedReader(new InputStreamReader(stream));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    if (capture) {
                        // Line terminators are normalized to "\n". When capture is off, the stream
                        // is still drained but nothing is kept.
                        buffer.write(line + "\n");
                    }
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, " Exception while reading stream ", e);
            } finally {
                try {
                    r.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Exception while closing stream", e);
                }
            }
        }

        String getText() {
            try {
                // This encodes with the platform charset and decodes as UTF-8. The text only
                // round-trips unchanged when the platform charset is UTF-8.
                return new String(buffer.toString().getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.log(Level.SEVERE, "Unsupported encoding from kindlegen output", e);
                logger.log(Level.INFO, buffer.toString());
                return "";
            }

        }

    }

}
