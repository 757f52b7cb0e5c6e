/*
 * Supplies font configuration as a ListResourceBundle keyed by strings. Each logical font name
 * maps to an ascending, even-length int array, and a few ordering keys map to string arrays of
 * those font names. One key holds a font object from the FreeTypeFontManager singleton, and one
 * holds a semicolon-separated string. FontMaps uses the same font names, with a style suffix, to
 * reach file names.
 */
package com.amazon.epub.reader.font.resources;

import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.view.DeviceProfile;

import java.util.ListResourceBundle;

/**
 * Every ResourceBundle lookup on this class resolves against fontTable. Values come back as
 * Object, so the caller must cast them to int[], String[], String or whatever getFont returned.
 */
public class FontData extends ListResourceBundle 
{

    /**
     * Each row is a {String key, value} pair, as ListResourceBundle requires. The table is static,
     * so it is built once during class initialization, which also runs the getFont call. An
     * exception from getFont surfaces as ExceptionInInitializerError on first use of the class.
     * The four text faces share one identical int list, and symbol and monospacedsymbol share
     * another.
     */
    static final Object [][] fontTable = 
    {
        // font name, supported Unicode text block array
        {"dialog", new int[]{
                  0, 592, 601, 602, 658, 659, 699, 702, 710, 712, 713, 716, 728, 734, 768, 984, 1024, 1280, 1424,
                  1983, 2304, 3583, 3840, 4095, 7680, 8215, 8216, 8227, 8228, 8229, 8230, 8242, 8249, 8251, 8252,
                  8253, 8255, 8279, 8280, 8467, 8468, 8592, 61441, 61443, 64256, 64263
        }},
        {"serif", new int[]{
                  0, 592, 601, 602, 658, 659, 699, 702, 710, 712, 713, 716, 728, 734, 768, 984, 1024, 1280, 1424,
                  1983, 2304, 3583, 3840, 4095, 7680, 8215, 8216, 8227, 8228, 8229, 8230, 8242, 8249, 8251, 8252,
                  8253, 8255, 8279, 8280, 8467, 8468, 8592, 61441, 61443, 64256, 64263
        }},
        {"sansserif", new int[]{
                  0, 592, 601, 602, 658, 659, 699, 702, 710, 712, 713, 716, 728, 734, 768, 984, 1024, 1280, 1424,
                  1983, 2304, 3583, 3840, 4095, 7680, 8215, 8216, 8227, 8228, 8229, 8230, 8242, 8249, 8251, 8252,
                  8253, 8255, 8279, 8280, 8467, 8468, 8592, 61441, 61443, 64256, 64263
        }},
        {"monospaced", new int[]{
                  0, 592, 601, 602, 658, 659, 699, 702, 710, 712, 713, 716, 728, 734, 768, 984, 1024, 1280, 1424,
                  1983, 2304, 3583, 3840, 4095, 7680, 8215, 8216, 8227, 8228, 8229, 8230, 8242, 8249, 8251, 8252,
                  8253, 8255, 8279, 8280, 8467, 8468, 8592, 61441, 61443, 64256, 64263
        }},
        {"symbol", new int[]{
                  702, 704, 712, 713, 716, 717, 720, 721, 8215, 8216, 8227, 8228, 8229, 8230, 8242, 8249, 8251,
                  8252, 8253, 8255, 8279, 8280, 8467, 8468, 8592, 10240, 10496, 11264
        }},
        {"monospacedsymbol", new int[]{
                  702, 704, 712, 713, 716, 717, 720, 721, 8215, 8216, 8227, 8228, 8229, 8230, 8242, 8249, 8251,
                  8252, 8253, 8255, 8279, 8280, 8467, 8468, 8592, 10240, 10496, 11264
        }},
        {"jpan", new int[]{
                  12288, 12544, 12784, 13568, 19968, 40912, 63744, 64256, 65072, 65104, 65280, 65535
        }},
        {"kore",  new int[]{
                  12288, 12544, 12592, 12688, 12800, 13312, 19968, 40912, 44032, 55216, 63744, 64256, 65280, 65532
        }},
        {"hans",  new int[]{
                  11904, 12256, 12288, 12592, 12736, 12784, 12800, 13568, 19968, 40912, 63744, 64256, 65072, 65136,
                  65280, 65532
        }},
        {"hant",  new int[]{
                  11904, 12256, 12272, 12592, 12800, 13568, 19968, 40912, 63744, 64256, 65072, 65136, 65280, 65532
        }},
        {"alt",  new int[]{
                  0, 65532
        }},
        {"code2000",  new int[]{
                  256, 65532
        }},

        {"font.order.preference", new String[]{ "jpan"}},
        {"fallback.order.serif", new String[]{ "jpan"}},
        {"default.fallback.order", new String[]{ "jpan" }},
        {"sansserif.font.order.preference", new String[]{ "jpan" }},
        {"serif.font.order.preference", new String[]{ "jpan" }},
        {"monospaced.font.order.preference", new String[]{ "monospaced", "jpan" }},
        {"system.default.font", FreeTypeFontManager.getInstance().getFont(DeviceProfile.KINDLE, "dialog", 17, false, false)},

        {"decompositions",

                "100;10f;112;125;128;130;132;137;139;148;14c;151;154;15f;162;165;168;177;179;17c;1a0;1a1;1af;1b0;1c4;1dc;1de;1e3;1e6;1eb;1f0;1f1;1f8;21c;21e;220;226;234;1e00;1ed7;1f00;1f15;1f18;1f1d;1f20;1f7e;1f80;1fff;2160;2180;"
        }
    };

    /**
     * Returns the shared static array itself, not a copy. ListResourceBundle reads it lazily on
     * first lookup and caches the key map it builds from it.
     */
    protected Object[][] getContents()
    {
        return fontTable;
    }
}
