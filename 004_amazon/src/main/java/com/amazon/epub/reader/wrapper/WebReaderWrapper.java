/*
 * Drives an external helper process that lays out HTML books and rasterizes pages, and exposes it
 * through the AbstractPageRenderer interface. openBook starts the helper, reads the port it
 * publishes and opens the book through one of two static facades: HTMLRenderer for reflowable
 * books or HTMLRendererFixedLayout for fixed-layout ones. drawPage asks that facade to write a PNG
 * into the book's folder and paints it, then parses the page elements the facade returns. Those
 * elements supply page positions, link hit tests and table-scroll arrows. Navigation calls clear
 * the parsed page through resetPageState, so the next draw reloads it. The helper process handle,
 * its path and the cache flag are static and shared by every instance.
 */
package com.amazon.epub.reader.wrapper;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLBookWithCover;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLElement;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLFixedLayoutBookNavigator;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLFixedLayoutPageInfo;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLFixedLayoutScreenInfo;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLJSONPageElementReader;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLLinkObject;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLPageElementReader;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLPanelElement;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLRenderer;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLRendererFixedLayout;
import com.amazon.ebook.booklet.htmlreader.impl.HTMLSSVPageElementReader;
import com.amazon.ebook.booklet.reader.hittest.ElementList;
import com.amazon.ebook.booklet.reader.hittest.ImageElement;
import com.amazon.ebook.booklet.reader.hittest.PageElement;
import com.amazon.ebook.booklet.reader.hittest.TouchIndex;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.image.DelegatingImageLoader;
import com.amazon.epub.reader.graphics.GraphicsWorkbench;
import com.amazon.epub.reader.graphics.SwtBitmap;
import com.amazon.epub.reader.image.SwtGraphics;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.plat.PlatformPreviewer;
import com.amazon.epub.reader.swt.PreviewerComposite;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.kindlepreview.common.model.impl.TocProvider;
import com.amazon.kindlepreview.common.reader.AbstractPageRenderer;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.amazon.kindlepreview.common.reader.NcxUtils;
import com.amazon.kindlepreview.common.reader.PageProvider;
import com.amazon.kindlepreview.common.reader.TocNodeWrapper;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.reader.structs.BookSource;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.kindlepreview.common.reader.structs.ThemeProperties;
import com.amazon.dalvilix.common.search.SearchListener;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.kindlepreview.common.search.SearchResult;
import com.amazon.util.SystemUtils;
import com.dalvilix.kindle.reader.core.book.BookHandle;
import com.dalvilix.kindle.reader.core.book.Note;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.kindle.reader.core.book.search.SearchOptions;
import com.dalvilix.kindle.reader.core.book.search.SearchPageVisitor;
import com.dalvilix.kindle.reader.core.observer.WrapperObserver;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.prefs.Preferences;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds one book at a time: openBook replaces book, bookUrl, tempDir, fixedLayout and navigator,
 * and release closes the facade and sets fixedLayout back to false.
 */
public class WebReaderWrapper extends AbstractPageRenderer {
	
	/**
	 * Supplies the Display used to create offscreen images, to load the page PNG and to build the
	 * tap Transform.
	 */
	private Shell shell;
	
	/**
	 * Read from the WEBREADER_DELAYLOAD preference, which defaults to "true". drawPage sets it to
	 * false and stores that after its first successful draw. shouldDelayLoad consults it only on
	 * macOS 10.8.
	 */
	private static boolean delayLoad = Boolean.parseBoolean(SWTReader.getReaderpreferences().get("WEBREADER_DELAYLOAD", "true"));
	
	/**
	 * release deletes the LocalLib subfolder named by this value.
	 */
	private long localLibId;
	private Random random = new Random();;
	private final PlatformPreviewer platformPreviewer = PlatformManager.getPlatform();
	private static Logger logger = Logger.getLogger(WebReaderWrapper.class.getName());
	// page attributes
    private boolean pageElementsPending = true;
    /**
     * pageStart and pageEnd are the byte positions of the first and last elements on the parsed
     * page. They are 0 after resetPageState until an apply*Page call fills them in.
     */
    private int pageStart = 0;
    private int pageEnd = 0;
    private int elementCount = 0;
    /**
     * Parallel lists built by applyReflowPage: pageColumns.get(i) holds the elements of line i,
     * columnRects.get(i) their union bounds and columnTexts.get(i) their words joined by spaces.
     */
    private List pageColumns = null;
    private List columnRects = null;
    private List columnTexts = null;
    private List spareList = null;
    /**
     * Bounds of every table element on the reflow page, which updateOverflow checks against the
     * profile size.
     */
    private List tableRects = null;
    /**
     * Table-scroll state. overflowFlag is set once a table overhangs the page, overflowMax is the
     * largest overhang in pixels, and scrollOffset moves between 0 and overflowMax in steps of at
     * most scrollStep.
     */
    private boolean overflowFlag = false;
    private int overflowMax = 0;
    private int scrollOffset = 0;
    private int scrollStep = 100;
    private PageElement currentElement = null;
    private boolean landscape = false;
    /**
     * Page-turn availability for reflowable books, read from the end-of-page marker.
     * resetPageState sets both to true until the next parse.
     */
    private boolean nextAvailable = true;
    private boolean prevAvailable = true;
    private HTMLBookWithCover book = null;
    private byte[] pageElementBytes = null;
    /**
     * Port the helper published, or -1 when readPort failed; image links to SVG resources are
     * rendered through it.
     */
    private int soupPort = -1;
    private BookHandle bookHandle = null;
    /**
     * Tap targets in drawn coordinates. drawArrows sets prev and next for table scrolling, while
     * computeArrowRects sets all four as pan strips on a zoomed fixed-layout page.
     */
    private Rectangle prevArrowRect = null;
    private Rectangle nextArrowRect = null;
    private Rectangle upperRect = null;
    private Rectangle lowerRect = null;
    private boolean zoomed = false;
    /**
     * Created only by openBook for fixed-layout books, so it stays null for reflowable ones;
     * fixed-layout paths dereference it.
     */
    HTMLFixedLayoutBookNavigator navigator = null;
    private boolean fixedLayout = false;
    /**
     * Set by the initializer thread once webreaderinit.exe exits or fails to start; waitForCache
     * blocks until it is true.
     */
    private static boolean cacheReady = false;
    // scrolling attributes
    private boolean scrolledHorizontally = false;
    /**
     * Folder containing the opened book file. drawPage expects the renderer to write the page
     * image there as a.png.
     */
    private String tempDir;
    private BookStore stateHolder;
    /**
     * Set by initLibs, which must run before any instance launches the helper.
     */
    private static String webreaderPath;
    private ProcessRunner2 processRunner;
    /**
     * Latest helper process started by any instance, kept so restartWebreader can destroy it.
     */
    private static Process webreaderProcess = null;
    /**
     * When false, drawPage returns without drawing; openBook sets it back to true.
     */
    private boolean drawEnabled  = true;
    private boolean unusedFlag = true;
    /**
     * Page size in pixels. For reflowable books applyDefaultSize replaces it with its own fixed
     * layout sizes.
     */
    private int width;
    private int height;
    /**
     * Text margins passed to the reflow renderer, set only by applyDefaultSize.
     */
    private int marginX;
    private int marginY;
    /**
     * Where the page image is drawn on the target. It is 0,0 for fixed layout; for reflow it comes
     * from applyDefaultSize, and handleTap subtracts it from tap points.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Position ensureBookOpen returns to after a helper restart, updated to the first position of
     * each parsed reflow page.
     */
    private int startPosition;
    private String fontFamily = null;
    private float fontSize = 9;
    /**
     * True when the last tap hit a table arrow or a pan zone; read through isTapHandled.
     */
    private boolean arrowTouched = false;
    private String bookUrl = null;
    private boolean rightToLeft = false;
    /**
     * gotoProgress divides progress by this to get a user location, so 250 becomes location 2.
     */
    private static int progressScale=100;
    /**
     * True when the last table parsed on the reflow page is not horizontal. It makes the scroll
     * arrows top and bottom strips and measures overflow vertically.
     */
    private boolean vertical = false;
    /**
     * Outputs of the last tap: linkTarget holds the value of a link of type 3, resourceLink the
     * value of any other non-image link type, and resourceBytes the content behind a type 2 link.
     */
    private String linkTarget = null;
    private String resourceLink = null;
    private byte[] resourceBytes = null;
    /**
     * Loaded lazily by loadToc, getTocPositions, getSectionPosition and getToc; release releases
     * it.
     */
    private TocProvider tocProvider = new TocProvider();
    
	/**
	 * Only shell and stateHolder are stored; the other parameters are not kept.
	 */
	public WebReaderWrapper(Shell shell, BookStore stateHolder, FontFactory fontMeasureContext, ImageFactory TK6Display,
			Preferences preferences, com.dalvilix.layout.SearchListener context, WrapperObserver wrapperObserver, SearchOptions searchOptions, SearchPageVisitor searchPageVisitor) {
		this.shell = shell;
		this.stateHolder = stateHolder;
	}
	
	/**
	 * Builds an instance with the same arguments as the constructor.
	 */
	public static WebReaderWrapper create(Shell shell, BookStore stateHolder, FontFactory fontMeasureContext, ImageFactory TK6Display,
			Preferences preferences, com.dalvilix.layout.SearchListener context, WrapperObserver wrapperObserver, SearchOptions searchOptions, SearchPageVisitor searchPageVisitor) {
		
		return new WebReaderWrapper(shell, stateHolder, fontMeasureContext, TK6Display,
				preferences, context, wrapperObserver, searchOptions, searchPageVisitor);
	}
	
	/**
	 * Must run once before any book is opened. It prepares the LocalLib folder under the working
	 * directory, records the helper executable path and starts the cache initializer in the
	 * background.
	 */
	public static void initLibs(){
		 String current_dir = System.getProperty("user.dir");
	     String localLib =current_dir + File.separator  + "LocalLib" ;
	     File f = new File(localLib);
	     // True when the path is absent or is something other than a directory.
	     if(!f.exists() || (f.exists() && !f.isDirectory())) { 
	    	 f.mkdir();
	     }
	     webreaderPath = current_dir + File.separator + "lib"
					+ File.separator + "touchLibs" + File.separator + "webreader.exe";
	     launchInitializer();
	}
	
	/**
	 * True only on macOS 10.8 with delayLoad set. In that case openBook does not start the helper,
	 * and the draw path restarts it when it finds the port closed with requests queued.
	 */
	private boolean shouldDelayLoad(){
		if(platformPreviewer.getOSName().contains("mac") && platformPreviewer.getOSVersion().contains("10.8")){
			return delayLoad;
		}else{
			return false;
		}
	}
	
	private void launchWebreader(){
		
		// The helper is given the Java process id as its only argument after the executable path.
		String procIDStr = PlatformManager.getPlatform().getJavaProcId();
		processRunner = new ProcessRunner2(Arrays.asList(webreaderPath, procIDStr), true,
				true, System.getProperty("user.dir") + File.separator + "lib"
						+ File.separator + "touchLibs");
		
		// Runs on a background thread so waitFor does not block the caller. The static
		// webreaderProcess is set as soon as the process starts, so restartWebreader can destroy
		// it while it runs.
		Runnable r = new Runnable() {
			public void run() {
				try {
					Process process = processRunner.start();
					webreaderProcess = process;
					webreaderProcess.waitFor();
					if(process !=null)
						process.destroy();
				} catch (IOException e1 ) {
					logger.log(
							 Level.SEVERE,
							 "Error while launching webreader " + e1);
				} catch (InterruptedException e1) {
					logger.log(
							 Level.SEVERE,
							 "Error while launching webreader " + e1);
				}

			}
		};
		SystemUtils.runAsync(r);
	}

    /**
     * Runs the cache initializer once in the background; cacheReady becomes true when it exits
     * normally, fails to start or is interrupted.
     */
    private static void launchInitializer(){
    	// Uses the same touchLibs folder as both the executable location and the working
    	// directory.
    	String current_dir = System.getProperty("user.dir");
    	final ProcessRunner2 runner = new ProcessRunner2(Arrays.asList(current_dir
				+ File.separator + "lib" + File.separator + "touchLibs"
				+ File.separator + "webreaderinit.exe"), true, true, current_dir
				+ File.separator + "lib" + File.separator + "touchLibs");

		Runnable r = new Runnable() {
			public void run() {
				try {
					Process proc = runner.start();
					proc.waitFor();
					// Set only after waitFor returns, so waitForCache keeps blocking while the
					// initializer runs. The catch branches set it too, so a failed start does not
					// block drawing.
					cacheReady = true;
					if(proc != null)
						proc.destroy();
					
				} catch (IOException e1 ) {
					cacheReady = true;
					logger.log(Level.SEVERE,
							"Error while launching Fcache " + e1);
				} catch (InterruptedException e1) {
					cacheReady = true;
					logger.log(Level.SEVERE,
							"Error while launching Fcache " + e1);
				}

			}
		};
		SystemUtils.runAsync(r);
    }

	/**
	 * Fixed-layout books ask the navigator. Reflowable books use the flag from the last parsed
	 * page, which is true after a reset and before the next draw.
	 */
	@Override
	public boolean canGoNext() {
		if(fixedLayout  && navigator != null)
		   return navigator.isNextPageAvailable();
		else
			return nextAvailable;
	}

	@Override
	public boolean canGoPrevious() {
		if(fixedLayout && navigator != null)
		   return navigator.isPrevPageAvailable();
		else
			return prevAvailable;
	}

	/**
	 * Clears the parsed page first so the next draw reparses it. Reflowable books also drop table
	 * scroll, so the new page starts unscrolled.
	 */
	@Override
	public void gotoNextPage() {
		resetPageState();
		if(fixedLayout && navigator != null)
			navigator.nextPageInternal();
		else{
			clearScroll();
			HTMLRenderer.nextPage();
		}
	}

	/**
	 * Mirrors gotoNextPage, moving backward.
	 */
	@Override
	public void gotoPreviousPage() {
		resetPageState();
		if(fixedLayout && navigator != null)
			navigator.previousPageInternal();
		else{
			clearScroll();
			HTMLRenderer.previousPage();
		}
		
	}

	/**
	 * Jumps to the first guide item of type "toc" and returns true. It returns false when there is
	 * no book, no guide or no such item.
	 */
	@Override
	public boolean gotoToc() {
		if(book != null && book.getGuideItems().size()>0){
			ArrayList<?> guideItems = book.getGuideItems();
			for(int i=0; i< guideItems.size(); i++ ){
				GuideItem guideItem = (GuideItem)guideItems.get(i);
				if("toc".equals(guideItem.getType())){
					gotoResource(guideItem.getResourceId());
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void gotoFirstPage() {
		// gotoProgress turns 0 into user location 1, the book's first location.
		gotoProgress(0);
	}

	@Override
	public int getCurrentEndPosition() {
		return pageEnd;
	}

	/**
	 * Converts the book length, an HtmlPosition, to its byte position; this requires an open book.
	 */
	@Override
	public int getMaxPosition() {
		return ((HtmlPosition) book.getBookLength()).getPosition();
	}

	/**
	 * Draws the current page. It waits for the cache, has the active facade render a.png, retries
	 * once, then paints the image at the page offset. It then parses page elements and overlays
	 * arrows and the panel indicator.
	 */
	private void drawPage(SwtGraphics gc) {
		if(!drawEnabled)
			return;
		
		// A zero size means setPageSize has not run yet, so the renderer is not called.
		if (width == 0 || height == 0) {
			logger.log(Level.SEVERE, "Error so not calling webreader");
			return;
		}

		SwtGraphics targetGc = gc;
		GC navGc = null;
		Image navImage = null;
		// With a skin that has nav arrows, everything is drawn into an offscreen image at the
		// profile size and scaled onto gc at the end.
		if (PreviewerComposite.skin.hasNavArrows()) {
			Rectangle rect = new Rectangle(0, 0, DeviceProfiles.paperwhiteProfile.getDimension(width > height, false)
					.width, DeviceProfiles.paperwhiteProfile.getDimension(width > height,false).height);
			navImage = new Image(shell.getDisplay(), rect);
			navGc = new GC(navImage);
			targetGc = new SwtGraphics(navGc);
		}
			
		// Blocks the calling thread in 5-second polls until the initializer finishes.
		waitForCache();
		// The renderer writes the page image to this file, which is reused for every draw.
		String iniFile = tempDir + File.separator + "a" + ".png";
		int retryCount=0;
		// At most two attempts. Before each draw, a closed port with requests still queued means
		// the helper is gone, so it is restarted and the book reopened at startPosition.
		RETRY: do {
			
			logger.log(Level.SEVERE, " In draw Page : "+retryCount);
			
			if (fixedLayout) {
				if(HTMLRendererFixedLayout.isPortClosed() && !HTMLRendererFixedLayout.isRQEmpty()){
					logger.log(Level.SEVERE, "Error while drawing page, webreader not running, restarting webreader");
					restartWebreader();
					ensureBookOpen();
				}
				HTMLRendererFixedLayout.drawPage(iniFile);
			} else {
				if(HTMLRenderer.isPortClosed() && !HTMLRenderer.isRQEmpty()){
					logger.log(Level.SEVERE, "Error while drawing page, webreader not running, restarting webreader");
					restartWebreader();
					ensureBookOpen();
				}
			    HTMLRenderer.drawPage(iniFile);
			}
			
			
			File dataFile = new File(iniFile);
			if(dataFile.exists()){
				//Update Delay load flag
				if(delayLoad==true){
					// After the first successful draw, the preference is stored as false so later
					// runs do not delay loading.
					SWTReader.getReaderpreferences().put("WEBREADER_DELAYLOAD", "false");
					delayLoad=false;
				}
				break RETRY;
			}
			else{
				// When loading is delayed, the queued requests are dropped before the second
				// attempt.
				if(shouldDelayLoad()){
					if (fixedLayout) {
						HTMLRendererFixedLayout.clearQueue();
					} else {
						HTMLRenderer.clearQueue();
					}
				}
				
				logger.log(Level.INFO, " Error while drawing page,image file doesnot exit");
			}
			
		} while (++retryCount < 2);

		// Loads the PNG the renderer wrote and paints it at the current page offset.
		Image image = new Image(shell.getDisplay(), iniFile);

		Rectangle rect = image.getBounds();
		SwtBitmap bitmap = new SwtBitmap(image, rect.width, rect.height);

		targetGc.drawBitmap((Bitmap) bitmap, offsetX, offsetY);
		image.dispose();
		bitmap.dispose();

		// Page elements are parsed after the draw so positions, link regions and availability
		// match the image just shown.
		if (fixedLayout)
			applyFixedLayoutPage();
		else
			applyReflowPage();

		// Drawn after the page image so the arrow frames and the indicator overlay it.
		drawArrows(targetGc, rect, offsetX, offsetY);
		drawPanelIndicator(targetGc, rect, offsetX, offsetY);

		// On a zoomed fixed-layout page this replaces the prev and next rects drawArrows set, and
		// adds upper and lower strips, so taps pan the page.
		if (fixedLayout) 
		{
		if(navigator.getScreenInfo().isZoomed())
				computeArrowRects(targetGc, rect, offsetX, offsetY);
		}
		// Scales the offscreen image to the profile dimensions for the second flag set to true,
		// then frees the temporary images and GC.
		if (PreviewerComposite.skin.hasNavArrows()) {
			Image scaledImage = SwtUtils.scaleImage(navImage, DeviceProfiles.paperwhiteProfile
					.getDimension(width > height, true).width,
					DeviceProfiles.paperwhiteProfile.getDimension(width > height, true).height, shell);
			Rectangle scaledBounds = scaledImage.getBounds();
			SwtBitmap scaledBitmap = new SwtBitmap(scaledImage, scaledBounds.width, scaledBounds.height);
			gc.drawBitmap((Bitmap) scaledBitmap, 0, 0);
			scaledImage.dispose();
			scaledBitmap.dispose();
			navImage.dispose();
			navGc.dispose();
		}
	}
	
	/**
	 * Draws a miniature screen in the bottom-right corner. It appears only for fixed-layout books
	 * in virtual-panel mode, or in panel mode with the page shown.
	 */
	private void drawPanelIndicator(SwtGraphics g, Rectangle screenBounds,int offsetX, int offsetY){
		if (!fixedLayout)
			return;

		if (!navigator.isVirtualPanelMode()
				&& !(navigator.isPanelMode() && navigator
						.isShowPageInPanelMode()))
			return;

		// display a mini screen 22 x 30 at the bottom right corner
		Rectangle indicatorRect;
		// The box sits 15 pixels in from the right and bottom edges. On a 600x800 page it is
		// (563,755,22,30); in landscape it is 30x22.
		if (screenBounds.width < screenBounds.height)
			indicatorRect = new Rectangle(screenBounds.width - 37,
					screenBounds.height - 45, 22, 30);
		else
			indicatorRect = new Rectangle(screenBounds.width - 45,
					screenBounds.height - 37, 30, 22);

		int x = indicatorRect.x + offsetX;
		int y = indicatorRect.y + offsetY;
		int width = indicatorRect.width;
		int height = indicatorRect.height;

		// draw the 22x30 screen
		g.drawRectangle(x, y, width, height);

		// In plain panel mode only the outline is drawn.
		if (!navigator.isVirtualPanelMode())
			return;

		int panelNumber = navigator.getCurrentVirtualPanel();

		if (panelNumber < 0)
			return;

		// otherwise draw a filled rectangle in appropriate area
		switch (panelNumber) {
		case 1: // top right quadrant
			x += width / 2;
			break;
		case 3: // bottom right quadrant
			x += width / 2;
			y += height / 2;
			break;
		case 4: // bottom left quadrant
			y += height / 2;
			break;
		default:
			break;
		}
		width = width / 2;
		height = height / 2;
		g.fillRectangle(x, y, width, height);
	}

	/**
	 * Splits a 15-pixel strip along the bottom into left and right pan halves, and one along the
	 * right edge into up and down halves. On a 600x800 page at offset 0 this gives prev
	 * (0,785,300,15), next (300,785,300,15), upper (585,0,15,400) and lower (585,400,15,400).
	 */
	private void computeArrowRects(SwtGraphics page, Rectangle screenBounds, int offsetX, int offsetY) {
		prevArrowRect = null;
		 nextArrowRect = null;
		 lowerRect = null;
		 upperRect = null;
		 int x, y, height, width;

		  // left and right arrows 
		 width = 15;
		  height = 15;
		  x = offsetX;
		  y = offsetY + screenBounds.height - height;
		  width = screenBounds.width / 2;
		  height = 15;
		  prevArrowRect = new Rectangle(x, y, width, height);
		  x = offsetX + screenBounds.width /2;
		  nextArrowRect = new Rectangle(x, y, width, height);
		  
		  // up and down arrows 
		  x = offsetX + screenBounds.width - 15;
		  y = offsetY;
		  width = 15;
		  height = screenBounds.height / 2;
		  upperRect = new Rectangle(x, y, width, height);
		  y = offsetY + screenBounds.height / 2;
		  lowerRect = new Rectangle(x, y, width, height);
	}

	/**
	 * Draws a 20-pixel frame at the start edge when the table can scroll back, and at the end edge
	 * when it can scroll forward. Each frame's rect is stored for arrowAt. Vertical tables use
	 * full-width strips at the top and bottom; other tables use full-height strips at the left and
	 * right.
	 */
	private void drawArrows(SwtGraphics page, Rectangle screenBounds, int offsetX, int offsetY) {
		
		int x = 0, y = 0, width, height;
		prevArrowRect = null;
		nextArrowRect = null;
		// canScrollTable refreshes the overflow from tableRects before answering.
		if(canScrollTable(18)) {
			width = 20;
			height = 20;
			x = offsetX;
			y = offsetY;
		  if(vertical)
			  width = screenBounds.width;
		  else
			  height = screenBounds.height;
		  drawFrame(page, x, y, width, height);
		  prevArrowRect = new Rectangle(x, y, width, height);
		}
		if(canScrollTable(19)) {
		  width = 20;
		  height = 20;
		  if(vertical){
			  x = offsetX;
			  y = offsetY + screenBounds.height - height;
			  width = screenBounds.width;
		  }else{
			  x = offsetX + screenBounds.width - width;			  
			  y = offsetY;
			  height = screenBounds.height;
		  }
		  drawFrame(page, x, y, width, height);
		  nextArrowRect = new Rectangle(x, y, width, height);
		}
	}

	/**
	 * Restores the graphics mode after drawArea, so later drawing on the same target keeps its
	 * previous mode.
	 */
	private void drawFrame(SwtGraphics page, int x, int y, int width, int height) {
		int mode = page.getMode();
		page.drawArea(x, y, width, height, 16);
		page.setMode(mode);
	}

	/**
	 * Reopens the book only when the facade has no open URI. It clears stale requests, opens with
	 * the current size and returns to startPosition; fixed-layout books also reset the navigator
	 * bounds.
	 */
	private void ensureBookOpen() {
		if (fixedLayout) {
			if (!HTMLRendererFixedLayout.hasOpenURI()) {
				HTMLRendererFixedLayout.clearQueue();
				HTMLRendererFixedLayout.openUri(bookUrl, "NkFCQzNSQSo=", width, height, !rightToLeft, book
						.getOrientationLock());
				navigator.setScreenBounds(width, height);
				HTMLRendererFixedLayout.gotoPosition(startPosition);
			}
		} else {
			if (!HTMLRenderer.hasOpenURI()) {
				HTMLRenderer.clearQueue();
				HTMLRenderer.openUri(bookUrl, "NkFCQzNSQSo=", width, height, marginX, marginY, fontSize,
						fontFamily);
				HTMLRenderer.gotoPosition(startPosition);
			}
		}
	}

	/**
	 * Any size other than the profile's size for the requested orientation is replaced by that
	 * profile size. For reflowable books, applyDefaultSize then overrides width and height again.
	 * The fixed-layout branch needs the navigator, so openBook must run first.
	 */
	@Override
	public void setPageSize(int width, int height) {
		int profileWidth = DeviceProfiles.paperwhiteProfile.getDimension( width > height, false).width;
		int profileHeight = DeviceProfiles.paperwhiteProfile.getDimension( width > height, false).height;
		if(width!=profileWidth || height!=profileHeight){
			width = profileWidth;
			height = profileHeight;
		}
		this.width = width;
		this.height = height;
		if (fixedLayout) {
			offsetX = 0;
			offsetY = 0;
			HTMLRendererFixedLayout.setBounds(width, height);
			navigator.setScreenBounds(width, height);
		} else {
			applyDefaultSize();
			HTMLRenderer.setBounds(this.width, this.height, marginX, marginY);
		}
	}

	@Override
	public boolean setDefaultParagraphSpacing(int spacing) {
		return false;
	}

	@Override
	public void enableHighResolutionImages(boolean enable) {
		
	}

	@Override
	public boolean setDefaultParagraphIndentation(int indentation) {
		return false;
	}

	private float getFontSize() {
		return fontSize;
	}

	/**
	 * Does nothing when the size is unchanged. Fixed-layout books store the size without passing
	 * it to the renderer.
	 */
	@Override
	public void setFontSize(float size) {
		if(size!=getFontSize()){
			resetPageState();
			clearScroll();
			if (!fixedLayout) {
				HTMLRenderer.setFontSize(size);
			}
			this.fontSize = size;
		}
	}

	/**
	 * Returns true and reflows only when the family differs from the current one.
	 */
	@Override
	public boolean selectFont(String family) {
		if(!getFontName().equals(family)){
			resetPageState();
			clearScroll();
			if (!fixedLayout) {
				HTMLRenderer.setFontFamily(family);
			}
			this.fontFamily = family;
			return true;
		}
		return false;
	}
	
	 /**
	  * Looks for a link element under the point on each page of the fixed-layout screen. Only the
	  * element's first link is examined, and only type 3 counts; its value is stored in
	  * linkTarget.
	  */
	 private boolean hitsLink(int x, int y) {
	      HTMLFixedLayoutScreenInfo sinfo = navigator.getScreenInfo();
	      if (sinfo != null) {
	         HTMLFixedLayoutPageInfo[] pageInfos = sinfo.getPageInfo();
	         if (pageInfos == null) 
	            return false;
	         for (int i=0; i < pageInfos.length; i++) {
	            HTMLElement[] elems = pageInfos[i].getLinkElements();
	            if (elems.length > 0) {
	               TouchIndex index = new TouchIndex(elems);
	               HTMLElement e = (HTMLElement)index.findElement(x, y);
	               if (e != null) {
	                  HTMLLinkObject link = (HTMLLinkObject)e.getLinks().get(0);
	                  if (link.getLinkType() == 3) {
	                     linkTarget = link.getLinkObjectValue(); 
	                     return true;
	                  } 
	               } 
	            } 
	         }
	      }
	      return false;
	 }
	 

	/**
	 * Tests in order: a fixed-layout link, a link on the reflow page, a pan zone for fixed layout,
	 * then the table arrows. It returns 1 for a link or arrow, 2 for a pan zone and -1 when
	 * nothing was hit.
	 */
	@Override
	public int onTap(int x, int y, boolean pressed, boolean tap) {
		
		arrowTouched = false;
		
		// for fixed layout, check if a link is hit first
		if (fixedLayout) {
			if (hitsLink(x, y)) {
				return 1;
			}
		}

		if (handleLink(x, y))
			return 1;
		
		if(fixedLayout){
			int zone = zoneAt(x,y);
			// panForZone ignores zone 0, so the call is harmless when no strip was hit.
			panForZone(zone);
			if(zone !=0)
			return 2;			
		}
		
		int arrowValue = arrowAt(x,y);
		if(arrowValue == 0)
			return -1;
		
		arrowTouched = true;
		switch(arrowValue){
		// arrowAt returns -1 for the back arrow and 1 for the forward arrow, which map to action
		// types 18 and 19.
		case -1: scrollTable(18);
		break;
		case 1: scrollTable(19);
		break;
		}
		
		return 1;
	}

	/**
	 * Maps the four tap rects to zones 1 to 4, checked in order prev, next, upper, lower; 0 means
	 * none.
	 */
	private int zoneAt(int x, int y) {
		
		if(prevArrowRect != null && prevArrowRect.contains(x,y))
			return 1;
		if(nextArrowRect != null && nextArrowRect.contains(x,y))
			return 2;
		if(upperRect != null && upperRect.contains(x,y))
			return 3;
		if(lowerRect != null && lowerRect.contains(x,y))
			return 4;
		
		return 0;
	}
	
	/**
	 * Pans the fixed-layout page 25 pixels toward the zone's edge and marks the tap as handled.
	 */
	private void panForZone(int zone){

		if (!fixedLayout || navigator == null)
			return;

		if (zone != 0)
			arrowTouched = true;
		switch (zone) {
		case 1 :
			navigator.panPage(-25, 0, false);
			break;
		case 2 :
			navigator.panPage(25, 0, false);
			break;
		case 3 :
			navigator.panPage(0, -25, false);
			break;
		case 4 :
			navigator.panPage(0, 25, false);
			break;
		}
	}
	
	/**
	 * For reflowable books, handleTap has already subtracted the page offset, while the arrow
	 * rects were built with it added. The offset is therefore added back before testing.
	 */
	private int arrowAt(int x, int y){
		
		if(!fixedLayout) {
			x += offsetX;
			y += offsetY;
		}
		
		if(prevArrowRect !=null && prevArrowRect.contains(x,y))
			return -1;
		if(nextArrowRect !=null && nextArrowRect.contains(x,y))
			return 1;
		
		return 0;
	}
	
	/**
	 * Value of the type 3 link hit by the last tap, or null.
	 */
	public String getExternalLink() {
	       return linkTarget;
	    }

	    /*
	     * If the last tap hit a resource link, branch to that target and
	     * return true; otherwise, do nothing and return false
	     */
	    public boolean isSearching() {
	       // resourceLink is cleared by handleLink at the start of each tap, so this reflects only
	       // the latest tap.
	       if (resourceLink != null) {
	          gotoResource(resourceLink);
	          return true; 
	       } else 
	          return false; 
	    }

	    /*
	     * Did the last onTap() call hit an arrow or a pan zone?
	     */
	    public boolean isTapHandled() {
	       return arrowTouched;
	    }
	    
	    /**
	     * Content behind the type 2 link hit by the last tap, or null.
	     */
	    public byte[] getImageData() {
	       return resourceBytes;
	    }
	
	/**
	 * Opens the book at uri. It starts the helper unless loading is delayed, reads its port,
	 * detects fixed layout and writing direction, then opens the book in the matching facade. It
	 * resets page and scroll state first, so nothing from a previous book survives.
	 */
	@Override
	public boolean openBook(String uri, boolean forceRepaginate)
			throws BookFormatException, BookException {
		BookHandle bookHandle = new BookHandle(uri, stateHolder);
		this.bookHandle = bookHandle;
		if(!shouldDelayLoad())
		   launchWebreader();
		
		// temp folder
	    String tmppath = bookHandle.getFilePath();
		File file = new File(tmppath);
        tempDir = file.getParent();
	
		String tmpuri = "file://" + tmppath.replace('\\', '/');
		
		bookUrl = tmpuri;

		// page attributes
		resetPageState();

		// scrolling attributes
		clearScroll();
		
		book = new HTMLBookWithCover(tmppath);
		// The font is picked by the device profile from the content language, embedded fonts and
		// the override flag.
		fontFamily = DeviceProfiles.paperwhiteProfile.chooseFonts(book.getContentLanguage(), book.hasEmbeddedFont(), 
				book.getOverrideKindleFonts());
                 
		// Must follow launchWebreader, since the helper writes the port file. readPort waits up to
		// 10 seconds for it and yields -1 if it never appears.
		soupPort = readPort();
		
		// Both flags must be known before the branch below, which passes the negation of
		// rightToLeft when opening a fixed-layout book.
		fixedLayout = book.isFixedLayout();
		rightToLeft = isBookRightToLeft();
		
		if (fixedLayout) {
			// The navigator is created with the current width and height, which may still be 0 if
			// setPageSize has not run yet.
			navigator = new HTMLFixedLayoutBookNavigator(width, height);
			navigator.open(book);
			navigator.setScreenBounds(width, height);
			HTMLRendererFixedLayout.openUri(bookUrl, "NkFCQzNSQSo=", width, height, !rightToLeft, book.getOrientationLock());
			 HTMLRendererFixedLayout.setSoupServerPort(soupPort);
		} else {
			// Sets the reflow size, margins and offsets before they are passed to openUri.
			applyDefaultSize();
			HTMLRenderer.openUri(tmpuri, "NkFCQzNSQSo=", width, height, marginX, marginY, fontSize, fontFamily);
			HTMLRenderer.setSoupServerPort(soupPort);
		}
		drawEnabled = true;
		return true;
	}
	
	/**
	 * Polls the static cacheReady every 5 seconds on the caller's thread and returns once the
	 * initializer has finished.
	 */
	private void waitForCache(){
		logger.info("Checking for Caching");
		while(cacheReady != true){
			System.out.println("Waiting for Caching");
			logger.info("Waiting for Caching");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		logger.info("Caching compeleted !!!");
	}
	
	/**
	 * Chooses fixed reflow sizes by orientation and by isSingleColumnBook. For example, width 1024
	 * and height 758 is landscape; for a book that is not single column it gives 1024x678, offset
	 * (0,40) and margins 50.
	 */
	private void applyDefaultSize() {
		  // This local shadows the landscape field and is used only to pick the size.
		  boolean landscape = width > height;
		  boolean comic = isSingleColumnBook();
		  if (comic) {
			 if (landscape) {
			    width = 924;
			    height = 718;
			    offsetX = 50;
			    offsetY = 20;
		     } else {
			    width = 658;
			    height = 984;
			    offsetX = 50;
			    offsetY = 20;
		     }
			 marginX = 50;
			 marginY = 10;
		  } else {
			 marginX = 50;
			 marginY = 50;
			 if (landscape) {
				 width = 1024;
				 height = 678;
				 offsetX = 0;
				 offsetY = 40;
			 } else {
				 width = 758;
				 height = 944;
				 offsetX = 0;
				 offsetY = 40;
			 }
		  }
	}
	
	  
	/**
	 * True when bit 0 (left to right) of the primary writing mode is clear.
	 */
	private boolean isBookRightToLeft() {
		// For example, mode 3 has bit 0 set and gives false, while mode 2 gives true.
		if ((book.getPrimaryWritingMode() & 1)!=0)
		   return false;
		else
		   return true;
	}
	
	/**
	 * True when bit 1 of the primary writing mode is clear, so mode 1 gives true and mode 3 gives
	 * false. It returns false when no book is open.
	 */
	private boolean isSingleColumnBook() {
		if (book == null)
			return false;
		if ((book.getPrimaryWritingMode() & 2) != 0)
			return false;
		return true;
	}
	
	
	/**
	 * Waits up to 10 one-second intervals for the renderer's port file, then reads its first line.
	 * The file is deleted afterwards so a stale port is not reused. Read errors and a
	 * non-numeric line give -1.
	 */
	private int readPort(){
		BufferedReader readBuffer;
		File file;
		int port = -1;
		String filename = System.getProperty("user.dir") + File.separator
				+ "lib" + File.separator + "touchLibs" + File.separator + "port";
		
		file = new File(filename);
		
		int count = 0;
		// Polls once per second, so a missing file costs about 10 seconds before the read below
		// fails.
		while(!file.exists() && count<10){	
			count=count+1;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				logger.log(
						Level.SEVERE,
						"Sleep thread interrupted" + e1);
			}
		}
		
		
		try {
	      file = new File(filename);
          FileReader fileRead = new FileReader(file);
          readBuffer = new BufferedReader(fileRead);
          String portnum = readBuffer.readLine();

	                // A null first line also ends here with NumberFormatException, leaving port at
	                // -1.
	                port = Integer.parseInt(portnum);
	                readBuffer.close();
	        
		}catch(FileNotFoundException e1){
			port = -1;
			logger.log(
					 Level.SEVERE,
					 "Error while reading port number " + e1);
		}catch (IOException e1) {
			port = -1;
			logger.log(
					 Level.SEVERE,
					 "Error while reading port number " + e1);
		}catch (NumberFormatException e1) {
		}
		// The file is removed even when reading failed, so the next readPort waits for a fresh
		// one.
		file.delete();
		logger.log(Level.INFO, "Got port number :"+port);
		return port;
	}
	

	/**
	 * Releases the TOC provider, closes the URI and book in the active facade and deletes this
	 * instance's LocalLib folder. It then drops the static process reference and sets fixedLayout
	 * back to false, so later calls take the reflow branches.
	 */
	@Override
	public void release() {
	    tocProvider.release();
	        
		if (fixedLayout) {
			HTMLRendererFixedLayout.closeUri();
			HTMLRendererFixedLayout.closeBook();
		} else {
			HTMLRenderer.closeURI();
			HTMLRenderer.closeBook();
		}
		
		SystemUtils.deletePath(System.getProperty("user.dir") + File.separator
				+ "LocalLib" + File.separator + String.valueOf(localLibId));
		clearProcess();
		fixedLayout = false;
	}

	/**
	 * Fixed-layout books move through the navigator, reflowable ones through the facade after
	 * dropping table scroll.
	 */
	@Override
	public void gotoPosition(int bytePosition) {
		resetPageState();
		if(fixedLayout){
			navigator.goToInternalPosition(bytePosition);
		}else{
			clearScroll();
			HTMLRenderer.gotoPosition(bytePosition);
		}
		
	}
	
	/**
	 * Sends the facade to the book's start-reading location. Fixed-layout books go through the
	 * facade directly, not the navigator.
	 */
	public void gotoSrl() {
		resetPageState();
		if (fixedLayout) {
			HTMLRendererFixedLayout.gotoSRL();
		} else {
			clearScroll();
			HTMLRenderer.gotoSRL();
		}
	}
  /**
   * Converts progress to a user location by integer division, clamping at least to 1. For example,
   * 0 becomes 1 and 250 becomes 2. A negative byte position from the book leaves the page
   * unchanged.
   */
  @Override
	public void gotoProgress(int progress) {
		int userLocation = progress / progressScale;
		if (userLocation <= 0)
			userLocation = 1;

		int bytePosition = (int) book.getPositionForUserLocation(userLocation);
		if (bytePosition < 0)
			return;
		gotoPosition(bytePosition);
	}

	/**
	 * Jumps to the first guide item of type "text" and returns true. If the guide has no such
	 * item, it goes to the start-reading location; without a guide it goes to location 1. Both
	 * fallbacks return false.
	 */
	@Override
	public boolean gotoStartReading(boolean highlight) {
		
		if(book != null && book.getGuideItems().size()>0){
			ArrayList<?> guideItems = book.getGuideItems();
			for(int i=0; i< guideItems.size(); i++ ){
				GuideItem guideItem = (GuideItem)guideItems.get(i);
				if("text".equals(guideItem.getType())){
					gotoResource(guideItem.getResourceId());
					return true;
				}
			}
			gotoSrl();
		}else
			gotoProgress(1*progressScale);
		return false;
	}

	

	/**
	 * Page counts are not computed by this renderer.
	 */
	@Override
	public int getTotalPages() {
		return 0;
	}

	/**
	 * Wraps the BookHandle that openBook created.
	 */
	@Override
	public TocNodeWrapper getBookInfo() {
		return new TocNodeWrapper(bookHandle);
	}

	@Override
	public int getCurrentStartPosition() {
		return pageStart;
	}

	@Override
	public void setFontFamily(String name) {
		
	}

	@Override
	public void setMargin(int margin) {
		
	}

	@Override
	public void setLineSpacing(int spacing) {
		
	}

	@Override
	public void setPadding(int padding) {
		
	}

	@Override
	public void refresh() {
		
	}

	/**
	 * Refreshes the overflow, then answers for action type 18 (back) or 19 (forward); other types
	 * give false.
	 */
	public boolean canScrollTable(int pageActionType) {
		
		updateOverflow();
		
		switch (pageActionType) {
		case 18:
			return canScrollBack();
		case 19:
			return canScrollForward();
		default: 
			return false;
		}
		
	}

	/**
	 * Scrolls the table back for type 18 and forward for type 19; other types do nothing.
	 */
	@Override
	public void scrollTable(int pageActionType) {
		
		switch(pageActionType){
       case 18: scrollBackward(); 
       break;
       case 19: scrollForward(); 
       break;
       default:      
		}
		
	}

	@Override
	public void setInverted(boolean inverted) {
		
	}

	/**
	 * No note type is handled.
	 */
	@Override
	public boolean handles(Note type) {
		return false;
	}

   /**
    * A parsing error or empty data returns early and leaves the page pending, so it is fetched
    * again on the next draw.
    */
   private void applyFixedLayoutPage() {
	      // Unlike the reflow path, this parses on every draw and does not check
	      // pageElementsPending.
	      byte[] rawData = null;
	      try {
	        rawData = HTMLRendererFixedLayout.getPageElements();
	      
	        if (rawData == null || rawData.length ==0)  
	        	return;
	         ByteArrayInputStream inputStream = new ByteArrayInputStream(rawData);
	 
	         HTMLJSONPageElementReader reader = new HTMLJSONPageElementReader(book, inputStream);

	         // Bounds are set before the page info so the navigator applies the viewed pages to
	         // the current screen size.
	         navigator.setScreenBounds(width, height);
	         navigator.setViewingPageInfo(reader.isNextPageAvailable(),reader.isPreviousPageAvailable(), reader.getPages());

	         pageStart = reader.getPageStartPosition();
	         pageEnd = reader.getPageEndPosition();
	         nextAvailable = reader.isNextPageAvailable();
	         prevAvailable = reader.isPreviousPageAvailable();
	         zoomed = reader.isZoomed();

	      } catch (Exception ex) {
	    	  return;
	      }

	      pageElementsPending = false;
	   }
   
   /**
    * Parses the reflow page only while it is pending. Each line of non-table elements becomes one
    * entry in pageColumns, columnRects and columnTexts, and table bounds go to tableRects. The
    * end-of-page marker sets availability, and the first and last lines set pageStart and pageEnd.
    */
   private void applyReflowPage() {
	      
	      if (!pageElementsPending) 
	    	  return;
	      try {
	    	  pageElementBytes =  HTMLRenderer.getPageElements();
	    	  HTMLPageElementReader  reader = new HTMLSSVPageElementReader(book, pageElementBytes);
	    	  
	    	  // Fresh lists replace any from an earlier parse, so stale lines cannot be
	    	  // hit-tested.
	    	  pageStart = 0;
		      pageEnd = 0;
		      elementCount = 0;
		      pageColumns = new ArrayList();
		      columnRects = new ArrayList();
		      columnTexts = new ArrayList();
		      spareList = new ArrayList();
		      tableRects = new ArrayList();
		      
		      // Reset per parse; the last table read decides the scroll direction.
		      vertical = false;
		      int marker = reader.gotoNextLine();
		      // -1: no more lines, 0: a line of elements follows, 1: end of page
		      while (marker != -1) {
		          if (marker == 0) {
		             final StringBuffer sb = new StringBuffer();
		             ElementList column = ElementList.create();
		             int maxHeight = -1;
		             
		             HTMLElement element = null; 
	                 while ((element = reader.readNextElement()) != null) {
	                    // Tables are kept out of the lines, so tapping a table never resolves to a
	                    // link element.
	                    if (element.isTable()) {
	                       tableRects.add(element.getElementMetrics().bounds);	                        
	                       vertical = !element.isHorizontal();
	                    } else {
	                       sb.append(element.getWord());
	                       sb.append(" ");		                    		                        
		                   column.add(element);		                    
		                   if (maxHeight < element.getElementMetrics().bounds.height)
		                	   maxHeight =  element.getElementMetrics().bounds.height;
	                    }
	                 }
	                 
		             // maxHeight stays -1 when a line had no text elements. Only lines with
		             // elements are kept, so the three lists stay the same length.
		             if (column.size() > 0 && maxHeight >= 0) {
	                    ((HTMLElement) column.get(0)).getElementMetrics();
	                    Rectangle r = computeBounds(column);	                       
	                    columnRects.add(r);
	                    columnTexts.add(sb.toString());
	                    pageColumns.add(column);
	                    elementCount++;
	                 } 
	             }
		          if (marker == 1) {
		              nextAvailable = reader.checkPageAvail(true);
		              prevAvailable = reader.checkPageAvail(false);
		          }
		          marker = reader.gotoNextLine();
	        }
	        
	        // pageStart is the smallest start in the first line and pageEnd the largest end in the
	        // last line.
	        if (pageColumns.size()>0) {  // set pageStartPosition and pageEndPosition
	        	pageStart = firstStartPosition((ElementList)pageColumns.get(0));
	        	startPosition = pageStart;
	     	    pageEnd = lastEndPosition((ElementList)pageColumns.get(pageColumns.size() - 1));
	     	   
	        }
	        
	        reader.close();	        
	        
	      } catch (IOException ex) { }
	      
	      // Set even after an IOException, so a failed parse is not retried until the next reset.
	      pageElementsPending = false;
   }
   
   /**
    * Returns the union of all element bounds, or null for a null or empty list. For example,
    * (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
    */
   Rectangle  computeBounds(ElementList page) {
       Rectangle result = null;
         
        if (page == null || page.size() == 0) 
           return result;
        
        result = page.get(0).getElementMetrics().bounds;
        for (int i=1; i < page.size(); i++) {
           PageElement element = page.get(i);
           result = result.union(element.getElementMetrics().bounds);
        }
        
        return result;
     }
   
   /**
    * Smallest start position in the list, or 0 when empty. Starts of 40, 12 and 30 give 12.
    */
   private int firstStartPosition(final ElementList text) {
		int result = 0;
		if (text == null || text.size() == 0)
			return 0;
		
		for (int i = 0; i < text.size(); i++) {
			HTMLElement element = (HTMLElement) text.get(i);
			
			int p = ((HtmlPosition)element.getStartPosition()).getPosition();
			
			if (i == 0)
				result = p;
			else
				result = Math.min(result, p);
		}
		return result;
	}

   /**
    * Largest end position in the list, or 0 when empty. Ends of 40, 55 and 50 give 55.
    */
   private int lastEndPosition(final ElementList text) {
		int result = 0;
		if (text == null || text.size() == 0)
			return 0;
		
		for (int i = 0; i < text.size(); i++) {
			HTMLElement element = (HTMLElement) text.get(i);
			
			int p = ((HtmlPosition)element.getEndPosition()).getPosition();
			
			if (i == 0)
				result = p;
			else
				result = Math.max(result, p);
		}
		return result;
	}
	  
   /**
    * Marks the page as pending and sets availability back to true. Scroll state and vertical are
    * left alone; callers that change page call clearScroll separately.
    */
   private void resetPageState() {
	      pageElementsPending = true;
	      pageStart = 0;
	      pageEnd = 0;
	      elementCount = 0;
	      pageColumns = null;
	      columnRects = null;
	      columnTexts = null;
	      spareList = null;
	      tableRects = null;
	      nextAvailable = true;
	      prevAvailable = true;
   }

	@Override
	public int getLanguageCode() {
		return book.getContentLanguage();
	}

	  
	  /**
	   * True only after an overflow was found and the table has scrolled away from offset 0.
	   */
	  private boolean canScrollBack() {
	      if (overflowFlag && scrollOffset > 0)
	              return true;
	      else
	              return false;
	   }
	  
	  
	  /**
	   * True while an overflow exists and the offset has not reached overflowMax.
	   */
	  private boolean canScrollForward() {
	      if (overflowFlag && scrollOffset < overflowMax)
	              return true;
	      else
	              return false;
	  }
	    
	  /**
	   * Resets overflow and offset. The reflow renderer is told to scroll back to 0 only if a
	   * scroll was sent since the last clear.
	   */
	  private void clearScroll() {
	      scrollOffset = 0;
	      overflowFlag = false;
	      overflowMax = 0;
	      if (scrolledHorizontally) {
	         scrolledHorizontally = false;
	         if (!fixedLayout) {
	        	 HTMLRenderer.scrollHorizontally(0);
	         }
	      }
	  }

	  /**
	   * Moves back by at most scrollStep, for example 150 then 50 then 0. It resets the page so
	   * the next draw reparses elements at the new offset. It returns false when already at 0.
	   */
	  public boolean scrollBackward() {
	      if (scrollOffset > 0) {
	         int delta = scrollOffset > scrollStep ? scrollStep : scrollOffset;

	  	      scrollOffset -= delta;
	  	      resetPageState();
	  	      
	         if (!fixedLayout) {
	        	 scrolledHorizontally = true;
	        	 HTMLRenderer.scrollHorizontally(scrollOffset);
	         }
	              
	              return true;
	      }
	      else
	              return false;
	  }

	  /**
	   * Moves forward by at most scrollStep without passing overflowMax, so with overflowMax 176
	   * the offset goes 0, 100, 176. Only reflowable books send the offset to the renderer.
	   */
	  public boolean scrollForward() {
	      if (overflowMax > scrollOffset) {
	         int delta = (overflowMax - scrollOffset)>scrollStep? scrollStep : overflowMax - scrollOffset;

	  	      scrollOffset += delta;
	  	      resetPageState();
	  	      
	         if (!fixedLayout) {
	        	 scrolledHorizontally = true;
	        	 HTMLRenderer.scrollHorizontally(scrollOffset);
	         }
	         return true;
	      } else
	              return false;
	  }
	  
	  /**
	   * overflowMax only grows and is reset only by clearScroll. The delta uses the vertical
	   * overhang on vertical pages and the horizontal one otherwise. Example: a
	   * table ending at x=1100 on a 1024-wide page gives 76.
	   */
	  public void updateOverflow() {
	      // Nothing is measured until a reflow page has been parsed, since resetPageState nulls
	      // the list.
	      if (tableRects == null) return;
	      landscape = width > height;
	      // Overflow is measured against the profile size for the current orientation, not the
	      // reflow page size.
	      int maxWidth = DeviceProfiles.paperwhiteProfile.getDimension(landscape, false).width;
	      int maxHeight = DeviceProfiles.paperwhiteProfile.getDimension(landscape, false).height;
	      
	      Iterator<?> it = tableRects.iterator();
	      while (it.hasNext()) {
	         Rectangle r = (Rectangle)it.next();
	         
		     // && binds tighter than ||, so each direction uses only its own edge.
		     if (!vertical && r.x + r.width > maxWidth ||
		    	 vertical && r.y + r.height > maxHeight) 
		     {
	                 overflowFlag = true;
	                 int delta;
	                 if (vertical)
	                	 delta = (r.y + r.height) - maxHeight;
	                 else
	                	 delta = (r.x + r.width) - maxWidth;
	                 if (delta > overflowMax)
	                         overflowMax = delta;
	          }	          
	      }
	  }
	  
	  /**
	   * Clears all tap outputs, then finds the reflow element under the point. Among its links the
	   * first image link is taken, falling back to the first link. Type 3 fills linkTarget, type 2
	   * fills resourceBytes and any other type fills resourceLink. The return is true for any
	   * link.
	   */
	  private boolean handleLink(int x, int y) {
		  
		  linkTarget = null;
		  resourceLink = null;
		  resourceBytes = null;
		
		currentElement = findPageElement(x, y);
		if (currentElement == null)
			return false;
		List<?> links = currentElement.getLinks();
		if (links.size() > 0) {
			ImageElement link = (ImageElement) links.get(0);
			// With preferImage fixed at true, the test below reduces to e.isImage().
			boolean preferImage = true; // preference of link source
			for (Iterator<?> i = links.iterator(); i.hasNext();) {
				ImageElement e = (ImageElement) i.next();
				if (preferImage && e.isImage() || !preferImage && !e.isImage()) {
					link = e;
					break;
				}
			}
			if (link != null) {
				HTMLLinkObject hlink = (HTMLLinkObject) link;
				if (hlink.getLinkType() == 3) {
					linkTarget = hlink.getLinkObjectValue();
				} else if (hlink.getLinkType() == 2) {
					String name = hlink.getLinkObjectValue();
					// SVG resources are rendered through the helper's port; any other resource
					// content is read from the book.
					if (name.indexOf("mime=image/svg+xml") >= 0) 
						resourceBytes = book.getResourceRenderedContent(name, soupPort);
					else
						resourceBytes = book.getResourceContent(name);
				} else
					resourceLink = hlink.getLinkObjectValue();
				return true;
			}
			return false;
		}
		return false;
	}
	  
	  /**
	   * Jumps to the byte position of a book resource, such as a guide item's target.
	   */
	  private void gotoResource(String resource) {
	      resetPageState();
	      gotoPosition(book.getPositionForResource(resource));
	   }
	  
	  /**
	   * Finds the first line whose union rect contains the point, then scans that line for an
	   * element containing it. It returns null when no line matches, which is the case on
	   * fixed-layout pages since columnRects stays null there.
	   */
	  private PageElement findPageElement(int x, int y) {
	      int pageNumber = -1;
	      PageElement e = null;
	      
	      for (int i = 0; columnRects != null && i < columnRects.size(); i++) {
		     Rectangle child = (Rectangle) columnRects.get(i);
		     if (child.contains(x, y)) {
			    pageNumber = i;
			    break;
		     }
	      }
	      if (pageNumber == -1)
	    	  return null;
	      
	      ElementList columnElements = (ElementList)pageColumns.get(pageNumber);
	      for (int i=0; i < columnElements.size(); i++) {
	         e = columnElements.get(i);
	         Rectangle elementBounds = e.getElementMetrics().bounds;
	         if (elementBounds.contains(x, y)) {
	        	 break;
	         }
	      }
	   
	      return e;
	   	}

	/**
	 * Draws the cover. A large cover is centered horizontally at the top; otherwise the content's
	 * cover image is centered both ways. For example, a 600-wide large cover on a 758-wide target
	 * gets offsetX 79. prevAvailable is cleared so no previous page is offered from the cover.
	 */
	@Override
	public void drawCover(GC gc, GraphicsWorkbench graphicsworkbench,int width, int height) {
		GC targetGc;
		Image navImage = null;
		if (!PreviewerComposite.skin.hasNavArrows()) {
			targetGc = gc;
		} else {
			// With a nav-arrow skin, the passed width and height are replaced by the profile size
			// and the drawing is scaled onto gc at the end, as in drawPage.
			width = DeviceProfiles.paperwhiteProfile.getDimension(this.width > this.height, false)
					.width;
			height = DeviceProfiles.paperwhiteProfile.getDimension(this.width > this.height, false)
					.height;
			Rectangle rect = new Rectangle(0, 0, width, height);
			navImage = new Image(shell.getDisplay(), rect);
			targetGc = new GC(navImage);
		}

		prevAvailable = false;
		SwtBitmap bitmap = null;
		int offsetX = 0;
		int offsetY = 0;

		try {
			bitmap = (SwtBitmap) book.getLargeCover(
					new Size(width, height),
					graphicsworkbench);
		} catch (AndroidSDKException e) {
			logger.log(
					Level.WARNING,
					"Exception - not able get bigCoverArt from metadata provider",
					e);
		}
		
		if(bitmap != null) {
		     offsetX = width > bitmap.getWidth() ? (width - bitmap.getWidth()) / 2 : 0;
		     offsetY = 0;
		} else {
			// if big cover not available, extract the cover art from content
			bitmap = (SwtBitmap) bookHandle.getCoverImage(new DelegatingImageLoader(graphicsworkbench), new Size(width, height));
			if(bitmap!=null) {
			  offsetX = (width - bitmap.getWidth()) / 2;
			  offsetY = (height - bitmap.getHeight()) / 2;
			}
		}
		if (bitmap != null){
			targetGc.drawImage(bitmap.image, offsetX, offsetY);
			bitmap.dispose();
		}
		if (PreviewerComposite.skin.hasNavArrows()) {
			Image scaledImage = SwtUtils.scaleImage(navImage,
					DeviceProfiles.paperwhiteProfile.getDimension(this.width > this.height, true).width,
					DeviceProfiles.paperwhiteProfile.getDimension(this.width > this.height, true).height, shell);
			gc.drawImage(scaledImage, 0, 0);
			scaledImage.dispose();
			navImage.dispose();
			targetGc.dispose();
		}
		
	}

	 /*
     * Returns true if the TOC has been loaded
     */
    private boolean hasTocHolder() {
        return tocProvider != null && tocProvider.isLoaded();
    } 
    
    /**
     * Loads the TOC from the book and reports whether loading succeeded; it is false only without
     * a provider.
     */
    public boolean loadToc() {
		if (tocProvider != null) {
			tocProvider.load(book, false);
			return tocProvider.isLoaded();
		}
		return false;
	}
    
   /**
    * Finds the TOC node covering the current page's start position, creating and loading a
    * provider if none exists. It returns null on a lookup error.
    */
   public Locatable currentTocNode() {
        int location = getCurrentStartPosition();
        Locatable node = null;
        try {
            if (tocProvider == null)
            {
                tocProvider = new TocProvider();
                tocProvider.load(book, false);
            }
            node = tocProvider.findNode(location);
        } catch (BookException e){
            logger.log(Level.WARNING, "Get TOC Node Error", e);
        }
        return node;
    }
    
    /**
     * Returns the byte position of the TOC node before (up) or after the current one. It gives -1
     * when there is no provider, the TOC cannot be loaded, or there is no current or adjacent
     * node.
     */
    public int getSectionPosition(boolean up) {
        if (tocProvider == null)
            return -1;
        if (!hasTocHolder()) {
            loadToc();
            if (!hasTocHolder())
                return -1;
        } 
        Locatable currentTocNode = currentTocNode();
        if (currentTocNode == null) 
           return -1;

        Locatable adjacentTocNode = null;
        try {
            if (up) 
                adjacentTocNode =   tocProvider.getNodeBefore(currentTocNode);
            else 
                adjacentTocNode =   tocProvider.getNodeAfter(currentTocNode);

        } catch (BookException e) {
            logger.log(Level.WARNING, "exception while getting adjacent toc node", e);
        }
        if (adjacentTocNode == null)
            return -1;
        else 
            return ((HtmlPosition)adjacentTocNode.getLocation()).getPosition();
    }
	    
	/**
	 * Converts between byte positions and the book's user locations.
	 */
	public int getLocationForPosition(int position) {
		return (int)book.getUserLocationForPosition(position);
	}

	@Override
	public int getPositionForLocation(int location) {
		return (int)book.getPositionForUserLocation(location);
	}

	public void gotoLocation(int userLocation) {
		gotoPosition(getPositionForLocation(userLocation));
	}
	
	@Override
	public boolean isNextTogglablePossible() {
		return false;
	}

	@Override
	public boolean isPreviousTogglablePossible() {
		return false;
	}

	@Override
	public boolean hasTogglable() {
		return false;
	}

	@Override
	public int getPreviousImagePosition(int position) {
		return 0;
	}

	@Override
	public int getNextImagePosition(int position) {
		return 0;
	}

	/**
	 * The argument must be a GuideItem; the method jumps to its resource and returns true.
	 */
	@Override
	public boolean gotoGuideItem(Object object) {
		GuideItem item = (GuideItem)object;
		gotoPosition(book.getPositionForResource(item.getResourceId()));
		return true;
	}

	/**
	 * Maps a tap from skin coordinates to page coordinates. With a nav-arrow skin, it scales by
	 * the ratio of the profile's false-flag to true-flag dimensions, so a ratio of 2.0 turns x=100
	 * into 200. Reflowable books then subtract the page offset. Tap-and-hold on a fixed-layout
	 * book drives panel navigation; everything else goes to onTap.
	 */
	@Override
	public int handleTap(Surface page, int x, int y, boolean pressed, boolean tap, boolean tapNhold) {
		
		if (PreviewerComposite.skin.hasNavArrows()) {
			Transform tfrm = new Transform(shell.getDisplay());
			int width = DeviceProfiles.paperwhiteProfile.getDimension(this.width > this.height, false).width;
			int height = DeviceProfiles.paperwhiteProfile.getDimension(this.width > this.height, false).height;
			tfrm.scale((float)width / DeviceProfiles.paperwhiteProfile.getDimension(this.width > this.height, true).width, 
					(float)height / DeviceProfiles.paperwhiteProfile.getDimension(this.width > this.height, true).height);
			float[] pnt = { x, y };
			tfrm.transform(pnt);
			x = (int) pnt[0];
			y = (int) pnt[1];
		}

		if(!fixedLayout){
		 x = x-offsetX;
		 y = y-offsetY;
		}
				
		// Returns 1 after panel handling, or -1 when the navigator has no screen or page info yet.
		if (fixedLayout && tapNhold) {
			if (navigator != null && navigator.getScreenInfo() != null
					&& navigator.getScreenInfo().getPageInfo() != null) {
				// Panel books are those with region magnification or of book type 2.
				boolean panelBook = book.isRegionMagnification()
						|| book.getBookType() == 2;
				if (panelBook) {
					boolean handled = true;
					// For type 2, tapping the current panel in panel mode exits it, tapping
					// another panel goes to it, and missing the panels leaves the tap unhandled.
					if (book.getBookType() == 2) {
						HTMLFixedLayoutScreenInfo si = navigator
								.getScreenInfo();
						if (si != null) {
							TouchIndex index = new TouchIndex(
									si.getElements());
							HTMLPanelElement panel = (HTMLPanelElement) index.findElement(x, y);
							if (panel == null)
								handled = false; 
							else if (navigator.isPanelMode()
									&& (si.getPanelPage() == panel.getPage())
									&& (si.getPanelNumber() == panel
											.getPanelNumber()))
								navigator.exitPanel();
							else
								navigator.gotoPanel(panel.getPage(),
										panel.getPanelNumber());
						} else
							handled = false; 
					}
					
					// Comics and unhandled taps exit panel mode if it is active. Otherwise an
					// unhandled tap goes to the first panel and a handled one goes to the panel at
					// the point.
					if (book.isComic() || !handled) {
						if (navigator.isPanelMode()) 
							navigator.exitPanel();
						else if (!handled) 
							navigator.gotoFirstPanel();
						 else 
							navigator.gotoPanelPosition(x, y);
					}
				} else {
					 // Books without panels toggle a virtual panel around the tap point.
					 if (navigator.isVirtualPanelMode())
						navigator.exitPanel();
					else
						navigator.gotoVirtualPanel(x, y);
				}
				return 1;
			}
			return -1;
		}
		
		return onTap(x, y, pressed, tap);
	}

	@Override
	public Note highlightMatch(int position) {
		return null;
	}

	/**
	 * True when the guide has an item of type "toc", the same test gotoToc uses before jumping.
	 */
	@Override
	public boolean hasTocPage() {
		if(book != null && book.getGuideItems().size()>0){
			ArrayList<?> guideItems = book.getGuideItems();
			for(int i=0; i< guideItems.size(); i++ ){
				GuideItem guideItem = (GuideItem)guideItems.get(i);
				if("toc".equals(guideItem.getType())){
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasNcx() {
		return book.hasToc();
	}
	
	/**
	 * Returns the TOC byte positions, or null when the book has no NCX or its TOC cannot be
	 * loaded.
	 */
	public List<Integer> getTocPositions(){
        if(!hasNcx())
            return null;
        if (!hasTocHolder()) {
            loadToc();
            if (!hasTocHolder())
                return null;
        }
        return NcxUtils.getTocPositions(tocProvider);
    }

	@Override
	public boolean isFixedLayoutBook() {
		return book.isFixedLayout();
	}

	/**
	 * Maps the orientation lock case-insensitively; null or any other value gives UNDEFINED.
	 */
	@Override
	public Orientation getOrientation() {
		String str = book.getOrientationLock();
		if( str == null)
			return Orientation.UNDEFINED;
		if ((str.equalsIgnoreCase("portrait")))
			return Orientation.PORTRAIT;
		if ((str.equalsIgnoreCase("landscape")))
			return Orientation.LANDSCAPE;
			
		return Orientation.UNDEFINED;
	}

	@Override
	public boolean hasCover() {
		return book.hasLargeCover();
	}

	@Override
	public boolean isTogglableOnPageTurn() {
		return false;
	}

	@Override
	public String getSnippet(int position) {
		
		return null;
	}

	@Override
	public boolean isSearchIndexReady() {
		return false;
	}
	

	@Override
	public List<Integer> findWordPositions(String query, int pageLimit) {
		return null;
	}

	@Override
	public boolean isSearchFinished() {
		return false;
	}

	@Override
	public boolean isRightToLeft() {
		return rightToLeft;
	}
	
	/**
	 * Destroys the current helper if one is recorded, starts a new one and reads its new port,
	 * which can take up to 10 seconds. The port is handed to the active facade. drawPage follows
	 * this with ensureBookOpen.
	 */
	private void restartWebreader(){
		if(webreaderProcess==null){
		}else {
			webreaderProcess.destroy();
			webreaderProcess=null;
		}
		launchWebreader();
		soupPort = readPort();

         if (fixedLayout)
             HTMLRendererFixedLayout.setSoupServerPort(soupPort);
         else
             HTMLRenderer.setSoupServerPort(soupPort);
     }
	
	/**
	 * Drops the static process reference without calling destroy on it.
	 */
	public static void clearProcess(){
		if(webreaderProcess==null){
		}else{ 
			webreaderProcess=null;
		}
	}
	
	public String getFontName(){
		return fontFamily;
	}

	/**
	 * The pan delta is old minus new, so dragging from x=100 to x=60 gives deltaX 40. Only
	 * fixed-layout books pan, but the result is true in every case.
	 */
	@Override
	public boolean panPage(int oldX, int oldY, int newX, int newY) {
		int deltaX = oldX - newX;
		int deltaY = oldY - newY;
		if (!fixedLayout || navigator == null)
			return true;

		navigator.panPage(deltaX, deltaY, false);
		return true;
	}

	/**
	 * Zooms fixed-layout pages about the center of the current page size; reflowable books ignore
	 * it.
	 */
	@Override
	public void setScale(double magnitude) {
		if (!fixedLayout || navigator == null)
			return; 
		int centerX = width / 2;
		int centerY = height / 2;
		navigator.zoomPage(magnitude, centerX, centerY, false);
	}

	

	
	@Override
	public boolean startSearch(String query, SearchListener listener) {
		
		return false;
	}

	@Override
	public List<Integer> search(String query, SearchMode mode) {
		
		return null;
	}

	@Override
	public SearchResult getTextCursor() {
		
		return null;
	}

	@Override
	public boolean supportsSearchList() {
		
		return false;
	}

	/**
	 * The surface's paint must be an SwtGraphics, since it is cast before drawing.
	 */
	@Override
	public void drawPage(Surface surface) {
		drawPage((SwtGraphics)surface.getPaint());
	}

	@Override
	public void markSearchFinished() {
	
	}

	@Override
	public void paint(Surface gc) { 
		   
	}

	/**
	 * Returns an empty GuideInfo when no book is open or its guide is empty.
	 */
	public GuideInfo getGuideData(){
		GuideInfo guide = new GuideInfo();
		
		if (book != null && book.getGuideItems().size() > 0) {
			guide.setGuide((book.getGuideItems()));
		}
		return guide;
	}
	
	/**
	 * Loads the TOC if needed; the provider is attached only when loading succeeded.
	 */
	public BookSource getToc(){
		BookSource source = new BookSource();
		
		if (!hasTocHolder())
            loadToc();

		if (hasTocHolder())
			source.setMobi8Book(tocProvider);

		return source;
	}
	
	/**
	 * Lets callers suspend drawing; openBook sets it back to true.
	 */
	public void setDrawEnabled(boolean enabled){
		drawEnabled = enabled;
	}

	@Override
	public boolean setColorTheme(ThemeProperties properties) {
		return false;
	}

	@Override
	public void attachPage(PageProvider pageProvider, int page) {
		
	}
	
	/**
	 * These getters pass book metadata through as strings and need an open book.
	 */
	public String getWritingMode() {
		return book.getPrimaryWritingModeString();
	}
	
	public String getBookType() {
		return book.getBookTypeString();
	}
	
	public String getRegionMagnification() {
		return book.getRegionMagnificationString();
	}
	
	public String getOrientationLock() {
		return book.getOrientationLock();
	}
	
	public String getFixedLayout() {
		return book.getFixedLayoutString();
	}
}
