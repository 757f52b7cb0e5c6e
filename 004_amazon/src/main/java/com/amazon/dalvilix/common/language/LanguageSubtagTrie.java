package com.amazon.dalvilix.common.language;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The registered primary language subtags, built from the ISO 639 codes the Java runtime knows:
 * the two-letter codes, their three-letter forms and the languages of the available locales, plus
 * the private-use range qaa..qtz.
 */
final class LanguageSubtagTrie
{
    private static final Set<String> languages = new HashSet<String>();

    static
    {
        for (String code : Locale.getISOLanguages())
        {
            languages.add(code);
            // Adds the three-letter form as well, such as "fra" beside "fr".
            languages.add(new Locale(code).getISO3Language());
        }
        for (Locale locale : Locale.getAvailableLocales())
        {
            languages.add(locale.getLanguage());
        }
    }

    /**
     * @param lang
     *            a lower-case language subtag
     * @return true if the subtag is a registered or private-use language
     */
    static boolean valid(final String lang)
    {
        // lang must be non-null and lower case; "QAA" fails the range test. The length test keeps
        // "qb" out, while "qaz" passes.
        if (lang.length() == 3 && lang.compareTo("qaa") >= 0 && lang.compareTo("qtz") <= 0)
        {
            return true;
        }
        return languages.contains(lang);
    }
}
