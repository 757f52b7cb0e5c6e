/*
 * Flattens the panels of the given pages into one ordered list of page and panel locations and
 * records which entry is current. Callers use it to ask for the first, last, next and previous
 * panels. When there are exactly two pages and both are DPS, the panels are merged by panel
 * number; otherwise they are listed page by page in array order. The current index is set during
 * construction and nothing here changes it afterwards.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

public class HTMLPanelPage {

    private HTMLFixedLayoutPageInfo[] pages;
    
    /**
     * Index in panelLocations of the panel matching the requested page and panel number. It stays
     * 0 if none matches.
     */
    private int currentPanelIndex;

    PanelLocation panelLocations[];

    public static final int LAST_PANEL = -1;
    
    public static final int FIRST_PANEL = 1;
    
    /**
     * Returned as the panel number when the asked-for panel does not exist. NON_PAGE plays the
     * same role for page numbers.
     */
    public static final int NON_PANEL = 0;
    
    public static final int NON_PAGE = -1;
    
    HTMLPanelPage(HTMLFixedLayoutPageInfo[] pages,
                  int currentPage, int currentPanelNumber, boolean gotoLastPanel) {
        
        this.pages = pages;
        
        int count = 0;
        for (int p = 0 ; p < pages.length; p++) {
            count += pages[p].getPanelElements().length;
        }
        // Sized to the total panel count first, so either fill path below writes exactly that many
        // slots.
        panelLocations = new PanelLocation[count]; 
       
        // Merges the two pages like a merge step: it takes whichever head has the lower panel
        // number, prefers the first page on ties, then appends what remains. For example, page one
        // with 1,3 and page two with 2,4 gives 1,2,3,4. Page one with 1,3 and page two with 3,5
        // gives 1, 3 from page one, 3 from page two, then 5.
        if (this.pages.length == 2 && this.pages[0].isDps() && this.pages[1].isDps()) {
            HTMLPanelElement[] page1Panels = this.pages[0].getPanelElements();
            HTMLPanelElement[] page2Panels = this.pages[1].getPanelElements();
            int index = 0;
            int index1 = 0;
            int index2 = 0;
            while (index1 < page1Panels.length && index2 < page2Panels.length) {
                if (page1Panels[index1].getPanelNumber() <=
                    page2Panels[index2].getPanelNumber()) {
                    addPanel(index,page1Panels[index1],currentPage,currentPanelNumber);
                    index1++;
                    index++;
                } else {
                    addPanel(index,page2Panels[index2],currentPage,currentPanelNumber);
                    index2++;
                    index++;
                }
            }
            while (index1 < page1Panels.length) {
                addPanel(index,page1Panels[index1],currentPage,currentPanelNumber);
                index++;index1++;
            }
            while (index2 < page2Panels.length) {
                addPanel(index,page2Panels[index2],currentPage,currentPanelNumber);
                index++;index2++;
            }
        } else {
            addPanelsByPage(pages,currentPage,currentPanelNumber);
        }
    }

    private void addPanelsByPage(HTMLFixedLayoutPageInfo[] pages,
                                 int currentPage, int currentPanelNumber) {
        int panelCount = 0;
        for (int i = 0 ; i < pages.length; i++) {
            HTMLPanelElement[] panels = pages[i].getPanelElements();
            for (int j = 0; j < panels.length; j++) {
                addPanel(panelCount,panels[j],currentPage,currentPanelNumber);
                panelCount++;
            }
        }
    }
    
    /**
     * Stores the location and makes it current if it equals the requested page and panel. If
     * several entries match, the last one added wins.
     */
    private void addPanel(int index, HTMLPanelElement panel, int currentPage, int currentPanelNumber) {
        panelLocations[index] = new PanelLocation(panel.getPage(),panel.getPanelNumber());
        if (currentPage == panel.getPage() && currentPanelNumber == panel.getPanelNumber()) {
            // this is the current position so this panel is really the current panel already displayed
            currentPanelIndex = index;
        }
    }

    /**
     * Needs a slot after the current one. For example, with 4 panels and current index 3 there is
     * none.
     */
    public boolean isNextPanelAvailable() {
        return ((panelLocations.length > 0) && 
                (currentPanelIndex + 1 < panelLocations.length));
    }
    
    public boolean isPreviousPanelAvailable() {
        return (panelLocations.length > 0 && currentPanelIndex > 0);
    }
    
    /**
     * With no panels, the first and last getters return NON_PAGE or NON_PANEL.
     */
    public int getFirstPanelPage() {
        return (panelLocations.length > 0 ? panelLocations[0].page : NON_PAGE);
    }
    
    public int getFirstPanelNumber() {
        return (panelLocations.length > 0 ? panelLocations[0].panelNumber : NON_PANEL);
    }
   
    public int getLastPanelPage() {
        return (panelLocations.length > 0 ? panelLocations[panelLocations.length - 1].page : NON_PAGE);
    }
    
    public int getLastPanelNumber() {
        return (panelLocations.length > 0 ?  panelLocations[panelLocations.length - 1].panelNumber : NON_PANEL);
    }
   
    /**
     * Next and previous are read relative to currentPanelIndex. At either end of the list they
     * return the NON_PANEL or NON_PAGE sentinels.
     */
    public int getNextPanelNumber() {
        return (isNextPanelAvailable() ? panelLocations[currentPanelIndex + 1].panelNumber : NON_PANEL);
    }

    public int getNextPanelPage() {
        return (isNextPanelAvailable() ? panelLocations[currentPanelIndex + 1].page : NON_PAGE);
    }
    
    public int getPreviousPanelNumber() {
        return (isPreviousPanelAvailable() ? panelLocations[currentPanelIndex - 1].panelNumber : NON_PANEL);
    }
    
    public int getPreviousPanelPage() {
        return (isPreviousPanelAvailable() ? panelLocations[currentPanelIndex - 1].page : NON_PAGE);
    }

    /**
     * Page and panel number of one entry in the flattened order.
     */
    static class PanelLocation {
        int panelNumber;
        int page;
        
        public PanelLocation(int page, int panelNumber) {
            this.page = page;
            this.panelNumber = panelNumber;
        }
        
    }
}
