package com.amazon.ebook.booklet.index;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Byte and name helpers of the index files.
 */
class IndexUtil {

    /**
     * Reads an unsigned big-endian number of width bytes.
     */
    static int readInt(byte[] bytes, int offset, int width) {
        int value = 0;
        for (int i = 0; i < width; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Writes the low width bytes of value, big-endian, as readInt and RandomAccessFile read them.
     */
    static void writeInt(int value, byte[] bytes, int offset, int width) {
        for (int i = width - 1; i >= 0; i--) {
            bytes[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    /**
     * The file name of a path, as shown in reports.
     */
    static String displayPath(String path) {
        return path == null ? null : new File(path).getName();
    }

    /**
     * A name that is safe as one file name.
     */
    static String encode(String name) throws UnsupportedEncodingException {
        return URLEncoder.encode(name, "UTF-8");
    }
}
