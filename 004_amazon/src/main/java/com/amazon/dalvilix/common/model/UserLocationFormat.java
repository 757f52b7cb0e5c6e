/*
 * Provides four fixed location formats as constants. The constructor is private and equals is not
 * overridden, so formats are told apart by identity.
 */
package com.amazon.dalvilix.common.model;

/**
 * The constants represent a format for location translation.
 */
public class UserLocationFormat {
	public static final UserLocationFormat SHORT_FORMAT = new UserLocationFormat("short format");
	public static final UserLocationFormat FRACTIONAL_FORMAT = new UserLocationFormat("fractional format");
	public static final UserLocationFormat NORMALIZED_FORMAT = new UserLocationFormat("normalized format");
	public static final UserLocationFormat STRING_FORMAT = new UserLocationFormat("string format");

	private final String description;

	private UserLocationFormat(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Prefixes the description, giving "UserLocationFormat: short format" for SHORT_FORMAT.
		return "UserLocationFormat: " + description;
	}

}
