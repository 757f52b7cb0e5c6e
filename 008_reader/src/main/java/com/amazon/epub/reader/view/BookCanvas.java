/*
 * Shows an open book on an SWT canvas and turns reader requests into movement through it. Requests
 * arrive as integer ids through supports and handleCommand, as mouse releases through
 * MouseHandler, and as resize events; each path moves the BookView, sets mode and repaints.
 * onPaint draws into an off-screen image according to mode (the current page, the cover, or a
 * decoded zoom image). After every successful paint it stores a SavedViewState snapshot, which
 * handleNavigation reads back, getSource hands out as history and setSource replays to restore a
 * view. setBook must supply the BookView before navigation or painting with a book open, because
 * only applyPageSettings and hasTocEntry tolerate a null bookWrapper.
 */
package com.amazon.epub.reader.view;

import com.dalvilix.amazon.system.drawing.Size;
import com.amazon.epub.reader.history.BaseHistorySource;
import com.amazon.epub.reader.history.HistorySource;
import com.amazon.epub.reader.history.HistoryTarget;
import com.amazon.epub.reader.image.BitmapImage;
import com.amazon.epub.reader.image.DecoderWrapper;
import com.amazon.epub.reader.image.GcCanvas;
import com.amazon.epub.reader.image.ImageDecoder;
import com.amazon.epub.reader.search.WordLocation;
import com.amazon.epub.reader.util.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;
import com.ebook.engine.core.model.Annotations;
import com.ebook.engine.core.model.BookMetadata;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.Indexer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Serves as a RequestHandler through supports and handleCommand, and as a HistoryTarget whose
 * snapshots are SavedViewState instances.
 */
public class BookCanvas extends Canvas implements RequestHandler , HistoryTarget {
    private Logger logger = Logger.getLogger(BookCanvas.class.getPackage().getName());
    
    /**
     * Decodes image bytes, both for the cover bitmap through DecoderWrapper and for the scaled
     * zoom image.
     */
    final ImageDecoder renderer;
    
    /**
     * Controller that supplies the book state, the skin, the search handler and the history;
     * checks such as hasBook and isNavigable go through it.
     */
    final ReaderPanel bookController;
    /**
     * Null until setBook. Layout settings, navigation and drawing all act on this view.
     */
    private BookView bookWrapper;
    
    /**
     * Last hit passed to highlightLocation. navigateSearch continues from its start or end while
     * it is still among the results.
     */
    private WordLocation searchHit;
    
    /**
     * Cache written by hasTocEntry; null until that method first runs.
     */
    private Boolean hasToc = null;
    
    /**
     * Snapshot taken after each successful paint. handleNavigation reads its mode and getSource
     * returns it.
     */
    private HistorySource savedState;
    
    /**
     * Encoded image bytes that are decoded and scaled on every paint while mode is ZOOM_IMAGE.
     */
    private byte[] zoomImage;
    /**
     * Starts null, which onPaint draws like FILE_LOC because neither image branch matches it.
     */
    ViewMode mode;

    private enum ViewMode {
        FILE_LOC, COVER_IMAGE, ZOOM_IMAGE 
    }

    public BookCanvas(Composite parent, ReaderPanel controller, ImageDecoder renderer) {
        super(parent, SWT.NONE);
        setLayoutData("grow");
        this.renderer = renderer;
        bookController = controller;
        
        Color color = new Color(null, 244, 244, 244);
        setBackground(color);
        
        addListeners();
    }

    /**
     * Paint requests go to onPaint, mouse releases to MouseHandler, and keys to
     * KeyShortcutListener with the controller. Resizes re-run applyPageSettings so the page size
     * follows the canvas.
     */
    private void addListeners() {
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                onPaint(e);
            }
        });

        addMouseListener(new MouseHandler());
        addKeyListener(new KeyShortcutListener(bookController, this));
        addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                // Only resizes of this canvas itself trigger a relayout of the book.
                if (e.widget == BookCanvas.this) {
                    applyPageSettings();
                }
            }
        });
    }
    
  
    
    /**
     * Draws into an off-screen image first and copies it to the widget's GC only in finally, so
     * the screen receives one finished frame whether drawing succeeded or failed. The GC and the
     * images are released there as well.
     */
    void onPaint(PaintEvent e) {   
        Image offScreenImage = new Image(getDisplay(), getBounds());
        GC gc = new GC(offScreenImage);
        Point size = getSize();
        // With no book open, the early return below disposes this blank buffer without copying
        // anything to the screen.
        gc.fillRectangle(0, 0, size.x, size.y);

        if (!bookController.hasBook()) {
            gc.dispose();
            offScreenImage.dispose();
            return;
        }
        
        try
        {
            // For the two DeviceProfile skins tested here, the cover is drawn as a book page after
            // moving the view to it. Other skins render the cover as a bitmap sized to the canvas.
            if (this.mode == ViewMode.COVER_IMAGE) {
                if (bookController.getSkin() == DeviceProfile.KINDLE_IPAD
                        ||  bookController.getSkin() == DeviceProfile.KINDLE_IPHONE) {
                    bookWrapper.gotoCover();
                    bookWrapper.drawPage(new GcCanvas(gc));
                }
                else { 
                    BitmapImage image = (BitmapImage) bookWrapper.metadata().renderCover(new DecoderWrapper(renderer), new Size(size.x, size.y));
                    // Centers the bitmap: a 400x300 cover on an 800x600 canvas gets offsets (200,
                    // 150). An image larger than the canvas gets negative offsets and is clipped
                    // evenly on both sides.
                    int xOffset = (size.x - image.getWidth()) / 2;
                    int yOffset = (size.y - image.getHeight()) / 2;
                    gc.drawImage(image.image, xOffset, yOffset);
                    image.dispose();
                }
            }
            else if (this.mode == ViewMode.ZOOM_IMAGE) {
                // Decoded again on every paint from the stored bytes, scaled to the canvas size,
                // then centered the same way as the cover.
                BitmapImage image = renderer.decodeScaled(new Size(size.x, size.y), this.zoomImage);
                int xOffset = (size.x - image.getWidth()) / 2;
                int yOffset = (size.y - image.getHeight()) / 2;
                gc.drawImage(image.image, xOffset, yOffset);
                image.dispose();
            } else {
                bookWrapper.drawPage(new GcCanvas(gc));
            }
            
            // On those two skins, reaching the first page while a cover is loaded switches to
            // cover mode. The snapshot taken just below therefore records COVER_IMAGE, and the
            // next paint shows the cover.
            if ((bookController.getSkin() == DeviceProfile.KINDLE_IPAD
                         || bookController.getSkin() == DeviceProfile.KINDLE_IPHONE)
                         && (!bookWrapper.canGoPrevious()) && bookWrapper.metadata().isCoverLoaded()) {
                this.mode = ViewMode.COVER_IMAGE;
            }
            // Runs only after drawing succeeds, so a failed paint leaves the previous snapshot in
            // place.
            saveState();
        } 
        catch (Exception e1) {
            logger.log(Level.SEVERE, "Error painting a page", e1);
            // The error text carries the current end position and is centered using its measured
            // extent, the same way the images are.
            String text = "Error generating this page" + "\nposition:" + bookWrapper.getCurrentEndPosition();
            Point p = gc.textExtent(text);
            int xOffset = (size.x - p.x) / 2;
            int yOffset = (size.y - p.y) / 2;
            gc.drawText(text, xOffset, yOffset);

        }
        finally {
            // Grayscale skins get a converted copy of the buffer; other skins draw the buffer
            // itself.
            Image skinedCanvasBackground = (bookController.getSkin().isGrayscale()) ? UiUtils.toGrayscale(offScreenImage, getDisplay())
                    : offScreenImage;
            e.gc.drawImage(skinedCanvasBackground, 0, 0);
            gc.dispose();
            offScreenImage.dispose();
            skinedCanvasBackground.dispose();
        }
    }
    
    

    
    /**
     * SavedViewState's constructor reads the current mode, zoom bytes and start position, so this
     * must run after mode holds its final value for the frame.
     */
    private void saveState() {
        savedState = new SavedViewState();
    }

    /**
     * Pushes the canvas size and a fixed set of layout options into the book view, then relays out
     * only when the controller has a book. It runs on resize and from setBook under a busy cursor,
     * and does nothing while no view is set.
     */
    @SuppressWarnings("serial")
    private void applyPageSettings() {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                
                if (bookWrapper == null) {
                    return;
                }            
                
                Point p = BookCanvas.this.getSize();
                System.out.println(" bookview component size " + p);
                bookWrapper.setPageSize(p.x, p.y);
                bookWrapper.setBorder(0);
                bookWrapper.setTwoPage(true);
                bookWrapper.setLineHeight(40);
                bookWrapper.setHyphenation(false);
                bookWrapper.setPaddingTop(0);
                bookWrapper.setPaddingBottom(0);
                bookWrapper.setColumns(3);
                // The font is taken from whatever skin the controller reports at the time of the
                // call.
                bookWrapper.setFont(bookController.getSkin().getFontName());
                
                if (bookController.hasBook()) {
                    bookWrapper.layout();
                }
            }
        });
    }

    /**
     * Stores the view and applies the current size and layout options to it at once.
     */
    public void setBook(BookView wrapper) {
        bookWrapper  = wrapper;
        applyPageSettings();
    }

    /**
     * Scans the spine for an item whose text is exactly "toc" (case-sensitive) and caches the
     * answer in hasToc. It returns false when no view is set.
     */
    public boolean hasTocEntry() {
        if (bookWrapper == null) {
            return Boolean.FALSE;
        }
        
        final Annotation[] spine = bookWrapper.getSpineItems();
        hasToc = Boolean.FALSE;
        for (int i = 0; i < spine.length && !hasToc; i++) {
            if (spine[i].getText().equals("toc")) {
                hasToc = Boolean.TRUE;
                break;
            }
        }
        return hasToc;
    }
    
    // mode 13 looks for the next occurrence, mode 14 for the previous one
    public void navigateSearch(String text, int mode) {

        // Rejects an empty term and any mode other than 13 or 14 with IllegalArgumentException; a
        // null text fails at length() instead.
        if (text.length() == 0 || ((mode != 13) && (mode != 14))) {
            throw new IllegalArgumentException("Arguements are not acceptable " + "text[" + text + "]" + 
                                               " mode[" + mode + "]");
        }

        // Arrays.binarySearch below requires results to be sorted in the order WordLocation's
        // comparison defines.
        List<WordLocation> results = bookController.getTouchHandler().search(text);
        if (results.isEmpty()) {
            bookController.controller.showMessage("No occurence of the " + text + " found", "0 Results");
          return;
        }

        // The previous hit is the starting point only while it is still in this result list;
        // otherwise the page boundaries are used.
        boolean isSearchHitPresent = false;
        if (searchHit != null && results.contains(searchHit)) {
            isSearchHitPresent = true;
        } 

        // A next search starts from the previous hit's end or from the page start; a previous
        // search starts from the hit's start or from the page end.
        int curPos = -1;
        if (mode == 13) {
            curPos = (isSearchHitPresent) ? searchHit.end : bookWrapper.getCurrentStartPosition();
        } else {
            curPos = (isSearchHitPresent) ? searchHit.start : bookWrapper.getCurrentEndPosition();
        }
        // The key has end -1. res is the index of a match, or -(insertion point) - 1 when no
        // element compares equal.
        int res = Arrays.binarySearch(results.toArray(), new WordLocation(curPos, -1));

        WordLocation target = null;

        if (res >= 0) // hit is found in results
        {
            //consider the current search hit
            if (mode == 13) {
                // A match at the last index has nothing after it, so only a message is shown and
                // the view stays put.
                if (res + 1 >= results.size()) {
                    bookController.controller.showMessage("No more Next occurance found", "");
                    return;
                }
                target = results.get(res + 1);
            } else {
                // Likewise, a match at index 0 has nothing before it.
                if (res <= 0) {
                    bookController.controller.showMessage("No more Previous occurance found", "");
                    return;
                }
                target = results.get(res - 1);
            }
        } else {
            // not found: (-res - 1) is the insertion point of the current offset
            int newPos = (-res) - 1;
            // Example: if the key sorts between the second and third results, res is -3 and newPos
            // is 2, so next takes results.get(2) and previous takes results.get(1). A newPos equal
            // to the size means nothing follows; 0 means nothing precedes.
            if (mode == 13) {
                if (newPos == results.size()) {
                    bookController.controller.showMessage("No more Next occurance found", "");
                    return;
                }
                target = results.get(newPos);
            } else {
                if (newPos == 0) {
                    bookController.controller.showMessage("No more Previous occurance found", "");
                    return;
                }
                target = results.get(newPos - 1);
            }
        }
        // Leaves any cover or zoom view so that the page holding the hit is what gets painted.
        this.mode = ViewMode.FILE_LOC;
        highlightLocation(target);
    }
    
    /**
     * Goes to the first page and switches to cover mode only when the metadata has a cover, so
     * without one the first page is shown.
     */
    private void showCoverImage() {
        reloadPage();
        if (bookWrapper.metadata().getCover() != null) {
            mode = ViewMode.COVER_IMAGE;
        }
    }
    
    /**
     * Sets the mode and bytes, then redraw plus update forces the paint at once, so the decoding
     * happens while the busy cursor is shown.
     */
    @SuppressWarnings("serial")
    private void showZoomImage(final byte[] image) {
        BusyIndicator.showWhile(this.getDisplay(), new Runnable() {
            public void run() {
                mode = ViewMode.ZOOM_IMAGE;
                zoomImage = image;
                redraw();
                update();
            }
        });
    }

    /**
     * Hands target to the view's setZoomLevel, relays out, asks the controller to refresh and
     * paints at once.
     */
    @SuppressWarnings("serial")
    void gotoPosition(final int target) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                bookWrapper.setZoomLevel(target);
                bookWrapper.layout();
                refreshView();
                redraw();
                update();
            }
        });
    }
  

    /**
     * Asks the view for the adjacent page number and seeks there. target stays -1 when no page
     * exists in that direction, and then neither the view nor mode changes.
     */
    private void turnPage(boolean goForward) throws IOException {
        int target = -1;

        if (goForward) {
            if (bookWrapper.canGoNext()) {
                target = bookWrapper.getNextPageNumber();
            }
        } else {
            if (bookWrapper.canGoPrevious()) {
                target = bookWrapper.getPreviousPageNumber();
            }
        }
        
        if (target >= 0) {
            seekTo(target);
            mode = ViewMode.FILE_LOC;
        }

    }

    /**
     * Moves by page for the three listed metadata types and otherwise by top-level annotation. It
     * does nothing when the metadata has no content.
     */
    private void scrollPage(boolean goForward) {
        final BookMetadata metadata = bookWrapper.metadata();

        if (!metadata.hasContent()) {
            return;
        }
        try {
            if (metadata.getType() == 257) {
                turnPage(goForward);
                return;
            } else if (metadata.getType() == 258) {
                turnPage(goForward);
                return;
            } else if (metadata.getType() == 259) { 
                turnPage(goForward);
                return;
            }

            final Annotations annotations = bookWrapper.getAnnotations();
            Indexer currentStream = bookWrapper.getIndexer();
            // With no current indexer only a forward move acts: it seeks to the first annotation
            // if that annotation's offset is not negative.
            if (currentStream == null) {
                // If we're moving forward then use the first annotation
                // if one exists, otherwise don't bother.
                if (goForward) {
                    if (annotations != null) {
                        Indexer firstAnno = annotations.first();
                        if (firstAnno.getOffset() >= 0) {
                            seekTo(firstAnno.getOffset());
                        }
                    }
                }
                return;
            }
            // If applicable, roll up to the top-level annotation.
            while (currentStream.getDepth() > 1) {
                currentStream = annotations.parent(currentStream);
            }

            // If we are scrolling backward, make sure we are not going at the
            // start of the annotation
            if (!goForward && currentStream.getOffset() != bookWrapper.getCurrentStartPosition()) {
                seekTo(currentStream.getOffset());
                // This resets the state to the beginning of the annotation.
                return;
            }

            Indexer nextAnnotation;
            if (goForward) {
                // Same-level neighbour of the current top-level entry in the scroll direction.
                nextAnnotation = annotations.nextAt(currentStream);
            } else {
                nextAnnotation = annotations.prevAt(currentStream);
            }
            // When no neighbour exists, the parent's neighbour is tried, then that entry's next or
            // previous sibling, falling back to the neighbour itself.
            if (nextAnnotation == null) {
                // See if the parent has siblings and descend one
                Indexer parent = annotations.parent(currentStream);
                if (parent != null) {
                    Indexer sibling;
                    if (goForward) {
                        sibling = annotations.nextAt(parent);
                    } else {
                        sibling = annotations.prevAt(parent);
                    }
                    if (sibling != null) {
                        if (goForward) {
                            nextAnnotation = annotations.nextSibling(sibling);
                        } else {
                            nextAnnotation = annotations.prevSibling(sibling);
                        }

                        if (nextAnnotation == null) {
                            nextAnnotation = sibling;
                        }
                    }
                }
            }
            if (nextAnnotation != null) {
                seekTo(nextAnnotation.getOffset());
            }
        } catch (IOException ex) {
            // An IOException from seeking or paging is logged and rethrown unchecked, so it
            // escapes handleCommand's Runnable.
            logger.log(Level.SEVERE, ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    /**
     * Request 7 moves forward and 8 moves back; any other id throws. Both read the mode from the
     * last paint's snapshot rather than the live field, so a paint must have set savedState first.
     */
    private void handleNavigation(int requestId) {
        if (requestId == 7) 
        { 
            // Forward from the cover runs request 5, which returns to the first page instead of
            // paging past it.
            if (((SavedViewState)this.savedState).mode == ViewMode.COVER_IMAGE) {
                handleCommand(5);
            }
            else if (bookWrapper.canGoNext()) {
                mode = ViewMode.FILE_LOC;
                bookWrapper.gotoNextPage();
                refreshView();
            }
        } 
        else if (requestId == 8) 
        {
            if (bookWrapper.canGoPrevious()) {
                mode = ViewMode.FILE_LOC;
                bookWrapper.gotoPreviousPage();
                refreshView();
            }
            else if ( ((SavedViewState)this.savedState).mode != ViewMode.COVER_IMAGE) {
                handleCommand(4);
            }
        } else {
            throw new IllegalArgumentException("Illegal RequestId " + requestId);
        }
    }

    /**
     * Does nothing when the spine has no "toc" item; otherwise it jumps to the table of contents
     * and shows it as a page.
     */
    private void followToc() {
        if (!hasTocEntry()) {
            return;
        }
        
        bookWrapper.gotoToc();
        mode = ViewMode.FILE_LOC;        
    }
    
    /**
     * Returns the view to its start-reading point, passing false to the view.
     */
    private void resetPosition() {
        mode = ViewMode.FILE_LOC;
        bookWrapper.gotoStartReading(false);
    }
    
    /**
     * Moves to the first page; showCoverImage and request 5 both rely on it.
     */
    private void reloadPage() {
        bookWrapper.gotoFirstPage();
        mode = ViewMode.FILE_LOC;
    }
    
    /**
     * Clamps position to the range 0 to the view's max position. Example: with a max of 5000, a
     * request for 6000 goes to 5000 and then steps back as request 8 would. The view is relaid out
     * and painted before the busy cursor clears.
     */
    @SuppressWarnings("serial")
    void seekTo(final int position) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                if (position < 0) {
                    bookWrapper.gotoPosition(0);
                } 
                else if (position > bookWrapper.getMaxPosition()) {
                    bookWrapper.gotoPosition(bookWrapper.getMaxPosition());
                    handleNavigation(8);
                } 
                else {
                    bookWrapper.gotoPosition(position);
                }
                
                mode = ViewMode.FILE_LOC;
                refreshView();
                bookWrapper.layout();
                redraw();
                update();
            }

        });
    }
    
    /**
     * Throws on null. After the conditional seek, it records the hit so navigateSearch can
     * continue from it, and repaints.
     */
    public void highlightLocation(WordLocation location) {
        
        if (location == null) {
            throw new IllegalArgumentException ("wordLocation cant be null");
        }
        
        // Seeks only when the hit starts before the current offset or ends beyond the current
        // page. Otherwise the page stays put and only the highlight is redrawn.
        int pageEnd = bookWrapper.canGoNext() ? bookWrapper.getNextPageNumber() : bookWrapper.metadata().getEndPosition();
        if (location.start < bookWrapper.getCurrentStartPosition() || location.end > pageEnd) {
            seekTo(location.start);
        } 
        
        mode = ViewMode.FILE_LOC;
        searchHit = location;
        
        redraw();
        update();      
    }
    
    /**
     * Jumps to the guide entry, leaves any cover or zoom view, relays out and repaints at once.
     */
    @SuppressWarnings("serial")
    void gotoNavPoint(final Annotation item) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                bookWrapper.gotoGuideItem(item);
                mode = ViewMode.FILE_LOC;
                refreshView();
                bookWrapper.layout();
                redraw();
                update();
            }
        });
    }

    /**
     * Tells clicks from drags by comparing the press and release coordinates, and turns clicks on
     * the page into link, image or history actions.
     */
    class MouseHandler implements MouseListener {
        int downX;
        int downY;
        /**
         * Set on mouseDown and cleared only after a drag, so a release with no press recorded on
         * this canvas is never treated as a drag.
         */
        boolean pressed = false;

        public void mouseDoubleClick(MouseEvent e) {
            // Ignore
        }

        public void mouseDown(MouseEvent e) {
            downX = e.x;
            downY = e.y;
            pressed = true;
        }

        public void mouseUp(MouseEvent e) {
            // Captured before the click is handled, so the history entry pushed at the end is the
            // state the user clicked away from.
            HistorySource saveState = BookCanvas.this.getSource();

            if (!bookController.hasBook()) {
                return;
            }

            // Clicks are ignored on the cover; on a zoom image any release hands action 2 to the
            // controller.
            if (mode == ViewMode.COVER_IMAGE) {
                return;
            }

            int modifierkeys = e.stateMask;
            if (mode == ViewMode.ZOOM_IMAGE) {
                bookController.handleAction(2);
                return;
            } else if (pressed && (e.x != downX || e.y != downY)) {
                //
                // Finish off the drag
                //
                onDrag(e);
                pressed = false;
                return;
            }
            
            // A right button held in stateMask is passed to the view as its popup flag for this
            // tap.
            boolean popupActive = (modifierkeys & SWT.BUTTON3) != 0;
            // A return of -1 skips all link handling; any other value leads to the external,
            // internal or image cases below.
            int linkStart = bookWrapper.handleTap(e.x, e.y, popupActive, true);
            if (linkStart != -1) {
                // End position before the link is followed, used to refresh the controller only if
                // the link actually moved the view.
                int oldPos = bookWrapper.getCurrentEndPosition();

                String externalLink = bookWrapper.getExternalLink();

                if (externalLink != null) {

                    // External links, so inform the user
                    MessageBox dialog = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
                    dialog.setText("Warning");
                    dialog.setMessage("External links not supported in the Kindle Previewer\n\n" + externalLink);
                    dialog.open();
                } else if (bookWrapper.isInternalLink()) {
                    BookCanvas.this.redraw();
                    BookCanvas.this.update();
                    if (bookWrapper.getCurrentEndPosition() != oldPos) {
                        refreshView();
                    }
                } else {
                    // not an internal link, so try for an image link
                    byte[] imageBytes = bookWrapper.getImageData();
                    // Only non-null image data switches the canvas to the zoom view.
                    if (imageBytes != null) {
                        showZoomImage(imageBytes);
                    }
                }
            }

            // Runs for every click that gets this far, including taps that hit no link.
            bookController.pushHistory(saveState);
        }

        private void onDrag(MouseEvent e) {
        }

    }

    /**
     * Ignored on the two DeviceProfile skins tested here. Otherwise 18 scrolls down and 19 scrolls
     * up, each only when the view reports it can.
     */
    @SuppressWarnings("serial")
    private void handleKeyScroll(int requestId) {
        if (bookController.getSkin() == DeviceProfile.KINDLE_IPHONE
                || bookController.getSkin() == DeviceProfile.KINDLE_IPAD) {
            return;
        }
        // 2 scrolls down, 0 scrolls up
        if (requestId == 18) {
            if (bookWrapper.canScroll(2)) {
                bookWrapper.scroll(2);
            }
        }
        else if (requestId == 19) {
            if (bookWrapper.canScroll(0)) {
                bookWrapper.scroll(0);
            }
        }
    }

    /**
     * Delegates to the controller's refresh; painting is triggered separately by redraw and
     * update.
     */
    public void refreshView() {
        bookController.refresh();
    }
    
    /**
     * Pages to the end of the book, repainting each page with a 50 ms pause, then writes the final
     * end position as decimal text to the book's file name plus ".lrl". An Error while paging
     * exits the process with status -1; an IOException while writing is only logged.
     */
    private void saveResultFile()
    {
        while (bookWrapper.canGoNext()) {
            try {
                bookWrapper.gotoNextPage();
            }
            catch(Error e) {
                System.exit(-1);
            }
            refreshView();
            redraw();
            update();
            try {
                Thread.sleep(50, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        File file = new File(bookWrapper.metadata().getFileName() + ".lrl");
        try {
            file.createNewFile();
            FileOutputStream fo = new FileOutputStream(file);
            // An end position of 12345 is written as the five characters 12345 with no newline.
            fo.write(Integer.toString(bookWrapper.getCurrentEndPosition()).getBytes());
            fo.close();
        } catch (IOException e1) {
            logger.severe("Failed to create the result file");
        }
    }
    
    /**
     * Copies the start position, title and GUID separated by double tabs, and shows the same
     * values one per line under a fixed heading.
     */
    private void copyLocationToClipboard() {
        
        String textWithTabs = "";
        String textWithNewline = "position//GUID//title\ncopied to clipboard\n";
        
        // create the string that will be copied
        textWithTabs = textWithTabs + bookWrapper.getCurrentStartPosition() + '\t' + '\t' + bookWrapper.metadata().getTitle() + '\t' + '\t' +
                bookController.getLocator().getGuid();
        // create the string that will be alert
        textWithNewline = textWithNewline + bookWrapper.getCurrentStartPosition() + '\n' + bookWrapper.metadata().getTitle() + '\n' + 
                bookController.getLocator().getGuid();
        
        // copy the string to Clipboard with double \t between values
        UiUtils.copyToClipboard(textWithTabs, getDisplay());
        // display alert dialog box to the user
        UiUtils.showMessage(textWithNewline, getShell());
    }
    
    /**
     * Copies the GUID and the start position after UiUtils.scaleDown, separated by two tabs, and
     * shows them one per line.
     */
    private void copyCitation() {
        
        String textWithTabs = "";
        String textWithNewline = "";
        
        // create the string that will be copied
        textWithTabs = textWithTabs + bookController.getLocator().getGuid() + '\t' + '\t' +
                UiUtils.scaleDown(bookWrapper.getCurrentStartPosition());
        // create the string that will be alert
        textWithNewline = textWithNewline + bookController.getLocator().getGuid() + '\n' +
                UiUtils.scaleDown(bookWrapper.getCurrentStartPosition());
        
        // copy the string to Clipboard with double \t between values
        UiUtils.copyToClipboard(textWithTabs, getDisplay());
        // display alert dialog box to the user
        UiUtils.showMessage(textWithNewline, getShell());
    }
    
    
    /**
     * Request 21 is accepted even with no book; every other id needs one. Ids 18 and 19 also need
     * the controller to be navigable, and otherwise leave the switch and return false.
     */
    public boolean supports(int requestId) {

        if (requestId == 21) {
            return true;
        }

        if (!bookController.hasBook()) {
            return false;
        }

        // request ids this view handles while a book is open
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
            return true;
        case 18:
        case 19:
            if (bookController.isNavigable()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Runs the request under a busy cursor, repaints for requests that change the view, and then
     * takes keyboard focus so the key listener on this canvas keeps receiving shortcuts. Ids
     * without a case throw IllegalArgumentException before any repaint.
     */
    public void handleCommand(final int requestId) {
        
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                switch (requestId) {
                case 1:
                    resetPosition();
                    break;
                case 3:
                    followToc();
                    break;
                case 4:
                    showCoverImage();
                    break;
                case 5:
                    reloadPage();
                    break;
                case 6:
                    saveResultFile();
                    break;
                case 7:
                case 8:
                    handleNavigation(requestId);
                    break;
                case 9:
                    scrollPage(true);
                    break;
                case 10:
                    scrollPage(false);
                    break;
                case 18:
                case 19:
                    handleKeyScroll(requestId);
                    break;
                case 29:
                    copyLocationToClipboard();
                    break;
                case 30:
                    copyCitation();
                    break;  
                default:
                    throw new IllegalArgumentException("Request Id " + requestId + " not supported");
                }
                
                //Update the screen
                switch (requestId) {
                // Clipboard requests and the result file skip this repaint; saveResultFile
                // repaints on its own while paging.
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
                    refreshView();
                    redraw();
                    update();
                break;
                default:
                   //not needed
                }

                forceFocus();
            }
        });
        
    }


    /**
     * Null before the first successful paint and after clearSavedState.
     */
    public HistorySource getSource() {
        return savedState;
    }


    public void clearSavedState() {
        savedState = null;
    }


    /**
     * Accepts only SavedViewState and replays it by mode: the cover, a seek to the saved start
     * position, or the saved zoom bytes.
     */
    public void setSource(HistorySource restoredState) {
        if (!(restoredState instanceof SavedViewState)) {
            throw new IllegalArgumentException("restore state is not of type " + SavedViewState.class);
        }

        SavedViewState lastOpenedState = (SavedViewState) restoredState;
        if (lastOpenedState.mode == ViewMode.COVER_IMAGE) {
            showCoverImage();
        } else if (lastOpenedState.mode == ViewMode.FILE_LOC) {
            seekTo(lastOpenedState.position);
        } else if (lastOpenedState.mode == ViewMode.ZOOM_IMAGE) {
            showZoomImage(lastOpenedState.zoomBytes);
        }
    }

    /**
     * Snapshot of mode, start position and zoom bytes taken at construction. With no book open,
     * the position is -1 and the bytes are null.
     */
    class SavedViewState extends BaseHistorySource {
        final int position;
        final byte[] zoomBytes;
        final ViewMode mode;
        
        public SavedViewState() {
            super(BookCanvas.this, UiUtils.getBook(bookController));
            
            mode = BookCanvas.this.mode;
            if (bookController.hasBook()) {
                // Holds the same array the canvas uses, not a copy.
                zoomBytes = BookCanvas.this.zoomImage;
                position = bookWrapper.getCurrentStartPosition();
            }
            else {
                zoomBytes = null;
                position = -1;
            }
        }

        /**
         * After the base comparison, both states must share a mode. FILE_LOC then compares
         * positions, ZOOM_IMAGE compares bytes by content with two nulls equal, and COVER_IMAGE
         * needs nothing more.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            
            if (!super.equals(obj)) {
                return false;
            }

            if (!(obj instanceof SavedViewState)) {
                return false;
            }
            SavedViewState other = (SavedViewState) obj;

            if (this.mode != other.mode) {
                return false;
            }

            if (this.mode == ViewMode.FILE_LOC) {
                if (this.position != other.position) {
                    return false;
                }
            }
            else if (this.mode == ViewMode.ZOOM_IMAGE) {
                // XOR is true when exactly one side is null.
                if (zoomBytes == null ^ other.zoomBytes == null) {
                    return false;
                }
                else if (zoomBytes == null) {
                    return true;
                }
                else if (zoomBytes.length != other.zoomBytes.length) {
                    return false;
                }
                
                // Check every byte
                for (int i = 0, len = this.zoomBytes.length; i < len; i++) {
                    if (this.zoomBytes[i] != other.zoomBytes[i]) {
                        return false;
                    }
                }
            }

            return true;
        }

    }
}
