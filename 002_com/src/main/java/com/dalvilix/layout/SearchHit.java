/*
 * Holds one annotation entry: its index, the character and section range and the version and flags
 * copied from the record, plus a name, alternative text and raw data.
 */
package com.dalvilix.layout;

import com.dalvilix.reader.core.format.mobi.annotation.AnnotationRecord;

/**
 * Holds one annotation entry of a book.
 */

public class SearchHit {

    private final int index;

    private final int firstChar;
    private final int lastChar;
    private final int firstSection;
    private final int lastSection;

    private final int version;
    private final int flags;
    private String name;
    private String altText;
    private final byte[] data;

    SearchHit(int index, AnnotationRecord record, String name, String altText, byte[] data) {
        this.index = index;

        this.firstChar = record.getFirstChar();
        this.lastChar = record.getLastChar();
        this.firstSection = record.getFirstSection();
        this.lastSection = record.getLastSection();

        this.version = record.getVersion();
        this.flags = record.getFlags();
        this.name = name;
        this.altText = altText;
        this.data = data;
    }

    // accessors
    int getIndex() {
        return this.index;
    }

    public int getFirstChar() {
        return this.firstChar;
    }

    public int getLastChar() {
        return this.lastChar;
    }

    public int getFirstSection() {
        return this.firstSection;
    }

    public int getLastSection() {
        return this.lastSection;
    }

    public int getVersion() {
        return this.version;
    }

    int getFlags() {
        return this.flags;
    }

    /**
     * Returns the color packed in the flags of a version 4 entry, or white
     * when there is none.
     */
    int getColor() {

        // A colour is decoded only when the version is 4 and the low four flag bits are all set
        // (0xf).
        if (this.version != 4) {
            return 0x00ffffff;
        }

        int colorNum = this.flags & 0x0000000f;
        if (colorNum != 0xf) {
            return 0x00ffffff;
        } else {
            // The flags bytes are rearranged; e.g. flags 0xAABBCC0F give a 0xAA, r 0x0000BB00 and
            // g 0x00CC0000, returning 0x00CCBBAA.
            int a = this.flags & 0xff000000;
            int r = this.flags & 0x00ff0000;
            int g = this.flags & 0x0000ff00;
            return ((a >>> 24) | (r >>> 8) | (g << 8));
        }
    }

    static boolean isValidMask(int flags) {
        // True only when flags has no bits outside 0x107; e.g. 0x105 and 0 pass, while 0x108
        // fails.
        return ((flags & (0x107)) == flags);
    }

    String getAltText() {
        return this.altText;
    }

    public String getText() {
        // The alternative text takes precedence over the name when it is non-null.
        return ((this.altText != null) ? this.altText : this.name);
    }
}
