/*
 * Adapts the LogHandler interface to java.util.logging. Each message is written at INFO level
 * through a class-named logger, and flush() does nothing.
 */
package com.amazon.epub.reader;

import com.dalvilix.common.util.logging.LogHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsoleLogger implements LogHandler {

  private static final Logger LOG = Logger.getLogger(ConsoleLogger.class.getName());
  
  static {
    LOG.setLevel(Level.INFO);
  }
  
  public void flush() {
  }

  public void log(String logMessage) {
    LOG.info(logMessage);
  }

}
