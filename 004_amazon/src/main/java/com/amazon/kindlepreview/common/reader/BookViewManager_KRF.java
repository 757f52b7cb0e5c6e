package com.amazon.kindlepreview.common.reader;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.dalvilix.common.book.html.HtmlBook;
import com.amazon.kindlepreview.common.model.html.TocLoader;
import com.amazon.kindlepreview.common.search.ReaderHandle;
import com.amazon.dalvilix.common.search.SearchCallback;
import com.amazon.kindlepreview.common.search.SearchHelper;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.search.TextSearch;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.reader.structs.BookSource;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.structs.RgbColor;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.utils.FormatUtilities;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.amazon.kindlepreview.common.utils.PlatformUtils;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.Indexer;
import com.dalvilix.mobi.core.format.book.TextSpan;
import com.dalvilix.mobi.core.format.book.PdbBook;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.amazon.system.drawing.Rectangle;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

// Manages the rendering and traversing of books through KRF.
class BookViewManager_KRF extends AbstractPageRenderer {
	// Cached instance of the book view manager.
	private static BookViewManager_KRF instance = null;

	// Session used for the Mobi 7 specific operations.
	private ReaderSession session = null;

	// Logging support.
	private static Logger logger = Logger.getLogger("BookViewManager_KRF");

	// Whether the JNI library has been initialized.
	private static boolean libraryLoaded = false;

	// Book directory path
	private String bookDirectory;

	// Book format for the book being open.
	private BookFormat bookFormat;

	// An instance used to expose things like items in
	// the table of contents and navigation data, but only if
	// the book being opened is a Mobi 8 book.
	private HtmlBook htmlBook = null;

	// An instance used to expose things like items in
	// the table of contents and navigation data, but only if
	// the book being opened is a Mobi 7 or Mobi 8 book.
	private PdbBook pdbBook = null;
	private SearchHelper searchHelper = new SearchHelper();

	// Viewport we are using to render / get dimensions
	private FontFactory viewport = null;

	// State holder passed to the book source and the session.
	private BookStore stateHolder = null;
	// Viewport surface for rendering this page
	private ImageFactory viewportSurface = null;
	private boolean fixedLayout;
	private ReaderPage page;
	private boolean pageToggled = false;
	// The following fields hold data needed to draw highlighted words in
	// Text Search.
	private LinkedList<Rectangle> highlightRects = new LinkedList<Rectangle>();
	private int highlightStart = -1;
	private int highlightEnd = -1;
	private int highlightPosition = -1;
	private int highlightLength = -1;
	private byte imageData[] = null;
	private TocLoader tocLoader = new TocLoader();
	private boolean searchStopped = false;
	private boolean landscape = false;

	TextSearch textSearch = null;
	// List of Match positions and lengths
	List<Integer> matchPositions = null;
	List<Integer> matchLengths = null;
	private boolean drawEnabled = true;

	/**
	 * Private constructor for the class
	 * 
	 * @param screen
	 *            : viewport surface used for rendering
	 * @param vp
	 *            : viewport used to render / get dimensions
	 * @param page
	 *            : reader page of the device
	 */
	private BookViewManager_KRF(ImageFactory screen, FontFactory vp, ReaderPage page) {
		this.stateHolder = new NullCallbackHandler();
		this.viewportSurface = screen;
		viewport = vp;
		this.page = page;
		this.session = new ReaderSession(vp, screen, stateHolder);
	}

	/**
	 * Sets the format of the book opened.
	 * 
	 * @param format
	 */
	private void setBookFormat(final BookFormat format) {
		this.bookFormat = format;
	}

	/**
	 * Create a book view manager for the book.
	 * 
	 * @param screen
	 *            the viewport surface used for rendering.
	 * @param vp
	 *            the viewport used to render / get dimensions.
	 * @param path
	 *            the path to the book.
	 * @param show
	 *            passed on when opening the book.
	 * @param page
	 *            the reader page for the device.
	 * @return an instance of the book view manager implementation.
	 * @throws BookFormatException
	 *             if the format of the book cannot be identified.
	 * @throws BookException
	 *             if the book fails to open.
	 */
	public static BookViewManager_KRF create(final ImageFactory screen, FontFactory vp, final String path, boolean show,
			ReaderPage page) throws BookFormatException, BookException {
		// Only the first call builds and opens a book; later calls ignore path and show, reapply
		// the page style to the cached instance and return it. release() clears the cache so the
		// next call opens a new book.
		if (instance == null) {

			// Don't even try to init the native library on Leopard
			if (PlatformUtils.isLeopard()) {
				logger.log(Level.WARNING, "Platform not supported by Leopard Mac platform");
				// Callers must handle a null manager on Leopard; no native library is loaded and
				// nothing is cached, so every later call also returns null.
				return null;

			}
			loadNativeLibrary();
			BookViewManager_KRF manager = new BookViewManager_KRF(screen, vp, page);
			// Always true after a constructor call; the format check below is what decides whether
			// the book opens.
			if (manager != null) {
				BookFormat readerFormat = FormatUtilities.getReaderFormat(path, page);
				if (readerFormat == null) {
					throw new BookFormatException("Could not identify reader format for book - Book corrupted (or) not supported");
				} else {
					// The format must be set before openBook, which uses it to decide whether to
					// build the PdbBook and HtmlBook wrappers.
					manager.setBookFormat(readerFormat);

					// Page style is applied before the book opens, so the native side already has
					// the portrait page size when the first page is laid out.
					NcxUtils.applyPageStyle(manager, page.getPageSize(false, false), page);

					manager.openBook(path, show);
				}
			}
			// If openBook throws, this line is never reached and the instance stays null, so the
			// next create call tries again from scratch.
			instance = manager;
		} else {
			NcxUtils.applyPageStyle(instance, page.getPageSize(false, false), page);
		}

		return instance;
	}

	private native static void nativeKRFInit(String defaultFontFile, String defaultFontName);

	/**
	 * Load the appropriate library for Android.
	 */
	static synchronized void loadNativeLibrary() {
		// Guarded and synchronized so that nativeKRFInit runs at most once per process.
		if (libraryLoaded) {
			return;
		}
		// The native KRF needs to be initialized before it can be used
		// (but not
		// more than once).
		// Don't even try to init files on Leopard
		if (PlatformUtils.isLeopard()) {
			logger.log(Level.WARNING, "Failed to initialize bookviewmanager - Platform not supported by Leopard Mac platform");
			return;
		}
		// Load the main KRF library
		PlatformUtils.loadJNILib("k4alib.jni");
		// Initialize KRF
		String fontFile = PlatformUtils.getGenericLibPath("code2000.ttf");
		String fontName = "code2000";
		nativeKRFInit(fontFile, fontName);
		// Set only after the library and the font have loaded; if loadJNILib or nativeKRFInit
		// throws, the flag stays false and the next call tries again.
		libraryLoaded = true;
	}

	// Android functions

	/**
	 * Native method to open the book in KRF.
	 */
	private native boolean nativeAndroidOpenBook(final String bookPath, final String key, boolean isComicLocked);

	public boolean openBook(final String path, boolean show) throws BookFormatException, BookException {
		if (bookFormat != null) {
			if (bookFormat.equals(BookFormat.MOBI_7)||bookFormat.equals(BookFormat.MOBI_8)) {
				// Both Mobi 7 and Mobi 8 get a PdbBook, but only Mobi 8 gets an HtmlBook. Methods
				// that switch on MOBI_8 rely on htmlBook being non-null.
				pdbBook = new PdbBook(path, stateHolder);
			}
			
			if(bookFormat.equals(BookFormat.MOBI_8)) {
				htmlBook = new HtmlBook(path);
			}
   
		}

		// isComicBook() reads htmlBook, so the wrappers above must be built first; otherwise a
		// Mobi 8 comic would open with the comic flag false.
		boolean result = nativeAndroidOpenBook(path, "PREVIEW$", isComicBook());
		if (!result) {
			logger.log(Level.SEVERE, "Failed to open book  - " + path);
			throw new BookException("Book failed to open in KRF");
		}
		// drawPage writes its temporary page bitmaps into this directory, so it must be set before
		// the first draw.
		bookDirectory = new File(path).getParent();
		// The native fixed-layout flag can only be read after the book is open. It controls
		// margins, line spacing and the footer.
		fixedLayout = isFixedLayoutBook();
		drawEnabled = true;
		return true;
	}

	/**
	 * Checks if the book is a fixed layout document
	 * 
	 * @return true if book is fixed layout
	 */
	private native boolean nativeAndroidIsFixedLayout();

	public boolean isFixedLayoutBook() {
		return nativeAndroidIsFixedLayout();
	}

	/**
	 * Check if mobi 8 comic book.
	 * 
	 * @return <b>true</b> if the book is a Mobi8 book with the comic content
	 *         class and <b>false</b> otherwise.
	 */
	private boolean isComicBook() {
		if (bookFormat == null) {
			return false;
		}

		if (htmlBook == null) {
			return false;
		}

		// Unused local.
		final String bookType = null;

		switch (bookFormat) {
		case MOBI_8:
			String contentClass = htmlBook.getContentClass();
			if (contentClass != null) {
				// The match ignores case and surrounding spaces, so " comic " and "Comic" both
				// count as a comic.
				return (contentClass.trim().toUpperCase(Locale.ENGLISH)).equals("COMIC");
			}
			break;
		default:
			break;
		}

		return false;
	}

	private native void nativeAndroidCloseBook();

	public void release() {
		if (session != null) {
			// The session is closed before the native book so no Mobi 7 work runs against a book
			// that is already closed.
			session.close();
		}

		searchHelper.reset();
		nativeAndroidCloseBook();
		if (tocLoader != null) {
			tocLoader.reset();
		}
		fixedLayout = false;
		// Clearing the static cache makes the next create() build a new manager and open a new
		// book.
		instance = null;

	}

	private native boolean nativeAndroidIsNextPagePossible();

	public boolean canGoNext() {
		return nativeAndroidIsNextPagePossible();
	}

	private native boolean nativeAndroidIsPreviousPagePossible();

	public boolean canGoPrevious() {
		return nativeAndroidIsPreviousPagePossible();
	}

	private native void nativeAndroidNextPage();

	public void gotoNextPage() {
		nativeAndroidNextPage();
	}

	private native void nativeAndroidPreviousPage();

	public void gotoPreviousPage() {
		nativeAndroidPreviousPage();

	}

	private native void nativeAndroidGotoTOC();

	public boolean gotoToc() {
		nativeAndroidGotoTOC();
		return true;
	}

	private native void nativeAndroidGotoFirstPage();

	public void gotoFirstPage() {
		nativeAndroidGotoFirstPage();
	}

	public boolean gotoGuideItem(Object item) {
		switch (bookFormat) {
		case MOBI_8:
			GuideItem guideItem = (GuideItem)item;
			int position = htmlBook.getPositionForResource(guideItem.getResourceId());
			gotoPosition(position);
			break;
		case MOBI_7:
			// For Mobi 7, -1 from drawPage means the guide entry has no position, and navigation
			// is skipped. Mobi 8 jumps without such a check.
			position = session.drawPage(pdbBook, (Annotation) item);
			if (position != -1) {
				gotoPosition(position);
			}
			break;
		default:
			break;
		}
		// Returns true whether or not a jump happened, including for formats that neither branch
		// handles.
		return true;
	}

	private native int nativeAndroidGetCurEndPosition();

	public int getCurrentEndPosition() {
		return nativeAndroidGetCurEndPosition();
	}

	/**
	 * Returns the total number of characters in the book
	 * 
	 * @return -1 for unsupported book formats
	 */
	public int getMaxPosition() {
		switch (bookFormat) {
			case MOBI_8:
				final HtmlPosition bookLength = (HtmlPosition) htmlBook.getBookLength();
				return bookLength.getPosition();
	
			case MOBI_7:
				return session.getPageCount(pdbBook);
				
			case TOPAZ:
			    // Topaz has no stored length, so this jumps to the last location, reads its end
			    // position, then returns to the saved start. The view moves twice as a side
			    // effect.
			    int tempStart = getCurrentStartPosition();
			    gotoLocation(getMaxLocation());
			    int total = getCurrentEndPosition();
			    gotoPosition(tempStart);
			    return total;
			    
			default:
				return -1;
		}
	}

	private native void nativeDrawPageInAndroid(String fileName);

	private void drawPageImage(String fileName) {
		nativeDrawPageInAndroid(fileName);
	}

	// Android native methods
	private native int nativeAndroidGetTableMoveRectCount();

	private native Rectangle nativeAndroidGetTableMoveRect(int tableNum);

	private void fillTableMoveRects(Surface canvas) {
		Rectangle rect = null;
		int numRects = nativeAndroidGetTableMoveRectCount();
		for (int i = 0; i < numRects; ++i) {
			rect = nativeAndroidGetTableMoveRect(i);
			canvas.fillRect(rect);
		}
	}

	private native void nativeAndroidSetSize(int width, int height);

	public void setPageSize(int width, int height) {
		// Set the KRF platform size according to the defined page size.
		int currentWidth = this.page.getPageSize((width > height), false).width;
		int currentHeight = this.page.getPageSize((width > height), false).height;
		if (width != currentWidth || height != currentHeight) {
			width = currentWidth;
			height = currentHeight;
		}
		// The landscape flag must be updated before the margin getters below, which return
		// different values for each orientation.
		this.landscape = (width > height);
		switch (bookFormat) {
		case MOBI_7:
			session.setViewSize(width, height);
			break;
		default:
			break;
		}
		nativeAndroidSetSize(width, height);
		// Margins are sent after the size so that they are applied to the new page dimensions.
		nativeAndroidSetMargins(getHorizontalMargin(), getVerticalMargin());

	}

	public boolean setDefaultParagraphSpacing(int spacing) {
		return false;
	}

	public void enableHighResolutionImages(boolean enable) {
		return;
	}

	public boolean setDefaultParagraphIndentation(final int indentation) {
		return false;
	}

	private native void nativeAndroidSetFontSize(int ratio);

	public void setFontSize(float scale) {
		if (this.page != null) {
			// The page profile may map the requested scale to a font size before it is rounded.
			scale = this.page.getFontSize(scale);
		}
		// Rounds half up for positive values: 11.5 becomes 12 and 11.4 becomes 11.
		int fontSize = (int) (scale + 0.5);
		nativeAndroidSetFontSize(fontSize);
	}

	private native int nativeAndroidMouseUp(int x, int y, boolean type);

	private native byte[] nativeAndroidGetImageData();

	private boolean handleMouseUp(int x, int y, boolean type) {
		int retCode = nativeAndroidMouseUp(x, y, type);
		// Native return codes: -1 means unhandled, 1 means an image was hit and its data is
		// fetched, 2 turns on toggle mode, and 3 turns it off. Any other code is accepted and
		// leaves the toggle state unchanged.
		if (retCode == -1) {
			return false;
		}
		if (retCode == 1) {
			imageData = nativeAndroidGetImageData();
			pageToggled = false;
		} else if (retCode == 2) {
			pageToggled = true;
		} else if (retCode == 3) {
			pageToggled = false;
		}
		return true;
	}

	// Maps the point to page coordinates if needed and passes it to KRF.
	public int handleTap(Surface canvas, int x, int y, boolean longPress, boolean swipeLeft, boolean swipeRight) {
		if (this.page.isPrepared()) {
			// Screen points are converted from the displayed page size to the text-source page
			// size before they reach KRF. This only happens once the page is prepared; before
			// that, raw coordinates are passed through.
			float[] transformedPoint = { x, y };
			int textSourceWidth = this.page.getPageSize(landscape, false).width;
			int textSourceHeight = this.page.getPageSize(landscape, false).height;
			transformedPoint = canvas.transformPoints(transformedPoint, this.page.getPageSize(landscape, true).width,
					this.page.getPageSize(landscape, true).height, textSourceWidth, textSourceHeight);
			x = (int) transformedPoint[0];
			y = (int) transformedPoint[1];
		}
		// Cleared first, so image data from an earlier tap never survives a tap that misses an
		// image.
		imageData = null;
		// Only swipeRight is forwarded as the native type flag; longPress and swipeLeft are not
		// used.
		if (handleMouseUp(x, y, swipeRight)) {
			return 1;
		}
		return -1;
	}

	public String getExternalLink() {
		return null;
	}

	public boolean isSearching() {
		if (imageData == null)
			return true;
		else
			return false;
	}

	/**
	 * Returns the image data for the image to display at this position, if any.
	 * Comic books return no image data.
	 */
	public byte[] getImageData() {
		if (isComicBook()) {
			return null;
		}
		return imageData;
	}

	private native void nativeAndroidGotoPosition(int pos);

	public void gotoPosition(final int pos) {
		// Any explicit jump leaves toggle mode, which disables the togglable queries below.
		pageToggled = false;
		nativeAndroidGotoPosition(pos);
	}

	private native void nativeAndroidGotoStartReading();

	public boolean gotoStartReading(boolean toc) {
		nativeAndroidGotoStartReading();
		return true;
	}

	/**
	 * There is no real reader page here.
	 * 
	 * @return always 1.
	 */
	public int getTotalPages() {
		return 1;
	}

	/**
	 * Get the book info of the opened book.
	 * 
	 * @return the book info.
	 */
	public NavigatorWrapper getBookInfo() {
		NavigatorWrapper navigator = new NavigatorWrapper(pdbBook);
		return navigator;
	}

	private native int nativeAndroidGetCurStartPosition();

	public int getCurrentStartPosition() {
		return nativeAndroidGetCurStartPosition();
	}

	public void setFontFamily(String fontName) {
		if (bookFormat.equals(BookFormat.MOBI_7)) {
			session.applyFont(pdbBook, fontName);
		}

		return;
	}

	public void setMargin(final int margin) {
	}

	public void setLineSpacing(final int lineSpacing) {
	}

	public void setPadding(final int padding) {
	}

	public void refresh() {
		if (bookFormat.equals(BookFormat.MOBI_7)) {
			session.resetCaches(pdbBook);
		}
		return;
	}

	public boolean canScrollTable(final int offset) {
		return false;
	}

	public void scrollTable(final int offset) {
		return;
	}

	public void setInverted(boolean inverted) {
		return;
	}

	private native void nativeAndroidGotoCover();

	public void gotoCover() {
		nativeAndroidGotoCover();
	}

	public boolean applyStyle(TextSpan style) {
		return false;
	}

	/**
	 * A method to get the language in which a book is presented.
	 * 
	 * @return the language for Mobi 8 and Mobi 7 books, 0 otherwise.
	 */
	public int getLanguageCode() {
		switch (bookFormat) {
		case MOBI_8:
			return htmlBook.getContentLanguage();
		case MOBI_7:
			// For Mobi 7 this returns the session's layout count.
			return session.getLayoutCount(pdbBook);
		default:
			return 0;
		}
	}

	private native boolean nativeAndroidHasTocPage();

	public boolean hasTocPage() {
		return nativeAndroidHasTocPage();
	}

	public boolean hasNcx() {
		switch (bookFormat) {
		case MOBI_8:
			return htmlBook.hasToc();
		case MOBI_7:
			// For Mobi 7 the table of contents is reported from the session's reflowable check.
			return session.isReflowable(pdbBook);
		default:
			return false;
		}
	}

	private native boolean nativeAndroidHasBigCover();

	public boolean hasCover() {
		return nativeAndroidHasBigCover();
	}

	private boolean hasTocLoaded() {
		return (tocLoader != null && tocLoader.isLoaded());
	}

	private boolean loadToc() {
		if (tocLoader != null) {
			tocLoader.load(htmlBook, false);
			return tocLoader.isLoaded();
		}
		return false;
	}

	private Locatable getTocNode() {
		int position = getCurrentStartPosition();
		Locatable currentEntry = null;

		try {
			if (tocLoader == null) {
				tocLoader = new TocLoader();
				tocLoader.load(htmlBook, false);
			}
			currentEntry = tocLoader.getNode(position);
		} catch (BookException e) {
			logger.log(Level.WARNING, "Get TOC Node Error", e);
		}

		return currentEntry;
	}

	private boolean isChapterStart() {
		switch (bookFormat) {
		case MOBI_8:
			// always true for Mobi 8
			return true;
		case MOBI_7:
			return session.isMarked(pdbBook, getCurrentStartPosition());
		default:
			return false;
		}
	}

	private boolean isSectionStart() {
		switch (bookFormat) {
		case MOBI_8:
			// always true for Mobi 8
			return true;
		case MOBI_7:
			return session.hasBookmark(pdbBook, getCurrentStartPosition());
		default:
			return false;
		}
	}

	/**
	 * Returns the position delta for the next page.
	 *
	 * @return always 0.
	 * @throws IOException
	 */
	private int getForwardOffset() throws IOException {
		// currently not yet supported
		return 0;
	}

	/**
	 * Returns the position delta for the previous page.
	 *
	 * @return always 0.
	 * @throws IOException
	 */
	private int getBackwardOffset() throws IOException {
		// currently not yet supported
		return 0;
	}

	private int getOffsetForDirection(boolean forward) throws IOException {
		int offset = -1;
		if (forward) {
			if (isChapterStart()) {
				offset = getForwardOffset();
			}
		} else {
			if (isSectionStart()) {
				offset = getBackwardOffset();
			}
		}
		// Any negative result becomes -1. Since both helpers return 0, this gives 0 when the
		// chapter or section check passes and -1 otherwise.
		return offset >= 0 ? offset : -1;
	}

	private Indexer getTocEntry() throws IOException {
		int position = getCurrentStartPosition();
		return session.getThumbnail(pdbBook, position);
	}

	private int computeOffsetForSource(boolean forward) {
		final PdbBook source = getBookInfo().getMobi7Book();
		if (!source.isValid()) {
			return -1;
		}
		try {
			// For these three source types, the offset comes from the chapter and section start
			// checks instead of the page info.
			if (source.getType() == 257 || source.getType() == 258 || source.getType() == 259) {
				return getOffsetForDirection(forward);
			}

			return NcxUtils.findNodePosition(session.getPageInfo(pdbBook), getTocEntry(), forward);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage());
			// IOException is wrapped unchecked because getSectionPosition declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}

	public int getSectionPosition(boolean forward) {
		switch (bookFormat) {
		case MOBI_8:
			return computeTocOffset(forward);
		case MOBI_7:
			return computeOffsetForSource(forward);
		default:
			return -1;
		}
	}

	private int computeTocOffset(boolean forward) {
		// A null loader means no table of contents, and the result is -1.
		if (tocLoader == null) {
			return -1;
		}
		// Loading is lazy and tried once per call. A load that still fails gives -1 instead of an
		// exception.
		if (!hasTocLoaded()) {
			loadToc();
			if (!hasTocLoaded()) {
				return -1;
			}
		}
		final Locatable currentEntry = getTocNode();
		return NcxUtils.findAdjacentTocPosition(tocLoader, currentEntry, forward);
	}

	private native int nativeAndroidGetUserLocationForPosition(int pos);

	public int getLocationForPosition(final int position) {
		return nativeAndroidGetUserLocationForPosition(position);
	}

	public int getPositionForLocation(int location) {
		gotoLocation(location);
		return getCurrentStartPosition();
	}

	private native void nativeAndroidGotoLocation(int location);

	public void gotoLocation(int location) {
		nativeAndroidGotoLocation(location);
		return;
	}

	/**
	 * Return the table of contents positions available in this book.
	 * 
	 * @return the list of positions.
	 */
	private List<Integer> getMobi7TocPositions() {
		if (!hasNcx()) {
			return null;
		}
		return NcxUtils.getTocPositions(session.getPageInfo(pdbBook));
	}

	public List<Integer> getTocPositions() {
		switch (bookFormat) {
		case MOBI_8:
			return getTocNodePositions();
		case MOBI_7:
			return getMobi7TocPositions();
		default:
			return null;
		}
	}

	private List<Integer> getTocNodePositions() {
		if (!hasNcx()) {
			return null;
		}
		if (!hasTocLoaded()) {
			loadToc();
			if (!hasTocLoaded()) {
				return null;
			}
		}
		return NcxUtils.getTocNodePositions(tocLoader);
	}

	/**
	 * Returns the orientation of the book. This is only available for MOBI-8.
	 * 
	 * @return the <b>orientation</b> of the book.
	 */
	public Orientation getOrientation() {
		String orientation = null;
		switch (bookFormat) {
		case MOBI_8:
			orientation = htmlBook.getOrientationLock();
			break;
		default:
			break;
		}
		if (orientation == null) {
			return Orientation.UNDEFINED;
		}

		if (orientation.equals("portrait")) {
			return Orientation.PORTRAIT;
		} else if (orientation.equals("landscape")) {
			return Orientation.LANDSCAPE;
		}

		return Orientation.UNDEFINED;
	}

	// Android native methods

	private native boolean nativeAndroidIsNextTogglablePossible();

	public boolean isNextTogglablePossible() {
		if (pageToggled) {
			return nativeAndroidIsNextTogglablePossible();
		}
		return false;
	}

	private native boolean nativeAndroidIsPreviousTogglablePossible();

	public boolean isPreviousTogglablePossible() {
		if (pageToggled) {
			return nativeAndroidIsPreviousTogglablePossible();
		}
		return false;
	}

	private native boolean nativeAndroidIsTogglableOnPageTurn();

	public boolean hasTogglable() {
		return pageToggled;
	}

	public boolean isTogglableOnPageTurn() {
		if (pageToggled) {
			return nativeAndroidIsTogglableOnPageTurn();
		}
		return false;
	}

	private native int nativeAndroidGetPreviousImagePosition(int pos);

	public int getPreviousImagePosition(int pos) {
		return nativeAndroidGetPreviousImagePosition(pos);
	}

	private native int nativeAndroidGetNextImagePosition(int pos);

	public int getNextImagePosition(int pos) {
		return nativeAndroidGetNextImagePosition(pos);
	}

	// Native methods used for WordNavigation facility.

	private native boolean nativeAndroidWordIteratorIsNull();

	boolean isWordIteratorNull() {
		return nativeAndroidWordIteratorIsNull();
	}

	private native String nativeAndroidWordIteratorGetItem();

	String getWordIteratorItem() {
		return nativeAndroidWordIteratorGetItem();
	}

	private native int nativeAndroidWordIteratorGetItemPosition();

	int getWordIteratorItemPosition() {
		return nativeAndroidWordIteratorGetItemPosition();
	}

	private native void nativeAndroidWordIteratorFirst();

	void moveWordFirst() {
		nativeAndroidWordIteratorFirst();
	}

	private native void nativeAndroidWordIteratorNext();

	void moveWordNext() {
		nativeAndroidWordIteratorNext();
	}

	private native void nativeAndroidWordIteratorPrevious();

	void moveWordPrevious() {
		nativeAndroidWordIteratorPrevious();
	}

	private native void nativeAndroidWordIteratorGotoPosition(int pos);

	void gotoWordPosition(int pos) {
		nativeAndroidWordIteratorGotoPosition(pos);
	}

	private void loadMatches() {
		LinkedList<TextSearch.Match> matches = textSearch.getMatches();
		matchPositions = new LinkedList<Integer>();
		matchLengths = new LinkedList<Integer>();
		for (int i = 0; i < matches.size(); i++) {
			matchPositions.add(matches.get(i).getPosition());
			matchLengths.add(matches.get(i).getLength());
		}
	}

	/**
	 * Give context to matched text by displaying surrounding words
	 * 
	 * @param matchPosition
	 *            the position of the beginning of the matched text
	 * @return a string that displays the contextualized matched text
	 */
	public String getSnippet(int matchPosition) {
		loadMatches();
		if (matchPositions == null) {
			return null;
		}
		// lastIndexOf is used, so if the same position appears twice, the later match's text is
		// returned.
		int matchIndex = matchPositions.lastIndexOf(matchPosition);
		// if matchPosition is not in matchList of positions
		if (matchIndex < 0) {
			return null;
		}
		return textSearch.getMatchText(matchIndex);
	}

	public boolean isSearchIndexReady() {
		return true;
	}

	/**
	 * search the current book
	 * 
	 * @param query
	 *            a string that represents the text being searched
	 * @param searchMode
	 *            the mode of the search
	 * @return a linked list of integers that represent the positions of each
	 *         match
	 */
	public List<Integer> search(final String query, SearchMode searchMode) {
		searchStopped = false;
		// The last highlighted match is passed as the search context; it is -1 and -1 until
		// highlightMatch succeeds.
		textSearch = new TextSearch(this, query, searchMode, highlightPosition, highlightLength, null);
		textSearch.execute();
		loadMatches();
		return matchPositions;
	}

	/**
	 * search the current book and create the search list for that book
	 * 
	 * @param query
	 *            a string that represents the text being searched
	 * @param searchCallback
	 *            an anonymous Callback class that acts as a method call
	 *            specifically for retrieving matches
	 * @return a boolean that indicates if the search was successful
	 */
	public boolean startSearch(final String query, SearchCallback searchCallback) {
		searchStopped = false;
		searchCallback.setHelper(searchHelper);
		// Runs an open-list search with no starting match, so the -1 and -1 values are used.
		boolean result = searchHelper.search(this, query, SearchMode.OPEN_SEARCH_LIST, -1, -1, searchCallback);
		// Keeping the helper's TextSearch lets getSnippet and highlightMatch read the results of
		// this search.
		textSearch = searchHelper.getTextSearch();
		return result;
	}

	/**
	 * Returns a list holding only the given position.
	 */
	public List<Integer> findWordPositions(final String query, final int position) {
		List<Integer> matchPositions = new LinkedList<Integer>();
		matchPositions.add(position);
		return matchPositions;
	}

	// Native methods used for Highlighting words after search.

	private native int nativeAndroidGetHighLightRectanglesCount(int position, int length);

	private native Rectangle nativeAndroidGetHighLightRectangle(int index);

	public TextSpan highlightMatch(int position) {
		loadMatches();
		List<Integer> startPositions = matchPositions;
		List<Integer> lengths = matchLengths;

		if (startPositions == null || lengths == null) {
			return null;
		}

		int startPosition = position;
		int index = startPositions.lastIndexOf(position);

		// An unknown position clears old highlights, so a stale box is never drawn for another
		// match.
		if (index == -1) {
			highlightRects.clear();
			return null;
		}

		int length = lengths.get(index);
		if (highlightRects != null) {
			highlightRects.clear();
		}

		// The native count call is also what prepares the rectangles that the indexed getter reads
		// next, so the calls must stay in this order.
		int numRects = nativeAndroidGetHighLightRectanglesCount(startPosition, length);
		Rectangle rect = null;
		for (int i = 0; i < numRects; ++i) {
			rect = nativeAndroidGetHighLightRectangle(i);
			highlightRects.add(rect);
		}
		// The page bounds are recorded so drawHighlights can drop the highlights once the visible
		// page changes.
		highlightStart = getCurrentStartPosition();
		highlightEnd = getCurrentEndPosition();
		highlightPosition = startPosition;
		highlightLength = length;
		// Always returns null; the result is stored in the highlight fields.
		return null;
	}

	public boolean isSearchFinished() {
		return searchStopped;
	}

	public void markSearchFinished() {
		searchStopped = true;
		
	}

	public boolean isRightToLeft() {
		return false;
	}

	public String getFontName() {
		return null;
	}

	public boolean selectFont(final String font) {
		return false;
	}

	public boolean isTapHandled() {
		return false;

	}

	public boolean panPage(int x, int y, int width, int height) {
		return false;
	}

	public void setScale(double scale) {
		return;
	}
	
	public void drawPage(Surface canvas) {
		if (!drawEnabled) {
			return;
		}
		canvas = attachToPage(canvas, this.page, landscape);
		
		// The timestamp and start position make the temporary bitmap name unique for each draw in
		// the book directory, e.g. 1700000000000_4520.bmp.
		String imgName = String.valueOf(new Date().getTime());
		String imagePath = bookDirectory + File.separator + imgName + "_" + getCurrentStartPosition() + ".bmp";
		// The native side must write the bitmap before the canvas reads it from the path on the
		// next line.
		drawPageImage(imagePath);
		canvas.drawImageFile(imagePath);
		fillTableMoveRects(canvas);
		drawHighlights(canvas);
		if (!fixedLayout) {
			drawFooter(canvas);
		}
		File imageFile = new File(imagePath);
		// The bitmap is removed after drawing, so files do not build up beside the book. The
		// delete result is ignored.
		imageFile.delete();
		super.releasePage();
		
	}

	private void drawFooter(Surface canvas) {
		String bookTitle = getBookInfo().getBookType().toUpperCase();
		canvas.drawText(viewport, "SansSerif-aa", bookTitle, 10, 17, 5);
	}

	private void drawHighlights(Surface canvas) {
		// Highlights belong to one page range; any movement resets every highlight field to -1,
		// which also clears the context for the next search.
		if (highlightStart != getCurrentStartPosition() || highlightEnd != getCurrentEndPosition()) {
			highlightRects.clear();
			highlightStart = -1;
			highlightEnd = -1;
			highlightPosition = -1;
			highlightLength = -1;
			return;
		}
		Rectangle rect = null;
		for (int k = 0; k < highlightRects.size(); ++k) {
			rect = highlightRects.get(k);
			canvas.clipTo(rect);
		}
	}
	
	public void showCover(Surface canvas) {
		// Always shows the cover, whatever the current position.
		gotoCover();
		drawPage(canvas);
	}

	public ReaderHandle getTextCursor() {
		return new ReaderAdapter(this);
	}

	/**
	 * Returns the guide items of the book.
	 * 
	 * @return The guide info
	 */
	public GuideInfo getGuideData() {
		GuideInfo result = new GuideInfo();
		switch (bookFormat) {
		case MOBI_8:
			if (htmlBook != null) {
				// An empty Mobi 8 guide leaves the GuideInfo with no guide set, instead of an
				// empty one.
				if (htmlBook.getGuideItems().size() > 0) {
					result.setGuide(htmlBook.getGuideItems());
				}
			}
			break;
		case MOBI_7:
			result.setGuide(session.getAnnotations(pdbBook));
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * The book source to access the navigation hierarchy.
	 * 
	 * @return The book source to access the navigation hierarchy.
	 */
	public BookSource getToc() {
		BookSource bookSource = new BookSource();
		switch (bookFormat) {
		case MOBI_8:
			if (!hasTocLoaded()) {
				loadToc();
			}
			if (hasTocLoaded()) {
				bookSource.setMobi8Book(tocLoader);
			}
			break;
		case MOBI_7:
			bookSource.setMobi7Book(session.getPageInfo(pdbBook));
			break;
		default:
			break;
		}
		return bookSource;
	}

	public boolean supportsSearchList() {
		return true;
	}

	public void setDrawEnabled(boolean drawEnabled) {
		this.drawEnabled = drawEnabled;
	}
	
	private native void nativeAndroidSetBgColor(int r, int g, int b);
	private native void nativeAndroidSetTextColor(int r, int g, int b);
	private native void nativeAndroidSetLinkColor(int r, int g, int b);
	
	public boolean setColorTheme(Theme theme) {
		RgbColor bg = theme.getBackground();
		RgbColor text = theme.getText();
		RgbColor link = theme.getLink();
		nativeAndroidSetBgColor(bg.getRed(), bg.getGreen(), bg.getBlue());
		nativeAndroidSetTextColor(text.getRed(), text.getGreen(), text.getBlue());
		nativeAndroidSetLinkColor(link.getRed(), link.getGreen(), link.getBlue());
		return true;
	}
	
	private native void nativeAndroidSetMargins(int width, int height);
	private native void nativeAndroidSetLineSpacing(int space);
	
	public void setProfile(ReaderPage page, int fontLevel) {
		this.page = page;
		// setPageSize runs first so that landscape and the page size match the new profile before
		// margins are chosen.
		setPageSize(page.getPageSize(this.landscape, false).width, page
				.getPageSize(this.landscape, false).height);
		// fontLevel is clamped to the range 1 through zoomLevels.length - 1. Index 0 is never
		// used; with 5 levels, 0 becomes 1 and 9 becomes 4.
		if (fontLevel < 1) {
		    fontLevel = 1;
		}
		if (fontLevel > page.getLineSpacings().length - 1) {
		    fontLevel = page.getLineSpacings().length - 1;
		}
		if (!fixedLayout) {
			nativeAndroidSetMargins(getHorizontalMargin(), getVerticalMargin());
			nativeAndroidSetLineSpacing((int)page.getLineSpacings()[fontLevel]);
		} else {
			// Fixed-layout pages are drawn edge to edge, with no margin and no added line spacing.
			nativeAndroidSetMargins(0, 0);
			nativeAndroidSetLineSpacing(0);
		}
	}

	private int getHorizontalMargin() {
		// Profiles are compared by reference, so only the shared DeviceProfiles instances get
		// margins; any other page gets 0.
		if (this.page == DeviceProfiles.SMALL) {
			if (this.landscape) {
				return 133;
			} else {
				return 58;
			}
		} else if (this.page == DeviceProfiles.MEDIUM) {
			if (this.landscape) {
				return 180;
			} else {
				return 78;
			}
		} else if (this.page == DeviceProfiles.LARGE) {
			if (this.landscape) {
				return 240;
			} else {
				return 120;
			}
		} else {
			return 0;
		}
	}
	
	private int getVerticalMargin() {
		if (this.page == DeviceProfiles.SMALL) {
			return 55;
		} else if (this.page == DeviceProfiles.MEDIUM) {
			return 74;
		} else if (this.page == DeviceProfiles.LARGE) {
			if (this.landscape) {
				return 149;
			} else {
				return 200;
			}
		} else {
			return 0;
		}
	}
	
	// Returns the maximum location id for locations.
	private native int nativeAndroidGetMaxLocation();
	
	@Override
	public int getMaxLocation() {
		// The largest location is the maximum native location, which the Topaz branch of
		// getMaxPosition passes to gotoLocation.
		return nativeAndroidGetMaxLocation();
	}

	/**
	 * Returns the primary writing mode of a MOBI-8 book.
	 * 
	 * @return a String for the property, <tt>null</tt> for other book formats.
	 */
	public String getWritingMode() {
		if (htmlBook ==null) {
			return null;
		}
		return htmlBook.getPrimaryWritingModeString();
	}
	
	public String getBookType() {
		if (htmlBook ==null) {
			return null;
		}
		return htmlBook.getBookTypeString();
	}
	
	public String getRegionMagnification() {
		if (htmlBook ==null) {
			return null;
		}
		return htmlBook.getRegionMagnificationString();
	}
	
	
	public String getOrientationLock() {
		if (htmlBook ==null) {
			return null;
		}
		return htmlBook.getOrientationLock();
	}
	
	public String getFixedLayout() {
		if (htmlBook ==null) {
			return null;
		}
		return htmlBook.getFixedLayoutString();
	}
}
