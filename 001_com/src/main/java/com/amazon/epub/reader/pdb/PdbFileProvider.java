package com.amazon.epub.reader.pdb;

import com.ebook.core.pdb.DataSource;
import com.ebook.core.pdb.Decoder;
import com.ebook.core.pdb.SourceProvider;

import java.io.IOException;

/**
 * Opens PDB files from disk; name, size and decoding are fixed placeholders.
 */
public class PdbFileProvider implements SourceProvider {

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
    public DataSource open(String filePath) {
        // A file that cannot be opened or has a bad record list yields null, not an exception.
        try {
            return new PdbFile(filePath);
        }
        catch (IOException e) {
            return null;
        }
    }

    public final Decoder createDecoder(String filePath, byte data[]) {
        // The returned decoder ignores its input and always reports false.
        return new Decoder() {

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
        // Always 0; callers needing the real length should use PdbFile.getFileLength.
        return 0;
    }

}
