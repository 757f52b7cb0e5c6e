/*
 * Stand-in for lib/androidsdk.jni, the native book SDK behind com.amazon.ebook.androidsdk (which
 * BookManagerFactory.init loads). It opens the KF8 part of a book (a KF8 file, or the KF8 half of
 * a joint MOBI file; mobi.h finds its header) and answers from the PDB, MOBI and EXTH headers: the
 * text length, title, language, EXTH values and the cover image (EXTH 201, counted from the first
 * image record). Positions and user locations are 150 positions apart. It reads no content: the
 * book has no guide, table of contents or skeleton properties. Books without a KF8 part and
 * encrypted books are refused with an AndroidSDKException. Each object's handle is the book it
 * belongs to (shared, freed with the last object), or the resource it holds.
 */
#include <jni.h>
#include "mobi.h"

#define LOCATION_SIZE 150
#define EXTH_COVER 201

struct book {
    int refs;
    char *path;
    jint textLength;
    jint locale;
    int utf8;
    unsigned char *title;
    uint32_t titleLength;
    unsigned char *exth;
    uint32_t exthCount;
    uint32_t exthLength;
    long coverOffset;
    long coverLength;
};

struct resource {
    jsize length;
    unsigned char data[];
};

static void throwError(JNIEnv *env, const char *message, const char *path) {
    char text[4352];
    snprintf(text, sizeof text, "%s: %s", message, path);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/amazon/ebook/androidsdk/AndroidSDKException"), text);
}

static jlong handleOf(JNIEnv *env, jobject object) {
    return (*env)->GetLongField(env, object, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), "handle", "J"));
}

static void setHandle(JNIEnv *env, jobject object, jlong handle) {
    (*env)->SetLongField(env, object, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), "handle", "J"), handle);
}

static struct book *bookOf(JNIEnv *env, jobject object) {
    return (struct book *) (intptr_t) handleOf(env, object);
}

/* Hands the object's book on to a new object, which keeps it open until it is deleted. */
static void share(JNIEnv *env, jobject from, jobject to) {
    struct book *book = bookOf(env, from);
    if (book != NULL) {
        __atomic_add_fetch(&book->refs, 1, __ATOMIC_SEQ_CST);
    }
    setHandle(env, to, (jlong) (intptr_t) book);
}

static void release(JNIEnv *env, jobject object) {
    struct book *book = bookOf(env, object);
    if (book != NULL && __atomic_sub_fetch(&book->refs, 1, __ATOMIC_SEQ_CST) == 0) {
        free(book->path);
        free(book->title);
        free(book->exth);
        free(book);
    }
}

static const unsigned char *bookExth(struct book *book, uint32_t type, uint32_t *length) {
    return exthFind(book->exth, book->exthCount, book->exthLength, type, length);
}

/* Takes the values the SDK answers from the headers of the book's KF8 part. */
static void readBook(const struct mobi *mobi, struct book *book) {
    const unsigned char *header = mobi->kf8, *value;
    uint32_t length = mobi->kf8Length, titleOffset, titleLength;
    book->textLength = (jint) be32(header + 4);
    book->utf8 = be32(header + 28) == 65001;
    if (length >= 96) {
        book->locale = (jint) be32(header + 92);
        titleOffset = be32(header + 84);
        titleLength = be32(header + 88);
        if (titleOffset < length && titleLength <= length - titleOffset) {
            book->title = malloc(titleLength + 1);
            memcpy(book->title, header + titleOffset, titleLength);
            book->titleLength = titleLength;
        }
    }
    book->exth = exthCopy(header, length, &book->exthCount, &book->exthLength);
    /* the cover counts from the first image record that record 0 names (in a joint file the MOBI 7
       part holds the images) */
    value = bookExth(book, EXTH_COVER, &length);
    book->coverOffset = -1;
    if (value != NULL && length >= 4 && mobi->firstLength >= 112
            && (uint64_t) be32(mobi->first + 108) + be32(value) < mobi->count) {
        book->coverOffset = recordAt(mobi, be32(mobi->first + 108) + be32(value), &book->coverLength);
    }
}

#define FACTORY(name) Java_com_amazon_ebook_androidsdk_BookManagerFactory_##name
#define MANAGER(name) Java_com_amazon_ebook_androidsdk_AndroidSDKBookManager_##name
#define SECURITY(name) Java_com_amazon_ebook_androidsdk_AndroidSDKBookSecurityManager_##name
#define METADATA_PROVIDER(name) Java_com_amazon_ebook_androidsdk_AndroidSDKMetadataProvider_##name
#define METADATA(name) Java_com_amazon_ebook_androidsdk_AndroidSDKBookMetadata_##name
#define CONTENT(name) Java_com_amazon_ebook_androidsdk_AndroidSDKContentProvider_##name
#define RESOURCE(name) Java_com_amazon_ebook_androidsdk_AndroidSDKResource_##name
#define SKELETON(name) Java_com_amazon_ebook_androidsdk_AndroidSDKSkeleton_##name

JNIEXPORT void JNICALL FACTORY(openbook)(JNIEnv *env, jobject self, jobject manager, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    struct mobi mobi;
    const char *error = file == NULL ? "Cannot read the book" : openMobi(file, &mobi);
    if (error != NULL) {
        throwError(env, error, name);
    } else {
        struct book *book = calloc(1, sizeof *book);
        readBook(&mobi, book);
        book->refs = 1;
        book->path = strdup(name);
        setHandle(env, manager, (jlong) (intptr_t) book);
    }
    if (file != NULL) {
        closeMobi(&mobi);
        fclose(file);
    }
    (*env)->ReleaseStringUTFChars(env, path, name);
}

JNIEXPORT void JNICALL MANAGER(getmetadataprovider)(JNIEnv *env, jobject self, jobject provider) {
    share(env, self, provider);
}

JNIEXPORT void JNICALL MANAGER(getcontentprovider)(JNIEnv *env, jobject self, jobject provider, jobject securityManager) {
    share(env, self, provider);
}

JNIEXPORT jlong JNICALL MANAGER(getpositionforuserlocation)(JNIEnv *env, jobject self, jlong location) {
    return location > 1 ? (location - 1) * LOCATION_SIZE : 0;
}

JNIEXPORT jlong JNICALL MANAGER(getuserlocationforposition)(JNIEnv *env, jobject self, jlong position) {
    return (position > 0 ? position : 0) / LOCATION_SIZE + 1;
}

JNIEXPORT void JNICALL MANAGER(deletebookmanager)(JNIEnv *env, jobject self) {
    release(env, self);
}

JNIEXPORT void JNICALL SECURITY(deletebooksecuritymanager)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL METADATA_PROVIDER(getbookmetadata)(JNIEnv *env, jobject self, jobject metadata) {
    share(env, self, metadata);
}

/* The text of the EXTH record of the type in the object's book, or NULL. */
static jstring metadataValue(JNIEnv *env, jobject self, uint32_t type) {
    struct book *book = bookOf(env, self);
    uint32_t length;
    const unsigned char *value = book == NULL ? NULL : bookExth(book, type, &length);
    return value == NULL ? NULL : bookText(env, book->utf8, value, length);
}

JNIEXPORT jstring JNICALL METADATA_PROVIDER(getextraheaderasstring)(JNIEnv *env, jobject self, jint type) {
    return metadataValue(env, self, (uint32_t) type);
}

JNIEXPORT jboolean JNICALL METADATA_PROVIDER(hasbigcoverart)(JNIEnv *env, jobject self) {
    struct book *book = bookOf(env, self);
    return book != NULL && book->coverOffset >= 0 && book->coverLength > 0;
}

JNIEXPORT void JNICALL METADATA_PROVIDER(getbigcoverart)(JNIEnv *env, jobject self, jobject cover) {
    struct book *book = bookOf(env, self);
    FILE *file = book == NULL || book->coverOffset < 0 ? NULL : fopen(book->path, "rb");
    unsigned char *data = file == NULL ? NULL : readAt(file, book->coverOffset, book->coverLength);
    struct resource *resource;
    if (file != NULL) {
        fclose(file);
    }
    if (data == NULL) {
        throwError(env, "No cover", book == NULL ? "" : book->path);
        return;
    }
    resource = malloc(sizeof *resource + book->coverLength);
    resource->length = (jsize) book->coverLength;
    memcpy(resource->data, data, book->coverLength);
    free(data);
    setHandle(env, cover, (jlong) (intptr_t) resource);
}

/* The guide is empty: no list handle and no items. */
JNIEXPORT void JNICALL METADATA_PROVIDER(loadallguideitem)(JNIEnv *env, jobject self, jlongArray list) {
    jlong none[2] = {0, 0};
    (*env)->SetLongArrayRegion(env, list, 0, 2, none);
}

JNIEXPORT void JNICALL METADATA_PROVIDER(copyguideitems)(JNIEnv *env, jobject self, jobjectArray items, jlong list) {
}

JNIEXPORT void JNICALL METADATA_PROVIDER(deleteallguideitem)(JNIEnv *env, jobject self, jlong list) {
}

JNIEXPORT void JNICALL METADATA_PROVIDER(deletemetadataprovider)(JNIEnv *env, jobject self) {
    release(env, self);
}

JNIEXPORT jint JNICALL METADATA(getbooksize)(JNIEnv *env, jobject self) {
    return bookOf(env, self)->textLength;
}

JNIEXPORT jstring JNICALL METADATA(getbooktitle)(JNIEnv *env, jobject self) {
    struct book *book = bookOf(env, self);
    return book->title == NULL ? NULL : bookText(env, book->utf8, book->title, book->titleLength);
}

JNIEXPORT jint JNICALL METADATA(getcontentlanguage)(JNIEnv *env, jobject self) {
    return bookOf(env, self)->locale;
}

JNIEXPORT jstring JNICALL METADATA(getasin)(JNIEnv *env, jobject self) {
    return metadataValue(env, self, 113);
}

JNIEXPORT jstring JNICALL METADATA(getcdetype)(JNIEnv *env, jobject self) {
    return metadataValue(env, self, 501);
}

JNIEXPORT jstring JNICALL METADATA(getpublisher)(JNIEnv *env, jobject self) {
    return metadataValue(env, self, 101);
}

/* encrypted books are not opened */
JNIEXPORT jboolean JNICALL METADATA(hasdrm)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL METADATA(deletebookmetadata)(JNIEnv *env, jobject self) {
    release(env, self);
}

JNIEXPORT jboolean JNICALL CONTENT(istableofcontentsavailable)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

/* The skeleton keeps handle 0: the book's pages have no properties here. */
JNIEXPORT void JNICALL CONTENT(getskeleton)(JNIEnv *env, jobject self, jobject skeleton, jlong id) {
}

JNIEXPORT void JNICALL CONTENT(deletenativehandle)(JNIEnv *env, jobject self) {
    release(env, self);
}

JNIEXPORT jbyteArray JNICALL RESOURCE(getcontent)(JNIEnv *env, jobject self) {
    struct resource *resource = (struct resource *) (intptr_t) handleOf(env, self);
    jbyteArray bytes = (*env)->NewByteArray(env, resource == NULL ? 0 : resource->length);
    if (resource != NULL) {
        (*env)->SetByteArrayRegion(env, bytes, 0, resource->length, (const jbyte *) resource->data);
    }
    return bytes;
}

JNIEXPORT void JNICALL RESOURCE(deleteresource)(JNIEnv *env, jobject self) {
    free((void *) (intptr_t) handleOf(env, self));
}

JNIEXPORT jstring JNICALL SKELETON(getmetadata)(JNIEnv *env, jobject self, jstring property) {
    return NULL;
}

JNIEXPORT void JNICALL SKELETON(deleteskeleton)(JNIEnv *env, jobject self) {
}
