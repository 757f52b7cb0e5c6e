package com.amazon.epub.reader.navigation;

/**
 * Something that can provide a navigator.
 *
 */
public interface Locatable {

	/**
	 * Gets the navigator of this locatable.
	 * @return The navigator of this locatable.
	 */
	Navigator getNavigator();	

}
