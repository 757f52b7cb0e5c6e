package com.amazon.epub.reader.swt;

/**
 * Receives a single string result.
 */
public interface StringCallback {

    /**
     * Gets the result of this callback.
     *
     * @param result The string resulted from this callback.
     */
    void accept(String result);
}
