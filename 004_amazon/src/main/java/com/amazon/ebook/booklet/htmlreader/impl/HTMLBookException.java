/*
 * Checked exception for HTML book errors, with an optional message.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

@SuppressWarnings("serial")
public class HTMLBookException extends java.lang.Exception {
    public HTMLBookException() {}
    
    public HTMLBookException(String msg) {
        super(msg);
    }
}
