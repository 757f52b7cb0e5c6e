/*
 * Reads records from a PDB-style file on demand. The constructor loads the 78-byte header and one
 * 8-byte entry per record into a single array. getRecord then uses the offsets in that array to
 * seek and read one record from the file, which stays open until close().
 */
package com.amazon.dalvilix.common.utils;

import com.dalvilix.engine.format.pdb.PdbHeader;
import com.dalvilix.engine.format.pdb.RecordSource;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PdbFileReader implements RecordSource {

	private final RandomAccessFile file;
	private final byte[] data;
	private final int recordCount;
	private final int fileLength;

	public PdbFileReader(String name) throws IOException {
		file = new RandomAccessFile(name, "r");
		fileLength = (int) file.length();
		byte header[] = new byte[78];
		file.readFully(header);
		recordCount = PdbHeader.getRecordCount(header);
		// Each record needs an 8-byte entry after the header, so a 1078-byte file allows at most
		// (1078 - 78) / 8 = 125 records.
		if (recordCount < 0 || recordCount > (fileLength - 78) / 8)
			throw new IOException("PDB wrongly formatted: record count out of the file");
		int infoSize = recordCount * 8;
		data = new byte[78 + infoSize];
		System.arraycopy(header, 0, data, 0, 78);
		file.readFully(data, 78, infoSize);
	}

	@Override
	public void close() {
		try {
			file.close();
		} catch (IOException ignore) {
		}
	}

	@Override
	public byte[] getHeader() {
		return data;
	}

	public byte[] getRecord(int index) {
		try {
			if (index < 0 || index >= recordCount)
				throw new IOException("PDB record index out of range");
			int offset = PdbHeader.getRecordOffset(data, index);
			int len;
			// A record ends where the next one starts, and the last one runs to the end of the
			// file; offsets 100 and 250 give record 0 a length of 150 bytes.
			if (index < recordCount - 1)
				len = PdbHeader.getRecordOffset(data, index + 1);
			else
				len = fileLength;

			if (len > fileLength || len < 0)
				throw new IOException("PDB wrongly formatted: end of record out of the file");

			if (offset < 0 || offset > len)
				throw new IOException("PDB wrongly formatted: start of record out of the file");

			byte rec[] = new byte[len - offset];
			file.seek(offset);
			file.readFully(rec);
			return rec;
		} catch (IOException ex) {
			// A bad index, a bad offset or a read error all give null rather than an exception.
			return null;
		}
	}

	public int getRecordCount() {
		return recordCount;
	}

	public int getFileLength() {
		try {
			return (int) file.length();
		} catch (IOException e) {
			return 0;
		}
	}
}
