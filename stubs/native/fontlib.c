/*
 * Stand-in for the FreeType JNI glue (lib/fontlib.jni and lib/fontlibDX.jni) that
 * com.amazon.epub.reader.font.engine.FreeTypeFontManager loads at start. It hands the work to
 * FreeType (Debian's libfreetype): font data FreeType can read becomes a face; the previewer's own
 * font files are not part of this project (build.sh leaves blank placeholders in their place), so
 * for data FreeType cannot read the face is the font fontconfig gives for "serif" (Debian's font
 * packages). Sizes are set in points at the DPI given; glyphs are rendered as 8-bit coverage
 * bitmaps with their bearings and advance.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <fontconfig/fontconfig.h>
#include <ft2build.h>
#include FT_FREETYPE_H

static jlong initLibrary(void) {
    FT_Library library;
    return FT_Init_FreeType(&library) ? -1 : (jlong) (intptr_t) library;
}

/* The file of the font fontconfig matches for "serif", or NULL. */
static char *defaultFontFile(void) {
    char *file = NULL;
    FcResult result;
    FcChar8 *name;
    FcPattern *pattern = FcNameParse((const FcChar8 *) "serif");
    FcPattern *match;
    FcConfigSubstitute(NULL, pattern, FcMatchPattern);
    FcDefaultSubstitute(pattern);
    match = FcFontMatch(NULL, pattern, &result);
    if (match != NULL && FcPatternGetString(match, FC_FILE, 0, &name) == FcResultMatch) {
        file = strdup((const char *) name);
    }
    if (match != NULL) {
        FcPatternDestroy(match);
    }
    FcPatternDestroy(pattern);
    return file;
}

static jlong loadFont(JNIEnv *env, jlong lib, jbyteArray fontData, jint index) {
    FT_Library library = (FT_Library) (intptr_t) lib;
    FT_Face face = NULL;
    jsize length = fontData == NULL ? 0 : (*env)->GetArrayLength(env, fontData);
    /* the face reads its data for as long as it lives */
    FT_Byte *data = malloc(length > 0 ? length : 1);
    char *file;
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, fontData, 0, length, (jbyte *) data);
    }
    if (length == 0 || FT_New_Memory_Face(library, data, length, index, &face)) {
        free(data);
        face = NULL;
        file = defaultFontFile();
        if (file == NULL || FT_New_Face(library, file, 0, &face)) {
            face = NULL;
        }
        free(file);
    }
    return face == NULL ? -1 : (jlong) (intptr_t) face;
}

static FT_Face sizedFace(jlong font, jint size, jint dpi) {
    FT_Face face = (FT_Face) (intptr_t) font;
    FT_Set_Char_Size(face, 0, size * 64, dpi, dpi);
    return face;
}

static jobject fontData(JNIEnv *env, jlong font, jint size, jint dpi) {
    jclass cls = (*env)->FindClass(env, "com/amazon/epub/reader/font/FreeTypeFontData");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(IIII)V");
    FT_Size_Metrics *metrics = &sizedFace(font, size, dpi)->size->metrics;
    jint ascent = (jint) ((metrics->ascender + 63) >> 6);
    jint descent = (jint) ((-metrics->descender + 63) >> 6);
    jint height = (jint) ((metrics->height + 63) >> 6);
    return (*env)->NewObject(env, cls, ctor, size, ascent, descent, height > ascent + descent ? height : ascent + descent);
}

static void setInt(JNIEnv *env, jclass cls, jobject g, const char *name, jint value) {
    (*env)->SetIntField(env, g, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static jobject glyph(JNIEnv *env, jchar ch, jlong font, jint size, jint dpi) {
    jclass cls = (*env)->FindClass(env, "com/amazon/epub/reader/font/engine/FreeTypeGlyph");
    jobject g = (*env)->AllocObject(env, cls);
    FT_Face face = sizedFace(font, size, dpi);
    FT_Bitmap *bitmap = &face->glyph->bitmap;
    jbyteArray pixels;
    unsigned int row;
    (*env)->SetCharField(env, g, (*env)->GetFieldID(env, cls, "ch", "C"), ch);
    if (FT_Load_Char(face, ch, FT_LOAD_RENDER)) {
        return g;
    }
    pixels = (*env)->NewByteArray(env, bitmap->rows * bitmap->width);
    for (row = 0; row < bitmap->rows; row++) {
        (*env)->SetByteArrayRegion(env, pixels, row * bitmap->width, bitmap->width,
                                   (const jbyte *) bitmap->buffer + row * bitmap->pitch);
    }
    (*env)->SetObjectField(env, g, (*env)->GetFieldID(env, cls, "bitmap", "[B"), pixels);
    setInt(env, cls, g, "bitmapRow", bitmap->rows);
    setInt(env, cls, g, "bitmapCol", bitmap->width);
    setInt(env, cls, g, "pitch", bitmap->width);
    setInt(env, cls, g, "xAdvance", (jint) ((face->glyph->advance.x + 32) >> 6));
    setInt(env, cls, g, "bearingX", face->glyph->bitmap_left);
    setInt(env, cls, g, "bearingY", face->glyph->bitmap_top);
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
    return loadFont(env, lib, data, index);
}

JNIEXPORT jlong JNICALL MANAGER(loadFontFromFontDataDX)(JNIEnv *env, jobject self, jlong lib, jbyteArray data, jint index) {
    return loadFont(env, lib, data, index);
}

JNIEXPORT jobject JNICALL MANAGER(getFontData)(JNIEnv *env, jobject self, jlong font, jint size, jint dpi) {
    return fontData(env, font, size, dpi);
}

JNIEXPORT jobject JNICALL MANAGER(getFontDataDX)(JNIEnv *env, jobject self, jlong font, jint size, jint dpi) {
    return fontData(env, font, size, dpi);
}

JNIEXPORT jobject JNICALL MANAGER(getGlyphRaster)(JNIEnv *env, jobject self, jchar ch, jlong font, jint size, jint dpi) {
    return glyph(env, ch, font, size, dpi);
}

JNIEXPORT jobject JNICALL MANAGER(getGlyphRasterDX)(JNIEnv *env, jobject self, jchar ch, jlong font, jint size, jint dpi) {
    return glyph(env, ch, font, size, dpi);
}
