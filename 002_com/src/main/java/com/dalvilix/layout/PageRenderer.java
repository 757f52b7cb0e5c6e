/*
 * Draws one laid-out page and keeps geometry derived from it so that link, image and table regions
 * can be hit-tested, selected and highlighted. setLayout installs a PageLayout and resets the
 * CachedLayout. When the cache is dirty, ensureLayout rebuilds it: it runs layout, drops the
 * fragments outside marginX and marginY, and then computes the row extents. Selection reads the
 * cached regions and fragments to answer hitTest, select and selectNext, and drawPage uses the
 * cache to paint the background, marks, page content, selection boxes and cursor. All inner
 * classes share the outer layout field, so setLayout must run before drawing or selecting, and
 * clear sets that field back to null.
 */
package com.dalvilix.layout;

import com.dalvilix.mobi.reader.util.VectorUtils;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Point2;
import com.dalvilix.amazon.system.drawing.Rectangle;

import java.util.Vector;

public class PageRenderer {
    /**
     * The page being drawn. It is null until setLayout runs and again after clear. The inner
     * classes read its elements, lines, floats, width and height directly.
     */
    PageLayout layout;

    /**
     * setLayout empties this vector. CachedLayout.addMark appends to it, and drawPage passes it to
     * drawDecorations.
     */
    public final Vector blocks; //marks added through addMark(), drawn together with the page decorations

    /**
     * The object behind this field is a Selection. It works on the regions that cache builds, so a
     * reset of the cache also deactivates it and clears its index.
     */
    public final Cursor selection; //currently selected link or image region

    /**
     * Several methods cast this field to CachedLayout, so it must hold a CachedLayout instance.
     */
    public final LayoutCache cache; //data derived from the layout for drawing and selection; rebuilt when marked dirty
    public final OffsetTracker offsetTracker; //shifts the layout's elements horizontally

    /**
     * With both margins at 0, relayout keeps any fragment that has an edge inside the page area
     * from 0 up to, but not including, its width and height.
     */
    int marginX = 0; //fragments outside these margins are dropped by CachedLayout.relayout()
    int marginY = 0;

    /**
     * layout starts as null, so drawPage only logs and returns until setLayout has run.
     */
    PageRenderer() {
        blocks = new Vector();
        selection = new Selection();
        cache = new CachedLayout();
        offsetTracker = new OffsetTracker();
    }

    void setLayout(PageLayout layout) {
        /*Assigns a new layout object, clearing the marks, deactivating the selection and resetting the cache*/
        cache.reset();
        this.layout = layout;
        blocks.removeAllElements();
        selection.setActive(false);
    }

    /**
     * Draws at canvas origin 0,0. x and y are passed on unchanged.
     */
    public synchronized void draw(Canvas2 canvas, int x, int y, int color, boolean cursor) {
        drawPage(canvas, 0, 0, x, y, color, cursor);
    }

    /*draws the decorations between the cached start and end index*/
    private synchronized void drawLayout(Canvas2 canvas, int gx, int gy, int x, int y, boolean revision, boolean selected,
            int offset) {
        // updateBounds sets these indexes on each renderer that owns part of the selection. They
        // stay -1 until that happens.
        int start = cache.getStartIndex();
        int end = cache.getEndIndex();

        // Under revision the range is drawn with no Triple and unselected. Otherwise a Triple
        // carrying the offset is passed along with the selected flag. drawFragments supplies that
        // offset as the caller's first row.
        if (revision) {
            layout.drawDecoration(canvas, gx, gy, start, end, null, false);
        } else {
            layout.drawDecoration(canvas, gx, gy, start, end, new Triple(0, 0, offset), selected);
        }
    }

    /*draws the selection boxes of every layout taking part in the current selection*/
    public synchronized void drawFragments(Canvas2 canvas, int gx, int gy, int x, int y, boolean revision, boolean selected) {
        // The value is null until updateBounds runs while fragments exist, and reset sets it back
        // to null. A null value means there is nothing to draw.
        Vector layouts = cache.getSelectionBoxes();
        if (layouts == null) {
            return;
        }
        for (int k = 0; k < layouts.size(); k++) {
            Position handler = (Position) layouts.elementAt(k);
            // Each Position stores the offsets of the group's first fragment, x in row and y in
            // column, so they shift the origin of that renderer's box. The owning renderer can be
            // a different PageRenderer from this one.
            handler.getLayout().drawLayout(canvas, gx + handler.getRow(), gy + handler.getColumn(), x, y,
                    revision, selected, cache.getFirstRow());
        }
    }

    /*draws the page, optionally including the cursor of the current selection*/
    public synchronized void drawPage(Canvas2 canvas, int gx, int gy, int x, int y, int color, boolean cursor) {
        if (layout == null) {
            Log.log(8, "drawPage must not be called with layoutedPage null ");
            return;
        }

        // The order of drawing depends on whether the page is preblitted. If it is not, the area
        // is cleared, the marks are drawn under the content, and then the content is drawn. If it
        // is, the content comes first and the marks are drawn over it.
        if (!layout.isPreblitted()) {
            canvas.setColor(color);
            canvas.clearRect(gx, gy, x, y);
            layout.drawDecorations(canvas, gx, gy, blocks, false);
        }
        // The selection boxes are drawn in exactly one of the two places. Before the content: not
        // preblitted and firstRow of 0 or more, drawn with revision and selected both false. After
        // the content: every other case, with revision true when firstRow is below 0, and selected
        // true when the page is preblitted with firstRow of 0 or more.
        if (cache.getFirstRow() >= 0 && !layout.isPreblitted()) {
            drawFragments(canvas, gx, gy, x, y, false, false);
        }
        layout.drawPageClipped(canvas, gx, gy, x, y, color);
        if (layout.isPreblitted()) {
            layout.drawDecorations(canvas, gx, gy, blocks, true);
        }
        if (cache.getFirstRow() < 0 || layout.isPreblitted()) {
            boolean highlighted = (cache.getFirstRow() >= 0);
            drawFragments(canvas, gx, gy, x, y, !highlighted, highlighted);
        }
        // The cursor is drawn last so that it lies over everything else.
        if (cursor) {
            drawCursor(canvas, gx, gy, x, y);
        }
    }

    private void drawSelectionRange(Canvas2 canvas, int gx, int gy, int x, int y, LinkElement invertMode) {
        // The range runs from the LinkElement's start up to its end position. The check on the
        // order does not stop the drawing.
        int start = invertMode.getStart();
        int end = invertMode.getEndPosition();
        Log.log((start <= end), "error invertMode begin: " + start + " > end: " + end);

        layout.drawDecoration(canvas, gx, gy, start, end, null, false);
    }

    private void drawCursor(Canvas2 canvas, int gx, int gy, int x, int y) {
        // Nothing is drawn unless a region is active. The region is drawn by the renderer that
        // owns its first fragment, shifted by the offsets that fragment was measured with.
        if (selection.isActive()) {
            LinkElement item = selection.getRange();
            selection.getOwnerLayout().drawSelectionRange(canvas, gx + selection.getStartX(), gy + selection.getStartY(), x, y, item);
        }
    }

    /**
     * Unlike setLayout, clear leaves the marks in blocks. The reset runs first so that it can
     * still reach the old layout's tables.
     */
    public synchronized void clear() {
        cache.reset();
        this.layout = null;
    }

    class OffsetTracker {
        /*Keeps the horizontal offset last applied to the layout's elements*/
        private int offset = 0; //offset applied by the last shift, undone before the next one

        public void reset() { offset = 0; }

        /**
         * Moves every element that is not a table to its base x minus dx. Example: an element with
         * base x 50 gets shift(10), and 50 + 0 - 10 gives 40. A later shift(4) gives 40 + 10 - 4 =
         * 46, which is base minus 4. Returns the last table element in list order, or null if
         * there is none.
         */
        public TableElement shift(int dx) {
            TableElement table = null;
            for (int k = 0; k < layout.elements.size(); k++) {
                LayoutElement element = (LayoutElement) layout.elements.elementAt(k);
                // Each element's x is first restored by the previous offset, then moved by
                // dx, so repeated shifts do not add up. Tables are not moved but get a draw offset
                // instead.
                if (!element.isTable()) {
                    //undo the previous offset before applying the new one
                    element.setX(element.getX() + offset);
                    element.setX(element.getX() - dx);
                } else {
                    table = ((TableElement) element);
                    // A table's x stays as it is. Only its draw offset is set, so it needs no undo
                    // step.
                    table.setDrawOffsetX(-dx);
                }
            }
            // A new offset moves fragment bounds and region rects, so the cache is fully reset,
            // which also drops the selection. Repeating the same offset only marks the cache dirty
            // for a rebuild.
            if (dx != offset) {
                ((CachedLayout) cache).reset();
            } else {
                ((CachedLayout) cache).setDirty(true);
            }
            offset = dx;
            return table;
        }
    }

    public class CachedLayout implements LayoutCache {
        /**
         * relayout sets each entry's firstFragment to an index into the filtered fragments vector.
         */
        private Vector rows = null; //RowRange objects, one per row
        private Point2[] rects = null; //vertical extent of each row
        private Vector fragments = null; //Fragment objects
        private boolean dirty = true; //indicates whether recalc of cached data is needed
        private Vector blocks = null; //Region objects for links, images and tables
        private boolean hasText = false; //true if any fragment is a text fragment
        private boolean selected = false; //is data for highlighting selected words available
        private int firstRow = -1;
        private int startIndex = -1; //first element index of the selection on this layout
        private int endIndex = -1; //last element index of the selection on this layout
        private Vector selectionBoxes = null; //Position objects for drawing the selection boxes
        private int firstAnchor = -1; //fragment indexes bounding the selection, used by updateBounds()
        private int lastAnchor = -1;
        private int counter = 0;

        /**
         * Only words and text runs count as blocks here. findStart, findEnd and nextBreak group
         * runs of such elements.
         */
        private final boolean isBlock(int stelle) {
            LayoutElement elem = (LayoutElement) layout.elements.elementAt(stelle);
            return (elem.isWord() || elem.isTextRun());
        }

        private final boolean isImage(int stelle) {
            LayoutElement elem = (LayoutElement) layout.elements.elementAt(stelle);
            return elem instanceof ImageElement;
        }

        private final boolean isTable(int stelle) {
            LayoutElement block = (LayoutElement) layout.elements.elementAt(stelle);
            return block.isTable();
        }

        /**
         * For row k, scans fragments from the row's first fragment for as long as they stay on row
         * k, and keeps the smallest top and the largest bottom. Example: tops 10 and 12 with
         * bottoms 20 and 25 give Point2(10, 15), that is, the top and the inclusive bottom minus
         * top. This relies on relayout having numbered the rows and fragments consistently.
         */
        private void buildRects() {
            int count = rows.size();
            Point2[] rc = new Point2[count];
            for (int k = 0; k < count; k++) {
                RowRange row = ((RowRange) rows.elementAt(k));
                int startIndex = Integer.MAX_VALUE;
                int endIndex = 0;

                for (int off = row.getFirstFragment(); off < fragments.size(); off++) {
                    Fragment frag = (Fragment) fragments.elementAt(off);
                    if (!(frag.getRow() == k)) {
                        break;
                    }
                    if (frag.top < startIndex) {
                        startIndex = frag.top;
                    }
                    if (frag.bottom > endIndex) {
                        endIndex = frag.bottom;
                    }
                }
                // If the first fragment is not on row k, the start stays Integer.MAX_VALUE and the
                // second value is 0 minus that.
                rc[k] = new Point2(startIndex, endIndex - startIndex);
            }

            this.rects = rc;
        }

        /*lays out the page, then drops the fragments outside the margins and renumbers rows, regions and fragments*/
        public void relayout() {
            // Zero offsets make fragment indexes and row numbers start at 0 and leave bounds in
            // page coordinates, which the margin test below expects.
            layout(0, 0, 0, 0);

            // newWordIndexes maps each old fragment index to its index after filtering.
            // newRowIndexes maps each old row to its new row.
            Vector newRowIndexes = new Vector();
            Vector newWordIndexes = new Vector();

            int wordIndexDiff = 0;
            int rowIndexDiff = 0;

            //Step 1: mark the visible fragments and compute their new indexes
            for (int k = 0; k < fragments.size(); k++) {
                Fragment word = (Fragment) fragments.elementAt(k);
                // A fragment is kept when its top or bottom lies in [marginY, height - marginY)
                // and its left or right lies in [marginX, width - marginX). Example: with height
                // 100 and marginY 5, a fragment with top 2 and bottom 8 is kept because its bottom
                // is in range.
                if (((word.top >= marginY && word.top < layout.height - marginY) || (word.bottom >= marginY && word.bottom < layout.height - marginY)) && ((word.left >= marginX && word.left < layout.width - marginX) || (word.right >= marginX && word.right < layout.width - marginX))) {
                    word.visible = true;
                } else {
                    word.visible = false;
                    wordIndexDiff--;
                }
                // A dropped fragment maps to the same new index as the next kept one. Example:
                // kept, dropped, kept gives 0, 0, 1. Only kept fragments are looked up later.
                newWordIndexes.addElement((new Integer(k + wordIndexDiff)));

            }
            //Step 2: drop rows without visible fragments and point the others at their first visible fragment
            for (int r = 0, wordIndex = 0; r < rows.size(); wordIndex++)
            {
                RowRange row = (RowRange) rows.elementAt(r);
                int firstFragment = row.getFirstFragment();
                // A row ends just before the next row's first fragment; the last row runs to the
                // last fragment. This reads the first fragment of the following row before it has
                // been renumbered, so the ranges still refer to old fragment indexes.
                int lastFragment = (r < rows.size() - 1) ? ((RowRange) rows.elementAt(r + 1)).getFirstFragment() - 1 : fragments.size() - 1;

                int firstWord = -1;
                for (int window = firstFragment; window <= lastFragment; window++) {
                    if (((Fragment) fragments.elementAt(window)).visible) {
                        firstWord = window;
                        break;
                    }
                }
                if (firstWord == -1) {
                    rows.removeElementAt(r);
                    rowIndexDiff--;
                } else {
                    // The row now starts at the new index of its first kept fragment.
                    row.firstFragment = (Integer) newWordIndexes.elementAt(firstWord);
                    r++;
                }
                newRowIndexes.addElement((new Integer(wordIndex + rowIndexDiff)));

            }
            //Step 3: shift the region indexes
            for (int r = 0; r < blocks.size(); )
            {
                // Regions with no kept fragment are removed, and the rest are narrowed to their
                // first and last kept fragment. Selection indexes then refer to this shortened
                // list.
                Region block = (Region) blocks.elementAt(r);
                int start = block.getFirstFragment();
                int end = block.getLastFragment();

                int startIndex = -1;
                int endIndex = -1;

                for (int window = start; window <= end; window++) {
                    if (((Fragment) fragments.elementAt(window)).visible) {
                        if (startIndex == -1) {
                            startIndex = window;

                        }
                        endIndex = window;
                    }
                }
                if (startIndex == -1) {
                    blocks.removeElementAt(r);
                } else {
                    block.firstFragment = (Integer) newWordIndexes.elementAt(startIndex);
                    block.lastFragment = (Integer) newWordIndexes.elementAt(endIndex);
                    r++;
                }
            }
            //Step 4: drop the invisible fragments and renumber the rows of the others
            for (int k = 0; k < fragments.size(); k++) {
                Fragment word = (Fragment) fragments.elementAt(k);
                if (word.visible) {
                    // The fragment's old row number is used as the key, so the map from step 2
                    // translates it. Example: with the map 0, 0, 1, a fragment on old row 2 moves
                    // to row 1.
                    word.row = (Integer) newRowIndexes.elementAt(word.getRow());
                } else {
                    fragments.removeElementAt(k);
                    // Stepping k back makes the loop examine the fragment that slid into slot k
                    // after the removal.
                    k--;
                }
            }
        }

        /**
         * Rebuilds fragments, rows and regions from scratch. internalOffset is added to the
         * fragment indexes stored in rows and regions, userOffset to row numbers, and userX and
         * userY to the measured bounds. This lets a table continue the numbering of the page that
         * contains it.
         */
        public void layout(int internalOffset, int userOffset, int userX, int userY) {
            /*Builds the fragments, rows and regions of the layout; tables contribute their own fragments, rows and regions*/

            int linePos = 0; //index for the current row
            // A row is recorded only when the first fragment after a line start is created, so
            // lines without fragments add no row.
            boolean newLine = true;

            // ln indexes layout.lines, tw indexes layout.floats, and currtt holds the book
            // position at which the next recorded row starts.
            int ln = 0;
            int tw = 0;
            int currtt = 0;
            // This is the element index where the next line begins. It is Integer.MAX_VALUE when
            // there are no lines, so no line change ever happens.
            int nextWordIndex = (layout.lines.size() > 0) ? (Integer) layout.lines.elementAt(0) : Integer.MAX_VALUE;

            Vector openRegions = new Vector();
            int currentBlock = -1;
            fragments = new Vector();
            rows = new Vector();
            blocks = new Vector();

            if (layout.elements.size() > 0) {
                currtt = ((LayoutElement) layout.elements.elementAt(0)).getBookPosition();
            }
            // startPos jumps to the next break each time, and the loop ends when nextBreak returns
            // the same position.
            for (int startPos = 0, endPos; startPos < layout.elements.size(); startPos = endPos) {
                if (startPos >= nextWordIndex) {
                    if (!newLine) {
                        newLine = true;
                        linePos++;
                    }
                    while (startPos >= nextWordIndex && ln < layout.lines.size() - 1) {
                        ln++;
                        nextWordIndex = (Integer) layout.lines.elementAt(ln);
                    }
                    if (startPos >= nextWordIndex && ln == layout.lines.size() - 1) {
                        nextWordIndex = Integer.MAX_VALUE;
                    }
                }
                if (openRegions.size() > 0) {
                    // Walking backwards keeps removeElementAt(k) from skipping the next entry.
                    // Regions that have ended are closed at currentBlock. Regions still open move
                    // currentBlock to the index the next fragment will get.
                    for (int k = openRegions.size() - 1; k >= 0; k--) {
                        Region region = (Region) openRegions.elementAt(k);
                        LinkElement range = region.getRange();
                        if (startPos >= range.getEndPosition()) {
                            // A region ending exactly on a spacer still takes in the fragment
                            // about to be created, so its last fragment is that fragment.
                            if (startPos == range.getEndPosition() && ((LayoutElement) layout.elements.elementAt(startPos)).isSpacer()) {
                                currentBlock = fragments.size() + internalOffset;
                            }
                            region.setLastFragment(currentBlock);
                            openRegions.removeElementAt(k);
                        } else {
                            currentBlock = fragments.size() + internalOffset;
                        }
                    }
                }
                // Opens a region for each float whose start is at or before startPos. Both ends
                // start at the next fragment's index, and its rectangles, shifted by the user
                // offsets, are what hitTest checks.
                while (tw < layout.floats.size() && startPos >= (((LinkElement) layout.floats.elementAt(tw)).getStart())) {
                    currentBlock = fragments.size() + internalOffset;
                    Region block = new Region(currentBlock, currentBlock, ((LinkElement) layout.floats.elementAt(tw)), layout);
                    block.setRects(layout.getLineRectangles(block.getRange().getStart(), block.getRange().getEndPosition(), userX, userY));
                    openRegions.addElement(block);
                    blocks.addElement(block);
                    tw++;
                    //skip entries without an end position
                    while (tw < layout.floats.size() && (((LinkElement) layout.floats.elementAt(tw)).getEndPosition() == -1)) {
                        tw++;
                    }
                }
                if (((LayoutElement) layout.elements.elementAt(startPos)).isSpacer()) {
                    // The fragment spans the whole run of text elements starting here, or only
                    // this element if it is not text. Its book range runs from the previous
                    // element's position (0 at the page start) to the last element's checked
                    // position.
                    int currentBlockEndWord = isBlock(startPos) ? findEnd(startPos) : startPos;
                    int startIndex = (startPos > 0) ? ((LayoutElement) layout.elements.elementAt(startPos - 1)).getBookPosition() : 0;
                    int endIndex = ((LayoutElement) layout.elements.elementAt(currentBlockEndWord)).getBookPositionChecked();
                    Fragment fragment = new Fragment(PageRenderer.this, startPos, currentBlockEndWord, linePos + userOffset, startIndex, endIndex);
                    fragment.measure(userX, userY);

                    if (newLine) {
                        // Clamping keeps the lookup at nextWordIndex - 1 inside the list. Example:
                        // Integer.MAX_VALUE becomes the element count, so the last element is
                        // read.
                        if (nextWordIndex - 1 >= layout.elements.size()) {
                            nextWordIndex = layout.elements.size();
                        }
                        int lineEnd = ((LayoutElement) layout.elements.elementAt(nextWordIndex - 1)).getBookPositionChecked();
                        // The row records the index of this fragment, the start currtt and the
                        // book position of the line's last element.
                        rows.addElement(new RowRange(fragments.size() + internalOffset, currtt, lineEnd));
                        int s = nextWordIndex - 1;
                        if (s < layout.elements.size()) {
                            // The next row's start is found by scanning back from the line's last
                            // element to the nearest spacer. If there is none, the first element's
                            // position is used.
                            while (s >= 0 && !((LayoutElement) layout.elements.elementAt(s)).isSpacer()) {
                                s--;
                            }
                            if (s < 0) {
                                if (layout.elements.size() > 0) {
                                    currtt = ((LayoutElement) layout.elements.elementAt(0)).getBookPosition();
                                } else {
                                    currtt = 0;
                                }
                            } else {
                                currtt = ((LayoutElement) layout.elements.elementAt(s)).getBookPosition();
                            }
                        } else {
                            currtt = lineEnd;
                            Log.log(8, (ln < layout.lines.size() - 1), "error");
                        }
                    }
                    fragments.addElement(fragment);
                    newLine = false;
                } else if (isTable(startPos)) {
                    Log.log(newLine, "should have a break before a table");
                    //append the table's own fragments, rows and regions
                    TableElement table = (TableElement) layout.elements.elementAt(startPos);
                    // Passing the current fragment count and linePos lets the table number its
                    // fragments and rows after the ones already on the page.
                    table.layoutFragments(fragments.size(), linePos);

                    Vector subFragments = table.getFragments();
                    Vector subRows = table.getRows();
                    Vector subBlocks = table.getBlocks();

                    VectorUtils.addAll(fragments, subFragments);
                    VectorUtils.addAll(rows, subRows);
                    VectorUtils.addAll(blocks, subBlocks);

                    // Row numbering continues after the table's rows. newLine is left unchanged.
                    linePos += subRows.size();
                }
                endPos = nextBreak(startPos, false);
                if (endPos == startPos) {
                    break;
                }
            }
            //close the regions still open at the end of the page
            if (openRegions.size() > 0) {
                while (0 < openRegions.size()) {
                    Region region = (Region) openRegions.elementAt(0);
                    LinkElement range = region.getRange();
                    // Every region still open ends at the last fragment index recorded in
                    // currentBlock.
                    region.setLastFragment(currentBlock);
                    openRegions.removeElementAt(0);
                }
            }
            // hasText is recomputed on every layout, and it is true if any fragment starts with a
            // word or text run.
            this.hasText = false;
            for (int k = 0; k < fragments.size(); k++) {
                Fragment frag = (Fragment) fragments.elementAt(k);
                if (frag.isText()) {
                    this.hasText = true;
                }
            }
        }

        public class Region { /*range of fragments covered by a link, image or table*/
            /**
             * relayout also writes these two fields directly when it drops fragments.
             */
            private int firstFragment;
            private int lastFragment;
            private LinkElement range;
            private PageLayout layout;

            /**
             * These are Rectangle objects from getLineRectangles, and hitTest tests points against
             * them.
             */
            private Vector rects = null;

            public Region(int startIndex, int endIndex, LinkElement range, PageLayout owner)
            {
                this.firstFragment = startIndex;
                this.lastFragment = endIndex;
                this.layout = owner;
                this.range = range;
            }

            public final int getFirstFragment() { return firstFragment; }

            public final int getLastFragment() { return lastFragment; }

            public final LinkElement getRange() { return this.range; }

            public PageLayout getLayout() { return layout; }

            public final void setLastFragment(int v) { this.lastFragment = v; }

            public void setRects(Vector rects) { this.rects = rects; }

            public Vector getRects() { return this.rects; }
        }

        class RowRange { /*first fragment of a row together with the row's book positions*/
            private int firstFragment; //index of the row's first fragment
            /**
             * Only the constructor sets these two positions.
             */
            private int startPosition;
            private int endPosition;

            public RowRange(int firstFragment, int startPosition, int endPosition) {
                this.firstFragment = firstFragment;
                this.startPosition = startPosition;
                this.endPosition = endPosition;
            }

            public final int getFirstFragment() { return firstFragment; }
        }

        class Fragment { /*bounds of a run of layout elements*/
            private PageRenderer owner; //page owning the elements
            private int offsetX; //user offset passed to measure()
            private int offsetY;
            private int startIndex; //index of the first element
            private int endIndex; //index of the last element
            private int row; //row
            private int lineStart; //book position before the first element
            private int lineEnd; //book position of the last element
            /**
             * Step 1 of relayout sets this flag, and step 4 drops the fragments where it is false.
             */
            private boolean visible; //whether the fragment lies within the margins
            int left;
            int right;
            int top;
            int bottom;

            public Fragment(PageRenderer owner, int startWord, int endWord, int row, int lineStart, int lineEnd) {
                this.owner = owner;
                this.startIndex = startWord;
                this.endIndex = endWord;
                this.row = row;
                this.lineStart = lineStart;
                this.lineEnd = lineEnd;
            }

            public void measure(int userX, int userY) {
                this.offsetX = userX;
                this.offsetY = userY;
                LayoutElement word = (LayoutElement) owner.layout.elements.elementAt(startIndex);
                this.left = word.getX() + userX;
                // Bounds are inclusive, hence the -1: an element at 10 with width 5 spans
                // 10..14.
                this.right = word.getX() + word.getWidth() - 1 + userX;
                this.top = word.getY() + userY;
                this.bottom = word.getY() + word.getHeight() - 1 + userY;
                // The box grows to the union of every element in the run, so it covers the whole
                // fragment and not just its first element.
                for (int w = startIndex + 1; w <= endIndex; w++) {
                    LayoutElement val = (LayoutElement) owner.layout.elements.elementAt(w);
                    if (val.getX() + userX < left) {
                        left = val.getX() + userX;
                    }
                    if (val.getX() + val.getWidth() - 1 + userX > right) {
                        right = val.getX() + val.getWidth() - 1 + userX;
                    }
                    // This lowers top to the smallest element top.
                    if (val.getY() + userY < top) {
                        top = val.getY() + userY;
                    }
                    if (val.getY() + val.getHeight() - 1 + userY > bottom) {
                        bottom = val.getY() + val.getHeight() - 1 + userY;
                    }
                }
            }

            public final PageRenderer getOwner() { return this.owner; }

            public final int getRow() { return this.row; }

            public final int getStartIndex() { return this.startIndex; }

            public final int getEndIndex() { return this.endIndex; }

            int getOffsetX() { return this.offsetX; }

            int getOffsetY() { return this.offsetY; }

            @Override
            public String toString() { return getText().toString(); }

            /**
             * Every element in the range is cast to WordElement, so a fragment containing any
             * other element type fails with a ClassCastException. isText checks only the first
             * element.
             */
            public StringBuffer getText() {
                Log.log(isText(), "should be a text object");
                StringBuffer text = new StringBuffer();
                for (int k = startIndex; k <= endIndex; k++) {
                    WordElement word = (WordElement) owner.layout.elements.elementAt(k);
                    text.append(word.toString());
                }
                return text;
            }

            public final boolean isText() {
                LayoutElement obj = (LayoutElement) owner.layout.elements.elementAt(startIndex);
                return (obj.isWord() || obj.isTextRun());
            }
        }

        public Vector getRows() { return rows; }

        public Vector getFragments() { return fragments; }

        /**
         * If blocks is null, it is built on demand. ensureLayout relayouts only when the cache is
         * dirty, and reset always sets dirty, so a reset cache gets rebuilt here.
         */
        public Vector getBlocks() {
            if (blocks == null) {
                ((CachedLayout) cache).ensureLayout();
            }
            return blocks;
        }

        public void setDirty(boolean v) { this.dirty = v; }

        /**
         * Returns the lowest index of the run of text elements that contains startPos, or startPos
         * itself if that element is not text. Example: if elements 0 and 1 are text and 2 is not,
         * findStart(1) gives 0.
         */
        private int findStart(int startPos) {
            //step left while the elements are blocks
            int lastOK = startPos;
            for (; startPos >= 0; startPos--) {
                if (!isBlock(startPos)) {
                    break;
                }
                lastOK = startPos;
            }
            return lastOK;
        }

        /**
         * This mirrors findStart, moving upwards. It returns -1 for a negative start.
         */
        private int findEnd(int startPos) {
            if (startPos < 0) {
                return -1;
            }

            //step right while the elements are blocks
            int lastOK = startPos;
            for (; startPos < layout.elements.size(); startPos++) {
                if (!isBlock(startPos)) {
                    break;
                }
                lastOK = startPos;
            }
            return lastOK;
        }

        /*returns the start of the next block, table or image after startPos, or startPos if there is none*/
        private int nextBreak(int startPos, boolean moved) {
            int rückgabe = startPos;

            int endPos = findEnd(startPos);
            boolean loop = moved;
            do {
                endPos++;
                if (endPos >= layout.elements.size()) {
                    if (loop) {
                        endPos = 0;
                        loop = false;
                    } else {
                        return rückgabe;
                    }
                }
            } while (!(isBlock(endPos) || isTable(endPos) || isImage(endPos)));

            rückgabe = findStart(endPos);
            return rückgabe;
        }

        public boolean isSelected() { return selected; }

        /*rebuilds the cached data if it is dirty*/
        private final void ensureLayout() {
            // A null layout leaves dirty set, so the rebuild happens after the next setLayout.
            // relayout must come before buildRects, because buildRects reads the filtered rows and
            // fragments.
            if (layout == null) {
                return;
            }
            if (dirty) {
                relayout();
                buildRects();
                dirty = false;
            }
        }

        /**
         * Clearing the flag calls updateBounds, which leaves an empty box list, or no list at all
         * if there are no fragments.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            if (!selected) {
                updateBounds();
            }
        }

        public void reset() {
            if (layout != null) {
                // Table resources are released only for the layout that is current at the moment
                // of the reset.
                for (int k = 0; k < layout.elements.size(); k++) {
                    if (isTable(k)) {
                        ((TableElement) layout.elements.elementAt(k)).releaseResources();
                    }
                }
            }
            // fragments is set to null before setSelected(false), so updateBounds returns early
            // and selectionBoxes stays null. startIndex and endIndex are not touched.
            dirty = true;
            fragments = null;
            rows = null;

            rects = null;
            blocks = null;

            selectionBoxes = null;
            firstAnchor = -1;
            lastAnchor = -1;
            setSelected(false);
            selection.setActive(false);
            selection.clearSelection();
        }

        public int getFirstRow() { return firstRow; }

        /*rebuilds the selection boxes for the fragments between the two anchors*/
        public void updateBounds() {
            if (fragments == null) {
                return;
            }
            // An empty list is installed even when nothing is selected, so drawFragments then
            // draws no boxes.
            selectionBoxes = new Vector();

            if (!isSelected()) {
                return;
            }
            // The anchors may be in either order. Both must be valid indexes into fragments.
            int minimum = minIndex();
            int maximum = maxIndex();

            PageRenderer prevOwner = null;
            int currCachestartIndex = -1;
            int currCacheEndIndex = -1;
            // Consecutive fragments with the same owner form one group. Each group adds one
            // Position, at its first fragment's offsets, and writes its first and last element
            // index into the owner's cache. Example: if fragments 3 and 4 belong to A and 5 and 6
            // to B, A gets elements from 3 through 4 and B gets 5 through 6.
            for (int k = minimum; k <= maximum; k++) {
                Fragment element = (Fragment) fragments.elementAt(k);
                if (element.getOwner() != prevOwner) {
                    if (prevOwner != null) {
                        ((CachedLayout) prevOwner.cache).setStartIndex(currCachestartIndex);
                        ((CachedLayout) prevOwner.cache).setEndIndex(currCacheEndIndex);
                    }
                    prevOwner = element.getOwner();
                    selectionBoxes.addElement(new Position(prevOwner, element.getOffsetX(), element.getOffsetY()));
                    currCachestartIndex = element.getStartIndex();
                }
                currCacheEndIndex = element.getEndIndex();
            }

            // The last group is stored here, because the loop only stores a group when the owner
            // changes.
            if (prevOwner != null) {
                ((CachedLayout) prevOwner.cache).setStartIndex(currCachestartIndex);
                ((CachedLayout) prevOwner.cache).setEndIndex(currCacheEndIndex);
            }
        }

        /**
         * Either anchor may be the larger one, so the minimum and maximum are worked out here.
         */
        private int minIndex() { return firstAnchor < lastAnchor ? firstAnchor : lastAnchor; }

        private int maxIndex() { return firstAnchor < lastAnchor ? lastAnchor : firstAnchor; }

        public int getStartIndex() { return startIndex; }

        public int getEndIndex() { return endIndex; }

        private void setStartIndex(int v) { this.startIndex = v; }

        private void setEndIndex(int v) { this.endIndex = v; }

        public Vector getSelectionBoxes() { return this.selectionBoxes; }

        /**
         * Requires a non-null layout. The mark is stored in the renderer's blocks, which the
         * qualified name selects, not in this cache's region list.
         */
        public synchronized void addMark(Triple pos) {
            //pass the mark on to every table, then keep it on the renderer
            for (int k = 0; k < layout.elements.size(); k++) {
                LayoutElement element = (LayoutElement) layout.elements.elementAt(k);
                if (element.isTable()) {
                    ((TableElement) element).addMark(pos);
                }
            }
            PageRenderer.this.blocks.addElement(pos);
        }
    }

    /**
     * CachedLayout is the implementation shown, and PageRenderer casts to it in several places.
     */
    public interface LayoutCache {
        public int getFirstRow();

        public void setSelected(boolean selected);

        public boolean isSelected();

        public void reset();

        public int getStartIndex();

        public int getEndIndex();

        public Vector getSelectionBoxes();

        public void addMark(Triple start);

        /**
         * gridX and gridY correspond to CachedLayout.layout's userX and userY, which are added to
         * the fragment bounds.
         */
        public void layout(int internalOffset, int userOffset, int gridX, int gridY);

        public Vector getFragments();

        public Vector getRows();

        public Vector getBlocks();
    }

    private class Selection implements Cursor {
        private boolean active = false;
        /**
         * The value -1 means no region has been chosen. clearSelection sets it back to -1, and a
         * failed select leaves it unchanged.
         */
        private int selectedIndex = -1; //index of the selected region

        public boolean isActive() { return active; }

        public void setActive(boolean active) { this.active = active; }

        private final Vector getBlocks() {
            return cache.getBlocks();
        }

        /**
         * Returns the fragment list, which getFragment indexes.
         */
        private final Vector getRows() {
            return cache.getFragments();
        }

        private final CachedLayout.Region getRegion(int index) {
            Log.log((selectedIndex >= 0 || selectedIndex < getRegionCount()), "invalid selection");
            return (CachedLayout.Region) getBlocks().elementAt(index);
        }

        private final CachedLayout.Fragment getFragment(int index) {
            return (CachedLayout.Fragment) getRows().elementAt(index);
        }

        /**
         * The ensureLayout call makes the count match the current layout. It returns 0 while no
         * regions exist, for example when layout is null.
         */
        public int getRegionCount() {
            ((CachedLayout) cache).ensureLayout();
            if (getBlocks() == null) {
                return 0;
            }
            return getBlocks().size();
        }

        /**
         * Returns the first region, in list order, whose display type is one of the four listed
         * and one of whose rectangles contains the point. Earlier regions win where regions
         * overlap, and -1 means none matched.
         */
        public int hitTest(int x, int y) {
            ((CachedLayout) cache).ensureLayout();
            for (int j = 0; j < getRegionCount(); j++) {
                CachedLayout.Region block = getRegion(j);
                if (block.getRange().getDisplayType() == 5 || block.getRange().getDisplayType() == 3
                        || block.getRange().getDisplayType() == 0 || block.getRange().getDisplayType() == 1) {
                    Vector rects = getRegion(j).getRects();
                    for (int k = 0; rects != null && k < rects.size(); k++) {
                        Rectangle r = (Rectangle) rects.elementAt(k);
                        if (r.contains(x, y)) {
                            return j;
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * The offsets of the selected region's first fragment are the origin drawCursor uses.
         */
        public int getStartX() { return getFragmentX(selectedIndex); }

        public int getStartY() { return getFragmentY(selectedIndex); }

        private final int getFragmentX(int index) {
            return getFragment(getRegion(index).getFirstFragment()).offsetX;
        }

        private final int getFragmentY(int index) {
            return getFragment(getRegion(selectedIndex).getFirstFragment()).offsetY;
        }

        public boolean select(int index) {
            ((CachedLayout) cache).ensureLayout();
            // The word selection is cleared first, so choosing a region removes any highlighted
            // text range.
            cache.setSelected(false);
            if (index >= 0 && index < getRegionCount()) {
                selectedIndex = index;
                setActive(true);
                return true;
            }
            // An out-of-range index deactivates the cursor but keeps the previous selectedIndex.
            setActive(false);
            return false;
        }

        public int getImageId() {
            if (!isActive()) {
                return -1;
            }
            Log.log((selectedIndex >= 0 || selectedIndex < getRegionCount()), "invalid selection");
            CachedLayout.Region region = getRegion(selectedIndex);

            // For one display type, the image id comes from the element just after the range start
            // in the region's own layout. For another, it comes from the range's page index.
            // Anything else logs and returns -1.
            if (region.range.getDisplayType() == 5) {
                ImageElement href = ((ImageElement) region.getLayout().elements.elementAt(region.range.getStart() + 1));
                return href.getImageId();
            } else if (region.range.getDisplayType() == 3) {
                return region.range.getPageIndex();
            }

            Log.log(8, "getImage not on an image object");
            return -1;
        }

        public boolean selectNext() {
            ((CachedLayout) cache).ensureLayout();
            cache.setSelected(false);

            // With no regions the cursor is deactivated. Otherwise some region is always selected.
            if (getRegionCount() == 0) {
                setActive(false);
                return false;
            }
            // selectNext moves to the next region, and starts again at 0 when none was selected
            // or the last one was.
            selectedIndex++;
            if (selectedIndex < 0 || selectedIndex >= getRegionCount()) {
                selectedIndex = 0;
            }
            setActive(true);
            return true;
        }

        public LinkElement getRange() {
            // This returns null when inactive, and drawCursor calls it only when active.
            if (!isActive()) {
                return null;
            }
            return getRegion(selectedIndex).getRange();
        }

        /**
         * The owner is the renderer of the region's first fragment, which can differ from this
         * renderer.
         */
        public PageRenderer getOwnerLayout() {
            return getFragment(getRegion(selectedIndex).getFirstFragment()).getOwner();
        }

        /**
         * This resets only the index. The active flag keeps its value.
         */
        public void clearSelection() {
            selectedIndex = -1;
        }
    }

    /**
     * PageRenderer.selection is declared with this type, and Selection is the implementation
     * shown.
     */
    interface Cursor {
        public boolean isActive();

        public void setActive(boolean active);

        public int getStartX();

        public int getStartY();

        public int getRegionCount();

        public int hitTest(int x, int y);

        public boolean select(int id);

        public int getImageId();

        public boolean selectNext();

        public LinkElement getRange();

        public PageRenderer getOwnerLayout();

        public void clearSelection();
    }

    class Position {
        /*renderer taking part in a selection, with the offset to draw its selection box at*/
        private PageRenderer layout;
        /**
         * updateBounds stores the fragment's x offset in row and its y offset in column.
         * drawFragments adds them to gx and gy respectively.
         */
        private int row;
        private int column;

        public Position(PageRenderer owner, int row, int column) {
            this.layout = owner;
            this.row = row;
            this.column = column;
        }

        public PageRenderer getLayout() { return this.layout; }

        public int getRow() { return this.row; }

        public int getColumn() { return this.column; }
    }
}
