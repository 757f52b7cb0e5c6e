package com.amazon.dalvilix.common.display;

/**
 * Persists reader settings as string key/value pairs; getString returns defaultValue when the key
 * has no stored value.
 */
public interface SettingsStore {
	/**
	 * Put string.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void putString(String key, String value);

	/**
	 * Get string.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the string
	 */
	String getString(String key, String defaultValue);

}
