package com.amazon.epub.reader.view;

import com.amazon.epub.reader.conversion.CapturedProcess;
import com.amazon.epub.reader.conversion.DisplayScale;
import com.amazon.epub.reader.dither.DelegatingImageFactory;
import com.amazon.epub.reader.dither.ImageFactory;
import com.amazon.epub.reader.dither.SwtGraphics;
import com.amazon.epub.reader.dither.SwtImage;
import com.amazon.epub.reader.state.ReaderState;
import com.amazon.epub.reader.history.Restorable;
import com.amazon.epub.reader.history.StateHolder;
import com.amazon.epub.reader.search.SearchMatch;
import com.amazon.epub.reader.search.SnippetSearch;
import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;
import com.amazon.imaging.ImageSize;
import com.zalratec.core.layout.model.BookModel;
import com.zalratec.core.layout.model.BookSourceRef;
import com.zalratec.core.layout.ElementVisitor;
import com.zalratec.core.layout.model.Highlight;
import com.zalratec.core.layout.Hyperlink;
import com.dalvilix.layout.Indexer;

import java.io.IOException;
import java.util.ArrayList;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 用于渲染页面
 */
public class PageCanvas extends Canvas implements ActionSupport, StateHolder {

    private Logger logger = Logger.getLogger(PageCanvas.class.getPackage().getName());

    /**
     * renderer.
     */
    final ImageFactory renderer;

    /**
     * Back pointer to container.
     */
    final PreviewPane reader;
    /**
     * 指定绘制哪个页面
     */
    RenderMode mode;

    /**
     * The document view which supports navigation, highlighting,
     * styling, and other Reader-specific features.
     */
    private BookView document;
    /**
     * The position in the document where we last performed a search.
     * When you go to the next result, the next search starts here.
     */
    private Integer searchPosition;

    /**
     * All highlights we have made which we haven't since removed.
     */
    private List<Highlight> highlights;

    /**
     * raw image data for when we're zoomed on a image
     */
    private byte[] zoomImageData;

    /**
     * Whether the current book has a
     * table of contents.
     */
    private Boolean tocFound = null;

    /**
     * The view state used to restore the view.
     */
    private Restorable viewState;

    //constructors
    /**
     * Creates the page canvas.
     *
     * @param parent the parent of this object
     * @param reader the PreviewPane that implements Reader
     * @param viewer the image factory
     */
    public PageCanvas(Composite parent, PreviewPane reader, ImageFactory viewer) {
        super(parent, SWT.NONE);
        setLayoutData("grow");

        //setup self
        renderer = viewer;
        this.reader = reader;
        highlights = new ArrayList<Highlight>();
        setBackground(new Color(null, 244, 244, 244));
        addListeners();
    }

    //private methods

    /**
     * add listeners to the canvas
     */
    private void addListeners() {
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent event) {
                paintPage(event);
            }
        });
        // 鼠标点击
        addMouseListener(new MouseClickHandler());
        // 键盘事件
        addKeyListener(new KeyActionMapper(reader, this));
        addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent event) {
                if (event.widget == PageCanvas.this) {
                    layoutDocument();
                }
            }

        });
    }

    void paintPage(PaintEvent event) {
        Rectangle canvasSize = getBounds();
        // The canvas is laid out in unscaled units: dividing the pixel bounds by the display scale
        // gives the logical size the document was sized to, e.g. 1200 px at scale 1.5 gives an
        // 800-wide page.
        canvasSize.width = (int) (canvasSize.width / DisplayScale.getInstance().getScale());
        canvasSize.height = (int) (canvasSize.height / DisplayScale.getInstance().getScale());
        //here we render the screen to hidden canvas to make heavyweight color change several
        //magnitudes faster
        Image render = new Image(getDisplay(), canvasSize);
        GC renderGc = new GC(render);

        Point canvasSizePoint = new Point(canvasSize.width, canvasSize.height);
        renderGc.fillRectangle(0, 0, canvasSizePoint.x, canvasSizePoint.y);

        // With no book open, only the background fill is produced and nothing is drawn to the
        // screen; both resources are released before returning.
        if (!reader.hasBook()) {
            renderGc.dispose();
            render.dispose();
            return;
        }
        //paint the page as expected
        try {
            if (mode == RenderMode.COVER_IMAGE) {
                //render the cover scaled to the canvas
                if (reader.getSkin() != DeviceProfile.KINDLE_IPAD
                        && reader.getSkin() != DeviceProfile.KINDLE_IPHONE) {
                    ImageFactory factory = new DelegatingImageFactory(renderer);
                    SwtImage image = (SwtImage) document.getBookModel().renderCover(factory,
                            new ImageSize(canvasSizePoint.x, canvasSizePoint.y));
                    // Centring offsets are half the spare space, e.g. a 600-wide image on an
                    // 800-wide canvas starts at x 100; a larger image gives a negative offset and
                    // is clipped evenly.
                    int xImageCenterOffset = (canvasSizePoint.x - image.getWidth()) / 2;
                    int yImageCenterOffset = (canvasSizePoint.y - image.getHeight()) / 2;
                    renderGc.drawImage(image.image, xImageCenterOffset, yImageCenterOffset);
                    image.dispose();
                } else {
                    document.gotoCover();
                    document.drawPage(new SwtGraphics(renderGc));
                }
            } else if (mode == RenderMode.ZOOM_IMAGE) {
                // Zoomed image bytes are decoded on every paint, fitted to the current canvas
                // size.
                SwtImage theImage = renderer.decodeRotated(new ImageSize(canvasSizePoint.x, canvasSizePoint.y), zoomImageData);
                int xImageCenterOffset = (canvasSizePoint.x - theImage.getWidth()) / 2;
                int yImageCenterOffset = (canvasSizePoint.y - theImage.getHeight()) / 2;
                renderGc.drawImage(theImage.image, xImageCenterOffset, yImageCenterOffset);
                theImage.dispose();
            } else {
                document.drawPage(new SwtGraphics(renderGc));

            }
            // On the two tablet skins, reaching the first page with a ready cover switches to cover
            // mode so the next paint shows the cover instead of the text.
            if ((reader.getSkin() == DeviceProfile.KINDLE_IPAD
                    || reader.getSkin() == DeviceProfile.KINDLE_IPHONE) &&
                    !document.canGoPrevious()
                    && document.getBookModel().isCoverReady()) {
                mode = RenderMode.COVER_IMAGE;
            }

            // The view state is captured after every successful paint, so getState and the
            // back/forward logic see the mode and page actually shown.
            resetViewState();
            //get all and catch exception to handle the case where we can't decode an image
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error painting a page", e);
            String message = "Error generating this page" + "\n" + "position:" + document.getCurrentEndPosition();
            Point extent = renderGc.textExtent(message);
            int xTextCenterOffset = (canvasSizePoint.x - extent.x) / 2;
            int yTextCenterOffset = (canvasSizePoint.y - extent.y) / 2;
            renderGc.drawText(message, xTextCenterOffset, yTextCenterOffset);
        } finally {
            //render the image to the screen
            // 如果当前设备是触摸屏, 将图片转为灰色
            Image grayImage = reader.getSkin().isGrayscale() ? UiUtils.grayscale(render, getDisplay()) : render;
            // The off-screen image is logical size but is stretched to the full pixel bounds here,
            // so scaled displays are drawn at the size the document was laid out for.
            event.gc.drawImage(grayImage,
                    0, 0, grayImage.getBounds().width, grayImage.getBounds().height,
                    0, 0, getBounds().width, getBounds().height);

            //free both images and the gc
            renderGc.dispose();
            render.dispose();
            grayImage.dispose();
        }


    }

    private void resetViewState() {
        viewState = new ViewState();
    }

    /**
     * Whether the url is a web address that the default browser opens.
     */
    private static boolean isBrowserUrl(String url) {
        return url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * lay out the document for the current size. Tell the reader
     * to redraw.
     */
    private void layoutDocument() {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {

            public void run() {
                //no document yet
                if (document == null) {
                    return;
                }

                Point size = getSize();
                // 因为外侧使用了缩放组件, 所以这里获取到的大小也要加上对应的缩放比例
                size.x = (int) (size.x / DisplayScale.getInstance().getScale());
                size.y = (int) (size.y / DisplayScale.getInstance().getScale());
                document.setPageSize(size.x, size.y);
                // Font family is set to 0 first and later to the skin's family; the skin value is
                // the one in effect after this method.
                document.setFontFamily(0);

                document.setScrollable(true);
                document.setFontSize(40);
                document.setUseMargins(false);
                document.setMarginX(0);
                document.setMarginY(0);
                document.setPageSpacing(3);
                document.setFontFamily(reader.getSkin().getFontFamily());
                // Without an open book the settings are stored but no relayout is done.
                if (reader.hasBook()) {
                    //reformat
                    document.relayout();
                }
            }
        });
    }

    //public methods

    /**
     * set the document to watch.
     *
     * @param inDoc the new document
     */
    public void setDocument(BookView inDoc) {
        document = inDoc;
        layoutDocument();
    }

    /**
     * Returns <code>true</code> if the current book has a table of contents.
     * <code>false</code> otherwise; <code>false</code> if no book is open.
     */
    public boolean hasTableOfContents() {
        if (document == null) {
            return Boolean.FALSE;
        }

        Hyperlink[] links = document.getHyperlinks();
        tocFound = Boolean.FALSE;
        // 这里直接遍历每一个links, 找到其中的 title 为 toc 的标记为 toc
        for (int i = 0; i < links.length && !tocFound.booleanValue(); i++) {
            if (links[i].getTitle().equals("toc")) {
                tocFound = Boolean.TRUE;
                break;
            }
        }

        return tocFound.booleanValue();
    }

    /**
     * run a find on our document
     *
     * @param search the string to search for
     * @param where  13 for the next result, 14 for the previous one.
     */
    public void findText(SearchMatch search, int where) {
        // An empty search term or a direction other than 13 (next) or 14 (previous) is rejected
        // before searching.
        if (search.getTerm().length() == 0 ||
                !(where == 13 || where == 14)) {
            throw new IllegalArgumentException("Arguements are not acceptable text[" + search.getTerm() + "]" +
                    " mode[" + where + "]");
        }

        Integer result = search.findAdjacentLocation(where, reader, searchPosition);

        // A null result is stored too, so after running out of matches the next search starts
        // again without a saved position.
        searchPosition = result;

        if (result == null) {
            if (where == 13) {
                // 如果遍历到末尾了, 就提示没有更多的内容
                Dialogs.showErrorMessage(getShell(), "No more search result ahead", "");
            } else {
                Dialogs.showErrorMessage(getShell(), "No more search result behind", "");
            }
            return;
        }

        //we have the start of the last word. create a word location to help us highlight it
        //do the highlight
        mode = RenderMode.FILE_LOC;
        highlightWord(new SnippetSearch(result.intValue(), search.getTerm()));

    }

    /**
     * show a book cover
     */
    private void showCover() {
        resetToStart();
        if (document.getBookModel().getCover() != null) {
            mode = RenderMode.COVER_IMAGE;
        }
    }

    /**
     * show a zoom image
     */
    private void showZoomImage(final byte[] data) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                mode = RenderMode.ZOOM_IMAGE;
                zoomImageData = data;
                redraw();
                update();
            }
        });
    }

    /**
     * Zoom into this page.  Go to the page and force a redraw.
     *
     * @param zoomLevel the page to zoom into
     */
    void setZoom(final int zoomLevel) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                document.setZoomLevel(zoomLevel);

                document.relayout();

                refresh();

                redraw();
                update();
            }
        });
    }

    /**
     * Navigate to the next or previous location.
     */
    private void navigateFileLocation(boolean forward) throws IOException {
        int position = -1;
        if (forward) {
            if (document.hasNextPageNumber()) {
                position = document.getNextPageNumber();
            }
        } else if (document.hasPreviousPageNumber()) {
            position = document.getPreviousPageNumber();
        }
        if (position >= 0) {
            goToPage(position);
            mode = RenderMode.FILE_LOC;
        }
    }

    /**
     * Navigate to the next or previous page.
     */
    private void navigatePage(boolean forward) {
        BookModel model = document.getBookModel();

        if (!model.isNavigable()) {
            return;
        }

        try {

            //special case for certain types that that we can navigate
            if (model.getDocumentType() == 257 ||
                    model.getDocumentType() == 258 ||
                    model.getDocumentType() == 259) {
                navigateFileLocation(forward);
                return;

            }
            ElementVisitor visitor = document.getVisitor();
            Indexer cursor = document.getIndexer();
            //can't previous or next from nothing
            if (cursor == null) {
                // With no current position, paging backward does nothing and paging forward shows
                // the first page found by the visitor.
                if (!forward) {
                    return;
                }
                //if no selection, show page one.
                if (visitor != null) {
                    Indexer firstLocation = visitor.readNext();
                    if (firstLocation.getPageNumber() < 0) {
                        return;
                    }

                    //we have the first page of the book, show it
                    goToPage(firstLocation.getPageNumber());
                    return;
                }
                return;
            }

            //we care most about top-level hits so get the top level parent
            while (cursor.getDepth() > 1) {
                cursor = visitor.visitImage(cursor);
            }

            //always show the page
            if (!forward && cursor.getPageNumber() != document.getCurrentStartPosition()) {
                goToPage(cursor.getPageNumber());
                return;
            }

            Indexer location = forward ? visitor.visitStyle(cursor) : visitor.visitList(cursor);
            //if we didn't move, try again from the parent
            if (location == null) {
                Indexer nextPos;
                Indexer top = visitor.visitImage(cursor);
                if (top != null) {
                    location = forward ? visitor.visitStyle(top) : visitor.visitList(top);
                    if (location != null) {
                        nextPos = forward ? visitor.visitLink(location) : visitor.visitBreak(location);
                        //if no break or link to be had
                        location = nextPos != null ? nextPos : location;
                    }
                }
            }

            //go to the next or previous location if we got one
            if (location != null) {
                goToPage(location.getPageNumber());
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage());
            throw new RuntimeException(e);
        }

    }

    /**
     * help forward (7) and back (8)
     */
    private void handleNavigationRequest(int where) {
        //going forward from the cover resets to the start
        if (where == 7) {
            // Forward from the cover resets to the start, which leaves cover mode.
            if (viewState != null && ((ViewState) viewState).mode == RenderMode.COVER_IMAGE) {
                dispatchRequest(5);
            } else if (document.canGoNext()) {
                mode = RenderMode.FILE_LOC;
                document.gotoNextPage();
                refresh();
            }
        } else if (where == 8) {
            //if we are moving back but can't, then we are moving back into a cover. make it so.
            if (document.canGoPrevious()) {
                mode = RenderMode.FILE_LOC;
                document.gotoPreviousPage();
                refresh();
            } else if (viewState == null || ((ViewState) viewState).mode != RenderMode.COVER_IMAGE) {
                dispatchRequest(4);
            }
        } else {
            throw new IllegalArgumentException("Illegal RequestId " + where);
        }
    }

    /**
     * show contents. sets the view to file location
     */
    private void showContents() {
        //can't show contents without a document to do that
        if (!hasTableOfContents()) {
            return;
        }

        //have the document go to the toc
        document.gotoToc();
        mode = RenderMode.FILE_LOC;
    }

    /**
     * Goes to the beginning of the book we are displaying.
     */
    private void goToBeginning() {
        mode = RenderMode.FILE_LOC;
        document.gotoStartReading(false);
    }

    /**
     * reset the document to its start
     */
    private void resetToStart() {
        document.gotoFirstPage();
        mode = RenderMode.FILE_LOC;
    }

    /**
     * goto a particular page
     */
    void goToPage(final int thePage) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                mode = RenderMode.FILE_LOC;
                if (thePage < 0) {
                    //before the start, go to the first page
                    document.gotoPosition(0);
                } else if (thePage > document.getMaxPosition()) {
                    //show the cover if we scroll off the right end
                    document.gotoPosition(document.getMaxPosition());
                    handleNavigationRequest(8);
                } else {
                    document.gotoPosition(thePage);
                }

                refresh();
                redraw();
                update();
            }
        });
    }

    /**
     * Highlight the word at the given location. if the location is not visible, go there.
     *
     * @param wordLocation the position of the word
     */
    public void highlightWord(SnippetSearch wordLocation) {
        if (wordLocation == null) {
            throw new IllegalArgumentException("wordLocation cant be null");
        }
        //if we are anywhere other than on this page
        if (wordLocation.getStart() < document.getCurrentStartPosition() || wordLocation.getStart() > document.getCurrentEndPosition()) {
            goToPage(wordLocation.getStart());
        } else {
            //just clear existing highlights
            clearHighlights();
        }


        mode = RenderMode.FILE_LOC;

        ReaderBase rec = new ReaderBase();
        BookSourceRef ref = new BookSourceRef(reader.getBookSource());

        //highlight them.
        BookModel doc = document.getBookModel();
        List<Integer> locations = wordLocation.findLocations(reader);
        for (int i = 0; i < locations.size(); i++) {
            // 10526880 is the highlight color
            Highlight result = document.addHighlight(ref, -925734284,
                    rec, doc, 10526880,
                    locations.get(i).intValue(),
                    locations.get(i).intValue() + 1);
            if (result != null) {
                highlights.add(result);
            }
        }

        redraw();
        update();
    }

    /**
     * clear any highlights we have set
     */
    void clearHighlights() {
        // Highlights are removed from the document before the list is emptied so none stay drawn.
        for (int i = 0; i < highlights.size(); i++) {
            Highlight hi = highlights.get(i);
            document.removeHighlight(hi);
        }
        highlights.clear();

    }

    /**
     * Go the specified link.
     *
     * @param link the link to show
     */
    void goToSection(final Hyperlink link) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                document.gotoGuideItem(link);
                mode = RenderMode.FILE_LOC;
                refresh();
                redraw();
                update();
            }
        });
    }

    /**
     * Handle the scroll keys (18 and 19).
     */
    private void handleZoomKey(int requestId) {
        if (reader.getSkin() == DeviceProfile.KINDLE_IPAD
                || reader.getSkin() == DeviceProfile.KINDLE_IPHONE) {
            return;
        }

        // 18 scrolls in direction 2 and 19 in direction 0, each only when the document can scroll
        // that way; tablet skins ignore both.
        if (requestId == 18 && document.canScroll(2)) {
            document.scrollBy(2);
        } else if (requestId == 19 && document.canScroll(0)) {
            document.scrollBy(0);
        }
    }

    /**
     * refresh our reader
     */
    public void refresh() {
        reader.refresh();
        clearHighlights();
    }

    /**
     * Copy position
     */
    private void copyPosition() {
        String header = "position//GUID//title" + "\n" + "copied to clipboard" + "\n";
        String sep1 = "\t\t";
        String sep2 = "\n";
        String toClip = document.getCurrentStartPosition() + sep1 + document.getBookModel().getBookId() + sep1 + reader.getRenderer().getTitle();
        String toDisplay = document.getCurrentStartPosition() + sep2 + document.getBookModel().getBookId() + sep2 + reader.getRenderer().getTitle();
        UiUtils.copyToClipboard(toClip, getDisplay());
        UiUtils.showMessage(header + toDisplay, getShell());
    }

    /**
     * Copy position location
     */
    private void copyPositionText() {
        String sep1 = "\t\t";
        String sep2 = "\n";
        String toClip = reader.getRenderer().getTitle() + sep1 + UiUtils.toLocation(document.getCurrentStartPosition());
        String toDisplay = reader.getRenderer().getTitle() + sep2 + UiUtils.toLocation(document.getCurrentStartPosition());
        UiUtils.copyToClipboard(toClip, getDisplay());
        UiUtils.showMessage(toDisplay, getShell());
    }

    //interface methods
    public boolean supportsAction(int actionId) {

        //special case for close
        if (actionId == 21) {
            return true;
        }

        if (!reader.hasBook()) {
            return false;
        }

        switch (actionId) {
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
                return true;
            case 18:
            case 19:
                // 18 and 19 are offered only when the reader has arrow keys.
                return reader.hasArrows();

            default:
                return false;
        }
    }


    public void dispatchRequest(final int request) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {

                switch (request) {
                    case 1: // beginning
                        goToBeginning();
                        break;
                    case 3: // contents
                        showContents();
                        break;
                    case 4: // cover
                        showCover();
                        break;
                    case 5: // reset
                        resetToStart();
                        break;
                    case 7: // back
                    case 8: // forward
                        handleNavigationRequest(request);
                        break;
                    case 9: // page down
                        navigatePage(true);
                        break;
                    case 10: // page up
                        navigatePage(false);
                        break;
                    case 18:
                    case 19:
                        handleZoomKey(request);
                        break;
                    case 31:
                        copyPosition();
                        break;
                    case 32:
                        copyPositionText();
                        break;
                    default:
                        throw new IllegalArgumentException("Request Id " + request + " not supported");
                }
                // Navigation requests also relayout the reader before refreshing; 18 and 19 only
                // refresh and repaint, and the copy actions repaint nothing.
                switch (request) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        reader.refreshLayout();
                        // falls through
                    case 18:
                    case 19:
                        refresh();
                        redraw();
                        update();
                        break;
                    default:
                        break;
                }
                // Focus returns to the canvas after every request so key handling keeps working.
                forceFocus();
            }
        });

    }

    //restorable methods

    public Restorable getState() {
        return viewState;
    }


    public void clearViewState() {
        viewState = null;
    }

    /**
     * set the state to the given state
     *
     * @param state the restored state
     */
    public void setState(Restorable state) {
        // Only states made by this canvas can be restored; anything else is rejected.
        if (!(state instanceof ViewState)) {
            throw new IllegalArgumentException("restore state is not of type " + ViewState.class);
        }
        ViewState vs = (ViewState) state;
        if (vs.mode == RenderMode.COVER_IMAGE) {
            showCover();
        } else if (vs.mode == RenderMode.FILE_LOC) {
            goToPage(vs.pageNumber);

        } else if (vs.mode == RenderMode.ZOOM_IMAGE) {

            showZoomImage(vs.zoomImageData);


        }
    }

    //inner classes
    class MouseClickHandler implements MouseListener {
        /**
         * coordinates we were pressed down at. Use to figure out whether we should scroll.
         */
        int downX, downY;
        /**
         * Whether we are pressed.
         */
        boolean pressed = false;

        public void mouseDoubleClick(MouseEvent e) {
        }

        public void mouseDown(MouseEvent e) {
            downX = e.x;
            downY = e.y;
            pressed = true;
        }

        public void mouseUp(MouseEvent e) {
            //save the place we were before, so it can resume afterwards
            Restorable holder = getState();

            // 当前打开了书籍??
            if (!reader.hasBook()) {
                return;
            }
            // 图片模式??
            if (mode == RenderMode.COVER_IMAGE) {
                return;
            }

            if (mode == RenderMode.ZOOM_IMAGE) {
                //go back to the overview page if we press while displaying a image
                reader.handleAction(2);
                return;
            }
            //if we were pressed but didn't move the mouse, that's a click - go on trying to navigate, otherwise really no go
            if (pressed && (e.x != downX || e.y != downY)) {
                pressed = false;
                return;
            }

            //extend the selection when this state mask bit is set
            boolean extendSelection = (e.stateMask & SWT.BUTTON3) != 0;

            //hit test
            int x = (int) (e.x / DisplayScale.getInstance().getScale());
            int y = (int) (e.y / DisplayScale.getInstance().getScale());
            int result = document.handleTap(x, y, extendSelection, true);
            // A hit test result of -1 means nothing was hit, so no link, tap or image is handled.
            if (result != -1) {
                //observe the page number if we navigate away
                int oldPage = document.getCurrentEndPosition();
                String url = document.getExternalLink();
                if (url != null) {
                    // 如果当前页面上是一个超链接, 就在默认浏览器中打开当前的超链接
                    if (isBrowserUrl(url)) {
                        PlatformLoader loader = PlatformLoader.getPlatform();
                        List<String> args = loader.openURLCommand(url);
                        CapturedProcess process = new CapturedProcess(args, false);
                        try {
                            process.start();
                        } catch (IOException e1) {
                            logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e1);
                        }
                    } else {
                        logger.log(Level.WARNING, "Hyperlink not opened in browser: " + url);
                    }
                } else if (document.handleTap()) {

                    //we handled a navigation request. make a layout call to highlight link follows
                    redraw();
                    update();
                    //if it was a navigation event, refresh, using old state
                    if (document.getCurrentEndPosition() != oldPage) {
                        refresh();
                    }
                } else {
                    //got a tap we can't handle, maybe we have a image here
                    byte[] data = document.getImageData();
                    if (data != null) {
                        showZoomImage(data);
                    }

                }
            }
            //then since could have been via link, resume parent state
            reader.setState(holder);
        }
    }

    /**
     * The view state, a snapshot of how this reader is presented at a moment in time.
     */
    class ViewState extends ReaderState {
        final int pageNumber;
        final RenderMode mode;
        final byte[] zoomImageData;

        /**
         * store the view state
         */
        public ViewState() {
            //set file info
            super(PageCanvas.this, UiUtils.getBookModel(reader));
            mode = PageCanvas.this.mode;

            // Without a book the snapshot keeps no image data and uses page -1.
            if (reader.hasBook()) {
                zoomImageData = PageCanvas.this.zoomImageData;
                pageNumber = document.getCurrentStartPosition();
            } else {
                zoomImageData = null;
                pageNumber = -1;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Base state must match first; then pages are compared only for file locations and
            // bytes only for zoomed images, so two cover states with equal base state are equal.
            if (!super.equals(o)) {
                return false;
            }
            if (!(o instanceof ViewState)) {
                return false;
            }
            ViewState vs = (ViewState) o;
            if (mode != vs.mode) {
                return false;
            }
            //trivial case of the page file location, just look at the number
            if (mode == RenderMode.FILE_LOC) {
                if (pageNumber != vs.pageNumber) {
                    return false;
                }
                //image case - check image data
            } else if (mode == RenderMode.ZOOM_IMAGE) {
                // Exactly one null array means unequal; both null means equal.
                if ((zoomImageData == null) ^ (vs.zoomImageData == null)) {
                    return false;
                }
                if (zoomImageData == null) {
                    return true;
                }
                if (zoomImageData.length != vs.zoomImageData.length) {
                    return false;
                }
                for (int i = 0; i < zoomImageData.length; i++) {
                    if (zoomImageData[i] != vs.zoomImageData[i]) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * image mode. in file location, cover image, or zoom image mode.
     */
    enum RenderMode {
        FILE_LOC, COVER_IMAGE, ZOOM_IMAGE
    }
}
