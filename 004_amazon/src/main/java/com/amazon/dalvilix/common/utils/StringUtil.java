/*
 * String helpers that avoid regular expressions. replaceAll calls replaceNext repeatedly over one
 * StringBuffer, and each call hands back the index where the next search starts. The split helpers
 * cut at every delimiter and keep empty fields.
 */
package com.amazon.dalvilix.common.utils;

import com.amazon.dalvilix.common.utils.logging.AbstractLogger;
import com.amazon.dalvilix.common.utils.logging.LogEventType;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
    
    private static final AbstractLogger logger = AbstractLogger.getLogger("StringUtil");
    private static final LogEventType unsupportedEncoding = new LogEventType("UnsupportedEncodingUTF8", null);

    /**
     * Performs regex-free replacement of all occurrences.
     */
    public static String replaceAll(String targetText, String wordToReplace, String replacementWord) {
        // A null target gives an empty string; wordToReplace must be non-null, or indexOf throws.
        if (targetText == null)
            return "";

        // An empty wordToReplace inserts the replacement at every position, one step at a time.
        StringBuffer mainWord = new StringBuffer(targetText);
        int startPos = 0;

        do {
            startPos = replaceNext(mainWord, wordToReplace, replacementWord, startPos);
        } while (startPos != -1);

        return mainWord.toString();
    }
    
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Performs a single replace step, returns integer location start for next search.
     */
    private static int replaceNext(StringBuffer mainWord, String wordToReplace, 
            String replacementWord, int startPos) {
        // For example, replaceAll("aXbX", "X", "YY") finds X at 1, giving "aYYbX" and a next start
        // of 3, then finds X at 4, giving "aYYbYY", then stops at 6.
        int loc = mainWord.indexOf(wordToReplace, startPos);
        if (loc == -1 || startPos > mainWord.length()) {
            return -1;
        }
        else {
            mainWord.replace(loc, loc + wordToReplace.length(), replacementWord);
            // Skipping past the replacement keeps it from being rescanned, so a replacement that
            // contains the target can't loop. With an empty target, replaceAll("ab", "", "-")
            // gives "-a-b-": at start 6 indexOf still reports 5, and the startPos > length check
            // ends the loop.
            return loc + replacementWord.length() + (wordToReplace.length() == 0 ? 1 : 0);
        }
    }

    /**
     * Splits string into array w/ char separator. 
     */
    public static String[] split(String text, char delimiter) { 
        List list = splitToList(text, delimiter);
        return (String[]) list.toArray(new String[0]);
    }
    
    public static List splitToList(String text, char delimiter) { 
        List list = new ArrayList();
        // Null or empty text gives an empty list, not a list holding one empty string.
        if (text == null || text.length() <= 0) {
            return list;
        }
        int loc = text.indexOf(delimiter);
        int oldloc = 0;
        while (loc >= 0) {
            list.add(text.substring(oldloc, loc));
            oldloc = loc + 1;
            loc = text.indexOf(delimiter, oldloc);
        }
        // The tail after the last delimiter is always added, so "a,,b" gives [a, "", b] and "a,"
        // gives [a, ""].
        list.add(text.substring(oldloc));
        return list;
    }

}
