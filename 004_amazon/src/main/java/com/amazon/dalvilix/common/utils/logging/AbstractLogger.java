/*
 * Base logger that routes its convenience calls into one abstract log(level, ...) method, where
 * each level is a single bit of an int mask. Errors and typed events use 33554432, warnings
 * 16777216 and information 8388608, while debug levels 0 to 9 are looked up in debugLevelMasks.
 * The shared LogEventType constants name common failure events and the keys their details carry.
 * Subclasses decide where an entry goes; the static helpers ask LogManager for a logger and for
 * the active mask.
 */
package com.amazon.dalvilix.common.utils.logging;

public abstract class AbstractLogger {
    public static final LogEventType ioErrorEvent = new LogEventType("IOError", new String[] { "file" });
    public static final LogEventType ioExceptionEvent = new LogEventType("IOException", new String[] { "file" });
    public static final LogEventType fileNotFoundEvent = new LogEventType("FileNotFound", new String[] { "file" });
    public static final LogEventType exceptionCaughtEvent = new LogEventType("ExceptionCaught", null);
    public static final LogEventType classNotFoundEvent = new LogEventType("ClassNotFound", new String[] { "class" });
    public static final LogEventType instantiationExceptionEvent = new LogEventType("InstantiationException", new String[]{"class"});
    public static final LogEventType illegalAccessEvent = new LogEventType("IllegalAccess", new String[]{"class"});
    public static final LogEventType couldNotLoadClassEvent = new LogEventType("CouldNotLoadClass", new String[]{"class"});

    private static final LogEventType criticalErrorEvent = new LogEventType("CriticalError");
    private static final LogEventType errorEvent = new LogEventType("Error");
    private static final LogEventType warningEvent = new LogEventType("Warning");
    private static final LogEventType informationEvent = new LogEventType("Information");
    private static final LogEventType debugInfoEvent = new LogEventType("DebugInfo");

    /**
     * The index is the debug level: level 0 maps to 32768, level 5 (used by debug) to 1024 and
     * level 9 to 64.
     */
    static final int[] debugLevelMasks = {32768, 16384, 8192, 4096, 2048, 1024, 512, 256, 128, 64};

    // true if any of the debug level masks is enabled
    public static boolean isEnabled() {
        // 0xffc0 covers bits 64 through 32768, which are exactly the ten debug masks, so the
        // higher error, warning and information bits do not count here.
        return (com.amazon.dalvilix.common.utils.logging.LogManager.getLevel() & 0xffc0) != 0;
    }

    public static AbstractLogger getLogger(String component) {
        return com.amazon.dalvilix.common.utils.logging.LogManager.getLogger(component);
    }

    public abstract void log(int level, LogEventType type, String[] details, String msg, Throwable ex);

    public void log(LogEventType type, String[] details, String msg, Throwable ex) {
        log(33554432, type, details, msg, ex);
    }

    public void log(LogEventType type, String[] details, String msg) {
        log(33554432, type, details, msg, null);
    }

    public void error(String msg, Throwable ex) {
        log(33554432, errorEvent, null, msg, ex);
    }

    public void error(String msg) {
        log(33554432, errorEvent, null, msg, null);
    }

    public void warn(String msg, Throwable ex) {
        log(16777216, warningEvent, null, msg, ex);
    }

    public void warn(String msg) {
        log(16777216, warningEvent, null, msg, null);
    }

    public void info(String msg) {
        log(8388608, informationEvent, null, msg, null);
    }

    public void logAtLevel(int level, LogEventType type, String[] details, String msg, Throwable ex) {
        // Levels outside 0 to 9 would index past debugLevelMasks, so they are rejected before the
        // lookup.
        if (level < 0 || level > 9)
            throw new IllegalArgumentException("Debug level out of range");

        log(debugLevelMasks[level], type, details, msg, ex);
    }

    public void debug(String msg) {
        logAtLevel(5, debugInfoEvent, null, msg, null);
    }
}
