/*
 * Renders the open book's page, its cover or a tapped image on an SWT canvas, and turns
 * navigation, search, zoom and mouse input into calls on a ReaderView document. A command is first
 * checked by acceptsCommand and then run by dispatchRequest or handleRequest. Most handlers move
 * the document, call updatePosition to take a SavedState snapshot and clear highlights, then call
 * redraw and update so paint renders through the composite's canvasDrawer. The displayMode field
 * is shared state that paint, navigation, search and the mouse handler all read and rewrite.
 * setDocument must run before most methods, since they use document without a null check.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.Main;
import com.amazon.epub.reader.compile.DpiScale;
import com.amazon.epub.reader.compile.ProcessRunner2;
import com.amazon.epub.reader.dither.ImageFactory;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.epub.reader.position.AbstractPosition;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.search.LocationKey;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.NcxUtils;
import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.dalvilix.amazon.system.drawing.Size;
import com.amazon.dalvilix.common.search.Highlight;
import com.amazon.previewer.PreviewerUtils;

import java.io.File;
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
 * Serves as the HistoryPosition for back history through getCurrent and setCurrent, and as the
 * CommandFilter that decides through acceptsCommand which command ids it takes.
 */
public class PageCanvas  extends Canvas implements HistoryPosition, CommandFilter {
    
    /**
     * The logger is named after the package, not the class; the paint error path and the process
     * launches in the listeners write to it.
     */
    private Logger logger = Logger.getLogger(PageCanvas.class.getPackage().getName()); 

    final ImageFactory imageFactory;
    final ReaderViewComposite context;
    /**
     * Set only by setDocument; doLayout, hasTocPage and clearSearch are the methods here that
     * check it for null.
     */
    private ReaderView document;
    /**
     * Hit position that findNextMatch stepped to last, so a repeated search moves on from it.
     * clearSearch sets it to -1, which findNextMatch ignores unless -1 is itself in the hit list.
     */
    private Integer lastMatch;
    /**
     * Encoded image bytes drawn in ZOOM_IMAGE mode; showZoom sets them and each SavedState keeps
     * the same array reference.
     */
    private byte[] zoomImageData;
    private Boolean pendingFlag = null;
    /**
     * Snapshot from the last saveState. getCurrent gives it to the history, and handleNavigation
     * reads its mode to learn whether the cover was showing when it was taken.
     */
    private HistoryItem savedState;
    /**
     * Both links exist only after a paint that threw, and the next paint disposes them before
     * drawing again.
     */
    private Link errorLink;
    private Link mailLink;
    
    /**
     * Starts as null, which paint treats like FILE_LOC because it matches only COVER_IMAGE and
     * ZOOM_IMAGE explicitly.
     */
    DisplayMode displayMode;

    // first and last position of the page shown last time
    private int shownStart = -1;
    private int shownEnd = -1;
    
    /**
     * FILE_LOC asks the document to draw its current page, COVER_IMAGE asks it to draw the cover,
     * and ZOOM_IMAGE draws zoomImageData scaled to the canvas.
     */
    enum DisplayMode {
        FILE_LOC,
        COVER_IMAGE,
        ZOOM_IMAGE;
    }
    
    /**
     * A null context skips only the background step; the listeners added below and paint still
     * read context.
     */
    public PageCanvas(Composite parent, ReaderViewComposite context, ImageFactory imageFactory) {
        super(parent, SWT.NONE);
        setLayoutData("grow");
        this.imageFactory = imageFactory;
        this.context = context;
        if(this.context != null) {
            applyBackground(this.context.getSkin());
        }
        // Runs after the fields are assigned, because ShortcutKeyListener is built with the
        // context value at this point.
        addListeners();
    }
    
    /**
     * Grayscale skins get the off-white background and others plain white; the error links in
     * paint use the same rule, so both places must change together.
     */
    public void applyBackground(ReaderPageBase skin) {
        Color color;
        if(skin.isGrayscale()) {
            color = SwtUtils.OFF_WHITE;
        } else {
            color = SwtUtils.WHITE;
        }
        setBackground(color);
    }
    
    /**
     * Wires painting, mouse taps, shortcut keys and resizing to this canvas; each resize relays
     * out under the busy cursor.
     */
    private void addListeners() {
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                paint(e);
            }
            
        });
        addMouseListener(new MouseHandler());
        
        addKeyListener(new ShortcutKeyListener(context, this));
        
        addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                // Relayout runs only for resize events whose widget is this canvas itself.
                if (e.widget == PageCanvas.this) {
                    onResize();
                }
            }
        });
        
    }
 
     /**
      * Works in two phases. The try block renders into context.canvasDrawer's buffer according to
      * displayMode. The finally block turns that buffer into an image sized from the skin's
      * margined page times the DPI scale, draws it at the origin, and disposes the buffer. If
      * rendering throws, the catch block lays error and mail links over the canvas before the
      * finally block runs.
      */
     void paint(PaintEvent e) {
        
        // Old links are removed at the start of every paint, so a later paint that succeeds clears
        // them.
        if (errorLink != null && !errorLink.isDisposed()){
            errorLink.dispose();
            errorLink = null;
        }
         
        if (mailLink != null && !mailLink.isDisposed()){
            mailLink.dispose();
            mailLink = null;
        }
        
        Point size = getSize();
        // This return comes before the try, so with no book open the finally block does not run:
        // nothing is copied and disposeBuffer is not called.
        if(!context.hasBookOpen()) {
            return;
        }
        try {
            if(displayMode == DisplayMode.COVER_IMAGE) {
                document.showCover(context.canvasDrawer);
            } else if(displayMode == DisplayMode.ZOOM_IMAGE) {
                // A zoom with no data, or whose bytes decode to null at the canvas size, falls
                // back to the text page. The mode stays FILE_LOC for later paints.
                if(zoomImageData == null || context.canvasDrawer.imageDecoder.decodeImage(zoomImageData, new com.dalvilix.amazon.system.drawing.Size(size.x,size.y), 1) == null) {
                    displayMode = DisplayMode.FILE_LOC;
                    document.drawPage(context.canvasDrawer);
                } else {
                    context.canvasDrawer.drawImageScaled(zoomImageData, size.x, size.y, true);
                }
            } else {
                document.drawPage(context.canvasDrawer);
            }
            // On these skins, a page that cannot go back in a book with a cover image switches
            // the mode to the cover for the next paint; this paint has already rendered.
            if(context.getSkin().getKind() == DeviceKind.TABLET && !document.isFixedLayoutBook() || context.getSkin().getKind() == DeviceKind.IOS)  {
              if (!document.canGoPrevious() && document.getBookInfo().hasCoverImage()) {
               displayMode = DisplayMode.COVER_IMAGE;
              }
     }
            
            // Runs only after a successful render, so the snapshot records any switch to
            // COVER_IMAGE made just above.
            saveState();
        } catch (Exception ex) {
                        
            logger.log(Level.SEVERE,"Error painting a page", ex);
            errorLink = new Link(this,SWT.WRAP) ;
            String errorLinkText = SWTReader.getKprMessages().getString("error_generating_page");
            int spaceBetweenTwoLines=20; // To increase the space between two lines
            int border=20;
            int x=border;
            // Two links share a 100-pixel band centred vertically. With a client area of 600 by
            // 800, y is (800-100)/2 = 350, width is 600-40 = 560 and height is 50. The mail link
            // then sits at y 400 with the same height.
            int y=(this.getClientArea().height-(5*spaceBetweenTwoLines))/2; 
            int width=this.getClientArea().width - 2*border;
            int height=(5*spaceBetweenTwoLines)/2;
            errorLink.setBounds(x, y, width, height);
            errorLink.setBackground(this.context.getSkin().isGrayscale() ? SwtUtils.OFF_WHITE : SwtUtils.WHITE);
            
            errorLink.setText(errorLinkText);
            errorLink.addListener (SWT.Selection, new Listener () {
                public void handleEvent(Event e) {
                    PreviewerUtils.openUrl("http://www.previewer-help.example/format");
                }
            });
                                 
            mailLink = new Link(this,SWT.WRAP) ;
            String mailLinkText = SWTReader.getKprMessages().getString("error_mailing_address");
            
            y = y+height;
            height=(5*spaceBetweenTwoLines)/2;
                
            mailLink.setBounds(x, y, width, height);
            mailLink.setBackground(this.context.getSkin().isGrayscale() ? SwtUtils.OFF_WHITE : SwtUtils.WHITE);
       
            mailLink.setText(mailLinkText);
            mailLink.addListener (SWT.Selection, new Listener () {
                public void handleEvent(Event e) {
                   // The feedback address comes from the platform configuration and is trimmed
                   // before the platform builds the mail command from it.
                   String mailAddress = PlatformLauncher.getPlatform().getconfigProperty("FEEDBACK_E_ADDR");
                   List<String> openURLCommand = PlatformLauncher.getPlatform().getMailingCommand(mailAddress.trim());     
                   ProcessRunner2 processRunner= new ProcessRunner2(openURLCommand,true);
                   boolean success = true;
                   try {
                       // waitFor blocks this SWT event handler, and so the UI thread, until the
                       // mail command exits.
                       processRunner.start().waitFor();
                   } catch (IOException e1) {
                       logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e1);
                       success = false;
                   } catch (InterruptedException e1) {
                       logger.log(Level.WARNING, "Interrupted Exception", e1);
                       success = false;
                   }
                   
                   // A run without exceptions still counts as a failure if the process wrote
                   // anything to its error output.
                   if(success)
                       success = (processRunner.getErrorOutput().length() > 0) ? false : true;
                   
                   if(!success)
                   {
                       context.swtReader.showErrorMessage("Could not open default mailing client,please send us the feedback at "+mailAddress, "Feedback");
                   }
                }
            });
            
            // The finally block still runs after this return, so whatever reached the buffer
            // before the exception is drawn under the links.
            return;
     } finally {
            // The page size follows the skin's orientation and zoom setting, then is scaled for
            // DPI. For example, a 600 by 800 margined page at scale 1.5 gives a 900 by 1200 image.
            Size pageSize = context.getSkin().getMarginedSize(context.isLandscape(), 
                    context.getSkin().hasLargerZoom());
            
            pageSize.width  *=  DpiScale.getInstance().getScale();
            pageSize.height  *= DpiScale.getInstance().getScale();
            
            Image image = context.canvasDrawer.createScaledImage(pageSize.width, pageSize.height, context.getSkin().isGrayscale());
            if(image != null) {
                Rectangle rectangle = image.getBounds();
                // Copies the image one to one at the canvas origin, with no stretching.
                e.gc.drawImage(image, 0, 0, rectangle.width, rectangle.height, 0, 0, rectangle.width, rectangle.height);
                
            }
            
            // In debug mode each rendered page is also written as page.png into a LocalLib folder
            // under the working directory, but only if that folder exists. An earlier file is
            // deleted first.
            if(image!=null && Main.debug_mode){
                String curDir = System.getProperty("user.dir");
                String localLibStr = curDir+File.separator+"LocalLib";
                
                if(new File(localLibStr).isDirectory() && new File(localLibStr).exists()){
                    String pageFilename = localLibStr+File.separator+"page.png";
                    File fe = new File(pageFilename);
                    if(fe.exists()){
                        fe.delete();
                    }
                     ImageLoader imageLoader = new ImageLoader();
                      imageLoader.data = new ImageData[] { image.getImageData()};
                      imageLoader.save(pageFilename, SWT.IMAGE_PNG);

                }
            }
            // The buffer is released even when no image was produced; the image is a separate
            // resource and is disposed on its own below.
            context.canvasDrawer.disposeBuffer();
            if(image != null) {
                image.dispose();
                // The composite is told the source changed only when a page image was actually
                // drawn.
                notifyChanged();
            }
        }
    }

    /**
     * The snapshot reads displayMode, zoomImageData and the document's start position at the
     * moment of this call.
     */
    private void saveState() {
        savedState = new SavedState();
    }

    private void onResize() {
        relayout(true);
    }

    /**
     * Turns the canvas pixel size into unscaled page units, applies the skin's reader settings and
     * reflows an open book. For example, a 900 by 1200 canvas at DPI scale 1.5 gives a page size
     * of 600 by 800.
     */
    private void doLayout() {
        if (document == null) {return;}
        
        Point size = getSize();
        Size drawSize = new Size(size.x, size.y);
        
        double scale = DpiScale.getInstance().getScale();
        drawSize.width /= scale;
        drawSize.height /= scale;
        
        document.setPageSize(drawSize.width, drawSize.height);
        NcxUtils.applyReaderSettings(document, context.getSkin());
        // Settings are still applied with no book open; only the refresh waits for one.
        if(context.hasBookOpen()) {
            document.refresh();
        }
    }

    private void relayout(boolean busyCursor) {
        if(busyCursor) {
            BusyIndicator.showWhile(getDisplay(), new Runnable() {
                public void run() {
                    doLayout();
                }
            });
        } else {
            doLayout();
        }
    }

    /**
     * Relays out at once so the new document is sized to the current canvas; displayMode is left
     * as it was.
     */
    public void setDocument(ReaderView d, boolean busyCursor) {
        document = d;
        relayout(busyCursor);
    }
    
    public boolean hasTocPage() {
        if(document == null) {
            return Boolean.FALSE;
        }
        return document.hasTocPage();
    }

    /**
     * Takes only direction 13 or 14 and non-empty text. The result of findNextMatch is stored in
     * lastMatch even when it is null, so after a miss the next search anchors on the page bounds
     * again.
     */
    public void onSearch(Highlight search, int dir) {
        if(search.getText().length() == 0 || (dir != 13 && dir != 14)) {
            throw new IllegalArgumentException("Arguements are not acceptable text[" + search.getText() + "]" +
                    " mode[" + dir + "]");
        }
        
        // The returned hit is the new anchor, whether or not the dialog below runs.
        Integer l = findNextMatch(search, dir, context, lastMatch);
        lastMatch = l;
        if(l == null) {
            if(dir == 13) {
                Dialogs.showInfoMessage(getShell(), SWTReader.getKprMessages().getString("no_search_results_ahead"),
                        ""); //$NON-NLS-1$
            } else {
                Dialogs.showInfoMessage(getShell(), SWTReader.getKprMessages().getString("no_search_results_behind"),
                        ""); //$NON-NLS-1$
            }
            return;
        }
         displayMode = DisplayMode.FILE_LOC;     
         highlightWord(new LocationKey(l.intValue(), search.getText()));
         
    }


    /**
     * Finds the neighbouring hit in the positions list. Direction 13 looks for the nearest hit
     * above the anchor; any other direction looks for the nearest hit below it. The anchor is
     * lastMatch2 when it is one of the hits. Otherwise it is one below the page start for 13, or
     * the page end for the other direction. Returns null when no hit lies that way. The list must
     * be in ascending order for binarySearch to work.
     */
    public static Integer findNextMatch(Highlight search, int dir, ReaderViewComposite composite, Integer lastMatch2) {
        List<Integer> positions = search.getPositions();
        Integer next;
        int curPosition = -1;
        boolean found = false;
        if(lastMatch2 != null && positions.contains(lastMatch2)) {
            found = true;
        } 
        int pos = -1;
        if(dir == 13) {
            if(found) {
               pos = lastMatch2.intValue();
            } else {
                // Anchoring one below the start lets a hit that sits exactly at the page start be
                // found when searching forward.
                pos = composite.getCurrentBookView().getCurrentStartPosition()-1;
            }
        } else {
            if(found) {
                pos = lastMatch2.intValue();
            } else {
                pos = composite.getCurrentBookView().getCurrentEndPosition();
            }
        }
        // Returns the index of an exact match, or minus the insertion point minus one; the Integer
        // elements are compared by their natural order.
        int position = Arrays.binarySearch(positions.toArray(), Integer.valueOf(pos));
        if(position >= 0) {
            if(dir == 13) {
                if(position < positions.size() - 1) {
                    next = positions.get(++position);
                } else {
                    return null;
                }
            } else {
                if(position > 0) {
                    next = positions.get(--position);
                } else {
                    return null;
                }
            }
        } else {
            // Turns the negative result into the insertion point. With hits [10, 25, 40] and
            // anchor 30, binarySearch returns -3, so the insertion point is 2. Forward search then
            // picks 40 and backward search picks 25. With the exact anchor 25, index 1 gives 40
            // forward and 10 backward.
            position = (position + 1) * -1;
            if(dir == 13) {
                if(position < positions.size()) {
                    next = positions.get(position);
                } else {
                    return null;
                }
            } else {
                if(position > 0) {
                    next = positions.get(--position);
                } else {
                    return null;
                }
                
            }
        }
        return next;
    }

    /**
     * Goes to the first page, and switches to the cover when the book has one.
     */
    private void resetToCover() {
        // gotoFirstPage sets FILE_LOC first; the cover mode below overrides it only when the
        // document reports a cover.
        gotoFirstPage();
        if(document.hasCover()) {
            displayMode = DisplayMode.COVER_IMAGE;
        }
    }

    /**
     * redraw followed by update paints at once inside the busy cursor. If the bytes fail to
     * decode, paint falls back to the text page.
     */
    private void showZoom(final byte[] data) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                displayMode = DisplayMode.ZOOM_IMAGE;
                zoomImageData = data;
                redraw();
                update();
            }
        });
    }

    /**
     * Both branches run the same steps and must stay in step. The refresh reflows the text, and
     * updatePosition then compares the new start and end to count a page view.
     */
    void setZoom(final float zoom, boolean busyCursor) {
        if(busyCursor) {
            BusyIndicator.showWhile(getDisplay(), new Runnable() {
                public void run() {
                    document.setFontSize(zoom);
                    document.refresh();
                    updatePosition();
                    redraw();
                    update();
                }
            });
        } else {
            document.setFontSize(zoom);
            document.refresh();
            updatePosition();
            redraw();
            update();
        }
    }

    /**
     * Reflows and repaints only when the document reports that the font selection took effect.
     */
    void selectFont(String fontName) {
        if(document.selectFont(fontName)) {
            document.refresh();
            updatePosition();
            redraw();
            update();
        }
    }

    /**
     * The theme is always handed to the document; b only controls whether the reflow and repaint
     * happen now.
     */
    void setColorTheme(ColorTheme theme, boolean b) {
        if(document.setColorTheme(theme) && b) {
            document.refresh();
            updatePosition();
            redraw();
            update();
        }
    }

    /**
     * Always reflows and repaints, even when the layout value does not change.
     */
    void setTwoColumnLayout(boolean b) {
        document.setTwoColumnLayout(b);
        document.refresh();
        updatePosition();
        redraw();
        update();
    }

    /**
     * A result of -1 from getSectionPosition means there is no target page; the toolbar is refreshed in
     * either case.
     */
    private void gotoSection(boolean next) {
        int position = document.getSectionPosition(next);
        if(position != -1) {
            goToPage(position);
        }
        context.swtReader.navigationBar.refreshItems();
    }

    /**
     * Command 7 steps forward and 8 steps back. When the document reports a toggle step in that
     * direction, the page is only repainted and does not move. After a real move, a page with a
     * previous toggle is repainted and hasTogglable is called; its result is not used here.
     */
    private void handleNavigation(int command) {
        if(command == 7) {
            // The snapshot, not the live displayMode, tells whether the cover was showing when the
            // last state was taken.
            if(savedState != null && ((SavedState) savedState).mode == DisplayMode.COVER_IMAGE) {
                displayMode = DisplayMode.FILE_LOC;
                if(context.getSkin() == KindleDevices.kindleDx || context.getSkin() == KindleDevices.kindleKeyboard
                        || context.getSkin() == KindleDevices.kindlePaperwhite) {
                    // Request 5 goes through handleRequest, which runs gotoFirstPage, refreshes
                    // the layout, snapshots, repaints and takes focus. The outer handleRequest for
                    // 7 then repeats its own refresh afterwards.
                    requestWithBusyCursor(5);
                } else {
                    context.updateOrientation();
                    if(document.canGoNext()) {
                        document.gotoNextPage();
                        updatePosition();
                        if(document.isPreviousTogglablePossible()) {
                            redraw();
                            update();
                            document.hasTogglable();
                        }
                    }
                }
            } else if(document.isNextTogglablePossible()) {
                // Repaints without moving, which lets the document show its next toggle step on
                // the same page.
                redraw();
                update();
            } else if (document.canGoNext()) {
                // Leaves cover or zoom mode before moving, so the next paint draws the text page.
                displayMode = DisplayMode.FILE_LOC;
                document.gotoNextPage();
                updatePosition();
                if(document.isPreviousTogglablePossible()) {
                    redraw();
                    update();
                    document.hasTogglable();
                }
            }
        } else if(command == 8) {
            if(document.isPreviousTogglablePossible()) {
                redraw();
                update();
            } else if(document.canGoPrevious()) {
                displayMode = DisplayMode.FILE_LOC;
                document.gotoPreviousPage();
                updatePosition();
                if(document.isPreviousTogglablePossible()) {
                    redraw();
                    update();
                    document.hasTogglable();
                }
            } else if(savedState != null && ((SavedState) savedState).mode != DisplayMode.COVER_IMAGE) {
                // With no earlier page and no cover in the snapshot, request 4 resets to the
                // cover. A null snapshot does nothing.
                requestWithBusyCursor(4);
            }
        } else {
            // Only 7 and 8 reach this method, from handleRequest and setPage.
            throw new IllegalArgumentException("Illegal RequestId " + command);
        }
        
    }

    /**
     * Without a TOC page the mode is left unchanged.
     */
    private void gotoToc() {
        if(!hasTocPage()) {
            return;
        }
        document.gotoToc();
        displayMode = DisplayMode.FILE_LOC;
    }

    private void gotoStartReading() {
            displayMode = DisplayMode.FILE_LOC;
            document.gotoStartReading(false);
    }

    private void gotoEnd() {
        displayMode = DisplayMode.FILE_LOC;
        document.gotoEnd();
    }
    
    private void gotoFirstPage() {
        document.gotoFirstPage();
        displayMode = DisplayMode.FILE_LOC;
    }

    /**
     * Always runs under the busy cursor.
     */
    void goToPage(int page) {
        setPage(page, true);
    }
    
    /**
     * Out-of-range pages are clamped. A negative page goes to 0, and a page past the end goes to
     * the last page and then runs the back navigation. The mode is reset to the text page first, so
     * a cover that the navigation shows stays.
     */
    void setPage(final int page, boolean runBusy) {
        // Both branches are identical apart from the busy cursor and must be changed together.
        if(runBusy) {
            BusyIndicator.showWhile(getDisplay(), new Runnable() {
                public void run() {
                    displayMode = DisplayMode.FILE_LOC;
                    if(page < 0) {
                        document.gotoPosition(0);
                    } else if(page > document.getMaxPosition()){
                        document.gotoPosition(document.getMaxPosition());
                        handleNavigation(8);
                    } else {
                        document.gotoPosition(page);
                    }
                    // Runs after the move so that the snapshot and the page-view count reflect the
                    // new page. It also clears any highlights.
                    updatePosition();
                    redraw();
                    update();
                }
          });
        } else {
            displayMode = DisplayMode.FILE_LOC;
            if(page < 0) {
                document.gotoPosition(0);
            } else if(page > document.getMaxPosition()){
                document.gotoPosition(document.getMaxPosition());
                handleNavigation(8);
            } else {
                document.gotoPosition(page);
            }
            updatePosition();
            redraw();
            update();
        }
    }

    /**
     * A word outside the current page range moves to its page. Inside the range only the old
     * highlights are cleared. Either way the last match is put back, because the page move and
     * clearSearch reset it to -1.
     */
    public void highlightWord(LocationKey wordLocation) {
        if(wordLocation == null) {
            throw new IllegalArgumentException("wordLocation cant be null");
        }
        Integer lastSearch =  lastMatch;
        if(wordLocation.getLocation() < document.getCurrentStartPosition() || wordLocation.getLocation() > document.getCurrentEndPosition()) {
            goToPage(wordLocation.getLocation());
        } else {
            clearSearch();
        }
        lastMatch = lastSearch;
        displayMode = DisplayMode.FILE_LOC;
        // The matches come from the key and context, not from the current page; each one is marked
        // in the document before a single repaint.
        List<Integer> allMatches = wordLocation.findMatches(context);
        for(int i=0;i<allMatches.size();i++) {
           document.highlightMatch(allMatches.get(i));
        }
        redraw();
        update();
        
    }

    /**
     * lastMatch is reset even when no document is set.
     */
    void clearSearch() {
        if(document != null) {
            document.clearHighlights();
        }
        lastMatch = -1;
    }

    /**
     * The target is passed to the document as it is; this method does not inspect it.
     */
    void gotoGuideItem(final Object target) {
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
            public void run() {
                document.gotoGuideItem(target);
                displayMode = DisplayMode.FILE_LOC;
                updatePosition();
                redraw();
                update();
            }
            
        });
        
    }

    /**
     * Table scrolling is ignored on the iPhone and iPad skins, and also when the document
     * reports that the table cannot scroll in that direction.
     */
    private void scrollTable(int command) {
        if(context.getSkin() == KindleDevices.kindleIphone || context.getSkin() == KindleDevices.kindleIpad) {
            return;
        }
        if(command == 18) {
            if(document.canScrollTable(true)) {
                document.scrollTable(true);
            }
        } else if(command == 19) {
            if(document.canScrollTable(false)) {
               document.scrollTable(false);
            }
        }
    }

    /**
     * Zoom keys act only on the Paperwhite skin with a fixed-layout book. Key 39 passes a scale of 0.0.
     */
    public void onZoomKey(int key) {
        // Nothing is redrawn here; handleRequest refreshes the layout, snapshots and repaints
        // after ids 37 to 39.
        if(context.getSkin() != KindleDevices.kindlePaperwhite || !document.isFixedLayoutBook()) {
            return;
        }
        if(key == 37) {
            document.setScale(1.25);
        } else if(key == 38) {
            document.setScale(0.75);
        } else if(key == 39) {
            document.setScale(0.0);
        }
    }
    
    /**
     * Zoom changes go to the shared skin, not the document. Key 40 calls changeZoom(false) when
     * canZoomOut allows it, and key 41 calls changeZoom(true) when canZoomIn allows it.
     */
    public void onLayoutKey(int key) {
        if(!context.getSkin().isZoomable()) {
            return;
        }

        if(key == 40) {
            if(context.getSkin().canZoomOut()) {
                context.getSkin().changeZoom(false);
            }
        }
        if(key == 41) {
            if(context.getSkin().canZoomIn()) {
                context.getSkin().changeZoom(true);
            }
        }
        // The scale factor is saved on every call that gets past the zoomable check, even if
        // neither key changed anything.
        refresh();
    }

    private void refresh() {
       context.saveScaleFactor();
        
    }

    /**
     * Forwards to the composite's onSourceChanged; paint calls this after each page image it
     * draws.
     */
    public void notifyChanged() {
        context.onSourceChanged();
    }

    /**
     * Called after every move, so any move also drops search highlights and resets lastMatch. That
     * is why highlightWord saves lastMatch and puts it back.
     */
    public void updatePosition() {
        saveState();
        clearSearch();
        int start = document.getCurrentStartPosition();
        int end = document.getCurrentEndPosition();
        // Counts a page view only when the visible range differs from the one last counted.
        // Repainting the same page, or another call for it, adds nothing.
        if(start != shownStart || end != shownEnd) {
            MetricsReporter.pageViews += 1;
            shownStart = start;
            shownEnd = end;
        }
    }

    /**
     * The clipboard gets start position, writing mode and title joined by two tabs each; the
     * dialog shows the same three values on separate lines below a fixed header.
     */
    private void copyBookmark() {
        String message = "position//GUID//title\ncopied to clipboard\n";
        String clipboardText = document.getCurrentStartPosition() + "\t\t" + document.getWritingMode() + "\t\t" + context.getTitleInfo().getUpdatedTitle();
        String displayText = document.getCurrentStartPosition() + "\n" + document.getWritingMode() + "\n" + context.getTitleInfo().getUpdatedTitle();
        SwtUtils.copyToClipboard(clipboardText, getDisplay());
        SwtUtils.showMessageDialog(message + displayText, getShell());
    }

    /**
     * The snippet is taken at the page's start position and shown with the title, tab-separated on
     * the clipboard and on two lines in the dialog.
     */
    private void copyPage() {
        String clipboardText = context.getTitleInfo().getUpdatedTitle() + "\t\t" + document.getSnippet(document.getCurrentStartPosition());
        String displayText = context.getTitleInfo().getUpdatedTitle() + "\n" + document.getSnippet(document.getCurrentStartPosition());
        SwtUtils.copyToClipboard(clipboardText, getDisplay());
        SwtUtils.showMessageDialog(displayText, getShell());
    }

    /**
     * Commands 21 and 36 are always allowed. Commands 42 and 43 need a skin with more than one
     * supported mode. Every other command needs an open book, and commands not listed are refused.
     */
    public boolean acceptsCommand(int command) {
        if(command == 21 || command == 36) {
            return true;
        }
        if(command == 42 || command == 43) {
            // Reads the static ReaderViewComposite.skin rather than context.getSkin(), and
            // requires its device kind to list more than one device.
            return (ReaderViewComposite.skin != null && ReaderViewComposite.skin.getKind() != DeviceKind.NONE && ReaderViewComposite.skin.getKind().getDevices().length > 1);
        }
        if(!context.hasBookOpen()) {
            return false;
        }
        switch(command) {
        
        case 40:
        case 41:
            return (ReaderViewComposite.skin != null && ReaderViewComposite.skin.isZoomable());

        case 18:
        case 19:
            // Table scrolling ids are accepted only in landscape.
            if(context.isLandscape()) {
                return true;
            }
            return false;
        
            
        // Being accepted here does not mean handleRequest runs the id. Ids 2 and 22 to 32 have no
        // case there and would throw if dispatched to it.
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 22:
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
        case 45:
        case 46:
        case 47:
            return true;
            
        case 33:
        case 34:
            // Scroll ids need the scroller to have a vertical bar.
            if(context.scroller.getVerticalBar() == null) {
                return false;
            } else {
                return true;
            }
        
        
        }
        return false;
    }

    /**
     * Runs the handler for the id, and for ids that can change the page also refreshes the layout,
     * snapshots and repaints. An unknown id throws before the focus step.
     */
    public void handleRequest(int requestId) {
        switch(requestId) {
        case 1:
            gotoStartReading();
            break;
        case 3:
            gotoToc();
            break;
        case 4:
            resetToCover();
            break;
        case 5:
            gotoFirstPage();
            break;
        case 7:
        case 8:
            handleNavigation(requestId);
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
            onZoomKey(requestId);
            break;
        case 40:
        case 41:
            onLayoutKey(requestId);
            break;
        case 45:
            copyBookmark();
            break;
        case 46:
            copyPage();
            break;
        case 47:
            gotoEnd();
            break;
        default:
            throw new IllegalArgumentException("Request Id "+requestId+" not supported");
        }
        
        // Ids 40, 41, 45 and 46 skip this step: the copies leave the page unchanged, and the
        // layout keys only save the scale.
        switch(requestId) {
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
        case 47:
            context.refreshLayout();
            updatePosition();
            redraw();
            update();
        }
        // Gives keyboard focus back to the canvas so the shortcut key listener keeps receiving
        // keys.
        forceFocus();
    }

    public void requestWithBusyCursor(int requestId) {
        dispatchRequest(requestId, true);
    }

    /**
     * When busyCursor is true the request runs under the busy cursor, which runs it on the calling
     * thread while showing the wait cursor.
     */
    public void dispatchRequest(final int requestId, boolean busyCursor) {
        if(busyCursor) {
            BusyIndicator.showWhile(getDisplay(), new Runnable() {
                public void run() {
                    handleRequest(requestId);
                }
            });
        } else {
            handleRequest(requestId);
        }
    }

    /**
     * Null before the first snapshot and after clearState.
     */
    public HistoryItem getCurrent() {
        return savedState;
    }

    public void clearState() {
        savedState = null;
    }

    /**
     * Accepts only snapshots made by this class and restores them by mode: the cover through
     * resetToCover, a page through goToPage with the saved start, and a zoom through showZoom with
     * the saved bytes. A saved start of -1 lands on position 0 through the clamping in setPage.
     */
    public void setCurrent(HistoryItem oldState) {

        if (!(oldState instanceof SavedState)) {
            throw new IllegalArgumentException("restore state is not of type "+SavedState.class);
        }
        SavedState state = (SavedState) oldState;
        if (state.mode == DisplayMode.COVER_IMAGE) {
            // re Render the view if cover is displayed
            resetToCover();
        } else if(state.mode == DisplayMode.FILE_LOC) {
            goToPage(state.location);
        } else if(state.mode == DisplayMode.ZOOM_IMAGE) {
            showZoom(state.zoomData);
        }
    }
    
    /**
     * All three fields are final and captured once, in the constructor.
     */
    class SavedState extends AbstractPosition{

        final int location;
        final byte[] zoomData;
        final DisplayMode mode;
        
        /**
         * The base position is built from this canvas and the book info taken from the context.
         */
        public SavedState() {
            super(PageCanvas.this, SwtUtils.getBookInfo(context));
            mode = displayMode;
            // With no book open the snapshot keeps no zoom data and uses location -1.
            if(context.hasBookOpen()) {
                zoomData = zoomImageData;
                location = document.getCurrentStartPosition();
            }
            else {
                zoomData = null;
                location = -1;
            }
        }
        
        /**
         * States must pass super.equals and have the same mode. Page states compare start
         * positions, and zoom states compare bytes one by one. Cover states with equal base
         * positions are equal regardless of location.
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            
            if(!super.equals(obj)) {
                return false;
            }
            
            if(!(obj instanceof SavedState)) {
                return false;
            }
            
            SavedState state = (SavedState)obj;
            if(this.mode != state.mode) {
                return false;
            }
            if(this.mode == DisplayMode.FILE_LOC) {
                if(this.location != state.location) {
                    return false;
                }
                return true;
            }
            if(this.mode == DisplayMode.ZOOM_IMAGE) {
                // Exactly one null array makes the states unequal; two nulls make them equal.
                if(((this.zoomData == null) ^ (state.zoomData == null))) {
                    return false;
                }
                if(this.zoomData == null) {
                    return true;
                }
                // The lengths are checked first so the loop below cannot index past the shorter
                // array.
                if(this.zoomData.length != state.zoomData.length) {
                    return false;
                }
                for(int i=0;i<this.zoomData.length;i++) {
                    if(this.zoomData[i] != state.zoomData[i]) {
                        return false;
                    }
                }
            }
            return true;
            
        }
    }
    
    /**
     * Remembers where the button went down so that a release or double click elsewhere is treated
     * as a drag rather than a tap.
     */
    class MouseHandler implements MouseListener {

        /**
         * Raw canvas pixel coordinates, not divided by the DPI scale.
         */
        int pressX, pressY;
        boolean pressed = false;
        
        public void mouseDoubleClick(MouseEvent e) {
            getCurrent();
            if(!context.hasBookOpen()) {
                return;
            }
            // On the cover, a double click reaches the document only on a tablet skin with a
            // fixed-layout book.
            if(displayMode == DisplayMode.COVER_IMAGE && (ReaderViewComposite.getStaticSkin().getKind() != DeviceKind.TABLET || !document.isFixedLayoutBook())) {
                return;
            }
            if(displayMode == DisplayMode.ZOOM_IMAGE) {
                return;
            }
            // A move since the press counts as a drag; pressed is cleared only here and in
            // mouseUp.
            if(pressed && (e.x != pressX || e.y != pressY)) {
         // drag ended, don't navigate                                                                                                                                                                                      
             pressed = false;
             return;
            }
            // The right button state goes to handleTap with the tap.
            boolean button3Down = (e.stateMask & SWT.BUTTON3) != 0;
            
            // Converts to page units to match the size doLayout gave the document. For example, a
            // click at 300,450 with scale 1.5 becomes 200,300.
            int x = (int)(e.x / DpiScale.getInstance().getScale());
            int y = (int)(e.y / DpiScale.getInstance().getScale());
            
            Rectangle bounds = getBounds();
            bounds.width = (int)(bounds.width / DpiScale.getInstance().getScale());
            bounds.height = (int)(bounds.height / DpiScale.getInstance().getScale());
            CanvasDrawer d = new CanvasDrawer(context.fontFactory, context.imageFactory, PageCanvas.this);
            // The last argument is true here and false in mouseUp, which is how the document tells
            // a double click from a single tap.
            final int start = document.handleTap(d, x, y, button3Down, true, true);
            if(start != -1) {
                redraw();
                update();
            }
        }

        /**
         * Only records the press; the tap itself is handled on release.
         */
        public void mouseDown(MouseEvent e) {
            pressX = e.x; pressY = e.y;
            pressed = true;
        }

        public void mouseUp(MouseEvent e) {
            // Read before anything changes, so the history entry pushed at the end is the state
            // from before the click.
            HistoryItem state = getCurrent();
            if(!context.hasBookOpen()) {
                return;
            }
            if(displayMode == DisplayMode.COVER_IMAGE) {
                return;
            }
            if(displayMode == DisplayMode.ZOOM_IMAGE) {
                // A click on a zoomed image goes back (request 2) instead of reaching the page.
                context.sendRequest(2);
                return;
              }
            if(pressed && (e.x != pressX || e.y != pressY)) {
            // drag ended, don't navigate
                pressed = false;
                // Drag panning works only on the kindlePaperwhite skin with a fixed-layout book,
                // and it passes raw pixel coordinates without DPI scaling.
                if(context.getSkin() == KindleDevices.kindlePaperwhite) {
                    if(document.isFixedLayoutBook()) {
                       if( document.panPage(pressX, pressY, e.x, e.y)) {
                           redraw();
                           update();
                       }
                    }
                }
                return;
            }

            boolean button3Down = (e.stateMask & SWT.BUTTON3) != 0;
            
            int x = (int)(e.x / DpiScale.getInstance().getScale());
            int y = (int)(e.y / DpiScale.getInstance().getScale());
            
            Rectangle bounds = getBounds();
            bounds.width = (int)(bounds.width / DpiScale.getInstance().getScale());
            bounds.height = (int)(bounds.height / DpiScale.getInstance().getScale());
            CanvasDrawer d = new CanvasDrawer(context.fontFactory, context.imageFactory, PageCanvas.this);
            final int start = document.handleTap(d, x, y, button3Down, true, false);
            if(start != -1) {
                // Recorded so that the page range can be compared after the tap.
                final int lastEnd = document.getCurrentEndPosition();
                
                // An external link is opened through the platform URL command without waiting for
                // it to finish; the page is not repainted.
                String link = document.getExternalLink();
                if(link !=null ){
                    List<String> openURLCommand = PlatformLauncher.getPlatform().openURLCommand(link);     
                    ProcessRunner2 processRunner= new ProcessRunner2(openURLCommand,false);
                    try {
                        processRunner.start();
                    } catch (IOException e1) {
                        logger.log(Level.WARNING, "Unexpected Error While Executing exec Command", e1);
                    }
                } else  if(document.isSearching() || document.isTapHandled()) {
                    redraw();
                    update();
                    if(document.getCurrentEndPosition() != lastEnd) {
                        updatePosition();
                    }
                }
                else {
                    // Any other tap opens the tapped image's bytes in zoom mode, if the document
                    // returns any.
                    byte[] data = document.getImageData();
                    if(data != null) {
                        showZoom(data);
                    }
                }
            }
            // The state read at the start of the click is pushed onto the back history after any
            // early branch that reaches this point.
            context.pushPosition(state);
        }   
    }

 
}
