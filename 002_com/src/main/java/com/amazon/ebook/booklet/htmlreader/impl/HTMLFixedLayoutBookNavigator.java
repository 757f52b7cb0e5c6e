/*
 * Drives page and panel navigation for fixed-layout books by sending commands to the static
 * HTMLRendererFixedLayout and reading the renderer's page state back as JSON bytes. Navigation
 * runs in one of three modes: plain pages, renderer-defined panels (panelViewMode), or virtual
 * panels tracked by an HTMLVirtualPanelPage model. When showPageOnEnter is set, crossing a page
 * boundary takes two calls. The first shows the whole page and sets a transition flag, and the
 * next call sees that flag and enters the first or last panel. open must run before the other
 * methods, because it creates virtualPanelPage and stores the book they use.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.touch.Element;
import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;
import com.dalvilix.amazon.system.drawing.Rectangle;

import java.io.ByteArrayInputStream;

public class HTMLFixedLayoutBookNavigator {

    private static final AbstractLogger LOG = AbstractLogger.getLogger("HTMLFixedLayoutBookNavigator");
    private static final String ORIENTATION_UNLOCKED = "unlocked";
    private static boolean ANIMATE_VIRTUAL_PANELS= false;

    /**
     * Set from the book's extended metadata in open. When true, orientation changes and
     * viewing-page info are not forwarded to the virtual panel model.
     */
    private boolean isRegionMag = false;
    private boolean panelViewMode = false;
    private boolean virtualPanelMode = false;
    private HTMLVirtualPanelPage virtualPanelPage;
    private final double virtualPanelZoomRatio;
    /**
     * Copied from book.isMobi8() in open. When true, moving between pages in a panel mode shows
     * the whole page first instead of jumping straight to a panel.
     */
    private boolean showPageOnEnter = true;
    private final boolean showPageOnExit = false;
    /**
     * Transition flags that nextPageInternal and previousPageInternal check before the plain mode
     * branches. Entering either panel mode clears both, so only the call right after a whole-page
     * step sees them.
     */
    private boolean duringShowPageOnEnter = false;
    private boolean duringShowPageOnExit = false;
    private final boolean delayPNZFlash = true;
    /**
     * Last screen size passed in. It is used to build full-screen element bounds and to detect
     * orientation flips.
     */
    private int currentWidth;
    private int currentHeight;
    private HtmlBook book;
    private String magnifiedVirtalPanel;

    private static final int MAX_STRETCHED_RATIO = 120;
    private static final int NON_STRETCHED_RATIO = 100;

    public HTMLFixedLayoutBookNavigator(final int width, final int height) {
        // With the fixed 0.2 overlap, the zoom ratio is 2.0 / 1.2, about 1.667. Every virtual
        // panel jump uses this ratio.
        virtualPanelZoomRatio = 2.0 / (1.0 + getOverlapRatio());
        currentWidth = width;
        currentHeight = height;
    }

    public void setScreenBounds(final int width, final int height) {
        // A square screen counts as portrait. For example, going from 800x600 to 600x800 flips
        // landscape from true to false, so changeOrientation runs; 800x600 to 1024x768 does not.
        final boolean previousIsLandscape = currentWidth > currentHeight;
        final boolean newIsLandscape = width > height;
        currentWidth = width;
        currentHeight = height;
        // virtualPanelPage is created in open, so open must have been called before this.
        virtualPanelPage.setScreenBounds(width, height);

        if (previousIsLandscape != newIsLandscape) {
            changeOrientation();
        }
    }

    public void open(final HtmlBook book) {
        this.book = book;
        // Every mode and transition flag is reset, and a fresh panel model is built for the book's
        // writing mode, orientation lock and the current screen size.
        isRegionMag = this.book.hasExtendedMetadata();
        showPageOnEnter = this.book.isMobi8();
        panelViewMode = false;
        virtualPanelMode = false;
        this.virtualPanelPage = new HTMLVirtualPanelPage(
            this.book, this.book.getWritingModeFlags(), this.book.getOrientationLock(), currentWidth, currentHeight);

        duringShowPageOnEnter = false;
        duringShowPageOnExit = false;
    }

    public void close() {
        // A renderer failure on close is logged and swallowed, so closing never throws to the
        // caller.
        try {
            HTMLRendererFixedLayout.closeUri();
        }
        catch (final Exception e) {
            LOG.error("Failure to acknowledge close book", e);
        }
    }

    public void goToInternalPosition(final int position) {
        // A direct jump always lands on a plain page. All panel modes and transition flags are
        // cleared, and so is the virtual panel model.
        HTMLRendererFixedLayout.gotoPosition(position);
        panelViewMode = false;
        virtualPanelMode = false;
        virtualPanelPage.exitPanelMode();
        duringShowPageOnEnter = false;
        duringShowPageOnExit = false;
    }

    public HTMLFixedLayoutScreenInfo getScreenInfo() {
        // Each call fetches and parses fresh data from the renderer. Calls made after a renderer
        // command therefore see the new state, and repeated calls in one method re-parse each
        // time.
        final byte[] pageData = HTMLRendererFixedLayout.getPageElements();

        // Null or empty renderer data gives a screen info with zero elements and no other state.
        if (pageData == null || pageData.length == 0) {
            final HTMLElement[] elements = new HTMLElement[0];
            return new HTMLFixedLayoutScreenInfo(elements);
        }
        else {
            final HTMLJSONPageElementReader screenInfoJSONReader = new HTMLJSONPageElementReader(
                book, new ByteArrayInputStream(pageData));
            final boolean isRightToLeft = book.hasLegacyFlag();
            final boolean isZoomed = screenInfoJSONReader.isZoomed();
            final boolean isPreviousAvailable = screenInfoJSONReader.isPreviousPageAvailable();
            final boolean isNextAvailable = screenInfoJSONReader.isNextPageAvailable();
            final int pageStartPosition = screenInfoJSONReader.getPageStartPosition();
            final int pageEndPosition = screenInfoJSONReader.getPageEndPosition();
            final HTMLFixedLayoutPageInfo[] pageInfo = screenInfoJSONReader.getPages();
            final int panelPage = screenInfoJSONReader.getPanelPage();
            final int panelNumber = screenInfoJSONReader.getPanelNumber();
            screenInfoJSONReader.getMagnifiedVirtualPanel();
            final HTMLPanelPage panelPageInfo = new HTMLPanelPage(pageInfo, panelPage, panelNumber, isRightToLeft);

            final int pages_count = pageInfo.length;
            final Rectangle screenBounds = new Rectangle(0, 0, currentWidth, currentHeight);
            final HTMLElement[] elements;

            // Panel elements are listed when no panel is active (or the book type code is 2),
            // unless in virtual panel mode. Otherwise the whole screen stands in as page elements.
            if ((panelNumber <= 0 || book.getBookTypeCode() == 2) && !isVirtualPanelMode()) {

                // Panel elements of all pages are flattened in page order. For example, pages with
                // 3 and 2 panel elements give 5 elements: indexes 0 to 2 from page 0 and 3 to 4
                // from page 1.
                int total = 0;
                for (int i = 0; i < pages_count; i += 1) {
                    total += pageInfo[i].getPanelElements().length;
                }

                int count = 0;
                elements = new HTMLElement[total];

                for (int i = 0; i < pages_count; i += 1) {
                    for (int ii = 0; ii < pageInfo[i].getPanelElements().length; ii += 1) {
                        elements[count] = pageInfo[i].getPanelElements()[ii];
                        count += 1;
                    }
                }
            }
            else {
                // In this branch the elements are page-sized. When zoomed the array is one slot
                // longer than the page count, and that last slot stays null.
                if (pages_count == 1) {
                    elements = new HTMLElement[isZoomed ? pages_count + 1 : pages_count];
                    elements[0] = new HTMLFixedLayoutElement(
                        book, pageStartPosition, pageEndPosition, screenBounds);
                }
                else {
                    elements = new HTMLElement[isZoomed ? pages_count + 1 : pages_count];
                    // For a two-page spread the flag passed as isLeftPage is isRightToLeft. So in
                    // right-to-left books element 0 is the left half, and otherwise element 0 is
                    // the right half, with element 1 taking the other half.
                    elements[0] = new HTMLFixedLayoutElement(
                        book, pageStartPosition, pageEndPosition, isRightToLeft, screenBounds);
                    elements[1] = new HTMLFixedLayoutElement(
                        book, pageStartPosition, pageEndPosition, !isRightToLeft, screenBounds);
                }
            }

            return new HTMLFixedLayoutScreenInfo(
             elements,
                isZoomed,
                isPreviousAvailable,
                isNextAvailable ,
                pageStartPosition,
                pageEndPosition,
                pageInfo,
                panelPageInfo,
                panelPage,
                panelNumber,
                magnifiedVirtalPanel
            );
        }
    }

    public boolean isNextPageAvailable() {
        // A panel mode first checks for a further panel on the current page. Only when none
        // remains does availability fall back to whole pages.
        if (panelViewMode && getScreenInfo().isNextPanelAvailable()) {
            return true;
        }
        else if (virtualPanelMode && isNextVirtualPanelAvail()) {
            return true;
        }
        return getScreenInfo().isNextPageAvailable();
    }

    public boolean isPrevPageAvailable() {
        if (panelViewMode && getScreenInfo().isPreviousPanelAvailable()) {
            return true;
        }
        else if (virtualPanelMode && isPrevVirtualPanelAvail()) {
            return true;
        }
        return getScreenInfo().isPreviousPageAvailable();
    }


    private void nextPagePanelMode() {
        if (panelViewMode && isNextPageAvailable()) {
            // The renderer moves a whole page and the transition flag is set. The next
            // nextPageInternal call then enters panel mode and goes to the first panel.
            if (showPageOnEnter) {
                duringShowPageOnEnter = true;
                HTMLRendererFixedLayout.nextPage();
            }
            else {
                // Without the whole-page step, the renderer is asked directly for the next page's
                // panel, with direction 1.
                HTMLRendererFixedLayout.nextPagePanel(1, book.isMobi8());
            }
        }
    }

    private void previousPagePanelMode() {
        if (panelViewMode && isPrevPageAvailable()) {
            HTMLRendererFixedLayout.previousPagePanel(-1, book.isMobi8());
        }
    }

    private void nextPageVirtualPanelMode() {
        if (isNextPageAvailable()) {
            // The virtual panel model is cleared before the whole next page is shown. The
            // following call re-enters virtual mode through the duringShowPageOnEnter branch.
            if (showPageOnEnter) {
                duringShowPageOnEnter = true;
                virtualPanelPage.exitPanelMode();
                HTMLRendererFixedLayout.nextPage();
            }
            else {
                // If the next page has virtual panels, the renderer jumps to the first one at the
                // fixed zoom ratio. Otherwise the next page is shown unzoomed.
                if (virtualPanelPage.gotoNextPageSetFirstPanel()) {
                    HTMLRendererFixedLayout.nextPageVirtualPanel(virtualPanelPage.getCurrentPanel(),getVirtualPanelViewRatio());
                }
                else {
                    virtualPanelPage.exitPanelMode();
                    HTMLRendererFixedLayout.nextPage();
                }
            }
        }
    }

    private void previousPageVirtualPanelMode() {
        if (isPrevPageAvailable()) {
            // Going back lands on the previous page's last panel when it has one. Otherwise the
            // whole previous page is shown, and with showPageOnEnter the flag is set so the next
            // call enters its panels.
            if (virtualPanelPage.gotoPreviousPageSetLastPanel()) {
                enterVirtualPanelMode();
                HTMLRendererFixedLayout.previousPageVirtualPanel(virtualPanelPage.getCurrentPanel(),getVirtualPanelViewRatio());
            }
            else {
                virtualPanelPage.exitPanelMode();
                HTMLRendererFixedLayout.previousPage();
                if (showPageOnEnter) {
                    duringShowPageOnEnter = true;
                }
            }
        }
        else {
            // At the first page, only the panel model is cleared. The mode flags and the renderer
            // stay as they are.
            virtualPanelPage.exitPanelMode();
        }
    }

    private void nextPageInternalPanelMode() {
        if (panelViewMode) {
            nextPagePanelMode();
        }
    }

    private void previousPageInternalPanelMode() {
        // When a panel is showing and showPageOnEnter is set, stepping back first shows the whole
        // current page. The next call then takes the duringShowPageOnEnter branch and moves to the
        // previous page.
        if (showPageOnEnter && getScreenInfo().getPanelNumber() != 0) {
            duringShowPageOnEnter = true;
            showPageInPanelMode();
        }
        else {
            previousPagePanelMode();
        }
    }


    public void nextPageInternal() {
        // The order of these branches matters: the transition flags are checked before the plain
        // mode flags, so the second call of a two-step page change finishes that change instead of
        // stepping a panel.
        if (duringShowPageOnExit && panelViewMode) {
            enterPanelViewMode();
            nextPagePanelMode();
        }
        else if (duringShowPageOnEnter && panelViewMode) {
            enterPanelViewMode();
            // A last panel number of 0 means the newly shown page has no panels, so navigation
            // continues to the following page instead of entering one.
            if (getScreenInfo().getLastPanelNumber() == 0) {
                nextPageInternalPanelMode();
            }
            else {
                gotoFirstPanel();
            }
        }
        else if (duringShowPageOnEnter && virtualPanelMode) {
            enterVirtualPanelMode();
            if (virtualPanelPage.isPanelAvailable()) {
                gotoFirstVirtualPanel();
            }
            else {
                virtualPanelPage.exitPanelMode();
                nextPageVirtualPanelMode();
            }
        }
        else if (duringShowPageOnExit && virtualPanelMode) {
            enterVirtualPanelMode();
            nextPageVirtualPanelMode();
        }
        else if (panelViewMode) {
            // The renderer's own next-panel page and number are used, so panels can continue onto
            // another page of a spread.
            if (getScreenInfo().isNextPanelAvailable()) {
                HTMLRendererFixedLayout.gotoPanel(getScreenInfo()
                    .getNextPanelPage(), getScreenInfo().getNextPanelNumber(), book.isMobi8());
            }
            else {
                nextPageInternalPanelMode();
            }
        }
        else if (virtualPanelMode) {
            if (virtualPanelPage.isNextPanelAvailable()) {
                // The old panel and page are read before nextPanel changes the model. The model is
                // advanced first, and the renderer is then sent to the new current panel.
                final String previousPanel = virtualPanelPage.getCurrentPanel();
                final int previousPage = virtualPanelPage.getCurrentPage();
                virtualPanelPage.nextPanel();
                gotoVirtualPanel(getVirtualPanelViewRatio(),previousPanel, previousPage, virtualPanelPage.getCurrentPanel(), virtualPanelPage.getCurrentPage());
            }
            else {
                nextPageVirtualPanelMode();
            }
        }
        else {
            if (isNextPageAvailable()) {
                HTMLRendererFixedLayout.nextPage();
            }
        }
    }

    public void previousPageInternal() {
        // This mirrors nextPageInternal. A transition flag set by a whole-page step decides
        // whether this call moves on to the previous page or enters the current page's last panel.
        if (duringShowPageOnEnter && panelViewMode) {
            enterPanelViewMode();
            previousPagePanelMode();
        }
        else if (duringShowPageOnExit && panelViewMode) {
            enterPanelViewMode();
            if (getScreenInfo().getLastPanelNumber() == 0) {
                previousPageInternalPanelMode();
            }
            else {
                gotoLastPanel();
            }
        }
        else if (duringShowPageOnEnter && virtualPanelMode) {
            enterVirtualPanelMode();
            previousPageVirtualPanelMode();
        }
        else if (duringShowPageOnExit && virtualPanelMode) {
            enterVirtualPanelMode();
            if (virtualPanelPage.isPanelAvailable()) {
                gotoLastVirtualPanel();
            }
            else {
                virtualPanelPage.exitPanelMode();
                previousPageVirtualPanelMode();
            }
        }
        else if (panelViewMode) {
            if (getScreenInfo().isPreviousPanelAvailable()) {
                HTMLRendererFixedLayout.gotoPanel(getScreenInfo().
                    getPreviousPanelPage(), getScreenInfo().getPreviousPanelNumber(), book.isMobi8());
            }
            else {
                previousPageInternalPanelMode();
            }
        }
        else if (virtualPanelMode) {
            if (virtualPanelPage.isPreviousPanelAvailable()) {
                final String previousPanel = virtualPanelPage.getCurrentPanel();
                final int previousPage = virtualPanelPage.getCurrentPage();
                virtualPanelPage.previousPanel();
                gotoVirtualPanel(getVirtualPanelViewRatio(),previousPanel, previousPage, virtualPanelPage.getCurrentPanel(), virtualPanelPage.getCurrentPage());
            }
            else if (showPageOnEnter && virtualPanelPage.isPanelAvailable()) {
                duringShowPageOnEnter = true;
                showPageInPanelMode();
            }
            else {
                previousPageVirtualPanelMode();
            }
        }
        else {
            if (isPrevPageAvailable()) {
                HTMLRendererFixedLayout.previousPage();
            }
        }
    }

    /**
     * Clearing both transition flags makes the next navigation call take the plain panel-mode
     * branch.
     */
    private void enterPanelViewMode() {
        panelViewMode = true;
        duringShowPageOnEnter = false;
        duringShowPageOnExit = false;
    }

    private void enterVirtualPanelMode() {
        virtualPanelMode = true;
        duringShowPageOnExit = false;
        duringShowPageOnEnter = false;
    }

    private void gotoVirtualPanel(final double viewRatio, final String previousPanel, final int previousPage,
            final String currentPanel, final int currentPage) {
        enterVirtualPanelMode();
        // Only the new page, panel and ratio reach the renderer. previousPanel and previousPage do
        // not affect the command.
        HTMLRendererFixedLayout.gotoPanelVirtual(currentPage,
            currentPanel,
            viewRatio
        );
    }

    public void fitPage() {
        HTMLRendererFixedLayout.zoom(0.0, 0, 0, false);
    }

    public void panPage(final int deltaX, final int deltaY, final boolean animate) {
        // Pan requests are ignored unless the renderer reports the page as zoomed.
        if (getScreenInfo().zoomed) {
            HTMLRendererFixedLayout.pan(deltaX, deltaY, animate);
        }
    }

    public void zoomPage(final double ratio, final int centerX, final int centerY, final boolean animate) {
        HTMLRendererFixedLayout.zoom(ratio, centerX, centerY, animate);
    }

    public boolean isValidZoom(final boolean handle, final double minRatio, final double maxRatio, final boolean moveCenter) {
        final HTMLFixedLayoutScreenInfo screenInfo = getScreenInfo();
        if (screenInfo == null) {
            return false;
        }

        // A zoom is rejected only when the page is unzoomed, maxRatio is at most 1.0 and
        // moveCenter is true. For example, unzoomed with maxRatio 0.8 and moveCenter true gives
        // false.
        return screenInfo.zoomed || maxRatio > 1.0 || !moveCenter;
    }

    public void handleZoom(final boolean valid, final double minScale, final double maxRatio,
        final int i, final int i1, final int i2, final int i3, final boolean moveDeep) {
        // Only an invalid zoom triggers a zoom to maxRatio, centred on i2 and i3, with moveDeep as
        // the animate flag. The remaining arguments have no effect.
        if (!valid) {
            zoomPage(maxRatio, i2, i3, moveDeep);
        }
    }

    public boolean isAllowPageTurnInZoom() {
        return true;
    }

    public boolean isDoubleTapHandledByElementInZoom() {
        return true;
    }

    public void gotoFirstPanel() {
        gotoPanel(getScreenInfo().getFirstPanelPage(), getScreenInfo().getFirstPanelNumber());
    }

    private void gotoLastPanel() {
        gotoPanel(getScreenInfo().getLastPanelPage(), getScreenInfo().getLastPanelNumber());
    }

    public void gotoPanel(final Element element) {
        // A panel element goes to its own panel, a page element goes to the first panel, and any
        // other element is ignored.
        if (element instanceof HTMLPanelElement) {
            gotoPanel(((HTMLPanelElement) element).getPage(), ((HTMLPanelElement) element).getPanelNumber());
        }
        else if (element instanceof HTMLFixedLayoutElement) {
            gotoFirstPanel();
        }
    }

    public void gotoPanel(final int page, final int panel) {
        // The renderer is moved before the mode flags change, and entering the mode clears any
        // pending transition.
        HTMLRendererFixedLayout.gotoPanel(page, panel, book.isMobi8());
        enterPanelViewMode();
    }


    public void gotoPanelPosition(final int page, final int panel) {
        HTMLRendererFixedLayout.gotoPanelPosition(page, panel, book.isMobi8());
        enterPanelViewMode();
    }

    public void gotoVirtualPanel(final int page, final int panel) {
        if (virtualPanelPage.isPanelAvailable()) {
            // A negative page or panel number falls back to the first virtual panel of the current
            // page.
            if (page < 0 || panel < 0) {
                gotoFirstVirtualPanel();
            }
            else {
                virtualPanelPage.gotoPanel(page, panel);
                gotoVirtualPanel(virtualPanelPage.getCurrentPage(), virtualPanelPage.getCurrentPanel());
            }
        }
        else {
            // When the page has no virtual panels, both transition flags are set. The next
            // nextPageInternal or previousPageInternal then hits its duringShowPageOnEnter branch,
            // which checks again for panels or moves to a neighbouring page.
            enterVirtualPanelMode();
            duringShowPageOnEnter = true;
            duringShowPageOnExit = true;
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

    private void gotoVirtualPanel(final int page, final String panel) {
        enterVirtualPanelMode();
        gotoVirtualPanel(getVirtualPanelViewRatio(), null, page,
            panel, page);
    }

    public void exitPanel() {
        showPageInPanelMode();
        // The renderer and the model leave panel display first, and then every mode and transition
        // flag is cleared, so the next call uses plain page navigation.
        panelViewMode = false;
        virtualPanelMode = false;
        duringShowPageOnEnter = false;
        duringShowPageOnExit = false;
    }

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

    private boolean isShowPageInAnyPanelMode() {
        // True when a panel mode is active but the whole page is on screen. In virtual mode that
        // means a current panel number of 0 or less, and in panel view it means a renderer panel
        // number of 0.
        return (isVirtualPanelMode() && getCurrentVirtualPanel() <= 0) || isShowPageInPanelMode();
    }

    public int getCurrentVirtualPanel() {
        return virtualPanelPage.getCurrentPanelNumber();
    }

    public boolean isShowPageInPanelMode() {
        return isPanelMode() && getScreenInfo().getPanelNumber() == 0;
    }

    public void changeOrientation() {
        // Region-magnification books keep their virtual panel layout. Other books have it
        // recomputed for the new orientation.
        if (!isRegionMag) {
            virtualPanelPage.changeOrientation();
        }
        // Only an active panel is re-requested, so the renderer lays it out again for the new
        // screen. Whole-page views and plain mode are left as they are.
        if (!isShowPageInAnyPanelMode()) {
            if (isVirtualPanelMode()) {
                gotoVirtualPanel(virtualPanelPage.getCurrentPage(), virtualPanelPage.getCurrentPanel());
            }
            else if (isPanelMode()) {
                gotoPanel(getScreenInfo().getPanelPage(), getScreenInfo().getPanelNumber());
            }
        }
    }

    public void setViewingPageInfo(final boolean isPaging, final boolean autoCrop,
        final HTMLFixedLayoutPageInfo[] HTMLFixedLayoutPageInfos, final String orientationLock) {
        // Region-magnification books ignore this, as in changeOrientation.
        if (!isRegionMag) {
            virtualPanelPage.setViewingPageInfo(isPaging, autoCrop, HTMLFixedLayoutPageInfos, orientationLock);
        }
    }

    private boolean isNextVirtualPanelAvail() {
        return virtualPanelPage.isNextPanelAvailable();
    }

    private boolean isPrevVirtualPanelAvail() {
        return virtualPanelPage.isPreviousPanelAvailable();
    }


    private double getVirtualPanelViewRatio() {
        return virtualPanelZoomRatio;
    }


    /**
     * The fixed overlap of 0.2 feeds the zoom ratio computed in the constructor.
     */
    private double getOverlapRatio() {
        return 0.2;
    }

}
