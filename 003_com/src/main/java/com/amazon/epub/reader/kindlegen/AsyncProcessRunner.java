package com.amazon.epub.reader.kindlegen;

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
 * Process runner class to start and run processes asynchronously.
 * This class provides methods to start processes and to log
 * standard output and standard error from those processes.
 * 
 */

public class AsyncProcessRunner {
	
	private LoggingStreamReader stderrReader;
	private LoggingStreamReader stdoutReader;
	private Process process;
	
	private final List<String> args;
	private final Map<String, String> environment;
	private final boolean collectOutput;
	private final Logger logger = Logger.getLogger(AsyncProcessRunner.class.getName());
	
	
	

	/**
	 * Create a process runner, with the specified command to run and a flag for
	 * collecting output
	 * 
	 * @param args The command to run, and all command arguments
	 * @param collectOutput Whether or not to collect the process' output while it's running
	 */
	public AsyncProcessRunner(List<String> args, boolean collectOutput) {
		this(args, null, collectOutput);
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
	public AsyncProcessRunner(List<String> args, Map<String, String> environment,
			boolean collectOutput) {
		// The argument list is copied; the environment map is kept by reference.
		this.args = new ArrayList<String>(args);
		this.environment = environment;
		this.collectOutput = collectOutput;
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
	        // Given entries are added to the inherited environment, overriding only variables of
	        // the same name.
	        pb.environment().putAll(environment);
	    }

	    process = pb.start();

	    stdoutReader = new LoggingStreamReader(process.getInputStream(), collectOutput);
	    Thread stdoutThread = new Thread(stdoutReader);
	    // Both streams are drained on their own threads so start() returns at once and neither
	    // pipe can fill and block the child.
	    stdoutThread.start();

	    stderrReader = new LoggingStreamReader(process.getErrorStream(), collectOutput);
	    Thread stderrThread = new Thread(stderrReader);
	    stderrThread.start();

	    return process;
	}
	
	

	
	/**
	 * Helper class for reading and logging output from a process.  
	 */
	private class LoggingStreamReader implements Runnable {
		StringWriter buffer = new StringWriter();
		InputStream stream;
		boolean collect;

		/**
		 * Create a LoggingStreamReader on the specified input stream.  Each
		 * line is logged; if collectOutput is true, the stream data is also
		 * buffered internally.
		 * 
		 * @param stream The stream to collect the output from
		 * @param collectOutput Flag indicating whether the output should be collected internally
		 */
		LoggingStreamReader(InputStream stream, boolean collectOutput) {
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
				while ((line = in.readLine()) != null) {
					// Every line is logged at INFO whether or not it is collected.
					logger.info(line);
					if (collect) {
						// The buffered text is never exposed by this class.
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

		
	}

}
