/*
 * Holds one parsed subtag of a language tag, with its type taken from the numbered constants
 * below.
 */
package com.amazon.epub.reader.font.locale;

public class LanguageSubtag {
	int type;
	String value;

	public static final int 
		LANGUAGE = 1,
		EXTENDED_LANGUAGE = 2,
		SCRIPT = 3,
		REGION = 4,
		VARIANT = 5,
		EXTENSION = 6,
		X_PRIVATE = 7;
	
	
	public LanguageSubtag(int subtagType, String subtag) {
		this.type = subtagType;
		this.value = subtag;
	}
}
