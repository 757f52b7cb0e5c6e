package com.amazon.ebook.androidsdk;

/**
 * A book's table of contents; dispose it once done with it.
 */
public interface TableOfContents {

    TableOfContentsEntry getEntryFromPosition(int position) throws AndroidSDKException;

    /**
     * The place to start a walk with the entries' navigation methods.
     */
    TableOfContentsEntry getEntryForFirstSection() throws AndroidSDKException;

    void dispose();
}
