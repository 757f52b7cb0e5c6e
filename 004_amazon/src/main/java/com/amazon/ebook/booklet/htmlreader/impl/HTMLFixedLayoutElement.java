/*
 * A page element that covers a whole fixed-layout page, either the full screen or one half of it
 * when two pages are shown as a spread. It has no element metrics or attributes and carries one
 * bounding rectangle.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.book.html.HtmlBook;

import org.eclipse.swt.graphics.Rectangle;

public class HTMLFixedLayoutElement extends HTMLElement {

    /**
     * Splits bounds with integer division: 800 wide gives a left half at x 0 and a right half at x
     * 400, each 400 wide; with 801 wide both halves are 400 wide and the right one starts at x
     * 400.
     */
    private static Rectangle getBoundingRect(boolean left, Rectangle bounds){
        if(left){
            return new Rectangle(
                    bounds.x, 
                    bounds.y, 
                    bounds.width/2, 
                    bounds.height
                );
        }else{
            return new Rectangle(
                    bounds.x+bounds.width/2, 
                    bounds.y, 
                    bounds.width/2, 
                    bounds.height
                );
        }
    }

    public HTMLFixedLayoutElement(HtmlBook book, int startIndex, int endIndex, boolean left, Rectangle bounds) {
        this(book, startIndex, endIndex, getBoundingRect(left, bounds));
    }

    public HTMLFixedLayoutElement(HtmlBook book, int startIndex, int endIndex, Rectangle bounds) { 
        super(startIndex, endIndex, book, null, null, bounds);
    }
}
