package com.amazon.ebook.booklet.index;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a positions file: the entry width byte, then big-endian ints and positions at any offset.
 */
class PositionReader extends RandomAccessFile {

    /**
     * The reads are few and short, so bufferSize is taken but not needed.
     */
    PositionReader(String path, String mode, int bufferSize) throws FileNotFoundException {
        super(path, mode);
    }

    int readWidth() throws IOException {
        // The width is one unsigned byte, from 0 to 255. An empty file throws EOFException.
        return readUnsignedByte();
    }
}
