package com.amazon.epub.reader.swt.util;

import com.amazon.kindlepreview.common.reader.TocNodeWrapper;
import com.dalvilix.core.format.mobi.header.metadata.MetadataRecord;

/**
 * Provides the updated title for a book
 */
public class TitleResolver {
    /**
     * The book being resolved
     */
    private TocNodeWrapper book = null;

    /**
     * Construct
     * 
     * @param book
     *            the book being resolved. Cannot be null
     */
    public TitleResolver(TocNodeWrapper book) {
        // Rejects null up front, so book is non-null for the lifetime of the instance.
        if (book == null) {
            throw new RuntimeException("Mobibook.constructor: argument cannot be null!");
        }
        this.book = book;
    }

    /**
     * Helper method for getting the value of the first field of the given type
     * 
     * @param fieldType
     *            the type of the field to look for
     * @return a string containing the field value or null if no field exists
     */
    private String findField(int fieldType) {
        // Null entries mean no metadata; with duplicates, the first record of the type wins.
        MetadataRecord[] entries = book.getEntries();
        if (entries == null) {
            return null;
        }
        for (int i = 0; i < entries.length; i++) {
            MetadataRecord entry = entries[i];
            if (entry.getType() == fieldType) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Get the updated title for 'book'.
     * 
     * @return the updated title, or the normal title if none exists
     */
    public String getUpdatedTitle() {
        /*
         * If there is no book, no title. No need for NPE.
         */
        if (book == null) {
            // Unreachable after the constructor check, but kept so the method never throws on a
            // missing book.
            return "";
        }

        // 503 is the field type of the updated title
        String ret = findField(503);
        // A present but empty updated title still takes priority over the node name and is
        // replaced with a visible marker text rather than falling back.
        if (ret != null) {
            
            if ("".equals(ret)) {

                /*
                 * For debugging empty strings in title.
                 */
                ret = "Server inserted empty string as updatedTitle";
            }

            return ret;
        } else {
            // use the normal title if no updated title exists
            return book.getNodeName();
        }
    }
}
