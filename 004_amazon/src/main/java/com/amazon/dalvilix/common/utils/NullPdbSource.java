/*
 * Implements BookStore with answers that decline every file: no support, an empty description,
 * zero size and a data handler that processes nothing. Only openPdb does real work, by opening the
 * file with PdbFileReader.
 */
package com.amazon.dalvilix.common.utils;

import com.dalvilix.engine.format.pdb.DataHandler;
import com.dalvilix.engine.format.pdb.RecordSource;
import com.dalvilix.engine.format.pdb.BookStore;

import java.io.IOException;

public class NullPdbSource implements BookStore {
	public final boolean isSupported(String pFile) {
		return false;
	}

	public final String getDescription(String pFile) {
		return "";
	}

	/**
	 * Any IOException from opening the file or from its header checks is turned into a null
	 * return, so callers must test for null.
	 */
	public RecordSource openPdb(String pFile) {
		try {
			return new PdbFileReader(pFile);
		} catch (IOException e) {
			return null;
		}
	}

    public final DataHandler createCallback(String pFileSrc,
            byte[] pFileId) {
        return new DataHandler() {
            public boolean process(byte[] pFileId) {
                return false;
            }
            public void finish() {
            }
    
        };
    }


	public long getSize(String pFile) {
		return 0;
	}
}
