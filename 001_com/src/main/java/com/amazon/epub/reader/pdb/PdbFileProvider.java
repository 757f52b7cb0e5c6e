package com.amazon.epub.reader.pdb;

import com.amazon.dalvilix.common.utils.PdbFileReader;

import com.dalvilix.engine.format.pdb.RecordSource;
import com.dalvilix.engine.format.pdb.DataHandler;
import com.dalvilix.engine.format.pdb.BookStore;

import java.io.IOException;

/**
 * Opens PDB files from disk; name, size and decoding are fixed placeholders.
 */
public class PdbFileProvider implements BookStore {

	/**
	 * get an empty String as the name for this document 
	 */
	public final String getName(String filePath) {
		return "";
	}

	/**
	 * Get the default file body 
	 * @param filePath The name of the file
	 */
    public RecordSource open(String filePath) {
        // A file that cannot be opened or has a bad record list yields null, not an exception.
        try {
            return new PdbFileReader(filePath);
        }
        catch (IOException e) {
            return null;
        }
    }

    public final DataHandler createDecoder(String filePath, byte data[]) {
        // The returned decoder ignores its input and always reports false.
        return new DataHandler() {

            public boolean decode(byte data[]) {
                return false;
            }

            public void reset() {
            }

        };
    }

	/**
	 * get the file length. Empty method for now
	 */
    public long getSize(String filePath) {
        // Always 0; callers needing the real length should use PdbFileReader.getFileLength.
        return 0;
    }

}
