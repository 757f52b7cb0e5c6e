package com.amazon.ebook.androidsdk;

/**
 * A book's metadata, guide items, cover art and extra header values.
 */
public interface MetadataProvider {

    BookMetadata getBookMetadata() throws AndroidSDKException;

    GuideItem[] getGuideItems() throws AndroidSDKException;

    boolean hasBigCoverArt();

    /**
     * Ask hasBigCoverArt first; dispose the returned resource once its bytes are read.
     */
    Resource getBigCoverArt() throws AndroidSDKException;

    String getExtraHeaderValueAsString(int index) throws AndroidSDKException;

    void dispose();
}
