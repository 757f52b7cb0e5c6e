/*
 * Adapts the LogHandler interface onto java.util.logging by forwarding each message at INFO level
 * to a logger named after this class.
 */
package com.amazon.epub.reader;

import com.dalvilix.common.util.logging.LogHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLogger implements LogHandler {

	private final static Logger logger = Logger.getLogger(AppLogger.class
			.getName());

	static {
		logger.setLevel(Level.INFO);
	}

	public AppLogger() {
	}

	@Override
	public void flush() {
	}

	@Override
	public void log(String message) {		
		logger.info(message);
	}
}
