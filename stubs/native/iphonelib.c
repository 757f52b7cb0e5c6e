/*
 * Stand-in for lib/iphonelib.jni, the native page renderer of the iPhone and iPad views
 * (BookViewManager_Iphone), which draws each page into a bitmap file. This stand-in renders
 * nothing: init gives the handle -1, the renderer's own failure, so openDocument throws "Book
 * failed to open in iphone reader" and the previewer drops the iPhone view and keeps the others.
 * The settings the previewer hands the view before it opens the book are accepted and dropped.
 */
#include <jni.h>

#define VIEW(name) Java_com_amazon_epub_reader_wrapper_BookViewManager_1Iphone_##name

JNIEXPORT jlong JNICALL VIEW(init)(JNIEnv *env, jobject self, jstring temporaryFilePath) {
    return -1;
}

JNIEXPORT void JNICALL VIEW(nativesetSize)(JNIEnv *env, jobject self, jint width, jint height, jlong handle) {
}

JNIEXPORT jboolean JNICALL VIEW(nativesetDefaultParagraphSpacing)(JNIEnv *env, jobject self, jint spacing, jlong handle) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL VIEW(nativeenableHighResolutionImages)(JNIEnv *env, jobject self, jboolean value, jlong handle) {
}

JNIEXPORT jboolean JNICALL VIEW(nativesetDefaultParagraphIndentation)(JNIEnv *env, jobject self, jint value, jlong handle) {
    return JNI_FALSE;
}
