package com.amazon.epub.reader.font;

import com.amazon.epub.reader.font.engine.EngineFont;
import com.amazon.epub.reader.font.engine.FreeTypeFont;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.amazon.kindlepreview.common.reader.ReaderPage;
import com.dalvilix.amazon.system.drawing.Font2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * A FontFactory is a source of fonts for a given family, style and size.
 * The kind of font created depends on the current mode.
 *
 */
public class FontFactory implements com.dalvilix.amazon.system.drawing.FontFactory {

    private static final int[] LATIN_SIZES = {0x11, 0x13, 0x15, 0x19, 0x1F, 0x24, 0x3C, 0x56};
    private static final int[] CJK_SIZES = {7, 8, 9, 11, 13, 16, 25, 37};
    private static final int[] LATIN_WIDTHS = {17, 19, 21, 25, 31, 33, 36, 41, 45, 48, 60, 63, 66, 70, 86, 88, 90, 92, 100};
    
    private static final int[] CJK_WIDTHS = {7, 8, 9, 11, 13, 14, 16, 17, 19, 20, 25, 27, 28, 30, 37, 39, 40, 43};
    private String family;
    private String fallbackFamily;
    private Display display;
    private ReaderPage mode;
    private Logger logger = Logger.getLogger(FontFactory.class.getPackage().getName());

    /**
     * Creates the font factory.
     *
     * @param display The parent display object.
     * @param family  the font family, or null for serif.
     */
    public FontFactory(Display display, ReaderPage mode, String family) {
        this.display = display;
        this.mode = mode;
        this.family = family;
    }

    /**
     * Creates a font of the given name, size and style for the current mode.
     *
     * @param name
     * @param size
     * @param isBold
     * @param isItalic
     * @param hinted
     * @return the new font
     */
    public Font2 createFont(String name, int size, boolean isBold, boolean isItalic, boolean hinted) {
        if (logger.isLoggable(Level.FINE)) {
            logger.info("Requested:" + name + "-" + size + (isBold ? " Bold" : "") + (isItalic ? " Italic" : ""));
        }
        // Names that are not special are built directly as FreeTypeFont instances. Special names
        // go through FreeTypeFontManager instead.
        if (!isSpecialFamily(name)) {
            FreeTypeFont fontEngine = new FreeTypeFont(display, name, size, isBold, isItalic);
            // The mode is compared by identity against the DeviceProfiles instances. A ReaderPage
            // equal in value but a different instance falls through to TextFont.
            if( mode == DeviceProfiles.dxProfile ) {
                return new CompositeFont(this, fontEngine, name, hinted);
            }
            else if( mode == DeviceProfiles.paperwhiteProfile ) {
                // PbpFont and TextFont receive the fallback family, not the selected family. The
                // fallback is null until setFallbackFamily is called.
                return new PbpFont(this, fontEngine, name, hinted, fallbackFamily);
            }
            else {
                return new TextFont(this, fontEngine, name, hinted, fallbackFamily);
            }
        }
        else {
            return createEngineFont(name, size, isBold, isItalic, hinted);
        }
    }

    private Font2 createEngineFont(String name, int size, boolean isBold, boolean isItalic, boolean hinted) {
        // Unlike createFont, this lookup passes the mode, so the engine font found depends on the
        // profile.
        EngineFont fontEngine = FreeTypeFontManager.getInstance().getFont(mode, name, size, isBold, isItalic);
        if( mode == DeviceProfiles.dxProfile ) {
            return new CompositeFont(this, fontEngine, name, hinted);
        }
        else if( mode == DeviceProfiles.paperwhiteProfile ) {
            return new PbpFont(this, fontEngine, name, hinted, fallbackFamily);
        }
        else {
            return new TextFont(this, fontEngine, name, hinted, fallbackFamily);
        }
    }
    
    private boolean isSpecialFamily(String name) {
        if( name == null ) {
            return false;
        }
        String lowerName = name.toLowerCase();
        // "serif" also matches "sans-serif" and any other name that contains it. The match is a
        // substring test on the lowercased name.
        if( lowerName.contains("serif".toLowerCase()) || lowerName.contains("monospaced".toLowerCase() )) {
            return true;
        }
        // The extra Latin, Japanese, Chinese and Korean names count as special only in the
        // paperwhite profile. In any other mode they are built through FreeTypeFont.
        if( mode == DeviceProfiles.paperwhiteProfile ) {
            if(lowerName.contains("caecilia") 
            || lowerName.contains("caeciliaco") 
            || lowerName.contains("baskerville") 
            || lowerName.contains("futura") 
            || lowerName.contains("helvetica") 
            || lowerName.contains("palatino")
              ) {
                return true;
            }
            else if(lowerName.contains("jatbgothic") 
            ||      lowerName.contains("jatbmincho")
             ) {
                return true;
            }
            else if(lowerName.contains("zhheis") 
            ||      lowerName.contains("zhheit") 
            ||      lowerName.contains("zhsongs")
            ||      lowerName.contains("zhsongt") 
             ) {
                return true;
            }
            else if(lowerName.contains("kogothic") 
            ||  lowerName.contains("komyeongjo")
            ) {
                return true;
            }
 
        }
        return false;        
    }

    /**
     *
     * @param name the font family name
     */
    public void setFamily(String name) {
        family = name;
    }

    /**
     *
     * @return Currently selected font family name. Default is serif.
     */
    public String getFamily() {
        // A null family reads back as "serif", but the field itself stays null.
        return family == null ? "serif" : family;
    }
    
    /**
     *
     * @param name the fallback font family name
     */
    public void setFallbackFamily(String name) {
        fallbackFamily = name;
    }

    /**
     * @return the default font size for the current mode.
     */
    public int getSize() {
        if( mode == DeviceProfiles.paperwhiteProfile ) {
            // Index 2 selects 9 from the CJK sizes and 0x15 (21) from the Latin sizes.
            return CJK_SIZES[2];
        }
        return LATIN_SIZES[2];
    }

    /**
     * @return the monospaced font family name
     */
    public String getMonospacedName() {
        return "monospaced";
    }

    /**
     * @return the monospaced font family name
     */
    public static String defaultMonospacedName() {
        return "monospaced";
    }

    public String getFamilyName() {
        return getFamily();
    }

    public int[] getSizes() {
        if( mode == DeviceProfiles.paperwhiteProfile ) {
            // A clone is returned, so callers cannot change the shared width table. These width
            // tables are a different set from the sizes used by getSize.
            return (int[])CJK_WIDTHS.clone();
        }
        else {
            return (int[])LATIN_WIDTHS.clone();
        }
    }
    
    public void setMode( ReaderPage mode ) {
        // Changing the mode affects only fonts created afterwards. Fonts built earlier keep their
        // class.
        this.mode = mode;
    }
    
    public ReaderPage getMode() {
        return this.mode;
    }

}
