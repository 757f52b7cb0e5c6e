package com.amazon.epub.reader.pdb;

import com.ebook.format.pdb.Config;
import com.ebook.format.pdb.RecordFile;
import com.ebook.format.pdb.SecretCheck;

import java.io.IOException;

/**
 * Config that only opens plain PDB files. Every secret check fails, and the password and timestamp
 * are fixed values.
 */
public class PdbFileFactory implements Config {
    @Override
    public final SecretCheck createListener(String fileName, byte[] secret) {
        return new SecretCheck() {
            @Override
            public boolean verify(byte[] verifier) {
                // Rejects every verifier.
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
    public RecordFile openFile(String fileName) {
        try {
            return new PdbFile(fileName);
        } catch (IOException e) {
            return null;
        }
    }
}
