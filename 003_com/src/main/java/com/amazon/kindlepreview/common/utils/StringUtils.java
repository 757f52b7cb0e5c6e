package com.amazon.kindlepreview.common.utils;

import com.amazon.kindlepreview.common.utils.log.LogEvent;
import com.amazon.kindlepreview.common.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for string operations
 */
public class StringUtils {
    private static final Logger2 LOGGER = Logger2.getLogger("StringUtil");
    
    /**
     * Indicates that UTF-8 encoding is not supported.
     */
    private static final LogEvent UNSUPPORTED_ENCODING_ERROR =
            new LogEvent("UnsupportedEncodingUTF8", null);
    
    /**
     * Replace All target patterns w/ the replace string in input string
     * 
     * @param s Original string
     * @param target is the target pattern being replaced w/
     * @param replacement is the replacement string
     * @return Modified string w/ all the target patterns replaces w/ 
     *         replacestring
     */
    public static String replaceAll(String s, String target,
            String replacement) {
        // do checks on input string 
        if (s == null) {
            // A null input gives "" rather than null.
            return "";
        }

        // allocate string buffer and initialize 
        StringBuffer sb = new StringBuffer(s);
        int from = 0;
        do {
            // Searching resumes after the inserted replacement, so a replacement that contains the
            // target does not loop forever. An empty target inserts the replacement at every
            // position, one step at a time.
            from = replaceNext(sb, target, replacement, from);
        } while (from != -1);

        // return toString of string buffer
        return sb.toString();
    }

    /**
     * Replace the next target string w/ the replace string starting from the
     * indexed offset in string buffer
     * 
     * @param sb StringBuffer original string
     * @param target Target pattern being replaced w/
     * @param replacement The replacement string
     * @param fromIndex The starting point from where we want to replace the 
     *            pattern
     * @return Starting index from where next replacement should be attempted
     */
    private static int replaceNext(StringBuffer sb, String target,
            String replacement, int fromIndex) {

        // get the index from where target pattern was found, if not found, 
        // return fixed value
        int idx = sb.indexOf(target, fromIndex);
        if (idx == -1 || fromIndex > sb.length()) {
            return -1; // indicating end of string
        }

        // replace the target string w/ the replace string
        sb.replace(idx, idx + target.length(), replacement);

        // return the offset at which replace string was inserted in the 
        // source string
        return idx + replacement.length() + (target.length() == 0 ? 1 : 0);
    }

    /**
     * Check the string for null or zero length
     * 
     * @param input
     * @return true|false if the string input is null/ is of zero length
     */
    public static boolean isEmpty(String input) {
        return (input == null || input.length() == 0);
    }

    /**
     * Splits the input string based on the delimiter provided
     * 
     * @param input The input string to be split
     * @param delim The delimiter used to split the input string
     * @return A string array of split values
     */
    public static String[] split(String input, char delim) {
        // Delimiters at the edges produce empty elements, for example "a,,b," gives
        // ["a","","b",""].
        return (String[]) splitToList(input, delim).toArray(new String[0]);
    }

    /**
     * Splits the input string based on the delimiter provided
     * 
     * @param input The input string to be split
     * @param delim The delimiter used to split the input string
     * @return A list object 
     *          1. Empty if input string is empty 
     *          2. Non-empty otherwise
     */
    public static List splitToList(String input, char delim) {
        List result = new ArrayList();

        // Check if the input string is empty or null
        if (input == null || input.length() <= 0) {
            // Empty or null input gives an empty list, but a lone delimiter gives two empty
            // strings.
            return result;
        }

        // Continue until it encounters the delimiter
        int delimIndex = input.indexOf(delim);
        int startIndex = 0;

        while (delimIndex >= 0) {
            result.add(input.substring(startIndex, delimIndex));
            startIndex = delimIndex + 1;
            delimIndex = input.indexOf(delim, startIndex);
        }

        // Add the remaining value
        result.add(input.substring(startIndex));
        return result;
    }

}
