/*
 * Chooses a book's display title: the text of the first record of type 503, scanning records in
 * array order, or the book's name when no such record exists or the book has no records. The
 * constructor rejects a null book.
 */
package com.amazon.epub.reader.swt.support;

import com.amazon.dalvilix.common.reader.BookInfo;
import com.dalvilix.mobi.MobiRecord;

public class UpdatedTitle {

    private BookInfo book = null;

    public UpdatedTitle(BookInfo book) {
        if (book == null) {
            throw new RuntimeException("Mobibook.constructor: argument cannot be null!");
        }
        this.book = book;
    }

    private String findValueByCode(int code) {
        MobiRecord[] records = book.getRecords();
        if (records == null) {
            return null;
        }
        for (int i = 0; i < records.length; i++) {
            MobiRecord entry = records[i];
            if (entry.getType() == code) {
                return entry.getText();
            }
        }
        return null;
    }

    public String getUpdatedTitle() {
        if (book == null) {
            return "";
        }
        String updatedTitle = findValueByCode(503);
        if (updatedTitle != null) {
            // An empty record text still counts as found, so it gets a fixed message instead of
            // falling back to the name.
            if ("".equals(updatedTitle)) {
                updatedTitle = "Server inserted empty string as updatedTitle";
            }
            return updatedTitle;
        }
        return book.getName();
    }
}
