package com.dalvilix.engine.format.pdb;

/**
 * Stand-in for the book engine's PDB header reader. A PDB file starts with a 78-byte header
 * (the record count is the big-endian short at 76) followed by one 8-byte entry per record whose
 * first four bytes are the record's offset in the file.
 */
public final class PdbHeader {

    private PdbHeader() {
    }

    public static int getRecordCount(byte[] header) {
        return ((header[76] & 0xFF) << 8) | (header[77] & 0xFF);
    }

    public static int getRecordOffset(byte[] header, int index) {
        return readInt(header, 78 + 8 * index);
    }

    static int getUniqueId(byte[] header) {
        return readInt(header, 68);
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
