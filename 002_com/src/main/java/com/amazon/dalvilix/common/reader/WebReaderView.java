/*
 * Renders HTML books through an external rendering server and turns page turns, taps, zoom and
 * table scrolling into calls on that server. openDocument loads the book and uses its metadata to
 * choose one of two paths: fixed layout, driven by HTMLFixedLayoutBookNavigator and
 * HTMLRendererFixedLayout, or reflowable, driven by HTMLRenderer with margins and fonts. drawPage
 * fetches the page image, retrying once and restarting the server if its port closed with requests
 * queued, draws it, then reads the page's element data to refresh positions, line geometry, links
 * and tap zones. Navigation calls resetPageState, which marks that data stale so the next draw
 * reads it again. The server process, its port and the initialization flags are static and shared
 * by every instance, and drawPage blocks until initialization has set initialized.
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
import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.amazon.dalvilix.common.touch.html.HtmlPosition;
import com.amazon.dalvilix.common.touch.html.Mobi8Content;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.Element;
import com.amazon.dalvilix.common.touch.HitTester;
import com.amazon.dalvilix.common.touch.ImageAware;
import com.amazon.dalvilix.common.touch.ItemList;
import com.amazon.dalvilix.common.touch.Locatable;
import com.amazon.dalvilix.common.display.SettingsStore;
import com.amazon.dalvilix.common.display.Surface;
import com.amazon.dalvilix.common.search.SearchCallback;
import com.amazon.dalvilix.common.search.SearchMode;
import com.amazon.dalvilix.common.search.TextCursor;
import com.amazon.dalvilix.common.reader.enums.BookFormat;
import com.amazon.dalvilix.common.reader.enums.Orientation;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.amazon.dalvilix.common.reader.structs.ContentInfo;
import com.amazon.dalvilix.common.reader.structs.ExternalLink;
import com.amazon.dalvilix.common.reader.structs.GuideData;
import com.amazon.dalvilix.common.reader.structs.InternalLink;
import com.amazon.dalvilix.common.reader.structs.Link2;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.utils.FileUtils;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.amazon.dalvilix.common.utils.PlatformUtils;
import com.amazon.dalvilix.common.utils.ProcessRunner;
import com.amazon.dalvilix.common.utils.UtilityException;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.BookItem;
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
import java.util.List;

/**
 * FIXED_LAYOUT-aware implementation of a web-based reader view.
 */
public class WebReaderView extends ReaderBase {

    /**
     * True while the cached page data is stale. Both element readers return at once when it is
     * false and clear it only after a complete read. resetPageState sets it back to true, so any
     * navigation forces a fresh read on the next draw.
     */
    private boolean pageDataPending = true;
    /**
     * Start position of the page on screen, read from the element data. In NOIMAGE mode the
     * page-turn methods copy nextPosition or previousPosition into it instead.
     */
    private int position = 0;
    private int pageEnd = 0;
    private int lineCount = 0;
    /**
     * Both start at -1 here, but resetPageState sets them to 0. They are filled from the
     * fixed-layout renderer by readFixedLayoutElements.
     */
    private int nextPosition = -1;
    private int previousPosition = -1;
    /**
     * Parallel lists filled by readSsvElements: index i of lineGroups, lineRects and lineTexts
     * describes the same text line. findLinkElement relies on that pairing when it maps a matching
     * rectangle back to its element group.
     */
    private List lineGroups = null;
    private List lineRects = null;
    private List lineTexts = null;
    private List unusedLines = null;
    /**
     * Bounds of the table elements on the reflowable page. While it is null, computeOverflow
     * returns without changing the scroll state.
     */
    private List tableRects = null;
    /**
     * Table scroll state. scrollLeft and scrollRight keep scrollOffset within 0 to maxOverflow,
     * moving at most scrollStep pixels per call. stopScroll returns all three fields to their
     * defaults.
     */
    private boolean hasOverflow = false;
    private int maxOverflow = 0;
    private int scrollOffset = 0;
    private int scrollStep = 100;
    private Element currentLinkElement = null;
    private boolean landscape = false;
    private boolean nextAvailable = true;
    private boolean prevAvailable = true;
    private HtmlBook book = null;
    private byte[] pageElementsData = null;
    private BookItem bookItem = null;
    /**
     * Tap rectangles in screen coordinates. Each draw rebuilds prev and next as table scroll bars.
     * In zoomed fixed-layout mode, computeZoomZones replaces them and adds up and down as pan
     * bars.
     */
    private Rectangle prevZone = null;
    private Rectangle nextZone = null;
    private Rectangle upZone = null;
    private Rectangle downZone = null;
    private boolean zoomed = false;
    HTMLFixedLayoutBookNavigator fixedNavigator = null;
    private boolean fixedLayout = false;
    /**
     * Shared by all views. initialize sets it directly in service mode, and otherwise the
     * init-process thread sets it. waitForInit polls it.
     */
    private static boolean initialized = false;
    private boolean scrolling;
    private String bookDir;
    private String bookPath;
    private BookStore bookStore;
    /**
     * Folder, resolved through getGenericLibPath, that holds the server and init executables and
     * the port file.
     */
    private static String libDir = "touchLibs";
    private SettingsStore settings;
    private boolean delayLoad;
    // this is for the initialization external process
    static boolean initDone = false;
    /**
     * Handle to the running server, shared by all instances. startServer launches a new process
     * only while this is null. A serverPort of -1 means no port has been read.
     */
    private static Process serverProcess = null;
    private static long serverPort = -1L;
    /**
     * Name of the file the server writes its port number into. When the port option is supported,
     * each startServer call that launches a process appends a new unique id to it, and the server
     * is told the resulting name.
     */
    private static String portName = "port";
    /**
     * Cleared by setDrawEnabled(false). drawPage then does nothing.
     */
    private boolean renderable = true;
    private boolean displayReady = true;
    /**
     * Size of the rendered page. drawPage skips rendering while either value is 0. In the
     * reflowable path, setDefaultBounds replaces both with fixed values.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Margins are passed to the reflowable renderer. The offsets place the page image on the
     * surface, shift link rectangles into screen coordinates, and are 0 in fixed layout.
     */
    private int pageMarginH;
    private int pageMarginV;
    private int offsetX;
    private int offsetY;
    /**
     * Position used to reopen the renderer after a server restart. Only readSsvElements assigns
     * it, from the first line on the page.
     */
    private int startPosition;
    private String fontFamily = null;
    /**
     * Current font size after conversion by setFontSize. It is passed to the reflowable renderer
     * when a URI is opened.
     */
    private float fontSize = 9.0F;
    /**
     * Set by tap handling when a tap was consumed by a pan or table-scroll zone. handleTap clears
     * it at the start of each tap.
     */
    private boolean tapHandled = false;
    private String fileUrl = null;
    /**
     * Derived from the book's writing mode flags when a document opens. The renderer's direction
     * flag receives its inverse.
     */
    private boolean rightToLeft = false;

    /**
     * Overflow is recomputed from the current table rectangles before the check. true asks whether
     * the table can scroll back toward offset 0, false whether it can scroll further toward
     * maxOverflow.
     */
    @Override
    public boolean canScrollTable(boolean left) {
        computeOverflow();
        return left ? canScrollLeft() : canScrollRight();
    }

    /**
     * Divisor that turns a page number into a book location in gotoPage and gotoStartReading.
     */
    private static int pagesPerLocation = 100;
    /**
     * Set from the last table element read on the page. It decides whether overflow is measured
     * vertically and whether the scroll bars run along the top and bottom or the left and right
     * edges.
     */
    private boolean verticalTable = false;
    /**
     * Results of the last tap: an external link value, an internal target name, or resource bytes.
     * handleLinkTap clears all three before it looks for a new link, and sets at most one of them.
     */
    private String linkValue = null;
    private String linkTarget = null;
    private byte[] linkData = null;
    /**
     * Table of contents built on demand by buildToc and closed by release.
     */
    private Mobi8Content tocTree = new Mobi8Content();

    /**
     * Every field is given the same default as its declaration. Delayed loading stays on unless
     * the WEBREADER_DELAYLOAD setting parses as false. Because Boolean.parseBoolean treats any
     * value other than a case-insensitive "true" as false, a value such as "no" also turns it off.
     */
    public WebReaderView(SettingsStore settings) {
        this.renderable = true;
        this.displayReady = true;
        this.position = 0;
        this.pageEnd = 0;
        this.lineCount = 0;
        this.nextPosition = -1;
        this.previousPosition = -1;
        this.lineGroups = null;
        this.lineRects = null;
        this.lineTexts = null;
        this.unusedLines = null;
        this.tableRects = null;
        this.hasOverflow = false;
        this.maxOverflow = 0;
        this.scrollOffset = 0;
        this.scrollStep = 100;
        this.currentLinkElement = null;
        this.nextAvailable = true;
        this.prevAvailable = true;
        this.book = null;
        this.pageElementsData = null;
        this.bookItem = null;
        this.prevZone = null;
        this.nextZone = null;
        this.upZone = null;
        this.downZone = null;
        this.landscape = false;
        this.zoomed = false;
        this.fontFamily = null;
        this.fontSize = 9.0F;
        this.scrollOffset = 0;
        this.renderable = true;
        this.verticalTable = false;
        this.linkValue = null;
        this.linkTarget = null;
        this.linkData = null;
        this.tocTree = new Mobi8Content();
        // Store handed to BookItem when a book item is created in openDocument.
        this.bookStore = new NullCallbackHandler();
        this.settings = settings;
        this.delayLoad = true;
        if (settings != null && !Boolean.parseBoolean(settings.getString("WEBREADER_DELAYLOAD", "true"))) {
            this.delayLoad = false;
        }

    }

    /**
     * Builds a ready view. The order of steps matters: setPageSize must run before openDocument,
     * because the fixed-layout navigator takes its size from viewWidth and viewHeight when the
     * document opens. The reader settings are applied after the book is loaded.
     */
    public static WebReaderView openBook(String contentFilename, ReaderPageBase readerDevice, Surface surface, SettingsStore settingsStore) throws BookFormatException, BookException {
        WebReaderView view = new WebReaderView(settingsStore);

        // set reader-specific parameters
        view.setDevice(readerDevice);
        // Sets the view size from the device's margined size before the document is opened. At
        // this point fixedLayout is still false, so the reflowable branch of setPageSize runs.
        view.setPageSize(readerDevice.getMarginedSize(false, false).width, readerDevice.getMarginedSize(false, false).height);
        // open the document
        view.openDocument(contentFilename, false);
        // Applies the device's reader settings to the now-open view.
        NcxUtils.applyReaderSettings(view, readerDevice);
        return view;
    }

    /**
     * Runs its setup at most once per process. Outside service mode the init executable is
     * launched on a background thread and the call returns at once. In service mode the server is
     * started synchronously, which can wait about ten seconds for its port, and both renderers are
     * switched to file responses.
     */
    static synchronized void initialize() throws UtilityException {
        if (initDone) {
            return;
        }

        // initDone is set before any work. If the port check below throws, later calls return at
        // once and do not retry.
        initDone = true;

        if (!PlatformUtils.runAsBookViewService()) {
            WebReaderView.startInitProcess();
        } else {
            WebReaderView.initialized = true;  // we are already initialized
            WebReaderView.startServer();

            // A port of -1 from readServerPort means the server never reported a port.
            if (HTMLRenderer.isPortClosed()) {
                throw new UtilityException("Failed to initialize the web reader - Got port as -1");
            }

            BookManagerFactory.init();
            HTMLRenderer.setFileResponse(true);
            HTMLRendererFixedLayout.setFileResponse(true);
        }

    }

    /**
     * Delayed loading applies only on Mac Mountain Lion. Everywhere else the server is started when a
     * document is opened.
     */
    private boolean shouldDelayLoad() {
        if (PlatformUtils.isMacMountainLion()) {
            return this.delayLoad;
        } else {
            return false;
        }
    }

    /**
     * Launches the server once on a daemon thread that blocks until the process exits, then reads
     * its port on the calling thread and pushes it to both renderers. The port is read on every
     * call, including when the server is already running.
     */
    private static synchronized void startServer() {
        if (serverProcess == null) {
            if (PlatformUtils.webReaderSupportsPortOption()) {
                portName += FileUtils.generateUniqueId();
            }

            String portFileName = PlatformUtils.getGenericLibPath(libDir + File.separator + portName);
            File portFile = new File(portFileName);
            // A port file left over from an earlier run is removed, so readServerPort waits for
            // the new server to write a fresh one.
            if (portFile.exists()) {
                portFile.delete();
            }

            FileUtils.startDaemonThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String launchFilename = PlatformUtils.getGenericLibPath(WebReaderView.libDir + File.separator + "webreader.exe");
                        String pid = PlatformUtils.getJavaProcId();

                        ProcessRunner processRunner = null;

                        // Two launch forms: with the port option the server receives the port file
                        // name, otherwise it receives the Java process id.
                        if (PlatformUtils.webReaderSupportsPortOption()) {
                            processRunner = new ProcessRunner(Arrays.asList(launchFilename, "-port", WebReaderView.portName), true, true, PlatformUtils.getGenericLibPath(WebReaderView.libDir));

                        } else {
                            processRunner = new ProcessRunner(Arrays.asList(launchFilename, pid), true, true, PlatformUtils.getGenericLibPath(WebReaderView.libDir));
                        }

                        // The static field is set from the worker thread. The local copy is
                        // destroyed after the server exits.
                        Process process = serverProcess = processRunner.start();  // start up a separate process
                        serverProcess.waitFor();  // and wait for it to finish
                        if (process != null) {
                            process.destroy();
                        }
                    } catch (IOException e) {
                    } catch (InterruptedException e) {
                    }

                }
            });
        }

        // Polls for the port file. This can block the caller for about ten seconds if the server
        // is slow to write it.
        serverPort = readServerPort();
        HTMLRendererFixedLayout.setSoupServerPort(serverPort);
        HTMLRenderer.setSoupServerPort(serverPort);
    }

    /**
     * Used by drawPage when a renderer's port has closed with requests still queued.
     */
    private static void restartServer() {
        stopServer();
        startServer();
    }

    /**
     * In service mode the process is only forgotten, not destroyed. Resetting serverPort to -1
     * makes the next openDocument start a server again.
     */
    public static synchronized void stopServer() {
        if (serverProcess != null) {
            if (!PlatformUtils.runAsBookViewService()) {
                serverProcess.destroy();
            }

            serverProcess = null;
            serverPort = -1L;
        }

    }

    /**
     * Polls once per second, at most ten times, for the port file, then parses its first line as
     * the port. Any read or parse failure yields -1. For example, a file that appears after three
     * seconds is read after three sleeps.
     */
    private static long readServerPort() {
        String portFileName = PlatformUtils.getGenericLibPath(libDir + File.separator + portName);
        File portFile = new File(portFileName);
        int attempt = 0;

        while (!portFile.exists() && attempt < 10) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }

            // The path is rebuilt on each attempt, because portName is a static field that
            // startServer can change.
            portFileName = PlatformUtils.getGenericLibPath(libDir + File.separator + portName);
            portFile = new File(portFileName);
            ++attempt;
        }

        long result = -1L;

        try {
            portFile = new File(portFileName);
            FileReader frd = new FileReader(portFile);
            BufferedReader brd = new BufferedReader(frd);
            // An empty file makes readLine return null, and Long.parseLong(null) throws
            // NumberFormatException, so the result stays -1.
            result = (long) ((int) Long.parseLong(brd.readLine()));
            brd.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (NumberFormatException e) {
        }

        // Removed after reading, so a later start cannot pick up this port.
        portFile.delete();
        return result;
    }

    /**
     * Reopens the current book in the renderer after a server restart, but only when the renderer
     * has no URI open. The queue is cleared first so stale requests are not replayed, and the view
     * returns to startPosition.
     */
    private void updateRenderedPage() {
        if (fixedLayout) {
            if (!HTMLRendererFixedLayout.hasOpenURI()) {
                HTMLRendererFixedLayout.clearQueue();
                // The fourth flag is the inverse of rightToLeft, the same as in openDocument, so
                // a reopened book keeps its reading direction.
                HTMLRendererFixedLayout.openUri(fileUrl, "PREVIEW$", viewWidth, viewHeight, !rightToLeft, book.getOrientationLock());
                fixedNavigator.setScreenBounds(viewWidth, viewHeight);
                HTMLRendererFixedLayout.gotoPosition(startPosition);
            }

        } else if (!HTMLRenderer.hasOpenURI()) {
            HTMLRenderer.clearQueue();
            HTMLRenderer.openUri(fileUrl, "PREVIEW$", viewWidth, viewHeight, pageMarginH, pageMarginV, fontSize, fontFamily);
            HTMLRenderer.gotoPosition(startPosition);
        }
    }

    /**
     * The init executable runs on a daemon thread. initialized becomes true when it exits, fails
     * to start or is interrupted.
     */
    private static void startInitProcess() {
        String launchFilename = PlatformUtils.getGenericLibPath(libDir + File.separator + "webreaderinit.exe");
        final ProcessRunner runner = new ProcessRunner(Arrays.asList(launchFilename), true, true, PlatformUtils.getGenericLibPath(libDir));
        FileUtils.startDaemonThread(new Runnable() {
            public void run() {
                try {
                    Process proc = runner.start();
                    proc.waitFor();
                    // initialized is set on every path out of the thread, including failures, so
                    // waitForInit stops waiting even when the init executable could not run.
                    WebReaderView.initialized = true;
                    if (proc != null) {
                        proc.destroy();
                    }
                } catch (IOException e) {
                    WebReaderView.initialized = true;
                } catch (InterruptedException e) {
                    WebReaderView.initialized = true;
                }

            }
        });
    }

    /**
     * Blocks the caller, sleeping five seconds between checks, until initialized is set. An
     * interrupt is printed and the loop continues. There is no timeout.
     */
    private void waitForInit() {
        while(!initialized) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fixed-layout books ask the navigator. Otherwise the cached flag is used: resetPageState sets
     * it to true, and readSsvElements updates it when the reader reports page availability.
     */
    public boolean canGoNext() {
        if (this.fixedLayout && this.fixedNavigator != null) {
            return this.fixedNavigator.isNextPageAvailable();
        } else {
            return this.nextAvailable;
        }
    }

    public boolean canGoPrevious() {
        if (this.fixedLayout && this.fixedNavigator != null) {
            return this.fixedNavigator.isPrevPageAvailable();
        } else {
            return this.prevAvailable;
        }
    }

    /**
     * In fixed layout with NOIMAGE set, only position changes, taking the next position from the
     * last element read, and the renderer is not asked to turn the page. Reflowable pages always
     * turn through the renderer after table scrolling is stopped.
     */
    public void gotoNextPage() {
        if (this.fixedLayout && this.fixedNavigator != null) {
            boolean noImage = false;
            if (this.settings != null) {
                // A missing NOIMAGE_KEY defaults to "false". Any value other than a
                // case-insensitive "true" also counts as false.
                noImage = Boolean.parseBoolean(this.settings.getString("NOIMAGE_KEY", String.valueOf(false)));
            }

            if (!noImage) {
                this.resetPageState();
                this.fixedNavigator.nextPageInternal();
            } else {
                this.position = this.nextPosition;
            }
        } else {
            this.resetPageState();
            this.stopScroll();
            HTMLRenderer.nextPage();
        }

    }

    /**
     * Mirror of gotoNextPage: goes back one page, or with NOIMAGE only copies the previous
     * position.
     */
    public void gotoPreviousPage() {
        if (this.fixedLayout && this.fixedNavigator != null) {
            boolean noImage = false;
            if (this.settings != null) {
                noImage = Boolean.parseBoolean(this.settings.getString("NOIMAGE_KEY", String.valueOf(false)));
            }

            if (!noImage) {
                this.resetPageState();
                this.fixedNavigator.previousPageInternal();
            } else {
                this.position = this.previousPosition;
            }
        } else {
            this.resetPageState();
            this.stopScroll();
            HTMLRenderer.previousPage();
        }

    }

    /**
     * Goes to the first guide item of type "toc". In NOIMAGE mode it only records that item's
     * resource position. It returns true whenever such an item exists and false when there is no
     * book or no toc item.
     */
    public boolean gotoToc() {
        if (this.book != null && this.book.getGuideItems().size() > 0) {
            ArrayList list = this.book.getGuideItems();

            for (int i = 0; i < list.size(); ++i) {
                GuideItem item = (GuideItem) list.get(i);
                if ("toc".equals(item.getType())) {
                    boolean noImage = false;
                    if (this.settings != null) {
                        noImage = Boolean.parseBoolean(this.settings.getString("NOIMAGE_KEY", String.valueOf(false)));
                    }

                    if (!noImage) {
                        this.gotoLinkTarget(item.getResourceId());
                    } else {
                        this.position = this.book.getResourcePosition(item.getResourceId());
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public void gotoFirstPage() {
        this.gotoPage(0);
    }

    public int getCurrentEndPosition() {
        return this.pageEnd;
    }

    public int getLanguageCode() {
        return this.book.getLanguage();
    }

    /**
     * The end position is cast to HtmlPosition to read its numeric value.
     */
    public int getMaxPosition() {
        return ((HtmlPosition) this.book.getEndPosition()).getPosition();
    }

    /**
     * This setter and the ones below are no-ops here. The font family is changed through
     * selectFont.
     */
    public void setFontFamily(String fontFamily) {
    }

    public void setPadding(int padding) {
    }

    public void setMarginTop(int margin) {
    }

    public void setMarginBottom(int margin) {
    }

    public boolean setDefaultParagraphSpacing(int spacing) {
        return false;
    }

    public boolean setDefaultParagraphIndentation(int indentation) {
        return false;
    }

    /**
     * Renders one page. Each attempt is checked by a file on disk outside service mode, or by the
     * renderer's return value in service mode. After a successful draw, the element data is read
     * and the tap zones and panel marker are drawn. The element data is read even when the image
     * is skipped.
     */
    public void drawPage(Surface display) {
        // setDrawEnabled(false) turns drawing off completely. A zero view size also skips it,
        // because nothing can be rendered until setPageSize has set the bounds.
        if (!this.renderable) {
            return;
        }

        if (this.viewWidth != 0 && this.viewHeight != 0) {
            this.waitForInit();
            String pngFileName = String.valueOf((new Date()).getTime());
            // Outside service mode the renderer writes the page to a.png in the book's folder and
            // the image is drawn from that file. In service mode the name is set to null below, so
            // the renderer returns bytes instead.
            pngFileName = this.bookDir + File.separator + "a.png";
            boolean noImage = false;
            boolean currentPosOnly = false;

            // The NOIMAGE and CURRENTPOS settings are read only in service mode. Outside it, both
            // stay false.
            if (PlatformUtils.runAsBookViewService()) {
                if (this.settings != null) {
                    noImage = Boolean.parseBoolean(this.settings.getString("NOIMAGE_KEY", String.valueOf(false)));
                    currentPosOnly = Boolean.parseBoolean(this.settings.getString("CURRENTPOS_KEY", String.valueOf(false)));
                }

                HTMLRenderer.setFileResponse(true);
                HTMLRendererFixedLayout.setFileResponse(true);
                pngFileName = null;
            }

            boolean rendered = false;
            byte[] imageBytes = null;
            int attempt = 0;

            // At most two attempts. On the second pass the server may have been restarted and the
            // URI reopened.
            do {
                if (this.fixedLayout) {
                    // A restart is needed only when the port closed while requests were still
                    // queued. updateRenderedPage then reopens the book at startPosition.
                    if (HTMLRendererFixedLayout.isPortClosed() && !HTMLRendererFixedLayout.isRQEmpty()) {
                        restartServer();
                        this.updateRenderedPage();
                    }

                    rendered = HTMLRendererFixedLayout.drawPage(pngFileName, currentPosOnly);
                } else {
                    if (HTMLRenderer.isPortClosed() && !HTMLRenderer.isRQEmpty()) {
                        restartServer();
                        this.updateRenderedPage();
                    }

                    rendered = HTMLRenderer.drawPage(pngFileName, currentPosOnly);
                }

                if (pngFileName == null ? rendered : new File(pngFileName).exists()) {
                    // After the first successful render with delayed loading, the setting is
                    // stored as false, so later views start the server as soon as a document
                    // opens.
                    if (this.shouldDelayLoad() && this.settings != null) {
                        this.settings.putString("WEBREADER_DELAYLOAD", "false");
                        this.delayLoad = false;
                    }
                    break;
                }

                // With delayed loading, a failed attempt clears the renderer queue before the
                // retry.
                if (this.shouldDelayLoad()) {
                    if (this.fixedLayout) {
                        HTMLRendererFixedLayout.clearQueue();
                    } else {
                        HTMLRenderer.clearQueue();
                    }
                }
            } while (++attempt < 2);

            // The image is fetched from the renderer even if both attempts failed. A null image
            // ends the draw with a RuntimeException.
            if (!noImage) {
                imageBytes = this.fixedLayout ? HTMLRendererFixedLayout.getPageImage() : HTMLRenderer.getPageImage();
                if (imageBytes == null) {
                    throw new RuntimeException("Failed to render page through eInk KF8 stack");
                }
                if (pngFileName != null) {
                    // Both draw calls scale to the context's margined size for the current
                    // orientation, not to viewWidth and viewHeight, and place the image at the
                    // view offset.
                    display.drawImageFile(pngFileName, context.getMarginedSize(isLandscape, false).width, context.getMarginedSize(isLandscape, false).height, this.offsetX, this.offsetY);
                } else {
                    display.drawImage(imageBytes, context.getMarginedSize(isLandscape, false).width, context.getMarginedSize(isLandscape, false).height, this.offsetX, this.offsetY);
                }

                Rectangle bounds = new Rectangle(offsetX, offsetY, viewWidth, viewHeight);

                if (this.fixedLayout) {
                    this.readFixedLayoutElements();
                    // A blank fixed-layout page gets the row of dots from drawScrollDots.
                    if (this.fixedNavigator != null && this.fixedNavigator.getScreenInfo() != null && this.fixedNavigator.getScreenInfo().isBlankPage(this.book)) {
                        this.drawScrollDots(display, bounds, offsetX, offsetY);
                    }
                } else {
                    this.readSsvElements();
                }

                // The tap zones are rebuilt on every draw. When zoomed, computeZoomZones then
                // replaces the prev/next zones with the pan bars.
                this.drawTapZones(display, bounds, offsetX, offsetY);
                this.drawPanelMarker(display, bounds, offsetX, offsetY);
                if (this.fixedLayout && this.fixedNavigator.getScreenInfo().isZoomed()) {
                    this.computeZoomZones(display, bounds, offsetX, offsetY);
                }
            } else if (this.fixedLayout) {
                this.readFixedLayoutElements();
            } else {
                this.readSsvElements();
            }

        }
    }

    /**
     * Draws the page-position marker for panel modes in a small box near the bottom right.
     * Portrait uses 22x30 and landscape 30x22. For example, with bounds 758x944 the box is at
     * (721, 899). In virtual panel mode the index picks the area to invalidate: 1 top right, 3
     * bottom right, 4 bottom left, 5 the full-width top half, 6 the full-width bottom half, and 2
     * or any other non-negative value top left.
     */
    private void drawPanelMarker(Surface display, Rectangle bounds, int offsetX, int offsetY) {
        if (this.fixedLayout) {
            if (this.fixedNavigator.isVirtualPanelMode() || this.fixedNavigator.isPanelMode() && this.fixedNavigator.isShowPageInPanelMode()) {
                Rectangle zone;
                if (bounds.width < bounds.height) {
                    zone = new Rectangle(bounds.width - 37, bounds.height - 45, 22, 30);
                } else {
                    zone = new Rectangle(bounds.width - 45, bounds.height - 37, 30, 22);
                }

                int left = offsetX + zone.x;
                int top = offsetY + zone.y;
                int w = zone.width;
                int h = zone.height;
                display.clipRect(new Rectangle(left, top, w, h));
                int panelIndex;
                if (this.fixedNavigator.isVirtualPanelMode()) {
                    int highlightWidth = zone.width / 2;
                    int highlightHeight = zone.height / 2;
                    panelIndex = this.fixedNavigator.getCurrentVirtualPanel();
                    // A negative index means no virtual panel is current, so nothing is
                    // highlighted.
                    if (panelIndex < 0) {
                        return;
                    }

                    switch (panelIndex) {
                        case 1:
                            left += zone.width / 2;
                            break;
                        case 2:
                        default:
                            break;
                        case 3:
                            // Case 3 with a 22x30 box moves the 11x15 highlight by 11 right and 15
                            // down.
                            left += zone.width / 2;
                            top += zone.height / 2;
                            break;
                        case 4:
                            top += zone.height / 2;
                            break;
                        case 5:
                            highlightWidth *= 2;
                            break;
                        case 6:
                            highlightWidth *= 2;
                            top += zone.height / 2;
                    }

                    display.invalidate(new Rectangle(left, top, highlightWidth, highlightHeight));
                }
            }

        }
    }

    /**
     * Replaces every tap zone with 15-pixel pan bars. The bottom strip is split into prev (left
     * half) and next (right half), and the right strip into up (top half) and down (bottom half).
     * With bounds 758x944 at offset 0: prev (0,929,379,15), next (379,929,379,15), up
     * (743,0,15,472) and down (743,472,15,472).
     */
    private void computeZoomZones(Surface display, Rectangle bounds, int offsetX, int offsetY) {
        this.nextZone = null;
        this.prevZone = null;
        this.upZone = null;
        this.downZone = null;
        int barWidth = 15;
        int barHeight = 15;
        int top = offsetY + bounds.height - 15;
        this.nextZone = new Rectangle(offsetX + bounds.width / 2, top, bounds.width / 2, barHeight);
        this.prevZone = new Rectangle(offsetX, top, bounds.width / 2, barHeight);
        int vLeft = offsetX + bounds.width - 15;
        int vMid = offsetY + bounds.height / 2;
        this.downZone = new Rectangle(vLeft, vMid, 15, bounds.height / 2);
        this.upZone = new Rectangle(vLeft, offsetY, 15, bounds.height / 2);
    }

    /**
     * Rebuilds the table scroll bars. Both zones are cleared first, so a page without overflow
     * leaves no stale zones. A horizontal table gets full-height 20-pixel bars at the left and
     * right edges, and a vertical table gets full-width bars at the top and bottom. Each bar is
     * drawn in gray and stored as a tap zone.
     */
    private void drawTapZones(Surface display, Rectangle bounds, int offsetX, int offsetY) {
        this.nextZone = null;
        this.prevZone = null;
        if (this.canScrollTable(true)) {
            int h = 20;
            int w = 20;
            if (this.verticalTable) {
                w = bounds.width;
            } else {
                h = bounds.height;
            }

            display.fillRect(new Rectangle(offsetX, offsetY, w, h), Surface.HighlightColor.GRAY);
            this.prevZone = new Rectangle(offsetX, offsetY, w, h);
        }

        if (this.canScrollTable(false)) {
            int h = 20;
            int w = 20;
            int top = offsetY;
            int left = offsetX;
            if (this.verticalTable) {
                top = offsetY + bounds.height - 20;
                w = bounds.width;
            } else {
                left = offsetX + bounds.width - 20;
                h = bounds.height;
            }

            display.fillRect(new Rectangle(left, top, w, h), Surface.HighlightColor.GRAY);
            this.nextZone = new Rectangle(left, top, w, h);
        }

    }

    /**
     * Draws five gray dots 20 pixels above the bottom of the page: one at the horizontal center
     * and two on each side, at 50 and 100 pixels away.
     */
    private void drawScrollDots(Surface display, Rectangle bounds, int offsetX, int offsetY) {
        int ptSize = 10;
        int vOffset = offsetY + bounds.height - 20;
        int hOffset = offsetX + bounds.width / 2;
        display.drawShape(hOffset, vOffset, ptSize, ptSize, 0, 360, Surface.HighlightColor.GRAY);
        int increment = 0;

        for (int dotIndex = 0; dotIndex < 2; ++dotIndex) {
            increment += 50;  // draw dots 50 pixels apart
            display.drawShape(hOffset + increment, vOffset, ptSize, ptSize, 0, 360, Surface.HighlightColor.GRAY);
            display.drawShape(hOffset - increment, vOffset, ptSize, ptSize, 0, 360, Surface.HighlightColor.GRAY);
        }

    }

    /**
     * Any size that differs from the device profile's margined size for its orientation is
     * replaced by that size, so only whether width exceeds height matters. The fixed-layout branch
     * dereferences fixedNavigator and therefore needs an opened fixed-layout document. The
     * reflowable branch then replaces the size with setDefaultBounds' constants.
     */
    public void setPageSize(int width, int height) {
        isLandscape = width > height;
        int paddedWidth = KindleDevices.kindlePaperwhite.getMarginedSize((width > height), false).width;
        int paddedHeight = KindleDevices.kindlePaperwhite.getMarginedSize((width > height), false).height;
        // use the device's margined size if the dimensions differ from it
        if (width != paddedWidth || height != paddedHeight) {
            width = paddedWidth;
            height = paddedHeight;
        }

        this.viewWidth = width;
        this.viewHeight = height;
        if (this.fixedLayout) {
            this.offsetX = this.offsetY = 0;
            HTMLRendererFixedLayout.setBounds(width, height);
            this.fixedNavigator.setScreenBounds(width, height);
        } else {
            this.setDefaultBounds();
            HTMLRenderer.setBounds(this.viewWidth, this.viewHeight, this.pageMarginH, this.pageMarginV);
        }

    }

    private float getFontSize() {
        return this.fontSize;
    }

    /**
     * Calling it needs an open book, because the conversion uses the book's language code.
     */
    public void setFontSize(float size) {
        // Converts the size into a font size for the book's language. The page is reset only when
        // the size changes, and fixed-layout books just store it.
        float fontSize = context.getFontSize(size, LanguageTag.fromLCID(getLanguageCode()), BookFormat.MOBI_8);
        // The converted sizes are compared, so two requests that convert to the same size leave
        // the page untouched.
        if (fontSize != this.getFontSize()) {
            this.resetPageState();
            this.stopScroll();
            if (!this.fixedLayout) {
                HTMLRenderer.setFontSize(fontSize);
            }

            this.fontSize = fontSize;
        }

    }

    /**
     * getFontName returns the current font family. An unchanged name returns false without
     * resetting the page.
     */
    public boolean selectFont(String name) {
        if (!this.getFontName().equals(name)) {
            this.resetPageState();
            this.stopScroll();
            if (!this.fixedLayout) {
                HTMLRenderer.setFontFamily(name);
            }

            this.fontFamily = name;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only link type 3 counts here. Its value is stored for getExternalLink. The first matching
     * link on any page wins.
     */
    private boolean hitLinkAt(int x, int y) {
        HTMLFixedLayoutScreenInfo screenInfo = this.fixedNavigator.getScreenInfo();
        if (screenInfo != null) {
            HTMLFixedLayoutPageInfo[] pageInfo = screenInfo.getPageInfo();
            if (pageInfo == null) {
                return false;
            } else {
                for (int i = 0; i < pageInfo.length; ++i) {
                    // Each page's link elements are hit-tested separately, and only the first link
                    // of a hit element is checked for its type.
                    HTMLElement[] linkElements = pageInfo[i].getLinkElements();
                    if (linkElements.length > 0) {
                        HitTester hitTester = new HitTester(linkElements);
                        HTMLElement hitElement = (HTMLElement) hitTester.hitTest(x, y);
                        if (hitElement != null) {
                            HTMLLinkObject linkObject = (HTMLLinkObject) hitElement.getLinks().get(0);
                            if (linkObject.getLinkType() == 3) {
                                this.linkValue = linkObject.getLinkObjectValue();
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 1 when a link or a table-scroll bar consumed the tap, 2 when a fixed-layout pan zone
     * did, and -1 when nothing did. Checks run in this order: fixed-layout link hit, line-based
     * link, pan zones in fixed layout, then table-scroll bars.
     */
    private int handleTap(int x, int y, boolean longPress, boolean multiTouch) {
        this.tapHandled = false;
        if (this.fixedLayout && this.hitLinkAt(x, y)) {
            return 1;
        } else {
            if (this.handleLinkTap(x, y)) {
                return 1;
            }

            if (this.fixedLayout) {
                // panForZone is called even for zone 0, which leaves tapHandled unchanged and pans
                // nothing.
                int zone = this.getTapZone(x, y);
                this.panForZone(zone);
                if (zone != 0) {
                    return 2;
                }
            }

            // For fixed layout, zones matched as pan bars have already returned above, so this
            // only sees taps outside them.
            int dir = this.getScrollDirection(x, y);
            if (dir == 0) {
                return -1;
            } else {
                this.tapHandled = true;
                switch (dir) {
                    case -1:
                        this.scrollTable(true);
                        break;
                    case 1:
                        this.scrollTable(false);
                }

                return 1;
            }
        }
    }

    /**
     * Zones are checked in order prev, next, up, down, and the first match wins. Where the zoom
     * bars overlap in the bottom-right corner, the tap therefore counts as next (2), not down (4).
     */
    private int getTapZone(int x, int y) {
        if (this.prevZone != null && this.prevZone.contains(x, y)) {
            return 1;
        } else if (this.nextZone != null && this.nextZone.contains(x, y)) {
            return 2;
        } else if (this.upZone != null && this.upZone.contains(x, y)) {
            return 3;
        } else {
            return this.downZone != null && this.downZone.contains(x, y) ? 4 : 0;
        }
    }

    /**
     * Each zone pans 25 pixels: 1 left, 2 right, 3 up, 4 down. Zone 0 does nothing.
     */
    private void panForZone(int zone) {
        if (this.fixedLayout && this.fixedNavigator != null) {
            if (zone != 0) {
                this.tapHandled = true;
            }

            switch (zone) {
                case 1:
                    this.fixedNavigator.panPage(-25, 0, false);
                    break;
                case 2:
                    this.fixedNavigator.panPage(25, 0, false);
                    break;
                case 3:
                    this.fixedNavigator.panPage(0, -25, false);
                    break;
                case 4:
                    this.fixedNavigator.panPage(0, 25, false);
            }

        }
    }

    /**
     * handleTap subtracted the reflowable offset. It is added back here because the tap zones are
     * stored in screen coordinates.
     */
    private int getScrollDirection(int x, int y) {
        if (!this.fixedLayout) {
            x += this.offsetX;
            y += this.offsetY;
        }

        int dir = 0;
        if (this.prevZone != null && this.prevZone.contains(x, y)) {
            dir = -1;
        } else if (this.nextZone != null && this.nextZone.contains(x, y)) {
            dir = 1;
        }

        return dir;
    }

    /**
     * Holds the value stored by the last tap that hit an external-type link, or null.
     */
    public String getExternalLink() {
        return this.linkValue;
    }

    /**
     * Moves to the internal link target stored by the last tap and returns true, or returns false
     * when there is none. The target stays stored until the next link tap clears it.
     */
    public boolean isSearching() {
        if (this.linkTarget != null) {
            this.gotoLinkTarget(this.linkTarget);
            return true;
        } else {
            return false;
        }
    }

    public boolean isTapHandled() {
        return this.tapHandled;
    }

    /**
     * Resource bytes fetched for the last tapped resource link, or null.
     */
    public byte[] getImageData() {
        return this.linkData;
    }

    /**
     * The restoreState argument is ignored. A book item is created only outside service mode,
     * and the server starts here unless loading is delayed.
     */
    public boolean openDocument(String contentFilename, boolean restoreState) throws BookException, BookFormatException {
        // The book item used by getBookInfo exists only outside service mode.
        if (!PlatformUtils.runAsBookViewService()) {
            this.bookItem = new BookItem(contentFilename, this.bookStore);
        }

        // The server starts here only when loading is not delayed and no port is known. After
        // stopServer resets the port to -1, opening another document starts it again.
        if (!this.shouldDelayLoad() && serverPort == -1L) {
            startServer();
        }

        File docFile = new File(contentFilename);
        String filePath = docFile.getAbsolutePath();
        this.bookDir = (new File(filePath)).getParent();
        this.bookPath = filePath;
        this.fileUrl = "file://" + filePath.replace('\\', '/');
        this.resetPageState();
        this.stopScroll();
        this.book = new HtmlBook(filePath);
        this.fontFamily = KindleDevices.kindlePaperwhite.chooseFonts(this.book.getLanguage(), this.book.isDrmProtected(), this.book.isFixedLayout());
        // This flag selects the renderer for every later call until release resets it.
        this.fixedLayout = this.book.isFixedLayoutBook();
        this.rightToLeft = this.isBookRightToLeft();
        if (this.fixedLayout) {
            // The navigator is built with the current view size. setPageSize must therefore have
            // run first, otherwise it starts at 0x0.
            this.fixedNavigator = new HTMLFixedLayoutBookNavigator(this.viewWidth, this.viewHeight);
            this.fixedNavigator.open(this.book);
            this.fixedNavigator.setScreenBounds(this.viewWidth, this.viewHeight);
            HTMLRendererFixedLayout.openUri(this.fileUrl, "PREVIEW$", this.viewWidth, this.viewHeight, !this.rightToLeft, this.book.getOrientationLock());
            HTMLRendererFixedLayout.setFilePath(contentFilename);
        } else {
            // In the reflowable path the view size, margins and offsets come from
            // setDefaultBounds, which uses the newly loaded book's writing mode.
            this.setDefaultBounds();
            HTMLRenderer.openUri(this.fileUrl, "PREVIEW$", this.viewWidth, this.viewHeight, this.pageMarginH, this.pageMarginV, this.fontSize, this.fontFamily);
            HTMLRenderer.setFilePath(contentFilename);
        }

        this.renderable = true;
        return true;
    }

    /**
     * Picks the orientation from the current size, then overwrites the view with fixed bounds.
     * With page layout, landscape is 924x718 and portrait 658x984, offset (50,20), margins 50 and
     * 10. Otherwise landscape is 1024x678 and portrait 758x944, offset (0,40), margins 50 and 50.
     */
    private void setDefaultBounds() {
        boolean landscape = this.viewWidth > this.viewHeight;
        if (this.hasPageLayout()) {
            if (landscape) {
                this.viewWidth = 924;
                this.viewHeight = 718;
                this.offsetX = 50;
                this.offsetY = 20;
            } else {
                this.viewWidth = 658;
                this.viewHeight = 984;
                this.offsetX = 50;
                this.offsetY = 20;
            }

            this.pageMarginH = 50;
            this.pageMarginV = 10;
        } else {
            this.pageMarginH = 50;
            this.pageMarginV = 50;
            if (landscape) {
                this.viewWidth = 1024;
                this.viewHeight = 678;
                this.offsetX = 0;
                this.offsetY = 40;
            } else {
                this.viewWidth = 758;
                this.viewHeight = 944;
                this.offsetX = 0;
                this.offsetY = 40;
            }
        }

    }

    /**
     * True when bit 0 (left to right) of the writing mode flags is clear.
     */
    private boolean isBookRightToLeft() {
        return (this.book.getWritingModeFlags() & 1) == 0;
    }

    /**
     * Page layout requires a loaded book whose writing mode flags have bit 1 (horizontal) clear.
     * Without a book, the plain bounds are used.
     */
    private boolean hasPageLayout() {
        if (this.book == null) {
            return false;
        } else if ((this.book.getWritingModeFlags() & 2) != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The table of contents is always closed and the server always stopped. Closing the URI and
     * book happens only outside service mode. fixedLayout is reset so later calls take the
     * reflowable branches.
     */
    public void release() {
        this.tocTree.close();
        if (!PlatformUtils.runAsBookViewService()) {
            if (this.fixedLayout) {
                HTMLRendererFixedLayout.closeUri();
                HTMLRendererFixedLayout.closeBook();
            } else {
                HTMLRenderer.closeURI();
                HTMLRenderer.closeBook();
            }
        }

        // The server is stopped for every view, because it is shared by all of them.
        stopServer();
        this.fixedLayout = false;
    }

    /**
     * Discards the cached page data so the next draw reads the new page. Only the reflowable path
     * stops table scrolling before the renderer moves.
     */
    public void gotoPosition(int pos) {
        this.resetPageState();
        if (this.fixedLayout) {
            this.fixedNavigator.goToInternalPosition(pos);
        } else {
            this.stopScroll();
            HTMLRenderer.gotoPosition(pos);
        }

    }

    /**
     * Search is not supported by this view.
     */
    @Override
    public boolean startSearch(final String text, final SearchCallback callback) {
        return false;
    }

    /**
     * Moves the renderer to the book's start-reading location.
     */
    public void gotoSrlPosition() {
        this.resetPageState();
        if (this.fixedLayout) {
            HTMLRendererFixedLayout.gotoSRL();
        } else {
            this.stopScroll();
            HTMLRenderer.gotoSRL();
        }

    }

    /**
     * Page numbers are scaled by pagesPerLocation (100) into book locations, with a minimum of 1. For
     * example 250 gives location 2, and 50 or 0 gives location 1. A negative resolved position
     * leaves the view where it is.
     */
    public void gotoPage(int pagenum) {
        int t = pagenum / pagesPerLocation;
        if (t <= 0) {
            t = 1;
        }
        // A negative value from the book means the location could not be resolved.
        int v = (int) this.book.getPositionForLocation(t);
        if (v < 0) {
            return;
        }
        this.gotoPosition(v);
    }

    /**
     * Goes to the first guide item of type "text" and returns true. Otherwise it moves to the
     * start-reading location, or to location 1 when the book has no guide items, and returns
     * false.
     */
    public boolean gotoStartReading(boolean enable) {
        if (this.book != null && this.book.getGuideItems().size() > 0) {
            ArrayList items = this.book.getGuideItems();

            for (int i = 0; i < items.size(); ++i) {
                GuideItem item = (GuideItem) items.get(i);
                if ("text".equals(item.getType())) {
                    this.gotoLinkTarget(item.getResourceId());
                    return true;
                }
            }

            this.gotoSrlPosition();  // move to book start position
        } else {
            // 1 * pagesPerLocation maps to location 1 through gotoPage.
            this.gotoPage(1 * pagesPerLocation);
        }

        return false;
    }

    /**
     * Opens the table of contents over the current book. The result says whether any entries are
     * available.
     */
    public boolean buildToc() {
        if (this.tocTree != null) {
            this.tocTree.open(this.book, false);
            return this.tocTree.isAvailable();
        } else {
            return false;
        }
    }

    public int getTotalPages() {
        return 0;
    }

    /**
     * In service mode there is no book item, so the book is described by its path. The title is
     * the book's own, from the SDK.
     */
    public BookInfo getBookInfo() {
        BookInfo info = this.bookItem != null ? new BookInfo(this.bookItem) : new BookInfo(this.bookPath);
        info.setTitle(this.book.getTitle());
        return info;
    }

    @Override
    public List<Integer> search(final String text, final SearchMode mode) {
        return null;
    }

    private boolean isTocReady() {
        return this.tocTree != null && this.tocTree.isAvailable();
    }

    /**
     * Looks up the table-of-contents entry for the current page's start position. A BookException
     * gives null.
     */
    public Locatable getCurrentTocEntry() {
        int current = this.getCurrentStartPosition();
        Locatable locatable = null;

        try {
            if (this.tocTree == null) {
                this.tocTree = new Mobi8Content();
                this.tocTree.open(this.book, false);
            }

            locatable = this.tocTree.entryAtPosition(current);
        } catch (BookException e) {
        }

        return locatable;
    }

    public int getCurrentStartPosition() {
        return this.position;
    }

    /**
     * Returns the position of the table-of-contents entry beside the current one: the next sibling
     * when next_page is true, otherwise the previous one. The contents are built on demand. Any
     * missing piece, such as no contents, no current entry or no sibling, gives -1.
     */
    public int getSectionPosition(boolean next_page) {
        if (this.tocTree == null) {
            return -1;
        } else {
            if (!this.isTocReady()) {
                this.buildToc();
                if (!this.isTocReady()) {
                    return -1;
                }
            }

            Locatable current = this.getCurrentTocEntry();
            if (current == null) {
                return -1;
            } else {
                Locatable result = null;

                try {
                    if (next_page) {
                        result = this.tocTree.nextSibling(current);
                    } else {
                        result = this.tocTree.previousSibling(current);
                    }
                } catch (BookException e) {
                }

                if (result == null) {
                    return -1;
                } else {
                    return ((HtmlPosition) result.getLocation()).getPosition();
                }
            }
        }
    }

    @Override
    public TextCursor getTextCursor() {
        return null;
    }

    /**
     * Zooms fixed-layout pages about the view center. For a 758x944 view that is (379,472).
     * Reflowable books ignore the call.
     */
    public void setScale(double zoomFactor) {
        if (this.fixedLayout && this.fixedNavigator != null) {
            this.fixedNavigator.zoomPage(zoomFactor, this.viewWidth / 2, this.viewHeight / 2, false);
        }

    }

    @Override
    public int handleTap(final Surface target, final int x, final int y, final boolean button3Down, final boolean drawPageBoundaries, final boolean doubleClick) {
        int tapX = x;
        int tapY = y;

        // With a larger zoom, the tap is mapped from the zoomed margined size back to the normal
        // margined size, so the later hit tests use page coordinates.
        if (context != null && context.hasLargerZoom()) {
            float[] p = {tapX, tapY};
            int cw = context.getMarginedSize(isLandscape, false).width;
            int ch = context.getMarginedSize(isLandscape, false).height;
            float[] p2 = target.transformPoints(p, context.getMarginedSize(isLandscape, true).width, context.getMarginedSize(isLandscape, true).height, cw, ch);
            tapX = (int) p2[0];
            tapY = (int) p2[1];
        }
        if (!fixedLayout) {
            tapX -= offsetX;
            tapY -= offsetY;
        }
        // On fixed-layout books a double click drives panel navigation and always returns 1. It
        // returns -1 only when no page info is available yet.
        if (fixedLayout && doubleClick) {
            if (this.fixedNavigator == null || this.fixedNavigator.getScreenInfo() == null || this.fixedNavigator.getScreenInfo().getPageInfo() == null) {
                return -1;
            } else {
                // Panel hit testing applies only to books with extended metadata or book type code 2.
                // Other books toggle virtual panels at the tap point.
                boolean isValidTap = this.book.hasExtendedMetadata() || this.book.getBookTypeCode() == 2;
                if (isValidTap) {
                    boolean hit = true;
                    HTMLFixedLayoutScreenInfo info;
                    // For book type code 2, the tap is hit-tested against the panel elements. A
                    // tap on the panel already shown leaves panel mode, a tap on another panel
                    // opens it, and a tap on no panel clears hit.
                    if (this.book.getBookTypeCode() == 2) {
                        info = this.fixedNavigator.getScreenInfo();
                        if (info != null) {
                            HitTester hitTester = new HitTester(info.getElements());
                            HTMLPanelElement element = (HTMLPanelElement) hitTester.hitTest(tapX, tapY);
                            if (element == null) {
                                hit = false;
                            } else if (this.fixedNavigator.isPanelMode() && info.getPanelPage() == element.getPage() && info.getPanelNumber() == element.getPanelNumber()) {
                                this.fixedNavigator.exitPanel();
                            } else {
                                this.fixedNavigator.gotoPanel(element.getPage(), element.getPanelNumber());
                            }
                        } else {
                            hit = false;
                        }
                    }
                    // Runs for books reporting isMobi8 or when no panel was hit. It leaves panel
                    // mode if active, otherwise enters the first panel after a miss, or the panel
                    // at the tap point after a hit.
                    if (this.book.isMobi8() || !hit) {
                        if (this.fixedNavigator.isPanelMode()) {
                            this.fixedNavigator.exitPanel();
                        } else if (!hit) {
                            this.fixedNavigator.gotoFirstPanel();
                        } else {
                            this.fixedNavigator.gotoPanelPosition(tapX, tapY);
                        }
                    }
                } else if (this.fixedNavigator.isVirtualPanelMode()) {
                    this.fixedNavigator.exitPanel();
                } else {
                    this.fixedNavigator.gotoVirtualPanel(tapX, tapY);
                }

            }
            return 1;
        } else {
            // All other taps go to the private handleTap with the adjusted coordinates.
            return this.handleTap(tapX, tapY, button3Down, drawPageBoundaries);
        }
    }

    @Override
    public void setTwoColumnLayout(boolean twoColumns) {
    }

    public void setInverted(boolean enabled) {
    }

    public void clearHighlights() {
    }

    public void highlightMatch(int position) {
    }

    public void markSearchFinished() {
    }

    public boolean supportsSearchList() {
        return false;
    }

    /**
     * True only when the guide contains an item of type "toc".
     */
    public boolean hasTocPage() {
        if (this.book != null && this.book.getGuideItems().size() > 0) {
            ArrayList items = this.book.getGuideItems();

            for (int i = 0; i < items.size(); ++i) {
                GuideItem item = (GuideItem) items.get(i);
                if ("toc".equals(item.getType())) {
                    return true;
                }
            }
        }

        return false;
    }

    public GuideData getGuideData() {
        GuideData guide = new GuideData();
        if (this.book != null && this.book.getGuideItems().size() > 0) {
            guide.loadMobi8Guide(this.book.getGuideItems());
        }

        return guide;
    }

    /**
     * Returns an empty ContentInfo when the table of contents cannot be built.
     */
    public ContentInfo getToc() {
        ContentInfo locator = new ContentInfo();
        if (!this.isTocReady()) {
            this.buildToc();
        }

        if (this.isTocReady()) {
            locator.setMobi8Content(this.tocTree);
        }

        return locator;
    }

    public boolean hasNcx() {
        return this.book.hasTableOfContentsAvailable();
    }

    /**
     * Returns null when the book has no NCX or the table of contents cannot be built. Otherwise it
     * returns the positions of all its nodes.
     */
    public List<Integer> getTocPositions() {
        if (!this.hasNcx()) {
            return null;
        } else {
            if (!this.isTocReady()) {
                this.buildToc();
                if (!this.isTocReady()) {
                    return null;
                }
            }

            return NcxUtils.collectTocNodePositions(this.tocTree);
        }
    }

    /**
     * false makes drawPage return without rendering until it is re-enabled.
     */
    @Override
    public void setDrawEnabled(boolean enabled) {
        this.renderable = enabled;
    }

    public boolean isFixedLayoutBook() {
        return this.book.isFixedLayoutBook();
    }

    @Override
    public boolean setColorTheme(ColorTheme theme) {
        return false;
    }

    /**
     * Orientation comes from the orientation lock, matched case-insensitively. Anything else, or
     * null, gives UNDEFINED.
     */
    public Orientation getOrientation() {
        Orientation ornt = Orientation.UNDEFINED;
        String propVal = this.book.getOrientationLock();
        if (propVal == null) {
            return ornt;
        } else if (propVal.equalsIgnoreCase("portrait")) {
            return Orientation.PORTRAIT;
        } else {
            return propVal.equalsIgnoreCase("landscape") ? Orientation.LANDSCAPE : ornt;
        }
    }

    public String getWritingMode() {
        return this.book.getWritingMode();
    }

    public String getBookType() {
        return this.book.getContentType();
    }

    public boolean hasCover() {
        return this.book.hasBigCover();
    }

    @Override
    public boolean isTogglableOnPageTurn() {
        return false;
    }

    public String getFixedLayout() {
        return this.book.getFixedLayoutValue();
    }

    public String getOrientationLock() {
        return this.book.getOrientationLock();
    }

    public String getRegionMagnification() {
        return this.book.getRegionMagnification();
    }

    /**
     * Moves to the last position of the book.
     */
    @Override
    public boolean gotoEnd() {
        this.gotoPosition(this.book.getBookLength() - 1);
        return true;
    }

    /**
     * Disables going back, then draws the large cover scaled to the margined size. If the cover is
     * missing or reading it throws, the surface is left as it was.
     */
    public void showCover(Surface display) {
        this.prevAvailable = false;
        int width = context.getMarginedSize(isLandscape, false).width;
        int height = context.getMarginedSize(isLandscape, false).height;

        try {
            byte[] imageData = this.book.getBigCoverArt();
            if (imageData != null) {
                display.drawImageScaled(imageData, context.getMarginedSize(isLandscape, false).width, context.getMarginedSize(isLandscape, false).height, false);
            }
        } catch (AndroidSDKException e) {
        }
    }

    @Override
    public String getSnippet(final int position) {
        return null;
    }

    @Override
    public boolean isSearchIndexReady() {
        return false;
    }

    /**
     * The item must be a GuideItem, otherwise the cast throws.
     */
    @Override
    public boolean gotoGuideItem(final Object item) {
        GuideItem guideItem = (GuideItem) item;
        this.gotoPosition(this.book.getResourcePosition(guideItem.getResourceId()));
        return true;
    }

    @Override
    public List<Integer> findWordPositions(final String text, final int position) {
        return null;
    }

    @Override
    public boolean isSearchFinished() {
        return false;
    }

    public boolean isRightToLeft() {
        return this.rightToLeft;
    }

    public String getFontName() {
        return this.fontFamily;
    }

    public void enableHighResolutionImages(boolean enable) {
    }

    /**
     * true scrolls back toward offset 0, false further into the overflow.
     */
    @Override
    public void scrollTable(boolean left) {
        if (left) {
            this.scrollLeft();
        } else {
            this.scrollRight();
        }
    }

    /**
     * The pan delta is start minus end. A drag from (300,400) to (250,400) pans by (50,0), the
     * same direction as the next pan zone. It returns true even when nothing was panned.
     */
    public boolean panPage(int startX, int startY, int endX, int endY) {
        int dx = startX - endX;
        int dy = startY - endY;
        if (this.fixedLayout && this.fixedNavigator != null) {
            this.fixedNavigator.panPage(dx, dy, false);
        }

        return true;
    }

    /**
     * Converts a book position into the location number shown to the user.
     */
    public int getLocationForPosition(int position) {
        return (int) this.book.getUserLocationForPosition(position);
    }

    public int getPositionForLocation(int location) {
        return (int) this.book.getPositionForLocation(location);
    }

    public void gotoLocation(int location) {
        this.gotoPosition(this.getPositionForLocation(location));
    }

    public boolean isNextTogglablePossible() {
        return false;
    }

    public boolean isPreviousTogglablePossible() {
        return false;
    }

    public boolean hasTogglable() {
        return false;
    }

    public int getPreviousImagePosition(int position) {
        return 0;
    }

    public int getNextImagePosition(int position) {
        return 0;
    }

    /**
     * Refreshes fixed-layout page state from the renderer's JSON element data once per page. With
     * CURRENTPOS only the three positions are copied, and the data stays pending, so every draw
     * copies them again. With NOELEMENT nothing is read. Null or empty data, or any parse
     * exception, also leaves the data pending, so the next draw tries again.
     */
    private void readFixedLayoutElements() {
        boolean noElement = false;
        boolean currentPosOnly = false;
        if (this.settings != null) {
            noElement = Boolean.parseBoolean(this.settings.getString("NOELEMENT_KEY", String.valueOf(false)));
            currentPosOnly = Boolean.parseBoolean(this.settings.getString("CURRENTPOS_KEY", String.valueOf(false)));
        }

        if (!this.pageDataPending) {
            return;
        }

        if (currentPosOnly) {
            this.position = HTMLRendererFixedLayout.getCurrentPosition();
            this.nextPosition = HTMLRendererFixedLayout.getCurrentNextPosition();
            this.previousPosition = HTMLRendererFixedLayout.getCurrentPreviousPosition();
            return;
        }

        if (noElement) {
            return;
        }

        try {
            byte[] pageElements = HTMLRendererFixedLayout.getPageElements();
            if (pageElements != null && pageElements.length != 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(pageElements);
                HTMLJSONPageElementReader reader = new HTMLJSONPageElementReader(this.book, bais);
                // The navigator's bounds are refreshed before it receives this page's
                // availability, pages and magnified virtual panel.
                this.fixedNavigator.setScreenBounds(this.viewWidth, this.viewHeight);
                this.fixedNavigator.setViewingPageInfo(reader.isNextPageAvailable(), reader.isPreviousPageAvailable(), reader.getPages(), reader.getMagnifiedVirtualPanel());
                this.position = reader.getPageStartPosition();
                this.pageEnd = reader.getPageEndPosition();
                this.nextPosition = HTMLRendererFixedLayout.getCurrentNextPosition();
                this.previousPosition = HTMLRendererFixedLayout.getCurrentPreviousPosition();
                this.nextAvailable = reader.isNextPageAvailable();
                this.prevAvailable = reader.isPreviousPageAvailable();
                this.zoomed = reader.isZoomed();
            } else {
                return;
            }
        } catch (Exception e) {
            return;
        }

        this.pageDataPending = false;
    }

    /**
     * Parses the reflowable page's element data line by line into lineGroups, lineRects and
     * lineTexts, table bounds and link annotations, then derives the page range. Null data leaves
     * the data pending. An IOException ends the read early but still marks it done.
     */
    private void readSsvElements() {
        boolean noElement = false;
        boolean currentPosOnly = false;
        if (this.settings != null) {
            noElement = Boolean.parseBoolean(this.settings.getString("NOELEMENT_KEY", String.valueOf(false)));
            currentPosOnly = Boolean.parseBoolean(this.settings.getString("CURRENTPOS_KEY", String.valueOf(false)));
        }

        if (!this.pageDataPending) {
            return;
        }

        if (!currentPosOnly) {
            if (noElement) {
                return;
            }

            try {
                this.pageElementsData = HTMLRenderer.getPageElements();
                if (this.pageElementsData == null) {
                    return;
                }

                HTMLPageElementReader reader = new HTMLSSVPageElementReader(this.book, this.pageElementsData);
                // The page state and annotationList are rebuilt from scratch for each read.
                this.position = 0;
                this.pageEnd = 0;
                this.lineCount = 0;
                this.lineGroups = new ArrayList();
                this.lineRects = new ArrayList();
                this.lineTexts = new ArrayList();
                this.unusedLines = new ArrayList();
                this.tableRects = new ArrayList();
                this.annotationList = new ArrayList();
                this.verticalTable = false;

                // gotoNextLine returns -1 at the end of the data, 0 for a line of elements and 1
                // when page availability can be read.
                for (int status = reader.gotoNextLine(); status != -1; status = reader.gotoNextLine()) {
                    if (status == 0) {
                        StringBuffer textBuf = new StringBuffer();
                        ItemList source = ItemList.newList();
                        HTMLElement elem = null;
                        int h = -1;

                        // Table elements only contribute bounds and orientation. Other elements
                        // add their word plus a space to the line text, and h tracks the tallest
                        // element.
                        while ((elem = reader.readNextElement()) != null) {
                            if (elem.isTable()) {
                                this.tableRects.add(elem.getElementMetrics().bounds);
                                this.verticalTable = !elem.isHorizontal();
                            } else {
                                textBuf.append(elem.getWord());
                                textBuf.append(" ");
                                source.add(elem);
                                if (h < elem.getElementMetrics().bounds.height) {
                                    h = elem.getElementMetrics().bounds.height;
                                }
                            }

                            if (elem.hasLinks()) {
                                List links = elem.getLinks();

                                for (int j = 0; j < links.size(); ++j) {
                                    HTMLLinkObject tLink = (HTMLLinkObject) links.get(j);
                                    if (!tLink.isImage()) {
                                        Link2 link = null;
                                        // The link rectangle is shifted by the view offset into
                                        // screen coordinates. Link type 1 becomes an internal link
                                        // to a resource position, type 3 an external link, and
                                        // other types are not recorded.
                                        Rectangle r = new Rectangle(elem.getElementMetrics().bounds);
                                        r.x += this.offsetX;
                                        r.y += this.offsetY;
                                        if (tLink.getLinkType() == 1) {
                                            link = new InternalLink(this.book.getResourcePosition(tLink.getLinkObjectValue()));
                                        } else if (tLink.getLinkType() == 3) {
                                            link = new ExternalLink(tLink.getLinkObjectValue());
                                        }

                                        if (link != null) {
                                            link.setPosition(elem.getStartPosition().toInteger().intValue());
                                            link.setOffset(elem.getEndPosition().toInteger().intValue());
                                            link.addRectangle(r);
                                            this.annotationList.add(link);
                                        }
                                    }
                                }
                            }
                        }

                        // A line is recorded only if it contains at least one non-table element.
                        if (source.size() > 0 && h >= 0) {
                            HTMLElement first = (HTMLElement) source.getItem(0);
                            first.getElementMetrics();
                            Rectangle r = this.computeLineRect(source);
                            this.lineRects.add(r);
                            this.lineTexts.add(textBuf.toString());
                            this.lineGroups.add(source);
                            ++this.lineCount;
                        }
                    }

                    if (status == 1) {
                        this.nextAvailable = reader.checkPageAvail(true);
                        this.prevAvailable = reader.checkPageAvail(false);
                    }
                }

                // The page runs from the smallest start in the first line to the largest end in
                // the last line. For example, first-line elements starting at 120 and 118 give
                // position 118.
                if (this.lineGroups.size() > 0) {
                    this.position = this.firstStartPosition((ItemList) this.lineGroups.get(0));
                    this.startPosition = this.position;
                    this.pageEnd = this.lastEndPosition((ItemList) this.lineGroups.get(this.lineGroups.size() - 1));
                }

                reader.close();
            } catch (IOException e) {
            }
        } else {
            this.position = HTMLRenderer.getCurrentPosition();
            return;
        }

        this.pageDataPending = false;
    }

    /**
     * Unites the bounds of every element in the group. Returns null for a null or empty group.
     */
    Rectangle computeLineRect(ItemList group) {
        Rectangle result = null;
        if (group != null && group.size() != 0) {
            Rectangle rect = group.getItem(0).getElementMetrics().bounds;

            for (int i = 1; i < group.size(); ++i) {
                rect = rect.union(group.getItem(i).getElementMetrics().bounds);
            }

            result = rect;
        }

        return result;
    }

    /**
     * Returns the smallest start position in the group, or 0 when it is empty.
     */
    private int firstStartPosition(ItemList group) {
        int result = 0;
        if (group != null && group.size() != 0) {
            for (int i = 0; i < group.size(); ++i) {
                HTMLElement elem = (HTMLElement) group.getItem(i);
                int startPos = ((HtmlPosition) elem.getStartPosition()).getPosition();
                if (i == 0) {
                    result = startPos;
                } else {
                    result = Math.min(result, startPos);
                }
            }
        }

        return result;
    }

    /**
     * Returns the largest end position in the group, or 0 when it is empty.
     */
    private int lastEndPosition(ItemList group) {
        int result = 0;
        if (group != null && group.size() != 0) {
            for (int i = 0; i < group.size(); ++i) {
                HTMLElement elem = (HTMLElement) group.getItem(i);
                int endPos = ((HtmlPosition) elem.getEndPosition()).getPosition();
                if (i == 0) {
                    result = endPos;
                } else {
                    result = Math.max(result, endPos);
                }
            }
        }

        return result;
    }

    /**
     * Clears the cached page data and assumes both directions are available until the next read.
     * It does not touch the scroll state, the link fields or annotationList.
     */
    private void resetPageState() {
        this.pageDataPending = true;
        this.position = 0;
        this.pageEnd = 0;
        this.lineCount = 0;
        this.nextPosition = 0;
        this.previousPosition = 0;
        this.lineGroups = null;
        this.lineRects = null;
        this.lineTexts = null;
        this.unusedLines = null;
        this.tableRects = null;
        this.nextAvailable = true;
        this.prevAvailable = true;
    }

    private boolean canScrollLeft() {
        return this.hasOverflow && this.scrollOffset > 0;
    }

    private boolean canScrollRight() {
        return this.hasOverflow && this.scrollOffset < this.maxOverflow;
    }

    /**
     * The renderer is told to scroll back to 0 only when a scroll is active, and only in the
     * reflowable path.
     */
    private void stopScroll() {
        this.scrollOffset = 0;
        this.hasOverflow = false;
        this.maxOverflow = 0;
        if (this.scrolling) {
            this.scrolling = false;
            if (!this.fixedLayout) {
                HTMLRenderer.scrollHorizontally(0);
            }
        }

    }

    /**
     * Steps back by at most scrollStep. For example, from offset 250 successive calls reach 150,
     * 50 and 0, and a fourth call returns false. Each step discards the cached page data, because
     * the renderer shows a shifted page.
     */
    public boolean scrollLeft() {
        if (this.scrollOffset > 0) {
            int offset = this.scrollOffset > this.scrollStep ? this.scrollStep : this.scrollOffset;
            this.scrollOffset -= offset;
            this.resetPageState();
            if (!this.fixedLayout) {
                this.scrolling = true;
                HTMLRenderer.scrollHorizontally(this.scrollOffset);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Steps forward by at most scrollStep without passing maxOverflow. For example, with
     * maxOverflow 230 the offset goes from 0 to 100, 200 and 230, and a further call returns
     * false.
     */
    public boolean scrollRight() {
        if (this.maxOverflow > this.scrollOffset) {
            int offset = this.maxOverflow - this.scrollOffset > this.scrollStep ? this.scrollStep : this.maxOverflow - this.scrollOffset;
            this.scrollOffset += offset;
            this.resetPageState();
            if (!this.fixedLayout) {
                this.scrolling = true;
                HTMLRenderer.scrollHorizontally(this.scrollOffset);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Measures how far tables reach past the device profile's margined size for the view's
     * orientation. For example, a horizontal table at x 40 with width 900 against a bound of 758
     * overflows by 182. maxOverflow only grows here, and stopScroll resets it.
     */
    public void computeOverflow() {
        if (this.tableRects == null) {
            return;
        }

        // landscape is true when the view is wider than tall.
        this.landscape = this.viewWidth > this.viewHeight;
        int rightBound = KindleDevices.kindlePaperwhite.getMarginedSize(this.landscape, false).width;
        int bottomBound = KindleDevices.kindlePaperwhite.getMarginedSize(this.landscape, false).height;

        for (Rectangle r : (List<Rectangle>) this.tableRects) {
            if ((!this.verticalTable && r.x + r.width > rightBound || this.verticalTable && r.y + r.height > bottomBound)) {
                this.hasOverflow = true;
                int overflow = 0;
                // A vertical table uses its vertical overflow and a horizontal table its
                // horizontal one.
                if (this.verticalTable) {
                    overflow = r.y + r.height - bottomBound;
                } else {
                    overflow = r.x + r.width - rightBound;
                }

                if (overflow > this.maxOverflow) {
                    this.maxOverflow = overflow;
                }
            }
        }

    }

    /**
     * Finds the line element under the tap and takes its first image link, or its first link when
     * none is an image. Type 3 stores linkValue, type 2 loads resource bytes into linkData, and
     * any other type stores linkTarget for isSearching. It returns true once a link is chosen,
     * even if no bytes were found.
     */
    private boolean handleLinkTap(int x, int y) {
        this.linkValue = null;
        this.linkTarget = null;
        this.linkData = null;
        this.currentLinkElement = this.findLinkElement(x, y);
        if (this.currentLinkElement == null) {
            return false;
        } else {
            List links = this.currentLinkElement.getLinks();
            ImageAware tLink = null;
            boolean imageMode = true;
            if (links.size() > 0) {
                tLink = (ImageAware) links.get(0);

                // prefer an image link, otherwise keep the first one
                for (ImageAware temp : (List<ImageAware>) links) {
                    if (imageMode && temp.isImage() || !imageMode && !temp.isImage()) {
                        tLink = temp;
                        break;
                    }
                }

                if (tLink != null) {
                    HTMLLinkObject hLink = (HTMLLinkObject) tLink;
                    if (hLink.getLinkType() == 3) {
                        this.linkValue = hLink.getLinkObjectValue();
                    } else if (hLink.getLinkType() == 2) {
                        String name = hLink.getLinkObjectValue();
                        // Resources whose name contains the SVG MIME marker are rendered through
                        // the server at serverPort. Other resources are read as raw bytes.
                        int index = name.indexOf("mime=image/svg+xml");
                        if (index >= 0) {
                            this.linkData = this.book.getRenderedResource(name, serverPort);
                        } else {
                            this.linkData = this.book.getResource(name);
                        }
                    } else {
                        this.linkTarget = hLink.getLinkObjectValue();
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Converts a resource id into a book position and moves there.
     */
    private void gotoLinkTarget(String targetName) {
        this.resetPageState();
        int pos = this.book.getResourcePosition(targetName);
        this.gotoPosition(pos);
    }

    /**
     * Uses the first line rectangle that contains the point, then the first element in that line
     * whose bounds contain it. If no element contains the point, the loop ends on the line's last
     * element, which is returned. Returns null when no line contains the point.
     */
    private Element findLinkElement(int x, int y) {
        int index = -1;
        Element elem = null;

        for (int i = 0; this.lineRects != null && i < this.lineRects.size(); ++i) {
            Rectangle rect = (Rectangle) this.lineRects.get(i);
            if (rect.contains(x, y)) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return null;
        } else {
            ItemList group = (ItemList) this.lineGroups.get(index);

            for (int i = 0; i < group.size(); ++i) {
                elem = group.getItem(i);
                if (elem.getElementMetrics().bounds.contains(x, y)) {
                    break;
                }
            }

            return elem;
        }
    }

}
