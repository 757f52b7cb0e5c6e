package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.ebook.booklet.reader.hittest.TouchIndex;
import com.amazon.dalvilix.common.book.html.HtmlBook;
import com.amazon.dalvilix.common.utils.StringUtil;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Virtual panel navigation for a fixed layout page (screen).
 */
public class HTMLVirtualPanelPage {
    
    private static final AbstractLogger LOG = AbstractLogger.getLogger("HTMLVirtualPanelPage");

    public static final String PANEL_TOP_RIGHT = "tr";  // index 1
    public static final String PANEL_TOP_LEFT = "tl";  // index 2
    public static final String PANEL_BOTTOM_RIGHT = "br";  // index 3
    public static final String PANEL_BOTTOM_LEFT = "bl";  // index 4
    public static final String PANEL_TOP = "top";
    public static final String PANEL_BOTTOM = "bottom";
    
    public static final int TOP_RIGHT = 1;
    public static final int TOP_LEFT = 2;
    public static final int BOTTOM_RIGHT = 3;
    public static final int BOTTOM_LEFT = 4;

    /** The orientation lock values of the book */
    private static final int UNLOCKED = 0;
    private static final int PORTRAIT = 1;
    private static final int LANDSCAPE = 2;

    private HtmlBook book;

    private int writingMode;
    /** Whether the book is locked to portrait or landscape mode */
    private int bookOrientation;
    private int midWidth; // screenWidth/2
    private int midHeight; // screenHeight/2

    /** Virtual panel activities are only operated on this page range */
    private int viewingPageCount = 1;
    private int[] viewingPageNumbers = null;
    private boolean[] pagesBlank = null;
    private boolean isNextPageAvailable = false;
    private boolean isPreviousPageAvailable = false;

    /** The index of the current panel of the current page, -1 means no panel configured */
    private int panelIndex = -1;
    private int[] panelProgression; // the current panel progression
    private int[] defaultPanelProgression; // the default progression without considering blank
    // The possible panel progressions. The array values are the panel ids.

    private static final int[] EMPTY_PANEL_PROGRESSION =
            new int[0];

    private static final int[] SINGLE_PAGE_HORIZONTAL_LTR_PROGRESSION = 
            new int[] { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT };
    private static final int[] SINGLE_PAGE_HORIZONTAL_RTL_PROGRESSION =
            new int[] { TOP_RIGHT, TOP_LEFT, BOTTOM_RIGHT, BOTTOM_LEFT };
    private static final int[] SINGLE_PAGE_VERTICAL_LTR_PROGRESSION =
            new int[] { TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT };
    private static final int[] SINGLE_PAGE_VERTICAL_RTL_PROGRESSION =
            new int[] { TOP_RIGHT, BOTTOM_RIGHT, TOP_LEFT, BOTTOM_LEFT };

    private static final int[] DOUBLE_PAGE_LTR_PROGRESSION =
            new int[] { TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT };
    private static final int[] DOUBLE_PAGE_RTL_PROGRESSION =
            new int[] { TOP_RIGHT, BOTTOM_RIGHT, TOP_LEFT, BOTTOM_LEFT };

    private static final int[] DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION =
            new int[] { TOP_LEFT, BOTTOM_LEFT };
    private static final int[] DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION =
            new int[] { TOP_RIGHT, BOTTOM_RIGHT };

    /**
     * The 4 virtual panels of the screen.
     */
    protected HTMLPanelElement panelTL;
    protected HTMLPanelElement panelTR;
    protected HTMLPanelElement panelBL;
    protected HTMLPanelElement panelBR;

    /** Manages the hit test. */
    protected TouchIndex clickMap;

    public HTMLVirtualPanelPage ( HtmlBook book, int writingMode, String orientationLock, int screenWidth,
            int screenHeight ) {
        this.book = book;
        this.writingMode = writingMode;
        if ( "portrait".equalsIgnoreCase( orientationLock ) ) {
            this.bookOrientation = PORTRAIT;
        } else if ( "landscape".equalsIgnoreCase( orientationLock ) ) {
            this.bookOrientation = LANDSCAPE;
        } else { // orientation no lock
            this.bookOrientation = UNLOCKED;
            if ( !StringUtil.isEmpty( orientationLock ) ) {
                LOG.warn( "Unknown orientation lock: " + orientationLock );
            }
        }
        setScreenBounds( screenWidth, screenHeight );

        // viewingPageNumbers is still null here and currentPage is -1. The single-page branch of
        // resetPanelProgression checks currentPage first, so it never reads the null array.
        resetPanelProgression( getDefaultPageCount(), -1, -1 );
        resetVirtualPanels();
    }

    /**
     * Set up the Virtual Panel information for the page (screen) before page viewing info is available.
     * 
     * @param screenWidth The screen width in pixels
     * @param screenHeight The screen height in pixels
     */
    public void setScreenBounds ( int screenWidth, int screenHeight ) {
        this.midWidth = screenWidth / 2;
        this.midHeight = screenHeight / 2;
    }

    private void resetVirtualPanels () {
        final Rectangle bounds = new Rectangle( 0, 0, midWidth * 2, midHeight * 2 );

        panelTL =
                new HTMLPanelElement( book, 0, TOP_LEFT, 0, 0, new Rectangle( bounds.x, bounds.y, midWidth, midHeight ) );
        panelTR =
                new HTMLPanelElement( book, 0, TOP_RIGHT, 0, 0, new Rectangle( bounds.x + midWidth, bounds.y, midWidth,
                        midHeight ) );
        panelBL =
                new HTMLPanelElement( book, 0, BOTTOM_LEFT, 0, 0, new Rectangle( bounds.x, bounds.y + midHeight,
                        midWidth, midHeight ) );
        panelBR =
                new HTMLPanelElement( book, 0, BOTTOM_RIGHT, 0, 0, new Rectangle( bounds.x + midWidth, bounds.y
                        + midHeight, midWidth, midHeight ) );

        // Use the panelProgression order to reorder panels for the clickMap of the page
        final HTMLPanelElement[] panelElements = new HTMLPanelElement[panelProgression.length];
        for ( int iPanel = 0; iPanel < panelProgression.length; iPanel++ ) {
            switch ( panelProgression[iPanel] ) {
                case TOP_LEFT:
                    panelElements[iPanel] = panelTL;
                    break;
                case TOP_RIGHT:
                    panelElements[iPanel] = panelTR;
                    break;
                case BOTTOM_LEFT:
                    panelElements[iPanel] = panelBL;
                    break;
                case BOTTOM_RIGHT:
                    panelElements[iPanel] = panelBR;
                    break;
                // Ids outside 1..4 leave a null slot that TouchIndex receives as is.
                default:
                    // panelElements[iPanel] is null
            }
        }

        clickMap = new TouchIndex( panelElements );
    }

    /**
     * Set up the {@code panelProgression} array and the {@code defaultPanelProgression} array.
     * 
     * @param pageCount the number of pages available for virtual panel
     * @param currentPage the current page number
     * @param leftPageNumber the page number of the first viewing page
     */
    private void resetPanelProgression ( int pageCount, int currentPage, int leftPageNumber ) {
        // if the display width >= height, two pages are shown side-by-side
        if ( bookOrientation == UNLOCKED && midWidth >= midHeight ) {
            if ( pageCount == 1 ) {
                if ( isBlankPage( 0 ) ) {
                    // no panel available
                    panelProgression = EMPTY_PANEL_PROGRESSION;
                } else {
                    // A lone page at page number 0 gets the progression of the opposite direction.
                    // In a left-to-right book it therefore uses the right-hand panels.
                    if ( leftPageNumber == 0 ) {
                        panelProgression =
                                isLeftToRight() ? DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION
                                        : DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION;
                    } else {
                        panelProgression =
                                isLeftToRight() ? DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION
                                        : DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION;
                    }
                }
                // The default always covers both pages, whatever is blank. The page-set navigation
                // methods rely on it having four entries.
                defaultPanelProgression =
                        isLeftToRight() ? DOUBLE_PAGE_LTR_PROGRESSION : DOUBLE_PAGE_RTL_PROGRESSION;
            } else { // pageCount == 2
                boolean isLeftPageBlank = isBlankPage( 0 );
                boolean isRightPageBlank = isBlankPage( 1 );
                if ( isLeftPageBlank && isRightPageBlank ) {
                    panelProgression = EMPTY_PANEL_PROGRESSION;
                } else {
                    if ( isLeftToRight() ) {
                        // With exactly one blank page, only the panels of the non-blank side are
                        // kept. The left/right choice flips with the reading direction.
                        panelProgression =
                                isLeftPageBlank ? DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION : ( isRightPageBlank ?
                                        DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION : DOUBLE_PAGE_LTR_PROGRESSION );
                    } else { // right-to-left direction
                        panelProgression =
                                isLeftPageBlank ? DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION : ( isRightPageBlank ?
                                        DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION : DOUBLE_PAGE_RTL_PROGRESSION );
                    }
                }
                defaultPanelProgression =
                        isLeftToRight() ? DOUBLE_PAGE_LTR_PROGRESSION : DOUBLE_PAGE_RTL_PROGRESSION;
            }
        } else { // single page, portrait mode
            // Integer division drops an odd pixel. A 1025x768 screen gives midWidth 512, so the
            // panels cover 1024 pixels in width.
            int pageIndex = ( currentPage >= 0 && viewingPageNumbers.length > 1
                    && viewingPageNumbers[1] == currentPage ? 1 : 0 );
            if ( isBlankPage( pageIndex ) ) {
                panelProgression = EMPTY_PANEL_PROGRESSION;
            } else {
                panelProgression = getSinglePageProgression(); 
            }
            defaultPanelProgression = getSinglePageProgression();
        }
    }
        
    /**
     * Any writing mode other than 2, 4 or 5 falls back to horizontal left-to-right.
     */
    private int[] getSinglePageProgression() {
        switch ( this.writingMode ) {
            case 2: // horizontal, right-to-left
                return SINGLE_PAGE_HORIZONTAL_RTL_PROGRESSION; 
            case 4: // vertical, right-to-left
                return SINGLE_PAGE_VERTICAL_RTL_PROGRESSION;
            case 5: // vertical, left-to-right
                return SINGLE_PAGE_VERTICAL_LTR_PROGRESSION;
            default:
                return SINGLE_PAGE_HORIZONTAL_LTR_PROGRESSION;
        }       
    }

    /**
     * Orientation changed. Updates the panel progression for the new orientation; ignored for orientation locked
     * books.
     */
    public void changeOrientation () {
        if ( bookOrientation != UNLOCKED ) {
            // Orientation change is ignored for locked books
            return;
        }

        // update according to the new orientation
        int panelCurrent = ( panelIndex >= 0 ? panelProgression[panelIndex] : -1 );
        int pageCurrent = getCurrentPage();
        int pageCount = getDefaultPageCount();
        // Before any viewing info is set, the left page number passed on is -1.
        resetPanelProgression( pageCount, pageCurrent, ( viewingPageNumbers == null ? -1 : viewingPageNumbers[0] ) );
        resetVirtualPanels();

        // update according to the pagePages and the progressions
        // - user hasn't viewed the book yet => nothing to do
        if ( panelIndex >= 0 ) {
            // After the switch to two-page mode, a top panel maps to index 0 and a bottom panel to
            // index 1. That is the first page's top and bottom in the double progressions.
            if ( midWidth > midHeight ) {
                // change to landscape mode
                if ( panelCurrent == TOP_LEFT || panelCurrent == TOP_RIGHT ) {
                    this.panelIndex = 0;
                } else {
                    this.panelIndex = 1;
                }
                // Going to two pages from one duplicates the current page. setViewingPageInfo
                // counts such an equal pair as a one-page view.
                if ( pageCount > viewingPageNumbers.length ) {
                    viewingPageNumbers = new int[] { pageCurrent, pageCurrent };
                }
            } else { // change to portrait mode
                if (panelCurrent == TOP_LEFT || panelCurrent == TOP_RIGHT) {
                    this.panelIndex = 0;
                } else {
                    // In portrait, a bottom panel is index 2 for horizontal progressions and index
                    // 1 for vertical ones, matching the single-page orders.
                    if (isHorizontal()) {
                        this.panelIndex = 2;
                    } else {
                        this.panelIndex = 1;
                    }
                }
                if ( viewingPageNumbers.length > pageCount ) {
                    viewingPageNumbers = new int[] { pageCurrent };
                }
            }
            // Falls back to the default progression if the new index lies past a shortened
            // progression, such as an empty one.
            if ( panelIndex >= panelProgression.length ) {
                panelProgression = defaultPanelProgression; // shouldn't happen
            }
            viewingPageCount = pageCount;
        }
    }

    /**
     * Used when the viewing page set has turned forward.
     */
    public void pageTurnedForward () {
        pageTurned( true );
    }

    /**
     * Used when the viewing page set has turned backward.
     */
    public void pageTurnedBackward () {
        pageTurned( false );
    }

    private void pageTurned ( boolean forward ) {
        int divider;
        // Turning backward from page 0 does nothing.
        if ( viewingPageNumbers[0] == 0 && !forward ) {
            return;
        }
        // In two-page mode a single viewing page cannot move forward. Going backward, it is first
        // widened to a pair [p, p+1] so that both entries shift together.
        if ( bookOrientation == UNLOCKED && midWidth > midHeight && viewingPageNumbers.length == 1 ) {
            if ( forward ) {
                return;
            }
            int viewPage = viewingPageNumbers[0];
            viewingPageNumbers = new int[] { viewPage, viewPage + 1 };
        }
        // Clamps a backward step so that the first page never goes below 0. For example, [1, 2]
        // turned backward would step by 2 to -1. Instead it steps by 1 to [0, 1].
        if ( !forward && ( viewingPageNumbers[0] - viewingPageNumbers.length < 0 ) ) {
            divider = viewingPageNumbers[0];
        } else {
            divider = viewingPageNumbers.length;
        }
        for ( int i = 0; i < viewingPageNumbers.length; ++i ) {
            viewingPageNumbers[i] = forward ? viewingPageNumbers[i] + divider : viewingPageNumbers[i] - divider;
        }
    }

    /**
     * Calculate the number of pages to be shown for the current screen.
     * 
     * @return 2 pages => landscape mode, 1 page => portrait mode
     */
    private int getDefaultPageCount () {
        // Two pages only on an unlocked screen that is strictly wider than it is tall.
        return ( midWidth > midHeight && bookOrientation == UNLOCKED ? 2 : 1 );
    }

    /**
     * Set the related page information for a screen (virtual page).
     * 
     * @param isNextPageAvailable whether the next screen set has pages available
     * @param isPreviousPageAvailable whether the previous screen set has pages available
     * @param viewingPageInfo the 1 or 2 pages shown on the screen
     */
    public void setViewingPageInfo ( boolean isNextPageAvailable, boolean isPreviousPageAvailable,
            HTMLFixedLayoutPageInfo[] viewingPageInfo ) {
        int newPageCount = viewingPageInfo.length;
        this.isNextPageAvailable = isNextPageAvailable;
        this.isPreviousPageAvailable = isPreviousPageAvailable;
        pagesBlank = new boolean[newPageCount];
        int[] newViewingPageNumbers = new int[newPageCount];
        for (int i = 0; i < newPageCount; i++) {
            newViewingPageNumbers[i] = viewingPageInfo[i].getPage();
            // A page whose blank check throws is treated as not blank, so its panels stay
            // available.
            try {
                pagesBlank[i] = HTMLFixedLayoutScreenInfo.isBlankPage( book, newViewingPageNumbers[i] );
            } catch ( Exception e ) {
                pagesBlank[i] = false;
            }
        }
        // Captured before viewingPageNumbers is replaced, because getCurrentPage reads the old
        // page numbers.
        int panelCurrent = ( panelIndex >= 0 ? panelProgression[panelIndex] : -1 );
        int pageCurrent = getCurrentPage();
        int pageCountPrevious = 0;
        if ( viewingPageNumbers != null ) {
            // A pair of equal page numbers counts as a one-page view.
            if ( viewingPageNumbers.length == 1 || viewingPageNumbers[0] == viewingPageNumbers[1] ) {
                pageCountPrevious = 1;
            } else {
                pageCountPrevious = 2;
            }
        }
        viewingPageNumbers = newViewingPageNumbers;
        viewingPageCount = newPageCount;

        resetPanelProgression( viewingPageCount, pageCurrent, viewingPageNumbers[0] );
        resetVirtualPanels();

        // panelIndex still holds the old index here. It is looked up in the new default
        // progression and then mapped back into the possibly shortened current progression.
        if ( panelCurrent > -1 && viewingPageCount > 1 ) { // two-page view now
            // adjust mapping
            boolean isPageCurrentOnLeft = ( viewingPageNumbers[0] == pageCurrent );
            int panelDefault = defaultPanelProgression[this.panelIndex];
            boolean isPanelDefaultLeft =
                    ( ( isLeftToRight() && ( panelDefault == TOP_LEFT || panelDefault == BOTTOM_LEFT ) ) || ( !isLeftToRight() && ( panelDefault == TOP_RIGHT || panelDefault == BOTTOM_RIGHT ) ) );
            // Coming from a one-page view, the same index can land on the other page of the pair.
            // In that case the panel is mirrored to the matching position on the page that holds
            // the current page.
            if ( pageCountPrevious == 1 && ( isPageCurrentOnLeft != isPanelDefaultLeft ) ) {
                // previous is one-page view
                panelCurrent = getPanelOnOppositePage( panelDefault );
            } else {
                panelCurrent = panelDefault;
            }
            resetPanelIndex( panelCurrent );
        } else if ( viewingPageCount == 1 && pageCurrent == 0 && !isBlankPage( 0 ) && bookOrientation == UNLOCKED
                && midWidth > midHeight ) { // single page of a two-page view
            // The first page shown alone in two-page mode keeps the panel position from the
            // default progression at the old index.
            resetPanelIndex( defaultPanelProgression[panelIndex] );
        }
        // Falls back to the default progression if the index lies past a shortened progression.
        if ( panelIndex >= panelProgression.length ) {
            panelProgression = defaultPanelProgression; // shouldn't happen
        }
    }

    // returns the panel at the same position on the opposite page
    private int getPanelOnOppositePage ( int panelCurrent ) {
        switch ( panelCurrent ) {
        case TOP_LEFT:
            panelCurrent = TOP_RIGHT;
            break;
        case TOP_RIGHT:
            panelCurrent = TOP_LEFT;
            break;
        case BOTTOM_LEFT:
            panelCurrent = BOTTOM_RIGHT;
            break;
        case BOTTOM_RIGHT:
            panelCurrent = BOTTOM_LEFT;
            break;
        }
        return panelCurrent;
    }

    // set the panelIndex to the index of the new panelPosition in the current panelProgression mapping
    private void resetPanelIndex ( int panelPosition ) {
        // If the position is not in the progression, panelIndex is left unchanged.
        for ( int i = 0; i < panelProgression.length; ++i ) {
            if ( panelProgression[i] == panelPosition ) {
                panelIndex = i;
                break;
            }
        }
    }

    private boolean isTwoPageView () {
        return ( viewingPageCount == 2 );
    }

    private String convertToUserPanelNumber ( int value ) {
        String userPanelNumber = null;
        switch ( value ) {
            case TOP_LEFT:
                userPanelNumber = PANEL_TOP_LEFT;
                break;
            case TOP_RIGHT:
                userPanelNumber = PANEL_TOP_RIGHT;
                break;
            case BOTTOM_LEFT:
                userPanelNumber = PANEL_BOTTOM_LEFT;
                break;
            case BOTTOM_RIGHT:
                userPanelNumber = PANEL_BOTTOM_RIGHT;
                break;
            // Unknown ids report top left, the same as having no panel selected.
            default:
                userPanelNumber = PANEL_TOP_LEFT;
                break;
        }
        return userPanelNumber;
    }

    /**
     * In two-page view, the left-side panels belong to page [0] in left-to-right books and to page
     * [1] in right-to-left books.
     */
    private int convertToUserPageNumber ( int panelPosition ) {
        int userPageNumber = viewingPageNumbers[0];
        if ( isTwoPageView() ) {
            if ( isLeftToRight() ) {
                userPageNumber =
                        ( ( panelPosition == TOP_LEFT || panelPosition == BOTTOM_LEFT ) ? viewingPageNumbers[0]
                                : viewingPageNumbers[1] );
            } else { // isRightToLeft
                userPageNumber =
                        ( ( panelPosition == TOP_LEFT || panelPosition == BOTTOM_LEFT ) ? viewingPageNumbers[1]
                                : viewingPageNumbers[0] );
            }
        }
        return userPageNumber;
    }

    /**
     * Gets the current virtual panel name, top left if no panel is selected.
     * 
     * @return the current virtual panel name
     */
    public String getCurrentPanel () {
        String userPanelNumber = PANEL_TOP_LEFT;
        if ( panelIndex >= 0 ) {
            userPanelNumber = convertToUserPanelNumber( panelProgression[panelIndex] );
        }
        return userPanelNumber;
    }

    /**
     * Gets the current virtual panel position.
     * 
     * @return the current virtual panel position, -1 if no panel is selected
     */
    int getCurrentPanelNumber () {
        int panelPosition = -1;
        if ( panelIndex >= 0 ) {
            panelPosition = panelProgression[panelIndex];
        }
        return panelPosition;
    }

    /**
     * Gets the current page in the view.
     * 
     * @return the current page in the view
     */
    public int getCurrentPage () {
        int userPageNumber = -1;
        if ( panelIndex >= 0 ) {
            // specific panel position used
            userPageNumber = convertToUserPageNumber( panelProgression[panelIndex] );
        }
        return userPageNumber;
    }

    /**
     * goto the virtual panel which is tapped on
     * 
     * @param xInPage tapped x position
     * @param yInPage tapped y position
     */
    public void gotoPanel ( int xInPage, int yInPage ) {
        // A tap outside every panel goes to the first panel. When the page has no panels, that
        // leaves the index unchanged.
        HTMLPanelElement element = (HTMLPanelElement) clickMap.findElement( xInPage, yInPage );
        if ( element == null ) {
            // no panel hit
            gotoFirstPanel();
        } else {
            resetPanelIndex( element.getPanelNumber() );
        }
    }

    /**
     * Gets whether this page has panels, i.e. whether it can be viewed in panels.
     * 
     * @return whether this page has panels
     */
    public boolean isPanelAvailable () {
        return panelProgression != null && panelProgression.length > 0;
    }

    /**
     * Goto the first panel.
     */
    public void gotoFirstPanel () {
        if ( isPanelAvailable() ) {
            panelIndex = 0;
        }
    }

    /**
     * Goto the last panel.
     */
    public void gotoLastPanel () {
        if ( isPanelAvailable() ) {
            panelIndex = panelProgression.length - 1;
        }
    }

    /**
     * goto the first valid panel of the next page(set)
     * 
     * @return whether there is a next page(set)
     */
    public boolean gotoNextPageSetFirstPanel () {
        if ( !isNextPageAvailable ) {
            return false;
        }
        // Blank pages of the next set are not known yet, so the full default progression is used
        // until setViewingPageInfo recomputes it.
        panelProgression = defaultPanelProgression;
        // two page mode or one page mode
        boolean isTwoPage = isTwoPageView();

        // calculate the next page
        int nextPage = ( isTwoPage ? viewingPageNumbers[1] : viewingPageNumbers[0] ) + 1;

        try {
            // Index 0 is the first panel of the next set. Index 2 is the first panel of its second
            // page in the four-entry double progressions. -1 means that no panel exists there.
            if ( !HTMLFixedLayoutScreenInfo.isBlankPage( book, nextPage ) ) {
                // the next page is valid. The view mode has not decided yet
                this.panelIndex = 0;
            } else if ( isTwoPage && !HTMLFixedLayoutScreenInfo.isBlankPage( book, nextPage + 1 ) ) {
                // the left page is blank but the right page is valid in a two page view
                this.panelIndex = 2;
            } else {
                // the left page is blank and the right page (in a two page view) is invalid
                this.panelIndex = -1;
            }
        } catch ( Exception e ) {
            // on error, move the panel to the first panel of the next page
            this.panelIndex = 0;
        }
        return panelIndex >= 0;
    }

    /**
     * Go to the last panel of the previous page(set).
     * 
     * @return whether there is a previous page(set)
     */
    public boolean gotoPreviousPageSetLastPanel () {
        if ( !isPreviousPageAvailable ) {
            return false;
        }
        panelProgression = defaultPanelProgression;
        // two page mode or one page mode
        boolean isTwoPage = isTwoPageView();

        // calculate the previous page
        int previousPage = viewingPageNumbers[0] - 1;

        try {
            // In a four-entry progression, length - 1 is the last panel of the second page and
            // length - 3 is the last panel of the first page.
            if ( !HTMLFixedLayoutScreenInfo.isBlankPage( book, previousPage ) ) {
                // the previous page is valid. go to the last panel of the previous page
                this.panelIndex = panelProgression.length - 1;
            } else if ( isTwoPage && !HTMLFixedLayoutScreenInfo.isBlankPage( book, previousPage - 1 ) ) {
                // the right page of the previous two page view is blank but the left page is valid
                this.panelIndex = panelProgression.length - 3;
            } else {
                // the left page of the previous two page view is blank && the right page is invalid
                this.panelIndex = -1;
            }
        } catch ( Exception e ) {
            // on error, move the panel to the last panel of the previous page
            this.panelIndex = panelProgression.length - 1;
        }
        return panelIndex >= 0;
    }

    /**
     * There are no more panels in the panel progression, exit panel mode.
     */
    public void exitPanelMode () {
        panelIndex = -1;
    }

    /**
     * Is the next panel available?
     * 
     * @return {@code true} if a next panel is available in the panel progression; otherwise, {@code false}
     */
    public boolean isNextPanelAvailable () {
        // With an empty progression this is -1 < -1, so it is false. With no panel selected (-1),
        // it is true whenever panels exist.
        return ( ( panelIndex < panelProgression.length - 1 ) ? true : false );
    }

    /**
     * Is the previous panel available?
     * 
     * @return {@code true} if a previous panel is available in the panel progression; otherwise, {@code false}
     */
    public boolean isPreviousPanelAvailable () {
        return ( ( panelIndex > 0 ) ? true : false );
    }

    /**
     * Go to the next panel if one is available.
     */
    public void nextPanel () {
        if ( isNextPanelAvailable() ) {
            panelIndex++;
        }
    }

    /**
     * Go to the previous panel if one is available.
     */
    public void previousPanel () {
        if ( isPreviousPanelAvailable() ) {
            panelIndex--;
        }
    }

    /**
     * Bit 0 of writingMode selects left-to-right and bit 1 selects horizontal.
     * getSinglePageProgression matches the raw values 2, 4 and 5 separately.
     */
    private boolean isLeftToRight () {
        return ( ( writingMode & 1 ) != 0 );
    }

    private boolean isHorizontal () {
        return ( ( writingMode & 2 ) != 0 );
    }

    private boolean isBlankPage ( int pageIndex ) {
        // An index outside the known pages, or no viewing info yet, counts as not blank.
        if ( pagesBlank == null || pageIndex >= pagesBlank.length || pageIndex < 0 ) {
            return false;
        }
        return pagesBlank[pageIndex];
    }

}
