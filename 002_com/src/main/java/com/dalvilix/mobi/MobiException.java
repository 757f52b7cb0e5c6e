/*
 * Checked exception for parse failures, carrying only a message string.
 */
package com.dalvilix.mobi;

public class MobiException extends Exception {
    public MobiException() {
    }

    public MobiException(String detailMessage, Throwable throwable) {
        // The throwable's toString is appended right after the message with no separator, and no
        // cause is chained.
        super(detailMessage + throwable);
    }

    public MobiException(String detailMessage) {
        super(detailMessage);
    }

    public MobiException(Throwable throwable) {
        super(throwable.toString());
    }
}
