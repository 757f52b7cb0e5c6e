/*
 * An English resource bundle that maps the clippings date-format key to one shared
 * SimpleDateFormat that prints full weekday, full month name, two-digit day, four-digit year and
 * 12-hour time with an AM/PM marker.
 */
package com.amazon.ebook.booklet.reader.resources;

import java.text.SimpleDateFormat;
import java.util.ListResourceBundle;

public class ReaderResources_en extends ListResourceBundle {

    final static Object[][] contents = { { "gui.reader_clippings.date.format",
            new SimpleDateFormat("EEEE, MMMM dd, yyyy, hh:mm aa"), } };

    public Object[][] getContents() {
        return contents;
    }
}
