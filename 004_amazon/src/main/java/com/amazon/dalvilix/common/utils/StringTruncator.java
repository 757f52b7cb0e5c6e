package com.amazon.dalvilix.common.utils;

import com.dalvilix.amazon.system.drawing.Font2;

import java.util.logging.Logger;

/**
 * Utility class to truncate strings based on size
 *
 */
public class StringTruncator {

    private static Logger logger = Logger.getLogger(StringTruncator.class.getName());

    /**
     * Truncate a string so that its rendered width fits the given width,
     * appending an ellipsis when it was shortened.
     *
     * @param toTruncate
     *            The string (text) to be truncated.
     * @return The truncated String.
     */
    public static String truncate(final String toTruncate, final Font2 pFontRenderer, final int pWidth) {
        if (toTruncate == null) {
            return "";
        }

        if (pFontRenderer == null) {
            return toTruncate;
        }
        final char ellipses = '\u2026'; // a unicode ellipsis
        // The copy is modified in place by the overload, so the caller's string is never changed.
        return truncate(new StringBuffer(toTruncate), pFontRenderer, pWidth, ellipses);
    }

    /**
     * Truncate the buffer in place so that its rendered width fits the given
     * width, appending the given ellipsis character when it was shortened.
     *
     * @return The truncated String.
     */
    public static String truncate(final StringBuffer workingStr, final Font2 pFontRenderer, final int pWidth,
            final char ellipses) {
        // Starts at the last character. Each loop pass removes one character before the appended
        // ellipsis, so the ellipsis is always kept at the end.
        int pos = workingStr.length() - 1;
        if (pFontRenderer.stringWidth(workingStr.toString()) > pWidth) {
            workingStr.append(ellipses);

            // The width is tracked by subtracting per-character widths rather than re-measuring,
            // so kerning between characters is not taken into account.
            int cumImageWidth = pFontRenderer.stringWidth(workingStr.toString());
            while (true) {
                final int currentCharWidth = pFontRenderer.charWidth(workingStr.charAt(pos));
                workingStr.deleteCharAt(pos);

                cumImageWidth = cumImageWidth - currentCharWidth;

                if (cumImageWidth <= pWidth) {
                    break;
                }

                pos--;
                // Stops before removing index 0, so at least the first character and the ellipsis
                // remain even if they are still wider than pWidth.
                if (pos <= 0) {
                    break;
                }

            }
        }
        return workingStr.toString();
    }
}
