/*
 * Stand-in for lib/iphonelib.jni, which BookViewManager_Iphone.loadNativeLibrary loads at start.
 * No Java class declares a native method of it, so loading it is all it has to allow.
 */
