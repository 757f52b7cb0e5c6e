/*
 * An Error that carries only a message, so throwing it needs no throws clause.
 */
package com.amazon.ebook.booklet.index;

public class IndexError extends Error {
    private static final long serialVersionUID = 1L;

    public IndexError(String message) {
        super(message);
    }
}
