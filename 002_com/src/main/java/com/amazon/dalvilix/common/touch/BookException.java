package com.amazon.dalvilix.common.touch;

/**
 * Thrown when a book cannot be opened.
 */
public class BookException extends Exception
{
    /**
     * Creates a BookException with the provided message.
     * 
     * @param message
     *            the error message
     */
    public BookException(String message)
    {
        // Used when the SDK reports a failure while opening, or when the path is null.
        super(message);
    }

    /**
     * Creates a BookException with the provided message and cause.
     * 
     */
    public BookException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
