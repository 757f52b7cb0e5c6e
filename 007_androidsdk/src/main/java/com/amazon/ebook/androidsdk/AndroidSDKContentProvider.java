package com.amazon.ebook.androidsdk;

/**
 * Gives access to a book's text, resources, table of contents and skeletons through a native
 * handle; every returned object is filled in by native code.
 */
class AndroidSDKContentProvider
    implements ContentProvider {
    
    public AndroidSDKContentProvider() {
        init();
    }
    
    /**
     * 
     * @param fromPosition the position to start iteration
     * @return a WordIterator starting at the given position
     */
    public WordIterator getWords(long fromPosition) throws AndroidSDKException {
        AndroidSDKWordIterator wordIterator = new AndroidSDKWordIterator();
        // The iterator's handle is set natively; fromPosition is a book position, where 0 is the
        // start.
        createworditerator(wordIterator, fromPosition);
        return wordIterator;
    }
    
    /**
     * 
     * @return a WordIterator starting at the beginning of the book
     */
    public WordIterator getWords() throws AndroidSDKException {
        // Same as getWords(0).
        return getWords(BEG_POSITION);
    }
    
    /**
     * 
     * @param resourceId  the resourceIdentifier
     * @return a resource corresponding to this resource identifier
     */
    public Resource getResource(String resourceId) throws AndroidSDKException {
        AndroidSDKResource resource = new AndroidSDKResource();
        // The Resource is an empty shell until this native call fills it in.
        getresource(resource, resourceId);
        return resource;
    }
    
    /**
     * 
     * @param resourceId  the resourceIdentifier
     * @return the position corresponding to this resource identifier
     */
    public int getPositionForResource(String resourceId) throws AndroidSDKException {
        return getpositionforresource(resourceId);
    }
    
    /**
     * 
     * @param resourceId  the resourceIdentifier
     * @return the type of link corresponding to this resource identifier.
     */
    public int getLinkType(String resourceId) throws AndroidSDKException {
        return getlinktype(resourceId);
    }
    
    /**
     * @return a boolean indicating if this book has a table of contents.
     */
    public boolean isTableOfContentsAvailable() {
        return istableofcontentsavailable();
    }

    /**
     * @return a TableOfContents object.
     */
    public TableOfContents getTableOfContents() throws AndroidSDKException {
        AndroidSDKTableOfContents tocIns = new AndroidSDKTableOfContents();
        gettableofcontents(tocIns);
        return tocIns;
    }


    /*
     * Helper method to extract content as string.
     *
     */
    public ParsedContent extractContent(long startPosition, long endPosition) throws AndroidSDKException {
        AndroidSDKParsedContent content = new AndroidSDKParsedContent();
        // The start and end positions bound the extracted range; the returned ParsedContent
        // carries its own start and end positions, which the native code sets.
        extractcontent(content, startPosition, endPosition);
        return content;
    }

    public void dispose() {
        // Clear the handle after the native delete so a later finalize does not free it again.
        deletenativehandle();
        init();
    }
    
    protected void finalize() {
        dispose();
    }
    
    private void init() {
        handle = 0;
    }

    public Skeleton getSkeleton(long skeletonId) throws AndroidSDKException {
        // Native code casts and fills this skeleton; anything other than an AndroidSDKSkeleton
        // would not carry the handle native code expects.
        Skeleton skeleton = new AndroidSDKSkeleton();
        getskeleton(skeleton, skeletonId);
        return skeleton;
    }

    private native void createworditerator(AndroidSDKWordIterator wordIterator, long fromPosition);
    private native void getresource(AndroidSDKResource resource, String resourceId);
    private native int getpositionforresource(String resourceId);
    private native int getlinktype(String resourceId);
    private native boolean istableofcontentsavailable();
    private native void gettableofcontents(AndroidSDKTableOfContents tocIns);
    private native void extractcontent(AndroidSDKParsedContent content, long startPosition, long endPosition);
    private native void deletenativehandle();
    private native void getskeleton(Skeleton skeleton, long skeletonId);
    private long handle;
    /**
     * Position of the first word in the book.
     */
    private static final long BEG_POSITION = 0;
}
