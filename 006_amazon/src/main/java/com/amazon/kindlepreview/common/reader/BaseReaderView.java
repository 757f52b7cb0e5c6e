/*
 * Describes one book view: page size, orientation, layout flags, scale factors and a stepped zoom
 * level, with subclasses supplying chapters, pages and the default page. Zoom is held as an index
 * into zoomLevels that every change funnels through setZoomIndex, which clamps it to the array
 * bounds. getZoomedPageSize and getCurrentZoom read the entry at that index, and getContentSize
 * hands off to the zoomed size when asked. When isDynamicScale is overridden to return true, scale
 * values become 1-based steps: getScaleFactors returns the steps and applyScale maps a step back
 * to the stored factor.
 */
package com.amazon.kindlepreview.common.reader;

import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.kindlepreview.common.reader.core.ReaderContext;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.kindlepreview.common.reader.structs.Chapter;

import java.util.List;

public abstract class BaseReaderView
{
	/**
	 * Ascending sizes returned by getAvailableFontSizes; getDefaultFontSize depends on this table
	 * having at least three entries.
	 */
	private static final int[] AVAILABLE_FONT_SIZES = { 17, 19, 21, 25, 31, 33, 36, 41, 45, 48, 60, 63, 66, 70, 86, 88, 90, 92, 100 };
	
	/**
	 * Zoom percentages indexed by zoomIndex; getCurrentZoom and getZoomedPageSize index into it
	 * directly, so it must hold at least one entry.
	 */
	private final int[] zoomLevels;
	private final int pageWidth;
	private final int pageHeight;
	
	protected String title;
	private String label;
	private final int pageCountPortrait;
	private final int pageCountLandscape;
	private final boolean reflowable;
	private final boolean paged;
	private final boolean fixedLayout;
	private final boolean marginsEnabled;
	private final boolean rightToLeft;
	private final float[] scaleFactors;
	private final float[] alternateScales;
	private final int horizontalMargin;
	private final int verticalMargin;
	private final int layoutType;
	private final int defaultIndex;
	private final String source;
	private final String extra;
	
	private ReaderContext context;
	private static int DEFAULT_TEXT_SIZE;
	private static int DEFAULT_MARGIN;
	/**
	 * Kept between 0 and zoomLevels.length - 1 by setZoomIndex; it starts at 0, not at the default
	 * index passed to the constructor.
	 */
	private int zoomIndex;
	
	static{
		DEFAULT_TEXT_SIZE	= 36;
		DEFAULT_MARGIN		= 40;
	}
	
	protected boolean interactive = false;
	
	protected com.amazon.kindlepreview.common.reader.structs.Page currentPage;

	
	public void setTitle(String title) {
		
		this.title = title;
	}

	/**
	 * Stores every argument as given, arrays included, then calls initialize() last. Since
	 * initialize is abstract and called from this constructor, a subclass override runs before
	 * that subclass's own field initializers and constructor body.
	 */
	public BaseReaderView(ReaderContext context, int layoutType, int pageWidth, int pageHeight, String title, String label, int pageCountPortrait, int pageCountLandscape, boolean fixedLayout, boolean reflowable, boolean marginsEnabled, boolean rightToLeft, float[] scaleFactors, float[] alternateScales, int horizontalMargin,
			int verticalMargin, boolean paged, int[] zoomLevels, int defaultZoomIndex, String source, String extra) {
		this.context 			= context;
		this.pageWidth 			= pageWidth;
		this.pageHeight			= pageHeight;
		this.title 				= title;
		this.label 				= label;
		this.pageCountPortrait 	= pageCountPortrait;
		this.pageCountLandscape = pageCountLandscape;
		this.fixedLayout 		= fixedLayout;
		this.reflowable 		= reflowable;
		this.marginsEnabled 	= marginsEnabled;
		this.rightToLeft 		= rightToLeft;
		this.scaleFactors 		= scaleFactors;
		this.horizontalMargin 	= horizontalMargin;
		this.verticalMargin 	= verticalMargin;
		this.layoutType 		= layoutType;
		this.paged				= paged;
		this.zoomLevels 		= zoomLevels;
		this.zoomIndex 			= 0;
		this.defaultIndex 		= defaultZoomIndex;
		this.alternateScales 	= alternateScales;
		this.source 			= source;
		this.extra 				= extra;
		
		initialize();
	}
	
	/**
	 * Delegates to the full constructor with both margins set to zero, so getContentSize subtracts
	 * nothing even when marginsEnabled is true.
	 */
	public BaseReaderView(ReaderContext context, int layoutType, int pageWidth,	int pageHeight, String title, String label, int pageCountPortrait, int pageCountLandscape, boolean fixedLayout, boolean reflowable, boolean marginsEnabled, boolean rightToLeft, float[] scaleFactors, float[] alternateScales, boolean paged, int[] scalePercentages, int defaultScaleIndex, String source, String extra) {
		
		//two int params below are horizontalMargins, verticalMargins 
		this(context, layoutType, pageWidth, pageHeight, title, label, pageCountPortrait, pageCountLandscape,
				fixedLayout, reflowable, marginsEnabled, rightToLeft,
				scaleFactors, alternateScales, 0, 0, paged, scalePercentages, defaultScaleIndex, source, extra);
	}
	
	public int getDefaultFontSize(){
		// Returns the third entry of getAvailableFontSizes(), which is 21 with the built-in table. A
		// subclass that overrides the table changes this default.
		return getAvailableFontSizes()[2];
	}
	
	public int[] getAvailableFontSizes(){
		return AVAILABLE_FONT_SIZES;
	}
	
	/**
	 * Scales both sides by the current zoom percentage with integer division, then assigns them so
	 * portrait swaps width and height. Example: page 600x800 at zoom 150 gives width 1200 and
	 * height 900 in portrait, and width 900 and height 1200 otherwise. Margins are not applied
	 * here.
	 */
	public com.amazon.kindlepreview.common.reader.structs.PageSize getZoomedPageSize(boolean portrait){

		int responseWidth = 0, responseHeight = 0, tempWidth = 0, tempHeight = 0;
		if(portrait == true){
			tempWidth 	 = pageWidth  * (zoomLevels[zoomIndex]) / 100;
			tempHeight = pageHeight * zoomLevels[zoomIndex] / 100;
			
			responseHeight 	= tempWidth;
			responseWidth 	= tempHeight;
		}
		else{
			tempWidth  = pageHeight * zoomLevels[zoomIndex] / 100;
			tempHeight = pageWidth * zoomLevels[zoomIndex] / 100;
			
			responseHeight 	= tempWidth;
			responseWidth 	= tempHeight;
		}
		
		return new com.amazon.kindlepreview.common.reader.structs.PageSize(responseWidth, responseHeight);
	}
	
	/**
	 * An unzoomed size swaps the page sides for portrait, like getZoomedPageSize. Example: page
	 * 600x800, portrait, margins 40 and 20 with margins enabled gives 760x580. A zoomed request
	 * returns early, before the margin step.
	 */
	public com.amazon.kindlepreview.common.reader.structs.PageSize getContentSize(boolean portrait, boolean zoomed) {
		
		int width 		= 0;
		int height 		= 0;
		int pageWidth 	= this.pageWidth;
		int pageHeight	= this.pageHeight;
		if (zoomed) {
			return getZoomedPageSize(portrait);
		}
		
		if(portrait){
			width 	= pageHeight;
			height 	= pageWidth;
		}
		else{
			width 	= pageWidth;
			height 	= pageHeight;
		}

		// Margins are subtracted only on the unzoomed path.
		if (isMarginsEnabled()) {
			width 	= width 	- horizontalMargin;
			height 	= height 	- verticalMargin;
		}
		
		return new com.amazon.kindlepreview.common.reader.structs.PageSize(width, height);
	}

	public String getTitle() {
		
		return this.title;
	}

	public void setLabel(String label) {
		
		this.label = label;
	}

	public String getLabel() {
		
		return label;
	}

	public boolean isReflowable() {
		
		return reflowable;
	}

	public boolean isPaged() {
		
		return paged;
	}

	public boolean isFixedLayout() {
		
		return fixedLayout;
	}

	public boolean isMarginsEnabled() {
		
		return marginsEnabled;
	}

	public boolean isRightToLeft() {
		
		return rightToLeft;
	}

	public int getPageCount(boolean landscape) {
		if (landscape)
			return pageCountLandscape;
		else
			return pageCountPortrait;
	}

	/**
	 * With dynamic scaling the caller gets step numbers 1..n, one per stored factor: three factors
	 * yield {1, 2, 3}. applyScale maps a step back to the stored factor. Otherwise the stored
	 * array itself is returned.
	 */
	public float[] getScaleFactors() {
		if (isDynamicScale()) {
			float[] scales = new float[scaleFactors.length];
			for (int i = 0; i < scaleFactors.length; i++) {
				scales[i] = (i + 1);
			}
			return scales;
		}
		return scaleFactors;
	}

	/**
	 * Whether or not the scale is intended to change dynamically.
	 * 
	 * Default is false which means that the scale is static.  Subclasses should
	 * override and return true if dynamic scaling is desired.
	 * 
	 * @return true if the view maps scale steps to its scale factors
	 * and false if the view uses the given scale unchanged.
	 */
	protected boolean isDynamicScale() {
		return false;
	}

	
	
	/**
	 * Static scaling returns the input unchanged; styleFamily and format are not read.
	 */
	float applyScale(float scale, String styleFamily, BookFormat format) {
		if (!isDynamicScale()) {
			return scale;
		}

		float[] scaleFactors = this.scaleFactors;
		
		// The cast truncates the step, so 2.7 selects index 1, the second factor. A step past the
		// end clamps to the last factor: 9 with three factors returns scaleFactors[2].
		int scaleIndex = (int) scale - 1;

		if (scaleIndex > (scaleFactors.length - 1)) {
			scaleIndex = scaleFactors.length - 1;
		}

		return scaleFactors[scaleIndex];
	}

	public final int getLayoutType() {
		return layoutType;
	}

	public final int getDefaultIndex() {
		return defaultIndex;
	}

	public boolean supportsSelection() {
		return false;
	}

	public boolean supportsZoom() {
		return false;
	}

	public boolean supportsBookmarks() {
		return false;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public boolean supportsAnnotations() {
		return false;
	}

	public void setCurrentPage(com.amazon.kindlepreview.common.reader.structs.Page currentPage) {
		this.currentPage = currentPage;
	}

	public abstract void initialize();

	public abstract List<Chapter> getChapters();

	/**
	 * Converts the numeric locale id to a lower-case language tag and delegates to the string
	 * overload.
	 */
	public String getLocalizedText(int lcid, boolean debug, boolean dumpText) {
		return getLocalizedText(LanguageTag.fromLCID(lcid).toLowerCase(),
				debug, dumpText);
	}

	/**
	 * Base views have no localized text and return null; subclasses override this to supply it.
	 */
	public String getLocalizedText(String languageTag, boolean debug,
			boolean dumpJson) {
		return null;
	}

	public abstract List<com.amazon.kindlepreview.common.reader.structs.Page> getPages();

	public abstract com.amazon.kindlepreview.common.reader.structs.Page getDefaultPage();

	public ReaderContext getContext() {
		return context;
	}

	public float[] getAlternateScales() {
		return alternateScales;
	}

	public String getSource() {
		return source;
	}

	public String getExtra() {
		return extra;
	}
	
	/**
	 * Only a paged view can zoom. This returns the same result as canZoomIn while zoomIndex stays
	 * within bounds.
	 */
	public boolean hasNextZoomLevel(){
		if(paged == true && zoomIndex != zoomLevels.length - 1){
			return true;
		}
		return false;
	}

	/**
	 * Stepping past either end is absorbed by setZoomIndex's clamping, so extra steps leave the
	 * zoom at the first or last level.
	 */
	public void stepZoom(boolean isForward){
		
		if(isForward){
			setZoomIndex(zoomIndex+1);
		}
		else{
			setZoomIndex(zoomIndex-1);
		}
		
	}
	/**
	 * Clamps rather than rejects: -1 becomes 0 and any index at or past the end becomes the last
	 * index.
	 */
	private void setZoomIndex(int index){
		
		if(index < 0){
			this.zoomIndex = 0;
		}
		else if(index >= zoomLevels.length){
			this.zoomIndex = zoomLevels.length - 1;
		}
		else{
			this.zoomIndex = index;
		}
	}
	
	/**
	 * Picks the first level not below the request, so the levels should be ascending for this to
	 * be the smallest match. Example: levels {50, 100, 150} and 120 selects 150; 200 matches
	 * nothing and falls through to the last level, also 150.
	 */
	public void setZoomAtLeast(int desiredLevel){
		
		for(int i = 0; i < zoomLevels.length; i++){
			if(zoomLevels[i] >= desiredLevel){
				setZoomIndex(i);
				return;
			}
		}
		
		setZoomIndex(zoomLevels.length - 1);
	}
	
	public int getCurrentZoom(){
		return zoomLevels[zoomIndex];
	}
	
	public boolean canZoomIn(){
		if(paged == true && zoomIndex < zoomLevels.length - 1){
			return true;
		}
		return false;
	}
	
	public boolean canZoomOut(){
		if(paged == true && zoomIndex > 0){
			return true;
		}
		return false;
	}

}
