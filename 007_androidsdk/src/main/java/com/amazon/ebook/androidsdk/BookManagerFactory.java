package com.amazon.ebook.androidsdk;

import com.amazon.dalvilix.common.utils.PlatformUtils;

/**
 * Hands out the SDK's book managers and security managers. Each new object starts with handle 0
 * and is filled in by the native library, which init loads once before any book is opened.
 */
public class BookManagerFactory {

    /**
     * Loads the native book SDK (lib/androidsdk.jni).
     */
    public static void init() {
        // Must run before getBookManager. Until then, openbook's native call throws
        // UnsatisfiedLinkError.
        PlatformUtils.loadJNILib("androidsdk.jni");
    }

    /**
     * @param path the book file
     * @return a manager over the book's KF8 part; the caller disposes it
     */
    public BookManager getBookManager(String path) throws AndroidSDKException {
        // The handle stays 0 until openbook sets it.
        AndroidSDKBookManager bookManager = new AndroidSDKBookManager();
        // Native code opens the book and sets the manager's handle, or throws for a book it
        // cannot open.
        openbook(bookManager, path);
        // Reached only when openbook did not throw.
        return bookManager;
    }

    /**
     * @return a security manager without PIDs; the caller disposes it
     */
    public BookSecurityManager getBookSecurityManager() throws AndroidSDKException {
        // Made in Java alone, with no native call.
        return new AndroidSDKBookSecurityManager();
    }

    private native void openbook(AndroidSDKBookManager bookManager, String path) throws AndroidSDKException;
}
