/*
 * Supplies a fixed table that turns a font key into the relative location of a font file. A key is
 * built from a family name, an optional touch marker and a style. The table is exposed through the
 * standard resource bundle mechanism: getContents hands back the shared static array, and the
 * bundle base class turns it into a key lookup the first time a key is requested. Callers then
 * fetch a value with getString or getObject on a key such as "serif.bold". Keys prefixed with
 * "linux." hold bare .ttf names, while the others hold a directory and a file stem joined by the
 * platform separator.
 */
package com.amazon.epub.reader.font.resources;

import java.io.File;
import java.util.ListResourceBundle;

/**
 * Maps each font family and style to its font file.
 * Linux file names are stored under keys preceded by "linux."
 */
public class FontMaps extends ListResourceBundle {

    /**
     * Each row is a key/value pair: the key is the family, optionally ".touch", then one of plain,
     * bold, italic or bold.italic, and the value is a String. Outside the linux block, each value
     * joins a directory and a file stem with File.separator, which is evaluated once when the
     * class initializes, and no extension is appended. So "serif.bold" becomes c/cB where the
     * separator is a slash and c\cB where it is a backslash. Several families share files: dialog,
     * sansserif and helvetica all resolve into the h directory, and serif and caecilia into c.
     */
    static final Object[][] fontFiles = {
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

        {"caecilia.plain", new String("c" + File.separator + "c")}, 
        {"caecilia.bold", new String("c" + File.separator + "cB")}, 
        {"caecilia.italic", new String("c" + File.separator + "cI")}, 
        {"caecilia.bold.italic", new String("c" + File.separator + "cBI")}, 
        
        {"caeciliaco.plain", new String("c" + File.separator + "cC")}, 
        {"caeciliaco.bold", new String("c" + File.separator + "cCB")}, 
        {"caeciliaco.italic", new String("c" + File.separator + "cCI")}, 
        {"caeciliaco.bold.italic", new String("c" + File.separator + "cCBI")}, 
        
        {"baskerville.plain", new String("bv" + File.separator + "bv")}, 
        {"baskerville.bold", new String("bv" + File.separator + "bvB")}, 
        {"baskerville.italic", new String("bv" + File.separator + "bvI")}, 
        {"baskerville.bold.italic", new String("bv" + File.separator + "bvBI")}, 
        
        {"futura.plain", new String("fu" + File.separator + "fu")}, 
        {"futura.bold", new String("fu" + File.separator + "fuB")}, 
        {"futura.italic", new String("fu" + File.separator + "fuO")}, 
        {"futura.bold.italic", new String("fu" + File.separator + "fuBO")},

        {"helvetica.plain", new String("h" + File.separator + "h")}, 
        {"helvetica.bold", new String("h" + File.separator + "hB")}, 
        {"helvetica.italic", new String("h" + File.separator + "hI")}, 
        {"helvetica.bold.italic", new String("h" + File.separator + "hBI")}, 
        
        {"palatino.plain", new String("p" + File.separator + "p")}, 
        {"palatino.bold", new String("p" + File.separator + "pB")}, 
        {"palatino.italic", new String("p" + File.separator + "pI")}, 
        {"palatino.bold.italic", new String("p" + File.separator + "pBI")},

        {"jatbmincho.plain", new String("tbm" + File.separator + "tbm")}, 
        {"jatbmincho.bold", new String("tbm" + File.separator + "tbmB")},
        {"jatbmincho.italic", new String("tbm" + File.separator + "tbm")}, 
        {"jatbmincho.bold.italic", new String("tbm" + File.separator + "tbmB")}, 
        
        {"jatbgothic.plain", new String("tbg" + File.separator + "tbg")}, 
        {"jatbgothic.bold", new String("tbg" + File.separator + "tbgB")}, 
        {"jatbgothic.italic", new String("tbg" + File.separator + "tbg")},   
        {"jatbgothic.bold.italic", new String("tbg" + File.separator + "tbgB")},

        {"zhheis.plain", new String("myhs" + File.separator + "myhs")}, 
        {"zhheis.bold", new String("myhs" + File.separator + "myhsB")}, 
        {"zhheis.italic", new String("myhs" + File.separator + "myhs")},  
        {"zhheis.bold.italic", new String("myhs" + File.separator + "myhsB")},

        {"zhsongs.plain", new String("ss" + File.separator + "ss")}, 
        {"zhsongs.bold", new String("ss" + File.separator + "ssB")},
        {"zhsongs.italic", new String("ss" + File.separator + "ss")},
        {"zhsongs.bold.italic", new String("ss" + File.separator + "ssB")},

        {"zhkai.plain", new String("kai" + File.separator + "kai")}, 
        {"zhkai.bold", new String("kai" + File.separator + "kaiB")},
        {"zhkai.italic", new String("kai" + File.separator + "kai")},
        {"zhkai.bold.italic", new String("kai" + File.separator + "kaiB")},

        {"zhheit.plain", new String("myht" + File.separator + "myht")}, 
        {"zhheit.bold", new String("myht" + File.separator + "myhtB")}, 
        {"zhheit.italic", new String("myht" + File.separator + "myht")},
        {"zhheit.bold.italic", new String("myht" + File.separator + "myhtB")},

        {"zhsongt.plain", new String("st" + File.separator + "st")}, 
        {"zhsongt.bold", new String("st" + File.separator + "stB")},
        {"zhsongt.italic", new String("st" + File.separator + "st")},
        {"zhsongt.bold.italic", new String("st" + File.separator + "stB")},

        {"kogothic.plain", new String("hyg" + File.separator + "hyg")}, 
        {"kogothic.bold", new String("hyg" + File.separator + "hygB")},
        {"kogothic.italic", new String("hyg" + File.separator + "hyg")},       
        {"kogothic.bold.italic", new String("hyg" + File.separator + "hygB")},

        {"komyeongjo.plain", new String("hymj" + File.separator + "hymj")}, 
        {"komyeongjo.bold", new String("hymj" + File.separator + "hymjB")},
        {"komyeongjo.italic", new String("hymj" + File.separator + "hymj")},
        {"komyeongjo.bold.italic", new String("hymj" + File.separator + "hymjB")},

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
          
         
        /********************************/
        /* Linux Fonts Files Definition */
        /***************************** */
        {"linux.dialog.plain", new String("Helvetica_LT_65_Medium.ttf")}, 
        {"linux.dialog.bold", new String("Helvetica_LT_75_Bold.ttf")}, 
        {"linux.dialog.italic", new String("Helvetica_LT_66_Medium_Italic.ttf")},      
        {"linux.dialog.bold.italic", new String("Helvetica_LT_76_Bold_Italic.ttf")},

        {"linux.serif.plain", new String("Caecilia_LT_65_Medium.ttf")}, 
        {"linux.serif.bold", new String("Caecilia_LT_75_Bold.ttf")}, 
        {"linux.serif.italic", new String("Caecilia_LT_66_Medium_Italic.ttf")}, 
        {"linux.serif.bold.italic", new String("Caecilia_LT_76_Bold_Italic.ttf")}, 

        {"linux.sansserif.plain", new String("Helvetica_LT_65_Medium.ttf")}, 
        {"linux.sansserif.bold", new String("Helvetica_LT_75_Bold.ttf")}, 
        {"linux.sansserif.italic", new String("Helvetica_LT_66_Medium_Italic.ttf")}, 
        {"linux.sansserif.bold.italic", new String("Helvetica_LT_76_Bold_Italic.ttf")}, 
        
        {"linux.monospaced.plain", new String("KindleBlackboxRegular.ttf")}, 
        {"linux.monospaced.bold", new String("KindleBlackboxBold.ttf")},
        {"linux.monospaced.italic", new String("KindleBlackboxItalic.ttf")}, 
        {"linux.monospaced.bold.italic", new String("KindleBlackboxBoldItalic.ttf")}, 
        
        {"linux.symbol.plain", new String("Kindle_Symbol.ttf")}, 
        {"linux.symbol.bold", new String("Kindle_Symbol.ttf")},
        {"linux.symbol.italic", new String("Kindle_Symbol.ttf")}, 
        {"linux.symbol.bold.italic", new String("Kindle_Symbol.ttf")},

        {"linux.monospacedsymbol.plain", new String("Kindle_MonospacedSymbol.ttf")}, 
        {"linux.monospacedsymbol.bold", new String("Kindle_MonospacedSymbol.ttf")}, 
        {"linux.monospacedsymbol.italic", new String("Kindle_MonospacedSymbol.ttf")}, 
        {"linux.monospacedsymbol.bold.italic", new String("Kindle_MonospacedSymbol.ttf")},

        {"linux.jpan.plain", new String("HeiSeiMaruGoth213_E.ttf")}, 
        {"linux.jpan.bold", new String("HeiSeiMaruGoth213_E_Bold.ttf")},
        {"linux.jpan.italic", new String("HeiSeiMaruGoth213_E.ttf")}, 
        {"linux.jpan.bold.italic", new String("HeiSeiMaruGoth213_E_Bold.ttf")}, 
        
        {"linux.kore.plain", new String("HYGothicMedium.ttf")}, 
        {"linux.kore.bold", new String("HYGothicBold.ttf")}, 
        {"linux.kore.italic", new String("HYGothicMedium.ttf")}, 
        {"linux.kore.bold.italic", new String("HYGothicBold.ttf")},

        {"linux.hans.plain", new String("MHeiM18030_E.ttf")}, 
        {"linux.hans.bold", new String("MHeiM18030_E_Bold.ttf")},
        {"linux.hans.italic", new String("MHeiM18030_E.ttf")},
        {"linux.hans.bold.italic", new String("MHeiM18030_E_Bold.ttf")},
        
        {"linux.hant.plain", new String("MHeiM-Big5HKSCS_E.ttf")}, 
        {"linux.hant.bold", new String("MHeiM-Big5HKSCS_E_Bold.ttf")},
        {"linux.hant.italic", new String("MHeiM-Big5HKSCS_E.ttf")},
        {"linux.hant.bold.italic", new String("MHeiM-Big5HKSCS_E_Bold.ttf")},

        {"linux.caecilia.plain", new String("Caecilia_LT_65_Medium.ttf")}, 
        {"linux.caecilia.bold", new String("Caecilia_LT_75_Bold.ttf")}, 
        {"linux.caecilia.italic", new String("Caecilia_LT_66_Medium_Italic.ttf")}, 
        {"linux.caecilia.bold.italic", new String("Caecilia_LT_76_Bold_Italic.ttf")}, 
        
        {"linux.caeciliaco.plain", new String("Caecilia_LT_67_Cond_Medium.ttf")}, 
        {"linux.caeciliaco.bold", new String("Caecilia_LT_77_Cond_Bold.ttf")}, 
        {"linux.caeciliaco.italic", new String("Caecilia_LT_68_Cond_Medium_Italic.ttf")}, 
        {"linux.caeciliaco.bold.italic", new String("Caecilia_LT_78_Cond_Bold_Italic.ttf")}, 
        
        {"linux.baskerville.plain", new String("Baskerville-Regular.ttf")}, 
        {"linux.baskerville.bold", new String("Baskerville-Bold.ttf")}, 
        {"linux.baskerville.italic", new String("Baskerville-Italic.ttf")}, 
        {"linux.baskerville.bold.italic", new String("Baskerville-BoldItalic.ttf")}, 
        
        {"linux.futura.plain", new String("Futura-Medium.ttf")}, 
        {"linux.futura.bold", new String("Futura-Bold.ttf")}, 
        {"linux.futura.italic", new String("Futura-MediumOblique.ttf")}, 
        {"linux.futura.bold.italic", new String("Futura-BoldOblique.ttf")},

        {"linux.helvetica.plain", new String("Helvetica_LT_65_Medium.ttf")}, 
        {"linux.helvetica.bold", new String("Helvetica_LT_75_Bold.ttf")}, 
        {"linux.helvetica.italic", new String("Helvetica_LT_66_Medium_Italic.ttf")}, 
        {"linux.helvetica.bold.italic", new String("Helvetica_LT_76_Bold_Italic.ttf")}, 
        
        {"linux.palatino.plain", new String("Palatino-Regular.ttf")}, 
        {"linux.palatino.bold", new String("Palatino-Bold.ttf")}, 
        {"linux.palatino.italic", new String("Palatino-Italic.ttf")}, 
        {"linux.palatino.bold.italic", new String("Palatino-BoldItalic.ttf")},

        {"linux.jatbmincho.plain", new String("TBMinchoMedium_213.ttf")}, 
        {"linux.jatbmincho.bold", new String("TBMinchoBold_213.ttf")},
        {"linux.jatbmincho.italic", new String("TBMinchoMedium_213.ttf")}, 
        {"linux.jatbmincho.bold.italic", new String("TBMinchoBold_213.ttf")}, 
        
        {"linux.jatbgothic.plain", new String("TBGothicMed_213.ttf")}, 
        {"linux.jatbgothic.bold", new String("TBGothicBold_213.ttf")}, 
        {"linux.jatbgothic.italic", new String("TBGothicMed_213.ttf")},   
        {"linux.jatbgothic.bold.italic", new String("TBGothicBold_213.ttf")},

        {"linux.zhheis.plain", new String("MYingHeiSMedium.ttf")}, 
        {"linux.zhheis.bold", new String("MYingHeiSBold.ttf")}, 
        {"linux.zhheis.italic", new String("MYingHeiSMedium.ttf")},  
        {"linux.zhheis.bold.italic", new String("MYingHeiSBold.ttf")},

        {"linux.zhsongs.plain", new String("STBShusongRegular.ttf")}, 
        {"linux.zhsongs.bold", new String("SongSBold.ttf")},
        {"linux.zhsongs.italic", new String("STBShusongRegular.ttf")},
        {"linux.zhsongs.bold.italic", new String("SongSBold.ttf")},

        {"linux.zhkai.plain", new String("MKaiPRC-Medium.ttf")}, 
        {"linux.zhkai.bold", new String("MKaiPRC-Bold.ttf")},
        {"linux.zhkai.italic", new String("MKaiPRC-Medium.ttf")},
        {"linux.zhkai.bold.italic", new String("MKaiPRC-Bold.ttf")},

        {"linux.zhheit.plain", new String("MYingHeiTMedium.ttf")}, 
        {"linux.zhheit.bold", new String("MYingHeiTBold.ttf")}, 
        {"linux.zhheit.italic", new String("MYingHeiTMedium.ttf")},
        {"linux.zhheit.bold.italic", new String("MYingHeiTBold.ttf")},

        {"linux.zhsongt.plain", new String("SongTMedium.ttf")}, 
        {"linux.zhsongt.bold", new String("SongTBold.ttf")},
        {"linux.zhsongt.italic", new String("SongTMedium.ttf")},
        {"linux.zhsongt.bold.italic", new String("SongTBold.ttf")},

        {"linux.kogothic.plain", new String("HYGothicMedium.ttf")}, 
        {"linux.kogothic.bold", new String("HYGothicBold.ttf")},
        {"linux.kogothic.italic", new String("HYGothicMedium.ttf")},       
        {"linux.kogothic.bold.italic", new String("HYGothicBold.ttf")},

        {"linux.komyeongjo.plain", new String("HYMyeongJoMedium.ttf")}, 
        {"linux.komyeongjo.bold", new String("HYMyeongJoBold.ttf")},
        {"linux.komyeongjo.italic", new String("HYMyeongJoMedium.ttf")},
        {"linux.komyeongjo.bold.italic", new String("HYMyeongJoBold.ttf")},

        {"linux.code2000.plain", new String("code2000.ttf")}, 
        {"linux.code2000.bold", new String("code2000.ttf")}, 
        {"linux.code2000.italic", new String("code2000.ttf")},
        {"linux.code2000.bold.italic", new String("code2000.ttf")}
    	
    };

    /**
     * ResourceBundle.getBundle creates a class-based bundle by name through a public no-argument
     * constructor, so removing this constructor or narrowing its visibility would make loading
     * fail. Nothing is set up here: the table lives in the static field, and the base class builds
     * the lookup later, when a key is first requested, not at construction.
     */
    public FontMaps() {
        super();
    }

    /**
     * ListResourceBundle calls this to build its lookup the first time any key is requested on an
     * instance, and copies the rows into a map at that point, so later lookups do not call it
     * again. Every row must hold a non-null String key and a non-null value, or that build throws
     * NullPointerException. If a key appeared twice, the later row would replace the earlier one.
     * An absent key makes getString or getObject throw MissingResourceException unless a parent
     * bundle supplies it. Any touch variant under the linux prefix, such as
     * "linux.serif.touch.bold", is one such absent key.
     */
    @Override
    protected Object[][] getContents() {
        // Hands back the shared static array itself rather than a copy, so every instance reads
        // the same rows, and the base class sees only what the array holds when the lookup is
        // first built. Each touch row carries the same value as the matching key without ".touch".
        // For several families the italic keys repeat the plain and bold values: jpan.italic gives
        // the same hsm/hsm value as jpan.plain, and all four symbol styles give ks/s.
        return fontFiles;
    }
}
