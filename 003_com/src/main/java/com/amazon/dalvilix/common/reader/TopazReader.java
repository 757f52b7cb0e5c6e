/*
 * Adapts the native Topaz library to the BaseReader interface: a single shared instance holds one
 * open book handle and turns reader calls into Topaz calls on that handle. The static open reuses
 * the instance, reopens only when the path changes, and then reapplies ReaderUtils settings. Page
 * turns, probes and drawing all act on the library's position anchor, and drawing is offset by
 * margins that applyBounds also uses to shrink the view passed to setBounds. Most TopazException
 * failures are swallowed into a default value, and many interface methods are fixed stubs.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.search.ResourceHandle;
import com.amazon.dalvilix.common.search.SearchListener;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.structs.TableOfContents;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.render.Renderer;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.topazreader.Topaz;
import com.amazon.topazreader.TopazException;
import com.dalvilix.layout.BookFormatException;

import java.util.List;

public class TopazReader  extends BaseReader
{
	/**
	 * Shared across every call to the static open; it is never cleared in this class.
	 */
	private static TopazReader m_instance;
	
	private int[] fontSizes = {75, 90, 100, 120, 140, 160};
	private final int baseZoom = 100;
	
	private Renderer drawTarget;
	private String currentPath = null;

	private int viewWidth;
	private int viewHeight;
	private int marginX = 0;
	private int marginY = 0;

	/**
	 * Holds the last size passed to setFontSize, before it is converted into a Topaz zoom.
	 */
	private float zoomLevel;
	/**
	 * Native book handle returned by Topaz.openFile; every Topaz call in this class uses it.
	 */
	protected long bookHandle;

	/**
	 * Returns the shared instance after pointing it at target and listener. If a different book is
	 * already open, the old handle is released before the new one opens. Because release clears
	 * currentPath first, a failed open leaves the path null and the next call tries to open again.
	 */
	public static TopazReader open(String bookSource, String type, ReaderLayout listener, Renderer target) throws BookFormatException, BookException
	{
		if (m_instance == null)
		{
			m_instance = new TopazReader();
		}
		
		m_instance.drawTarget = target;
		m_instance.setDevice(listener);

		// An identical path string skips reopening, so the current handle and its reading position
		// are kept.
		if (m_instance.currentPath == null ||
				!m_instance.currentPath.contentEquals(bookSource))
		{
			if (m_instance.currentPath != null)
			{
				m_instance.release();
			}

			m_instance.open(bookSource, type, false);
			m_instance.currentPath = bookSource;
		}
				
		// The settings run on every call, including reuse. Most of the setters they call are
		// no-ops in this class, such as padding, paragraph spacing, font family and colour theme.
		// The margin setters do store values, and later calls read them.
		ReaderUtils.applyReaderSettings(m_instance, listener);

		return m_instance;
	}
	
	public String getStylesheetPath(){
		return PlatformUtils.getGenericBinPath("reflow.tss");
	}

	// opens document
	@Override
	public boolean open(String bookSource, String type, boolean want) throws BookFormatException, BookException
	{
		// Both the open step and the stylesheet step turn a TopazException into a
		// BookFormatException carrying the book path. The stylesheet is set only after the handle
		// exists, and true is returned only when both steps succeed.
		try
		{
			bookHandle = Topaz.openFile(bookSource, 100);
		}
		catch (TopazException e)
		{
			throw new BookFormatException("TopazException in Opening Topaz file:" + bookSource);
		}

		// apply stylesheet
		try
		{
			String stylesheetName = getStylesheetPath();
			Topaz.setStyleSheet(bookHandle, stylesheetName);
		}
		catch (TopazException e)
		{
			throw new BookFormatException("TopazException in setting Stylesheet:" + bookSource);
		}

		return true;
	}

	/**
	 * Clearing currentPath here is what makes the static open reopen the book next time; a failure
	 * to close is ignored.
	 */
	@Override
	public void release()
	{
		try
		{
			Topaz.closeFile(bookHandle);
		}
		catch (TopazException e) {}
		currentPath = null;
	}

	/**
	 * Checks whether a next page exists by turning a page and seeing whether the anchor pair
	 * changed, then puts the anchor back. Any TopazException leaves the result false.
	 */
	@Override
	public boolean canGoNext()
	{
		boolean retVal = false;
		try
		{
			int[] posTest1 = Topaz.getPositionAnchor(bookHandle);
			Topaz.nextPage(bookHandle);
			int[] posTest2 = Topaz.getPositionAnchor(bookHandle);
			if ((posTest2[0] != posTest1[0]) || (posTest2[1] != posTest1[1]))
			{
				retVal = true;
			}
			// Restoring both anchor values means this check does not move the reader when it
			// succeeds.
			Topaz.setPositionAnchor(bookHandle, posTest1[0], posTest1[1]);
		}
		catch (TopazException e) {}

		return retVal;
	}

	/**
	 * Same probe as canGoNext, but stepping back a page. The anchor is restored afterwards.
	 */
	@Override
	public boolean canGoPrevious()
	{
		boolean retVal = false;
		try
		{
			int[] posTest1 = Topaz.getPositionAnchor(bookHandle);
			Topaz.previousPage(bookHandle);
			int[] posTest2 = Topaz.getPositionAnchor(bookHandle);
			if ((posTest2[0] != posTest1[0]) || (posTest2[1] != posTest1[1]))
			{
				retVal = true;
			}
			Topaz.setPositionAnchor(bookHandle, posTest1[0], posTest1[1]);
		}
		catch (TopazException e) {}

		return retVal;
	}

	@Override
	public void gotoNextPage()
	{
		try
		{
			Topaz.nextPage(bookHandle);
		}
		catch (TopazException e) {}
	}

	@Override
	public void gotoPreviousPage()
	{
		try
		{
			Topaz.previousPage(bookHandle);
		}
		catch (TopazException e) {}
	}

	@Override
	public boolean panPage(int startX, int startY, int endX, int endY)
	{
		return false;
	}

	/**
	 * The table-of-contents check runs first, so a book without one returns false without
	 * attempting the jump.
	 */
	@Override
	public boolean gotoToc()
	{
		if(!hasTocPage()){
			return false;
		}
		try{
			Topaz.jumpToTOC(bookHandle);
			return true;
		} catch (TopazException e){
			return false;
		}
	}

    /**
     * Maps a raw value to a location as (value*3+100)/100, with 0 raised to 1. For example, 50
     * gives 250/100 = 2, 0 gives 1, and -20 gives 0, which is raised to 1.
     */
    private int anchorToZoom(int zoom)
    {
        int result = (((zoom * 3) + 100) / 100);
        if (result == 0)
        {
            result = 1;
        }

        return result;
    }

    /**
     * Works roughly as the inverse of anchorToZoom, computing (anchor*100-100)/3 with negative
     * results clamped to 0. For example, 2 gives 33, 1 gives 0, and 0 gives -33, which is clamped
     * to 0.
     */
    private int zoomToAnchor(int anchor)
    {
        int result = (((anchor * 100) - 100) / 3);
        if (result < 0)
        {
            result = 0;
        }

        return result;
    }

	@Override
	public void gotoPosition(int position)
	{
		try
		{
			Topaz.setPosition(bookHandle, position);
		}
		catch (TopazException e) {}
	}

	/**
	 * A location is turned into the first anchor value through zoomToAnchor, and -1 is passed for
	 * the second value; location 2, for example, becomes setPositionAnchor(handle, 33, -1).
	 */
	@Override
	public void gotoLocation(int location)
	{
		int px = zoomToAnchor(location);
		try
		{
			Topaz.setPositionAnchor(bookHandle, px, -1);
		}
		catch (TopazException e) {}
	}

	@Override
	public boolean gotoStartReading(boolean assumeVisualLocale)
	{
		try
		{
			Topaz.jumpToBeginning(bookHandle);
			return true;
		}
		catch (TopazException e) {};

		return false;
	}

	/**
	 * Draws whatever page is current, at the margin offset, the same way drawPage does.
	 */
	@Override
	public void showCover(Renderer target){
		int[] renderPixels = null;
		try
		{
			renderPixels = Topaz.drawPage(bookHandle);
		}
		catch (TopazException e) {}
		target.drawPixels(renderPixels, marginX, marginY);	
	}
	
	/**
	 * A page count above zero counts as having a cover; a failed query leaves -1, which gives
	 * false.
	 */
	@Override
	public boolean hasCover()
	{
		int numPages = -1;
		try
		{
			numPages = Topaz.lastPageNum(bookHandle);
		}
		catch (TopazException e) {}
		
		return numPages > 0;
	}

	@Override
	public boolean hasTocPage()
	{
		boolean retval = false;
		
		try
		{
			retval = Topaz.testTOC(bookHandle);
		}
		catch (TopazException e) {}
		
		return retval;
	}

	@Override
	public void drawPage(Renderer target)
	{
		int[] renderPixels = null;
		try
		{
			renderPixels = Topaz.drawPage(bookHandle);
		}
		catch (TopazException e) {}
		target.drawPixels(renderPixels, marginX, marginY);
	}
	



	/**
	 * Both dimensions must be the full view size on every call, because applyBounds subtracts the
	 * margins from these fields in place.
	 */
	@Override
	public void setPageSize(int viewWidth, int viewHeight)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.applyBounds();
	}
	
	/**
	 * Only paperwhiteProfile forces the margins to 50 and 40 here; every other profile keeps what
	 * the margin setters last stored. For example, 758x1024 under that profile becomes a 658x944
	 * area at origin (50,40).
	 */
	private void applyBounds()
	{
		try
		{
			if(listener == KindleSkinFactory.paperwhiteProfile)
			{
				this.marginX = 50;
				this.marginY = 40;
			}
			this.viewWidth -= this.marginX + this.marginX;
			this.viewHeight -= this.marginY + this.marginY;

			Topaz.setBounds(bookHandle, this.marginX, this.marginY, this.viewWidth, this.viewHeight);
		}
		catch (TopazException e) {}
	}

	@Override
	public boolean setDefaultParagraphSpacing(int spacing)
	{
		return false;
	}
	
	@Override
	public boolean setDefaultParagraphIndentation(int indentation)
	{
		return false;
	}
	
	/**
	 * Clamps size into the index range of the profile's per-language width table and truncates it,
	 * so 2.7 reads entry 2 and -1 reads entry 0. Under paperwhiteProfile the entry is scaled by
	 * 212/100, so 100 becomes 212.
	 */
	private float computeZoomScale(float size, String lang){
		int x[] = listener.getCharWidths(lang);
		
		// Truncate 
		if ( size >= x.length ){
			size = x.length - 1;
		}
		
		if ( size < 0 ){
			size = 0;
		}
		
		float emfac = x[(int)size];
		
		if(listener == KindleSkinFactory.paperwhiteProfile){
			emfac = emfac * 212f / 100f;
		}
		return emfac;
	}

	/**
	 * The book's base_language property chooses the width table, and the scaled value is cast to
	 * int before it is passed as the zoom.
	 */
	@Override
	public void setFontSize(float size){
		zoomLevel = size;
		try
		{
			final String currentLanguage = Topaz.getBookProperty(bookHandle, "base_language");
			float zoomScale = computeZoomScale(zoomLevel, currentLanguage);
			Topaz.setZoom(bookHandle, (int)zoomScale);
		}
		catch (TopazException e) {}
	}

	/**
	 * Stored for applyBounds and the drawing offsets; it has no effect until setPageSize runs
	 * again.
	 */
	@Override
	public void setMarginTop(int margin){
		marginY = margin;
	}

	@Override
	public void setMarginBottom(int margin){
		marginX = margin;
	}

	@Override
	public int computeOffset(Renderer renderer, int x, int y)
	{
		return -1;
	}

	@Override
	public boolean isRightToLeft() {
		return false;
	}

	@Override
	public boolean isTapHandled() {
		return false;
	}
	@Override
	public ResourceHandle getTextCursor() {
		return null;
	}

	@Override
	public void markSearchFinished(){
		return;
	}

	/**
	 * A no-op, so the theme chosen in applyReaderSettings never reaches this reader.
	 */
	@Override
	public boolean setColorTheme(Theme name){
		return false;
	}

	@Override
	public String getFixedLayout()
	{
		return null;
	}

	@Override
	public String getRegionMagnification()
	{
		return null;
	}

	@Override
	public String getOrientationLock()
	{
		return null;
	}

	@Override
	public String getFontName()
	{
		return null;
	}

	@Override
	public boolean isNextTogglablePossible()
	{
		return false;
	}

	@Override
	public boolean isPreviousTogglablePossible()
	{
		return false;
	}

	@Override
	public boolean hasTogglable()
	{
		return false;
	}

	@Override
	public boolean isReflowable()
	{
		return false;
	}

	@Override
	public boolean isTogglableOnPageTurn()
	{
		return false;
	}

	@Override
	public int getSectionPosition(boolean next)
	{
		return 0;
	}

	@Override
	public boolean hasNcx()
	{
		return false;
	}

	@Override
	public TableOfContents getToc()
	{
		return null;
	}

	@Override
	public List<Integer> getTocPositions() {
		return null;
	}

	@Override
	public int getPreviousImagePosition(int position) {
		return -1;
	}

	@Override
	public int getNextImagePosition(int position) {
		return -1;
	}

	@Override
	public String getExternalLink(){
		return null;
	}

	@Override
	public BookInfo getBookInfo(){
		return null;
	}

	@Override
	public int getLanguageCode(){
		return 0;
	}

	@Override
	public boolean isFixedLayoutBook()
	{
		return false;
	}

	@Override
	public Orientation getOrientation()
	{
		return null;
	}

	@Override
	public boolean isSearching()
	{
		return false;
	}

	@Override
	public void enableHighResolutionImages(boolean enable)
	{
		return;
	}

	@Override
	public boolean gotoEnd(){
		return false;
	}

	@Override
	public byte[] getImageData()
	{
		return null;
	}

	@Override
	public int getTotalPages()
	{
		return 0;
	}

	/**
	 * Reports 0 regardless of the open book.
	 */
	@Override
	public int getMaxPosition()
	{
		return 0;
	}

	@Override
	public int getCurrentEndPosition()
	{
		return 0;
	}

	@Override
	public boolean gotoGuideItem(Object item) {
		return false;
	}

	@Override
	public GuideInfo getGuideData()
	{
		return null;
	}

	@Override
	public int getCurrentStartPosition()
	{
		int[] pagePos = null;

		try
		{
			pagePos = Topaz.getPositionAnchor(bookHandle);
		}
		catch (TopazException e) {};

		// A failed query gives 0, the start of the book.
		return pagePos != null ? pagePos[0] : 0;
	}

	/**
	 * Goes through anchorToZoom, so position 50 maps to location 2 and position 0 maps to location
	 * 1.
	 */
	@Override
	public int getLocationForPosition(int position)
	{
		return anchorToZoom(position);
	}

	@Override
	public int getPositionForLocation(int location)
	{
		return 0;
	}
	@Override
	public void gotoFirstPage() {
	}

	@Override
	public void highlightMatch(int position) {
	}

	@Override
	public void clearHighlights() {
	}

	@Override
	public void setScale(double horiz){
	}

	@Override
	public void setDrawEnabled(boolean enabled){
	}

	@Override
	public void setFontFamily(String fontFamily){
	}

	@Override
	public boolean selectFont(String fontName)
	{
		return false;
	}

	@Override
	public void setInverted(boolean inverted)
	{
	}

	@Override
	public boolean supportsSearchList()
	{
		return false;
	}
	@Override
	public List<Integer> findWordPositions(String text, int position){
		return null;
	}

	@Override
	public List<Integer> search(String query, SearchMode mode){
		return null;
	}

	@Override
	public boolean startSearch(String query, SearchListener listener)
	{
		return false;
	}

	@Override
	public String getSnippet(int position) {
		return null;
	}

	@Override
	public String getWritingMode(){
		return null;
	}

	@Override
	public boolean isSearchIndexReady(){
		return false;
	}

	@Override
	public String getBookType(){
		return null;
	}

	@Override
	public void setPadding(int padding){
	}

	/**
	 * Taps are never consumed; 0 is returned for any arguments.
	 */
	@Override
	public int handleTap(Renderer g, int sw, int sh, boolean right, boolean cuts, boolean pad) 
	{ 
		return 0;
	}

	/**
	 * Ignored; within this class, layout bounds come only from setPageSize through applyBounds.
	 */
	@Override
	public void setTwoColumnLayout(boolean twoColumns){
	}
}
