/*
 * Adapts the book engine's store interface to unprotected files. openFile builds a PdbFileReader
 * for the given name, and createListener hands back a fresh handler on each call. Neither method
 * looks at its file name or secret argument.
 */
package com.amazon.epub.reader.pdb;

import com.amazon.dalvilix.common.utils.PdbFileReader;

import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.engine.format.pdb.RecordSource;
import com.dalvilix.engine.format.pdb.DataHandler;

import java.io.IOException;

/**
 * BookStore that only opens plain PDB files. Every secret check fails, and the password and timestamp
 * are fixed values.
 */
public class PdbFileFactory implements BookStore {
    @Override
    public final DataHandler createListener(String fileName, byte[] secret) {
        // A new anonymous handler per call; its clear holds no state, so it does nothing.
        return new DataHandler() {
            @Override
            public boolean verify(byte[] verifier) {
                return false;
            }

            @Override
            public void clear() {
            }
        };
    }

    @Override
    public final String getPassword(String fileName) {
        return "";
    }

    @Override
    public long getTimestamp(String fileName) {
        return 0L;
    }

    @Override
    public RecordSource openFile(String fileName) {
        try {
            // An IOException from opening is turned into null, so callers must treat null as
            // "could not open".
            return new PdbFileReader(fileName);
        } catch (IOException e) {
            return null;
        }
    }
}
