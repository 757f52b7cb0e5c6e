package com.amazon.ebook.androidsdk;

/**
 * One word of a book with its position.
 */
public interface Word {
}
