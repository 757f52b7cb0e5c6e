package com.amazon.epub.reader.swt;

/**
 * Loads a book file that BookOpener has checked, into the reader window.
 */
interface BookLoader {
    /**
     * Receives the path of one book file to show.
     */
    void load(String path);
}
