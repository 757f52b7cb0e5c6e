/*
 * Turns stored font file bytes into usable font data, and lists the font files and fallback
 * families for the current platform. unshuffleBytes reorders the bytes on non-Linux platforms and
 * returns them unchanged on Linux. loadFontFile reads a file and applies that reordering.
 * getFontFiles and getFontFallbacks build a fresh map on each call, and their family keys differ
 * between Linux and other platforms.
 */
package com.amazon.epub.reader.font.files;

import com.amazon.kindlepreview.common.utils.PlatformUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FontFileLoader {
    private static final Logger LOG = Logger.getLogger(FontFileLoader.class.getName());
   
    // Rotates the bytes back by 13 positions, then reverses consecutive spans whose lengths follow the Fibonacci sequence.
    public static byte[] unshuffleBytes(final byte[] dataBytes) throws Exception {
        if(PlatformUtils.isLinuxPlatform()) {
            return dataBytes;
        }

        final byte[] intermediateBytes = new byte[dataBytes.length];
        for (int i = 0; i < dataBytes.length; i++) {
            int index = i - 13;
            // A single addition of the length is enough to wrap an index that has gone negative.
            if (index < 0) {
                index += dataBytes.length;
            }
            intermediateBytes[index] = dataBytes[i];
        }

        int previousSpanRemainder = 0;
        int spanRemainder = 1;
        int i = 0;
        final int length = dataBytes.length;
        final byte[] asset = new byte[dataBytes.length];
        while (i < length) {
            // offset is the sum of the two previous lengths, so the second 1 of the sequence is
            // skipped and the lengths go 1,2,3,5.
            final int offset = previousSpanRemainder + spanRemainder;
            previousSpanRemainder = spanRemainder;
            spanRemainder = offset;
            int end = i + offset;
            if (end > length) {
                end = length;
            }
            for (int j = i; j < end; ++j) {
                // Mirrors each index inside the span. For the span [3,6), asset[3] takes
                // intermediate[5], asset[4] takes intermediate[4], and asset[5] takes
                // intermediate[3].
                asset[j] = intermediateBytes[end - 1 + i - j];
            }
            // spanRemainder now equals offset, so the cursor moves past the span it has just
            // reversed.
            i += spanRemainder;
        }
        return asset;
    }
   
    /**
     * Unlike FreeTypeFontManager.loadFontFileData, this method logs errors and returns null
     * instead of throwing, so callers must check the result for null.
     */
    public static byte[] loadFontFile(final String fontFile) {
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
            return unshuffleBytes(data);
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception while loading font file", exception);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException exception) {
                    LOG.log(Level.WARNING, "Exception while closing stream", exception);
                }
            }
        }
        return null;
   }
   
    public static HashMap<String, String[]> getFontFiles() {
        // Anonymous HashMap subclass filled in its instance initializer. Each family maps to one
        // or two file names. Off Linux the names are relative paths without an extension, built
        // with File.separator.
        return new HashMap<String, String[]>() {
            {
                if (PlatformUtils.isLinuxPlatform()) {
                    put("TBMincho", new String[] {"TBMinchoMedium_213.ttf","TBMinchoBold_213.ttf"});
                    put("TBGothic", new String[] {"TBGothicMed_213.ttf","TBGothicBold_213.ttf"});

                    put("Song S", new String[] {"STBShusongRegular.ttf", "SongSBold.ttf"});
                    put("MYing Hei S", new String[] {"MYingHeiSMedium.ttf", "MYingHeiSBold.ttf"});

                    put("MKai PRC", new String[] {"MKaiPRC-Medium.ttf"});
                    
                    put("Song T", new String[] { "SongTMedium.ttf", "SongTBold.ttf"});
                    put("MYing Hei T", new String[] { "MYingHeiTMedium.ttf", "MYingHeiTBold.ttf"});
                    
                    put("HYMyeongJo", new String[] { "HYMyeongJoMedium.ttf"});
                    put("HYGothic", new String[] { "HYGothicMedium.ttf"});
                } else {
                    put("TBMincho", new String[] { "tbm" + File.separator + "tbm", "tbm" + File.separator + "tbmB"});
                    put("TBGothic", new String[] { "tbg" + File.separator + "tbg", "tbg" + File.separator + "tbgB"});
    
                    put("STBShuSong", new String[] { "ss" + File.separator + "ss", "ss" + File.separator + "ssB"});
                    put("MYing Hei S", new String[] { "myhs" + File.separator + "myhs", "myhs" + File.separator + "myhsB"});
        
                    put("MKaiGB18030C-Medium", new String[] { "kai" + File.separator + "kai" });
    
                    put("Song T", new String[] { "st" + File.separator + "st", "st" + File.separator + "stB"});
                    put("MYing Hei T", new String[] { "myht" + File.separator + "myht", "myht" + File.separator + "myhtB"});
        
                    put("HyMyeongJo Medium", new String[] { "hymj" + File.separator + "hymj" });
                    put("HyGothic Medium", new String[] { "hyg" + File.separator + "hyg" });
                }
            }
          };
    }

    public static HashMap<String, String> getFontFallbacks() {
        // Maps each family to the family used in its place. Every target maps to itself, for
        // example "TBMincho" to "TBGothic" and "TBGothic" to "TBGothic", so following a chain ends
        // after one step. The keys differ by platform, "Song S" on Linux and "STBShuSong"
        // elsewhere, yet both fall back to "MYing Hei S".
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

                    put("STBShuSong", "MYing Hei S");
                    put("MYing Hei S", "MYing Hei S");
        
                    put("MKaiGB18030C-Medium", "MYing Hei S");
    
                    put("Song T", "MYing Hei T");
                    put("MYing Hei T", "MYing Hei T");
        
                    put("HyMyeongJo Medium", "HyGothic Medium");
                    put("HyGothic Medium", "HyGothic Medium");
                }
            }
        };
    }
}
