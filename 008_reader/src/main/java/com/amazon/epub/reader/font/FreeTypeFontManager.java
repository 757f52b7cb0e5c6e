/*
 * Owns the native FreeType library and hands out fonts from it. init loads the JNI library once,
 * and it must run before getInstance returns anything. getFont then looks up a two-level cache
 * keyed by a style-specific resource name and by size, and loads a face on a miss. Each face's
 * resource is read from the classpath, decrypted with a passphrase supplied by the native library,
 * and passed to native code as bytes. Its handle is kept per resource name so that later sizes
 * reuse it, and glyph rasterizing also goes through this class under its lock.
 */
package com.amazon.epub.reader.font;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class FreeTypeFontManager {
    private static final Logger LOG = Logger.getLogger(FreeTypeFontManager.class.getName());
    private static final String JNI_FILE = "fontlib.jni";
    private static final String JNI_LIB = "lib";
    private final long fontLibHandle;
	private final Map<String, Map<Integer, FreeTypeFont>> fontCacheMap;
	private final int platformDpi;
	private final Map<String, Long> fontHandleMap;
	private static FreeTypeFontManager instance;

	private native long initNativeLibrary();

	private native FreeTypeGlyph getGlyphRaster(char ch, long fontHandle, int size, int dpi);

	private native long loadNativeFont(long fontLibHandle, String fontName);

	private native long loadFontFromFontData(long fontLibHandle, byte[] data, int fontIndex);

	private native String getPrimaryFontValue(long fontLibHandle);

	private native FreeTypeFontData getFontData(long fontHandle, int size, int dpi);

	/**
	 * Returns null until init has been called.
	 */
	public static FreeTypeFontManager getInstance() {
		return instance;
	}

	/**
	 * Later calls keep the first DPI and don't rebuild the instance.
	 */
	public static synchronized void init(final int platformDpi) {
		if (instance == null) {
			instance = new FreeTypeFontManager(platformDpi);
		}
	}

    private FreeTypeFontManager(final int platformDpi) {
        final String userDir = System.getProperty("user.dir");
        try {
            // The library is loaded from the lib folder under the working directory, so the
            // process has to start from the folder that holds it. Any failure to load becomes an
            // IllegalStateException.
            System.load(userDir + File.separator + JNI_LIB + File.separator + JNI_FILE);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Exception while loading the library", e);
            throw new IllegalStateException(e);
        }
        this.platformDpi = platformDpi;
        this.fontCacheMap = new HashMap<String, Map<Integer, FreeTypeFont>>();
        this.fontHandleMap = new HashMap<String, Long>();
        // The native init signals failure with -1.
        this.fontLibHandle = initNativeLibrary();
        if (fontLibHandle == -1) {
            throw new IllegalStateException("Unable to load the Freetype font library");
        }
    }

	/**
	 * Synchronized, so native rasterizing runs one call at a time.
	 */
	public synchronized FreeTypeGlyph getGlyph(final char ch, final FreeTypeFont font) {
		return getGlyphRaster(ch, font.getHandle(), font.getSize(), platformDpi);
	}

	/**
	 * Returns a cached font for the name, style and size, creating the style map and the font on
	 * first use. The whole lookup runs under the lock so that two callers don't both load the
	 * same entry.
	 */
	public synchronized FreeTypeFont getFont(final String fontName, final int requestedSize,
			final boolean bold, final boolean italic) {
		// The style is part of the key, so the bold and regular faces of one family are cached
		// separately.
		final String internalName = internalFontName(fontName, bold, italic);
		if (!fontCacheMap.containsKey(internalName)) {
			synchronized (this) {
				if (!fontCacheMap.containsKey(internalName)) {
					fontCacheMap.put(internalName, new HashMap<Integer, FreeTypeFont>());
				}
			}
		}
		final Map<Integer, FreeTypeFont> fontSizeMap = fontCacheMap.get(internalName);
		// A miss at this level loads the font. If loading fails, the exception propagates and no
		// entry is left for that size.
		if (!fontSizeMap.containsKey(requestedSize)) {
			synchronized (this) {
				if (!fontSizeMap.containsKey(requestedSize)) {
					fontSizeMap.put(requestedSize, loadFont(fontName,
							requestedSize, bold, italic));
				}
			}
		}
		return fontSizeMap.get(requestedSize);
	}

	private FreeTypeFont loadFont(final String fontName, final int size,
			final boolean bold, final boolean italic) {
		final String internalName = internalFontName(fontName, bold, italic);
		// A resource is read and decrypted only on the first request for its name; later sizes
		// reuse the stored handle.
		if (!fontHandleMap.containsKey(internalName)) {
            final byte[] data = loadFontFileData(internalName);
			final long handle = loadFontFromFontData(fontLibHandle, data, 0);
			if (handle == -1) {
				throw new IllegalArgumentException("font " + fontName
						+ (bold ? " bold" : " ") + (italic ? " italic" : " ")
						+ " of size " + size + " can't be loaded");
			}
			fontHandleMap.put(internalName, handle);
		}
		final long handle = fontHandleMap.get(internalName);
		// Metrics are computed per size and DPI, so each size gets its own FreeTypeFont around the
		// shared handle.
		final FreeTypeFontData fontData = getFontData(handle, size, platformDpi);
		return new FreeTypeFont(handle, fontData, bold, italic);
	}

	private byte[] loadFontFileData(final String fontName) {
		InputStream fontFileStream = null;
		try {
			// A missing resource gives a null stream, so the read below throws and the catch turns
			// that into an IllegalStateException.
			fontFileStream = getClass().getClassLoader().getResourceAsStream(fontName);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final byte[] bytes = new byte[4096];
			int len = 0;
			int readPos = 0;
			// Copies the whole resource into memory in 4096-byte chunks, always writing from the
			// start of the buffer.
			while ((len = fontFileStream.read(bytes)) != -1) {
				baos.write(bytes, readPos, len);
			}
			// The stored resource is decrypted before it reaches the native loader.
			return reprocessData(baos.toByteArray());
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception while loading font file", e);
			throw new IllegalStateException(
					"Cant read font file. Can't proceed further", e);
		} finally {
			if (fontFileStream != null) {
				try {
					fontFileStream.close();
				} catch (IOException e) {
					LOG.log(Level.WARNING, "Exception while closing stream", e);
				}
			}
		}
	}

	private byte[] reprocessData(final byte[] data) throws Exception {
		final Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
		// The passphrase comes from the native library, so decryption depends on fontLibHandle
		// being valid.
		final String primaryFontString = getPrimaryFontValue(fontLibHandle);
		final KeySpec pbeKeySpec = new PBEKeySpec(primaryFontString.toCharArray());
		final SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		final SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
		final AlgorithmParameterSpec paramSpec = new PBEParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }, 19);
		// Uses password-based DES decryption. doFinal throws on data that doesn't decrypt cleanly,
		// and loadFontFileData reports that as an IllegalStateException.
		pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, paramSpec);
		return pbeCipher.doFinal(data);
	}

	private String internalFontName(final String fontName, final boolean bold, final boolean italic) {
		final String dirName = "c/a/r/";
		// Maps a requested family and style to a classpath resource path by a case-insensitive
		// substring match, and the first match wins. For a bold, non-italic request of the first
		// family, the result is "c/a/r/c/cB".
		final String matchingString = fontName.toLowerCase();
		// Bold adds B and italic adds I, in that order, so bold italic gives the suffix BI and a
		// plain request gives none.
		final String stylePart = "" + (bold ? "B" : "") + (italic ? "I" : "");
		if (matchingString.contains("Caecilia".toLowerCase())) {
			return dirName + "c/c" + stylePart;
		} else if (matchingString.contains("KindleBlackboxC".toLowerCase())) {
			return dirName + "kb/kb" + stylePart;
		} else if (matchingString.contains("Helvetica".toLowerCase())) {
			return dirName + "h/h" + stylePart;
		} else if (matchingString.contains("Kindle Symbol".toLowerCase())) {
			// The two symbol faces ignore style, so every style maps to the same resource and
			// shares one handle.
			return dirName + "ks/s";
		} else if (matchingString.contains("Kindle MonospaceSymbol".toLowerCase())) {
			return dirName + "ks/ms";
		}
		// Names that match none of the families fail here, before any file is read.
		throw new IllegalArgumentException("Font name " + fontName + " is not present");
	}
}
