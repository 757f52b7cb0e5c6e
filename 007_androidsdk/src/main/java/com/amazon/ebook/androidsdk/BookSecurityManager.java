package com.amazon.ebook.androidsdk;

/**
 * Holds what the native engine needs to open DRM content; passed to getContentProvider.
 */
public interface BookSecurityManager {

    /**
     * Releases what the manager holds for the native engine to open content.
     */
    void dispose();
}
