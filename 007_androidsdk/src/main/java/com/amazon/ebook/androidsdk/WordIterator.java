package com.amazon.ebook.androidsdk;

/**
 * Iterates over the words of a book.
 */
public interface WordIterator {
}
