/*
 * Stand-in for lib/iphonelib.jni, the native page renderer of the iPhone and iPad views
 * (BookViewManager_Iphone), which draws each page into a bitmap file. This stand-in lays out
 * nothing. init finds the book (the PDB file of type BOOKMOBI) in the directory it is given and
 * takes the book's maximum position from its text length (record 0); one position is kept, and
 * the navigation calls move it within 0 and that maximum, a page being taken to span one position
 * for each 10x20 pixels of the size set. drawPageInIphone writes a blank (white) BMP of the size
 * set as "a.bmp" in the book's directory. Start reading and the cover go to position 0; the book's
 * guide, table of contents and text are not read, taps hit nothing, and the font and paragraph
 * settings are accepted and dropped. Videos: the book's records from its first resource record on
 * that hold a video file, known by its container header (an MP4/M4V "ftyp" box, an MPEG program
 * stream's pack header, an MPEG transport stream's sync bytes), are listed by their record
 * numbers and written, as asked, to "media<record>.<extension>" in the directory the listing was
 * given, their type code returned; as the text is not read, each video's tag position is given
 * as 0.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VIEW(name) Java_com_amazon_epub_reader_wrapper_BookViewManager_1Iphone_##name

static struct {
    char dir[4096];    /* the book's directory, as init gets it (ending in a separator) */
    char book[4400];   /* the book file found there, "" when none is open */
    char videos[4096]; /* where the videos go, as GetVideoRecIndices gets it */
    int width, height; /* the page size set */
    int position, max; /* the position kept, and the book's maximum */
    jlong opened;      /* books opened so far: the handle of the open one */
} view;

static unsigned long be(const unsigned char *bytes, int count) {
    unsigned long value = 0;
    for (int i = 0; i < count; i++) {
        value = value << 8 | bytes[i];
    }
    return value;
}

/* Reads up to size bytes of the book's record into data; gives the record's length, -1 when none. */
static long readRecord(int index, unsigned char *data, long size) {
    unsigned char header[78], entries[16];
    FILE *file = fopen(view.book, "rb");
    long start, end = -1;
    if (file == NULL) {
        return -1;
    }
    if (fread(header, 1, 78, file) != 78 || index < 0 || index >= (int) be(header + 76, 2)
            || fseek(file, 78 + 8L * index, SEEK_SET) != 0 || fread(entries, 1, 16, file) < 8) {
        fclose(file);
        return -1;
    }
    start = be(entries, 4);
    if (index + 1 < (int) be(header + 76, 2)) {
        end = be(entries + 8, 4);
    } else if (fseek(file, 0, SEEK_END) == 0) {
        end = ftell(file);
    }
    if (end < start || fseek(file, start, SEEK_SET) != 0) {
        fclose(file);
        return -1;
    }
    if (size > end - start) {
        size = end - start;
    }
    size = fread(data, 1, size, file);
    fclose(file);
    return end - start;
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

/* The video type code of the book's record (0 for no video); gives the record's length, -1 when none. */
static int recordType(int index, long *length) {
    unsigned char start[377];
    *length = readRecord(index, start, sizeof start);
    return *length > 0 ? videoType(start, *length < (long) sizeof start ? *length : (long) sizeof start) : 0;
}

static const char *extension(int type) {
    return type == 41 ? "mp4" : type == 42 ? "m4v" : type == 43 ? "mpg" : "ts";
}

/* Gives the record numbers of the book's videos into found (at most max); returns their count. */
static int listVideos(int *found, int max) {
    unsigned char record0[112];
    int count = 0;
    long length = 0;
    if (readRecord(0, record0, sizeof record0) < (long) sizeof record0) {
        return 0;
    }
    for (int i = (int) be(record0 + 108, 4); count < max && length >= 0; i++) {
        if (recordType(i, &length) != 0) {
            found[count++] = i;
        }
    }
    return count;
}

JNIEXPORT jlong JNICALL VIEW(init)(JNIEnv *env, jobject self, jstring temporaryFilePath) {
    const char *dir = (*env)->GetStringUTFChars(env, temporaryFilePath, NULL);
    unsigned char record0[8];
    DIR *listing;
    struct dirent *entry;
    snprintf(view.dir, sizeof view.dir, "%s", dir);
    (*env)->ReleaseStringUTFChars(env, temporaryFilePath, dir);
    view.book[0] = '\0';
    view.position = view.max = 0;
    listing = opendir(view.dir);
    while (listing != NULL && view.book[0] == '\0' && (entry = readdir(listing)) != NULL) {
        char type[8];
        FILE *file;
        snprintf(view.book, sizeof view.book, "%s%s", view.dir, entry->d_name);
        file = fopen(view.book, "rb");
        if (file == NULL || fseek(file, 60, SEEK_SET) != 0 || fread(type, 1, 8, file) != 8
                || memcmp(type, "BOOKMOBI", 8) != 0) {
            view.book[0] = '\0';
        }
        if (file != NULL) {
            fclose(file);
        }
    }
    if (listing != NULL) {
        closedir(listing);
    }
    if (view.book[0] == '\0' || readRecord(0, record0, 8) < 8) {
        view.book[0] = '\0';
        return -1;
    }
    view.max = (int) be(record0 + 4, 4);
    return ++view.opened;
}

JNIEXPORT void JNICALL VIEW(nativecloseBookIphone)(JNIEnv *env, jobject self, jlong handle) {
    view.book[0] = '\0';
    view.position = view.max = 0;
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
    int width = view.width > 0 ? view.width : 1, height = view.height > 0 ? view.height : 1;
    long row = (width * 3L + 3) / 4 * 4, size = 54 + row * height;
    unsigned char header[54] = {'B', 'M'};
    unsigned long fields[][2] = {{2, size}, {10, 54}, {14, 40}, {18, width}, {22, height}, {26, 1 | 24 << 16},
                                 {34, row * height}, {38, 2835}, {42, 2835}};
    unsigned char *white = malloc(row);
    FILE *file;
    for (size_t i = 0; i < sizeof fields / sizeof fields[0]; i++) {
        for (int b = 0; b < 4; b++) {
            header[fields[i][0] + b] = fields[i][1] >> 8 * b;
        }
    }
    snprintf(path, sizeof path, "%sa.bmp", view.dir);
    file = fopen(path, "wb");
    if (file == NULL || white == NULL) {
        free(white);
        if (file != NULL) {
            fclose(file);
        }
        return;
    }
    memset(white, 0xff, row);
    fwrite(header, 1, 54, file);
    for (int y = 0; y < height; y++) {
        fwrite(white, 1, row, file);
    }
    fclose(file);
    free(white);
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
    long length;
    int type = recordType((int) id, &length);
    unsigned char *data;
    FILE *file;
    if (type == 0 || (data = malloc(length)) == NULL) {
        return -1;
    }
    snprintf(path, sizeof path, "%smedia%ld.%s", view.videos, (long) id, extension(type));
    file = fopen(path, "wb");
    if (file != NULL) {
        fwrite(data, 1, readRecord((int) id, data, length), file);
        fclose(file);
    }
    free(data);
    return file != NULL ? type : -1;
}

JNIEXPORT jlong JNICALL VIEW(nativedownloadMultimedia)(JNIEnv *env, jobject self, jlong id, jlong handle) {
    return VIEW(nativedownloadVideo)(env, self, id, handle);
}
