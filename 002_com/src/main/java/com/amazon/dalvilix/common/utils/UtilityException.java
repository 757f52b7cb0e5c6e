/*
 * Checked exception that carries a message and, optionally, its underlying cause.
 */
package com.amazon.dalvilix.common.utils;

public class UtilityException extends Exception {

    public UtilityException(String message) {
        super(message);
    }

    public UtilityException(String message, Throwable cause) {
        super(message, cause);
    }

}
