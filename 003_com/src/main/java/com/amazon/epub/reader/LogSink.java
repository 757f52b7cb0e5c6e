/*
 * Receives log text through the LogHandler interface and passes each message to a
 * java.util.logging logger at INFO, the level that logger is set to once when the class loads.
 */
package com.amazon.epub.reader;

import com.dalvilix.common.util.logging.LogHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @class LogSink
 *
 * Forwards log messages to java.util.logging
 */
public class LogSink implements LogHandler {
    private static final Logger LOGGER = Logger.getLogger(LogSink.class.getName());

    static {
        LOGGER.setLevel(Level.INFO);
    }

    @Override
    public void flush() {
    }

    @Override
    public void log(String data) {
        LOGGER.info(data);
    }
}
