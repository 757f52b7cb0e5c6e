/*
 * Reads font files from disk, reverses a byte shuffle on them, and supplies per-platform tables of
 * font family names. `loadFontFile` reads the whole file and passes the bytes to `unscramble`. On
 * Linux, `unscramble` returns the bytes unchanged and the file table lists plain .ttf names; on
 * other platforms it names relative paths built with the path separator. `fallbackFamilies` uses
 * the same family keys as `fontFileNames` on each platform, plus "Georgia", which has no file
 * entry.
 */
package com.amazon.epub.reader.font.fallback;

import com.amazon.dalvilix.common.utils.PlatformUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FontFallback {

    private static final Logger logger = Logger.getLogger(FontFallback.class.getName());

    /**
     * Runs in two passes. The first pass rotates the bytes; the second reverses chunks whose
     * lengths grow. Each pass fills a new array of the input's length, so the input array is never
     * written.
     */
    public static byte[] unscramble(byte[] data) throws Exception {
        if (PlatformUtils.isLinuxPlatform()) {
            return data;
        }

        // rotate the data left by 13 bytes
        byte[] unscrambled = new byte[data.length];
        // Byte `i` moves to `i - 13`, wrapping past the end. With length 20, byte 13 lands at 0
        // and byte 0 lands at 7.
        for (int i = 0; i < data.length; i++) {
            int idx = i - 13;
            if (idx < 0) idx += data.length;
            unscrambled[idx] = data[i];
        }

        // reverse consecutive chunks whose lengths follow the Fibonacci sequence 1, 2, 3, 5, 8, ...
        int length = data.length;
        byte[] buffer = new byte[length];

        // `a` holds the previous step, so `step += a` adds the two latest chunk lengths. Steps:
        // i=0 covers [0,1); i=1 covers [1,3); i=3 covers [3,6); i=6 covers [6,11).
        int a = 1;
        int b = 1;
        int step = 1;
        int i = 0;
        for (;;) {
            if (i < length) {
                int offset = step + i;
                a = b;
                b = step;

                // The last chunk is clipped to the data's end. With length 10, the chunk [6,11)
                // becomes [6,10), and only those 4 bytes are reversed.
                if (offset > length) {
                    offset = length;
                }

                // `j` walks forward through the chunk while `p` walks back from its end. Each
                // output byte in the chunk therefore comes from the mirrored position in the
                // rotated array.
                for (int j = i, p = offset - 1; j < offset; j++, p--) {
                    buffer[j] = unscrambled[p];
                }

                i += step;
                step += a;
            } else {
                break;
            }
        }

        return buffer;
    }

    /**
     * Returns null if opening, reading or unscrambling fails, and logs the cause. Callers must
     * handle a null result.
     */
    public static byte[] loadFontFile(String fontPath) {

        final int BUFFER_SIZE = 4096;
        
        InputStream inStream = null;
        try {
            File fontFile = new File(fontPath);
            inStream = new FileInputStream(fontFile);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int noOfBytes = 0;

            // Reads in 4096-byte pieces until end of stream. Each piece is appended at its actual
            // length, so a short read adds no stale buffer bytes.
            while ((noOfBytes = inStream.read(buffer)) != -1) {
                baos.write(buffer, 0, noOfBytes);
            }

            return unscramble(baos.toByteArray());

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while loading font file", ex);
        } finally {
            // Closing happens in `finally` so the file handle is released on success and on
            // failure. A failed close is only logged and does not change the returned value.
            try {
                if (null != inStream) {
                    inStream.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Exception while closing stream", ex);
            }
        }

        return null;
    }

    /**
     * Builds a new map on each call through an anonymous subclass's initializer, so callers may
     * change it freely. Values are file names or relative paths per family, with one or two
     * entries.
     */
    public static HashMap<String, String[]> fontFileNames() {
        return new HashMap<String, String[]>() {
            {
                if (PlatformUtils.isLinuxPlatform()) {
                    put("TBMincho", new String[] { "TBMinchoMedium_213.ttf", "TBMinchoBold_213.ttf" });
                    put("TBGothic", new String[] { "TBGothicMed_213.ttf", "TBGothicBold_213.ttf" });
                    put("Song S", new String[] { "STBShusongRegular.ttf", "SongSBold.ttf" });
                    put("MYing Hei S", new String[] { "MYingHeiSMedium.ttf", "MYingHeiSBold.ttf" });
                    put("MKai PRC", new String[] { "MKaiPRC-Medium.ttf" });
                    put("Song T", new String[] { "SongTMedium.ttf", "SongTBold.ttf" });
                    put("MYing Hei T", new String[] { "MYingHeiTMedium.ttf", "MYingHeiTBold.ttf" });
                    put("HYMyeongJo", new String[] { "HYMyeongJoMedium.ttf" });
                    put("HYGothic", new String[] { "HYGothicMedium.ttf" });
                } else {
                    put("TBMincho", new String[] { "tbm" + File.separator + "tbm", "tbm" + File.separator + "tbmB" });
                    put("TBGothic", new String[] { "tbg" + File.separator + "tbg", "tbg" + File.separator + "tbgB" });
                    // Mac and other non-Linux platforms use different Chinese family keys.
                    // `fallbackFamilies` must branch the same way to keep the two maps' keys in
                    // step.
                    if (PlatformUtils.isPlatformMac()) {
                        put("STSong", new String[] {""});
                        put("STHeiti", new String[] {""});
                        put("STKaiti", new String[] {""});
                    } else {
                        put("STBShuSong", new String[] { "ss" + File.separator + "ss", "ss" + File.separator + "ssB" });
                        put("MYing Hei S", new String[] { "myhs" + File.separator + "myhs", "myhs" + File.separator + "myhsB" });
                        put("MKaiGB18030C-Medium", new String[] { "kai" + File.separator + "kai" });
                    }
                    put("Song T", new String[] { "st" + File.separator + "st", "st" + File.separator + "stB" });
                    put("MYing Hei T", new String[] { "myht" + File.separator + "myht", "myht" + File.separator + "myhtB" });
                    put("HyMyeongJo Medium", new String[] { "hymj" + File.separator + "hymj" });
                    put("HyGothic Medium", new String[] { "hyg" + File.separator + "hyg" });
                }
            }
        };
    }

    /**
     * Maps each family to the family used in its place. Families that serve as fallbacks map to
     * themselves, so looking up a fallback ends in one step.
     */
    public static HashMap<String, String> fallbackFamilies() {
        return new HashMap<String, String>() {
            {
                if (PlatformUtils.isLinuxPlatform()) {
                    put("Georgia", "Georgia");
                    put("TBMincho", "TBGothic");
                    put("TBGothic", "TBGothic");
                    put("Song S", "MYing Hei S");
                    put("MYing Hei S", "MYing Hei S");
                    put("MKai PRC", "MYing Hei S");
                    put("Song T", "MYing Hei T");
                    put("MYing Hei T", "MYing Hei T");
                    put("HYMyeongJo", "HYGothic");
                    put("HYGothic", "HYGothic");
                } else {
                    put("Georgia", "Georgia");
                    put("TBMincho", "TBGothic");
                    put("TBGothic", "TBGothic");
                    if (PlatformUtils.isPlatformMac()) {
                        put("STSong", "STHeiti");
                        put("STHeiti", "STHeiti");
                        put("STKaiti", "STHeiti");
                    } else {
                        put("STBShuSong", "MYing Hei S");
                        put("MYing Hei S", "MYing Hei S");
                        put("MKaiGB18030C-Medium", "MYing Hei S");
                    }
                    put("Song T", "MYing Hei T");
                    put("MYing Hei T", "MYing Hei T");
                    put("HyMyeongJo Medium", "HyGothic Medium");
                    put("HyGothic Medium", "HyGothic Medium");
                }
            }
        };
    }
}
