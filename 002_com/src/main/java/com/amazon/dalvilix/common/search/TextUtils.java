package com.amazon.dalvilix.common.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers used by the search.
 */
final class TextUtils
{
    /**
     * This method removes punctuation from the text passed in. It does not
     * handle sophisticated cases like apostrophes or hyphens, so an attempt to
     * implement one of those uses cases will probably just remove the
     * punctuation and leave the whole word there (for example don't will become
     * dont almost regardless of the implementation).
     *
     * @param text the text to remove punctuation from
     * @return the text with punctuation removed
     */
    static String stripPunctuation(String text)
    {
        StringBuffer strippedText = null;
        for (int i = 0; i < text.length(); i++) {
            if (isPunctuation(text.charAt(i))) {
                if (strippedText == null) {
                    strippedText = new StringBuffer(text.substring(0, i));
                }
            }
            else if (strippedText != null) {
                strippedText.append(text.charAt(i));
            }
        }
        return strippedText == null ? text : strippedText.toString();
    }

    /**
     * Checks to see if the passed in character is one of the punctuation
     * characters from ASCII which are !"#$%&'()*+,-./:;<=>?@[\]^_`{|}~,
     * or a character in the ranges U+007F to U+009F and U+00A1 to U+00BF
     *
     * @param c the character to check
     * @return true if the character is in one of these ranges, false
     *            otherwise
     */
    static boolean isPunctuation(char c)
    {
        return (c >= '!' && c <= '/') || (c >= ':' && c <= '@') ||
                (c >= '[' && c <= '`') || (c >= '{' && c <= '\u009f') ||
                (c >= '\u00a1' && c <= '\u00bf');
    }

    /**
     * Splits the text into a list of words
     *
     * @param text the text to split up
     * @return the list of words
     */
    static List<char[]> splitWords(final String text)
    {
        final String trimmed = text.trim();
        final List<char[]> words = new ArrayList<char[]>(5);
        int startWord = 0;
        boolean swallowSpaces = false;
        for (int i = 0; i < trimmed.length(); i++) {
            if (isWhitespace(trimmed.charAt(i))) {
                if (!swallowSpaces) {
                    words.add(trimmed.substring(startWord, i).toCharArray());
                    swallowSpaces = true;
                }
                startWord = i + 1;
            }
            else {
                swallowSpaces = false;
            }
        }
        if (startWord < trimmed.length()) {
            words.add(trimmed.substring(startWord).toCharArray());
        }
        return words;
    }

    /**
     * Takes in a character and determines of if its whitespace.
     *
     * @param c the character to check for whitespace
     * @return true if the character is whitespace, false otherwise
     */
    static boolean isWhitespace(char c)
    {
        switch (c) {
            case 0xa0:

            case '\u0009':
            case '\n':
            case '\u000c':
            case '\r':
            case '\u0020':
                return true;
            default:
                return false;
        }
    }
}
