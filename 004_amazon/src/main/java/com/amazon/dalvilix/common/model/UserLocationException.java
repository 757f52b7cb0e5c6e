package com.amazon.dalvilix.common.model;

/**
 * Exception for use by UserLocation and its implementers
 */
public class UserLocationException extends Exception {

	public UserLocationException(String message) {
		super(message);
	}

	/**
	 * The cause is passed on so the underlying failure stays attached.
	 */
	public UserLocationException(String message, Throwable cause) {
		super(message, cause);
	}

}
