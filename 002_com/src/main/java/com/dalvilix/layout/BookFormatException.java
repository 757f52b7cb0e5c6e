package com.dalvilix.layout;

/**
 * The message is one of the string constants below, so callers can compare it to tell failures
 * apart.
 */
public class BookFormatException extends Exception {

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

	public BookFormatException(String error) {
		super(error);
	}

}
