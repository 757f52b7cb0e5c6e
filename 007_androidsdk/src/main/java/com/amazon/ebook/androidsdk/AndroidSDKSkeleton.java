/*
 * Java wrapper around a native skeleton object, which answers whether a property is set, the full
 * property list and a property's metadata string, each by a direct call to a private native
 * method.
 */
package com.amazon.ebook.androidsdk;

public class AndroidSDKSkeleton implements Skeleton
{
    /** Constructor */
    public AndroidSDKSkeleton()
    {
        init();
    }

    /** Delete this AndroidSDKSkeleton. */
    public void dispose() {
        // Releases the native skeleton before zeroing handle; finalize calls dispose too, so a
        // disposed skeleton reaches deleteskeleton again.
        deleteskeleton();
        init();
    }

    /** init the handle */
    private void init() {
        handle = 0;
    }
    
    /** Delete the AndroidSDKSkeleton if not already done. */
    protected void finalize() { dispose(); }

    public boolean isPropertySet(String propertyName) throws AndroidSDKException {
        return ispropertyset(propertyName);
    }  

    public String[] getPropertyList() throws AndroidSDKException {
        return getpropertylist();
    }  
	
    public String getMetadata(String property) throws AndroidSDKException {
        return getmetadata(property);
    }	

    private native void deleteskeleton();
    private native boolean ispropertyset(String propertyName);
    private native String[] getpropertylist();
	private native String getmetadata(String property);
	
    private long handle;
}
