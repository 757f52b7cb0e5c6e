/*
 * Holds a device's page geometry, font, margin and zoom settings, and derives page sizes from them
 * for a reader. The constructor stores every setting, puts the zoom position on the first entry of
 * zoomLevels, and then calls the subclass's initLayout. Zoom state is one index into zoomLevels;
 * after construction it moves only through setZoomIndex, which clamps it, and getScaledSize and
 * getZoomLevel read it. Subclasses supply fonts, color themes and layout setup, and can switch
 * font sizes to numbered steps that getFontSize maps back to stored scales.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.structs.Point2;
import com.amazon.dalvilix.common.reader.structs.StringPair;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.ContentFormat;
import com.amazon.dalvilix.common.reader.types.Platform;

import java.util.List;

public abstract class ReaderLayout {
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Assigns every field before calling initLayout, so an override can read them. Because this
	 * runs inside the superclass constructor, fields declared in the subclass still hold their
	 * defaults at that point. zoomLevels needs at least one entry, since getScaledSize and
	 * getZoomLevel index it without a check.
	 */
	public ReaderLayout(Platform kind, int modelCode, int pageWidth, int pageHeight, String fontName, String name, int titleWidth, int landscapeTitleWidth,
	                    boolean grayscale, boolean resizable, boolean hasMargins, boolean rotatable, float[] fontSizes,
	                    float[] lineSpacings, int marginX, int marginY, boolean expandable, int[] zoomvalues, int dpi, String selectedImage,
	                    String unselectedImage) {
		this.kind = kind;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.fontName = fontName;
		this.name = name;
		this.titleWidth = titleWidth;
		this.landscapeTitleWidth = landscapeTitleWidth;
		this.grayscale = grayscale;
		this.resizable = resizable;
		this.hasMargins = hasMargins;
		this.rotatable = rotatable;
		this.fontSizes = fontSizes;
		this.horizontalMargin = marginX;
		this.verticalMargin = marginY;
		this.modelCode = modelCode;
		this.zoomEnabled = expandable;
		this.zoomLevels = zoomvalues;
		this.zoomIndex = 0;
		this.dpi = dpi;
		this.lineSpacings = lineSpacings;
		this.selectedImage = selectedImage;
		this.unselectedImage = unselectedImage;
		initLayout();
	}

	public ReaderLayout(Platform kind, int modelCode, int pageWidth, int pageHeight, String fontName, String name, int titleWidth, int landscapeTitleWidth,
	                    boolean grayscale, boolean resizable, boolean hasMargins, boolean rotatable, float[] fontSizes,
	                    float[] lineSpacings, boolean expandable, int[] zoomvalues, int dpi, String selectedImage, String unselectedImage) {
		// Layouts built this way have zero margins, so getLayoutSize subtracts nothing even when
		// hasMargins is true.
		this(kind, modelCode, pageWidth, pageHeight, fontName, name, titleWidth, landscapeTitleWidth, grayscale, resizable, hasMargins,
		        rotatable, fontSizes, lineSpacings, 0, 0, expandable, zoomvalues, dpi, selectedImage, unselectedImage);
	}

	private final int[] zoomLevels;

	private int zoomIndex;
	protected String fontName;
	protected Theme colorTheme;
	protected boolean twoColumn = false;
	private String name;
	private final int titleWidth;
	private final int landscapeTitleWidth;
	private final boolean resizable;
	private final boolean zoomEnabled;
	private final boolean grayscale;
	private final boolean hasMargins;
	private final boolean rotatable;
	private final float[] fontSizes;
	private final float[] lineSpacings;
	private final int horizontalMargin;
	private final int verticalMargin;
	private final int modelCode;
	private final int dpi;
	private final String selectedImage;
	private final String unselectedImage;
	private final Platform kind;
	private final int pageWidth;
	private final int pageHeight;
	/**
	 * Returned as is by getAvailableFontSizes, so a caller that writes into the array changes the
	 * sizes for every layout that uses it.
	 */
	private static final int[] AVAILABLE_FONT_SIZES = new int[] { 17, 19, 21, 25, 31, 33, 36, 41, 45, 48, 60, 63, 66, 70, 86, 88, 90, 92, 100 };

	public int getDefaultFontSize() {
		// Index 2 of the table, which is 21 here; an override of getAvailableFontSizes must return
		// at least three entries.
		return getAvailableFontSizes()[2];
	}

	public int[] getAvailableFontSizes() {
		return AVAILABLE_FONT_SIZES;
	}

	public Point2 getScaledSize(boolean isLandscape) {
		int _lcdw, _lcdh;
		if (isLandscape) {
			// Multiplies before dividing so the percentage is not lost to integer division. With
			// width 600, height 800 and zoom 150, this gives 900 and 1200, passed as Point2(1200,
			// 900); the portrait branch swaps them, giving Point2(900, 1200).
			_lcdw = pageWidth * zoomLevels[zoomIndex] / 100;
			_lcdh = pageHeight * zoomLevels[zoomIndex] / 100;
		} else {
			_lcdw = pageHeight * zoomLevels[zoomIndex] / 100;
			_lcdh = pageWidth * zoomLevels[zoomIndex] / 100;
		}
		// _lcdh goes first, the same order getLayoutSize uses.
		return new Point2(_lcdh, _lcdw);
	}

	/**
	 * Should return either resolution/size of the device, scaled size with
	 * shrinkage factor, or layout size (resolution/size minus margins)
	 */
	public Point2 getLayoutSize(boolean isLScreen, boolean scaled) {
		// The scaled path returns before the margin step, so scaled sizes never have margins taken
		// off.
		if (scaled) {
			return getScaledSize(isLScreen);
		}

		int _lcdw, _lcdh;
		if (isLScreen) {
			_lcdw = pageWidth;
			_lcdh = pageHeight;
		} else {
			_lcdw = pageHeight;
			_lcdh = pageWidth;
		}
		// horizontalMargin comes off _lcdh and verticalMargin comes off _lcdw. A 600 by 800 page
		// in landscape with margins 20 and 40 gives Point2(780, 560).
		if (hasMargins()) {
			_lcdh = _lcdh - horizontalMargin;
			_lcdw = _lcdw - verticalMargin;
		}
		return new Point2(_lcdh, _lcdw);
	}

	public String getFontName() {
		return this.fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public String getName() {
		return name;
	}

	public boolean isResizable() {
		return this.resizable;
	}

	public boolean isZoomEnabled() {
		return this.zoomEnabled;
	}

	public int getTitleWidth(boolean landscape) {
		return landscape ? landscapeTitleWidth : titleWidth;
	}

	public boolean isGrayscale() {
		return this.grayscale;
	}

	public boolean hasMargins() {
		return this.hasMargins;
	}

	public boolean isRotatable() {
		return this.rotatable;
	}

	public float[] getFontSizes() {
		if (usesFontSizeSteps()) {
			// Adjustable layouts expose the step numbers 1..n instead of the stored scales.
			// getFontSize turns a step number back into the stored scale.
			float[] steps = new float[fontSizes.length];
			for (int i = 0; i < fontSizes.length; i++) {
				steps[i] = i + 1;
			}
			return steps;
		}
		return fontSizes;
	}

	/**
	 * Subclasses can override this to switch getFontSizes and getFontSize to numbered steps.
	 */
	protected boolean usesFontSizeSteps() {
		return fontSizeAdjustable;
	}

	private boolean fontSizeAdjustable = false;

	/**
	 * Maps a step number to a stored scale: step 2 gives fontSizes[1], and a step past the end,
	 * such as 7 with five scales, is clamped to fontSizes[4]. The int cast drops fractions, so 2.7
	 * acts as step 2, and any step below 1 gives a negative index and throws.
	 */
	float getFontSize(float fontSize, String languageTag, ContentFormat contentFormat) {
		if (!usesFontSizeSteps()) {
			return fontSize;
		}
		int idx = (int) fontSize - 1;
		if (idx > fontSizes.length - 1) {
			idx = fontSizes.length - 1;
		}
		return fontSizes[idx];
	}

	private static int DEFAULT_BASE_SIZE = 36;
	private static int DEFAULT_MAX_SIZE = 40;

	public final int getModelCode() {
		return modelCode;
	}

	public final int getDpi() {
		return dpi;
	}

	public boolean supportsHighlight() {
		return false;
	}

	public boolean supportsTwoColumns() {
		return false;
	}

	public boolean isTwoColumn() {
		return false;
	}

	public void setTwoColumn(boolean b) {
		twoColumn = b;
	}

	public boolean isFixedLayoutSupported() {
		return false;
	}

	public abstract List<StringPair> getFonts();

	/**
	 * Turns the LCID into a lower-case language tag and passes it to the String overload, which
	 * returns null in this class unless a subclass overrides it.
	 */
	public String chooseFonts(int lcid, boolean hasEmbeddedFont, boolean isOriginalFont) {
		return chooseFonts(LanguageTag.fromLCID(lcid).toLowerCase(), hasEmbeddedFont, isOriginalFont);
	}

	public String chooseFonts(String languageTag, boolean hasEmbeddedFont, boolean isOriginalFont) {
		return null;
	}

	public int[] getCharWidths(String text) {
		return null;
	}

	public abstract List<Theme> getColorThemes();

	public abstract Theme getColorTheme();

	public void setColorTheme(Theme colorTheme) {
		this.colorTheme = colorTheme;
	}

	public Platform getKind() {
		return kind;
	}

	public float[] getLineSpacings() {
		return lineSpacings;
	}

	public String getSelectedImage() {
		return selectedImage;
	}

	public String getUnselectedImage() {
		return unselectedImage;
	}

	public boolean hasLargerZoom() {
		// Gives the same result as canZoomIn, because setZoomIndex keeps zoomIndex within the
		// array.
		return zoomEnabled && zoomIndex != zoomLevels.length - 1;
	}

	/**
	 * Does not check zoomEnabled; at either end of zoomLevels, the clamping in setZoomIndex leaves
	 * the index unchanged.
	 */
	public void changeZoom(boolean zoomIn) {
		if (zoomIn) {
			setZoomIndex(zoomIndex + 1);
		} else {
			setZoomIndex(zoomIndex - 1);
		}
	}

	/**
	 * Clamps the index to 0..length-1, so a move out of range settles on the nearest end.
	 */
	private void setZoomIndex(int index) {
		if (index < 0) {
			zoomIndex = 0;
		} else if (index >= zoomLevels.length) {
			zoomIndex = zoomLevels.length - 1;
		} else {
			zoomIndex = index;
		}
	}

	/**
	 * Chooses the first entry at or above level, or else the last one. With levels {100, 150,
	 * 200}, a level of 120 selects 150 and a level of 250 selects 200.
	 */
	public void setZoomLevel(int level) {
		for (int i = 0; i < zoomLevels.length; i++) {
			if (zoomLevels[i] >= level) {
				setZoomIndex(i);
				return;
			}
		}
		setZoomIndex(zoomLevels.length - 1);
	}

	public int getZoomLevel() {
		return zoomLevels[zoomIndex];
	}

	/**
	 * Both zoom checks return false whenever zoom is disabled, whatever zoomIndex holds.
	 */
	public boolean canZoomIn() {
		return zoomEnabled && zoomIndex < zoomLevels.length - 1;
	}

	public boolean canZoomOut() {
		return zoomEnabled && zoomIndex > 0;
	}

	/**
	 * Called once at the end of the constructor, before any subclass constructor body runs.
	 */
	public abstract void initLayout();

}
