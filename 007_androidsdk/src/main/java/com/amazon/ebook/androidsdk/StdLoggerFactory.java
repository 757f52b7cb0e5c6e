package com.amazon.ebook.androidsdk;

/**
 * StdLoggerFactory is an implementation of ILoggerFactory which always returns
 * the same instance of StdLogger.
 * 
 */
public class StdLoggerFactory implements ILoggerFactory {
	private ILogger logger;

	/**
	 * Creates the StdLogger instance that is returned every time getInstance
	 * is called, and sets its level.
	 */
	public StdLoggerFactory(int logLevel) {
		// Built once here, so every id passed to getInstance shares this logger and its level.
		this.logger = new StdLogger();
		logger.setLevel(logLevel);
	}

	/**
	 * This method returns the same StdLogger instance every time it is
	 * called.
	 */
	public ILogger getInstance(String id) {
		// the same instance is returned so that changing the log level at
		// run time affects all users of the logger
		return logger;
	}

}
