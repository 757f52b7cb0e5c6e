/*
 * Builds a fixed catalog of device skins in the static initializer and sends book opening to a
 * per-format book view manager chosen by device. Each skin is an anonymous DeviceSkin subclass
 * that gets its screen size, font size tables, scale steps and image keys through the constructor.
 * Its overrides then fix its font lists, default font, page colors and scaling. Of the Fire-family
 * skins, only fireSkin builds font lists; fireHdSkin and fireHd8Skin read its current option list,
 * so their options follow whatever fireSkin.selectFont last chose. findSkin searches allSkins by
 * numeric device id, and openBook passes that skin to the Topaz, Mobi 7, Mobi 8 or KRF manager
 * according to the model and the file suffix.
 */
package com.amazon.kindlepreview.common.reader;

import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.kindlepreview.common.callbacks.BookCallback;
import com.amazon.kindlepreview.common.callbacks.ConversionCallback;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.kindlepreview.common.reader.structs.FontOption;
import com.amazon.kindlepreview.common.reader.structs.PageColor;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.dalvilix.common.reader.enums.DeviceModel;
import com.amazon.dalvilix.common.reader.types.DeviceType;
import com.amazon.kindlepreview.common.utils.InitializationException;
import com.amazon.kindlepreview.common.utils.PlatformUtils;
import com.dalvilix.layout.BookFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * All members are static, and every skin is built when the class is first loaded, so touching any
 * field or method here constructs the whole catalog.
 */
public class DeviceSkins {
    private static Logger logger;
    private static String serifFamily;
    private static String georgiaFamily;
    private static String fireSelImage;
    private static String fireImage;
    private static String fireHdSelImage;
    private static String fireHdImage;
    private static String fireHd8SelImage;
    private static String fireHd8Image;
    private static String kindleSelImage;
    private static String kindleImage;
    private static String paperwhiteSelImage;
    private static String paperwhiteImage;
    private static String kindleDxSelImage;
    private static String kindleDxImage;
    private static String iPadSelImage;
    private static String iPadImage;
    private static String iPhoneSelImage;
    private static String iPhoneImage;
    private static String homeImage;
    /**
     * Eight entries; this table is shared by kindleKeyboardSkin, kindleDxSkin,
     * kindleKeyboardAltSkin and kindleSkin.
     */
    public static final float[] fontSizesSmall;
    /**
     * Each of these 11-entry tables is passed alongside a per-model table of the same length:
     * Medium with fontSizesFire, Tablet with fontSizesFireHd, TabletLarge with fontSizesFireHd8.
     */
    static final float[] fontSizesMedium;
    static final float[] fontSizesTablet;
    static final float[] fontSizesTabletLarge;
    /**
     * Every step list ends at 100. Models with one step get a single-entry list, while the
     * Paperwhite skin gets three steps and the Fire skins four.
     */
    static final int[] dpiSizesPaperwhite;
    static final int[] dpiSizesFire;
    static final int[] dpiSizesFireHd;
    static final int[] dpiSizesFireHd8;
    static final int[] dpiSizesKindleKeyboard;
    static final int[] dpiSizesKindleDx;
    static final int[] dpiSizesIPhone;
    static final int[] dpiSizesIPad;
    static final int[] dpiSizesKindle;
    private static final float[] fontSizesFire;
    private static final float[] fontSizesFireHd;
    private static final float[] fontSizesFireHd8;
    private static final float[] fontSizesIos;
    private static final float[] fontSizesIosRetina;
    private static final float[] fontSizesCjkPaperwhite;
    private static final float[] fontSizesPaperwhite;
    public static final float[] fontSizesMobi;
    private static final int[] paperwhiteFontSizeSteps;
    /**
     * These fields are public and, except kindleSkin, not final. Reassigning one after class load
     * does not change allSkins, which keeps the references captured at the end of the static
     * block, so findSkin would still return the old instance.
     */
    public static DeviceSkin fireSkin;
    public static DeviceSkin fireHdSkin;
    public static DeviceSkin fireHd8Skin;
    public static DeviceSkin paperwhiteSkin;
    public static DeviceSkin kindleKeyboardSkin;
    public static DeviceSkin kindleDxSkin;
    public static DeviceSkin iPhoneSkin;
    public static DeviceSkin iPadSkin;
    public static DeviceSkin iPhoneRetinaSkin;
    public static DeviceSkin iPadRetinaSkin;
    public static DeviceSkin kindleKeyboardAltSkin;
    public static final DeviceSkin kindleSkin;
    // Skins that can be found by device id
    private static DeviceSkin[] allSkins;

    static {
        DeviceSkins.logger = Logger.getLogger("KindleSkinFactory");
        DeviceSkins.serifFamily = "serif";
        DeviceSkins.georgiaFamily = "Georgia";
        // Each skin receives two of these keys, passed as the Sel key followed by the plain one.
        // kindleSkin passes homeImage for both.
        DeviceSkins.fireSelImage = "IMAGE_FIRE_SEL";
        DeviceSkins.fireImage = "IMAGE_FIRE_NOT_SEL";
        DeviceSkins.fireHdSelImage = "IMAGE_FIRE_HD_SEL";
        DeviceSkins.fireHdImage = "IMAGE_FIRE_HD_NOT_SEL";
        DeviceSkins.fireHd8SelImage = "IMAGE_FIRE_HD_8_SEL";
        DeviceSkins.fireHd8Image = "IMAGE_FIRE_HD_8_NOT_SEL";
        DeviceSkins.kindleSelImage = "IMAGE_KINDLE_SEL";
        DeviceSkins.kindleImage = "IMAGE_KINDLE_NOT_SEL";
        DeviceSkins.paperwhiteSelImage = "IMAGE_KINDLE_PW_SEL";
        DeviceSkins.paperwhiteImage = "IMAGE_KINDLE_PW_NOT_SEL";
        DeviceSkins.kindleDxSelImage = "IMAGE_KINDLE_DX_SEL";
        DeviceSkins.kindleDxImage = "IMAGE_KINDLE_DX_NOT_SEL";
        DeviceSkins.iPadSelImage = "IMAGE_KINDLE_FOR_IPAD_SEL";
        DeviceSkins.iPadImage = "IMAGE_KINDLE_FOR_IPAD_NOT_SEL";
        DeviceSkins.iPhoneSelImage = "IMAGE_KINDLE_FOR_IPHONE_SEL";
        DeviceSkins.iPhoneImage = "IMAGE_KINDLE_FOR_IPHONE_NOT_SEL";
        DeviceSkins.homeImage = "IMAGE_HOME";
        // Tables are assigned before any skin is constructed because the skin constructors read
        // them; a skin built earlier would receive null arrays.
        fontSizesSmall = new float[] { 17.0f, 19.0f, 21.0f, 25.0f, 31.0f, 36.0f, 60.0f, 86.0f };
        fontSizesMedium = new float[] { 21.0f, 24.0f, 26.0f, 27.0f, 30.0f, 32.0f, 35.0f, 51.0f, 60.0f, 84.0f, 99.0f };
        fontSizesTablet = new float[] { 31.0f, 36.0f, 38.0f, 40.0f, 45.0f, 47.0f, 52.0f, 76.0f, 90.0f, 125.0f, 160.0f };
        fontSizesTabletLarge = new float[] { 33.0f, 38.0f, 39.0f, 44.0f, 46.0f, 49.0f, 54.0f, 80.0f, 98.0f, 130.0f, 168.0f };
        dpiSizesPaperwhite = new int[] { 71, 81, 100 };
        dpiSizesFire = new int[] { 56, 71, 86, 100 };
        dpiSizesFireHd = new int[] { 45, 63, 81, 100 };
        dpiSizesFireHd8 = new int[] { 35, 57, 79, 100 };
        dpiSizesKindleKeyboard = new int[] { 100 };
        dpiSizesKindleDx = new int[] { 100 };
        dpiSizesIPhone = new int[] { 100 };
        dpiSizesIPad = new int[] { 100 };
        dpiSizesKindle = new int[] { 100 };
        // Passed as the second size table to fireSkin, iPhoneRetinaSkin and iPadRetinaSkin.
        fontSizesFire = new float[] { 11.0f, 10.0f, 11.0f, 13.0f, 11.0f, 12.0f, 12.0f, 12.0f, 11.0f, 11.0f, 11.0f };
        fontSizesFireHd = new float[] { 17.0f, 18.0f, 20.0f, 20.0f, 17.0f, 21.0f, 20.0f, 20.0f, 10.0f, 16.0f, 14.0f };
        fontSizesFireHd8 = new float[] { 18.0f, 16.0f, 21.0f, 18.0f, 22.0f, 25.0f, 22.0f, 24.0f, 18.0f, 16.0f, 16.0f };
        // Shared by the non-retina iPhoneSkin and iPadSkin; the retina skins use
        // fontSizesIosRetina instead.
        fontSizesIos = new float[] { 1.0f, 2.0f, 3.0f, 4.0f, 5.0f };
        fontSizesIosRetina = new float[] { 17.0f, 19.0f, 21.0f, 25.0f, 29.0f };
        // Used by the Paperwhite getFontSize for CJK languages. It has eight entries like
        // fontSizesPaperwhite and shares its first value and its last two (7.13, 16.98, 29.2);
        // only the middle steps differ.
        fontSizesCjkPaperwhite = new float[] { 7.13f, 8.15f, 8.83f, 9.51f, 10.19f, 11.88f, 16.98f, 29.2f };
        fontSizesPaperwhite = new float[] { 7.13f, 7.81f, 8.49f, 9.17f, 10.53f, 12.56f, 16.98f, 29.2f };
        // Eight entries, so the Paperwhite getFontSize clamp works the same whichever of its three
        // tables it picks.
        fontSizesMobi = new float[] { 7.0f, 8.0f, 9.0f, 11.0f, 13.0f, 16.0f, 25.0f, 37.0f };
        // Returned whole by paperwhiteSkin.getAvailableFontSizes(). The shared array is handed out, so
        // callers see the same instance.
        paperwhiteFontSizeSteps = new int[] { 7, 8, 9, 11, 13, 14, 16, 17, 19, 20, 25, 27, 28, 30, 37, 39, 40, 43 };
        // fireSkin owns the font lists for the whole Fire family: fireHdSkin and fireHd8Skin do
        // not build their own and delegate getFontOptions here.
        DeviceSkins.fireSkin = new DeviceSkin(DeviceType.TABLET, DeviceModel.FIRE.getId(), 800, 1280, DeviceSkins.serifFamily, "Kindle Fire HD", 290, 430, false, false, false, true, DeviceSkins.fontSizesMedium, DeviceSkins.fontSizesFire, true, DeviceSkins.dpiSizesFire, 72, DeviceSkins.fireSelImage, DeviceSkins.fireImage) {
            private final String minchoBoldFont = "TBMincho-Bold";
            private final String minchoFont = "TBMincho";
            private final String hiraginoMinchoFont = "Hiragino Mincho ProN";
            private final String stbShuSongFont = "STBShuSong";
            private final String stSongFont = "STSong";
            private final String songTFont = "Song T";
            private final String hyMyeongJoFont = "HYMyeongJo Medium";
            private final String georgiaBoldItalicFont = "Georgia-BoldItalic";
            private final String georgiaFont = "Georgia";
            private final String embeddedFont = "embedded_font";
            // Stays null until selectFont runs. Each selectFont call assigns a new list here
            // rather than changing the old one, so a caller holding a list from an earlier
            // getFontOptions keeps the old contents.
            private List<FontOption> selectedFonts = null;
            private List<FontOption> latinFonts;
            private List<FontOption> japaneseFonts;
            private List<FontOption> simplifiedChineseFonts;
            private List<FontOption> traditionalChineseFonts;
            private List<FontOption> koreanFonts;
            // Reset to false at the start of every selectFont call and set true only when the book
            // has a publisher font that the caller chose not to use.
            private Boolean fontFallback = false;

            @Override
            public boolean supportsFontSelection() {
                return true;
            }

            // Mac (split on Mountain Lion vs. others), Windows and other platforms get different face
            // names under the same option labels. Traditional Chinese and Korean lists do not
            // depend on the platform.
            @Override
            public void initFonts() {
                // Rebuilds all five lists from scratch on every call, so calling it twice does not
                // duplicate entries. It must run before selectFont, which copies these lists and
                // would throw a NullPointerException on a null one.
                this.latinFonts = new ArrayList<FontOption>();
                this.japaneseFonts = new ArrayList<FontOption>();
                this.simplifiedChineseFonts = new ArrayList<FontOption>();
                // The Mac test comes first, so the Windows branch below is only reached on
                // platforms that are not Mac.
                if (PlatformUtils.isPlatformMac()) {
                    this.latinFonts.add(new FontOption("Georgia", "Georgia"));
                    // Only the Japanese list depends on the Mac release; the Latin and Simplified
                    // Chinese entries are the same for every Mac.
                    if (PlatformUtils.isMacMountainLion()) {
                        this.japaneseFonts.add(new FontOption("Gothic", "Hiragino Sans GB"));
                        this.japaneseFonts.add(new FontOption("Mincho", "Hiragino Mincho ProN"));
                    }
                    else {
                        this.japaneseFonts.add(new FontOption("Gothic", "TBGothic"));
                        this.japaneseFonts.add(new FontOption("Mincho", "TBMincho"));
                    }
                    this.simplifiedChineseFonts.add(new FontOption("Hei", "STHeiti"));
                    this.simplifiedChineseFonts.add(new FontOption("Song", "STSong"));
                    this.simplifiedChineseFonts.add(new FontOption("Kai", "STKaiti"));
                }
                else {
                    if (PlatformUtils.isPlatformWindows()) {
                        // The Windows face names here match the ones selectFont returns on Windows
                        // for the Latin and Japanese defaults.
                        this.latinFonts.add(new FontOption("Georgia", "Georgia-BoldItalic"));
                        this.japaneseFonts.add(new FontOption("Gothic", "TBGothic-Bold"));
                        this.japaneseFonts.add(new FontOption("Mincho", "TBMincho-Bold"));
                    }
                    else {
                        this.latinFonts.add(new FontOption("Georgia", "Georgia"));
                        this.japaneseFonts.add(new FontOption("Gothic", "TBGothic"));
                        this.japaneseFonts.add(new FontOption("Mincho", "TBMincho"));
                    }
                    // The non-Mac simplified list uses different Hei and Song faces from the Mac
                    // list; only the Kai face name is shared.
                    this.simplifiedChineseFonts.add(new FontOption("Hei", "MYing Hei S"));
                    this.simplifiedChineseFonts.add(new FontOption("Song", "STBShuSong"));
                    this.simplifiedChineseFonts.add(new FontOption("Kai", "STKaiti"));
                }
                // Built after the platform split, so these two lists are the same on every
                // platform.
                this.traditionalChineseFonts = new ArrayList<FontOption>();
                this.traditionalChineseFonts.add(new FontOption("Hei", "MYing Hei T"));
                this.traditionalChineseFonts.add(new FontOption("Song", "Song T"));
                this.koreanFonts = new ArrayList<FontOption>();
                this.koreanFonts.add(new FontOption("Gothic", "HYGothic Medium"));
                this.koreanFonts.add(new FontOption("MyeongJo", "HyMyeongJo Medium"));
            }

            @Override
            public List<FontOption> getFontOptions() {
                return this.selectedFonts;
            }

            @Override
            public String selectFont(final String language, final boolean hasPublisherFont, final boolean usePublisherFont) {
                // Lower-casing makes the language match case-insensitive, so "JA-JP" and "ja-jp"
                // behave alike. A null language throws a NullPointerException here.
                final String lowerLanguage = language.toLowerCase();
                String font = null;
                this.fontFallback = false;
                // Substring tests checked in order ja, zh, ko, else Latin: "ja-JP" picks Japanese,
                // and a tag that contained both "ja" and "zh" would be treated as Japanese because
                // that test runs first.
                if (lowerLanguage.contains("ja")) {
                    // Copying the base list lets the publisher option be appended below without
                    // adding it to japaneseFonts itself, so later calls start from a clean list.
                    this.selectedFonts = new ArrayList<FontOption>(this.japaneseFonts);
                    // Windows is tested before the Mac release, matching the face names initFonts
                    // put into the Japanese list for each platform.
                    if (PlatformUtils.isPlatformWindows()) {
                        font = "TBMincho-Bold";
                    }
                    else {
                        if (PlatformUtils.isMacMountainLion()) {
                            font = "Hiragino Mincho ProN";
                        }
                        else {
                            font = "TBMincho";
                        }
                    }
                }
                else if (lowerLanguage.contains("zh")) {
                    // Simplified tags are "zh-cn", "zh-sg", "zh-hans" or anything ending in "zh".
                    // For example, "zh" ends with "zh" and is simplified, while "zh-tw" matches
                    // none of these and falls to the branches below.
                    if (lowerLanguage.trim().equalsIgnoreCase("zh-cn") || lowerLanguage.trim().equalsIgnoreCase("zh-sg") || lowerLanguage.trim().endsWith("zh") || lowerLanguage.trim().equalsIgnoreCase("zh-hans")) {
                        this.selectedFonts = new ArrayList<FontOption>(this.simplifiedChineseFonts);
                        if (PlatformUtils.isPlatformMac()) {
                            font = "STSong";
                        }
                        else {
                            font = "STBShuSong";
                        }
                    }
                    else if (PlatformUtils.isPlatformMac()) {
                        // On Mac, non-simplified Chinese leaves no option list and returns an
                        // empty font name; on other platforms it gets the traditional list.
                        this.selectedFonts = null;
                        font = "";
                    }
                    else {
                        this.selectedFonts = new ArrayList<FontOption>(this.traditionalChineseFonts);
                        font = "Song T";
                    }
                }
                else if (lowerLanguage.contains("ko")) {
                    this.selectedFonts = new ArrayList<FontOption>(this.koreanFonts);
                    font = "HYMyeongJo Medium";
                }
                else {
                    this.selectedFonts = new ArrayList<FontOption>(this.latinFonts);
                    if (PlatformUtils.isPlatformWindows()) {
                        font = "Georgia-BoldItalic";
                    }
                    else {
                        font = "Georgia";
                    }
                }
                // The publisher option is always appended last. With usePublisherFont the returned
                // name becomes the embedded marker in place of the language default; otherwise the
                // default name stays and fontFallback records that a publisher font was declined.
                if (hasPublisherFont) {
                    this.selectedFonts.add(new FontOption("Publisher Font", "embedded_font"));
                    if (usePublisherFont) {
                        font = "embedded_font";
                    }
                    else {
                        this.fontFallback = true;
                    }
                }
                // The resolution is stored in the inherited resolvedFont field, while the caller
                // receives the unresolved name chosen above.
                resolvedFont = FontResolver.resolve(font);
                return font;
            }

            @Override
            public List<PageColor> getPageColors() {
                // A new list is built on every call, so callers may change it without affecting
                // the skin; the order is white, sepia, black.
                final List<PageColor> pageColors = new ArrayList<PageColor>();
                pageColors.add(PageColor.WHITE);
                pageColors.add(PageColor.SEPIA);
                pageColors.add(PageColor.BLACK);
                return pageColors;
            }

            @Override
            public PageColor getPageColor() {
                // pageColor is inherited; until something sets it, this skin reports white.
                if (pageColor == null) {
                    return PageColor.WHITE;
                }
                return pageColor;
            }

            @Override
            public boolean supportsPageColors() {
                return true;
            }
        };
        // Has no font state of its own: initFonts does nothing and font options come from
        // fireSkin.
        DeviceSkins.fireHdSkin = new DeviceSkin(DeviceType.TABLET, DeviceModel.FIRE_HD.getId(), 1200, 1920, DeviceSkins.serifFamily, "Kindle Fire HDX", 290, 430, false, false, false, true, DeviceSkins.fontSizesTablet, DeviceSkins.fontSizesFireHd, true, DeviceSkins.dpiSizesFireHd, 72, DeviceSkins.fireHdSelImage, DeviceSkins.fireHdImage) {
            @Override
            public boolean supportsFontSelection() {
                return true;
            }

            @Override
            protected boolean usesScaledFonts() {
                return true;
            }

            @Override
            public void initFonts() {
            }

            @Override
            public List<FontOption> getFontOptions() {
                // Returns fireSkin's current list object, so it is null until fireSkin.selectFont
                // has run and changes whenever fireSkin selects again.
                return DeviceSkins.fireSkin.getFontOptions();
            }

            @Override
            public String getFontFamily(final int code, final boolean hasPublisherFont, final boolean usePublisherFont) {
                // Returns null for every code and flag combination.
                return null;
            }

            @Override
            public List<PageColor> getPageColors() {
                // Same fresh white, sepia, black list as fireSkin.
                final List<PageColor> pageColors = new ArrayList<PageColor>();
                pageColors.add(PageColor.WHITE);
                pageColors.add(PageColor.SEPIA);
                pageColors.add(PageColor.BLACK);
                return pageColors;
            }

            @Override
            public PageColor getPageColor() {
                if (pageColor == null) {
                    return PageColor.WHITE;
                }
                return pageColor;
            }

            @Override
            public boolean supportsPageColors() {
                return true;
            }
        };
        // Same font and page color behavior as fireHdSkin, plus the optional-mode overrides at the
        // end.
        DeviceSkins.fireHd8Skin = new DeviceSkin(DeviceType.TABLET, DeviceModel.FIRE_HD_8.getId(), 1600, 2560, DeviceSkins.serifFamily, "Kindle Fire HDX 8.9\"", 290, 430, false, false, false, true, DeviceSkins.fontSizesTabletLarge, DeviceSkins.fontSizesFireHd8, true, DeviceSkins.dpiSizesFireHd8, 72, DeviceSkins.fireHd8SelImage, DeviceSkins.fireHd8Image) {
            @Override
            public boolean supportsFontSelection() {
                return true;
            }

            @Override
            protected boolean usesScaledFonts() {
                return true;
            }

            @Override
            public void initFonts() {
            }

            @Override
            public List<FontOption> getFontOptions() {
                // Shares fireSkin's option list in the same way as fireHdSkin, so both HD skins
                // always report identical options.
                return DeviceSkins.fireSkin.getFontOptions();
            }

            @Override
            public String getFontFamily(final int code, final boolean hasPublisherFont, final boolean usePublisherFont) {
                return null;
            }

            @Override
            public List<PageColor> getPageColors() {
                final List<PageColor> pageColors = new ArrayList<PageColor>();
                pageColors.add(PageColor.WHITE);
                pageColors.add(PageColor.SEPIA);
                pageColors.add(PageColor.BLACK);
                return pageColors;
            }

            @Override
            public PageColor getPageColor() {
                if (pageColor == null) {
                    return PageColor.WHITE;
                }
                return pageColor;
            }

            @Override
            public boolean supportsPageColors() {
                return true;
            }

            // Only this skin overrides the optional-mode pair, reporting that the mode exists and
            // reading its state from the inherited optionalModeEnabled field.
            @Override
            public boolean hasOptionalMode() {
                return true;
            }

            @Override
            public boolean isOptionalModeEnabled() {
                return optionalModeEnabled;
            }
        };
        // Unlike the Fire skins it passes null for the second size table and 212 where they pass
        // 72. Its font sizes come from the getFontSize override below rather than from a
        // constructor table.
        DeviceSkins.paperwhiteSkin = new DeviceSkin(DeviceType.EINK, DeviceModel.PAPERWHITE.getId(), 758, 1024, "caecilia", "Kindle Paperwhite", 290, 430, true, false, false, true, DeviceSkins.fontSizesPaperwhite, null, true, DeviceSkins.dpiSizesPaperwhite, 212, DeviceSkins.paperwhiteSelImage, DeviceSkins.paperwhiteImage) {
            private final String tbMinchoFont = "tbmincho";
            private final String songSFont = "Song S";
            private final String songTFont = "Song T";
            private final String hyMyeongJoFont = "HYMyeongJo";
            private final String caeciliaRegularFont = "Caecilia Regular";
            private final String embeddedFont = "embedded_font";
            private List<FontOption> selectedFonts = null;
            private List<FontOption> latinFonts;
            private List<FontOption> japaneseFonts;
            private List<FontOption> simplifiedChineseFonts;
            private List<FontOption> traditionalChineseFonts;
            private List<FontOption> koreanFonts;
            private Boolean fontFallback = false;
            // Each entry is the matching fontSizesPaperwhite value times ten, rounded: 7.81 gives
            // 78, 12.56 gives 126, 29.2 gives 292.
            private int[] fontSizes = { 71, 78, 85, 92, 105, 126, 170, 292 };
            // Built the same way from fontSizesCjkPaperwhite: 8.15 gives 82, 11.88 gives 119.
            private int[] fontSizesCjk = { 71, 82, 88, 95, 102, 119, 170, 292 };

            @Override
            public boolean supportsFontSelection() {
                return true;
            }

            @Override
            protected boolean usesScaledFonts() {
                return true;
            }

            // Each list is created by the parenthesised assignment and receives its first entry in
            // the same statement, so all five lists are non-null once this returns.
            @Override
            public void initFonts() {
                (this.latinFonts = new ArrayList<FontOption>()).add(new FontOption("Caecilia", "Caecilia Regular"));
                this.latinFonts.add(new FontOption("Caecilia Condensed", "condensed"));
                this.latinFonts.add(new FontOption("Baskerville", "Baskerville"));
                this.latinFonts.add(new FontOption("Futura", "Futura"));
                this.latinFonts.add(new FontOption("Helvetica", "Helvetica Neue LT"));
                this.latinFonts.add(new FontOption("Palatino", "Palatino"));
                (this.japaneseFonts = new ArrayList<FontOption>()).add(new FontOption("Gothic", "tbgothic"));
                this.japaneseFonts.add(new FontOption("Mincho", "tbmincho"));
                (this.simplifiedChineseFonts = new ArrayList<FontOption>()).add(new FontOption("Hei", "MYing Hei S"));
                this.simplifiedChineseFonts.add(new FontOption("Song", "Song S"));
                this.simplifiedChineseFonts.add(new FontOption("Kai", "MKai PRC"));
                (this.traditionalChineseFonts = new ArrayList<FontOption>()).add(new FontOption("Hei", "MYing Hei T"));
                this.traditionalChineseFonts.add(new FontOption("Song", "Song T"));
                (this.koreanFonts = new ArrayList<FontOption>()).add(new FontOption("Gothic", "HYGothic"));
                this.koreanFonts.add(new FontOption("MyeongJo", "HYMyeongJo"));
            }

            @Override
            public List<FontOption> getFontOptions() {
                return this.selectedFonts;
            }

            @Override
            public String selectFont(final String language, final boolean hasPublisherFont, final boolean usePublisherFont) {
                String font = null;
                this.fontFallback = false;
                // Unlike fireSkin, the language is not lower-cased and the tests are
                // case-sensitive substring checks in the order ja, zh, ko. A null language throws
                // a NullPointerException.
                if (language.contains("ja")) {
                    // Copied so the publisher entry added below never lands in the base list.
                    this.selectedFonts = new ArrayList<FontOption>(this.japaneseFonts);
                    font = "tbmincho";
                }
                else if (language.contains("zh")) {
                    // "zh-cn", "zh-sg", "zh-hans" or a tag ending in "zh" count as simplified.
                    // Anything else containing zh gets the traditional fonts on this skin.
                    if (language.trim().equals("zh-cn") || language.trim().equals("zh-sg") || language.trim().endsWith("zh") || language.trim().equals("zh-hans")) {
                        this.selectedFonts = new ArrayList<FontOption>(this.simplifiedChineseFonts);
                        font = "Song S";
                    }
                    else {
                        // For example, "zh-tw" fails every simplified test and gets the
                        // traditional list with the traditional Song face.
                        this.selectedFonts = new ArrayList<FontOption>(this.traditionalChineseFonts);
                        font = "Song T";
                    }
                }
                else if (language.contains("ko")) {
                    this.selectedFonts = new ArrayList<FontOption>(this.koreanFonts);
                    // The Korean default here matches the face name stored in koreanFonts by
                    // initFonts.
                    font = "HYMyeongJo";
                }
                else {
                    this.selectedFonts = new ArrayList<FontOption>(this.latinFonts);
                    font = "Caecilia Regular";
                }
                // Same publisher handling as fireSkin: the option is appended last, and either the
                // embedded marker replaces the default or fontFallback is set.
                if (hasPublisherFont) {
                    this.selectedFonts.add(new FontOption("Publisher Font", "embedded_font"));
                    if (usePublisherFont) {
                        font = "embedded_font";
                    }
                    else {
                        this.fontFallback = true;
                    }
                }
                resolvedFont = FontResolver.resolve(font);
                return font;
            }

            @Override
            public List<PageColor> getPageColors() {
                // This skin reports no page colors and no current color; it does not override
                // supportsPageColors.
                return null;
            }

            @Override
            public PageColor getPageColor() {
                return null;
            }

            @Override
            public int[] getAvailableFontSizes() {
                return DeviceSkins.paperwhiteFontSizeSteps;
            }

            @Override
            public int[] getFontScales(final String language) {
                // contentEquals needs the whole string to match, so only exactly "zh", "ja" or
                // "ko" select the CJK table. "ja-JP" and a null language both get the Latin table.
                int[] scales = this.fontSizes;
                if (language != null && (language.contentEquals("zh") || language.contentEquals("ja") || language.contentEquals("ko"))) {
                    scales = this.fontSizesCjk;
                }
                return scales;
            }

            // Level is 1-based; levels past the table use its last size
            @Override
            final float getFontSize(final float level, final String language, final BookFormat format) {
                // The MOBI_7 test comes first, so a Mobi 7 book uses fontSizesMobi whatever its
                // language; otherwise a language containing ja, zh or ko picks the CJK table.
                float[] sizes = DeviceSkins.fontSizesPaperwhite;
                if (format == BookFormat.MOBI_7) {
                    sizes = DeviceSkins.fontSizesMobi;
                }
                else if (language != null && (language.contains("ja") || language.contains("zh") || language.contains("ko"))) {
                    sizes = DeviceSkins.fontSizesCjkPaperwhite;
                }
                // The cast truncates before the shift. For example, level 3 with "ja-JP" gives
                // index 2 in the CJK table, 8.83; level 2.7 gives index 1; level 10 gives index 9,
                // clamped to 7, 29.2.
                int index = (int) level - 1;
                if (index > sizes.length - 1) {
                    index = sizes.length - 1;
                }
                return sizes[index];
            }
        };
        // This skin is not in allSkins. findSkin(DeviceModel.KINDLE) returns kindleKeyboardAltSkin,
        // which shares this device id.
        DeviceSkins.kindleKeyboardSkin = new DeviceSkin(DeviceType.EINK, DeviceModel.KINDLE.getId(), 600, 800, DeviceSkins.serifFamily, "Kindle Keyboard", 290, 430, true, false, true, true, DeviceSkins.fontSizesSmall, null, 80, 104, false, DeviceSkins.dpiSizesKindleKeyboard, 72, DeviceSkins.kindleSelImage, DeviceSkins.kindleImage) {
            // Uses the longer constructor form with two extra ints (80, 104) after the null table,
            // like kindleDxSkin and kindleKeyboardAltSkin.
            @Override
            protected boolean usesScaledFonts() {
                return true;
            }

            @Override
            public void initFonts() {
            }

            // This skin offers no font options, no family, no page colors and no current color;
            // every getter returns null.
            @Override
            public List<FontOption> getFontOptions() {
                return null;
            }

            @Override
            public String getFontFamily(final int code, final boolean hasPublisherFont, final boolean usePublisherFont) {
                // Returns null for every code and flag combination.
                return null;
            }

            @Override
            public List<PageColor> getPageColors() {
                return null;
            }

            @Override
            public PageColor getPageColor() {
                return null;
            }
        };
        // Not in allSkins, so findSkin(DeviceModel.KINDLE_DX) returns null. openBook then returns null
        // for this device.
        DeviceSkins.kindleDxSkin = new DeviceSkin(DeviceType.EINK, DeviceModel.KINDLE_DX.getId(), 825, 1200, DeviceSkins.serifFamily, "Kindle DX", 460, 715, true, false, true, true, DeviceSkins.fontSizesSmall, null, 80, 178, false, DeviceSkins.dpiSizesKindleDx, 72, DeviceSkins.kindleDxSelImage, DeviceSkins.kindleDxImage) {
            // Same null-returning font and page color overrides as kindleKeyboardSkin; it differs
            // in size and in the second extra int (178 instead of 104).
            @Override
            protected boolean usesScaledFonts() {
                return true;
            }

            @Override
            public void initFonts() {
            }

            @Override
            public List<FontOption> getFontOptions() {
                return null;
            }

            @Override
            public String getFontFamily(final int code, final boolean hasPublisherFont, final boolean usePublisherFont) {
                return null;
            }

            @Override
            public List<PageColor> getPageColors() {
                return null;
            }

            @Override
            public PageColor getPageColor() {
                return null;
            }
        };
        // Not in allSkins. findSkin(DeviceModel.IPHONE) yields iPhoneRetinaSkin, which shares this
        // device id.
        DeviceSkins.iPhoneSkin = new DeviceSkin(DeviceType.IOS, DeviceModel.IPHONE.getId(), 320, 480, DeviceSkins.serifFamily, "Kindle for iPhone", 300, 300, false, false, false, true, DeviceSkins.fontSizesIos, null, false, DeviceSkins.dpiSizesIPhone, 72, DeviceSkins.iPhoneSelImage, DeviceSkins.iPhoneImage) {
            // Unlike iPhoneRetinaSkin it does not override usesScaledFonts, and every font and
            // color getter returns null.
            @Override
            public void initFonts() {
            }

            @Override
            public List<FontOption> getFontOptions() {
                return null;
            }

            @Override
            public String getFontFamily(final int code, final boolean hasPublisherFont, final boolean usePublisherFont) {
                return null;
            }

            @Override
            public List<PageColor> getPageColors() {
                return null;
            }

            @Override
            public PageColor getPageColor() {
                return null;
            }
        };
        // Not in allSkins. findSkin(DeviceModel.IPAD) yields iPadRetinaSkin.
        DeviceSkins.iPadSkin = new DeviceSkin(DeviceType.IOS, DeviceModel.IPAD.getId(), 608, 854, DeviceSkins.serifFamily, "Kindle for iPad", 300, 300, false, false, false, true, DeviceSkins.fontSizesIos, null, false, DeviceSkins.dpiSizesIPad, 72, DeviceSkins.iPadSelImage, DeviceSkins.iPadImage) {
            // Same null-returning overrides as iPhoneSkin, with its own dimensions and images.
            @Override
            public void initFonts() {
            }

            @Override
            public List<FontOption> getFontOptions() {
                return null;
            }

            @Override
            public String getFontFamily(final int code, final boolean hasPublisherFont, final boolean usePublisherFont) {
                return null;
            }

            @Override
            public List<PageColor> getPageColors() {
                return null;
            }

            @Override
            public PageColor getPageColor() {
                return null;
            }
        };
        // Shares the device id, dimensions and images with iPhoneSkin but uses the georgiaFamily
        // family, the retina table and fontSizesFire as its second table. Because it sits in
        // allSkins, findSkin(IPHONE) returns this instance.
        DeviceSkins.iPhoneRetinaSkin = new DeviceSkin(DeviceType.IOS, DeviceModel.IPHONE.getId(), 320, 480, DeviceSkins.georgiaFamily, "Kindle for iPhone", 300, 300, false, false, false, true, DeviceSkins.fontSizesIosRetina, DeviceSkins.fontSizesFire, false, DeviceSkins.dpiSizesIPhone, 72, DeviceSkins.iPhoneSelImage, DeviceSkins.iPhoneImage) {
            @Override
            protected boolean usesScaledFonts() {
                return true;
            }

            @Override
            public void initFonts() {
            }

            @Override
            public List<FontOption> getFontOptions() {
                return null;
            }

            @Override
            public String getFontFamily(final int code, final boolean hasPublisherFont, final boolean usePublisherFont) {
                // Returns georgiaFamily for every code and flag combination, matching the family
                // passed to the constructor.
                return DeviceSkins.georgiaFamily;
            }

            @Override
            public List<PageColor> getPageColors() {
                return null;
            }

            @Override
            public PageColor getPageColor() {
                return null;
            }
        };
        // Differs from iPadSkin in size (768 by 1024 against 608 by 854), family and tables; this
        // is the instance findSkin(IPAD) returns.
        DeviceSkins.iPadRetinaSkin = new DeviceSkin(DeviceType.IOS, DeviceModel.IPAD.getId(), 768, 1024, DeviceSkins.georgiaFamily, "Kindle for iPad", 300, 300, false, false, false, true, DeviceSkins.fontSizesIosRetina, DeviceSkins.fontSizesFire, false, DeviceSkins.dpiSizesIPad, 72, DeviceSkins.iPadSelImage, DeviceSkins.iPadImage) {
            @Override
            protected boolean usesScaledFonts() {
                return true;
            }

            @Override
            public void initFonts() {
            }

            @Override
            public List<FontOption> getFontOptions() {
                return null;
            }

            @Override
            public String getFontFamily(final int code, final boolean hasPublisherFont, final boolean usePublisherFont) {
                // Like iPhoneRetinaSkin, the family is fixed regardless of the arguments.
                return DeviceSkins.georgiaFamily;
            }

            @Override
            public List<PageColor> getPageColors() {
                return null;
            }

            @Override
            public PageColor getPageColor() {
                return null;
            }
        };
        // Differs from kindleKeyboardSkin in the third boolean constructor argument and in having
        // its own scale table. This is the instance findSkin returns for DeviceModel.KINDLE.
        DeviceSkins.kindleKeyboardAltSkin = new DeviceSkin(DeviceType.EINK, DeviceModel.KINDLE.getId(), 600, 800, DeviceSkins.serifFamily, "Kindle Keyboard", 290, 430, true, false, false, true, DeviceSkins.fontSizesSmall, null, 80, 104, false, DeviceSkins.dpiSizesKindleKeyboard, 72, DeviceSkins.kindleSelImage, DeviceSkins.kindleImage) {
            // Eight scale steps returned for every language by getFontScales below.
            private int[] sizes = { 75, 90, 100, 120, 140, 160, 190, 220 };

            @Override
            protected boolean usesScaledFonts() {
                return true;
            }

            @Override
            public void initFonts() {
            }

            @Override
            public List<FontOption> getFontOptions() {
                return null;
            }

            @Override
            public String getFontFamily(final int code, final boolean hasPublisherFont, final boolean usePublisherFont) {
                return null;
            }

            @Override
            public List<PageColor> getPageColors() {
                return null;
            }

            @Override
            public PageColor getPageColor() {
                return null;
            }

            @Override
            public int[] getFontScales(final String language) {
                // The language argument is ignored; the same array instance goes to every caller.
                return this.sizes;
            }
        };
        // Uses DeviceModel.DEVICE_MAX's id and the home image for both images. It is not in allSkins,
        // so findSkin never returns it.
        kindleSkin = new DeviceSkin(DeviceType.NONE, DeviceModel.DEVICE_MAX.getId(), 750, 700, DeviceSkins.serifFamily, "Kindle", 300, 300, false, false, false, false, DeviceSkins.fontSizesSmall, null, false, DeviceSkins.dpiSizesKindle, 72, DeviceSkins.homeImage, DeviceSkins.homeImage) {
            @Override
            public void initFonts() {
            }

            @Override
            public List<FontOption> getFontOptions() {
                return null;
            }

            @Override
            public String getFontFamily(final int code, final boolean hasPublisherFont, final boolean usePublisherFont) {
                return null;
            }

            @Override
            public List<PageColor> getPageColors() {
                return null;
            }

            @Override
            public PageColor getPageColor() {
                return null;
            }
        };
        // Assigned last so that every listed skin already exists; placing it earlier would store
        // nulls and make findSkin fail on getDeviceId. findSkin returns the first id match, in
        // this order.
        DeviceSkins.allSkins = new DeviceSkin[] { DeviceSkins.fireSkin, DeviceSkins.fireHdSkin, DeviceSkins.fireHd8Skin, DeviceSkins.kindleKeyboardAltSkin, DeviceSkins.paperwhiteSkin, DeviceSkins.iPadRetinaSkin, DeviceSkins.iPhoneRetinaSkin };
    }

    /**
     * The three steps run in this order, and an exception from any step stops the ones after it.
     * The 72 passed to the font engine is the same value most skins pass as a constructor
     * argument.
     */
    public static void initialize() throws InitializationException {
        BookViewManager_KRF.initialize();
        Mobi8BookViewManager.initialize();
        FreeTypeFontManager.init(72);
    }

    /**
     * Only the Mobi 8 manager takes part in font setup here.
     */
    public static void initializeFonts() {
        Mobi8BookViewManager.initializeFonts();
    }

    /**
     * Returns null when no skin matches or the model has no branch below. Otherwise the result
     * comes from the manager chosen by model and file suffix, and exceptions from that manager
     * reach the caller.
     */
    public static BookView openBook(final String bookPath, final String outputDir, final DeviceModel device, final BookCallback callback, final ConversionCallback conversionCallback) throws BookFormatException, BookException {
        // The skin is looked up first and shared by every branch, so KINDLE opens with
        // kindleKeyboardAltSkin and IPHONE or IPAD with their retina skins.
        final DeviceSkin skin = findSkin(device);
        if (skin == null) {
            return null;
        }
        // These five models go to the KRF manager without checking the file suffix.
        if (device == DeviceModel.FIRE || device == DeviceModel.FIRE_HD || device == DeviceModel.FIRE_HD_8 || device == DeviceModel.IPAD || device == DeviceModel.IPHONE) {
            return BookViewManager_KRF.openBook(bookPath, outputDir, skin, callback);
        }
        if (device == DeviceModel.KINDLE) {
            // The suffix test is case-sensitive; any other path, including one ending in ".TPZ",
            // goes to the Mobi 7 manager.
            if (bookPath.endsWith(".tpz")) {
                return TopazBookViewManager.openBook(bookPath, outputDir, skin, callback);
            }
            return Mobi7BookViewManager.openBook(bookPath, outputDir, skin, callback);
        }
        else {
            // Reached only for a model whose id matched a skin but which is not listed above; only
            // PAPERWHITE continues past this point.
            if (device != DeviceModel.PAPERWHITE) {
                return null;
            }
            // As on the KINDLE branch, a ".tpz" path goes to the Topaz manager before any Mobi
            // attempt.
            if (bookPath.endsWith(".tpz")) {
                return TopazBookViewManager.openBook(bookPath, outputDir, skin, callback);
            }
            final BookFormat mobi8Format = BookFormat.MOBI_8;
            // Paperwhite tries Mobi 8 first. If that throws BookException, it retries
            // the same file as Mobi 7. A failure in the Mobi 7 attempt is not caught here. A
            // BookFormatException from the Mobi 8 attempt is not retried.
            try {
                return Mobi8BookViewManager.openBook(bookPath, outputDir, skin, callback, conversionCallback);
            }
            catch (BookException ex) {
                final BookFormat mobi7Format = BookFormat.MOBI_7;
                return Mobi7BookViewManager.openBook(bookPath, outputDir, skin, callback);
            }
        }
    }

    /**
     * Returns null for a null device and for ids not present in allSkins. Comparison is by numeric
     * id, so distinct DeviceModel values sharing an id resolve to the same skin.
     */
    public static DeviceSkin findSkin(final DeviceModel device) {
        // A null device returns null before the loop, which would otherwise throw on getId.
        if (device == null) {
            return null;
        }
        // Linear scan over the seven skins in allSkins, comparing numeric ids.
        for (int i = 0; i < DeviceSkins.allSkins.length; ++i) {
            if (device.getId() == DeviceSkins.allSkins[i].getDeviceId()) {
                return DeviceSkins.allSkins[i];
            }
        }
        return null;
    }

}
