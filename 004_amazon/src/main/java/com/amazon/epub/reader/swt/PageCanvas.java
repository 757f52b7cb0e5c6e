/*
 * Displays an open book inside an SWT canvas and translates mouse clicks, keys and numbered
 * commands into calls on the BookReader held in document. Each paint draws into an off-screen
 * surface at the DPI-reduced size and then stretches it over the whole canvas. pageMode chooses
 * whether that paint shows the reader's page, the cover or a zoomed image. Navigation methods
 * usually set pageMode back to FILE_LOC, then call updatePosition, redraw and update. A paint that
 * completes without an exception stores a PageState snapshot in savedState, which getCurrent hands
 * out and setCurrent replays. setDocument must run before most commands, because they use document
 * without checking it.
 */
package com.amazon.epub.reader.swt;

import com.amazon.browser.BrowserLauncher;
import com.amazon.epub.reader.Main;
import com.amazon.epub.reader.compile.DpiScale;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.history.AbstractHistoryItem;
import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.image.ImageLoader2;
import com.amazon.epub.reader.render.RenderedImage;
import com.amazon.epub.reader.search.WordLocation;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.epub.reader.wrapper.CrashHandler;
import com.amazon.epub.reader.wrapper.ReaderWrapper;
import com.amazon.dalvilix.common.reader.BookReader;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.amazon.dalvilix.common.reader.NcxUtils;
import com.amazon.kindlepreview.common.reader.ReaderPage;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.DeviceType;
import com.amazon.dalvilix.common.search.SearchResults;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.engine.layout.text.model.Note;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * Serves as both a history position (getCurrent/setCurrent exchange PageState snapshots) and a
 * command handler (isCommandEnabled gates ids, runCommand executes them).
 */
public class PageCanvas extends Canvas implements HistoryPosition, CommandHandler {

    private Logger logger = Logger.getLogger(PageCanvas.class.getPackage().getName());

    /**
     * FILE_LOC draws the reader's current page, COVER_IMAGE draws the cover, and ZOOM_IMAGE draws
     * zoomImageData centred on the canvas.
     */
    enum PageMode {
        FILE_LOC, COVER_IMAGE, ZOOM_IMAGE
    }

    /**
     * Renders zoom images in paintPage and is passed to the wrapper types that paint covers
     * themselves.
     */
    final ImageLoader2 pageRenderer;
    final PreviewerComposite readerController;

    /**
     * Snapshot of what the canvas showed, taken by saveState after each paint that finishes
     * without an exception; equals decides whether two snapshots count as the same view.
     */
    class PageState extends AbstractHistoryItem {

        final int page;
        final byte[] zoomImage;
        final PageMode mode;

        /**
         * With no book loaded, page is -1 and zoomImage is null, so setCurrent on such a state
         * would ask goToPage for position -1, which clamps to 0.
         */
        public PageState() {
            super(PageCanvas.this, SwtUtils.getBookFrom(readerController));
            this.mode = PageCanvas.this.pageMode;
            if (readerController.hasBook()) {
                this.zoomImage = PageCanvas.this.zoomImageData;
                // Only the start position is stored; setCurrent restores the view by going to this
                // position.
                this.page = document.getCurrentStartPosition();
            } else {
                this.zoomImage = null;
                this.page = -1;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The base-class comparison runs first, so the base fields must also match before mode
            // and page are compared.
            if (!super.equals(obj)) {
                return false;
            }
            if (!(obj instanceof PageCanvas.PageState)) {
                return false;
            }
            PageCanvas.PageState other = (PageCanvas.PageState) obj;
            if (this.mode != other.mode) {
                return false;
            }
            // Only the field that matters for the mode is compared: page for FILE_LOC and the
            // image bytes for ZOOM_IMAGE. Two COVER_IMAGE states are equal once the base fields
            // and the mode match.
            if (this.mode == PageMode.FILE_LOC) {
                if (this.page != other.page) {
                    return false;
                }
            } else if (this.mode == PageMode.ZOOM_IMAGE) {
                // The XOR is true when exactly one side is null; for example, null against a
                // 10-byte array gives unequal, while null against null falls through as equal.
                if (((this.zoomImage == null) ^ (other.zoomImage == null)))
                    return false;
                else if (this.zoomImage != null) {
                    // The lengths are compared before the loop, so the loop can index
                    // other.zoomImage with the same bounds.
                    if (this.zoomImage.length != other.zoomImage.length)
                        return false;
                    for (int i = 0; i < this.zoomImage.length; i++) {
                        if (this.zoomImage[i] != other.zoomImage[i])
                            return false;
                    }
                }
            }
            return true;
        }

    }

    private BookReader document;

    /**
     * Position of the last match found by search, and the starting point for the next
     * findNextMatch. clearHighlightList resets it to -1, so the next search starts from the page
     * edge unless -1 is among the result positions.
     */
    private Integer searchPosition;

    /**
     * Notes returned by highlightMatch for the current match; clearHighlightList passes each one
     * to addNote and then empties the list.
     */
    private List<Note> highlights;

    /**
     * Image bytes drawn while pageMode is ZOOM_IMAGE; set by showZoomImage and copied into each
     * PageState.
     */
    private byte[] zoomImageData;

    private Boolean pendingFlag = null;

    /**
     * Holds a PageState whenever it is not null, because only saveState assigns it. It is null
     * before the first successful paint and after clearSavedState, and handlePageRequest checks
     * for null before casting it.
     */
    private HistoryItem savedState;

    /**
     * Starts out null. paintPage then draws the normal page, because it only tests for COVER_IMAGE
     * and ZOOM_IMAGE.
     */
    PageMode pageMode;

    /**
     * Both links are created only when a paint throws, and they are disposed at the start of the
     * next paint.
     */
    private Link errorMessageLink;
    private Link mailingLink;
    /**
     * Start and end positions that updatePosition last counted as a page view. They start at -1,
     * so the first update always counts.
     */
    private int lastPage = -1;
    private int lastPosition = -1;

    /**
     * A theme is applied only when a controller is given. The listeners are attached in every
     * case, but they assume readerController is set.
     */
    public PageCanvas(Composite parent, PreviewerComposite reader, ImageLoader2 pageRenderer) {
        super(parent, SWT.NONE);

        setLayoutData("grow");
        this.pageRenderer = pageRenderer;
        readerController = reader;
        highlights = new ArrayList<Note>();
        if (readerController != null) {
            applyTheme(readerController.getSkin());
        }

        addListeners();
    }

    /**
     * Grayscale profiles get a light-gray background; all others get white.
     */
    public void applyTheme(ReaderPage theme) {
        setBackground(theme.isGrayscale() ? SwtUtils.LIGHT_GRAY : SwtUtils.WHITE);
    }

    private void addListeners() {
        addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                paintPage(e);
            }

        });

        addMouseListener(new MouseHandler());
        addKeyListener(new PageKeyListener(readerController, this));
        // Any resize redoes the layout for the new size with the busy cursor shown.
        addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                if (e.widget == PageCanvas.this) {
                    onResized();
                }
            }
        });

    }

    /**
     * Disposes any error links left from the last paint, fills a buffer at the logical size and
     * draws it stretched to the canvas. Example: 1200x900 physical pixels at scale 1.5 give an
     * 800x600 buffer.
     */
    void paintPage(PaintEvent e) {
        // A later paint that succeeds must not leave the previous failure's links on top of the
        // page.
        if ((errorMessageLink != null) && (!errorMessageLink.isDisposed())) {
            errorMessageLink.dispose();
            errorMessageLink = null;
        }
        if ((mailingLink != null) && (!mailingLink.isDisposed())) {
            mailingLink.dispose();
            mailingLink = null;
        }
        Rectangle bounds = getBounds();
        bounds.width = (int) (bounds.width / DpiScale.getInstance().getScale());
        bounds.height = (int) (bounds.height / DpiScale.getInstance().getScale());
        // The physical size, not the scaled bounds, is what the cover and zoom-image painters
        // receive.
        Point psize = getSize();

        CanvasDrawingSurface surface = new CanvasDrawingSurface(this);
        surface.initBuffer(bounds.width, bounds.height);
        try {
            // This return still runs the finally block, so the blank buffer is drawn and the
            // status bar is refreshed even with no book.
            if (!readerController.hasBook())
                return;

            // The two wrapper types paint the cover straight onto the GC at the physical size; any
            // other reader draws the cover into the surface.
            if (pageMode == PageMode.COVER_IMAGE) {
                if (document instanceof CrashHandler)
                    ((CrashHandler) document).paintCover(surface.getGc(), pageRenderer, psize.x, psize.y);
                else if (document instanceof ReaderWrapper)
                    ((ReaderWrapper) document).paintCover(surface.getGc(), pageRenderer, psize.x, psize.y);
                else
                    document.showCover(surface);
            } else if (pageMode == PageMode.ZOOM_IMAGE) {
                // The rendered image is centred on the canvas. Example: an 800x600 canvas and a
                // 400x300 image give an offset of (200,150).
                RenderedImage img = pageRenderer.render(new Size(psize.x, psize.y), zoomImageData);
                if (img != null) {
                    int x = (psize.x - img.getWidth()) / 2;
                    int y = (psize.y - img.getHeight()) / 2;
                    surface.getGc().drawImage(img.image, x, y);
                    // The rendered image is freed right after drawing; SWT images hold native
                    // handles until disposed.
                    img.dispose();
                } else {
                    // If rendering gives no image, the mode drops back to FILE_LOC and the normal
                    // page is drawn, so later paints stop trying the zoom image.
                    pageMode = PageMode.FILE_LOC;
                    document.drawPage(surface);
                }

            } else
                document.drawPage(surface);

            // On tablet-like profiles, a cover page that cannot go back switches to cover mode for
            // the next paint.
            if (((readerController.getSkin().getKind() == DeviceType.TABLET)
                    || (readerController.getSkin() == DeviceProfiles.ipadProfile)
                    || (readerController.getSkin() == DeviceProfiles.iphoneProfile))
                    && !document.canGoPrevious()
                    && document.getBookInfo().isCoverPage()) {

                pageMode = PageMode.COVER_IMAGE;
            }
            // Reached only when no exception was thrown, so savedState always describes a page
            // that was drawn without error.
            saveState();

        } catch (Exception ee) {
            // The message and the feedback link are stacked in the client area, using 20-pixel
            // margins on both sides.
            logger.log(Level.SEVERE, "Error painting a page", ee);
            errorMessageLink = new Link(this, SWT.WRAP);
            String errorMessageString = SWTReader.getKprMessages().getString("error_generating_page");
            int linkMargin = 20;
            int linkX = linkMargin;
            // The two links together take 5*margin = 100 pixels, centred vertically. Example: a
            // client height of 600 puts the first link at y=250 and the second at y=300, each 50
            // pixels high.
            int linkY = (getClientArea().height - (5 * linkMargin)) / 2;
            int linkWidth = getClientArea().width - (2 * linkMargin);
            int linkHight = (5 * linkMargin) / 2;
            errorMessageLink.setBounds(linkX, linkY, linkWidth, linkHight);
            errorMessageLink.setBackground(readerController.getSkin().isGrayscale() ? SwtUtils.LIGHT_GRAY
                    : SwtUtils.WHITE);
            errorMessageLink.setText(errorMessageString);
            errorMessageLink.addListener(SWT.Selection, new Listener() {

                @Override
                public void handleEvent(Event event) {
                    // Selecting the message opens a help page in the system browser.
                    BrowserLauncher.openUrl("http://help.example/format");
                }

            });

            mailingLink = new Link(this, SWT.WRAP);
            String mailingString = SWTReader.getKprMessages().getString("error_mailing_address");

            linkY += linkHight;
            linkHight = (5 * linkMargin) / 2;
            mailingLink.setBounds(linkX, linkY, linkWidth, linkHight);
            mailingLink.setBackground(readerController.getSkin().isGrayscale() ? SwtUtils.LIGHT_GRAY
                    : SwtUtils.WHITE);
            mailingLink.setText(mailingString);
            mailingLink.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Builds the platform's mail command from the configured feedback address and
                    // waits for the started command to finish before judging the result.
                    String feedbackaddress = PlatformManager.getInstance().getconfigProperty(
                            "FEEDBACK_E_ADDR");
                    List cl = PlatformManager.getInstance().getMailingCommand(feedbackaddress.trim());
                    ProcessRunner2 proc = new ProcessRunner2(cl, true);
                    boolean status = true;
                    try {
                        proc.start().waitFor();
                    } catch (IOException ex) {
                        logger.log(Level.WARNING, "Unexpected Error While Executing exec Command",
                                ex);
                        status = false;
                    } catch (InterruptedException ex) {
                        logger.log(Level.WARNING, "Interrupted Exception", ex);
                        status = false;
                    }
                    // anything written to the error stream counts as a failure
                    if (status && proc.getErrorOutput().length() > 0)
                        status = false;
                    // If the command failed, was interrupted or wrote errors, a dialog shows the
                    // address so feedback can still be sent by hand.
                    if (status == false)
                        readerController.swtReader.showErrorMessage(
                                "Could not open default mailing client,please send us the feedback at "
                                        + feedbackaddress, "Feedback");
                }
            });

        } finally {

            // Runs after success, the early return and failure alike, so the canvas always
            // receives the buffer.
            Image apiImage = surface.getImage();
            // With a grayscale skin the page is shown in grayscale.
            Image pageImage = readerController.getSkin().isGrayscale() ? SwtUtils.toGrayscale(apiImage,
                    getDisplay()) : apiImage;
            // The source image, at the logical size, is scaled onto the full physical bounds. This
            // undoes the DPI reduction applied to the buffer.
            e.gc.drawImage(pageImage, 0, 0, pageImage.getBounds().width, pageImage.getBounds().height, 0, 0, getBounds()
                            .width, getBounds().height);

            // in debug mode, dump the rendered page to LocalLib/page.png
            if (pageImage != null && Main.debug_mode) {
                // Only in debug mode: writes the page as a PNG into a LocalLib folder under the
                // working directory, and only if that folder already exists.
                String curdir = System.getProperty("user.dir");
                String imgstr = curdir + File.separator + "LocalLib";
                if (new File(imgstr).isDirectory() && new File(imgstr).exists()) {
                    imgstr = imgstr + File.separator + "page.png";
                    File file = new File(imgstr);
                    if (file.exists())
                        file.delete();
                    ImageLoader il = new ImageLoader();
                    il.data = new ImageData[] { pageImage.getImageData() };
                    il.save(imgstr, SWT.IMAGE_PNG);
                }
            }
            // The surface and the displayed image are disposed on every paint, so each paint
            // builds fresh native resources.
            surface.disposeResources();
            pageImage.dispose();
            // The status bar is refreshed after every paint, whatever the outcome.
            notifyController();
        }

    }

    private void saveState() {
        savedState = new PageState();

    }

    private static boolean isOpenableLink(String link) {
        try {
            String scheme = new URI(link.trim()).getScheme();
            return scheme != null
                    && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                            || scheme.equalsIgnoreCase("mailto"));
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    private void onResized() {
        renderLayout(true);
    }

    /**
     * Uses the same logical size as paintPage, the physical size divided by the DPI scale, so the
     * layout fits the buffer that will be drawn.
     */
    private void applyLayout() {
        if (document == null)
            return;
        Point psize = getSize();
        Size newSize = new Size(psize.x, psize.y);
        double zoom = DpiScale.getInstance().getScale();
        newSize.height = (int) (newSize.height / zoom);
        newSize.width = (int) (newSize.width / zoom);
        NcxUtils.layout(document, newSize, readerController.getSkin());
        // The reader is refreshed only when the controller has a book; the layout call itself
        // needs just a non-null document.
        if (readerController.hasBook())
            document.refresh();

    }

    /**
     * Both branches run applyLayout at once; showBusy only decides whether the busy cursor is
     * shown meanwhile.
     */
    private void renderLayout(boolean showBusy) {
        if (showBusy)
            BusyIndicator.showWhile(getDisplay(), new Runnable() {
                @Override
                public void run() {
                    applyLayout();
                }
            });

        else
            applyLayout();

    }

    /**
     * Must be called before any navigation, paint with a book or command, because those use
     * document directly.
     */
    public void setDocument(BookReader reader, boolean showBusy) {

        document = reader;
        renderLayout(showBusy);

    }

    public boolean isReady() {
        if (document == null)
            return Boolean.FALSE;
        return document.isOpen();
    }

    /**
     * Only modes 13 and 14 with non-empty text are accepted. After a match the view moves to
     * FILE_LOC and the match's words are highlighted.
     */
    public void search(SearchResults results, int mode) {
        if ((results.getText().length() == 0) || (mode != 13 && mode != 14)) {
            throw new IllegalArgumentException("Arguements are not acceptable text["
                    + results.getText() + "]" + " mode[" + mode + "]");
        }

        // The result is stored even when it is null, so after a miss the next search starts again
        // from the current page's edge.
        Integer match = findNextMatch(results, mode, readerController, searchPosition);
        searchPosition = match;
        if (match == null) {
            if (mode == 13)
                DialogHelper.showErrorMessage(getShell(),
                SWTReader.getKprMessages().getString("no_search_results_ahead"), "");
            else
                DialogHelper.showErrorMessage(getShell(),
                SWTReader.getKprMessages().getString("no_search_results_behind"), "");
            return;

        } else {
            pageMode = PageMode.FILE_LOC;
            highlightWord(new WordLocation(match, results.getText()));
        }
    }

    /**
     * Assumes the result positions are sorted ascending, as binarySearch requires. A repeat search
     * continues from searchPosition; otherwise a forward search starts at the page start minus one
     * and a backward one at the page end. Example: positions [10,50,90] and page 50-89 with no
     * previous match. Forward: 49 has insertion point 1, giving 50. Backward: 89 has insertion
     * point 2, giving 50.
     */
    public static Integer findNextMatch(SearchResults results, int mode,
            PreviewerComposite readerController, Integer searchPosition) {
        List pagenos = results.getPositions();
        int position = -1;
        int index = -1;
        boolean positionExists = false;
        if ((searchPosition != null) && pagenos.contains(searchPosition))
            positionExists = true;
        // mode 13 searches ahead, any other mode searches behind
        if (mode == 13)
            position = (positionExists) ? searchPosition.intValue() : readerController
                    .getBookReader().getCurrentStartPosition() - 1;
        else
            position = (positionExists) ? searchPosition.intValue() : readerController
                    .getBookReader().getCurrentEndPosition();
        index = Arrays.binarySearch(pagenos.toArray(), Integer.valueOf(position));
        Integer match = null;
        // An exact hit means searchPosition was the last match, so the neighbour in the search
        // direction is taken. Example: 50 in [10,50,90] gives 90 forward and 10 backward, and
        // running past either end returns null.
        if (index >= 0) {
            if (mode == 13) {
                if (index >= pagenos.size() - 1)
                    return null;
                match = (Integer) pagenos.get(Integer.valueOf(index + 1));
            } else {
                if (index <= 0)
                    return null;
                match = (Integer) pagenos.get(Integer.valueOf(index - 1));
            }
        } else {
            // not found: binarySearch returned -(insertion point) - 1
            index = (index + 1) * -1;
            // After decoding, index is the first element greater than position. A forward search
            // takes that element; a backward one takes the element before it.
            if (mode == 13) {
                if (index >= pagenos.size())
                    return null;

                match = (Integer) pagenos.get(Integer.valueOf(index));
            } else {
                if (index <= 0)
                    return null;
                match = (Integer) pagenos.get(Integer.valueOf(index - 1));
            }
        }
        return match;
    }

    /**
     * Always goes to the first page; the cover mode is set only when the document has a cover, so
     * otherwise the first page stays in FILE_LOC.
     */
    private void showCoverPage() {
        gotoFirstPage();
        if (document.hasCover())
            pageMode = PageMode.COVER_IMAGE;
    }

    /**
     * Sets the mode and the bytes, then forces a paint at once so the zoom image shows while the
     * busy cursor is up.
     */
    private void showZoomImage(final byte[] imageData) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {

                pageMode = PageMode.ZOOM_IMAGE;
                zoomImageData = imageData;
                redraw();
                update();
            }
        });
    }

    /**
     * After the font size changes, updatePosition runs to clear highlights and to count a page
     * view if the positions moved.
     */
    void setZoom(final float value, boolean showBusy) {
        if (showBusy)
            BusyIndicator.showWhile(getDisplay(), new Runnable() {
                public void run() {
                    document.setFontSize(value);
                    document.refresh();
                    updatePosition();
                    redraw();
                    update();
                }

            });
        else {
            document.setFontSize(value);
            document.refresh();
            updatePosition();
            redraw();
            update();
        }
    }

    /**
     * Only passes the profile to the reader; it does not lay out again or repaint.
     */
    public void setPageStyle(ReaderPage style, int value) {
        document.setProfile(style, value);
    }

    /**
     * Repaints only when selectFont reports that the font was applied.
     */
    void selectFont(final String fontName) {
        if (document.selectFont(fontName)) {
            document.refresh();
            updatePosition();
            redraw();
            update();
        }
    }

    /**
     * Needs both an applied theme and a repaint request before it refreshes; otherwise the new
     * theme shows at the next paint.
     */
    void setColorTheme(final Theme theme, boolean repaint) {
        if (document.setColorTheme(theme) && repaint) {
            document.refresh();
            updatePosition();
            redraw();
            update();
        }
    }

    /**
     * -1 means there is no section in that direction, and then nothing happens.
     */
    private void gotoSection(boolean forward) {
        int number = document.getSectionPosition(forward);
        if (number != -1) {
            goToPage(number);
        }
    }

    /**
     * Request 7 moves forward and request 8 moves back; togglable content is stepped within the
     * page before the page turns. Any other id throws.
     */
    private void handlePageRequest(int request) {
        if (request == 7) {
            // On leaving a displayed cover, three device profiles go to the first page through
            // command 5; the others advance one page if they can.
            if (savedState != null && ((PageCanvas.PageState) savedState).mode == PageMode.COVER_IMAGE) {
                pageMode = PageMode.FILE_LOC;
                if ((readerController.getSkin() == DeviceProfiles.dxProfile)
                        || (readerController.getSkin() == DeviceProfiles.keyboardProfile)
                        || (readerController.getSkin() == DeviceProfiles.paperwhiteProfile))
                    runCommandQueued(5);
                else {
                    readerController.ensurePageVisible();
                    if (document.canGoNext()) {
                        document.gotoNextPage();
                        updatePosition();
                        if (document.hasTogglable()) {
                            redraw();
                            update();
                            document.isTogglableOnPageTurn();
                        }
                    }
                }
            } else {
                // If togglable content can still step forward on this page, only a repaint happens
                // and the page does not turn.
                if (document.isNextTogglablePossible()) {
                    redraw();
                    update();
                } else if (document.canGoNext()) {
                    pageMode = PageMode.FILE_LOC;
                    document.gotoNextPage();
                    updatePosition();
                    if (document.hasTogglable()) {
                        redraw();
                        update();
                        document.isTogglableOnPageTurn();
                    }
                }
            }
        } else if (request == 8) {
            if (document.isPreviousTogglablePossible()) {
                redraw();
                update();
            } else if (document.canGoPrevious()) {
                pageMode = PageMode.FILE_LOC;
                document.gotoPreviousPage();
                updatePosition();
                if (document.hasTogglable()) {
                    redraw();
                    update();
                    document.isTogglableOnPageTurn();
                }
            } else if (savedState != null
                    && ((PageCanvas.PageState) savedState).mode != PageMode.COVER_IMAGE)
                runCommandQueued(4);
        } else {
            throw new IllegalArgumentException("Illegal RequestId " + request);
        }
    }

    /**
     * Does nothing until the document is open.
     */
    private void gotoToc() {
        if (!isReady())
            return;
        document.gotoToc();
        pageMode = PageMode.FILE_LOC;
    }

    private void gotoStartReading() {
        pageMode = PageMode.FILE_LOC;
        document.gotoStartReading(false);
    }

    private void gotoFirstPage() {
        document.gotoFirstPage();
        pageMode = PageMode.FILE_LOC;
    }

    void goToPage(int page) {
        goToPageWithBusy(page, true);
    }

    /**
     * Clamps the target position. A negative page goes to 0. Past the end, for example page 1200
     * with a maximum of 1000, the view goes to 1000 and then takes one previous-page step.
     */
    void goToPageWithBusy(final int page, boolean showBusy) {
        if (showBusy) {
            BusyIndicator.showWhile(getDisplay(), new Runnable() {
                public void run() {
                    pageMode = PageMode.FILE_LOC;
                    if (0 > page)
                        document.gotoPosition(0);
                    else if (page > document.getMaxPosition()) {
                        document.gotoPosition(document.getMaxPosition());
                        handlePageRequest(8);
                    } else
                        document.gotoPosition(page);

                    updatePosition();
                    redraw();
                    update();
                }
            });

        } else {
            pageMode = PageMode.FILE_LOC;
            if (0 > page)
                document.gotoPosition(0);
            else if (page > document.getMaxPosition()) {
                document.gotoPosition(document.getMaxPosition());
                handlePageRequest(8);
            } else
                document.gotoPosition(page);

            updatePosition();
            redraw();
            update();
        }
    }

    /**
     * Moves to the match's position only if it is outside the current page; then each word index
     * is highlighted and the Notes are kept for later clearing.
     */
    public void highlightWord(WordLocation dcm) {
        if (dcm == null)
            throw new IllegalArgumentException("wordLocation cant be null");

        // Moving to another page clears the highlights through updatePosition; staying on the same
        // page clears them here. Either way the search position is kept.
        if (dcm.getPosition() < document.getCurrentStartPosition() || dcm.getPosition() > document.getCurrentEndPosition()) {
            Integer pageNo = searchPosition;
            goToPage(dcm.getPosition());
            searchPosition = pageNo;
        } else {
            // already on the page: drop old highlights but keep the search position
            Integer pageNo = searchPosition;
            clearHighlightList();
            searchPosition = pageNo;
        }
        pageMode = PageMode.FILE_LOC;
        // Highlight calls that return null are skipped, so highlights holds only the Notes that
        // were created.
        List l = dcm.getWordIndices(readerController);
        Note sdn;
        for (int i = 0; i < l.size(); i++) {
            sdn = document.highlightMatch(((Integer) l.get(i)).intValue());
            if (sdn != null) {
                highlights.add(sdn);
            }
        }
        redraw();
        update();
    }

    /**
     * Passes each stored Note to addNote and resets the search position. Callers that must keep
     * the search position save it first and restore it after.
     */
    void clearHighlightList() {
        for (int i = 0; i < highlights.size(); i++) {
            Note sdn = highlights.get(i);
            document.addNote(sdn);
        }
        highlights.clear();
        searchPosition = -1;
    }

    /**
     * Jumps to the given guide item with the busy cursor shown and returns to FILE_LOC.
     */
    void applyPendingEdit(final Object edit) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                document.gotoGuideItem(edit);
                pageMode = PageMode.FILE_LOC;
                updatePosition();
                redraw();
                update();
            }
        });

    }

    /**
     * Ignored on the two phone and tablet profiles; otherwise it scrolls only when the reader
     * reports that the table can scroll that way.
     */
    private void scrollTable(int key) {
        if ((readerController.getSkin() != DeviceProfiles.iphoneProfile)
                && (readerController.getSkin() != DeviceProfiles.ipadProfile)) {
            if ((key == 18) && document.canScrollTable(18))
                document.scrollTable(18);
            else if ((key == 19) && document.canScrollTable(19))
                document.scrollTable(19);
        }
    }

    /**
     * Acts only for fixed-layout books on the paperwhite profile: key 37 sets scale 1.25, key 38
     * sets 0.75 and key 39 sets 0.0.
     */
    public void handleZoomKey(int key) {
        if ((readerController.getSkin() == DeviceProfiles.paperwhiteProfile)
                && document.isFixedLayoutBook()) {
            if (key == 37)
                document.setScale(1.25D);
            else if (key == 38)
                document.setScale(0.75D);
            else if (key == 39)
                document.setScale(0.0D);
        }
    }

    /**
     * Flips the profile's flag state when the profile supports flags and does nothing otherwise.
     */
    public void toggleFlag() {
        if (readerController.getSkin().supportsFlag()) {
            if (readerController.getSkin().isFlagged())
                readerController.getSkin().setFlagged(false);
            else
                readerController.getSkin().setFlagged(true);
        }
    }

    public void notifyController() {
        readerController.refreshStatusBar();
    }

    /**
     * Clears search highlights and increments the page-view counter only when the start or end
     * position differs from the last count. Repeated calls on the same page therefore count once.
     */
    public void updatePosition() {
        clearHighlightList();
        int total = document.getCurrentStartPosition();
        int position = document.getCurrentEndPosition();
        if ((total != lastPage) || (position != lastPosition)) {
            MetricsReporter.pageViews += 1;
            lastPage = total;
            lastPosition = position;
        }
    }

    /**
     * The clipboard receives start position, GUID and title separated by double tabs, while the
     * timed message shows them one per line under a two-line header.
     */
    private void copyPosition() {
        String header = "position//GUID//title\n" + "copied to clipboard\n";
        String clipSession = document.getCurrentStartPosition() + "\t\t"
                + document.getBookInfo().getGuid() + "\t\t"
                + readerController.getRenderer().getTitle();
        String display = document.getCurrentStartPosition() + "\n"
                + document.getBookInfo().getGuid() + "\n"
                + readerController.getRenderer().getTitle();
        SwtUtils.copyToClipboard(clipSession, getDisplay());
        SwtUtils.showTimedMessage(header + display, getShell());
    }

    /**
     * Copies the title and the location of the current start position, tab-separated for the
     * clipboard and on separate lines for display.
     */
    private void copyTitle() {
        String clipSession = readerController.getRenderer().getTitle() + "\t\t"
                + document.getLocationForPosition(document.getCurrentStartPosition());
        String display = readerController.getRenderer().getTitle() + "\n"
                + document.getLocationForPosition(document.getCurrentStartPosition());
        SwtUtils.copyToClipboard(clipSession, getDisplay());
        SwtUtils.showTimedMessage(display, getShell());
    }

    /**
     * Ids 21 and 36 are always enabled. Ids 41 and 42 need a profile whose kind lists more than
     * one device. Every other id needs a loaded book and then follows the switch below.
     */
    @Override
    public boolean isCommandEnabled(int requestId) {
        if (requestId == 21 || requestId == 36)
            return true;
        if (requestId == 41 || requestId == 42)
            return ((PreviewerComposite.skin != null)
                    && (PreviewerComposite.skin.getKind() != DeviceType.NONE) && (PreviewerComposite.skin
                    .getKind().getDevices().length > 1));
        if (!readerController.hasBook())
            return false;
        switch (requestId) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 37:
        case 38:
        case 39:
        case 44:
        case 45:
            return true;
        case 18:
        case 19:
            if (readerController.hasNavArrows())
                return true;
            // Falls through to the final return, so 18 and 19 are disabled without navigation
            // arrows.
            break;
        case 33:
        case 34:
            if (readerController.scroller.getVerticalBar() != null)
                return true;
            return false;
        case 40:
            return ((PreviewerComposite.skin != null) && PreviewerComposite.skin.supportsFlag());
        default:
            break;
        }
        return false;

    }

    /**
     * The first switch runs the action and throws for any id it lacks. The second switch then
     * refreshes the layout, the position and the paint for navigation and zoom ids only.
     */
    @Override
    public void runCommand(int requestId) {
        switch (requestId) {
        case 1:
            gotoStartReading();
            break;
        case 3:
            gotoToc();
            break;
        case 4:
            showCoverPage();
            break;
        case 5:
            gotoFirstPage();
            break;
        case 7:
        case 8:
            handlePageRequest(requestId);
            break;
        case 9:
            gotoSection(true);
            break;
        case 10:
            gotoSection(false);
            break;
        case 18:
        case 19:
            scrollTable(requestId);
            break;
        case 37:
        case 38:
        case 39:
            handleZoomKey(requestId);
            break;
        case 40:
            toggleFlag();
            break;
        case 44:
            copyPosition();
            break;
        case 45:
            copyTitle();
            break;
        default:
            throw new IllegalArgumentException("Request Id " + requestId + " not supported");
        }
        switch (requestId) {
        case 1:
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 18:
        case 19:
        case 37:
        case 38:
        case 39:
            readerController.refreshPageLayout();
            // This also clears search highlights, so every navigation command removes them.
            updatePosition();
            redraw();
            update();
            break;
        default:
            break;
        }

        // Focus returns to the canvas so its key listener keeps receiving page keys after menu or
        // toolbar commands.
        forceFocus();
    }

    /**
     * Runs the command straight away on the calling thread, with the busy cursor shown while it
     * runs.
     */
    @Override
    public void runCommandQueued(final int requestId) {
        runCommandWithBusy(requestId, true);
    }

    public void runCommandWithBusy(final int requestId, boolean waitForMe) {
        if (waitForMe) {
            BusyIndicator.showWhile(getDisplay(), new Runnable() {
                @Override
                public void run() {
                    runCommand(requestId);
                }

            });
        } else
            runCommand(requestId);
    }

    /**
     * Returns the snapshot of the last successful paint, or null if there is none.
     */
    public HistoryItem getCurrent() {
        return savedState;
    }

    public void clearSavedState() {
        savedState = null;
    }

    /**
     * Replays a snapshot by its mode: COVER_IMAGE shows the cover, FILE_LOC goes to the stored
     * position and ZOOM_IMAGE shows the stored bytes.
     */
    public void setCurrent(HistoryItem item) {
        if (!(item instanceof PageCanvas.PageState))
            throw new IllegalArgumentException("restore state is not of type "
                    + PageCanvas.PageState.class);
        PageCanvas.PageState state = (PageCanvas.PageState) item;
        if (state.mode == PageMode.COVER_IMAGE)
            showCoverPage();
        else if (state.mode == PageMode.FILE_LOC)
            goToPage(state.page);
        else if (state.mode == PageMode.ZOOM_IMAGE) {
            showZoomImage(state.zoomImage);
        }
    }

    /**
     * Press coordinates are kept so that release and double-click handlers can tell a click in
     * place from a drag.
     */
    class MouseHandler implements MouseListener {
        boolean pressed = false;
        int downX, downY;

        @Override
        public void mouseDoubleClick(MouseEvent e) {

            getCurrent();
            if (!readerController.hasBook())
                return;
            if (pageMode == PageMode.COVER_IMAGE)
                return;
            if (pageMode == PageMode.ZOOM_IMAGE)
                return;
            // A double click away from the press point is ignored and ends the pending press.
            if (pressed) {
                if (!((e.x == downX) && (e.y == downY))) {
                    pressed = false;
                    return;
                }
            }
            boolean button3Down = ((e.stateMask & 0x200000) != 0);
            // Mouse coordinates are divided by the DPI scale to match the logical buffer. Example:
            // x=300 at scale 1.5 becomes 200.
            int scalex = (int) (e.x / DpiScale.getInstance().getScale());
            int scaley = (int) (e.y / DpiScale.getInstance().getScale());
            Rectangle bounds = getBounds();
            bounds.width = (int) (bounds.width / DpiScale.getInstance().getScale());
            bounds.height = (int) (bounds.height / DpiScale.getInstance().getScale());
            CanvasDrawingSurface surface = new CanvasDrawingSurface(PageCanvas.this);
            surface.initBuffer(bounds.width, bounds.height);
            // Same tap call as in mouseUp except for the final argument; the canvas repaints only
            // when the result is not -1.
            if (document.handleTap(surface, scalex, scaley, button3Down, true, true) != -1) {
                redraw();
                update();

            }
            surface.disposeResources();
        }

        @Override
        public void mouseDown(MouseEvent e) {
            downX = e.x;
            downY = e.y;
            pressed = true;
        }

        @Override
        public void mouseUp(MouseEvent e) {
            // Taken before the tap so that restoreView at the end receives the view as it was
            // before this click.
            HistoryItem state = getCurrent();
            if (!readerController.hasBook())
                return;
            if (pageMode == PageMode.COVER_IMAGE)
                return;
            if (pageMode == PageMode.ZOOM_IMAGE) {
                // In zoom mode any release sends request 2 to the controller instead of tapping
                // the page.
                readerController.sendRequest(2);
                return;
            }
            if (pressed) {
                if (!((e.x == downX) && (e.y == downY))) {
                    // the mouse moved between press and release: treat as a drag
                    pressed = false;

                    // A drag pans the page only for fixed-layout books on the paperwhite profile,
                    // and repaints only if panPage reports a change.
                    if ((readerController.getSkin() == DeviceProfiles.paperwhiteProfile)
                            && document.isFixedLayoutBook()) {
                        if (document.panPage(downX, downY, e.x, e.y)) {
                            redraw();
                            update();
                        }
                    }
                    return;
                }
            }
            boolean button3Down = ((e.stateMask & 0x200000) != 0);
            int scalex = (int) (e.x / DpiScale.getInstance().getScale());
            int scaley = (int) (e.y / DpiScale.getInstance().getScale());
            Rectangle bounds = getBounds();
            bounds.width = (int) (bounds.width / DpiScale.getInstance().getScale());
            bounds.height = (int) (bounds.height / DpiScale.getInstance().getScale());
            CanvasDrawingSurface surface = new CanvasDrawingSurface(PageCanvas.this);
            surface.initBuffer(bounds.width, bounds.height);
            if (document.handleTap(surface, scalex, scaley, button3Down, true, false) != -1) {
                // The end position before the tap, compared after the repaint so that
                // updatePosition runs only when the tap turned the page.
                int lastEnd = document.getCurrentEndPosition();
                String link = document.getExternalLink();
                // A link the tap produced is opened through the platform's URL command when its
                // scheme passes isOpenableLink; any other link is only logged.
                if (link != null) {
                    if (isOpenableLink(link)) {
                        List cl = PlatformManager.getInstance().openURLCommand(link.trim());
                        ProcessRunner2 proc = new ProcessRunner2(cl, false);
                        try {
                            proc.start();
                        } catch (IOException ex) {
                            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command",
                                    ex);
                        }
                    } else {
                        logger.log(Level.WARNING, "Link not opened, unsupported scheme: " + link);
                    }
                } else if (document.isSearching() || document.isTapHandled()) {
                    redraw();
                    update();
                    if (document.getCurrentEndPosition() != lastEnd) {
                        updatePosition();
                    }
                } else {
                    // A tap that neither opened a link nor was handled shows the tapped image
                    // zoomed, if the reader returns image data.
                    byte[] imgData = document.getImageData();
                    if (imgData != null) {
                        showZoomImage(imgData);
                    }
                }
            }

            surface.disposeResources();
            // Runs after every release that reaches the tap stage, whether or not the tap was
            // handled; the early returns above skip it.
            readerController.restoreView(state);
        }
    }

}
