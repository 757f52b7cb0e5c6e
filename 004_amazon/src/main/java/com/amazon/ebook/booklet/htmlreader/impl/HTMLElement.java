/*
 * A page element that stands for a range of book positions, start index to end index, in an
 * HtmlBook. Start and end positions are handed to the superclass as null and built on first
 * request from the indices, then cached. Bounds come from a single rectangle given to one
 * constructor. The other constructor records a horizontal flag instead. The word is set separately
 * after construction.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.ebook.booklet.reader.hittest.ElementMetrics;
import com.amazon.ebook.booklet.reader.hittest.PageElement;
import com.amazon.dalvilix.common.model.UserLocation;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.dalvilix.common.book.html.HtmlBook;

import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

public class HTMLElement extends PageElement {

    protected HtmlBook m_book = null;
    HtmlPosition startPositionCache;
    HtmlPosition endPositionCache;
    boolean horizontal;
    protected String word;
    int startIndex = -1;
    int endIndex = -1;

    protected Rectangle[] m_bounds;

    /**
     * Leaves m_bounds unset; only the Rectangle constructor fills it, so getBounds and
     * getBoundsCount rely on that constructor having been used.
     */
    protected HTMLElement(int startIndex, int endIndex, HtmlBook book,
            ElementMetrics type, List attributes, boolean horizontal) {
        super(null, null, type, attributes);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.m_book = book;
        this.horizontal = horizontal;
    }

    protected HTMLElement(int startIndex, int endIndex, HtmlBook book, ElementMetrics type,
            List attributes, Rectangle bounds) {
        super(null, null, type, attributes);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.m_book = book;
        // A single-entry array, so getBoundsCount gives 1 and the only valid bounds index is 0.
        m_bounds = new Rectangle[] { bounds };
    }

    public static HTMLElement getInstance(int startIndex, int endIndex,
            HtmlBook book, ElementMetrics type, List attributes,
            boolean horizontal) {
        return new HTMLElement(startIndex, endIndex, book, type, attributes,
                horizontal);
    }

    public void setWord(String word) {
        this.word = word;
    }

    @Override
    public String getWord() {
        return word;
    }

    /**
     * Converts startIndex into a position on the first call and returns the same object
     * afterwards; the cache is never cleared, since the index and book don't change here.
     */
    @Override
    public UserLocation getStartPosition() {
        if (startPositionCache == null) {
            startPositionCache = HtmlPosition.fromPosition(startIndex, m_book);
        }
        return startPositionCache;
    }

    @Override
    public UserLocation getEndPosition() {
        if (endPositionCache == null) {
            endPositionCache = HtmlPosition.fromPosition(endIndex, m_book);
        }
        return endPositionCache;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    /**
     * Touch area and drawn area are the same rectangle.
     */
    @Override
    public Rectangle getTouchBounds(int boundsIndex) {
        return getBounds(boundsIndex);
    }

    @Override
    public Rectangle getBounds(int boundsIndex) {
        return m_bounds[boundsIndex];
    }

    @Override
    public int getBoundsCount() {
        return m_bounds.length;
    }
}
