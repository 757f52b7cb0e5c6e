package com.dalvilix.engine.format.pdb;

/**
 * Stand-in for the book engine's store interface, which the program implements
 * (NullCallbackHandler) and hands to the engine: it opens book files as record sources and keeps
 * the engine's side data under string keys.
 */
public interface BookStore {

    boolean hasEntry(String key);

    String lookupValue(String key);

    /** Opens the book file at path, or returns null when it cannot be read as a PDB file. */
    RecordSource openRecords(String path);

    DataHandler createHandler(String key, byte[] data);

    long getLength(String key);

    /** When the file at path last changed, in milliseconds (0 when there is no such file). */
    default long getModifiedTime(String path) {
        return new java.io.File(path).lastModified();
    }

    /**
     * The engine asks the store to drop a book it may not open (a protected book). The previewer's
     * stores keep the user's files, so nothing is deleted unless a store says otherwise.
     */
    default void delete(String path) {
    }
}
