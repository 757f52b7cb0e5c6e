package com.amazon.dalvilix.common.search;

/** This interface iterates over the text within a book. */
public interface TextCursor
{
    /**
     * Indicates if there the cursor is at the end of the text
     *
     * @return true if the cursor is at the end, false otherwise
     */
    public boolean isAtEnd();

    /**
     * Gets the text of the word at the current position
     *
     * @return the text of the word at the current position
     */
    public String currentWord();

    /**
     * the current offset of the text within this cursor.
     *
     * @return the current offset of the text within this cursor
     */
    public int currentOffset();

    /** Move forward to the next word */
    public void next();

    /**  Reset the state of the cursor */
    public void reset();

    /** Move to the previous word */
    public void previous();

    /**
     * Seek to the given offset
     *
     * @param offset the offset to seek to
     */
    public void seek(int offset);
}
