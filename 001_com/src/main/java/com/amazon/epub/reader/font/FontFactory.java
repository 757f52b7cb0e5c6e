/*
 * Builds reader fonts for a given display and device profile. createFont sends family names
 * containing "serif" or "monospaced" (any case) to the FreeType engine and all others to SWT. It
 * then wraps the engine font in SymbolAwareFont on KINDLE_DX or in LatinFirstFont elsewhere, and
 * LatinFirstFont gets the current fallback family. Both wrappers keep a reference to this factory
 * and call createFont again when deriving styles or sizes. fontType and fallbackFamily are read at
 * each createFont call, so setters affect only fonts created afterwards.
 */
package com.amazon.epub.reader.font;

import com.amazon.epub.reader.font.engine.FreeTypeFont;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.font.engine.SwtFont;
import com.amazon.epub.reader.view.DeviceProfile;
import com.amazon.imaging.Document;
import com.amazon.imaging.Sequence;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

public class FontFactory implements Document {
    /**
     * getDefaultFontSize reads index 2 of this array, so reordering the array changes its result.
     */
    private static final int[] presetSizes = { 17, 19, 21, 25, 31, 36, 60, 86 };
    /**
     * Ascending, and contains every value of presetSizes; callers only ever see a copy through
     * getAvailableSizes.
     */
    private static final int[] availableSizes = {
      17, 19, 21, 25, 31,
      33, 36, 41, 45, 48,
      60, 63, 66, 70, 86,
      88, 90, 92, 100
};

    private Display display;
    /**
     * Read on every createFont call to choose the wrapper class, and passed to FreeTypeFontManager
     * for engine fonts.
     */
    private DeviceProfile fontType;

    private String defaultFamily;
    private Logger logger = Logger.getLogger(FontFactory.class.getPackage().getName());
    /**
     * Stays null until setFallbackFamily is called, since the constructor does not set it.
     */
    private String fallbackFamily;
    
    public FontFactory(Display display, DeviceProfile fontType, String defaultFamily) {
        this.display = display;
        this.fontType = fontType;
        this.defaultFamily = defaultFamily;
        
    }

    public Sequence createFont(String name, int size, boolean bold, boolean italic, boolean antialiased) {

      if (logger.isLoggable(Level.FINE)) {
        logger.info("Requested:" + name + "-" + size+ (bold ? " Bold" : "") + (italic ? " Italic" : "") );
      }
      
      // The family name alone decides the engine; display is only used on the SWT path below.
      if (isBuiltinFamily(name)) {
        return createEngineFont(name, size, bold, italic, antialiased);
      }

      SwtFont font = new SwtFont(display,  name, size, bold, italic);

      // The same profile test appears in createEngineFont, so the wrapper choice is the same
      // whichever engine made the font.
      if (fontType == DeviceProfile.KINDLE_DX) {
        return new SymbolAwareFont(this, font, name, antialiased);
      }
      else {
        return new LatinFirstFont(this, font, name, antialiased, fallbackFamily);
      }

    }

    private Sequence createEngineFont(String name, int size, boolean bold, boolean italic, boolean antialias) {

      FreeTypeFontManager fm = FreeTypeFontManager.getInstance();
      FreeTypeFont font = fm.getFont(fontType, name, size, bold, italic);

      if (fontType == DeviceProfile.KINDLE_DX) {
        return new SymbolAwareFont(this, font, name, antialias);
      }
      else {
        return new LatinFirstFont(this, font, name, antialias, fallbackFamily);
      }
    }

    private boolean isBuiltinFamily(String name) {
      if (name == null) return false;
      String lname = name.toLowerCase();
      // The tests are substring tests: "Sans-Serif" lowercases to "sans-serif", which contains
      // "serif", so it takes the engine path; "Arial" does not.
      if (lname.contains("serif".toLowerCase())
          || lname.contains("monospaced".toLowerCase())) {
        return true;
      }
      return false;
        
    }
    
    

    /**
     * Sets the default font family name.
     * @param defaultFamily
     */
    public void setDefaultFamily(String defaultFamily) {
        this.defaultFamily = defaultFamily;
    }

    /**
     * Returns the default font family name, "serif" if none is set.
     */
    public String getDefaultFamily() {
        // createFont never reads defaultFamily, so this fallback only affects callers of the
        // getters.
        return defaultFamily == null ? "serif" : defaultFamily;
    }

    /**
     * Set the default fall-back family.
     * @param fallbackFamily
     */
    public void setFallbackFamily(String fallbackFamily) {
        this.fallbackFamily = fallbackFamily;
    }
    
    /**
     * Returns the third of the preset font sizes.
     */
    public int getDefaultFontSize() {
        // With the current table this returns 21.
        return presetSizes[2];
    }

    /**
     * Returns the monospaced family name.
     */
    public String getMonospacedFamilyName() {
        return "monospaced";
    }
    
    public static String monospacedFamilyName() {
      return "monospaced";
    }

    /**
     * Returns the default font family name.
     */
    public String getDefaultFontName() {
        return getDefaultFamily();
    }

    public int[] getAvailableSizes() {
      // Returning a clone keeps callers from altering the shared static table.
      return availableSizes.clone();
  }

    public void setFontType(DeviceProfile fontType) {
        this.fontType = fontType;
    }

}
