package com.amazon.kindlepreview.common.utils;

import com.dalvilix.engine.format.pdb.PdbHeader;
import com.dalvilix.engine.format.pdb.RecordSource;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Implementation of {@link RecordSource}.
 */
public class PdbFile implements RecordSource {

    /**
     * File to hold data.
     */
    private final RandomAccessFile file;

    /**
     * Byte array representation of PDB headers.
     */
    private final byte[] data;

    /**
     * Number of records in PDB file.
     */
    private final int recordCount;

    /**
     * Length of PDB file.
     */
    private final int fileLength;

    /**
     * Constructor initializes data from file path.
     *
     * @param dataPath
     *            - File path of PDB file.
     *
     * @throws IOException
     *             if the PDB file cannot be read.
     */
    public PdbFile(final String dataPath) throws IOException {
        // Reads the 78-byte header and the record table eagerly and keeps the file open for
        // getRecord. close must be called to release the handle.
        file = new RandomAccessFile(dataPath, "r");
        try {
            // The cast truncates files of 2 GB or more, so their length is wrong.
            fileLength = (int) file.length();

            // Read the headers into a byte array
            byte[] buffer = new byte[78]; // 78, header size
            file.readFully(buffer);

            // Acquire the number of records
            recordCount = PdbHeader.getRecordCount(buffer);
            // Rejects tables that cannot fit after the header, for example 10 records need 80
            // bytes beyond byte 78. The long arithmetic keeps a huge count from overflowing.
            if (recordCount < 0 || (long) recordCount * 8 > (long) fileLength - 78) {
                throw new IOException("PDB wrongly formatted: record count out of the file");
            }

            // Read the record entries into the header array
            // 8 bytes used per record entry
            int entriesLength = recordCount * 8;
            data = new byte[78 + entriesLength];
            System.arraycopy(buffer, 0, data, 0, 78);
            file.readFully(data, 78, entriesLength);
        } catch (IOException e) {
            // Closes the file before rethrowing, since a constructor that throws gives the caller
            // nothing to close.
            file.close();
            throw e;
        }
    }

    @Override
    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            // no-op
        }
    }

    /**
     * Returns the internal array, so callers that change it change this object.
     */
    @Override
    public byte[] getHeader() {
        return data;
    }

    @Override
    public byte[] getRecord(final int recordIndex) {
        byte[] buf = null;

        try {
            // Any bad index or offset returns null instead of throwing.
            if (recordIndex < 0 || recordIndex >= recordCount) {
                throw new IOException("PDB wrongly formatted: record index out of range");
            }
            final int start = PdbHeader.getRecordOffset(data, recordIndex);
            int end;

            if (recordIndex < recordCount - 1) {
                end = PdbHeader.getRecordOffset(data, recordIndex + 1);
            } else {
                // The last record runs to the end of the file.
                end = fileLength;
            }
            // Offsets come from the file itself and are checked before seeking. Overlapping or
            // out-of-order offsets are rejected.
            if (end > fileLength || end < 0) {
                throw new IOException("PDB wrongly formatted: end of record out of the file");
            }
            if (start < 0 || start > end) {
                throw new IOException("PDB wrongly formatted: start of record out of the file");
            }

            buf = new byte[end - start];
            file.seek(start);
            file.readFully(buf);
        } catch (IOException e) {
            buf = null;
        }

        return buf;
    }

    @Override
    public int getRecordCount() {
        return recordCount;
    }

    @Override
    public int getLength() {
        int len = 0;

        try {
            len = (int) file.length();
        } catch (IOException e) {
            len = 0;
        }

        return len;
    }
}
