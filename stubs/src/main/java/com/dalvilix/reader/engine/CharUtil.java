package com.dalvilix.reader.engine;

/**
 * Stand-in for the book engine's character helpers. The classes charClass gives are those the
 * search and the hyphenation test for: 1 consonant letter, 2 vowel letter, 3 punctuation,
 * 4 white space, 0 anything else.
 */
public final class CharUtil {

    private CharUtil() {
    }

    public static int hexValue(char c) {
        return Character.digit(c, 16);
    }

    public static byte charClass(char c) {
        if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
            return 4;
        }
        if (Character.isLetter(c)) {
            char base = com.dalvilix.search.CharTypes.mapped(Character.toLowerCase(c));
            return (byte) ("aeiouy".indexOf(base) >= 0 ? 2 : 1);
        }
        switch (Character.getType(c)) {
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
                return 3;
            default:
                return 0;
        }
    }
}
