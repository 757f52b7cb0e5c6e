/*
 * Tracks which panel of a fixed-layout page spread is current, in a one-page view (portrait or a
 * locked orientation) or a two-page view (an unlocked wide screen). The screen is split into
 * quadrant and half-width panel rectangles, and their reading order is held in panelProgression,
 * chosen from the writing mode and from which visible pages are blank. setViewingPageInfo takes in
 * the shown pages, rebuilds the order and the hit-test map, then selects a named panel; the next,
 * previous and goto methods move panelIndex along that order, while the page-set methods switch to
 * the full default order for the adjacent spread. changeOrientation rebuilds everything after
 * setScreenBounds has stored new dimensions, and keeps the reader on a matching top or bottom
 * panel. The getters turn the index back into a panel name and a page number.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.content.HitTester;
import com.amazon.dalvilix.common.html.HTMLBook;
import com.amazon.dalvilix.common.reader.types.PopupType;
import com.amazon.kindlepreview.common.utils.StringUtils;
import com.amazon.dalvilix.common.utils.logging.Logger2;
import com.dalvilix.amazon.system.drawing.Rectangle;

import java.util.ArrayList;
import java.util.List;

/**
 * Page-level state is only filled in once setViewingPageInfo has run: pageTurned and the page-set
 * methods read viewingPageNumbers, which stays null until then.
 */
public class HTMLVirtualPanelPage {
	private static final Logger2 LOG = Logger2.getLogger(
            "HTMLVirtualPanelPage");
	
	/**
	 * Short panel names exchanged with callers: setViewingPageInfo accepts them and
	 * getCurrentPanel returns them.
	 */
	public static final String PANEL_TOP_RIGHT    = "tr";
	public static final String PANEL_TOP_LEFT     = "tl";
    public static final String PANEL_BOTTOM_RIGHT = "br";
    public static final String PANEL_BOTTOM_LEFT  = "bl";
    public static final String PANEL_TOP          = "top";
    public static final String PANEL_BOTTOM       = "bottom";
    /**
     * Panel type codes stored in the progression arrays, where -1 means no panel. Each code maps
     * to one HTMLPanelElement in resetVirtualPanels and to one name in convertToUserPanelNumber.
     */
    public static final int TOP_RIGHT    = 1;
    public static final int TOP_LEFT     = 2;
    public static final int BOTTOM_RIGHT = 3;
    public static final int BOTTOM_LEFT  = 4;
    public static final int TOP          = 5;
    public static final int BOTTOM       = 6;

    /**
     * Parsed from the orientation lock string in the constructor; only UNLOCKED allows a two-page
     * view and orientation changes.
     */
    private static final int UNLOCKED    = 0;
    private static final int PORTRAIT    = 1;
    private static final int LANDSCAPE   = 2;

    private HTMLBook book;
    private int writingMode;
    private int bookOrientation;

    /**
     * Half the screen size, truncated by integer division; every panel rectangle and every
     * portrait or landscape test is derived from these.
     */
    private int midWidth;
    private int midHeight;

    /**
     * One EMPTY or POPUP entry per displayed page, rebuilt by resetPanelProgression; in a two-page
     * view the entries run from the left half of the screen to the right, whatever the reading
     * direction.
     */
    public List<PopupType> currentMangaPageTypeList = null;

    /**
     * Number of pages actually shown; isTwoPageView tests this, while isDefaultTwoPageView tests
     * the screen shape.
     */
    private int viewingPageCount = 1;

    /**
     * Page numbers in the order given to setViewingPageInfo; pagesBlank holds the blank flag at
     * the same index.
     */
    private int[] viewingPageNumbers = null;
    private boolean[] pagesBlank = null;

    /**
     * Set by the caller; the page-set methods refuse to move when the matching flag is false.
     */
    private boolean isNextPageAvailable = false;
    private boolean isPreviousPageAvailable = false;

    /**
     * A position inside panelProgression, not a panel type; -1 means no panel is selected, and
     * getCurrentPage then returns -1.
     */
    private int panelIndex = -1;
    /**
     * panelProgression is the order for the current spread, with the panels of blank pages left
     * out; defaultPanelProgression is the full order for the layout, swapped in when moving to an
     * adjacent spread whose blank pages are not known yet.
     */
    private int[] panelProgression;
    private int[] defaultPanelProgression;

    /**
     * These shared arrays are assigned to panelProgression by reference, so they must never be
     * written through it.
     */
    private static final int[] EMPTY_PANEL_PROGRESSION = { };
    /**
     * Each array lists panel types in reading order: the horizontal orders cross the top row
     * before the bottom row, and the vertical orders run down one column before the other.
     */
    private static final int[] SINGLE_PAGE_HORIZONTAL_LTR_PROGRESSION = {TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT};
    private static final int[] SINGLE_PAGE_HORIZONTAL_RTL_PROGRESSION = {TOP_RIGHT, TOP_LEFT, BOTTOM_RIGHT, BOTTOM_LEFT};
    private static final int[] SINGLE_PAGE_VERTICAL_LTR_PROGRESSION   = {TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT};
    private static final int[] SINGLE_PAGE_VERTICAL_RTL_PROGRESSION   = {TOP_RIGHT, BOTTOM_RIGHT, TOP_LEFT, BOTTOM_LEFT};
    /**
     * The two-page orders cover one page's top and bottom quadrants before the other page's; the
     * two-entry forms keep only one half, and the center form uses the full-width halves for a
     * single page on a wide screen.
     */
    private static final int[] DOUBLE_PAGE_LTR_PROGRESSION              = {TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT};
    private static final int[] DOUBLE_PAGE_RTL_PROGRESSION              = {TOP_RIGHT, BOTTOM_RIGHT, TOP_LEFT, BOTTOM_LEFT};
    private static final int[] DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION  = {TOP_LEFT, BOTTOM_LEFT};
    private static final int[] DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION =  {TOP_RIGHT, BOTTOM_RIGHT};
    private static final int[] DOUBLE_PAGE_SINGLE_CENTER_PROGRESSION    = {TOP, BOTTOM};

    protected HTMLPanelElement panelTL;
    protected HTMLPanelElement panelTR;
    protected HTMLPanelElement panelBL;
    protected HTMLPanelElement panelBR;
    protected HTMLPanelElement panelTop;
    protected HTMLPanelElement panelBottom;
    /**
     * Built only from the panels in the current progression, so a tap on a skipped panel finds
     * nothing.
     */
    protected HitTester clickMap;

    public HTMLVirtualPanelPage(
        HTMLBook book,
        int writingMode,
        String orientationLock,
        int screenWidth,
        int screenHeight) {
        this.book = book;
        this.writingMode = writingMode;

        // The match ignores case; any other value leaves the book unlocked, with a warning only
        // when the string is non-empty.
        if ("portrait".equalsIgnoreCase(orientationLock)) {
            this.bookOrientation = PORTRAIT;
        } else if ("landscape".equalsIgnoreCase(orientationLock)) {
            this.bookOrientation = LANDSCAPE;
        } else {
            this.bookOrientation = UNLOCKED;
            if (!StringUtils.isEmpty(orientationLock)) {
            	LOG.warn("Unknown orientation lock: " + orientationLock);
            }
        }

        // Bounds must be stored first, because the progression choice and the panel rectangles
        // both read midWidth and midHeight.
        setScreenBounds(screenWidth, screenHeight);

        // No page info exists yet, so pagesBlank is null and every page counts as non-blank;
        // resetVirtualPanels must come after, since it sizes the hit map from panelProgression.
        resetPanelProgression(getDefaultPageCount(), -1);
        resetVirtualPanels();
    }

    /**
     * Only stores the halves; the panels and the hit map keep their old rectangles until
     * resetVirtualPanels runs through changeOrientation or setViewingPageInfo. Example: a width of
     * 1025 gives midWidth 512, so the panels cover 1024 pixels.
     */
    public void setScreenBounds(final int screenWidth, final int screenHeight) {

        this.midWidth = screenWidth / 2;
        this.midHeight = screenHeight / 2;
    }

    private void resetVirtualPanels() {
        Rectangle bounds = new Rectangle(0, 0, midWidth * 2, midHeight * 2);
        // Quadrants are midWidth by midHeight: on an 800x600 screen panelTR is (400,0,400,300),
        // and panelBottom is (0,300,800,300).
        panelTL = new HTMLPanelElement(book, 0, TOP_LEFT,
                0, 0, new Rectangle(bounds.x, bounds.y, midWidth, midHeight));
        panelTR = new HTMLPanelElement(book, 0, TOP_RIGHT,
                0, 0, new Rectangle(bounds.x + midWidth, bounds.y, midWidth, midHeight));
        panelBL = new HTMLPanelElement(book, 0, BOTTOM_LEFT,
                0, 0, new Rectangle(bounds.x, bounds.y + midHeight, midWidth, midHeight));
        panelBR = new HTMLPanelElement(book, 0, BOTTOM_RIGHT,
                0, 0, new Rectangle(bounds.x + midWidth, bounds.y + midHeight, midWidth, midHeight));
        panelTop = new HTMLPanelElement(book, 0, TOP,
                0, 0, new Rectangle(bounds.x, bounds.y, bounds.width, midHeight));
        panelBottom = new HTMLPanelElement(book, 0, BOTTOM,
                0, 0, new Rectangle(bounds.x, bounds.y + midHeight, bounds.width, midHeight));

        // Targets follow the progression order and contain only the listed panels; an empty
        // progression yields a hit tester with no targets.
        HTMLPanelElement[] targets = new HTMLPanelElement[panelProgression.length];
        for (int i = 0; i < panelProgression.length; i++) {
            switch (panelProgression[i]) {
                case TOP_LEFT:
                    targets[i] = panelTL;
                    break;
                case TOP_RIGHT:
                    targets[i] = panelTR;
                    break;
                case BOTTOM_LEFT:
                    targets[i] = panelBL;
                    break;
                case BOTTOM_RIGHT:
                    targets[i] = panelBR;
                    break;
                case TOP:
                    targets[i] = panelTop;
                    break;
                case BOTTOM:
                    targets[i] = panelBottom;
                    break;
            }
        }
        clickMap = new HitTester(targets);
    }

    /**
     * Picks panelProgression from the orientation, the page count and the blank flags of viewing
     * pages 0 and 1, and records the EMPTY or POPUP type of each page; defaultPanelProgression
     * always gets the full order for the same layout.
     */
    private void resetPanelProgression(int defaultPageCount, int leftPageNumber) {
        // The list object is reused and cleared, so holders of the public reference see the new
        // contents.
        if (currentMangaPageTypeList == null) {
            currentMangaPageTypeList = new ArrayList<PopupType>();
        } else {
            currentMangaPageTypeList.clear();
        }
        // Uses >=, so a square screen takes the wide path even though isDefaultTwoPageView (strict
        // >) reports one page; from the constructor that case ends in the centered TOP/BOTTOM
        // order.
        boolean isReadingLandscapeOrientation = bookOrientation == UNLOCKED && (midWidth >= midHeight);

        // Portrait or locked orientation shows one page, with an empty order when that page is
        // blank.
        if (!isReadingLandscapeOrientation) {
            if (isBlankPage(0)) {
                panelProgression = EMPTY_PANEL_PROGRESSION;
                currentMangaPageTypeList.add(PopupType.EMPTY);
            } else {
                currentMangaPageTypeList.add(PopupType.POPUP);
                panelProgression = getSinglePageProgression();
            }
            defaultPanelProgression = getSinglePageProgression();
            return;
        }

        // A wide screen showing a single page uses the full-width top and bottom halves as its
        // panels.
        if (defaultPageCount == 1) {
            if (isBlankPage(0)) {
                currentMangaPageTypeList.add(PopupType.EMPTY);
                panelProgression = EMPTY_PANEL_PROGRESSION;
            } else {
                currentMangaPageTypeList.add(PopupType.POPUP);
                panelProgression = DOUBLE_PAGE_SINGLE_CENTER_PROGRESSION;
            }
            // The default stays the four-quadrant two-page order, so a later page-set move uses
            // the spread layout.
            defaultPanelProgression = isLeftToRight()
                    ? DOUBLE_PAGE_LTR_PROGRESSION
                    : DOUBLE_PAGE_RTL_PROGRESSION;
            return;
        }

        // Landscape two-page view: panels on blank pages are skipped
        boolean skipLeftPage = isBlankPage(0);
        // skipLeftPage and skipRightPage refer to viewing pages 0 and 1, not to screen sides; in
        // right-to-left mode page 0 sits on the right half.
        boolean skipRightPage = isBlankPage(1);

        if (skipLeftPage && skipRightPage) {
            panelProgression = EMPTY_PANEL_PROGRESSION;
            currentMangaPageTypeList.add(PopupType.EMPTY);
            currentMangaPageTypeList.add(PopupType.EMPTY);
        } else if (isLeftToRight()) {
            panelProgression = skipLeftPage
                    ? DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION
                    : skipRightPage
                    ? DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION
                    : DOUBLE_PAGE_LTR_PROGRESSION;

            // A length of 2 means exactly one page was skipped; the types are listed left half
            // first.
            if (panelProgression.length == 2) {
                if (skipLeftPage) {
                    currentMangaPageTypeList.add(PopupType.EMPTY);
                    currentMangaPageTypeList.add(PopupType.POPUP);
                } else {
                    currentMangaPageTypeList.add(PopupType.POPUP);
                    currentMangaPageTypeList.add(PopupType.EMPTY);
                }
            } else {
                currentMangaPageTypeList.add(PopupType.POPUP);
                currentMangaPageTypeList.add(PopupType.POPUP);
            }
        } else {
            // Right-to-left puts page 0 on the right, so a blank page 0 leaves the left pair
            // {TOP_LEFT, BOTTOM_LEFT}, and the types read POPUP, EMPTY.
            panelProgression = skipLeftPage
                    ? DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION
                    : skipRightPage
                    ? DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION
                    : DOUBLE_PAGE_RTL_PROGRESSION;

            if (panelProgression.length == 2) {
                if (skipLeftPage) {
                    currentMangaPageTypeList.add(PopupType.POPUP);
                    currentMangaPageTypeList.add(PopupType.EMPTY);
                } else {
                    currentMangaPageTypeList.add(PopupType.EMPTY);
                    currentMangaPageTypeList.add(PopupType.POPUP);
                }
            } else {
                currentMangaPageTypeList.add(PopupType.POPUP);
                currentMangaPageTypeList.add(PopupType.POPUP);
            }
        }

        defaultPanelProgression = isLeftToRight()
                ? DOUBLE_PAGE_LTR_PROGRESSION
                : DOUBLE_PAGE_RTL_PROGRESSION;
    }

    /**
     * Modes 2, 4 and 5 select the horizontal right-to-left, vertical right-to-left and vertical
     * left-to-right arrays; any other value selects horizontal left-to-right.
     */
    private int[] getSinglePageProgression() {
        switch (writingMode) {
            case 2:
                return SINGLE_PAGE_HORIZONTAL_RTL_PROGRESSION;
            case 4:
                return SINGLE_PAGE_VERTICAL_RTL_PROGRESSION;
            case 5:
                return SINGLE_PAGE_VERTICAL_LTR_PROGRESSION;
            default:
                return SINGLE_PAGE_HORIZONTAL_LTR_PROGRESSION;
        }
    }

    /**
     * setScreenBounds must already hold the new size, because both the page count and the branch
     * below read midWidth and midHeight. Locked books ignore the call.
     */
    public void changeOrientation() {
        if (bookOrientation != UNLOCKED) return;

        // Captured before the rebuild, since resetPanelProgression replaces panelProgression and
        // the old index would point into the new array.
        final int currentPanelType = this.panelIndex >= 0 ? panelProgression[this.panelIndex] : -1;
        final int currentPageNumber = getCurrentPage();
        final int defaultPageCount = getDefaultPageCount();
        // Reuses pagesBlank from the last setViewingPageInfo, so blank pages of the current spread
        // are still skipped.
        resetPanelProgression(defaultPageCount,
                viewingPageNumbers == null || viewingPageNumbers.length == 0 ? -1
                        : viewingPageNumbers[0]);
        resetVirtualPanels();

        // Only in panel mode is the position mapped: a top panel goes to index 0, and any other
        // panel goes to the first bottom panel of the new order.
        if (panelIndex >= 0) {
            // Example: a portrait view of page 7 on BOTTOM_RIGHT is turned to landscape; the type
            // is not a top one, so panelIndex becomes 1 (BOTTOM_LEFT in the left-to-right spread)
            // and the pages become {7, 7}.
            if (midWidth > midHeight) {
                if (currentPanelType != TOP_LEFT && currentPanelType != TOP_RIGHT) {
                    panelIndex = 1;
                } else {
                    panelIndex = 0;
                }
                if (defaultPageCount > viewingPageNumbers.length) {
                    viewingPageNumbers = new int[] {currentPageNumber, currentPageNumber};
                }
            } else {
                if (currentPanelType != TOP_LEFT && currentPanelType != TOP_RIGHT && currentPanelType != TOP) {
                    // Horizontal one-page orders put the first bottom panel at index 2, vertical
                    // ones at index 1.
                    panelIndex = isHorizontal() ? 2 : 1;
                } else {
                    panelIndex = 0;
                }
                // Example: pages {4,5} read left-to-right on TOP_RIGHT give currentPageNumber 5,
                // so the pages become {5}.
                if (viewingPageNumbers.length > defaultPageCount) {
                    viewingPageNumbers = new int[] {currentPageNumber};
                }
            }

            // When the kept index falls outside a shortened order (an empty or two-entry one), the
            // full default order is used instead.
            if (panelIndex >= panelProgression.length) {
                panelProgression = defaultPanelProgression;
            }

            // Keeps isTwoPageView in step with the new layout.
            viewingPageCount = defaultPageCount;
        }
    }

    public void pageTurnedForward() {
        pageTurned(true /* forward */);
    }

    public void pageTurnedBackward() {
        pageTurned(false /* backward */);
    }

    /**
     * Moves viewingPageNumbers by one spread; panelProgression, panelIndex and viewingPageCount
     * are left untouched.
     */
    private void pageTurned(boolean forward) {
        if (viewingPageNumbers[0] == 0 && !forward) {
            return;
        }

        // A single page in a two-page layout ignores forward moves, while a backward move first
        // widens it to {p, p+1} so that the step covers two pages.
        if (isDefaultTwoPageView() && viewingPageNumbers.length == 1) {
            if (forward) {
                return;
            }

            int originalPage = viewingPageNumbers[0];
            viewingPageNumbers = new int[] {originalPage, originalPage + 1};
        }

        // A backward step stops at page 0: {1,2} gives offset 1 and becomes {0,1}; {5,6} becomes
        // {3,4}; a lone {3}, widened to {3,4}, becomes {1,2}.
        int offset = forward
                ? viewingPageNumbers.length
                : (viewingPageNumbers[0] - viewingPageNumbers.length < 0)
                ? viewingPageNumbers[0]
                : viewingPageNumbers.length;

        for (int i = 0; i < viewingPageNumbers.length; i++) {
            viewingPageNumbers[i] = forward
                    ? viewingPageNumbers[i] + offset
                    : viewingPageNumbers[i] - offset;
        }
    }

    private int getDefaultPageCount() {
        return isDefaultTwoPageView() ? 2 : 1;
    }

    public void setViewingPageInfo(boolean isNextPageAvailable, boolean isPreviousPageAvailable,
        HTMLFixedLayoutPageInfo[] insets, String panelName) {

        // insets needs at least one entry, because viewingPageNumbers[0] is read below; this local
        // hides the field until the field is assigned.
        int viewingPageCount = insets.length;

        this.isNextPageAvailable = isNextPageAvailable;
        this.isPreviousPageAvailable = isPreviousPageAvailable;
        this.pagesBlank = new boolean[viewingPageCount];

        final int[] pageNumbers = new int[viewingPageCount];
        for (int i = 0; i < viewingPageCount; i++) {
            pageNumbers[i] = insets[i].getPage();
            // Any exception from the blank check counts the page as non-blank, so its panels stay
            // in the order.
            try {
                this.pagesBlank[i] = HTMLFixedLayoutScreenInfo.isBlankPage(book, pageNumbers[i]);
            } catch (Exception ex) {
                this.pagesBlank[i] = false;
            }

        }
        this.viewingPageNumbers = pageNumbers;

        this.viewingPageCount = viewingPageCount;
        // The progression, the panels and the hit map are rebuilt before the name lookup, because
        // resetPanelIndex searches the new order.
        resetPanelProgression(viewingPageCount, viewingPageNumbers[0]);
        resetVirtualPanels();
        // Holds a panel type code, not yet an index; an unknown or null name stays -1, matches
        // nothing and leaves panel mode off.
        int panelIndex = -1;
        if (PANEL_TOP_RIGHT.equals(panelName)) {
            panelIndex = TOP_RIGHT;
        } else if (PANEL_TOP_LEFT.equals(panelName)) {
            panelIndex = TOP_LEFT;
        } else if (PANEL_BOTTOM_RIGHT.equals(panelName)) {
            panelIndex = BOTTOM_RIGHT;
        } else if (PANEL_BOTTOM_LEFT.equals(panelName)) {
            panelIndex = BOTTOM_LEFT;
        } else if (PANEL_TOP.equals(panelName)) {
            panelIndex = TOP;
        } else if (PANEL_BOTTOM.equals(panelName)) {
            panelIndex = BOTTOM;
        }

        // Example: the name "br" on the order {TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT}
        // yields index 3; if that panel was dropped because its page is blank, the index becomes
        // -1.
        resetPanelIndex(panelIndex);
    }

    private int getPanelOnOppositePage(int panel) {
        switch (panel) {
            case TOP_LEFT:     panel = TOP_RIGHT;    break;
            case TOP_RIGHT:    panel = TOP_LEFT;     break;
            case BOTTOM_LEFT:  panel = BOTTOM_RIGHT; break;
            case BOTTOM_RIGHT: panel = BOTTOM_LEFT;  break;
            default:                                 break;
        }
        return panel;
    }

    /**
     * The first match wins; no match sets -1.
     */
    private void resetPanelIndex(int targetPanelType) {
        panelIndex = -1;
        for (int i = 0; i < panelProgression.length; i++) {
            if (panelProgression[i] == targetPanelType) {
                panelIndex = i;
                break;
            }
        }
    }

    private boolean isTwoPageView() {
        return viewingPageCount == 2;
    }

    /**
     * A test of the screen shape only, unlike isTwoPageView, which counts the pages actually
     * supplied.
     */
    private boolean isDefaultTwoPageView() {
        return (midWidth > midHeight) && bookOrientation==UNLOCKED;
    }

    /**
     * Any value outside the known types, -1 included, falls back to "tl".
     */
    private String convertToUserPanelNumber(int panelValue) {
        String panel = null;
        switch (panelValue) {
            case TOP_RIGHT:
                panel = PANEL_TOP_RIGHT;
                break;
            case BOTTOM_RIGHT:
                panel = PANEL_BOTTOM_RIGHT;
                break;
            case BOTTOM_LEFT:
                panel = PANEL_BOTTOM_LEFT;
                break;
            case TOP:
                panel = PANEL_TOP;
                break;
            case BOTTOM:
                panel = PANEL_BOTTOM;
                break;
            case TOP_LEFT:
            default:
                panel = PANEL_TOP_LEFT;
                break;
        }
        return panel;
    }

    /**
     * A one-page view always reports page 0 of the view; in a two-page view the left-half
     * quadrants belong to page 0 when reading left-to-right and to page 1 when reading
     * right-to-left. Example: right-to-left {8,9} on TOP_LEFT gives 9.
     */
    private int convertToUserPageNumber(int panelValue) {
        int pageNumber = viewingPageNumbers[0];
        if (isTwoPageView()) {
            if (isLeftToRight()) {
                pageNumber = ((panelValue == TOP_LEFT || panelValue == BOTTOM_LEFT)
                        ? viewingPageNumbers[0]
                        : viewingPageNumbers[1]);
            } else {
                pageNumber = ((panelValue == TOP_LEFT || panelValue == BOTTOM_LEFT)
                        ? viewingPageNumbers[1]
                        : viewingPageNumbers[0]);
            }
        }
        return pageNumber;
    }

    /**
     * Outside panel mode this still answers "tl", while getCurrentPage answers -1.
     */
    public String getCurrentPanel() {
        if (panelIndex >= 0) {
            return convertToUserPanelNumber(panelProgression[panelIndex]);
        } else {
            return PANEL_TOP_LEFT;
        }
    }

    int getCurrentPanelType() {
        if (panelIndex >= 0) {
            return panelProgression[panelIndex];
        } else {
            return -1;
        }
    }

    public int getCurrentPage() {
        if (panelIndex >= 0) {
            return convertToUserPageNumber(panelProgression[panelIndex]);
        } else {
            return -1;
        }
    }

    /**
     * A miss falls back to the first panel; a hit is turned from the panel's number into its
     * position in the progression.
     */
    public void gotoPanel(int x, int y) {
        HTMLPanelElement targetPanel = (HTMLPanelElement)clickMap.hitTest(x, y);
        if (targetPanel == null) {
            gotoFirstPanel();
        } else {
            resetPanelIndex(targetPanel.getPanelNumber());
        }
    }

    public boolean isPanelAvailable() {
        return panelProgression != null && panelProgression.length > 0;
    }

    /**
     * With an empty order these leave panelIndex unchanged.
     */
    public void gotoFirstPanel() {
        if (isPanelAvailable()) {
            panelIndex = 0;
        }
    }

    public void gotoLastPanel() {
        if (isPanelAvailable()) {
            panelIndex = panelProgression.length - 1;
        }
    }

    /**
     * Prepares for the next spread before its page info arrives: restores the full default order
     * and reports whether a panel there can be selected.
     */
    public boolean gotoNextPageSetFirstPanel() {
        if (!isNextPageAvailable) {
            return false;
        }

        panelProgression = defaultPanelProgression;

        // The last page now on screen.
        int currentPageNumber = isTwoPageView() ? viewingPageNumbers[1] : viewingPageNumbers[0];
        if (isDefaultTwoPageView()) {
            try {
                // Index 0 is the next page's first panel, and index 2 starts the second half of
                // the four-entry spread order. Example: {4,5} with page 6 blank and page 7 not
                // gives 2; an exception from the check selects 0.
                if (!HTMLFixedLayoutScreenInfo.isBlankPage(book, currentPageNumber + 1)) {
                    panelIndex = 0;
                } else if (!HTMLFixedLayoutScreenInfo.isBlankPage(book, currentPageNumber + 2)) {
                    panelIndex = 2;
                } else {
                    panelIndex = -1;
                }
            } catch (Exception ex) {
                panelIndex = 0;
            }
        } else {
            // The one-page view scans forward past blank pages; finding none leaves panel mode
            // off.
            if (getNextNonBlankSkeleton(currentPageNumber) >= 0) {
                panelIndex = 0;
            } else {
                panelIndex = -1;
            }
        }

        return panelIndex >= 0;
    }

    /**
     * The mirror of gotoNextPageSetFirstPanel, aiming at the last panel of the previous spread.
     */
    public boolean gotoPreviousPageSetLastPanel() {
        if (!isPreviousPageAvailable) {
            return false;
        }
				
        panelProgression = defaultPanelProgression;
        int currentPageNumber = viewingPageNumbers[0];
        if (isDefaultTwoPageView()) {
            try {
                // In the four-entry order, length-1 is the last panel of the spread and length-3
                // (index 1) ends the first half. Example: {6,7} with page 5 blank and page 4 not
                // gives index 1.
                if (!HTMLFixedLayoutScreenInfo.isBlankPage(book, currentPageNumber - 1)) {
                    panelIndex=panelProgression.length - 1;
                } else if (!HTMLFixedLayoutScreenInfo.isBlankPage(book, currentPageNumber - 2)) {
                    panelIndex=panelProgression.length - 3;
                } else {
                    panelIndex = -1;
                }
            } catch (Exception ex) {
                panelIndex=panelProgression.length - 1;
            }
        } else {
            if (getPreviousNonBlankSkeleton(currentPageNumber) >= 0) {
                panelIndex = panelProgression.length - 1;
            } else {
                panelIndex = -1;
            }
        }

        return panelIndex >= 0;
    }

    /**
     * Steps forward one page at a time while pages are blank and returns the first non-blank page;
     * the loop ends only on a non-blank page or on an exception from the check, which yields -1.
     */
    private int getNextNonBlankSkeleton(int currentPageIndex) {
        int startPage=currentPageIndex;
        int nextIndex=-1;
        do {
            nextIndex=startPage+1;
            try {
                if(HTMLFixedLayoutScreenInfo.isBlankPage(book, nextIndex))
                    startPage=nextIndex;
                else
                    return nextIndex;
            } catch (Exception ex) {
                return -1;
            }
        } while (true);
    }

    /**
     * The same walk backward; indices below 0 are passed to the check unchanged.
     */
    private int getPreviousNonBlankSkeleton(int currentPageIndex) {
        int startPage= currentPageIndex;
        int nextIndex=-1;
        do {
            nextIndex=startPage-1;
            try {
                if(HTMLFixedLayoutScreenInfo.isBlankPage(book, nextIndex))
                    startPage=nextIndex;
                else
                    return nextIndex;
            } catch (Exception ex) {
                return -1;
            }
        } while (true);
    }

    /**
     * Afterward getCurrentPanel still reports "tl" and getCurrentPage reports -1.
     */
    public void exitPanelMode() {
        panelIndex = -1;
    }

    /**
     * From -1 this is true for any non-empty order, so nextPanel enters panel mode at index 0;
     * with an empty order -1 < -1 is false.
     */
    public boolean isNextPanelAvailable() {
        return panelIndex < (panelProgression.length - 1);
    }

    public boolean isPreviousPanelAvailable() {
        return panelIndex > 0;
    }

    public void nextPanel() {
        if (isNextPanelAvailable()) {
            ++panelIndex;
        }
    }

    public void previousPanel() {
        if (isPreviousPanelAvailable()) {
            --panelIndex;
        }
    }

    /**
     * Bit 0 of writingMode: mode 5 reads left-to-right, modes 2 and 4 read right-to-left.
     */
    private boolean isLeftToRight() {
        return (writingMode & 1) != 0;
    }

    /**
     * Bit 1 of writingMode: mode 2 is horizontal, modes 4 and 5 are not.
     */
    private boolean isHorizontal() {
        return (writingMode & 2) != 0;
    }

    /**
     * The argument is a position among the viewing pages, not a page number; missing info or an
     * out-of-range position counts as non-blank, so no page is skipped before setViewingPageInfo
     * runs.
     */
    private boolean isBlankPage(final int i) {
        if (pagesBlank == null || i >= pagesBlank.length || i < 0) {
            return false;
        }
        return pagesBlank[i];
    }
}
