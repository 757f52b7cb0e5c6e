package com.amazon.ebook.androidsdk;

/**
 * Gives the logger for an id.
 */
public interface ILoggerFactory {
}
