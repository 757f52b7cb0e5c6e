package com.amazon.dalvilix.common.language;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * LanguageTag determines whether a language tag (special case of a locale tag) complies with RFC 3066 or successor, and
 * provides related functions.
 * 
 * For documentation of BCP 47 refer to:<br>
 * http://www. ietf.org/rfc/bcp/bcp47.txt
 * 
 * A language tag is composed of a primary subtag, followed by a number of suffix subtags.
 * 
 * An example of the use of this class:
 * <code>LanguageTag.isValid("123");                              // return false<br>
 * LanguageTag.get(LanguageTag.EXTENSION, "en");            // return ""<br>
 * LanguageTag.has(LanguageTag.LANGUAGE, "en");             // return true<br>
 * LanguageTag.has(LanguageTag.LANGUAGE, "123");            // return false<br>
 * LanguageTag.isWellFormed("1zz23");                       // return false<br>
 * LanguageTag.isWellFormed("en-a-bbb");                    // return true<br>
 * LanguageTag.isWellFormed("en-a-b-ccc");                  // return false</code>
 */
public class LanguageTag {
    /**
     * Casing constant for primary tag
     */
    public final static int LANGUAGE = 1;
    /**
     * Casing constant for extlang tag
     */
    public final static int EXTLANG = 2;
    /**
     * Casing constant for script tag
     */
    public final static int SCRIPT = 3;
    /**
     * Casing constant for region tag
     */
    public final static int REGION = 4;
    /**
     * Casing constant for variant tag
     */
    public final static int VARIANT = 5;
    /**
     * Casing constant for extension tag
     */
    public final static int EXTENSION = 6;
    /**
     * Casing constant for private use tag
     */
    public final static int PRIVATE = 7;

    /**
     * Type name constants sorted by int
     */
    private final static String[] TYPES = { "grandfathered", "language", "extlang", "script", "region", "variant" };

    /**
     * list of irregular, including deprecated and grandfathered tags that are valid language tags per RFC 3066 but would
     * be invalid per ISO-639 or ISO-3166 tables. Includes the subtags in lowercase
     */
    private static final List irregular = new ArrayList();

    /**
     * Locale and language hash tables
     */
    private static LookupMatcher LOCALE_MATCHER = new LookupMatcher("");
    /**
     * The static block below uses LOCALE_MATCHER and LOCALES. Static initialisers run in source
     * order, so both fields must stay declared above it.
     */
    private static Hashtable LOCALES = new Hashtable();

    protected static final String[] IRREGULARS = { "en-gb-oed", "i-ami", "i-bnn", "i-default", "i-enochian", "i-hak",
            "i-klingon", "i-lux", "i-mingo", "i-navajo", "i-pwn", "i-tao", "i-tay", "i-tsu", "sgn-be-fr", "sgn-be-nl",
            "sgn-ch-de", };

    private static Hashtable lcidMappings;

    /**
     * Initializes the irregular tags and the locale lookup tables
     */
    static {
        for (int i = 0; i < IRREGULARS.length; i++) {
            irregular.add(IRREGULARS[i]);
        }

        // The "" entry maps to a Locale with an empty language, which toLocale treats the same as
        // no match.
        LOCALES.put("", new Locale("", ""));
        Locale[] locales = Locale.getAvailableLocales();
        // Locales that produce the same tag overwrite each other, so the last one returned by
        // getAvailableLocales wins.
        for (int i = 0; i < locales.length; i++) {
            String language = toLanguage(locales[i]);
            LOCALE_MATCHER.addLanguage(language);
            LOCALES.put(language, locales[i]);
        }
    }

    /**
     * checks for proper syntax of a tag
     * 
     * @param type
     *            IN type of subtag
     * @param subtag
     *            IN actual subtag to be checked
     * @return boolean indicator of validity of subtag
     */
    private static boolean isValidSubtag(int type, String subtag) {
        if (subtag == null || subtag.length() == 0) {
            return false;
        }
        if (!checkSubtagContents(type, subtag)) {
            return false;
        }
        subtag = subtag.toLowerCase(Locale.US);
        // check for tags in the list of bcp47
        switch (type) {
            case LANGUAGE:
                return LanguageTagData.getInstance().isValidLanguage(subtag);
            case EXTLANG:
                // The subtag was lowercased above, so this array must hold lowercase codes sorted
                // in natural String order for binarySearch to find them.
                return (java.util.Arrays.binarySearch(LanguageTagData.getInstance().languageCodes3, subtag) >= 0);
            case SCRIPT:
                // Script codes are looked up with only the first letter upper case, so "latn" is
                // searched as "Latn". binarySearch needs scriptCodes sorted in natural String
                // order and stored in that form.
                char[] script = subtag.toCharArray();
                script[0] = Character.toUpperCase(script[0]);
                String checkScript = new String(script);
                return (java.util.Arrays.binarySearch(LanguageTagData.getInstance().scriptCodes, checkScript) >= 0);
            case REGION:
                return LanguageTagData.getInstance().isValidRegion(subtag);
            case VARIANT:
                return (java.util.Arrays.binarySearch(LanguageTagData.getInstance().variantSubtags, subtag) >= 0);
            default:
                // EXTENSION and PRIVATE subtags are not checked against any list, so anything that
                // passed checkSubtagContents is accepted.
                return true;
        }
    }

    /**
     * utility routine checking type is alpha a-z
     * 
     * @param ch
     *            IN character to be checked
     */
    private static boolean isAlpha(char ch) {
        // Only ASCII A-Z (0x41-0x5A) and a-z (0x61-0x7A) count as letters. Accented and other
        // non-ASCII letters are rejected.
        return ((ch > 0x60) && (ch < 0x7B)) || ((ch > 0x40) && (ch < 0x5B));
    }

    /**
     * utility routine checking type is decimal 0-9
     * 
     * @param ch
     *            IN character to be checked
     */
    private static boolean isDigit(char ch) {
        return (ch > 0x2F) && (ch < 0x3A);
    }

    /**
     * utility routine checking type is alphanumeric a-z, 0-9
     * 
     * @param ch
     *            IN character to be checked
     */
    private static boolean isAlnum(char ch) {
        return isAlpha(ch) || isDigit(ch);
    }

    /**
     * Parse a string and return a subtag array. Should only used for canonical form
     * 
     * @param input
     *            IN language tag containing delimited subtags
     * @return Subtag[] array containing list of subtags in the input lang tag
     */
    private static Subtag[] parse(String input) {
        if (input == null || input.length() == 0) {
            return null;
        }
        boolean foundPrivateTag = false;
        StringTokenizer st = new StringTokenizer(input, "-");
        // The array is sized by token count. Every path either fills one slot per token or returns
        // null, so a returned array has no null slots.
        Subtag[] tags = new Subtag[st.countTokens()];
        int i = 0;
        // Subtags are typed by position and the state only moves forward, so casings in the
        // returned array never decrease. has and get depend on this to stop at the first later
        // casing.
        int state = LANGUAGE;
        while (st.hasMoreTokens()) {
            String subtag = st.nextToken();
            int subtagLen = subtag.length();
            // check for private tags first, single ascii x followed by at least one more subtag
            if (subtagLen == 1 && subtag.equalsIgnoreCase("x")) {
                foundPrivateTag = true;
                state = PRIVATE;
                tags[i] = new Subtag(state, subtag);
                i++;
                continue;
            }
            // check for an extension starting with a singleton
            if (subtagLen == 1 && i > 0 && !foundPrivateTag && isAlnum(subtag.charAt(0))) {
                state = EXTENSION;
                tags[i] = new Subtag(state, subtag);
                i++;
                continue;
            }
            if (checkSubtagContents(state, subtag)) {
                tags[i] = new Subtag(state, subtag);
                i++;
                // The state stops at VARIANT, so any number of further matching subtags are all
                // stored as variants.
                if (state < VARIANT) {
                    state++;
                }
            } else {
                // A first subtag that is not 2 to 8 ASCII letters cannot be passed over, so the
                // whole tag is rejected.
                if (state == LANGUAGE) {
                    return null;
                }
                // A subtag that does not fit the current state is retried against each later state
                // up to VARIANT. For "en-US", "US" fails EXTLANG and SCRIPT and is stored as
                // REGION. A subtag that fits none of them makes the whole parse return null, as
                // does any failing subtag once in EXTENSION or PRIVATE, where this loop does not
                // run.
                boolean found = false;
                while (state < EXTENSION) {
                    if (checkSubtagContents(state, subtag)) {
                        found = true;
                        tags[i] = new Subtag(state, subtag);
                        i++;
                        if (state < VARIANT) {
                            state++;
                        }
                        break;
                    }
                    state++;
                }
                if (!found) {
                    return null;
                }
            }
        }
        return tags;
    }

    /**
     * Chteck to see if syntax for this subtag is correct without worrying about whether it is data
     * 
     * @param type
     *            IN type of subtag
     * @param text
     *            IN actual subtag to be checked
     * @return boolean indicating whether tag passes syntax check
     */
    private static boolean checkSubtagContents(int type, String text) {
        if (text == null) {
            return false;
        }
        int length = text.length();
        if (length < 2 && type != PRIVATE) {
            // private use tags can be x followed by a single letter
            return false;
        }
        if (length > 8) {
            return false;
        }
        // numbers can only be used from the region subtag on
        boolean digitAllowed = type > SCRIPT;
        text = text.toLowerCase(java.util.Locale.US);
        boolean number = false;
        boolean alpha = false;
        boolean startsWithInteger = false;
        for (int j = 0; j < length; j++) {
            char ch = text.charAt(j);
            if (isAlpha(ch)) {
                alpha = true;
            } else if (isDigit(ch) && digitAllowed) {
                if (j == 0) {
                    startsWithInteger = true;
                }
                number = true;
            } else {
                return false;
            }
        }
        switch (type) {
            case LANGUAGE:
                return true;
            case EXTLANG:
                return length == 3;
            case SCRIPT:
                return length == 4;
            case REGION:
                // Exactly three digits or exactly two letters, e.g. "419" or "us". "4a9" and "u1"
                // fail.
                return (startsWithInteger && length == 3 && !alpha) || (length == 2 && !number);
            case VARIANT:
                // A variant needs at least four characters when it starts with a digit and at
                // least five otherwise. "1996" and "rozaj" pass, "199" and "roza" fail.
                if (startsWithInteger && length < 4) {
                    return false;
                }
                if (!startsWithInteger && length < 5) {
                    return false;
                }
                return length >= 4;
            case EXTENSION:
                return length > 1;
            case PRIVATE:
                return true;
        }
        return false;
    }

    /**
     * Check to see if subtag exists for this casing
     * 
     * @param casing
     *            IN LANGUAGE, EXTLANG, SCRIPT, REGION, VARIANT, EXTENSION
     * @param text
     *            IN language tag to be searched
     * @return boolean indication whether subtag has a subtag value for the passed casing
     */
    public static boolean has(int casing, String text) {
        Subtag[] tags = parse(text);
        if (tags == null)
            return false;
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].casing == casing) {
                return true;
            }
            if (tags[i].casing > casing) {
                return false;
            }
        }
        return false;
    }

    /**
     * utility function that extracts the subtag value regardless of whether it is a valid subtag
     * 
     * @param casing
     *            IN LANGUAGE, EXTLANG, SCRIPT, REGION, VARIANT, EXTENSION
     * @param text
     *            IN language tag to be searched
     * @return String subtag value, blank if not found
     */
    public static String get(int casing, String text) {
        Subtag[] tags = parse(text);
        if (tags == null) {
            return "";
        }
        // The early return relies on parse never producing decreasing casings. The "x" singleton
        // itself is stored with PRIVATE casing, so a PRIVATE lookup finds "x" first.
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].casing == casing) {
                return tags[i].text;
            }
            if (tags[i].casing > casing) {
                return "";
            }
        }
        return "";
    }

    /**
     * Check for correct structure of language tag passed in
     * 
     * @param input
     *            IN language tag containing delimited subtags
     * @return boolean indicator whether input has proper structure
     */
    public static boolean isWellFormed(String input) {
        if (input == null || input.length() == 0) {
            return false;
        }
        // Grandfathered and irregular tags are accepted before parsing, so they pass even where
        // parse would reject them.
        if (isGrandfathered(input)) {
            return true;
        }
        // irregular tags are accepted in any letter case
        if (irregular.contains(input.toLowerCase(Locale.US))) {
            return true;
        }
        Subtag[] tags = parse(input);
        if (tags == null) {
            return false;
        }
        boolean hasExtension = false;
        boolean extraSubtag = false;
        boolean foundPrivateTag = false;
        for (int i = 0; i < tags.length; i++) {
            int tagType = tags[i].casing;
            String subtag = tags[i].text.toLowerCase(Locale.US);
            // are we dealing with a singleton ?
            if (subtag.length() == 1) {
                char ch = subtag.charAt(0);
                // if entering private area, there are no restrictions
                if (!foundPrivateTag) {
                    if (ch == 'x') {
                        foundPrivateTag = true;
                        continue;
                    } else {
                        // if we already found an extension, then another singleton would be error
                        if (hasExtension && !extraSubtag) {
                            // "en-a-b-ccc" fails at "b" because no subtag follows "a".
                            // "en-a-bbb-b-ccc" passes because "bbb" set extraSubtag.
                            return false;
                        }
                        hasExtension = true;
                        // reset extra subtag flag whenever an extension is found
                        extraSubtag = false;
                        continue;
                    }
                }
            } else if (!checkSubtagContents(tagType, subtag)) {
                return false;
            }
            // extension can have more than one extra subtag
            if (hasExtension) {
                extraSubtag = true;
            }
        }
        return true;
    }

    /**
     * strict compliance check for rfc 3066 version of language tag
     * 
     * @param input
     *            IN language tag containing delimited subtags
     * @return boolean indicator of wellformed 3066 compliance
     */
    public static boolean isWellFormed3066Tag(String input) {
        if (input == null) {
            return false;
        }
        // An empty string counts as well formed here, unlike in isWellFormed, which rejects it.
        if (input.length() == 0) {
            return true;
        }

        boolean hyphenExists = false;
        boolean seenSubtag = false;
        // With returnDelims set, each hyphen comes back as its own token. This lets the loop
        // reject leading, doubled and trailing hyphens such as "-en", "en--us" and "en-".
        StringTokenizer st = new StringTokenizer(input, "-", true);
        while (st.hasMoreTokens()) {
            String subtag = st.nextToken();
            if (subtag.equals("-")) {
                if (!seenSubtag || hyphenExists) {
                    return false;
                }
                hyphenExists = true;
                continue;
            }
            if (subtag.length() > 8) {
                return false;
            }
            for (int i = 0; i < subtag.length(); i++) {
                // The first subtag must be letters only, and later ones may mix letters and
                // digits. No minimum length applies, so "x" and "a-b" pass.
                if ((!seenSubtag && !isAlpha(subtag.charAt(i))) || !isAlnum(subtag.charAt(i))) {
                    return false;
                }
            }
            seenSubtag = true;
            hyphenExists = false;
        }
        return !hyphenExists;
    }

    /**
     * return the canonical version of this subtag represented as a string
     * 
     * @param subtag
     *            IN subtag to be canonicalized
     * @return the canonical value of this subtag with normalized case
     */
    public static String getCanonicalValue(Subtag subtag) {
        if (subtag == null) {
            return "";
        }
        String subtagType;
        // TYPES is indexed by the casing constants, with index 0 for grandfathered, so its order
        // must match LANGUAGE to VARIANT. EXTLANG, EXTENSION and PRIVATE look up replacements
        // under "".
        switch (subtag.casing) {
            case LANGUAGE:
                subtagType = TYPES[LANGUAGE];
                break;
            case SCRIPT:
                subtagType = TYPES[SCRIPT];
                break;
            case REGION:
                subtagType = TYPES[REGION];
                break;
            case VARIANT:
                subtagType = TYPES[VARIANT];
                break;
            default:
                subtagType = "";
                break;
        }

        // hashtable hit / miss refers to whether preferred values exist
        String forReturn = LanguageTagData.getInstance().getReplacement(subtagType, subtag.text.toLowerCase(Locale.US));
        // The Subtag passed in is modified. Its text is replaced by the preferred value when one
        // exists, so callers see the new text afterwards.
        subtag.text = forReturn == null ? subtag.text : forReturn;
        return subtag.normalizeCase();
    }

    /*
     * Convenience methods for the irregular tags
     */
    /**
     * check if input language tag matches those defined in rfc 3066, but not formed by combining primary language plus
     * region
     * 
     * @param input
     *            IN language tag that might represent a grandfathered constant or regular tag
     * @return boolean indicator
     */
    public static boolean isGrandfathered(String input) {
        return LanguageTagData.getInstance().isGrandfatheredTag(input, false);
    }

    /**
     * return preferred value for subtag if there is one, otherwise return the original subtag
     * 
     * @param input
     *            IN language tag that might have to have value mapped
     * @return String possibly transformed value
     */
    private static String mapGrandfathered(String input) {
        if (!isGrandfathered(input)) {
            return input;
        }
        String result = LanguageTagData.getInstance().getReplacement(TYPES[0],
                input.toLowerCase(Locale.US));
        return result == null ? input : result;
    }

    /**
     * check if input language tag is listed as a redundant tag
     * 
     * @param input
     *            IN language tag that might represent a grandfathered constant or regular tag
     * @return boolean indicator whether input is a redundant tag
     * 
     */
    public static boolean isRedundant(String input) {
        return LanguageTagData.getInstance().isGrandfatheredTag(input, true);
    }

    /**
     * performs canonicalization using the following rules:<br>
     * first map any grandfathered tags that are not canonical equivalents<br>
     * second, if a tag uses region plus extlang combo, just use the 3 letter subtag, this conforms to 3066 as well as
     * RFC 5646
     * 
     * @param input
     *            IN language tag to be canonicalized
     * @return String canonicalized tag
     */
    public static String canonicalize(String input) {
        if (input == null || input.length() == 0) {
            return "";
        }
        // check for special cases
        if (isGrandfathered(input) && !isRedundant(input)) {
            input = mapGrandfathered(input);
        }

        Subtag[] tags = parse(input);
        // A tag that parses but is not well formed is returned unchanged, apart from any
        // grandfathered mapping above.
        if (tags != null && !isWellFormed(input)) {
            return input;
        }
        if (tags == null) {
            return input;
        }
        /*
         * StringBuffer is convenient when operating directly on strings
         */
        StringBuffer result = new StringBuffer();
        String hyphen = "-";
        // Each subtag is written with a leading hyphen, so the buffer always starts with "-", and
        // the final substring removes it.
        for (int i = 0; i < tags.length; i++) {
            result.append(hyphen);
            result.append(getCanonicalValue(tags[i]));
        }
        // if has extlang, normalize to 3 letter code only and strip region off
        // note that primary is guaranteed to exist, so 2 hyphens will indicate extlang
        if (has(EXTLANG, input) && isValidSubtag(EXTLANG, get(EXTLANG, input))) {
            // indexOf(hyphen, 1) finds the hyphen after the primary subtag, so the primary is
            // dropped and the result starts at the extlang. A buffer "-zh-yue-hk" has that hyphen
            // at index 3 and yields "yue-hk". The extlang test runs on the mapped input, not on
            // the canonical text.
            return result.substring(result.indexOf(hyphen, hyphen.length()) + 1);
        }
        return result.substring(hyphen.length());
    }

    /**
     * quality check for tags. This routine will detect duplicate subtags and will also check for the presence of valid
     * language/region/script subtags
     * 
     * @param input
     *            IN language tag that is to be checked for validity
     * @return boolean indicator whether tag passes all the checks
     */
    public static boolean isValid(String input) {
        if (isGrandfathered(input)) {
            return true;
        }
        if (!isWellFormed(input)) {
            return false;
        }
        Subtag[] tag = parse(input);
        if (tag == null) {
            return false;
        }
        // collect the extension singletons seen so far to detect duplicates
        boolean foundPrivateTag = false;

        StringBuffer subtagInstances = new StringBuffer();
        for (int i = 0; i < tag.length; i++) {
            String subtag = tag[i].text.toLowerCase(Locale.US);
            if (subtag.length() == 1) {
                char ch = subtag.charAt(0);
                if (!foundPrivateTag) {
                    if (ch == 'x') {
                        foundPrivateTag = true;
                    } else {
                        // Each singleton before "x" is searched for among those already collected,
                        // so "en-a-bbb-a-ccc" is invalid. Singletons after "x" are neither
                        // collected nor checked.
                        if (subtagInstances.indexOf(subtag) >= 0) {
                            return false;
                        }
                        subtagInstances.append(ch);
                    }
                }
            } else {
                // Multi-character subtags must be in the data for their casing. EXTENSION and
                // PRIVATE subtags always pass this check once they are well formed.
                if (!isValidSubtag(tag[i].casing, tag[i].text)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * return correct java.util.Locale object given a language tag
     * 
     * @param input
     *            String language tag to be converted, in the form primary-region-variant
     * @return Locale
     * 
     */
    public static Locale toLocale(String input) {
        if (input == null || input.length() == 0) {
            return new Locale("", "");
        }
        // use lookup matcher to find a match
        Locale result = (Locale) LOCALES.get(LOCALE_MATCHER.match(input));
        // no match, construct locale manually
        if (result == null || result.getLanguage().equals("")) {
            String language = get(LANGUAGE, input);
            String country = get(REGION, input);
            String variant;
            if (has(VARIANT, input)) {
                variant = get(VARIANT, input);
            } else {
                variant = "";
                Subtag[] tags = parse(input);
                for (int i = 0; tags != null && i < tags.length - 1; i++) {
                    if (tags[i].casing == PRIVATE) {
                        variant = tags[i + 1].text;
                        break;
                    }
                }
            }
            result = new Locale(language, country, variant.toUpperCase(Locale.US));
        }
        return result;
    }

    /**
     * Convert a java.util.Locale object to a string representing the subtag per BCP 47
     * 
     * @param locale
     *            Locale The java.util.Locale object that represents the language, region and variant
     * @return String language tag in the form primary-region-variant
     * 
     */
    public static String toLanguage(java.util.Locale locale) {
        if (locale == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        buf.append(locale.getLanguage());
        if (locale.getCountry().length() > 0) {
            buf.append('-');
            buf.append(locale.getCountry());
        }
        if (locale.getVariant().length() > 0) {
            // A Locale variant becomes a lowercase private-use subtag, so en, US and POSIX give
            // "en-US-x-posix". Language and country are copied in the case the Locale reports.
            buf.append("-x-");
            buf.append(locale.getVariant().toLowerCase(Locale.US));
        }
        return buf.toString();
    }

    /**
     * Get the language tag representation for this system's default Locale.
     * 
     * @return String language tag for the default Locale
     * 
     */
    public static String getDefault() {
        return toLanguage(java.util.Locale.getDefault());
    }

    /**
     * Lookup a language priority list using a language range. Each language tag in the priority list is considered as a
     * range that matches all language subtags that extend the configured language subtag with additional subtags.
     * 
     * For example, language-SCRIPT would match language-SCRIPT-REGION language-SCRIPT-VARIANT
     * language-SCRIPT-REGION-VARIANT
     * 
     * Each range is in a language tag format with SCRIPT, Region and Variant
     * 
     * @param range
     *            IN possible partial language tags with subtags separated by '-'
     * @return boolean indication whether tag is compatible with range
     */
    public static boolean filterMatches(String range, String tag) {
        range = canonicalize(range);
        tag = canonicalize(tag);
        int rangeLen = range.length();
        int tagLen = tag.length();
        // insure shorter one is in lookup
        if (tagLen > rangeLen) {
            // swap strings
            String temp = range;
            range = tag;
            tag = temp;
            // if the strings are identical in length, use a different test
        } else if (tagLen == rangeLen) {
            // Tags of equal length can only match by being the same tag, compared ignoring case.
            // Two null or empty inputs both canonicalize to "" and match.
            return range.equalsIgnoreCase(tag);
        }
        // append the '-', so that 'a' doesn't match 'as'
        return range.startsWith(tag + '-');
    }

    /**
     * compare the canonical forms of two language tags subtag by subtag, ignoring case.
     * 
     * @param oldTag
     *            IN first tag to be compared
     * @param newTag
     *            IN second tag to be compared
     * 
     * @return positive if oldTag sorts after newTag, negative if it sorts before, 0 if both are equal
     */
    public static int compare(String oldTag, String newTag) {
        Subtag[] left = parse(canonicalize(oldTag));
        Subtag[] right = parse(canonicalize(newTag));
        // Tags that canonicalize to "" or fail to parse are equal to each other and sort before
        // all others.
        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            return -1;
        }
        if (right == null) {
            return 1;
        }
        for (int i = 0; i < left.length; i++) {
            if (i > right.length - 1) {
                return 1;
            }
            int result = left[i].text.compareToIgnoreCase(right[i].text);
            if (result != 0) {
                return result;
            }
        }
        // When one tag is a prefix of the other, the shorter sorts first, so "en" comes before
        // "en-US".
        return right.length > left.length ? -1 : 0;
    }

    /**
     * utility function to chop off the last posterior subtag
     * 
     * @param text
     *            IN language tag to be truncated
     * 
     * @return String with the last subtag chopped off, together with a singleton preceding it
     */
    public static String truncate(String text) {
        if (text == null) {
            return null;
        }
        // Tags with no hyphen truncate to "", as do tags starting with one.
        if (text.length() == 0 || (0 > text.indexOf('-'))) {
            return "";
        }
        if (text.startsWith("-")) {
            return "";
        }
        // find last and second last hyphens
        int lastDash = text.lastIndexOf('-');
        int secondLastDash = text.lastIndexOf('-', lastDash - 1);
        // drop only the last subtag unless it follows a singleton
        if (lastDash > secondLastDash + 2 || secondLastDash < 0) {
            return text.substring(0, lastDash);
        }
        return text.substring(0, secondLastDash);
    }

    /**
     * convert windows LCID value to a valid RFC 3066 tag
     * 
     * @param lcid
     *            IN lcid value to be converted
     * @return String RFC 3066 tag
     */
    public static String fromLCID(int lcid) {
        if (lcid < 0) {
            return "";
        }
        // The table is built on the first call and kept for the rest of the run.
        if (lcidMappings == null) {
            initLcids();
        }
        Integer key = new Integer(lcid);
        if (lcidMappings.containsKey(key)) {
            return (String) lcidMappings.get(key);
        }
        return "";
    }

    /**
     * Constructs the mapping from LCIDs to language tags
     */
    private static void initLcids() {
        lcidMappings = new Hashtable();
        ResourceBundle lcids = ResourceBundle.getBundle("com.amazon.dalvilix.common.language.LcidMappings");
        Enumeration keys = lcids.getKeys();
        while (keys.hasMoreElements()) {
            // get rfc 3066 subtag value
            String language = (String) keys.nextElement();
            // get hex lcid - convert to int
            int hexVal = Integer.decode(lcids.getString(language)).intValue();
            // store lcid->tag mapping
            lcidMappings.put(new Integer(hexVal), language);
            // also map the low byte of the LCID to the primary language if not mapped yet
            if (!lcidMappings.containsKey(new Integer(hexVal & 0x00FF))) {
                language = get(LANGUAGE, language);
                if (language != null) {
                    lcidMappings.put(new Integer(hexVal & 0x00FF), language);
                }
            }
        }
    }
}
