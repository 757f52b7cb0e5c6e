/*
 * Supplies book records by opening the given path with PdbFileReader, returning null when that
 * constructor throws IOException. Every other BookStore operation answers with a fixed value:
 * sinks accept no bytes, lengths are 0, and no path exists or resolves.
 */
package com.amazon.kindlepreview.common.utils;

import com.amazon.dalvilix.common.utils.PdbFileReader;

import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.engine.format.pdb.DataHandler;
import com.dalvilix.engine.format.pdb.RecordSource;

import java.io.IOException;

public class DefaultBookSource implements BookStore {
    @Override
    public RecordSource open(final String filepath) {
        try {
            return new PdbFileReader(filepath);
        }
        catch (final IOException e) {
            // Callers must check for null, since a read failure is reported only by this return.
            return null;
        }
    }

    @Override
    public final DataHandler openSink(final String absPath, final byte[] data) {
        return new DataHandler() {
            @Override
            public void close() {
            }

            @Override
            public boolean write(final byte[] bytes) {
                return false;
            }
        };
    }

    @Override
    public long getLength(final String absPath) {
        return 0L;
    }

    @Override
    public final boolean exists(final String dataPath) {
        return false;
    }

    @Override
    public final String resolvePath(final String dataPath) {
        return "";
    }
}
