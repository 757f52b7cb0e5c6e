package com.dalvilix.search;

/**
 * Stand-in for the book engine's parser settings: where a new parser starts reading the book text.
 */
public final class ParserDefaults {

    /** The start of the book's text. */
    public static final int START_STATE = 0;

    private ParserDefaults() {
    }
}
