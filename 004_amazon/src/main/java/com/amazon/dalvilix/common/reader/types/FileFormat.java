package com.amazon.dalvilix.common.reader.types;

/**
 * List of all File formats that needs to be supported by Reader.
 * To add a new format, create an enum in this class
 */
public enum FileFormat {
	/**
	 * These are classified from the file's extension and header, while BookFormat is the format
	 * the reader actually renders.
	 */
	MOBI_8,
	MOBI_7,
	MASTER_MOBI,
	TOPAZ
}
