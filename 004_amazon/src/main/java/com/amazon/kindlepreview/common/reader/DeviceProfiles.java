/*
 * Builds a fixed set of reader profiles as static ReaderPage instances, each an anonymous subclass
 * that fills in font lists, font selection and colour themes for one kind of device. Every profile
 * is created when the class loads; the static initialize only asks BookViewManager_KRF to reload
 * its configuration and does not call any profile's own initialize. The three tablet profiles
 * create their BookReader through BookViewManager_KRF.createReader, passing themselves, and each
 * keeps a visibility flag; the paperwhite profile builds per-language font lists in initialize and
 * picks one in chooseFonts. findProfile looks a profile up by model code, searching only the
 * profiles array.
 */
package com.amazon.kindlepreview.common.reader;

import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.structs.KeyValue;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.DeviceModel;
import com.amazon.dalvilix.common.reader.types.DeviceType;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.layout.BookFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/** PURPOSE: Provides configuration data and settings for numerous devices */
public class DeviceProfiles {

    private static Logger logger = Logger.getLogger("KindleSkinFactory");

    /**
     * Font name passed to every profile constructor except paperwhiteProfile, which passes its own
     * font string.
     */
    private static String serifFont = "serif";

    /**
     * Each pair is passed as the last two constructor arguments of one profile, the selected
     * string before the not-selected one; maxProfile passes homeImage for both.
     */
    private static String fireSelImage      = "IMAGE_FIRE_SEL";
    private static String fireNotSelImage   = "IMAGE_FIRE_NOT_SEL";

    private static String fireHdSelImage    = "IMAGE_FIRE_HD_SEL";
    private static String fireHdNotSelImage = "IMAGE_FIRE_HD_NOT_SEL";

    private static String fireHd8SelImage    = "IMAGE_FIRE_HD_8_SEL";
    private static String fireHd8NotSelImage = "IMAGE_FIRE_HD_8_NOT_SEL";

    private static String kindleSelImage    = "IMAGE_KINDLE_SEL";
    private static String kindleNotSelImage = "IMAGE_KINDLE_NOT_SEL";

    private static String kindlePwSelImage    = "IMAGE_KINDLE_PW_SEL";
    private static String kindlePwNotSelImage = "IMAGE_KINDLE_PW_NOT_SEL";

    private static String kindleDxSelImage    = "IMAGE_KINDLE_DX_SEL";
    private static String kindleDxNotSelImage = "IMAGE_KINDLE_DX_NOT_SEL";

    private static String kindleForIpadSelImage    = "IMAGE_KINDLE_FOR_IPAD_SEL";
    private static String kindleForIpadNotSelImage = "IMAGE_KINDLE_FOR_IPAD_NOT_SEL";
    
    private static String kindleForIphoneSelImage    = "IMAGE_KINDLE_FOR_IPHONE_SEL";
    private static String kindleForIphoneNotSelImage = "IMAGE_KINDLE_FOR_IPHONE_NOT_SEL";

    private static String homeImage = "IMAGE_HOME";

    /**
     * Eight ascending steps, shared by kindleKeyboardProfile, dxProfile and maxProfile.
     */
    public static final float[] standardFontSizes =
            new float[] { 17.0f, 19.0f, 21.0f, 25.0f, 31.0f, 36.0f, 60.0f, 86.0f };

    /**
     * Ten steps, as in each tablet array, against eight in standardFontSizes; every size array
     * handed to a constructor here is in ascending order.
     */
    static final float[] fireFontSizes =
            new float[] { 17.0f, 19.0f, 21.0f, 22.0f, 23.0f, 24.0f, 26.0f, 38.0f, 46.0f, 60.0f };

    static final float[] fireHdFontSizes =
        new float[] { 21.0f, 24.0f, 25.5f, 27.0f, 30.0f, 31.5f, 34.5f, 51.0f, 60.0f, 84.0f };

    static final float[] fireHd8FontSizes =
        new float[] { 24.0f, 27.0f, 30.0f, 33.0f, 34.5f, 36.0f, 37.5f, 43.5f, 82.5f, 97.5f };

    /**
     * Eleven entries, one more than fireFontSizes, and not in ascending order; each tablet profile
     * receives its own text-size array right after its font-size array.
     */
    private static final float fireTextSizes[] = new float[] { 10.0f, 10.0f, 10.0f, 10.0f, 9.0f,
            10.0f, 11.0f, 11.0f, 9.0f, 10.0f, 10.0f };

    private static final float fireHdTextSizes[] = new float[] { 10.0f, 9.0f, 10.0f, 12.0f, 10.0f,
        11.0f, 11.0f, 11.0f, 10.0f, 10.0f, 10.0f };

    private static final float fireHd8TextSizes[] = new float[] { 11.0f, 11.0f, 12.0f, 11.0f, 14.0f,
        15.0f, 13.0f, 14.0f, 12.0f, 7.0f, 7.0f };

    /**
     * Five whole-number steps, used as the size array by both IOS profiles.
     */
    private static final float zoomLevels[] = new float[] { 1.0f, 2.0f, 3.0f, 4.0f, 5.0f };

    /**
     * Same length as paperwhiteScales, so the switch in getFontSizes keeps eight steps; the two
     * arrays share their first and last two values (7.13, 16.98, 29.2) and differ in between, for
     * example 8.15 against 7.81 at the second step.
     */
    private static final float cjkFontScales[] = new float[] { 7.13f, 8.15f, 8.83f, 9.51f, 10.19f,
            11.88f, 16.98f, 29.2f };

    private static final float paperwhiteScales[] = new float[] { 7.13f, 7.81f, 8.49f, 9.17f, 10.53f,
            12.56f, 16.98f, 29.2f };

    public static final float[] kindleScales = new float[] { 7f, 8f, 9f, 11f, 13f, 16f, 25f, 37f };

    public static ReaderPage fireProfile = new ReaderPage(DeviceType.TABLET,
            DeviceModel.FIRE.getCode(), 600, 1024, serifFont, "Kindle Fire", 290, 430, false, false, false,
            true, fireFontSizes, fireTextSizes, true, 563, 960, 72, fireSelImage, fireNotSelImage) {
        // Starts true, so isPrepared reports true until setVisible(false) is called; each profile
        // instance holds its own flag.
        private boolean visible = true;

        @Override
        public void initialize() {
            /* no-op */
        }

        // The tablet profiles offer no font list: getFonts and chooseFonts both return null, so
        // callers must handle null here.
        @Override
        public List<KeyValue> getFonts() {
            return null;
        }

        @Override
        public String chooseFonts(int i, boolean flag, boolean flag1) {
            return null;
        }

        @Override
        public boolean isPrepared() {
            return visible;
        }
        
        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public BookReader createRenderer(ImageFactory grview, FontFactory kview, String filename,
                boolean firstTime) throws BookFormatException, BookException {
            // Passes this profile as the last argument, so createReader receives the calling
            // profile itself, with whatever visibility flag and colour theme it holds at that
            // moment.
            return BookViewManager_KRF.createReader(grview, kview, filename, firstTime, this);
        }

        @Override
        public boolean isSpread() {
            return true;
        }

        @Override
        public List<Theme> getColorThemes() {
            // Builds a new list on each call, so a caller that changes the returned list does not
            // affect later calls.
            List list = new ArrayList<Theme>();
            list.add(Theme.normalTheme);
            list.add(Theme.nightTheme);
            list.add(Theme.sepiaTheme);
            return list;
        }

        @Override
        public Theme getColorTheme() {
            // Falls back to the normal theme while no colour theme is set, so callers never receive
            // null from the Fire profiles.
            if (colorTheme == null) {
                return Theme.normalTheme;
            }
            return colorTheme;
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

    };

    /**
     * Behaves like fireProfile apart from its constructor values and the usesFontSizeSteps
     * override below; fireProfile keeps the inherited usesFontSizeSteps.
     */
    public static ReaderPage fireHdProfile = new ReaderPage(DeviceType.TABLET,
            DeviceModel.FIRE_HD.getCode(), 800, 1280, serifFont, "Kindle Fire HD", 290, 430, false, false,
            false, true, fireHdFontSizes, fireHdTextSizes, true, 600, 960, 72, fireHdSelImage, fireHdNotSelImage) {
        // Turning this on for the HD models makes the inherited font size steps apply to them.
        @Override
        protected boolean usesFontSizeSteps() {
            return true;
        }

        @Override
        public void initialize() {
        }

        @Override
        public List<KeyValue> getFonts() {
            return null;
        }

        @Override
        public String chooseFonts(int i, boolean flag, boolean flag1) {
            return null;
        }

        private boolean visible = true;
        @Override
        public boolean isPrepared() {
            return visible;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
        
        @Override
        public BookReader createRenderer(ImageFactory grview, FontFactory kview, String filename,
                boolean firstTime) throws BookFormatException, BookException {
            return BookViewManager_KRF.createReader(grview, kview, filename, firstTime, this);
        }

        @Override
        public boolean isSpread() {
            return true;
        }

        @Override
        public List<Theme> getColorThemes() {
            List list = new ArrayList<Theme>();
            list.add(Theme.normalTheme);
            list.add(Theme.nightTheme);
            list.add(Theme.sepiaTheme);
            return list;
        }

        @Override
        public Theme getColorTheme() {
            if (colorTheme == null) {
                return Theme.normalTheme;
            }
            return colorTheme;
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

    };

    /**
     * Differs from fireHdProfile only in the values passed to its constructor.
     */
    public static ReaderPage fireHd8Profile = new ReaderPage(DeviceType.TABLET,
            DeviceModel.FIRE_HD_8.getCode(), 1200, 1920, serifFont, "Kindle Fire HD 8.9\"", 290, 430,
            false, false, false, true, fireHd8FontSizes, fireHd8TextSizes, true, 800, 1280, 72,
            fireHd8SelImage, fireHd8NotSelImage) {
        @Override
        protected boolean usesFontSizeSteps() {
            return true;
        }

        @Override
        public void initialize() {
        }

        @Override
        public List<KeyValue> getFonts() {
            return null;
        }

        @Override
        public String chooseFonts(int i, boolean flag, boolean flag1) {
            return null;
        }

        private boolean visible = true;
        @Override
        public boolean isPrepared() {
            return visible;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
        
        @Override
        public BookReader createRenderer(ImageFactory grview, FontFactory kview, String filename,
                boolean firstTime) throws BookFormatException, BookException {
            return BookViewManager_KRF.createReader(grview, kview, filename, firstTime, this);
        }

        @Override
        public boolean isSpread() {
            return true;
        }

        @Override
        public List<Theme> getColorThemes() {
            List list = new ArrayList<Theme>();

            list.add(Theme.normalTheme);
            list.add(Theme.nightTheme);
            list.add(Theme.sepiaTheme);

            return list;
        }

        @Override
        public Theme getColorTheme() {
            if (colorTheme == null) {
                return Theme.normalTheme;
            }
            return colorTheme;
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

    };
  
    /**
     * Only the Paperwhite profile offers a font choice per language; initialize must run before
     * chooseFonts, because chooseFonts copies the font lists that initialize creates.
     */
    public static ReaderPage paperwhiteProfile = new ReaderPage(DeviceType.EINK,
            DeviceModel.TOUCH.getCode(), 758, 1024, "caecilia", "Kindle Paperwhite", 290, 430, true, false,
            false, true, paperwhiteScales, null, true, 600, 800, 212, kindlePwSelImage, kindlePwNotSelImage) {

        // Each of these four names is both a value in its language's font list and the name
        // chooseFonts returns for that language when no publisher font is chosen.
        private final String mincho       = "tbmincho";
        private final String songS        = "Song S";
        private final String songT        = "Song T";
        private final String hyMyeongJo   = "HYMyeongJo";

        // Returned for any tag that matches none of the CJK checks; it equals the value of the
        // first Latin entry.
        private final String caeciliaRegular = "Caecilia Regular";
        // Value of the extra entry chooseFonts appends when flag is set, and the name it returns
        // when flag1 is set as well.
        private final String embeddedFont = "embedded_font";

        private List<KeyValue> japaneseFonts;
        private List<KeyValue> simplifiedChineseFonts;
        private List<KeyValue> traditionalChineseFonts;
        private List<KeyValue> koreanFonts;
        private List<KeyValue> latinFonts;
        // Replaced by a fresh copy on every chooseFonts call.
        private List<KeyValue> selectedFonts = null;
        // Set when the book carries a publisher font that was offered but not yet chosen; it is
        // cleared at the start of every chooseFonts call.
        private Boolean embeddedPending = false;

        private boolean visible = true;
        
        @Override
        public boolean isSpread() {
            return true;
        }

        @Override
        public boolean isPrepared() {
            return visible;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public String chooseFonts(int i, boolean flag, boolean flag1) {

            String ltag = LanguageTag.fromLCID(i).toLowerCase();

            String name = null;

            // Reset first so that a call with flag false, or with both flags true, leaves no
            // pending state from an earlier call.
            embeddedPending = false;

            // The substring checks run in the order ja, zh, ko, so a tag containing more than one
            // takes the first match; for example "ko-kr" reaches the Korean branch and returns
            // hyMyeongJo, while "en-us" falls through to the Latin list and caeciliaRegular.
            if (ltag.contains("ja")) {
                // Copies the base list so the Publisher Font entry added below never lands in
                // japaneseFonts and repeated calls do not pile up entries; copying a list that
                // initialize has not yet created throws a NullPointerException.
                selectedFonts = new ArrayList<KeyValue>(japaneseFonts);
                name = mincho;
            } else if (ltag.contains("zh")) {
                // Only "zh-cn", "zh-sg" or a bare tag ending in "zh" select simplified Chinese; every
                // other zh tag, such as "zh-tw", gets traditional Chinese.
                if (ltag.trim().equals("zh-cn") || ltag.trim().equals("zh-sg") || ltag.trim().endsWith("zh")) {
                    selectedFonts = new ArrayList<KeyValue>(simplifiedChineseFonts);
                    name = songS;
                } else {
                    selectedFonts = new ArrayList<KeyValue>(traditionalChineseFonts);
                    name = songT;
                }
            } else if (ltag.contains("ko")) {
                selectedFonts = new ArrayList<KeyValue>(koreanFonts);
                name = hyMyeongJo;
            } else {
                selectedFonts = new ArrayList<KeyValue>(latinFonts);
                name = caeciliaRegular;
            }

            // Example: flag true and flag1 false on an English tag gives seven entries (six Latin
            // plus Publisher Font), returns caeciliaRegular and sets embeddedPending; with flag1
            // also true it returns embeddedFont instead.
            if (flag) {
                selectedFonts.add(new KeyValue("Publisher Font", embeddedFont));
                if (flag1) {
                    name = embeddedFont;
                } else {
                    embeddedPending = true;
                }
            }
            // Side effect: the profile font name becomes the family name of the font that was picked.
            fontName = NcxUtils.getFontFamilyName(name);
            return name;
        }

        @Override
        public void initialize() {

            // Rebuilds every base list on each call, discarding the earlier ones; chooseFonts
            // copies from these lists.
            latinFonts = new ArrayList<KeyValue>();
            latinFonts.add(new KeyValue("Caecilia", "Caecilia Regular"));
            latinFonts.add(new KeyValue("Caecilia Condensed", "condensed"));
            latinFonts.add(new KeyValue("Baskerville", "Baskerville"));
            latinFonts.add(new KeyValue("Futura", "Futura"));
            latinFonts.add(new KeyValue("Helvetica", "Helvetica Neue LT"));
            latinFonts.add(new KeyValue("Palatino", "Palatino"));

            japaneseFonts = new ArrayList<KeyValue>();
            japaneseFonts.add(new KeyValue("Gothic", "tbgothic"));
            japaneseFonts.add(new KeyValue("Mincho", mincho));

            simplifiedChineseFonts = new ArrayList<KeyValue>();
            simplifiedChineseFonts.add(new KeyValue("Hei", "MYing Hei S"));
            simplifiedChineseFonts.add(new KeyValue("Song", songS));

            traditionalChineseFonts = new ArrayList<KeyValue>();
            traditionalChineseFonts.add(new KeyValue("Hei", "MYing Hei T"));
            traditionalChineseFonts.add(new KeyValue("Song", songT));

            koreanFonts = new ArrayList<KeyValue>();
            koreanFonts.add(new KeyValue("Gothic", "HYGothic"));
            koreanFonts.add(new KeyValue("MyeongJo", hyMyeongJo));

        }

        @Override
        public List<KeyValue> getFonts() {
            // Returns null until chooseFonts has run at least once.
            return selectedFonts;
        }

        @Override
        public List<Theme> getColorThemes() {
            // Unlike the tablet profiles, this one gives neither a theme list nor a current theme.
            return null;
        }

        @Override
        public Theme getColorTheme() {
            return null;
        }

        // Declared final so no further subclass can change the CJK switch; the check is
        // case-sensitive, unlike chooseFonts, which lowercases its tag first, so "JA" here falls
        // through to the inherited sizes.
        @Override
        public final float[] getFontSizes(String ltag) {
            if (ltag != null && (ltag.contains("ja") || ltag.contains("zh") || ltag.contains("ko"))) {
                return cjkFontScales;
            }

            return super.getFontSizes(ltag);
        }
    };

    /**
     * Uses a longer constructor form than the tablet profiles: two more int arguments follow the
     * null text-size array. Like every other non-tablet profile except paperwhiteProfile, it
     * returns null from getFonts, chooseFonts, getColorThemes and getColorTheme.
     */
    public static ReaderPage kindleKeyboardProfile = new ReaderPage(DeviceType.EINK,
            DeviceModel.KINDLE.getCode(), 600, 800, serifFont, "Kindle Keyboard", 290, 430, true, false,
            true, true, standardFontSizes, null, 80, 104, false, 600, 800, 72, kindleSelImage, kindleNotSelImage) {

        @Override
        public void initialize() {
            /* no-op */
        }

        @Override
        public List<KeyValue> getFonts() {
            return null;
        }

        @Override
        public String chooseFonts(int i, boolean flag, boolean flag1) {
            return null;
        }

        @Override
        public List<Theme> getColorThemes() {
            return null;
        }

        @Override
        public Theme getColorTheme() {
            return null;
        }

    };
        
    /**
     * Same overrides as kindleKeyboardProfile; only the constructor values differ.
     */
    public static ReaderPage dxProfile = new ReaderPage(DeviceType.EINK,
            DeviceModel.KINDLE_DX.getCode(), 825, 1200, serifFont, "Kindle DX", 460, 715, true, false,
            true, true, standardFontSizes, null, 80, 178, false, 825, 1200, 72, kindleDxSelImage, kindleDxNotSelImage) {

        @Override
        public void initialize() {
            /* no-op */
        }

        @Override
        public List<KeyValue> getFonts() {
            return null;
        }

        @Override
        public String chooseFonts(int i, boolean flag, boolean flag1) {
            return null;
        }

        @Override
        public List<Theme> getColorThemes() {
            return null;
        }

        @Override
        public Theme getColorTheme() {
            return null;
        }

    };

    
    /**
     * Passes zoomLevels as its size array, as ipadProfile does, and uses the shorter constructor
     * form.
     */
    public static ReaderPage iphoneProfile = new ReaderPage(DeviceType.IOS,
            DeviceModel.IPHONE.getCode(), 320, 480, serifFont, "Kindle for iPhone", 300, 300, false,
            false, false, true, zoomLevels, null, false, 320, 480, 72, kindleForIphoneSelImage, kindleForIphoneNotSelImage) {

        @Override
        public void initialize() {
            /* no-op */
        }

        @Override
        public List<KeyValue> getFonts() {
            return null;
        }

        @Override
        public String chooseFonts(int i, boolean flag, boolean flag1) {
            return null;
        }

        @Override
        public List<Theme> getColorThemes() {
            return null;
        }

        @Override
        public Theme getColorTheme() {
            return null;
        }

    };

    public static ReaderPage ipadProfile = new ReaderPage(DeviceType.IOS,
            DeviceModel.IPAD.getCode(), 608, 854, serifFont, "Kindle for iPad", 300, 300, false, false,
            false, true, zoomLevels, null, false, 608, 854,72, kindleForIpadSelImage, kindleForIpadNotSelImage) {

        @Override
        public void initialize() {
            /* no-op */
        }

        @Override
        public List<KeyValue> getFonts() {
            return null;
        }

        @Override
        public String chooseFonts(int i, boolean flag, boolean flag1) {
            return null;
        }

        @Override
        public List<Theme> getColorThemes() {
            return null;
        }

        @Override
        public Theme getColorTheme() {
            return null;
        }

    };

    /**
     * The only profile declared final, so it alone cannot be replaced by assignment; it passes
     * DeviceType.NONE as its device type.
     */
    public static final ReaderPage maxProfile = new ReaderPage(DeviceType.NONE,
            DeviceModel.DEVICE_MAX.getCode(), 600, 700, serifFont, "Kindle", 300, 300, false, false,
            false, false, standardFontSizes, null, false, 600, 700, 72, homeImage, homeImage) {

        @Override
        public void initialize() {
            /* no-op */
        }

        @Override
        public List<KeyValue> getFonts() {
            return null;
        }

        @Override
        public String chooseFonts(int i, boolean flag, boolean flag1) {
            return null;
        }

        @Override
        public List<Theme> getColorThemes() {
            return null;
        }

        @Override
        public Theme getColorTheme() {
            return null;
        }

    };

    /**
     * Only fireProfile and fireHdProfile are listed, so findProfile can return no other profile;
     * for example findProfile(DeviceModel.TOUCH) returns null unless that model shares a code with
     * one of these two.
     */
    private static ReaderPage[] profiles = new ReaderPage[] { fireProfile, fireHdProfile };

    /**
     * Does not call any profile's own initialize, so paperwhiteProfile still needs its initialize
     * called before chooseFonts.
     */
    public static void initialize() {
        BookViewManager_KRF.reloadConfiguration();
    }

    /**
     * Return a reader profile based on the supplied device model
     * 
     * @param deviceModel the device model
     * @return the matching reader profile, or null if there is none
     */
    public static ReaderPage findProfile(DeviceModel deviceModel) {
        for (int i = 0; i < profiles.length; ++i) {
            // A model's code is compared with each profile's model code; the first match wins, and
            // a null deviceModel throws a NullPointerException.
            if (deviceModel.getCode() == profiles[i].getModelCode()) {
                return profiles[i];
            }
        }
        return null;
    }

}
