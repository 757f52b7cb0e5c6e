package com.amazon.epub.reader.kindlegen;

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
 * Process runner class to start and run processes asynchronously.
 * This class provides methods to control processes as well as to capture
 * standard output and standard error from those processes.
 *
 */

public class ProcessRunner {

	private OutputCollector stderrCollector;
	private OutputCollector stdoutCollector;
	private Process process;

	private final List<String> args;
	private final Map<String, String> environment;
	private final boolean collectOutput;
	private final Logger logger = Logger.getLogger(ProcessRunner.class.getName());
	private String workingDirectory;
	private boolean mergeErrorStream;

	/**
	 * Create a process runner, with the specified command to run and a flag for
	 * collecting output
	 *
	 * @param args The command to run, and all command arguments
	 * @param collectOutput Whether or not to collect the process' output while it's running
	 */
	public ProcessRunner(List<String> args, boolean collectOutput) {
		// Delegates with no environment, stdout and stderr kept separate, and the current working
		// directory inherited.
		this(args, null, collectOutput, false, null);
	}

	/**
	 * Create a process runner, with the specified command to run, environment
	 * variables to use when running the command, and a flag for collecting
	 * output
	 *
	 * @param args The command to run, and all command arguments
	 * @param environment The environment variables to use when running the process
	 * @param collectOutput Whether or not to collect the process' output while it's running
	 * @param mergeErrorStream Whether or not to merge the error stream and output stream
	 * @param workingDirectory Directory in which process will be executed
	 */
	public ProcessRunner(List<String> args, Map<String, String> environment,
			boolean collectOutput, boolean mergeErrorStream,
			String workingDirectory) {
		// The list is copied, so later changes to the caller's list do not alter the command; the
		// environment map is kept by reference.
		this.args = new ArrayList<String>(args);
		this.environment = environment;
		this.collectOutput = collectOutput;
		this.mergeErrorStream = mergeErrorStream;
		this.workingDirectory = workingDirectory;

	}

	 /**
     * Create a process runner, with the specified command to run, environment
     * variables to use when running the command, and a flag for collecting
     * output
     *
     * @param args The command to run, and all command arguments
     * @param environment The environment variables to use when running the process
     * @param collectOutput Whether or not to collect the process' output while it's running
     */
    public ProcessRunner(List<String> args, Map<String, String> environment, boolean collectOutput) {
        this.args = new ArrayList<String>(args);
        this.environment = environment;
        this.collectOutput = collectOutput;
        this.mergeErrorStream = false;
        this.workingDirectory = null;

    }


	/**
	 * Get the process associated with this process runner, or null of one has not
	 * been started
	 *
	 * @return The process associated with this process runner
	 */
	public Process getProcess() {
		return process;
	}

	/**
	 * Start the process associated with this process runner
	 *
	 * @return The process associated with this process runner
	 *
	 * @throws IOException
	 */
	public Process start() throws IOException {
	    ProcessBuilder pb = new ProcessBuilder(args);
	    if (environment != null) {
	        // Entries are added on top of the inherited environment rather than replacing it, so
	        // an entry only overrides a variable of the same name.
	        pb.environment().putAll(environment);
	    }
	    if (workingDirectory != null) {
	    	pb.directory(new File(workingDirectory));
	    }
	    // When merged, stderr is read through the stdout stream and no separate stderr collector
	    // is created.
	    pb.redirectErrorStream(this.mergeErrorStream);
	    process = pb.start();

	    // Stdout is drained on its own thread so a full pipe buffer cannot stall the child while
	    // the caller waits on it.
	    stdoutCollector = new OutputCollector(process.getInputStream(), collectOutput);
	    Thread stdoutThread = new Thread(stdoutCollector);
	    stdoutThread.start();

	    if (!mergeErrorStream) {
	    	stderrCollector = new OutputCollector(process.getErrorStream(), collectOutput);
	    	Thread stderrThread = new Thread(stderrCollector);
	    	// Stderr is drained on its own thread as well, so start() returns without waiting on it.
	    	stderrThread.start();
	    }

	    return process;
	}

	/**
	 * Get the output from the process associated with this process runner,
	 * if <code>collectOutput</code> was set.
	 *
	 * @return The output from the process, or an empty string if
	 * 				<code>collectOutput</code> is set to false, or
	 * 				if the process hasn't been started yet
	 */
	public String getOutput() {
	    if (stdoutCollector != null) {
	        return stdoutCollector.getText();
	    }

	    // Before start() the collector is null and an empty string is returned; with collectOutput
	    // false the collector exists but its buffer stays empty.
	    return new String();
	}

    /**
     * Get the error output from the process associated with this process runner,
     * if <code>collectOutput</code> was set.
     *
     * @return The error output from the process, or an empty string if
     * 				<code>collectOutput</code> is set to false, or
     * 				if the process hasn't been started yet
     */
	public String getErrorOutput() {
		// With merged streams, all error text arrives in the stdout collector, so the same text is
		// returned by both getters.
		if (mergeErrorStream) {
			return getOutput();
		} else {
			if (stderrCollector != null) {
				return stderrCollector.getText();
			}

			return new String();
		}
    }

	/**
	 * Helper class for collecting output from a process.  This Runnable can
	 * be used to read the output from a process stream and save it to a string.
	 */
	private class OutputCollector implements Runnable {
		StringWriter buffer = new StringWriter();
		InputStream stream;
		boolean collect;

		/**
		 * Create an OutputCollector on the specified input stream.  If
		 * collectOutput is true, the stream data will be buffered internally
		 * until it can be retrieved by calling <code>getText()</code>.  If
		 * false, the stream data is read and discarded, and
		 * <code>getText()</code> will return an empty string.
		 *
		 * @param stream The stream to collect the output from
		 * @param collectOutput Flag indicating whether the output should be collected internally
		 */
		OutputCollector(InputStream stream, boolean collectOutput) {
			this.collect = collectOutput;
			this.stream = stream;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			BufferedReader in = new BufferedReader(new InputStreamReader(stream));
			try {
				String line;
				// Lines are always read to the end even when not collected, so the child never
				// blocks on a full pipe.
				while ((line = in.readLine()) != null) {
					if (collect) {
						// readLine strips the line terminator; every kept line gets a single "\n",
						// so a final line without a newline gains one.
						buffer.write(line + "\n");
					}
				}
			} catch (IOException e) {
			    logger.log(Level.SEVERE, " Exception while reading stream ",e);
			} finally {
			    try {
			        in.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING,"Exception while closing stream",e);

                }
			}
		}

		/**
		 * Get the text that was collected.  If no output was collected,
		 * then an empty string is returned.
		 *
		 * @return The collected output
		 */
		String getText() {
			try {
                // getBytes uses the platform default charset and the bytes are then decoded as
                // UTF-8; the result matches the buffer only where both encodings agree.
                return new String(buffer.toString().getBytes(),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.log(Level.SEVERE,"Unsupported encoding from kindlegen output",e);
                logger.log(Level.INFO,buffer.toString());
            }
			// Reached only after the encoding failure is logged, so callers get an empty string
			// instead of an exception.
			return "";
		}
	}

}
