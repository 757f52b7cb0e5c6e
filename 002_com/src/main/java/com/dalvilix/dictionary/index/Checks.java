package com.dalvilix.dictionary.index;

/**
 * The checks the dictionary readers share; one instance serves them all.
 */
final class Checks {
	/**
	 * Built when the class loads; getInstance always returns this one.
	 */
	private static final Checks INSTANCE = new Checks();

	private Checks() {
	}

	static Checks getInstance() {
		return INSTANCE;
	}
}
