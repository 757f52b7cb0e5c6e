package com.amazon.dalvilix.common.language;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

final class LanguageTagData
{
    /**
     * Pipe-delimited so a lookup of "|tag|" matches only a whole entry. Entries before the '&'
     * marker and entries after it are handled differently by isGrandfatheredTag. The string is
     * lower-cased once here, so callers must lower-case before searching.
     */
    public final String registeredTags = "|art-lojban|cel-gaulish|en-GB-oed|i-ami|i-bnn|i-default|i-enochian|i-hak|i-klingon|i-lux|i-mingo|i-navajo|i-pwn|i-tao|i-tay|i-tsu|no-bok|no-nyn|sgn-BE-FR|sgn-BE-NL|sgn-CH-DE|zh-guoyu|zh-hakka|zh-min|zh-min-nan|zh-xiang|&|az-Arab|az-Cyrl|az-Latn|be-Latn|bs-Cyrl|bs-Latn|de-1901|de-1996|de-AT-1901|de-AT-1996|de-CH-1901|de-CH-1996|de-DE-1901|de-DE-1996|en-boont|en-scouse|es-419|iu-Cans|iu-Latn|mn-Cyrl|mn-Mong|sgn-BR|sgn-CO|sgn-DE|sgn-DK|sgn-ES|sgn-FR|sgn-GB|sgn-GR|sgn-IE|sgn-IT|sgn-JP|sgn-MX|sgn-NI|sgn-NL|sgn-NO|sgn-PT|sgn-SE|sgn-US|sgn-ZA|sl-nedis|sl-rozaj|sr-Cyrl|sr-Latn|tg-Arab|tg-Cyrl|uz-Cyrl|uz-Latn|yi-Latn|zh-cmn|zh-cmn-Hans|zh-cmn-Hant|zh-gan|zh-Hans|zh-Hans-CN|zh-Hans-HK|zh-Hans-MO|zh-Hans-SG|zh-Hans-TW|zh-Hant|zh-Hant-CN|zh-Hant-HK|zh-Hant-MO|zh-Hant-SG|zh-Hant-TW|zh-wuu|".toLowerCase(Locale.US); //$NON-NLS-1$
    /**
     * Keyed by subtag type ("language", "region", "variant", "grandfathered"), each mapping an old
     * lower-case subtag to its replacement. The constructor fills it.
     */
    public final Hashtable<String, Hashtable<String, String>> replacementMaps = new Hashtable<String, Hashtable<String, String>>();
    /**
     * Kept in ascending order so the array can be binary-searched.
     */
    public final String[] languageCodes3 = new String[] { "aao", "abh", "abv", "acm", "acq", "acw", "acx", "acy", "adf", "ads", "aeb", "aec", "aed", "aen", "afb", "afg", "ajp", "apc", "apd", "arb", "arq", "ars", "ary", "arz", "ase", "asf", "asp", "asq", "asw", "auz", "avl", "ayh", "ayl", "ayn", "ayp", "bbz", "bfi", "bfk", "bjn", "bog", "bqn", "bqy", "btj", "bve", "bvl", "bvu", "bzs", "cdo", "cds", "cjy", "cmn", "coa", "cpx", "csc", "csd", "cse", "csf", "csg", "csl", "csn", "csq", "csr", "czh", "czo", "doq", "dse", "dsl", "dup", "ecs", "esl", "esn", "eso", "eth", "fcs", "fse", "fsl", "fss", "gan", "gom", "gse", "gsg", "gsm", "gss", "gus", "hab", "haf", "hak", "hds", "hji", "hks", "hos", "hps", "hsh", "hsl", "hsn", "icl", "ils", "inl", "ins", "ise", "isg", "isr", "jak", "jax", "jcs", "jhs", "jos", "jsl", "jus", "kgi", "knn", "kvb", "kvk", "kvr", "kxd", "lbs", "lce", "lcf", "liw", "lls", "lsg", "lsl", "lso", "lsp", "lst", "lzh", "max", "mdl", "meo", "mfa", "mfb", "mfs", "min", "mnp", "mqg", "mre", "msd", "msi", "msr", "mui", "mzc", "mzg", "mzy", "nan", "nbs", "ncs", "nsi", "nsl", "nsp", "nsr", "nzs", "okl", "orn", "ors", "pel", "pga", "pks", "prl", "prz", "psc", "psd", "pse", "psg", "psl", "pso", "psp", "psr", "rms", "rsi", "rsl", "sdl", "sfb", "sfs", "sgg", "sgx", "shu", "slf", "sls", "sqs", "ssh", "ssp", "ssr", "svk", "swc", "swh", "swl", "syy", "tmw", "tse", "tsm", "tsq", "tss", "tsy", "tza", "ugn", "ugy", "ukl", "uks", "urk", "uzn", "uzs", "vgt", "vkk", "vkt", "vsi", "vsl", "vsv", "wuu", "xki", "xml", "xmm", "xms", "yds", "ysl", "yue", "zib", "zlm", "zmi", "zsl", "zsm" }; //$NON-NLS-1$
    /**
     * Kept in ascending order. "Qaaa..Qabx" is stored as a single literal entry.
     */
    public final String[] scriptCodes = new String[] { "Arab", "Armi", "Armn", "Avst", "Bali", "Bamu", "Batk", "Beng", "Blis", "Bopo", "Brah", "Brai", "Bugi", "Buhd", "Cakm", "Cans", "Cari", "Cham", "Cher", "Cirt", "Copt", "Cprt", "Cyrl", "Cyrs", "Deva", "Dsrt", "Egyd", "Egyh", "Egyp", "Ethi", "Geok", "Geor", "Glag", "Goth", "Gran", "Grek", "Gujr", "Guru", "Hang", "Hani", "Hano", "Hans", "Hant", "Hebr", "Hira", "Hmng", "Hrkt", "Hung", "Inds", "Ital", "Java", "Jpan", "Kali", "Kana", "Khar", "Khmr", "Knda", "Kore", "Kthi", "Lana", "Laoo", "Latf", "Latg", "Latn", "Lepc", "Limb", "Lina", "Linb", "Lisu", "Lyci", "Lydi", "Mand", "Mani", "Maya", "Merc", "Mero", "Mlym", "Mong", "Moon", "Mtei", "Mymr", "Nkgb", "Nkoo", "Ogam", "Olck", "Orkh", "Orya", "Osma", "Perm", "Phag", "Phli", "Phlp", "Phlv", "Phnx", "Plrd", "Prti", "Qaaa..Qabx", "Rjng", "Roro", "Runr", "Samr", "Sara", "Sarb", "Saur", "Sgnw", "Shaw", "Sinh", "Sund", "Sylo", "Syrc", "Syre", "Syrj", "Syrn", "Tagb", "Tale", "Talu", "Taml", "Tavt", "Telu", "Teng", "Tfng", "Tglg", "Thaa", "Thai", "Tibt", "Ugar", "Vaii", "Visp", "Wara", "Xpeo", "Xsux", "Yiii", "Zinh", "Zmth", "Zsym", "Zxxx", "Zyyy", "Zzzz" }; //$NON-NLS-1$
    /**
     * Indexed by first letter, 'a' at index 0 through 'z' at index 25. Each string lists the
     * second letters allowed after that first letter. There must be exactly 26 entries, or
     * isValidRegion reads out of bounds.
     */
    final String[] secondLettersByFirst = new String[] { "acdefgilmnoqrstuwxz", "abdefghijlmnorstuvwyz", "acdfghiklmnoprsuvxyz",
      "degjkmoz", "aceghrstu", "ijkmorx", "abdefghilmnpqrstuwy", "kmnrtu", "cdelmnoqrst", "emop", "eghimnprwyz", "abcikrstuvy",
      "acdefghklmnopqrstuvwxyz", "acefgiloprtuz", "m", "aefghklmnrstwy", "am", "eosuw", "abcdeghijklmnortuvyz", "acdfghjklmnoprtvwz",
      "agmsyz", "aceginu", "fs", "abcdefghijklmnopqrstuvwxyz", "detu", "amrwz" }; //$NON-NLS-1$
    /**
     * Must stay in ascending order because isValidRegion binary-searches it.
     */
    final String[] numericRegionCodes = new String[] { "001", "002", "005", "009", "011", "013", "014", "015", "017", "018", "019", "021", "029", "030", "034", "035", "039", "053", "054", "057", "061", "142", "143", "145", "150", "151", "154", "155", "419" }; //$NON-NLS-1$
    public final String[] variantSubtags = new String[] { "1606nict", "1694acad", "1901", "1959acad", "1994", "1996", "alalc97", "aluku", "arevela", "arevmda", "baku1926", "biske", "boont", "fonipa", "fonupa", "hepburn", "heploc", "hognorsk", "kkcor", "lipaw", "monoton", "ndyuka", "nedis", "njiva", "osojs", "pamaka", "pinyin", "polyton", "rozaj", "scotland", "scouse", "solba", "tarask", "uccor", "ucrcor", "valencia", "wadegile" }; //$NON-NLS-1$

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization makes that single construction thread-safe.
     */
    protected static final class LanguageTagDataHolder
    {
        static final LanguageTagData instance = new LanguageTagData();
    }

    public static LanguageTagData getInstance()
    {
        return LanguageTagDataHolder.instance;
    }

    /**
     * Returns null when the type is unknown or the subtag has no replacement. The lookup is
     * case-sensitive against lower-case keys, so for example getReplacement("region", "dd") gives
     * "de".
     */
    public String getReplacement(final String subtagType, final String oldSubtag)
    {
        if (replacementMaps.containsKey(subtagType))
        {
            return replacementMaps.get(subtagType).get(oldSubtag);
        }
        else
        {
            return null;
        }
    }

    /**
     * Determines if a given region code is valid. This merely checks that 1) if
     * the value begins with a digit, it is a valid UN M49 numeric value, and 2)
     * if the value doesn't begin with a digit, it is a valid ISO 3166-1 alpha-2
     * region code. It is left up to the caller to decide whether to use this
     * region code.
     * 
     * @param regionCode
     *            The ISO 3166-1 alpha-2 region code to validate, or UN M.49
     *            numeric-3 region code.
     * @return A boolean value indicating whether the parameter is a valid
     *         region code.
     */
    public boolean isValidRegion(final String regionCode)
    {
        boolean rc = false;

        // Null or one-character input is rejected before charAt(1) is read below.
        if (regionCode == null || regionCode.length() < 2)
        {
            return false;
        }

        final String lowerCaseRegionCode = regionCode.toLowerCase(Locale.US);

        final char firstChar = lowerCaseRegionCode.charAt(0);
        // Numeric codes must match an entry exactly. For example "419" is accepted and "420" is
        // not.
        if (Character.isDigit(firstChar))
        {
            // Check to see if it's in the numeric list
            rc = Arrays.binarySearch(numericRegionCodes, lowerCaseRegionCode) >= 0;
        }
        else if (firstChar >= 'a' && firstChar <= 'z')
        {
            // Check to see if the second char is valid
            final char secondChar = lowerCaseRegionCode.charAt(1);
            // Only the first two characters are checked. Any first character outside 'a'..'z' that
            // is not a digit leaves rc false.
            rc = secondLettersByFirst[firstChar - 'a'].indexOf(secondChar) >= 0;
        }

        return rc;
    }

    /**
     * Checks if the language tag is a valid language subtag.
     * 
     * @param lang
     *            The language subtag to check.
     * @return A boolean value indicating whether the parameter is a valid
     *         language subtag.
     */
    public boolean isValidLanguage(final String lang)
    {
        return LanguageSubtagTrie.valid(lang);
    }

    /**
     * Checks whether a tag is one of the known grandfathered or redundant tags.
     * 
     * @param languageTag
     *            The tag to check.
     * @param forSubtagList
     *            A <code>boolean</code> value indicating if the grandfathered
     *            tag should be treated as if it would appear in subtag list.
     *            This should be set to <b>true</b> only in the case that the
     *            caller wants to check if a language can be found using a
     *            subtag list.
     * @return <b>true</b> if the languageTag is a known grandfathered tag,
     *         <b>false</b> otherwise.
     */
    public boolean isGrandfatheredTag(final String languageTag, final boolean forSubtagList)
    {
        // The surrounding pipes prevent partial hits. "zh-min" matches "|zh-min|" but not inside
        // "|zh-min-nan|". A null languageTag throws here.
        final int pos = registeredTags.indexOf('|' + languageTag.toLowerCase(Locale.US) + '|');
        if (pos < 0)
        {
            // Not in the table, so the answer is false regardless of forSubtagList.
            return false; // optimization: fast-fail
        }

        // Tags after the & marker are treated as if they would appear in the
        // subtag list.
        return forSubtagList ? registeredTags.indexOf("&") < pos : true; //$NON-NLS-1$
    }

    /**
     * The default constructor.
     */
    protected LanguageTagData()
    {
        Hashtable<String, String> oldMap;

        // Every key below is lower case, because getReplacement compares keys exactly.
        oldMap = new Hashtable<String, String>();
        oldMap.put("in", "id"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("iw", "he"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("ji", "yi"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("jw", "jv"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("mo", "ro"); //$NON-NLS-1$ //$NON-NLS-2$
        replacementMaps.put("language", oldMap); //$NON-NLS-1$

        oldMap = new Hashtable<String, String>();
        oldMap.put("bu", "mm"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("dd", "de"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("fx", "fr"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("tp", "tl"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("yd", "ye"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("zr", "cd"); //$NON-NLS-1$ //$NON-NLS-2$
        replacementMaps.put("region", oldMap); //$NON-NLS-1$

        oldMap = new Hashtable<String, String>();
        oldMap.put("heploc", "alalc97"); //$NON-NLS-1$ //$NON-NLS-2$
        replacementMaps.put("variant", oldMap); //$NON-NLS-1$

        // Keys use hyphen-joined lower-case whole tags. Some values keep a script subtag, as in
        // "cmn-hans".
        oldMap = new Hashtable<String, String>();
        oldMap.put("art-lojban", "jbo"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("i-ami", "ami"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("i-bnn", "bnn"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("i-hak", "hak"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("i-klingon", "tlh"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("i-lux", "lb"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("i-navajo", "nv"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("i-pwn", "pwn"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("i-tao", "tao"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("i-tay", "tay"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("i-tsu", "tsu"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("no-bok", "nb"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("no-nyn", "nn"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-be-fr", "sfb"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-be-nl", "vgt"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-ch-de", "sgg"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("zh-guoyu", "cmn"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("zh-hakka", "hak"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("zh-min-nan", "nan"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("zh-xiang", "hsn"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-br", "bzs"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-co", "csn"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-de", "gsg"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-dk", "dsl"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-es", "ssp"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-fr", "fsl"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-gb", "bfi"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-gr", "gss"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-ie", "isg"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-it", "ise"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-jp", "jsl"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-mx", "mfs"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-ni", "ncs"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-nl", "dse"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-no", "nsl"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-pt", "psr"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-se", "swl"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-us", "ase"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("sgn-za", "sfs"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("zh-cmn", "cmn"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("zh-cmn-hans", "cmn-hans"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("zh-cmn-hant", "cmn-hant"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("zh-gan", "gan"); //$NON-NLS-1$ //$NON-NLS-2$
        oldMap.put("zh-wuu", "wuu"); //$NON-NLS-1$ //$NON-NLS-2$
        replacementMaps.put("grandfathered", oldMap); //$NON-NLS-1$
    }
}
