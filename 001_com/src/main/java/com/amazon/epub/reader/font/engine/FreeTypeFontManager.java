/*
 * Loads two native FreeType libraries at startup, one for the DX profile and one for every other
 * profile, and serves fonts and glyph rasters from whichever library fits the requested device. A
 * font name and style are mapped through a resource bundle to a classpath resource, which is read,
 * decrypted and handed to the native library once to get a font handle; each size then gets its
 * own FreeTypeFont built from that handle and native metrics. The singleton must be created with
 * init before getInstance returns anything, and FreeTypeFont relies on it for every glyph it
 * loads.
 */
package com.amazon.epub.reader.font.engine;

import com.amazon.epub.reader.font.locale.LocaleTags;
import com.amazon.epub.reader.view.DeviceProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class FreeTypeFontManager {
    private final static String JNI_LIB = "lib";
    private final static String JNI_FILE = "fontlib.jni";
    private final static String DX_JNI_FILE = "fontlibDX.jni";
    /**
     * One-slot holder for the font-map ResourceBundle, filled on the first internalFontName call
     * and shared by all instances.
     */
    private static final Object[] FONT_MAP_RESOURCE_CACHE = new Object[1];

    private static final Logger LOG = Logger
            .getLogger(FreeTypeFontManager.class.getName());

    // for the default native library (devices other than DX)
    private final long fontLibHandle;
    /**
     * Keyed by the internal resource name, which already includes the style, then by point size;
     * only touched inside getFont, which holds the instance lock.
     */
    private final Map<String, Map<Integer, FreeTypeFont>> fontCacheMap;
    /**
     * Handles are per resource, not per size, so every size of one name and style reuses one
     * handle.
     */
    private final Map<String, Long> fontHandleMap; // stores the font handle for
                                                   // each type of font.

    // for the Kindle DX native library
    private final long fontLibHandleDX;
    private final Map<String, Map<Integer, FreeTypeFont>> fontCacheMapDX;
    private final Map<String, Long> fontHandleMapDX; // stores the font handle
                                                     // for each type of font.

    private static FreeTypeFontManager instance;
    /**
     * Passed to every native glyph and metrics call, so all fonts from this manager share one
     * resolution.
     */
    private final int platformDpi;

    // default library:
    private native FreeTypeGlyph getGlyphRaster(char c, long fontHandle,
            int fontSize, int dpi);

    private native long loadNativeFont(long lib, String fontName);

    private native long loadFontFromFontData(long lib, byte[] data, int length);

    private native String getPrimaryFontValue(long lib);

    private native long initNativeLibrary();

    private native FreeTypeFontData getFontData(long fontHandle, int fontSize,
            int dpi);

    // for DX:
    private native FreeTypeGlyph getGlyphRasterDX(char c, long fontHandle,
            int fontSize, int dpi);

    private native long loadNativeFontDX(long lib, String fontName);

    private native long loadFontFromFontDataDX(long lib, byte[] data,
            int length);

    private native String getPrimaryFontValueDX(long lib);

    private native long initNativeLibraryDX();

    private native FreeTypeFontData getFontDataDX(long fontHandle,
            int fontSize, int dpi);

    /**
     * Returns null until init has run.
     */
    public static FreeTypeFontManager getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the manager; later calls, whatever dpi they pass, leave the
     * existing instance and its dpi unchanged.
     */
    public static void init(final int dpi) {
        if (null == instance) {
            instance = new FreeTypeFontManager(dpi);
        }
    }

    private FreeTypeFontManager(final int dpi) {
        String dir = System.getProperty("user.dir");
        // load the JNI libs from the lib folder under the working directory
        try {
            // Both libraries must load before any native method is called; failure of either,
            // including a missing file under user.dir/lib, ends construction with an
            // IllegalStateException.
            System.load(dir + File.separator + JNI_LIB + File.separator
                    + JNI_FILE);
            System.load(dir + File.separator + JNI_LIB + File.separator
                    + DX_JNI_FILE);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Exception while loading the library", e);
            throw new IllegalStateException(e);
        }
        this.platformDpi = dpi;
        this.fontCacheMap = new HashMap<String, Map<Integer, FreeTypeFont>>();
        this.fontHandleMap = new HashMap<String, Long>();
        this.fontLibHandle = initNativeLibrary();
        this.fontCacheMapDX = new HashMap<String, Map<Integer, FreeTypeFont>>();
        this.fontHandleMapDX = new HashMap<String, Long>();
        this.fontLibHandleDX = initNativeLibraryDX();
        // The native init methods report failure with -1; the exception escapes the constructor
        // before init assigns the instance, so a half-initialised manager is never published.
        if ((fontLibHandle == -1) || (fontLibHandleDX == -1)) {
            throw new IllegalStateException(
                    "Unable to load the Freetype font library");
        }
    }

    /**
     * No caching here, since FreeTypeFont caches the result per char; the raster comes from the
     * font's own handle and size and this manager's dpi.
     */
    public FreeTypeGlyph getGlyph(final DeviceProfile targetDevice,
            final char c, final FreeTypeFont font) {
        if (targetDevice == DeviceProfile.KINDLE_DX) {
            return getGlyphRasterDX(c, font.getHandle(), font.getSize(), platformDpi);
        }
        return getGlyphRaster(c, font.getHandle(), font.getSize(), platformDpi);
    }

    public synchronized FreeTypeFont getFont(final DeviceProfile targetDevice,
            final String fontName, final int fontSize, final boolean isBold,
            final boolean isItalic) {
        // Throws IllegalArgumentException when the name and style have no entry in the font map,
        // before any cache is touched.
        String iFontName = internalFontName(fontName, isBold, isItalic);
        if (targetDevice == DeviceProfile.KINDLE_DX) { // handling for DX
            // The whole lookup runs under the lock, so each entry is created once.
            if (!fontCacheMapDX.containsKey(iFontName)) {
                synchronized (this) {
                    if (!fontCacheMapDX.containsKey(iFontName)) {
                        fontCacheMapDX.put(iFontName,
                                new HashMap<Integer, FreeTypeFont>());
                    }
                }
            }
            Map<Integer, FreeTypeFont> fontMapByName = fontCacheMapDX
                    .get(iFontName);
            // A miss loads the font while still holding the lock, so two threads asking for the
            // same name and size get the same object; if loadFont throws, nothing is stored and
            // the next call retries.
            if (!fontMapByName.containsKey(fontSize)) {
                synchronized (this) {
                    if (!fontMapByName.containsKey(fontSize)) {
                        fontMapByName.put(fontSize, loadFont(targetDevice,
                                fontName, fontSize, isBold, isItalic));
                    }
                }
            }
            return fontMapByName.get(fontSize);
        }

        // for other devices
        if (!fontCacheMap.containsKey(iFontName)) {
            synchronized (this) {
                if (!fontCacheMap.containsKey(iFontName)) {
                    fontCacheMap.put(iFontName,
                            new HashMap<Integer, FreeTypeFont>());
                }
            }
        }
        Map<Integer, FreeTypeFont> fontMapByName = fontCacheMap.get(iFontName);
        if (!fontMapByName.containsKey(fontSize)) {
            synchronized (this) {
                if (!fontMapByName.containsKey(fontSize)) {
                    fontMapByName.put(fontSize, loadFont(targetDevice,
                            fontName, fontSize, isBold, isItalic));
                }
            }
        }
        return fontMapByName.get(fontSize);
    }

    /**
     * Reading and decrypting the resource happens only on the first request for a name and style
     * on a profile; later sizes reuse the cached handle and only ask the native side for
     * size-specific metrics. The DX branch and the other branch do the same work against separate
     * libraries and maps.
     */
    private FreeTypeFont loadFont(final DeviceProfile targetDevice,
            final String fontName, final int fontSize, final boolean isBold,
            final boolean isItalic) {
        String lFontName = internalFontName(fontName, isBold, isItalic);
        if (targetDevice == DeviceProfile.KINDLE_DX) { // handling for DX
            if (!fontHandleMapDX.containsKey(lFontName)) { // if not in cache :
                                                           // load it.
                byte[] bytes = loadFontFileData(lFontName);
                long fontHandle_ = loadFontFromFontDataDX(fontLibHandleDX,
                        bytes, 0);
                // A failed native load is not cached, so a later request tries the file again.
                if (fontHandle_ == -1) {
                    throw new IllegalArgumentException("font " + fontName
                            + (isBold ? " bold" : " ")
                            + (isItalic ? " italic" : " ") + " of size "
                            + fontSize + " can't be loaded");
                }
                fontHandleMapDX.put(lFontName, fontHandle_);
            }

            long fontHandle_ = fontHandleMapDX.get(lFontName);
            // Metrics depend on both the size and the manager's dpi, so they are fetched for every
            // new size.
            FreeTypeFontData metaData = getFontDataDX(fontHandle_, fontSize,
                    platformDpi);
            return new FreeTypeFont(targetDevice, fontName, fontHandle_,
                    metaData, isBold, isItalic);
        } // for other devices
        if (!fontHandleMap.containsKey(lFontName)) { // if not in cache : load
                                                     // it.
            byte[] bytes = loadFontFileData(lFontName);
            long fontHandle_ = loadFontFromFontData(fontLibHandle, bytes, 0);
            if (fontHandle_ == -1) {
                throw new IllegalArgumentException("font " + fontName
                        + (isBold ? " bold" : " ")
                        + (isItalic ? " italic" : " ") + " of size "
                        + fontSize + " can't be loaded");
            }
            fontHandleMap.put(lFontName, fontHandle_);
        }

        long fontHandle_ = fontHandleMap.get(lFontName);
        FreeTypeFontData metaData_ = getFontData(fontHandle_, fontSize,
                platformDpi);
        return new FreeTypeFont(targetDevice, fontName, fontHandle_, metaData_,
                isBold, isItalic);
    }

    /**
     * Reads the whole classpath resource in 4 KB chunks, then decrypts it. A missing resource
     * makes getResourceAsStream return null, and the resulting read failure is caught with any
     * other error and rethrown as IllegalStateException; a failure while closing is only logged.
     */
    private byte[] loadFontFileData(final String lFontName) {
        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getClassLoader()
                    .getResourceAsStream(lFontName);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int start = 0;
            while ((start = inputStream.read(bytes)) != -1) {
                os.write(bytes, 0, start);
            }
            byte[] processedData = os.toByteArray();
            return reprocessData(processedData);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception while loading font file",
                    e);
            throw new IllegalStateException(
                    "Cant read font file. Can't proceed further", e);
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Exception while closing stream",
                            e);
                }
            }
        }
    }

    /**
     * Decrypts with PBEWithMD5AndDES, using a password supplied by the default native library for
     * both profiles, together with a fixed salt and 19 iterations. These must match whatever
     * produced the bundled resources, otherwise doFinal throws and loadFontFileData turns that
     * into an IllegalStateException.
     */
    private byte[] reprocessData(final byte[] inputData) throws Exception {
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        String primaryValue = getPrimaryFontValue(fontLibHandle);
        PBEKeySpec pbeKeySpec = new javax.crypto.spec.PBEKeySpec(
                primaryValue.toCharArray());
        SecretKeyFactory factory = SecretKeyFactory
                .getInstance("PBEWithMD5AndDES");
        // PBE salt
        byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, 19);
        pbeCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(pbeKeySpec),
                paramSpec);
        return pbeCipher.doFinal(inputData);
    }

    /**
     * Maps a display name and style to a classpath path. For "Serif-AA" with bold only, the name
     * is lowercased to "serif-aa" and the "-aa" suffix dropped, giving the key "serif.bold"; with
     * neither flag the key would be "serif.plain", and with both "serif.bold.italic". The bundle's
     * value for that key is returned after the "c/a/r/" prefix.
     */
    private String internalFontName(String fontName, final boolean isBold,
            final boolean isItalic) {
        String prefix = "c/a/r/";
        String lcFontName = fontName.toLowerCase();
        if (lcFontName.endsWith("-aa")) {
            lcFontName = lcFontName.substring(0, lcFontName.length() - 3);
        }
        String style = (isBold ? ".bold" : "") + (isItalic ? ".italic" : "");
        if (style.length() == 0) {
            style = ".plain";
        }
        String keyPrefix = lcFontName + style;
        String outVal = "";
        try {
            ResourceBundle fontResources = null;
            // The bundle is fetched once, for the locale LocaleTags.toLocale builds from an empty
            // tag, and reused for every later lookup.
            if (null != FONT_MAP_RESOURCE_CACHE[0]) {
              fontResources = (ResourceBundle) FONT_MAP_RESOURCE_CACHE[0];
            } else {
              FONT_MAP_RESOURCE_CACHE[0] = ResourceBundle.getBundle(
                                                                    "com.amazon.epub.reader.font.resources.FontMaps",
                                                                    LocaleTags.toLocale(""));
              fontResources = (ResourceBundle) FONT_MAP_RESOURCE_CACHE[0];
            }
            // A missing bundle or a missing key both raise MissingResourceException, which is
            // logged and turned into IllegalArgumentException.
            outVal = (String) fontResources.getObject(keyPrefix);
        } catch (MissingResourceException mre) {
            LOG.log(Level.SEVERE, "Exception while loading the font, Font name "+fontName+" is not present", mre);
            throw new IllegalArgumentException("Fonts can't be loaded");
        }
        return (prefix + outVal);
    }
}
