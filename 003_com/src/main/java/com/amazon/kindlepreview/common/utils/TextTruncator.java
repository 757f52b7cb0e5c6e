package com.amazon.kindlepreview.common.utils;

import com.dalvilix.amazon.system.drawing.Font2;

import java.util.logging.Logger;

/**
 * Utility class to truncate input text.
 *
 */
public class TextTruncator {
    /**
     * Fits text to a pixel width by trimming from the end and appending an ellipsis.
     */
    private static Logger LOGGER =
    Logger.getLogger(TextTruncator.class.getName());

    /**
     * Truncates input text to fit within maximum allowable width for the
     * provided font.
     *
     * @param inputStr The string to be truncated.
     * @param font The font with which the string will be rendered.
     * @param maxWidthInPixels The maximum allowable width in pixels.
     *
     * @return Returns the truncated string or the same string if it fits within
     *         the allowable width.
     */
    public static String truncate(
        final String inputStr,
        final Font2 font,
        final int maxWidthInPixels) {

        String returnString = "";
        if (inputStr == null) {
            return returnString;
        } else if (font == null) {
            // With no font the width cannot be measured, so the text is returned unchanged.
            returnString = inputStr;
        } else {
            returnString =
                truncateBuffer(new StringBuffer(inputStr),
                    font,
                    maxWidthInPixels,
                    '\u2026');
        }

        return returnString;
    }

    /**
     * Truncates a StringBuffer to fit within a maximum allowed width for the
     * provided font.
     *
     * @param buf A StringBuffer with the text that requires truncation.
     * @param font The font with which the buffer will be rendered.
     * @param maxWidthInPixels The maximum allowable width in pixels.
     * @param truncateChar The character that will replace the truncated text.
     *
     * @return Returns the truncated string or the same string if it fits within
     *         the allowable width.
     */
    public static String truncateBuffer(final StringBuffer buf,
        final Font2 font,
        final int maxWidthInPixels,
        final char truncateChar) {
        // Index of the last original character. The ellipsis appended below sits just after it.
        int stringLength = buf.length() - 1;
        int stringWidth = 0;
        char currentChar;
        String text = buf.toString();
        stringWidth = font.stringWidth(text);

        if (stringWidth > maxWidthInPixels) {
            // The ellipsis is added first so that the width measured includes it. Characters
            // before it are then removed one by one.
            buf.append(truncateChar);
            text = buf.toString();
            stringWidth = font.stringWidth(text);

            do {
                currentChar = buf.charAt(stringLength);
                buf.deleteCharAt(stringLength);
                // The width is reduced per character instead of being remeasured, so kerning and
                // ligatures can make the result inexact.
                stringWidth -= font.charWidth(currentChar);
            } while (stringWidth > maxWidthInPixels && --stringLength > 0);

        }

        return buf.toString();
    }

}
