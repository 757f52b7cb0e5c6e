/*
 * Drives an HTML book renderer that runs as a separate server process and turns its output into
 * reader pages, taps and navigation. The static part launches that process, reads its port from a
 * file and tells both renderer classes (reflowable and fixed layout) which port to use. Each
 * reader opens a book, sets view dimensions and asks the matching renderer to draw; renderPage
 * then reads the returned page elements into line, bound, link and table lists. Taps, scrolling
 * and position queries work from those lists. Any move to another page calls resetPageState, which
 * marks elements as pending so the next render parses them again.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.BookManagerFactory;
import com.amazon.ebook.androidsdk.GuideItem;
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
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.content.ContentLink;
import com.amazon.dalvilix.common.content.HitTester;
import com.amazon.dalvilix.common.content.ItemList;
import com.amazon.dalvilix.common.content.Locatable;
import com.amazon.dalvilix.common.content.PageElement;
import com.amazon.dalvilix.common.html.HTMLBook;
import com.amazon.dalvilix.common.html.HTMLPosition;
import com.amazon.dalvilix.common.html.HTMLTableOfContents;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.structs.BookSource;
import com.amazon.dalvilix.common.reader.structs.Bookmark;
import com.amazon.dalvilix.common.reader.structs.ExternalLink;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.structs.InternalLink;
import com.amazon.dalvilix.common.reader.structs.Link2;
import com.amazon.dalvilix.common.reader.structs.ToggleLink;
import com.amazon.dalvilix.common.reader.types.ContentFormat;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.render.PropertyStore;
import com.amazon.dalvilix.common.render.Renderer;
import com.amazon.dalvilix.common.search.ResourceHandle;
import com.amazon.dalvilix.common.search.SearchListener;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.utils.FileResourceProvider;
import com.amazon.dalvilix.common.utils.InitException;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.dalvilix.common.utils.ProcessRunner;
import com.amazon.dalvilix.common.utils.TaskRunner;
import com.dalvilix.pagination.BookMetadata;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.core.format.source.ResourceProvider;
import com.dalvilix.amazon.system.drawing.Rectangle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WebReader extends BaseReader
{

	/**
	 * True until the current page's elements have been parsed; the read methods return at once
	 * when it is false, so each page is parsed only once.
	 */
	private boolean pageElementsPending;
	private int currentPosition;
	private int pageEndPosition;
	private int pageCount;
	/**
	 * Next and previous positions as reported by the fixed layout renderer; in service mode
	 * navigation copies them into currentPosition instead of asking the navigator.
	 */
	private int nextPosition;
	private int previousPosition;
	/**
	 * pageLines, pageBounds and pageTexts are filled in step and share one index per text line, so
	 * findElementAt can use an index from pageBounds to read pageLines.
	 */
	private List pageLines;
	private List pageBounds;
	private List pageTexts;
	private List pageLinks;
	/**
	 * Bounds of the tables on the current page; computeOverflow uses them to work out how far the
	 * page can scroll sideways.
	 */
	private List tableBounds;
	private boolean scrollable;
	private int maxScroll;
	private int scrollOffset;
	/**
	 * Largest number of pixels one scrollLeft or scrollRight call moves.
	 */
	private int scrollStep;
	private PageElement touchedElement;
	private boolean landscape;
	private boolean nextAvailable;
	private boolean previousAvailable;
	private HTMLBook bookInfo;
	private byte pageElements[];
	private BookMetadata bookMetadata;
	private Rectangle leftTapArea;
	private Rectangle rightTapArea;
	private Rectangle topTapArea;
	private Rectangle bottomTapArea;
	private boolean panelEnabled;
	private boolean canZoomPanels;
	private int pageModeLevel;
	private String searchText;
	private boolean pageMode;
	private boolean movingForward;
	private boolean zoomed;
	HTMLFixedLayoutBookNavigator navigator;
	private boolean fixedLayout;
	/**
	 * Together with service mode, decides whether usesBookView is true, which changes how
	 * navigation and drawing behave.
	 */
	public static boolean enabled = true;
	/**
	 * Set once the init process has finished or once service mode is known; waitForInit blocks
	 * rendering until it is true.
	 */
	private static boolean serviceReady = false;
	private boolean scrollPending;
	private String bookDirectory;
	private ResourceProvider bookSource;
	private static String touchLibsDir = "touchLibs";
	/**
	 * Shared by all readers: a single server process and its port, which both renderer classes
	 * receive in startServer.
	 */
	private static Process serverProcess = null;
	private static long serverPort = -1L;
	/**
	 * Name of the file the server writes its port to; startServer adds a task id to it when the
	 * server accepts a port option.
	 */
	private static String portFileName = "port";
	private boolean renderEnabled;
	private boolean validState;
	private int viewWidth;
	private int viewHeight;
	private int marginX;
	private int marginY;
	private int offsetX;
	private int offsetY;
	/**
	 * Start position of the last parsed reflowable page; openCurrentUri returns to it after the
	 * server is restarted.
	 */
	private int savedPosition;
	private String fontFamily;
	private float fontSize;
	private boolean touchHandled;
	private String url;
	/**
	 * Number of page numbers grouped into one location by gotoPage.
	 */
	private static int pagesPerLocation = 100;
	private boolean rightToLeft;
	private boolean verticalTable;
	private String linkUrl;
	/**
	 * Result of the last link hit test: an external URL, an internal resource id, or resource
	 * bytes, depending on link type.
	 */
	private String internalLink;
	private byte linkData[];
	private HTMLTableOfContents pageCache;
	private PropertyStore propertyStore;
	/**
	 * Whether delayed loading is requested; useDelayLoad applies it only on one platform, and
	 * renderPage clears it after the first successful render.
	 */
	private boolean delayLoad;
	/**
	 * Guards init so the server or init process is started only once per run.
	 */
	static boolean initialized = false;

	/**
	 * Builds a reader for the layout's unzoomed size, opens the book, then applies the layout's
	 * reader settings, which need an open book.
	 */
	public static WebReader create(String contentFilename, String pid, ReaderLayout layout, Renderer renderer, PropertyStore properties)
			throws BookFormatException, BookException
	{
		WebReader webreader = new WebReader(properties);
		webreader.setReaderListener(layout);
		webreader.setPageSize(layout.getLayoutSize(false, false).width, layout.getLayoutSize(false, false).height);
		webreader.open(contentFilename, pid, false);
		ReaderUtils.applyReaderSettings(webreader, layout);
		return webreader;
	}

	/**
	 * Puts every page field in its empty state and creates an empty contents cache and a file
	 * resource provider.
	 */
	public WebReader(PropertyStore properties)
	{
		pageElementsPending = true;
		currentPosition = 0;
		pageEndPosition = 0;
		pageCount = 0;
		nextPosition = -1;
		previousPosition = -1;
		pageLines = null;
		pageBounds = null;
		pageTexts = null;
		pageLinks = null;
		tableBounds = null;
		scrollable = false;
		maxScroll = 0;
		scrollOffset = 0;
		scrollStep = 100;
		touchedElement = null;
		landscape = false;
		nextAvailable = true;
		previousAvailable = true;
		bookInfo = null;
		pageElements = null;
		bookMetadata = null;
		leftTapArea = null;
		rightTapArea = null;
		topTapArea = null;
		bottomTapArea = null;
		panelEnabled = false;
		canZoomPanels = false;
		pageModeLevel = 0;
		searchText = null;
		pageMode = false;
		movingForward = false;
		zoomed = false;
		navigator = null;
		fixedLayout = false;
		scrollPending = false;
		renderEnabled = true;
		validState = true;
		fontFamily = null;
		fontSize = 9.0F;
		touchHandled = false;
		url = null;
		rightToLeft = false;
		verticalTable = false;
		linkUrl = null;
		internalLink = null;
		linkData = null;
		pageCache = new HTMLTableOfContents();
		bookSource = new FileResourceProvider();
		propertyStore = properties;
		delayLoad = true;
		// Boolean.parseBoolean treats any stored value other than "true" (ignoring case) as false,
		// so only an explicit true-like value keeps delayed loading on.
		if (properties != null && !Boolean.parseBoolean(properties.getValue("WEBREADER_DELAYLOAD", "true")))
			delayLoad = false;
	}

	/**
	 * Runs once per run. Outside service mode it starts the init process in the background and
	 * returns at once; in service mode it starts the server synchronously and sets up both
	 * renderers to answer through files.
	 */
	static synchronized void init() throws InitException
	{
		if (initialized)
			return;
		initialized = true;
		if (!PlatformUtils.runAsBookViewService())
		{
			startInitProcess();
		}
		else
		{
			serviceReady = true;
			startServer();
			// A closed port here means readServerPort got no valid port within its wait, so the
			// reader cannot render.
			if (HTMLRenderer.isPortClosed())
			{
				throw new InitException("Failed to initialize the web reader - Got port as -1");
			} else
			{
				BookManagerFactory.init();
				HTMLRenderer.setFileResponse(true);
				HTMLRendererFixedLayout.setFileResponse(true);
				return;
			}
		}
	}

	/**
	 * Delayed loading applies only when the platform check in PlatformUtils passes; everywhere
	 * else the server is started when the book opens.
	 */
	private boolean useDelayLoad()
	{
		if (PlatformUtils.isMacMountainLion())
			return delayLoad;
		else
			return false;
	}

	/**
	 * Launches the server on a background thread if none is running, then blocks in readServerPort
	 * until the port file appears or ten seconds pass. Both renderer classes receive the resulting
	 * port, which is -1 on failure.
	 */
	private static synchronized void startServer()
	{
		if (serverProcess == null)
		{
			if (PlatformUtils.webReaderSupportsPortOption())
			{
				portFileName += TaskRunner.nextId();
			}
			String portFilePath = PlatformUtils.getGenericLibPath((new StringBuilder()).append(touchLibsDir).append(File.separator).append(portFileName).toString());
			File portfile = new File(portFilePath);
			// Deletes any old port file first, so readServerPort waits for the one the new server
			// writes instead of reading a stale port.
			if (portfile.exists())
			{
				portfile.delete();
			}
			TaskRunner.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						String s = PlatformUtils.getGenericLibPath((new StringBuilder()).append(touchLibsDir).append(File.separator).append("webreader.exe").toString());
						String pid = PlatformUtils.getJavaProcId();
						Process process = null;
						if (PlatformUtils.webReaderSupportsPortOption())
						{
							process = (new ProcessRunner(Arrays.asList(new String[] {
									s, "-port", portFileName
							}), true, true, PlatformUtils.getGenericLibPath(touchLibsDir))).start();
						} else
						{
							process = (new ProcessRunner(Arrays.asList(new String[] {
									s, pid
							}), true, true, PlatformUtils.getGenericLibPath(touchLibsDir))).start();
						}
						// serverProcess is set on the background thread, and waitFor then blocks
						// that thread until the server exits.
						WebReader.serverProcess = process;
						WebReader.serverProcess.waitFor();
						if (process != null)
						{
							process.destroy();
						}
					}
					catch (IOException ioexception) { }
					catch (InterruptedException interruptedexception) { }
				}

			});
		}
		serverPort = readServerPort();
		HTMLRendererFixedLayout.setSoupServerPort(serverPort);
		HTMLRenderer.setSoupServerPort(serverPort);
	}

	/**
	 * Used by renderPage when the renderer finds its port closed while requests are still queued.
	 */
	private static void restartServer()
	{
		stopServer();
		startServer();
	}

	/**
	 * In service mode the process is not destroyed, only forgotten; the port goes back to -1 so
	 * open starts a new server.
	 */
	public static synchronized void stopServer()
	{
		if (serverProcess != null)
		{
			if (!PlatformUtils.runAsBookViewService())
				serverProcess.destroy();
			serverProcess = null;
			serverPort = -1L;
		}
	}

	// Waits up to ten seconds for the server to write its port file, then reads and deletes it.
	private static long readServerPort()
	{
		String portFilePath = PlatformUtils.getGenericLibPath((new StringBuilder()).append(touchLibsDir).append(File.separator).append(portFileName).toString());
		File portFile = new File(portFilePath);
		for (int i = 0; !portFile.exists() && i < 10; i++)
		{
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException interruptedexception) { }
			portFilePath = PlatformUtils.getGenericLibPath((new StringBuilder()).append(touchLibsDir).append(File.separator).append(portFileName).toString());
			portFile = new File(portFilePath);
		}

		long port = -1L;
		try
		{
			File file = new File(portFilePath);
			FileReader reader = new FileReader(file);
			BufferedReader bufferedreader = new BufferedReader(reader);
			// A missing first line makes parseLong throw NumberFormatException, which is caught,
			// so the method returns -1 as it does for a missing file.
			port = (int) Long.parseLong(bufferedreader.readLine());
			bufferedreader.close();
		}
		catch (FileNotFoundException filenotfoundexception) { }
		catch (IOException ioexception) { }
		catch (NumberFormatException numberformatexception) { }
		// The port file is deleted after each read, so a later call waits for a new file.
		portFile.delete();
		return port;
	}

	/**
	 * Reopens the book in the renderer after a server restart, but only when the renderer has no
	 * open URI, and then returns to savedPosition so the reader stays on the same page.
	 */
	private void openCurrentUri()
	{
		if (fixedLayout)
		{
			if (!HTMLRendererFixedLayout.hasOpenURI())
			{
				HTMLRendererFixedLayout.clearQueue();
				HTMLRendererFixedLayout.openUri(url, "PREVIEW$", viewWidth, viewHeight, !rightToLeft, bookInfo.getOrientationLock());
				navigator.setScreenBounds(viewWidth, viewHeight);
				HTMLRendererFixedLayout.gotoPosition(savedPosition);
			}
		} else
		if (!HTMLRenderer.hasOpenURI())
		{
			HTMLRenderer.clearQueue();
			HTMLRenderer.openUri(url, "PREVIEW$", viewWidth, viewHeight, marginX, marginY, fontSize, fontFamily);
			HTMLRenderer.gotoPosition(savedPosition);
		}
	}

	/**
	 * Runs the init executable on a background thread; waitForInit blocks rendering until that
	 * thread marks the service ready.
	 */
	private static void startInitProcess()
	{
		final String fileName = PlatformUtils.getGenericLibPath((new StringBuilder()).append(touchLibsDir).append(File.separator).append("webreaderinit.exe").toString());
		final ProcessRunner taskRunner = new ProcessRunner(Arrays.asList(new String[] { fileName }),
				true, true, PlatformUtils.getGenericLibPath(touchLibsDir));

		TaskRunner.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					Process process = taskRunner.start();
					process.waitFor();
					// Set even if the process exit code signals failure, the process fails to
					// start or the wait is interrupted.
					WebReader.serviceReady = true;
					if (process != null)
					{
						process.destroy();
					}
				}
				catch (IOException ioexception)
				{
					WebReader.serviceReady = true;
				}
				catch (InterruptedException interruptedexception)
				{
					WebReader.serviceReady = true;
				}
			}

		});
	}

	/**
	 * Polls every five seconds and has no time limit; an interrupt is printed and the wait goes
	 * on.
	 */
	private void waitForInit()
	{
		while (!serviceReady)
			try
			{
				Thread.sleep(5000L);
			}
			catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
	}

	@Override
	public boolean canGoNext()
	{
		// Reports whether a next page exists; in service mode it also moves currentPosition to the
		// next position as a side effect.
		if (fixedLayout && navigator != null)
		{
			if (navigator.isNextPageAvailable() && PlatformUtils.runAsBookViewService())
				currentPosition = nextPosition;
			return navigator.isNextPageAvailable();
		}
		else
			return nextAvailable;
	}

	/**
	 * Mirrors canGoNext: in service mode with a fixed layout book, a true answer also moves
	 * currentPosition to previousPosition.
	 */
	@Override
	public boolean canGoPrevious()
	{
		if (fixedLayout && navigator != null)
		{
			if (navigator.isPrevPageAvailable() && PlatformUtils.runAsBookViewService())
				currentPosition = previousPosition;
			return navigator.isPrevPageAvailable();
		}
		else
			return previousAvailable;
	}

	/**
	 * In service mode a fixed layout page turn only moves currentPosition to the next position
	 * taken from the renderer. Elsewhere the page state and scroll are reset and the renderer or
	 * navigator is asked to advance; in service mode a reflowable page is then rendered without
	 * drawing so currentPosition is refreshed.
	 */
	@Override
	public void gotoNextPage()
	{
		movingForward = true;
		if (fixedLayout && navigator != null)
		{
			if (usesBookView())
				currentPosition = nextPosition;
			else
			{
				resetPageState();
				navigator.nextPageInternal();
			}
		}
		else
		{
			resetPageState();
			resetScroll();
			HTMLRenderer.nextPage();
			if (usesBookView())
				renderPage(((Renderer) (null)), false, false);
		}
	}

	@Override
	public void gotoPreviousPage()
	{
		// Moves back one page, mirroring gotoNextPage with movingForward false.
		movingForward = false;
		if (fixedLayout && navigator != null)
		{
			if (usesBookView())
				currentPosition = previousPosition;
			else
			{
				resetPageState();
				navigator.previousPageInternal();
			}
		}
		else
		{
			resetPageState();
			resetScroll();
			HTMLRenderer.previousPage();
			if (usesBookView())
				renderPage(((Renderer) (null)), false, false);
		}
	}

	/**
	 * Jumps to the first guide item typed "toc". In service mode only currentPosition is set to
	 * that resource's position; otherwise gotoResource performs a full jump. Returns false when
	 * the book has no such item.
	 */
	@Override
	public boolean gotoToc()
	{
		if (bookInfo != null && bookInfo.getGuideItems().size() > 0)
		{
			ArrayList items = bookInfo.getGuideItems();
			for (int i = 0; i < items.size(); i++)
			{
				GuideItem item = (GuideItem)items.get(i);
				if ("toc".equals(item.getType()))
				{
					if (usesBookView())
						currentPosition = bookInfo.getResourcePosition(item.getResourceId());
					else
						gotoResource(item.getResourceId());
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void gotoFirstPage()
	{
		gotoPage(0);
	}

	@Override
	public int getCurrentEndPosition()
	{
		return pageEndPosition;
	}

	@Override
	public int getMaxPosition()
	{
		return ((HTMLPosition)bookInfo.getMaxPosition()).getOffset();
	}

	/**
	 * Always draws; page elements are read only outside service mode.
	 */
	@Override
	public void drawPage(Renderer renderer)
	{
		renderPage(renderer, true, !usesBookView());
	}

	private boolean usesBookView()
	{
		return enabled && PlatformUtils.runAsBookViewService();
	}

	/**
	 * Renders the current page, making at most two attempts. Each attempt first restarts the
	 * server and reopens the book if the renderer's port is closed while requests are queued.
	 * Success means the renderer returned true (service mode, no file) or the image file exists.
	 * When drawPage is set, the image is drawn, elements are read if getElements is also set, and
	 * tap areas and fixed layout overlays follow. Without drawPage, only element reading runs, and
	 * a false getElements just refreshes positions.
	 */
	public void renderPage(Renderer renderer, boolean drawPage, boolean getElements)
	{
		if (!renderEnabled)
			return;
		if (viewWidth == 0 || viewHeight == 0)
			return;
		boolean rendered = false;

		waitForInit();
		String s = (new StringBuilder()).append(String.valueOf((new Date()).getTime())).append(".png").toString();
		// Outside service mode the renderer writes the page image to a fixed file in the book's
		// directory; in service mode s becomes null and image bytes are used instead.
		s = (new StringBuilder()).append(bookDirectory).append(File.separator).append("a.png").toString();
		boolean bookViewService = PlatformUtils.runAsBookViewService();
		if (bookViewService)
		{
			HTMLRenderer.setFileResponse(true);
			HTMLRendererFixedLayout.setFileResponse(true);
			s = null;
		}
		int renderAttempts = 0;
		do
		{
			rendered = false;

			if (fixedLayout)
			{
				if (HTMLRendererFixedLayout.isPortClosed() && !HTMLRendererFixedLayout.isRQEmpty())
				{
					restartServer();
					openCurrentUri();
				}

				// The second argument works out to drawPage || getElements, so the renderer
				// produces output when either drawing or element data is wanted.
				rendered = HTMLRendererFixedLayout.drawPage(s,	drawPage ? drawPage : getElements);

			} else
			{
				if (HTMLRenderer.isPortClosed() && !HTMLRenderer.isRQEmpty())
				{
					restartServer();
					openCurrentUri();
				}

				rendered = HTMLRenderer.drawPage(s, drawPage ? drawPage : getElements);

			}
			if (s == null && rendered || s != null && (new File(s)).exists())
			{
				// After the first successful render, delayed loading is switched off and stored in
				// the property store, so later opens start the server early.
				if (useDelayLoad() && propertyStore != null)
				{
					propertyStore.putValue("WEBREADER_DELAYLOAD", "false");
					delayLoad = false;
				}
				break;
			}
			// On a failed attempt with delayed loading, the renderer queue is cleared before the
			// retry, so the second attempt does not replay old requests.
			if (useDelayLoad())
				if (fixedLayout)
				{
					HTMLRendererFixedLayout.clearQueue();
				} else
				{
					HTMLRenderer.clearQueue();
				}
		} while (++renderAttempts < 2);
		if (drawPage)
		{
			byte imgData[] = fixedLayout ? HTMLRendererFixedLayout.getPageImage() : HTMLRenderer.getPageImage();
			if (imgData != null)
			{
				// With a file path, the path is passed to drawText; in service mode the raw bytes
				// go to drawBytes. Both use the layout's unzoomed scaled size and the page offset.
				if (s != null)
					renderer.drawText(s, readerLayout.getScaledSize(landscapeView, false).width, readerLayout.getScaledSize(landscapeView, false).height, offsetX, offsetY);
				else
					renderer.drawBytes(imgData, readerLayout.getScaledSize(landscapeView, false).width, readerLayout.getScaledSize(landscapeView, false).height, offsetX, offsetY);

				if (getElements)
				{
					if (fixedLayout)
					{
						readFixedLayoutPageElements(getElements);
					} else
					{
						readPageElements(getElements);
					}
				}
				// Page rectangle in screen coordinates; the overlays below are drawn relative to
				// it.
				Rectangle pageRect = new Rectangle(offsetX, offsetY, viewWidth, viewHeight);
				drawTapAreas(renderer, pageRect, offsetX, offsetY);
				if (fixedLayout)
				{
					drawPanelIndicator(renderer, pageRect, offsetX, offsetY);
					if (navigator != null && navigator.getScreenInfo() != null && navigator.getScreenInfo().isBlankPage(bookInfo))
						drawBlankPageDots(renderer, pageRect, offsetX, offsetY);
					if (navigator.getScreenInfo().isZoomed())
						computeZoomAreas(renderer, pageRect, offsetX, offsetY);
				}
			}
			else
			{
				System.out.println("imgData is null");
				throw new RuntimeException("Failed to render page through eInk KF8 stack");
			}
		} else
		{
			if (fixedLayout)
			{
				readFixedLayoutPageElements(getElements);
			} else
			{
				readPageElements(getElements);
			}
		}
	}

	/**
	 * Draws a small filled box in the bottom right corner when virtual panel mode is on, or when
	 * panel mode shows the page. In portrait it is 22 by 30, placed 37 from the right and 45 from
	 * the bottom; in landscape the sizes are swapped.
	 */
	private void drawPanelIndicator(Renderer renderer, Rectangle rect, int xOffset, int yOffset)
	{
		if (!fixedLayout)
			return;
		if (navigator.isVirtualPanelMode() || navigator.isPanelMode() && navigator.isShowPageInPanelMode())
		{
			Rectangle indicator = null;
			if (rect.width < rect.height)
				indicator = new Rectangle(rect.width - 37, rect.height - 45, 22, 30);
			else
				indicator = new Rectangle(rect.width - 45, rect.height - 37, 30, 22);
			int width, height;
			width = indicator.width;
			height = indicator.height;
			indicator.x += xOffset;
			indicator.y += yOffset;

			renderer.fillRect(new Rectangle(indicator.x, indicator.y, width,
					height));
			// Marks the current virtual panel with a half-size outline inside the box: panel 1 top
			// right, 3 bottom right, 4 bottom left, 5 full-width top half, 6 full-width bottom
			// half; other non-negative values leave the top-left quarter.
			if (navigator.isVirtualPanelMode())
			{
				int currentPanel = navigator.getCurrentVirtualPanel();
				int rectWidth = width / 2;
				int rectHeight = height / 2;
				if (currentPanel >= 0)
				{
					switch (currentPanel)
					{
						case 1:
							indicator.x += width / 2;
							break;

						case 3:
							indicator.x += width / 2;
							indicator.y += height / 2;
							break;

						case 4:
							indicator.y += height / 2;
							break;

						case 5:
							rectWidth *= 2;
							break;

						case 6:
							rectWidth *= 2;
							indicator.y += height / 2;
							break;
					}
					renderer.drawRect(new Rectangle(indicator.x, indicator.y,
							rectWidth, rectHeight));
				}
			}
		}
	}

	/**
	 * Sets four 15-pixel pan strips: left and right halves along the bottom edge, and top and
	 * bottom halves along the right edge. hitTapArea maps them to zones 1 to 4, which pan the
	 * page.
	 */
	private void computeZoomAreas(Renderer renderer, Rectangle rect, int xOffset, int yOffset)
	{
		leftTapArea = null;
		rightTapArea = null;
		topTapArea = null;
		bottomTapArea = null;
		leftTapArea = new Rectangle(xOffset, (yOffset + rect.height) - 15,
				rect.width / 2, 15);
		rightTapArea = new Rectangle(xOffset + rect.width / 2, (yOffset + rect.height) - 15,
				rect.width / 2, 15);
		topTapArea = new Rectangle((xOffset + rect.width) - 15, yOffset, 15,
				rect.height / 2);
		bottomTapArea = new Rectangle((xOffset + rect.width) - 15, yOffset + rect.height / 2,
				15, rect.height / 2);
	}

	/**
	 * Draws grey 20-pixel strips for table scrolling and stores them as leftTapArea and
	 * rightTapArea for hitNavArea. A horizontal table gets full-height strips at the left and
	 * right edges; a vertical table gets full-width strips at the top and bottom.
	 */
	private void drawTapAreas(Renderer renderer, Rectangle rect, int xOffset, int yOffset)
	{
		leftTapArea = null;
		rightTapArea = null;
		int width, height, x, y;
		if (canScrollTable(true))
		{
			width = 20;
			height = 20;
			x = xOffset;
			y = yOffset;
			if (verticalTable)
				width = rect.width;
			else
				height = rect.height;
			renderer.highlight(new Rectangle(x, y, width, height),	Renderer.HighlightColor.GRAY);
			leftTapArea = new Rectangle(x, y, width, height);
		}
		if (canScrollTable(false))
		{
			width = 20;
			height = 20;
			x = xOffset;
			y = yOffset;
			if (verticalTable)
			{
				y += rect.height - 20;
				height = rect.width;
			} else
			{
				x += rect.width - 20;
				width = rect.height;
			}
			// Width and height are passed in swapped order, so for a horizontal table the strip is
			// 20 wide and rect.height tall; for a vertical table it is rect.width wide and 20
			// tall.
			renderer.highlight(new Rectangle(x, y, height, width), Renderer.HighlightColor.GRAY);
			rightTapArea = new Rectangle(x, y, height, width);
		}
	}

	/**
	 * Draws five grey dots 50 pixels apart, centred horizontally and 20 pixels above the bottom of
	 * the page, to mark a blank fixed layout page.
	 */
	private void drawBlankPageDots(Renderer renderer, Rectangle rect, int xOffset, int yOffset)
	{
		int y = (yOffset + rect.height) - 20;
		int x = xOffset + rect.width / 2;
		renderer.highlightRegion(x, y, 10, 10, 0, 360, Renderer.HighlightColor.GRAY);
		int delta = 0;
		for (int i = 0; i < 2; i++)
		{
			delta += 50;
			renderer.highlightRegion(x + delta, y, 10, 10, 0, 360, Renderer.HighlightColor.GRAY);
			renderer.highlightRegion(x - delta, y, 10, 10, 0, 360, Renderer.HighlightColor.GRAY);
		}

	}

	/**
	 * Only the orientation of the arguments matters: the width and height are replaced by the
	 * device profile's scaled size for that orientation. For reflowable books updateDimensions
	 * then swaps in fixed view sizes and margins before the renderer gets its bounds.
	 */
	@Override
	public void setPageSize(int width, int height)
	{
		landscapeView = width > height;
		int w = DeviceProfile.paperwhiteProfile.getScaledSize(landscapeView, false).width;
		int ha = DeviceProfile.paperwhiteProfile.getScaledSize(landscapeView, false).height;
		if (width != w || height != ha)
		{
			width = w;
			height = ha;
		}
		viewWidth = width;
		viewHeight = height;
		if (fixedLayout)
		{
			offsetY = 0;
			offsetX = 0;
			HTMLRendererFixedLayout.setBounds(width, height);
			// navigator is only set for fixed layout books after open, so this branch needs an
			// open fixed layout book.
			navigator.setScreenBounds(width, height);

		} else
		{
			updateDimensions();
			HTMLRenderer.setBounds(viewWidth, viewHeight, marginX, marginY);
		}
	}

	@Override
	public boolean setDefaultParagraphSpacing(int spacing)
	{
		return false;
	}

	@Override
	public void enableHighResolutionImages(boolean nightMode)
	{

	}

	@Override
	public boolean setDefaultParagraphIndentation(int page)
	{
		return false;
	}

	private float getFontSize()
	{
		return fontSize;
	}

	/**
	 * Converts the requested size to a scale using the layout, the book's language and the MOBI_8
	 * format. It acts only when the scale changes, clearing page state and scroll because the text
	 * reflows; fixed layout pages keep their rendering and only the stored value changes.
	 */
	@Override
	public void setFontSize(float fontSize)
	{
		float fontScale = readerLayout.getFontSize(fontSize, LanguageTag.fromLCID(getLanguageCode()), ContentFormat.MOBI_8);
		if (fontScale != getFontSize())
		{
			resetPageState();
			resetScroll();
			if (!fixedLayout)
				HTMLRenderer.setFontSize(fontScale);
			fontSize = fontScale;
		}
	}

	@Override
	public boolean selectFont(String family)
	{
		// Sets the font family; getFontName returns the current family, so an unchanged family
		// returns false.
		if (getFontName().equals(family))
			return false;
		resetPageState();
		resetScroll();
		if (!fixedLayout)
			HTMLRenderer.setFontFamily(family);
		fontFamily = family;
		return true;
	}

	/**
	 * Hit tests the link elements of each page shown on screen and uses only the first link of the
	 * first element hit. Only link type 3 stores its value in linkUrl and counts as a hit.
	 */
	private boolean hitLinkObject(int x, int y)
	{
		HTMLFixedLayoutScreenInfo screenInfo = navigator.getScreenInfo();
		if (screenInfo != null)
		{
			HTMLFixedLayoutPageInfo pageInfo[] = screenInfo.getPageInfo();
			if (pageInfo == null)
				return false;
			for (int i = 0; i < pageInfo.length; i++)
			{
				HTMLElement linkElements[] = pageInfo[i].getLinkElements();
				if (linkElements.length > 0)
				{
					HitTester hittester = new HitTester(linkElements);
					HTMLElement hitElem = (HTMLElement)hittester.hitTest(x, y);
					if (hitElem != null)
					{
						HTMLLinkObject linkobject = (HTMLLinkObject)hitElem.getLinks().get(0);
						if (linkobject.getLinkType() == 3)
						{
							linkUrl = linkobject.getLinkObjectValue();
							return true;
						}
					}
				}
			}

		}
		return false;
	}

	/**
	 * Returns 1 when a link or a table scroll strip took the tap, 2 when a fixed layout pan strip
	 * did, and -1 when nothing did. Links are checked before tap areas, so a link under a strip
	 * wins.
	 */
	private int handleTap(int x, int y, boolean swipe, boolean longtap)
	{
		touchHandled = false;
		if (fixedLayout && hitLinkObject(x, y))
			return 1;
		if (hitTestLinks(x, y))
			return 1;
		int zone = 0;
		if (fixedLayout)
		{
			zone = hitTapArea(x, y);
			panByTapArea(zone);
			if (zone != 0)
				return 2;
		}
		zone = hitNavArea(x, y);
		if (zone == 0)
			return -1;
		// Zone -1 is the left strip and scrolls the table left; zone 1 is the right strip and
		// scrolls it right.
		touchHandled = true;
		switch (zone)
		{
		case -1:
			scrollTable(true);
			break;

		case 1:
			scrollTable(false);
			break;
		}
		return 1;
	}

	private int hitTapArea(int x, int y)
	{
		if (leftTapArea != null && leftTapArea.contains(x, y))
			return 1;
		if (rightTapArea != null && rightTapArea.contains(x, y))
			return 2;
		if (topTapArea != null && topTapArea.contains(x, y))
			return 3;
		if (bottomTapArea != null && bottomTapArea.contains(x, y))
			return 4;
		else
			return 0;
	}

	/**
	 * Pans the fixed layout page by 25 pixels in the direction of the zone: 1 left, 2 right, 3 up,
	 * 4 down. Zone 0 does nothing and leaves touchHandled as it was.
	 */
	private void panByTapArea(int zone)
	{
		if (!fixedLayout || navigator == null)
			return;
		if (zone != 0)
			touchHandled = true;
		switch (zone)
		{
		case 1:
			navigator.panPage(-25, 0, false);
			break;

		case 2:
			navigator.panPage(25, 0, false);
			break;

		case 3:
			navigator.panPage(0, -25, false);
			break;

		case 4:
			navigator.panPage(0, 25, false);
			break;
		}
	}

	private int hitNavArea(int x, int y)
	{
		if (!fixedLayout)
		{
			// Adds back the offset subtracted in the public handleTap, because the nav strips are
			// stored in screen coordinates.
			x += offsetX;
			y += offsetY;
		}
		if (leftTapArea != null && leftTapArea.contains(x, y))
			return -1;
		if (rightTapArea != null && rightTapArea.contains(x, y))
			return 1;
		else
			return 0;
	}

	@Override
	public String getExternalLink()
	{
		return linkUrl;
	}

	@Override
	public boolean isSearching()
	{
		if (internalLink != null)
		{
			gotoResource(internalLink);
			return true;
		} else
		{
			return false;
		}
	}

	@Override
	public boolean isTapHandled()
	{
		return touchHandled;
	}

	@Override
	public byte[] getImageData()
	{
		return linkData;
	}

	@Override
	public boolean open(String contentFilename, String pid, boolean flag)
			throws BookException, BookFormatException
	{
		if (!PlatformUtils.runAsBookViewService())
			bookMetadata = new BookMetadata(contentFilename, bookSource);
		// Without delayed loading the server starts here, unless a port is already known from an
		// earlier start.
		if (!useDelayLoad() && serverPort == -1L)
			startServer();
		File f = new File(contentFilename);
		String path = f.getAbsolutePath();
		// The book's directory is where renderPage writes the page image outside service mode.
		bookDirectory = new File(path).getParent();

		url = (new StringBuilder()).append("file://").append(path.replace('\\', '/')).toString();
		resetPageState();
		resetScroll();
		bookInfo = new HTMLBook(path, pid);
		fontFamily = DeviceProfile.paperwhiteProfile.chooseFonts(bookInfo.getLocaleId(), bookInfo.getFontFamilyHint(), bookInfo.getFontStyleHint());
		fixedLayout = bookInfo.isFixedLayout();
		rightToLeft = isBookRightToLeft();
		panelEnabled = bookInfo.hasPanelView();
		canZoomPanels = panelEnabled && !bookInfo.isComic();
		if (fixedLayout)
		{
			// The navigator is built with the current view size, so setPageSize should run before open
			// for fixed layout books.
			navigator = new HTMLFixedLayoutBookNavigator(viewWidth, viewHeight);
			navigator.open(bookInfo);
			navigator.setScreenBounds(viewWidth, viewHeight);
			HTMLRendererFixedLayout.openUri(url, pid, viewWidth, viewHeight,	!rightToLeft, bookInfo.getOrientationLock());
			HTMLRendererFixedLayout.setFilePath(contentFilename);
		} else
		{
			updateDimensions();
			HTMLRenderer.openUri(url, pid, viewWidth, viewHeight, marginX,
					marginY, fontSize, fontFamily);
			HTMLRenderer.setFilePath(contentFilename);
		}
		renderEnabled = true;
		return true;
	}

	/**
	 * Sets fixed view sizes, page offsets and margins for reflowable books from the current
	 * orientation. Zoomable books get a smaller view, 924x718 or 658x984, offset 50,20 with
	 * margins 50,10; others get 1024x678 or 758x944, offset 0,40 with margins of 50.
	 */
	private void updateDimensions()
	{
		boolean isLandscape = viewWidth > viewHeight;
		if (isZoomable())
		{
			if (isLandscape)
			{
				viewWidth = 924;
				viewHeight = 718;
				offsetX = 50;
				offsetY = 20;
			} else
			{
				viewWidth = 658;
				viewHeight = 984;
				offsetX = 50;
				offsetY = 20;
			}
			marginX = 50;
			marginY = 10;
		} else
		{
			marginX = 50;
			marginY = 50;
			if (isLandscape)
			{
				viewWidth = 1024;
				viewHeight = 678;
				offsetX = 0;
				offsetY = 40;
			} else
			{
				viewWidth = 758;
				viewHeight = 944;
				offsetX = 0;
				offsetY = 40;
			}
		}
	}

	private boolean isBookRightToLeft()
	{
		// Layout flag bit 0 set means left to right.
		if ((bookInfo.getLayoutFlags() & 1) != 0)
			return false;
		else
			return true;
	}

	/**
	 * Layout flag value 2 marks the book as not zoomable; without an open book the result is
	 * false.
	 */
	@Override
	public boolean isZoomable()
	{
		if (bookInfo == null)
			return false;
		if ((bookInfo.getLayoutFlags() & 2) != 0)
			return false;
		else
			return true;
	}

	/**
	 * Outside service mode the renderer's URI and book are closed first. Clearing fixedLayout
	 * afterwards makes later calls take the reflowable branches.
	 */
	@Override
	public void release()
	{
		pageCache.clear();
		if (!PlatformUtils.runAsBookViewService())
			if (fixedLayout)
			{
				HTMLRendererFixedLayout.closeUri();
				HTMLRendererFixedLayout.closeBook();
			} else
			{
				HTMLRenderer.closeURI();
				HTMLRenderer.closeBook();
			}
		stopServer();
		fixedLayout = false;
	}

	/**
	 * Jumps to the given position; in service mode it also reads the new page's elements.
	 */
	@Override
	public void gotoPosition(int position)
	{
		resetPageState();
		System.out.println("Goto position"+position);
		if (fixedLayout)
			navigator.goToInternalPosition(position);
		else
		{
			resetScroll();
			HTMLRenderer.gotoPosition(position);
		}
		if (usesBookView())
			renderPage(((Renderer) (null)), false, true);
	}

	/**
	 * Asks the renderer to move to its stored reading location. Unlike gotoPosition, it renders
	 * nothing, so page data stays pending until the next render.
	 */
	public void gotoSavedPosition()
	{
		resetPageState();
		if (fixedLayout)
			HTMLRendererFixedLayout.gotoSRL();
		else
		{
			resetScroll();
			HTMLRenderer.gotoSRL();
		}
	}

	public void gotoPage(int i)
	{
		// Page numbers are grouped 100 per location, so i=250 gives location 2; values below 100
		// go to location 1.
		int index = i / pagesPerLocation;
		if (index <= 0)
			index = 1;
		int pos = (int)bookInfo.getPositionForPage(index);
		if (pos < 0)
			return;
		else
			gotoPosition(pos);
	}

	/**
	 * Jumps to the first guide item typed "text" and returns true. If the guide has no such item,
	 * it goes to the saved position; if there are no guide items, it goes to location 1 through
	 * gotoPage(100). Both fallbacks return false.
	 */
	@Override
	public boolean gotoStartReading(boolean assumeVisualLocale)
	{
		if (bookInfo != null && bookInfo.getGuideItems().size() > 0)
		{
			ArrayList items = bookInfo.getGuideItems();
			for (int i = 0; i < items.size(); i++)
			{
				GuideItem item = (GuideItem)items.get(i);
				if ("text".equals(item.getType()))
				{
					gotoResource(item.getResourceId());
					return true;
				}
			}

			gotoSavedPosition();
			if (usesBookView())
				renderPage(((Renderer) (null)), false, false);
		} else
		{
			gotoPage(1 * pagesPerLocation);
		}
		return false;
	}

	@Override
	public int getTotalPages()
	{
		return 0;
	}

	@Override
	public ContentElement getBookInfo()
	{
		return new ContentElement(bookMetadata);
	}

	@Override
	public int getCurrentStartPosition()
	{
		return currentPosition;
	}

	@Override
	public void setFontFamily(String fontFamily)
	{
	}

	@Override
	public void setPadding(int padding)
	{
	}

	@Override
	public void setMarginBottom(int margin)
	{
	}

	@Override
	public void setMarginTop(int margin)
	{
	}

	/**
	 * Recomputes overflow on each call, so the answer follows the latest table bounds; maxScroll
	 * only grows until resetScroll clears it.
	 */
	@Override
	public boolean canScrollTable(boolean left)
	{
		computeOverflow();
		if (left)
			return canScrollLeft();
		else
			return canScrollRight();
	}

	@Override
	public void scrollTable(boolean left)
	{
		if (left)
			scrollLeft();
		else
			scrollRight();
	}

	@Override
	public void setInverted(boolean inverted)
	{
	}

	@Override
	public void clearHighlights()
	{
	}

	/**
	 * Parses the fixed layout renderer's JSON page data into navigator state, positions and panel
	 * links. A false flag only refreshes the three positions and leaves the page pending. Any
	 * exception while parsing also leaves it pending, so a later call tries again.
	 */
	private void readFixedLayoutPageElements(boolean flag)
	{
		if (!pageElementsPending)
			return;
		if (!flag)
		{
			currentPosition = HTMLRendererFixedLayout.getCurrentPosition();
			nextPosition = HTMLRendererFixedLayout.getCurrentNextPosition();
			previousPosition = HTMLRendererFixedLayout.getCurrentPreviousPosition();
			return;
		}
		try
		{
			byte pageElements[] = HTMLRendererFixedLayout.getPageElements();
			if (pageElements == null || pageElements.length == 0)
				return;
			ByteArrayInputStream is = new ByteArrayInputStream(pageElements);
			HTMLJSONPageElementReader reader = new HTMLJSONPageElementReader(bookInfo, is);
			navigator.setScreenBounds(viewWidth, viewHeight);
			navigator.setViewingPageInfo(reader.isNextPageAvailable(), reader.isPreviousPageAvailable(),
							reader.getPages(), reader.getMagnifiedVirtualPanel());

			// In service mode the start position comes from the renderer rather than from the
			// parsed page data.
			currentPosition = PlatformUtils.runAsBookViewService() ? HTMLRendererFixedLayout.getCurrentPosition() : reader.getPageStartPosition();
			pageEndPosition = reader.getPageEndPosition();
			nextPosition = HTMLRendererFixedLayout.getCurrentNextPosition();
			previousPosition = HTMLRendererFixedLayout.getCurrentPreviousPosition();
			nextAvailable = reader.isNextPageAvailable();
			previousAvailable = reader.isPreviousPageAvailable();
			zoomed = reader.isZoomed();
		}
		catch (Exception _ex)
		{
			return;
		}
		pageElementsPending = false;
		// Builds one ToggleLink per panel, named by its start position and panel number, so a
		// panel starting at 1200 with number 3 becomes "1200,3"; the link gets each bounds
		// rectangle of the panel.
		highlights = new ArrayList();
		HTMLFixedLayoutPageInfo pageInfo[] = navigator.getScreenInfo().getPageInfo();
		for (int i = 0; i < pageInfo.length; i++)
		{
			HTMLPanelElement panelElem[] = pageInfo[i].getPanelElements();
			for (int j = 0; j < panelElem.length; j++)
			{
				Link2 link = new ToggleLink((new StringBuilder()).append(panelElem[j].getStartPosition().getValue()).append(",").append(
						panelElem[j].getPanelNumber()).toString());
				for (int k = 0; k < panelElem[j].getBoundsCount(); k++)
					link.addBounds(panelElem[j].getBounds(k));

				highlights.add(link);
			}

		}

	}

	/**
	 * Parses the reflowable renderer's page data line by line into word lists, line bounds, line
	 * texts, table bounds and link highlights, then derives the page's start and end positions. A
	 * false flag only refreshes currentPosition.
	 */
	private void readPageElements(boolean flag)
	{
		if (!pageElementsPending)
			return;
		if (!flag)
		{
			currentPosition = HTMLRenderer.getCurrentPosition();
			return;
		}
		try
		{
			pageElements = HTMLRenderer.getPageElements();
			if (pageElements == null)
				return;
			HTMLPageElementReader reader = new HTMLSSVPageElementReader(bookInfo, pageElements);
			currentPosition = 0;
			pageEndPosition = 0;
			pageCount = 0;
			pageLines = new ArrayList();
			pageBounds = new ArrayList();
			pageTexts = new ArrayList();
			pageLinks = new ArrayList();
			tableBounds = new ArrayList();
			highlights = new ArrayList();
			verticalTable = false;
			// gotoNextLine returns 0 for a line of elements, 1 for page availability data and -1
			// at the end of the data.
			for (int pageElementState = reader.gotoNextLine(); pageElementState != -1; pageElementState = reader.gotoNextLine())
			{
				if (pageElementState == 0)
				{
					StringBuffer pageText = new StringBuffer();
					ItemList wordList = ItemList.create();
					Rectangle bounds = null;
					int maxHeight = -1;
					HTMLElement pageElem;
					while ((pageElem = (HTMLElement)reader.readNextElement()) != null)
					{
						if (pageElem.isTable())
						{
							tableBounds.add(pageElem.getElementMetrics().bounds);
							// Each table sets verticalTable from its own orientation, so the last
							// table read decides the direction for the whole page.
							verticalTable = !pageElem.isHorizontal();
						} else
						{
							pageText.append(pageElem.getWord());
							pageText.append(" ");
							wordList.addItem(pageElem);
							if (maxHeight < pageElem.getElementMetrics().bounds.height)
								maxHeight = pageElem.getElementMetrics().bounds.height;
						}
						if (!pageElem.hasLinks())
							continue;
						List links = pageElem.getLinks();
						for (int i = 0; i < links.size(); i++)
						{
							HTMLLinkObject hyperLink = (HTMLLinkObject)links.get(i);
							if (hyperLink.isImage())
								continue;
							Link2 link = null;
							// Link bounds are moved by the page offset into screen coordinates,
							// while word bounds keep page coordinates.
							Rectangle linkBounds = new Rectangle(pageElem.getElementMetrics().bounds);
							linkBounds.x += offsetX;
							linkBounds.y += offsetY;
							// Type 1 links become internal links to the resolved resource position
							// and type 3 links become external links; any other type is not added
							// to highlights.
							if (hyperLink.getLinkType() == 1)
								link = new InternalLink(bookInfo.getResourcePosition(hyperLink.getLinkObjectValue()));
							else
							if (hyperLink.getLinkType() == 3)
								link = new ExternalLink(hyperLink.getLinkObjectValue());
							if (link != null)
							{
								link.setStart(pageElem.getStartPosition().getValue().intValue());
								link.setEnd(pageElem.getEndPosition().getValue().intValue());
								link.addBounds(linkBounds);
								highlights.add(link);
							}
						}

					}
					// A line with no words, such as one holding only tables, is not added, so the
					// parallel lists stay aligned and every stored line has bounds.
					if (wordList.size() > 0 && maxHeight >= 0)
					{
						((HTMLElement)wordList.getItem(0)).getElementMetrics();
						bounds = computeBounds(wordList);
						pageBounds.add(bounds);
						pageTexts.add(pageText.toString());
						pageLines.add(wordList);
						pageCount++;
					}
				}
				if (pageElementState == 1)
				{
					nextAvailable = reader.checkPageAvail(true);
					previousAvailable = reader.checkPageAvail(false);
				}
			}

			if (pageLines.size() > 0)
			{
				currentPosition = findFirstPosition((ItemList)pageLines.get(0));
				// savedPosition is what openCurrentUri returns to after a server restart.
				savedPosition = currentPosition;
				pageEndPosition = findLastPosition((ItemList)pageLines.get(pageLines.size() - 1));
			}
			reader.close();
		}
		catch (IOException _ex) { }
		// An IOException while reading also ends here, so a page whose data failed to read is not
		// retried until page state is reset.
		pageElementsPending = false;
	}

	/**
	 * Returns the union of all word bounds in the line, or null for a null or empty list. Words at
	 * (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
	 */
	Rectangle computeBounds(ItemList words)
	{
		Rectangle bounds = null;
		if (words == null || words.size() == 0)
			return bounds;
		PageElement word = words.getItem(0);
		Rectangle textBounds = word.getElementMetrics().bounds;
		for (int i = 1; i < words.size(); i++)
		{
			word = words.getItem(i);
			textBounds = textBounds.union(word.getElementMetrics().bounds);
		}

		bounds = textBounds;
		return bounds;
	}

	/**
	 * Returns the smallest start offset among the items, or 0 when there are none; offsets 40, 35
	 * and 50 give 35. findLastPosition does the same with the largest end offset.
	 */
	private int findFirstPosition(ItemList items)
	{
		int pos = 0;
		if (items == null || items.size() == 0)
			return pos;
		for (int i = 0; i < items.size(); i++)
		{
			HTMLElement elem = (HTMLElement)items.getItem(i);
			int mypos = ((HTMLPosition)elem.getStartPosition()).getOffset();
			if (i == 0)
				pos = mypos;
			else
				pos = Math.min(pos, mypos);
		}

		return pos;
	}

	private int findLastPosition(ItemList items)
	{
		int pos = 0;
		if (items == null || items.size() == 0)
			return pos;
		for (int i = 0; i < items.size(); i++)
		{
			HTMLElement elem = (HTMLElement)items.getItem(i);
			int mypos = ((HTMLPosition)elem.getEndPosition()).getOffset();
			if (i == 0)
				pos = mypos;
			else
				pos = Math.max(pos, mypos);
		}

		return pos;
	}

	/**
	 * Called before every move; the next render parses elements again. Both directions are marked
	 * available until that parse says otherwise.
	 */
	private void resetPageState()
	{
		pageElementsPending = true;
		currentPosition = 0;
		pageEndPosition = 0;
		pageCount = 0;
		nextPosition = 0;
		previousPosition = 0;
		pageLines = null;
		pageBounds = null;
		pageTexts = null;
		pageLinks = null;
		tableBounds = null;
		nextAvailable = true;
		previousAvailable = true;
		pageModeLevel = 0;
		searchText = null;
		pageMode = false;
	}

	@Override
	public int getLanguageCode()
	{
		return bookInfo.getLocaleId();
	}

	private boolean canScrollLeft()
	{
		return scrollable && scrollOffset > 0;
	}

	private boolean canScrollRight()
	{
		return scrollable && scrollOffset < maxScroll;
	}

	/**
	 * Clears the scroll range. The renderer is told to scroll back to 0 only if an earlier scroll
	 * call is still pending, which avoids an extra request.
	 */
	private void resetScroll()
	{
		scrollOffset = 0;
		scrollable = false;
		maxScroll = 0;
		if (scrollPending)
		{
			scrollPending = false;
			if (!fixedLayout)
				HTMLRenderer.scrollHorizontally(0);
		}
	}

	/**
	 * Moves left by at most scrollStep, stopping at 0: an offset of 250 becomes 150, and an offset
	 * of 50 becomes 0. The page state is reset so the scrolled page is parsed again.
	 */
	public boolean scrollLeft()
	{
		int delta;

		if (scrollOffset > 0)
		{
			delta = scrollOffset <= scrollStep ? scrollOffset : scrollStep;
			scrollOffset -= delta;
			resetPageState();
			if (!fixedLayout)
			{
				scrollPending = true;
				HTMLRenderer.scrollHorizontally(scrollOffset);
			}
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Moves right by at most scrollStep without passing maxScroll: with maxScroll 230 and offset
	 * 200, the offset becomes 230.
	 */
	public boolean scrollRight()
	{
		int delta;
		if (maxScroll > scrollOffset)
		{
			delta = maxScroll - scrollOffset > scrollStep ? scrollStep : maxScroll - scrollOffset;
			scrollOffset += delta;
			resetPageState();
			if (!fixedLayout)
			{
				scrollPending = true;
				HTMLRenderer.scrollHorizontally(scrollOffset);
			}
			return true;
		} else
		{
			return false;
		}
	}

	// Finds how far tables extend past the screen edge to allow horizontal scrolling.
	public void computeOverflow()
	{
		if (tableBounds == null)
			return;
		landscape = viewWidth > viewHeight;
		int w = DeviceProfile.paperwhiteProfile.getScaledSize(landscape, false).width;
		int h = DeviceProfile.paperwhiteProfile.getScaledSize(landscape, false).height;
		Rectangle rect;

		for (Iterator iterator = tableBounds.iterator(); iterator.hasNext(); )
		{
			rect = ((Rectangle)iterator.next());
			// With a scaled width of 758, a horizontal table at x=100 that is 900 wide overflows
			// by 242, and maxScroll becomes at least 242.
			if (!verticalTable && rect.x + rect.width > w || verticalTable && rect.y + rect.height > h)
			{
				scrollable = true;
				int overflow = 0;
				// Vertical tables take the vertical overflow and horizontal tables the horizontal
				// one.
				if (verticalTable)
					overflow = (rect.y + rect.height) - h;
				else
					overflow = (rect.x + rect.width) - w;
				if (overflow > maxScroll)
					maxScroll = overflow;
			}
		}

	}

	/**
	 * Clears the previous link result, then finds the word under the point and reads its links.
	 * The first image link is preferred; otherwise the word's first link is used. Type 3 stores an
	 * external URL, type 2 loads resource bytes (SVG resources are rendered through the server
	 * port), and any other type stores an internal resource id.
	 */
	private boolean hitTestLinks(int x, int y)
	{
		List links = null;
		linkUrl = null;
		internalLink = null;
		linkData = null;
		touchedElement = findElementAt(x, y);
		if (touchedElement == null)
			return false;
		links = touchedElement.getLinks();
		if (links.size() > 0)
		{
			ContentLink rep = (ContentLink)links.get(0);
			boolean findImage = true;
			for (Iterator iterator = links.iterator(); iterator.hasNext();)
			{
				ContentLink linkObject = (ContentLink)iterator.next();
				if (findImage && linkObject.isImage() || !findImage && !linkObject.isImage())
				{
					rep = linkObject;
					break;
				}
			}

			if (rep != null)
			{
				HTMLLinkObject hyperLink = (HTMLLinkObject)rep;
				if (hyperLink.getLinkType() == 3)
					linkUrl = hyperLink.getLinkObjectValue();
				else
				if (hyperLink.getLinkType() == 2)
				{
					String link = hyperLink.getLinkObjectValue();
					if (link.indexOf("mime=image/svg+xml") >= 0)
						linkData = bookInfo.renderSvg(link, serverPort);
					else
						linkData = bookInfo.getResourceData(link);
				} else
				{
					internalLink = hyperLink.getLinkObjectValue();
				}
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return false;
		}
	}

	/**
	 * Resolves the resource id to a position and jumps there with gotoPosition.
	 */
	private void gotoResource(String resourceId)
	{
		resetPageState();
		gotoPosition(bookInfo.getResourcePosition(resourceId));
	}

	/**
	 * Finds the line whose bounds contain the point, then the word in it. If no word in that line
	 * contains the point, the loop ends on the line's last word, which is returned; null means no
	 * line matched.
	 */
	private PageElement findElementAt(int x, int y)
	{
		PageElement elem = null;
		int lineNum = -1;
		if (pageBounds != null)
		{
			for (int i = 0; i < pageBounds.size(); i++)
				if (((Rectangle)pageBounds.get(i)).contains(x, y))
				{
					lineNum = i;
					break;
				}

		}
		if (lineNum == -1)
			return null;
		ItemList words = (ItemList)pageLines.get(lineNum);
		for (int i = 0; i < words.size(); i++)
		{
			elem = words.getItem(i);
			if (elem.getElementMetrics().bounds.contains(x, y))
				break;
		}

		return elem;
	}

	/**
	 * Marks that no page comes before the cover. If the cover cannot be loaded, the method returns
	 * without drawing.
	 */
	@Override
	public void showCover(Renderer renderer)
	{
		previousAvailable = false;
		byte imgData[];
		int w = readerLayout.getScaledSize(landscapeView, false).width;
		int h = readerLayout.getScaledSize(landscapeView, false).height;
		try
		{
			imgData = bookInfo.getCoverImage();
		}
		catch (AndroidSDKException catchexception)
		{
			return;
		}
		if (imgData != null)
			renderer.drawImage(imgData, readerLayout.getScaledSize(landscapeView, false).width,
					readerLayout.getScaledSize(landscapeView, false).height, false);
	}

	private boolean isCacheReady()
	{
		return pageCache != null && pageCache.isBuilt();
	}

	/**
	 * Builds the contents index without building every entry and reports whether the build
	 * finished.
	 */
	public boolean buildIndex()
	{
		if (pageCache != null)
		{
			boolean buildall = false;
			pageCache.build(bookInfo, buildall);
			return pageCache.isBuilt();
		} else
		{
			return false;
		}
	}

	/**
	 * Looks up the contents entry that holds the current start position; it returns null when the
	 * lookup throws BookException.
	 */
	public Locatable getCurrentPageInfo()
	{
		int pos = getCurrentStartPosition();
		Locatable info = null;

		try
		{
			if (pageCache == null)
			{
				pageCache = new HTMLTableOfContents();
				pageCache.build(bookInfo, false);
			}
			info = pageCache.findEntry(pos);
		}
		catch (BookException bookviewexception) { }
		return info;
	}

	/**
	 * Returns the position of the next or previous contents entry from the current one, building
	 * the index if needed. It returns -1 when there is no cache, the build fails, the current
	 * entry is unknown or no neighbour exists.
	 */
	@Override
	public int getSectionPosition(boolean next)
	{
		if (pageCache == null)
			return -1;
		if (!isCacheReady())
		{
			buildIndex();
			if (!isCacheReady())
				return -1;
		}
		Locatable current = getCurrentPageInfo();
		if (current == null)
			return -1;
		Locatable chapter = null;
		try
		{
			if (next)
				chapter = pageCache.getNext(current);
			else
				chapter = pageCache.getPrevious(current);
		}
		catch (BookException bookviewexception) { }
		if (chapter == null)
			return -1;
		else
			return ((HTMLPosition)chapter.getPosition()).getOffset();
	}

	@Override
	public int getLocationForPosition(int index)
	{
		// getLocationForPosition maps a position to a location and getPositionForLocation maps a
		// location to a position.
		return (int)bookInfo.getPageForPosition(index);
	}

	@Override
	public int getPositionForLocation(int index)
	{
		return (int)bookInfo.getPositionForPage(index);
	}

	@Override
	public void gotoLocation(int page)
	{
		gotoPosition(getPositionForLocation(page));
	}

	/**
	 * Only in service mode with the navigator in panel mode; a panel number above 0 means another
	 * panel exists in that direction.
	 */
	@Override
	public boolean isNextTogglablePossible()
	{
		if (PlatformUtils.runAsBookViewService() && navigator != null && navigator.isPanelMode())
		{
			HTMLFixedLayoutScreenInfo info = navigator.getScreenInfo();
			return info != null && info.getNextPanelNumber() > 0;
		}
		return false;
	}

	@Override
	public boolean isPreviousTogglablePossible()
	{
		if (PlatformUtils.runAsBookViewService() && navigator != null && navigator.isPanelMode())
		{
			HTMLFixedLayoutScreenInfo info = navigator.getScreenInfo();
			return info != null && info.getPreviousPanelNumber() > 0;
		}
		return false;
	}

	@Override
	public boolean hasTogglable()
	{
		return pageMode;
	}

	@Override
	public boolean isTogglableOnPageTurn()
	{
		return false;
	}

	@Override
	public int getPreviousImagePosition(int position)
	{
		return 0;
	}

	@Override
	public int getNextImagePosition(int position)
	{
		return 0;
	}

	/**
	 * The argument must be a GuideItem; anything else makes the cast throw ClassCastException.
	 */
	@Override
	public boolean gotoGuideItem(Object object)
	{
		GuideItem item = (GuideItem)object;
		gotoPosition(bookInfo.getResourcePosition(item.getResourceId()));
		return true;
	}

	/**
	 * Maps the tap from the zoomed layout size to the normal scaled size, and for reflowable books
	 * from screen to page coordinates. Image taps on fixed layout books drive panel navigation and
	 * return 1; all other taps go to the private handleTap.
	 */
	@Override
	public int handleTap(Renderer renderer, int x, int y, boolean longtap,
			boolean swipe, boolean image)
	{
		if(readerLayout!= null &&  (readerLayout.hasLargerZoom()))
		{
			float touchPoint[] = {
					x, y
			};
			int w = readerLayout.getScaledSize(landscapeView, false).width;
			int h = readerLayout.getScaledSize(landscapeView, false).height;
			touchPoint = renderer.transformPoints(touchPoint, readerLayout.getScaledSize(landscapeView, true).width, readerLayout.getScaledSize(landscapeView, true).height, w, h);
			x = (int)touchPoint[0];
			y = (int)touchPoint[1];
		}
		if(!(fixedLayout))
		{
			x -= offsetX;
			y -= offsetY;
		}
		if (fixedLayout && image)
		{
			if (navigator == null || navigator.getScreenInfo() == null || navigator.getScreenInfo().getPageInfo() == null)
				return -1;
			// Comics and books with panel mode 2 use panel navigation; other fixed layout books
			// toggle a virtual panel at the tap point.
			boolean tapped = (bookInfo.isComic() || bookInfo.getPanelMode() == 2) ? true : false;
			if (tapped)
			{
				boolean foundPanel = true;
				if (bookInfo.getPanelMode() == 2)
				{
					HTMLFixedLayoutScreenInfo screenInfo = navigator.getScreenInfo();
					HTMLPanelElement panelElem = null;
					if (screenInfo != null)
					{
						HitTester hittester = new HitTester(screenInfo.getElements());
						panelElem = (HTMLPanelElement)hittester.hitTest(x, y);
					}
					if (panelElem == null)
					{
						foundPanel = false;
					} else
					{
						// Tapping the panel that is already shown leaves panel mode; tapping
						// another panel moves to it.
						if (navigator.isPanelMode() && screenInfo.getPanelPage() == panelElem.getPage() && screenInfo.getPanelNumber() == panelElem.getPanelNumber())
							navigator.exitPanel();
						else
							navigator.gotoPanel(panelElem.getPage(), panelElem.getPanelNumber());
					}
				}
				// When panels are enabled or no panel was hit, a tap leaves panel mode if it is
				// on. Otherwise it opens the first panel when none was hit, or the panel at the
				// tap point.
				if (panelEnabled || !foundPanel)
				{
					if (navigator.isPanelMode())
						navigator.exitPanel();
					else
					if (!foundPanel)
						navigator.gotoFirstPanel();
					else
						navigator.gotoPanelPosition(x, y);
				}
			} else
			if (navigator.isVirtualPanelMode())
				navigator.exitPanel();
			else
				navigator.gotoVirtualPanel(x, y);
			return 1;
		} else
		{
			return handleTap(x, y, longtap, swipe);
		}
	}

	@Override
	public void highlightMatch(int state)
	{
	}

	@Override
	public boolean hasTocPage()
	{
		if (bookInfo != null && bookInfo.getGuideItems().size() > 0)
		{
			ArrayList items = bookInfo.getGuideItems();
			for (int i = 0; i < items.size(); i++)
			{
				GuideItem item = (GuideItem)items.get(i);
				if ("toc".equals(item.getType()))
					return true;
			}

		}
		return false;
	}

	@Override
	public boolean hasNcx()
	{
		return bookInfo.hasPageNumbers();
	}

	/**
	 * Returns null when the book has no page numbers or the contents index cannot be built.
	 */
	@Override
	public List<Integer> getTocPositions()
	{
		if (!hasNcx())
			return null;
		if (!isCacheReady())
		{
			buildIndex();
			if (!isCacheReady())
				return null;
		}
		return ReaderUtils.getPageNumbers(pageCache);
	}

	@Override
	public boolean isFixedLayout()
	{
		return bookInfo.isFixedLayout();
	}

	/**
	 * Matches the book's orientation lock without regard to case; a missing or unknown value gives
	 * UNDEFINED.
	 */
	@Override
	public Orientation getOrientation()
	{
		Orientation orientation = null;
		String value = bookInfo.getOrientationLock();
		if (value == null)
			orientation = Orientation.UNDEFINED;
		else
		if (value.equalsIgnoreCase("portrait"))
			orientation = Orientation.PORTRAIT;
		else
		if (value.equalsIgnoreCase("landscape"))
			orientation = Orientation.LANDSCAPE;
		else
			orientation = Orientation.UNDEFINED;
		return orientation;
	}

	@Override
	public boolean isMobi8()
	{
		return bookInfo.isMobi8();
	}

	@Override
	public String getSnippet(int position)
	{
		return null;
	}

	@Override
	public boolean isSearchIndexReady()
	{
		return false;
	}

	@Override
	public List<Integer> findWordPositions(String text, int position)
	{
		return null;
	}

	@Override
	public boolean isSearchFinished()
	{
		return false;
	}

	@Override
	public boolean isRightToLeft()
	{
		return rightToLeft;
	}

	@Override
	public String getFontName()
	{
		return fontFamily;
	}

	/**
	 * Pans by the start point minus the end point, so a drag from (300,400) to (250,400) pans by
	 * (50,0). Only fixed layout books pan, but the result is true either way.
	 */
	@Override
	public boolean panPage(int x, int y, int x1, int y1)
	{
		x = x - x1;
		y = y - y1;
		if (fixedLayout && navigator != null)
			navigator.panPage(x, y, false);
		return true;
	}

	/**
	 * Zooms a fixed layout page around the centre of the view.
	 */
	@Override
	public void setScale(double scale)
	{
		if (fixedLayout && navigator != null)
			navigator.zoomPage(scale, viewWidth / 2, viewHeight / 2, false);
	}

	@Override
	public boolean startSearch(String query, SearchListener searchlistener)
	{
		return false;
	}

	@Override
	public List<Integer> search(String query, SearchMode mode)
	{
		return null;
	}

	@Override
	public ResourceHandle getTextCursor()
	{
		return null;
	}

	@Override
	public boolean supportsSearchList()
	{
		return false;
	}

	@Override
	public void markSearchFinished()
	{
	}

	/**
	 * Returns an empty GuideInfo when the book has no guide items.
	 */
	@Override
	public GuideInfo getGuideData()
	{
		GuideInfo info = new GuideInfo();
		if (bookInfo != null && bookInfo.getGuideItems().size() > 0)
			info.setGuideItems(bookInfo.getGuideItems());
		return info;
	}

	/**
	 * The contents are attached only when the index is built; otherwise the source is returned
	 * without them.
	 */
	@Override
	public BookSource getToc()
	{
		BookSource source = new BookSource();
		if (!isCacheReady())
			buildIndex();
		if (isCacheReady())
			source.setTableOfContents(pageCache);
		return source;
	}

	@Override
	public void setDrawEnabled(boolean enabled)
	{
		renderEnabled = enabled;
	}

	@Override
	public boolean setColorTheme(Bookmark bookmark)
	{
		return false;
	}

	@Override
	public String getFixedLayout()
	{
		return bookInfo.getIsbn();
	}

	@Override
	public String getBookType()
	{
		return bookInfo.getMimeType();
	}

	@Override
	public String getRegionMagnification()
	{
		return bookInfo.getLanguage();
	}

	@Override
	public String getOrientationLock()
	{
		return bookInfo.getOrientationLock();
	}

	@Override
	public String getWritingMode()
	{
		return bookInfo.getAuthor();
	}

	/**
	 * Jumps to the last position of the book, one less than its length.
	 */
	@Override
	public boolean gotoEnd()
	{
		gotoPosition(bookInfo.getLength() - 1);
		return true;
	}

	@Override
	public void setTwoColumnLayout(boolean twoColumns)
	{

	}

	@Override
	public void setPageMode(boolean pageMode, int pageNumber)
	{
		this.pageMode = pageMode;
		pageModeLevel = pageNumber;
	}

	/**
	 * Uses the same coordinate mapping as the public handleTap, then returns the start position of
	 * the word under the point. If the point is in a line but on no word, the line's first word is
	 * used; -1 means no line matched.
	 */
	@Override
	public int getPositionAtPoint(Renderer renderer, int x, int y)
	{
		 if(readerLayout!= null && readerLayout.hasLargerZoom())
		{
			float touchPoint[] = {
					x, y
			};
			int w = readerLayout.getScaledSize(landscapeView, false).width;
			int h = readerLayout.getScaledSize(landscapeView, false).height;
			touchPoint = renderer.transformPoints(touchPoint, readerLayout.getScaledSize(landscapeView, true).width, readerLayout.getScaledSize(landscapeView, true).height, w, h);
			x = (int)touchPoint[0];
			y = (int)touchPoint[1];
		}
		if (!fixedLayout)
		{
			x -= offsetX;
			y -= offsetY;
		}
		int numLines = pageLines != null ? pageLines.size() : 0;
		for (int i = 0; i < numLines; i++)
		{
			ItemList words = (ItemList)pageLines.get(i);
			Rectangle rect = computeBounds(words);
			// computeBounds is never null here because readPageElements only stores lines that
			// have at least one word.
			if (rect.contains(x, y))
			{
				int numWords = words.size();
				for (int j = 0; j < numWords; j++)
				{
					HTMLElement elem = (HTMLElement)words.getItem(j);
					if (elem != null && elem.getElementMetrics().bounds.contains(x, y))
						return elem.getStartPosition().getValue();
				}

				return words.getItem(0).getStartPosition().getValue();
			}
		}

		return -1;
	}

}
