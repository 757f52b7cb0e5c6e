/*
 * An HTMLElement marking one panel's rectangle on a page, tagged with its page and panel number.
 * It has no text runs and no word, and cannot be selected.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.book.html.HtmlBook;

import org.eclipse.swt.graphics.Rectangle;

public class HTMLPanelElement extends HTMLElement {
    private final int page;
    private final int panelNumber;
    protected HTMLPanelElement(HtmlBook _document, int page, int panelNumber, int _pageStartPosition,
	    int _pageEndPosition, Rectangle _bounds) {
	super(_pageStartPosition,_pageEndPosition,_document,null,null,_bounds);
	this.page = page;
	this.panelNumber = panelNumber;
    }
    /**
     * Default panel: page 1, panel 1, zero position range, no book and no bounds.
     */
    public HTMLPanelElement() {
    	super(0,0,null,null,null,null);
    	panelNumber = 1;
    	page = 1;
    }

    
    public int getPanelNumber() {
	return panelNumber;
    }
    public int getPage() {
	return page;
    }
    
    /**
     * Panels hold no runs, so this is always run 0.
     */
    public int getBoundsRunID(int _x) {
      return 0;
    }

    @Override
    public String getWord() {
	return null;
    }
    
    public boolean isSelectable() {
	return false;
    }

}
