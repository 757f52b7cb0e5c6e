/*
 * Keeps one page's placed elements and draws them, either straight to a caller's canvas or through
 * an off-screen surface that caches the finished page. drawPageClipped paints the decorations
 * first and the elements after them. Each decoration's book-position range is mapped onto element
 * indices and turned into per-line rectangles. setDecorations and reset clear the preblitted flag,
 * so the next draw repaints the cache. Static helpers manage link areas kept in a separate vector,
 * finding the newest area of a given type that has no end yet and closing it or dropping it.
 */
package com.dalvilix.layout;

import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Rectangle;
import com.dalvilix.amazon.system.drawing.Surface;
import com.dalvilix.search.LayoutBox;
import com.dalvilix.search.TagAndAttributeStack;
import com.dalvilix.common.util.logging.Log;

import java.util.Random;
import java.util.Vector;

/**
 * Holds one laid-out page: the placed elements, the decorations drawn under them, the elements
 * not yet placed, and an optional off-screen surface that caches the drawn page.
 */
public class PageLayout {
    private final boolean debugFlag = false;
    private final boolean strictFlag = true;
    /**
     * Placed elements in layout order; decoration ranges, line rectangles and drawText all address
     * them by index.
     */
    final Vector elements;
    final Vector floats;
    final Vector lines;
    final Vector areas;
    final Vector markers;
    /**
     * Set by invalidate and cleared only by reset.
     */
    private boolean invalidated;
    Vector decorations;
    /**
     * Null between reset and the next setNonInsertedElements; the stored vector is the caller's
     * own object.
     */
    private Vector nonInsertedElements;
    /**
     * Stays -1 until setNonInsertedElements supplies an index.
     */
    private int insertionIndex;
    private TagAndAttributeStack tagStack;
    private boolean preblitEnabled;
    private Surface preblitImage;
    /**
     * True only while preblitImage holds the page as last drawn; drawPageClipped then just copies
     * it.
     */
    private boolean preblitted;
    public int width;
    public int height;
    private Random random;
    PageState state;

    
    PageLayout(ImageFactory imageFactory, int pageWidth, int pageHeight) {
        this(imageFactory, pageWidth, pageHeight, true);
    }

    
    PageLayout(ImageFactory imageFactory, int pageWidth, int pageHeight, boolean preblit) {
        decorations = null;
        elements = new Vector();
        floats = new Vector();
        lines = new Vector();
        areas = new Vector();
        markers = new Vector();
        invalidated = false;
        nonInsertedElements = new Vector();
        state = new PageState();
        insertionIndex = -1;
        preblitted = false;
        width = pageWidth;
        height = pageHeight;
        preblitEnabled = preblit;
        random = new Random();
        // The seed mixes the clock with the page height and width shifted into different bits;
        // elements is still empty here, so its term adds nothing.
        long l = 0xdeadbeefdeadbeefL ^ (long) (pageHeight << 8) ^ (long) (pageWidth << 16) ^ (long) (
                elements.size() << 24);
        random.setSeed(System.currentTimeMillis() ^ l);
        // When preblit is off, preblitImage stays null and every draw goes straight to the
        // caller's canvas.
        if (preblit)
	        preblitImage = imageFactory.createSurface(pageWidth, pageHeight);
    }

    /**
     * Clears placed content, decorations and pending state but keeps width, height, preblitEnabled
     * and the preblit surface.
     */
    void reset() {
        elements.removeAllElements();
        floats.removeAllElements();
        lines.removeAllElements();
        areas.removeAllElements();
        markers.removeAllElements();
        state.reset();
        // you must call too setNonInsertedElements if you use this function
        nonInsertedElements = null;
        invalidated = false;
	// Clearing the decorations also clears preblitted.
	clearDecorations();
        insertionIndex = -1;
        tagStack = null;
        preblitted = false;
    }

    /**
     * A new surface is created only if the page already had one, so a page built without preblit
     * stays without a cache. Because reset nulls nonInsertedElements, setNonInsertedElements must
     * follow.
     */
    void resize(ImageFactory imageFactory, int pageWidth, int pageHeight) {
        reset();
        width = pageWidth;
        height = pageHeight;
        if (preblitImage != null) {
            preblitImage = imageFactory.createSurface(pageWidth, pageHeight);
	}
    }

    /**
     * The array must hold at least one element, because index 0 is read before the loop; its
     * elements are copied in order into a fresh vector that becomes the pending list, with i as
     * the insertion index.
     */
    void reinitFromElements(LayoutElement alayoutelement[], int i, TagAndAttributeStack tagandattributestack) {
        int j = alayoutelement.length;
        reset();
        Vector vector = new Vector(j);
        Log.logIf(8, alayoutelement[0] instanceof TextElement ? ((TextElement)alayoutelement[0]).kind != 6 : true, "Wrong call of page reinit");
        for (int k = 0; k < j; k++) {
            vector.addElement(alayoutelement[k]);
        }

        setNonInsertedElements(vector, i, tagandattributestack);
    }

    
    void setNonInsertedElements(Vector vector, int i, TagAndAttributeStack tagandattributestack) {
        Log.logIf(8, vector == null, "nonInsertedElements is null");
        Log.logIf(8, tagandattributestack == null, "TagAndAttributeStack is null");
        nonInsertedElements = vector;
        insertionIndex = i;
        tagStack = tagandattributestack;
    }

    
    /**
     * Reports true if any not-yet-placed element is a table; nonInsertedElements must not be
     * null here.
     */
    boolean hasUnplacedElement() {
        for (int i = 0; i < nonInsertedElements.size(); i++) {
            if (((LayoutElement)nonInsertedElements.elementAt(i)).isTable()) {
                return true;
            }
        }

        return false;
    }

    
    Vector getNonInsertedElements() {
        Log.logIf(8, nonInsertedElements == null, "must not be");
        return nonInsertedElements;
    }

    
    /**
     * Returns 0 for an empty page instead of failing.
     */
    int getPageBeginPosition() {
        Log.logIf(8, elements.size() <= 0, "Wrong call to getPageBeginPosition : no objects in the current page");
        return elements.size() <= 0 ? 0 : ((LayoutElement)elements.elementAt(0)).getBookPosition();
    }

    
    int getInsertionIndex() {
        return insertionIndex;
    }

    
    TagAndAttributeStack getTagStack() {
        return tagStack;
    }

    
    void invalidate() {
        invalidated = true;
    }

    
    boolean isInvalid() {
        return invalidated;
    }

    
    synchronized void clearDecorations() {
        setDecorations(null);
    }

    
    /**
     * Changing the decorations changes what is drawn, so the cached page image is marked stale
     * and the next draw repaints it.
     */
    synchronized void setDecorations(Vector vector) {
        decorations = vector;
        Vector vector1 = vector;
        for (int i = 0; i < elements.size(); i++) {
            LayoutElement layoutelement = (LayoutElement)elements.elementAt(i);
            if (layoutelement.isTable()) {
                ((TableElement)layoutelement).setDecorations(vector1);
            }
        }

        preblitted = false;
    }

    
    public boolean isPreblitted() {
        return preblitted;
    }

    /**
     * Only elements that report isImage are cast to ImageElement, so that flag must stay
     * exclusive to images.
     */
    public void refreshImages() {
        for (int i = 0; i < elements.size(); i++) {
            LayoutElement layoutelement = (LayoutElement)elements.elementAt(i);
            if (layoutelement.isImage()) {
                ((ImageElement)layoutelement).checkLoaded();
            }
        }
    }

    
    /**
     * Draws at the canvas origin; i, j and k become the clear width, height and background colour.
     */
    public synchronized void drawPage(Canvas2 canvas, int i, int j, int k) {
        drawPageClipped(canvas, 0, 0, i, j, k);
    }

    
    /**
     * i and j are the target position on canvas, k and l the area cleared on the surface, and i1
     * the background colour.
     */
    public synchronized void drawPageClipped(Canvas2 canvas, int i, int j, int k, int l, int i1) {
    	boolean flag = false;
        Canvas2 graphics = null;
        int j1 = i;
        int k1 = j;
        int l1 = elements.size();
        Log.logIf(8, l1 <= 0, "Draw called, but the current page contains no elements");
        Log.logIf(8, preblitted && canvas == null, "invalid call of drawPage (internal Core bug");
        Log.logIf(2, preblitImage == null && preblitEnabled, "no predrawing of the page : not enough memory for imageFactory.getBufferedImage or not implemented (return null)");
        graphics = canvas;
        // Fast path: the cached surface is already current, so it is copied and nothing is laid
        // out again.
        if (preblitted && graphics != null) {
            graphics.drawSurface(preblitImage, i, j);
            Log.log(2, "Fast draw");
            return;
        }
        // With a surface, drawing goes into it at the origin, and the result is copied to (i, j)
        // afterwards.
        if (preblitImage != null) {
            // we prepare the canvas to receive what we draw
			Log.log(2, "Preblitting enabled");
			graphics = preblitImage.getCanvas();
			Log.logIf(8, graphics == null, "BufferedImage.getGraphics() return null ! --> catched but preblitting doesn't work");
			j1 = 0;
			k1 = 0;
			flag = true;
        } else {
			Log.logIf(2, preblitEnabled, "Preblitting NOT enabled");
        }
        // Reached when the surface gives no canvas, or when there is no surface and the caller
        // passed no canvas.
        if (graphics == null) {
            Log.log(8, "wrong call of drawPage : Prelayouting enabled but BufferedImages not implemented");
            return;
        }
        // Only the surface is cleared to the background; a direct draw paints over whatever the
        // canvas holds.
        if (flag) {
            graphics.setColor(i1);
            graphics.clearRect(0, 0, k, l);
        }
        // Decorations go first so that the elements are painted on top of them.
        drawDecorations(graphics, j1, k1, decorations, false);
        drawText(graphics, j1, k1, 0, l1);
	// The flag is set only after a full repaint, so a surface with no canvas never reaches this
	// point and stays marked stale.
	if (flag) {
	    // the preblit image is ready to be drawn
    	preblitImage.flush();
    	preblitted = true;
    	if (canvas != null) {
    		canvas.drawSurface(preblitImage, i, j);
    	}
	}
    }

    
    /**
     * Draws elements k up to but not including l. If k > l the count becomes 0 and nothing is
     * drawn.
     */
    void drawText(Canvas2 canvas, int i, int j, int k, int l) {
    	LayoutElement.resetSharedState();
        Log.logIf(8, k > l, "error handled in LayoutedFrame.drawText");
        int i1 = l >= k ? l - k : 0;
        int ai[] = new int[i1];
        for (int n = 0; n < i1; n++)
            ai[n] = n + k;
        int j1 = 0;

        // Each step takes a slot, overwrites it with the last pending entry and shrinks the count,
        // so every index is drawn once. With indices 0..3 the picks are 0, 1, 2, 3; with 0..5 they
        // are 0 through 5 in order.
        while (i1 > 0) {
            // pick the next pending element index and drop it from the pending list
            int slot;
            if (j1 < i1) {
                slot = j1;
                j1++;
            } else {
                slot = i1 - 1;
            }
            int k1 = ai[slot];
            ai[slot] = ai[i1 - 1];
            i1--;
            LayoutElement layoutelement = (LayoutElement)elements.elementAt(k1);
		if (layoutelement.isWord() || layoutelement.isTextRun()) {
                if (layoutelement.getStyleInfo().getFont().isUnderlined()) {
                    LayoutElement layoutelement4 = null;
                    // Walks back to index 1, skipping breakable elements. It stops at the first
                    // word or text run, which is kept only if it is underlined, or at the first
                    // element that is not breakable.
                    for (int i4 = k1 - 1; i4 > 0; i4--) {
		    	LayoutElement layoutelement6 = (LayoutElement)elements.elementAt(i4);
                        if (layoutelement6.isWord() || layoutelement6.isTextRun()) {
                            if (layoutelement6.getStyleInfo().getFont().isUnderlined()) 
                            	layoutelement4 = layoutelement6;
                            break;
                        }
                        if (!layoutelement6.isBreakable())
                            break;
                    }

                    if (layoutelement4 != null) {
                        // fill the gap to the previous element with blanks in that element's style
                        int k4 = layoutelement4.getX() + layoutelement4.getWidth();
                        int i5 = layoutelement.getX() - k4;
                        if (i5 > 0) {
                            Log.logIf(8, i5 < 0, "error");
                            int l4 = 0;
			        LayoutBox layoutbox = null;
                            if (layoutelement4.isWord()) {
                                layoutbox = ((WordElement)layoutelement4).getLastStyle();
                                l4 = ((WordElement)layoutelement4).getLastY();
                            } else {
                                layoutbox = layoutelement4.getStyleInfo();
                                l4 = layoutelement4.getY();
                            }
                            // Example: a gap of 10 with a space width of 4 gives 10 / 4 + 1 = 3
                            // blanks.
                            int j5 = i5 / layoutbox.getFont().charWidth(' ') + 1;
                            if (j5 < 0) {
                                Log.log(8, "negative number of blanks on the line: must be impossible");
                                j5 = 0;
                            }
                            TextSegment textsegment = new TextSegment(j5, layoutbox);
                            textsegment.setBookPosition(layoutelement4.getBookPositionChecked());
                            WordElement spacer = new WordElement(textsegment);
                            spacer.setX(k4);
                            spacer.setY(l4);
                            spacer.draw(canvas, i, j);
                        }
                    }
                }
                if (layoutelement.getStyleInfo().isStruckOut()) {
                    LayoutElement layoutelement1 = null;
                    for (int l3 = k1 - 1; l3 > 0; l3--) {
                        LayoutElement layoutelement5 = (LayoutElement)elements.elementAt(l3);
                        if (layoutelement5.isWord() || layoutelement5.isTextRun()) {
                            if (layoutelement5.getStyleInfo().isStruckOut())
                                layoutelement1 = layoutelement5;
                            break;
                        }
                        if (!layoutelement5.isBreakable())
                            break;
                    }

                    // horizontal line through the vertical middle of the element
                    int i4 = layoutelement.getHeight() + 1 >> 1;
                    // Example: height 15 at y 100 gives (15 + 1) >> 1 = 8, so the line is drawn at
                    // y 108.
                    i4 = layoutelement.getY() + i4;
                    canvas.fillRect(i + layoutelement.getX(), j + i4, i + layoutelement.getX() + layoutelement.getWidth(), j + i4);

                    // The line is bridged back to the previous struck element only when both
                    // elements share the same middle line, which is y + height.
                    if (layoutelement1 != null && layoutelement1.getY() + layoutelement1.getHeight() == layoutelement.getY() + layoutelement.getHeight()) {
                        int j4 = layoutelement1.getX() + layoutelement1.getWidth();
                        int k5 = layoutelement.getX() - j4;
                        canvas.fillRect(i + j4, j + i4, i + layoutelement.getX(), j + i4);
                        Log.logIf(8, k5 < 0, "error");
                    }
                }
            }
            layoutelement.draw(canvas, i, j);
        }

    }

    /**
     * Returns one rectangle per visual line spanned by elements i through j inclusive, each offset
     * by (k, l). A bad range gives an empty vector.
     */
    Vector getLineRectangles(int i, int j, int k, int l) {
        int i2 = 0;
        int j2 = 0;
        int k2 = 0;
        Vector vector = new Vector();
        if (i < 0 || i >= elements.size() || j < 0 || j >= elements.size() || j < i) {
            Log.log(8, "must not be");
            return vector;
        }
	
        // Breakable elements at either end are trimmed; if only breakable elements follow i, there
        // are no rectangles.
        while (i < elements.size() && ((LayoutElement)elements.elementAt(i)).isBreakable())
            i++;
        if (i >= elements.size())
            return vector;
        while (j > i && ((LayoutElement)elements.elementAt(j)).isBreakable())
            j--;

        int j3 = 0;
        int k3 = 0;
        int l3 = 0;
        boolean flag = false;
        // The loop runs to j + 1 so that the null element past the end closes the last open
        // rectangle.
        for (int i1 = i; i1 <= j + 1;) {
            int l2 = 0;
            LayoutElement layoutelement = null;
            if (i1 <= j)
                layoutelement = (LayoutElement)elements.elementAt(i1);
            if (flag) {
                // a rectangle is open: close it or extend it with the current element
                boolean flag2 = false;
                // A rectangle closes at the end of the range, at a table, or at an element whose
                // top is below the rectangle's bottom. The index is not advanced, so that element
                // opens the next rectangle.
                if (layoutelement == null)
                    flag2 = true;
                else if (layoutelement.isTable())
                    flag2 = true;
                else if (layoutelement.getY() > j2)
                    flag2 = true;
                if (flag2) {
                    Rectangle rectangle = new Rectangle(k + k2, l + i2, j3, k3);
                    vector.addElement(rectangle);
                    flag = false;
                } else {
                    // Extending widens the rectangle to the element's right edge and grows its
                    // top, bottom and height to cover the element.
                    if ((l2 = layoutelement.getY() + layoutelement.getHeight()) >= j2)
                        j2 = l2;
                    if (layoutelement.getY() < i2)
                        i2 = layoutelement.getY();
                    l3 = j2 - i2;
                    if (l3 > k3)
                        k3 = l3;
                    j3 = layoutelement.getX() + layoutelement.getWidth() - k2;
                    i1++;
                }
            } else if (layoutelement != null) {
                // A table opens no rectangle and resets the width, so the next rectangle takes its
                // top from its own element.
                if (layoutelement.isTable()) {
                    j3 = 0;
                    i1++;
                } else {
                    k2 = layoutelement.getX();
                    // After a previous line the top starts at that line's bottom, so stacked
                    // rectangles touch. Example: a line ending at 20 followed by an element at y
                    // 25, height 20, gives a rectangle from 20 to 45, height 25.
                    if (j3 == 0) {
                        i2 = layoutelement.getY();
                    } else {
                        i2 = j2;
                    }
                    j3 = layoutelement.getWidth();
                    j2 = layoutelement.getY() + layoutelement.getHeight();
                    k3 = j2 - i2;
                    flag = true;
                    i1++;
                }
            } else {
                // Reached only when no rectangle is open and the range is exhausted.
                return vector;
            }
        }

	return vector;
    }

    
    /**
     * Paints one decoration over elements k..l at offset (i, j). A colour of 0 or more fills the
     * line rectangles; otherwise each rectangle gets a diagonal line.
     */
    void drawDecoration(Canvas2 canvas, int i, int j, int k, int l, Triple triple, boolean flag) {
        if (triple != null && triple.getThird() >= 0) {
            // decoration includes already colors
            canvas.setColor(triple.getThird());
        }
        Vector vector = getLineRectangles(k, l, i, j);

		for (int i1 = 0; i1 < vector.size(); i1++) {
		    Rectangle rectangle = (Rectangle)vector.elementAt(i1);

		    if (triple != null && triple.getThird() >= 0) {
			canvas.clearRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	    } else {
		// The line ends at the rectangle's far corner.
		canvas.drawLine(rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height);
	
	    }
		}

        // Passing l + 1 redraws the covered elements on top, because drawText's end index is
        // exclusive.
        if (flag)
            drawText(canvas, i, j, k, l + 1);
    }

    
    /**
     * Each Triple holds a start position, an end position and a colour. The start maps to the
     * first element whose book position is greater than it, and the end maps to the last element
     * at or before it.
     */
    void drawDecorations(Canvas2 canvas, int i, int j, Vector vector, boolean flag) {
        int k = elements.size();
        if (vector == null)
	    {
            return;
	    }
        for (int l = 0; l < vector.size(); l++) {
            Triple triple = (Triple)vector.elementAt(l);
            int i1 = triple.getFirst();
            int j1 = triple.getSecond();
            int k1 = -1;
            Log.check(k1 <= -1, "error deco begin > end");

            int i2 = 0;
            int j2 = 0;
            // The scan stops early once the previous element's position passes the decoration's
            // end; in that case k1 stays -1 and the decoration is skipped.
            do {
                if (i2 >= k)
                    break;
                LayoutElement layoutelement = (LayoutElement)elements.elementAt(i2);
                int k2 = j2;
                int l2 = layoutelement.getBookPosition();
                j2 = l2;
                if (k2 > j1)
                    break;
                if (l2 > i1) {
                    k1 = i2;
                    break;
                }
                i2++;
            } while (true);
            // Example: positions 10, 20, 30, 40 and a decoration from 15 to 35. The start maps to
            // index 1 (20 > 15) and the end walk keeps index 2 (30 <= 35), so elements 1..2 are
            // decorated.
            if (k1 >= 0) {
				int j3 = k1;
				for (; i2 < k; i2++) {
					int i3 = ((LayoutElement)elements.elementAt(i2)).getBookPositionChecked();
				    if (i3 <= j1)
				        j3 = i2;
				    if (i3 > j1)
				        break;
                }
				Log.log(2, "drawdecoration begin:" + k1 + " end:" + j3 + " x:" + i + " y:" + j);
				drawDecoration(canvas, i, j, k1, j3, triple, flag);
            }
        }
    }

    
    /**
     * An area that already has an end position gets moveStart, and one without an end gets
     * setStart; either way it is appended to the vector.
     */
    static void attachArea(Vector vector, LinkElement linkelement, int i) {
        if (linkelement.getEndPosition() != -1)
            linkelement.moveStart(i);
        else
            linkelement.setStart(i);
        vector.addElement(linkelement);
    }

    
    /**
     * True only if every element from the open area's start through j is hidden. An open area of
     * type i must exist, because the result of findOpenArea is used without a null check.
     */
    static boolean rangeFullyMarked(Vector vector, int i, Vector vector1, int j) {
        boolean flag = true;
        LinkElement linkelement = findOpenArea(vector, i);
        for (int k = linkelement.getStart(); k <= j; k++)
        	if (!((LayoutElement)vector1.elementAt(k)).isHidden())
        		flag = false;

        return flag;
    }

    
    /**
     * Returns true when there is nothing to close, or when the area covers visible content and
     * receives end j. An area that covers only hidden elements is removed instead, and false is
     * returned.
     */
    static boolean closeOpenArea(Vector vector, int i, Vector vector1, int j) {
        if (vector.isEmpty())
            return true;
        LinkElement linkelement = findOpenArea(vector, i);
        if (linkelement == null)
            return true;
        if (!rangeFullyMarked(vector, i, vector1, j)) {
            linkelement.setEnd(j);
            return true;
        }
        vector.removeElement(linkelement);
        return false;
    }

    
    /**
     * Checks the last area first, since the newest one is the usual match, and scans further only
     * if it does not match.
     */
    public static LinkElement findOpenArea(Vector vector, int i) {
        if (vector.isEmpty())
            return null;
        LinkElement linkelement = (LinkElement)vector.lastElement();
        if (linkelement.getLinkType() == i && linkelement.getEndPosition() == -1)
            return linkelement;
        else
            return findLastOpenArea(vector, i);
    }

    
    /**
     * Starts at size - 1 but decrements before each test, so it checks size - 2 down to 0. For
     * three areas it tests indices 1 and 0; the last one was already checked by findOpenArea.
     */
    private static LinkElement findLastOpenArea(Vector vector, int i) {
        boolean flag = false;
        int j = vector.size() - 1;
        for (; j > 0 && !flag; flag = ((LinkElement)vector.elementAt(j)).getEndPosition() == -1 && ((LinkElement)vector.elementAt(j)).getLinkType() == i)
            j--;

        Log.check(j >= 0, "No Non Ended area --> internal bug");
        if (!flag)
            return null;
        else
            return (LinkElement)vector.elementAt(j);
    }
    
    /**
     * Per-page pending state, cleared together with the page in reset.
     */
    static class PageState {
        TableLayout pendingArea;
        boolean hasPending;
        int count;

        
        public PageState() {
            pendingArea = null;
            hasPending = false;
            count = 0;
            reset();
        }
        
        public void reset() {
            pendingArea = null;
            hasPending = false;
            count = 0;
        }
    }
}
