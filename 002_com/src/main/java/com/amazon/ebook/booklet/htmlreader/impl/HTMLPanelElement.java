package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.dalvilix.amazon.system.drawing.Rectangle;

/**
 * Represents the information about a panel in a fixed layout page.
 *
 */
public class HTMLPanelElement extends HTMLElement
{
    private  final int page;
    private  final int panelNumber;

    /**
     *  Creates a panel element.
     *
     *  @param boolet         the book the panel belongs to.
     *
     *  @param page           the page that this panel is on.
     *
     *  @param panelNumber    the number of this panel.
     *
     *  @param pageSpanStart  the start character position for the page.
     *
     *  @param pageSpanEnd    the end character position for the page.
     *
     *  @param rect           the bounds of the panel.
     */
    protected HTMLPanelElement(HtmlBook boolet, int page, int panelNumber, 
            int pageSpanStart, int pageSpanEnd, Rectangle rect)
    {
        // Panels carry no link objects, so the element's object list is null.
        super(pageSpanStart, pageSpanEnd, boolet, null, null, rect);

        this.page = page;
        this.panelNumber = panelNumber;
    }

    /**
     * Creates a panel element for panel 1 on page 1 with no bounds.
     */
    public HTMLPanelElement()
    {
        super(0, 0, null, null, null, null);
        this.panelNumber = 1;
        this.page = 1;
    }

    /**
     *  <p>Returns the page panel number.</p>
     *
     *  @return           the panel number.
     */
    public int getPanelNumber()
    {
        return this.panelNumber;
    }

    /**
     *  <p>Returns the page number.</p>
     *
     *  @return           the page number.
     */
    public int getPage()
    {
        return this.page;
    }
   
    /**
     * Every bounds region reports run id 0 whatever index is given.
     */
    public int getBoundsRunID( int boundsRegionIndex)
    {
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
