/*
 * Gives out one SinkLogger per component name, creating it on first request and caching it. All of
 * them write through a single shared LogDispatcher to standard error using SyslogFormatter.
 */
package com.amazon.dalvilix.common.utils.logging;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class LogManager {
    private final static LogEventType initEvent = new LogEventType("InitLog", new String[] { "date" });
    private static Map loggers = new HashMap();
    private static LogDispatcher dispatcher = new LogDispatcher(new SyslogFormatter(), new PrintWriter(System.err));

    /**
     * Synchronized so that two threads asking for the same new component receive the same cached
     * logger.
     */
    public static synchronized AbstractLogger getLogger(String component) {
        AbstractLogger logger = (AbstractLogger) loggers.get(component);
        if (logger == null) {
            logger = new SinkLogger(component, dispatcher);
            loggers.put(component, logger);
        }
        return logger;
    }

    public static int getLevel() {
        return dispatcher.getLevel();
    }
}
