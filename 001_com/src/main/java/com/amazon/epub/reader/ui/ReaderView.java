/*
 * Reader display that exposes its state and is released when done.
 */
package com.amazon.epub.reader.ui;

public interface ReaderView {
    ReaderState getState();

    void release();
}
