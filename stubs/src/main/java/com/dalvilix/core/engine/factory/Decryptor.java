package com.dalvilix.core.engine.factory;

/**
 * Stand-in for the book engine's record decryptor (DRM). No implementation exists here: protected
 * books are refused before any record is read (see BookFactory.createDecryptor).
 */
public interface Decryptor {

    void decrypt(byte[] key, byte[] source, int sourceOffset, byte[] target, int targetOffset, int length, boolean last);
}
