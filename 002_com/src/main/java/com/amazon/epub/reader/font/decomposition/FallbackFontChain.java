/*
 * Splits a span of characters into runs, giving each run the first font in an ordered fallback
 * list whose coverage set contains its characters, then measures or draws each run with that font.
 * The fallback list comes from a locale-specific resource bundle keyed by the base font, and
 * setFont or setLanguage rebuilds it when either value changes. Coverage sets are inversion lists
 * read from the same bundle. Run maps, fallback lists, coverage sets and the last loaded bundle
 * are held in static caches shared by every instance.
 */
package com.amazon.epub.reader.font.decomposition;

import com.amazon.epub.reader.font.engine.AbstractFont;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.font.inversion.InversionList;
import com.amazon.dalvilix.common.font.BitmapSink;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.KindleDevices;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class FallbackFontChain {
    /**
     * A LinkedHashMap built with the default constructor keeps insertion order, so
     * removeEldestEntry drops the oldest stored run map once more than 500 are held.
     */
    static LinkedHashMap rangeCache = new LinkedHashMap() {
        protected boolean removeEldestEntry(java.util.Map.Entry entry) {
            return size() > 500;
        }

    };
    /**
     * Fallback lists keyed by base font name and language, trimmed to the 32 most recently
     * inserted in the same way.
     */
    static LinkedHashMap fallbackListCache = new LinkedHashMap() {
        protected boolean removeEldestEntry(java.util.Map.Entry entry) {
            return size() > 32;
        }

    };
    /**
     * Slot 0 holds the last Locale loaded and slot 1 its bundle, so loading a different locale
     * replaces the single cached bundle.
     */
    static final Object[] bundleCache = new Object[2];
    /**
     * Keyed by the lower-cased font name without "-aa"; entries are never removed.
     */
    private static final Map inversionListCache = new Hashtable();
    private AbstractFont baseFont;
    private String language;
    /**
     * Index 0 is the base font name, followed by the bundle's fallback order, a symbol font and
     * finally "code2000".
     */
    private List fallbackFonts;
    /**
     * Zero means not yet computed; getInversionSize fills it lazily.
     */
    private int cachedInversionSize;

    protected FallbackFontChain() {
        cachedInversionSize = 0;
    }

    /**
     * The language is set first because buildFallbackList needs it to pick the locale; with no
     * base font yet it loads the bundle's system default, and setFont then rebuilds the list for
     * the given font.
     */
    private FallbackFontChain(AbstractFont font, String language) {
        cachedInversionSize = 0;
        if (null == language || language.length() == 0) {
            language = LanguageTag.getDefault();
        }
        setLanguage(language);
        setFont(font);
    }

    public static FallbackFontChain create(AbstractFont font, String language) {
        return new FallbackFontChain(font, language);
    }

    /**
     * Index 0 and any out-of-range index, including -1 from a failed indexOf, resolve to the base
     * font, and every font is fetched at the base font's size, bold and italic.
     */
    private AbstractFont getFallbackFont(int i) {
        String fontName = "";
        if (i < 0 || i >= fallbackFonts.size()) {
            i = 0;
        }
        fontName = i <= 0 ? baseFont.getName() : ((String) fallbackFonts.get(i));
        return  FreeTypeFontManager.getInstance().getFont(KindleDevices.kindleKeyboard, fontName,
                baseFont.getSize(), baseFont.isBold(), baseFont.isItalic());
    }

    /**
     * Returns 0 for null, empty or out-of-bounds input; otherwise it sums each run's width, for
     * example keys {0, 3} with offset 0 and length 5 measure chars[0..3) and chars[3..5).
     */
    public int measureText(char chars[], int offset, int length) {
        if (chars == null || length <= 0 || offset >= chars.length || offset + length > chars.length) {
            return 0;
        }
        Map map = splitByFont(chars, offset, length);
        int width = 0;
        Iterator iterator = map.keySet().iterator();
        // The map always has a key, because splitByFont records an entry at the first character's
        // index.
        int start = ((Integer) iterator.next()).intValue();
        do
        {
            int i = iterator.hasNext() ? ((Integer) iterator.next()).intValue() : offset + length;
            // A run stored as "" is not in the list, so indexOf gives -1 and getFallbackFont uses
            // the base font.
            int j = fallbackFonts.indexOf(map.get(new Integer(start)));
            AbstractFont font = getFallbackFont(j);
            width += font.stringWidth(new String(chars, start, i - start));
            start = i;
        } while (start < offset + length);
        return width;
    }

    /**
     * Null or empty falls back to the default tag, and the comparison ignores case, so a change of
     * case alone keeps the old value and list.
     */
    public synchronized void setLanguage(String l) {
        if (null == l || l.length() == 0)
        {
            l = LanguageTag.getDefault();
        }
        if(null == language || !language.equalsIgnoreCase(l))
        {
            language = l;
            fallbackFonts = buildFallbackList();
        }
    }

    public String getLanguage() {
        return null == language ? "" : language;
    }

    /**
     * A single run is drawn in one call; otherwise each run is drawn in turn and x is advanced by
     * that run's width.
     */
    public synchronized void drawChars(BitmapSink sink, char chars[], int offset, int length, int x, int y) {
        if (chars.length == 0 || length == 0) {
            return;
        }
        Map map = splitByFont(chars, offset, length);
        AbstractFont startFont = baseFont;
        Iterator iterator = map.keySet().iterator();
        if (map != null && map.size() == 1)
        {
            Object obj = iterator.next();
            int k = fallbackFonts.indexOf(map.get(obj));
            AbstractFont font = getFallbackFont(k);
            font.drawString(sink, new String(chars, offset, length), x, y);
            return;
        }
        if (!iterator.hasNext())
            return;
        int start = ((Integer) iterator.next()).intValue();
        do
        {
            int i = iterator.hasNext() ? ((Integer) iterator.next()).intValue() : offset + length;
            int j = i - start;
            if (j != 0 && i != 0)
            {
                Object o = map.get(new Integer(start));
                int k = fallbackFonts.indexOf(o);
                AbstractFont font = getFallbackFont(k);
                font.drawString(sink, new String(chars, start, j), x, y);
                x += font.stringWidth(new String(chars, start, j));
                start = i;
            }
        } while (start < offset + length);

    }

    /**
     * A null font, or one equal to the current base font, leaves the chain unchanged.
     */
    public synchronized void setFont(AbstractFont font) {
        if (font == null || baseFont != null && baseFont.equals(font))
        {
            return;
        } else
        {
            baseFont = font;
            fallbackFonts = buildFallbackList();
            return;
        }
    }

    // Maps the start index of each run to the fallback font covering it ("" for the base font).
    Map splitByFont(char chars[], int offset, int length)
    {
        // Out-of-range input yields an empty map.
        if (chars == null || offset > chars.length || offset + length > chars.length)
        {
            return new TreeMap();
        }
        Map map = null;
        // Single characters skip the lookup but their map is still stored at the end.
        if (length > 1)
        {
            String key = rangeKey(chars, offset, length);
            map = getCachedRanges(key);
            if (map != null)
                return map;
        }
        map = new TreeMap();
        // i is the font index of the current run and j that of the current character, so an entry
        // is added only when the font changes; with base font at index 0 and index 2 covering 'あ',
        // "aaあa" gives {0:"", 2:name, 3:""}.
        int i = -1;
        int j = -1;
        for (int k = offset; k < offset + length; k++)
        {
            for (int l = 0; l < fallbackFonts.size(); l++)
            {
                String fontName = (String) fallbackFonts.get(l);
                InversionList breaker = getInversionList(fontName);
                if (!breaker.contains(chars[k]))
                    continue;
                j = l;
                break;
            }

            if (j != i && j != -1)
            {
                map.put(new Integer(k), j == 0 ? "" : fallbackFonts.get(j));
                i = j;
            } else
            if (j == -1)
            {
                // Uncovered characters get their own "code2000" entry each, and i is not updated.
                map.put(new Integer(k), "code2000");
            }
            j = -1;
        }

        cacheRanges(rangeKey(chars, offset, length), map);
        return map;
    }

    /**
     * The name is lower-cased and a trailing "-aa" stripped, but the suffix test uses the original
     * case, so "Foo-AA" keeps its suffix.
     */
    public InversionList getInversionList(String fontName)
    {
        if (fontName == null || fontName.length() == 0)
            return null;
        String lowerName = fontName.toLowerCase(Locale.US);
        if (fontName.endsWith("-aa"))
            lowerName = lowerName.substring(0, lowerName.length() - 3);
        if (inversionListCache.containsKey(lowerName))
            return (InversionList)inversionListCache.get(lowerName);

        // A name missing from the bundle keeps this default, except that serif, dialog and
        // sansserif get {0, 256}.
        int range[] = { 9, 255 };
        try
        {
            // The cache key ignores the language, so the locale in use when a name is first loaded
            // decides its list.
            Locale loc = LanguageTag.toLocale(language);
            ResourceBundle resources = ResourceBundle.getBundle("com.amazon.epub.reader.font.resources.FontData", loc);
            range = (int[])resources.getObject(lowerName);
        }
        catch(MissingResourceException missingresourceexception)
        {
            if(lowerName.equals("serif") || lowerName.equals("dialog"))
            {
                range = new int[] {0, 256};
            } else
            if(lowerName.equals("sansserif"))
            {
                range = new int[] {0, 256};
            }
        }
        InversionList inversionList = null;
        try
        {
            inversionList = InversionList.fromArray(range);
        }
        catch (ParseException pe)
        {
            // An unparsable range array becomes an empty list that covers no character.
            inversionList = new InversionList();
        }
        inversionListCache.put(lowerName, inversionList);
        return inversionList;
    }

    private boolean isMonospaced()
    {
        return baseFont.getName().equalsIgnoreCase("monospaced");
    }

    // Cached maps hold absolute indexes and font names from this chain, so the key carries both.
    private String rangeKey(char chars[], int offset, int length)
    {
        // For example base font "serif", language "en", offset 4 and text "ab" give
        // "serif-en-4:ab".
        return baseFont.getName() + "-" + language + "-" + offset + ":" + new String(chars, offset, length);
    }

    /**
     * The returned map is the cached instance itself, and callers here only read it.
     */
    public Map getCachedRanges(String key)
    {
        if(key == null)
            return null;
        else
            return (Map)rangeCache.get(key);
    }

    /**
     * The check is repeated under the class lock so the first map stored for a key is the one
     * kept.
     */
    public void cacheRanges(String key, Map ranges)
    {
        if(key == null || ranges == null)
            return;
        if(!rangeCache.containsKey(key))
            synchronized(FallbackFontChain.class)
            {
                if(!rangeCache.containsKey(key))
                    rangeCache.put(key, ranges);
            }
    }

    protected List buildFallbackList()
    {
        ResourceBundle resources = null;
        Locale loc = LanguageTag.toLocale(language);
        // The Locale is compared with the cached one, so only a change of locale reloads the
        // bundle.
        if(loc.equals(bundleCache[0])) {
            resources = (ResourceBundle)bundleCache[1];
        } else {
            bundleCache[0] = loc;
            bundleCache[1] = ResourceBundle.getBundle("com.amazon.epub.reader.font.resources.FontData", loc);
            resources = (ResourceBundle)bundleCache[1];
        }
        if(baseFont == null) {
            baseFont = (AbstractFont) resources.getObject("system.default.font");
        }
        String baseName = baseFont.getName();
        String cacheKey = baseName + "-" + language;
        // A cached list is returned as the same instance shared with other chains.
        if(fallbackListCache.containsKey(cacheKey))
            return (List)fallbackListCache.get(cacheKey);

        ArrayList fallbackList = new ArrayList();
        fallbackList.add(baseName);
        String fallbackOrder[] = null;
        try
        {
            // A per-font order key is tried first, then "default.fallback.order"; if that is
            // missing too, MissingResourceException propagates.
            fallbackOrder = (String[])resources.getObject("fallback.order." + baseFont.getName().toLowerCase(Locale.US));
        }
        catch(MissingResourceException missingresourceexception)
        {
            fallbackOrder = (String[])resources.getObject("default.fallback.order");
        }
        // Entries are trimmed, and blank or duplicate names are skipped.
        for(int i = 0; i < fallbackOrder.length; i++)
        {
            String fontName = fallbackOrder[i].trim();
            if(fontName.length() > 0 && !fallbackList.contains(fontName))
                fallbackList.add(fontName);
        }

        // Unless "symbol" is already present, it appends "symbol" when the base font is monospaced
        // and "monospacedsymbol" otherwise.
        if(!fallbackList.contains("symbol"))
            fallbackList.add(isMonospaced() ? "symbol" : "monospacedsymbol");
        if(!fallbackList.contains("code2000"))
            fallbackList.add("code2000");
        if(!fallbackListCache.containsKey(cacheKey))
            synchronized(FallbackFontChain.class)
            {
                if(!fallbackListCache.containsKey(cacheKey))
                    fallbackListCache.put(cacheKey, fallbackList);
            }
        return fallbackList;
    }

    /**
     * Computed once from the coverage of the base font at index 0.
     */
    public int getInversionSize() {
        if (cachedInversionSize == 0 && fallbackFonts != null && fallbackFonts.size() > 0) {
            InversionList primaryFontInversionList = getInversionList((String) fallbackFonts.get(0));
            if (primaryFontInversionList != null) {
                cachedInversionSize = primaryFontInversionList.size();
            }
        }
        return cachedInversionSize;
    }

}
