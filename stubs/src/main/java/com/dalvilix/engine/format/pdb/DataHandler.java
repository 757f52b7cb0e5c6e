package com.dalvilix.engine.format.pdb;

/**
 * Stand-in for the book engine's data handler: receives the data the engine hands back for one
 * key of a BookStore (see BookStore.createHandler), then is finished.
 */
public interface DataHandler {

    boolean handle(byte[] data);

    void finish();
}
