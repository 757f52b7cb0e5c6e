package com.dalvilix.engine.format.pdb;

/**
 * Stand-in for the book engine's record source: the records of one open PDB file (a Mobipocket
 * book is one). PdbFileReader reads them from disk. The other spellings the engine's callers use
 * (readRecord, getUniqueId) read the same data.
 */
public interface RecordSource {

    void close();

    /** The PDB header and its record list, as PdbHeader reads them. */
    byte[] getHeader();

    /** The bytes of one record, or null when it cannot be read. */
    byte[] getRecord(int index);

    int getRecordCount();

    default byte[] readRecord(int index) {
        return getRecord(index);
    }

    default byte[] read(int index) {
        return getRecord(index);
    }

    /** The unique-id seed of the PDB header. */
    default int getUniqueId() {
        return PdbHeader.getUniqueId(getHeader());
    }
}
