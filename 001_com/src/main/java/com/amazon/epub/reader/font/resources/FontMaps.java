package com.amazon.epub.reader.font.resources;

import java.util.ListResourceBundle;

/**
 * Maps font names to font file names
 */ 
public class FontMaps extends ListResourceBundle{

    /**
     * Faces without distinct italic files reuse others. For jpan, kore, hans and hant, italic maps
     * to the plain file and bold.italic to the bold file. Symbol, monospacedsymbol and code2000
     * map all four styles to one file.
     */
    static final Object [][] fontFileMap = 
    {
        // font name, font file name (mapping to the file name will get to the file)
        {"dialog.plain", new String("h/h")},
        {"dialog.bold", new String("h/hB")},
        {"dialog.italic", new String("h/hI")},
        {"dialog.bold.italic", new String("h/hBI")},
        {"serif.plain", new String("c/c")},
        {"serif.bold", new String("c/cB")},
        {"serif.italic", new String("c/cI")},
        {"serif.bold.italic", new String("c/cBI")},
        {"sansserif.plain", new String("h/h")},
        {"sansserif.bold", new String("h/hB")},
        {"sansserif.italic", new String("h/hI")},
        {"sansserif.bold.italic", new String("h/hBI")},
        {"monospaced.plain", new String("kb/kb")},
        {"monospaced.bold", new String("kb/kbB")},
        {"monospaced.italic", new String("kb/kbI")},
        {"monospaced.bold.italic", new String("kb/kbBI")},
        {"symbol.plain", new String("ks/s")},
        {"symbol.bold", new String("ks/s")},
        {"symbol.italic", new String("ks/s")},
        {"symbol.bold.italic", new String("ks/s")},
        {"monospacedsymbol.plain", new String("ks/ms")},
        {"monospacedsymbol.bold", new String("ks/ms")},
        {"monospacedsymbol.italic", new String("ks/ms")},
        {"monospacedsymbol.bold.italic", new String("ks/ms")},

        {"jpan.plain", new String("hsm/hsm")},
        {"jpan.bold", new String("hsm/hsmB")},
        {"jpan.italic", new String("hsm/hsm")},
        {"jpan.bold.italic", new String("hsm/hsmB")},

        {"kore.plain", new String("hg/hg")},
        {"kore.bold", new String("hg/hgB")},
        {"kore.italic", new String("hg/hg")},
        {"kore.bold.italic", new String("hg/hgB")},

        {"hans.plain", new String("mhm18030/mhm18030")},
        {"hans.bold", new String("mhm18030/mhm18030B")},
        {"hans.italic", new String("mhm18030/mhm18030")},
        {"hans.bold.italic", new String("mhm18030/mhm18030B")},
        {"hant.plain", new String("mhm5HKSCS/mhm5HKSCS")},
        {"hant.bold", new String("mhm5HKSCS/mhm5HKSCSB")},
        {"hant.italic", new String("mhm5HKSCS/mhm5HKSCS")},
        {"hant.bold.italic", new String("mhm5HKSCS/mhm5HKSCSB")},

        {"code2000.plain", new String("c2000/c2000")},
        {"code2000.bold", new String("c2000/c2000")},
        {"code2000.italic", new String("c2000/c2000")},
        {"code2000.bold.italic", new String("c2000/c2000")},
    };

    /**
     * Returns the static table directly; ListResourceBundle turns it into its lookup map on first
     * access.
     */
    protected Object[][] getContents() 
    {
        return fontFileMap;
    }
}
