package com.amazon.dalvilix.common.language;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Performs matching of available languages based on the given list of languages
 * and the language preferences. Extended ranges containing the wildcard (*)
 * character are reduced to basic ranges before matching. When no preference
 * matches, the root language is returned.
 *
 */
public class LookupMatcher
{
    /**
     * Returned by match whenever nothing matches. It is never null.
     */
    private String root;
    /**
     * Sorted in descending order by the comparator in parseList, so a longer tag such as "el-GR"
     * is visited before its prefix "el".
     */
    private Set list;

    /**
     * Parses the given list into a collection that it can search through.
     * @param languageList
     *            A string containing a list of comma separated language tags
     */
    public LookupMatcher(final String languageList)
    {
        this(languageList, ""); //$NON-NLS-1$
    }

    /**
     * Constructor.
     *
     * @param languageList
     *            A string with a list of languages.
     * @param defaultLanguage
     *            The default language.
     */
    public LookupMatcher(final String languageList, final String defaultLanguage)
    {
        // A null list is treated as empty rather than failing.
        list = parseList(languageList != null ? languageList : ""); //$NON-NLS-1$

        // we don't want the root to be null, so give it an empty string to
        // start with
        root = defaultLanguage != null ? defaultLanguage : ""; //$NON-NLS-1$
    }

    /**
     * Returns an iterator of the available languages.
     *
     * @return An interator to the available lanugages.
     */
    public Iterator available()
    {
        return list.iterator();
    }

    /**
     * Adds a language to the list. If the language is already in the list then
     * it is not added.
     *
     * @param language
     *            The language to add.
     */
    public void addLanguage(final String language)
    {
        // don't allow null languages
        if (language == null || language.length() == 0)
        {
            return;
        }

        // Containment is case-sensitive, so "en-US" and "en-us" can both be present.
        if (list.contains(language))
        {
            return;
        }

        list.add(language);
    }

    /**
     * Removes a language from the list. The case of the language parameter
     * isn't used, so ("en-US".equals("en-us")) == true
     *
     * @param language
     *            The language to remove
     * @return true if the language was removed from the list, false otherwise.
     */
    public boolean removeLanguage(final String language)
    {
        // don't allow null languages
        if (language == null || language.length() == 0)
        {
            return false;
        }

        for (final Object element : list)
        {
            final String langEntry = (String) element;
            if (langEntry.equalsIgnoreCase(language))
            {
                // The method returns immediately after removing, so the loop never continues over
                // the modified set.
                list.remove(element);
                return true;
            }
        }

        // but we should return false because we didn't remove anything.
        return false;
    }

    /**
     * Sets the root element of the list. This is the default element when the
     * callere calls <code>match( String )</code> with a null, empty string or *
     * range.
     *
     * @param rootElement
     *            The element to set the root to.
     */
    public void setRoot(final String rootElement)
    {
        // null or empty string set to the default
        if (rootElement == null || rootElement.length() == 0)
        {
            root = ""; //$NON-NLS-1$
        }

        // canonicalize receives rootElement even when it is null or empty.
        root = LanguageTag.canonicalize(rootElement);
    }

    /**
     * Returns the root element.
     *
     * @return The root language.
     */
    public String getRoot()
    {
        return root;
    }

    /**
     * Accepts a language range string and matches the available languages
     * returning the most acceptable language based on the req range.
     *
     * @param languageRange
     *            The given language range.
     * @return The most acceptable language for the given range, or the root
     *         if there is no acceptable language tag.
     */
    public String match(final String languageRange)
    {
        if (languageRange == null || languageRange.length() == 0)
        {
            return root;
        }

        // the * is basically the same thing as null, so make it the root
        if (languageRange.equals("*")) //$NON-NLS-1$
        {
            return root;
        }

        // Ranges are tried in the order they appear in the string.
        final StringTokenizer ranges = new StringTokenizer(languageRange, ","); //$NON-NLS-1$
        while (ranges.hasMoreTokens())
        {
            // Wildcard subtags are stripped first, so for example "en-*-US" is matched as "en-US".
            final String nextRange = fixExtRange(ranges.nextToken().trim());
            final String foundRange = rangeMatch(nextRange);

            // return if we found one
            if (foundRange != null)
            {
                return foundRange;
            }
        }

        return root;
    }

    /**
     * Finds a matching range to the given range.
     *
     * @param range
     *            The range to match
     * @return The matched range, or null if no match is found.
     */
    private String rangeMatch(final String range)
    {
        // An all-wildcard range that fixExtRange reduced to "" ends up here and matches nothing.
        if (range == null || range.length() == 0)
        {
            return null;
        }

        // the * is the same as saying not in range, so null
        if (range.equals("*")) //$NON-NLS-1$
        {
            return null;
        }

        final Iterator availables = list.iterator();
        final String rangeTrimmed = range.trim();
        String rangeTrimmedLower = null;
        while (availables.hasNext())
        {
            final String availableString = (String) availables.next();
            // if we find the range in the list then we don't have
            // to scan the entire list... we found a match
            if (rangeTrimmed.equalsIgnoreCase(availableString))
            {
                // An exact match returns the requested text with the caller's casing, not the
                // stored entry.
                return rangeTrimmed;
            }

            rangeTrimmedLower = rangeTrimmed.toLowerCase(Locale.US);
            // Compares in lower case. The length test keeps the following charAt within range.
            if (rangeTrimmedLower.startsWith(availableString.toLowerCase(Locale.US)) && availableString.length() <= rangeTrimmed.length())
            {
                // A prefix counts only at a subtag boundary. Range "en-US" matches available "en",
                // but range "eng" does not.
                if (rangeTrimmed.charAt(availableString.length()) == '-')
                {
                    // A prefix match returns the stored entry with its own casing.
                    return availableString;
                }
            }
        }

        return null;
    }

    /**
     * Takes an extended range and converts it into a basic range by dropping
     * the subtags marked with wildcards.
     *
     * @param range
     *            The range to convert.
     * @return A basic range or empty string if the whole range is wildcard.
     */
    private String fixExtRange(final String range)
    {
        // no range means no range
        if (range == null || range.length() == 0)
        {
            return ""; //$NON-NLS-1$
        }

        // no wild card then don't process
        int starLoc = range.indexOf('*');
        if (starLoc < 0)
        {
            return range;
        }

        // starts with a wild card
        if (starLoc == 0)
        {
            // Any range starting with '*' collapses to "*", which rangeMatch treats as no match.
            // For example "*-US" becomes "*".
            return "*"; //$NON-NLS-1$
        }

        // tokenize and include the -'s
        final StringBuffer basicRange = new StringBuffer();
        // Empty pieces from doubled hyphens are skipped by the tokenizer.
        final StringTokenizer tokenizer = new StringTokenizer(range, "-"); //$NON-NLS-1$

        // counts the subtags that are kept
        int length = 0;
        String subTag = null;
        while (tokenizer.hasMoreTokens())
        {
            subTag = tokenizer.nextToken();

            // dont add subtags that are a *
            if (subTag.equals("*")) //$NON-NLS-1$
            {
                continue;
            }

            basicRange.append('-').append(subTag);
            ++length;
        }

        // For example "en-*" keeps only "en". A range made only of '*' pieces yields "".
        if (length > 0)
        {
            // drop first '-'
            return basicRange.substring(1);
        }

        // there aren't any subtags without *'s so return empty string
        return ""; //$NON-NLS-1$
    }

    /**
     * Splits on commas and trims each entry. Empty entries are not filtered out.
     */
    private Set parseList(final String theList)
    {
        final TreeSet set = new TreeSet(new Comparator()
        {
            // this makes is sort so we have el-GR and then el
            @Override
            public int compare(final Object obj0, final Object obj1)
            {
                final int reversed = -1;
                // Multiplying by -1 reverses natural String order. "el-GR" sorts after "el"
                // naturally, so reversing it places "el-GR" first.
                return ((String) obj0).compareTo((String)obj1) * reversed;
            }
        });

        final StringTokenizer tokenizer = new StringTokenizer(theList, ","); //$NON-NLS-1$
        while (tokenizer.hasMoreElements())
        {
            set.add(((String) tokenizer.nextElement()).trim());
        }

        return set;
    }
}
