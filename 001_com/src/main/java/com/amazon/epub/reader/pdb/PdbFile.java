/*
 * Reads a PDB file's fixed 78-byte header and its record list (8 bytes per record) when
 * constructed, and keeps those bytes in memory. Record bodies are read on demand by seeking in the
 * file, which stays open until close is called. Each record's bounds come from consecutive list
 * offsets, and the last record runs to end of file.
 */
package com.amazon.epub.reader.pdb;

import com.dalvilix.engine.format.pdb.RecordSource;
import com.dalvilix.engine.format.pdb.PdbHeader;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Read an entire PDB file
 */
public class PdbFile implements RecordSource {
	
    /**
     * Stays open for the object's lifetime so getRecord can seek into it. Only close releases it.
     */
    private final RandomAccessFile file;
    
    /**
     * The PDB header followed by the record list.
     */
    private final byte[] data;
    private final int recordCount;
    /**
     * Taken once at construction. getRecord checks bounds against it, while getFileLength queries
     * the file again.
     */
    private final int fileLength;
	
	public PdbFile(String filePath) throws IOException {
		file = new RandomAccessFile(filePath, "r");
		fileLength = (int)file.length();
		
		int headerLength = 78;
		byte headerData[] = new byte[headerLength];
		file.readFully(headerData);
		recordCount = PdbHeader.getRecordCount(headerData);
		// The list must fit after the header. For a 1000-byte file, at most (1000 - 78) / 8 = 115
		// entries are accepted. The file is closed before throwing because no caller receives an
		// object it could close.
		if (recordCount < 0 || recordCount > (fileLength - headerLength) / 8) {
			file.close();
			throw new IOException("PDB wrongly formatted: record list out of the file");
		}
		int recordListLength = recordCount*8;
		data = new byte[headerLength + recordListLength];
		System.arraycopy(headerData, 0, data, 0, headerLength);
		file.readFully(data, headerLength, recordListLength);
	}

	public void close() {
		try {
			file.close();
		} catch (IOException e) {
			// don't care
		}
	}
	
	/**
	 * get the global byte array consisting of the header followed by the
	 * record list that holds the position of each record in the file
	 */
	public byte[] getData() {
		return data;
	}
	
	public byte[] getRecord(int i) {
		try {
			// Thrown only to reach the catch below, so an out-of-range index returns null, just
			// like a malformed offset or a read error.
			if (i < 0 || i >= recordCount) {
				throw new IOException("PDB record index out of range");
			}
			int recordStart = PdbHeader.getRecordOffset(data, i);
			// Record i ends where record i+1 starts. For example, offsets 200 and 350 give a
			// 150-byte record.
			int recordEnd = (i < recordCount - 1) ? PdbHeader.getRecordOffset(data, i+1) : fileLength;
			if (recordEnd > fileLength || recordEnd < 0) {
				throw new IOException("PDB wrongly formatted: end of record out of the file");
			}
			// A start equal to the end is allowed and yields an empty array.
			if (recordStart < 0 || recordStart > recordEnd) {
				throw new IOException("PDB wrongly formatted: start of record out of the file");
			}
			byte[] record = new byte[recordEnd - recordStart];
			file.seek(recordStart);
			file.readFully(record);
			return record;
		}
		catch (IOException e) {
			return null;
		}
	}
	
	public int getRecordCount() {
		return recordCount;
	}
	
	/**
	 * Returns 0 if the length cannot be read.
	 */
	public int getFileLength() {
		try {
			return (int)file.length();
		}
		catch (IOException e) {
			return 0;
		}
	}
}
