package com.amazon.epub.reader.book;

/**
 * Generic interface which book viewers should implement.
 *
 */
public interface Viewer {

	/**
	 * Indicates the object which should be retrieved to determine
	 * the title of the book.
	 * @return The titled object to use to determine the title of the book.
	 */
	Titled getTitleProvider();
	
	/**
	 * Closes this viewer.
	 */
	void close();
}
