/*
 * Shows the part of a Table that fits on one page, tracking visible rows through a vertical draw
 * offset and the first and last displayed line indices. The first constructor sizes the element
 * against the page and sets moveToNextPage when the table's first line does not fit; the copying
 * constructor continues the same Table from a new previousPageBegin. Both run computeVisibleArea,
 * which resolves the first line, sets drawOffsetY and predicts the last visible line. draw then
 * stores the last line the table reports, which isEndOfTable and getVisibleTags read. Most other
 * methods delegate to the Table.
 */
package com.zalratec.core.layout;

import com.amazon.imaging.Canvas2;
import com.amazon.imaging.ImageSize;
import com.dalvilix.common.util.logging.Log;
import com.zalratec.text.Style;
import com.zalratec.text.TagList;

import java.util.Vector;

public class TableElement extends LayoutElement {
	
	private Table table;
	/**
	 * Clip bounds handed to table.draw and to the collect, highlight and get calls; max Y minus
	 * min Y is the screen height used by the overlap and last-line lookups.
	 */
	private int pScreenMinX;
	private int pScreenMinY;
	private int pScreenMaxX;
	private int pScreenMaxY;
	private int lineLimit;
	private int drawOffsetX = 0;
	/**
	 * computeVisibleArea sets it to minus the bottom of the line before the first shown one, and
	 * getLineYOnPage adds it, so earlier rows land above the element's top.
	 */
	private int drawOffsetY = 0;
	/**
	 * Set by computeVisibleArea as a prediction, then replaced after each draw by the index the
	 * table returns.
	 */
	private int lastLineDisplayed = 0;
	/**
	 * Set to -1 when the first constructor defers the table; computeVisibleArea otherwise maps
	 * findLine results -2 and -1 to the last and first line.
	 */
	private int firstLineDisplayed = 0;
	/**
	 * Document position where this part of the table starts; computeVisibleArea turns it into a
	 * line index with table.findLine.
	 */
	private int previousPageBegin = -1;
	/**
	 * Set when the table's first line overlaps the end of the available height;
	 * clearMoveToNextPage and the copying constructor are the only places that reset it.
	 */
	private boolean moveToNextPage = false;

	/**
	 * Creates the element showing the visible part of a table.
	 */
	public TableElement(Table _table, int _previousPageBegin, int _pScreenMinX, int _pScreenMinY, int _pScreenMaxX, int _pScreenMaxY, Style _style, int _pageLineLimit, int _pageWidth, int _pageHeight) {
		this.setStyle(_style);
		this.lineLimit = _pageLineLimit;
		this.table = _table;
		this.pScreenMinX = _pScreenMinX;
		this.pScreenMinY = _pScreenMinY;
		this.pScreenMaxX = _pScreenMaxX;
		this.pScreenMaxY = _pScreenMaxY;
		this.previousPageBegin = _previousPageBegin;
		this.drawOffsetX = 0;
		this.drawOffsetY = 0;
		firstLineDisplayed = table.findLine(previousPageBegin);

		Log.logFeature("TABLE_FEATURE", "[TableElement] Creating new TableElt(" + hashCode() + ") with \"previous page begin\" position:" + _previousPageBegin + " availableWidth:" + _pageWidth + " availableHeight:" + _pageHeight);

		//Let the table know what width is available to render the table data
		table.setAvailableWidth(_pageWidth);
				
		//The computeVisibleArea() method also sets the TableElement height
		computeVisibleArea(_pageHeight);

		//The whole table fits into the available width and height
		if ((table.getHeight() <= _pageHeight) && (table.getWidth() <= _pageWidth)) {
			this.setWidth(table.getWidth());
			this.setHeight(table.getHeight());
		} else { //If the table is not fitting in the available space
			//only set the TableElement as big as the current available width
			if (table.getWidth() > _pageWidth) {
				this.setWidth(_pageWidth);
			} else {
				this.setWidth(table.getWidth());
			}
			
			//only set the TableElement as big as the current available height
			if ((_pageHeight < 0) || (table.getHeight() <= _pageHeight)) {
				this.setHeight(table.getHeight());
			} else {
				this.setHeight(_pageHeight);
			}
		}

		int firstLineOverlap = 0;
		int height = -1;
		
		//Check if the first line of the table is overlapping into the truncated area.
		firstLineOverlap = table.getFirstLineOverlap(pScreenMaxY-pScreenMinY, _pageHeight);
		if ((firstLineOverlap > 0) && (_pageHeight > -1)) {
			this.setHeight(firstLineOverlap);
			height = (pScreenMaxY - pScreenMinY);
			// No line of the table is shown on this page; getFirstOffset logs when it later sees
			// this -1.
			firstLineDisplayed = -1;
			moveToNextPage = true;
			Log.logFeature("TABLE_FEATURE", "[TableElement] available screen size:" + _pageHeight + " max screen size:" + height + " first line height:" + firstLineOverlap);
			Log.logFeature("TABLE_FEATURE", "[TableElement] So the first line of this table better fit on the next screen: the entire table will be moved on next screen");
			
			//table does not fit the remaining free page space,
			//move the table as a whole on next page
		}
		Log.logFeature("TABLE_FEATURE", "[TableElement] new TableElt(" + hashCode() + ") created. Width:" + this.getWidth() + ". Height:" + this.getHeight());
	}
    
	public boolean isMovedToNextPage() {
		return moveToNextPage;
	}
	
	public void clearMoveToNextPage() {
		moveToNextPage = false;
	}

	/**
	 * Copy TableElement constructor for paging
	 */
	public TableElement(TableElement tableElt, int _pageHeight, int _previousPageBegin, ImageSize iSize) {
		// Takes style, clip bounds, offsets and line indices from the source but uses a new
		// previousPageBegin, with moveToNextPage cleared before computeVisibleArea may set it
		// again.
		this.setStyle(tableElt.getStyle());
		this.lineLimit = tableElt.lineLimit;
		this.table = tableElt.table;
		this.pScreenMinX = tableElt.pScreenMinX;
		this.pScreenMinY = tableElt.pScreenMinY;
		this.pScreenMaxX = tableElt.pScreenMaxX;
		this.pScreenMaxY = tableElt.pScreenMaxY;
		this.drawOffsetX = tableElt.drawOffsetX;
		this.drawOffsetY = tableElt.drawOffsetY;
		this.lastLineDisplayed = tableElt.lastLineDisplayed;
		this.firstLineDisplayed = tableElt.firstLineDisplayed;
		this.previousPageBegin = _previousPageBegin;
		this.moveToNextPage = false;
		
		Log.logFeature("TABLE_FEATURE", "[TableElement] Copying TableElt(" + tableElt.hashCode() + ") into TableElt(" + this.hashCode() + ") with \"previous page begin\" position:" + _previousPageBegin + " availableHeight:" + _pageHeight + " inherited localDrawOffsetX:" + drawOffsetX + " inherited localDrawOffsetY:" + drawOffsetY + " inherited lastLineDisplayedIndex:" + lastLineDisplayed + " inherited firstLineDisplayedIndex:" + firstLineDisplayed);
				
		//The computeVisibleArea() method also sets the TableElement height
		computeVisibleArea(_pageHeight);

		//The whole table fits into the available width and height
		if ((table.getHeight() <= iSize.height) && 
		    (table.getWidth() <= iSize.width)) {
			this.setWidth(table.getWidth());
			this.setHeight(table.getHeight());
		} else { //If the table is not fitting in the available space
			//only set the TableElement as big as the current available width
			if (table.getWidth() > iSize.width) {
				this.setWidth(iSize.width);
			} else {
				this.setWidth(table.getWidth());
			}
			
			//only set the TableElement as big as the current available height
			if (table.getHeight() > iSize.height) {
				this.setHeight(iSize.height);
			} else {
				this.setHeight(table.getHeight());
			}
		}
		Log.logFeature("TABLE_FEATURE", "[TableElement] TableElt(" + tableElt.hashCode() + ") copyed into TableElt(" + this.hashCode() + "). Width:" + this.getWidth() + ". Height:" + this.getHeight());
	}

	@Override
	public boolean isTable() {
		return true;
	}
	
	@Override
	public void draw(Canvas2 canvas, int page_x, int page_y) {

		Log.logFeature("TABLE_FEATURE", "[draw] drawing tableElt(" + this.hashCode() + ") getX()+offsetX:" + (this.getX()+page_x) + " getY()+offsetY:" + (this.getY()+page_y) + " localDrawOffsetX:" + drawOffsetX + " localDrawOffsetY:" + drawOffsetY + " pScreenMinX:" + pScreenMinX + " pScreenMinY:" + pScreenMinY + " pScreenMaxX:" + pScreenMaxX + " pScreenMaxY:" + pScreenMaxY);

		// Draws at page-offset coordinates; the returned index is treated as the last line
		// displayed.
		int truncFirstLine = table.draw(canvas,
				this.getX()+page_x,
				this.getY()+page_y, 
				drawOffsetX, 
				drawOffsetY, 
				pScreenMinX, 
				pScreenMinY, 
				pScreenMaxX, 
				pScreenMaxY,
				lineLimit);
		
		// A mismatch with computeVisibleArea's prediction is only logged; the drawn value then
		// replaces it.
		if (lastLineDisplayed != truncFirstLine) {
			Log.log(8, "ERROR " + this + " the last line displayed is " + truncFirstLine + " and the expected last line displayed is " + lastLineDisplayed);
		}
		lastLineDisplayed = truncFirstLine;
	}

	public void collectLines(Vector lines) {
		// Unlike draw, this and the delegating calls below pass the element's own X and Y without
		// a page offset.
		table.collectLines(lines,
				this.getX(), 
				this.getY(), 
				drawOffsetX, 
				drawOffsetY, 
				pScreenMinX, 
				pScreenMinY, 
				pScreenMaxX, 
				pScreenMaxY);
	}

	public void collectTags(TagCollector tags) {
		table.collectTags(tags, 
				this.getX(), 
				this.getY(), 
				drawOffsetX, 
				drawOffsetY, 
				pScreenMinX, 
				pScreenMinY, 
				pScreenMaxX, 
				pScreenMaxY);
	}
	
	public void highlightRange(int offsetStart, int offsetEnd) {
		table.highlightRange(offsetStart,
			    offsetEnd,
			    this.getX(), 
			    this.getY(), 
			    drawOffsetX, 
			    drawOffsetY, 
			    pScreenMinX, 
			    pScreenMinY, 
			    pScreenMaxX, 
			    pScreenMaxY);
	}

	public void clearTable() {
		table.clear();
	}

	public Vector getLines() {
		return table.getLines(
				this.getX(), 
				this.getY(), 
				drawOffsetX, 
				drawOffsetY, 
				pScreenMinX, 
				pScreenMinY, 
				pScreenMaxX, 
				pScreenMaxY);
	}
	
	public Vector getBoxes() {
		return table.getBoxes(
				this.getX(), 
				this.getY(), 
				drawOffsetX, 
				drawOffsetY, 
				pScreenMinX, 
				pScreenMinY, 
				pScreenMaxX, 
				pScreenMaxY);
	}

	public Vector getTags() {
		return table.getTags(
				this.getX(), 
				this.getY(), 
				drawOffsetX, 
				drawOffsetY, 
				pScreenMinX, 
				pScreenMinY, 
				pScreenMaxX, 
				pScreenMaxY);
	}

	public int getTableWidth() {
		return table.getWidth();		
	}

	public int getTableHeight() {
		return table.getHeight();		
	}

	public boolean isEndOfTable() {
		return table.isLastLine(lastLineDisplayed);		
	}

	public boolean isStartOfTable() {
		return table.isFirstLine(firstLineDisplayed);		
	}

	public boolean isEmpty() {
		return table.isEmpty();
	}
	
	public boolean isOverflowingX() {
		boolean overflow = false;
		
		// With X 10, table width 600, drawOffsetX -50 and pScreenMaxX 500, the right edge is 560,
		// so overflow is reported.
		if ( this.getX() + 
				  table.getWidth() + 
				  drawOffsetX > pScreenMaxX) {
			overflow = true;
		}
		return overflow;
	}

	public void computeVisibleArea(int maxHeight) {
		Log.logFeature("TABLE_FEATURE", "[TableElement] Computing the Visible Area of the TableElt(" + this.hashCode() + "). Max height available:" + maxHeight + ". \"Previous page begin\" position:" + previousPageBegin);

		int firstLineOverlap = 0;
		// A positive overlap together with a non-negative maxHeight means the table's first line
		// does not fit in the remaining height.
		firstLineOverlap = table.getFirstLineOverlap(
				pScreenMaxY - pScreenMinY,
				maxHeight);
		
		if ((firstLineOverlap > 0) && (maxHeight > -1)) {
			this.setHeight(firstLineOverlap);
			this.setPosition(table.getLinePosition(0));
			moveToNextPage = true;
			Log.logFeature("TABLE_FEATURE", "[TableElement] computeVisibleArea: available screen size:" + maxHeight + " max screen size:" + (pScreenMaxY - pScreenMinY) + " first line height:" + firstLineOverlap);
			Log.logFeature("TABLE_FEATURE", "[TableElement] So the first line of this table better fit on the next screen: the entire table will be moved on next screen");
			// The early return leaves the line indices and drawOffsetY as they were.
			return;
		} else {
			firstLineDisplayed = table.findLine(previousPageBegin);
			if (firstLineDisplayed == -2) {
				this.setDrawOffsetY(-table.getLineBottom(table.getLineCount()-1));
				firstLineDisplayed = table.getLineCount()-1;
			} else if (firstLineDisplayed == -1) {
				this.setDrawOffsetY(-table.getLineBottom(-1));
				firstLineDisplayed = 0;
			} else {
				this.setDrawOffsetY(-table.getLineBottom(firstLineDisplayed-1));
			}
			// Searches from the line before the first shown one, bounded by maxHeight and the
			// screen height.
			lastLineDisplayed = table.findLastVisibleLine(firstLineDisplayed-1, maxHeight, (pScreenMaxY - pScreenMinY));
			int tableHeight = table.getHeight();
			int endTablePosition = table.getLastPosition(lastLineDisplayed);
			// The element takes the full table height, and its position becomes the last document
			// position of the last visible line.
			this.setHeight(tableHeight);
			this.setPosition(endTablePosition);
			Log.logFeature("TABLE_FEATURE", "[TableElement] Visible Area of the TableElet(" + this.hashCode() + ") Computed...");
			Log.logFeature("TABLE_FEATURE", "[TableElement] First line displayed:" + firstLineDisplayed + ". Last line displayed:" + lastLineDisplayed + ". Last position:" + endTablePosition + ". TableElement height:" + tableHeight);
		}
	}
	
	public void setDrawOffsetY(int pLocalDrawOffsetY) {
		Log.logFeature("TABLE_FEATURE", "[TableElement] Update of the DrawOffsetY of the TableElt(" + this.hashCode() + ") to the following value:" + pLocalDrawOffsetY);
		drawOffsetY = pLocalDrawOffsetY;
	}
	
	public void setDrawOffsetX(int pLocalDrawOffsetX){
		Log.logFeature("TABLE_FEATURE", "[TableElement] Update of the DrawOffsetX of the TableElt(" + this.hashCode() + ") to the following value:" + pLocalDrawOffsetX);
		drawOffsetX = pLocalDrawOffsetX;
	}
	
	@Override
	public int getFirstOffset() {
		// On a negative index, as after a deferred table, this only logs and still asks the table
		// for that line's position.
		Log.logIf(8, (firstLineDisplayed < 0), "wrong first line displayed index:" + firstLineDisplayed);
		return table.getLinePosition(firstLineDisplayed);
	}
	
	public int getLineYOnPage(int pLineIndex) {
		int lineY = -1;
		int lineYInTable = table.getLineY(pLineIndex);

		if (lineYInTable >= 0) {
			// Example: table Y 200, element Y 50 and drawOffsetY -120 give 130; a negative table Y
			// yields -1.
			lineY = lineYInTable + this.getY() + drawOffsetY;
		}
		return lineY;
	}

	public int getLocalLineY(int pLineIndex) {
		int lineY = -1;
		int lineYInTable = table.getLineY(pLineIndex);

		if (lineYInTable >= 0) {
			lineY = lineYInTable;
		}
		return lineY;
	}

	public int getLineCount() {
		return table.getLineCount();
	}

	public int getLinePosition(int pLineIndex) {
		return table.getLinePosition(pLineIndex);
	}

	public int getLineStart(int pLineIndex) {
		return table.findLine(pLineIndex);
	}
	
	public int getTopPosition() {
		return table.getLinePosition(0);
	}
	
	public int getBottomPosition() {
		return table.getLineEndPosition(table.getLineCount()-1);
	}

	public int getTagCount() {
		return table.getTagCount();
	}
	
	public TagList getVisibleTags() {
		// just fetch the tags that are in the visible area
		int endTablePosition = table.getLastPosition(lastLineDisplayed);

		TagList tags = new TagList(table.getTagList());
		Log.logFeature("TABLE_FEATURE", "[TableElement] Displayed table lastPosition:" + endTablePosition );		
		Log.logFeature("TABLE_FEATURE", "[TableElement] Number of tag in the overhall table:" + tags.size());
		
		// Keeps tags in list order up to the first one past the end of the last visible line;
		// positions 10, 40, 90 with end 50 keep 10 and 40.
		for (int tagIndex = 0 ; tagIndex < tags.size(); tagIndex++) {
			if ( tags.getPosition(tagIndex) > endTablePosition ) {
				tags.truncateAt(tagIndex);
				break;
			}
		}
		
		Log.logFeature("TABLE_FEATURE", "[TableElement] Number of tag in the currentlty displayed table:" + tags.size());
		return tags;
	}

	public Table getTable() {
		return this.table;
	}
	
}
