package com.dalvilix.reader.core.store;

/**
 * Stand-in for the book engine's record-order interface: RecordFile keeps its records in the
 * order this gives (AnnotationComparator orders the records of a .mbp file).
 */
public interface RecordComparator {

    int compare(byte[] record1, byte[] record2);
}
