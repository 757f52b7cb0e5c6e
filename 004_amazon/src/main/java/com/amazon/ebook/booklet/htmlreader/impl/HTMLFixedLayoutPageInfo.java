/*
 * Holds what the renderer reported for one displayed page: its page number, whether pages exist
 * before and after it, its position range, an isDps flag, and its panel and link elements. Values
 * are set once in the constructor and never changed. The arrays are stored and returned as given,
 * not copied, so changes made by a caller are seen by every holder of this object.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

public class HTMLFixedLayoutPageInfo {

    private int page;
    private boolean previousPage;
    private boolean nextPage;
    private int startPosition;
    private int endPosition;
    private boolean isDps;
    private HTMLPanelElement panelElements[];
    private HTMLElement linkElements[];


    public HTMLFixedLayoutPageInfo(int page, boolean previousPage, boolean nextPage, int startPosition, int endPosition, boolean isDps, HTMLPanelElement panelElements[], HTMLElement linkElements[]) {
        this.page = page;
        this.previousPage = previousPage;
        this.nextPage = nextPage;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.isDps = isDps;
        this.panelElements = panelElements;
        this.linkElements = linkElements;
    }

    public int getPage() {
        return page;
    }

    public boolean hasPreviousPage() {
        return previousPage;
    }

    public boolean hasNextPage() {
        return nextPage;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public boolean isDps() {
        return this.isDps;
    }

    /**
     * The navigator flattens these arrays from every page, in page order, into the screen's
     * element list when panels are shown.
     */
    public HTMLPanelElement[] getPanelElements() {
        return this.panelElements;
    }

    public HTMLElement[] getLinkElements() {
        return this.linkElements;
    }

}
