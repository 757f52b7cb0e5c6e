/*
 * Builds a table from a stream of calls, then sizes, positions, draws and queries it. Content
 * arrives through beginLine, addCell, addContent, pushStyle, addSpacer, endCell and endLine.
 * Missing lines and cells are opened implicitly, and spans are recorded as wrapped placeholder
 * cells so that each row's cell list lines up by column. layoutColumns pads every row to
 * maxCellCount, measures the cells and sets cellWidth and left, which the later content layout of
 * each row uses. Row heights and tops are worked out lazily the first time getTop or
 * getLayoutHeight is called, and the draw, decoration, mark and fragment methods act only on rows
 * that are already laid out.
 */
package com.dalvilix.layout;

import com.dalvilix.search.TagAndAttributeStack;
import com.dalvilix.search.StyleStack;
import com.dalvilix.reader.content.search.style.StyleState;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.mobi.reader.util.VectorUtils;

import java.util.Vector;

public class TableLayout {
	/**
	 * True from layoutCells until endCell. While it is set, content goes into currentCell instead
	 * of opening an implicit cell.
	 */
	private boolean cellsBuilt = false;
	private boolean lineStarted = false;
	/**
	 * Set only when ensureCell opened the cell implicitly, so that the next addCell closes it
	 * through finishPendingCell before starting its own cell.
	 */
	private boolean cellPending = false;
	/**
	 * Set when ensureLine opened a line implicitly. beginLine closes such a line before starting
	 * its own, while an explicitly begun line is left as it is.
	 */
	private boolean lineAutoOpened = false;
	private boolean ready = false;
	private Vector lines;
	private Row currentLine;
	private Cell currentCell;
	/**
	 * Largest cell count of any row, placeholders included. layoutColumns pads every row to this
	 * count and sizes its column arrays by it.
	 */
	private int maxCellCount;
	/**
	 * Handed to each content cell as its inner padding.
	 */
	private int borderWidth;
	private int width;
	private int height;
	/**
	 * Gap between cells and between rows. It is also the number of nested border rectangles each
	 * cell draws.
	 */
	private int spacing;
	private int topPadding;
	private int cellPadding;
	private int bottomPadding;
	/**
	 * Table width hint, possibly flagged as a percentage; resolvePercent resolves it in
	 * layoutColumns.
	 */
	private int maxWidthHint;
	/**
	 * -1 means no table background, so beginLine and drawRows keep the background they were given.
	 */
	private int backgroundColor = -1;
	private int borderColor = -1;
	private StyleState textStyle;
	private ImageFactory graphics;
	private TagAndAttributeStack attributes;
	private int totalWidth;
	/**
	 * Written as a side result by locate and getLastLineIndex and read back through
	 * getTotalHeight.
	 */
	private int totalHeight;
	private PageEngine.IntFilter resolver;

	public TableLayout(ImageFactory graphics, PageEngine.IntFilter resolver) {
		this.lines = new Vector();
		this.graphics = graphics;
		this.resolver = resolver;
		this.attributes = new TagAndAttributeStack();
		this.ready = false;
	}

	public boolean isReady() {
		return this.ready;
	}

	public void setAttribute(short tagId, StyleStack style, int value) {
		this.attributes.addTag(tagId, style, value);
	}

	public void setIntAttribute(short tagId, int value) {
		this.attributes.closeTag(tagId, value);
	}

	public TagAndAttributeStack getAttributes() {
		return this.attributes;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setCellPadding(int cellPadding) {
		this.cellPadding = cellPadding;
	}

	public void setTopPadding(int topPadding) {
		this.topPadding = topPadding;
	}

	public void setBottomPadding(int bottomPadding) {
		this.bottomPadding = bottomPadding;
	}

	public void setTextStyle(StyleState textStyle) {
		this.textStyle = textStyle;
	}

	public void setMaxWidthHint(int maxWidthHint) {
		this.maxWidthHint = maxWidthHint;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * Appends to currentLine, in order: placeholders for a span coming down from the row above,
	 * the new cell itself, then placeholders for the new cell's own column span. The new cell
	 * becomes currentCell.
	 */
	private final void layoutCells(int colSpan, int rowSpan, int widthHint, int background, int alignment, int flags) {
		this.cellsBuilt = true;
		// A background of -1 falls back to the line's background.
		if (background == -1)
			background = this.currentLine.getBackground();
		// The row above is checked at the index where the new cell will land. For example, a cell
		// above with colSpan 2 and rowSpan 3 adds placeholders (2,2) and (1,2) here; on the next
		// line those placeholders yield (2,1) and (1,1), and after that the chain stops because
		// rowSpan - 1 reaches 0.
		Cell trailingCell = getPreviousLineCell(this.currentLine.getCellCount());
		if (trailingCell != null && trailingCell.rowSpan - 1 > 0) {
			for (int k = 0; k < trailingCell.colSpan; k++) {
				Cell spacer = new Cell(trailingCell.colSpan - k, trailingCell.rowSpan - 1, this.borderWidth, 0, -1, 0,
						true, flags, this.textStyle);
				this.currentLine.addCell(spacer);
			}
		}
		Cell cell = new Cell(colSpan, rowSpan, this.borderWidth, widthHint, background, alignment, false, flags,
				this.textStyle);
		this.currentLine.addCell(cell);
		if (this.currentLine.getCellCount() > this.maxCellCount)
			this.maxCellCount = this.currentLine.getCellCount();
		// A cell with colSpan 3 is followed by placeholders with colSpan 2 and 1, each keeping the
		// cell's rowSpan, so later column indexes line up across rows.
		if (colSpan > 1) {
			for (int k = 0; k < colSpan - 1; k++) {
				Cell spacer = new Cell(colSpan - 1 - k, rowSpan, this.borderWidth, 0, -1, 0, true, flags,
						this.textStyle);
				this.currentLine.addCell(spacer);
				if (this.currentLine.getCellCount() > this.maxCellCount)
					this.maxCellCount = this.currentLine.getCellCount();
			}
		}
		this.currentCell = cell;
	}

	/**
	 * Closes an implicitly opened cell, makes sure a line exists, then adds the cell. An
	 * explicitly added cell stays open until endCell, so later content goes into it.
	 */
	public void addCell(int colSpan, int rowSpan, int widthHint, int background, int alignment, int flags) {
		finishPendingCell();
		ensureLine();
		layoutCells(colSpan, rowSpan, widthHint, background, alignment, flags);
	}

	/**
	 * Opens a 1x1 cell whose flags are the given value when no cell has been built since the last
	 * endCell, and marks it pending so the next addCell ends it. If a cell is already open,
	 * nothing changes.
	 */
	private void ensureCell(int flags) {
		ensureLine();
		if (!this.cellsBuilt) {
			this.cellPending = true;
			layoutCells(1, 1, 0, -1, 0, flags);
		}
	}

	/**
	 * After this, the next pushStyle, or addContent with content that is not dropped, opens a
	 * fresh implicit cell.
	 */
	public void endCell() {
		this.currentCell = null;
		this.cellsBuilt = false;
		this.cellPending = false;
	}

	private void finishPendingCell() {
		if (this.cellPending)
			endCell();
	}

	/**
	 * Rows are only ever appended at the end, so an open currentLine is the last row;
	 * getPreviousLineCell depends on that.
	 */
	private void startLine(int background) {
		Log.log(2, "add line");
		this.lineStarted = true;
		TableLayout.Row row = new TableLayout.Row(this, background);
		this.lines.addElement(row);
		this.currentLine = row;
	}

	/**
	 * Only an implicitly opened line is closed here; the background falls back to the table
	 * background when -1 is passed.
	 */
	public void beginLine(int background, int endPos) {
		endAutoLine(endPos);
		if (background == -1)
			background = this.backgroundColor;
		startLine(background);
	}

	private void ensureLine() {
		if (!this.lineStarted) {
			this.lineAutoOpened = true;
			startLine(-1);
		}
	}

	/**
	 * Stores endPos on the open line for findLineAt and getLineEndPosition. With no open line, the
	 * position is dropped.
	 */
	public void endLine(int endPos) {
		Log.log(2, "close line");
		if (this.currentLine != null)
			this.currentLine.setEndPosition(endPos);
		this.currentLine = null;
		this.lineStarted = false;
		this.lineAutoOpened = false;
	}

	private void endAutoLine(int endPos) {
		if (this.lineAutoOpened)
			endLine(endPos);
	}

	/**
	 * Looks at the second-to-last row, which is the row above the open one. Returns null when
	 * there are fewer than two rows or when that row has no cell at index.
	 */
	private TableLayout.Cell getPreviousLineCell(int index) {
		int size = this.lines.size();
		if (size <= 1)
			return null;
		TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(size - 2);
		if (index >= row.getCellCount())
			return null;
		return row.getCell(index);
	}

	/**
	 * Finds row by a linear equals search and returns the row after it, or null when row is last
	 * or is not in the table.
	 */
	private TableLayout.Row nextLine(TableLayout.Row row) {
		TableLayout.Row next = null;
		int size = this.lines.size();
		int i;
		for (i = 0; i < size; i++) {
			if (this.lines.elementAt(i).equals(row))
				break;
		}
		if (i < size - 1)
			next = (TableLayout.Row) this.lines.elementAt(i + 1);
		return next;
	}

	/**
	 * Searches from the end and returns the row before row, or null when row is first or is not in
	 * the table.
	 */
	private TableLayout.Row previousLine(TableLayout.Row row) {
		TableLayout.Row previous = null;
		int i = this.lines.size() - 1;
		while (i >= 0) {
			if (this.lines.elementAt(i).equals(row))
				break;
			i--;
		}
		if (i >= 1)
			previous = (TableLayout.Row) this.lines.elementAt(i - 1);
		return previous;
	}

	public void addContent(LayoutElement element, StyleState style) {
		// Breakable text of kind 0 is dropped when no cell is open, so whitespace between
		// cells does not create implicit cells. The cast assumes every breakable element is a
		// TextElement.
		if (this.currentCell == null && element.isBreakable() && ((TextElement) element).kind == 0)
			return;
		// The element's checked book position becomes the flags of any implicit cell opened here.
		ensureCell(element.getBookPositionChecked());
		this.currentCell.addElement(element, style);
	}

	public int getLineCount() {
		return this.lines.size();
	}

	public int getMaxCellCount() {
		return this.maxCellCount;
	}

	/**
	 * Works in phases, and each phase depends on the one before: clamp spans and pad rows, measure
	 * cells, gather per-column min, max and hint, reconcile spanning cells, choose column widths
	 * against availableWidth, then set each cell's width and left position.
	 */
	public void layoutColumns(int availableWidth) {
		// The table-level hint only affects the branch where all maxima fit.
		int hintWidth = resolvePercent(this.maxWidthHint, availableWidth);
		int lineCount = getLineCount();
		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(lineIndex);
			// After this loop every row holds exactly maxCellCount cells, because no row can
			// exceed that count. Later loops rely on this when they call getCell for every column.
			for (int col = 0; col < getMaxCellCount(); col++) {
				if (col < row.getCellCount()) {
					TableLayout.Cell cell = row.getCell(col);
					// A rowSpan reaching past the last row is cut down. With 3 rows, a cell in row
					// 1 with rowSpan 5 ends with rowSpan 2.
					if (lineIndex + cell.rowSpan > lineCount)
						cell.rowSpan = lineCount - lineIndex;
				} else {
					row.addCell(new TableLayout.Cell(1, 1, this.spacing, 0, -1, 0, true, -1, this.textStyle));
				}
			}
		}
		// Wrapped placeholders keep zero widths and are skipped in the column statistics.
		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(lineIndex);
			for (int col = 0; col < getMaxCellCount(); col++) {
				TableLayout.Cell cell = row.getCell(col);
				if (!cell.isWrapped())
					cell.measure();
			}
		}
		int[] colMin = new int[getMaxCellCount()];
		int[] colMax = new int[getMaxCellCount()];
		int[] colHint = new int[getMaxCellCount()];
		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(lineIndex);
			for (int col = 0; col < getMaxCellCount(); col++) {
				TableLayout.Cell cell = row.getCell(col);
				if (!cell.isWrapped() && cell.colSpan == 1) {
					if (cell.minWidth > colMin[col])
						colMin[col] = cell.minWidth;
					if (cell.maxWidth > colMax[col])
						colMax[col] = cell.maxWidth;
					int hint = resolvePercent(cell.widthHint, availableWidth);
					if (hint > colHint[col])
						colHint[col] = hint;
				} else if (!cell.isWrapped() && cell.colSpan != 1) {
					// A spanning cell feeds its column's min, max and hint only while that column
					// has no value yet. The inner scan then checks every line from the first and
					// looks for any unwrapped single-span cell in the column; if one exists, that
					// cell sets the column instead.
					int canGrow = 1;
					if (colMin[col] == 0 || colMax[col] == 0) {
						for (int k = 0; k < this.lines.size(); k++) {
							TableLayout.Cell other = ((TableLayout.Row) this.lines.elementAt(k)).getCell(col);
							if (!other.isWrapped() && other.colSpan == 1) {
								canGrow = 0;
								break;
							}
						}
						if (canGrow != 0) {
							if (cell.minWidth > colMin[col])
								colMin[col] = cell.minWidth;
							if (cell.maxWidth > colMax[col])
								colMax[col] = cell.maxWidth;
							int hint = resolvePercent(cell.widthHint, availableWidth);
							if (hint > colHint[col])
								colHint[col] = hint;
						}
					}
				}
			}
		}
		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(lineIndex);
			for (int col = 0; col < getMaxCellCount(); col++) {
				TableLayout.Cell cell = row.getCell(col);
				// Compares a spanning cell with the columns it covers. If the columns already need
				// more, the cell's own min or max is raised to their sum. Otherwise the nonzero
				// columns are scaled up in proportion.
				if (!cell.isWrapped() && cell.colSpan > 1) {
					int sumMin = 0;
					int sumMax = 0;
					for (int k = 0; k < cell.colSpan; k++) {
						sumMin += colMin[col + k];
						sumMax += colMax[col + k];
					}
					if (sumMin > cell.minWidth) {
						cell.minWidth = sumMin;
					} else {
						// Example: columns of 30 and 50 (sum 80) under a cell whose minWidth is
						// 120 become 30*120/80 = 45 and 50*120/80 = 75. A sum of 0 means every
						// column is 0, so the division is never reached.
						for (int k = 0; k < cell.colSpan; k++) {
							if (colMin[col + k] != 0)
								colMin[col + k] = colMin[col + k] * cell.minWidth / sumMin;
						}
					}
					if (sumMax > cell.maxWidth) {
						cell.maxWidth = sumMax;
					} else {
						for (int k = 0; k < cell.colSpan; k++) {
							if (colMax[col + k] != 0)
								colMax[col + k] = colMax[col + k] * cell.maxWidth / sumMax;
						}
					}
				}
			}
		}
		// Each total is one leading gap plus each column with its trailing gap. Three columns with
		// minima 10, 20, 30 and spacing 2 give 2 + 12 + 22 + 32 = 68. These totals are taken
		// before hints raise any minima.
		int minTotal = this.spacing;
		int maxTotal = this.spacing;
		for (int k = 0; k < getMaxCellCount(); k++) {
			minTotal = minTotal + colMin[k] + this.spacing;
			maxTotal = maxTotal + colMax[k] + this.spacing;
		}
		// A hint below the column minimum cannot be met, so it is dropped, and that column counts
		// at its minimum in hintTotal.
		for (int k = 0; k < getMaxCellCount(); k++) {
			if (colHint[k] < colMin[k])
				colHint[k] = 0;
		}
		int hintTotal = this.spacing;
		for (int k = 0; k < getMaxCellCount(); k++) {
			if (colHint[k] > 0)
				hintTotal = hintTotal + colHint[k] + this.spacing;
			else
				hintTotal = hintTotal + colMin[k] + this.spacing;
		}
		// Hints are honoured together or not at all. If they fit, each hinted column's minimum
		// becomes its hint and the maximum is raised to at least that. Otherwise every hint is
		// cleared, which also disables the hint rescaling further down.
		if (hintTotal <= availableWidth) {
			for (int k = 0; k < getMaxCellCount(); k++) {
				if (colHint[k] > colMin[k]) {
					colMin[k] = colHint[k];
					if (colMax[k] < colMin[k])
						colMax[k] = colMin[k];
				}
			}
		} else {
			for (int k = 0; k < getMaxCellCount(); k++)
				colHint[k] = 0;
		}
		int[] colWidth = new int[getMaxCellCount()];
		Log.log(2, "TableMinWidth:" + minTotal + " TableMaxWidth:" + maxTotal + " ScreenWidth:" + availableWidth
				+ " pMinTableWidth:" + hintWidth);
		// If the minima already fill the space, the table keeps its minima and may be wider than
		// availableWidth. If the maxima fit, columns take their maxima. Otherwise each column is
		// interpolated between its min and max.
		if (minTotal >= availableWidth) {
			for (int k = 0; k < getMaxCellCount(); k++)
				colWidth[k] = colMin[k];
		} else if (maxTotal <= availableWidth) {
			for (int k = 0; k < getMaxCellCount(); k++)
				colWidth[k] = colMax[k];
			// With a table hint, columns without a hint share what remains of the hint after the
			// hinted columns, in proportion to their maximum widths. flexTotal is nonzero whenever
			// a column is rescaled, because that column's own width is part of it.
			if (hintWidth > 0) {
				int remaining = hintWidth;
				int flexTotal = 0;
				for (int k = 0; k < getMaxCellCount(); k++) {
					if (colHint[k] == 0)
						flexTotal += colWidth[k];
					else
						remaining -= colWidth[k];
				}
				// pad is spacing divided by the column count, rounded up. Spacing 5 over 3 columns
				// gives 2, which is then taken off each rescaled column wider than that.
				int pad = this.spacing / getMaxCellCount();
				if (this.spacing % getMaxCellCount() != 0)
					pad++;
				for (int k = 0; k < getMaxCellCount(); k++) {
					if (colHint[k] == 0 && colWidth[k] != 0) {
						colWidth[k] = colWidth[k] * remaining / flexTotal;
						if (colWidth[k] > pad)
							colWidth[k] -= pad;
					}
				}
			}
		} else {
			// range is positive here, because minTotal < availableWidth < maxTotal. Example: a
			// column with min 10 and max 50, extra 20 and range 40 gets 10 + 40*20/40 = 30. With
			// spacing 2 over 3 columns, gap is 1 + 2 = 3, giving 27.
			int extra = availableWidth - minTotal;
			int range = maxTotal - minTotal;
			int pad = this.spacing / getMaxCellCount();
			if (this.spacing % getMaxCellCount() != 0)
				pad++;
			int gap = pad + this.spacing;
			for (int k = 0; k < getMaxCellCount(); k++) {
				int diff = colMax[k] - colMin[k];
				colWidth[k] = colMin[k] + diff * extra / range;
				if (colWidth[k] > gap)
					colWidth[k] -= gap;
			}
		}
		// A spanning cell also covers the gaps between its columns. Widths 40 and 60 with spacing
		// 2 give cellWidth 102.
		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(lineIndex);
			for (int col = 0; col < getMaxCellCount(); col++) {
				TableLayout.Cell cell = row.getCell(col);
				if (!cell.isWrapped()) {
					if (cell.colSpan > 1) {
						int sum = 0;
						for (int k = 0; k < cell.colSpan; k++)
							sum += colWidth[col + k];
						cell.cellWidth = sum + this.spacing * (cell.colSpan - 1);
					} else {
						cell.cellWidth = colWidth[col];
					}
				}
			}
		}
		// Left positions are the same in every row. pos ends as spacing plus the sum of (width +
		// spacing) over all columns, and that value is stored in totalWidth.
		int pos = 0;
		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(lineIndex);
			pos = this.spacing;
			for (int col = 0; col < getMaxCellCount(); col++) {
				TableLayout.Cell cell = row.getCell(col);
				if (!cell.isWrapped())
					cell.left = pos;
				pos = pos + colWidth[col] + this.spacing;
			}
		}
		this.totalWidth = pos;
	}

	/**
	 * A negative y selects the end of the table: getLastLineIndex returns the row count and sets
	 * totalHeight to the bottom of the last row.
	 */
	public int locate(int rowIndex, int y, int x) {
		if (y < 0)
			return getLastLineIndex();
		return locateFrom(rowIndex, y, x);
	}

	/**
	 * Rows up to rowIndex only move topOffset to their bottom edge. Rows after it measure their
	 * bottom relative to that offset in lastOffset. Calling getTop and getLayoutHeight here lays
	 * out rows that are not yet laid out.
	 */
	private int locateFrom(int rowIndex, int y, int x) {
		if (y < 0)
			y = -y;
		TableLayout.Row row = null;
		int topOffset = 0;
		int lastOffset = 0;
		int searching = 1;
		int found = 0;
		int size = this.lines.size();
		// A row is taken as found when its bottom, by both height and maxHeight and relative to
		// topOffset, lies above y, or when its height plus spacing reaches x. While found has not
		// passed rowIndex, rows are taken regardless, and the scan stops at the first row after
		// that which fails both tests.
		for (int k = 0; k < size && searching != 0; k++) {
			row = (TableLayout.Row) this.lines.elementAt(k);
			if (rowIndex >= 0 && k <= rowIndex)
				topOffset = row.getTop() + row.getLayoutHeight();
			else
				lastOffset = row.getTop() + row.getLayoutHeight() - topOffset;
			boolean inRow = row.overlapsHeight(-topOffset, 0, 0, y);
			if (inRow || row.withinReach(x)) {
				found = k;
			} else if (found <= rowIndex) {
				found = k;
				searching = 1;
			} else {
				searching = 0;
			}
		}
		// totalHeight records the offset used by the caller. It holds y itself when more lines
		// follow found, and otherwise the extent of the last line.
		if (hasLineAfter(found))
			this.totalHeight = y;
		else
			this.totalHeight = lastOffset;
		return found;
	}

	/**
	 * Returns the first row's height plus spacing when that is at least y and limit exceeds y, and
	 * -1 otherwise or when there are no rows.
	 */
	public int getInitialOffset(int limit, int y) {
		int result = -1;
		if (this.lines.size() > 0) {
			int candidate = ((TableLayout.Row) this.lines.elementAt(0)).getLayoutHeight() + this.spacing;
			if (candidate >= y && limit > y)
				result = candidate;
		}
		return result;
	}

	/**
	 * Lays out every row through getTop, stores the bottom of the last row in totalHeight (0 when
	 * empty), and returns the number of rows.
	 */
	public int getLastLineIndex() {
		TableLayout.Row row = null;
		int total = 0;
		int outRow = -1;
		int size = this.lines.size();
		int index;
		for (index = 0; index < size; index++) {
			row = (TableLayout.Row) this.lines.elementAt(index);
			total = row.getTop() + row.getLayoutHeight();
		}
		this.totalHeight = total;
		return index;
	}

	/**
	 * Bottom edge of the row, which lays it out if needed, or 0 for an index out of range.
	 */
	public int getLineEnd(int index) {
		int lineEnd = 0;
		if (index >= 0 && index < this.lines.size()) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(index);
			lineEnd = row.getTop() + row.getLayoutHeight();
		}
		return lineEnd;
	}

	public final int getTotalWidth() {
		return this.totalWidth;
	}

	public final int getTotalHeight() {
		return this.totalHeight;
	}

	/**
	 * Lines are drawn in order until one reports it was not drawn. The return value is the last
	 * line index that was drawn, or -1 if none. A backgroundColor other than -1 replaces the background
	 * passed in.
	 */
	public int drawRows(Canvas2 canvas, int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop, int clipRight,
			int clipBottom, int background) {
		if (this.backgroundColor != -1)
			background = this.backgroundColor;
		boolean keepGoing = true;
		int lastDrawn = -1;
		int size = this.lines.size();
		for (int k = 0; k < size && keepGoing; k++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(k);
			// Row.draw returns false for a row that is not laid out or that fails its clip test,
			// so drawing stops at the first such row. Rows must therefore be laid out before
			// drawing.
			keepGoing = row.draw(canvas, background, offsetX, offsetY, x, y, clipLeft, clipTop, clipRight, clipBottom);
			if (keepGoing)
				lastDrawn = k;
		}
		return lastDrawn;
	}

	/**
	 * Only laid-out rows that pass Row.overlaps are visited; within them, each cell does its own
	 * clip test before taking the decorations.
	 */
	public void setDecorations(Vector vector, int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop,
			int clipRight, int clipBottom) {
		int size = this.lines.size();
		for (int k = 0; k < size; k++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(k);
			if (row.laidOut && row.overlaps(offsetY, y, clipTop, clipBottom))
				row.setDecorations(vector, offsetX, offsetY, x, y, clipLeft, clipTop, clipRight, clipBottom);
		}
	}

	/**
	 * Uses the same row and cell filtering as setDecorations, so the mark reaches every visible
	 * laid-out cell.
	 */
	public void addMark(Triple triple, int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop,
			int clipRight, int clipBottom) {
		int size = this.lines.size();
		for (int k = 0; k < size; k++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(k);
			if (row.laidOut && row.overlaps(offsetY, y, clipTop, clipBottom))
				row.addMark(triple, offsetX, offsetY, x, y, clipLeft, clipTop, clipRight, clipBottom);
		}
	}

	public void layoutFragments(int fragmentOffset, int rowOffset, int offsetX, int offsetY, int x, int y, int clipLeft,
			int clipTop, int clipRight, int clipBottom) {
		int size = this.lines.size();
		for (int k = 0; k < size; k++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(k);
			if (row.laidOut && row.overlaps(y, offsetY, clipTop, clipBottom)) {
				// fragmentOffset and rowOffset advance by each cell's counts, so fragments and rows
				// from successive cells get consecutive, non-overlapping index ranges.
				for (int index = 0; index < getMaxCellCount(); index++) {
					TableLayout.Cell cell = row.getCell(index);
					if (!cell.isWrapped() && cell.isLaidOut()
							&& cell.overlaps(x, y, offsetX, offsetY, clipLeft, clipTop, clipRight, clipBottom)) {
						cell.layoutFragments(fragmentOffset, rowOffset, cell.left + x + offsetX, cell.top + y + offsetY);
						rowOffset += cell.getRows().size();
						fragmentOffset += cell.getFragments().size();
					}
				}
			}
		}
	}

	/**
	 * Only laid-out content cells own a renderer, so placeholders and cells not yet laid out are
	 * skipped.
	 */
	public void resetCaches() {
		int size = this.lines.size();
		for (int k = 0; k < size; k++) {
			TableLayout.Row row = (TableLayout.Row) this.lines.elementAt(k);
			for (int index = 0; index < getMaxCellCount(); index++) {
				TableLayout.Cell cell = row.getCell(index);
				if (!cell.isWrapped() && cell.isLaidOut())
					cell.resetCache();
			}
		}
	}

	/**
	 * Results are concatenated in row order; each row contributes its visible laid-out cells from
	 * left to right.
	 */
	public Vector getFragments(int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop, int clipRight,
			int clipBottom) {
		Vector vector = new Vector();
		int size = this.lines.size();
		for (int k = 0; k < size; k++) {
			VectorUtils.addAll(vector, ((TableLayout.Row) this.lines.elementAt(k)).getFragments(offsetX, offsetY, x, y,
					clipLeft, clipTop, clipRight, clipBottom));
		}
		return vector;
	}

	public Vector getRows(int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop, int clipRight,
			int clipBottom) {
		Vector vector = new Vector();
		int size = this.lines.size();
		for (int k = 0; k < size; k++) {
			VectorUtils.addAll(vector, ((TableLayout.Row) this.lines.elementAt(k)).getRows(offsetX, offsetY, x, y,
					clipLeft, clipTop, clipRight, clipBottom));
		}
		return vector;
	}

	public Vector getBlocks(int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop, int clipRight,
			int clipBottom) {
		Vector vector = new Vector();
		int size = this.lines.size();
		for (int k = 0; k < size; k++) {
			VectorUtils.addAll(vector, ((TableLayout.Row) this.lines.elementAt(k)).getBlocks(offsetX, offsetY, x, y,
					clipLeft, clipTop, clipRight, clipBottom));
		}
		return vector;
	}

	/**
	 * Reading the top lays out that row if needed, and through previousLine every row above it
	 * too.
	 */
	public int getLineStart(int index) {
		int result = -1;
		if (this.lines.size() > 0 && index >= 0 && index < this.lines.size())
			result = ((TableLayout.Row) this.lines.elementAt(index)).getTop();
		return result;
	}

	/**
	 * Returns the style of the last range part pushed into the open cell, or null if it has none.
	 * A cell has to be open, since currentCell is dereferenced.
	 */
	LinkElement getCurrentStyle() {
		return this.currentCell.getStyle();
	}

	/**
	 * Unlike addSpacer, this opens an implicit cell when none is open, so a style pushed between
	 * cells starts a new cell.
	 */
	public void pushStyle(LinkElement style, int value) {
		ensureCell(value);
		this.currentCell.pushStyle(style, value);
	}

	/**
	 * With no open cell, the value is discarded rather than opening a cell.
	 */
	public void addSpacer(int value) {
		if (this.currentCell == null)
			return;
		this.currentCell.addSpacer(value);
	}

	/**
	 * True for any index before the last row, including a negative index, provided the table has
	 * rows.
	 */
	public boolean hasLineAfter(int index) {
		boolean result = false;
		if (this.lines.size() > 0 && index < this.lines.size() - 1)
			result = true;
		return result;
	}

	/**
	 * Applies the same test as hasLineAfter.
	 */
	public boolean hasRowAfter(int index) {
		boolean result = false;
		if (this.lines.size() > 0 && index < this.lines.size() - 1)
			result = true;
		return result;
	}

	/**
	 * Returns 0 for an index out of range, and -1 when the row has no element in any content cell.
	 */
	public int getLineFirstPosition(int index) {
		int count = 0;
		if (index >= 0 && index < this.lines.size())
			count = ((TableLayout.Row) this.lines.elementAt(index)).getFirstIndex();
		return count;
	}

	public int getLineLastPosition(int index) {
		int count = 0;
		if (index >= 0 && index < this.lines.size())
			count = ((TableLayout.Row) this.lines.elementAt(index)).getLastIndex();
		return count;
	}

	public int getLineEndPosition(int index) {
		int count = 0;
		if (index >= 0 && index < this.lines.size())
			count = ((TableLayout.Row) this.lines.elementAt(index)).getEndPosition();
		return count;
	}

	/**
	 * Returns -1 when there are no lines or position is before the first line's start, and -2 when
	 * position is past the last line's end. Otherwise it returns the first line whose stored end
	 * position is greater than position.
	 */
	public int findLineAt(int position) {
		int result = -1;
		int count = 0;
		int size = this.lines.size();
		if (size == 0)
			return result;
		if (position < getLineFirstPosition(0))
			return result;
		if (position > getLineLastPosition(size - 1))
			return result - 1;
		// If position is not past the last element position but is at or beyond every stored end
		// position, result stays -1.
		for (int index = 0; index < size; index++) {
			if (position < ((TableLayout.Row) this.lines.elementAt(index)).getEndPosition()) {
				result = index;
				break;
			}
		}
		return result;
	}

	// Values flagged as percentages are resolved against the available width.
	private int resolvePercent(int value, int available) {
		// With the flag set and 50 left after clearing it, an available width of 300 gives 50 *
		// 300 / 100 = 150. Negative values and unflagged values come back unchanged.
		if (value >= 0 && (value & StyleState.FLAG_MID) != 0)
			value = (value & ~StyleState.FLAG_MID) * available / 100;
		return value;
	}

	/**
	 * Clears the laid-out flags of every row and cell, so the next getTop or getLayoutHeight lays
	 * the rows out again with new content layouts and renderers.
	 */
	public void resetLines() {
		int size = this.lines.size();
		for (int k = 0; k < size; k++)
			((TableLayout.Row) this.lines.elementAt(k)).reset();
	}

	/**
	 * One grid slot. Wrapped cells stand in for span coverage or row padding and have no renderer.
	 * cellHeight and contentHeight are the vertical size of the cell.
	 */
	private class Cell {
		/**
		 * elements and styles are parallel: the style at index i belongs to the element at index
		 * i.
		 */
		private Vector elements;
		private Vector styles;
		private boolean wrapped;
		public int colSpan;
		public int rowSpan;
		public int minWidth;
		public int maxWidth;
		public int left;
		public int top;
		public int cellWidth;
		public int cellHeight;
		private int background;
		private int contentHeight;
		/**
		 * Inner margin on every side; measure adds it twice to both widths, and layoutElements
		 * adds it below the content.
		 */
		private int padding;
		private int widthHint;
		private int alignment;
		private PageRenderer renderer;
		private int flags;
		/**
		 * Range styles and spacer values, each anchored at the element count at the time it was
		 * pushed, and replayed by layoutElements.
		 */
		private Vector parts;
		/**
		 * Total vertical shift already applied by updateHeight, so a later call moves the elements
		 * only by the difference.
		 */
		private int alignShift;
		private boolean laidOut = false;

		public Cell(int colSpan, int rowSpan, int padding, int widthHint, int background, int alignment, boolean wrapped,
				int flags, StyleState style) {
			this.colSpan = colSpan;
			this.rowSpan = rowSpan;
			this.elements = new Vector();
			this.styles = new Vector();
			this.padding = padding;
			this.widthHint = widthHint;
			this.alignment = alignment;
			this.wrapped = wrapped;
			this.flags = flags;
			this.parts = new Vector();
			this.background = background;
		}

		public void addElement(LayoutElement element, StyleState style) {
			this.styles.addElement(style);
			this.elements.addElement(element);
		}

		public LinkElement getStyle() {
			if (this.parts.size() > 0)
				return ((TableLayout.Cell.CellPart) this.parts.elementAt(this.parts.size() - 1)).style;
			return null;
		}

		/**
		 * Parts are anchored at the current element count, which only grows, so their start values
		 * never decrease; applyPart's in-order walk depends on this.
		 */
		public void pushStyle(LinkElement style, int end) {
			TableLayout.Cell.CellPart part = new TableLayout.Cell.CellPart(style, this.elements.size(), end);
			this.parts.addElement(part);
		}

		public void addSpacer(int value) {
			TableLayout.Cell.CellPart part = new TableLayout.Cell.CellPart(value, this.elements.size());
			this.parts.addElement(part);
		}

		/**
		 * Applies at most one part, and only if it is anchored at elementIndex. It returns the
		 * index of the next part to look at, or the same index when nothing was applied.
		 */
		private int applyPart(LayoutContext builder, int elementIndex, int partIndex) {
			if (partIndex < this.parts.size()) {
				TableLayout.Cell.CellPart part = (TableLayout.Cell.CellPart) this.parts.elementAt(partIndex);
				if (part.getStart() == elementIndex) {
					if (part.isRangeStyle())
						builder.pushStyle(part.getStyle(), part.getEnd());
					else
						builder.setValue(part.getValue());
					partIndex++;
				}
			}
			return partIndex;
		}

		/**
		 * Replays the cell into the builder: the parts anchored before each element, then that
		 * element with its own style, then a closing text element of kind 1 carrying the last
		 * style and position. Finally it records contentHeight and marks the cell laid out.
		 */
		private void layoutElements(LayoutContext builder) {
			int styleIndex = 0;
			LayoutElement last = null;
			StyleState lastStyle = null;
			int size = this.elements.size();
			int i;
			for (i = 0; i < size; i++) {
				int previous;
				// The loop repeats until applyPart makes no progress, so every part anchored at
				// the same element is applied before that element.
				do {
					previous = styleIndex;
					styleIndex = applyPart(builder, i, styleIndex);
				} while (previous != styleIndex);
				StyleState style = (StyleState) this.styles.elementAt(i);
				LayoutElement element = (LayoutElement) this.elements.elementAt(i);
				builder.setStyle(style);
				builder.addElement(element);
				last = element;
				lastStyle = style;
			}
			// Only one part anchored after the last element is applied here.
			applyPart(builder, i, styleIndex);
			if (last != null)
				builder.addElement(new TextElement(1, lastStyle.getTextStyle(), last.getBookPositionChecked()));
			// The lowest element bottom plus the padding below becomes contentHeight, which
			// layoutContent then uses as the cell's height.
			int maxBottom = this.padding;
			int size1 = builder.elements.size();
			for (int k = 0; k < size1; k++) {
				LayoutElement element = (LayoutElement) builder.elements.elementAt(k);
				if (element.getY() + element.getHeight() > maxBottom)
					maxBottom = element.getY() + element.getHeight();
			}
			this.contentHeight = maxBottom + this.padding;
			this.laidOut = true;
		}

		public void reset() {
			this.laidOut = false;
		}

		public boolean isLaidOut() {
			return this.laidOut;
		}

		private int getContentHeight() {
			return this.contentHeight;
		}

		public final boolean isWrapped() {
			return this.wrapped;
		}

		private void raiseMaxWidth(int width) {
			if (width > this.maxWidth)
				this.maxWidth = width;
		}

		/**
		 * minWidth is the widest unbreakable run. Consecutive text runs or words add
		 * up, and any other element counts alone. maxWidth is the longest run between breakable
		 * text elements of a non-zero kind. Both then get padding on both sides.
		 */
		public void measure() {
			int offset = 0;
			int size = this.elements.size();
			this.minWidth = 0;
			this.maxWidth = 0;
			int runWidth = 0;
			int runMin = 0;
			for (int k = 0; k < size; k++) {
				LayoutElement element = (LayoutElement) this.elements.elementAt(k);
				if (element.isTextRun() || element.isWord()) {
					runMin += element.getWidth();
					if (runMin > this.minWidth)
						this.minWidth = runMin;
				} else {
					runMin = 0;
					if (element.getWidth() > this.minWidth)
						this.minWidth = element.getWidth();
				}
				if (element.isBreakable() && ((TextElement) element).kind != 0) {
					raiseMaxWidth(runWidth);
					runWidth = 0;
				}
				runWidth += element.getWidth();
			}
			raiseMaxWidth(runWidth);
			this.minWidth += 2 * this.padding;
			this.maxWidth += 2 * this.padding;
		}

		/**
		 * Lays the cell's content out at cellWidth with no height limit, makes cellHeight equal to
		 * the content height, resets the alignment shift and creates the renderer. updateHeight,
		 * draw and the cache methods all need that renderer, so this must run first.
		 */
		public void layoutContent(LayoutContext builder, ImageFactory graphics, StyleState style) {
			System.currentTimeMillis();
			int maxHeight = Integer.MAX_VALUE;
			PageLayout layout = new PageLayout(graphics, this.cellWidth, maxHeight, false);
			layout.reinitFromElements(new LayoutElement[] { new TextElement(6, style.getTextStyle(), flags) }, flags,
					new TagAndAttributeStack());
			// The text box starts at padding and is cellWidth minus padding wide. A negative
			// result falls back to padding.
			int available = this.cellWidth - this.padding;
			if (available < 0)
				available = this.padding;
			builder.box.setBounds(this.padding, this.padding, available, maxHeight);
			builder.setLayout(layout, layout);
			builder.flow.reset();
			System.currentTimeMillis();
			layoutElements(builder);
			System.currentTimeMillis();
			builder.finish();
			this.cellHeight = getContentHeight();
			this.alignShift = 0;
			this.renderer = new PageRenderer();
			this.renderer.setLayout(layout);
		}

		/**
		 * Alignment 1 centres the content and 2 moves it to the bottom; other values leave it at
		 * the top. Example, centred: cellHeight 100 with content 60 shifts by 20; raising
		 * cellHeight to 120 shifts by 30 - 20 = 10 more, so alignShift becomes 30.
		 */
		public void updateHeight() {
			this.renderer.layout.height = this.cellHeight;
			switch (this.alignment) {
			case 1: {
				int offset = (this.cellHeight - getContentHeight()) / 2 - this.alignShift;
				this.alignShift += offset;
				for (int k = 0; k < this.renderer.layout.elements.size(); k++) {
					LayoutElement element = (LayoutElement) this.renderer.layout.elements.elementAt(k);
					element.setY(element.getY() + offset);
				}
				break;
			}
			case 2: {
				int offset = this.cellHeight - getContentHeight() - this.alignShift;
				this.alignShift += offset;
				for (int k = 0; k < this.renderer.layout.elements.size(); k++) {
					LayoutElement element = (LayoutElement) this.renderer.layout.elements.elementAt(k);
					element.setY(element.getY() + offset);
				}
				break;
			}
			default:
				break;
			}
		}

		/**
		 * Returns false without drawing when the cell fails its clip test. A cell background other
		 * than -1 replaces the row's background.
		 */
		public boolean draw(Canvas2 canvas, int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop,
				int clipRight, int clipBottom, int spacing, int background, int borderColor) {
			if (!overlaps(x, y, offsetX, offsetY, clipLeft, clipTop, clipRight, clipBottom))
				return false;
			if (this.background != -1) {
				background = this.background;
				// Default border colour is the background at half brightness.
				if (borderColor == -1)
					borderColor = (0xFF & background >> 16) / 2 << 16 | (0xFF & background >> 8) / 2 << 8
							| (0xFF & background >> 0) / 2;
			}
			if (borderColor == -1)
				borderColor = 0;
			canvas.setColor(borderColor);
			// Each pass draws one rectangle a pixel further out, so spacing rectangles fill the
			// gap around the cell.
			for (int border = 1; border <= spacing; border++) {
				canvas.drawRect(this.left + offsetX + x - border, this.top + offsetY + y - border,
						this.cellWidth + border * 2 - 1, this.cellHeight + border * 2 - 1);
			}
			this.renderer.drawPage(canvas, this.left + offsetX + x, this.top + offsetY + y, this.cellWidth,
					this.cellHeight, background, false);
			return true;
		}

		/**
		 * The first test is a rectangle intersection with the clip, in which touching clipRight or
		 * clipBottom still counts. The second test sets the result back to true for a cell taller
		 * than clipBottom - offsetY whose box strictly intersects the clip.
		 */
		public boolean overlaps(int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop, int clipRight,
				int clipBottom) {
			boolean result = true;
			if (offsetX + x + this.left + this.cellWidth > clipLeft && offsetY + y + this.top + this.cellHeight > clipTop) {
				if (offsetX + x + this.left > clipRight || offsetY + y + this.top > clipBottom)
					result = false;
			} else
				result = false;
			if (this.cellHeight > clipBottom - offsetY && offsetY + y + this.top < clipBottom
					&& offsetY + y + this.top + this.cellHeight > clipTop
					&& offsetX + x + this.left < clipRight
					&& offsetX + x + this.left + this.cellWidth > clipLeft)
				result = true;
			return result;
		}

		public void setDecorations(Vector vector) {
			this.renderer.layout.setDecorations(vector);
		}

		public void addMark(Triple triple) {
			this.renderer.cache.addMark(triple);
		}

		public void layoutFragments(int fragmentOffset, int rowOffset, int x, int y) {
			this.renderer.cache.layout(fragmentOffset, rowOffset, x, y);
		}

		public void resetCache() {
			this.renderer.cache.reset();
		}

		public Vector getFragments() {
			return this.renderer.cache.getFragments();
		}

		public Vector getRows() {
			return this.renderer.cache.getRows();
		}

		public Vector getBlocks() {
			return this.renderer.cache.getBlocks();
		}

		/**
		 * Either a range style with start and end (isRange true) or a plain value applied at start
		 * (isRange false).
		 */
		private class CellPart {
			private LinkElement style;
			private int start;
			private int end;
			private int value;
			private boolean isRange;

			public CellPart(LinkElement style, int start, int end) {
				this.isRange = true;
				this.style = style;
				this.start = start;
				this.end = end;
			}

			public CellPart(int value, int start) {
				this.isRange = false;
				this.value = value;
				this.start = start;
			}

			public final int getStart() {
				return this.start;
			}

			public final boolean isRangeStyle() {
				return this.isRange;
			}

			public final LinkElement getStyle() {
				return this.style;
			}

			public final int getEnd() {
				return this.end;
			}

			public final int getValue() {
				return this.value;
			}
		}
	}

	/**
	 * One table row of cells, laid out lazily. Its height is shared by every cell, and rowspan
	 * cells can push height into the rows below.
	 */
	private class Row {
		private Vector cells;
		private int background;
		/**
		 * Current row height; only grows through setLayoutHeight.
		 */
		private int height;
		/**
		 * Tallest cell height seen when the row was last laid out, including cells that span
		 * further rows.
		 */
		private int maxHeight;
		private TableLayout table = null;
		private boolean laidOut = false;
		private int top = 0;
		private int endPosition = 0;

		public Row(TableLayout table, int background) {
			this.cells = new Vector();
			this.background = background;
			this.height = 0;
			this.table = table;
			// top starts at spacing until layout sets it from the row above.
			this.top = table.spacing;
		}

		public void addCell(TableLayout.Cell cell) {
			this.cells.addElement(cell);
		}

		public int getCellCount() {
			return this.cells.size();
		}

		public TableLayout.Cell getCell(int i) {
			return (TableLayout.Cell) this.cells.elementAt(i);
		}

		public void reset() {
			this.laidOut = false;
			int size = this.cells.size();
			for (int k = 0; k < size; k++)
				getCell(k).reset();
		}

		public void setEndPosition(int endPosition) {
			this.endPosition = endPosition;
		}

		public int getBackground() {
			return this.background;
		}

		/**
		 * Lays the row out if needed. An index past the row's cells returns the row height.
		 */
		private int getCellHeight(int i) {
			int cellHeight = this.height;
			if (i < this.cells.size()) {
				if (!this.laidOut)
					layout();
				cellHeight = getCell(i).cellHeight;
			}
			return cellHeight;
		}

		/**
		 * Lays out each content cell not yet laid out, fits row and cell heights together, then
		 * places the row below the previous one. Calling previousLine's getTop lays out every row
		 * above first.
		 */
		public void layout() {
			int size = this.cells.size();
			for (int index = 0; index < size; index++) {
				TableLayout.Cell cell = getCell(index);
				if (!cell.isWrapped() && !cell.isLaidOut()) {
					LayoutContext builder = new LayoutContext(TableLayout.this.resolver);
					builder.setTextStyle(this.table.textStyle);
					builder.box.setPadding(this.table.cellPadding);
					builder.box.setTopPadding(this.table.topPadding);
					builder.box.setBottomPadding(this.table.bottomPadding);
					cell.layoutContent(builder, this.table.graphics, this.table.textStyle);
					// A single-row cell either raises the whole row, which stretches every cell,
					// or is stretched to the row height and realigned.
					if (cell.rowSpan == 1) {
						if (cell.cellHeight > this.height) {
							setLayoutHeight(cell.cellHeight);
						} else {
							cell.cellHeight = this.height;
							cell.updateHeight();
						}
					} else {
						// For a spanning cell, each following row is laid out and its height at
						// this column index is added. Without that, the span height would be
						// unknown.
						int sumHeight = 0;
						TableLayout.Row spanRow = this;
						for (int span = 1; span < cell.rowSpan; span++) {
							spanRow = this.table.nextLine(spanRow);
							spanRow.layout();
							sumHeight += spanRow.getCellHeight(index);
						}
						// Example: this row 40 high, the next row's placeholder 60 high and
						// spacing 2 give spanHeight 60 + 40 + 2 = 102.
						int spanHeight = sumHeight + (this.height + this.table.spacing * (cell.rowSpan - 1));
						if (spanHeight > cell.cellHeight) {
							cell.cellHeight = spanHeight;
							cell.updateHeight();
						} else {
							// The content is taller than the rows, so its height is split over the
							// spanned rows in proportion to their heights, with the last row
							// taking the remainder. For a 204-high cell over rows of 40 and 60
							// with spacing 2, the first row gets 40*204/102 = 80 and the second
							// 204 - 80 - 2 = 122, which sums back to 204.
							int height = cell.cellHeight;
							int used = 0;
							int k = 0;
							for (TableLayout.Row row = this; k < cell.rowSpan && row != null; k++) {
								int share = row.getLayoutHeight() * height / spanHeight;
								if (k == cell.rowSpan - 1)
									share = height - used;
								if (k != 0)
									share -= this.table.spacing;
								row.setLayoutHeight(share);
								row.raiseCellHeights(cell.rowSpan, height);
								used += share;
								row = this.table.nextLine(row);
							}
						}
					}
				}
			}
			// The row's top is the previous row's bottom plus spacing, or just spacing for the
			// first row. setTop copies it to every cell.
			TableLayout.Row prevRow = this.table.previousLine(this);
			int minTop = 0;
			if (prevRow != null)
				minTop = prevRow.getTop() + prevRow.getLayoutHeight();
			setTop(minTop + this.table.spacing);
			this.laidOut = true;
			updateMaxHeight();
		}

		public int getLayoutHeight() {
			if (!this.laidOut)
				layout();
			return this.height;
		}

		private int getTop() {
			if (!this.laidOut)
				layout();
			return this.top;
		}

		public int getEndPosition() {
			return this.endPosition;
		}

		/**
		 * Only grows: every cell shorter than the new height is raised, and laid-out content cells
		 * are realigned.
		 */
		private void setLayoutHeight(int layoutHeight) {
			if (layoutHeight > this.height) {
				int size = this.cells.size();
				for (int index = 0; index < size; index++) {
					TableLayout.Cell cell = getCell(index);
					if (layoutHeight > cell.cellHeight) {
						cell.cellHeight = layoutHeight;
						if (!cell.isWrapped() && cell.isLaidOut())
							cell.updateHeight();
					}
				}
				this.height = layoutHeight;
			}
		}

		private void updateMaxHeight() {
			int size = this.cells.size();
			for (int index = 0; index < size; index++) {
				TableLayout.Cell cell = getCell(index);
				if (cell.cellHeight > this.maxHeight)
					this.maxHeight = cell.cellHeight;
			}
		}

		/**
		 * Raises cells whose rowSpan equals rowSpan to cellHeight, realigning laid-out content
		 * cells.
		 */
		private void raiseCellHeights(int rowSpan, int cellHeight) {
			int size = this.cells.size();
			for (int index = 0; index < size; index++) {
				TableLayout.Cell cell = getCell(index);
				if (cell.rowSpan == rowSpan && cellHeight > cell.cellHeight) {
					cell.cellHeight = cellHeight;
					if (!cell.isWrapped() && cell.isLaidOut())
						cell.updateHeight();
				}
			}
		}

		private void setTop(int top) {
			int size = this.cells.size();
			for (int index = 0; index < size; index++)
				getCell(index).top = top;
			this.top = top;
		}

		/**
		 * Both tests are evaluated, because the plain or does not short-circuit. The row passes
		 * when its bottom lies above bottom, or when it is at least as tall as the clip height
		 * minus spacing.
		 */
		private boolean overlaps(int offset, int y, int top, int bottom) {
			return overlapsHeight(offset, y, top, bottom) | withinReach(bottom - top);
		}

		/**
		 * y + offset + top is compared against bottom using both height and maxHeight; if either
		 * bottom reaches bottom, the result is false.
		 */
		private boolean overlapsHeight(int offset, int y, int top, int bottom) {
			boolean result = true;
			if (y + offset + this.top + this.height >= bottom) {
				result = false;
			} else if (y + offset + this.top + this.maxHeight >= bottom) {
				result = false;
			}
			return result;
		}

		/**
		 * True when height or maxHeight plus spacing is at least distance.
		 */
		private boolean withinReach(int distance) {
			boolean result = false;
			if (this.height + TableLayout.this.spacing >= distance)
				result = true;
			if (this.maxHeight + TableLayout.this.spacing >= distance)
				result = true;
			return result;
		}

		/**
		 * Returns true for any laid-out row that passes overlaps, whatever the cells report, so
		 * drawRows goes on to the next row.
		 */
		public boolean draw(Canvas2 canvas, int background, int offsetX, int offsetY, int x, int y, int clipLeft,
				int clipTop, int clipRight, int clipBottom) {
			boolean result = false;
			if (this.laidOut && overlaps(offsetY, y, clipTop, clipBottom)) {
				int size = this.cells.size();
				for (int index = 0; index < size; index++) {
					TableLayout.Cell cell = getCell(index);
					if (!cell.isWrapped() && cell.isLaidOut())
						cell.draw(canvas, offsetX, offsetY, x, y, clipLeft, clipTop, clipRight, clipBottom,
								TableLayout.this.spacing, background, TableLayout.this.borderColor);
				}
				result = true;
			}
			return result;
		}

		public void setDecorations(Vector vector, int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop,
				int clipRight, int clipBottom) {
			// Loops over maxCellCount, so the row must already have been padded by layoutColumns.
			for (int index = 0; index < TableLayout.this.getMaxCellCount(); index++) {
				TableLayout.Cell cell = getCell(index);
				if (!cell.isWrapped() && cell.isLaidOut()
						&& cell.overlaps(x, y, offsetX, offsetY, clipLeft, clipTop, clipRight, clipBottom))
					cell.setDecorations(vector);
			}
		}

		public void addMark(Triple triple, int x, int y, int offsetX, int offsetY, int clipLeft,
				int clipTop, int clipRight, int clipBottom) {
			for (int index = 0; index < TableLayout.this.getMaxCellCount(); index++) {
				TableLayout.Cell cell = getCell(index);
				if (!cell.isWrapped() && cell.isLaidOut()
						&& cell.overlaps(x, y, offsetX, offsetY, clipLeft, clipTop, clipRight, clipBottom))
					cell.addMark(triple);
			}
		}

		public Vector getFragments(int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop, int clipRight,
				int clipBottom) {
			Vector vector = new Vector();
			if (this.laidOut && overlaps(y, offsetY, clipTop, clipBottom)) {
				int size = this.cells.size();
				for (int index = 0; index < size; index++) {
					TableLayout.Cell cell = getCell(index);
					if (!cell.isWrapped() && cell.isLaidOut()
							&& cell.overlaps(x, y, offsetX, offsetY, clipLeft, clipTop, clipRight, clipBottom))
						VectorUtils.addAll(vector, cell.getFragments());
				}
			}
			return vector;
		}

		public Vector getRows(int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop, int clipRight,
				int clipBottom) {
			Vector vector = new Vector();
			if (this.laidOut && overlaps(y, offsetY, clipTop, clipBottom)) {
				int size = this.cells.size();
				for (int index = 0; index < size; index++) {
					TableLayout.Cell cell = getCell(index);
					if (!cell.isWrapped() && cell.isLaidOut()
							&& cell.overlaps(x, y, offsetX, offsetY, clipLeft, clipTop, clipRight, clipBottom))
						VectorUtils.addAll(vector, cell.getRows());
				}
			}
			return vector;
		}

		public Vector getBlocks(int x, int y, int offsetX, int offsetY, int clipLeft, int clipTop, int clipRight,
				int clipBottom) {
			Vector vector = new Vector();
			if (this.laidOut && overlaps(y, offsetY, clipTop, clipBottom)) {
				int size = this.cells.size();
				for (int index = 0; index < size; index++) {
					TableLayout.Cell cell = getCell(index);
					if (!cell.isWrapped() && cell.isLaidOut()
							&& cell.overlaps(x, y, offsetX, offsetY, clipLeft, clipTop, clipRight, clipBottom))
						VectorUtils.addAll(vector, cell.getBlocks());
				}
			}
			return vector;
		}

		/**
		 * Book position of the first element in the first content cell that has elements, or -1.
		 * The inner loop stops after one element.
		 */
		public int getFirstIndex() {
			int result = -1;
			boolean found = false;
			int size = this.cells.size();
			for (int i = 0; i < size && !found; i++) {
				TableLayout.Cell cell = getCell(i);
				if (!cell.isWrapped()) {
					int elementCount = cell.elements.size();
					int j = 0;
					for (; j < elementCount && !found; j++) {
						found = true;
						result = ((LayoutElement) cell.elements.elementAt(j)).getBookPosition();
					}
				}
			}
			return result;
		}

		/**
		 * Checked book position of the last element in the last content cell that has elements, or
		 * -1.
		 */
		public int getLastIndex() {
			int result = -1;
			boolean found = false;
			for (int i = this.cells.size() - 1; i >= 0 && !found; i--) {
				TableLayout.Cell cell = getCell(i);
				if (!cell.isWrapped()) {
					int j = cell.elements.size() - 1;
					for (; j >= 0 && !found; j--) {
						found = true;
						result = ((LayoutElement) cell.elements.elementAt(j)).getBookPositionChecked();
					}
				}
			}
			return result;
		}
	}
}
