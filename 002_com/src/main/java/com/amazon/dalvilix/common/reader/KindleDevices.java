/*
 * Builds the reader device profiles and opens books for them. A static block creates each profile
 * as an anonymous ReaderPageBase subclass, passing its font-size table, line spacing, zoom levels
 * and a pair of skin image keys; the overrides then supply fonts, color themes, paging and zoom
 * behaviour. findDevice matches a DeviceModel against the five profiles in the devices array by
 * model code. openBook picks the reader from the model: the KRF view manager for the three Fire
 * models, BookReader for the DX, and WebReaderView for the Paperwhite with a BookReader fallback.
 * initialize loads the native and font engines, and shutdown stops the web reader server.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.dalvilix.common.display.SettingsStore;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.enums.BookFormat;
import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.dalvilix.common.reader.enums.DeviceModel;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.amazon.dalvilix.common.reader.structs.StringPair;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.utils.UtilityException;
import com.dalvilix.layout.BookFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Kindle device profiles and opening of books for them.
 */
public class KindleDevices {
	private static Logger logger = Logger.getLogger("KindleSkinFactory");

	/**
	 * Font family handed to every profile except the Paperwhite, which is built with "caecilia"
	 * instead.
	 */
	private static String defaultFont = "serif";
	/** default device */
	public static final ReaderPageBase kindleDefault;

	/**
	 * Skin image keys come in selected/unselected pairs and are passed as the last two constructor
	 * arguments of the matching profile; the default profile passes imageHome for both.
	 */
	private static String imageFireSelected = "IMAGE_FIRE_SEL";

	private static String imageFireUnselected = "IMAGE_FIRE_NOT_SEL";

	private static String imageFireHdSelected = "IMAGE_FIRE_HD_SEL";

	private static String imageFireHdUnselected = "IMAGE_FIRE_HD_NOT_SEL";

	private static String imageFireHd8Selected = "IMAGE_FIRE_HD_8_SEL";

	private static String imageFireHd8Unselected = "IMAGE_FIRE_HD_8_NOT_SEL";

	private static String imageKindleSelected = "IMAGE_KINDLE_SEL";

	private static String imageKindleUnselected = "IMAGE_KINDLE_NOT_SEL";

	private static String imageKindlePwSelected = "IMAGE_KINDLE_PW_SEL";

	private static String imageKindlePwUnselected = "IMAGE_KINDLE_PW_NOT_SEL";

	private static String imageKindleDxSelected = "IMAGE_KINDLE_DX_SEL";

	private static String imageKindleDxUnselected = "IMAGE_KINDLE_DX_NOT_SEL";

	private static String imageIpadSelected = "IMAGE_KINDLE_FOR_IPAD_SEL";

	private static String imageIpadUnselected = "IMAGE_KINDLE_FOR_IPAD_NOT_SEL";

	private static String imageIphoneSelected = "IMAGE_KINDLE_FOR_IPHONE_SEL";

	private static String imageIphoneUnselected = "IMAGE_KINDLE_FOR_IPHONE_NOT_SEL";

	/** home skin */
	private static String imageHome = "IMAGE_HOME";

	/** base font sizes */
	public static final float baseFontSizes[] = { 17.0f, 19.0f, 21.0f, 25.0f,
			31.0f, 36.0f, 60.0f, 86.0f };

	/** font sizes for Kindle Fire only devices */
	final static float fireFontSizes[] = { 17.0f, 19.0f, 21.0f, 22.0f, 23.0f,
			24.0f, 26.0f, 38.0f, 46.0f, 60.0f };

	/** font sizes for Kindle Fire HD only devices */
	final static float fireHdFontSizes[] = { 21.0f, 24.0f, 25.5f, 27.0f, 30.0f,
			31.5f, 34.5f, 51.0f, 60.0f, 84.0f };

	/** font sizes for Kindle Fire HD 8" only devices */
	final static float fireHd8FontSizes[] = { 24.0f, 27.0f, 30.0f, 33.0f,
			34.5f, 36.0f, 37.5f, 43.5f, 82.5f, 97.5f };

	/** View size for the Kindle Paperwhite */
	final static int paperwhiteZoomLevels[] = { 68, 81, 100 };

	/** View size for the Kindle Fire */
	final static int fireZoomLevels[] = { 72, 86, 100 };

	/** View size for the Kindle Fire HD */
	final static int fireHdZoomLevels[] = { 53, 69, 85, 100 };

	/** View size for the Kindle Fire HD 8" */
	final static int fireHd8ZoomLevels[] = { 36, 57, 79, 100 };

	/** View size for the classic Kindle */
	final static int kindleZoomLevels[] = { 100 };

	/** View size for the Kindle DX */
	final static int kindleDxZoomLevels[] = { 100 };

	/** View size for the iPhone */
	final static int iphoneZoomLevels[] = { 100 };

	/** View size for the iPad */
	final static int ipadZoomLevels[] = { 100 };

	/** View size for the Default device */
	final static int defaultZoomLevels[] = { 100 };

	/** line spacing for kindle fire devices */
	private static final float fireSpacing[] = { 10, 10, 10, 10, 9, 10, 11,
			11, 9, 10, 10 };

	/** line spacing for Kindle Fire HD devices */
	private static final float fireHdSpacing[] = { 10, 9, 10, 12, 10, 11, 11,
			11, 10, 10, 10 };

	/** line spacing for Kindle Fire HD 8" devices */
	private static final float fireHd8Spacing[] = { 11, 11, 12, 11, 14, 15,
			13, 14, 12, 7, 7 };

	/** scale for mobile devices */
	private static final float mobileScales[] = { 1.0f, 2.0f, 3.0f, 4.0f, 5.0f };

	/** font sizes for CJK languages on e-ink devices */
	private static final float[] cjkFontSizes = { 7.13f, 8.15f, 8.83f, 9.51f,
			10.19f, 11.88f, 16.98f, 29.20f };
	/** font sizes for kindle reflow eink devices */
	private static final float eInkFontSizes[] = { 7.13f, 7.81f, 8.49f, 9.17f,
			10.53f, 12.56f, 16.98f, 29.20f };

	/** font sizes for classic Mobi7 formats */
	public static final float[] mobi7FontSizes = { 7.0f, 8.0f, 9.0f, 11.0f,
			13.0f, 16.0f, 25.0f, 37.0f };

	/**
	 * Font sizes for the Kindle Paperwhite, from small to large.
	 * */
	private final static int paperwhiteSizes[] = { 7, 8, 9, 11, 13, 14, 16,
			17, 19, 20, 25, 27, 28, 30, 37, 39, 40, 43 };

	static {
		// The Fire profile is built first in the static block, so kindleFire is already set when
		// the Fire HD and Fire HD 8.9" profiles later delegate getFonts to it. It passes
		// fireFontSizes, fireSpacing and fireZoomLevels, and it does not override
		// usesFontSizeSteps, unlike the other two Fire profiles.
		kindleFire = new ReaderPageBase(DeviceKind.TABLET,
				DeviceModel.FIRE.getCode(), 600, 1024, defaultFont,
				"Kindle Fire", 290, 430, false, false, false, true,
				fireFontSizes, fireSpacing, true, fireZoomLevels, 72,
				imageFireSelected, imageFireUnselected) {
			private final String tbMincho = "TBMincho";
			private final String stbShuSong = "STBShuSong";
			private final String songT = "Song T";
			private final String hyMyeongJoMedium = "HYMyeongJo Medium";
			private final String georgia = "Georgia";
			private final String embeddedFont = "embedded_font";

			// Per-script font lists, each left null until initialize fills it.
			private List<StringPair> japaneseFonts;
			private List<StringPair> simplifiedChineseFonts;
			private List<StringPair> traditionalChineseFonts;
			private List<StringPair> koreanFonts;
			private List<StringPair> latinFonts;

			// The three Fire profiles and the Paperwhite override zoom support to true; the
			// Keyboard, DX, iOS and default profiles do not override it.
			@Override
			public boolean supportsZoom() {
				return true;
			}

			@Override
			public void initialize() {
				// Each StringPair holds a display name first and a font name second, for example
				// "Mincho" paired with tbMincho.
				latinFonts = new ArrayList<StringPair>();
				latinFonts.add(new StringPair("Georgia", georgia));

				japaneseFonts = new ArrayList<StringPair>();
				japaneseFonts.add(new StringPair("Gothic", "TBGothic"));
				japaneseFonts.add(new StringPair("Mincho", tbMincho));

				/** Sim Chinese */
				simplifiedChineseFonts = new ArrayList<StringPair>();
				simplifiedChineseFonts.add(new StringPair("Hei", "MYing Hei S"));
				simplifiedChineseFonts.add(new StringPair("Song", stbShuSong));
				simplifiedChineseFonts.add(new StringPair("Kai",
						"MKaiGB18030C-Medium"));

				/** Trad Chinese */
				traditionalChineseFonts = new ArrayList<StringPair>();
				traditionalChineseFonts
						.add(new StringPair("Hei", "MYing Hei T"));
				traditionalChineseFonts.add(new StringPair("Song", songT));

				/** Korean */
				koreanFonts = new ArrayList<StringPair>();
				koreanFonts.add(new StringPair("Gothic", "HYGothicMedium.ttf"));
				koreanFonts.add(new StringPair("MyeongJo",
						"HyMyeongJo Medium"));
			}

			@Override
			public List<StringPair> getFonts() {
				return null;
			}

			private List<StringPair> selectedFonts = null;

			private Boolean embeddedPending = false;

			@Override
			public String chooseFonts(int localeId, boolean embedded,
					boolean bookEmbeddedFlag) {
				return null;
			}

			// A new list is built on every call, always in the order NORMAL, NIGHT, SEPIA, so a
			// caller that changes it does not change what the next call returns.
			@Override
			public List<ColorTheme> getColorThemes() {
				List<ColorTheme> result = new ArrayList<ColorTheme>();
				result.add(ColorTheme.NORMAL);
				result.add(ColorTheme.NIGHT);
				result.add(ColorTheme.SEPIA);
				return result;
			}

			@Override
			public ColorTheme getColorTheme() {
				// colorTheme comes from ReaderPageBase; while it is unset, this profile reports
				// NORMAL rather than null.
				return colorTheme == null ? ColorTheme.NORMAL
						: colorTheme;
			}

			@Override
			public boolean isPaged() {
				return true;
			}
		};

		kindleFireHd = new ReaderPageBase(DeviceKind.TABLET,
				DeviceModel.FIRE_HD.getCode(), 800, 1280, defaultFont,
				"Kindle Fire HD", 290, 430, false, false, false, true,
				fireHdFontSizes, fireHdSpacing, true, fireHdZoomLevels, 72,
				imageFireHdSelected, imageFireHdUnselected) {
			// Returns true, as the Fire HD 8.9", Paperwhite, Keyboard and DX profiles also do; the
			// Fire, iPhone, iPad and default profiles keep the inherited behaviour.
			@Override
			protected boolean usesFontSizeSteps() {
				return true;
			}

			@Override
			public boolean supportsZoom() {
				return true;
			}

			@Override
			public void initialize() {
			}

			// The lookup goes through the static field when the method runs, so it follows
			// whatever the Fire profile returns at that moment.
			@Override
			public List<StringPair> getFonts() {
				// Same font list as the Kindle Fire
				return kindleFire.getFonts();
			}

			@Override
			public String chooseFonts(final int localeCode,
					boolean embeddedFlag, boolean bookEmbeddedFlag) {
				return null;
			}

			@Override
			public List<ColorTheme> getColorThemes() {
				List<ColorTheme> result = new ArrayList<ColorTheme>();
				result.add(ColorTheme.NORMAL);
				result.add(ColorTheme.NIGHT);
				result.add(ColorTheme.SEPIA);
				return result;
			}

			@Override
			public ColorTheme getColorTheme() {
				return colorTheme == null ? ColorTheme.NORMAL
						: colorTheme;
			}

			@Override
			public boolean isPaged() {
				return true;
			}
		};

		// Passes the Fire HD 8.9" size, spacing and zoom tables; this zoom table starts lowest of
		// the Fire tables, at 36.
		kindleFireHd8 = new ReaderPageBase(DeviceKind.TABLET,
				DeviceModel.FIRE_HD_8.getCode(), 1200, 1920, defaultFont,
				"Kindle Fire HD 8.9\"", 290, 430, false, false, false, true,
				fireHd8FontSizes, fireHd8Spacing, true, fireHd8ZoomLevels, 72,
				imageFireHd8Selected, imageFireHd8Unselected) {
			@Override
			public boolean supportsZoom() {
				return true;
			}

			@Override
			protected boolean usesFontSizeSteps() {
				return true;
			}

			@Override
			public void initialize() {
			}

			@Override
			public List<StringPair> getFonts() {
				// Same font list as the Kindle Fire
				return kindleFire.getFonts();
			}

			@Override
			public String chooseFonts(final int localeCode,
					boolean embeddedFlag, boolean bookEmbeddedFlag) {
				return null;
			}

			@Override
			public List<ColorTheme> getColorThemes() {
				List<ColorTheme> result = new ArrayList<ColorTheme>();
				result.add(ColorTheme.NORMAL);
				result.add(ColorTheme.NIGHT);
				result.add(ColorTheme.SEPIA);
				return result;
			}

			@Override
			public ColorTheme getColorTheme() {
				return colorTheme == null ? ColorTheme.NORMAL
						: colorTheme;
			}

			@Override
			public boolean isPaged() {
				return true;
			}

			// Only the Fire HD 8.9" profile supports two columns.
			@Override
			public boolean supportsTwoColumns() {
				return true;
			}

			// The two-column state follows the twoColumn flag.
			@Override
			public boolean isTwoColumn() {
				return twoColumn;
			}
		};

		// E-ink profile; getFontSize below maps size steps to the e-ink, CJK or Mobi7 tables.
		kindlePaperwhite = new ReaderPageBase(DeviceKind.EINK,
				DeviceModel.PAPERWHITE.getCode(), 758, 1024, "caecilia",
				"Kindle Paperwhite", 290, 430, true, false, false, true,
				eInkFontSizes, null, true, paperwhiteZoomLevels, 212,
				imageKindlePwSelected, imageKindlePwUnselected) {
			// Font names this profile returns from chooseFonts; the same constants also fill the
			// script lists in initialize.
			private final String tbMincho = "tbmincho";
			private final String songS = "Song S";
			private final String songT = "Song T";
			private final String hyMyeongJo = "HYMyeongJo";
			private final String caeciliaRegular = "Caecilia Regular";
			private final String embeddedFont = "embedded_font";

			private List<StringPair> japaneseFonts;
			private List<StringPair> simplifiedChineseFonts;
			private List<StringPair> traditionalChineseFonts;
			private List<StringPair> koreanFonts;
			private List<StringPair> latinFonts;

			@Override
			public boolean supportsZoom() {
				return true;
			}

			@Override
			protected boolean usesFontSizeSteps() {
				return true;
			}

			// Replaces the inherited font sizes with the eighteen Paperwhite sizes, smallest
			// first.
			@Override
			public int[] getAvailableFontSizes() {
				return paperwhiteSizes;
			}

			// The font list chosen by the last chooseFonts call; getFonts returns it, so it stays
			// null until chooseFonts has run once.
			private List<StringPair> selectedFonts = null;

			// Set by chooseFonts when a publisher font is offered but the book does not ask for
			// it.
			private Boolean embeddedPending = false;

			// initialize must already have run: each branch copies one of the script lists, and
			// copying a null list throws NullPointerException. Language matching uses substrings
			// of the lowercased tag and checks "ja", then "zh", then "ko", so the first match
			// wins.
			@Override
			public String chooseFonts(final int localeCode,
					boolean embeddedFlag, boolean bookEmbeddedFlag) {
				String font = caeciliaRegular;
				// The LCID is turned into a language tag and lowercased, so the substring tests
				// below only see lowercase text.
				String language = LanguageTag.fromLCID(localeCode).toLowerCase();
				// Reset on every call so a pending state from a previous book does not carry over.
				embeddedPending = false;
				// Every branch copies its base list into a new ArrayList, so adding the publisher
				// font later never changes the lists built by initialize.
				if (language.contains("ja")) {
					// Japanese Fonts
					selectedFonts = new ArrayList<StringPair>(japaneseFonts);
					font = tbMincho;
				} else if (language.contains("zh")) {
					// Only "zh-cn", "zh-sg" or a tag ending in "zh" selects Simplified fonts; every
					// other "zh" tag takes the Traditional list.
					if (language.trim().equals("zh-sg")
							|| language.trim().equals("zh-cn")
							|| language.trim().endsWith("zh")) {
						// Simplified Chinese Fonts.
						selectedFonts = new ArrayList<StringPair>(
								simplifiedChineseFonts);
						// Example: tag "zh" ends in "zh" and takes this branch, returning "Song
						// S"; tag "zh-tw" matches none of the three tests and falls through to
						// "Song T".
						font = songS;
					} else {
						// Traditional Chinese Fonts. Default
						selectedFonts = new ArrayList<StringPair>(
								traditionalChineseFonts);
						font = songT;
					}
				} else if (language.contains("ko")) {
					// Korean Fonts
					selectedFonts = new ArrayList<StringPair>(koreanFonts);
					font = hyMyeongJo;
				} else {
					// Use Latin Fonts as the default.
					selectedFonts = new ArrayList<StringPair>(latinFonts);
					font = caeciliaRegular;
				}

				// With embedded fonts allowed, a "Publisher Font" entry is appended to the
				// selected list. It becomes the returned font only when the book also flags its
				// own embedded font; otherwise the Latin or CJK default stays selected and
				// embeddedPending is set.
				if (embeddedFlag) {
					selectedFonts
							.add(new StringPair("Publisher Font", embeddedFont));
					if (bookEmbeddedFlag) {
						font = embeddedFont;
					} else {
						embeddedPending = true;
					}
				}

				// The font name holds the mapped name of the chosen font, kept in step with the
				// returned value.
				this.fontName = NcxUtils.mapFontName(font);
				return font;
			}

			@Override
			public void initialize() {
				// Initialize fonts. Latin, Japanese, etc.
				latinFonts = new ArrayList<StringPair>();
				// Six Latin entries; the first pairs with caeciliaRegular, the same font
				// chooseFonts returns for non-CJK tags.
				latinFonts.add(new StringPair("Caecilia", caeciliaRegular));
				latinFonts.add(new StringPair("Caecilia Condensed",
						"condensed"));
				latinFonts.add(new StringPair("Baskerville", "Baskerville"));
				latinFonts.add(new StringPair("Futura", "Futura"));
				latinFonts.add(new StringPair("Helvetica", "Helvetica Neue LT"));
				latinFonts.add(new StringPair("Palatino", "Palatino"));

				japaneseFonts = new ArrayList<StringPair>();
				japaneseFonts.add(new StringPair("Gothic", "tbgothic"));
				japaneseFonts.add(new StringPair("Mincho", tbMincho));

				/** Sim Chinese */
				simplifiedChineseFonts = new ArrayList<StringPair>();
				simplifiedChineseFonts.add(new StringPair("Hei", "MYing Hei S"));
				simplifiedChineseFonts.add(new StringPair("Song", songS));
				simplifiedChineseFonts.add(new StringPair("Kai", "MKai PRC"));

				/** Trad Chinese */
				traditionalChineseFonts = new ArrayList<StringPair>();
				traditionalChineseFonts
						.add(new StringPair("Hei", "MYing Hei T"));
				traditionalChineseFonts.add(new StringPair("Song", songT));

				/** Korean */
				koreanFonts = new ArrayList<StringPair>();
				// The Korean display name "MyeongJo" pairs with the hyMyeongJo constant that
				// chooseFonts returns for "ko" tags.
				koreanFonts.add(new StringPair("Gothic", "HYGothic"));
				koreanFonts.add(new StringPair("MyeongJo", hyMyeongJo));
			}

			// Returns the list built by chooseFonts, which includes the publisher entry when
			// embedded fonts were allowed.
			@Override
			public List<StringPair> getFonts() {
				return selectedFonts;
			}

			// This profile offers no color themes, and getColorTheme below likewise returns null
			// whatever colorTheme holds.
			@Override
			public List<ColorTheme> getColorThemes() {
				return null;
			}

			@Override
			public ColorTheme getColorTheme() {
				return null;
			}

			// Maps a 1-based size step to a point size. MOBI_7 is tested first, so a Mobi7 book
			// uses mobi7FontSizes even when its language is CJK. Otherwise a language containing
			// "ja", "zh" or "ko" picks cjkFontSizes; the test is case-sensitive, and a null
			// language keeps eInkFontSizes.
			@Override
			final float getFontSize(float size, String lang,
					BookFormat bookFormat) {
				float[] scales = eInkFontSizes;
				if (bookFormat == BookFormat.MOBI_7) {
					scales = mobi7FontSizes;
				} else if (lang != null) {
					if ((lang.contains("ja"))
							|| (lang.contains("zh"))
							|| (lang.contains("ko"))) {
						scales = cjkFontSizes;
					}
				}
				// The fraction is dropped and the index is clamped only at the top. Example: step
				// 3.0 for "en" gives index 2, that is 8.49; step 12 clamps to index 7, that is
				// 29.20. A step below 1.0 gives a negative index and throws
				// ArrayIndexOutOfBoundsException.
				int i = (int) size - 1;
				if (i > scales.length - 1) {
					i = scales.length - 1;
				}
				return scales[i];
			}
		};

		// Built through a constructor that takes two extra int arguments after the spacing table.
		// This profile, like the DX, uses baseFontSizes. It is not in the devices array, so
		// findDevice and openBook never return it.
		kindleKeyboard = new ReaderPageBase(DeviceKind.EINK,
				DeviceModel.KINDLE.getCode(), 600, 800, defaultFont,
				"Kindle Keyboard", 290, 430, true, false, true, true,
				baseFontSizes, null, 80, 104, false, kindleZoomLevels, 72,
				imageKindleSelected, imageKindleUnselected) {
			@Override
			protected boolean usesFontSizeSteps() {
				return true;
			}

			@Override
			public void initialize() {
			}

			@Override
			public List<StringPair> getFonts() {
				return null;
			}

			@Override
			public String chooseFonts(final int localeCode,
					boolean embeddedFlag, boolean bookEmbeddedFlag) {
				return null;
			}

			@Override
			public List<ColorTheme> getColorThemes() {
				return null;
			}

			@Override
			public ColorTheme getColorTheme() {
				return null;
			}

		};

		// The DX is the only profile in the devices array that openBook sends to BookReader
		// directly.
		kindleDx = new ReaderPageBase(DeviceKind.EINK,
				DeviceModel.KINDLE_DX.getCode(), 825, 1200, defaultFont,
				"Kindle DX", 460, 715, true, false, true, true, baseFontSizes,
				null, 80, 178, false, kindleDxZoomLevels, 72,
				imageKindleDxSelected, imageKindleDxUnselected) {
			@Override
			protected boolean usesFontSizeSteps() {
				return true;
			}

			@Override
			public void initialize() {
			}

			@Override
			public List<StringPair> getFonts() {
				return null;
			}

			@Override
			public String chooseFonts(final int localeCode,
					boolean embeddedFlag, boolean bookEmbeddedFlag) {
				return null;
			}

			@Override
			public List<ColorTheme> getColorThemes() {
				return null;
			}

			@Override
			public ColorTheme getColorTheme() {
				return null;
			}

		};

		// The iOS profiles use mobileScales, whole factors from 1.0 to 5.0, in place of a
		// point-size table, and neither is in the devices array.
		kindleIphone = new ReaderPageBase(DeviceKind.IOS,
				DeviceModel.IPHONE.getCode(), 320, 480, defaultFont,
				"Kindle for iPhone", 300, 300, false, false, false, true,
				mobileScales, null, false, iphoneZoomLevels, 72,
				imageIphoneSelected, imageIphoneUnselected) {
			@Override
			public void initialize() {
			}

			@Override
			public List<StringPair> getFonts() {
				return null;
			}

			@Override
			public String chooseFonts(final int localeCode,
					boolean embeddedFlag, boolean bookEmbeddedFlag) {
				return null;
			}

			@Override
			public List<ColorTheme> getColorThemes() {
				return null;
			}

			@Override
			public ColorTheme getColorTheme() {
				return null;
			}

		};
		kindleIpad = new ReaderPageBase(DeviceKind.IOS,
				DeviceModel.IPAD.getCode(), 608, 854, defaultFont,
				"Kindle for iPad", 300, 300, false, false, false, true,
				mobileScales, null, false, ipadZoomLevels, 72,
				imageIpadSelected, imageIpadUnselected) {
			@Override
			public void initialize() {
			}

			@Override
			public List<StringPair> getFonts() {
				return null;
			}

			@Override
			public String chooseFonts(final int localeCode,boolean embeddedFlag, boolean bookEmbeddedFlag) {
				return null;
			}

			@Override
			public List<ColorTheme> getColorThemes() {
				return null;
			}

			@Override
			public ColorTheme getColorTheme() {
				return null;
			}
		};

		// Fallback profile with DeviceKind.NONE and the DEVICE_MAX code. It is kept out of the
		// devices array, so findDevice only returns it if one of the five listed profiles happens
		// to share that code.
		kindleDefault = new ReaderPageBase(DeviceKind.NONE,
				DeviceModel.DEVICE_MAX.getCode(), 600, 700, defaultFont,
				"Kindle", 300, 300, false, false, false, false, baseFontSizes,
				null, false, defaultZoomLevels, 72, imageHome, imageHome) {
			@Override
			public void initialize() {
			}

			@Override
			public List<StringPair> getFonts() {
				return null;
			}

			@Override
			public String chooseFonts(final int localeCode,boolean embeddedFlag, boolean bookEmbeddedFlag) {
				return null;
			}

			@Override
			public List<ColorTheme> getColorThemes() {
				return null;
			}

			@Override
			public ColorTheme getColorTheme() {
				return null;
			}
		};

	}

	/** Devices that can be looked up by {@link #findDevice(DeviceModel)}. */
	private static ReaderPageBase[] devices = { KindleDevices.kindleFire,
			KindleDevices.kindleFireHd, KindleDevices.kindleFireHd8,
			KindleDevices.kindleDx, KindleDevices.kindlePaperwhite, };

	/** Kindle Fire */
	public static ReaderPageBase kindleFire;

	/** Kindle Fire HD */
	public static ReaderPageBase kindleFireHd;

	/** Kindle Fire HD 8.9" devices */
	public static ReaderPageBase kindleFireHd8;

	/** Kindle Paperwhite */
	public static ReaderPageBase kindlePaperwhite;

	/** Kindle Keyboard */
	public static ReaderPageBase kindleKeyboard;

	/** Kindle DX devices */
	public static ReaderPageBase kindleDx;

	/** iPhone for Kindle */
	public static ReaderPageBase kindleIphone;

	/** iPad for Kindle */
	public static ReaderPageBase kindleIpad;

	/**
	 * Runs three engine set-ups in order; if an earlier one throws UtilityException, the later
	 * ones are not run.
	 */
	public static void initialize() throws UtilityException {
		BookViewManager_KRF.initNativeLibrary();
		WebReaderView.initialize();
		FreeTypeFontManager.init(72);
	}

	/**
	 * Shutdown.
	 */
	public static void shutdown() {
		// Stops only the web reader server; the KRF native library and the font manager set up by
		// initialize are left as they are.
		WebReaderView.stopServer();
	}

	/**
	 * Returns null when the model is null or has no profile in the devices array. The Paperwhite
	 * first tries the web reader; a BookException sends it to BookReader, while a
	 * BookFormatException, or any exception from the fallback itself, reaches the caller.
	 */
	public static ReaderView openBook(String path, DeviceModel model,
			Surface surface, SettingsStore settings) throws BookFormatException,
			BookException {
		ReaderView result = null;
		ReaderPageBase dev = findDevice(model);
		if (dev != null) {
			if ((model == DeviceModel.FIRE) || (model == DeviceModel.FIRE_HD)
					|| (model == DeviceModel.FIRE_HD_8)) {
				result = BookViewManager_KRF.openBook(path, dev, surface);
			} else if (model == DeviceModel.KINDLE_DX) {
				result = BookReader.open(path, dev, surface);
			} else if (model == DeviceModel.PAPERWHITE) {
				BookFormat format = BookFormat.MOBI_8;
				try {
					result = WebReaderView.openBook(path, dev, surface,
							settings);
				} catch (BookException e) {
					// Fall back to the Mobi7 reader
					format = BookFormat.MOBI_7;
					result = BookReader.open(path, dev, surface);
				}
			}
		}
		return result;
	}

	/**
	 * Linear scan over the devices array. The static block assigns the profile fields before the
	 * array initializer, which comes after it in the class, runs; this ordering keeps the array
	 * from holding nulls. When two profiles share a code, the earlier array entry wins.
	 */
	public static ReaderPageBase findDevice(DeviceModel model) {
		if (model == null) {
			return null;
		}
		for (int i = 0; i < devices.length; i++) {
			// A device's model code is compared with the model code each profile was built with.
			if (model.getCode() == devices[i].getModelCode()) {
				return devices[i];
			}
		}
		return null;
	}

}
