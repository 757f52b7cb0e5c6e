/*
 * Reads a PDB file's header and record table into memory when constructed, then reads single
 * records from the open file when asked. The data array holds the 78-byte header plus one 8-byte
 * entry per record. getRecord takes record offsets from that table through PdbHeader, and the last
 * record runs to the end of the file. The file stays open until close is called.
 */
package com.amazon.dalvilix.common.utils;

import com.dalvilix.engine.format.pdb.RecordSource;
import com.dalvilix.engine.format.pdb.PdbHeader;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PdbFileReader implements RecordSource {
    private final RandomAccessFile file;
    private final byte[] data;
    private final int recordCount;
    private final int fileLength;

    public PdbFileReader(String fileName) throws IOException {
        file = new RandomAccessFile(fileName, "r");
        fileLength = (int) file.length();
        // 78-byte header followed by an 8-byte entry per record
        byte[] header = new byte[78];
        file.readFully(header);
        recordCount = PdbHeader.getRecordCount(header);
        // The limit is how many 8-byte entries fit after the header: a 1000-byte file allows at
        // most (1000-78)/8 = 115 records. Closing before the throw releases the handle, since the
        // caller never gets an object to close.
        if (recordCount < 0 || recordCount > (fileLength - 78) / 8) {
            file.close();
            throw new IOException("PDB wrongly formatted: record count out of the file");
        }
        data = new byte[78 + recordCount * 8];
        System.arraycopy(header, 0, data, 0, 78);
        file.readFully(data, 78, recordCount * 8);
    }

    public void close() {
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getRecord(int recordIndex) {
        try {
            if (recordIndex < 0 || recordIndex >= recordCount) {
                throw new IOException("PDB record index out of range");
            }
            int start = PdbHeader.getRecordOffset(data, recordIndex);
            // Each record ends where the next one starts; the last record ends at the file length
            // measured in the constructor.
            int end = (recordIndex < recordCount - 1) ? PdbHeader.getRecordOffset(data, recordIndex + 1) : fileLength;
            if (end > fileLength || end < 0) {
                throw new IOException("PDB wrongly formatted: end of record out of the file");
            }
            if (start < 0 || start > end) {
                throw new IOException("PDB wrongly formatted: start of record out of the file");
            }
            byte[] result = new byte[end - start];
            file.seek(start);
            file.readFully(result);
            return result;
        } catch (IOException ignored) {
            return null;
        }
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getFileLength() {
        try {
            return (int) file.length();
        } catch (IOException ignored) {
        }
        return 0;
    }
}
