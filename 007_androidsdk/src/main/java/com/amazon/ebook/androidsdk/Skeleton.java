package com.amazon.ebook.androidsdk;

/**
 * The skeleton of one page of a fixed-layout book and its properties.
 */
public interface Skeleton {

    /**
     * The value of one named property of this page's skeleton, as text.
     */
    String getMetadata(String property) throws AndroidSDKException;
}
