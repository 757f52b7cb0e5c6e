package com.amazon.ebook.androidsdk;

/**
 * One opened book; gives its metadata and content providers, each of which the caller disposes.
 */
public interface BookManager {

    MetadataProvider getMetadataProvider() throws AndroidSDKException;

    ContentProvider getContentProvider(BookSecurityManager bookSecurityManager) throws AndroidSDKException;

    /**
     * Converts a user location to an engine position; getUserLocationForPosition converts the
     * other way.
     */
    long getPositionForUserLocation(long mobiUserLocation) throws AndroidSDKException;

    long getUserLocationForPosition(long position) throws AndroidSDKException;

    void dispose();
}
