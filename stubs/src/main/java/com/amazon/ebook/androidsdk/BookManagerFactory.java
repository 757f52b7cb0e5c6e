package com.amazon.ebook.androidsdk;

/**
 * Stand-in for the Android SDK's book manager factory, whose work is done by a native book engine
 * (JNI) that is not part of this program. The books it hands out are read by {@link Kf8Book}; a
 * book it cannot read fails with the AndroidSDKException its callers catch.
 */
public class BookManagerFactory {

    /**
     * Nothing to set up without the native engine.
     */
    public static void init() {
    }

    public BookManager getBookManager(String path) throws AndroidSDKException {
        return new Kf8Book(path);
    }

    /**
     * The books are not decrypted, so the security manager holds nothing.
     */
    public BookSecurityManager getBookSecurityManager() {
        return new BookSecurityManager() {
            public void dispose() {
            }
        };
    }
}
