/*
 * Loads fonts and glyph rasters through a native FreeType binding, keeping two separate pipelines:
 * one native library, face-handle map and font cache for the Kindle DX layout, and another for
 * every other layout. init loads both JNI libraries and builds the single shared instance that
 * getInstance returns. getFont turns a font name and style into a font file path through the
 * FontMaps resource bundle. It then reuses or creates a native face for that file, asks native
 * code for metrics at the requested size and current DPI, and caches the resulting FreeTypeFont by
 * path and size. FreeTypeFont later calls back into getGlyph to rasterize each character with its
 * face handle and size.
 */
package com.amazon.epub.reader.font.engine;

import com.amazon.epub.reader.font.fallback.FallbackFont;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.KindleSkinFactory;
import com.amazon.dalvilix.common.reader.ReaderLayout;
import com.amazon.kindlepreview.common.utils.PlatformUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages all fonts available to the application
 * A single instance is created through {@link #init(int)} and shared by the application.
 *
 */
public class FreeTypeFontManager {
    private static final String JNI_LIB       = "lib";
    private static final String JNI_FILE      = "fontlib.jni";
    private static final String DX_JNI_FILE   = "fontlibDX.jni";
    /**
     * Single-slot holder for the FontMaps bundle, filled on the first internalFontName call and
     * reused afterwards; being static, it is shared by any manager instance.
     */
    private static final Object[] FONT_MAP_RESOURCE_CACHE = new Object[1];
    private static final Logger LOG = Logger.getLogger(FreeTypeFontManager.class.getName());
    /**
     * Non-DX font cache: the resolved font path, with _touch appended for the Paperwhite layout,
     * maps to a size-to-font map.
     */
    private final Map<String, Map<Integer, FreeTypeFont>> fontCacheMap;
    /**
     * Native face handle per resolved font path for non-DX layouts; one face serves every size of
     * that file, and Paperwhite shares entries with other non-DX layouts because loadFont keys
     * this map without the _touch suffix.
     */
    private final Map<String, Long> fontHandleMap;
    private final long fontLibHandle;
    /**
     * These DX fields mirror the three above but are filled and read only when the layout is
     * KindleSkinFactory.kindleDxProfile.
     */
    private final Map<String, Map<Integer, FreeTypeFont>> fontCacheMapDX;
    private final Map<String, Long> fontHandleMapDX;
    private final long fontLibHandleDX;
    /**
     * DPI passed to later metrics and glyph requests; changing it through setDPI leaves already
     * cached fonts with the metrics computed at the old value.
     */
    private int platformDpi;

    /**
     * Stays null until init succeeds, so getInstance returns null before then.
     */
    private static FreeTypeFontManager instance;

    /**
     * Each native method has a DX twin; the manager chooses one by comparing the layout with
     * KindleSkinFactory.kindleDxProfile and passes each library's handles only to methods of the
     * same family.
     */
    private native FreeTypeGlyph getGlyphRaster(char c, long face, int size, int dpi);
    private native FreeTypeGlyph getGlyphRasterDX(char c, long face, int size, int dpi);

    private native long loadNativeFont(long library, String name);
    private native long loadNativeFontDX(long library, String name);

    private native long loadFontFromFontData(long library, byte[] fontData, int size);
    private native long loadFontFromFontDataDX(long library, byte[] fontData, int size);

    private native String getPrimaryFontValue(long library);
    private native String getPrimaryFontValueDX(long library);

    private native long initNativeLibrary();
    private native long initNativeLibraryDX();

    /**
     * Gets font data for a font with specific size and dpi
     * @param face the loaded font face
     * @param size the size of the font
     * @param dpi the dpi of the font
     * @return the metrics for the font at the specified parameters.
     */
    private native FreeTypeFontData getFontData(long face, int size, int dpi);
    private native FreeTypeFontData getFontDataDX(long face, int size, int dpi);

    /**
     * Gets the font manager instance
     * @return FontManager instance
     */
    public static FreeTypeFontManager getInstance() {
        return instance;
    }

    /**
     * Initializes the freetypefontmanager instance
     * @param dpi the DPI of the current platform
     */
    public static void init(int dpi) {
        // Only the first call does any work; later calls keep the existing instance and ignore
        // their dpi argument, so setDPI is the way to change it afterwards.
        if (instance == null) {
            try {
                // Both libraries must be loaded before the constructor runs, because it calls
                // native methods from each; a failure is logged and rethrown as
                // IllegalStateException, leaving instance null.
                PlatformUtils.loadJNILib(JNI_FILE);
                PlatformUtils.loadJNILib(DX_JNI_FILE);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Exception while loading the library", e);
                throw new IllegalStateException(e);
            }
            instance = new FreeTypeFontManager(dpi);
        }
    }

    /**
     * Set Dpi value
     * @param dpi for execution period
     */
    public void setDPI(int dpi) {
        this.platformDpi = dpi;
    }


    /**
     * Initializes the freetypefontmanager instance
     * @param dpi the DPI of the current platform
     */
    private FreeTypeFontManager(int dpi) {
        platformDpi = dpi;

        this.fontCacheMap = new HashMap<String, Map<Integer, FreeTypeFont>>();
        this.fontHandleMap = new HashMap<String, Long>();
        this.fontLibHandle = initNativeLibrary();

        this.fontCacheMapDX = new HashMap<String, Map<Integer, FreeTypeFont>>();
        this.fontHandleMapDX = new HashMap<String, Long>();
        this.fontLibHandleDX = initNativeLibraryDX();

        // A handle of -1 from either native init marks that library unusable; the check runs after
        // both inits, so a DX failure also rejects a working non-DX library.
        if (this.fontLibHandle == -1L || this.fontLibHandleDX == -1L) {
            throw new IllegalStateException("Unable to load the Freetype font library");
        }
    }

    /**
     * Returns the glyph object for the given char and font
     * @param renderMode ReaderLayout
     * @param c char
     * @param font FreeType font for which char has to be returned
     * @return FreeType representation of the given char
     */
    public FreeTypeGlyph getGlyph(ReaderLayout renderMode, char c, FreeTypeFont font) {
        FreeTypeGlyph fg = null;
        // Reference comparison against the shared DX profile object picks the raster call; the
        // current DPI is used, which differs from the DPI behind the font's metrics if setDPI was
        // called in between.
        if (renderMode == KindleSkinFactory.kindleDxProfile) {
            fg = getGlyphRasterDX(c, font.getHandle(), font.getSize(), platformDpi);
        } else {
            fg = getGlyphRaster(c, font.getHandle(), font.getSize(), platformDpi);
        }
        return fg;
    }

    /**
     * Returns FreeTypeFont with the specified parameters.
     * Contains a Caching Mechanism
     * @param renderMode the reader mode in which font is required
     * @param fontName the font name (a known available font name)
     * @param sizePt the size in points
     * @param bold true if this is bold
     * @param italic true if this is italic
     * @return a FreeTypeFont which can be used to draw glyphs
     */
    public synchronized FreeTypeFont getFont(ReaderLayout renderMode, String fontName, final int sizePt, final boolean bold,
        final boolean italic) {
        // The key is the resolved font file path, so different names mapping to the same file in
        // the bundle share one cache entry.
        String key = internalFontName(renderMode, fontName, bold, italic);
        // The whole lookup runs under the lock, so a font is loaded at most once per key and size
        // when two callers race.
        if (renderMode == KindleSkinFactory.kindleDxProfile) {
            if (!fontCacheMapDX.containsKey(key)) {
                synchronized (this) {
                    if (!fontCacheMapDX.containsKey(key)) {
                        fontCacheMapDX.put(key, new HashMap<Integer, FreeTypeFont>());
                    }
                }
            }
            Map<Integer, FreeTypeFont> sizeMap = fontCacheMapDX.get(key);
            // Each point size within a style gets its own FreeTypeFont; if loadFont throws,
            // nothing is stored for that size, so the next call tries again.
            if (!sizeMap.containsKey(sizePt)) {
                synchronized (this) {
                    if (!sizeMap.containsKey(sizePt)) {
                       sizeMap.put(sizePt, loadFont(renderMode, fontName, sizePt, bold, italic));
                    }
                }
            }
            return sizeMap.get(sizePt);
        } else {
            // Paperwhite gets separate FreeTypeFont objects through the _touch suffix, although
            // they are built on the same file and native face as other non-DX layouts.
            String touchSuffix = renderMode == KindleSkinFactory.paperwhiteProfile ? "_touch" : "";
            String touchedKey = key + touchSuffix;

            if (!fontCacheMap.containsKey(touchedKey)) {
                synchronized (this) {
                    if (!fontCacheMap.containsKey(touchedKey)) {
                        fontCacheMap.put(touchedKey, new HashMap<Integer, FreeTypeFont>());
                    }
                }
            }
            Map<Integer, FreeTypeFont> sizeMap = fontCacheMap.get(touchedKey);
            if (!sizeMap.containsKey(sizePt)) {
                synchronized (this) {
                    if (!sizeMap.containsKey(sizePt)) {
                        sizeMap.put(sizePt, loadFont(renderMode, fontName, sizePt, bold, italic));
                    }
                }
            }
            return sizeMap.get(sizePt);
        }
    }

    private FreeTypeFont loadFont(ReaderLayout renderMode, String fontName, final int sizePt, final boolean bold,
        final boolean italic) {
        // Recomputes the same path key as getFont; the face for a path is created once and reused
        // for every size, and only the metrics are fetched per size.
        String key = internalFontName(renderMode, fontName, bold, italic);
        if (renderMode == KindleSkinFactory.kindleDxProfile) {
            if (!fontHandleMapDX.containsKey(key)) {
                // The file bytes go through reprocessData before the native call sees them.
                byte[] fontData = loadFontFileData(key);
                long face = loadFontFromFontDataDX(fontLibHandleDX, fontData, 0);
                // -1 is the native failure value; the exception names the font, style and size,
                // and no handle is stored, so a later request attempts the load again.
                if (face == -1L) {
                    String boldStr = bold ? " bold" : " ";
                    String italicStr = italic ? " italic" : " ";
                    String error = "font " + fontName + boldStr + italicStr + " of size "
                            + sizePt + " can't be loaded";
                    throw new IllegalArgumentException(error);
                }
                fontHandleMapDX.put(key, face);
            }
            long face = fontHandleMapDX.get(key);
            // Metrics depend on size and the current DPI, so a new size costs one native call but
            // no file read.
            FreeTypeFontData ftfd = getFontDataDX(face, sizePt, platformDpi);
            return new FreeTypeFont(renderMode, fontName, face, ftfd, bold, italic);
        } else {
            if (!fontHandleMap.containsKey(key)) {
                byte[] fontData = loadFontFileData(key);
                long face = loadFontFromFontData(fontLibHandle, fontData, 0);
                if (face == -1L) {
                    String boldStr = bold ? " bold" : " ";
                    String italicStr = italic ? " italic" : " ";
                    String error = "font " + fontName + boldStr + italicStr + " of size "
                            + sizePt + " can't be loaded";
                    throw new IllegalArgumentException(error);
                }
                fontHandleMap.put(key, face);
            }
            long face = fontHandleMap.get(key);
            FreeTypeFontData ftfd = getFontData(face, sizePt, platformDpi);
            return new FreeTypeFont(renderMode, fontName, face, ftfd, bold, italic);
        }
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks; any failure, including a missing file
     * or an exception from reprocessData, is logged and becomes IllegalStateException, and the
     * finally block closes the stream whenever it was opened.
     */
    private byte[] loadFontFileData(String fontFile) {
        InputStream stream = null;
        try {
            File fontFileStream = new File(fontFile);
            stream = new FileInputStream(fontFileStream);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int totalLength = 0;
            int len;
            while ((len = stream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return reprocessData(baos.toByteArray());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception while loading font file", e);
            throw new IllegalStateException("Cant read font file. Can't proceed further", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Exception while closing stream", e);
                }
            }
        }
    }

    /**
     * The bytes are handed to FallbackFont.unscramble, and its result is what the native loader
     * receives.
     */
    private byte[] reprocessData(byte[] fontData) throws Exception {
        return FallbackFont.unscramble(fontData);
    }

    private String internalFontName(ReaderLayout renderMode, String fontName, final boolean bold, final boolean italic) {

        // Only Linux gets the linux. key prefix and the shorter directory; other platforms use a
        // deeper subdirectory under the same fonts root.
        String key = "";
        ResourceBundle fontMaps = null;
        String fontLib = "";

        if (PlatformUtils.isLinuxPlatform()) {
            key = "linux.";
            fontLib = PlatformUtils.getGenericLibPath("touchLibs" + File.separator + "etc" + File.separator +"fonts"
                    + File.separator + "fonts" + File.separator);
        } else {
            fontLib = PlatformUtils.getGenericLibPath("touchLibs" + File.separator + "etc" + File.separator +"fonts"
                    + File.separator + "fonts" + File.separator + "c" + File.separator + "a" + File.separator + "r" + File.separator);
        }

        // Worked example: Serif-AA with bold true and italic false lowercases to serif-aa, drops
        // the -aa suffix to serif and becomes serif.bold, giving the lookup key linux.serif.bold
        // on Linux; both flags yield .bold.italic and neither yields .plain.
        String fontKey = fontName.toLowerCase();
        if (fontKey.endsWith("-aa")) {
            fontKey = fontKey.substring(0, fontKey.length()-3);
        }
        String temp = "";
        if (bold) {
           temp += ".bold";
        }

        if (italic) {
            temp += ".italic";
        }

        if (temp.length() == 0) {
            temp += ".plain";
        }
        fontKey += temp;

        key += fontKey;

        String bundleFile = null;
        try {
            // The bundle is loaded once with the locale from LanguageTag.toLocale and then served
            // from the static slot.
            if (null != FONT_MAP_RESOURCE_CACHE[0]) {
                fontMaps = (ResourceBundle) FONT_MAP_RESOURCE_CACHE[0];
            } else {
                FONT_MAP_RESOURCE_CACHE[0] = ResourceBundle.getBundle(
                        "com.amazon.epub.reader.font.resources.FontMaps",LanguageTag.toLocale(""));
                fontMaps = (ResourceBundle) FONT_MAP_RESOURCE_CACHE[0];
            }
            // A key absent from the bundle raises MissingResourceException, rethrown as
            // IllegalArgumentException; a found value is a file name appended to the platform font
            // directory, and that full path is what getFont and loadFont use as their key.
            bundleFile = (String) fontMaps.getObject(key);
        } catch (MissingResourceException mre) {
            LOG.log(Level.SEVERE, "Exception while loading the font, Font name " + fontName + " is not present", mre);
            throw new IllegalArgumentException("Fonts can't be loaded" + mre.getMessage());
        }
        if (bundleFile != null) {
            bundleFile = fontLib + bundleFile;
        }
        return bundleFile;
    }
}
