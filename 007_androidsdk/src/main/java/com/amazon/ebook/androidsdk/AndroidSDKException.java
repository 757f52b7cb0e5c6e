package com.amazon.ebook.androidsdk;

/**
 * Thrown when the SDK, or the native book engine behind it, cannot perform a request. The native
 * code that throws it writes the error code field directly.
 */
public class AndroidSDKException extends Exception {

    /**
     * Only native code sets this; no Java method writes it.
     */
    private int errorCode;

    public AndroidSDKException(String message) {
        super(message);
    }

    /**
     * @return the native engine's error code, 0 when the exception came from Java code
     */
    public int getErrorCode() {
        return errorCode;
    }
}
