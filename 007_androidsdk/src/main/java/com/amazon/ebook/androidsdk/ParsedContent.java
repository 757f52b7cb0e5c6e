package com.amazon.ebook.androidsdk;

/**
 * Text extracted from a range of a book.
 */
public interface ParsedContent {
}
