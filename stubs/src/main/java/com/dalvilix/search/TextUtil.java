package com.dalvilix.search;

import com.dalvilix.reader.content.search.style.StringItem;

/**
 * Stand-in for the book engine's text helpers.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /** Trims the text and turns every run of white space (line breaks included) into one space. */
    public static String normalize(String text) {
        return text.trim().replaceAll("\\s+", " ");
    }

    /** Looks an attribute value up in the engine's name table; false when it is not a known name. */
    public static boolean parseShortIndex(TextBuffer value, short[] index) {
        index[0] = StringItem.find(value.toString().trim());
        return index[0] != 0;
    }
}
