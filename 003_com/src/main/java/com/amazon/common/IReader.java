package com.amazon.common;

/**
 * Contains all the IReader methods.
 * 
 */
public interface IReader {
    /**
     * Opens a book at the given path.
     * 
     * @param bookPath
     *            the path of the book to open.
     * @param startingPos
     *            the location to start at.
     */
    void openBook(String bookPath, String startingPos);

    /**
     * Closes the currently open book.
     */
    void closeBook();

    /**
     * Move the reader to the specified location.
     * 
     * @param position
     *            the location to move to.
     */
    void navigateToPosition(int position);

    /**
     * Gets the text between two locations in the book.
     * 
     * @param start
     *            the start location.
     * @param end
     *            the end location.
     * @return the text between start and end.
     */
    String getTextBetweenPositions(int start, int end);

}
