package com.amazon.dalvilix.common.font;

import com.amazon.epub.reader.font.engine.AbstractFont;
import com.amazon.epub.reader.font.engine.FreeTypeFont;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.dalvilix.amazon.system.drawing.Font2;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory class for creating layout fonts.
 */
public abstract class FontFactory implements com.dalvilix.amazon.system.drawing.FontFactory {

    /**
     * The logger to use for all debugging.
     */
    private Logger logger = Logger.getLogger(FontFactory.class.getPackage().getName());

    /**
     * The settings for this reader session.
     */
    protected ReaderPageBase readerSettings;

    /**
     * The fallback family handed to the created fonts.
     */
    private String fallbackFamily;

    /**
     * Construct a font factory with supplied base settings.
     *
     * @param settings
     *            The base settings to set up the session with.
     */
    public FontFactory(ReaderPageBase settings) {
        // The DPI handed to the shared FreeTypeFontManager comes from settings.getDpi(); it
        // applies to every font the manager returns.
        this.readerSettings = settings;
        FreeTypeFontManager.getInstance().setDPI(settings.getDpi());
    }

    /**
     * Create a font factory without settings.
     */
    public FontFactory() {
    }

    /**
     * Set the name of the fallback family handed to the created fonts.
     *
     * @param fallbackFamily
     *            The fallback family.
     */
    public void setFallbackFamily(String fallbackFamily) {
        this.fallbackFamily = fallbackFamily;
    }

    /**
     * Set the settings of the reader.
     *
     * @param settings
     *            The reader settings to use.
     */
    public void setReaderSettings(ReaderPageBase settings) {
        this.readerSettings = settings;
        // Same DPI update as the constructor; settings must not be null here.
        FreeTypeFontManager.getInstance().setDPI(settings.getDpi());
    }

    /**
     * Return the name of the monospaced font family.
     *
     * @return The monospaced font family.
     */
    public String getFamily() {
        return "monospaced";
    }

    /**
     * Return the settings used by this font-factory.
     *
     * @return The settings used by this font-factory.
     */
    public ReaderPageBase getReaderSettings() {
        return readerSettings;
    }

    /**
     * Return the name of the font style for the document.
     *
     * @return The name of the font style for the document, or "serif" if none is set
     */
    public String getStyleName(){
        // Throws NullPointerException if no reader settings were given.
        return null == readerSettings.getFontName() ? "serif" : readerSettings.getFontName();
    }

    /**
     * Load a font described by the supplied parameters.
     *
     * @param requestedFamily
     *            The name of the font that would be loaded.
     * @param size
     *            The size of the font that is to be created.
     * @param bold
     *            If this font should be bold.
     * @param italic
     *            If this font should be italic.
     * @param explicitUnderline
     *            If this font should be underlined.
     * @return The requested font.
     */
    public Font2 createFont(String requestedFamily, int size, boolean bold, boolean italic,
            boolean explicitUnderline) {
        if (logger.isLoggable(Level.FINE)) {
            // Guarded at FINE but logged at INFO, so the message shows only when FINE is enabled.
            logger.info("Requested:" + requestedFamily + "-" + size + (bold ? " Bold" : "") + (italic ? " Italic" : ""));
        }

        /*
         * Families handled by the font manager are looked up there.
         */
        if (isBuiltinFamily(requestedFamily)) {
            return createBuiltinFont(requestedFamily, size, bold, italic, explicitUnderline);
        }

        AbstractFont loadedFont = loadFontEngine(requestedFamily, size, bold, italic);

        /*
         * If we couldn't load the font, there is nothing we can do.
         */
        if (loadedFont == null) {
            throw new RuntimeException(
                    "This platform does not support system fonts. This can potentially happen when the call falls back in KPS to this line");
        }

        /*
         * Pick the font wrapper that matches the device settings.
         */
        if(readerSettings == KindleDevices.kindleDx) {
            return new SymbolTextFont(this, loadedFont, requestedFamily, explicitUnderline);
        }
        else if (readerSettings == KindleDevices.kindlePaperwhite) {
            return new PbpTextFont(this, loadedFont, requestedFamily, explicitUnderline, fallbackFamily);
        }

        return new TextFont(this, loadedFont, requestedFamily, explicitUnderline, fallbackFamily);
    }

    private boolean isBuiltinFamily(final String requestedFamily) {
        // A null family is never built-in; it goes on to loadFontEngine.
        if (requestedFamily == null) {
            return false;
        }
        String requestedFamilyLc = requestedFamily.toLowerCase();
        // Matching is by substring on the lowercased name, so e.g. "Sans-Serif" counts as built-in
        // through "serif".
        if (requestedFamilyLc.contains("serif".toLowerCase())
                || requestedFamilyLc.contains("monospaced".toLowerCase())) {
            return true;
        }

        // These extra families count as built-in only with the kindlePaperwhite settings.
        if (readerSettings == KindleDevices.kindlePaperwhite) {
            if (requestedFamilyLc.contains("caecilia") || requestedFamilyLc.contains("caeciliaco")
                    || requestedFamilyLc.contains("baskerville") || requestedFamilyLc.contains("futura")
                    || requestedFamilyLc.contains("helvetica") || requestedFamilyLc.contains("palatino")
                    || requestedFamilyLc.contains("jatbgothic") || requestedFamilyLc.contains("jatbmincho")
                    || requestedFamilyLc.contains("zhheis") || requestedFamilyLc.contains("zhheit")
                    || requestedFamilyLc.contains("zhsongt") || requestedFamilyLc.contains("zhsongs")
                    || requestedFamilyLc.contains("zhkai") || requestedFamilyLc.contains("kogothic")
                    || requestedFamilyLc.contains("komyeongjo")) {
                return true;
            }
        }
        return false;
    }

    private Font2 createBuiltinFont(String requestedFamily, int size, boolean bold, boolean italic,
                                    boolean explicitUnderline) {
        FreeTypeFontManager freeTypeFontManager = FreeTypeFontManager.getInstance();
        FreeTypeFont loadedFont = freeTypeFontManager.getFont(readerSettings, requestedFamily, size, bold, italic);
        // Pick the font wrapper that matches the device settings.
        if (readerSettings == KindleDevices.kindleDx) {
            return new SymbolTextFont(this, loadedFont, requestedFamily, explicitUnderline);
        }
        if (readerSettings == KindleDevices.kindlePaperwhite) {
            return new PbpTextFont(this, loadedFont, requestedFamily, explicitUnderline, fallbackFamily);
        }
        return new TextFont(this, loadedFont, requestedFamily, explicitUnderline, fallbackFamily);
    }

    /**
     * Attempt to load a font engine with the described parameters. If this returns null, a font
     * could not be loaded for the request.
     *
     * @param family
     *        the font family to load a font for.
     * @param size
     *        the font size to load a font for
     * @param bold
     *        if the font should be bold
     * @param italic
     *        if the font should be italic
     * @return an engine that represents the loaded font, or null.
     */
    public AbstractFont loadFontEngine(String family, int size, boolean bold, boolean italic) {
        // Always null here, so a family that is not built-in ends in the RuntimeException in
        // createFont.
        return null;
    }

    /**
     * Return the default font size of the reader settings.
     *
     * @return the default font size
     */
    public int getSize() {
        return this.readerSettings.getDefaultFontSize();
    }

    /**
     * Return the font sizes offered by the reader settings.
     *
     * @return the font sizes, ascending
     */
    public int[] getAvailableSizes() {
        // getAvailableSizes in the layout fonts returns this array.
        return this.readerSettings.getAvailableFontSizes();
    }
}
