/*
 * Holds one fixed position in a book (identifier, chunk index, offset, start and end range, length
 * and anchor), set once by the package-private constructor; only the anchor and end have getters.
 */
package com.dalvilix.layout;

import com.dalvilix.common.util.logging.Log;

public class BookPosition {

    private final String bookId;

    private final int chunkIndex;

    private final int offset;

    private final int start;

    private final int end;

    private final int length;

    private final String anchor;

    /**
     * Creates immutable instance of a position in the book.
     */
    BookPosition(String bookId, int chunkIndex, int offset,
        int start, int end,
        int length,
        String anchor) {
        // These checks only log at level 8, so a negative start or end or a null identifier still
        // yields an instance.
        Log.logIf(8, start < 0 || end < 0, "Positions must be >=0");

        Log.logIf(8, bookId == null, "Book identifier must not be null !");

        this.bookId = bookId;

        this.chunkIndex = chunkIndex;
        this.offset = offset;

        this.start = start;
        this.end = end;
        this.length = length;

        this.anchor = anchor;
    }

    public String getAnchor() {
        return anchor;
    }

    public int getEnd() {
        return end;
    }
}
