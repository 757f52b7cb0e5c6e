package com.amazon.dalvilix.common.reader.structs;

/**
 * Simple utility class for holding a key/value pair. The value should be
 * interpreted as a String.
 */
public class KeyValue {
	/**
	 * Value is kept as a String, and both fields may be null.
	 */
	public String key;
	public String value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
