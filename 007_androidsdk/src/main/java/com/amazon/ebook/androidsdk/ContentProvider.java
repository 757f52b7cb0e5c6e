/*
 * Looks up a book's content by id: resources, their positions and page skeletons, plus the table
 * of contents when isTableOfContentsAvailable reports one.
 */
package com.amazon.ebook.androidsdk;

/**
 * A book's resources, positions and skeletons.
 */
public interface ContentProvider {

    Resource getResource(String resourceId) throws AndroidSDKException;

    int getPositionForResource(String resourceId) throws AndroidSDKException;

    boolean isTableOfContentsAvailable();

    TableOfContents getTableOfContents() throws AndroidSDKException;

    Skeleton getSkeleton(long skeletonId) throws AndroidSDKException;

    void dispose();
}
