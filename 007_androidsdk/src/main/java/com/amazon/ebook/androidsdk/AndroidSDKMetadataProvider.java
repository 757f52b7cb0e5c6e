package com.amazon.ebook.androidsdk;

/**
 * Exposes book-level metadata, guide items, cover art and extra header values through a native
 * handle.
 */
class AndroidSDKMetadataProvider
    implements MetadataProvider {
    
    public AndroidSDKMetadataProvider() {
        init();
    }

    public BookMetadata getBookMetadata() throws AndroidSDKException {
        AndroidSDKBookMetadata bookmetadatainst = new AndroidSDKBookMetadata();
        getbookmetadata(bookmetadatainst);
        return bookmetadatainst;
    }

    /**
     * 
     * @return the list of guide items
     */
    public GuideItem[] getGuideItems() throws AndroidSDKException {
        // Native code writes two values here: the list handle at index 0 and the item count at
        // index 1.
        long[] guideItemMetadata = new long[2];
        loadallguideitem(guideItemMetadata);
        long guideItemHandle = guideItemMetadata[GUIDEITEM_LIST_HANDLE_INDEX];
        long totalGuideItem =  guideItemMetadata[GUIDEITEM_LIST_COUNT_INDEX];
        // The count is narrowed to int; for example, 3 gives three empty items for native code to
        // fill.
        AndroidSDKGuideItem[] guideItems = new AndroidSDKGuideItem[(int)totalGuideItem];
        for(int i =0; i < totalGuideItem; i++) {
            guideItems[i] = new AndroidSDKGuideItem();
        }
        // The array must be fully allocated before the copy, because native code writes into the
        // existing elements.
        copyguideitems(guideItems, guideItemHandle);
        // The native list is freed right after copying; guideItemHandle must not be used after
        // this line.
        deleteallguideitem(guideItemHandle);
        return guideItems;
    }

    /**
     * Look up a guideitem by its type
     */
    public GuideItem getGuideItem(String type) throws AndroidSDKException {
       AndroidSDKGuideItem guideItem =  new AndroidSDKGuideItem();
       // Native code fills the item for the given type.
       getguideitem(guideItem, type);
       return guideItem;
    }

    /**
     * Checks whether there is a big cover art for the book. 
     */
    public boolean hasBigCoverArt() {
        return hasbigcoverart();
    }

    /**
     * @return the cover art at the original resolution
     */
    public Resource getBigCoverArt() throws AndroidSDKException {
        AndroidSDKResource coverImage = new AndroidSDKResource();
        getbigcoverart(coverImage);
        return coverImage;
    }

    /**
     * @return the thumbnail for the cover.
     */
    public Resource getCoverArt() throws AndroidSDKException {
        AndroidSDKResource thumbnail = new AndroidSDKResource();
        getcoverart(thumbnail);
        return thumbnail;
    }

    /**
     * 
     * @param index the index of the value which needs to be retrieved
     * @return the value of the given index as a string
     */
    public String getExtraHeaderValueAsString(int index) throws AndroidSDKException {
        return getextraheaderasstring(index);
    }

    /**
     * 
     * @param index the index of the value which needs to be retrieved
     * @return the unsigned integer value of the given index
     */
    public int getExtraHeaderValueAsUINT32(int index) throws AndroidSDKException {
        return getextraheaderasuint32(index);
    }

    /**
     * 
     * @param index the index of the value which needs to be retrieved
     * @return the resource of the given index
     */
    public Resource getExtraHeaderValueAsResource(int index) throws AndroidSDKException {
        AndroidSDKResource resource = new AndroidSDKResource();
        getextraheaderasresource(resource, index);
        return resource;
    }

    public void dispose() {
        // Clearing the handle after deletion stops the finalizer from freeing it twice.
        deletemetadataprovider();
        init();
    }
    
    protected void finalize() { 
        dispose(); 
    }

    private void init() {
        handle = 0;
    }   

    private native void loadallguideitem(long[] guideItemMetadata);
    private native void copyguideitems(AndroidSDKGuideItem[] guideItems, long listHandle);
    private native void deleteallguideitem(long listHandle);
    private native void getguideitem(AndroidSDKGuideItem guideItem, String type);
    private native void getbookmetadata(AndroidSDKBookMetadata bookMetadata);
    private native String getextraheaderasstring(int index);
    private native int getextraheaderasuint32(int index);
    private native void getextraheaderasresource(AndroidSDKResource resource, int index);
    private native void deletemetadataprovider();
    private native boolean hasbigcoverart();

    private native void getbigcoverart(AndroidSDKResource coverImage);
    private native void getcoverart(AndroidSDKResource thumbnail);
    
    /**
     * Native pointer owned by this provider; 0 when unset or disposed.
     */
    private long handle;
    private String mobifilePath;
    private static final int GUIDEITEM_LIST_HANDLE_INDEX = 0;
    private static final int GUIDEITEM_LIST_COUNT_INDEX = 1;
}
