/*
 * Stand-in for the FreeType JNI glue (lib/fontlib.jni and lib/fontlibDX.jni) that
 * com.amazon.epub.reader.font.engine.FreeTypeFontManager loads at start. The real glue rasterizes
 * glyphs with FreeType; this one accepts any font data and gives each size metrics scaled from
 * the point size and the DPI, and glyphs that advance by half an em and carry no bitmap, so pages
 * lay out but text is not drawn.
 */
#include <jni.h>

static jint pixels(jint size, jint dpi) {
    return size * dpi / 72;
}

static jlong initLibrary(void) {
    return 1;
}

static jlong loadFont(JNIEnv *env, jbyteArray fontData) {
    /* any non-empty font file gets a handle; empty data is rejected as the real glue does */
    return (fontData == NULL || (*env)->GetArrayLength(env, fontData) == 0) ? -1 : 1;
}

static jobject fontData(JNIEnv *env, jint size, jint dpi) {
    jclass cls = (*env)->FindClass(env, "com/amazon/epub/reader/font/FreeTypeFontData");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(IIII)V");
    jint height = pixels(size, dpi);
    jint descent = height / 5;
    return (*env)->NewObject(env, cls, ctor, size, height - descent, descent, height);
}

static jobject glyph(JNIEnv *env, jchar ch, jint size, jint dpi) {
    jclass cls = (*env)->FindClass(env, "com/amazon/epub/reader/font/engine/FreeTypeGlyph");
    jobject g = (*env)->AllocObject(env, cls);
    (*env)->SetCharField(env, g, (*env)->GetFieldID(env, cls, "ch", "C"), ch);
    (*env)->SetIntField(env, g, (*env)->GetFieldID(env, cls, "xAdvance", "I"), pixels(size, dpi) / 2);
    return g;
}

#define MANAGER(name) Java_com_amazon_epub_reader_font_engine_FreeTypeFontManager_##name

JNIEXPORT jlong JNICALL MANAGER(initNativeLibrary)(JNIEnv *env, jobject self) {
    return initLibrary();
}

JNIEXPORT jlong JNICALL MANAGER(initNativeLibraryDX)(JNIEnv *env, jobject self) {
    return initLibrary();
}

JNIEXPORT jlong JNICALL MANAGER(loadFontFromFontData)(JNIEnv *env, jobject self, jlong lib, jbyteArray data, jint index) {
    return loadFont(env, data);
}

JNIEXPORT jlong JNICALL MANAGER(loadFontFromFontDataDX)(JNIEnv *env, jobject self, jlong lib, jbyteArray data, jint index) {
    return loadFont(env, data);
}

JNIEXPORT jobject JNICALL MANAGER(getFontData)(JNIEnv *env, jobject self, jlong font, jint size, jint dpi) {
    return fontData(env, size, dpi);
}

JNIEXPORT jobject JNICALL MANAGER(getFontDataDX)(JNIEnv *env, jobject self, jlong font, jint size, jint dpi) {
    return fontData(env, size, dpi);
}

JNIEXPORT jobject JNICALL MANAGER(getGlyphRaster)(JNIEnv *env, jobject self, jchar ch, jlong font, jint size, jint dpi) {
    return glyph(env, ch, size, dpi);
}

JNIEXPORT jobject JNICALL MANAGER(getGlyphRasterDX)(JNIEnv *env, jobject self, jchar ch, jlong font, jint size, jint dpi) {
    return glyph(env, ch, size, dpi);
}
