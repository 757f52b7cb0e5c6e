/*
 * Shortens text to fit a pixel width and ends it with a horizontal ellipsis when it is too wide.
 */
package com.amazon.dalvilix.common.utils;

import com.dalvilix.amazon.system.drawing.Font2;

import java.util.logging.Logger;

public class TextTruncator {

    private static Logger LOGGER = Logger.getLogger(TextTruncator.class.getName());

    public static String truncate(String value, Font2 font, int width) {
        if (value == null) {
            return "";
        }
        if (font == null) {
            return value;
        }
        // horizontal ellipsis
        char c = 0x2026;
        StringBuffer sub = new StringBuffer(value);
        return truncateBuffer(sub, font, width, c);
    }

    /**
     * Edits sub in place. If the text is too wide, it appends c and then removes characters from
     * the end, before c, subtracting each one's width from the measured total until the text fits.
     * It stops before the first character unless that character is the only one. With 10-pixel
     * characters and a width of 30, abcdef becomes ab followed by the ellipsis.
     */
    public static String truncateBuffer(StringBuffer sub, Font2 font, int width, char c) {
        int index = sub.length() - 1;
        String buffer = sub.toString();
        int w = font.stringWidth(buffer);
        if (w > width) {
            sub.append(c);
            String withEllipsis = sub.toString();
            int totalWidth = font.stringWidth(withEllipsis);
            // drop characters before the appended ellipsis until the text fits
            while (true) {
                int cw = font.charWidth(sub.charAt(index));
                sub.deleteCharAt(index);
                totalWidth -= cw;
                if (totalWidth > width && --index > 0) {
                    continue;
                }
                break;
            }
        }
        return sub.toString();
    }
}
