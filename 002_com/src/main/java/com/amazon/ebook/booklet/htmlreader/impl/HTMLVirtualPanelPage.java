package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.amazon.dalvilix.common.touch.HitTester;
import com.amazon.dalvilix.common.utils.StringUtil;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;
import com.dalvilix.amazon.system.drawing.Rectangle;

/**
 * 
 * Splits the screen into virtual panels (quarters, or top and bottom halves for a
 * single page centered in a two page spread) and tracks the progression through them.
 * 
 * Single page progressions (orientation locked or portrait screen):
 *    horizontal writing progression - left to right
 *    * TL -> TR -> BL -> BR -> Next Page
 *    horizontal writing progression - right to left
 *    * TR -> TL -> BR -> BL -> Next Page
 *    vertical writing progression - left to right
 *    * TL -> BL -> TR -> BR -> Next Page
 *    vertical writing progression - right to left
 *    * TR -> BR -> TL -> BL -> Next Page
 * 
 * Two page spread progressions (orientation unlocked and landscape screen):
 *    left to right
 *    * TL -> BL -> TR -> BR -> next spread
 *    right to left
 *    * TR -> BR -> TL -> BL -> next spread
 *    single page shown centered
 *    * TOP -> BOTTOM
 * 
 * Blank Pages within Virtual Panel progression: 
 *    * a blank single page has no panels
 *    * in a two page spread with one blank page only the panels of the other page are used
 *    * in a two page spread with both pages blank there are no panels
 */
public class HTMLVirtualPanelPage
{
    private static final AbstractLogger LOG = AbstractLogger.getLogger("HTMLVirtualPanelPage");
    
    // Panel names
    public static final String PANEL_TOP_RIGHT= "tr"; 
    public static final String PANEL_TOP_LEFT = "tl";
    public static final String PANEL_BOTTOM_RIGHT = "br";
    public static final String PANEL_BOTTOM_LEFT = "bl";
    public static final String PANEL_TOP = "top";		//top for vertical
    public static final String PANEL_BOTTOM = "bottom"; //bottom panel for vertical

    /*
     * TL: 2, TR: 1, BL: 4, BR: 3
     */
    // Default values for panel progression.
    public static final int TOP_RIGHT = 1;
    public static final int TOP_LEFT = 2;
    public static final int BOTTOM_RIGHT = 3;
    public static final int BOTTOM_LEFT = 4;
    public static final int TOP = 5;
    public static final int BOTTOM = 6;
    
    private static final int UNLOCKED= 0;
    private static final int PORTRAIT = 1;
    private static final int LANDSCAPE = 2;
    
    private HtmlBook book;

    // Writing progression
    private int writingMode;
    // Half of the screen width & height
    private int midWidth;
    private int midHeight;
    // Book orientation lock
    private int bookOrientation;
    // Set up to know if the current view is single page or double page
    private int viewingPageCount = 1;
    private int[] viewingPageNumbers = null;
    private boolean[] pagesBlank = null;

    private boolean isNextPageAvailable = false;
    private boolean isPreviousPageAvailable = false;
    
    // Current panel index
    private int panelIndex = -1;
    private int panelProgression[];
    private int defaultPanelProgression[];
    private static final int EMPTY_PANEL_PROGRESSION[] = new int[0];
    
    private static final int SINGLE_PAGE_HORIZONTAL_LTR_PROGRESSION[] = { TOP_LEFT,    TOP_RIGHT,    BOTTOM_LEFT,     BOTTOM_RIGHT };
    private static final int SINGLE_PAGE_HORIZONTAL_RTL_PROGRESSION[] = { TOP_RIGHT,    TOP_LEFT,    BOTTOM_RIGHT,     BOTTOM_LEFT };
    
    private static final int SINGLE_PAGE_VERTICAL_LTR_PROGRESSION[] =   { TOP_LEFT,    BOTTOM_LEFT,    TOP_RIGHT,     BOTTOM_RIGHT };
    private static final int SINGLE_PAGE_VERTICAL_RTL_PROGRESSION[] =   { TOP_RIGHT,   BOTTOM_RIGHT,  TOP_LEFT,      BOTTOM_LEFT };
    
    // Flows across two pages.
    private static final int DOUBLE_PAGE_LTR_PROGRESSION[] = { TOP_LEFT,    BOTTOM_LEFT,    TOP_RIGHT,     BOTTOM_RIGHT };
    private static final int DOUBLE_PAGE_RTL_PROGRESSION[] = { TOP_RIGHT,   BOTTOM_RIGHT,  TOP_LEFT,      BOTTOM_LEFT };
    
    // Only the panels of one page of the spread
    // double page progression only when panning one page.
    private static final int DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION[] = { TOP_LEFT,   BOTTOM_LEFT  };
    private static final int DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION[] = { TOP_RIGHT,  BOTTOM_RIGHT };
    
    // Single page view centered in double page
    private static final int DOUBLE_PAGE_SINGLE_CENTER_PROGRESSION[] = {   TOP,       BOTTOM  };
    
    
    // Virtual panel elements
    protected HTMLPanelElement panelTL = null;
    protected HTMLPanelElement panelTR = null;
    protected HTMLPanelElement panelBL = null;
    protected HTMLPanelElement panelBR = null;
    protected HTMLPanelElement panelTop = null;
    protected HTMLPanelElement panelBottom = null;
	protected HitTester clickMap;

    /**
     * Constructor for panel handler.
     * 
     * @param aBook The book the panels belong to.
     * @param wmode The overall writing mode of the book.
     * @param olock - The orientation lock for this book
     * @param screenWidth The screen width of the device the book renders on.
     * @param screenHeight The screen height of the device the book renders on.
     */
    public HTMLVirtualPanelPage(final HtmlBook aBook, final int wmode, final String olock,
            final int screenWidth, final int screenHeight)
    {
    	this.book = aBook;
    	this.writingMode = wmode;
    	
    	// convert to number - just move on if cannot be used.
    	if ("portrait".equalsIgnoreCase(olock))
    	{
    		this.bookOrientation = PORTRAIT;
    	}
    	else if ("landscape".equalsIgnoreCase(olock))
    	{
    		this.bookOrientation = LANDSCAPE;
    	}
        else
        {
            bookOrientation = UNLOCKED;
        	
        	// Log any non-empty orientation lock that is not known
        	if(! StringUtil.isEmpty(olock))
        	{
        	    LOG.warn("Unknown orientation lock: " +  olock);
        	}
        }

        setScreenBounds(screenWidth, screenHeight);
        
        // Set up all the default values - like starting recognition hit map progression.
        resetPanelProgression(getDefaultPageCount(), -1);
        resetVirtualPanels();
    }
    
    /**
     * Useful for rotation.
     * 
     * @param width
     * @param height
     */
    public void setScreenBounds(final int width, final int height)
    {
        midWidth = width / 2;
        midHeight = height / 2;
    }
    
    private void resetVirtualPanels()
    {
        // The bounds are rebuilt from the halves, so an odd size loses a pixel. A width of 601
        // gives midWidth 300 and a width of 600.
        final Rectangle bounds = new Rectangle( 0, 0, midWidth*2, midHeight*2);
        
        panelTL = new HTMLPanelElement(book,0, TOP_LEFT, 0, 0, new Rectangle(bounds.x, bounds.y, midWidth, midHeight));
        panelTR = new HTMLPanelElement(book,0, TOP_RIGHT, 0, 0, new Rectangle(bounds.x+midWidth, bounds.y, midWidth, midHeight));
        panelBL = new HTMLPanelElement(book,0, BOTTOM_LEFT, 0, 0, new Rectangle(bounds.x, bounds.y+midHeight, midWidth, midHeight));
        panelBR = new HTMLPanelElement(book,0, BOTTOM_RIGHT, 0, 0, new Rectangle(bounds.x+midWidth, bounds.y + midHeight, midWidth, midHeight));
        panelTop    = new HTMLPanelElement(book,0, TOP, 0, 0, new Rectangle( bounds.x, bounds.y, bounds.width, midHeight));
        panelBottom = new HTMLPanelElement(book,0, BOTTOM, 0, 0, new Rectangle(bounds.x, bounds.y + midHeight, bounds.width, midHeight));
        
        // The hit tester holds panels in progression order. With an empty progression nothing can
        // be hit.
        final HTMLPanelElement[] hitMap = new HTMLPanelElement[panelProgression.length];
        
        for(int i = 0; i < panelProgression.length; i++)
        {
        	switch(panelProgression[i])
        	{
        		case TOP_LEFT:
        			hitMap[i]  = panelTL;
        			break;
        			
        		case TOP_RIGHT:
        			hitMap[i] = panelTR;
        			break;
        			
        		case BOTTOM_LEFT:
        			hitMap[i] = panelBL;
        			break;
        			
        		case BOTTOM_RIGHT:
        			hitMap[i] = panelBR;
        			break;

        		case TOP:
        			hitMap[i] = panelTop;
        			break;
        			
        		case BOTTOM:
        			hitMap[i] = panelBottom;
        			break;
        	} 
        }
        
        clickMap = new HitTester(hitMap);
    }
    
    private void resetPanelProgression(int pageViewCount, int pageNumber)
    {
    	// Locked orientation or a portrait screen always uses the single page order for the
    	// writing mode. Only an unlocked landscape screen uses the spread orders.
    	if (bookOrientation != UNLOCKED || midWidth < midHeight)
    	{
            // A blank single page gets an empty progression, but the default still holds the full
            // order. Page turns switch back to the default.
            panelProgression = isBlankPage(0) ? EMPTY_PANEL_PROGRESSION : 
                                                (getSinglePageProgression());
            
    		defaultPanelProgression = getSinglePageProgression();
    	}
    	else
    	{
            if (pageViewCount == 1)
            {
                boolean blankPage = isBlankPage(0);
                // A single page in a landscape unlocked view is shown centered, so it gets the two
                // half panels. The default stays the four quarter spread order for the next turn.
                panelProgression = blankPage ? EMPTY_PANEL_PROGRESSION :
                                               DOUBLE_PAGE_SINGLE_CENTER_PROGRESSION;
                defaultPanelProgression = isLeftToRight() ? DOUBLE_PAGE_LTR_PROGRESSION :
                                                            DOUBLE_PAGE_RTL_PROGRESSION;
                
            }
            else
            {
                boolean blankLeftPage = isBlankPage(0);
                boolean blankRightPage = isBlankPage(1);
                if (blankLeftPage && blankRightPage)
                    panelProgression = EMPTY_PANEL_PROGRESSION;
                else
                    panelProgression = isLeftToRight() ? (blankLeftPage ? DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION :
                        (blankRightPage ? DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION : DOUBLE_PAGE_LTR_PROGRESSION)) :
                        (blankLeftPage ? DOUBLE_PAGE_ONE_PAGE_VIEW_LTR_PROGRESSION :
                            (blankRightPage ? DOUBLE_PAGE_ONE_PAGE_VIEW_RTL_PROGRESSION : DOUBLE_PAGE_RTL_PROGRESSION));
                
                defaultPanelProgression = isLeftToRight() ? DOUBLE_PAGE_LTR_PROGRESSION :
                                                            DOUBLE_PAGE_RTL_PROGRESSION;
            }
    	}
    }

    private int[] getSinglePageProgression()
    {
        // 2: horizontal right to left, 4: vertical right to left, 5: vertical left to right
        switch (writingMode)
        {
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
     * Invoke this when orientation changed (if orientation is not locked).
     * This method ensures virtual panels and state are updated to the
     * correct new orientation.
     */
    public void changeOrientation()
    {
    	if (bookOrientation != UNLOCKED)
    	{
    		return;
    	}
    	
        //Keep current region #'s spot on new screen
    	final int curPanelIdx = panelIndex;
        // The panel kind is captured before the progression is rebuilt, because the same index can
        // mean a different panel afterwards.
        final int prevPanel = panelIndex >= 0 ? 
        		panelProgression[curPanelIdx] : -1;
        final int userPageNbr = getCurrentPage();
        final int newPageViewCount = getDefaultPageCount();
        
        resetPanelProgression(newPageViewCount, (viewingPageNumbers == null 
                || viewingPageNumbers.length == 0) ? -1 : viewingPageNumbers[0]);
        resetVirtualPanels();
        
        if (curPanelIdx >= 0)
        {
        	// Going to a landscape spread, any top quarter maps to index 0 and any bottom quarter
        	// to index 1. Either way the progression here is the two element centered one.
        	if (midWidth > midHeight)
        	{
        		if (prevPanel == TOP_LEFT || prevPanel == TOP_RIGHT)
        		{
        			panelIndex = 0;
        		}
        		else
        		{
        			panelIndex = 1;
        		}
        		
        		// Growing from one page to two duplicates the current page number, for example [7]
        		// becomes [7, 7]. A later backward turn then works on both slots.
        		if(newPageViewCount > viewingPageNumbers.length)
        		{
        			viewingPageNumbers = new int[] { userPageNbr, userPageNbr };
        		}
        	}
        	else
        	{
        		if (prevPanel ==  TOP_LEFT || prevPanel ==  TOP_RIGHT || prevPanel == TOP)
        		{
        			panelIndex = 0;
        		}
        		else
        		{
        			// In horizontal single page orders the first bottom panel sits at index 2, for
        			// example TL, TR, BL, BR. In vertical orders it sits at index 1, for example
        			// TL, BL, TR, BR.
        			panelIndex = isHorizontal() ? 2 : 1;
        		}
        		
        		if(viewingPageNumbers.length > newPageViewCount)
        		{
        			viewingPageNumbers = new int[] { userPageNbr };
        		}
        	}
        	
        	// A progression trimmed for blank pages can be shorter than the mapped index. Falling
        	// back to the full default keeps panelIndex in range.
        	if(panelIndex >= panelProgression.length)
        	{
        		panelProgression = defaultPanelProgression;
        	}
        	viewingPageCount = newPageViewCount;
        }
    }
    
    /**
     * All forward paging should come here to update the current state
     * for pa page turn.
     */
    public void pageTurnedForward()
    {
    	pageTurned(true);
    }
    
    /**
     * All backward paging should come here to update the current state
     * for pa page turn.
     */
    public void pageTurnedBackward()
    {
    	pageTurned(false);
    }
    
    /*
     * All forward and backward page turns come here. this sets the current page 
     * based on the user's preference for turning a page in an ambiguous state.
     */
    private void pageTurned(final boolean forward)
    {
    	// Page 0 is the first page, so a backward turn there leaves the state unchanged.
    	if(viewingPageNumbers[0] == 0 && !forward)
    	{
    		return;
    	}
    	
    	// While a spread is the default but one centered page is shown, a forward turn changes
    	// nothing here. A backward turn first widens it to [n, n+1], so it then steps back like a
    	// spread.
    	if(isDefaultTwoPageView() && viewingPageNumbers.length == 1)
    	{
    	    if (forward)
    	        return;
    		int tempNbr = viewingPageNumbers[0];
    		viewingPageNumbers = new int[] {tempNbr, tempNbr + 1};
    	}

    	// turn accordingly to the size of the current page.
    	final int turnCnt = (forward) ? viewingPageNumbers.length
    			: (viewingPageNumbers[0] - viewingPageNumbers.length < 0 ?
    					viewingPageNumbers[0] : viewingPageNumbers.length);
    	
        for(int i=0; i<viewingPageNumbers.length; i++)
        {
        	viewingPageNumbers[i] = (forward) ? (viewingPageNumbers[i]+ turnCnt) :
        			(viewingPageNumbers[i] - turnCnt);
        }
    }
    
    private int getDefaultPageCount()
    {
        return isDefaultTwoPageView() ? 2 : 1;
    }

    /**
     * If current pages on has change this can be invoked to get a fresh set
     * of virtual panels.
     * 
     * @param next Whether a next page is available.
     * @param pre Whether a previous page is available.
     * @param curpgs The pages being displayed if 1 page then size 1 array else 2
     * @param panel The panel that we should start on, if not a known panel
     * no panel is selected.
     */
    public void setViewingPageInfo(final boolean next, final boolean pre,
                    final HTMLFixedLayoutPageInfo[] curpgs, final String panel)
    {
        isNextPageAvailable = next;
        isPreviousPageAvailable = pre;

    	final int cnt = curpgs.length;
    	final int[] pgNbrs = new int[cnt];
        pagesBlank = new boolean[cnt];
    	for(int i = 0; i < cnt; i++)
    	{
            pgNbrs[i] = curpgs[i].getPage();
            try
            {
                // If the blank check throws, the page is treated as not blank, so its panels stay
                // in the progression.
                pagesBlank[i] = HTMLFixedLayoutScreenInfo.isSkeletonBlank(book, pgNbrs[i]);
            }
            catch (Exception e)
            {
                pagesBlank[i] = false;
            }
    	}
    	
    	this.viewingPageNumbers = pgNbrs;
    	this.viewingPageCount = cnt;
    	
    	resetPanelProgression(cnt, viewingPageNumbers[0]);
        resetVirtualPanels();
       
        // only set Start panel if one is requested.
        int startPanel = -1;
        if(PANEL_TOP_RIGHT.equals(panel))
        {
        	startPanel = TOP_RIGHT;
        }
        else if(PANEL_TOP_LEFT.equals(panel))
        {
        	startPanel = TOP_LEFT;
        }
        else if(PANEL_BOTTOM_RIGHT.equals(panel))
        {
        	startPanel = BOTTOM_RIGHT;
        }
        else if(PANEL_BOTTOM_LEFT.equals(panel))
        {
        	startPanel = BOTTOM_LEFT;
        }
        else if (PANEL_TOP.equals(panel))
        {
            startPanel = TOP;
        }
        else if (PANEL_BOTTOM.equals(panel))
        {
            startPanel = BOTTOM;
        }
        // An unknown or null panel name leaves -1 here, so no panel is selected.
        resetPanelIndex(startPanel);
    }

    //Helper 
    private int getPanelOnOppositePage( int panelNbr)
    {
    	switch(panelNbr)
    	{
			case HTMLVirtualPanelPage.TOP_RIGHT:
				panelNbr = HTMLVirtualPanelPage.TOP_LEFT;
				break;
				
			case HTMLVirtualPanelPage.TOP_LEFT:
				panelNbr = HTMLVirtualPanelPage.TOP_RIGHT;
				break;
				
			case HTMLVirtualPanelPage.BOTTOM_RIGHT:
				panelNbr = HTMLVirtualPanelPage.BOTTOM_LEFT;
				break;
				
			case HTMLVirtualPanelPage.BOTTOM_LEFT:
				panelNbr = HTMLVirtualPanelPage.BOTTOM_RIGHT;
				break;
    	}
    	
    	return panelNbr;
    }
    
    // Sets the panel index to the position of the given panel in the
    // current progression, or -1 if it is not part of it.
	private void resetPanelIndex(final int panel)
	{
        int startIdx = -1;
        for(int i = 0; i < panelProgression.length; i++)
        {
        	if(panelProgression[i] == panel)
        	{
        		startIdx = i;
        		break;
        	}
        }

        panelIndex = startIdx;
	}

	private boolean isTwoPageView()
	{
		return viewingPageCount == 2;
	}
	
	private boolean isDefaultTwoPageView()
	{
	    return midWidth > midHeight && bookOrientation == UNLOCKED;
	}

	/*
	 * converts from the panel#'s from virtual
	 * panel to the external panel numbering convention.
	 */
	private String convertToUserPanelNumber( final int panel)
	{
		String userPanelNbr = null;
    	switch(panel)
    	{
			case HTMLVirtualPanelPage.TOP_RIGHT:
				userPanelNbr = PANEL_TOP_RIGHT;
				break;
				
			case HTMLVirtualPanelPage.TOP_LEFT:
				userPanelNbr = PANEL_TOP_LEFT;
				break;
				
			case HTMLVirtualPanelPage.BOTTOM_RIGHT:
				userPanelNbr = PANEL_BOTTOM_RIGHT;
				break;
				
			case HTMLVirtualPanelPage.BOTTOM_LEFT:
				userPanelNbr = PANEL_BOTTOM_LEFT;
				break;
    			
			case TOP:
			    userPanelNbr = PANEL_TOP;
			    break;
			case BOTTOM:
			    userPanelNbr = PANEL_BOTTOM;
			    break;
			    
			// Unknown numbers, including -1, report top left so callers always get a name.
			default:
				//just default to TL so there is a default start panel.
				userPanelNbr = PANEL_TOP_LEFT;
				break;
    	}

    	return userPanelNbr;
	}
	
	/*This abstracts away actual current page number
	internally to this class for use by the parent
	viewer class.*/
	private int convertToUserPageNumber( final int panel)
	{
		//by default the same as the current page.
		int pgNbr = viewingPageNumbers[0];
		
		//only if two is in play change.
		if(isTwoPageView())
		{
			if(isLeftToRight())
			{
				// In a left to right spread the left quarters belong to the first page. In a right
				// to left spread they belong to the second page.
				pgNbr = (panel == TOP_LEFT || panel == BOTTOM_LEFT) ?
						viewingPageNumbers[0] : viewingPageNumbers[1];
			}
			else
			{
				pgNbr = (panel == TOP_LEFT || panel == BOTTOM_LEFT) ?
						viewingPageNumbers[1] : viewingPageNumbers[0];
			}
		}
		
		return pgNbr;
	}
	
	/**
	 * Returns the current panel that virtual paging/panning is on.
	 * When no panel is selected the top left panel is returned.
	 * @return
	 */
	public String getCurrentPanel()
	{
		String panel = PANEL_TOP_LEFT;
		if(panelIndex >= 0 )
		{
			panel = convertToUserPanelNumber(panelProgression[panelIndex]);
		}
		
		return panel; 
	}

	/**
	 * Get the current panel number
	 * @return the current panel number - or -1 if no panel is selected
	 */
	int getCurrentPanelNumber()
	{
	    return panelIndex >= 0 ? panelProgression[panelIndex] : -1;
	}
	
	/**
	 * This is the page number of the page holding the current panel,
	 * or -1 if no panel is selected.
	 * @return
	 */
	public int getCurrentPage()
	{
		int userPageNbr = -1;
		if(panelIndex >= 0 )
		{
			userPageNbr = convertToUserPageNumber(panelProgression[panelIndex]);
		}

		return userPageNbr;
	}
	
	/**
	 * Set the panel to the one at the given screen position.
	 * @param x the horizontal screen position.
	 * @param y the vertical screen position.
	 */
	public void gotoPanel(int x, int y)
	{
		// if no panel is hit just bring up the first one
		HTMLPanelElement hitTestElement = (HTMLPanelElement) this.clickMap.hitTest(x, y);

        // A tap outside every panel selects the first panel. If there are no panels,
        // gotoFirstPanel leaves the index unchanged.
        if (hitTestElement == null)
        {
            gotoFirstPanel();
        }
        else 
        {
            resetPanelIndex(hitTestElement.getPanelNumber());
        }
	}
	
	/**
	 * Called back from the view to get if panels are available
	 * in non null virtual paging collection.
	 * @return
	 */
	public boolean isPanelAvailable(){return (panelProgression != null && panelProgression.length > 0);}
	
	/**
	 * Goto the first panel of the current page.
	 */
	public void gotoFirstPanel()
	{
	    if (isPanelAvailable())
	    {
	        panelIndex = 0;
	    }
	}
	
    /**
     * Goto the last panel of the current page.
     */
    public void gotoLastPanel()
    {
        if (isPanelAvailable())
        {
            panelIndex = panelProgression.length - 1;
        }
    }
	
    /*
     * When Page turns if panels enabled then they want
     * to go to the first panel of the next page.
     */
	public boolean gotoNextPageSetFirstPanel()
	{
		if (!isNextPageAvailable)
		{
			return false;
		}

		// Page turns start from the full default order, dropping any blank page trimming of the
		// current view.
		panelProgression = defaultPanelProgression;
		// The last page shown is the base, so the pages checked next are those after it.
		int nextPageNbr = (isTwoPageView()) ? viewingPageNumbers[1] : 
				viewingPageNumbers[0];

        if (isDefaultTwoPageView())
        {
    		//can only start on a panel
            try
            {
                // In the spread order, index 0 starts the first page in reading order and index 2
                // starts the second. If the first page is blank, start at 2. If both are blank,
                // select no panel. If the check throws, start at 0.
                if (!HTMLFixedLayoutScreenInfo.isSkeletonBlank(book, nextPageNbr + 1))
                {
                    panelIndex = 0;
                }
                else if (!HTMLFixedLayoutScreenInfo.isSkeletonBlank(book, nextPageNbr + 2))
                {
                    panelIndex = 2;
                }
                else
                {
                    panelIndex = -1;
                }
            }
            catch (Exception e)
            {
                panelIndex = 0;
            }
        }
        else 
        {
            // Only non-blank pages count, and any failure in the search reports no page. So -1
            // here selects no panel.
            int nextPageTabNo = getNextNonBlankSkeleton(nextPageNbr);
            if (nextPageTabNo >= 0)
            {
                panelIndex = 0;
            }
            else
            {
                panelIndex = -1;
            }
        }

		return (panelIndex >= 0);
	}
	
	public boolean gotoPreviousPageSetLastPanel()
	{
		if (!isPreviousPageAvailable)
		{
			return false;
		}

		panelProgression = defaultPanelProgression;

		// The first page shown is the base, and the pages checked are those before it.
		int nextPageNbr = viewingPageNumbers[0];

		if (isDefaultTwoPageView())
		{

			try
			{
				// Page n - 1 is read last in the previous spread, so its last panel is length - 1.
				// If it is blank, page n - 2 ends at length - 3, which is index 1 of the four. If
				// the check throws, the last panel is used.
				if (!HTMLFixedLayoutScreenInfo.isSkeletonBlank(book, nextPageNbr - 1))
				{
					panelIndex = panelProgression.length - 1;
				}
				else if (!HTMLFixedLayoutScreenInfo.isSkeletonBlank(book, nextPageNbr - 2))
				{
					panelIndex = panelProgression.length - 3;
				}
				else
				{
					panelIndex = -1;
				}
			}
			catch (Exception e)
			{
				panelIndex = panelProgression.length - 1;
			}
		}
		else
		{
            int prevPageTabNo = getPreviousNonBlankSkeleton(nextPageNbr);
            if (prevPageTabNo >= 0)
            {
                panelIndex = panelProgression.length - 1;
            }
            else
            {
                panelIndex = -1;
            }
		}
		
		return (panelIndex >= 0);
	}

    /**
     * Steps forward past blank pages until a page is not blank. Any exception, such as stepping
     * beyond the book, returns -1.
     */
    private int getNextNonBlankSkeleton(final int tabno)
    {
        int next = tabno;
        boolean blank;
        do
        {
            next++;
            try
            {
                blank = HTMLFixedLayoutScreenInfo.isSkeletonBlank(book, next);
            }
            catch (Exception e)
            {
                return -1;
            }
        }
        while(blank);
        
        return next;
    }

    /**
     * Same as the forward search, but stepping backward. An exception, such as going below the
     * first page, returns -1.
     */
    private int getPreviousNonBlankSkeleton(final int tabno)
    {
        int prev = tabno;
        boolean blank;
        do
        {
            prev--;
            try
            {
                blank = HTMLFixedLayoutScreenInfo.isSkeletonBlank(book, prev);
            }
            catch (Exception e)
            {
                return -1;
            }
        }
        while(blank);
        
        return prev;
    }
	
	/**
	 * If the user turned pages while in the virtual panel mode
	 * we need clear out all of the virtual panel stuff.
	 */
	public void exitPanelMode()
	{
		panelIndex = -1;
	}
	
	/**
	 * Does the active virtual panel collection have panel elements
	 * forward of the current that can be traversed.
	 * @return
	 */
	public boolean isNextPanelAvailable()
	{
		// With no panel selected (-1) and a non-empty progression this is true, so nextPanel
		// selects index 0.
		return (panelIndex < panelProgression.length - 1);
	}
	
	/**
	 * Does the active virtual panel collection have panel elements
	 * behind of the current that can be traversed.
	 * @return
	 */
	public boolean isPreviousPanelAvailable()
	{
		// Index 0 and the unselected -1 both report no previous panel.
		return (panelIndex > 0);
	}
	
	/*
	 * Next panel uses the panelIndex in relation to the virtual
	 * panel progression that was most recently
	 * set, users should ensure that isNextPanelAvailable is true
	 * otherwise the currentPanel will not change.
	 */
	public void nextPanel()
	{
		if(isNextPanelAvailable())
		{
			panelIndex++;
		}
	}
	
    /*
     * Previous panel uses the panelIndex in relation to the virtual
     * panel progression that was most recently
     * set, users should ensure that isPreviousPanelAvailable is true
     * otherwise the currentPanel will not change.
     */
	public void previousPanel()
	{
		if(isPreviousPanelAvailable())
		{
			panelIndex--;
		}
	}

	//prog is LRHORIZONTAL or LRVERTICAL then it's LR (bit 1 of the writing mode)
	private boolean isLeftToRight()
	{
		// Bit 1 set means left to right. Modes 5 and even values follow from this test, 5 being
		// left to right and 2 and 4 right to left.
		return (0 != (writingMode & 1));
	}

	// bit 2 of the writing mode marks horizontal writing
	private boolean isHorizontal()
	{
		// Bit 2 set means horizontal writing, so mode 2 is horizontal and modes 4 and 5 are not.
		return (0 != (writingMode & 2));
	}

	private boolean isBlankPage(final int idx)
	{
	    // Out of range or unknown indexes count as not blank, so panels are kept before any page
	    // info is set.
	    if (pagesBlank != null && idx < pagesBlank.length && idx >= 0)
	    {
	        return pagesBlank[idx];
	    }
	    return false;
	}
}
