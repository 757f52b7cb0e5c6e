/*
 * Picks the title to show for a book: the value of the first extra metadata field of type 503 wins
 * over the metadata's own title, and an empty value there is replaced by a fixed message.
 */
package com.amazon.epub.reader.util;

import com.mobi.lib.book.model.BookMetadata;
import com.mobi.lib.book.model.fields.ExtraField;

public class BookTitleReader {

    protected BookMetadata book = null;

    public BookTitleReader(BookMetadata bookfile) {
        if (bookfile == null) { throw new RuntimeException("Mobibook.constructor: argument cannot be null!"); }
        this.book = bookfile;
    }

    /**
     * Returns null both when the book has no extra fields array and when no field has the
     * requested type.
     */
    private String findField(int fieldType) {
        ExtraField[] extraFields = book.getExtraFields();
        if (extraFields == null)
            return null;
        for (int i = 0; i < extraFields.length; i++) {
            ExtraField field = extraFields[i];
            if (field.getType() == fieldType) {
                return field.getValue();
            }
        }

        return null;
    }

    public String getTitle() {
        String title = findField(503); // if there is an updated title, use that
        // otherwise use the given title in the book
        // metadata
        if (title != null) {
            if ("".equals(title)) {
                title = "Server inserted empty string as updatedTitle";
            }
            return title;
        }
        return book.getTitle();
    }
}
