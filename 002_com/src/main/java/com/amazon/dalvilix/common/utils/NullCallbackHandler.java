/*
 * Minimal BookStore that BookFormatUtils.detectFileFormat hands to a new BookItem: key lookups
 * report no entry, an empty value and zero length, and each created handler does nothing and
 * returns false from handle. Only openRecords does real work, opening the file through
 * PdbFileReader and returning null when it cannot be read.
 */
package com.amazon.dalvilix.common.utils;

import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.engine.format.pdb.DataHandler;
import com.dalvilix.engine.format.pdb.RecordSource;

import java.io.IOException;

public class NullCallbackHandler implements BookStore {
	@Override
	public final boolean hasEntry(String key) {
		return false;
	}

	@Override
	public final String lookupValue(String key) {
		return "";
	}

	@Override
	public RecordSource openRecords(String path) {
		RecordSource store;
		try {
			store = new PdbFileReader(path);
		} catch (IOException e) {
			return null;
		}
		return store;
	}

	@Override
	public final DataHandler createHandler(String key, byte[] data) {
		return new DataHandler() {
			@Override
			public boolean handle(byte[] data) {
				return false;
			}

			@Override
			public void finish() {
			}
		};
	}

	@Override
	public long getLength(String key) {
		return 0;
	}
}
