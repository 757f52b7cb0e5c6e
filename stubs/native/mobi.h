/*
 * The book file for the native stand-ins androidsdk.c (the book SDK), k4alib.c (the Fire renderer),
 * iphonelib.c (the iOS renderer) and webreader.c (the KF8 renderer): its PDB record list and records,
 * and the MOBI and EXTH headers of its KF8 part, which is record 0 of a KF8 file, or in a joint MOBI
 * file the record EXTH 121 of record 0 names; a text of the book as a Java string (for the JNI stand-ins);
 * and the blank page bitmap they draw.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EXTH_KF8_HEADER 121
#define NO_KF8_PART "No KF8 part"

struct mobi {
    long fileLength;
    uint32_t count;
    unsigned char *list;      /* the PDB record list, 8 bytes a record */
    unsigned char *first;     /* record 0 */
    uint32_t firstLength;
    unsigned char *kf8;       /* the KF8 part's header record (record 0 in a KF8 file) */
    uint32_t kf8Length;
};

static uint32_t be32(const unsigned char *p) {
    return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

static unsigned char *readAt(FILE *file, long offset, long length) {
    unsigned char *data = length > 0 ? malloc(length) : NULL;
    if (data != NULL && (fseek(file, offset, SEEK_SET) != 0 || fread(data, 1, length, file) != (size_t) length)) {
        free(data);
        data = NULL;
    }
    return data;
}

/* Where the record starts in the file and its length; -1 when there is no such record. */
static long recordAt(const struct mobi *mobi, uint32_t index, long *length) {
    long start, end;
    if (index >= mobi->count) {
        return -1;
    }
    start = be32(mobi->list + 8 * index);
    end = index + 1 < mobi->count ? (long) be32(mobi->list + 8 * (index + 1)) : mobi->fileLength;
    *length = end > start ? end - start : 0;
    return start;
}

static unsigned char *readRecord(FILE *file, const struct mobi *mobi, uint32_t index, uint32_t *length) {
    long size = 0, start = recordAt(mobi, index, &size);
    *length = (uint32_t) size;
    return start < 0 ? NULL : readAt(file, start, size);
}

/* The MOBI header's file version, or 0 when the record holds no MOBI header. */
static uint32_t mobiVersion(const unsigned char *record, uint32_t length) {
    return record != NULL && length >= 40 && memcmp(record + 16, "MOBI", 4) == 0 ? be32(record + 36) : 0;
}

/* The EXTH block of a MOBI header record (NULL when none), with its record count and length. */
static const unsigned char *exthBlock(const unsigned char *record, uint32_t length, uint32_t *count, uint32_t *size) {
    uint32_t start;
    if (length < 132 || !(be32(record + 128) & 0x40)) {
        return NULL;
    }
    start = 16 + be32(record + 20);
    if (start >= length || length - start < 12 || memcmp(record + start, "EXTH", 4) != 0) {
        return NULL;
    }
    *count = be32(record + start + 8);
    *size = be32(record + start + 4);
    return *size < 12 || *size > length - start ? NULL : record + start;
}

/* The data of the first EXTH record of the type in the block (NULL when none), with its length. */
static const unsigned char *exthFind(const unsigned char *exth, uint32_t count, uint32_t size, uint32_t type, uint32_t *length) {
    uint32_t at = 12, i;
    for (i = 0; exth != NULL && i < count && at + 8 <= size; i++) {
        uint32_t recordLength = be32(exth + at + 4);
        if (recordLength < 8 || recordLength > size - at) {
            break;
        }
        if (be32(exth + at) == type) {
            *length = recordLength - 8;
            return exth + at + 8;
        }
        at += recordLength;
    }
    return NULL;
}

/* A copy of the EXTH block of a MOBI header record (NULL when none), with its record count and length. */
static unsigned char *exthCopy(const unsigned char *record, uint32_t length, uint32_t *count, uint32_t *size) {
    const unsigned char *exth = exthBlock(record, length, count, size);
    return exth == NULL ? NULL : memcpy(malloc(*size), exth, *size);
}

#ifdef _JAVASOFT_JNI_H_
/* A Java string of the text in the book's encoding: UTF-8, or else windows-1252. */
static jstring bookText(JNIEnv *env, int utf8, const unsigned char *data, uint32_t length) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) data);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V"), bytes,
                             (*env)->NewStringUTF(env, utf8 ? "UTF-8" : "windows-1252"));
}
#endif

static void closeMobi(struct mobi *mobi) {
    if (mobi->kf8 != mobi->first) {
        free(mobi->kf8);
    }
    free(mobi->first);
    free(mobi->list);
    memset(mobi, 0, sizeof *mobi);
}

/* Reads the book's PDB record list and record 0; gives NULL, or why it is not a MOBI book file. */
static const char *openPdb(FILE *file, struct mobi *mobi) {
    unsigned char pdb[78];
    memset(mobi, 0, sizeof *mobi);
    if (fseek(file, 0, SEEK_END) != 0 || (mobi->fileLength = ftell(file)) < 78 || fseek(file, 0, SEEK_SET) != 0
            || fread(pdb, 1, 78, file) != 78 || memcmp(pdb + 60, "BOOKMOBI", 8) != 0) {
        return "Not a MOBI book";
    }
    mobi->count = (uint32_t) pdb[76] << 8 | pdb[77];
    mobi->list = readAt(file, 78, 8L * mobi->count);
    mobi->first = mobi->list == NULL ? NULL : readRecord(file, mobi, 0, &mobi->firstLength);
    return mobi->first == NULL ? "Not a MOBI book" : NULL;
}

/* Reads the headers of the book's KF8 part; gives NULL, or why the book has none that can be read. */
static const char *openMobi(FILE *file, struct mobi *mobi) {
    uint32_t count = 0, size = 0, length = 0;
    const unsigned char *exth, *value;
    if (openPdb(file, mobi) != NULL || mobiVersion(mobi->first, mobi->firstLength) == 0) {
        return "Not a MOBI book";
    }
    if (mobiVersion(mobi->first, mobi->firstLength) == 8) {
        mobi->kf8 = mobi->first;
        mobi->kf8Length = mobi->firstLength;
    } else {
        exth = exthBlock(mobi->first, mobi->firstLength, &count, &size);
        value = exthFind(exth, count, size, EXTH_KF8_HEADER, &length);
        mobi->kf8 = value == NULL || length < 4 ? NULL : readRecord(file, mobi, be32(value), &mobi->kf8Length);
        if (mobiVersion(mobi->kf8, mobi->kf8Length) != 8) {
            return NO_KF8_PART;
        }
    }
    /* the PalmDOC header's encryption type */
    return (mobi->kf8[12] << 8 | mobi->kf8[13]) != 0 ? "Encrypted book" : NULL;
}

/* Writes a blank page of width x height in the colour (0xRRGGBB) as a 24-bit bottom-up BMP; gives its length. */
static long writeBmp(FILE *file, long width, long height, unsigned long colour) {
    long row = (3 * width + 3) / 4 * 4, size = 54 + row * height, i;
    unsigned char header[54] = {'B', 'M'}, *line = calloc(row + 1, 1);
    /* offset and value of the header's fields, 4 bytes each (little-endian; 26: planes 1, bits 24) */
    unsigned long fields[][2] = {{2, size}, {10, 54}, {14, 40}, {18, width}, {22, height}, {26, 1 | 24 << 16},
                                 {34, row * height}};
    if (line == NULL) {
        return -1;
    }
    for (i = 0; i < 4 * 7; i++) {
        header[fields[i / 4][0] + i % 4] = (unsigned char) (fields[i / 4][1] >> 8 * (i % 4));
    }
    for (i = 0; i < width; i++) {
        /* BMP pixels are blue, green, red */
        line[3 * i] = colour & 0xff;
        line[3 * i + 1] = colour >> 8 & 0xff;
        line[3 * i + 2] = colour >> 16 & 0xff;
    }
    fwrite(header, 1, sizeof header, file);
    for (i = 0; i < height; i++) {
        fwrite(line, 1, row, file);
    }
    free(line);
    return size;
}
