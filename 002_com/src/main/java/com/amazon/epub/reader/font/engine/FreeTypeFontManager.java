/*
 * Loads font files into two native FreeType-backed libraries and hands out cached FreeTypeFont
 * objects and their glyph rasters: one library serves the kindleDx render mode and the other
 * serves every other mode. init must run first, because it loads both JNI libraries and builds the
 * single instance that getInstance returns. getFont resolves a name, style and render mode to a
 * file path through a resource bundle, then caches fonts by that path and by size. loadFont reads
 * and decodes each file once and keeps its native handle, and getGlyph rasterizes one character at
 * the font's size and the current DPI.
 */
package com.amazon.epub.reader.font.engine;

import com.amazon.epub.reader.font.FreeTypeFontData;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.amazon.dalvilix.common.utils.PlatformUtils;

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
 * Responsible for rendering fonts given the font file. Utilizes the fontlib
 * library to do the rendering of individual characters.
 */
public class FreeTypeFontManager {

    private static final Logger LOG = Logger.getLogger(FreeTypeFontManager.class.getName());

    // Stores the map of font name versus font.
    private final Map<String, Map<Integer, FreeTypeFont>> fontCacheMap;

    /**
     * Maps a resolved font path to the native face handle, so a font file is read and loaded only
     * once however many sizes are requested.
     */
    private final Map<String, Long> fontHandleMap;
    /**
     * The kindleDx counterparts of the two maps above; they hold handles from the DX library and
     * are keyed by the plain resolved path.
     */
    private final Map<String, Map<Integer, FreeTypeFont>> fontCacheMapDX;

    private final Map<String, Long> fontHandleMapDX;

    /**
     * DPI passed to the native calls that compute font metrics and rasters; cached fonts keep the
     * metrics they were built with.
     */
    private int platformDpi;

    private static FreeTypeFontManager instance;

    private static final String JNI_LIB = "lib";

    private static final String JNI_FILE = "fontlib.jni";

    private static final String DX_JNI_FILE = "fontlibDX.jni";

    /**
     * One-slot holder for the FontMaps resource bundle; it stays null until internalFontName first
     * loads the bundle, and later calls reuse it.
     */
    private static final Object[] FONT_MAP_RESOURCE_CACHE = { null };

    private final long fontLibHandle;

    private final long fontLibHandleDX;

    /**
     * Each native method comes in a pair: the DX form works against fontLibHandleDX and handles
     * from it, and the plain form works against fontLibHandle; the two must not be mixed.
     */
    private native FreeTypeGlyph getGlyphRaster(char ch, long handle, int size, int dpi);

    private native FreeTypeGlyph getGlyphRasterDX(char ch, long handle, int size, int dpi);

    private native long loadNativeFont(long handle, String fontName);

    private native long loadNativeFontDX(long handle, String fontName);

    private native long loadFontFromFontData(long handle, byte[] fontData, int fontIndex);

    private native long loadFontFromFontDataDX(long handle, byte[] fontData, int fontIndex);

    private native String getPrimaryFontValue(long fontLibHandle);

    private native String getPrimaryFontValueDX(long fontLibHandle);

    private native long initNativeLibrary();

    private native long initNativeLibraryDX();

    private native FreeTypeFontData getFontData(long fontHandle, int size, int platformDpi);

    private native FreeTypeFontData getFontDataDX(long fontHandle, int size, int platformDpi);

    /**
     * @return FreeTypeFontManager object
     */
    public static FreeTypeFontManager getInstance() {
        // Returns null until init has run.
        return instance;
    }

    /**
     * Init the object.
     *
     * @param dpi
     *            - DPI for the device
     */
    public static void init(int dpi) {
        // Only the first call builds the instance; later calls ignore their dpi, so setDPI is the
        // way to change it afterwards.
        if (instance == null) {
            try {
                PlatformUtils.loadJNILib(JNI_FILE);

                PlatformUtils.loadJNILib(DX_JNI_FILE);
            } catch (Throwable th) {
                LOG.log(Level.SEVERE, "Exception while loading the library", th);
                // A failure to load either JNI library is logged and rethrown, so no instance is
                // created.
                throw new IllegalStateException(th);
            }
            instance = new FreeTypeFontManager(dpi);
        }
    }

    /**
     * Sets the dpi.
     *
     * @param pDpi
     *            - Dpi for which the fonts are to be rendered.
     */
    public void setDPI(int pDpi) {
        // Affects only fonts and glyphs created after this call, because cached entries are looked
        // up only by path and size.
        platformDpi = pDpi;
    }

    /**
     * Private constructor to execute the native initialization methods.
     *
     * @param dpi
     *            - DPI for the device
     */
    private FreeTypeFontManager(int dpi) {
        platformDpi = dpi;
        fontCacheMap = new HashMap<String, Map<Integer, FreeTypeFont>>();
        fontHandleMap = new HashMap<String, Long>();
        fontLibHandle = initNativeLibrary();

        fontCacheMapDX = new HashMap<String, Map<Integer, FreeTypeFont>>();
        fontHandleMapDX = new HashMap<String, Long>();
        fontLibHandleDX = initNativeLibraryDX();

        // Both libraries must initialise, since either can be chosen per call; -1 from either one
        // aborts construction.
        if ((fontLibHandle == -1L) || (fontLibHandleDX == -1L)) {
            throw new IllegalStateException("Unable to load the Freetype font library");
        }
    }

    /**
     * Returns a glyph for the given character in the given Font.
     *
     * @param ch
     *            the character to load
     * @param f
     *            the base font for that character
     */
    public FreeTypeGlyph getGlyph(ReaderPageBase renderMode, char ch, FreeTypeFont f) {
        // The render mode picks the library, which must match the one that produced the font's
        // handle in loadFont.
        if (renderMode == KindleDevices.kindleDx) {
            return getGlyphRasterDX(ch, f.getHandle(), f.getSize(), platformDpi);
        } else {
            return getGlyphRaster(ch, f.getHandle(), f.getSize(), platformDpi);
        }
    }

    /**
     * @param fontName
     *            - font name
     * @param italic
     *            - italic flag
     * @param bold
     *            - bold flag
     * @param size
     *            - font size
     * @return font
     */
    public synchronized FreeTypeFont getFont(ReaderPageBase renderMode, String fontName, int size, boolean bold, boolean italic) {
        // Because the cache key is the resolved file path, names that map to the same file, such
        // as "Georgia" and "georgia-aa", share one cache entry.
        String internalFontName = internalFontName(renderMode, fontName, bold, italic);

        // Each cache level is filled on first request and read afterwards, so later calls for the
        // same path and size return the same FreeTypeFont object.
        if (renderMode == KindleDevices.kindleDx) {
            if (!fontCacheMapDX.containsKey(internalFontName)) {
                synchronized (this) {
                    if (!fontCacheMapDX.containsKey(internalFontName)) {
                        fontCacheMapDX.put(internalFontName, new HashMap<Integer, FreeTypeFont>());
                    }
                }
            }
            Map<Integer, FreeTypeFont> sizeMap = fontCacheMapDX.get(internalFontName);
            if (!sizeMap.containsKey(size)) {
                synchronized (this) {
                    if (!sizeMap.containsKey(size)) {
                        sizeMap.put(size, loadFont(renderMode, fontName, size, bold, italic));
                    }
                }
            }

            // Return the font from the sizeMap.
            return sizeMap.get(size);
        } else {
            String touchImpactFontView = "";
            if (renderMode == KindleDevices.kindlePaperwhite) {
                touchImpactFontView = "_touch";
            }
            // With kindlePaperwhite, a path such as ".../x.ttf" is cached under ".../x.ttf_touch",
            // which keeps its fonts apart from other modes that resolve to the same path.
            touchImpactFontView = internalFontName + touchImpactFontView;
            if (!fontCacheMap.containsKey(touchImpactFontView)) {
                synchronized (this) {
                    if (!fontCacheMap.containsKey(touchImpactFontView)) {
                        fontCacheMap.put(touchImpactFontView, new HashMap<Integer, FreeTypeFont>());
                    }
                }
            }
            Map<Integer, FreeTypeFont> sizeMap = fontCacheMap.get(touchImpactFontView);
            if (!sizeMap.containsKey(size)) {
                synchronized (this) {
                    if (!sizeMap.containsKey(size)) {
                        sizeMap.put(size, loadFont(renderMode, fontName, size, bold, italic));
                    }
                }

            }
            // Return the font from the sizeMap.
            return sizeMap.get(size);
        }

    }

    /**
     * Loads the font from font data.
     *
     * @param fontName
     *            - Name of the font.
     * @param italic
     *            - Italic flag
     * @param bold
     *            - bold flag
     * @param size
     *            - size flag
     * @return - Instance of FreeTypeFont.
     * @throws IllegalArgumentException
     *             - Invalid font file name
     * @throws IllegalStateException
     *             - Improper JNI code state or incorrect font file
     */
    private FreeTypeFont loadFont(ReaderPageBase renderMode, String fontName, int size, boolean bold, boolean italic) {
        // Resolving the path again gives the same key that getFont used, so the handle maps line
        // up with the font caches.
        String internalFontName = internalFontName(renderMode, fontName, bold, italic);

        if (renderMode == KindleDevices.kindleDx) {
            long fontHandle = 0L;
            if (!fontHandleMapDX.containsKey(internalFontName)) {
                byte[] fontData = loadFontFileData(internalFontName);
                // Index 0 selects the first face in the file; a result of -1 means the native load
                // failed.
                fontHandle = loadFontFromFontDataDX(fontLibHandleDX, fontData, 0);
                if (fontHandle == -1L) {
                    throw new IllegalArgumentException("font " + fontName + (bold ? " bold" : " ")
                            + (italic ? " italic" : " ") + " of size " + size + " can't be loaded");
                }
                fontHandleMapDX.put(internalFontName, fontHandle);
            }
            // The handle, whether new or cached, is shared by every size of this file; only the
            // FreeTypeFontData metrics differ per size.
            fontHandle = fontHandleMapDX.get(internalFontName);

            FreeTypeFontData fontDataObj = getFontDataDX(fontHandle, size, platformDpi);
            return new FreeTypeFont(renderMode, fontName, fontHandle, fontDataObj, bold, italic);
        } else {
            long fontHandle = 0L;
            if (!fontHandleMap.containsKey(internalFontName)) {
                byte[] fontData = loadFontFileData(internalFontName);
                fontHandle = loadFontFromFontData(fontLibHandle, fontData, 0);
                if (fontHandle == -1L) {
                    throw new IllegalArgumentException("font " + fontName + (bold ? " bold" : " ")
                            + (italic ? " italic" : " ") + " of size " + size + " can't be loaded");
                }
                fontHandleMap.put(internalFontName, fontHandle);
            }

            fontHandle = fontHandleMap.get(internalFontName);
            FreeTypeFontData fontDataObj = getFontData(fontHandle, size, platformDpi);
            return new FreeTypeFont(renderMode, fontName, fontHandle, fontDataObj, bold, italic);
        }
    }

    /**
     * @param fontName
     *            - font name
     * @return font data
     */
    private byte[] loadFontFileData(String fontName) {
        // Reads the whole file into memory in 4 KB chunks and returns the decoded bytes. Any
        // failure, including a missing file, becomes an IllegalStateException.
        InputStream is = null;
        try {
            File fontFile = new File(fontName);
            is = new FileInputStream(fontFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] ipBuffer = new byte[1024 * 4];
            int byteRead = 0;

            while ((byteRead = is.read(ipBuffer)) != -1) {
                bos.write(ipBuffer, 0, byteRead);
            }
            return reprocessData(bos.toByteArray());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception while loading font file", e);
            throw new IllegalStateException("Cant read font file. Can't proceed further", e);
        } finally {
            // Closing happens in finally so the stream is released on both success and failure; a
            // close error is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Exception while closing stream", e);
                }
            }
        }
    }

    /**
     * Decodes the stored font data by reordering its bytes.
     */
    private byte[] reprocessData(byte[] data) throws Exception {
        // Step one, for data of at least 13 bytes, rotates it left by 13: byte i moves to i-13,
        // and the first 13 bytes wrap to the end. With 20 bytes, byte 0 goes to 7 and byte 13 goes
        // to 0.
        byte[] reversedData = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            int offset = i - 13;
            if (offset < 0) {
                offset += data.length;
            }
            reversedData[offset] = data[i];
        }
        int intermediateSize = reversedData.length;
        byte[] newData = new byte[data.length];
        int left = 0;
        int next = 1;
        int index = 0;
        // Step two cuts the rotated bytes into consecutive chunks of 1, 2, 3, 5, 8, 13 and so on
        // bytes, each the sum of the two before, and reverses each chunk in place. The last chunk
        // is cut short at the end of the data. With 10 bytes, the chunks are [0], [1..2], [3..5]
        // and [6..9], because the next size, 5, would pass the end.
        for (int k = 0; k < intermediateSize;) {
            int t = next;
            next = next + left;
            left = t;
            int chunkEnd = k + next;
            if (chunkEnd > intermediateSize) {
                chunkEnd = intermediateSize;
            }
            for (int j = k, i = chunkEnd - 1; j < chunkEnd; j++, i--, index++) {
                newData[j] = reversedData[i];
            }
            k = chunkEnd;

        }
        return newData;
    }

    /**
     * @param fontName
     *            - font name
     * @param bold
     *            - bold flag
     * @param italic
     *            - italic flag
     * @return logical font name
     */
    private String internalFontName(ReaderPageBase renderMode, String fontName, boolean bold, boolean italic) {
        String fontRoot = PlatformUtils.getGenericLibPath("touchLibs" + File.separator + "etc" + File.separator + "fonts"
                + File.separator + "fonts" + File.separator + "c" + File.separator + "a" + File.separator + "r"
                + File.separator);
        // Matching ignores case, and a trailing "-aa" is dropped, so "Georgia-AA" and "georgia"
        // use the same key.
        String font = fontName.toLowerCase();
        if (font.endsWith("-aa")) {
            font = font.substring(0, font.length() - 3);
        }

        String touchImpactFontView = "";
        if (renderMode == KindleDevices.kindlePaperwhite) {
            touchImpactFontView = ".touch";
        }
        // The style suffix is ".bold", ".italic" or ".bold.italic", and ".plain" when neither flag
        // is set. For example, a bold Georgia outside kindlePaperwhite gives the key
        // "georgia.bold", and a plain Georgia on kindlePaperwhite gives "georgia.touch.plain".
        String boldAndItalic = "" + (bold ? ".bold" : "") + (italic ? ".italic" : "");
        boldAndItalic = (boldAndItalic.length() == 0 ? ".plain" : boldAndItalic);
        String fileSystemFontName = "";

        String key = font + touchImpactFontView + boldAndItalic;
        try {
            ResourceBundle fontMaps;
            Object fontMapsCache = FONT_MAP_RESOURCE_CACHE[0];

            // The bundle is loaded once and then reused from the one-slot cache.
            if (null != fontMapsCache) {
                fontMaps = (ResourceBundle) fontMapsCache;
            } else {
                FONT_MAP_RESOURCE_CACHE[0] = ResourceBundle.getBundle("com.amazon.epub.reader.font.resources.FontMaps",
                        LanguageTag.toLocale(""));

                fontMaps = (ResourceBundle) FONT_MAP_RESOURCE_CACHE[0];
            }
            fileSystemFontName = (String) fontMaps.getObject(key);
        } catch (MissingResourceException mre) {
            LOG.log(Level.SEVERE, "Exception while loading the font, Font name " + fontName + " is not present", mre);
            throw new IllegalArgumentException("Fonts can't be loaded" + mre.getMessage());
        }
        // The mapped file name is appended to the platform font directory to form the path that
        // loadFontFileData opens.
        return fontRoot + fileSystemFontName;
    }

}
