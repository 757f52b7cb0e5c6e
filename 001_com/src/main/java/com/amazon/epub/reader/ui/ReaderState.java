package com.amazon.epub.reader.ui;

/**
 * Maintains the current state of the reader
 */
public interface ReaderState {
	/**
	 * The meaning of the int argument is fixed by implementations.
	 */
	boolean hasFeature(int i);
	String getTitle();
}
