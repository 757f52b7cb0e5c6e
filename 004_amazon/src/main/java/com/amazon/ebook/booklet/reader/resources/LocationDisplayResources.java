/*
 * A resource bundle with one entry: the key "location.number.format" maps to a single integer
 * NumberFormat built once at class load, which every lookup then shares.
 */
package com.amazon.ebook.booklet.reader.resources;

import java.text.NumberFormat;
import java.util.ListResourceBundle;

public class LocationDisplayResources extends ListResourceBundle {

    private static Object[][] contents = { { "location.number.format", getLocationFormat() } };

    private static NumberFormat getLocationFormat() {
        NumberFormat instance = NumberFormat.getIntegerInstance();
        // With grouping off, a location such as 12345 prints as "12345" rather than "12,345", and
        // fractions are rounded to whole numbers.
        instance.setGroupingUsed(false);
        return instance;
    }

    @Override
    protected Object[][] getContents() {
        return contents;
    }
}
