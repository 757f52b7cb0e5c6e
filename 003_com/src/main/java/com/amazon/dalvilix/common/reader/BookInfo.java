package com.amazon.dalvilix.common.reader;

import com.dalvilix.pagination.BookMetadata;
import com.dalvilix.engine.mobi.format.pagination.records.Chapter;

/**
 * Book metadata; descriptive getters return empty or null when no metadata handle is attached.
 */
public class BookInfo {
    /**
     * Set only by the path constructor and used as the display name fallback.
     */
    String filePath;
    private BookMetadata document;
    private int pageIndex = 0;
    private String title;
    private String author;
    private String publisher;
    private String language;

    public BookInfo(String path) {
        document = null;
        filePath = path;
    }

    /**
     * filePath stays null on this path, so getDisplayName relies on document.
     */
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
     * Null when there is no document, unlike the string getters, which return "".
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
     * Order: document name, then file path, then "".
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
     * Package-private access to the raw handle; may be null.
     */
    BookMetadata getDocumentHandle() {
        return document;
    }

    public boolean hasCover() {
        boolean present = false;
        if (document != null) {
            present = document.hasCover();
        }
        return present;
    }

    /**
     * Only the MOBI 8 path in BookDocument sets this; otherwise it stays 0.
     */
    public void setPageIndex(int value) {
        pageIndex = value;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthor(String value) {
        author = value;
    }

    public String getAuthor() {
        return author;
    }

    public void setPublisher(String value) {
        publisher = value;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setLanguage(String value) {
        language = value;
    }

    public String getLanguage() {
        return language;
    }
}
