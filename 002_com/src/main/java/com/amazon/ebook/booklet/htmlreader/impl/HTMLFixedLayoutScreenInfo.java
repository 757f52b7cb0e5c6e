package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.Skeleton;
import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.amazon.dalvilix.common.touch.Element;

import java.util.HashMap;

/**
 * Information about the screen displayed by a fixed layout response
 *
 */
public class HTMLFixedLayoutScreenInfo
{
    final boolean zoomed;
    final boolean previousPageAvailable;
    final boolean nextPageAvailable;
    final int startPosition;
    final int endPosition;
    final HTMLFixedLayoutPageInfo[] pageInfos;
    final HTMLElement[] elements;

    final HTMLPanelPage panels;
    final int panelPage;
    final int panelNumber;
    final String magnifiedVirtualPanel;
    private HashMap pageToBlankInfo;

    /**
     * Screen with only elements: not zoomed, no navigation, positions 0, no page infos and no
     * panels. On such an instance isTwoPageView and isBlankPage throw NullPointerException and the
     * panel getters other than the two availability checks fail too.
     */
    public HTMLFixedLayoutScreenInfo(HTMLElement[] links) {
        this(links, false, false, false, 0, 0, null, null, 0, 0, null);
    }

    public HTMLFixedLayoutScreenInfo(HTMLElement[] links, 
            boolean zoomed, boolean previousPageAvailable,
            boolean nextPageAvailable, int startPosition, int endPosition,
            HTMLFixedLayoutPageInfo[] info, HTMLPanelPage panels, 
            int panelPage, int panelNumber, String magnifiedVirtualPanel) {
        super();
        this.zoomed = zoomed;
        this.previousPageAvailable = previousPageAvailable;
        this.nextPageAvailable = nextPageAvailable;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.pageInfos = info;
        this.elements = links;
        this.panels = panels;
        this.panelPage = panelPage;
        this.panelNumber = panelNumber;
        this.magnifiedVirtualPanel = magnifiedVirtualPanel;

        // Per instance cache from page number to Boolean blank result, filled lazily by
        // isBlankPage.
        pageToBlankInfo = new HashMap();
    }

    /**
     * Get a reference to the list of clickable elements on the page
     * @return a reference to the fixed layout elements
     */
    public Element[] getElements() {
        return elements;
    }

    /**
     * Returns true if the page is a zoom page
     * @return true if the page is a zoom in page
     */
    public boolean isZoomed() {
        return zoomed;
    }

    /**
     * Returns true if the navigating forward in the book will return a new page
     * @return true if the navigating forward returns a new page, false otherwise
     */
    public boolean isNextPageAvailable() {
        return nextPageAvailable;
    }


    /**
     * Returns the flag that indicates if backward navigation will return a new page
     * @return true if backward navigation returns a new page, false other wise
     */
    public boolean isPreviousPageAvailable() {
        return previousPageAvailable;
    }

    /**
     * Returns the current panel number if the zoom operation
     * is in progress.
     * @return returns the panel number that is being zoomed in
     */
    public int getPanelNumber( ){
        return panelNumber;
    }

    public int getPanelPage( ){
        return panelPage;
    } 

    /**
     * Returns the panel page of the first panel.
     * @return returns the panel page of the first panel
     */
    public int getFirstPanelPage( ){        
        // Unlike the availability checks, this and the following panel getters do not guard
        // against a null panels object.
        return panels.getFirstPanelPage();
    }

    /**
     * Returns the first panel number.
     * @return returns the first panel number
     */
    public int getFirstPanelNumber( ){        
        return panels.getFirstPanelNumber();
    }

    /**
     * Return the last panel page.
     * @return returns the last panel page.
     */
    public int getLastPanelPage( ){        
        return panels.getLastPanelPage();
    }

    /**
     * Return the last panel number.
     * @return returns the last panel number.
     */
    public int getLastPanelNumber( ){        
        return panels.getLastPanelNumber();
    }

    /**
     * Returns the next panel page.
     * @return returns the next panel page.
     */
    public int getNextPanelPage( ){        
        return panels.getNextPanelPage();
    }

    /**
     * Returns the next panel number.
     * @return returns the next panel number.
     */
    public int getNextPanelNumber( ){        
        return panels.getNextPanelNumber();
    }

    /**
     * Returns the previous panel page.
     * @return returns the previous panel page.
     */
    public int getPreviousPanelPage( ){        
        return panels.getPreviousPanelPage();
    }

    /**
     * Returns the previous panel number.
     * @return returns the previous panel number.
     */
    public int getPreviousPanelNumber( ){        
        return panels.getPreviousPanelNumber();
    }

    /**
     * Returns if the next panel is available or not 
     * @return returns true if there is a panel after the current panel,
     * returns false otherwise
     */
    public boolean isNextPanelAvailable( ){            
        // With no panels there is never a next panel.
        return panels != null ? panels.isNextPanelAvailable() : false;
    }

    /**
     * Returns if the previous panel is available or not 
     * @return returns true if there is a panel before the current panel,
     * returns false otherwise
     */
    public boolean isPreviousPanelAvailable( ){            
        return panels != null ? panels.isPreviousPanelAvailable() : false;
    }

    /**
     * Returns true if this page is a two page view 
     * @return true if this is a two page view, false otherwise
     */
    public boolean isTwoPageView() {
        // Exactly two page infos means a spread; one, zero or more than two all count as single
        // page view.
        return pageInfos.length == 2;
    }

    /**
     * Returns the page information of a page if in one page view. Or a page each of left
     * and right page information if in two page view.
     * 
     * @return an array of page information
     */
    public HTMLFixedLayoutPageInfo[] getPageInfo() {
        return pageInfos;
    }

    /**
     * Returns true if every page shown on this screen is blank. The result
     * for each page is cached.
     * 
     * @param boolet the booklet object underlying this document
     * @return true if all pages on this screen are blank, false otherwise
     */
    public boolean isBlankPage(HtmlBook boolet) {
        // Pages are checked in order and checking stops at the first page that is not blank, so
        // later pages stay uncached. With zero page infos the loop never runs and the screen
        // counts as blank.
        for(int ii = 0; ii < pageInfos.length; ii++) {
            Integer pageKey = new Integer(pageInfos[ii].getPage());
         
            Boolean value = (Boolean)pageToBlankInfo.get(pageKey);
            if(value == null) {
                try {
                    // A lookup failure is cached as not blank and is not retried for this screen.
                    value = isSkeletonBlank(boolet, pageInfos[ii].getPage());
                } 
                catch(AndroidSDKException e) {
                    value = Boolean.FALSE;
                }
                pageToBlankInfo.put(pageKey, value);
            }
            if(!value.booleanValue()) {
                return false;
            }
        }
       
        return true;
    }


    /**
     * A page is blank only when its skeleton has a properties metadata value containing
     * layout-blank, for example "layout-blank rendition" gives true. A missing skeleton or missing
     * properties gives false. An exception from getSkeleton itself propagates to the caller.
     */
    static boolean isSkeletonBlank(HtmlBook boolet, int skelId) throws AndroidSDKException {
        Skeleton skeleton = boolet.openContentProvider().getSkeleton(skelId);
        String property;
        try {
            property = (skeleton == null) ? null : skeleton.getMetadata("properties");
            System.out.println("Page properties for Skeleton Id " + skelId + " : " + property);
        } catch(AndroidSDKException e) {
            // without properties the page is treated as not blank
            property = null;
        }
    
        return (property != null && property.indexOf("layout-blank") >= 0);
    }
}
