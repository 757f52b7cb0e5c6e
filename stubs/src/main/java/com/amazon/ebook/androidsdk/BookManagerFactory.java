package com.amazon.ebook.androidsdk;

/**
 * Stand-in for the Android SDK's book manager factory, whose work is done by a native book engine
 * (JNI) that is not part of this program. No book can be opened through it: every request fails
 * with the AndroidSDKException its callers catch.
 */
public class BookManagerFactory {

    /**
     * Nothing to set up without the native engine.
     */
    public static void init() {
    }

    public BookManager getBookManager(String path) throws AndroidSDKException {
        throw new AndroidSDKException("The native book engine is not available: cannot open " + path);
    }

    public BookSecurityManager getBookSecurityManager() throws AndroidSDKException {
        throw new AndroidSDKException("The native book engine is not available");
    }
}
