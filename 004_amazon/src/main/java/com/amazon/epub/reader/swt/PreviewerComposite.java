/*
 * Builds and drives the SWT window that previews an unpacked book inside a device profile frame.
 * The frame is a scrolled device screen with a top bar, a page area between two arrow buttons, a
 * progress row and a storage bar, with a location slider beneath it. openBook unpacks the file
 * into a temp directory and takes a per-profile BookReader from BookRenderManager. setSkin,
 * refreshLayout and refreshPage then keep that reader, the static skin, the zoom table and the
 * rotation flag in step. Numeric request ids from buttons, the slider and menus enter through
 * dispatchRequest or handleRequest, which switch among the views stacked in viewHolder and push
 * the prior HistoryItem onto viewHistory for back navigation. openBook calls closeCurrentBook
 * first, so each open starts from the empty layout.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.BookInfoDialog;
import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.autoflip.AutoFlipDialog;
import com.amazon.epub.reader.autoflip.PageFlipper;
import com.amazon.epub.reader.drawing.ImageDrawable;
import com.amazon.epub.reader.image.ImageLoader2;
import com.amazon.epub.reader.image.ImageScaleHeader;
import com.amazon.epub.reader.image.SwtGraphics;
import com.amazon.epub.reader.font.AbstractTextFont;
import com.amazon.epub.reader.font.FontFactory;
import com.amazon.epub.reader.font.engine.FreeTypeFontManager;
import com.amazon.epub.reader.history.BoundedHistory;
import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.epub.reader.plat.PlatformManager;
import com.amazon.epub.reader.search.SearchResultsPanel;
import com.amazon.epub.reader.search.WordLocation;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.epub.reader.swt.util.TitleResolver;
import com.amazon.epub.reader.transcode.FfmpegSettingsDialog;
import com.amazon.epub.reader.transcode.ProgressForwarder;
import com.amazon.epub.reader.transcode.TranscodeManager;
import com.amazon.epub.reader.transcode.TranscodeStatusDialog;
import com.amazon.epub.reader.wrapper.BookRenderManager;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.book.html.HtmlBook;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.BookReader;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.amazon.kindlepreview.common.reader.ReaderPage;
import com.dalvilix.amazon.system.drawing.Size;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.DeviceType;
import com.amazon.dalvilix.common.reader.types.FileFormat;
import com.amazon.dalvilix.common.reader.types.Orientation;
import com.amazon.dalvilix.common.search.SearchResults;
import com.amazon.dalvilix.common.utils.FileUtils;
import com.amazon.dalvilix.common.utils.FormatUtilities;
import com.amazon.dalvilix.common.utils.StringTruncator;
import com.amazon.unpack.BookUnpacker;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.layout.Indexer;
import com.dalvilix.layout.SearchResult;
import com.dalvilix.layout.SearchListener;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.mobi.reader.text.TextUtils;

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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;

public class PreviewerComposite extends Composite
{
    /**
     * Reports the rotation flag; refreshLayout clears it for profiles that cannot rotate, and
     * updateDisplayMode overrides it from the book's declared orientation.
     */
    public boolean isRotated() {
        return this.rotated;
    }

    final Shell               shell;
    final SWTReader           swtReader;
    final ImageLoader2        renderer;
    BookView                  bookView;
    PageCanvas              pageView;
    BookReader                bookReader;
    /**
     * Static, so every instance and the static getters see one profile; the constructor, setSkin
     * and showLibrary reassign it.
     */
    public static ReaderPage skin;
    /**
     * Directory the open book was unpacked into, and the parent of the video folders; null while
     * no book is open.
     */
    private String tempDir;
    /**
     * Temp directory whose deletion failed at the last close; the next closeCurrentBook tries to
     * delete it again before handling the new one.
     */
    private String pendingDeleteDir = null;

    ArticleListPanel                 contentsView;
    HistoryPanel              historyView;
    /**
     * Static so getSidebar can return the search panel without an instance; each createViews
     * replaces it.
     */
    static SearchResultsPanel sidebar;
    PopupView                 popupView;
    AutoFlipDialog            selectionManager;
    PageFlipper               noteManager;
    /**
     * Stack that restoreView pushes onto and goBackView pops; openBook replaces it with an empty
     * one for each book.
     */
    BoundedHistory            viewHistory;
    BookInfoDialog            overviewManager;
    /**
     * Format detected from the unpacked path; refreshPage uses it to pick the MOBI_7 zoom table
     * and openBook to decide whether to read the content class.
     */
    FileFormat                format;
    private FfmpegSettingsDialog    transcodeListener;
    private TranscodeStatusDialog   transcodeResults;
    private TranscodeManager        transcodeTask;
    private boolean                 busy;

    private Logger logger = Logger.getLogger(this.getClass().getName());

    TitleResolver    textRenderer;
    /**
     * View currently shown in viewHolder; switchView casts each view it shows to this type.
     */
    HistoryPosition  currentView;
    boolean          rotated       = false;
    /**
     * Taken from the book in openBook; chooses between zooming and applying Theme.normalTheme and
     * gates the fixed layout menu options.
     */
    boolean          fixedLayout   = false;
    /**
     * Book's declared orientation; only UNDEFINED leaves rotation to the user and enables the
     * rotate menu item.
     */
    Orientation      orientation   = Orientation.UNDEFINED;

    /**
     * True until openBook finishes and again after closeCurrentBook; refreshPageLayout and
     * refreshLayout pick top bar visibility and page height from it.
     */
    boolean          initialLayout = true;

    ScrolledComposite scroller;
    Composite sliderBar;
    Composite kindleScreen;
    Composite pageWithArrows;
    Composite topBar;
    Composite storageBar;
    Button    leftArrow;
    Button    rightArrow;
    Composite pageComposite;
    Composite viewHolder;
    Composite bottomBar;
    Composite topMargin;
    Composite bottomMargin;
    /**
     * File positions of table of contents entries, drawn as ticks on progressMarks; null before
     * the first book is opened.
     */
    List<Integer> tocPositions;

    Label     barPercentLabel;
    Label     locationLabel;
    Label     maxLabel;
    Composite progressMarks;
    Slider slider;
    Label sliderPercentLabel;
    Label sliderLocationLabel;
    /**
     * Font scale table for the current profile and language, read at zoomIndex - 1; refreshPage
     * replaces it.
     */
    float[]   zoomLevels;
    /**
     * One-based step into zoomLevels; the initial 3 selects zoomLevels[2].
     */
    int       zoomIndex = 3;
    
    
    /**
     * Wires the composite to a non-null profile. fontEngine must exist before the
     * ImageScaleHeader, which takes its size, and initLayout must build viewHolder before
     * createViews puts the views inside it. The two dialogs are created last because they receive
     * the finished composite.
     */
    public PreviewerComposite(Shell shell, SWTReader owner, ReaderPage skin)
    {
        super(shell, SWT.NONE);
        if (skin == null)
            throw new IllegalArgumentException(" skin argument can't be null");
        // Assigns the static field, so the newest instance's profile applies to every reader of
        // skin.
        this.skin = skin;
        this.shell = shell;
        this.swtReader = owner;
        Display display = shell.getDisplay();
        fontEngine = new FontFactory(display, skin, skin.getFontName());
        setLayoutData("grow");
        final ImageScaleHeader s = new ImageScaleHeader(display, fontEngine.getSize(), this);
        this.renderer = new ImageLoader2(display, s, this);
        // English sizes are used until refreshPage knows the book's language.
        zoomLevels = skin.getFontSizes("en");
        initLayout();
        createViews();
        this.selectionManager = new AutoFlipDialog(this);
        this.overviewManager = new BookInfoDialog(this);
    }

    /**
     * Lays out two rows: the scrolled device screen filling the window and the slider bar below
     * it. kindleScreen is the scroller's content, so the device frame scrolls once the window is
     * smaller than getScrollMinSize.
     */
    private void initLayout()
    {
        MigLayout layout = new MigLayout();
        layout.setLayoutConstraints("fill,  novisualpadding, gap 0 0, ins 0");
        setLayout(layout);
        this.scroller = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        this.scroller.setLayoutData(" grow, wrap, shpx 200, shpy 200");
        createScreen();
        this.scroller.setContent(kindleScreen);
        this.scroller.setMinSize(getScrollMinSize());
        this.scroller.setExpandHorizontal(true);
        this.scroller.setExpandVertical(true);
        // Each vertical scroll step becomes ten times the platform default; requests 33 and 34
        // move by five of these enlarged steps.
        this.scroller.getVerticalBar().setIncrement(this.scroller.getVerticalBar().getIncrement() * 10);
        createSlider();
        shell.layout();
        // pack sizes the shell to the preferred size of everything built above.
        shell.pack();
    }

    /**
     * Stacks the three rows of the device frame in kindleScreen; the page row sits between the top
     * and storage bars.
     */
    private void createScreen()
    {
        this.kindleScreen = new Composite(scroller, SWT.NONE);
        this.kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill"));
        // row 1
        createTopBar();
        // row 2
        createButtons();
        // row 3
        createStorageBar();
        this.kindleScreen.layout();
        this.kindleScreen.pack();
        return;
    }

    /**
     * Re-applies the page height and top bar visibility for the current profile. While
     * initialLayout is true, the keyboard and dx profiles show the top bar when a book is open and
     * every other profile hides it; afterwards only dx keeps it. Each branch installs a layout
     * with hidemode 3, so hidden rows take no space.
     */
    void refreshPageLayout()
    {
        Size size = getPageSize();
        if (this.initialLayout)
        {
            if ( skin == DeviceProfiles.keyboardProfile
                 || skin == DeviceProfiles.dxProfile)
            {
                this.topBar.setVisible(hasBook());
            }
            else
            {
                this.topBar.setVisible(false);
            }
            this.kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill, hidemode 3"));
            // The trailing ! makes MigLayout treat the width and height as fixed, so the page area
            // does not follow the window.
            this.viewHolder.setLayoutData("w " + size.width + "!, h " + size.height + "!");
        }
        else
        {
            if (skin == DeviceProfiles.dxProfile)
            {
                this.topBar.setVisible(hasBook());
                this.kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill, hidemode 3"));
                this.viewHolder.setLayoutData("w " + size.width + "!, h " + size.height + "!");
            }
            else
            {
                this.topBar.setVisible(false);
                this.kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill, hidemode 3"));
                // After the first layout the keyboard profile hides its top bar, which
                // createTopBar fixed at 34 pixels, and adds 34 to the page height, e.g. a page
                // height of 600 becomes a fixed 634.
                if (skin == DeviceProfiles.keyboardProfile)
                    this.viewHolder.setLayoutData("w " + size.width + "!, h " + (size.height + 34) + "!");
                else
                    this.viewHolder.setLayoutData("w " + size.width + "!, h " + (size.height ) + "!");
            }
        }
        this.kindleScreen.layout();
        this.kindleScreen.pack();
    }

    /**
     * Builds the middle row: left arrow, page column, right arrow. The arrows send requests 18 and
     * 19, the same ids hasNavArrows checks with canScrollTable, and stay hidden until
     * updateNavArrows shows them.
     */
    private void createButtons()
    {
        pageWithArrows = new Composite(kindleScreen, SWT.NONE);
        pageWithArrows.setLayout(new MigLayout("gap 0 0, ins 0, fill"));
        pageWithArrows.setLayoutData("grow, wrap");
        leftArrow = new Button(pageWithArrows, SWT.PUSH);
        leftArrow.setText("<");
        leftArrow.setLayoutData("grow");
        leftArrow.setVisible(false);
        leftArrow.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    sendRequest(18);
                }
            });
        // Created between the two buttons so MigLayout places the page column between them.
        createPage();
        rightArrow = new Button(pageWithArrows, SWT.PUSH);
        rightArrow.setText(">");
        rightArrow.setVisible(false);
        rightArrow.setLayoutData("grow");
        rightArrow.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    sendRequest(19);
                }
            });
        this.pageWithArrows.layout();
        this.pageWithArrows.pack();
    }

    /**
     * Builds the page column: top margin, fixed size viewHolder, bottom margin and progress row.
     * viewHolder uses hidemode 3, so among the views createViews stacks in it only the visible one
     * takes space.
     */
    private void createPage()
    {
        this.pageComposite = new Composite(pageWithArrows, SWT.NONE);
        this.pageComposite.setLayout(new MigLayout("gap 0 0, ins 0, fill, wrap"));
        this.pageComposite.setLayoutData("w " + getPageSize().width + "!");
        createTopMargin();
        this.viewHolder = new Composite(pageComposite, SWT.NONE);
        this.viewHolder.setLayoutData("w " + getPageSize().width + "!, h " + getPageSize().height + "!");
        this.viewHolder.setLayout(new MigLayout(" hidemode 3, gap 0 0, ins 0, fill"));
        this.viewHolder.pack();
        this.viewHolder.layout();
        createBottomMargin();
        createProgressBar();
        this.pageComposite.layout();
        this.pageComposite.pack();
    }

    /**
     * Creates every view as a child of viewHolder. Only bookView starts visible and becomes
     * currentView; the rest stay hidden until switchView shows one of them.
     */
    private void createViews()
    {
        this.bookView = new BookView(shell, viewHolder, this);
        this.currentView = this.bookView;
        this.bookView.setVisible(true);
        this.bookView.initialize();
        this.pageView = new PageCanvas(viewHolder, this, this.renderer);
        this.pageView.setVisible(false);
        this.historyView = new HistoryPanel(viewHolder, this);
        this.historyView.setVisible(false);
        this.contentsView = new ArticleListPanel(viewHolder, this);
        this.contentsView.setVisible(false);
        this.sidebar = new SearchResultsPanel(viewHolder, this);
        this.sidebar.setVisible(false);
        this.popupView = new PopupView(viewHolder, this);
        this.popupView.setLayoutData("grow");
        this.popupView.setVisible(false);
        this.viewHolder.layout();
        this.viewHolder.pack();
    }

    /**
     * Updates the slider, labels and percentages through updatePageInfo, so a book must be open.
     * paperwhiteProfile then hides the bottom row and ticks, while other profiles show them and
     * repaint the ticks; the arrows follow last.
     */
    public void refreshStatusBar()
    {
        updatePageInfo();
        if (skin == DeviceProfiles.paperwhiteProfile)
        {
            this.progressMarks.setVisible(false);
            this.bottomBar.setVisible(false);
        }
        else
        {
            this.progressMarks.setVisible(true);
            this.bottomBar.setVisible(true);
            this.progressMarks.redraw();
        }
        updateNavArrows();
    }

    /**
     * Builds the top row, hidden at first. Its painter draws the truncated title at x 54 and three
     * status icons placed back from the bar's right edge; a 600 pixel bar puts them at x 510, 477
     * and 447.
     */
    private void createTopBar()
    {
        this.topBar = new Composite(kindleScreen, SWT.NONE);
        MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
        topBar.setLayout(layout);
        topBar.setLayoutData("growx, h 34!, wrap");
        topBar.layout();
        topBar.pack();
        topBar.setVisible(false);
        topBar.setBackgroundImage(SwtUtils.loadImage("images/TopBar_MidTexture.gif", topBar.getDisplay()));
        topBar.addPaintListener(new PaintListener()
            {
                
                @Override
                public void paintControl(PaintEvent event)
                {
                    // paperwhiteProfile gets no painted top bar content.
                    if ( skin == DeviceProfiles.paperwhiteProfile )
                        return;
                    GC _gc = event.gc;
                    SwtGraphics g = new SwtGraphics(_gc);
                    AbstractTextFont font = (AbstractTextFont) fontEngine.createFont("SansSerif-aa",16 , true,
                            false, false);
                    g.setFont(font);
                    // The room for the title depends on rotation; StringTruncator shortens the
                    // title to that width in the chosen font.
                    Integer offset = skin.getTitleWidth(rotated);
                    String title = StringTruncator.truncate(textRenderer.getUpdatedTitle(), font, offset.intValue());
                    if(bookReader != null && bookReader.getBookInfo().getTitle() != null)
                    g.drawChars(title.toCharArray(), 0, title.length(), 54, 9, offset.intValue());
                    Image imgBattery = SwtUtils.loadImage("images/Battery.gif", topBar.getDisplay());
                    Bitmap imgBatteryRen = new ImageDrawable(imgBattery, imgBattery.getBounds().x, imgBattery.getBounds().y);
                    g.drawImage(imgBatteryRen, (topBar.getBounds().width-54-36), 9);
                    Image imgFC = SwtUtils.loadImage("images/fullConnectivity.gif", topBar.getDisplay());
                    Bitmap imgFCRen = new ImageDrawable(imgFC, imgFC.getBounds().x, imgFC.getBounds().y);
                    g.drawImage(imgFCRen, (topBar.getBounds().width-54-69), 9);
                    Image img3G = SwtUtils.loadImage("images/3G.gif", topBar.getDisplay());
                    Bitmap img3GRen = new ImageDrawable(img3G, img3G.getBounds().x, img3G.getBounds().y);
                    g.drawImage(img3GRen, (topBar.getBounds().width-54-99), 9);
                }
         });
    }

    private void createTopMargin()
    {
        // Empty growing row above the page; applyBackground sets its colour.
        topMargin = new Composite(pageComposite, SWT.NONE);
        topMargin.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
        topMargin.setLayoutData("grow");
    }

    private void createBottomMargin()
    {
        // Empty growing row below the page; applyBackground sets its colour.
        bottomMargin = new Composite(pageComposite, SWT.NONE);
        bottomMargin.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
        bottomMargin.setLayoutData("grow");
    }

    /**
     * Builds the bottom row: percentage on the left, location range in the middle, last location
     * on the right, and the tick strip spanning all three under them. Packing with these
     * placeholder texts sets the label widths; updatePositionText replaces the texts once a book
     * is open. The row stays hidden until a book opens.
     */
    private void createProgressBar()
    {
        bottomBar = new Composite(pageComposite, SWT.NONE);
        MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
        bottomBar.setLayout(layout);
        bottomBar.setLayoutData("growx, h 21!");
        barPercentLabel = new Label(bottomBar, SWT.LEFT);
        barPercentLabel.setText("100%");
        barPercentLabel.setLayoutData("growx");
        locationLabel = new Label(bottomBar, SWT.CENTER);
        locationLabel.setText(SWTReader.getKprMessages().getString("locations") + " 100000 - 100000");
        locationLabel.setLayoutData("growx");
        maxLabel = new Label(bottomBar, SWT.RIGHT);
        maxLabel.setText("100000");
        maxLabel.setLayoutData("growx, wrap");
        createProgressMarks();
        bottomBar.layout();
        bottomBar.pack();
        bottomBar.setVisible(false);
    }
    
    /**
     * Shows the location range of the current page by mapping the start and end file positions to
     * locations. The end is raised to the start when it maps lower, so start 120 and end 118
     * display as 120 - 120.
     */
    public void updateLocationLabel()
    {
        int start = bookReader.getLocationForPosition(bookReader.getCurrentStartPosition());
        int end = bookReader.getLocationForPosition(bookReader.getCurrentEndPosition());
        end = start > end ? start : end ; 
        locationLabel.setText(SWTReader.getKprMessages().getString("locations") + " " + start + " - " + end);
    }

    /**
     * Builds the strip under the bottom labels, eight pixels high and spanning all three columns.
     */
    private void createProgressMarks()
    {
        progressMarks = new Composite(bottomBar, SWT.NONE);
        progressMarks.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
        progressMarks.setLayoutData("growx, spanx 3, h" + " 8");
        progressMarks.pack();
        progressMarks.layout();
        progressMarks.addPaintListener(new PaintListener()
            {
                public void paintControl(PaintEvent e)
                {
                    // Paints a light gray background, an outline five pixels high, a line whose
                    // length is the end position's share of the width, and a short tick per table
                    // of contents position. With max position 5000 and a 300 pixel strip, end 2500
                    // gives a 150 pixel line and a TOC entry at 1000 a tick at x 60.
                    GC g = e.gc;
                    g.setBackground(SwtUtils.LIGHT_GRAY);
                    g.fillRectangle(0, 0, progressMarks.getBounds().width, progressMarks.getBounds().height);
                    g.drawRoundRectangle(0, 0, progressMarks.getBounds().width - 1, 5, 3, 2);
                    g.drawRectangle(0, 2, (int) ((double) bookReader.getCurrentEndPosition() / bookReader.getMaxPosition() * progressMarks.getBounds().width),
                            1);
                    if (tocPositions != null)
                    {
                        for (Integer k : tocPositions)
                        {
                            g.drawRectangle((int) ((double) k / bookReader.getMaxPosition() * progressMarks.getBounds().width),
                                    2, 1, 2);
                        }
                    }          
                }
            });
    }

    
    /**
     * Switches the device profile and re-renders the open book in it. A book that cannot render in
     * the requested profile triggers a warning and a fall back to paperwhiteProfile. A profile
     * without a reader makes findOpenableSkin pick another, for which setSkin calls itself, or an
     * error is shown when none is found. A real change sets DPI and font mode, applies the
     * profile, lets BookRenderManager move rendering across and takes the new reader. Changed or
     * not, it then updates the title, fallback font, zoom and layout.
     */
    public void setSkin(ReaderPage newSkin) {
		if (skin != newSkin) {
			ReaderPage previousSkin = skin;
			ReaderPage originalSkin = null;

			skin = newSkin;

			BookRenderManager renderManager = BookRenderManager.getInstance();
			if (hasBook() && !renderManager.isSupported(skin)) {

				swtReader
						.showWarningMessage(
								SWTReader
										.getKprMessages()
										.getString(
												"book_unsupported_in_devicemode")
										+ " : "
										+ DeviceProfiles.paperwhiteProfile
												.getName(), "");
				// The requested profile is kept so its menu check can be cleared below, since skin
				// now holds the fallback.
				originalSkin = skin;
				skin = DeviceProfiles.paperwhiteProfile;
			}
			if (hasBook() && (renderManager.getReader(skin) == null)) {
				ReaderPage otherSkin = findOpenableSkin();
				if (otherSkin != null) {
					if (skin == DeviceProfiles.iphoneProfile
							|| skin == DeviceProfiles.ipadProfile)
						swtReader
								.showErrorMessage(
										SWTReader
												.getKprMessages()
												.getString(
														"unable_to_open_in_iphone_ipad")
												+ ", "
												+ SWTReader
														.getKprMessages()
														.getString(
																"opening_book_in_view")
												+ " : "
												+ otherSkin.getName(), "");
					else if (skin == DeviceProfiles.dxProfile
							|| skin == DeviceProfiles.keyboardProfile)
						swtReader
								.showErrorMessage(
										SWTReader
												.getKprMessages()
												.getString(
														"unable_to_open_in_kindle_kindledx")
												+ ", "
												+ SWTReader
														.getKprMessages()
														.getString(
																"opening_book_in_view")
												+ " : "
												+ otherSkin.getName(), "");
					else
						swtReader.showErrorMessage(SWTReader.getKprMessages()
								.getString("unable_to_open_in_android")
								+ ", "
								+ SWTReader.getKprMessages().getString(
										"opening_book_in_view") + " : "
								+ otherSkin.getName(), "");
					// The recursive call runs the whole switch for otherSkin; this call then
					// continues with skin as that call left it.
					setSkin(otherSkin);
				} else {
					if (skin == DeviceProfiles.iphoneProfile
							|| skin == DeviceProfiles.ipadProfile)
						swtReader.showErrorMessage(SWTReader.getKprMessages()
								.getString("unable_to_open_in_iphone_ipad"),
								"");
					else if (skin == DeviceProfiles.dxProfile
							|| skin == DeviceProfiles.keyboardProfile)
						swtReader.showErrorMessage(SWTReader.getKprMessages()
								.getString("unable_to_open_in_kindle_kindledx"),
								"");
					else
						swtReader.showErrorMessage(SWTReader.getKprMessages()
								.getString("unable_to_open_in_android"), "");
				}
			}
			if (skin != previousSkin) {
				// Leaving maxProfile, whose library lives in bookView, makes the page view the
				// visible view.
				if (previousSkin == DeviceProfiles.maxProfile) {
					bookView.setVisible(false);
					currentView = pageView;
					pageView.setVisible(true);
				}
				// DPI and font mode are set before the skin is applied and the renderer switched,
				// so that the refresh uses the new settings.
				FreeTypeFontManager.getInstance().setDPI(skin.getDpi());
				fontEngine.setMode(skin);
				applySkin();
				// zoomIndex is passed so the new profile's reader starts at the same zoom step.
				renderManager.switchSkin(previousSkin, skin, this.zoomIndex);
				bookReader = renderManager.getReader(skin);

				if (bookReader != null) {
					this.pageView.setBookReader(this.bookReader, true);
					overviewManager.refresh();
				}
				pageView.setSkin(skin);
				refreshCurrentPage();
				// The zoom menu gets one entry per scale in the table refreshPage just loaded.
				swtReader.viewMenu.setZoomLevelCount(zoomLevels.length);
			}
			// Menu checks move from the old profile, and from the requested one when a fallback
			// replaced it, to the profile now in use.
			swtReader.getMenuBar().uncheckSkin(previousSkin);
			if (originalSkin != null)
				swtReader.getMenuBar().uncheckSkin(originalSkin);
			swtReader.getMenuBar().checkSkin(skin);
		}
		String inits = skin.getName() + " " + "Previewer";
		if (bookReader != null) {
			inits = inits + " - " + bookReader.getBookInfo().getTitle();

			String languageCode = LanguageTag.fromLCID(bookReader
					.getLanguageCode());
			fontEngine.setFallbackFamily(languageCode);
			// Reflowable books jump to the profile's default zoom step; fixed layout books get
			// Theme.normalTheme instead.
			if (!this.fixedLayout)
				zoomTo(skin.getDefaultZoomLevel());
			else
				showPosition(Theme.normalTheme);
		}
		shell.setText(inits);
		fontEngine.setFamily(skin.getFontName());
		// The device is reported to metrics only while a book is open.
		if(hasBook()) 
		MetricsReporter.setDevice(skin.getModelCode());
		refreshLayout();
	}

    /**
     * Brings window, bars, menus and page size in line with the profile, rotation and book.
     * Profiles that cannot rotate clear rotated first. With a book open it refreshes page key
     * direction, display mode, view menu states, the navigation menu and the slider range; without
     * one the view menu options are disabled. It then sizes the shell to the profile's window,
     * fixes or frees the page size, keeps the window on screen, re-applies the current view and
     * page layout, and packs.
     */
    private void refreshLayout()
    {
        if (!skin.isRotatable())
        {
            rotated = false;
        }
        if (hasBook())
        {
            MenuAction.swapPageKeys(bookReader.isRightToLeft());
            swtReader.updateKeyBindings();
            updateDisplayMode();
            // Rotation is offered only when the profile can rotate and the book does not fix an
            // orientation.
            swtReader.viewMenu.setRotateEnabled(skin.isRotatable() && orientation.equals(Orientation.UNDEFINED));
            swtReader.viewMenu.setFixedLayoutOptionsEnabled(getSkin() == DeviceProfiles.paperwhiteProfile && fixedLayout );
            swtReader.viewMenu.setDisplayModeEnabled(getSkin().isFixedLayout());
            swtReader.navigationMenu.refresh();
            swtReader.navigationMenu.setBookReader(bookReader);
            slider.setMaximum(bookReader.getMaxPosition());
            MetricsReporter.setOrientation((rotated ? 1 : 0));
        }
        else
        {
            swtReader.viewMenu.setRotateEnabled(false);
            swtReader.viewMenu.setFixedLayoutOptionsEnabled(false);
            swtReader.viewMenu.setDisplayModeEnabled(false);
        }

        // Profiles without offset show no top, bottom or storage bars, and the bottom and storage
        // rows collapse to zero height.
        if (skin.isOffsetEnabled())
        {
            if ( skin==DeviceProfiles.dxProfile || (skin == DeviceProfiles.keyboardProfile && this.initialLayout))
            {
                this.topBar.setVisible(hasBook());
            }
            else
            {
                this.topBar.setVisible(false);
            }
            bottomBar.setLayoutData("growx, h 21!");
            storageBar.setLayoutData("growx, h 19!, wrap");
        }
        else
        {
            this.topBar.setVisible(false);
            bottomBar.setLayoutData("growx, h 0!");
            storageBar.setLayoutData("growx, h 0!, wrap");
        }
        applyBackground();
        Rectangle bounds = getShell().getBounds();
        Size windowSize = getWindowSize();
        shell.setBounds(bounds.x, bounds.y, windowSize.width, windowSize.height);
        // Resizable profiles let the page follow the window, with a 100 by 100 scroll minimum;
        // others pin the page to the profile size and the scroller to getScrollMinSize.
        if (skin.isResizable())
        {
            scroller.setMinSize(new Point(100, 100));
            pageComposite.setLayoutData("");
            viewHolder.setLayoutData("w " + getPageSize().width + ", h " + getPageSize().height);
        }
        else
        {
            scroller.setMinSize(getScrollMinSize());
            pageComposite.setLayoutData("w " + getPageSize().width + "!");
            viewHolder.setLayoutData("w " + getPageSize().width + "!, h " + getPageSize().height + "!");
        }
        int locationx = shell.getLocation().x;
        // A window that would run past the right edge of the monitor's client area is centred
        // horizontally, e.g. client width 1920, window width 800 and x 1500 gives x 560; the
        // window is then placed at the top of the screen.
        if (locationx > (shell.getMonitor().getClientArea().width - shell.getBounds().width))
        {
            locationx = shell.getMonitor().getClientArea().width / 2 - shell.getBounds().width / 2;
        }
        shell.setLocation(locationx, 0);
        // Each call writes a widget's width and height at INFO level.
        logBounds(viewHolder.getBounds(), "viewHolder", skin.getName());
        logBounds(pageComposite.getBounds(), "page", skin.getName());
        logBounds(pageWithArrows.getBounds(), "pageWithArrows", skin.getName());
        logBounds(scroller.getBounds(), "scroller", skin.getName());
        logBounds(kindleScreen.getBounds(), "kindleScreen", skin.getName());
        logBounds(shell.getBounds(), "shell", skin.getName());
        logBounds(leftArrow.getBounds(), "leftArrow", skin.getName());
        logBounds(rightArrow.getBounds(), "rightArrow", skin.getName());
        logBounds(topMargin.getBounds(), "topMargin", skin.getName());
        logBounds(bottomMargin.getBounds(), "bottomMargin", skin.getName());
        logBounds(shell.getMonitor().getBounds(), "clientArea", skin.getName());
        // Runs before refreshPageLayout so the current view re-applies its entry at the new size.
        restoreCurrentView();
        refreshPageLayout();
        pack();
        shell.layout();
    }

    /**
     * Re-applies the current entry to the current view so it renders again at the new size.
     * Skipped when the view has no entry, and on paperwhiteProfile when the open book has fixed
     * layout.
     */
    private void restoreCurrentView()
    {
        if (currentView.getCurrent() != null
                && (skin != DeviceProfiles.paperwhiteProfile || !bookReader.isFixedLayoutBook()))
            currentView.setCurrent(currentView.getCurrent());
    }

    /**
     * Called on window resize. Resizable profiles keep a minimum size and size viewHolder from
     * PageSizes.clampTo of the bounds read at the start; other profiles snap the window back to
     * the profile's window size. The current view is re-applied either way.
     */
    public void resizeShell()
    {
        Rectangle currentBounds = shell.getBounds();
        Size actualsize = getWindowSize();
        if (getSkin().isResizable())
        {

            // Resizable profiles keep the window at least 400 by 400. Both checks use the bounds
            // read before either resize, so a window that is both narrow and short gets only its
            // height fixed, at the old width.
            if (currentBounds.width < 400)
            {
                shell.setBounds(currentBounds.x, currentBounds.y, 400, currentBounds.height);
            }
            if (currentBounds.height < 400)
            {
                shell.setBounds(currentBounds.x, currentBounds.y, currentBounds.width, 400);
            }
            Rectangle clamped = PageSizes.clampTo(currentBounds);
            viewHolder.setLayoutData("grow, w " + clamped.width + ", h " + clamped.height);
        }
        else
        {
            shell.setBounds(currentBounds.x, currentBounds.y, actualsize.width, actualsize.height);
        }
        restoreCurrentView();
    }

    /**
     * Grayscale profiles colour every part of the device frame light gray, others white.
     */
    private void applyBackground()
    {
        Color bgcolor = getSkin().isGrayscale() ? SwtUtils.LIGHT_GRAY : SwtUtils.WHITE;
        topMargin.setBackground(bgcolor);
        bottomMargin.setBackground(bgcolor);
        barPercentLabel.setBackground(bgcolor);
        locationLabel.setBackground(bgcolor);
        maxLabel.setBackground(bgcolor);
        kindleScreen.setBackground(bgcolor);
        viewHolder.setBackground(bgcolor);
        storageBar.setBackground(bgcolor);
        pageComposite.setBackground(bgcolor);
        pageWithArrows.setBackground(bgcolor);
        leftArrow.setBackground(bgcolor);
        rightArrow.setBackground(bgcolor);
    }

    /**
     * Page size for the current profile and rotation; the profile's prepared state is passed along
     * too.
     */
    Size getPageSize()
    {
        return skin.getPageSize(rotated, skin.isPrepared());
    }

    Size getNominalSize()
    {
        return PageSizes.nominal(skin, rotated);
    }

    Size getWindowSize()
    {
        return PageSizes.window(skin, rotated);
    }

    /**
     * Smallest content size before the scroller shows bars: the nominal device size less 40 pixels
     * each way, so 600 by 800 gives 560 by 760.
     */
    Point getScrollMinSize()
    {
        Size nominal = getNominalSize();
        final int h = 40;
        final int v = 40;
        return new Point(nominal.width - h, nominal.height - v);
    }

    /**
     * Null until the first openBook creates the PageFlipper, so callers test it before resetting.
     */
    public PageFlipper getNoteManager()
    {
        return noteManager;
    }

    public SWTReader getSwtReader()
    {
        return swtReader;
    }

    public TitleResolver getRenderer()
    {
        return textRenderer;
    }

    public AutoFlipDialog getSelectionManager()
    {
        return this.selectionManager;
    }

    /**
     * Tears down the open book and returns to the empty layout; openBook calls it even when
     * nothing is open. Views are cleared and the page view shown, dialogs closed, transcoding
     * stopped, all readers closed and the temp directories removed, then bars and arrows hidden.
     * initialLayout is set so the layout calls at the end use the no-book rules.
     */
    void closeCurrentBook()
    {
        // Metrics are told only when a book was open.
        if (hasBook()){
          MetricsReporter.reportBookOpened();
        }
        closeViews();
        ensurePageVisible();
        selectionManager.close();
        swtReader.setBookReader(this.bookReader, false);
        overviewManager.close();
        setTranscodeMenuEnabled(false);
        pageView.reset();
        // transcodeTask is null unless a book with videos was opened.
        if (transcodeTask != null)
        {
            transcodeTask.stop();
        }
        BookRenderManager.getInstance().closeAll();
        // A directory left from an earlier close is retried first; if the current one cannot be
        // deleted now, it is kept for the next close, so at most one failed directory is carried
        // forward.
        if (pendingDeleteDir != null)
        {
            FileUtils.deleteRecursively(new File(pendingDeleteDir));
            pendingDeleteDir = null;
        }
        if (tempDir != null)
        {
            if (!FileUtils.deleteRecursively(new File(tempDir)))
            {
                pendingDeleteDir = tempDir;
            }
        }
        tempDir = null;
        bookReader = null;
        bottomBar.setVisible(false);
        topBar.setVisible(false);
        storageBar.setVisible(false);
        sliderBar.setVisible(false);
        updateNavArrows();
        pageView.redraw();
        if (swtReader.isAsin())
        {
            swtReader.getAsin().reset();
        }
        // Set before both layout calls so they take their initial branches.
        initialLayout = true;
        refreshPageLayout();
        refreshLayout();
        String initals = skin.getName() + " " + "Previewer";
        shell.setText(initals);
        swtReader.navigationMenu.getBookItem().setEnabled(false);
    }

    /**
     * Empties each view so nothing from the closed book stays on screen.
     */
    private void closeViews()
    {
        pageView.clear();
        popupView.clear();
        historyView.clear();
        contentsView.clear();
        sidebar.clear();
    }

    /**
     * Copies the book's orientation: landscape sets rotated, portrait clears it, and UNDEFINED
     * keeps the user's choice. Requires an open book.
     */
    void updateDisplayMode()
    {
        orientation = bookReader.getOrientation();
        switch (orientation)
        {
        case LANDSCAPE:
            rotated = true;
            break;
        case PORTRAIT:
            rotated = false;
            break;
        default:
            break;
        }
    }

    /**
     * Pushes the profile's font family into that profile's reader and has it re-render; does
     * nothing when the profile has no reader.
     */
    void applySkin()
    {
        BookReader reader = BookRenderManager.getInstance().getReader(skin);
        if (skin != null && reader != null)
        {
            reader.setFontFamily(skin.getFontName());
            reader.refresh();
        }
    }

    /**
     * Reloads the zoom table and re-applies the zoom step as a permanent change.
     */
    void refreshCurrentPage()
    {
        refreshPage(true);
    }

    /**
     * Chooses the zoom table and re-applies the stored zoom step. paperwhiteProfile with a MOBI_7
     * book uses DeviceProfiles.kindleScales; otherwise the profile's sizes for the book's language
     * apply, or English without a book. Font size changes are disabled for fixed layout books on
     * tablets and on paperwhiteProfile. The flag reaches setZoomLevel as its permanent argument.
     */
    void refreshPage(boolean refresh)
    {
        if (skin == DeviceProfiles.paperwhiteProfile && format != null && format == FileFormat.MOBI_7)
        {
            zoomLevels = DeviceProfiles.kindleScales;
        }
        else
            if (bookReader == null)
                zoomLevels = skin.getFontSizes("en");
            else
                zoomLevels = skin.getFontSizes(LanguageTag.fromLCID(bookReader.getLanguageCode()));
        if (bookReader != null)
        {
            if (fixedLayout && (skin.getKind() == DeviceType.TABLET || skin == DeviceProfiles.paperwhiteProfile))
            {
                swtReader.viewMenu.setFontSizeEnabled(false);
            }
            else
            {
                swtReader.viewMenu.setFontSizeEnabled(true);
            }
            // setZoomLevel clamps the stored step, so step 8 with a five entry table becomes 5.
            setZoomLevel(this.zoomIndex, refresh);
        }
    }

	/**
	 * Opens a book file in the current profile, taking a default profile and rotation from
	 * previewerstate.properties when no profile or only the library profile is active. It closes
	 * the previous book, unpacks into a fresh temp directory, detects the format, sets up
	 * BookRenderManager and takes the profile's reader. checkDeviceSupport may switch profiles
	 * through setSkin, which replaces bookReader. It then sets up transcoding, history, zoom,
	 * bars, slider, TOC ticks and title, renders with request 1, and tags the book's metrics
	 * category.
	 */
	void openBook(String path) throws BookFormatException, BookException {
		// The category starts at "0"; setupVideoTranscode and the content class checks below may
		// change it.
		MetricsReporter.bookCategory = "0";
		if (skin == null || skin == DeviceProfiles.maxProfile) {
			ReaderPage defaultSkin = readDefaultDeviceMode();
			rotated = readDefaultOrientation();
			swtReader.navigationMenu.clear();
			swtReader.navigationMenu.rebuild();
			setSkin(defaultSkin);
		}
		Shell activeShell = this.shell;
		closeCurrentBook();
		// tempDir is set before unpacking so closeCurrentBook can remove it later.
		tempDir = FileUtils.createTempDirectory();
		String fullPath = BookUnpacker.unpack(path, tempDir);

		this.format = FormatUtilities.getFileFormat(fullPath);
		ensurePageVisible();
		// the callbacks are not implemented.
		SearchListener readerContext = new SearchListener()
		{
			@Override
			public void onPage(Canvas2 imageBuffer, int pageIndex, boolean showPopupPosFlag)
			{
			}
			@Override
			public boolean onRange(int intX, int intY, int intRelatedImageTag)
			{
				return false;
			}
			@Override
			public void onWord(SearchResult pos)
			{
			}
		};
		BookRenderManager brm = BookRenderManager.getInstance();
		// The views' font factory and image loader are handed over, with a RenderListener for
		// render events.
		brm.initialize(activeShell, this.fontEngine, this.renderer, new RenderListener(), readerContext, fullPath, this.format);
		brm.open(fullPath, this.pageView);
		// Reader for the profile in use now; checkDeviceSupport may replace it.
		this.bookReader = brm.getReader(skin);
		this.pageView.setBookReader(bookReader, false);
		checkDeviceSupport();
		// Read after checkDeviceSupport, so the language comes from the reader of the profile
		// finally in use.
		String languageCode = LanguageTag.fromLCID(bookReader.getLanguageCode());
		fontEngine.setFallbackFamily(languageCode);
		this.pageView.setBookReader(bookReader, false);
		// The book's fixed layout flag picks between zooming and applying the normal theme
		// below.
		this.fixedLayout = bookReader.isFixedLayoutBook();
		this.orientation = bookReader.getOrientation();
		MenuAction.swapPageKeys(bookReader.isRightToLeft());
		swtReader.updateKeyBindings();
		// Transcoding is set up only when the book can render in the iphone profile, whose view
		// manager holds the video records.
		if (brm.supportsIos())
		{
			BookViewManager_Iphone viewManager = (BookViewManager_Iphone) brm.getReader(DeviceProfiles.iphoneProfile);
			setupVideoTranscode(viewManager);
		}
		else
		{
			setTranscodeMenuEnabled(false);
		}
		// A new note manager and empty history per book, so back navigation never returns into a
		// previous book.
		this.noteManager = new PageFlipper(this);
		viewHistory = new BoundedHistory();
		swtReader.setTitle(skin.getName() + " Previewer");
		swtReader.setBookReader(bookReader, true);
		// Called without refresh; the zoom or theme step below renders the page.
		refreshPage(false);
		if (!fixedLayout)
		{
			zoomTo(skin.getDefaultZoomLevel());
		}
		else
		{
			showPosition(Theme.normalTheme);
		}
		this.sliderBar.setVisible(true);
		this.bottomBar.setVisible(true);
		if (skin.isOffsetEnabled())
			this.topBar.setVisible(true);
		this.storageBar.setVisible(true);
		// The slider spans file positions 0 to the book's maximum.
		slider.setMaximum(bookReader.getMaxPosition());

		this.tocPositions = bookReader.getTocPositions();
		updatePageInfo();
		ensurePageVisible();
		this.textRenderer = new TitleResolver(bookReader.getBookInfo());
		this.topBar.redraw();
		// Request 1 goes to pageView.performAction without a refresh and then records the prior
		// entry in history.
		dispatchRequest(1, false);
		setZoomLevel(zoomIndex, false);
		redraw();
		// A book that fixes its orientation needs a full relayout for the rotation to take effect.
		if (!orientation.equals(Orientation.UNDEFINED))
			refreshLayout();
		String initals = skin.getName() + " " + "Previewer";
		if (bookReader != null)
			initals = initals + " - " + bookReader.getBookInfo().getTitle();
		shell.setText(initals);
		// From here on the layout methods use the rules for an open book.
		initialLayout = false;
		swtReader.navigationMenu.getBookItem().setEnabled(true);
		MetricsReporter.setDevice(this.skin.getModelCode());
		MetricsReporter.setOrientation((rotated ? 1 : 0));
		String bookTitle = TextUtils.sanitize(this.textRenderer.getUpdatedTitle());
		// Titles of 15 characters or more keep only their first 15, e.g. a 20 character title
		// loses its last 5.
		if (bookTitle.length() >= 15)
			bookTitle = bookTitle.substring(0, 15);
		MetricsReporter.title = bookTitle;
		// books are tagged into a category by their content class
		if (format == FileFormat.MASTER_MOBI || format == FileFormat.MOBI_8)
		{
			// Opened only to read metadata and closed below.
			HtmlBook htmlBookTemp = new HtmlBook(fullPath);
			String opfContentClassId = htmlBookTemp.getContentClass();
			// The class is trimmed and upper-cased in Locale.ENGLISH, so " comic " matches, and no
			// default locale such as Turkish can change how the i in CHILDREN is upper-cased.
			if (opfContentClassId != null && opfContentClassId.trim().toUpperCase(Locale.ENGLISH).equals("COMIC"))
			{
				MetricsReporter.bookCategory = "2";
			}
			else
				if (opfContentClassId != null && opfContentClassId.trim().toUpperCase(Locale.ENGLISH).equals("CHILDREN"))
				{
					MetricsReporter.bookCategory = "1";
				}
			if (htmlBookTemp.hasEmbeddedFont())
			{
				// An embedded font marks the book "3" only when no rule above moved the category
				// from "0".
				if (MetricsReporter.bookCategory == "0")
					MetricsReporter.bookCategory = "3";
			}
			htmlBookTemp.close();
		}
		this.overviewManager.refresh();
	}

    /**
     * Reads DEFAULT_ORIENTATION from previewerstate.properties in the working directory; only the
     * value "1" means rotated. A missing or unreadable file, a missing key and any other value all
     * give false.
     */
    private boolean readDefaultOrientation()
    {
        String filename = "previewerstate.properties";
        String location = System.getProperty("user.dir") + File.separator + filename;
        File file = new File(location);
        Properties prop = new Properties();
        if (file.exists())
        {
            try
            {
                FileInputStream in = new FileInputStream(location);
                prop.load(in);
                in.close();
            }
            catch (FileNotFoundException e)
            {
                logger.info("[File Not Found Exception] unable to find " + filename + " file");
            }
            catch (IOException e)
            {
                logger.info("[IOException ] unable to load from " + filename + " file");
            }
        }
        String propValue = prop.getProperty("DEFAULT_ORIENTATION");
        if (propValue == null)
        {
            return false;
        }
        else if (propValue.equals("1"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reads DEFAULT_DEVICE_MODE from the same file as an index into the seven profiles below. A
     * missing key makes parseInt throw NumberFormatException, so it, a non-number and anything
     * outside 0 to 6 fall back to index 2, paperwhiteProfile; "7" and "-1" give paperwhiteProfile,
     * "5" gives iphoneProfile.
     */
    private ReaderPage readDefaultDeviceMode()
    {
        ReaderPage[] devices = { DeviceProfiles.fireProfile, DeviceProfiles.fireHdProfile, DeviceProfiles.paperwhiteProfile, DeviceProfiles.keyboardProfile,
                DeviceProfiles.dxProfile, DeviceProfiles.iphoneProfile, DeviceProfiles.ipadProfile };
        int defaultDeviceMode = 2;// default paperwhite
        String filename = "previewerstate.properties";
        String location = System.getProperty("user.dir") + File.separator + filename;
        File file = new File(location);
        Properties prop = new Properties();
        if (file.exists())
        {
            try
            {
                FileInputStream in = new FileInputStream(location);
                prop.load(in);
                in.close();
            }
            catch (FileNotFoundException e)
            {
                logger.info("[File Not Found Exception] unable to find " + filename + " file");
            }
            catch (IOException e)
            {
                logger.info("[IOException ] unable to load from " + filename + " file");
            }
        }
        String propValue = prop.getProperty("DEFAULT_DEVICE_MODE");
        int index;
        try
        {
            index = Integer.parseInt(propValue);
        }
        catch (NumberFormatException e)
        {
            index = defaultDeviceMode;
        }
        if ( index < 0 || index >= devices.length )
            index = defaultDeviceMode;
        return devices[index];
    }

    /**
     * Tries paperwhiteProfile, fireProfile, keyboardProfile and ipadProfile in that order and
     * returns the first that is supported and already has a reader, or null when none does.
     */
    ReaderPage findOpenableSkin()
    {
        BookRenderManager mgr = BookRenderManager.getInstance();
        if ( mgr.isSupported(DeviceProfiles.paperwhiteProfile) )
        {
            if (mgr.getReader(DeviceProfiles.paperwhiteProfile) != null)
                return DeviceProfiles.paperwhiteProfile;
        }
        if ( mgr.isSupported(DeviceProfiles.fireProfile))
        {
            if (mgr.getReader(DeviceProfiles.fireProfile) != null)
                return DeviceProfiles.fireProfile;
        }
        if ( mgr.isSupported(DeviceProfiles.keyboardProfile))
        {
            if (mgr.getReader(DeviceProfiles.keyboardProfile) != null)
                return DeviceProfiles.keyboardProfile;
        }
        if ( mgr.isSupported(DeviceProfiles.ipadProfile))
        {
            if (mgr.getReader(DeviceProfiles.ipadProfile) != null)
                return DeviceProfiles.ipadProfile;
        }
        return null;
    }

    /**
     * checks the support of the book for that particular mode of rendering
     * else sets next supported mode as default
     */
    void checkDeviceSupport()
    {
        // A profile the book cannot render in is left for paperwhiteProfile first. The profile
        // then in use is checked against the capability for its family (supportsIos,
        // supportsKindle, supportsTouch or supportsAndroid); on failure findOpenableSkin picks a
        // replacement with a warning, or an error is shown and the profile kept.
        BookRenderManager renderManager = BookRenderManager.getInstance();
        if (!renderManager.isSupported(skin))
        {
            BookReader reader = renderManager.getReader(skin);
            if (reader != null)
            {
                // Drawing in the unsupported profile's reader is turned off before the switch.
                reader.setDrawEnabled(false);
            }
            swtReader.showWarningMessage(SWTReader.getKprMessages().getString("book_unsupported_in_devicemode") + " : " + DeviceProfiles.paperwhiteProfile.getName(), "");
            setSkin(DeviceProfiles.paperwhiteProfile);
        }
        if ( skin == DeviceProfiles.iphoneProfile || skin == DeviceProfiles.ipadProfile )
        {
            if(!renderManager.supportsIos())
            {
                ReaderPage otherSkin = findOpenableSkin();
                if ( otherSkin != null )
                {
                    swtReader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_iphone_ipad") + ", "
                                                 + SWTReader.getKprMessages().getString("opening_book_in_view") + " : " + otherSkin.getName(), "");
                    setSkin(otherSkin);
                }
                else
                    swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_iphone_ipad"), "");
            }
        }
        else if ( skin == DeviceProfiles.dxProfile || skin == DeviceProfiles.keyboardProfile )
        {
            if(!renderManager.supportsKindle())
            {
                ReaderPage otherSkin = findOpenableSkin();
                if ( otherSkin != null )
                {
                    swtReader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_kindle_kindledx") + ", "
                                                 + SWTReader.getKprMessages().getString("opening_book_in_view") + " : " + otherSkin.getName(), "");
                    setSkin(otherSkin);
                }
                else
                    swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_kindle_kindledx"), "");
            }
        }
        else if ( skin == DeviceProfiles.paperwhiteProfile )
        {
            if(!renderManager.supportsTouch())
            {
                ReaderPage otherSkin = findOpenableSkin();
                if ( otherSkin != null )
                {
                    swtReader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_touch") + ", "
                                                 + SWTReader.getKprMessages().getString("opening_book_in_view") + " : " + otherSkin.getName(), "");
                    setSkin(otherSkin);
                }
                else
                    swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_touch"), "");
            }
        }
        else
        {
            // Every profile not named in the branches above is checked with supportsAndroid.
            if(!renderManager.supportsAndroid())
            {
                ReaderPage otherSkin = findOpenableSkin();
                if ( otherSkin != null )
                {
                    swtReader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_android") + ", "
                                                 + SWTReader.getKprMessages().getString("opening_book_in_view") + " : " + otherSkin.getName(), "");
                    setSkin(otherSkin);
                }
                else
                    swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_android"), "");
            }
        }
    }

    /**
     * Gathers the book's video records into source-videos under the temp directory and queues each
     * for transcoding into transcoded-videos. Books with videos are tagged category "4" and get
     * the transcode menu; others have it disabled. The manager, its jobs and the page markers are
     * created only when mkdir makes the source directory.
     */
    private void setupVideoTranscode(BookViewManager_Iphone reader)
    {
    	ProgressForwarder progressForwarder = new ProgressForwarder(this);
        transcodeListener = new FfmpegSettingsDialog(this);

        // Both folders live in tempDir, so closeCurrentBook deletes them with the book.
        String sourcePath = tempDir + File.separator + "source-videos" + File.separator;
        String transcodedPath = tempDir + File.separator + "transcoded-videos" + File.separator;

        int[] videoIndices = reader.getVideoRecIndices(sourcePath);
        if (videoIndices.length > 0)
        {
            MetricsReporter.bookCategory = "4";
        	
            File sourceDir = new File(sourcePath);
            if (sourceDir.mkdir())
            {
                // Automatic transcoding follows swtReader.transcodeAutomatically parsed by
                // Boolean.parseBoolean, so only "true" in any letter case turns it on.
                transcodeTask = new TranscodeManager(reader, shell, transcodeListener,
                                                     Boolean.parseBoolean(swtReader.transcodeAutomatically),
                                                     PlatformManager.getInstance().getFfmpegPath());
                reader.setTranscodeManager(transcodeTask);
                transcodeTask.setProgressListener(progressForwarder);
                // Each record is downloaded to obtain a media id, which is stored on the reader
                // and paired with the record index as one transcode job.
                for (int index = 0; index < videoIndices.length; ++index)
                {
                    long mediaId = reader.downloadVideo(videoIndices[index]);
                    reader.putMediaId(videoIndices[index], mediaId);
                    transcodeTask.addJob(videoIndices[index], mediaId);
                }
                // Markers pair the record indices with the reader's video tag positions.
                setPageMarkers(videoIndices, reader.getVideoTagPositions());
            }

            File transcodedDir = new File(transcodedPath);
            transcodedDir.mkdir();

            transcodeTask.start();

            setTranscodeMenuEnabled(true);
        }
        else
        {
            setTranscodeMenuEnabled(false);
        }
    }

    /**
     * Turns the transcode menu and its menu bar item on or off. Enabling also turns on the first
     * three items and sets the check of item 2, the automatic transcoding toggle, from
     * transcodeAutomatically; disabling leaves the items' own states untouched.
     */
    private void setTranscodeMenuEnabled(boolean isEnabled)
    {
        swtReader.getMenuBar().getTranscodeMenu().setEnabled(isEnabled);
        swtReader.getMenuBar().getTranscodeMenuItem().setEnabled(isEnabled);

        if (isEnabled)
        {
            //enable menu items by index
            swtReader.getMenuBar().getTranscodeMenu().getItem(0).setEnabled(isEnabled);
            swtReader.getMenuBar().getTranscodeMenu().getItem(1).setEnabled(isEnabled);
            swtReader.getMenuBar().getTranscodeMenu().getItem(2).setEnabled(isEnabled);

            //set auto transcode enabled value
            MenuItem autoTranscode = swtReader.getMenuBar().getTranscodeMenu().getItem(2);
            autoTranscode.setSelection(Boolean.parseBoolean(swtReader.transcodeAutomatically));
        }
    }

    /**
     * Keeps a status dialog built from the video records and positions and enables item 1 of the
     * transcode menu.
     */
    private void setPageMarkers(int[] recordIndices, int[] videoPositions)
    {
        transcodeResults = new TranscodeStatusDialog(recordIndices, videoPositions);
        swtReader.getMenuBar().getTranscodeMenu().getItem(1).setEnabled(true);
    }

    /**
     * Builds the slider row below the screen: percent label, slider and location label sharing
     * width 10 to 70 to 20. The slider starts at 0 to 100 and hidden; openBook shows it, and
     * openBook and refreshLayout set its maximum to the book's end position.
     */
    private void createSlider()
    {
        this.sliderBar = new Composite(this, SWT.BORDER);
        sliderBar.setLayoutData("growx, h 25!, wrap");
        MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
        sliderBar.setLayout(layout);

        sliderPercentLabel = new Label(sliderBar, SWT.CENTER);
        sliderPercentLabel.setText("100%");
        sliderPercentLabel.setLayoutData("growx 10");
        slider = new Slider(sliderBar, SWT.NONE);
        slider.setMinimum(0);
        slider.setMaximum(100);
        slider.setIncrement(1);
        slider.setPageIncrement(1);
        slider.setLayoutData("growx 70");
        slider.setEnabled(true);
        sliderLocationLabel = new Label(sliderBar, SWT.CENTER);
        sliderLocationLabel.setLayoutData("growx 20");
        sliderLocationLabel.setText("loc 10000 - 10000");
        sliderBar.layout();
        slider.addSelectionListener(new SelectionListener()
            {
                @Override
				public void widgetDefaultSelected(SelectionEvent e)
                {
                }

                @Override
				public void widgetSelected(SelectionEvent e)
                {
                    try
                    {
                        // Arrow and page keys on the slider become requests 7 and 8; a drag or
                        // track click jumps through request 16 to the chosen position.
                        if ((e.detail == SWT.ARROW_DOWN) || (e.detail == SWT.PAGE_DOWN))
                        {
                            sendRequest(7);
                        }
                        else
                            if ((e.detail == SWT.ARROW_UP) || (e.detail == SWT.PAGE_UP))
                            {
                                sendRequest(8);
                            }
                            else
                            {
                                Slider bar = (Slider) e.widget;
                                int location = bar.getSelection();
                                if (PreviewerComposite.this.bookReader.isRightToLeft())
                                {
                                    // Slider positions run backwards when the book reads right
                                    // to left, so the raw selection is mirrored against the end
                                    // position before it becomes a file location; e.g. end 5000
                                    // and selection 1200 gives location 3800. updatePageInfo
                                    // applies the same mirror in the other direction.
                                    location = bookReader.getMaxPosition() - location;
                                }
                                handleRequest(16, SwtUtils.mapOf("FileLocKey", location));
                            }
                    }
                    catch (Exception e1)
                    {
                        // Exceptions from navigation are logged and not rethrown, so the listener
                        // stays attached and the slider keeps working.
                        logger.log(Level.WARNING, "Rendering library error while rendering page", e1);
                    }
                    // Focus goes back to the page view after each slider event.
                    PreviewerComposite.this.pageView.setFocus();
                }
            });
        sliderBar.setVisible((false));
    }

    /**
     * Refreshes the slider and both label rows from the reader's positions; requires an open book.
     * The slider value is mirrored for right to left books, e.g. max 8000 and shown position 2000
     * give slider 6000. The slider label shows the start location and the location of the book's
     * end.
     */
    void updatePageInfo()
    {
        int showLoc = bookReader.getCurrentStartPosition();
        if (!bookReader.canGoNext())
        {
            showLoc = bookReader.getMaxPosition();
        }
        else
            if (!bookReader.canGoPrevious())
            {
                // A reader that can go forward but not back shows position 0; one that cannot go
                // forward shows the end position.
                showLoc = 0;
            }
        this.sliderPercentLabel.setText(toPercent(showLoc) + "%");
        int slideLoc = showLoc;
        if (bookReader.isRightToLeft())
            slideLoc = bookReader.getMaxPosition() - showLoc;
        // The selection is written only when it differs from the slider's current value.
        if (this.slider.getSelection() != slideLoc)
        {
            this.slider.setSelection(slideLoc);
        }
        int start = bookReader.getCurrentStartPosition();
        int end = bookReader.getCurrentEndPosition();
        start = bookReader.getLocationForPosition(start);
        end = bookReader.getLocationForPosition(end);
        // The clamped end appears only in the log line below.
        end = start > end ? start : end;
        this.sliderLocationLabel.setText(start + " of " + bookReader.getLocationForPosition(bookReader.getMaxPosition()));
        logger.log(Level.INFO, " The start and End position are " + start + "-" + end + " Start and end File pos "
                + bookReader.getCurrentStartPosition() + "-" + bookReader.getCurrentEndPosition() + " Max File postion " + bookReader.getMaxPosition());
        updatePositionText(showLoc);
    }

    /**
     * The arrows follow hasNavArrows each time the status bar refreshes or a book closes.
     */
    private void updateNavArrows()
    {
        if (hasNavArrows())
        {
            leftArrow.setVisible(true);
            rightArrow.setVisible(true);
        }
        else
        {
            leftArrow.setVisible(false);
            rightArrow.setVisible(false);
        }
    }

    /**
     * paperwhite, iphone and ipad profiles never show the arrows; other profiles show them only
     * with an open book that can scroll its table by request 18 or 19.
     */
    public boolean hasNavArrows()
    {
        boolean singlePage = (skin == DeviceProfiles.iphoneProfile || skin == DeviceProfiles.ipadProfile || skin == DeviceProfiles.paperwhiteProfile);
        return singlePage ? false
                : hasBook()
                        && (bookReader.canScrollTable(18) || bookReader.canScrollTable(19));
    }

    /**
     * Sets a one-based zoom step as a permanent change.
     */
    public void zoomTo(int zoomLevels)
    {
        setZoomLevel(zoomLevels, true);
    }

    /**
     * Clamps a one-based step to 1 through zoomLevels.length, hands the zero-based index and its
     * scale to the page view, selects the menu entry and stores the step. With 8 scales, 0 becomes
     * step 1 using zoomLevels[0] and 10 becomes step 8 using zoomLevels[7].
     */
    public void setZoomLevel(int zoomLevel, boolean permanent)
    {
        if (zoomLevel < 1)
        {
            zoomLevel = 1;
        }
        if (zoomLevel > zoomLevels.length)
        {
            zoomLevel = zoomLevels.length;
        }
        this.pageView.setZoomIndex(getSkin(), zoomLevel - 1);
        this.pageView.setZoom(zoomLevels[zoomLevel - 1], permanent);
        swtReader.zoomMenu.select(zoomLevel);
        this.zoomIndex = zoomLevel;
    }

    /**
     * Asks the page view to show the content at the given index.
     */
    public void sendRequestText(String itemContentIndex)
    {
        pageView.showContent(itemContentIndex);
    }

    /**
     * Applies the theme to the page view and re-renders it.
     */
    public void showPosition(Theme representation)
    {
        pageView.applyTheme(representation, true);
    }

    public int getZoomLevel()
    {
        return zoomIndex;
    }

    /**
     * zoomIndex is one-based, so the initial step 3 returns zoomLevels[2].
     */
    public float getZoomFactor()
    {
        return zoomLevels[zoomIndex - 1];
    }

    public BookReader getBookReader()
    {
        return this.bookReader;
    }

    /**
     * A reader alone does not count; its book info must be present too.
     */
    public boolean hasBook()
    {
        return this.bookReader != null && this.bookReader.getBookInfo() != null;
    }

    public ReaderPage getSkin()
    {
       return skin; 
    }

    /**
     * Does nothing when the page view is already visible; otherwise switchView makes it the
     * current view.
     */
    public void ensurePageVisible()
    {
        if (pageView.isVisible())
            return;
        switchView(pageView);
    }

    // view switching

    private void navigatePage(int sek)
    {
        // Moves to a file position, first bringing the page view forward when another view is
        // showing.
        if (!pageView.isVisible())
        {
            ensurePageVisible();
        }
        pageView.goToLocation(sek);
    }

    private void showHistory()
    {
        // Shows the history view, packs it and reloads its entries.
        switchView(historyView);
        historyView.pack();
        historyView.refresh();
    }

    private void showSection(Indexer section, int index)
    {
        // Shows an index section in the contents view, starting at the given entry.
        switchView(contentsView);
        contentsView.showSection(section, index);
    }

    /**
     * Captures the current view's entry before switching to the search panel; with clearView it is
     * recorded so back navigation returns there. A null result set only switches the view.
     */
    public void showSearchResults(SearchResults resultsTitle, boolean clearView)
    {
        HistoryItem activeEntry = this.currentView.getCurrent();
        switchView(sidebar);
        sidebar.pack();
        if (resultsTitle != null)
            sidebar.showResults(resultsTitle);
        if (clearView)
            restoreView(activeEntry);
    }

    public void showSearch(SearchResults result)
    {
        showSearchResults(result, false);
    }

    /**
     * Static access to the panel the last createViews built.
     */
    public static SearchResultsPanel getSidebar()
    {
        return sidebar;
    }

    private void showPopup()
    {
        // Shows the popup view and opens it.
        switchView(popupView);
        popupView.open();
    }

    /**
     * Makes newView the only visible view, hiding bookView and the previous view first. The search
     * panel disables the history, rotate, fixed layout and display mode items; any other view
     * enables history and, with a book open, recomputes the view menu states as refreshLayout
     * does. The slider and bottom row show only while the page view is current.
     */
    private void switchView(Composite newView)
    {
        bookView.setVisible(false);
        ((Composite) currentView).setVisible(false);
        // newView must implement HistoryPosition, or this cast throws ClassCastException.
        currentView = (HistoryPosition) newView;
        ((Composite) currentView).setVisible(true);
        MenuItem historyItem = swtReader.navigationMenu.getHistoryItem();
        if (newView == sidebar)
        {
            if (historyItem != null)
            {
                historyItem.setEnabled(false);
            }
            swtReader.viewMenu.setRotateEnabled(false);
            swtReader.viewMenu.setFixedLayoutOptionsEnabled(false);
            swtReader.viewMenu.setDisplayModeEnabled(false);
        }
        else
        {
            if (historyItem != null)
            {
                historyItem.setEnabled(true);
            }
            if (hasBook())
            {
                swtReader.viewMenu.setRotateEnabled(skin.isRotatable() && orientation.equals(Orientation.UNDEFINED));
                swtReader.viewMenu.setFixedLayoutOptionsEnabled(getSkin() == DeviceProfiles.paperwhiteProfile && fixedLayout);
                swtReader.viewMenu.setDisplayModeEnabled(skin.isFixedLayout());
            }
        }
        ((Composite) currentView).pack();
        viewHolder.layout();
        sliderBar.setVisible(pageView.isVisible());
        bottomBar.setVisible(pageView.isVisible());
        newView.forceFocus();
    }

    /**
     * Closes the book and returns to the library: the profile becomes maxProfile, bookView
     * replaces the current view and is refreshed, and the menus are reset for having no book.
     */
    private void showLibrary()
    {
        closeCurrentBook();
        bookReader = null;
        setSkin(DeviceProfiles.maxProfile);
        skin = DeviceProfiles.maxProfile;
        ((Composite) currentView).setVisible(false);
        bookView.setVisible(true);
        bookView.refresh();
        swtReader.setBookReader(bookReader, false);
        swtReader.navigationMenu.clear();
        swtReader.navigationMenu.rebuild();
        swtReader.viewMenu.reset();
        swtReader.optionsMenu.reset();
        swtReader.optionsMenu.refresh();
    }

    /**
     * Pops the last recorded entry, shows its view and restores the entry there; does nothing when
     * history is empty.
     */
    private void goBackView()
    {
        if (!viewHistory.hasEntries())
            return;
        HistoryItem restore = viewHistory.pop();
        switchView((Composite) restore.getPosition());
        currentView.setCurrent(restore);
    }

    /**
     * With the page showing, a zoomed image goes back to the previous view and anything else goes
     * to the page; with the contents view showing the action goes there; other views ignore it.
     */
    private void handleNavigation(int action)
    {
        if (pageView.isVisible())
        {
            if (pageView.mode == PageCanvas.PageMode.ZOOM_IMAGE)
                goBackView();
            else
                pageView.handleAction(action);
        }
        else
        {
            if (contentsView.isVisible())
                contentsView.handleAction(action);
        }
    }

    /**
     * Records the entry captured before an action when the view now shows a different one, so back
     * navigation returns to where the user was. Actions that leave the entry unchanged add
     * nothing.
     */
    void restoreView(HistoryItem viewState)
    {
        HistoryItem current = currentView.getCurrent();
        if (viewState != null && !(current.equals(viewState)))
            viewHistory.push(viewState);
    }

    /**
     * Handles requests that carry parameters. The entry shown before the action is captured first,
     * and unknown types throw IllegalArgumentException before anything changes. Types 16 and 35
     * expect an Integer under FileLocKey; the slider sends 16 with its mirrored position.
     */
    public void handleRequest(int type, Map<String, Object> parameters)
    {
        HistoryItem current = currentView.getCurrent();
        switch (type)
        {
        case 11:
            ensurePageVisible();
            pageView.jumpToGuideItem(parameters.get("GuideItemKey"));
            break;

        case 12:
            showSearch((SearchResults) parameters.get("SearchText"));
            break;

        case 13:
        case 14:
            ensurePageVisible();
            pageView.markSearchResult((SearchResults) parameters.get("SearchText"), type);
            break;

        case 16:
        case 35:
            navigatePage(((Integer) parameters.get("FileLocKey")).intValue());
            break;

        case 17:
            showSection((Indexer) parameters.get("SectionKey"), 0);
            break;

        case 20:
            ensurePageVisible();
            pageView.moveCursor((WordLocation) parameters.get("WordLocationKey"));
            break;

        default:
            throw new IllegalArgumentException(" cant handle request " + type);
        }

        // Every handled type but 17 refreshes the page layout and falls through to 17, so each of
        // them records the prior entry in history.
        switch (type)
        {
        case 11:
        case 12:
        case 13:
        case 14:
        case 16:
        case 20:
        case 35:
            refreshPageLayout();
        case 17:
            restoreView(current);
            break;

        }

        // Every type except 35 resets the note manager after the action.
        switch (type)
        {
        case 35:
            break;

        default:
            if (getNoteManager() != null)
                getNoteManager().reset();
        }
    }
    
    public void sendRequest(int type)
    {
        dispatchRequest(type, true);
    }

    /**
     * Handles parameterless requests from buttons, keys and menus. The note manager is reset and
     * the current entry captured before anything else. The final switch records that entry in
     * history for the types it lists; the early returns for a missing back page or NCX skip the
     * recording.
     */
    public void dispatchRequest(int type, boolean refreshRequested)
    {
        if (getNoteManager() != null)
            getNoteManager().reset();
        logger.log(Level.INFO, " Recieved request id " + type);
        HistoryItem current = currentView.getCurrent();
        switch (type)
        {
        // Page actions, such as request 1 on open and the arrows' 18 and 19, go to the page view
        // with refreshRequested passed through.
        case 1:
        case 5:
        case 18:
        case 19:
            ensurePageVisible();
            pageView.performAction(type, refreshRequested);
            break;

        case 2:
            goBackView();
            break;

        case 3:
            MetricsReporter.setContentCountFlag(2);
            // With nothing to go back to, a notice is shown and the request ends here without
            // recording history.
            if (!pageView.canGoBack())
            {
                Notifications.showBackNotice(this.getShell());
                return;
            }
            ensurePageVisible();
            pageView.handleAction(type);
            break;

        case 4:
            // A book without a cover gets a notice, but the page action still runs.
            if (!bookReader.hasCover())
            {
                Notifications.showForwardNotice(this.getShell());
            }
            ensurePageVisible();
            pageView.handleAction(type);
            MetricsReporter.setContentCountFlag(0);
            break;

        case 6:
            ensurePageVisible();
            selectionManager.open();
            break;

        case 7:
        case 8:
            // Swaps requests 7 and 8 when the book reads right to left, so the same key or slider
            // step moves in the direction the reversed page order expects.
            if (bookReader.isRightToLeft())
                type = type == 7 ? 8 : 7;

            handleNavigation(type);
            break;

        case 9:
        case 10:
            if (pageView.isVisible())
            {
                // In a zoomed image these requests return to the previous view instead of turning
                // pages.
                if (pageView.mode == PageCanvas.PageMode.ZOOM_IMAGE)
                {
                    goBackView();
                }
                else
                {
                    // Right to left books swap 9 and 10 too, matching the swap done for 7 and 8.
                    if (bookReader.isRightToLeft())
                        type = type == 9 ? 10 : 9;
                    pageView.handleAction(type);
                }
            }
            break;

        case 15:
            showHistory();
            break;

        case 21:
            // Flips rotation and relays out the window at the rotated size.
            rotated = !rotated;
            refreshLayout();
            break;

        case 22:
            MetricsReporter.setContentCountFlag(1);
            // Without an NCX a notice is shown and the popup stays closed.
            if (!bookReader.hasNcx())
            {
                Notifications.showPopupNotice(this.getShell());
                return;
            }
            showPopup();
            break;

        case 23:
            // Requests 23 to 32 pick zoom steps 1 to 10; setZoomLevel clamps steps beyond the
            // current table.
            zoomTo(1);
            break;

        case 24:
            zoomTo(2);
            break;

        case 25:
            zoomTo(3);
            break;

        case 26:
            zoomTo(4);
            break;

        case 27:
            zoomTo(5);
            break;

        case 28:
            zoomTo(6);
            break;

        case 29:
            zoomTo(7);
            break;

        case 30:
            zoomTo(8);
            break;

        case 31:
            zoomTo(9);
            break;

        case 32:
            zoomTo(10);
            break;

        case 33:
            // Scrolls the device frame up by five enlarged increments, stopping at the bar's
            // minimum; origin 300 with increment 20 moves to 200. Nothing happens when the bar is
            // already at its minimum.
            if ((this.scroller.getVerticalBar() != null) && this.scroller.getVerticalBar().getSelection() > this.scroller.getVerticalBar().getMinimum())
            {
                int verticalScrolledOffset = Math.max(this.scroller.getOrigin().y
                        - (this.scroller.getVerticalBar().getIncrement() * 5), this.scroller.getVerticalBar().getMinimum());
                this.scroller.setOrigin(this.scroller.getOrigin().x, verticalScrolledOffset);
                refreshPageLayout();
            }
            break;

        case 34:
            // Scrolls down the same distance, capped at the bar's maximum, and only while the bar
            // is below it.
            if ((this.scroller.getVerticalBar() != null)
                    && this.scroller.getVerticalBar().getSelection() < this.scroller.getVerticalBar().getMaximum())
            {
                int verticalScrolledOffset = Math.min(this.scroller.getOrigin().y
                        + (this.scroller.getVerticalBar().getIncrement() * 5), this.scroller.getVerticalBar().getMaximum());
                this.scroller.setOrigin(this.scroller.getOrigin().x, verticalScrolledOffset);
                refreshPageLayout();
            }
            break;

        case 36:
            showLibrary();
            break;

        case 37:
        case 38:
        case 39:
            // Display modes 37 to 39 apply only when both the profile and the book use fixed
            // layout.
            if (skin.isFixedLayout() && bookReader.isFixedLayoutBook())
                pageView.setDisplayMode(type);
            break;

        case 40:
            // Request 40 needs a fixed layout profile and relays out the window after changing the
            // mode.
            if (!skin.isFixedLayout())
                return;
            pageView.setDisplayMode(type);
            refreshLayout();
            break;

        case 41:
            // Requests 41 and 42 step forward and back through the profiles of the current device
            // kind.
            cycleDevice(true);
            break;

        case 42:
            cycleDevice(false);
            break;
            
        case 43:
            showSkinChooser();
            // falls through to the warning below

        default:
            logger.log(Level.WARNING, " Unrecognized request id " + type);
            break;
        case 44:
        case 45:
            // Requests 44 and 45 reach the page view only while it is showing.
            if ( pageView.isVisible() )
                pageView.handleAction(type);
            break;
        }

        // The types listed here record the entry captured before the action once it is done.
        switch (type)
        {
        case 1:
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
        case 15:
        case 22:
        case 37:
        case 38:
        case 39:
            restoreView(current);
            break;
        }
    }

    /**
     * Created by setupVideoTranscode for each book the iphone profile can render; null before
     * that.
     */
    public FfmpegSettingsDialog getTranscodeListener()
    {
        return transcodeListener;
    }

    /**
     * Null until a book with videos has its page markers set.
     */
    public TranscodeStatusDialog getTranscodeResults()
    {
        return transcodeResults;
    }

    /**
     * Null until setupVideoTranscode creates a manager for a book with videos.
     */
    public TranscodeManager getTranscodeTask()
    {
        return transcodeTask;
    }
    // accessors
    public boolean isBusy()
    {
        return busy;
    }

    public void setBusy(boolean busy)
    {
        this.busy = busy;
    }

    public FileFormat getFormat()
    {
      return format;
    }
    
    /**
     * Switches to the given kind's default device; a profile already of that kind is kept.
     */
    public void setDeviceType(DeviceType type)
    {
        if (getSkin().getKind() != type)
        {
            setSkin(type.getDefaultDevice());
        }
    }

    /**
     * Finds the current profile among its kind's devices and steps one place with wraparound; with
     * 4 devices, forward from index 3 gives 0 and back from 0 gives 3. A profile missing from the
     * list leaves index equal to the length, so with 4 devices forward gives 1 and back gives 3.
     */
    private void cycleDevice(boolean forward)
    {
        ReaderPage[] skins = getSkin().getKind().getDevices();
        int index = 0;
        while (index < skins.length && skins[index] != getSkin())
            index++;
        int newIndex;
        if (forward)
            newIndex = (index + 1) % skins.length;
        else
            newIndex = (index - 1 + skins.length) % skins.length;
        setSkin(skins[newIndex]);
    }
    
    private void showSkinChooser(){
        // Opens the book info dialog on the shell.
        overviewManager.open(shell);
    }
    
    /**
     * Created first in the constructor; the top bar painter, the image scaler and
     * BookRenderManager all use this one factory.
     */
    final FontFactory fontEngine;

    /**
     * Fills the bottom row: the percent of the given position, the page's start to end locations
     * with the end never below the start, and the location of the book's end as the total.
     */
    private void updatePositionText(int position)
    {
        barPercentLabel.setText(toPercent(position) + "%");
        
        int start = bookReader.getLocationForPosition(bookReader.getCurrentStartPosition());
        int end = bookReader.getLocationForPosition(bookReader.getCurrentEndPosition());
        end = start > end ? start : end ; 
        locationLabel.setText(SWTReader.getKprMessages().getString("locations") + " " + start + " - " + end);
        int max = bookReader.getLocationForPosition(bookReader.getMaxPosition());
        maxLabel.setText(String.valueOf(max));
    }

    /**
     * Writes the width and height of a widget's bounds at INFO level.
     */
    private void logBounds(Rectangle bounds, String name, String document) {
        String message = "the bounds are\t" + bounds.width + "\t"
                + bounds.height + "\tof " + name;
        logger.log(Level.INFO,message);
    }

    /**
     * Converts a file position into a whole percent of the book's maximum position, truncating.
     * The end itself shows 100 and anything under 1 percent shows 1: with max 5000, 2500 gives 50,
     * 20 gives 1 and 5000 gives 100.
     */
    private int toPercent(int percent)
    {
        int max = bookReader.getTotalPages();
        // The maximum file position, not the page count, is the base of the percentage.
        max = bookReader.getMaxPosition();
        int value = (int)((double)percent / (double)max * 100.0D);
        if (percent == max)
            value = 100;
        else
            if (value < 1)
                value = 1;
        return value;
    }

    /**
     * Builds the 19 pixel bottom row of the device frame with the blank storage bar image, hidden
     * until a book opens.
     */
    private void createStorageBar()
    {
        this.storageBar = new Composite(kindleScreen, SWT.NONE);
        this.storageBar.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
        this.storageBar.setLayoutData("growx, h 19!, wrap");
        storageBar.setBackground(SwtUtils.LIGHT_GRAY);
        this.storageBar.layout();
        this.storageBar.pack();
        this.storageBar.setBackgroundImage(SwtUtils.loadImage("images/Storagebar_Blank.gif",storageBar.getDisplay()));
        this.storageBar.setVisible(false);
    }

}
