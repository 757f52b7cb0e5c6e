/*
 * Turns font names into FreeTypeFont objects by way of two native font libraries, one used when
 * the view is ReaderViews.DX and one for every other view. init must run once before getInstance
 * returns anything but null; it loads both JNI libraries and builds the single instance. getFont
 * resolves a name and style to a file path through internalFontName and then finds or creates the
 * font for the requested size. loadFont reads and unshuffles each file once, keeps its native
 * handle, and asks the native layer for metrics at the current DPI. FreeTypeFont later calls
 * getGlyph to rasterize characters with its handle and size.
 */
package com.amazon.epub.reader.font.engine;

import com.amazon.epub.reader.font.files.FontFileLoader;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.kindlepreview.common.reader.BaseReaderView;
import com.amazon.kindlepreview.common.reader.ReaderViews;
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

public class FreeTypeFontManager {
    private static final String DX_JNI_FILE = "fontlibDX.jni";
    private static final String JNI_LIB = "lib";
    private static final String JNI_FILE = "fontlib.jni";
   
    /**
     * Keyed by resolved file path, with "_touch" appended for TOUCH views, and then by size. Each
     * inner entry is created once and reused afterwards.
     */
    private final Map<String, Map<Integer, FreeTypeFont>> fontCacheMap;
    /**
     * One native handle per resolved file path. A file is read and opened once and then shared by
     * every size of that face.
     */
    private final Map<String, Long> fontHandleMap;
    private static FreeTypeFontManager instance;    
    /**
     * Single-slot holder for the FontMaps resource bundle. It is filled on the first path lookup
     * and reused after that.
     */
    private static final Object[] FONT_MAP_RESOURCE_CACHE = new Object[1];
    /**
     * Passed to every native metric and raster call. A change through setDPI affects only fonts
     * and glyphs created afterwards, because existing fonts keep their metrics and glyphs stay
     * cached.
     */
    private int platformDpi;

    /**
     * Value returned by initNativeLibrary. -1 means failure and makes the constructor throw.
     */
    private final long fontLibHandle;

    /**
     * Same layout as fontCacheMap, but used only for ReaderViews.DX, whose keys never get a touch
     * suffix.
     */
    private final Map<String, Map<Integer, FreeTypeFont>> fontCacheMapDX;
    private final Map<String, Long> fontHandleMapDX;

    private final long fontLibHandleDX;

    /**
     * Native entry points come in pairs, and the DX variant is called whenever the view is
     * ReaderViews.DX. The loading calls return -1 on failure, which the callers check.
     */
    private native long loadNativeFont(final long handle, final String fontName);
    private native long loadNativeFontDX(final long handle, final String fontName);
    private native FreeTypeGlyph getGlyphRaster(final char ch, final long handle,final int size, final int dpi);
    private native FreeTypeGlyph getGlyphRasterDX(final char ch, final long handle,final int size, final int dpi);
    private native long loadFontFromFontData(final long handle, final byte[] fontData, final int fontIndex);
    private native long loadFontFromFontDataDX(final long handle, final byte[] fontData, final int fontIndex);
    private native String getPrimaryFontValue(final long fontLibHandle);
    private native String getPrimaryFontValueDX(final long fontLibHandle);
    private static final Logger LOG = Logger.getLogger(FreeTypeFontManager.class.getName());
    private native long initNativeLibrary();
    private native long initNativeLibraryDX();
    private native FreeTypeFontData getFontData(final long fontHandle, final int size, final int dpi);
    private native FreeTypeFontData getFontDataDX(final long fontHandle, final int size, final int dpi);

    public static FreeTypeFontManager getInstance()
    {
        // Stays null until init has succeeded.
        return instance;
    }
    
    public static void init(final int platformDpi) {
        // When an instance already exists, a later call does nothing, so its dpi is ignored; use
        // setDPI to change the DPI. A failure to load either library is logged and rethrown as
        // IllegalStateException.
        if (FreeTypeFontManager.instance == null) {
            try {
                PlatformUtils.loadJNILib(JNI_FILE);
                PlatformUtils.loadJNILib(DX_JNI_FILE);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Exception while loading the library", e);
                throw new IllegalStateException(e);
            }
            FreeTypeFontManager.instance = new FreeTypeFontManager(platformDpi);
        }
    }

    public void setDPI(int dpi)
    {
        this.platformDpi=dpi;
    }

    private FreeTypeFontManager(final int platformDpi) {
        this.platformDpi=platformDpi;
        this.fontCacheMap = new HashMap<String, Map<Integer, FreeTypeFont>>();
        this.fontHandleMap = new HashMap<String, Long>();
        this.fontLibHandle = initNativeLibrary();

        this.fontCacheMapDX = new HashMap<String, Map<Integer, FreeTypeFont>>();
        this.fontHandleMapDX = new HashMap<String, Long>();
        this.fontLibHandleDX = initNativeLibraryDX();

        // Both native initialisations have already run at this point. If either one returned -1,
        // no instance is created.
        if (this.fontLibHandle == -1L || this.fontLibHandleDX == -1L) {
            throw new IllegalStateException("Unable to load the Freetype font library");
        }
    }

    /**
     * Neither cached nor synchronized here, because caching belongs to the calling FreeTypeFont.
     * The raster uses the current platformDpi, which differs from the DPI of the font's metrics if
     * setDPI was called in between.
     */
    public FreeTypeGlyph getGlyph(final BaseReaderView view, final char ch, final FreeTypeFont font) {
        if(view == ReaderViews.DX) {
            return this.getGlyphRasterDX(ch, font.getHandle(), font.getSize(), platformDpi);
        }
        return this.getGlyphRaster(ch, font.getHandle(), font.getSize(), platformDpi);
    }
 
    public synchronized FreeTypeFont getFont(final BaseReaderView view, final String name, final int size, final boolean bold, final boolean italic) {
        // internalFontName throws IllegalArgumentException for a name missing from FontMaps before
        // any cache is touched. The whole method holds this manager's monitor, so the nested
        // blocks below re-enter the same lock.
        final String key = internalFontName(view, name, bold, italic);
        if (view == ReaderViews.DX) {
            if (!this.fontCacheMapDX.containsKey(key)) {
                synchronized (this) {
                    if (!this.fontCacheMapDX.containsKey(key)) {
                        this.fontCacheMapDX.put(key, new HashMap<Integer, FreeTypeFont>());
                    }
                }
            }

            final Map<Integer, FreeTypeFont> sizeMap = this.fontCacheMapDX.get(key);
            if (!sizeMap.containsKey(size)) {
                synchronized (this) {
                    if (!sizeMap.containsKey(size)) {
                        sizeMap.put(size, loadFont(view, name, size, bold, italic));
                    }
                }
            }
            return sizeMap.get(size);
        } else {
            // A TOUCH view appends "_touch" to the key. On Linux internalFontName adds no ".touch"
            // marker, so this keeps TOUCH fonts cached apart from other views even when the
            // resolved path is the same.
            String touch = "";
		if(view == ReaderViews.TOUCH) {
			touch = "_touch";
		}
            final String mapKey= key+touch;
            if (!this.fontCacheMap.containsKey(mapKey)) {
                synchronized (this) {
                    if (!this.fontCacheMap.containsKey(mapKey)) {
                        this.fontCacheMap.put(mapKey, new HashMap<Integer, FreeTypeFont>());
                    }
                }
            }

            final Map<Integer, FreeTypeFont> sizeMap = this.fontCacheMap.get(mapKey);
            if (!sizeMap.containsKey(size)) {
                synchronized (this) {
                    if (!sizeMap.containsKey(size)) {
                        sizeMap.put(size, loadFont(view, name, size, bold, italic));
                    }
                }
            }
            return sizeMap.get(size);
        }
    }

    /**
     * Called only from getFont while its lock is held. The handle is keyed by path alone, so sizes
     * 12 and 16 of one file share a single handle and differ only in the FreeTypeFontData queried
     * for each size.
     */
    private FreeTypeFont loadFont(final BaseReaderView view, final String name, final int size, final boolean bold, final boolean italic) {
        final String key = internalFontName( view, name, bold, italic);
        if (view == ReaderViews.DX) {
            if (!this.fontHandleMapDX.containsKey(key)) {
                final byte[] dataBytes = loadFontFileData(key);
                final long newHandle = loadFontFromFontDataDX(this.fontLibHandleDX, dataBytes, 0);
                // On -1 nothing is stored, so a later request for the same file reads it and tries
                // again.
                if (newHandle == -1L) {
                    throw new IllegalArgumentException("font " + name + (bold ? " bold" : " ") + (italic ? " italic" : " ") + " of size " + size + " can't be loaded");

                }
                this.fontHandleMapDX.put(key, newHandle);
            }
            final long internalhandle = this.fontHandleMapDX.get(key);
            final FreeTypeFontData fontData = getFontDataDX(internalhandle, size, platformDpi);
            return new FreeTypeFont(view, name, internalhandle, fontData, bold, italic);
        } else {
            if (!this.fontHandleMap.containsKey(key)) {
                final byte[] dataBytes = loadFontFileData(key);
                final long newHandle = loadFontFromFontData(this.fontLibHandle, dataBytes, 0);
                if (newHandle == -1L) {
                    throw new IllegalArgumentException("font " + name + (bold ? " bold" : " ") + (italic ? " italic" : " ") + " of size " + size + " can't be loaded");
                }
                this.fontHandleMap.put(key, newHandle);
            }
            final long internalhandle = this.fontHandleMap.get(key);
            final FreeTypeFontData fontData = getFontData(internalhandle, size, platformDpi);
            return new FreeTypeFont(view, name, internalhandle, fontData, bold, italic);
        }
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks and passes the bytes through
     * reprocessData. Any read or processing error becomes IllegalStateException. The stream is
     * closed in finally, and a failure to close is only logged.
     */
    private byte[] loadFontFileData(final String fontFile) {
        InputStream fis = null;
        try {
            final File file = new File(fontFile);
            fis = new FileInputStream(file);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int readCount;

            while ((readCount = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, readCount);
            }
            final byte[] data = bos.toByteArray();
            return reprocessData(data);
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception while loading font file", exception);
            throw new IllegalStateException("Cant read font file. Can't proceed further", exception);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException exception) {
                    LOG.log(Level.WARNING, "Exception while closing stream", exception);
                }
            }
        }
    }

    private byte[] reprocessData(final byte[] data) throws Exception {
        // On Linux the bytes come back unchanged.
        return FontFileLoader.unshuffleBytes(data);
    }
    
    // Resolves the font file path through the FontMaps resource bundle.
    private String internalFontName(final BaseReaderView view, final String font, final boolean bold, final boolean italic) {
        ResourceBundle fontFilesBundle = null;
        String resourceType = null;
        String fontFolder;
        // The base folder depends on the platform. Off Linux it has three extra nested subfolders.
        if(PlatformUtils.isLinuxPlatform()) {
            fontFolder = PlatformUtils.getGenericLibPath("touchLibs" + File.separator + "etc" + File.separator + "fonts" + File.separator + "fonts" + File.separator);
        } else {
            fontFolder =PlatformUtils.getGenericLibPath("touchLibs" + File.separator + "etc" + File.separator + "fonts" + File.separator + "fonts" + File.separator + "c" + File.separator + "a" + File.separator + "r" + File.separator);
        }
        // Matching ignores case, and a trailing "-aa" is dropped. For example, "Georgia-AA" bold
        // on a non-Linux TOUCH view gives the key "georgia.touch.bold". "Georgia" plain on Linux
        // gives "linux.georgia.plain".
        final String fontName = font.toLowerCase();
        String nname;
        if(fontName.endsWith("-aa")){
            nname = fontName.substring(0,fontName.length()-3);
        }
        else{
            nname = fontName;
        }
        final String fontId;
        final String touch = (!PlatformUtils.isLinuxPlatform() && view == ReaderViews.TOUCH) ? ".touch" : "";
        final String styleName = "" + (bold ? ".bold" : "") + (italic ? ".italic" : "");
        // With no style the suffix is ".plain". Bold together with italic gives ".bold.italic".
        final String fontSuffix = ((styleName.length() == 0) ? ".plain" : styleName);
        final String fontPrefix = ((PlatformUtils.isLinuxPlatform())?"linux." : "");
        String fontFileName = "";
        fontId = fontPrefix + nname + touch + fontSuffix;

        try {
            String key = fontId;
            // The bundle is loaded once and then reused. Both callers reach this code while
            // getFont holds the manager's lock.
            if (null != FreeTypeFontManager.FONT_MAP_RESOURCE_CACHE[0]) {
                fontFilesBundle = (ResourceBundle) FreeTypeFontManager.FONT_MAP_RESOURCE_CACHE[0];
            } else {
                FreeTypeFontManager.FONT_MAP_RESOURCE_CACHE[0] = ResourceBundle.getBundle("com.amazon.epub.reader.font.resources.FontMaps", LanguageTag.toLocale(""));
                fontFilesBundle = (ResourceBundle) FreeTypeFontManager.FONT_MAP_RESOURCE_CACHE[0];
            }
            // getObject throws MissingResourceException when the key is absent, and this is turned
            // into IllegalArgumentException below.
            resourceType = (String) fontFilesBundle.getObject(key);
        } 
        catch( MissingResourceException mre) {
            LOG.log(Level.SEVERE, "Exception while loading the font, Font name " + font + " is not present", mre);
            throw new IllegalArgumentException("Fonts can't be loaded" + mre.getMessage());
        }
        // The bundle value is a path relative to the platform font folder.
        fontFileName = fontFolder + resourceType;
        return fontFileName;
    }
}
