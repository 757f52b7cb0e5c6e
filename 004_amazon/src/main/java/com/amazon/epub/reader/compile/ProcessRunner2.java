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
 * Utility class to start processes and collect their output<br>
 * <p><b>Usage of ProcessRunner2</b></p>
 * <pre>
 * List<String> cmd = new ArrayList<String>();
 * cmd.add(kindlegen);
 * cmd.add(bookPackage);
 * ...
 * ProcessRunner2 runner = new ProcessRunner2(cmd, true);
 * Process p = runner.start();
 * // do something to wait for program to exit, such as p.waitFor()
 * 
 * String commandOutput = runner.getOutput();
 * </pre>
 */
public class ProcessRunner2 {
	/**
	 * Logger is per instance but named after the class, so all runners share one logger.
	 */
	private final Logger logger = Logger.getLogger(ProcessRunner2.class.getName());

	private final List<String> command;
	private final Map<String, String> environment;
	private final boolean capture;
	private Process process;
	private StreamReaderTask outputReader;
	private StreamReaderTask errorReader;
	private Thread outputThread;
	private Thread errorThread;
	private boolean redirectErrors;
	private String workingDirectory;

	public ProcessRunner2(List<String> cmd, boolean needOutput, boolean redirectErrors,
			String workingDirectory) {
		this(cmd, null, needOutput, redirectErrors, workingDirectory);
	}

	public ProcessRunner2(List<String> cmd, boolean needOutput) {
		this(cmd, null, needOutput, false, null);
	}

	public ProcessRunner2(List<String> cmd, Map<String, String> env,
			boolean needOutput, boolean redirectErrors, String workingDirectory) {
		// The command list is copied, so later changes to the caller's list do not affect this
		// runner.
		this.command = new ArrayList<String>(cmd);
		this.environment = env;
		this.capture = needOutput;
		this.redirectErrors = redirectErrors;
		this.workingDirectory = workingDirectory;
	}
	
	public ProcessRunner2(List<String> cmd, Map<String, String> env,
			boolean needOutput) {
		this.command = new ArrayList<String>(cmd);
		this.environment = env;
		this.capture = needOutput;
		this.redirectErrors = false;
		this.workingDirectory = null;
	}

	public Process getProcess() {
		return process;
	}

	/**
	 * Starts the process and the readers for its output streams.
	 * The error stream, when not redirected, is read on its own thread.
	 */
	public Process start() throws IOException {		
		ProcessBuilder processBuilder = new ProcessBuilder(command);

		if (environment != null) {
			// Entries are added on top of the inherited environment of this process, overriding
			// keys with the same name.
			processBuilder.environment().putAll(environment);
		}
		if (workingDirectory != null) {
			processBuilder.directory(new File(workingDirectory));
		}
		// When true, stderr is merged into stdout and only one reader is created.
		processBuilder.redirectErrorStream(redirectErrors);

		this.process = processBuilder.start();		
		// Stdout is always drained, even when capture is false, so the child does not block on a
		// full pipe.
		outputReader = new StreamReaderTask(this.process.getInputStream(), capture);
		outputThread = new Thread(outputReader);
		outputThread.start();
		if (!redirectErrors) {
			errorReader = new StreamReaderTask(this.process.getErrorStream(), capture);
			// The reader runs on its own thread, so start returns without waiting for stderr
			// to reach end of stream.
			errorThread = new Thread(errorReader);
			errorThread.start();
		}
		return process;
	}	
	
	/**
	 * Returns the contents of the stdout stream.
	 */
	public String getOutput() {
		if(outputReader != null){
			joinReader(outputThread);
			return outputReader.getText();
		} else {
			// Before start is called there is no reader, so an empty string is returned.
			return new String();
		}
	}
	
	/**
	 * Returns the contents of the stderr stream.
	 */
	public String getErrorOutput() {				
		// With redirection, errorReader is never created and the merged text lives in the stdout
		// buffer.
		if (redirectErrors) {
			// this would take errors and outputReader output for convenience 
			return getOutput();
		}
		if (errorReader != null) {
			joinReader(errorThread);
			return errorReader.getText();
		} else {
			return new String();
		}
	}

	private void joinReader(Thread thread) {
		// While the process runs, the text read so far is returned, as the compile progress shows.
		if (thread == null || process.isAlive()) {
			return;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * This class takes a stream and reads from it to finish, or stream end.
	 *
	 */
	private class StreamReaderTask implements Runnable {

		StringWriter buffer;
		InputStream stream;
		boolean capture;

		StreamReaderTask(InputStream stream, boolean capture) {
			buffer = new StringWriter();
			this.capture = capture;
			this.stream = stream;
		}

		/**
		 * Reads from the stream and appends to the buffer until there is
		 * no more data in the stream or it's closed.
		 */
		public void run() {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(stream));

			String line;
			try {
				// Lines are rejoined with a single newline, so the original line separators are
				// not kept.
				while ((line = reader.readLine()) != null) {
					if (capture) {
						buffer.write(line + "\n");
					}
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, " Exception while reading stream ", e);
			} finally {
				try {
					// Closing the reader also closes the process stream it wraps.
					reader.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "Exception while closing stream", e);
				}
			}
		}
		
		String getText() {
			try {
				// Round-trips through the platform default charset and then UTF-8; the text
				// changes only when those two differ.
				return new String(buffer.toString().getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.log(Level.SEVERE, "Unsupported encoding from kindlegen output", e);
				logger.log(Level.INFO, buffer.toString());
				return "";
			}
		}
	}
}
