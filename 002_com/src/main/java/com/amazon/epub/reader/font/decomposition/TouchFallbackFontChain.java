/*
 * Splits text into runs by the first fallback font whose coverage contains each character, then
 * measures or draws each run, using a different device constant when fetching fonts. Coverage sets
 * come from plain-text .data files under touchLibs/data, one per group of fonts chosen by
 * getDataKey. Fallback orders come from a resource bundle whose name gets a suffix for some
 * languages. Run maps and fallback lists sit in static WeakHashMaps, and bounded Vectors of recent
 * keys keep those entries reachable and decide what counts as a hit. When the base font name ends
 * in "-aa", fonts looked up by name for drawing get the "-aa" suffix.
 */
package com.amazon.epub.reader.font.decomposition;

import com.amazon.epub.reader.font.engine.AbstractFont;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.font.inversion.InversionList;
import com.amazon.dalvilix.common.font.BitmapSink;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.dalvilix.common.utils.logging.LogEventType;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import java.util.WeakHashMap;

public class TouchFallbackFontChain {
    /**
     * Weak keys let an entry be collected once recentRangeKeys no longer holds its key.
     */
    static WeakHashMap rangeCache = new WeakHashMap();
    /**
     * Holds strong references to the 500 most recently stored run keys; getCachedRanges treats any
     * key not listed here as a miss.
     */
    static final Vector recentRangeKeys = new Vector(500);
    /**
     * Fallback lists with weak keys, kept reachable by recentFallbackKeys, which holds up to 50.
     */
    static WeakHashMap fallbackListCache = new WeakHashMap();
    static final Vector recentFallbackKeys = new Vector(50);
    static final Object[] bundleCache = new Object[2];
    private static final Map inversionListCache = new Hashtable();
    /**
     * setFont sets this to true when the base name ends in "-aa"; setFont never clears it.
     */
    private boolean antiAliased;
    private AbstractFont currentFont;
    private String language;
    private List fallbackFonts;
    private int cachedInversionSize;
    private static final AbstractLogger log = AbstractLogger.getLogger("UnicodeFont");
    /**
     * Log event fields are the bad position, the list size and the font name.
     */
    private static final LogEventType badPositionError = new LogEventType("Bad Font fallback position", new String[]{"pos", "max", "fname"});
    private static String libsDirName = "touchLibs";
    /**
     * Assigned in the static block as touchLibs, a separator and data.
     */
    private static final String dataDirPath;

    protected TouchFallbackFontChain() {
        cachedInversionSize = 0;
        antiAliased = false;
    }

    /**
     * The language is stored directly; setFont then builds the fallback list for it.
     */
    private TouchFallbackFontChain(AbstractFont font, String language) {
        cachedInversionSize = 0;
        antiAliased = false;
        if (language == null || language.length() == 0)
            language = LanguageTag.getDefault();
        this.language = language;
        setFont(font);
    }

    public static TouchFallbackFontChain create(AbstractFont font, String language) {
        return new TouchFallbackFontChain(font, language);
    }

    /**
     * Returns 0 for null, empty or out-of-bounds input, otherwise the sum of the run widths; a run
     * stored as "" is not in the list, so it maps through -1 to the current font.
     */
    public int measureText(char chars[], int offset, int length) {
        if (chars == null || length <= 0 || offset >= chars.length || offset + length > chars.length)
            return 0;
        Map map = splitByFont(chars, offset, length);
        int width = 0;
        Iterator iterator = map.keySet().iterator();
        int start = ((Integer) iterator.next()).intValue();
        do {
            int j = iterator.hasNext() ? ((Integer) iterator.next()).intValue() : offset + length;
            String fontName = (String) map.get(new Integer(start));
            int k = fallbackFonts.indexOf(fontName);
            AbstractFont font = getFallbackFont(k);
            width += font.stringWidth(new String(chars, start, j - start));
            start = j;
        } while (start < offset + length);

        return width;
    }

    /**
     * For a single run stored as "", indexOf gives -1, so getFontByName("") returns the current
     * font, and any other name is resolved with the anti-aliasing suffix rule.
     */
    public synchronized void drawChars(BitmapSink sink, char chars[], int offset, int length, int x, int y) {
        if (chars.length == 0 || length == 0) {
            return;
        }
        Map map = splitByFont(chars, offset, length);
        AbstractFont startFont = currentFont;
        Iterator iterator = map.keySet().iterator();
        if (map != null && map.size() == 1)
        {
            Object obj = iterator.next();
            int k = fallbackFonts.indexOf(map.get(obj));
            AbstractFont font = k != 0 ? getFontByName((String) map.get(obj)) : currentFont;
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
                // The font used for drawing comes from getFontByName and may carry "-aa", while
                // the width that advances x comes from getFallbackFont without the suffix.
                AbstractFont font = k <= 0 ? currentFont : getFontByName((String) o);
                k = fallbackFonts.indexOf(o);
                AbstractFont font1 = null;
                if (k >= fallbackFonts.size())
                {
                    log.log(badPositionError, new String[] {
                        Integer.toString(k), Integer.toString(fallbackFonts.size()), (String)o
                    }, "drawChars used an undefined font");
                    font1 = font;
                } else
                {
                    // A negative index, from "" not being in the list, is clamped to 0, the
                    // current font.
                    int l = k <= 0 ? 0 : k;
                    font1 = getFallbackFont(l);
                }
                font.drawString(sink, new String(chars, start, j), x, y);
                x += font1.stringWidth(new String(chars, start, j));
                start = i;
            }
        } while (start < offset + length);

    }

    public synchronized void setFont(AbstractFont font) {
        if (font == null || currentFont != null && currentFont.equals(font))
            return;
        currentFont = font;
        // A base name ending in "-aa" switches on anti-aliased lookups for fallback fonts.
        if (currentFont.getName().endsWith("-aa"))
        {
            setAntiAliased(true);
        }
        fallbackFonts = buildFallbackList();
    }

    public void setAntiAliased(boolean flag)
    {
        antiAliased = flag;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Indexes above the list size are logged and replaced by 0; 0 and negative indexes select the
     * current font.
     */
    private AbstractFont getFallbackFont(int i) {
        if (i > fallbackFonts.size()) {
            log.log(badPositionError, new String[]{
                Integer.toString(i), Integer.toString(fallbackFonts.size()), ""
            }, "fallback position");
            i = 0;
        }
        String fontName = i <= 0 ? currentFont.getName() : ((String) fallbackFonts.get(i));
        return  FreeTypeFontManager.getInstance().getFont(KindleDevices.kindlePaperwhite, fontName,
                currentFont.getSize(), currentFont.isBold(), currentFont.isItalic());
    }

    // Maps the start index of each run to the fallback font covering it ("" for the base font).
    private Map splitByFont(char chars[], int offset, int length)
    {
        if (chars == null || offset > chars.length || offset + length > chars.length)
            return new TreeMap();
        Map map = null;
        // The key embeds the list's toString, the offset and the text, for example "[serif,
        // monospacedsymbol, code2000]|0|ab", so chains with different lists do not share maps.
        String key = fallbackFonts + "|" + offset + "|" + new String(chars, offset, length);
        // Single characters skip the lookup but are still stored under this key.
        if (length > 1)
        {
            map = getCachedRanges(key);
            if (map != null)
                return map;
        }
        map = new TreeMap();
        // i tracks the current run's font index and j the character's; a new entry is added only
        // on a font change, and uncovered characters each get a "code2000" entry without updating
        // i.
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
                map.put(new Integer(k), "code2000");
            }
            j = -1;
        }

        cacheRanges(key, map);
        return map;
    }

    /**
     * The cache is keyed by data key rather than font name, so every name that getDataKey maps to
     * "en" shares whichever list was loaded first.
     */
    public InversionList getInversionList(String fontName)
    {
        int dataFile[] = null;
        if (fontName == null || fontName.length() == 0)
            return null;
        String lowerName = fontName.toLowerCase(Locale.US);
        if (fontName.endsWith("-aa"))
            lowerName = lowerName.substring(0, lowerName.length() - 3);
        String dataKey = getDataKey(lowerName);
        if (inversionListCache.containsKey(dataKey))
            return (InversionList) inversionListCache.get(dataKey);
        int def[] = {
            9, 255
        };
        dataFile = def;
        try {
            // The relative path touchLibs/data/<key>.data is resolved through
            // PlatformUtils.getGenericLibPath.
            String dataFileName = PlatformUtils.getGenericLibPath(dataDirPath + File.separator + dataKey + ".data");

            File file = new File(dataFileName);

            FileInputStream dataStream = new FileInputStream(file);
            DataInputStream dataInputStream = new DataInputStream(dataStream);
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(dataInputStream));
            String ranges = null;
            // The first line gives the number of values and each later line gives one integer, so
            // "2", "0", "256" yields {0, 256}; an empty file leaves the default {9, 255}.
            if ((ranges = buffreader.readLine())!= null) {
                int totalLines = Integer.parseInt(ranges);
                int intRanges[] = new int[totalLines];
                int count = 0;
                while((ranges = buffreader.readLine())!= null) {
                    intRanges[count++] = Integer.parseInt(ranges);
                }
                dataFile = intRanges;
            }
        } catch(java.util.MissingResourceException e) {
            log.error("Exception while reading .data file to get inversiton list");
            if (lowerName.equals("serif") || lowerName.equals("dialog")) {
                dataFile = new int[]{0, 256};
            } else if (lowerName.equals("sansserif")) {
                dataFile = new int[]{0, 256};
            }
        }
         catch(java.io.FileNotFoundException e) {
            // With no file, serif, dialog and sansserif get {0, 256}, and other names keep the
            // default.
            if (lowerName.equals("serif") || lowerName.equals("dialog")) {
                dataFile = new int[]{0, 256};
            } else if (lowerName.equals("sansserif")) {
                dataFile = new int[]{0, 256};
            }
        }
        catch(java.lang.NumberFormatException e) {
            if (lowerName.equals("serif") || lowerName.equals("dialog")) {
                dataFile = new int[]{0, 256};
            } else if (lowerName.equals("sansserif")) {
                dataFile = new int[]{0, 256};
            }
        }
        catch(java.io.IOException e) {
            if (lowerName.equals("serif") || lowerName.equals("dialog")) {
                dataFile = new int[]{0, 256};
            } else if (lowerName.equals("sansserif")) {
                dataFile = new int[]{0, 256};
            }
        }


        InversionList inversionList;
        try {
            inversionList = InversionList.fromArray(dataFile);
        } catch (ParseException pe) {
            // An unparsable array becomes an empty list that covers no character.
            inversionList = new InversionList();
        }
        inversionListCache.put(dataKey, inversionList);

        if(AbstractLogger.isEnabled())
            log.debug("getInversionList:put:" + dataKey + " size:" + inversionListCache.size());

        return inversionList;
    }

    // Maps a lower-case font name to the name of its .data coverage file.
    private String getDataKey(String fontName) {
        // Any name not listed below, base fonts such as serif included, uses the "en" data file.
        String dataKey = "en";
        if(fontName.equals("jatbmincho") || fontName.equals("jatbgothic")) {
            dataKey="ja";
        }
        else if(fontName.equals("kogothic") || fontName.equals("komyeongjo")) {
            dataKey="ko";
        }
        else if(fontName.equals("zhheis") || fontName.equals("zhsongs") || fontName.equals("zhkai")) {
            dataKey="zhs";
        }
        else if(fontName.equals("zhheit") || fontName.equals("zhsongt")) {
            dataKey="zht";
        }
        else if(fontName.equals("monospaced")) {
            dataKey="ms";
        }
        else if(fontName.equals("monospacedsymbol")) {
            dataKey="mss";
        }
        else if(fontName.equals("symbol")) {
            dataKey="ks";
        }
        else if(fontName.equals("code2000")) {
            dataKey="c2";
        }
        return dataKey;
    }

    /**
     * A null or empty name returns the current font; when anti-aliasing is on, "-aa" is appended
     * once, and the font takes the current font's size, bold and italic.
     */
    AbstractFont getFontByName(String fontName)
    {
        if (fontName == null || fontName.length() == 0)
            return currentFont;
        if (antiAliased && !fontName.endsWith("-aa"))
            fontName = fontName + "-aa";
        return  FreeTypeFontManager.getInstance().getFont(KindleDevices.kindlePaperwhite, fontName,
                currentFont.getSize(), currentFont.isBold(), currentFont.isItalic());
    }

    public Map getCachedRanges(String key)
    {
        // A key missing from the recent list counts as a miss even if the weak map still holds it.
        if(key != null && recentRangeKeys.contains(key))
            return (Map)rangeCache.get(key);
        else
            return null;
    }

    public void cacheRanges(String key, Map ranges)
    {
        if(key == null || ranges == null)
            return;
        // The contains check runs outside the lock, so two threads can both add the same key.
        if(!recentRangeKeys.contains(key)){
            synchronized (recentRangeKeys) {
                recentRangeKeys.add(key);
                // The map is keyed by the same String object held in the Vector, so that reference
                // keeps the weak entry alive until the key is trimmed.
                rangeCache.put(recentRangeKeys.lastElement(), ranges);
                // Once more than 500 keys are held, the oldest is dropped, which lets its map be
                // collected.
                if(recentRangeKeys.size() > 500)
                    recentRangeKeys.remove(0);
            }
        }
    }

    protected List buildFallbackList()
    {
        ResourceBundle resources = null;
        Locale loc = LanguageTag.toLocale(language);
        if(loc.equals(bundleCache[0])) {
            resources = (ResourceBundle)bundleCache[1];
        } else {
            if(AbstractLogger.isEnabled())
                log.debug("lang change:" + language);
            String bundleSuffix = "";
            // For example "ja" loads TouchFontData_ja, while any language outside the four listed
            // uses the plain bundle name.
            String touchlanguage = language.toLowerCase();
            if(touchlanguage.equals("zh") || touchlanguage.equals("zh_tw")
                || touchlanguage.equals("ko") || touchlanguage.equals("ja")) {
                bundleSuffix = "_" + touchlanguage;
            }
            bundleCache[0] = loc;
            bundleCache[1] = ResourceBundle.getBundle("com.amazon.epub.reader.font.resources.TouchFontData" + bundleSuffix, loc);
            resources = (ResourceBundle)bundleCache[1];
        }
        if(currentFont == null) {
            currentFont = (AbstractFont) resources.getObject("system.default.font");
        }
        String baseName = currentFont.getName();
        String cacheKey = baseName + '-' + language;
        // A hit requires the key in recentFallbackKeys; the map key is the equal string stored
        // there, so the entry is still reachable.
        if(recentFallbackKeys.contains(cacheKey))
            return (List)fallbackListCache.get(cacheKey);
        synchronized (recentFallbackKeys) {
            ArrayList fallbackList = new ArrayList();
            fallbackList.add(baseName);
            String fallbackOrder[] = null;
            try {
                // A per-font order key is tried first, then "default.fallback.order"; if both are
                // missing, the exception propagates.
                fallbackOrder = (String[])resources.getObject((new StringBuilder()).append("fallback.order.")
                        .append(currentFont.getName().toLowerCase(Locale.US)).toString());
            }
            catch(MissingResourceException missingresourceexception) {
                fallbackOrder = (String[])resources.getObject("default.fallback.order");
            }
            for(int i = 0; i < fallbackOrder.length; i++) {
                String fontName = fallbackOrder[i].trim();
                if(fontName.length() > 0 && !fallbackList.contains(fontName)) {
                    fallbackList.add(fontName);
                }
            }
            // Appended without the duplicate check used for bundle entries, ahead of the final
            // catch-all.
            fallbackList.add("monospacedsymbol");
            if(!fallbackList.contains("code2000"))
                fallbackList.add("code2000");
            // The list is stored under the key object now held in the Vector, and the oldest key
            // is dropped once more than 50 are held.
            recentFallbackKeys.add(cacheKey);
            fallbackListCache.put(recentFallbackKeys.lastElement(), fallbackList);
            if(recentFallbackKeys.size() > 50)
                recentFallbackKeys.remove(0);
            return fallbackList;
        }

    }

    /**
     * Computed once from the coverage of the current font at index 0.
     */
    public int getInversionSize() {
        if(cachedInversionSize == 0 && fallbackFonts != null && fallbackFonts.size() > 0) {
            InversionList primaryFontInversionList = getInversionList((String)fallbackFonts.get(0));
            if (primaryFontInversionList != null) {
                cachedInversionSize = primaryFontInversionList.size();
            }
        }
        return cachedInversionSize;
    }

    static {
        dataDirPath = libsDirName + File.separator + "data";
    }


}
