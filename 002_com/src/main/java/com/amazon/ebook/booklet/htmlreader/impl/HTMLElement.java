/*
 * Wraps a span of a book, given as two integer indexes, as a touchable element. The indexes are
 * turned into HtmlPosition objects only when first asked for, and the results are cached. The
 * element answers bounds queries from a rectangle array. The rectangle constructor fills that
 * array with exactly one rectangle. The factory getInstance uses the other constructor, which
 * records only a horizontal flag and leaves the array unset.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.touch.Element;
import com.amazon.dalvilix.common.touch.DisplayInfo;
import com.amazon.dalvilix.common.touch.Location;
import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.dalvilix.amazon.system.drawing.Rectangle;

import java.util.List;

public class HTMLElement extends Element {
    protected HtmlBook m_book;
    /**
     * Both constructors overwrite these -1 defaults. They are raw book indexes that
     * getStartPosition and getEndPosition convert on demand.
     */
    int startIndex = -1;
    int endIndex = -1;
    protected String word;
    /**
     * Cache for getEndPosition. It is null until the first call and then reused, because endIndex
     * and m_book never change after construction.
     */
    HtmlPosition endPosition;
    HtmlPosition startPosition;
    /**
     * Bounds in the order the index-based getters expect. The rectangle constructor sets one
     * entry, so getBoundsCount returns 1 for those elements.
     */
    protected Rectangle[] m_bounds;
    boolean horizontal;

    protected HTMLElement(final int startIndex, final int endIndex, final HtmlBook book, final DisplayInfo glyphInfo, final List list, final boolean horizontal) {
        super(null, null, glyphInfo, list);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.m_book = book;
        this.horizontal=horizontal;
    }

    /**
     * Used for page-sized elements. The single rectangle becomes index 0 of m_bounds, and
     * horizontal keeps its default of false.
     */
    protected HTMLElement(final int startIndex, final int endIndex, final HtmlBook book, final DisplayInfo glyphInfo, final List list, final Rectangle rectangle) {
        super(null, null, glyphInfo, list);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.m_book = book;
        final Rectangle[] arrayOfRectangle = new Rectangle[1];
        arrayOfRectangle[0] = rectangle;
        m_bounds = arrayOfRectangle;
    }

    public static HTMLElement getInstance(final int startIndex, final int endIndex, final HtmlBook book, final DisplayInfo glyphInfo, final List list, final boolean horizontal) {
        return new HTMLElement(startIndex, endIndex, book, glyphInfo, list, horizontal);
    }

    public void setWord(final String word) {
        this.word = word;
    }

    @Override
    public String getWord() {
        return this.word;
    }

    @Override
    public Location getStartPosition() {
        // The position is converted from startIndex at most once. Later calls return the same
        // HtmlPosition object.
        if (startPosition == null) {
            this.startPosition = HtmlPosition.fromPosition(this.startIndex, this.m_book);
        }
        return this.startPosition;
    }

    @Override
    public Location getEndPosition() {
        if (endPosition == null) {
            this.endPosition = HtmlPosition.fromPosition(this.endIndex, this.m_book);
        }
        return this.endPosition;
    }

    public boolean isHorizontal(){
        return horizontal;
    }

    @Override
    public Rectangle getTouchBounds(final int i) {
        return getBounds(i);
    }

    @Override
    public Rectangle getBounds(final int i) {
        return this.m_bounds[i];
    }

    @Override
    public int getBoundsCount() {
        return this.m_bounds.length;
    }



}
