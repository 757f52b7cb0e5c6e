/*
 * Holds descriptive data for one book: values read on demand from a metadata handle when one was
 * given, plus title, language and layout strings set afterwards by BookDocument. When built from a
 * path alone, it falls back to empty strings, null chapters and no cover, and shows the path as
 * its name.
 */
package com.amazon.dalvilix.common.reader;

import com.dalvilix.pagination.BookMetadata;
import com.dalvilix.engine.mobi.format.pagination.records.Chapter;

public class BookInfo {
    /**
     * Set only by the path constructor; null when the object is built from metadata.
     */
    String filePath;
    private BookMetadata document;
    /**
     * Stays 0 unless set; BookDocument sets it only for MOBI 8 books.
     */
    private int languageCode = 0;
    private String title;
    private String bookType;
    private String regionMagnification;
    private String fixedLayoutValue;

    public BookInfo(String path) {
        document = null;
        filePath = path;
    }

    public BookInfo(BookMetadata document) {
        this.document = document;
    }

    public String getDescription() {
        String value = "";
        if (document != null) {
            value = document.getDescription();
        }
        return value;
    }

    /**
     * Returns null, not an empty array, when there is no metadata.
     */
    public Chapter[] getChapters() {
        Chapter[] chapters = null;
        if (document != null) {
            chapters = document.getChapters();
        }
        return chapters;
    }

    public String getSubtitle() {
        String subTitle = "";
        if (document != null) {
            subTitle = document.getSubtitle();
        }
        return subTitle;
    }

    /**
     * Prefers the metadata display name, then the file path, then an empty string.
     */
    public String getDisplayName() {
        String name = "";
        if (document != null) {
            name = document.getDisplayName();
        } else if (filePath != null) {
            name = filePath;
        }
        return name;
    }

    /**
     * Package access lets readers in this package reach the underlying handle.
     */
    BookMetadata getDocumentHandle() {
        return document;
    }

    public boolean hasCoverImage() {
        boolean present = false;
        if (document != null) {
            present = document.hasCover();
        }
        return present;
    }

    public void setLanguageCode(int value) {
        languageCode = value;
    }

    public int getLanguageCode() {
        return languageCode;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getTitle() {
        return title;
    }

    public void setBookType(String value) {
        bookType = value;
    }

    public String getBookType() {
        return bookType;
    }

    public void setRegionMagnification(String value) {
        regionMagnification = value;
    }

    public String getRegionMagnification() {
        return regionMagnification;
    }

    public void setFixedLayoutValue(String value) {
        fixedLayoutValue = value;
    }

    public String getFixedLayoutValue() {
        return fixedLayoutValue;
    }
}
