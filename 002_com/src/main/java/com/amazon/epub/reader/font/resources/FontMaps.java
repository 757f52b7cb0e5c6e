/*
 * Maps logical font names to relative font file paths, packaged as a Java resource bundle. Each
 * key has the form family.style, or family.touch.style, where style is one of plain, bold, italic
 * or bold.italic. Each value is a directory name joined to a file name with the platform's
 * File.separator, with no file extension added. The inherited ResourceBundle lookup methods read
 * the table through getContents, so callers fetch a path with getString or getObject on a key such
 * as "serif.bold". Many keys share a path, so several logical names can resolve to one font file.
 */
package com.amazon.epub.reader.font.resources;

import java.io.File;
import java.util.ListResourceBundle;

/**
 * Extends ListResourceBundle, so the whole table is read from getContents and held in an internal
 * map the first time a key is looked up. A key that is not in the table makes getObject and
 * getString throw MissingResourceException rather than return null. Any key or value in the table
 * that is null makes that first load throw NullPointerException.
 */
public class FontMaps extends ListResourceBundle {

    static final Object[][] fontFilePaths = {
            {"dialog.plain", new String("h" + File.separator + "h")},
            {"dialog.bold", new String("h" + File.separator + "hB")},
            {"dialog.italic", new String("h" + File.separator + "hI")},
            {"dialog.bold.italic", new String("h" + File.separator + "hBI")},
            {"serif.plain", new String("c" + File.separator + "c")},
            {"serif.bold", new String("c" + File.separator + "cB")},
            {"serif.italic", new String("c" + File.separator + "cI")},
            {"serif.bold.italic", new String("c" + File.separator + "cBI")},
            {"sansserif.plain", new String("h" + File.separator + "h")},
            {"sansserif.bold", new String("h" + File.separator + "hB")},
            {"sansserif.italic", new String("h" + File.separator + "hI")},
            {"sansserif.bold.italic", new String("h" + File.separator + "hBI")},
            {"monospaced.plain", new String("kb" + File.separator + "kb")},
            {"monospaced.bold", new String("kb" + File.separator + "kbB")},
            {"monospaced.italic", new String("kb" + File.separator + "kbI")},
            {"monospaced.bold.italic", new String("kb" + File.separator + "kbBI")},
            {"symbol.plain", new String("ks" + File.separator + "s")},
            {"symbol.bold", new String("ks" + File.separator + "s")},
            {"symbol.italic", new String("ks" + File.separator + "s")},
            {"symbol.bold.italic", new String("ks" + File.separator + "s")},
            {"monospacedsymbol.plain", new String("ks" + File.separator + "ms")},
            {"monospacedsymbol.bold", new String("ks" + File.separator + "ms")},
            {"monospacedsymbol.italic", new String("ks" + File.separator + "ms")},
            {"monospacedsymbol.bold.italic", new String("ks" + File.separator + "ms")},
            {"jpan.plain", new String("hsm" + File.separator + "hsm")},
            {"jpan.bold", new String("hsm" + File.separator + "hsmB")},
            {"jpan.italic", new String("hsm" + File.separator + "hsm")},
            {"jpan.bold.italic", new String("hsm" + File.separator + "hsmB")},
            {"kore.plain", new String("hg" + File.separator + "hg")},
            {"kore.bold", new String("hg" + File.separator + "hgB")},
            {"kore.italic", new String("hg" + File.separator + "hg")},
            {"kore.bold.italic", new String("hg" + File.separator + "hgB")},
            {"hans.plain", new String("mhm18030" + File.separator + "mhm18030")},
            {"hans.bold", new String("mhm18030" + File.separator + "mhm18030B")},
            {"hans.italic", new String("mhm18030" + File.separator + "mhm18030")},
            {"hans.bold.italic", new String("mhm18030" + File.separator + "mhm18030B")},
            {"hant.plain", new String("mhm5HKSCS" + File.separator + "mhm5HKSCS")},
            {"hant.bold", new String("mhm5HKSCS" + File.separator + "mhm5HKSCSB")},
            {"hant.italic", new String("mhm5HKSCS" + File.separator + "mhm5HKSCS")},
            {"hant.bold.italic", new String("mhm5HKSCS" + File.separator + "mhm5HKSCSB")},

            {"caecilia.touch.plain", new String("c" + File.separator + "c")},
            {"caecilia.touch.bold", new String("c" + File.separator + "cB")},
            {"caecilia.touch.italic", new String("c" + File.separator + "cI")},
            {"caecilia.touch.bold.italic", new String("c" + File.separator + "cBI")},

            {"caeciliaco.touch.plain", new String("c" + File.separator + "cC")},
            {"caeciliaco.touch.bold", new String("c" + File.separator + "cCB")},
            {"caeciliaco.touch.italic", new String("c" + File.separator + "cCI")},
            {"caeciliaco.touch.bold.italic", new String("c" + File.separator + "cCBI")},

            {"baskerville.touch.plain", new String("bv" + File.separator + "bv")},
            {"baskerville.touch.bold", new String("bv" + File.separator + "bvB")},
            {"baskerville.touch.italic", new String("bv" + File.separator + "bvI")},
            {"baskerville.touch.bold.italic", new String("bv" + File.separator + "bvBI")},

            {"futura.touch.plain", new String("fu" + File.separator + "fu")},
            {"futura.touch.bold", new String("fu" + File.separator + "fuB")},
            {"futura.touch.italic", new String("fu" + File.separator + "fuO")},
            {"futura.touch.bold.italic", new String("fu" + File.separator + "fuBO")},

            {"helvetica.touch.plain", new String("h" + File.separator + "h")},
            {"helvetica.touch.bold", new String("h" + File.separator + "hB")},
            {"helvetica.touch.italic", new String("h" + File.separator + "hI")},
            {"helvetica.touch.bold.italic", new String("h" + File.separator + "hBI")},

            {"palatino.touch.plain", new String("p" + File.separator + "p")},
            {"palatino.touch.bold", new String("p" + File.separator + "pB")},
            {"palatino.touch.italic", new String("p" + File.separator + "pI")},
            {"palatino.touch.bold.italic", new String("p" + File.separator + "pBI")},


            {"jatbmincho.touch.plain", new String("tbm" + File.separator + "tbm")},
            {"jatbmincho.touch.bold", new String("tbm" + File.separator + "tbmB")},
            {"jatbmincho.touch.italic", new String("tbm" + File.separator + "tbm")},
            {"jatbmincho.touch.bold.italic", new String("tbm" + File.separator + "tbmB")},

            {"jatbgothic.touch.plain", new String("tbg" + File.separator + "tbg")},
            {"jatbgothic.touch.bold", new String("tbg" + File.separator + "tbgB")},
            {"jatbgothic.touch.italic", new String("tbg" + File.separator + "tbg")},
            {"jatbgothic.touch.bold.italic", new String("tbg" + File.separator + "tbgB")},

            {"zhheis.touch.plain", new String("myhs" + File.separator + "myhs")},
            {"zhheis.touch.bold", new String("myhs" + File.separator + "myhsB")},
            {"zhheis.touch.italic", new String("myhs" + File.separator + "myhs")},
            {"zhheis.touch.bold.italic", new String("myhs" + File.separator + "myhsB")},

            {"zhsongs.touch.plain", new String("ss" + File.separator + "ss")},
            {"zhsongs.touch.bold", new String("ss" + File.separator + "ssB")},
            {"zhsongs.touch.italic", new String("ss" + File.separator + "ss")},
            {"zhsongs.touch.bold.italic", new String("ss" + File.separator + "ssB")},

            {"zhkai.touch.plain", new String("kai" + File.separator + "kai")},
            {"zhkai.touch.bold", new String("kai" + File.separator + "kaiB")},
            {"zhkai.touch.italic", new String("kai" + File.separator + "kai")},
            {"zhkai.touch.bold.italic", new String("kai" + File.separator + "kaiB")},

            {"zhheit.touch.plain", new String("myht" + File.separator + "myht")},
            {"zhheit.touch.bold", new String("myht" + File.separator + "myhtB")},
            {"zhheit.touch.italic", new String("myht" + File.separator + "myht")},
            {"zhheit.touch.bold.italic", new String("myht" + File.separator + "myhtB")},

            {"zhsongt.touch.plain", new String("st" + File.separator + "st")},
            {"zhsongt.touch.bold", new String("st" + File.separator + "stB")},
            {"zhsongt.touch.italic", new String("st" + File.separator + "st")},
            {"zhsongt.touch.bold.italic", new String("st" + File.separator + "stB")},

            {"kogothic.touch.plain", new String("hyg" + File.separator + "hyg")},
            {"kogothic.touch.bold", new String("hyg" + File.separator + "hygB")},
            {"kogothic.touch.italic", new String("hyg" + File.separator + "hyg")},
            {"kogothic.touch.bold.italic", new String("hyg" + File.separator + "hygB")},

            {"komyeongjo.touch.plain", new String("hymj" + File.separator + "hymj")},
            {"komyeongjo.touch.bold", new String("hymj" + File.separator + "hymjB")},
            {"komyeongjo.touch.italic", new String("hymj" + File.separator + "hymj")},
            {"komyeongjo.touch.bold.italic", new String("hymj" + File.separator + "hymjB")},

            {"symbol.touch.plain", new String("ks" + File.separator + "s")},
            {"symbol.touch.bold", new String("ks" + File.separator + "s")},
            {"symbol.touch.italic", new String("ks" + File.separator + "s")},
            {"symbol.touch.bold.italic", new String("ks" + File.separator + "s")},
            {"monospaced.touch.plain", new String("kb" + File.separator + "kb")},
            {"monospaced.touch.bold", new String("kb" + File.separator + "kbB")},
            {"monospaced.touch.italic", new String("kb" + File.separator + "kbI")},
            {"monospaced.touch.bold.italic", new String("kb" + File.separator + "kbBI")},
            {"monospacedsymbol.touch.plain", new String("ks" + File.separator + "ms")},
            {"monospacedsymbol.touch.bold", new String("ks" + File.separator + "ms")},
            {"monospacedsymbol.touch.italic", new String("ks" + File.separator + "ms")},
            {"monospacedsymbol.touch.bold.italic", new String("ks" + File.separator + "ms")},
            {"code2000.touch.plain", new String("c2000" + File.separator + "c2000")},
            {"code2000.touch.bold", new String("c2000" + File.separator + "c2000")},
            {"code2000.touch.italic", new String("c2000" + File.separator + "c2000")},
            {"code2000.touch.bold.italic", new String("c2000" + File.separator + "c2000")},
            {"code2000.plain", new String("c2000" + File.separator + "c2000")},
            {"code2000.bold", new String("c2000" + File.separator + "c2000")},
            {"code2000.italic", new String("c2000" + File.separator + "c2000")},
            {"code2000.bold.italic", new String("c2000" + File.separator + "c2000")},
    };

    /**
     * Called by ListResourceBundle when it first loads its lookup map, not once for each key
     * lookup.
     */
    @Override
    protected Object[][] getContents() {
        // Hands back the static array itself, so every instance of this bundle reads from the same
        // rows. A change made to the array after an instance has loaded its map is not seen by
        // that instance.
        return fontFilePaths;
    }
}
