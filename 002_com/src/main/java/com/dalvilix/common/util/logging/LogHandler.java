package com.dalvilix.common.util.logging;

/**
 * Where the Log sends its text (set with Log.setErrorHandler or Log.setLogger).
 */
public interface LogHandler {
    void log(String data);

    /**
     * Log calls this after every message it passes on.
     */
    void flush();
}
