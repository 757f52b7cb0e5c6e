package com.dalvilix.mobi;

/**
 * The book's metadata from its EXTH records, as MobiParser.buildMetadata fills it.
 */
public class MetadataBase {
    /**
     * Fields that buildMetadata never fills keep Java's defaults, null or 0.
     */
    public String author;
    public String[] authors;
    public String publisherName;
    public String imprint;
    public String description;
    public String publisher;
    public String updatedTitle;
    public String isbn;
    public String subject;
    public String publishDate;
    public String rights;
    public String asin;
    public int contentType;
    public int documentType;
    public int cdeContentType;
}
