/*
 * Supplies the font bytes and font tables the reader uses, chosen by platform. loadFont reads a
 * whole font file and passes it through reorderFontBytes, which returns the bytes unchanged on
 * Linux and otherwise rearranges them in two steps: a rotation, then reversal of growing runs.
 * fontFiles and fontSubstitutes each build a new map on every call, keyed by font family, with
 * different entries for Linux, macOS and other systems.
 */
package com.amazon.epub.reader.font.loader;

import com.amazon.dalvilix.common.utils.PlatformUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Helper class to reorder, load specific fonts
 */
public class FontLoader {

    /** Logger for the class */
    private static final Logger logger = Logger.getLogger(FontLoader.class.getName());

    /**
     * Rearrange font bytes to display the contents in simulator.
     * @param fontBytes As Read from font file
     * @return Rearranged bytes
     */
    public static byte[] reorderFontBytes(byte[] fontBytes) throws Exception {
        // On Linux the bytes are used as read, which fits the plain .ttf file names that fontFiles
        // lists for Linux.
        if (PlatformUtils.isLinuxPlatform()) {
            return fontBytes;
        }

        //definitions
        int encode_skip = 13;

        // Step One: reorder font bytes
        byte[] tmpBuffer = new byte[fontBytes.length];

        // Rotates the array left by 13: the byte at i moves to i-13, and the first 13 bytes wrap
        // to the end. With 20 bytes, byte 13 lands at 0 and byte 0 lands at 7.
        for (int i = 0; i < fontBytes.length; i++) {
            int j = i - encode_skip;
            if (j < 0) {
                j += fontBytes.length;
            }
            tmpBuffer[j] = fontBytes[i];
        }

        // Step Two: Reverse bytes within Fibonacci-sized runs
        int iResourceLen = fontBytes.length;
        byte[] data = new byte[fontBytes.length];
        // The three counters roll forward like a Fibonacci sequence, giving run lengths of 1, 2,
        // 3, 5, 8, 13 and so on; the first pass gives 0+1=1, the second 1+1=2, the third 1+2=3.
        int previousRunLength = 0;
        int runLength = 1;
        int olderRunLength = 0;

        int i = 0;
        // An empty input gives an empty result, since neither loop runs.
        while (i < iResourceLen) {
            olderRunLength = previousRunLength;
            previousRunLength = runLength;
            runLength = previousRunLength + olderRunLength;

            int runEnd = i + runLength;
            // The last run is cut at the end of the array; with 10 bytes the runs cover 0, 1-2,
            // 3-5 and then 6-9 instead of 6-10.
            if (runEnd > iResourceLen) {
                runEnd = iResourceLen;
            }
            int sourceIndex = runEnd - 1;
            int targetIndex = i;

            while (targetIndex < runEnd) {
                // Copies the run back to front: for the run 3-5, data[3] takes tmpBuffer[5],
                // data[4] takes tmpBuffer[4] and data[5] takes tmpBuffer[3].
                data[targetIndex++] = tmpBuffer[sourceIndex--];
            }

            // i advances by the full run length, so it can pass iResourceLen, and that ends the
            // loop.
            i += runLength;
        }
        return data;
    }

    /**
     * Load a font specified by path from file system
     * @param fontPath Path to the font
     * @return Font bytes on successful loading or null in case of failure
     */
    public static byte[] loadFont(String fontPath) {
        // read the font file bytes
        InputStream is = null;
        // A missing or unreadable file, or any exception from reorderFontBytes, is logged and
        // becomes a null return, so callers must check for null.
        try {
            File fontFile = new File(fontPath);
            is = new FileInputStream(fontFile);
            int bytesRead;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];

            // Reads in 4096-byte chunks until read returns -1, so the whole file is held in memory
            // before it is rearranged.
            while ((bytesRead = is.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }

            byte[] data = bos.toByteArray();

            return reorderFontBytes(data);
        } catch (Exception exc) {
            logger.log(Level.SEVERE,"Exception while loading font file", exc);
        } finally {
            // The stream is closed on every path; a failure to close is only logged as a warning
            // and does not change the return value.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exc) {
                    logger.log(Level.WARNING, "Exception while closing stream", exc);
                }
            }
        }

        return null;
    }
    /**
     * Provides a Map of font family and corresponding file asset
     *
     * @return map of font family to font file paths
     */
    public static HashMap<String, String[]> fontFiles() {
        // Filled in the initializer of an anonymous HashMap subclass, so each call returns a fresh
        // map that callers may change without affecting each other. Each value lists one or more
        // files for the family: plain .ttf names on Linux, and elsewhere directory-and-name paths
        // joined with File.separator.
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
                    if (PlatformUtils.isPlatformMac()) {
                        put("TBMincho",
                                new String[] { "tbm" + File.separator + "tbm", "tbm" + File.separator + "tbmB" });
                        put("TBGothic",
                                new String[] { "tbg" + File.separator + "tbg", "tbg" + File.separator + "tbgB" });

                        put("Hiragino Sans GB", new String[] { "" });
                        put("Hiragino Mincho ProN", new String[] { "" });
                        put("STSong", new String[] { "" });
                        put("STHeiti", new String[] { "" });
                        put("STKaiti", new String[] { "" });

                    } else {
                        put("Georgia-BoldItalic", new String[] { "ga" + File.separator + "gaB",
                                "ga" + File.separator + "gaBI",
                                "ga" + File.separator + "gaI", "ga" + File.separator + "ga" });
                        put("TBMincho-Bold", new String[] { "tbma" + File.separator + "tbma",
                                "tbma" + File.separator + "tbmaB" });
                        put("TBGothic-Bold", new String[] { "tbga" + File.separator + "tbga",
                                "tbga" + File.separator + "tbgaB" });
                        put("STBShuSong", new String[] { "ss" + File.separator + "ss",
                                "ss" + File.separator + "ssB" });
                        put("MYing Hei S", new String[] { "myhs" + File.separator + "myhs",
                                "myhs" + File.separator + "myhsB" });
                        put("STKaiti", new String[] { "kai" + File.separator + "kai" });

                    }
                    // These four entries are added on macOS and on every other non-Linux system
                    // alike, after the platform-specific ones.
                    put("Song T", new String[] { "st" + File.separator + "st",
                            "st" + File.separator + "stB" });
                    put("MYing Hei T", new String[] { "myht" + File.separator + "myht",
                            "myht" + File.separator + "myhtB" });
                    put("HyMyeongJo Medium", new String[] { "hymj" + File.separator + "hymj" });
                    put("HyGothic Medium", new String[] { "hyg" + File.separator + "hyg" });
                }
            }
        };

    }

    public static HashMap<String, String> fontSubstitutes() {
        // Maps each family to the family used in its place, and families that map to themselves
        // keep their own face. Like fontFiles, it is built anew on each call.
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
                    if (PlatformUtils.isPlatformMac()) {
                        put("Georgia", "Georgia");
                        put("TBMincho", "TBGothic");
                        put("TBGothic", "TBGothic");
                        put("Hiragino Sans GB", "Hiragino Sans GB");
                        put("Hiragino Mincho ProN", "Hiragino Sans GB");
                        put("STSong", "STHeiti");
                        put("STHeiti", "STHeiti");
                        put("STKaiti", "STHeiti");
                    } else {
                        put("GeorgiaAmzn-BoldItalic", "GeorgiaAmzn-BoldItalic");
                        put("TBMincho-Bold", "TBGothic-Bold");
                        put("TBGothic-Bold", "TBGothic-Bold");
                        put("STBShuSong", "MYing Hei S");
                        put("MYing Hei S", "MYing Hei S");
                        put("STKaiti", "MYing Hei S");

                    }
                    // Shared by macOS and the other non-Linux systems, added after the branch
                    // above.
                    put("Song T", "MYing Hei T");
                    put("MYing Hei T", "MYing Hei T");
                    put("HyMyeongJo Medium", "HyGothic Medium");
                    put("HyGothic Medium", "HyGothic Medium");
                }

            }
        };

    }

}
