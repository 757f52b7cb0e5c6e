package com.amazon.epub.reader.navigation;

/**
 * Abstract interface for navigation.
 *
 */
public interface Navigator {

	/**
	 * Gets the current locatable object.
	 * @return The current locatable object.
	 */
	Locatable getLocatable();
	
	/**
	 * Sets the current locatable, effectively navigating to its
	 * location.
	 * @param position The locatable to navigate to.
	 */
	void setLocatable(Locatable position);
}
