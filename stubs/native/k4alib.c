/*
 * Stand-in for lib/k4alib.jni, the native page renderer of the Kindle Fire views
 * (com.amazon.dalvilix.common.reader.BookViewManager_KRF). It lays out nothing and draws no text.
 * It opens a MOBI book file (PDB) and reads the text length in its MOBI header, the KF8 part's where
 * EXTH 121 names one (the part a Fire view shows); a book with a KF8 part opens only when the book
 * SDK (BookManagerFactory) opens it too, as the view reads such a book's details through that SDK.
 * It keeps one current position, from 0 to that text length, moved a page of one user location
 * (150 positions) at a time by next/previous page and set by the jumps (go to position or location;
 * first page, cover, table of contents and start reading go to 0). Each draw writes a page of the
 * size last set, filled with the background colour last set, as a 24-bit BMP to the path given.
 * The other settings are dropped; the book is never fixed layout or a comic and has no metadata,
 * table of contents page or big cover; taps hit nothing; table and highlight rectangles, images,
 * togglables and the word iterator are empty; every font is valid.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VIEW(name) Java_com_amazon_dalvilix_common_reader_BookViewManager_1KRF_##name
#define LOCATION 150

static int width, height, position, maxPosition;
static unsigned char background[3] = {255, 255, 255};

static unsigned long bigEndian(const unsigned char *bytes, int count) {
    unsigned long value = 0;
    while (count-- > 0) {
        value = (value << 8) | *bytes++;
    }
    return value;
}

/* The byte offset of record index of the PDB file, or 0 when there is none. */
static unsigned long recordOffset(FILE *file, unsigned long index) {
    unsigned char bytes[4];
    if (fseek(file, 76, SEEK_SET) || fread(bytes, 1, 2, file) != 2 || index >= bigEndian(bytes, 2)
            || fseek(file, 78 + 8 * index, SEEK_SET) || fread(bytes, 1, 4, file) != 4) {
        return 0;
    }
    return bigEndian(bytes, 4);
}

/* Reads the MOBI header of the record at offset: its text length, and whether it is a KF8 header. */
static int mobiHeader(FILE *file, unsigned long record, unsigned char header[40], int *kf8) {
    if (record == 0 || fseek(file, record, SEEK_SET) || fread(header, 1, 40, file) != 40
            || memcmp(header + 16, "MOBI", 4)) {
        return -1;
    }
    *kf8 = bigEndian(header + 36, 4) >= 8;
    return (int) bigEndian(header + 4, 4);
}

/*
 * The text length of the book's MOBI header (its KF8 part's where EXTH 121 names one), or -1; kf8
 * tells whether that header is a KF8 one.
 */
static int textLength(const char *path, int *kf8) {
    FILE *file = fopen(path, "rb");
    unsigned char header[40];
    unsigned long first, count, type, size;
    int length;
    if (file == NULL) {
        return -1;
    }
    first = recordOffset(file, 0);
    length = mobiHeader(file, first, header, kf8);
    /* the EXTH header follows the MOBI header */
    if (length >= 0 && !fseek(file, first + 16 + bigEndian(header + 20, 4), SEEK_SET)
            && fread(header, 1, 12, file) == 12 && !memcmp(header, "EXTH", 4)) {
        for (count = bigEndian(header + 8, 4); count > 0 && fread(header, 1, 8, file) == 8; count--) {
            type = bigEndian(header, 4);
            size = bigEndian(header + 4, 4);
            if (type == 121 && size == 12 && fread(header, 1, 4, file) == 4) {
                length = mobiHeader(file, recordOffset(file, bigEndian(header, 4)), header, kf8);
                break;
            }
            if (size < 8 || fseek(file, size - 8, SEEK_CUR)) {
                break;
            }
        }
    }
    fclose(file);
    return length;
}

/*
 * Whether the book SDK opens the book: the Fire view reads a KF8 book's details through it
 * (BookFacade), and has none for a book it refuses.
 */
static int sdkOpens(JNIEnv *env, jstring path) {
    jclass factory = (*env)->FindClass(env, "com/amazon/ebook/androidsdk/BookManagerFactory");
    jmethodID getBookManager = (*env)->GetMethodID(env, factory, "getBookManager",
            "(Ljava/lang/String;)Lcom/amazon/ebook/androidsdk/BookManager;");
    jobject manager = (*env)->CallObjectMethod(env,
            (*env)->NewObject(env, factory, (*env)->GetMethodID(env, factory, "<init>", "()V")), getBookManager, path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    (*env)->CallVoidMethod(env, manager,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager), "dispose", "()V"));
    return 1;
}

static void gotoPosition(int to) {
    position = to < 0 ? 0 : to > maxPosition ? maxPosition : to;
}

/* Writes a page of width x height in the background colour as a 24-bit bottom-up BMP. */
static void writePage(const char *path) {
    int row = (width * 3 + 3) & ~3, x, y;
    unsigned long size = 54 + (unsigned long) row * height;
    unsigned char header[54] = {'B', 'M'}, *line = calloc(row > 0 ? row : 1, 1);
    FILE *file = fopen(path, "wb");
    unsigned long fields[][3] = {{2, size, 4}, {10, 54, 4}, {14, 40, 4}, {18, width, 4}, {22, height, 4},
                                 {26, 1, 2}, {28, 24, 2}, {34, size - 54, 4}};
    if (file == NULL || line == NULL) {
        free(line);
        if (file != NULL) {
            fclose(file);
        }
        return;
    }
    for (x = 0; x < 8; x++) {
        for (y = 0; y < (int) fields[x][2]; y++) {
            header[fields[x][0] + y] = (unsigned char) (fields[x][1] >> (8 * y));
        }
    }
    for (x = 0; x < width; x++) {
        /* BMP pixels are blue, green, red */
        line[3 * x] = background[2];
        line[3 * x + 1] = background[1];
        line[3 * x + 2] = background[0];
    }
    fwrite(header, 1, 54, file);
    for (y = 0; y < height; y++) {
        fwrite(line, 1, row, file);
    }
    fclose(file);
    free(line);
}

JNIEXPORT void JNICALL VIEW(nativeKRFInit)(JNIEnv *env, jclass cls, jstring fontFilename, jstring fontName) {
}

JNIEXPORT jboolean JNICALL VIEW(nativeAndroidOpenBook)(JNIEnv *env, jobject self, jstring path, jstring previewKey) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    int kf8 = 0, length = textLength(file, &kf8);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (length < 0 || (kf8 && !sdkOpens(env, path))) {
        return JNI_FALSE;
    }
    maxPosition = length;
    position = 0;
    return JNI_TRUE;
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

JNIEXPORT jstring JNICALL VIEW(nativeAndroidGetXHMetadataAsString)(JNIEnv *env, jobject self, jint id) {
    return NULL;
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
    background[0] = (unsigned char) red;
    background[1] = (unsigned char) green;
    background[2] = (unsigned char) blue;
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
    const char *file;
    if (path != NULL) {
        file = (*env)->GetStringUTFChars(env, path, NULL);
        writePage(file);
        (*env)->ReleaseStringUTFChars(env, path, file);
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
