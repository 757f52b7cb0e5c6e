package com.amazon.dalvilix.common.reader;

import com.dalvilix.layout.BookItem;
import com.dalvilix.mobi.MobiRecord;

/**
 * Describes a book either by path alone or by a loaded book item; the item's values take priority
 * where both exist.
 */
public class BookInfo
{
    String path;
    private BookItem bookItem;
    private int languageCode;
    private String title;
    private String bookType;
    private String regionMagnification;
    private String fixedLayoutValue;
    
    /**
     * With only a path, getName, getUniqueId and hasCoverImage return their empty defaults and
     * getRecords returns null.
     */
    public BookInfo(final String path) {
        this.languageCode = 0;
        this.bookItem = null;
        this.path = path;
    }
    
    /**
     * The path field is left null here, so getPath relies on the item.
     */
    public BookInfo(final BookItem bookItem) {
        this.languageCode = 0;
        this.bookItem = bookItem;
    }
    
    /**
     * Returns an empty string when there is no item.
     */
    public String getName() {
        String title = "";
        if (this.bookItem != null) {
            title = this.bookItem.getTitle();
        }
        return title;
    }
    
    public MobiRecord[] getRecords() {
        MobiRecord[] records = null;
        if (this.bookItem != null) {
            records = this.bookItem.getRecords();
        }
        return records;
    }
    
    /**
     * Returns the item's unique id, or an empty string when there is no item.
     */
    public String getUniqueId() {
        String uniqueId = "";
        if (this.bookItem != null) {
            uniqueId = this.bookItem.getUniqueId();
        }
        return uniqueId;
    }
    
    /**
     * Falls back to the stored path, then to an empty string, so the result is never null when the
     * item returns a non-null path.
     */
    public String getPath() {
        String path = "";
        if (this.bookItem != null) {
            path = this.bookItem.getPath();
        }
        else if (this.path != null) {
            path = this.path;
        }
        return path;
    }
    
    public boolean hasCoverImage() {
        boolean hasCoverImage = false;
        if (this.bookItem != null) {
            hasCoverImage = this.bookItem.hasCoverImage();
        }
        return hasCoverImage;
    }
    
    BookItem getBookItem() {
        return this.bookItem;
    }
    
    /**
     * The book's language code (LCID), 0 until set.
     */
    public void setLanguageCode(final int languageCode) {
        this.languageCode = languageCode;
    }
    
    public int getLanguageCode() {
        return this.languageCode;
    }
    
    /**
     * The title, book type, region magnification and fixed-layout setters store values separately
     * from the item and are not read by getName.
     */
    public void setTitle(String title) {
        this.title=title;
    }
    public String getTitle() {
        return this.title;
    }
    public void setBookType(String bookType) {
        this.bookType=bookType;
    }
    public String getBookType() {
        return this.bookType;
    }
    public void setRegionMagnification(String regionMagnification) {
        this.regionMagnification=regionMagnification;
    }
    public String getRegionMagnification() {
        return this.regionMagnification;
    }
    public void setFixedLayoutValue(String fixedLayoutValue) {
        this.fixedLayoutValue=fixedLayoutValue;
    }
    public String getFixedLayoutValue() {
        return this.fixedLayoutValue;
    }
}
