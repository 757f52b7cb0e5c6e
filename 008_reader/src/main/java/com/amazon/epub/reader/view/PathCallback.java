package com.amazon.epub.reader.view;

/**
 * Callback class
 */
public interface PathCallback {
    /**
     * Book needs to be loaded
     *
     * @param path Path of the book
     */
    public void open(String path);
}
