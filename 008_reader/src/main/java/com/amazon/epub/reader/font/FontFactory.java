/*
 * Creates the reader's Font2 objects. Names matched by isKindleFontName are served from the shared
 * FreeType cache, and all other names become SWT system fonts. Either kind is wrapped in a
 * MixedFont that keeps this factory, so fonts derived from it come back through createFont. The
 * factory also reports the current family name and the fixed size lists that callers pick sizes
 * from.
 */
package com.amazon.epub.reader.font;

import com.dalvilix.amazon.system.drawing.Font2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

public class FontFactory implements com.dalvilix.amazon.system.drawing.FontFactory {

    /**
     * Regular sizes; getDefaultSize picks the third entry, which is 21.
     */
    private static final int[] bigSizes = { 17, 19, 21, 25, 31, 36 };
    private static final int[] boldSizes = new int[] { 17, 19, 21, 25, 31, 33, 36, 41 };
    private static final int[] italicSizes = new int[] { 1, 2, 3, 4, 5 };
    private String fontName;
    private Display display;
    private Logger logger = Logger.getLogger(FontFactory.class.getPackage().getName());

    public FontFactory(final Display display, final String fontName) {
        this.display = display;
        this.fontName = fontName;
    }

    @Override
    public Font2 createFont(final String name, final int size, final boolean bold, final boolean italic, final boolean fallback) {
        if(logger.isLoggable(Level.FINE)) {
            logger.info("Requested:"+name +"-"+size+(bold?" Bold":"")+(italic?" Italic":""));
        }
        // The match is a case-insensitive substring test on either of the two names, so a longer
        // name that contains one of them also goes to FreeType. A null name always takes the
        // system font path.
        if (isKindleFontName(name)) {
            return createFreeTypeFont(name, size, bold, italic, fallback);
        }
        else {
            final SystemFont systemFont = new SystemFont(display, name, size, bold, italic);
            return new MixedFont(this, systemFont, fallback, name);
        }
    }

    private Font2 createFreeTypeFont(final String name, final int size, final boolean bold, final boolean italic, final boolean fallback) {
        // Needs FreeTypeFontManager.init to have run first, because getInstance returns null until
        // then.
        final FreeTypeFont freeTypeFont = FreeTypeFontManager.getInstance().getFont(name, size, bold, italic);
        return new MixedFont(this, freeTypeFont, fallback, name); 
    }

    private boolean isKindleFontName(final String name) {
        if (name == null) {
            return false;
        }
        final String lowerName = name.toLowerCase();
        return lowerName.contains("Caecilia".toLowerCase()) || lowerName.contains("KindleBlackboxC".toLowerCase());
    }

    @Override
    public void setFontName(final String name) {
        this.fontName = name;
    }

    @Override
    public String getFontName() {
        // A null name, as left by setFontName(null), reads back as one of the FreeType families.
        return (fontName == null) ? "Caecilia" : fontName;
    }

    @Override
    public int getDefaultSize() {
        return bigSizes[2];
    }

    @Override
    public String getDefaultFontName() {
        return "KindleBlackboxC";
    }

    public static String getKindleFontName() {
        return "KindleBlackboxC";
    }

    @Override
    public String getFamilyName() {
        return getFontName();
    }

    @Override
    public int[] getBoldSizes() {
        // Returning clones keeps callers from changing the shared static arrays.
        return boldSizes.clone();
    }

    @Override
    public int[] getRegularSizes() {
        return bigSizes.clone();
    }

    @Override
    public int[] getItalicSizes() {
        return italicSizes.clone();
    }
}
