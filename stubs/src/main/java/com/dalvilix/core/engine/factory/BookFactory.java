package com.dalvilix.core.engine.factory;

/**
 * Stand-in for the book engine's factory of format helpers. Only the decryptor is asked for, and
 * there is none: encrypted books stay refused.
 */
public class BookFactory {

    /** Returns null: no decryptor is available, so records are read as they are stored. */
    public Decryptor createDecryptor() {
        return null;
    }
}
