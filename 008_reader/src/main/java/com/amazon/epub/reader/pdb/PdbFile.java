/*
 * Reads a PDB container from disk for the record-based book engine. The constructor reads the
 * fixed 78-byte header and the record table into memory once, and checks that the table fits in
 * the file. After that, each getRecord call seeks the shared RandomAccessFile and reads one
 * record's bytes. Callers must call close when done, because the file stays open between reads.
 */
package com.amazon.epub.reader.pdb;

import com.dalvilix.engine.format.pdb.PdbHeader;
import com.dalvilix.engine.format.pdb.RecordSource;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PdbFile implements RecordSource {
    /**
     * Kept open for the object's lifetime so that getRecord can seek into it; close releases it.
     */
    private final RandomAccessFile file;
    /**
     * Holds the 78 header bytes followed by all record-table entries, so offset lookups never
     * touch the disk.
     */
    private final byte[] header;
    private final int recordCount;
    private final int fileLength;

    public PdbFile(String path) throws IOException {
        this.file = new RandomAccessFile(path, "r");
        this.fileLength = (int) this.file.length();
        // 78-byte PDB header, followed by an 8-byte entry per record
        byte[] b = new byte[78];
        // RandomAccessFile.readFully throws EOFException for a file shorter than 78 bytes, so the
        // constructor fails rather than yielding a partial header.
        this.file.readFully(b);
        this.recordCount = PdbHeader.getRecordCount(b);
        // Long arithmetic keeps a huge record count from overflowing; for example, 2 records need
        // at least 78 + 16 = 94 bytes of file.
        if (this.recordCount < 0 || 78L + (8L * this.recordCount) > this.fileLength) {
            throw new IOException("PDB wrongly formatted: record list out of the file");
        }
        // This fits in an int because the check above bounds it by fileLength.
        int headerLength = 78 + (8 * this.recordCount);
        this.header = new byte[headerLength];
        System.arraycopy(b, 0, this.header, 0, 78);
        // The file position is already at byte 78 after the first read, so the table entries are
        // read straight after the header.
        this.file.readFully(this.header, 78, 8 * this.recordCount);
    }

    @Override
    public void close() {
        try {
            this.file.close();
        } catch (IOException e) {
        }
    }

    @Override
    public byte[] getHeader() {
        return this.header;
    }

    @Override
    public byte[] getRecord(int i) {
        int start = 0;
        int end = 0;
        try {
            // A record runs from its own offset to the next record's offset; the last record runs
            // to the end of the file.
            start = PdbHeader.getRecordOffset(this.header, i);
            if (i < this.recordCount - 1) {
                end = PdbHeader.getRecordOffset(this.header, i + 1);
            } else {
                end = this.fileLength;
            }
            // Example: with offsets 100 and 250 and a file length of 600, record 0 is 150 bytes
            // and record 1 (the last) is 350 bytes.
            if (end > this.fileLength || end < 0) {
                throw new IOException("PDB wrongly formatted: end of record out of the file");
            }
            if (start < 0 || start > end) {
                throw new IOException("PDB wrongly formatted: start of record out of the file");
            }
            byte[] res = new byte[end - start];
            this.file.seek(start);
            this.file.readFully(res);
            return res;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int getRecordCount() {
        return this.recordCount;
    }

    @Override
    public int getLength() {
        // Asks the file again instead of using fileLength, and reports 0 if that query fails.
        try {
            return (int) this.file.length();
        } catch (IOException e) {
            return 0;
        }
    }
}
