package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.structs.Point2;
import com.amazon.dalvilix.common.reader.structs.StringPair;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.ContentFormat;
import com.amazon.dalvilix.common.reader.types.Platform;

import java.util.List;

public abstract class ReaderLayout {
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public ReaderLayout(Platform layout, int pages, int pageWidth, int pageHeight, String id, String sourceId, int startPosition, int endPosition,
	                    boolean verticalScroll, boolean isReflowable, boolean isBvrLandscape, boolean isBvrPortrait, float[] fontSize,
	                    float[] displayScales, int isLandscape, int isPortrait, boolean expandable, int[] zoomvalues, int lineCount, String title,
	                    String subtitle) {
		this.layoutType = layout;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.name = id;
		this.sourceId = sourceId;
		this.startOffset = startPosition;
		this.endOffset = endPosition;
		this.verticalScroll = verticalScroll;
		this.reflowable = isReflowable;
		this.hasMargins = isBvrLandscape;
		this.hasColumns = isBvrPortrait;
		this.fontScales = fontSize;
		this.horizontalMargin = isLandscape;
		this.verticalMargin = isPortrait;
		this.pageCount = pages;
		this.zoomEnabled = expandable;
		this.zoomLevels = zoomvalues;
		// zoomIndex starts at 0, the smallest level. zoomLevels must be non-empty, or getZoomLevel
		// and getScaledSize throw.
		this.zoomIndex = 0;
		this.lineCount = lineCount;
		this.displayScales = displayScales;
		this.title = title;
		this.subtitle = subtitle;
		// initLayout is called from the constructor, before subclass field initializers have run.
		// fontSizeAdjustable is set to false after this call returns.
		initLayout();
	}

	public ReaderLayout(Platform layout, int pages, int pageWidth, int pageHeight, String id, String sourceId, int startPosition, int endPosition,
	                    boolean verticalScroll, boolean isReflowable, boolean isBvrLandscape, boolean isBvrPortrait, float[] fontSize,
	                    float[] displayScales, boolean expandable, int[] zoomvalues, int lineCount, String title, String subtitle) {
		// This passes 0 for both margins.
		this(layout, pages, pageWidth, pageHeight, id, sourceId, startPosition, endPosition, verticalScroll, isReflowable, isBvrLandscape,
		        isBvrPortrait, fontSize, displayScales, 0, 0, expandable, zoomvalues, lineCount, title, subtitle);
	}

	private final int[] zoomLevels;

	private int zoomIndex;
	protected String name;
	protected Theme currentPage;
	protected boolean fixedLayout = false;
	private String sourceId;
	private final int startOffset;
	private final int endOffset;
	private final boolean reflowable;
	private final boolean zoomEnabled;
	private final boolean verticalScroll;
	private final boolean hasMargins;
	private final boolean hasColumns;
	private final float[] fontScales;
	private final float[] displayScales;
	private final int horizontalMargin;
	private final int verticalMargin;
	private final int pageCount;
	private final int lineCount;
	private final String title;
	private final String subtitle;
	private final Platform layoutType;
	private final int pageWidth;
	private final int pageHeight;
	private static final int[] DEFAULT_ZOOM_LEVELS = new int[] { 17, 19, 21, 25, 31, 33, 36, 41, 45, 48, 60, 63, 66, 70, 86, 88, 90, 92, 100 };

	public int getDefaultZoom() {
		// This returns the third entry of the default table, which is 21, not the entry at the
		// current zoomIndex.
		return getDefaultZoomLevels()[2];
	}

	public int[] getDefaultZoomLevels() {
		return DEFAULT_ZOOM_LEVELS;
	}

	public Point2 getScaledSize(boolean isLandscape) {
		int _lcdw, _lcdh;
		if (isLandscape) {
			// Integer arithmetic truncates. Example: a pageWidth of 600 at zoom 21 gives 126.
			_lcdw = pageWidth * zoomLevels[zoomIndex] / 100;
			_lcdh = pageHeight * zoomLevels[zoomIndex] / 100;
		} else {
			// In portrait the page dimensions are swapped before scaling.
			_lcdw = pageHeight * zoomLevels[zoomIndex] / 100;
			_lcdh = pageWidth * zoomLevels[zoomIndex] / 100;
		}
		// Point2 is built as (height, width), the reverse of the local names. getLayoutSize uses
		// the same order.
		return new Point2(_lcdh, _lcdw);
	}

	/**
	 * Should return either resolution/size of the device, scaled size with
	 * shrinkage factor, or layout size (resolution/size minus margins)
	 */
	public Point2 getLayoutSize(boolean isLScreen, boolean scaled) {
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
		// horizontalMargin is taken from the height and verticalMargin from the width. Both
		// margins are 0 when the shorter constructor is used.
		if (hasMargins()) {
			_lcdh = _lcdh - horizontalMargin;
			_lcdw = _lcdw - verticalMargin;
		}
		return new Point2(_lcdh, _lcdw);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSourceId() {
		return sourceId;
	}

	public boolean isReflowable() {
		return this.reflowable;
	}

	public boolean isZoomEnabled() {
		return this.zoomEnabled;
	}

	public int getOffset(boolean end) {
		return end ? endOffset : startOffset;
	}

	public boolean isVerticalScroll() {
		return this.verticalScroll;
	}

	public boolean hasMargins() {
		return this.hasMargins;
	}

	public boolean hasColumns() {
		return this.hasColumns;
	}

	public float[] getFontScales() {
		if (isFontSizeAdjustable()) {
			// Adjustable layouts expose the step numbers 1..n instead of the stored scales.
			// mapFontScale turns a step number back into the stored scale.
			float[] fontScales_temp = new float[fontScales.length];
			for (int i = 0; i < fontScales.length; i++) {
				fontScales_temp[i] = i + 1;
			}
			return fontScales_temp;
		}
		return fontScales;
	}

	protected boolean isFontSizeAdjustable() {
		return fontSizeAdjustable;
	}

	private boolean fontSizeAdjustable = false;

	float mapFontScale(float fontSize, String languageTag, ContentFormat contentFormat) {
		if (!isFontSizeAdjustable()) {
			return fontSize;
		}
		// Steps are 1-based and values above n clamp to the last scale. A step below 1 gives a
		// negative index and throws.
		int idx = (int) fontSize - 1;
		if (idx > fontScales.length - 1) {
			idx = fontScales.length - 1;
		}
		return fontScales[idx];
	}

	private static int DEFAULT_BASE_SIZE = 36;
	private static int DEFAULT_MAX_SIZE = 40;

	public final int getPageCount() {
		return pageCount;
	}

	public final int getLineCount() {
		return lineCount;
	}

	public boolean supportsHighlight() {
		return false;
	}

	public boolean supportsSearch() {
		return false;
	}

	public boolean supportsBookmarks() {
		return false;
	}

	public void setFixedLayout(boolean b) {
		fixedLayout = b;
	}

	public boolean isFixedLayoutSupported() {
		return false;
	}

	public abstract List<StringPair> getSections();

	public String getLabel(int lcid, boolean landscape, boolean serifs) {
		// The LCID is turned into a lowercase language tag and handed to the string overload. The
		// base version returns null.
		return getLabel(LanguageTag.fromLCID(lcid).toLowerCase(), landscape, serifs);
	}

	public String getLabel(String languageTag, boolean landscape, boolean serifs) {
		return null;
	}

	public int[] getCharWidths(String text) {
		return null;
	}

	public abstract List<Theme> getPages();

	public abstract Theme getDefaultPage();

	public void setCurrentPage(Theme page) {
		currentPage = page;
	}

	public Platform getLayoutType() {
		return layoutType;
	}

	public float[] getDisplayScales() {
		return displayScales;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public boolean hasLargerZoom() {
		// The highest index has no larger zoom. When zoom is disabled this is always false.
		return zoomEnabled && zoomIndex != zoomLevels.length - 1;
	}

	public void changeZoom(boolean zoomIn) {
		if (zoomIn) {
			setZoomIndex(zoomIndex + 1);
		} else {
			setZoomIndex(zoomIndex - 1);
		}
	}

	/**
	 * Out-of-range indexes are clamped into 0..length-1, so stepping past either end leaves zoom
	 * at the limit.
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

	public void setZoomLevel(int level) {
		// This chooses the first level at or above the request, which assumes zoomLevels is
		// ascending. A request above every level picks the last one.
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

	public boolean canZoomIn() {
		return zoomEnabled && zoomIndex < zoomLevels.length - 1;
	}

	public boolean canZoomOut() {
		return zoomEnabled && zoomIndex > 0;
	}

	public abstract void initLayout();

}
