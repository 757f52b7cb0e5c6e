package com.dalvilix.layout;

import com.dalvilix.common.util.logging.Log;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.search.LayoutBox;
import com.dalvilix.search.TagAndAttributeStack;

import java.util.Vector;

/**
 * Lays out one screen's slice of a table.
 */
public class TableElement extends LayoutElement {

    private TableLayout table;

    private int tableStyle;

    private int screenMinX;

    private int screenMinY;

    private int screenMaxX;

    private int screenMaxY;

    private int drawOffsetX = 0;

    private int drawOffsetY = 0;

    private int lastLineDisplayed = 0;

    private int firstLineDisplayed = 0;

    /**
     * Stays -1 until a constructor sets it; both constructors always pass a value in.
     */
    private int previousPageBegin = -1;

    /**
     * Set when the first table line does not fit in the space left; read through
     * isMovedToNextScreen and reset by clearMovedToNextScreen.
     */
    private boolean movedToNextScreen = false;

    public boolean isMovedToNextScreen() {
        return movedToNextScreen;
    }

    public void clearMovedToNextScreen() {
        movedToNextScreen = false;
    }

    /**
     * Constructor of a new table element. The element is created using the following data structures :<br>
     * - table, the table whose representation must be generated as a LayoutElement<br>
     * - previousPageBegin, the position corresponding to the beginning of the first line of the table <br>
     * - pScreenMinX, pScreenMinY, pScreenMaxX, pScreenMaxY, the bounds of the screen<br>
     * - pStyleInfo, Box containing the styles of the elements of the table<br>
     * - pTableStyle, style value relative to the entire table<br>
     * - pAvailableWidth, the maximum width of the new table element<br>
     * - pAvailableHeight, the maximum height of the new table element.
     */
    public TableElement(TableLayout table, int previousPageBegin, int pScreenMinX, int pScreenMinY, int pScreenMaxX, int pScreenMaxY, LayoutBox pStyleInfo,
        int pTableStyle, int pAvailableWidth, int pAvailableHeight) {
        super();
        setStyleInfo(pStyleInfo);

        tableStyle = pTableStyle;

        this.table = table;

        screenMinX = pScreenMinX;
        screenMinY = pScreenMinY;
        screenMaxX = pScreenMaxX;
        screenMaxY = pScreenMaxY;

        drawOffsetX = 0;
        drawOffsetY = 0;

        this.previousPageBegin = previousPageBegin;

        // Computed before the columns are laid out; computeVisibleArea below may replace it.
        firstLineDisplayed = this.table.findLineAt(this.previousPageBegin);

        Log.trace("TABLE_FEATURE", "[TableElement] Creating new TableElt(" + hashCode()
            + ") with \"previous page begin\" position:" + previousPageBegin
            + " availableWidth:" + pAvailableWidth
            + " availableHeight:" + pAvailableHeight);

        // The columns must be laid out for the available width before computeVisibleArea measures
        // line heights.
        this.table.layoutColumns(pAvailableWidth);

        computeVisibleArea(pAvailableHeight);

        if (table.getTotalHeight() <= pAvailableHeight && table.getTotalWidth() <= pAvailableWidth) {
            setWidth(table.getTotalWidth());
            setHeight(table.getTotalHeight());
        } else {
            if (table.getTotalWidth() > pAvailableWidth) {
                setWidth(pAvailableWidth);
            } else {
                setWidth(table.getTotalWidth());
            }
            // A negative available height means no vertical limit, so the full table extent is
            // kept.
            if (pAvailableHeight >= 0 && table.getTotalHeight() > pAvailableHeight) {
                setHeight(pAvailableHeight);
            } else {
                setHeight(table.getTotalHeight());
            }
        }

        // If the first line of the table cannot fit in the remaining
        // space on the screen, the whole table is moved on the next screen:
        // the element only takes the space left on the current screen.

        int firstLineHeight = this.table.getInitialOffset(screenMaxY - screenMinY, pAvailableHeight);

        // Same test as in computeVisibleArea, repeated here so that firstLineDisplayed becomes -1
        // and the element only covers firstLineHeight. -1 for pAvailableHeight turns this shortcut
        // off.
        if ((firstLineHeight > 0) && (pAvailableHeight > -1)) {
            setHeight(firstLineHeight);
            firstLineDisplayed = -1;
            movedToNextScreen = true;
            Log.trace("TABLE_FEATURE",
                "[TableElement] available screen size:" + pAvailableHeight
                    + " max screen size:" + (screenMaxY - screenMinY)
                    + " first line height:" + firstLineHeight);
            Log.trace("TABLE_FEATURE",
                "[TableElement] So the first line of this table better fit on the next screen: the entire table will be moved on next screen");
        }

        Log.trace("TABLE_FEATURE", "[TableElement] new TableElt(" + hashCode() + ") created. Width:" + getWidth()
            + ". Height:" + getHeight());
    }

    /**
     * Constructor of a new table element. The element is created by copying the data and the structure of the provided
     * table element and computing its visible area again for the given height and size.
     */
    public TableElement(TableElement source, int availableHeight, int previousPageBegin,
        Size availableSize) {
        super();
        setStyleInfo(source.getStyleInfo());

        tableStyle = source.tableStyle;

        table = source.table;

        screenMinX = source.screenMinX;
        screenMinY = source.screenMinY;
        screenMaxX = source.screenMaxX;
        screenMaxY = source.screenMaxY;

        drawOffsetX = source.drawOffsetX;
        drawOffsetY = source.drawOffsetY;

        lastLineDisplayed = source.lastLineDisplayed;
        firstLineDisplayed = source.firstLineDisplayed;

        // Line indices and draw offsets are inherited from the source, but the page start is new,
        // so the visible area is computed again below.
        this.previousPageBegin = previousPageBegin;

        // A copy never starts out moved; computeVisibleArea may set the flag again.
        movedToNextScreen = false;

        Log.trace("TABLE_FEATURE", "[TableElement] Copying TableElt(" + source.hashCode()
            + ") into TableElt(" + hashCode() + ") with \"previous page begin\" position:" + previousPageBegin
            + " availableHeight:" + availableHeight
            + " inherited localDrawOffsetX:" + drawOffsetX
            + " inherited localDrawOffsetY:" + drawOffsetY
            + " inherited lastLineDisplayedIndex:" + lastLineDisplayed
            + " inherited firstLineDisplayedIndex:" + firstLineDisplayed);

        computeVisibleArea(availableHeight);

        if (table.getTotalHeight() <= availableSize.height
            && table.getTotalWidth() <= availableSize.width) {
            setWidth(table.getTotalWidth());
            setHeight(table.getTotalHeight());
        } else {
            if (table.getTotalWidth() > availableSize.width) {
                setWidth(availableSize.width);
            } else {
                setWidth(table.getTotalWidth());
            }
            // No negative-height guard here, unlike the first constructor; availableSize.height is
            // used as given.
            if (table.getTotalHeight() > availableSize.height) {
                setHeight(availableSize.height);
            } else {
                setHeight(table.getTotalHeight());
            }
        }

        Log.trace("TABLE_FEATURE", "[TableElement] TableElt(" + source.hashCode() + ") copyed into TableElt("
            + hashCode() + "). Width:" + getWidth() + ". Height:" + getHeight());
    }

    @Override
    public boolean isTable() {
        return true;
    }

    @Override
    public void draw(Canvas2 canvas, int pOffsetX, int pOffsetY) {
        Log.trace("TABLE_FEATURE", "[draw] drawing tableElt(" + hashCode()
            + ") getX()+offsetX:" + (getX() + pOffsetX) + " getY()+offsetY:"
            + (getY() + pOffsetY) + " localDrawOffsetX:" + drawOffsetX
            + " localDrawOffsetY:" + drawOffsetY
            + " pScreenMinX:" + screenMinX
            + " pScreenMinY:" + screenMinY
            + " pScreenMaxX:" + screenMaxX
            + " pScreenMaxY:" + screenMaxY);

        int lastDisplayed = this.table.drawRows(canvas, pOffsetX + getX(),
            pOffsetY + getY(), drawOffsetX, drawOffsetY, screenMinX,
            screenMinY, screenMaxX, screenMaxY, tableStyle);

        // The drawn last line should match the one predicted by computeVisibleArea. A mismatch is
        // only logged, and the drawn value replaces the prediction.
        if (lastLineDisplayed != lastDisplayed) {
            Log.log(8, "ERROR " + this
                + " the last line displayed is " + lastDisplayed
                + " and the expected last line displayed is " + lastLineDisplayed);
        }
        lastLineDisplayed = lastDisplayed;
    }

    public void setDecorations(Vector v) {
        table.setDecorations(v, getX(), getY(), drawOffsetX, drawOffsetY, screenMinX,
            screenMinY, screenMaxX, screenMaxY);
    }

    /**
     * Passes the mark on to the cells currently displayed.
     */
    public void addMark(Triple triple) {
        table.addMark(triple, getX(), getY(), drawOffsetX, drawOffsetY, screenMinX,
            screenMinY, screenMaxX, screenMaxY);
    }

    public void layoutFragments(int fragmentOffset, int rowOffset) {
        // The table coordinates and the layout offset are passed so that the cells place their
        // fragments on the screen.
        table.layoutFragments(fragmentOffset, rowOffset, getX(), getY(), drawOffsetX, drawOffsetY, screenMinX,
            screenMinY, screenMaxX, screenMaxY);
    }

    public void releaseResources() {
        table.resetCaches();
    }

    public Vector getFragments() {
        // The position must be passed to allow to convert the table objects coordinates
        // to the display coordinates.

        return table.getFragments(getX(), getY(), drawOffsetX, drawOffsetY, screenMinX,
            screenMinY, screenMaxX, screenMaxY);
    }

    public Vector getRows() {
        return table.getRows(getX(), getY(), drawOffsetX, drawOffsetY, screenMinX,
            screenMinY, screenMaxX, screenMaxY);
    }

    public Vector getBlocks() {
        return table.getBlocks(getX(), getY(), drawOffsetX, drawOffsetY, screenMinX,
            screenMinY, screenMaxX, screenMaxY);
    }

    /**
     * Returns the table width
     */
    public int getTableWidth() {
        return table.getTotalWidth();
    }

    /**
     * Returns the table height
     */
    public int getTableHeight() {
        return table.getTotalHeight();
    }

    /**
     * Returns true if the last line of the table has been drawn.
     */
    public boolean isLastLine() {
        // Delegates to hasRowAfter; the result is true when the table reports no row after the last
        // one displayed.
        return !table.hasRowAfter(lastLineDisplayed);
    }

    /**
     * Returns true if the table contains lines still to be displayed.
     */
    public boolean hasMoreLines() {
        return table.hasLineAfter(lastLineDisplayed);
    }

    /**
     * Return true if the table contains elements to be displayed.
     */
    public boolean hasContent() {
        return table.isReady();
    }

    public boolean isOverflowing() {
        boolean overflowing = false;
        int tableMaxX = getX() + table.getTotalWidth() + drawOffsetX;

        if (tableMaxX > screenMaxX) {
            overflowing = true;
        }

        return overflowing;
    }

    /**
     * Method that compute the visible area of the current element.
     * This method modifyes the values: position, firstLineDisplayed, lastLineDisplayed, drawOffsetY, height.
     */
    public void computeVisibleArea(int pAvailableHeight) {

        Log.trace("TABLE_FEATURE", "[TableElement] Computing the Visible Area of the TableElt(" + hashCode()
            + "). Max height available:" + pAvailableHeight
            + ". \"Previous page begin\" position:" + previousPageBegin);

        // If the first line of the table cannot fit in the remaining
        // space on the screen, the whole table is moved on the next screen:
        // the element only takes the space left on the current screen.

        int firstLineHeight = table.getInitialOffset(screenMaxY - screenMinY, pAvailableHeight);

        // Returns early, so firstLineDisplayed, lastLineDisplayed and drawOffsetY keep their
        // earlier values and only the element height and book position change.
        if ((firstLineHeight > 0) && (pAvailableHeight > -1)) {
            setHeight(firstLineHeight);
            setBookPosition(table.getLineFirstPosition(0));
            movedToNextScreen = true;
            Log.trace("TABLE_FEATURE", "[TableElement] computeVisibleArea: available screen size:" + pAvailableHeight
                + " max screen size:" + (screenMaxY - screenMinY)
                + " first line height:" + firstLineHeight);
            Log.trace("TABLE_FEATURE",
                "[TableElement] So the first line of this table better fit on the next screen: the entire table will be moved on next screen");
            return;
        }

        firstLineDisplayed = table.findLineAt(previousPageBegin);

        // findLineAt returns -2 past the table end, which anchors on the last line, and -1 before
        // the start, which anchors on line 0; other values are used directly.
        if (firstLineDisplayed == -2) {
            setDrawOffsetY(-table.getLineEnd(table.getLineCount() - 1));
            firstLineDisplayed = table.getLineCount() - 1;
        } else if (firstLineDisplayed == -1) {
            setDrawOffsetY(-table.getLineEnd(-1));
            firstLineDisplayed = 0;
        } else {
            // Shifts the drawing up by the end of the line before the first one shown, so that
            // line starts at the top of the element.
            setDrawOffsetY(-table.getLineEnd(firstLineDisplayed - 1));
        }
        // The search starts from the line before the first one displayed and uses the remaining
        // height with the full screen height as its bounds.
        lastLineDisplayed = table.locate(firstLineDisplayed - 1, pAvailableHeight, screenMaxY
            - screenMinY);

        int height = table.getTotalHeight();
        int lastPosition = table.getLineEndPosition(lastLineDisplayed);
        setHeight(height);
        setBookPosition(lastPosition);

        Log.trace("TABLE_FEATURE", "[TableElement] Visible Area of the TableElet(" + hashCode() + ") Computed...");
        Log.trace("TABLE_FEATURE", "[TableElement] First line displayed:" + firstLineDisplayed
            + ". Last line displayed:" + lastLineDisplayed
            + ". Last position:" + lastPosition
            + ". TableElement height:" + height);
    }

    /**
     * Updates the vertical draw offset of an already instatiated table using the value provided as parameter.
     */
    public void setDrawOffsetY(int pOffsetY) {
        Log.trace("TABLE_FEATURE", "[TableElement] Update of the DrawOffsetY of the TableElt(" + hashCode()
            + ") to the following value:" + pOffsetY);
        drawOffsetY = pOffsetY;
    }

    /**
     * Updates the horizontal draw offset of an already instatiated table using the value provided as parameter.
     */
    public void setDrawOffsetX(int pOffsetX) {
        Log.trace("TABLE_FEATURE", "[TableElement] Update of the DrawOffsetX of the TableElt(" + hashCode()
            + ") to the following value:" + pOffsetX);
        drawOffsetX = pOffsetX;
    }

    /**
     * Returns the position corresponding to the first Cell of the first displayed line of the table
     * (The call to computeVisibleArea is required beforehand).
     */
    @Override
    public int getBookPosition() {
        // Only logs; a negative index is still passed to getLineFirstPosition, so computeVisibleArea has
        // to run first.
        Log.logIf(8, firstLineDisplayed < 0, "wrong first line displayed index:" + firstLineDisplayed);
        return table.getLineFirstPosition(firstLineDisplayed);
    }

    /**
     *
     * Method that returns the real y coordinate of a table line number. This method needs the computeVisibleArea method
     * to be called before such that the y coordinates of the table correspond to the coordinates requested.
     */
    public int lineToScreenY(int pLineNb) {
        int lineStart = -1;
        int result = -1;

        // The add of getY() is required since the table
        // is not yet aligned.

        // getting the corresponding y coordinates.
        lineStart = table.getLineStart(pLineNb);
        if (lineStart >= 0) {
            // Adding the vertical offset and drawOffsetY converts a table-local line
            // start into screen space; a negative line start gives -1.
            result = lineStart + getY() + drawOffsetY;
        }

        return result;
    }

    /**
     *
     * Method that returns the y coordinate of a table line number inside the table.
     */
    public int getLocalLineY(int pLineNb) {
        int lineStart = -1;
        int result = -1;

        // getting the corresponding y coordinates.
        lineStart = table.getLineStart(pLineNb);
        if (lineStart >= 0) {
            result = lineStart;
        }

        return result;
    }

    /**
     * Returns the number of lines present in the table.
     */
    public int getLineCount() {
        return table.getLineCount();
    }

    /**
     * Returns the position corresponding to the first element of the line corresponding to
     * the input number.
     */
    public int getLinePosition(int pLineNb) {
        return table.getLineFirstPosition(pLineNb);
    }

    /**
     * Returns the index of the line containing the input position.
     */
    public int findLineAt(int pPosition) {
        // This can return -1 or -2, as TableLayout.findLineAt does.
        return table.findLineAt(pPosition);
    }

    /**
     * Returns the first position of the table.
     */
    public int getFirstPosition() {
        return table.getLineFirstPosition(0);
    }

    /**
     * Returns the last position of the table.
     */
    public int getLastPosition() {
        return table.getLineLastPosition(table.getLineCount() - 1);
    }

    public int getAnchorCount() {
        return table.getWidth();
    }

    /**
     * Returns the html tags used in the table that have been displayed.
     */
    public TagAndAttributeStack getDisplayedTags() {
        // Getting the last position stored in the table
        int tablePosition = table.getLineEndPosition(lastLineDisplayed);
        TagAndAttributeStack figureStack = new TagAndAttributeStack(table.getAttributes());

        Log.trace("TABLE_FEATURE", "[TableElement] Displayed table lastPosition:" + tablePosition);
        Log.trace("TABLE_FEATURE", "[TableElement] Number of tag in the overhall table:" + figureStack.getDepth());

        // Tags are assumed ordered by position: the stack is cut at the first tag that opens after
        // the last displayed position, which drops that tag and all deeper ones.
        for (int i = 0; i < figureStack.getDepth(); i++) {
            if (figureStack.getTagId(i) > tablePosition) {
                figureStack.popToLevel(i);
                break;
            }
        }

        Log.trace("TABLE_FEATURE", "[TableElement] Number of tag in the currentlty displayed table:"
            + figureStack.getDepth());

        return figureStack;
    }

    /**
     * Return the internal table
     */
    public TableLayout getTable() {
        return table;
    }

}
