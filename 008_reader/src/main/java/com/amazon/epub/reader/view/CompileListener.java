package com.amazon.epub.reader.view;

/**
 * Interface whose methods to be called during the compile process
 */
public interface CompileListener {
    /**
     * compile process result
     *
     * @param result result of the compile
     *        0: no error, 1: warnings, anything else: failure
     */
    void onCompileResult(int result);

    /**
     * Generic String status
     *
     * @param status status
     */
    public void onStatus(String status);
}
