package com.amazon.ebook.androidsdk;

/**
 * Book-level metadata read from the book's headers.
 */
public interface BookMetadata {

    /**
     * Call once done with the metadata, as with the other providers here.
     */
    String getBookTitle();

    int getBookSize();

    String getASIN();

    String getCdeType();

    String getPublisher();

    int getContentLanguage();

    boolean hasDRM();

    void dispose();
}
