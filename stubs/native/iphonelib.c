/*
 * Stand-in for lib/iphonelib.jni, the native page renderer of the iPhone and iPad views
 * (BookViewManager_Iphone), which draws each page into a bitmap file. This stand-in lays out
 * nothing. init finds the book (the PDB file of type BOOKMOBI, read through mobi.h) in the
 * directory it is given and takes the book's maximum position from its text length (record 0); one
 * position is kept, and the navigation calls move it within 0 and that maximum, a page being taken
 * to span one position for each 10x20 pixels of the size set. drawPageInIphone writes a blank
 * (white) BMP of the size set as "a.bmp" in the book's directory. Start reading and the cover go
 * to position 0; the book's guide, table of contents and text are not read, taps hit nothing, and
 * the font and paragraph settings are accepted and dropped. Videos: the book's records from its
 * first resource record on that hold a video file, known by its container header (an MP4/M4V
 * "ftyp" box, an MPEG program stream's pack header, an MPEG transport stream's sync bytes), are
 * listed by their record numbers and written, as asked, to "media<record>.<extension>" in the
 * directory the listing was given, their type code returned; as the text is not read, each video's
 * tag position is given as 0.
 */
#include <jni.h>
#include <dirent.h>
#include "mobi.h"

#define VIEW(name) Java_com_amazon_epub_reader_wrapper_BookViewManager_1Iphone_##name

static struct {
    char dir[4096];    /* the book's directory, as init gets it (ending in a separator) */
    char videos[4096]; /* where the videos go, as GetVideoRecIndices gets it */
    FILE *book;        /* the book file found there, NULL when none is open */
    struct mobi mobi;  /* its record list and record 0 */
    int width, height; /* the page size set */
    int position, max; /* the position kept, and the book's maximum */
    jlong opened;      /* books opened so far: the handle of the open one */
} view;

static void closeBook(void) {
    if (view.book != NULL) {
        fclose(view.book);
    }
    closeMobi(&view.mobi);
    view.book = NULL;
    view.position = view.max = 0;
}

/* The video type code of a record's start (41 mp4, 42 m4v, 43 mpg, 46 ts), 0 for no video. */
static int videoType(const unsigned char *data, long length) {
    if (length >= 12 && memcmp(data + 4, "ftyp", 4) == 0) {
        return memcmp(data + 8, "M4V", 3) == 0 ? 42 : 41;
    }
    if (length >= 4 && memcmp(data, "\0\0\1\xba", 4) == 0) {
        return 43;
    }
    if (length >= 377 && data[0] == 0x47 && data[188] == 0x47 && data[376] == 0x47) {
        return 46;
    }
    return 0;
}

/* The video type code of the book's record, 0 for no video (or no such record). */
static int recordType(uint32_t index) {
    long length = 0, start = recordAt(&view.mobi, index, &length);
    unsigned char *data = start < 0 ? NULL : readAt(view.book, start, length < 377 ? length : 377);
    int type = data == NULL ? 0 : videoType(data, length < 377 ? length : 377);
    free(data);
    return type;
}

static const char *extension(int type) {
    return type == 41 ? "mp4" : type == 42 ? "m4v" : type == 43 ? "mpg" : "ts";
}

/* Gives the record numbers of the book's videos into found (at most max); returns their count. */
static int listVideos(int *found, int max) {
    int count = 0;
    /* from the first resource record that record 0 names */
    for (uint32_t i = view.mobi.firstLength >= 112 ? be32(view.mobi.first + 108) : view.mobi.count;
            count < max && i < view.mobi.count; i++) {
        if (recordType(i) != 0) {
            found[count++] = (int) i;
        }
    }
    return count;
}

JNIEXPORT jlong JNICALL VIEW(init)(JNIEnv *env, jobject self, jstring temporaryFilePath) {
    const char *dir = (*env)->GetStringUTFChars(env, temporaryFilePath, NULL);
    char path[4400];
    DIR *listing;
    struct dirent *entry;
    snprintf(view.dir, sizeof view.dir, "%s", dir);
    (*env)->ReleaseStringUTFChars(env, temporaryFilePath, dir);
    closeBook();
    listing = opendir(view.dir);
    while (listing != NULL && view.book == NULL && (entry = readdir(listing)) != NULL) {
        snprintf(path, sizeof path, "%s%s", view.dir, entry->d_name);
        view.book = fopen(path, "rb");
        if (view.book != NULL && (openPdb(view.book, &view.mobi) != NULL || view.mobi.firstLength < 8)) {
            closeBook();
        }
    }
    if (listing != NULL) {
        closedir(listing);
    }
    if (view.book == NULL) {
        return -1;
    }
    view.max = (int) be32(view.mobi.first + 4);
    return ++view.opened;
}

JNIEXPORT void JNICALL VIEW(nativecloseBookIphone)(JNIEnv *env, jobject self, jlong handle) {
    closeBook();
}

JNIEXPORT void JNICALL VIEW(nativesetSize)(JNIEnv *env, jobject self, jint width, jint height, jlong handle) {
    view.width = width;
    view.height = height;
}

JNIEXPORT void JNICALL VIEW(nativesetFontSize)(JNIEnv *env, jobject self, jint val, jlong handle) {
}

JNIEXPORT jboolean JNICALL VIEW(nativesetDefaultParagraphSpacing)(JNIEnv *env, jobject self, jint spacing, jlong handle) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL VIEW(nativeenableHighResolutionImages)(JNIEnv *env, jobject self, jboolean value, jlong handle) {
}

JNIEXPORT jboolean JNICALL VIEW(nativesetDefaultParagraphIndentation)(JNIEnv *env, jobject self, jint value, jlong handle) {
    return JNI_FALSE;
}

/* Writes the blank page: a white 24-bit BMP of the size set. */
JNIEXPORT void JNICALL VIEW(nativedrawPageInIphone)(JNIEnv *env, jobject self, jlong handle) {
    char path[4200];
    FILE *file;
    snprintf(path, sizeof path, "%sa.bmp", view.dir);
    file = fopen(path, "wb");
    if (file != NULL) {
        writeBmp(file, view.width > 0 ? view.width : 1, view.height > 0 ? view.height : 1, 0xffffff);
        fclose(file);
    }
}

static int pageSpan(void) {
    int span = (view.width / 10) * (view.height / 20);
    return span > 0 ? span : 1;
}

static void moveTo(int position) {
    view.position = position < 0 ? 0 : position > view.max ? view.max : position;
}

JNIEXPORT jint JNICALL VIEW(nativegetCurrentStartPosition)(JNIEnv *env, jobject self, jlong handle) {
    return view.position;
}

JNIEXPORT jint JNICALL VIEW(nativegetCurrentPosition)(JNIEnv *env, jobject self, jlong handle) {
    return view.position + pageSpan() - 1 < view.max ? view.position + pageSpan() - 1 : view.max;
}

JNIEXPORT jint JNICALL VIEW(nativegetMaxPosition)(JNIEnv *env, jobject self, jlong handle) {
    return view.max;
}

JNIEXPORT jboolean JNICALL VIEW(nativeisNextPagePossible)(JNIEnv *env, jobject self, jlong handle) {
    return view.position + pageSpan() <= view.max;
}

JNIEXPORT jboolean JNICALL VIEW(nativeisPreviousPagePossible)(JNIEnv *env, jobject self, jlong handle) {
    return view.position > 0;
}

JNIEXPORT void JNICALL VIEW(nativenextPage)(JNIEnv *env, jobject self, jlong handle) {
    if (view.position + pageSpan() <= view.max) {
        moveTo(view.position + pageSpan());
    }
}

JNIEXPORT void JNICALL VIEW(nativepreviousPage)(JNIEnv *env, jobject self, jlong handle) {
    moveTo(view.position - pageSpan());
}

JNIEXPORT void JNICALL VIEW(nativefirstPage)(JNIEnv *env, jobject self, jlong handle) {
    moveTo(0);
}

JNIEXPORT void JNICALL VIEW(nativegotoPosition)(JNIEnv *env, jobject self, jint pos, jlong handle) {
    moveTo(pos);
}

JNIEXPORT jboolean JNICALL VIEW(nativegotoStartReading)(JNIEnv *env, jobject self, jboolean assumeVisualLocale, jlong handle) {
    moveTo(0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL VIEW(nativegotoTOC)(JNIEnv *env, jobject self, jlong handle) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL VIEW(nativegotoCover)(JNIEnv *env, jobject self, jlong handle) {
    moveTo(0);
}

JNIEXPORT jlong JNICALL VIEW(nativemouseUp)(JNIEnv *env, jobject self, jint x, jint y, jlong handle) {
    return -1;
}

JNIEXPORT jintArray JNICALL VIEW(nativeGetVideoRecIndices)(JNIEnv *env, jobject self, jstring name, jlong handle) {
    const char *dir = (*env)->GetStringUTFChars(env, name, NULL);
    int found[1024], count;
    jintArray videos;
    snprintf(view.videos, sizeof view.videos, "%s", dir);
    (*env)->ReleaseStringUTFChars(env, name, dir);
    count = listVideos(found, 1024);
    videos = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, videos, 0, count, found);
    return videos;
}

/* Pairs of a video's record number and its tag's position (0: the text is not read). */
JNIEXPORT jintArray JNICALL VIEW(nativeGetVideoTagPositions)(JNIEnv *env, jobject self, jlong handle) {
    int found[1024], pairs[2048], count = listVideos(found, 1024);
    jintArray positions = (*env)->NewIntArray(env, 2 * count);
    for (int i = 0; i < count; i++) {
        pairs[2 * i] = found[i];
        pairs[2 * i + 1] = 0;
    }
    (*env)->SetIntArrayRegion(env, positions, 0, 2 * count, pairs);
    return positions;
}

/* Writes the video of the record to media<id>.<extension> where the videos go; gives its type code. */
JNIEXPORT jlong JNICALL VIEW(nativedownloadVideo)(JNIEnv *env, jobject self, jlong id, jlong handle) {
    char path[4200];
    int type = recordType((uint32_t) id);
    uint32_t length;
    unsigned char *data = type == 0 ? NULL : readRecord(view.book, &view.mobi, (uint32_t) id, &length);
    FILE *file;
    if (data == NULL) {
        return -1;
    }
    snprintf(path, sizeof path, "%smedia%ld.%s", view.videos, (long) id, extension(type));
    file = fopen(path, "wb");
    if (file != NULL) {
        fwrite(data, 1, length, file);
        fclose(file);
    }
    free(data);
    return file != NULL ? type : -1;
}

JNIEXPORT jlong JNICALL VIEW(nativedownloadMultimedia)(JNIEnv *env, jobject self, jlong id, jlong handle) {
    return VIEW(nativedownloadVideo)(env, self, id, handle);
}
