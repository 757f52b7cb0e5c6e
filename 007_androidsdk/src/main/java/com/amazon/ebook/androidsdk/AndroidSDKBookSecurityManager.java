package com.amazon.ebook.androidsdk;

/**
 * Holds the machine PIDs that native code uses to decrypt DRM content; passed to
 * getContentProvider.
 */
class AndroidSDKBookSecurityManager 
    implements BookSecurityManager {

    public AndroidSDKBookSecurityManager() {
        init();
    }

    /**
     * Add a PID to the list of PIDs that are used to decrypt DRM
     * @param pid the PID to add
     */
    public void addMachinePID(String pid) throws AndroidSDKException {
        // Each call adds one more PID to the native list; PIDs already added stay in place.
        addmachinepid(pid);
    }

    public void dispose() {
        // Clearing the handle after the delete keeps finalize from deleting it a second time.
        deletebooksecuritymanager();
        init();
    }
    
    protected void finalize() { 
        dispose(); 
    }

    private void init() {
        handle = 0;
    }

    private native void addmachinepid(String pid) throws AndroidSDKException;
    private native void deletebooksecuritymanager();
    private long handle;
}
