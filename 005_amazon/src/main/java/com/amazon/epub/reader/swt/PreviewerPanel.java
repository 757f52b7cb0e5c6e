/*
 * Builds and drives the previewer's SWT screen: a scrolled, simulated device screen and a slider
 * bar below it. The screen holds a top bar, a page box, a view holder that stacks the home, book,
 * search, section, index and goto views, and a bottom bar with labels and a painted progress bar.
 * The static skin field, the landscape flag and currentBook decide every size, visibility and
 * toolbar state, through setSkin, refreshLayout and updateViewLayout. openBook copies a book into
 * a temp directory and takes the current skin's previewer from PreviewerRegistry, and closeBook
 * releases both. Numeric ids reach performAction and handleRequest, which route them to the views
 * and push earlier view states onto zoomHistory.
 */
package com.amazon.epub.reader.swt;

import com.amazon.common.FileUtils;
import com.amazon.ebook.loader.BookLoader;
import com.amazon.epub.reader.ReaderController;
import com.amazon.epub.reader.ReadingDirection;
import com.amazon.epub.reader.autoflip.AutoFlipDialog;
import com.amazon.epub.reader.autoflip.ImageNavigator;
import com.amazon.epub.reader.font.FontProvider;
import com.amazon.epub.reader.index.IndexView;
import com.amazon.epub.reader.index.WordLocation;
import com.amazon.epub.reader.plat.Platform;
import com.amazon.epub.reader.render.CanvasFactory;
import com.amazon.epub.reader.render.GraphicsContext;
import com.amazon.epub.reader.render.ImageComponent;
import com.amazon.epub.reader.render.Renderer;
import com.amazon.epub.reader.scaling.PlatformScaler;
import com.amazon.epub.reader.swt.colorscheme.ParamMap;
import com.amazon.epub.reader.swt.colorscheme.TitleInfo;
import com.amazon.epub.reader.video.TranscodeInfo;
import com.amazon.epub.reader.video.TranscodeProgressListener;
import com.amazon.epub.reader.video.VideoListener;
import com.amazon.epub.reader.video.VideoTranscoder;
import com.amazon.epub.reader.view.Panel;
import com.amazon.epub.reader.view.PanelHistory;
import com.amazon.epub.reader.view.PanelState;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.epub.reader.wrapper.PreviewerRegistry;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.kindlepreview.common.mobi.file.MobiFile;
import com.amazon.kindlepreview.common.reader.BookPreviewer;
import com.amazon.kindlepreview.common.reader.DeviceSkin;
import com.amazon.kindlepreview.common.reader.DeviceSkins;
import com.amazon.dalvilix.common.reader.types.BookFormat;
import com.amazon.dalvilix.common.reader.types.DeviceType;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.kindlepreview.common.reader.structs.PagePosition;
import com.dalvilix.amazon.system.drawing.Size;
import com.amazon.kindlepreview.common.search.SearchQuery;
import com.amazon.kindlepreview.common.text.PreviewFont;
import com.amazon.kindlepreview.common.utils.FormatDetector;
import com.amazon.kindlepreview.common.utils.TempFiles;
import com.amazon.kindlepreview.common.utils.TextClipper;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.MediaController;
import com.dalvilix.core.reader.book.api.MediaEvent;
import com.dalvilix.core.reader.book.api.MediaListener;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.Indexer;
import com.dalvilix.core.reader.text.NameFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;

/**
 * The main panel of the previewer. It manages the views that display the book (book, contents,
 * search, etc.) and the layout that depends on the active skin.
 */
public class PreviewerPanel extends Composite {

    /**
     * Returns the flag that action 21 toggles. refreshLayout forces it to false for skins without
     * rotation, and syncOrientation overrides it whenever the book declares a fixed orientation.
     */
    public boolean isLandscape() {
        return this.landscape;
    }

    /**
     * Construct the Window and populate it with the appropriate views
     *
     * @param skin
     */
    public PreviewerPanel(final Shell shell, final SWTReader reader,
            final DeviceSkin skin) {
        // Java requires the super call first, so the null check on skin can only come after it.
        // The widget tree is therefore already attached to the shell when a null skin is rejected.
        super(shell, SWT.NONE);

        if (skin == null) {
            throw new IllegalArgumentException(" skin argument can't be null");
        }
        // skin is static, so this assignment changes the skin that every instance and every
        // getCurrentSkin caller sees, not only this panel.
        PreviewerPanel.skin = skin;
        this.shell = shell;
        this.reader = reader;
        Display display = shell.getDisplay();
        // The font provider must exist before the canvas factory, because the factory is given
        // fontProvider.getFontFactory().
        this.fontProvider = new FontProvider(display, skin);
        this.setLayoutData("grow");

        CanvasFactory canvasFactory = new CanvasFactory(display,
                fontProvider.getFontFactory(), this);
        this.renderer = new Renderer(display, canvasFactory, this);
        // The zoom levels are loaded here because setFontSizeIndex and getFontSize index into this
        // array with the 1-based fontSizeIndex.
        this.fontSizes = skin.getZoomLevels();

        // buildScroller creates viewHolder, through buildKindleScreen, buildPageWithArrows and
        // buildPage. It must run before createViews, because every view is constructed as a child
        // of viewHolder and would otherwise get a null parent.
        buildScroller();
        createViews();
        // PageLayer takes bookView, so it can only be built after createViews has assigned that
        // field.
        this.pageLayer = new PageLayer(this.fontProvider, this.renderer, this.bookView);
        this.navigator = new AutoFlipDialog(this);
        this.controller = new ReaderController(this);
        this.bookLoader = new BookLoader(shell, reader);

    }

    /**
     * Lays out the panel as two rows in MigLayout. The scroller grows and wraps, and buildSlider
     * adds the slider bar on the next row.
     */
    private void buildScroller() {

        MigLayout ml = new MigLayout();
        // fill lets the single column stretch, and ins 0 together with gap 0 0 removes all insets
        // and spacing, so the scroller and the slider bar touch the panel edges.
        ml.setLayoutConstraints("fill,  novisualpadding, gap 0 0, ins 0");
        this.setLayout(ml);
        scroller = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        scroller.setLayoutData(" grow, wrap, shpx 200, shpy 200");

        // kindleScreen must exist before setContent, because the scroller only shows the composite
        // it is given.
        buildKindleScreen();
        this.scroller.setContent(kindleScreen);
        // The minimum size comes from ReaderLayout.getReaderSize for the current skin and
        // orientation. Scroll bars appear once the visible area is smaller than this;
        // refreshLayout resets it on every layout change.
        this.scroller.setMinSize(getMinScrollSize());
        this.scroller.setExpandHorizontal(true);
        this.scroller.setExpandVertical(true);
        // Each line step of the vertical bar becomes ten times its default. Actions 34 and 35
        // scroll by five of these steps, so they move fifty times the default increment.
        this.scroller.getVerticalBar().setIncrement(this.scroller.getVerticalBar().getIncrement() * 10);
        // The slider bar is created after the scroller, so MigLayout places it in the row below
        // the scroller's wrap.
        buildSlider();
        // Packing the shell here sizes the window to the skeleton, before any view or book exists.
        // refreshLayout later sets the real window bounds.
        shell.layout();
        shell.pack();
    }

    /**
     * The children are added top to bottom, and each wraps: top bar, page area, bottom filler.
     * Their visual order is their creation order.
     */
    private void buildKindleScreen() {
        kindleScreen = new Composite(scroller, SWT.NONE);
        kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill"));
        buildTopBar();
        buildPageWithArrows();
        buildDummyBottomBar();
        kindleScreen.layout();
        kindleScreen.pack();
    }

    /**
     * Recomputes the fixed size of viewHolder from the current page size. In MigLayout a trailing
     * "!" fixes minimum, preferred and maximum to one value. The layout is replaced with one that
     * uses hidemode 3, so hidden bars take no space.
     */
    void updateViewLayout() {

        Size pageSize = getPageSize();

        // On kindleDxSkin the top bar shows only when a book is open. Every other skin hides it
        // here.
        if (skin == DeviceSkins.kindleDxSkin) {
            topBar.setVisible(hasBook());
            kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill, hidemode 3"));
            viewHolder.setLayoutData("w " + PlatformScaler.scale(pageSize.width) + "!, h "
                    + PlatformScaler.scale(pageSize.height) + "!");
        } else {
            topBar.setVisible(false);
            kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill, hidemode 3"));
            // kindleKeyboardSkin gets 34 extra scaled pixels of height, the same 34 that
            // buildTopBar fixes as the top bar height. For a 600-pixel page at a scale of 1,
            // viewHolder becomes 634 high.
            if (skin == DeviceSkins.kindleKeyboardSkin) {
                viewHolder.setLayoutData("w " + PlatformScaler.scale(pageSize.width) + "!, h "
                        + (PlatformScaler.scale(pageSize.height) + PlatformScaler.scale(34)) + "!");
            } else {
                viewHolder.setLayoutData("w " + PlatformScaler.scale(pageSize.width)
                        + "!, h " + PlatformScaler.scale(pageSize.height) + "!");
            }
        }

        // layout and then pack make kindleScreen adopt the new viewHolder constraints at once,
        // rather than on the next resize.
        kindleScreen.layout();
        kindleScreen.pack();
    }

    /**
     * Holds the page box in its own grow-and-wrap composite, so the page row takes the remaining
     * height of kindleScreen.
     */
    private void buildPageWithArrows() {
        pageArea = new Composite(kindleScreen, SWT.NONE);
        pageArea.setLayout(new MigLayout("gap 0 0, ins 0, fill"));
        pageArea.setLayoutData("grow, wrap");
        buildPage();
        pageArea.layout();
        pageArea.pack();
    }

    /**
     * Builds the page column in the order top margin, viewHolder, bottom margin, bottom bar. The
     * wrap in the layout puts each on its own row.
     */
    private void buildPage() {
        pageBox = new Composite(pageArea, SWT.NONE);
        pageBox.setLayout(new MigLayout("gap 0 0, ins 0, fill, wrap"));
        // At build time the page box width uses the raw page width. refreshLayout later replaces
        // it with the scaled width for fixed-size skins, or clears it for resizable ones.
        pageBox.setLayoutData("w " + getPageSize().width + "!");
        buildTopMargin();
        // viewHolder is the common parent of all views. Its own hidemode 3 layout gives the space
        // only to the visible view, because invisible views take no space.
        viewHolder = new Composite(pageBox, SWT.NONE);
        viewHolder.setLayoutData("w " + PlatformScaler.scale(getPageSize().width) + "!, h "
                + PlatformScaler.scale(getPageSize().height) + "!");
        viewHolder.setLayout(new MigLayout(" hidemode 3, gap 0 0, ins 0, fill"));
        viewHolder.pack();
        viewHolder.layout();
        buildBottomMargin();
        buildBottomBar();
        pageBox.layout();
        pageBox.pack();
    }

    /**
     * Creates all views at once and leaves only the home panel visible and active. Later switches
     * go through showView, which hides pageView and the active view.
     */
    private void createViews() {
        this.pageView = new HomePanel(shell, viewHolder, this);
        this.activeView = pageView;
        pageView.setVisible(true);
        pageView.initialize();

        // The book view gets the shared renderer, so rendering and the PageLayer built in the
        // constructor work on the same view.
        this.bookView = new BookView(viewHolder, this, renderer);
        bookView.setVisible(false);
        this.searchView = new SearchView(viewHolder, this);
        this.searchView.setVisible(false);
        this.sectionView = new SectionView(viewHolder, this);
        this.sectionView.setVisible(false);
        // indexView is static, so each construction replaces the instance that getIndexView
        // returns.
        indexView = new IndexView(viewHolder, this);
        indexView.setVisible(false);
        this.gotoView = new GotoView(viewHolder, this);
        // Only gotoView gets the grow constraint here, so it stretches to fill viewHolder when
        // shown.
        gotoView.setLayoutData("grow");
        this.gotoView.setVisible(false);
        viewHolder.layout();
        viewHolder.pack();
    }

    /**
     * Recomputes the slider and bottom bar text through updateProgressBar, then decides
     * visibility. paperwhiteSkin hides both the progress bar and the bottom bar, and every other
     * skin shows them and repaints the bar. It needs an open book, because updateProgressBar reads
     * currentBook.
     */
    public void updateProgressDisplay() {
        updateProgressBar();
        if (skin == DeviceSkins.paperwhiteSkin) {
            progressBar.setVisible(false);
            bottomBar.setVisible(false);
        } else {
            progressBar.setVisible(true);
            bottomBar.setVisible(true);
            progressBar.redraw();
        }
    }

    /*
     * Layout the TopBar composite
     */
    private void buildTopBar() {
        // The top bar has a fixed height of 34 scaled pixels and starts hidden. updateViewLayout,
        // refreshLayout, openBook and closeBook decide when it shows.
        this.topBar = new Composite(kindleScreen, SWT.NONE);
        MigLayout ml = new MigLayout("fill, ins 0, gap 0 0");
        topBar.setLayout(ml);
        topBar.setLayoutData("growx, h " + PlatformScaler.scale(34) + "!, wrap");
        topBar.layout();
        topBar.pack();
        topBar.setVisible(false);
        topBar.setBackgroundImage(ParamMap.loadImage("images/TopBar_MidTexture.gif",
                topBar.getDisplay()));
        topBar.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent event) {
                // No top bar for the Paperwhite skin
                if (skin == DeviceSkins.paperwhiteSkin) {
                    return;
                }
                // Wraps the SWT GC so the previewer's own PreviewFont and ImageComponent drawing
                // calls can paint on this widget.
                GraphicsContext gc = new GraphicsContext(
                        event.gc);

                PreviewFont font = (PreviewFont) fontProvider.getFont("SansSerif-aa", 16, true, false, false);
                gc.setFont(font);

                // The title width depends on orientation, so the clipping limit changes when
                // landscape toggles.
                Integer right = skin.getTitleWidth(landscape);
                String clippedTitle = TextClipper.clip(
                        positionInfo.getTitle(), font,
                        right.intValue());

                // The clipped title is drawn at x 36, y 9, limited to the skin's title width, and
                // only when the current book has a title.
                if (currentBook != null && currentBook.getBookInfo().getTitle() != null) {
                    gc.drawChars(clippedTitle.toCharArray(), 0, clippedTitle.length(), 36,
                            9, right.intValue());
                }

                Image image;
                ImageComponent component;

                // The three status icons are reloaded on every paint and placed relative to the
                // right edge. With a top bar 600 pixels wide, the battery lands at x 528,
                // connectivity at 495 and 3G at 465, all at y 9.
                image = ParamMap.loadImage("images/Battery.gif", topBar.getDisplay());
                component = new ImageComponent(image, image.getBounds().x,
                        image.getBounds().y);
                // The ImageComponent is cast to Bitmap because drawComponent takes a Bitmap. This
                // relies on ImageComponent being one.
                gc.drawComponent((Bitmap) component, topBar.getBounds().width - 36 - 36, 9);

                image = ParamMap.loadImage("images/fullConnectivity.gif", topBar.getDisplay());
                component = new ImageComponent(image, image.getBounds().x,
                        image.getBounds().y);
                gc.drawComponent((Bitmap) component, topBar.getBounds().width - 36 - 69, 9);

                image = ParamMap.loadImage("images/3G.gif", topBar.getDisplay());
                component = new ImageComponent(image, image.getBounds().x,
                        image.getBounds().y);
                gc.drawComponent((Bitmap) component, topBar.getBounds().width - 36 - 99, 9);
            }

        });
    }

    private void buildTopMargin() {
        // The top margin only takes leftover height through grow. updateBackground gives it the
        // page color.
        this.topMargin = new Composite(pageBox, SWT.NONE);
        MigLayout ml = new MigLayout("fill, ins 0, gap 0 0");
        topMargin.setLayout(ml);
        topMargin.setLayoutData("grow");
    }

    private void buildBottomMargin() {
        // The bottom margin matches the top margin, so spare height in the page column is shared
        // between them.
        this.bottomMargin = new Composite(pageBox, SWT.NONE);
        MigLayout ml = new MigLayout("fill, ins 0, gap 0 0");
        bottomMargin.setLayout(ml);
        bottomMargin.setLayoutData("grow");
    }

    private void buildBottomBar() {
        this.bottomBar = new Composite(pageBox, SWT.NONE);
        MigLayout ml = new MigLayout("fill, ins 0, gap 0 0");
        bottomBar.setLayout(ml);
        // The bar is centered, 80 unscaled pixels narrower than the page and 21 scaled pixels
        // high. refreshLayout later raises the height to 21 plus 8 so the progress bar row fits.
        bottomBar.setLayoutData("alignx center, w " + getBottomBarWidth() + "!, h " + PlatformScaler.scale(21)
                + "!, wrap");

        // The labels get placeholder text before pack, so their packed widths are those of these
        // strings. updateLocationText and updateLocationLabel write the real values.
        this.percentLabel = new Label(bottomBar, SWT.LEFT);
        this.percentLabel.setText("100%");
        this.percentLabel.setLayoutData("growx");

        this.locationLabel = new Label(bottomBar, SWT.CENTER);
        this.locationLabel.setText(SWTReader.getKprMessages().getString("locations") + " 100000 - 100000");
        this.locationLabel.setLayoutData("growx");

        this.maxLocationLabel = new Label(bottomBar, SWT.RIGHT);
        this.maxLocationLabel.setText("100000");
        this.maxLocationLabel.setLayoutData("growx, wrap");

        // The progress bar is added after maxLocationLabel's wrap, so it fills a second row that
        // spans the three label columns.
        buildProgressBar();
        bottomBar.layout();
        bottomBar.pack();
        // The bar stays hidden until openBook shows it. closeBook hides it again.
        bottomBar.setVisible(false);
    }

    /**
     * Converts the start and end positions of the visible page to locations. If the start location
     * is past the end location, the end is raised to match: start 120 and end 118 shows "120 -
     * 120". It needs an open book.
     */
    public void updateLocationLabel() {
        int start = currentBook.getLocationForPosition(currentBook.getCurrentStartPosition());
        int end = currentBook.getLocationForPosition(currentBook.getCurrentEndPosition());
        if (start > end) {
            end = start;
        }
        this.locationLabel.setText(SWTReader.getKprMessages().getString("locations") + " " + start + " - " + end);
    }

    private void buildProgressBar() {
        this.progressBar = new Composite(bottomBar, SWT.NONE);
        MigLayout ml = new MigLayout("fill, ins 0, gap 0 0");
        progressBar.setLayout(ml);
        // The height of 8 scaled pixels has no "!", so it is only a preferred height.
        progressBar.setLayoutData("growx, spanx 3, h " + PlatformScaler.scale(8));
        progressBar.pack();
        progressBar.layout();

        progressBar.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent event) {

                // Each paint fills the bar, draws a 5-pixel-high rounded outline, then draws a
                // progress line at y 2. The line's length is endPosition divided by maxPosition
                // times the width: end 2500 of 10000 on a 400-pixel bar gives 100 pixels.
                GC gc = event.gc;
                gc.setBackground(ParamMap.PRIMARY_COLOR);
                gc.fillRectangle(0, 0, progressBar.getBounds().width, progressBar.getBounds().height);
                gc.drawRoundRectangle(0, 0, progressBar.getBounds().width - 1, 5, 3, 2);
                // The division is done in double, so a max position of 0 throws nothing. The cast
                // to int turns an infinite result into Integer.MAX_VALUE and a NaN result into 0.
                gc.drawRectangle(0, 2, (int) ((double) currentBook.getCurrentEndPosition()
                        / currentBook.getMaxPosition() * progressBar.getBounds().width),
                        1);
                // Tick marks sit at the book's table-of-contents positions, scaled the same way: a
                // tick at 5000 of 10000 on a 400-pixel bar is drawn at x 200. tickPositions is
                // null until openBook sets it, and then no ticks are drawn.
                if (tickPositions != null) {
                    for (Integer tickPos : tickPositions) {
                        gc.drawRectangle(
                                (int) ((double) tickPos.intValue() / currentBook.getMaxPosition()
                                        * progressBar.getBounds().width),
                                2, 1, 2);
                    }
                }
            }
        });
    }

    /**
     * Fills the three bottom bar labels. The percent label uses the given position, while the
     * range label always uses the book's current start and end positions, with the same clamp as
     * updateLocationLabel. The right label shows the location of the max position.
     */
    private void updateLocationText(int pos) {
        percentLabel.setText(percentForLocation(pos) + "%");
        int start = this.currentBook.getLocationForPosition(currentBook.getCurrentStartPosition());
        int end = this.currentBook.getLocationForPosition(currentBook.getCurrentEndPosition());
        if (start > end) {
            end = start;
        }
        locationLabel.setText(SWTReader.getKprMessages().getString("locations") + " " + start + " - "
                + end);
        int maxValue = this.currentBook.getLocationForPosition(this.currentBook.getMaxPosition());
        maxLocationLabel.setText(String.valueOf(maxValue));
    }

    /**
     * Writes one tab-separated INFO line with x, y, width and height for the named widget.
     * refreshLayout uses it to dump every layout widget after a relayout.
     */
    private void logBounds(Rectangle bounds, String widgetName, String prefix) {
        String line = "the bounds are\t" + bounds.x + "\t" + bounds.y + "\t" + bounds.width + "\t"
                + bounds.height + "\tof " + widgetName;
        logger.log(Level.INFO, line);
    }

    /**
     * Truncates position divided by max position times 100 to an int, then adjusts the ends. 2999
     * of 10000 gives 29. Exactly the max gives 100, and 50 of 10000 gives 0, raised to 1. A max of
     * 0 with location 0 takes the equality branch and gives 100.
     */
    private int percentForLocation(int location) {
        currentBook.getTotalPages();
        int maxLocation = this.currentBook.getMaxPosition();
        int currentLocation = location;
        int percentage = (int) ((double) currentLocation / maxLocation * 100.0);
        // Special case for the 100% mark
        if (currentLocation == maxLocation) {
            percentage = 100;
        } else if (percentage < 1) // show at least 1%
        {
            percentage = 1;
        }
        return percentage;
    }

    /**
     * A strip 19 scaled pixels high below the page, hidden until a book opens. Its background
     * image is set after the primary color, so the image covers the color.
     */
    private void buildDummyBottomBar() {
        this.bottomFiller = new Composite(kindleScreen, SWT.NONE);
        MigLayout ml = new MigLayout("fill, ins 0, gap 0 0");
        bottomFiller.setLayout(ml);
        bottomFiller.setLayoutData("growx, h " + PlatformScaler.scale(19) + "!, wrap");
        bottomFiller.setBackground(ParamMap.PRIMARY_COLOR);
        bottomFiller.layout();
        bottomFiller.pack();
        bottomFiller
                .setBackgroundImage(ParamMap.loadImage("images/Storagebar_Blank.gif",
                        bottomFiller.getDisplay()));
        bottomFiller.setVisible(false);
    }

    /**
     * Tells the view to swap the skin.
     *
     * @param newSkin
     */
    public void setSkin(
            DeviceSkin newSkin) {

        // Runs the full switch only for a different skin. The static field is written first, so
        // startBookLoader and every check below already see the new skin.
        if (PreviewerPanel.skin != newSkin) {
            DeviceSkin oldSkin = PreviewerPanel.skin;
            DeviceSkin skinToRemove = null;
            PreviewerPanel.skin = newSkin;
            PreviewerRegistry wrapper = PreviewerRegistry.getInstance();
            startBookLoader();
            // If the registry does not support the book in the new skin, a warning is shown and
            // paperwhiteSkin is forced. The rejected skin is kept in skinToRemove, so its menu
            // check can be cleared at the end.
            if (hasBook() && !wrapper.isSupported(skin)) {
                reader.showWarningMessage(SWTReader.getKprMessages().getString("book_unsupported_in_devicemode")
                        + " : " + DeviceSkins.paperwhiteSkin.getName(), "");
                skinToRemove = PreviewerPanel.skin;
                PreviewerPanel.skin = DeviceSkins.paperwhiteSkin;
            }

            // fall back to another device mode if the book cannot be shown in this one
            if (hasBook() && wrapper.getPreviewer(skin) == null) {
                DeviceSkin newMode = findFallbackSkin();
                if (newMode != null) {
                    // The error text is chosen by skin family: iPadSkin or iPhoneSkin,
                    // kindleDxSkin or kindleKeyboardSkin, and everything else.
                    if (skin == DeviceSkins.iPadSkin
                            || skin == DeviceSkins.iPhoneSkin) {
                        reader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_iphone_ipad")
                                + ", " + SWTReader.getKprMessages().getString("opening_book_in_view") + " : "
                                + newMode.getName(), "");
                    } else if (skin == DeviceSkins.kindleDxSkin
                            || skin == DeviceSkins.kindleKeyboardSkin) {
                        reader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_kindle_kindledx")
                                + ", "
                                + SWTReader.getKprMessages().getString("opening_book_in_view") + " : "
                                + newMode.getName(), "");
                    } else {
                        reader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_android")
                                + ", " + SWTReader.getKprMessages().getString("opening_book_in_view")
                                + " : " + newMode.getName(), "");
                    }

                    setSkin(newMode);
                } else {
                    // With no fallback available, only the error is shown. skin keeps the
                    // unsupported value, and the change block below still runs for it.
                    if (skin == DeviceSkins.iPadSkin
                            || skin == DeviceSkins.iPhoneSkin) {
                        reader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_iphone_ipad"), "");
                    } else if (skin == DeviceSkins.kindleDxSkin
                            || skin == DeviceSkins.kindleKeyboardSkin) {
                        reader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_kindle_kindledx"), "");
                    } else {
                        reader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_android"), "");
                    }
                }
            }
            // If it was a real change in skin
            if (PreviewerPanel.skin != oldSkin) {
                // leaving the home screen: the book view becomes the active view
                if (oldSkin == DeviceSkins.kindleSkin) {
                    this.pageView.setVisible(false);
                    this.activeView = this.bookView;
                    this.bookView.setVisible(true);
                }
                // The font provider and the render settings of the new skin's previewer
                // (applySkinState) are updated before switchSkin, so the new previewer is laid out
                // with this skin's settings.
                fontProvider.setSkin(skin);
                this.applySkinState();
                // The font size index is passed along so the new skin's previewer can start at the
                // same font size.
                wrapper.switchSkin(oldSkin, skin, this.fontSizeIndex);
                // currentBook becomes the previewer registered for the new skin. It can be null,
                // and then the book view keeps its previous book and no change notification is
                // sent.
                this.currentBook = wrapper.getPreviewer(skin);
                if (this.currentBook != null) {

                    bookView.setBook(this.currentBook, true);
                    this.controller.onBookChanged();

                }
                bookView.applySkin(skin);
                // refreshPages reloads fontSizes from the new skin and clamps fontSizeIndex to
                // them. The zoom menu count set below therefore matches the array the index now
                // points into.
                this.refreshPages();

                // The zoom menu is resized to the new skin's font sizes; refreshPages has already
                // reloaded fontSizes from the skin.
                reader.toolBar.setZoomLevelCount(this.fontSizes.length);

            }
            // The old skin's menu item, and any skin rejected above, are unchecked before the
            // final skin is checked, so only one skin item stays checked.
            reader.getMenuBar().uncheckSkin(oldSkin);
            if (skinToRemove != null) {
                reader.getMenuBar().uncheckSkin(skinToRemove);
            }
            reader.getMenuBar().checkSkin(skin);
        }
        // This part runs even when the skin did not change. Calling setSkin with the current skin
        // therefore still resets the title, jumps to the default page and redoes the layout.
        String title = skin.getName() + " " + "Previewer";
        if (this.currentBook != null) {
            title = title + " - " + this.currentBook.getBookInfo().getTitle();
            String language = LanguageTag.fromLCID(this.currentBook.getLanguageCode());
            fontProvider.setLanguage(language);
            // Reflowable books open at the skin's default page, while fixed-layout books go to
            // PagePosition.DEFAULT.
            if (fixedLayout == false) {
                showPage(skin.getDefaultPage());
            } else {
                showPage(PagePosition.DEFAULT);
            }
        }
        shell.setText(title);
        if (hasBook()) {
            Metrics.recordSkin(skin.getMetricsId());
        }
        this.refreshLayout();
    }

    /**
     * updates the view to reflect the state of the model (e.g. dimensions of the skin, orientation). This method should
     * ensure the dimensions and positions of the various widgets are up-to-date with the currently active skin, book,
     * etc.
     */
    private void refreshLayout() {
        // landscape is cleared before any size is computed, because getPageSize and getWindowSize
        // both depend on it.
        if (skin.supportsRotation() == false) {
            this.landscape = false;
        }
        reader.toolBar.reset();
        // The reader is told about the book before the toolbar is configured, because the toolbar
        // was reset just above.
        reader.updateBook(currentBook, hasBook());
        if (hasBook()) {
            // Copies the fixed-layout flag, the orientation and the reading direction from the
            // book. syncOrientation then lets a book with a declared orientation override the
            // user's landscape choice.
            fixedLayout = currentBook.isFixedLayoutBook();
            orientationState = currentBook.getOrientation();
            ReadingDirection.setRightToLeft(currentBook.isRightToLeft());
            reader.applyReadingDirection();
            syncOrientation();

            // Rotation is offered only when the skin can rotate and the book leaves orientation
            // undefined.
            reader.toolBar.setRotateEnabled(
                    skin.supportsRotation()
                            && orientationState == Orientation.UNDEFINED);

            // The fixed-layout toggle exists only on paperwhiteSkin, and only for fixed-layout
            // books.
            reader.toolBar
                    .setFixedLayoutEnabled(this.getSkin() == DeviceSkins.paperwhiteSkin && fixedLayout);

            reader.toolBar.setHighlightsEnabled(this.getSkin().supportsHighlights());
            // zoomHistory is null until the first openBook, so the back button stays disabled
            // until a book has been opened and history exists.
            if (reader.panel.zoomHistory != null) {
                reader.toolBar.setBackEnabled(reader.panel.zoomHistory.canGoBack());
            } else {
                reader.toolBar.setBackEnabled(false);
            }

            reader.toolBar.setContentsEnabled(reader.panel.bookView.hasContents());
            reader.toolBar.setGuideEnabled(reader.panel.currentBook.hasNcx());
            reader.toolBar.refresh();

            reader.toolBar.setGotoEnabled(reader.panel.currentBook.hasCover());

            // Need to reset the highlight menu items for that dropdown menu
            reader.menuManager.resetHighlightItems();

            reader.menuManager.update(currentBook);
            // The slider range becomes the book's position range. The slider's selection is then a
            // file position, which the selection listener sends directly as FileLocKey.
            this.progressSlider.setMaximum(currentBook.getMaxPosition());
            Metrics.recordOrientation(landscape ? 1 : 0);
        } else {
            reader.toolBar.setRotateEnabled(false);
            reader.toolBar.setFixedLayoutEnabled(false);
            reader.toolBar.setHighlightsEnabled(false);
            reader.toolBar.setBackEnabled(false);
            reader.toolBar.setContentsEnabled(false);
            reader.toolBar.refresh();
            reader.toolBar.setGotoEnabled(false);
        }

        // With status bars, the top bar can show only on kindleDxSkin, or on kindleKeyboardSkin
        // while loading is true. For example, kindleKeyboardSkin with loading false hides it. Even
        // when allowed, it shows only if a book is open.
        if (skin.hasStatusBars()) {
            if (skin != DeviceSkins.kindleDxSkin
                    && (skin != DeviceSkins.kindleKeyboardSkin || !loading)) {
                topBar.setVisible(false);
            } else {
                topBar.setVisible(hasBook());
            }
            bottomFiller.setLayoutData("growx, h " + PlatformScaler.scale(19) + "!, wrap");
            // The bottom bar height of 21 plus 8 scaled pixels covers the label row and the
            // progress bar row.
            bottomBar.setLayoutData("alignx center, w " + getBottomBarWidth()
                    + "!, h " + (PlatformScaler.scale(21) + PlatformScaler.scale(8)) + "!, wrap");
        } else {
            // Without status bars, the heights are fixed to 0 with "!", so the filler and bottom
            // bar rows collapse.
            topBar.setVisible(false);
            bottomFiller.setLayoutData("growx, h 0!, wrap");
            bottomBar.setLayoutData("alignx center, w " + getBottomBarWidth()
                    + "!, h 0!, wrap");
        }
        this.updateBackground();
        // The shell keeps its position but takes the clamped window size for the skin and
        // orientation.
        Rectangle currentBounds = this.getShell().getBounds();
        Size windowSize = getWindowSize();
        this.shell.setBounds(currentBounds.x, currentBounds.y, windowSize.width, windowSize.height);
        // Resizable skins get a small 100 by 100 scroll minimum, and the page box loses its
        // constraints. viewHolder gets a preferred size without "!", so it can stretch with the
        // window. Fixed skins get exact sizes and the full minimum scroll size.
        if (skin.isResizable() == true) {
            this.scroller.setMinSize(new Point(100, 100));
            pageBox.setLayoutData("");
            viewHolder.setLayoutData("w " + PlatformScaler.scale(getPageSize().width) + ", h "
                    + PlatformScaler.scale(getPageSize().height));
        } else {
            this.scroller.setMinSize(getMinScrollSize());
            pageBox.setLayoutData("w " + PlatformScaler.scale(getPageSize().width) + "!");
            viewHolder.setLayoutData("w " + PlatformScaler.scale(getPageSize().width)
                    + "!, h " + PlatformScaler.scale(getPageSize().height) + "!");
        }

        // If the shell's right edge would pass the monitor's client width, the window is centered.
        // With a client width of 1920, a shell 800 wide at x 1500 moves to x 560. The vertical
        // position is always set to 0.
        int newX = shell.getLocation().x;
        if (shell.getLocation().x > shell.getMonitor().getClientArea().width
                - shell.getBounds().width) {
            newX = shell.getMonitor().getClientArea().width / 2 - shell.getBounds().width / 2;
        }

        shell.setLocation(newX, 0);
        logBounds(viewHolder.getBounds(), "viewHolder", skin.getName());
        logBounds(pageBox.getBounds(), "page", skin.getName());
        logBounds(pageArea.getBounds(), "pageWithArrows", skin.getName());
        logBounds(scroller.getBounds(), "scroller", skin.getName());
        logBounds(kindleScreen.getBounds(), "kindleScreen", skin.getName());
        logBounds(shell.getBounds(), "shell", skin.getName());
        logBounds(topBar.getBounds(), "topBar", skin.getName());
        logBounds(topMargin.getBounds(), "topMargin", skin.getName());
        logBounds(bottomMargin.getBounds(), "bottomMargin", skin.getName());
        logBounds(bottomBar.getBounds(), "bottomBar", skin.getName());
        logBounds(progressBar.getBounds(), "progressBar", skin.getName());
        logBounds(bottomFiller.getBounds(), "dummyBottomBar", skin.getName());
        logBounds(shell.getMonitor().getBounds(), "clientArea", skin.getName());
        // The active view state is restored only after the new sizes are set, then the view layout
        // is recomputed and everything is packed and laid out.
        restoreActiveView();

        updateViewLayout();
        this.pack();
        this.shell.layout();
    }

    /**
     * && binds tighter than ||, so the saved view state is restored when it exists and either the
     * skin is neither paperwhiteSkin nor a tablet, or the book is not fixed layout. Fixed-layout
     * books on those skins keep what they show.
     */
    private void restoreActiveView() {
        // Fixed-layout books on the Paperwhite and tablet skins keep their current view
        if (this.activeView.getState() != null
                && (skin != DeviceSkins.paperwhiteSkin && skin.getDeviceType() != DeviceType.TABLET
                        || !currentBook.isFixedLayoutBook())) {
            this.activeView.restoreState(this.activeView.getState());
        }

    }

    /**
     * On resizable skins the shell is held to at least 400 by 400. viewHolder gets a preferred
     * size equal to the shell bounds read at entry, minus the chrome that
     * ReaderLayout.shrinkForChrome removes. Fixed skins snap the shell back to the skin's window
     * size, undoing the user's resize.
     */
    public void handleResize() {
        Rectangle currentBounds = this.shell.getBounds();
        Size windowSize = getWindowSize();

        if (this.getSkin().isResizable() == true) {
            if (currentBounds.width < 400) {
                this.shell.setBounds(currentBounds.x, currentBounds.y, 400, currentBounds.height);
            }
            if (currentBounds.height < 400) {
                this.shell.setBounds(currentBounds.x, currentBounds.y, currentBounds.width, 400);
            }
            Rectangle newBounds = ReaderLayout.shrinkForChrome(currentBounds);
            viewHolder.setLayoutData("grow, w " + PlatformScaler.scale(newBounds.width) + ", h "
                    + PlatformScaler.scale(newBounds.height));
        } else {
            this.shell.setBounds(currentBounds.x, currentBounds.y, windowSize.width, windowSize.height);
        }
        restoreActiveView();
    }

    private void updateBackground() {
        Color color;
        // Picks the primary or the secondary color from the skin and applies it to every page
        // widget. The top bar and the progress bar are left out, because they draw their own image
        // and painting.
        if (this.getSkin().usesLightBackground() == true) {
            color = ParamMap.PRIMARY_COLOR;

        } else {
            color = ParamMap.SECONDARY_COLOR;

        }
        topMargin.setBackground(color);
        bottomMargin.setBackground(color);
        percentLabel.setBackground(color);
        locationLabel.setBackground(color);
        maxLocationLabel.setBackground(color);
        kindleScreen.setBackground(color);
        viewHolder.setBackground(color);
        bottomFiller.setBackground(color);
        bottomBar.setBackground(color);
        pageBox.setBackground(color);
        pageArea.setBackground(color);
    }

    /**
     * Gives the unscaled page size for the orientation and the skin's scale factor. Callers pass
     * it through PlatformScaler.scale before using it in constraints.
     */
    Size getPageSize() {
        return skin.getPageSize(landscape, skin.getScaleFactor());
    }

    /**
     * Gives the smallest reader size, from ReaderLayout. It feeds the scroller's minimum size
     * through getMinScrollSize.
     */
    Size getMinPageSize() {
        return ReaderLayout.getReaderSize(skin, landscape);

    }

    /**
     * Gives the window size from ReaderLayout, clamped for the skin and orientation. refreshLayout
     * and handleResize apply it to the shell.
     */
    Size getWindowSize() {
        return ReaderLayout.getClampedSize(skin, landscape);

    }

    Point getMinScrollSize() {
        Size size = getMinPageSize();
        return new Point(size.width, size.height);
    }

    /**
     * Scales the page width minus 80: a 600-wide page gives scale(520). The result is a double, so
     * the constraint string shows it with a decimal part, such as 520.0.
     */
    private double getBottomBarWidth() {
        int pageWidth = getPageSize().width;
        return PlatformScaler.scale(pageWidth - 80);
    }

    public ImageNavigator getHighlights() {
        return highlights;
    }

    public SWTReader getReader() {
        return reader;
    }

    public TitleInfo getPositionInfo() {
        return positionInfo;
    }

    public AutoFlipDialog getNavigator() {
        return navigator;
    }

    /**
     * Closes the book in a fixed order. It resets the views, stops the auto-flip dialog, tells the
     * reader and controller, disables the video menu, cancels transcoding and closes every
     * previewer, and only then deletes files and clears currentBook.
     */
    void closeBook() {
        if (hasBook()) {
            Metrics.recordBookClosed();
        }
        hideViews();
        this.showBookView();
        navigator.close();
        // The reader is given currentBook with false before currentBook is cleared, so it is told
        // there is no book while it can still see the outgoing previewer.
        reader.updateBook(currentBook, false);
        controller.onBookClosed();
        this.setTranscodeMenuEnabled(false);
        bookView.close();
        if (transcoder != null) {
            transcoder.cancel();
        }
        PreviewerRegistry.getInstance().closeAll();
        // A temp directory left from an earlier close is retried first, and the result is ignored.
        // The current one is deleted next; if that fails, it is remembered for the next close.
        if (this.staleTempPath != null) {
            TempFiles.delete(new File(
                    this.staleTempPath));
            this.staleTempPath = null;
        }
        if (tempPath != null) {
            if (!TempFiles.delete(new File(
                    tempPath))) {
                staleTempPath = tempPath;
            }
        }
        this.tempPath = null;
        this.currentBook = null;
        bottomBar.setVisible(false);
        topBar.setVisible(false);
        bottomFiller.setVisible(false);
        sliderBar.setVisible(false);
        this.bookView.redraw();
        if (reader.isAsin()) {
            reader.getAsin().clear();
        }

        // loading is set before refreshLayout, because it decides the top bar on
        // kindleKeyboardSkin.
        this.loading = true;
        this.updateViewLayout();
        this.refreshLayout();
        String title = skin.getName() + " " + "Previewer";
        this.shell.setText(title);
        // The book menu is disabled and the menus and status bar are refreshed last, after the
        // layout has switched to the no-book state.
        reader.menuManager.getBookMenu().setEnabled(false);
        reader.menuManager.updateState();
        reader.menuManager.updateLabels();
        reader.statusBar.refresh();

    }

    /**
     * Resets each book-related view but leaves visibility alone. closeBook follows with
     * showBookView.
     */
    private void hideViews() {
        bookView.reset();
        gotoView.reset();
        searchView.reset();
        sectionView.reset();
        indexView.reset();
    }

    /**
     * Copies the book's orientation. LANDSCAPE and PORTRAIT set the flag, and UNDEFINED leaves the
     * user's current choice. It needs an open book.
     */
    void syncOrientation() {
        this.orientationState = currentBook.getOrientation();
        switch (this.orientationState) {
        case LANDSCAPE:
            this.landscape = true;
            break;
        case PORTRAIT:
            this.landscape = false;
            break;
        default:
            break;
        }
    }

    /**
     * Applies the current skin's render settings to the previewer registered for that skin and
     * relays it out. It returns without change when there is no skin or no previewer for it.
     */
    void applySkinState() {
        BookPreviewer previewer = PreviewerRegistry
                .getInstance().getPreviewer(skin);
        if (skin == null
                || previewer == null) {
            return;
        }

        previewer.applySettings(skin.getRenderSettings());
        previewer.relayout();
    }

    /**
     * Same as refreshPageState with a layout change expected; the flag reaches setFontSizeIndex as
     * isZoomChange.
     */
    void refreshPages() {
        this.refreshPageState(true);
    }

    void refreshPageState(boolean pageLayoutWillChange) {
        // fontSizes is reloaded before the clamp in setFontSizeIndex, so the index fits the new
        // skin. Index 7 with five sizes becomes 5.
        this.fontSizes = skin.getZoomLevels();
        if (currentBook != null) {

            // Fixed-layout books on tablet skins or paperwhiteSkin get no zoom. Every other case
            // enables it.
            if (fixedLayout == true
                    && (skin.getDeviceType() == DeviceType.TABLET || skin == DeviceSkins.paperwhiteSkin)) {
                reader.toolBar.setZoomEnabled(false);
            } else {
                reader.toolBar.setZoomEnabled(true);
            }
            setFontSizeIndex(this.fontSizeIndex, pageLayoutWillChange);
        }

    }

    void openBook(String fullName, String password) throws BookFormatException,
            BookException {
        Metrics.contentType = "0";
        // With no skin, or on the home screen skin, the last device mode and orientation are read
        // from previewerstate.properties and the panel switches to that skin before opening.
        if (skin == null || skin == DeviceSkins.kindleSkin) {
            DeviceSkin lastUsedSkin = readDefaultDeviceMode();
            // default orientation
            this.landscape = this.readLandscapeDefault();
            this.reader.menuManager.updateState();
            this.reader.menuManager.updateLabels();
            this.reader.statusBar.refresh();
            setSkin(lastUsedSkin);
        }

        // The previous book is closed first, so its previewers are released and its temp directory
        // deleted before a new one is made.
        this.closeBook();
        this.tempPath = TempFiles.createTempDir();
        this.bookLoader.setBookPath(fullName);
        // The book is copied into the fresh temp directory, and fullName is replaced by the copy's
        // path, which every later step opens.
        fullName = FileUtils.downloadToDir(fullName, this.tempPath);
        this.bookFormat = FormatDetector.detect(fullName);

        showBookView();

        // A media listener that ignores all progress and events and reports false from
        // onQueueChanged. It is handed to the registry as the listener for this book.
        MediaListener pl = new MediaListener() {
            @Override
            public void onProgress(MediaController mc, int processedCount,
                    boolean isCompleted) {
            }

            @Override
            public boolean onQueueChanged(int totalVideos,
                    int unprocessedCount,
                    int transcodedCount) {
                return false;
            }

            @Override
            public void onEvent(MediaEvent event) {
            }
        };
        // Each book starts with an empty back history.
        this.zoomHistory = new PanelHistory();
        PreviewerRegistry wrapper = PreviewerRegistry.getInstance();
        // The registry is initialized with this panel's shell, page layer, callbacks and listener
        // before open, then opens the copied file into bookView.
        wrapper.initialize(this.shell, this.pageLayer, new ReaderCallbacks(), pl, fullName, password,
                this.bookFormat, this.reader);
        wrapper.open(fullName, password, bookView);
        // if the book can be opened in iPhone mode
        if (wrapper.canOpenInIphone() == true) {
            transcodeVideos((BookViewManager_Iphone) wrapper.getPreviewer(DeviceSkins.iPhoneSkin));
        } else {
            setTranscodeMenuEnabled(false);
        }
        this.currentBook = wrapper.getPreviewer(skin);
        bookView.setBook(currentBook, false);

        // checkDeviceSupport may call setSkin, which replaces currentBook with another skin's
        // previewer. The second setBook below passes the book that is current after any such
        // switch.
        this.checkDeviceSupport();
        String language = LanguageTag.fromLCID(this.currentBook.getLanguageCode());
        fontProvider.setLanguage(language);
        bookView.setBook(currentBook, false);
        fixedLayout = currentBook.isFixedLayoutBook();
        orientationState = currentBook.getOrientation();
        ReadingDirection.setRightToLeft(currentBook.isRightToLeft());
        reader.applyReadingDirection();
        // A new image navigator per book. Later resets in performAction and handleRequest act on
        // this instance.
        this.highlights = new ImageNavigator(this);

        this.reader.setTitle(skin.getName() + " Previewer");
        this.reader.updateBook(currentBook, true);
        // Font sizes are applied with isZoomChange false, because this is the book's first layout
        // rather than a user zoom.
        this.refreshPageState(false);
        if (fixedLayout == false) {
            this.showPage(skin.getDefaultPage());
        } else {
            this.showPage(PagePosition.DEFAULT);
        }
        sliderBar.setVisible(true);
        this.bottomBar.setVisible(true);
        if (skin.hasStatusBars() == true) {
            topBar.setVisible(true);

        }
        this.bottomFiller.setVisible(true);
        this.progressSlider.setMaximum(currentBook.getMaxPosition());
        // The table-of-contents positions become the tick marks that the progress bar paint
        // listener draws.
        this.tickPositions = currentBook.getTocPositions();
        this.updateProgressBar();
        showBookView();
        // positionInfo must be set before the redraw, because the top bar paint listener reads its
        // title.
        positionInfo = new TitleInfo(currentBook.getBookInfo());
        topBar.redraw();
        // Runs action id 1 through the same path as user actions, marked as not from the keyboard.
        // It shows the book view and hands the id to bookView.
        performAction(1, false);

        this.setFontSizeIndex(this.fontSizeIndex, false);
        this.redraw();
        // A book with a declared orientation triggers a full relayout, so syncOrientation can
        // apply it to landscape and the window size.
        if (!this.orientationState.equals(Orientation.UNDEFINED)) {
            this.refreshLayout();
        }
        String title = skin.getName() + " " + "Previewer";
        if (this.currentBook != null) {
            title = title + " - " + this.currentBook.getBookInfo().getTitle();
        }
        this.shell.setText(title);
        // loading goes false only here, after the book is shown, which changes the top bar rule in
        // refreshLayout for later relayouts.
        loading = false;
        reader.menuManager.getBookMenu().setEnabled(true);
        reader.menuManager.updateState();
        reader.menuManager.updateLabels();
        reader.statusBar.refresh();
        Metrics.recordSkin(skin.getMetricsId());
        Metrics.recordOrientation(landscape ? 1 : 0);

        // book name for the metrics, at most 15 characters
        String bookName = NameFormatter.format(
                positionInfo.getTitle());
        bookName = bookName.length() >= 15 ? bookName.substring(0, 15) : bookName;
        Metrics.bookName = bookName;

        // Only the two mobi formats are opened a second time to read their content type. The code
        // becomes "2" for comics and "1" for children's books. DRM changes it to "3" only while it
        // is still the "0" set at the top of this method.
        if (bookFormat == BookFormat.MASTER_MOBI
                || bookFormat == BookFormat.MOBI_8) {

            MobiFile mMobi = new MobiFile(
                    fullName, password);
            String cont_type = mMobi.getContentType();
            // Matching trims the value and upper-cases it with Locale.ENGLISH, so the default
            // locale's case rules cannot change the comparison, as a Turkish dotless i would.
            if (cont_type != null && cont_type.trim().toUpperCase(Locale.ENGLISH).equals("COMIC")) {
                Metrics.contentType = "2";
            } else if (cont_type != null && cont_type.trim().toUpperCase(Locale.ENGLISH).equals("CHILDREN")) {
                Metrics.contentType = "1";
            }

            if (mMobi.isDrmProtected() == true) {
                if (Metrics.contentType == "0") {
                    Metrics.contentType = "3";
                }
            }

            mMobi.close();
        }

        // Listeners hear of the new book only after the metrics work. The book loader is started
        // last, and only for the skins that startBookLoader allows.
        controller.onBookChanged();
        startBookLoader();

    }

    /**
     * Starts the background book loader only when a book is open, the registry supports it in the
     * current skin, the skin is iPadSkin or iPhoneSkin, and the iPhone version of the book is
     * ready.
     */
    private void startBookLoader() {
        PreviewerRegistry wrapper = PreviewerRegistry.getInstance();
        if (this.hasBook()) {
            if (wrapper.isSupported(PreviewerPanel.skin)) {
                if (PreviewerPanel.skin == DeviceSkins.iPadSkin
                        || PreviewerPanel.skin == DeviceSkins.iPhoneSkin) {
                    if (wrapper.isIphoneBookReady()) {
                        bookLoader.start();
                    }
                }

            }
        }
    }

    /**
     * Method to read the default orientation of the previewer from the companion properties file previewerstate.
     *
     * @return true if the orientation is landscape else false
     */
    private boolean readLandscapeDefault() {

        // The properties file is looked up in the working directory. When it is missing, the
        // properties stay empty and the method returns false.
        String fileLocation = System.getProperty("user.dir") + File.separator
                + "previewerstate.properties";

        File propertiesFile = new File(fileLocation);
        // Read existing file
        Properties p = new Properties();

        if (propertiesFile.exists()) {
            // retrieve properties from an existing file
            try {
                FileInputStream is = new FileInputStream(fileLocation);
                p.load(is);
                is.close();
            } catch (FileNotFoundException e) {
                logger.info("[File Not Found Exception] unable to find previewerstate.properties file");
            } catch (IOException e) {
                logger.info("[IOException ] unable to load from previewerstate.properties file");
            }

        }

        // Only the exact value "1" selects landscape. Null, "0" or any other text gives portrait.
        String orientation = p.getProperty("DEFAULT_ORIENTATION");
        if (orientation == null) {
            return false;
        } else if (orientation.equals("1")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Method to read the default device mode of the previewer from the companion properties file previewerstate.
     *
     * @return the skin of the stored device mode
     */
    private DeviceSkin readDefaultDeviceMode() {

        // The stored device mode is an index into this seven-skin array. The fallback index 2
        // selects fireHd8Skin.
        final DeviceSkin devicearray[] = {
                DeviceSkins.fireSkin,
                DeviceSkins.fireHdSkin, DeviceSkins.fireHd8Skin, DeviceSkins.paperwhiteSkin,
                DeviceSkins.kindleDxSkin, DeviceSkins.iPhoneSkin,
                DeviceSkins.iPadSkin
        };

        String fileLocation = System.getProperty("user.dir") + File.separator
                + "previewerstate.properties";

        File propertiesFile = new File(fileLocation);
        // Read existing file
        Properties p = new Properties();

        if (propertiesFile.exists()) {
            // retrieve properties from an existing file
            try {
                FileInputStream is = new FileInputStream(fileLocation);
                p.load(is);
                is.close();
            } catch (FileNotFoundException e) {
                logger.info("[File Not Found Exception] unable to find previewerstate.properties file");
            } catch (IOException e) {
                logger.info("[IOException ] unable to load from previewerstate.properties file");
            }

        }

        // A missing key gives null, and Integer.parseInt(null) throws NumberFormatException, so a
        // missing value takes the same path as text that is not a number.
        String deviceid = p.getProperty("DEFAULT_DEVICE_MODE");
        int deviceIndex = 2;
        try {
            deviceIndex = Integer.parseInt(deviceid);
        } catch (NumberFormatException e) {
            deviceIndex = 2;
        }
        // Out-of-range values also fall back: "9" becomes index 2, while "4" selects kindleDxSkin.
        if (deviceIndex < 0 || deviceIndex >= devicearray.length) {
            deviceIndex = 2;
        }
        return devicearray[deviceIndex];

    }

    /**
     * Returns a skin in which the book can be shown, or null if there is none.
     */
    DeviceSkin findFallbackSkin() {
        // Tries paperwhiteSkin, fireSkin, kindleKeyboardSkin and iPadSkin in that order, and
        // returns the first that the registry both supports and has a previewer for. It returns
        // null if none qualifies.
        DeviceSkin newMode = null;

        PreviewerRegistry wrapper = PreviewerRegistry.getInstance();
        if (wrapper.isSupported(DeviceSkins.paperwhiteSkin)
                && wrapper.getPreviewer(DeviceSkins.paperwhiteSkin) != null) {
            newMode = DeviceSkins.paperwhiteSkin;
        } else if (wrapper.isSupported(DeviceSkins.fireSkin)
                && wrapper.getPreviewer(DeviceSkins.fireSkin) != null) {
            newMode = DeviceSkins.fireSkin;
        } else if (wrapper.isSupported(DeviceSkins.kindleKeyboardSkin)
                && wrapper.getPreviewer(DeviceSkins.kindleKeyboardSkin) != null) {
            newMode = DeviceSkins.kindleKeyboardSkin;
        } else if (wrapper.isSupported(DeviceSkins.iPadSkin)
                && wrapper.getPreviewer(DeviceSkins.iPadSkin) != null) {
            newMode = DeviceSkins.iPadSkin;
        }

        return newMode;

    }

    /**
     * Checks if device in use supports the current book content
     */
    void checkDeviceSupport() {
        PreviewerRegistry wrapper = PreviewerRegistry.getInstance();
        // An unsupported skin deactivates its previewer, warns, and switches to paperwhiteSkin.
        // The family checks below then run against paperwhiteSkin.
        if (!wrapper.isSupported(skin)) {
            BookPreviewer previewer = wrapper
                    .getPreviewer(skin);

            if (previewer != null) {
                previewer.setActive(false);
            }

            reader.showWarningMessage(SWTReader.getKprMessages().getString("book_unsupported_in_devicemode")
                    + " : " + DeviceSkins.paperwhiteSkin.getName(), "");

            this.setSkin(DeviceSkins.paperwhiteSkin);
        }

        // if the book cannot be opened in the current device mode,
        // open it in another device mode that supports it
        if (skin == DeviceSkins.iPadSkin
                || skin == DeviceSkins.iPhoneSkin) {
            if (!wrapper.canOpenInIphone()) {
                DeviceSkin newMode = findFallbackSkin();
                if (newMode != null) {
                    reader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_iphone_ipad")
                            + ", " + SWTReader.getKprMessages().getString("opening_book_in_view")
                            + " : " + newMode.getName(), "");
                    this.setSkin(newMode);
                } else {
                    reader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_iphone_ipad"), "");
                }
            }
        }

        else if (skin == DeviceSkins.kindleDxSkin
                || skin == DeviceSkins.kindleKeyboardSkin) {
            if (!wrapper.canOpenInKindle()) {
                DeviceSkin newMode = findFallbackSkin();
                if (newMode != null) {
                    reader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_kindle_kindledx")
                            + ", " + SWTReader.getKprMessages().getString("opening_book_in_view")
                            + " : " + newMode.getName(), "");
                    this.setSkin(newMode);
                } else {
                    reader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_kindle_kindledx"), "");
                }
            }
        } else if (skin == DeviceSkins.paperwhiteSkin) {
            if (!wrapper.canOpenInTouch()) {
                DeviceSkin newMode = findFallbackSkin();
                if (newMode != null) {
                    reader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_touch")
                            + ", " + SWTReader.getKprMessages().getString("opening_book_in_view") + " : "
                            + newMode.getName(), "");
                    this.setSkin(newMode);
                } else {
                    reader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_touch"), "");
                }
            }
        } else {
            if (!wrapper.canOpenInAndroid()) {
                DeviceSkin newMode = findFallbackSkin();
                if (newMode != null) {
                    reader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_android")
                            + ", " + SWTReader.getKprMessages().getString("opening_book_in_view") + " : "
                            + newMode.getName(), "");
                    this.setSkin(newMode);
                } else {
                    reader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_android"), "");
                }
            }
        }
    }

    /**
     * Scans the book for videos and kicks off the transcoding process
     */
    private void transcodeVideos(BookViewManager_Iphone bookManager) {
        // Video files go into source-videos and transcoded-videos subdirectories of the book's
        // temp directory, so closeBook deletes them along with the rest.
        TranscodeProgressListener progressListener = new TranscodeProgressListener(this);

        videoListener = new VideoListener(this);
        final String sourcePath = this.tempPath + File.separator + "source-videos"
                + File.separator;
        final String destPath = this.tempPath
                + File.separator + "transcoded-videos" + File.separator;

        int[] videoDataIndices = bookManager.getVideoRecIndices(sourcePath);
        // A book without video records leaves the video menu disabled and creates no transcoder.
        if (videoDataIndices.length <= 0) {

            setTranscodeMenuEnabled(false);

        } else {
            // Finding videos sets the metrics content type to "4". openBook later replaces it with
            // "2", "1" or "3" if the book is a mobi file with one of those content types or with
            // DRM.
            Metrics.contentType = "4";
            // The transcoder is built and fed only when this call creates the source directory.
            // Each video record is downloaded, registered with the book manager at its offset, and
            // queued for transcoding.
            if ((new File(sourcePath)).mkdir()) {
                transcoder = new VideoTranscoder(bookManager,
                        shell, videoListener, Boolean.parseBoolean(SWTReader.transcodeAutomatically),
                        Platform.getInstance().getFfmpegPath());
                bookManager.setTranscodeManager(transcoder);

                transcoder.setProgressListener(progressListener);

                for (int i = 0; i < videoDataIndices.length; i++) {
                    long offset = bookManager.downloadVideo((long) videoDataIndices[i]);
                    bookManager.addDownloadedMedia(videoDataIndices[i], offset);
                    transcoder.addVideo(videoDataIndices[i], offset);
                }
                // Pairs each video record index with its tag position in the book, for
                // getTranscodeInfo callers.
                setTranscodeInfo(videoDataIndices, bookManager.getVideoTagPositions());
            }

            (new File(destPath)).mkdir();
            transcoder.start();
            setTranscodeMenuEnabled(true);
        }
    }

    /**
     * The video menu and its menu bar item are enabled or disabled together. On enable, items 0 to
     * 2 are also enabled, and item 2's check follows the automatic transcoding setting.
     * Boolean.parseBoolean gives true only for "true" in any case, and false for null.
     */
    private void setTranscodeMenuEnabled(boolean enable) {
        reader.getMenuBar().getVideoMenu().setEnabled(enable);
        reader.getMenuBar().getVideoMenuItem().setEnabled(enable);

        if (enable) {
            reader.getMenuBar().getVideoMenu().getItem(0).setEnabled(enable);
            reader.getMenuBar().getVideoMenu().getItem(1).setEnabled(enable);
            reader.getMenuBar().getVideoMenu().getItem(2).setEnabled(enable);
            MenuItem item;
            item = reader.getMenuBar().getVideoMenu().getItem(2);
            item.setSelection(Boolean.parseBoolean(SWTReader.transcodeAutomatically));
        }
    }

    /**
     * Stores the index pairing and enables video menu item 1.
     */
    private void setTranscodeInfo(int[] fromIds, int[] toIds) {
        transcodeInfo = new TranscodeInfo(fromIds, toIds);
        reader.getMenuBar().getVideoMenu().getItem(1).setEnabled(true);
    }

    /**
     * Sets up the slider and its label
     */
    private void buildSlider() {

        // The slider bar is 25 scaled pixels high and hidden until a book opens. Its children
        // share the width by the growx weights 10, 70 and 20.
        sliderBar = new Composite(this, SWT.BORDER);
        sliderBar.setLayoutData("growx, h " + PlatformScaler.scale(25) + "!, wrap");
        MigLayout constraints = new MigLayout("fill, ins 0, gap 0 0");
        sliderBar.setLayout(constraints);
        sliderPercentLabel = new Label(sliderBar, SWT.CENTER);
        sliderPercentLabel.setText("100%");
        sliderPercentLabel.setLayoutData("growx 10");

        progressSlider = new Slider(sliderBar, SWT.NONE);
        // Make sure the minimum and maximum are kept in sync with the book
        // model.
        progressSlider.setMinimum(0);
        // The range 0 to 100 is a placeholder. openBook and refreshLayout set the maximum to the
        // book's max position.
        progressSlider.setMaximum(100);
        progressSlider.setIncrement(1);
        progressSlider.setPageIncrement(1);
        progressSlider.setLayoutData("growx 70");
        progressSlider.setEnabled(true);
        sliderLocationLabel = new Label(sliderBar, SWT.CENTER);
        sliderLocationLabel.setLayoutData("growx 20");
        sliderLocationLabel.setText("loc 10000 - 10000");
        sliderBar.layout();

        progressSlider.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {

                try {
                    // Arrow and page clicks become the page-turn actions 7 and 8, sent as keyboard
                    // actions. Dragging sends the slider value as a file position through request
                    // 16.
                    if (e.detail == SWT.ARROW_DOWN || e.detail == SWT.PAGE_DOWN) {
                        requestAction(7);
                    } else if (e.detail == SWT.ARROW_UP || e.detail == SWT.PAGE_UP) {
                        requestAction(8);
                    } else {
                        int position = ((Slider) e.widget).getSelection();
                        // For right-to-left books the slider is mirrored: with max 10000, a slider
                        // value of 2000 seeks to position 8000.
                        if (currentBook.isRightToLeft()) {
                            position = currentBook.getMaxPosition()
                                    - position;
                        }
                        Map<String, Object> map = ParamMap.of(
                                "FileLocKey", Integer.valueOf(position));
                        handleRequest(16, map);
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Rendering library error while rendering page", ex);
                }
                bookView.setFocus();
            }
        });
        sliderBar.setVisible(false);
    }

    void updateProgressBar() {
        // The start position is pinned to the max when the book cannot go further, and to 0 when
        // it cannot go back, so the first and last pages show exactly 100% and the lowest
        // percentage.
        int startPos = currentBook.getCurrentStartPosition();
        if (!currentBook.canGoNext()) {
            startPos = currentBook.getMaxPosition();
        } else if (!currentBook.canGoPrevious()) {
            startPos = 0;
        }
        sliderPercentLabel.setText(percentForLocation(startPos) + "%");
        int position = startPos;
        // The slider value is mirrored for right-to-left books, as in the selection listener, and
        // written only when it differs from the current selection.
        if (currentBook.isRightToLeft()) {
            position =
                    currentBook.getMaxPosition()
                            - position;
        }

        if (progressSlider.getSelection() != position) {
            progressSlider.setSelection(position);

        }
        int startPosition = this.currentBook.getCurrentStartPosition();
        int endPosition = this.currentBook.getCurrentEndPosition();
        int start = this.currentBook.getLocationForPosition(startPosition);
        int end = this.currentBook.getLocationForPosition(endPosition);
        if (start > end) {
            end = start;
        }

        // The slider label shows the start location and the location of the max position, using
        // the same start-past-end clamp as the bottom bar.
        sliderLocationLabel.setText(start + " of " + this.currentBook.getLocationForPosition(currentBook.getMaxPosition()));

        logger.log(Level.INFO, " The start and End position are " + start
                + "-" + end + " Start and end File pos " + startPosition
                + "-" + endPosition + " Max File postion " + this.currentBook.getMaxPosition());
        // Passes the pinned start position to updateLocationText, so the bottom bar percent
        // matches the slider's percent label.
        updateLocationText(startPos);
    }

    /**
     * Whether page navigation is available for the current skin and book.
     *
     * @return
     */
    public boolean isNavigable() {
        // iPadSkin, iPhoneSkin and paperwhiteSkin never offer this navigation. Other skins need an
        // open book whose table can scroll in at least one direction.
        if ((skin == DeviceSkins.iPadSkin
                || skin == DeviceSkins.iPhoneSkin)
                || skin == DeviceSkins.paperwhiteSkin) {
            return false;
        } else {
            return hasBook()
                    && (currentBook.canScrollTable(true) || currentBook
                            .canScrollTable(false));
        }
    }

    /**
     * Sets the font size (1-based index into the font sizes of the skin).
     *
     * @param index
     */
    public void setFontSizeIndex(int index) {
        // A direct call counts as a user zoom, so isZoomChange is true.
        this.setFontSizeIndex(index, true);
    }

    /**
     * Sets the font size (1-based index into the font sizes of the skin), clamped to the available sizes.
     *
     * @param index
     */
    public void setFontSizeIndex(int index, boolean isZoomChange) {
        // Clamps to 1 through fontSizes.length: 0 becomes 1, and 12 with eight sizes becomes 8.
        if (index < 1) {
            index = 1;
        }
        if (index > fontSizes.length) {
            index =
                    fontSizes.length;
        }
        // fontSizeIndex is 1-based, so index 1 reads fontSizes[0]; after the two clamps it always
        // lies in 1..fontSizes.length, but an empty fontSizes array leaves index at 0 and the
        // read at index -1 throws.
        bookView.setZoom(this.fontSizes[index - 1],
                isZoomChange);
        // The zoom menu is selected by the same 1-based index, and the field is stored only after
        // bookView has accepted the zoom.
        reader.zoomMenu.select(index);
        this.fontSizeIndex = index;
    }

    /**
     * Sets the current view to a particular location.
     *
     * @param loc
     */
    public void showLocation(String loc) {
        // Passes the location string straight to the book view. This panel does no parsing or view
        // switching.
        bookView.showLocation(loc);
    }

    public void showPage(PagePosition page) {
        // Always passes true as the second argument to the book view.
        bookView.showPage(page, true);
    }

    public void setOverlayEnabled(boolean enabled) {
        bookView.setOverlayEnabled(enabled);
    }

    public int getFontSizeIndex() {
        return fontSizeIndex;
    }

    /**
     * fontSizeIndex is 1-based, so the default of 3 reads fontSizes[2]; a skin with fewer than
     * three sizes throws here until setFontSizeIndex has clamped the index.
     */
    public float getFontSize() {
        // the font size index starts from 1
        return fontSizes[fontSizeIndex - 1];
    }

    public BookPreviewer getCurrentBook() {
        return currentBook;
    }

    /**
     * A previewer without book info counts as no book, so hasBook can be false while currentBook
     * is not null.
     */
    public boolean hasBook() {
        return currentBook != null && currentBook.getBookInfo() != null;
    }

    public DeviceSkin getSkin() {
        return skin;
    }

    public void showBookView() {
        // Returns early when the book view is already visible, skipping showView's toolbar updates
        // and focus change.
        if (bookView.isVisible()) {
            return;
        }
        showView(bookView);

    }

    /**
     * Makes sure the book view is showing before seeking, because requests 16 and 36 can arrive
     * while another view is active.
     */
    private void seekFileLocation(int location) {
        if (!bookView.isVisible()) {
            showBookView();
        }
        bookView.seekTo(location);
    }

    /**
     * The search view is packed and activated only after showView has made it visible.
     */
    private void showSearchView() {
        showView(searchView);
        searchView.pack();
        searchView.activate();
    }

    private void showSection(Indexer section, int zoomIndex) {
        showView(sectionView);
        sectionView.showSection(section, zoomIndex);
    }

    public void showContent(SearchQuery startNode, boolean force) {
        // The active view's state is captured before switching. With force set, that earlier state
        // is pushed onto the back history. A null startNode only shows the index view.
        PanelState panel = this.activeView.getState();
        showView(indexView);
        indexView.pack();
        if (startNode != null) {
            indexView.showResults(startNode);
        }
        if (force == true) {
            setZoomImage(panel);
        }
    }

    public void showContent(SearchQuery startNode) {
        showContent(startNode, false);
    }

    /**
     * Returns the static index view, that is, the one made by the most recently constructed panel.
     */
    public static IndexView getIndexView() {
        return indexView;
    }

    private void showGuide() {
        showView(gotoView);
        gotoView.activate();
    }

    private void showView(Composite view) {
        // The home panel is hidden on every switch, whichever view was active. Any view passed in
        // must also be a Panel, or the cast to activeView throws ClassCastException.
        pageView.setVisible(false);
        ((Composite) activeView).setVisible(false);
        activeView = (Panel) view;
        ((Composite) activeView).setVisible(true);
        MenuItem indexip = reader.menuManager.getIndexItem();
        // Showing the index view disables the index menu item, rotation, the fixed-layout toggle,
        // highlights and the status bar. Any other view re-enables them according to the skin and
        // book, with the same rules as refreshLayout.
        if (view == indexView) {
            if (indexip != null) {
                indexip.setEnabled(false);
            }
            reader.toolBar.setRotateEnabled(false);
            reader.toolBar.setFixedLayoutEnabled(false);
            reader.toolBar.setHighlightsEnabled(false);
            reader.statusBar.setEnabled(false);

        } else {
            if (indexip != null) {
                indexip.setEnabled(true);
            }
            if (hasBook()) {
                reader.toolBar
                        .setRotateEnabled(skin.supportsRotation() && orientationState == Orientation.UNDEFINED);
                reader.toolBar.setFixedLayoutEnabled(this.getSkin() == DeviceSkins.paperwhiteSkin && fixedLayout);
                reader.toolBar.setHighlightsEnabled(skin.supportsHighlights());
            }
            reader.statusBar.setEnabled(true);

        }
        ((Composite) activeView).pack();

        viewHolder.layout();
        // The slider bar and bottom bar show only while the book view is visible.
        sliderBar.setVisible(bookView.isVisible());
        bottomBar.setVisible(bookView.isVisible());
        view.forceFocus();
    }

    private void showHomeScreen() {
        // closeBook releases the book first. The switch to kindleSkin then runs setSkin's full
        // path with no book, and the panel shows the home panel with cleared toolbars.
        closeBook();
        currentBook = null;
        setSkin(DeviceSkins.kindleSkin);
        skin = DeviceSkins.kindleSkin;
        ((Composite) activeView).setVisible(false);
        pageView.setVisible(true);
        pageView.refreshTexts();
        reader.updateBook(currentBook, false);
        reader.menuManager.updateState();
        reader.menuManager.updateLabels();
        reader.toolBar.clear();
        reader.statusBar.reset();
        reader.statusBar.refresh();
    }

    private void restoreZoomImage() {
        // The back action pops one saved state. If the history is empty afterwards, the back
        // button is disabled: with two entries, one pop leaves one and back stays on.
        if (!zoomHistory.canGoBack()) {
            reader.toolBar.setBackEnabled(false);
            return;
        }
        PanelState prevPanel = zoomHistory.pop();
        if (!zoomHistory.canGoBack()) {
            reader.toolBar.setBackEnabled(false);
        }
        // The saved panel is shown through showView before its state is restored, so the restore
        // acts on a visible, laid-out view.
        showView((Composite) prevPanel.getPanel());
        this.activeView.restoreState(prevPanel);
    }

    /**
     * In the book view's ZOOM_IMAGE mode, any page turn goes back instead. The section view turns
     * its own pages, and any other view ignores the turn.
     */
    private void turnPage(int direction) {
        if (bookView.isVisible()) {
            if (bookView.mode == BookView.Mode.ZOOM_IMAGE) {
                restoreZoomImage();
            } else {
                bookView.navigate(direction);
            }
        } else if (sectionView.isVisible()) {
            sectionView.turnPage(direction);
        }
    }

    /**
     * Pushes the state captured before an action only when it differs from the state now, so
     * actions that left the view unchanged add no back entry.
     */
    void setZoomImage(PanelState zoomImageView) {
        PanelState activeViewPanel = activeView.getState();
        if (zoomImageView != null && !activeViewPanel.equals(zoomImageView)) {
            reader.toolBar.setBackEnabled(true);
            zoomHistory.push(zoomImageView);
        }
    }

    /**
     * The first switch does the work, and an unknown id throws IllegalArgumentException before any
     * layout or history change. The second updates layout and history. The third resets highlights
     * for every id except 36.
     */
    public void handleRequest(int id, Map<String, Object> params) {
        PanelState zoomImageView = activeView.getState();
        switch (id) {
        case 11:
            showBookView();
            bookView.showGuideItem(params.get("GuideItemKey"));
            break;
        case 12:
            showContent((SearchQuery) params.get("SearchText"));
            break;
        case 13:
        case 14:
            showBookView();
            bookView.search((SearchQuery) params.get("SearchText"), id);
            break;
        case 16:
        // Requests 16 and 36 both seek to FileLocKey. The later switches differ in one place only:
        // 36 keeps the current highlights.
        case 36:
            seekFileLocation(((Integer) params.get("FileLocKey"))
                    .intValue());
            break;
        case 17:
            showSection((Indexer) params.get("SectionKey"), 0);
            break;
        case 20:
            showBookView();
            bookView.showWord((WordLocation) params.get("WordLocationKey"));
            break;
        default:
            throw new IllegalArgumentException(" cant handle request " + id);

        }
        switch (id) {
        case 11:
        case 12:
        case 13:
        case 14:
        case 16:
        case 20:
        case 36:
            updateViewLayout();
            // fall through
        case 17:
            setZoomImage(zoomImageView);
            break;
        default:
            break;
        }
        switch (id) {
        case 36:
            break;
        default:
            if (this.getHighlights() != null) {
                this.getHighlights().reset();
            }
            break;
        }
    }

    /**
     * Performs an action as a keyboard action.
     *
     * @param id
     */

    public void requestAction(int id) {
        this.performAction(id, true);
    }

    /**
     * Performs an action on the thread that calls it.
     *
     * @param id
     * @param isKeyboardAction
     */
    public void performAction(int id, boolean isKeyboardAction) {
        // Highlights are reset before every action, and the view state is captured, so the second
        // switch can record it for the back action.
        if (this.getHighlights() != null) {
            this.getHighlights().reset();
        }
        logger.log(Level.INFO, " Recieved request id " + id);

        PanelState zoomImageView = activeView.getState();
        switch (id) {
        case 1:
        case 5:
        case 18:
        case 19:
        case 48:
            this.showBookView();
            bookView.performAction(id, isKeyboardAction);
            break;

        case 2:
            restoreZoomImage();
            break;

        case 3:
            Metrics.recordAction(2);

            // Contents not available: the button is disabled, an alert is shown, and the method
            // returns, skipping the book update and history record at the end.
            if (!bookView.hasContents()) {
                Alerts.showContentsUnavailable(this.getShell());
                reader.toolBar.setContentsEnabled(false);
                return;
            }
            this.showBookView();
            bookView.navigate(id);
            break;
        case 4:
            if (!currentBook.hasCover()) {
                reader.toolBar.setGotoEnabled(false);
                Alerts.showGotoUnavailable(this.getShell());
            }

            this.showBookView();
            bookView.navigate(id);
            Metrics.recordAction(0);
            break;
        case 6:
            this.showBookView();
            this.navigator.show();
            break;
        case 7:
        case 8:
            // Right-to-left books swap 7 and 8 before turning, so the same key moves the other
            // way: in such a book, 7 becomes 8.
            if (currentBook.isRightToLeft()) {
                id = id == 7 ? 8 : 7;
            }
            turnPage(id);
            break;
        case 9:
        case 10:
            // Actions 9 and 10 do nothing unless the book view is visible. In ZOOM_IMAGE mode they
            // go back instead, and otherwise they are swapped for right-to-left books the way 7
            // and 8 are.
            if (bookView.isVisible()) {
                if (bookView.mode == BookView.Mode.ZOOM_IMAGE) {
                    restoreZoomImage();
                    break;
                }
                if (currentBook.isRightToLeft()) {
                    id = id == 9 ? 10 : 9;
                }
                bookView.navigate(id);
            }
            break;

        case 15:
            showSearchView();
            break;

        case 21:
            // The toggle can be undone by refreshLayout, which forces portrait on skins without
            // rotation and applies a book's declared orientation through syncOrientation.
            landscape = !landscape;
            this.refreshLayout();
            break;

        case 22:
            Metrics.recordAction(1);
            // Without an NCX the guide button is disabled, an alert is shown, and the method
            // returns before the second switch.
            if (!currentBook.hasNcx()) {
                reader.toolBar.setGuideEnabled(false);
                Alerts.showGuideUnavailable(this.getShell());
                return;
            }
            this.showGuide();
            break;

        case 23:
            // Actions 23 to 33 select font sizes 1 to 11; setFontSizeIndex clamps them to the sizes
            // the skin has.
            this.setFontSizeIndex(1);
            break;

        case 24:
            this.setFontSizeIndex(2);
            break;

        case 25:
            this.setFontSizeIndex(3);
            break;

        case 26:
            this.setFontSizeIndex(4);
            break;

        case 27:
            this.setFontSizeIndex(5);
            break;

        case 28:
            this.setFontSizeIndex(6);
            break;

        case 29:
            this.setFontSizeIndex(7);
            break;

        case 30:
            this.setFontSizeIndex(8);
            break;

        case 31:
            this.setFontSizeIndex(9);
            break;
        case 32:
            this.setFontSizeIndex(10);
            break;
        case 33:
            this.setFontSizeIndex(11);
            break;
        case 34:
            // value and newIncrement are declared under case 34 but belong to the scope of the
            // whole switch block, so case 35 assigns and uses them too.
            int value;
            if (this.scroller.getVerticalBar() == null) {
                break;
            }
            // Scrolls up by five line increments and stops at the minimum. With an increment of
            // 20, origin y 150 becomes 50, and origin 60 becomes max(-40, 0) = 0.
            int newIncrement = this.scroller.getVerticalBar().getIncrement() * 5;
            if (this.scroller.getVerticalBar().getSelection() <= this.scroller.getVerticalBar()
                    .getMinimum()) {
                break;
            }
            value = Math.max(this.scroller.getOrigin().y - newIncrement, this.scroller
                    .getVerticalBar().getMinimum());
            this.scroller.setOrigin(this.scroller.getOrigin().x, value);
            updateViewLayout();
            break;
        case 35:
            if (this.scroller.getVerticalBar() == null) {
                break;
            }
            // Scrolls down by the same five increments, clamped to the bar maximum, and does
            // nothing once the selection has reached it.
            newIncrement = this.scroller.getVerticalBar().getIncrement() * 5;
            if (this.scroller.getVerticalBar().getSelection() >= this.scroller.getVerticalBar()
                    .getMaximum()) {
                break;
            }
            value = Math.min(this.scroller.getOrigin().y + newIncrement, this.scroller
                    .getVerticalBar().getMaximum());
            this.scroller.setOrigin(this.scroller.getOrigin().x, value);
            updateViewLayout();
            break;
        case 37:
            this.showHomeScreen();
            break;
        case 38:
        case 39:
        case 40:
            // These three highlight actions run only on skins with highlights, and only for
            // fixed-layout books. Actions 41 and 42 instead check annotation and highlight-view
            // support, and relay out afterwards.
            if (skin.supportsHighlights() && currentBook.isFixedLayoutBook()) {
                bookView.handleHighlightAction(id);
            }
            break;
        case 41:
            if (skin.supportsHighlights() && skin.supportsAnnotations()) {
                bookView.handleHighlightAction(id);
                refreshLayout();
            }
            break;
        case 42:
            if (skin.supportsHighlights() && skin.supportsHighlightView()) {
                bookView.handleHighlightAction(id);
                refreshLayout();
            }
            break;
        case 43:
            this.cycleDeviceMode(true);
            break;
        case 44:
            this.cycleDeviceMode(false);
            break;
        case 45:
            this.showSettings();
            break;
        // default sits before cases 46 and 47, but position does not matter in a Java switch:
        // unknown ids are only logged.
        default:
            logger.log(Level.WARNING, " Unrecognized request id " + id);
            break;
        case 46:
        case 47:
            if (this.bookView.isVisible()) {
                this.bookView.navigate(id);
            }
            break;
        }
        // After actions that can change the page or the view, the reader is refreshed, then the
        // earlier state is recorded. Highlight actions 38 to 40 only record the state.
        switch (id) {
        case 1:
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
        case 15:
        case 22:
        case 48:
            this.reader.updateBook(this.currentBook, this.hasBook());
            // fall through
        case 38:
        case 39:
        case 40:
            setZoomImage(zoomImageView);
            break;
        default:
            break;
        }
    }

    public VideoListener getVideoListener() {
        return videoListener;
    }

    public TranscodeInfo getTranscodeInfo() {
        return transcodeInfo;
    }

    public VideoTranscoder getTranscoder() {
        return transcoder;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public BookFormat getBookFormat() {
        return bookFormat;
    }

    public static DeviceSkin getCurrentSkin() {
        return skin;
    }

    public void setDeviceMode(DeviceType mode) {
        // Switching device type loads that type's default skin. Asking for the current type keeps
        // the current skin.
        if (skin.getDeviceType() != mode) {
            setSkin(mode.getDefaultSkin());
        }
    }

    private void cycleDeviceMode(boolean forward) {
        // Finds the current skin among its device type's skins and steps with wraparound: with
        // three skins, forward from index 2 gives 0 and backward from 0 gives 2. If the skin is
        // missing, mode starts at 3, so forward gives 1 and backward gives 2.
        DeviceSkin arr[] = skin.getDeviceType().getSkins();
        int mode = 0;
        for (; mode < arr.length; mode++) {
            if (arr[mode] == skin) {
                break;
            }
        }
        if (forward) {
            mode = (mode + 1) % arr.length;
        } else {
            mode = (mode - 1 + arr.length) % arr.length;
        }

        setSkin(arr[mode]);
    }

    private void showSettings() {
        // Settings are opened by the controller over this panel's shell.
        controller.openSettings(this.shell);
    }

    public void saveScaleFactor() {
        // Saves the scale factor through the reader, under whichever skin is current.
        reader.saveScaleFactorForSkin(skin);
    }

    /**
     * Shared by every panel and by getCurrentSkin. The constructor, setSkin, checkDeviceSupport's
     * switches and showHomeScreen write it.
     */
    public static DeviceSkin skin;

    final SWTReader reader;
    HomePanel pageView;
    BookView bookView;
    /**
     * The previewer registered for the current skin. It is null when no book is open, and setSkin
     * replaces it with the new skin's previewer.
     */
    BookPreviewer
            currentBook;
    /**
     * The temp directory of the open book. openBook creates it, and closeBook deletes it or moves
     * it to staleTempPath.
     */
    private String tempPath;
    // Temp folder that could not be deleted yet; it is deleted when the next book is closed.
    private String staleTempPath = null;
    static IndexView indexView;
    SectionView sectionView;
    SearchView searchView;
    GotoView gotoView;
    /**
     * The view shown inside viewHolder. It starts as the home panel, and showView replaces it.
     */
    Panel activeView;
    /**
     * Starts at 3 and is only brought into range by setFontSizeIndex, which clamps it to the
     * skin's font sizes.
     */
    int fontSizeIndex = 3; // 1-based index into fontSizes
    /**
     * The current skin's zoom levels, reloaded by the constructor and refreshPageState.
     * fontSizeIndex is a 1-based index into it.
     */
    float[] fontSizes;
    Composite sliderBar;
    AutoFlipDialog navigator;
    ImageNavigator highlights;
    /**
     * landscape, fixedLayout and orientationState are copied from the book on open and relayout.
     * Page and window sizes depend on landscape.
     */
    boolean landscape = false;
    boolean fixedLayout = false;
    Orientation orientationState =

    Orientation.UNDEFINED;
    /**
     * History of panel states for the back action.
     */
    PanelHistory zoomHistory;
    ReaderController controller;

    ScrolledComposite scroller;
    Composite kindleScreen;
    Composite pageArea;
    Composite topBar;
    Composite bottomFiller;
    Composite pageBox;
    Composite viewHolder;
    Composite bottomBar;
    Composite topMargin;
    Composite bottomMargin;
    final Shell shell;
    /**
     * Table-of-contents positions drawn as ticks on the progress bar. It stays null until the
     * first openBook.
     */
    List<Integer> tickPositions;
    Label percentLabel;
    Label locationLabel;
    Label maxLocationLabel;
    Composite progressBar;
    Slider progressSlider;
    Label sliderPercentLabel;
    Label sliderLocationLabel;

    final Renderer renderer;
    PageLayer pageLayer;

    private VideoListener videoListener;
    private TranscodeInfo transcodeInfo;
    private VideoTranscoder transcoder;
    private boolean busy;
    TitleInfo positionInfo;
    BookFormat bookFormat;
    /** Logging framework interface. */
    private Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * True before the first book finishes opening and again after each closeBook. refreshLayout
     * reads it for the top bar on kindleKeyboardSkin.
     */
    boolean loading = true;
    private BookLoader bookLoader;
    final FontProvider fontProvider;

}
