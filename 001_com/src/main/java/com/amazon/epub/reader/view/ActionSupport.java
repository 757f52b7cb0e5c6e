/*
 * Lets a view report which numeric action ids it accepts.
 */
package com.amazon.epub.reader.view;

public interface ActionSupport {
    boolean supportsAction(int id);
}
