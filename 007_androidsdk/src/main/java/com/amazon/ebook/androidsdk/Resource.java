package com.amazon.ebook.androidsdk;

/**
 * A resource of a book (an image, a page) as raw bytes.
 */
public interface Resource {

    /**
     * The raw bytes of the resource; read them before calling dispose.
     */
    byte[] getContent();

    void dispose();
}
