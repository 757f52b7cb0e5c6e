/*
 * A checked exception whose message is one of the string codes declared here; several fields are
 * second names for the same code objects.
 */
package com.dalvilix.layout;

public class BookFormatException extends Exception {

	/**
	 * Each code is passed as the exception message, so a catcher reads it back with getMessage and
	 * compares it with these fields; the alias fields below hold the very same objects.
	 */
	public static String EXPIRED = "Expired";
	public static String BAD_FORMAT = "BadFormat";
	public static String CORRUPTED = "Corrupted";
	public static String UNKNOWN = "UNKNOWN";
	public static String PID = "PID";
	public static String PASSWORD = "Password";
	public static String SECURITY_NOT_HANDLED = "SecurityNotHandled";
	public static String NOT_YET_ACTIVE = "NotYetActive";
	public static String MULTIPART = "Multipart";
	public static String BOOK_NOT_SUPPORTED = "BookNotSupported";
	public static String PALM_DOC_WRONG_FORMAT = "PalmDocWrongFormat";

	// The same codes under the names the other callers use; each is the same string object, so
	// callers that compare with == match too.
	public static String INVALID = BAD_FORMAT;
	public static String INVALID_FORMAT = BAD_FORMAT;
	public static String NO_START_POSITION = BAD_FORMAT;
	public static String UNKNOWN_ERROR = UNKNOWN;
	public static String DEVICE_LOCKED = PID;
	public static String PASSWORD_REQUIRED = PASSWORD;
	public static String NOT_ALLOWED = SECURITY_NOT_HANDLED;
	public static String NOT_ACTIVE = NOT_YET_ACTIVE;
	public static String UNSUPPORTED_VERSION = BOOK_NOT_SUPPORTED;
	public static String WRONG_FORMAT = PALM_DOC_WRONG_FORMAT;

	/**
	 * The code becomes the message unchanged; no other state is kept.
	 */
	public BookFormatException(String error) {
		super(error);
	}

}
