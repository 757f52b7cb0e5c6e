package com.amazon.epub.reader.book;

/**
 * Indicates that an object is titled, and provides a means to retrieve the title.
 *
 */
public interface Titled {

	/**
	 * Gets the title of the object.
	 * @return The title of the object.
	 */
	String getTitle();
}
