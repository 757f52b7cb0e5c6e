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
 * Process runner class to start processes and read their
 * standard output on the calling thread and standard error on a helper thread.
 * 
 */

public class SyncProcessRunner {
	
	private CapturingStreamReader stderrReader;
	private CapturingStreamReader stdoutReader;
	private Process process;
	
	private final List<String> args;
	private final Map<String, String> environment;
	private final boolean collectOutput;
	private final Logger logger = Logger.getLogger(SyncProcessRunner.class.getName());
	
	
	/**
	 * Create a process runner, with the specified command to run and a flag for
	 * collecting output
	 * 
	 * @param args The command to run, and all command arguments
	 * @param collectOutput Whether or not to collect the process' output while it's running
	 */
	public SyncProcessRunner(List<String> args, boolean collectOutput) {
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
	public SyncProcessRunner(List<String> args, Map<String, String> environment,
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
	        pb.environment().putAll(environment);
	    }

	    // Nothing reads the child's streams until runSynchronously() is called, so a child that
	    // writes a lot may block before then.
	    process = pb.start();
	    return process;
	}
	
	/**
	 * Requires start() first; otherwise process is null and this throws NullPointerException.
	 */
	public void runSynchronously() {
	     stderrReader = new CapturingStreamReader(process.getErrorStream(),collectOutput);
	      // Stderr is read on its own thread so that both streams are drained at the same time.
	      Thread stderrThread = new Thread(stderrReader);
	      stderrThread.start();
	      
	      stdoutReader = new CapturingStreamReader(process.getInputStream(), collectOutput);
	      // Stdout is read on the calling thread while stderr is being read.
	      new Thread(stdoutReader).run();
	      try {
	          stderrThread.join();
	      } catch (InterruptedException e) {
	          Thread.currentThread().interrupt();
	      }
	}
	
	public String getErrorOutput() {
        // Null until runSynchronously() has run, in which case an empty string is returned.
        if (stderrReader != null) {
            return stderrReader.getText();
        }

        return new String();
    }
	
	/**
	 * Helper class for collecting output from a process.  
	 */
	private class CapturingStreamReader implements Runnable {
		StringWriter buffer = new StringWriter();
		InputStream stream;
		boolean collect;

		/**
		 * Create a CapturingStreamReader on the specified input stream.  Each
		 * line is logged; if collectOutput is true, the stream data will also be
		 * buffered internally until it can be retrieved by calling
		 * <code>getText()</code>.  If false, <code>getText()</code> will
		 * return an empty string.
		 * 
		 * @param stream The stream to collect the output from
		 * @param collectOutput Flag indicating whether the output should be collected internally
		 */
		CapturingStreamReader(InputStream stream, boolean collectOutput) {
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
					logger.info(line);
					if (collect) {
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

		String getText() {
            // The text is returned as stored, with no charset conversion.
            return new String(buffer.getBuffer().toString());
        }
	}

}
