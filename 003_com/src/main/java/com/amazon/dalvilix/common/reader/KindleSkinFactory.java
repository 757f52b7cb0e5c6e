/*
 * Holds a fixed set of device reader profiles as static anonymous ReaderLayout subclasses, each
 * built from the shared size, line-height, zoom and image tables declared above it, and each
 * overriding font, theme and feature hooks. initialize loads BookViewManager_KRF's native library,
 * starts WebReader and sets up FreeTypeFontManager, and reset stops the WebReader server. openBook
 * looks up a profile with findProfile, which scans only the allProfiles array by device code, then
 * picks a reader class by device type and, for two types, by the .tpz extension. Font choice is
 * stateful: initLayout builds per-language font lists, chooseFonts copies one into activeFonts and
 * sets fontName, and getFonts hands back that copy, with two profiles reading fireProfile's list.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.render.PropertyStore;
import com.amazon.dalvilix.common.render.Renderer;
import com.amazon.dalvilix.common.reader.structs.StringPair;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.ContentFormat;
import com.amazon.dalvilix.common.reader.types.DeviceType;
import com.amazon.dalvilix.common.reader.types.Platform;
import com.amazon.dalvilix.common.utils.InitException;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.dalvilix.layout.BookFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Creates readers for Kindle Skin and sets up the default profiles for the
 * supported devices.
 */
public class KindleSkinFactory {

	private static Logger logger = Logger.getLogger("KindleSkinFactory");

	/**
	 * Static fields initialize top to bottom, so these names, the image keys and the size tables
	 * must stay above the profiles that read them; declared below the profiles, they would still
	 * be null when the profile constructors run.
	 */
	private static String serifFamily = "serif";
	private static String georgiaFamily = "Georgia";

	// Fire
	private static String fireSelImage = "IMAGE_FIRE_SEL";

	private static String fireNotSelImage = "IMAGE_FIRE_NOT_SEL";

	// Fire HD
	private static String fireHdSelImage = "IMAGE_FIRE_HD_SEL";

	private static String fireHdNotSelImage = "IMAGE_FIRE_HD_NOT_SEL";

	// Fire HD 8.9"
	private static String fireHd8SelImage = "IMAGE_FIRE_HD_8_SEL";

	private static String fireHd8NotSelImage = "IMAGE_FIRE_HD_8_NOT_SEL";

	// Kindle Keyboard
	private static String kindleSelImage = "IMAGE_KINDLE_SEL";

	private static String kindleNotSelImage = "IMAGE_KINDLE_NOT_SEL";

	// Paperwhite
	private static String kindlePwSelImage = "IMAGE_KINDLE_PW_SEL";

	private static String kindlePwNotSelImage = "IMAGE_KINDLE_PW_NOT_SEL";

	// Kindle DX
	private static String kindleDxSelImage = "IMAGE_KINDLE_DX_SEL";

	private static String kindleDxNotSelImage = "IMAGE_KINDLE_DX_NOT_SEL";

	// iPad
	private static String kindleForIpadSelImage = "IMAGE_KINDLE_FOR_IPAD_SEL";

	private static String kindleForIpadNotSelImage = "IMAGE_KINDLE_FOR_IPAD_NOT_SEL";

	// iPhone
	private static String kindleForIphoneSelImage = "IMAGE_KINDLE_FOR_IPHONE_SEL";

	private static String kindleForIphoneNotSelImage = "IMAGE_KINDLE_FOR_IPHONE_NOT_SEL";

	// Device Max
	private static String homeImage = "IMAGE_HOME";

	/**
	 * Eight sizes, handed to kindleKeyboardProfile, kindleDxProfile, kindleSizedProfile and
	 * deviceMaxProfile; those four hold this same array, so changing an element here changes it
	 * for all of them.
	 */
	public static final float[] standardFontSizes = { 17.0F, 19.0F, 21.0F,
			25.0F, 31.0F, 36.0F, 60.0F, 86.0F };

	static final float[] fireFontSizes = { 17.0F, 19.0F, 21.0F, 22.0F, 23.0F,
			24.0F, 26.0F, 38.0F, 46.0F, 60.0F };

	static final float[] fireHdFontSizes = { 21.0F, 24.0F, 25.5F, 27.0F, 30.0F,
			31.5F, 34.5F, 51.0F, 60.0F, 84.0F };

	static final float[] fireHd8FontSizes = { 24.0F, 27.0F, 30.0F, 33.0F, 34.5F,
			36.0F, 37.5F, 43.5F, 82.5F, 97.5F };

	/**
	 * Every zoom table rises to 100, and the one-entry tables give their profiles only that single
	 * level.
	 */
	static final int[] fireZoomLevels = { 68, 81, 100 };

	static final int[] fireHdZoomLevels = { 72, 86, 100 };

	static final int[] fireHdTabletZoomLevels = { 53, 69, 85, 100 };

	static final int[] fireHd8ZoomLevels = { 36, 57, 79, 100 };

	static final int[] iosZoomLevels = { 100 };

	static final int[] dxZoomLevels = { 100 };

	static final int[] iphoneZoomLevels = { 100 };

	static final int[] ipadZoomLevels = { 100 };

	static final int[] deviceMaxZoomLevels = { 100 };

	private static final float[] fireLineHeights = { 10F, 10F, 10F, 10F, 9F,
			10F, 11F, 11F, 9F, 10F, 10F };

	private static final float[] fireHdLineHeights = { 10F, 9F, 10F, 12F, 10F,
			11F, 11F, 11F, 10F, 10F, 10F };

	private static final float[] fireHd8LineHeights = { 11F, 11F, 12F, 11F,
			14F, 15F, 13F, 14F, 12F, 7F, 7F };

	private static final float[] lineSpacingLevels = { 1.0F, 2.0F, 3.0F, 4.0F,
			5.0F };

	private static final float[] iosFontSizes = { 17.0F, 19.0F, 21.0F, 25.0F,
			29.0F };

	/**
	 * cjkFontSizes, paperwhiteFontSizes and mobi7FontSizes each hold eight sizes, which is why
	 * paperwhiteProfile.getFontSize clamps every table at index 7.
	 */
	private static final float[] cjkFontSizes = { 7.13F, 8.15F, 8.83F, 9.51F,
			10.19F, 11.88F, 16.98F, 29.2F };

	private static final float[] paperwhiteFontSizes = { 7.13F, 7.81F, 8.49F,
			9.17F, 10.53F, 12.56F, 16.98F, 29.2F };

	public static final float[] mobi7FontSizes = { 7.0F, 8.0F, 9.0F, 11.0F,
			13.0F, 16.0F, 25.0F, 37.0F };

	private static final int[] paperwhiteFontPoints = { 7, 8, 9, 11, 13, 14,
			16, 17, 19, 20, 25, 27, 28, 30, 37, 39, 40, 43 };

	/**
	 * Built once at class load. Its initLayout fills the per-language font lists that chooseFonts
	 * copies from, so initLayout has to run before chooseFonts, or the ArrayList copy constructor
	 * receives a null list and throws.
	 */
	public static ReaderLayout fireProfile = new ReaderLayout(
			Platform.TABLET,
			DeviceType.FIRE.getCode(),
			600,
			1024,
			serifFamily,
			"Kindle Fire",
			290,
			430,
			false,
			false,
			false,
			true,
			fireFontSizes,
			fireLineHeights,
			true,
			fireHdZoomLevels, 72,
			fireSelImage, fireNotSelImage) {

		// Labels returned by chooseFonts; tbMincho, stbShuSong, stSong and songT also appear as
		// the second member of pairs in initLayout's lists.
		private final String tbMincho = "TBMincho";
		private final String stbShuSong = "STBShuSong";
		private final String stSong = "STSong";
		private final String songT = "Song T";
		private final String hyMyeongJoMedium = "HYMyeongJo Medium";
		private final String georgia = "Georgia";
		private final String embeddedFont = "embedded_font";

		@Override
		public void initLayout() {
			// The Mac and non-Mac branches pick different simplified Chinese font names. The Song
			// default chosen in chooseFonts must stay in step with this choice.
			latinFonts = new ArrayList<StringPair>();
			// chooseFonts returns labels that match the second member of these pairs, for example
			// tbMincho for the Mincho entry.
			latinFonts.add(new StringPair(georgiaFamily, georgia));
			japaneseFonts = new ArrayList<StringPair>();
			japaneseFonts.add(new StringPair("Gothic", "TBGothic"));
			japaneseFonts.add(new StringPair("Mincho", tbMincho));
			simplifiedChineseFonts = new ArrayList<StringPair>();
			if (PlatformUtils.isPlatformMac()) {
				simplifiedChineseFonts.add(new StringPair("Hei", "STHeiti"));
				simplifiedChineseFonts.add(new StringPair("Song", stSong));
				simplifiedChineseFonts.add(new StringPair("Kai", "STKaiti"));
			} else {
				simplifiedChineseFonts.add(new StringPair("Hei", "MYing Hei S"));
				simplifiedChineseFonts.add(new StringPair("Song", stbShuSong));
				simplifiedChineseFonts.add(new StringPair("Kai",
						"MKaiGB18030C-Medium"));
			}
			traditionalChineseFonts = new ArrayList<StringPair>();
			traditionalChineseFonts.add(new StringPair("Hei", "MYing Hei T"));
			traditionalChineseFonts.add(new StringPair("Song", songT));
			koreanFonts = new ArrayList<StringPair>();
			koreanFonts.add(new StringPair("Gothic", "HYGothic Medium"));
			koreanFonts.add(new StringPair("MyeongJo", "HyMyeongJo Medium"));
		}

		@Override
		public List<StringPair> getFonts() {
			// activeFonts stays null until chooseFonts has run, and it is never filled on non-Linux
			// platforms.
			if (!PlatformUtils.isLinuxPlatform()) {
				return null;
			}
			return activeFonts;
		}

		@Override
		public String chooseFonts(String language, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
			if (!PlatformUtils.isLinuxPlatform()) {
				return null;
			}
			String label = null;
			// Cleared first so that a pending flag left by an earlier call never survives a call
			// without an embedded font.
			embeddedFontPending = false;
			// Tests run in order on substrings, so a tag containing both "ja" and "zh" gets the
			// Japanese list. language must be non-null, since toLowerCase is called on it
			// directly.
			if (language.toLowerCase().contains("ja")) {
				activeFonts = new ArrayList<StringPair>(japaneseFonts);
				label = tbMincho;
			} else if (language.toLowerCase().contains("zh")) {
				// Tags are lowercased and trimmed before comparison: "zh", "zh-CN", " ZH-SG " and
				// "zh-Hans" pick simplified fonts, while "zh-TW" or "zh-Hans-CN" fail every test
				// and fall to the traditional list.
				if ((language.toLowerCase().trim()).equalsIgnoreCase("zh-cn")
						|| (language.toLowerCase().trim())
								.equalsIgnoreCase("zh-sg")
						|| (language.toLowerCase().trim()).endsWith("zh")
						|| (language.toLowerCase().trim())
								.equalsIgnoreCase("zh-hans")) {
					// activeFonts is always a fresh copy, so adding the publisher entry below
					// never alters the base lists, and repeated calls don't stack duplicate
					// entries.
					activeFonts = new ArrayList<StringPair>(
							simplifiedChineseFonts);

					label = PlatformUtils.isPlatformMac() ? stSong : stbShuSong;
				} else {
					// traditional
					activeFonts = new ArrayList<StringPair>(
							traditionalChineseFonts);
					label = songT;
				}
			} else if (language.toLowerCase().contains("ko")) {
				activeFonts = new ArrayList<StringPair>(koreanFonts);
				label = hyMyeongJoMedium;
			} else {
				activeFonts = new ArrayList<StringPair>(latinFonts);
				label = georgiaFamily;
			}

			// The publisher entry is appended only to the copy; isOriginalFont decides whether
			// embeddedFont replaces the language default as the returned label.
			if (hasEmbeddedFont) {
				activeFonts.add(new StringPair("Publisher Font", embeddedFont));
				if (isOriginalFont) {
					label = embeddedFont;
				} else {
					embeddedFontPending = true;
				}
			}
			// The mapped family goes into the inherited fontName, while the caller receives the
			// unmapped label.
			fontName = ReaderUtils.mapFontFamily(label);
			return label;

		}

		@Override
		public boolean supportsHighlight() {
			return true;
		}

		@Override
		public List<Theme> getColorThemes() {
			// A new list is built on each call, so callers may change it without touching the
			// profile's theme set.
			List<Theme> pageList = new ArrayList<Theme>();
			pageList.add(Theme.NORMAL);
			pageList.add(Theme.NIGHT);
			pageList.add(Theme.SEPIA);
			return pageList;
		}

		@Override
		public Theme getColorTheme() {
			// colorTheme is inherited and may be unset; in that case NORMAL is reported.
			if (colorTheme == null) {
				return Theme.NORMAL;
			} else {
				return colorTheme;
			}
		}

		// Filled by initLayout and read only as copy sources by chooseFonts.
		private List<StringPair> japaneseFonts;
		private List<StringPair> simplifiedChineseFonts;
		private List<StringPair> traditionalChineseFonts;
		private List<StringPair> koreanFonts;
		private List<StringPair> latinFonts;
		// Stays null until chooseFonts runs on Linux; getFonts hands out this list itself, not a
		// copy.
		private List<StringPair> activeFonts = null;
		// set when the publisher font is offered but not selected
		private Boolean embeddedFontPending = false;

		@Override
		public boolean supportsNotes() {
			return true;
		}

	};

	/**
	 * Differs from fireProfile in device code, dimensions, size tables and zoom levels, and builds
	 * no font lists of its own.
	 */
	public static ReaderLayout fireHdProfile = new ReaderLayout(Platform.TABLET,
			DeviceType.FIRE_HD.getCode(), 800, 1280, serifFamily,
			"Kindle Fire HD", 290, 430, false,
			false,
			false,
			true,
			fireHdFontSizes, fireHdLineHeights,
			true,
			fireHdTabletZoomLevels, 72,
			fireHdSelImage, fireHdNotSelImage) {

		@Override
		public void initLayout() {
		}

		@Override
		public List<StringPair> getFonts() {
			// These profiles reuse whatever font list the Fire profile last built in chooseFonts, so
			// they depend on fireProfile.chooseFonts being called first.
			return (fireProfile.getFonts());
		}

		// This overload takes an int locale code and always returns null; the String overload that
		// fireProfile overrides keeps the base behaviour in this profile.
		@Override
		public String chooseFonts(int localeCode, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
			return null;
		}

		@Override
		public boolean supportsHighlight() {
			return true;
		}

		@Override
		public List<Theme> getColorThemes() {
			List<Theme> pageList = new ArrayList<Theme>();
			pageList.add(Theme.NORMAL);
			pageList.add(Theme.NIGHT);
			pageList.add(Theme.SEPIA);
			return pageList;
		}

		@Override
		public Theme getColorTheme() {
			if (colorTheme == null) {
				return Theme.NORMAL;
			} else {
				return colorTheme;
			}
		}

		@Override
		public boolean supportsNotes() {
			return true;
		}

		@Override
		protected boolean usesFontSizeSteps() {
			return true;
		}
	};

	public static ReaderLayout fireHd8Profile = new ReaderLayout(
			Platform.TABLET, DeviceType.FIRE_HD_8.getCode(), 1200, 1920,
			serifFamily, "Kindle Fire HD 8.9\"", 290, 430, false,
			false,
			false,
			true,
			fireHd8FontSizes, fireHd8LineHeights,
			true,
			fireHd8ZoomLevels, 72,
			fireHd8SelImage, fireHd8NotSelImage) {

		@Override
		public void initLayout() {
		}

		@Override
		public List<StringPair> getFonts() {
			// On non-Linux platforms this is null as well, because fireProfile.getFonts returns
			// null there.
			return (fireProfile.getFonts());
		}

		@Override
		public String chooseFonts(int localeCode, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
			return null;
		}

		@Override
		public boolean supportsHighlight() {
			return true;
		}

		@Override
		public List<Theme> getColorThemes() {
			List<Theme> pageList = new ArrayList<Theme>();
			pageList.add(Theme.NORMAL);
			pageList.add(Theme.NIGHT);
			pageList.add(Theme.SEPIA);
			return pageList;
		}

		@Override
		public Theme getColorTheme() {
			if (colorTheme == null) {
				return Theme.NORMAL;
			} else {
				return colorTheme;
			}
		}

		@Override
		public boolean supportsNotes() {
			return true;
		}

		@Override
		protected boolean usesFontSizeSteps() {
			return true;
		}

		@Override
		public boolean supportsTwoColumns() {
			return true;
		}

		@Override
		public boolean isTwoColumn() {
			// Two columns are shown only while twoColumn is set on this device.
			return twoColumn;
		}

	};

	/**
	 * Keeps its own font lists, and its chooseFonts has no platform check, so fonts are chosen on
	 * every platform, unlike in fireProfile.
	 */
	public static ReaderLayout paperwhiteProfile = new ReaderLayout(
			Platform.EINK, DeviceType.PAPERWHITE.getCode(), 758, 1024,
			"caecilia"
			, "Kindle Paperwhite", 290, 430, true,
			false,
			false,
			true,
			paperwhiteFontSizes, null,
			true,
			fireZoomLevels, 212,
			kindlePwSelImage, kindlePwNotSelImage) {

		// Labels returned by chooseFonts; each one matches the second member of a pair built in
		// initLayout.
		private final String tbMincho = "tbmincho";
		private final String songSimplified = "Song S";
		private final String songTraditional = "Song T";
		private final String hyMyeongJo = "HYMyeongJo";
		private final String caeciliaRegular = "Caecilia Regular";
		private final String embeddedFont = "embedded_font";

		@Override
		public boolean supportsHighlight() {
			return true;
		}

		@Override
		protected boolean usesFontSizeSteps() {
			return true;
		}

		// This returns the Paperwhite point sizes in place of the default font sizes, so callers see
		// 18 entries rather than the zoomLevels given to the constructor.
		@Override
		public int[] getAvailableFontSizes() {
			return paperwhiteFontPoints;
		}

		@Override
		public String chooseFonts(String language, boolean hasEmbeddedFont,
				boolean isOriginalFont) {

			String label = null;
			embeddedFontPending = false;
			// language must be non-null and is matched without lowercasing, so "JA" contains none
			// of the three codes and falls through to the Latin list.
			if (language.contains("ja")) {
				activeFonts = new ArrayList<StringPair>(japaneseFonts);
				label = tbMincho;
			} else if (language.contains("zh")) {
				// Unlike the Fire profile, these checks are case-sensitive.
				if ((language.trim()).equals("zh-sg")
						|| (language.trim()).equals("zh-cn")
						|| (language.trim()).endsWith("zh")
						|| (language.trim()).equals("zh-hans")) {
					activeFonts = new ArrayList<StringPair>(
							simplifiedChineseFonts);
					label = songSimplified;
				} else {
					activeFonts = new ArrayList<StringPair>(
							traditionalChineseFonts);
					label = songTraditional;
				}
			} else if (language.contains("ko")) {
				activeFonts = new ArrayList<StringPair>(koreanFonts);
				label = hyMyeongJo;
			} else {
				activeFonts = new ArrayList<StringPair>(latinFonts);
				label = caeciliaRegular;
			}

			// Same embedded-font handling as fireProfile: the copy gets the publisher entry, and
			// isOriginalFont picks which label is returned.
			if (hasEmbeddedFont) {
				activeFonts.add(new StringPair("Publisher Font", embeddedFont));
				if (isOriginalFont) {
					label = embeddedFont;
				} else {
					embeddedFontPending = true;
				}
			}
			fontName = ReaderUtils.mapFontFamily(label);
			return label;

		}

		// Must run before chooseFonts, which copies these lists; the Latin list here offers six
		// families.
		@Override
		public void initLayout() {
			latinFonts = new ArrayList<StringPair>();
			latinFonts.add(new StringPair("Caecilia", caeciliaRegular));
			latinFonts.add(new StringPair("Caecilia Condensed", "condensed"));
			latinFonts.add(new StringPair("Baskerville", "Baskerville"));
			latinFonts.add(new StringPair("Futura", "Futura"));
			latinFonts.add(new StringPair("Helvetica", "Helvetica Neue LT"));
			latinFonts.add(new StringPair("Palatino", "Palatino"));

			japaneseFonts = new ArrayList<StringPair>();
			japaneseFonts.add(new StringPair("Gothic", "tbgothic"));
			japaneseFonts.add(new StringPair("Mincho", tbMincho));

			simplifiedChineseFonts = new ArrayList<StringPair>();
			simplifiedChineseFonts.add(new StringPair("Hei", "MYing Hei S"));
			simplifiedChineseFonts.add(new StringPair("Song", songSimplified));
			simplifiedChineseFonts.add(new StringPair("Kai", "MKai PRC"));

			traditionalChineseFonts = new ArrayList<StringPair>();
			traditionalChineseFonts.add(new StringPair("Hei", "MYing Hei T"));
			traditionalChineseFonts.add(new StringPair("Song",
					songTraditional));

			koreanFonts = new ArrayList<StringPair>();
			koreanFonts.add(new StringPair("Gothic", "HYGothic"));
			koreanFonts.add(new StringPair("MyeongJo", hyMyeongJo));
		}

		@Override
		public List<StringPair> getFonts() {
			// Null until chooseFonts has run, and after that the live activeFonts list rather than
			// a copy.
			return (activeFonts);
		}

		@Override
		public List<Theme> getColorThemes() {
			// Both theme calls return null in this profile, whatever colorTheme holds.
			return null;
		}

		@Override
		public Theme getColorTheme() {
			return null;
		}

		private List<StringPair> japaneseFonts;
		private List<StringPair> simplifiedChineseFonts;
		private List<StringPair> traditionalChineseFonts;
		private List<StringPair> koreanFonts;
		private List<StringPair> latinFonts;
		private List<StringPair> activeFonts = null;
		// set when the publisher font is offered but not selected
		private Boolean embeddedFontPending = false;

		// Picks a size table and indexes it by the truncated scale. MOBI_7 is tested first, so a
		// MOBI 7 book in Japanese still uses mobi7FontSizes. Example: a scale of 3.7 truncates to
		// 3, giving index 2, which yields 8.49 from paperwhiteFontSizes or 8.83 for a "zh"
		// language.
		@Override
		final float getFontSize(float pagewiseFontScale, String language,
				ContentFormat format) {
			float[] sizes = paperwhiteFontSizes;
			if (format == ContentFormat.MOBI_7) {
				sizes = mobi7FontSizes;
			} else if (language != null
					&& (language.contains("ja") || language.contains("zh") || language
							.contains("ko"))) {
				sizes = cjkFontSizes;
			}
			// Indexes above 7 are clamped to the last entry: a scale of 12 gives index 11, clamped
			// to 7, which yields 29.2. There is no lower clamp, so a scale below 1 produces a
			// negative index and the array access throws.
			int fontSizeIndex = (int) pagewiseFontScale - 1;
			if (fontSizeIndex > (sizes.length - 1))
				fontSizeIndex = sizes.length - 1;

			return sizes[fontSizeIndex];
		}

		// Eight entries each, the same count as the size tables that getFontSize chooses from.
		private int defaultWidths[] = new int[] { 71, 78, 85, 92, 105, 126,
				170, 292 };

		private int cjkWidths[] = new int[] { 71, 82, 88, 95, 102, 119, 170,
				292 };

		@Override
		public int[] getCharWidths(String language) {
			int[] widths = defaultWidths;
			// This is an exact match on the bare codes "zh", "ja" and "ko", unlike getFontSize,
			// which uses contains. A tag such as "zh-tw" therefore gets defaultWidths here but
			// cjkFontSizes there.
			if (language != null
					&& (language.contentEquals("zh")
							|| language.contentEquals("ja") || language
								.contentEquals("ko"))) {
				widths = cjkWidths;
			}
			return widths;
		}

	};

	/**
	 * Shares the KINDLE device code with kindleSizedProfile. Only kindleSizedProfile is listed in
	 * allProfiles, so findProfile never returns this one.
	 */
	public static ReaderLayout kindleKeyboardProfile = new ReaderLayout(
			Platform.EINK, DeviceType.KINDLE.getCode(), 600, 800, serifFamily,
			"Kindle Keyboard", 290, 430, true,
			false,
			true,
			true,
			standardFontSizes, null,
			80,
			104,
			false,
			iosZoomLevels, 72,
			kindleSelImage, kindleNotSelImage) {

		@Override
		public void initLayout() {
		}

		@Override
		public List<StringPair> getFonts() {
			return null;
		}

		@Override
		public String chooseFonts(int localeCode, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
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

		@Override
		protected boolean usesFontSizeSteps() {
			return true;
		}

	};

	/**
	 * Not listed in allProfiles, so findProfile(KINDLE_DX) returns null and openBook returns null
	 * before reaching any reader.
	 */
	public static ReaderLayout kindleDxProfile = new ReaderLayout(Platform.EINK,
			DeviceType.KINDLE_DX.getCode(), 825, 1200, serifFamily, "Kindle DX",
			460, 715, true,
			false,
			true,
			true,
			standardFontSizes, null,
			80,
			178,
			false,
			dxZoomLevels, 72,
			kindleDxSelImage, kindleDxNotSelImage) {

		@Override
		public void initLayout() {
		}

		@Override
		public List<StringPair> getFonts() {
			return null;
		}

		@Override
		public String chooseFonts(int localeCode, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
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

		@Override
		protected boolean usesFontSizeSteps() {
			return true;
		}

	};

	/**
	 * Shares the IPHONE code with iphoneSerifProfile, and iphoneSerifProfile is the one listed in
	 * allProfiles.
	 */
	public static ReaderLayout iphoneProfile = new ReaderLayout(Platform.IOS,
			DeviceType.IPHONE.getCode(), 320, 480, serifFamily,
			"Kindle for iPhone", 300, 300, false,
			false,
			false,
			true,
			lineSpacingLevels, null,
			false,
			iphoneZoomLevels, 72,
			kindleForIphoneSelImage, kindleForIphoneNotSelImage) {

		@Override
		public void initLayout() {
		}

		@Override
		public List<StringPair> getFonts() {
			return null;
		}

		@Override
		public String chooseFonts(int localeCode, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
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
	 * Shares the IPAD code with ipadSerifProfile, and ipadSerifProfile is the one listed in
	 * allProfiles.
	 */
	public static ReaderLayout ipadProfile = new ReaderLayout(Platform.IOS,
			DeviceType.IPAD.getCode(), 608, 854, serifFamily, "Kindle for iPad",
			300, 300, false,
			false,
			false,
			true,
			lineSpacingLevels, null,
			false,
			ipadZoomLevels, 72,
			kindleForIpadSelImage, kindleForIpadNotSelImage) {

		@Override
		public void initLayout() {
		}

		@Override
		public List<StringPair> getFonts() {
			return null;
		}

		@Override
		public String chooseFonts(int localeCode, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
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

	public static ReaderLayout iphoneSerifProfile = new ReaderLayout(
			Platform.IOS, DeviceType.IPHONE.getCode(), 320, 480, georgiaFamily,
			"Kindle for iPhone", 300, 300, false,
			false,
			false,
			true,
			iosFontSizes, fireLineHeights,
			false,
			iphoneZoomLevels, 72,
			kindleForIphoneSelImage, kindleForIphoneNotSelImage) {

		@Override
		public void initLayout() {
		}

		@Override
		public List<StringPair> getFonts() {
			return null;
		}

		@Override
		public String chooseFonts(int localeCode, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
			// Returns georgiaFamily for every locale and ignores both embedded-font flags.
			return georgiaFamily;
		}

		@Override
		public List<Theme> getColorThemes() {
			return null;
		}

		@Override
		public Theme getColorTheme() {
			return null;
		}

		@Override
		protected boolean usesFontSizeSteps() {
			return true;
		}

	};

	public static ReaderLayout ipadSerifProfile = new ReaderLayout(Platform.IOS,
			DeviceType.IPAD.getCode(), 768, 1024, georgiaFamily,
			"Kindle for iPad", 300, 300, false,
			false,
			false,
			true,
			iosFontSizes, fireLineHeights,
			false,
			ipadZoomLevels, 72,
			kindleForIpadSelImage, kindleForIpadNotSelImage) {

		@Override
		public void initLayout() {
		}

		@Override
		public List<StringPair> getFonts() {
			return null;
		}

		@Override
		public String chooseFonts(int localeCode, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
			// Returns georgiaFamily for every locale and ignores both embedded-font flags, like
			// iphoneSerifProfile.
			return georgiaFamily;
		}

		@Override
		public List<Theme> getColorThemes() {
			return null;
		}

		@Override
		public Theme getColorTheme() {
			return null;
		}

		@Override
		protected boolean usesFontSizeSteps() {
			return true;
		}

	};

	public static ReaderLayout kindleSizedProfile = new ReaderLayout(
			Platform.EINK, DeviceType.KINDLE.getCode(), 600, 800, serifFamily,
			"Kindle Keyboard", 290, 430, true,
			false,
			false,
			true,
			standardFontSizes, null,
			80,
			104,
			false,
			iosZoomLevels, 72,
			kindleSelImage, kindleNotSelImage) {

		@Override
		public void initLayout() {
		}

		@Override
		public List<StringPair> getFonts() {
			return null;
		}

		@Override
		public String chooseFonts(int localeCode, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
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

		// The same eight widths are returned for every language, including null.
		private int[] charWidths = new int[] { 75, 90, 100, 120, 140, 160, 190,
				220 };

		@Override
		public int[] getCharWidths(String language) {
			return charWidths;
		}

		@Override
		protected boolean usesFontSizeSteps() {
			return true;
		}

	};

	/**
	 * Not listed in allProfiles, so findProfile never returns it; the same homeImage key serves as
	 * both image arguments.
	 */
	public static final ReaderLayout deviceMaxProfile = new ReaderLayout(
			Platform.NONE, DeviceType.DEVICE_MAX.getCode(), 750, 700,
			serifFamily, "Kindle", 300, 300, false,
			false,
			false,
			false,
			standardFontSizes, null,
			false,
			deviceMaxZoomLevels, 72,
			homeImage, homeImage) {

		@Override
		public void initLayout() {
		}

		@Override
		public List<StringPair> getFonts() {
			return null;
		}

		@Override
		public String chooseFonts(int localeCode, boolean hasEmbeddedFont,
				boolean isOriginalFont) {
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
	 * Declared after every profile so that static initialization has already built them; placed
	 * earlier, these slots would hold null. Order matters to findProfile, which returns the first
	 * code match.
	 */
	private static ReaderLayout[] allProfiles = {

	fireProfile,

	fireHdProfile,

	fireHd8Profile,

	kindleSizedProfile,
	paperwhiteProfile,

	ipadSerifProfile,
	iphoneSerifProfile

	};

	/**
	 * Sets up BookViewManager_KRF and WebReader, both of which openBook calls later; any
	 * InitException is left to the caller.
	 */
	public static void initialize() throws InitException {

		BookViewManager_KRF.initNativeLibrary();
		WebReader.init();

		FreeTypeFontManager.init(72);
	}

	/**
	 * Stops only the WebReader server; nothing done by initialize for the other two classes is
	 * undone here.
	 */
	public static void reset() {
		WebReader.stopServer();
	}

	/**
	 * Create a Kindle Skin based reader depending on the device type
	 * specified
	 * 
	 * @param path
	 * :The path to the book
	 * 
	 * @param tempDirectory
	 * : scratch directory
	 * @param deviceType
	 * @param renderer
	 * @param props
	 * @return the reader, or null if the device type is not supported
	 * @throws BookFormatException
	 * @throws BookException
	 */
	public static Reader openBook(String path, String tempDirectory,
			DeviceType deviceType, Renderer renderer, PropertyStore props)
			throws BookFormatException, BookException {

		// A null device type, or one with no profile in allProfiles, ends here with null.
		ReaderLayout layout = findProfile(deviceType);
		if (layout == null) {
			return null;
		}

		// These five types all go to BookViewManager_KRF, whatever the file extension.
		if (deviceType == DeviceType.FIRE
				|| deviceType == DeviceType.FIRE_HD
				|| deviceType == DeviceType.FIRE_HD_8
				|| deviceType == DeviceType.IPAD
				|| deviceType == DeviceType.IPHONE) {

			return BookViewManager_KRF.create(path,
					tempDirectory, layout, renderer);
		} else if (deviceType == DeviceType.KINDLE) {
			// The extension test is case-sensitive, so "book.TPZ" goes to PreviewBookView.
			if (path.endsWith(".tpz"))
				return TopazReader.open(path, tempDirectory, layout, renderer);
			else {
				return PreviewBookView.create(path, tempDirectory, layout,
						renderer);
			}
		} else if (deviceType == DeviceType.PAPERWHITE) {
			if (path.endsWith(".tpz"))
				return TopazReader.open(path, tempDirectory, layout, renderer);
			else {
				ContentFormat format = ContentFormat.MOBI_8;

				// Only a BookException from WebReader.create triggers the fallback to
				// PreviewBookView; other exceptions propagate, and so does any failure inside the
				// fallback itself.
				try {
					return WebReader.create(path, tempDirectory, layout,
							renderer, props);
				} catch (BookException e) {
					// fall back to the MOBI 7 reader
					format = ContentFormat.MOBI_7;
					return PreviewBookView.create(path, tempDirectory, layout,
							renderer);
				}
			}
		} else {
			return null;
		}

	}

	/**
	 * Find the layout given a device type
	 * 
	 * @param deviceType
	 * @return the matching layout, or null if there is none
	 */
	public static ReaderLayout findProfile(DeviceType deviceType) {

		// A null type returns null here rather than throwing when getCode is called below.
		if (deviceType == null) {
			return null;
		}

		// profiles are matched by the device code they were created with
		for (int counter = 0; counter < allProfiles.length; counter++) {
			// A profile matches when its getModelCode() equals the device code. The device code is
			// the second constructor argument of each profile, so two profiles built with the same
			// code cannot both be found: the first one in allProfiles wins.
			if (deviceType.getCode() == allProfiles[counter].getModelCode()) {
				return allProfiles[counter];
			}
		}
		return null;
	}

}
