package com.amazon.ebook.androidsdk;

/**
 * A logger with a cut-off level.
 */
public interface ILogger {

    /**
     * Sets the cut-off level for the messages this logger writes.
     */
    void setLevel(int level);
}
