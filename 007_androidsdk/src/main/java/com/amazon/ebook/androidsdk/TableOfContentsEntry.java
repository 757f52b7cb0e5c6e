package com.amazon.ebook.androidsdk;

/**
 * One node of the table of contents; the navigation methods return null where there is no such
 * entry.
 */
public interface TableOfContentsEntry {

    /**
     * The entry's place in the book, in the units getEntryFromPosition takes.
     */
    int getPosition() throws AndroidSDKException;

    String getNodeClass() throws AndroidSDKException;

    String getLabel() throws AndroidSDKException;

    TableOfContentsEntry getFirstChild() throws AndroidSDKException;

    TableOfContentsEntry getLastChild() throws AndroidSDKException;

    TableOfContentsEntry getParent() throws AndroidSDKException;

    TableOfContentsEntry getNextEntry() throws AndroidSDKException;

    TableOfContentsEntry getPreviousEntry() throws AndroidSDKException;

    /**
     * Every entry the navigation methods return has its own dispose, to be called in turn.
     */
    void dispose();
}
