package com.amazon.ebook.androidsdk;

/**
 * Wrapper over a native resource; the native code that returns it sets the handle.
 */
class AndroidSDKResource
    implements Resource {

    public AndroidSDKResource() {
        init();
    }

    public byte[] getContent() {
        return getcontent();
    }

    public void dispose() {
        deleteresource();
        // The handle goes back to 0 after each delete. finalize calls dispose again even after an
        // explicit dispose.
        init();
    }

    protected void finalize() {
        dispose();
    }

    private void init() {
        handle = 0;
    }

    private native byte[] getcontent();
    private native void deleteresource();

    private long handle;
}
