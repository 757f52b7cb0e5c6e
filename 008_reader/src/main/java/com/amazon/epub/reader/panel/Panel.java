/*
 * Marker type with no methods, returned by the panel factory.
 */
package com.amazon.epub.reader.panel;

public interface Panel {
}
