/*
 * Stand-in for lib/k4alib.jni, the native page renderer of the Kindle Fire views
 * (com.amazon.dalvilix.common.reader.BookViewManager_KRF). It lays out nothing and draws no text.
 * It opens a MOBI book file by the rule of the book SDK's stand-in (androidsdk.c), reading the same
 * headers (mobi.h): a book whose KF8 part opens there opens with that part's text length as its
 * maximum position, a book without a KF8 part (Mobi 7) with record 0's; others (an encrypted KF8
 * part, not a MOBI book) are refused.
 * It keeps one current position, from 0 to that text length, moved a page of one user location
 * (150 positions) at a time by next/previous page and set by the jumps (go to position or location;
 * first page, cover, table of contents and start reading go to 0). Each draw writes a page of the
 * size last set, filled with the background colour last set, as a 24-bit BMP to the path given.
 * The metadata it answers are the EXTH records of the part it opened (the KF8 part's in a joint book).
 * The other settings are dropped; the book is never fixed layout or a comic and has no
 * table of contents page or big cover; taps hit nothing; table and highlight rectangles, images,
 * togglables and the word iterator are empty; every font is valid.
 */
#include <jni.h>
#include "mobi.h"

#define VIEW(name) Java_com_amazon_dalvilix_common_reader_BookViewManager_1KRF_##name
#define LOCATION 150

static int width, height, position, maxPosition;
static unsigned long background = 0xffffff;
static unsigned char *exth;
static uint32_t exthCount, exthLength;
static int utf8;

static void gotoPosition(int to) {
    position = to < 0 ? 0 : to > maxPosition ? maxPosition : to;
}

JNIEXPORT void JNICALL VIEW(nativeKRFInit)(JNIEnv *env, jclass cls, jstring fontFilename, jstring fontName) {
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidOpenBook)(JNIEnv *env, jobject self, jstring path, jstring previewKey) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL), *error;
    FILE *file = fopen(name, "rb");
    struct mobi mobi;
    int opens = 0;
    const unsigned char *header;
    uint32_t length;
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file != NULL) {
        error = openMobi(file, &mobi);
        opens = error == NULL || strcmp(error, NO_KF8_PART) == 0;
        if (opens) {
            header = error == NULL ? mobi.kf8 : mobi.first;
            length = error == NULL ? mobi.kf8Length : mobi.firstLength;
            maxPosition = (int) be32(header + 4);
            utf8 = be32(header + 28) == 65001;
            free(exth);
            exth = exthCopy(header, length, &exthCount, &exthLength);
            position = 0;
        }
        closeMobi(&mobi);
        fclose(file);
    }
    return opens;
}

JNIEXPORT void JNICALL VIEW(nativeAndroidCloseBook)(JNIEnv *env, jobject self) {
    position = maxPosition = 0;
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidSetComicBook)(JNIEnv *env, jobject self, jboolean value) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidIsFixedLayout)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

/* The text of the EXTH record of the type in the open book, in the book's encoding, or NULL. */
JNIEXPORT jstring JNICALL VIEW(nativeAndroidGetXHMetadataAsString)(JNIEnv *env, jobject self, jint id) {
    uint32_t length = 0;
    const unsigned char *value = exthFind(exth, exthCount, exthLength, (uint32_t) id, &length);
    return value == NULL ? NULL : bookText(env, utf8, value, length);
}

JNIEXPORT void JNICALL VIEW(nativeAndroidSetSize)(JNIEnv *env, jobject self, jint w, jint h) {
    width = w;
    height = h;
}

JNIEXPORT void JNICALL VIEW(nativeAndroidSetMargins)(JNIEnv *env, jobject self, jint horizontal, jint vertical) {
}

JNIEXPORT void JNICALL VIEW(nativeAndroidSetFontSize)(JNIEnv *env, jobject self, jint size) {
}

JNIEXPORT void JNICALL VIEW(nativeAndroidSetLineSpacing)(JNIEnv *env, jobject self, jint spacing) {
}

JNIEXPORT void JNICALL VIEW(nativeAndroidSetBgColor)(JNIEnv *env, jobject self, jint red, jint green, jint blue) {
    background = (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff);
}

JNIEXPORT void JNICALL VIEW(nativeAndroidSetTextColor)(JNIEnv *env, jobject self, jint red, jint green, jint blue) {
}

JNIEXPORT void JNICALL VIEW(nativeAndroidSetLinkColor)(JNIEnv *env, jobject self, jint red, jint green, jint blue) {
}

JNIEXPORT void JNICALL VIEW(nativeKRFSetColumnCount)(JNIEnv *env, jobject self, jint count) {
}

JNIEXPORT void JNICALL VIEW(nativeKRFSetColumnSpacing)(JNIEnv *env, jobject self, jint spacing) {
}

JNIEXPORT jboolean JNICALL VIEW(nativeKRFIsValidFont)(JNIEnv *env, jobject self, jstring font) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL VIEW(nativeKRFLoadCustomFont)(JNIEnv *env, jobject self, jstring file, jstring font) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL VIEW(nativeKRFSetDefaultFont)(JNIEnv *env, jobject self, jstring font) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL VIEW(nativeKRFSetDefaultSansSerifFont)(JNIEnv *env, jobject self, jstring font) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL VIEW(nativeDrawPageInAndroid)(JNIEnv *env, jobject self, jstring path) {
    const char *name;
    FILE *file;
    if (path != NULL) {
        name = (*env)->GetStringUTFChars(env, path, NULL);
        file = fopen(name, "wb");
        (*env)->ReleaseStringUTFChars(env, path, name);
        if (file != NULL) {
            writeBmp(file, width, height, background);
            fclose(file);
        }
    }
}

JNIEXPORT jint JNICALL VIEW(nativeAndroidGetTableMoveRectCount)(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jobject JNICALL VIEW(nativeAndroidGetTableMoveRect)(JNIEnv *env, jobject self, jint index) {
    return NULL;
}

JNIEXPORT jint JNICALL VIEW(nativeAndroidGetHighLightRectanglesCount)(JNIEnv *env, jobject self, jint start, jint end) {
    return 0;
}

JNIEXPORT jobject JNICALL VIEW(nativeAndroidGetHighLightRectangle)(JNIEnv *env, jobject self, jint index) {
    return NULL;
}

JNIEXPORT jint JNICALL VIEW(nativeAndroidGetCurStartPosition)(JNIEnv *env, jobject self) {
    return position;
}

JNIEXPORT jint JNICALL VIEW(nativeAndroidGetCurEndPosition)(JNIEnv *env, jobject self) {
    return position;
}

JNIEXPORT jint JNICALL VIEW(nativeAndroidGetUserLocationForPosition)(JNIEnv *env, jobject self, jint at) {
    return at / LOCATION + 1;
}

JNIEXPORT jint JNICALL VIEW(nativeAndroidGetMaxLocation)(JNIEnv *env, jobject self) {
    return maxPosition / LOCATION + 1;
}

JNIEXPORT void JNICALL VIEW(nativeAndroidGotoPosition)(JNIEnv *env, jobject self, jint to) {
    gotoPosition(to);
}

JNIEXPORT void JNICALL VIEW(nativeAndroidGotoLocation)(JNIEnv *env, jobject self, jint location) {
    gotoPosition((location - 1) * LOCATION);
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidIsNextPagePossible)(JNIEnv *env, jobject self) {
    return position + LOCATION <= maxPosition;
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidIsPreviousPagePossible)(JNIEnv *env, jobject self) {
    return position > 0;
}

JNIEXPORT void JNICALL VIEW(nativeAndroidNextPage)(JNIEnv *env, jobject self) {
    gotoPosition(position + LOCATION);
}

JNIEXPORT void JNICALL VIEW(nativeAndroidPreviousPage)(JNIEnv *env, jobject self) {
    gotoPosition(position - LOCATION);
}

JNIEXPORT void JNICALL VIEW(nativeAndroidGotoFirstPage)(JNIEnv *env, jobject self) {
    position = 0;
}

JNIEXPORT void JNICALL VIEW(nativeAndroidGotoStartReading)(JNIEnv *env, jobject self) {
    position = 0;
}

JNIEXPORT void JNICALL VIEW(nativeAndroidGotoTOC)(JNIEnv *env, jobject self) {
    position = 0;
}

JNIEXPORT void JNICALL VIEW(nativeAndroidGotoCover)(JNIEnv *env, jobject self) {
    position = 0;
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidHasTocPage)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidHasBigCover)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL VIEW(nativeAndroidMouseUp)(JNIEnv *env, jobject self, jint x, jint y, jboolean coords) {
    return -1;
}

JNIEXPORT jbyteArray JNICALL VIEW(nativeAndroidGetImageData)(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT jint JNICALL VIEW(nativeAndroidGetNextImagePosition)(JNIEnv *env, jobject self, jint from) {
    return -1;
}

JNIEXPORT jint JNICALL VIEW(nativeAndroidGetPreviousImagePosition)(JNIEnv *env, jobject self, jint from) {
    return -1;
}

JNIEXPORT jint JNICALL VIEW(nativeKRFGetCurrentPageType)(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidIsNextTogglablePossible)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidIsPreviousTogglablePossible)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidIsTogglableOnPageTurn)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidWordIteratorIsNull)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL VIEW(nativeAndroidWordIteratorGetItem)(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT jint JNICALL VIEW(nativeAndroidWordIteratorGetItemPosition)(JNIEnv *env, jobject self) {
    return -1;
}

JNIEXPORT void JNICALL VIEW(nativeAndroidWordIteratorFirst)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL VIEW(nativeAndroidWordIteratorNext)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL VIEW(nativeAndroidWordIteratorPrevious)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL VIEW(nativeAndroidWordIteratorGotoPosition)(JNIEnv *env, jobject self, jint to) {
}
