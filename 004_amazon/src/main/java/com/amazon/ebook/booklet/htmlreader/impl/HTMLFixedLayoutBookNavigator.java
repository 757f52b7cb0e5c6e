/*
 * Turns reader gestures (page turns, zoom, pan, panel taps) into calls on the static
 * HTMLRendererFixedLayout, and rebuilds the current screen state from the renderer's page-element
 * bytes. open must run first: it binds the book and creates the HTMLVirtualPanelPage that most
 * other methods use. Four flags carry state between calls: panelViewMode for the renderer's own
 * panels, virtualPanelMode for panels tracked by HTMLVirtualPanelPage, and duringShowPageOnEnter
 * or duringShowPageOnExit, which mark a full page shown inside a panel mode. nextPageInternal and
 * previousPageInternal test these flags in a fixed order to choose the next renderer call,
 * re-reading screen info as they go.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.ebook.booklet.reader.hittest.PageElement;
import com.amazon.dalvilix.common.book.html.HtmlBook;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class HTMLFixedLayoutBookNavigator {

    
    private HtmlBook book;

    /**
     * Fixed at construction: 2.0 / (1.0 + 0.2) is about 1.667, the view ratio passed with every
     * virtual panel move.
     */
    private final double virtualPanelZoomRatio;
    private int currentWidth;
    private int currentHeight;

    private static final AbstractLogger LOG = AbstractLogger
        .getLogger("HTMLFixedLayoutBookNavigator");

    //
    // Animation flag used for virtual panels
    //
    private static boolean ANIMATE_VIRTUAL_PANELS = false;

    //
    // Page orientation lock setting for comic content
    //
    private static final String ORIENTATION_UNLOCKED = "unlocked";
    
    //
    // If this flag is set, the book is being rendered with region magnification
    // on by default
    //

    private boolean isRegionMag = false;
    
    //
    // It this flag is set, we're reading the book in panel view mode
    //

    private boolean panelViewMode = false;

    //
    // If this flag is set, we're viewing a virtual panel
    //

    private boolean virtualPanelMode = false;

    //
    // Which virtual panel page are we looking at?
    //

    private HTMLVirtualPanelPage virtualPanelPage;

    // 
    // If we've double tapped to a panel and that panel is on a single page,
    // should we show the page or stay in panel view?
    //
    
    private boolean showPageOnEnter = true;
    
    //
    // If we've done a regular page turn, should we show the panel the user 
    // was last looking at as a virtual panel, or show the full page?
    //
    
    private final boolean showPageOnExit = false;

    //
    // The DuringShowPage on Enter variable states that we are in show page mode
    // and pressing a page turn will exit show page and return us to panel view mode
    //
    
    private boolean duringShowPageOnEnter = false;
    
    //
    // The DuringShowPageOnExit variable states that we are in show page mode
    // but pressing a page turn will stay in show page mode.
    //
    
    private boolean duringShowPageOnExit = false;

    //
    // Should we make the virtual panel animation near-instant/non-animated
    // so that the perceived jump is smaller?
    //
    
    private final boolean delayPNZFlash = true;

    /**
     * Both dimensions are in the same units as the full-screen rectangle built in getScreenInfo.
     */
    public HTMLFixedLayoutBookNavigator(int currentWidth, int currentHeight){
        // provide a larger-than-perfect virtual panel on zoom-in
        virtualPanelZoomRatio = 2.0 / (1.0 + getOverlapRatio());
        this.currentWidth = currentWidth;
        this.currentHeight = currentHeight;
    }

    public void setScreenBounds(int currentWidth, int currentHeight) {
        // Compares landscape-ness only: going from 800x600 to 600x800 flips width > height and
        // counts as a change, while 800x600 to 1024x768 does not.
        boolean orientationChanged = ((this.currentWidth 
                > this.currentHeight) != (currentWidth > currentHeight));
        this.currentWidth = currentWidth;
        this.currentHeight = currentHeight;
        // Needs open to have run first, since virtualPanelPage is created there.
        virtualPanelPage.setScreenBounds(currentWidth, currentHeight);
        // The bounds are stored before changeOrientation runs, so panels are re-framed for the new
        // size.
        if (orientationChanged) {
            changeOrientation();
        }
    }

    /**
     * Resets every panel flag, so a newly opened book always starts in plain page view.
     */
    public void open(HtmlBook book) {
        this.book = book;
        isRegionMag = this.book.isRegionMagnification();
        // Comics start with showPageOnEnter on: reaching a new page first shows the whole page,
        // and panels are entered on the next turn.
        showPageOnEnter = this.book.isComic();
        panelViewMode = false;
        virtualPanelMode = false;
        // Rebuilt for each book from its writing mode, orientation lock and the current screen
        // size.
        virtualPanelPage = new HTMLVirtualPanelPage(this.book,
                this.book.getPrimaryWritingMode(), this.book.getOrientationLock(),
                currentWidth, currentHeight
            );
        duringShowPageOnEnter = false;
        duringShowPageOnExit = false;
    }

    /**
     * Failures from the renderer are logged and swallowed, so closing never throws.
     */
    public void close() {
        try {
            HTMLRendererFixedLayout.closeUri();
        } catch (Exception e) {
            LOG.warn("Failure to acknowledge close book", e);
        }
    }

    /**
     * A direct jump leaves both panel modes and clears the show-page flags, so the next turn
     * starts from page level.
     */
    public void goToInternalPosition(int position) {

        HTMLRendererFixedLayout.gotoPosition(position);

        panelViewMode = false;
        virtualPanelMode = false;
        virtualPanelPage.exitPanelMode();

        duringShowPageOnEnter = false;
        duringShowPageOnExit = false;
    }
    
    /**
     * Each call re-reads page elements from the renderer and parses them, so results always
     * reflect the renderer's current state.
     */
    public HTMLFixedLayoutScreenInfo getScreenInfo() {

        byte rendererPageElements[] = HTMLRendererFixedLayout.getPageElements();

        HTMLFixedLayoutPageInfo pageInfos[];
        HTMLPanelPage panelPageInfo;

        // With no renderer data, returns screen info with an empty element array and the remaining
        // fields left to that constructor.
        if (rendererPageElements == null || rendererPageElements.length == 0) {
            HTMLElement screenElements[] = new HTMLElement[0];
            return new HTMLFixedLayoutScreenInfo(screenElements);
        }


        HTMLJSONPageElementReader reader = new HTMLJSONPageElementReader(
            book,
            new ByteArrayInputStream(rendererPageElements)
        );
        boolean isLeftToRightMode = book.isLeftToRightMode();
        boolean isZoomed = reader.isZoomed();
        boolean isPreviousPageAvailable = reader.isPreviousPageAvailable();
        boolean isNextPageAvailable = reader.isNextPageAvailable();
        int pageStartPosition = reader.getPageStartPosition();
        int pageEndPosition = reader.getPageEndPosition();
        pageInfos = reader.getPages();
        int panelPage = reader.getPanelPage();
        int panelNumber = reader.getPanelNumber();

        panelPageInfo = new HTMLPanelPage(
            pageInfos, 
            panelPage,
            panelNumber,
            isLeftToRightMode );


        HTMLElement screenElements[];
        Rectangle fullScreen = new Rectangle(0, 0, currentWidth, currentHeight);

        int pageInfoCount = pageInfos.length;
       
        // Java binds && before ||, so this reads (panelNumber > 0 and book type not 2) or virtual
        // panel mode; those cases expose whole pages, anything else exposes individual panels.
        if (panelNumber > 0 && book.getBookType() != 2 || isVirtualPanelMode()) {
            // Page, part of page or virtual panel 
            screenElements = new HTMLElement[(isZoomed) ? pageInfoCount+1 : pageInfoCount];
            // One page covers the full screen; with two, the screen is split in halves.
            if (pageInfoCount == 1) {
                // Page, part of page or virtual panel
                screenElements[0] = new HTMLFixedLayoutElement(
                                    book, 
                                    pageStartPosition, 
                                    pageEndPosition, 
                                    fullScreen);
            } else {
                // Spread
                screenElements[0] = new HTMLFixedLayoutElement(
                        book, 
                        pageStartPosition, 
                        pageEndPosition, 
                        isLeftToRightMode, 
                        fullScreen);

                // Gets the opposite half to element 0: in left-to-right mode element 0 is the left
                // half and element 1 the right; in right-to-left mode they swap.
                screenElements[1] = new HTMLFixedLayoutElement(
                        book, 
                        pageStartPosition, 
                        pageEndPosition, 
                        !isLeftToRightMode, 
                        fullScreen);
            }
        } else {
            // Panel
            int resultCount = 0;
            // First pass counts panels over all pages so the result array is sized exactly.
            for (int i = 0; i < pageInfoCount; i++) {
                final HTMLPanelElement[] panels = pageInfos[i].getPanelElements();
                resultCount += panels.length;
            }

            screenElements = new HTMLElement[resultCount];

            int outputIndex = 0;
            // Second pass flattens panels in page order, then panel order within each page.
            for (int i = 0; i < pageInfoCount; i++) {
                for (int j = 0; j < pageInfos[i].getPanelElements().length; j++) {
                   screenElements[outputIndex] = pageInfos[i].getPanelElements()[j];

                   outputIndex++;
                }
            }
        }

        return new HTMLFixedLayoutScreenInfo (
            screenElements,
            isZoomed,
            isPreviousPageAvailable,
            isNextPageAvailable,
            pageStartPosition,
            pageEndPosition,
            pageInfos,
            panelPageInfo,
            panelPage,
            panelNumber);
    }

    /**
     * In panel or virtual panel mode a further panel counts as "next" even when no next page
     * exists; otherwise the renderer's page flag decides.
     */
    public boolean isNextPageAvailable() {
        if (panelViewMode && getScreenInfo().isNextPanelAvailable()){
            return true;
        }else if (virtualPanelMode && isNextVirtualPanelAvail()){
            return true;
        }
        return getScreenInfo().isNextPageAvailable();
    }

    public boolean isPrevPageAvailable() {
        if (panelViewMode && getScreenInfo().isPreviousPanelAvailable()){
            return true;
        }else if (virtualPanelMode && isPrevVirtualPanelAvail()){
            return true;
        }
        return getScreenInfo().isPreviousPageAvailable();
    }

    /**
     * With showPageOnEnter, the next full page is shown and duringShowPageOnEnter set, so the
     * following turn enters panels on that page instead of jumping straight to a panel.
     */
    private void nextPagePanelMode() {
        if(panelViewMode && isNextPageAvailable()){
            if(showPageOnEnter){
                duringShowPageOnEnter = true;
                HTMLRendererFixedLayout.nextPage();
            }else{
                HTMLRendererFixedLayout.nextPagePanel(
                        1,  
                        book.isComic()
                        );
            }
        }
    }

    private void previousPagePanelMode() {
        if(panelViewMode  && isPrevPageAvailable()) {
            HTMLRendererFixedLayout.previousPagePanel(
                    -1, 
                    book.isComic()
                    );
        }

    }

    /**
     * The two ways the virtual panel page can end: with showPageOnEnter, leave panel mode and show
     * the next whole page; otherwise try to open the next page at its first virtual panel, falling
     * back to a plain page turn when that page has none.
     */
    private void nextPageVirtualPanelMode() {
        if(isNextPageAvailable()){
            if(showPageOnEnter){
                duringShowPageOnEnter = true;
                virtualPanelPage.exitPanelMode();
                HTMLRendererFixedLayout.nextPage();
            }else{
                if(virtualPanelPage.gotoNextPageSetFirstPanel()){ 
                    HTMLRendererFixedLayout.nextPageVirtualPanel(
                            virtualPanelPage.getCurrentPanel(),
                            getVirtualPanelViewRatio());
                } else {
                    virtualPanelPage.exitPanelMode();
                    HTMLRendererFixedLayout.nextPage();
                }
            }
        }
    }

    /**
     * Goes back to the previous page's last virtual panel if it has one; otherwise shows the
     * previous whole page and, for show-on-enter books, flags it so the next turn re-enters
     * panels. With no previous page, only panel mode is left.
     */
    private void previousPageVirtualPanelMode() {
        if (isPrevPageAvailable()) {
            if (virtualPanelPage.gotoPreviousPageSetLastPanel()) {
                // Clears the show-page flags before the renderer moves, so the renderer is at a
                // panel and not a full page.
                enterVirtualPanelMode();
                HTMLRendererFixedLayout.previousPageVirtualPanel(
                        virtualPanelPage.getCurrentPanel(),
                        getVirtualPanelViewRatio());
            } else {
                virtualPanelPage.exitPanelMode();
                HTMLRendererFixedLayout.previousPage();
                if(showPageOnEnter){
                    duringShowPageOnEnter = true;
                }
            }
        } else {
            virtualPanelPage.exitPanelMode();
        }
    }

    private void nextPageInternalPanelMode() {
        if (panelViewMode) {
            nextPagePanelMode();
        }
    }

    /**
     * A panel is on screen (panel number not 0) and showPageOnEnter is set, so the whole page is
     * shown first; the next backward turn then reaches previousPagePanelMode through the first
     * branch of previousPageInternal.
     */
    private void previousPageInternalPanelMode() {

        if (showPageOnEnter && getScreenInfo().getPanelNumber() != 0) {
            duringShowPageOnEnter = true;
            this.showPageInPanelMode();
        }else{
            previousPagePanelMode();
        }
    }

    /**
     * Branches are tested in order, so the show-page flags win over plain panel navigation.
     * Example: in panel mode with duringShowPageOnEnter set, the call re-enters panel mode and
     * goes to the first panel of the page now shown, or on to the next page when that page's last
     * panel number is 0.
     */
    public void nextPageInternal() {
        if (duringShowPageOnExit && panelViewMode) {
            enterPanelViewMode();
            nextPagePanelMode();
        } else if (duringShowPageOnEnter && panelViewMode) {
            enterPanelViewMode();
            if(getScreenInfo().getLastPanelNumber() == 0){
                nextPageInternalPanelMode();
            }else{
                gotoFirstPanel();
            }
        } else if (duringShowPageOnEnter && virtualPanelMode) {
            // The whole page was shown on the way in; now start its virtual panels, or move on if
            // it has none.
            enterVirtualPanelMode();
            if (virtualPanelPage.isPanelAvailable()) {
                gotoFirstVirtualPanel();
            } else {
                virtualPanelPage.exitPanelMode();
                nextPageVirtualPanelMode();
            }
        } else if (duringShowPageOnExit && virtualPanelMode) {
            // With duringShowPageOnExit the full page stays, and the turn moves to the next page
            // in virtual panel terms.
            enterVirtualPanelMode();
            nextPageVirtualPanelMode();
        } else if (panelViewMode) {
            // Moves between the renderer's panels first; only after the last panel does the turn
            // reach the page level.
            if (getScreenInfo().isNextPanelAvailable()) {
                HTMLRendererFixedLayout.gotoPanel(
                        getScreenInfo().getNextPanelPage(), 
                        getScreenInfo().getNextPanelNumber(), 
                        book.isComic());
            } else {
                nextPageInternalPanelMode();
            }
        } else if (virtualPanelMode) {
            if (virtualPanelPage.isNextPanelAvailable()) {
                // The current panel and page are captured before nextPanel changes them.
                String previousPanel = virtualPanelPage.getCurrentPanel();
                int previousPage = virtualPanelPage.getCurrentPage();
                virtualPanelPage.nextPanel();
                gotoVirtualPanel(getVirtualPanelViewRatio(),
                                 previousPanel, previousPage,
                                 virtualPanelPage.getCurrentPanel(),
                                 virtualPanelPage.getCurrentPage());

            } else {
                nextPageVirtualPanelMode();
            }
        } else {
            // Plain page mode: turn only if the renderer reports a next page, so a turn at the end
            // does nothing.
            if (isNextPageAvailable()) {
                HTMLRendererFixedLayout.nextPage();
            }
        }
    }

    /**
     * Mirror of nextPageInternal with the roles of the two show-page flags swapped: here
     * duringShowPageOnEnter leads straight to the previous page, while duringShowPageOnExit goes
     * to the last panel of the page shown.
     */
    public void previousPageInternal() {
        if (duringShowPageOnEnter && panelViewMode) {
            enterPanelViewMode();
            previousPagePanelMode();
        } else if (duringShowPageOnExit && panelViewMode) {
            enterPanelViewMode();
            if(getScreenInfo().getLastPanelNumber() == 0){
                previousPageInternalPanelMode();
            }else{
                gotoLastPanel();
            }
        
        } else if (duringShowPageOnEnter && virtualPanelMode) {
            enterVirtualPanelMode();
            previousPageVirtualPanelMode();
        } else if (duringShowPageOnExit && virtualPanelMode) {
            // Both show-page flags are set when a virtual panel tap finds no panel; this branch is
            // reached only with duringShowPageOnExit alone, since the branch before it catches
            // duringShowPageOnEnter first.
            enterVirtualPanelMode();
            if (virtualPanelPage.isPanelAvailable()) {
                gotoLastVirtualPanel();
            } else {
                virtualPanelPage.exitPanelMode();
                previousPageVirtualPanelMode();
            }
        } else if (panelViewMode) {
            // Steps back through renderer panels before leaving the page.
            if (getScreenInfo().isPreviousPanelAvailable()) {
                HTMLRendererFixedLayout.gotoPanel(
                        getScreenInfo().getPreviousPanelPage(), 
                        getScreenInfo().getPreviousPanelNumber(),
                        book.isComic());
            } else {
                previousPageInternalPanelMode();
            }
        } else if (virtualPanelMode) {
            if (virtualPanelPage.isPreviousPanelAvailable()) {
                String previousPanel = virtualPanelPage.getCurrentPanel();
                int previousPage = virtualPanelPage.getCurrentPage();
                virtualPanelPage.previousPanel();
                gotoVirtualPanel(getVirtualPanelViewRatio(),
                                 previousPanel, previousPage,
                                 virtualPanelPage.getCurrentPanel(),
                                 virtualPanelPage.getCurrentPage());
            } else if (showPageOnEnter && virtualPanelPage.isPanelAvailable()) {
                // At the first virtual panel of a show-on-enter book, going back first shows the
                // whole current page; the next backward turn then leaves for the previous page.
                duringShowPageOnEnter = true;
                this.showPageInPanelMode();
            } else {
                previousPageVirtualPanelMode();
            }
        } else {
            if (isPrevPageAvailable()) {
                HTMLRendererFixedLayout.previousPage();
            }
        }
    }

    /**
     * Entering a panel mode ends any show-page phase; the other mode's flag is left as it was.
     */
    private void enterPanelViewMode() {
        panelViewMode = true;
        duringShowPageOnEnter = false;
        duringShowPageOnExit = false;
    }

    private void enterVirtualPanelMode(){
        virtualPanelMode = true;
        duringShowPageOnExit = false;
        duringShowPageOnEnter = false;
    }

    /**
     * Only the target page and panel go to the renderer; the virtual panel mode is entered first
     * so turns that follow use the virtual panel branches.
     */
    private void gotoVirtualPanel(double viewRatio,
                                  String previousPanelId, int previousPage,
                                  String nextPanelId, int nextPage) {
        enterVirtualPanelMode();
        HTMLRendererFixedLayout.gotoPanelVirtual(nextPage, nextPanelId,
                        viewRatio);
    }

    public void fitPage() {
        HTMLRendererFixedLayout.zoom(
                0.0, //param doesn't matter
                0, 
                0,
                false);
    }

    /**
     * Panning is ignored unless the current screen is zoomed.
     */
    public void panPage(int dX, int dY, boolean animated) {
        if (getScreenInfo().zoomed) {
            HTMLRendererFixedLayout.pan(dX, dY, animated);
        }
    }

    public void zoomPage(double zoomDelta, int x, int y, boolean animated) {
        HTMLRendererFixedLayout.zoom(zoomDelta, x, y, animated);
    }

    /**
     * Rejects only a stretch gesture with zoomDy of 1.0 or less while not zoomed; already zoomed,
     * a zoomDy above 1.0, or any non-stretch gesture passes.
     */
    public boolean isValidZoom(boolean isTwoPages, double zoomDx, double zoomDy, boolean isStretch) {
        HTMLFixedLayoutScreenInfo screeninfo = getScreenInfo();
        if (screeninfo == null) {
            return false;
        }
        return screeninfo.zoomed || zoomDy > 1.0 || !isStretch;
    }

    /**
     * Two-page views ignore zoom gestures. Otherwise the second touch point anchors the zoom,
     * ZoomDirection is the delta, and isStretch is passed as zoomPage's animated flag.
     */
    public void handleZoom(boolean isTwoPages, double zoomDx, double ZoomDirection, int aX, int aY, int bX, int bY, boolean isStretch) {
        if (!isTwoPages) {
            zoomPage(ZoomDirection, bX, bY, isStretch);
        }
    }

    public boolean isAllowPageTurnInZoom() {
        return true;
    }

    public boolean isDoubleTapHandledByElementInZoom() {
        return true;
    }

    //
    // Panel management
    //
    public void gotoFirstPanel() {
        // Reads screen info twice, once for the page and once for the panel number.
        gotoPanel(getScreenInfo().getFirstPanelPage(), getScreenInfo().getFirstPanelNumber());
    }

    private void gotoLastPanel() {
        gotoPanel(getScreenInfo().getLastPanelPage(), getScreenInfo().getLastPanelNumber());
    }

    /**
     * A panel element goes to its own panel; a whole-page element goes to the first panel of the
     * current screen; other element types are ignored.
     */
    public void gotoPanel(PageElement pageElement) {
        if (pageElement instanceof HTMLPanelElement) {
            gotoPanel(((HTMLPanelElement)pageElement).getPage(),((HTMLPanelElement)pageElement).getPanelNumber());
        } else if (pageElement instanceof HTMLFixedLayoutElement) {
            gotoFirstPanel();
        }
    }

    /**
     * The renderer moves first, then panel mode is entered, which also ends any show-page phase.
     */
    public void gotoPanel(int panelPage, int panelNumber) {
        HTMLRendererFixedLayout.gotoPanel(
                    panelPage,
                    panelNumber,
                    book.isComic()
                    );
        enterPanelViewMode();
    }

    /**
     * Moves to the panel by position range rather than page and panel number.
     */
    public void gotoPanelPosition(int startPos, int endPos) {
        HTMLRendererFixedLayout.gotoPanelPosition(startPos, endPos, book.isComic());
        enterPanelViewMode();
    }

    //
    //
    // Virtual Panel Management
    //
    //
    public void gotoVirtualPanel(int x, int y) {
        // With panels on this page, the tapped point picks the current virtual panel and the
        // renderer goes there.
        if(virtualPanelPage.isPanelAvailable()){
            Point point = new Point(x, y);
            if (point != null) {
                virtualPanelPage.gotoPanel(point.x, point.y);
                gotoVirtualPanel(virtualPanelPage.getCurrentPage(), virtualPanelPage.getCurrentPanel());
            } else {
                gotoFirstVirtualPanel();
            }
        }else{
            // No virtual panels: enter virtual mode but keep showing the page, with both show-page
            // flags set so the next turn decides whether to move on.
            enterVirtualPanelMode();
            this.duringShowPageOnEnter = true;
            this.duringShowPageOnExit = true;
        }
    }

    private void gotoFirstVirtualPanel() {
        virtualPanelPage.gotoFirstPanel();
        gotoVirtualPanel(virtualPanelPage.getCurrentPage(), virtualPanelPage.getCurrentPanel());
    }

    private void gotoLastVirtualPanel() {
        virtualPanelPage.gotoLastPanel();
        gotoVirtualPanel(virtualPanelPage.getCurrentPage(), virtualPanelPage.getCurrentPanel());
    }

    /**
     * The same page is given as both previous and next page, with no previous panel id.
     */
    private void gotoVirtualPanel(int page, String panelId){
        enterVirtualPanelMode();
        gotoVirtualPanel(getVirtualPanelViewRatio(),
                null,
                page,
                panelId,
                page);
    }

    /**
     * The renderer shows the full page first, then every mode and flag is cleared, returning to
     * plain page navigation.
     */
    public void exitPanel() {
        this.showPageInPanelMode();
        panelViewMode = false;
        virtualPanelMode = false;
        this.duringShowPageOnEnter = false;
        this.duringShowPageOnExit = false;
    }
    
    /**
     * Leaves panel display in the renderer and in the virtual panel page without touching this
     * class's mode flags; callers set those.
     */
    private void showPageInPanelMode() {
        HTMLRendererFixedLayout.exitPanel();
        virtualPanelPage.exitPanelMode();
    }

    public boolean isPanelMode() {
        return panelViewMode;
    }

    public boolean isVirtualPanelMode() {
        return virtualPanelMode;
    }

    /**
     * True when a full page is shown within a panel mode: virtual mode with no current panel
     * (number 0 or below), or renderer panel mode at panel number 0.
     */
    private boolean isShowPageInAnyPanelMode(){
        return (isVirtualPanelMode() && getCurrentVirtualPanel()<=0 || isShowPageInPanelMode());
    }

    public int getCurrentVirtualPanel(){
        return virtualPanelPage.getCurrentPanelNumber();
    }

    public boolean isShowPageInPanelMode(){
        return isPanelMode() && getScreenInfo().getPanelNumber() == 0;
    }

    /**
     * Under region magnification virtual panels aren't recomputed. If a panel, not a full page, is
     * on screen, the current panel is requested again so the renderer frames it for the new screen
     * shape.
     */
    public void changeOrientation(){
        if (!isRegionMag) {
            virtualPanelPage.changeOrientation();
        }
        if(!isShowPageInAnyPanelMode()){
            if(isVirtualPanelMode()){
                gotoVirtualPanel(virtualPanelPage.getCurrentPage(), virtualPanelPage.getCurrentPanel());
            }else if(isPanelMode()){
                gotoPanel(getScreenInfo().getPanelPage(), getScreenInfo().getPanelNumber());
            }
        }
    }

    /**
     * Skipped under region magnification, matching changeOrientation.
     */
    public void setViewingPageInfo(boolean twoPages, boolean isPrevPageAvail, HTMLFixedLayoutPageInfo pageInfos[]) {
        if (!isRegionMag) {
            virtualPanelPage.setViewingPageInfo(twoPages,isPrevPageAvail,pageInfos);
        }
    }

    private boolean isNextVirtualPanelAvail(){
        return virtualPanelPage.isNextPanelAvailable();
    }

    private boolean isPrevVirtualPanelAvail(){
        return virtualPanelPage.isPreviousPanelAvailable();
    }

    private double getVirtualPanelViewRatio() {
        return virtualPanelZoomRatio;
    }

    // Distance to overlap adjacent virtual panel zooms as a proportion of a
    // panel, expressed as a proportion of screen size.
    private double getOverlapRatio() {
        return 0.2;
    }
}
