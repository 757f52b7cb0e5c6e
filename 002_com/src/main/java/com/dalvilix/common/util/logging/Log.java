/*
 * Every overload funnels into log(level, message, t), which checks the level against the options
 * bitmask and then writes either to the installed handler or to java.util.logging. The conditional
 * variants (log, logIf, check, write with a boolean) only forward when their condition is true.
 * The tag-based calls (trace, logFeature, log(tag, message)) skip the mask and the handler
 * entirely.
 */
package com.dalvilix.common.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine's debug log. Each message has a level: 2 for information, 4 for a warning and
 * 8 for an error; setOptions takes the sum of the levels to keep (12 keeps warnings and errors).
 * Kept messages go to the handler set with setErrorHandler/setLogger, else to java.util.logging.
 */
public final class Log {
    private static final Logger LOGGER = Logger.getLogger(Log.class.getName());

    /**
     * Default 12 keeps warnings (4) and errors (8) but drops information, since 12 & 2 is 0.
     */
    private static int options = 12;
    private static LogHandler handler;

    private Log() {
    }

    public static void setOptions(int levels) {
        options = levels;
    }

    public static void setLevel(int levels) {
        setOptions(levels);
    }

    public static void setErrorHandler(LogHandler logHandler) {
        handler = logHandler;
    }

    public static void setLogger(LogHandler logHandler) {
        setErrorHandler(logHandler);
    }

    public static void log(int level, String message) {
        log(level, message, null);
    }

    public static void log(int level, String message, Throwable t) {
        // A message is dropped when none of its level bits are set in options. With options 12,
        // level 4 gives 4 and is kept, while level 2 gives 0 and is dropped. A level of 0 is
        // always dropped.
        if ((options & level) == 0) {
            return;
        }
        if (handler != null) {
            // The handler only receives text, so the throwable is appended as ": " plus its
            // toString(). The handler is flushed after every message.
            handler.log(message + (t == null ? "" : ": " + t));
            handler.flush();
        } else {
            // Levels 8 and above map to SEVERE, 4 to 7 to WARNING, and anything lower to INFO;
            // level 6, for example, becomes WARNING.
            LOGGER.log(level >= 8 ? Level.SEVERE : level >= 4 ? Level.WARNING : Level.INFO, message, t);
        }
    }

    public static void log(int level, boolean condition, String message) {
        if (condition) {
            log(level, message);
        }
    }

    public static void log(boolean condition, String message) {
        // Uses level 2, so under the default options of 12 this message is dropped.
        log(2, condition, message);
    }

    public static void log(String tag, String message) {
        trace(tag, message);
    }

    public static void logIf(int level, boolean condition, String message) {
        log(level, condition, message);
    }

    /** Reports a broken assumption: condition is true when the check fails. */
    public static void check(int level, boolean condition, String message) {
        log(level, condition, message);
    }

    public static void check(boolean condition, String message) {
        check(8, condition, message);
    }

    public static void write(int level, String message) {
        log(level, message);
    }

    public static void write(int level, boolean condition, String message) {
        log(level, condition, message);
    }

    public static void print(int level, String message) {
        log(level, message);
    }

    public static void trace(String tag, String message) {
        // Written at FINEST whatever the options or handler are, so whether it appears depends
        // only on the java.util.logging configuration.
        LOGGER.finest(tag + ": " + message);
    }

    public static void logFeature(String feature, String message) {
        trace(feature, message);
    }

    public static void logException(int level, String message, Throwable t) {
        log(level, message, t);
    }

    public static void logError(int level, String message, Throwable t) {
        log(level, message, t);
    }
}
