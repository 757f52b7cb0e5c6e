/*
 * Java front for a native book manager: each public method calls a private native method, either
 * returning its number as is or creating an empty wrapper and passing it down to be filled. Its
 * only state is handle, which the Java code here only ever resets to 0.
 */
package com.amazon.ebook.androidsdk;

class AndroidSDKBookManager 
    implements BookManager {
    
    public AndroidSDKBookManager() { init(); }

    /**
     * 
     * @return The MetatdataProvider for the opened book
     */
    public MetadataProvider getMetadataProvider() throws AndroidSDKException {
        // Created unfilled; it holds useful data only after the native call returns.
        AndroidSDKMetadataProvider metaDataProviderInst = new AndroidSDKMetadataProvider();
        getmetadataprovider(metaDataProviderInst);
        return metaDataProviderInst;
    }

    
    /**
     * 
     * @param bookSecurityManager
     * @return The ContentProvider for the opened book
     */
    public ContentProvider getContentProvider(BookSecurityManager bookSecurityManager) throws AndroidSDKException {
        // The cast throws ClassCastException for any other BookSecurityManager implementation,
        // before any content provider is created.
        AndroidSDKBookSecurityManager bookSecurityManagerImpl = (AndroidSDKBookSecurityManager)bookSecurityManager;
        AndroidSDKContentProvider contentProvider = new AndroidSDKContentProvider();
        getcontentprovider(contentProvider, bookSecurityManagerImpl);
        return contentProvider;
    }

    public long getPositionForUserLocation(long mobiUserLocation) throws AndroidSDKException {
        return getpositionforuserlocation(mobiUserLocation);
    }

    /**
     * 
     * @param position  the position
     * @return the userLocation for the given position
     */
    public long getUserLocationForPosition(long position) throws AndroidSDKException {
        return getuserlocationforposition(position);
    }

    /**
     * Frees the native object, then zeroes handle; finalize also calls this, so an explicitly
     * disposed manager reaches deletebookmanager a second time with handle 0.
     */
    public void dispose() {
        deletebookmanager();
        init();
    }
    
    protected void finalize() { 
        dispose(); 
    }

    private void init() {
        handle = 0;
    }

    private native void getmetadataprovider(AndroidSDKMetadataProvider metadataProviderInst);
    private native void getcontentprovider(AndroidSDKContentProvider contentProviderInst,
        AndroidSDKBookSecurityManager bookSecurityManagerImpl);
    private native long getpositionforuserlocation(long mobiUserLocation);
    private native long getuserlocationforposition(long position);
    private native void deletebookmanager();
    
    private long handle;
}
