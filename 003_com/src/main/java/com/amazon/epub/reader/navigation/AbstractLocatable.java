package com.amazon.epub.reader.navigation;

import com.amazon.dalvilix.common.reader.BookInfo;

/**
 * Base class for locatables. This class just implements common
 * fields and methods for all locatables.
 *
 */
public abstract class AbstractLocatable implements Locatable {

	final Navigator navigator;
	final BookInfo position;
	
	/**
	 * Constructor.
	 * @param navigator The navigator of this locatable, if any.
	 * @param focusLocation The position of this locatable.
	 */
	public AbstractLocatable(Navigator navigator, BookInfo focusLocation) {
		this.navigator = navigator;
		position = focusLocation;
	}
	
	@Override
	public Navigator getNavigator() {
		return navigator;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		
		if (this == other) {
			return true;
		}
		
		if (!getClass().equals(other.getClass())) {
			return false;
		}
		
		// Only same-class locatables reach here, so navigator identity and position equality
		// decide the result.
		AbstractLocatable l = (AbstractLocatable)other;
		// Navigators are compared by reference, so equal-looking navigators of two distinct
		// instances never match.
		if (navigator != l.getNavigator()) {
			return false;
		}
		// A null position equals only another null position; the identity check below covers that
		// case.
		if (position != null && !position.equals(l.position)) {
			return false;
		}
		if (position == l.position || position != null) {
			return true;
		}
		
		return false;
	}
}
