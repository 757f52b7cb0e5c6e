package com.amazon.epub.reader.util;

import com.amazon.epub.reader.font.MixedFont;

public class TextTruncator {

    /** Given text and a font, truncates the text to fit within size pixels */
    public static String truncate(String text, MixedFont font, int size) {
        if (text == null) return "";
        if (font == null) return text;
        StringBuffer buf = new StringBuffer(text);
        return truncateBuffer(buf, font, size, '\u2026');
    }

    // Given a string buffer containing a string representation truncates
    // the string and appends the ellipsis character so that
    // the string + ellipsis fits within size pixels 
    public static String truncateBuffer(StringBuffer buf, MixedFont font, int size, char ellipsis) {
        // Index of the last original character; the ellipsis appended below sits after it, so
        // deletions remove text while keeping the ellipsis.
        int startEnd = buf.length() -1; // position of last char
        int widthOfChars = font.stringWidth(buf.toString()); // starting pixel width
        if (widthOfChars > size) { // truncate only when width is exceeded
            buf.append(ellipsis); // appends the ellipsis character
            // Measured again with the ellipsis because the loop subtracts single char widths from
            // this total.
            widthOfChars = font.stringWidth(buf.toString()); // current pixel width
            do {
                int widthOfEnd = font.charWidth(buf.charAt(startEnd));
                buf.deleteCharAt(startEnd);
                widthOfChars -= widthOfEnd; // adjust pixel width
            } while (widthOfChars > size && --startEnd > 0); // truncate at most length - 1 characters
        }
        return buf.toString();
    }

}
