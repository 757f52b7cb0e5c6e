/*
 * Holds one rendered fixed-layout screen: its hit-testable elements, one or two page infos, zoom
 * and page-navigation flags, the screen's character position range and the current panel location.
 * Panel navigation questions are handed to an HTMLPanelPage, whose own current index decides what
 * counts as next or previous. The static isBlankPage helper checks a skeleton's "properties"
 * metadata to detect a blank page.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.Skeleton;
import com.amazon.ebook.booklet.reader.hittest.PageElement;
import com.amazon.dalvilix.common.book.html.HtmlBook;

import java.util.HashMap;

public class HTMLFixedLayoutScreenInfo {


    final boolean zoomed;

    final boolean previousPageAvailable;

    final boolean nextPageAvailable;

    final HTMLFixedLayoutPageInfo[] pageInfos;

    final HTMLElement[] elements;

    /**
     * Ordered panel list with the current panel. May be null, and then only the two availability
     * checks still answer, giving false.
     */
    final HTMLPanelPage panels;

    final int panelPage;

    final int panelNumber;

    final int pageStartPosition;

    final int pageEndPosition;

    private HashMap pageToBlankInfo;

    /**
     * Screen with elements only: not zoomed, no page or panel navigation, position range 0..0, and
     * null page infos and panels.
     */
    public HTMLFixedLayoutScreenInfo(HTMLElement[] _elements) {
        this(_elements, false, false, false, 0,0,null,null, 0,0);
    }

    public HTMLFixedLayoutScreenInfo(HTMLElement[] _elements,
            boolean _zoomed, boolean _prevPageAvail, boolean _nextPageAvail, 
            int _pageStartPosition, int _pageEndPosition,
            HTMLFixedLayoutPageInfo[] _pageInfos, HTMLPanelPage panels, 
            int _panelPage, int _panelNumber) {
        zoomed = _zoomed;
        previousPageAvailable = _prevPageAvail;
        nextPageAvailable = _nextPageAvail;
        pageStartPosition = _pageStartPosition;
        pageEndPosition = _pageEndPosition;
        pageInfos = _pageInfos;
        elements = _elements;
        this.panels = panels;
        panelPage = _panelPage;
        panelNumber = _panelNumber;
        pageToBlankInfo = new HashMap();
    }

    /**
     * Arrays are covariant, so the stored HTMLElement[] is returned as PageElement[] itself, not a
     * copy.
     */
    public PageElement[] getElements() {
        return elements;
    }

    public boolean isZoomed() {
        return zoomed;
    }

    public boolean isNextPageAvailable() {
        return nextPageAvailable;
    }

    public boolean isPreviousPageAvailable() {
        return previousPageAvailable;
    }

    public int getPanelNumber() {
        return panelNumber;
    }

    public int getPanelPage() {
      return panelPage;
    }

    /**
     * Unlike the availability checks, these panel getters delegate without a null check, so they
     * need a screen built with panels.
     */
    public int getFirstPanelPage() {
        return panels.getFirstPanelPage();
    }

    public int getFirstPanelNumber() {
        return panels.getFirstPanelNumber();
    }

    public int getLastPanelPage() {
        return panels.getLastPanelPage();
    }

    public int getLastPanelNumber() {
        return panels.getLastPanelNumber();
    }

    public int getNextPanelPage() {
        return panels.getNextPanelPage();
    }

    public int getNextPanelNumber() {
        return panels.getNextPanelNumber();
    }

    public int getPreviousPanelPage() {
        return panels.getPreviousPanelPage();
    }

    public int getPreviousPanelNumber() {
        return panels.getPreviousPanelNumber();
    }

    /**
     * Without panel data there is nothing to move to, so the answer is false.
     */
    public boolean isNextPanelAvailable() {
        if (panels != null) {
            return panels.isNextPanelAvailable();
        }
        return false;
    }

    public boolean isPreviousPanelAvailable() {
        if (panels != null) {
            return panels.isPreviousPanelAvailable();
        }
        return false;
    }
    
    /**
     * True only when exactly two page infos were supplied. pageInfos must be non-null.
     */
    public boolean isTwoPageView() {
        return pageInfos.length == 2;
    }

    public HTMLFixedLayoutPageInfo[] getPageInfo() {
        return pageInfos;
    }

    /**
     * Looks up the skeleton for skeletonID and returns true when its "properties" metadata
     * contains the substring "layout-blank" anywhere. A missing skeleton, null metadata or an
     * AndroidSDKException from getMetadata all give false. An exception from getSkeleton itself
     * goes on to the caller.
     */
    static boolean isBlankPage(HtmlBook _htmlBook,int skeletonID)
        throws AndroidSDKException {
            
        //
        // Check to see if the screen has a blank page.
        //
        boolean result = false;
        Skeleton skeleton = 
            _htmlBook.getContentProvider().getSkeleton(skeletonID);
        String metadata = null;
        try {
            metadata = 
                (skeleton == null ? null :skeleton.getMetadata("properties"));
            System.out.println("Page properties for Skeleton Id "+skeletonID+" : "+ 
                    metadata);
        } 
        catch (AndroidSDKException e) {
            metadata = null;
        }
        if (metadata != null) {
            if (metadata.indexOf("layout-blank")>=0) {
                result = true;
            }
        }

        return result;
    }
}
