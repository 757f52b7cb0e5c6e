/*
 * Hosts the previewer's reading area inside an SWT shell. It builds a scrolled screen from a top
 * bar, a page with optional arrow buttons, a location bar with a progress line and a storage bar,
 * and puts a slider bar below it. The static skin sets the page and window sizes and which bars
 * show, and it picks which view from ReaderViewManager becomes currentBook; setSkin and refreshAll
 * must run after any skin or orientation change so that sizes, toolbar state and view position
 * follow. openBook and closeBook bracket a book's life: they make and delete a temporary copy, set
 * up video transcoding and set usage flags. Numbered requests from buttons, the slider and menus
 * come in through sendRequest or handleRequest, which switch among the views stacked in viewHolder
 * and push the earlier position onto a bounded back history.
 */
package com.amazon.epub.reader.swt;

import com.amazon.epub.reader.autoflip.ImageNavigator;
import com.amazon.epub.reader.autoflip.AutoFlipDialog;
import com.amazon.epub.reader.transcode.TranscodeStatusView;
import com.amazon.epub.reader.transcode.FfmpegPathDialog;
import com.amazon.epub.reader.transcode.ProgressForwarder;
import com.amazon.epub.reader.transcode.TranscodeWorker;
import com.amazon.epub.reader.BookInfoDialog;
import com.amazon.epub.reader.MenuAction;
import com.amazon.epub.reader.dither.GcCanvas;
import com.amazon.epub.reader.dither.ImageFactory;
import com.amazon.epub.reader.dither.ImageWrapper;
import com.amazon.epub.reader.image.ImageScaleHeader;
import com.amazon.epub.reader.font.SwtFontFactory;
import com.amazon.epub.reader.history.BoundedHistory;
import com.amazon.epub.reader.history.HistoryItem;
import com.amazon.epub.reader.history.HistoryPosition;
import com.amazon.epub.reader.search.LocationKey;
import com.amazon.epub.reader.search.SearchResultsView;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.epub.reader.swt.support.UpdatedTitle;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.epub.reader.wrapper.ReaderViewManager;
import com.amazon.epub.reader.plat.PlatformLauncher;
import com.amazon.dalvilix.common.font.LayoutFont;
import com.amazon.dalvilix.common.language.LanguageTag;
import com.amazon.dalvilix.common.reader.KindleDevices;
import com.amazon.dalvilix.common.reader.ReaderPageBase;
import com.amazon.dalvilix.common.reader.ReaderView;
import com.amazon.dalvilix.common.reader.enums.BookFormatKind;
import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.dalvilix.common.reader.enums.Orientation;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.dalvilix.amazon.system.drawing.Size;
import com.amazon.dalvilix.common.search.Highlight;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.amazon.dalvilix.common.utils.BookFormatUtils;
import com.amazon.dalvilix.common.utils.FileUtils;
import com.amazon.dalvilix.common.utils.TextTruncator;
import com.amazon.previewer.PreviewerUtils;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.layout.Indexer;
import com.dalvilix.layout.SearchListener;
import com.dalvilix.layout.SearchResult;
import com.dalvilix.engine.core.util.TitleHasher;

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

public class ReaderViewComposite extends org.eclipse.swt.widgets.Composite {
	final Shell shell;
	final SWTReader swtReader;

	/* views */
	HomePanel startView;
	
	/**
	 * bookView : displays the rendered book pages.
	 */
	PageCanvas bookView;
	/**
	 * The view of the open book for the active skin, taken from ReaderViewManager. It is null when
	 * no book is open, and hasBookOpen also requires its book info to be non-null.
	 */
	ReaderView currentBook;
	/**
	 * Static, so getStaticSkin can read it without an instance. The constructor and setSkin
	 * overwrite it, so all instances share one skin, and every sizing and visibility decision
	 * reads this field.
	 */
	public static ReaderPageBase skin;
	/**
	 * Created by openBook to hold the timestamped book copy and the source and transcoded video
	 * folders. closeBook deletes it and sets it back to null.
	 */
	private String tempDirectory;
	/**
	 * Holds a temp directory whose recursive delete failed. The next closeBook retries it before
	 * it deletes the current temp directory.
	 */
	private String pendingDeleteDirectory = null;

	ArticleListPanel articleListPanel;
	BookPanel bookPanel;

	/**
	 * Static, so getSearchResultsView can reach it without an instance. createViews replaces it
	 * each time an instance is built.
	 */
	static SearchResultsView searchResultsView;
	TocView tocView;

	/**
	 * The view now shown in viewHolder. showView swaps it, and each request first saves its
	 * current HistoryItem so that the back history can return to it.
	 */
	HistoryPosition currentView;

	/* factories */
	final ImageFactory imageFactory;
	final SwtFontFactory fontFactory;

	/* display settings */
	float[] fontSizes;

	/**
	 * One-based index into fontSizes; setFontSizeIndex clamps it to 1..fontSizes.length and
	 * getFontSize reads fontSizes[fontSizeIndex - 1].
	 */
	int fontSizeIndex = 3;

	/**
	 * Back history of earlier view positions. openBook replaces it with an empty BoundedHistory,
	 * pushPosition adds to it and goBack pops from it.
	 */
	BoundedHistory pagePositions;
	BookInfoDialog bookInfoDialog;

	/* display data */
	CanvasDrawer canvasDrawer;
	private Logger logger;
	AutoFlipDialog autoFlipDialog;
	/**
	 * Built from the book info in openBook. The top bar truncates its title when painting, and the
	 * title hash reported with usage data is computed from it.
	 */
	UpdatedTitle updatedTitle;
	/**
	 * Set by updateOrientation from the book's fixed orientation or toggled by request 21;
	 * refreshAll forces it back to false when the skin is not rotatable.
	 */
	boolean landscape = false;
	/**
	 * Mirrors currentBook.isFixedLayoutBook() after openBook; when true, the NORMAL color theme is
	 * applied instead of the skin default and zoom is disabled on tablet and Paperwhite skins.
	 */
	boolean fixedLayout = false;
	BookFormatKind bookFormat;
	ImageNavigator imageNavigator;
	/**
	 * The open book's fixed orientation. UNDEFINED keeps the rotate button available; any other
	 * value disables it and makes updateOrientation set the landscape flag.
	 */
	Orientation orientation = Orientation.UNDEFINED;
	/**
	 * True until openBook finishes and true again after closeBook. refreshLayout and refreshAll
	 * choose top bar visibility and page height differently while it is set.
	 */
	boolean firstLoad = true;

	/* widgets */
	ScrolledComposite scroller;
	Composite sliderBar;
	Composite kindleScreen;
	Composite pageWithArrows;
	Composite topBar;
	Composite storageBar;
	Button leftArrow;
	Button rightArrow;
	Composite pageContainer;
	Composite viewHolder;
	Composite locationBar;
	Composite topMargin;
	Composite bottomMargin;
	/**
	 * TOC positions of the open book. The progress bar paints one tick for each of them, scaled to
	 * the bar width.
	 */
	List<Integer> highlightPositions;
	Label percentLabel;
	Label locationLabel;
	Label maxLocationLabel;
	Composite progressBar;
	/**
	 * The range is 0..100 at first, and openBook and refreshAll set it to 0..maxPosition. For
	 * right-to-left books the selection is mirrored as maxPosition minus the position.
	 */
	Slider pageSlider;
	Label sliderPercentLabel;
	Label sliderLocationLabel;

	private FfmpegPathDialog ffmpegPathDialog;
	private TranscodeStatusView transcodeStatusView;
	/**
	 * Created in setupVideo only when source videos exist and their folder was just made.
	 * closeBook cancels it.
	 */
	private TranscodeWorker transcoder;

	/**
	 * Read and written only through isManualTranscode and setManualTranscode.
	 */
	private boolean manualTranscode;

	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * Rejects a null skin before anything else, since font and image factories, the font sizes
	 * and the layout sizes are all read from the static skin.
	 */
	public ReaderViewComposite(final Shell shell, final SWTReader swtReader, ReaderPageBase skin) {
		// The SWT superclass constructor has to run first, so the logger is created and the skin
		// is checked right after it.
		super(shell, SWT.NONE);
		logger = Logger.getLogger(this.getClass().getName());
		if (skin == null)
			throw new IllegalArgumentException(" skin argument can't be null");
		// Stored before any widget is built, because buildLayout reads page and window sizes
		// through getPageSize and getScrollerSize, which use the static skin.
		ReaderViewComposite.skin = skin;
		this.shell = shell;
		this.swtReader = swtReader;
		final Display display = shell.getDisplay();
		this.fontFactory = new SwtFontFactory(display, skin);
		setLayoutData("grow");

		// The scaling policy takes the font factory's size, so the font factory has to exist
		// first; the image factory then wraps the policy.
		ImageScaleHeader scalingPolicy = new ImageScaleHeader(display, fontFactory.getSize(), this);
		imageFactory = new ImageFactory(display, scalingPolicy, this);

		fontSizes = skin.getFontSizes();

		// buildLayout has to come before createViews, because the views are placed inside
		// viewHolder, which buildLayout creates; CanvasDrawer then needs the bookView made by
		// createViews.
		buildLayout();
		createViews();
		canvasDrawer = new CanvasDrawer(fontFactory, imageFactory, bookView);
		autoFlipDialog = new AutoFlipDialog(this);
		bookInfoDialog = new BookInfoDialog(this);
	}

	private void buildLayout() {
		MigLayout layout = new MigLayout();
		// Fill with zero gaps and zero insets, so the scroller and the slider bar sit flush
		// against each other and the shell edges.
		layout.setLayoutConstraints("" + "fill, " + " novisualpadding, " + "gap 0 0, ins 0");
		setLayout(layout);

		scroller = new ScrolledComposite(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		// The high shrink priority lets the scroller give up space first when the shell is smaller
		// than the content it holds.
		scroller.setLayoutData(" grow, wrap, shpx 200, shpy 200");

		buildScrollContent();

		// The scroller shows kindleScreen, which buildScrollContent has just created. Both expand
		// flags let it stretch past the minimum size set here.
		scroller.setContent(kindleScreen);
		scroller.setMinSize(getMinScrollSize());
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		// scroll ten times the default increment
		scroller.getVerticalBar().setIncrement(scroller.getVerticalBar().getIncrement() * 10);

		// The slider bar is added to this composite below the scroller, not inside it, so it stays
		// visible while the page scrolls.
		buildSlider();
		// layout and then pack size the shell to the content just built.
		shell.layout();
		shell.pack();
	}

	/**
	 * build the kindle screen: top bar, page with arrows and storage bar
	 */
	private void buildScrollContent() {
		kindleScreen = new Composite(scroller, SWT.NONE);
		kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill"));

		buildTopBar();
		buildPageButtons();
		buildStorageBar();

		kindleScreen.layout();
		kindleScreen.pack();
	}

	/**
	 * Reapplies top bar visibility and viewHolder's fixed size after a layout change. On first
	 * load only kindleKeyboard and kindleDx show the top bar, and only with a book open. Later,
	 * kindleDx keeps that rule, while kindleKeyboard hides the top bar and adds 34 pixels, the top
	 * bar's fixed height, to the page height: a 600x800 page then gets a 600x834 holder.
	 */
	void refreshLayout() {
		final Size pageSize = getPageSize();
		if (firstLoad) {
			if (skin == KindleDevices.kindleKeyboard || skin == KindleDevices.kindleDx) {
				topBar.setVisible(hasBookOpen());
			} else {
				topBar.setVisible(false);
			}
			// hidemode 3 makes hidden children take no space, so a hidden top bar frees its 34
			// pixels for the page.
			kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill, hidemode 3"));
			// The trailing ! makes width and height fixed, so the page neither grows nor shrinks
			// with the window.
			viewHolder.setLayoutData("w " + pageSize.width + "!, h " + pageSize.height + "!");
		} else if (skin == KindleDevices.kindleDx) {
				topBar.setVisible(hasBookOpen());
				kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill, hidemode 3"));
				viewHolder.setLayoutData("w " + pageSize.width + "!, h "
						+ pageSize.height + "!");
		} else {
			topBar.setVisible(false);
			kindleScreen.setLayout(new MigLayout("gap 0 0, ins 0, fill, hidemode 3"));
			if (skin == KindleDevices.kindleKeyboard) {
				viewHolder.setLayoutData("w " + pageSize.width + "!, h "
						+ (Integer) (pageSize.height + 34) + "!");
			} else {
				viewHolder.setLayoutData("w " + pageSize.width + "!, h "
						+ pageSize.height + "!");
			}
		}
		kindleScreen.layout();
		kindleScreen.pack();
	}

	/**
	 * Creates the widgets with left and right arrows of the page
	 */
	private void buildPageButtons() {
		// Lays out the left arrow, the page container and the right arrow in one row. Both arrows
		// start hidden, and updateArrows shows them only when hasPageArrows is true.
		pageWithArrows = new Composite(kindleScreen, SWT.NONE);
		pageWithArrows.setLayout(new MigLayout("gap 0 0, ins 0, fill"));
		pageWithArrows.setLayoutData("grow, wrap");

		leftArrow = new Button(pageWithArrows, SWT.PUSH);
		leftArrow.setText("<");
		leftArrow.setLayoutData("grow");
		leftArrow.setVisible(false);
		leftArrow.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Request 18 turns back one page through dispatchRequest in sendRequest.
				sendRequest(18);
			}
		});

		buildPageContainer();

		rightArrow = new Button(pageWithArrows, SWT.PUSH);
		rightArrow.setText(">");
		rightArrow.setVisible(false);
		rightArrow.setLayoutData("grow");
		rightArrow.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Request 19 goes through the same sendRequest group as 18 and is passed on to the
				// book canvas.
				sendRequest(19);
			}
		});

		pageWithArrows.layout();
		pageWithArrows.pack();
	}

	/**
	 * Creates the page: margins, view holder and location bar
	 */
	private void buildPageContainer() {
		// Fixed to the page width so that the margins, viewHolder and location bar line up with
		// the page.
		pageContainer = new Composite(pageWithArrows, SWT.NONE);
		pageContainer.setLayout(new MigLayout("gap 0 0, ins 0, fill, wrap"));
		pageContainer.setLayoutData("w " + getPageSize().width + "!");

		buildTopMargin();

		// viewHolder is where every view is stacked; refreshLayout, refreshAll and
		// adjustWindowSize later replace the size set here.
		viewHolder = new Composite(pageContainer, SWT.NONE);
		viewHolder.setLayoutData("w " + getPageSize().width + "!, h "
				+ getPageSize().height + "!");
		viewHolder
				.setLayout(new MigLayout(" hidemode 3, gap 0 0, ins 0, fill"));
		viewHolder.pack();
		viewHolder.layout();

		buildBottomMargin();
		buildLocationBar();

		pageContainer.layout();
		pageContainer.pack();
	}

	/**
	 * Builds every view once, as children of viewHolder; the later views keep a reference to this
	 * composite for sending requests.
	 */
	private void createViews() {
		// HomePanel is the first view shown; all other views are created hidden in the same
		// viewHolder and showView switches among them.
		startView = new HomePanel(shell, viewHolder, this);

		currentView = startView;
		startView.setVisible(true);
		startView.buildPage();
		// Created hidden; showBookPage shows it once a book is open or a page request arrives.
		bookView = new PageCanvas(viewHolder, this, imageFactory);
		bookView.setVisible(false);

		bookPanel = new BookPanel(viewHolder, this);
		bookPanel.setVisible(false);

		articleListPanel = new ArticleListPanel(viewHolder, this);
		articleListPanel.setVisible(false);

		searchResultsView = new SearchResultsView(viewHolder, this);
		searchResultsView.setVisible(false);

		tocView = new TocView(viewHolder, this);
		// The TOC view grows to fill the holder; the other views take their own sizes when
		// showView packs them.
		tocView.setLayoutData("grow");
		tocView.setVisible(false);

		viewHolder.layout();
		viewHolder.pack();
	}

	/**
	 * Runs after the displayed content changes. It refreshes labels and slider first, then shows
	 * the progress and location bars on every skin but kindlePaperwhite and redraws the progress
	 * line for the new end position. It reads currentBook, so a book has to be open.
	 */
	public void onSourceChanged() {
		updatePosition();
		if (skin == KindleDevices.kindlePaperwhite) {
			progressBar.setVisible(false);
			locationBar.setVisible(false);
		} else {
			progressBar.setVisible(true);
			locationBar.setVisible(true);
			progressBar.redraw();
		}
		updateArrows();
	}

	/**
	 * A 34-pixel bar over the page with a tiled background texture. It starts hidden, and
	 * refreshLayout, refreshAll and openBook decide when it shows.
	 */
	private void buildTopBar() {
		topBar = new Composite(kindleScreen, SWT.NONE);
		MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
		topBar.setLayout(layout);

		topBar.setLayoutData("growx, h 34!, wrap");
		topBar.layout();
		topBar.pack();
		topBar.setVisible(false);
		topBar.setBackgroundImage(SwtUtils.loadImage("images/TopBar_MidTexture.gif",
				topBar.getDisplay()));

		// Paints the title and three status images on every paint event; the kindlePaperwhite skin
		// skips all of it.
		topBar.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				GcCanvas gc = null;
				Image resImage = null;
				if (skin == KindleDevices.kindlePaperwhite)
					return;
				gc = new GcCanvas(event.gc);

				LayoutFont smallTextFont = (LayoutFont) fontFactory.createFont(
						"SansSerif-aa", 16, true, false, false);

				gc.setFont(smallTextFont);
				// The title is truncated to the skin's title width so it cannot overrun the status
				// icons drawn at the right edge.
				Integer titleWidth = skin.getTitleWidth(landscape);

				// Making charstring
				String str = TextTruncator.truncate(updatedTitle.getUpdatedTitle(),
						smallTextFont, titleWidth);
				// The title starts 54 pixels from the left and 9 from the top; the status images
				// below use the same top offset.
				int xpos = 54;
				int ypos = 9;

				// The title is drawn only when a book with a title is open.
				if (currentBook != null && currentBook.getBookInfo().getTitle() != null) {
					gc.drawChars(str.toCharArray(), 0, str.length(), xpos, ypos,
							titleWidth);
				}
				// Battery Logo
				resImage = SwtUtils.loadImage("images/Battery.gif",
						topBar.getDisplay());				
				// Images are placed from the right edge: battery at width minus 90, connectivity
				// at width minus 123 and the 3G image at width minus 153, so on a 600-pixel bar
				// they start at x 510, 477 and 447.
				xpos = topBar.getBounds().width - 54 - 36;
				// ImageWrapper turns the loaded SWT image into the Bitmap type that
				// GcCanvas.drawImage takes.
				gc.drawImage((Bitmap) new ImageWrapper(resImage,
						resImage.getBounds().x, resImage.getBounds().y), xpos, ypos);
				
				resImage = SwtUtils.loadImage("images/fullConnectivity.gif",
						topBar.getDisplay());
				xpos = topBar.getBounds().width - 54 - 69;
				gc.drawImage((Bitmap) new ImageWrapper(resImage,
						resImage.getBounds().x, resImage.getBounds().y), xpos, ypos);

				resImage = SwtUtils.loadImage("images/3G.gif", topBar
						.getDisplay());
				xpos = topBar.getBounds().width - 54 - 99;
				gc.drawImage((Bitmap) new ImageWrapper(resImage,
						resImage.getBounds().x, resImage.getBounds().y), xpos, ypos);
			}
		});
	}

	/**
	 * top margin of page
	 */
	private void buildTopMargin() {
		// An empty growing area above the page; updateBackground colors it to match the skin.
		topMargin = new Composite(pageContainer, SWT.NONE);
		topMargin.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
		topMargin.setLayoutData("grow");
	}

	/**
	 * bottom margin of page
	 */
	private void buildBottomMargin() {
		// An empty growing area below the page, colored by updateBackground like the top margin.
		bottomMargin = new Composite(pageContainer, SWT.NONE);
		bottomMargin.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
		bottomMargin.setLayoutData("grow");
	}

	private void buildLocationBar() {
		// Fixed at 21 pixels here; refreshAll sets it to 0 for skins without margins so the page
		// gets the space.
		locationBar = new Composite(pageContainer, SWT.NONE);
		MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
		locationBar.setLayout(layout);
		locationBar.setLayoutData("growx, h 21!");

		percentLabel = new Label(locationBar, SWT.LEFT);
		percentLabel.setText("100%");
		percentLabel.setLayoutData("growx");
		locationLabel = new Label(locationBar, SWT.CENTER);
		// The label starts from the localized "locations" text; updateLocationText and
		// updatePageLabels later put the real range into it.
		locationLabel.setText(SWTReader.getKprMessages().getString("locations") + " 100000 - 100000");
		locationLabel.setLayoutData("growx");
		maxLocationLabel = new Label(locationBar, SWT.RIGHT);
		maxLocationLabel.setText("100000");
		maxLocationLabel.setLayoutData("growx, wrap");

		// The progress bar sits on a row of its own under the three labels, because
		// maxLocationLabel ends its row with wrap.
		buildProgressBar();
		locationBar.layout();
		locationBar.pack();
		// Stays hidden until a book opens; showView then shows it only while the book canvas is
		// visible.
		locationBar.setVisible(false);
	}
	
	/**
	 * Updates only the center label, with the same range rule as updatePageLabels: a start
	 * location of 120 with an end of 118 shows as 120 - 120.
	 */
	public void updateLocationText() {
		final int startLocation = currentBook
				.getLocationForPosition(currentBook.getCurrentStartPosition());
		int endLocation = currentBook.getLocationForPosition(currentBook.getCurrentEndPosition());

		// the end location never precedes the start location
		if (startLocation > endLocation) {
			endLocation = startLocation;
		}
		locationLabel.setText(SWTReader.getKprMessages().getString("locations")
				+ " " + startLocation + " - " + endLocation);
	}

	/**
	 * build and 'fill' progress bar with highlights.
	 */
	private void buildProgressBar() {
		// spanx 3 stretches the bar across all three label columns.
		progressBar = new Composite(locationBar, SWT.NONE);
		progressBar.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
		progressBar.setLayoutData("growx, spanx 3, h 8");
		progressBar.pack();
		progressBar.layout();
		// Reads currentBook on every paint, so it expects a book to be open while the location bar
		// is visible.
		progressBar.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				GC gc = event.gc;
				gc.setBackground(SwtUtils.OFF_WHITE);
				gc.fillRectangle(0, 0, progressBar.getBounds().width,
						progressBar.getBounds().height);

				// Draw border
				gc.drawRoundRectangle(0, 0,
						progressBar.getBounds().width - 1, 5, 3, 2);

				// Draw progress line
				gc
						.drawRectangle(
								0,
								2,
								(int) (((double) currentBook.getCurrentEndPosition() / currentBook
										.getMaxPosition()) * progressBar.getBounds().width),
								1);

				// Each TOC position gets a 1x2 tick at the same proportion: position 10000 of
				// 20000 on a 400-pixel bar lands at x 200.
				if (highlightPositions != null) {
					// Draw ticks
					for (Integer integer : highlightPositions) {
						gc.drawRectangle(
								(int) (((double) integer / currentBook.getMaxPosition()) * progressBar
										.getBounds().width), 2, 1, 2);
					}
				}
			}
		});
	}

	/**
	 * updates the percent, location and max location labels of the location bar
	 */
	private void updatePageLabels(int filePosition) {
		percentLabel.setText(toPercent(filePosition) + "%");
		
		final int startLocation = currentBook
				.getLocationForPosition(currentBook.getCurrentStartPosition());
		int endLocation = currentBook.getLocationForPosition(currentBook.getCurrentEndPosition());

		// the end location never precedes the start location
		if (startLocation > endLocation) {
			endLocation = startLocation;
		}

		locationLabel.setText(SWTReader.getKprMessages().getString("locations")
				+ " " + startLocation + " - " + endLocation);

		// The right label shows the location of the book's max position, which is the total number
		// of locations.
		int maxLoc = currentBook.getLocationForPosition(currentBook.getMaxPosition());
		maxLocationLabel.setText(String.valueOf(maxLoc));
	}

	/**
	 * Logs the width and height of one widget at INFO; refreshAll calls it for each main container
	 * after resizing.
	 */
	private void logBounds(Rectangle bound, String name, String skin) {
		String infoMsg = "the bounds are\t" + bound.width + "\t" + bound.height
				+ "\tof " + name;
		logger.log(Level.INFO, infoMsg);

	}

	/**
	 * Truncates the ratio to a whole percent, gives exactly 100 only at the max position and
	 * raises any lower result to at least 1. With max 20000, position 150 gives 0, which becomes
	 * 1, and 19999 gives 99.
	 */
	private int toPercent(final int filePosition) {
		currentBook.getTotalPages();
		int max = currentBook.getMaxPosition();
		int percent = (int) ((double) filePosition / max * 100);
		if (filePosition == max) {
			percent = 100;
		} else if (percent < 1) {
			percent = 1;
		}

		return percent;
	}

	/**
	 * A 19-pixel bar under the page with a fixed background image. It starts hidden, openBook
	 * shows it, and refreshAll sets it to 0 height on skins without margins.
	 */
	private void buildStorageBar() {
		storageBar = new Composite(kindleScreen, SWT.NONE);
		storageBar.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
		storageBar.setLayoutData("growx, h 19!, wrap");
		storageBar.setBackground(SwtUtils.OFF_WHITE);
		storageBar.layout();
		storageBar.pack();
		storageBar.setBackgroundImage(SwtUtils.loadImage(
				"images/Storagebar_Blank.gif", storageBar.getDisplay()));
		storageBar.setVisible(false);
	}

	/**
	 * Switches the static skin and moves the open book to that skin's view. If the book is not
	 * supported in the mode it falls back to kindlePaperwhite; if no view exists for the chosen
	 * skin it reports the failing skin group and calls itself with findAvailableSkin's result. The
	 * position, font and view are moved only when the skin actually changed, but the title, font
	 * fallback, color theme and refreshAll run on every call, even with the same skin.
	 */
	public void setSkin(ReaderPageBase skin) {
		if (ReaderViewComposite.skin != skin) {
			final ReaderPageBase oldSkin = ReaderViewComposite.skin;
			ReaderPageBase fallbackSkin = null;
			ReaderViewComposite.skin = skin;
			ReaderViewManager mgr = ReaderViewManager.getInstance();
			// The fallback to kindlePaperwhite happens before the view check below, so that check
			// then tests the fallback skin.
			if (hasBookOpen() && !mgr.supportsMode(ReaderViewComposite.skin)) {
				swtReader.showWarningMessage(SWTReader.getKprMessages().getString("book_unsupported_in_devicemode")
						+ " : " + KindleDevices.kindlePaperwhite.getName(), "");
				// Remembers the rejected skin so that its menu item can be deselected further
				// down.
				fallbackSkin = ReaderViewComposite.skin;
				ReaderViewComposite.skin = KindleDevices.kindlePaperwhite;
			}
			// The error text depends on the skin group: kindleIphone or kindleIpad, kindleDx or
			// kindleKeyboard, or any other skin.
			if (hasBookOpen() && mgr.getViewFor(ReaderViewComposite.skin) == null) {
				final ReaderPageBase availableSkin = findAvailableSkin();
				if ( availableSkin != null) {
					if( (ReaderViewComposite.skin != KindleDevices.kindleIphone) && (ReaderViewComposite.skin != KindleDevices.kindleIpad)){
						if( (ReaderViewComposite.skin != KindleDevices.kindleDx) && (ReaderViewComposite.skin != KindleDevices.kindleKeyboard)){
							swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_android")
								+  ", " + SWTReader.getKprMessages().getString("opening_book_in_view")
								+ " : " + availableSkin.getName() , "");
						}
						else{
							swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_kindle_kindledx")
									+  ", " + SWTReader.getKprMessages().getString("opening_book_in_view")
									+ " : " + availableSkin.getName() , "");
						}
					}
					else{
						swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_iphone_ipad")
								+  ", " + SWTReader.getKprMessages().getString("opening_book_in_view")
								+ " : " + availableSkin.getName() , "");
					}
					// The recursive call sets the skin and runs its own refreshAll. When it
					// returns, this call goes on and runs the change steps below again, syncing
					// from the skin that was active before this call.
					setSkin(availableSkin);
				} else{
					if( (ReaderViewComposite.skin != KindleDevices.kindleIphone) && (ReaderViewComposite.skin != KindleDevices.kindleIpad)){
						if( (ReaderViewComposite.skin != KindleDevices.kindleDx) && (ReaderViewComposite.skin != KindleDevices.kindleKeyboard)){
							swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_android"), "");
					}
						else{
							swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_kindle_kindledx"), "");
						}
					}
					else{
						swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_iphone_ipad"), "");
				}
				}
			}

			if (ReaderViewComposite.skin != oldSkin) {
				// Leaving kindleDefault means the start view was shown, so the book canvas takes
				// its place.
				if (oldSkin == KindleDevices.kindleDefault) {
					startView.setVisible(false);
					currentView = bookView;
					bookView.setVisible(true);
				}
				
				fontFactory.setReaderSettings(ReaderViewComposite.skin);
				updateSkinState();
				// Copies the reading position and font index from the old skin's view to the new
				// one before currentBook is switched.
				mgr.syncPosition(oldSkin, ReaderViewComposite.skin, fontSizeIndex);

				// May be null when the new skin has no view; the document and the info dialog are
				// then left as they were.
				currentBook = mgr.getViewFor(ReaderViewComposite.skin);
				if (currentBook != null) {
					bookView.setDocument(currentBook, true);
					bookInfoDialog.fillValues();
				}

				bookView.applyBackground(ReaderViewComposite.skin);
				refreshFontSizes();
				// The toolbar's font size count follows the new skin's font sizes.
				swtReader.toolBar.updateFontSizeMenu(fontSizes.length);
			}

			// The old skin and any rejected fallback skin are deselected in the menu before the
			// skin now active is selected.
			swtReader.getMenuBar().deselectPreviewItem(oldSkin);
			if (fallbackSkin != null) {
				swtReader.getMenuBar().deselectPreviewItem(fallbackSkin);
			}
			swtReader.getMenuBar().selectPreviewItem(ReaderViewComposite.skin);
		}
		// Update Shell Title
		String shellTitle = ReaderViewComposite.skin.getName() + " Previewer";
		if ((currentBook) != null) {
			shellTitle += " - " + currentBook.getBookInfo().getTitle();
			// The book's language code is mapped to a tag that selects the fallback font family.
			String languageTag = LanguageTag.fromLCID(currentBook.getLanguageCode());

			fontFactory.setFallbackFamily(languageTag);
			// Fixed-layout books always use the NORMAL theme; reflowable books take the skin's
			// default theme.
			if (!fixedLayout)
				setColorTheme(ReaderViewComposite.skin.getColorTheme());
			else
				setColorTheme(ColorTheme.NORMAL);
		}
		shell.setText(shellTitle);
		// The usage flag for device mode is set only while a book is open.
		if (hasBookOpen())
			MetricsReporter.setDeviceModeFlag(ReaderViewComposite.skin.getModelCode());
		refreshAll();
	}

	/**
	 * Recomputes everything that depends on skin, orientation and book state: toolbar enablement,
	 * bar visibility, window size and placement, fixed or free page size, and view position. It
	 * must run after any change to skin or orientation.
	 */
	private void refreshAll() {
		// Non-rotatable skins are always shown in portrait, whatever the last request 21 left
		// behind.
		if (!skin.isRotatable())
			landscape = false;
		// IMPORTANT: update portrait button
		swtReader.toolBar.setRotateEnabled(skin.isRotatable());

		swtReader.updateBookState(currentBook, hasBookOpen());

		if (hasBookOpen()) {
			MenuAction.swapArrowKeys(currentBook.isRightToLeft());
			swtReader.menuBar.refresh();
			// updateOrientation may change landscape here, before the window and page sizes below
			// are computed.
			updateOrientation();
			// Rotation is offered only when the skin allows it and the book has no fixed
			// orientation.
			swtReader.toolBar.setRotateEnabled(skin.isRotatable()
					&& orientation.equals(Orientation.UNDEFINED));
			swtReader.toolBar
					.setZoomEnabled(getSkin() == KindleDevices.kindlePaperwhite
							&& fixedLayout);
			swtReader.toolBar.setScaleEnabled(getSkin().isZoomable());
			// Back is enabled only when the history exists and has entries.
			if (swtReader.previewManager.pagePositions != null) {
				swtReader.toolBar
						.setBackEnabled(swtReader.previewManager.pagePositions.hasEntries());
			} else {
				swtReader.toolBar.setBackEnabled(false);
			}
			swtReader.toolBar
					.setTocEnabled(swtReader.previewManager.bookView.hasTocPage());

			swtReader.toolBar.setNcxEnabled(swtReader.previewManager.currentBook
					.hasNcx());
			swtReader.toolBar.updateChapterButtons();
			swtReader.toolBar.setCoverEnabled(swtReader.previewManager.currentBook
					.hasCover());

			swtReader.menuBar.updateMenus(currentBook, true);
			// The slider range follows the view's max position, which can differ from one skin to
			// another.
			pageSlider.setMaximum(currentBook.getMaxPosition());
			MetricsReporter.setOrientationFlag((landscape) ? 1 : 0);
		} else {
			swtReader.toolBar.setRotateEnabled(false);
			swtReader.toolBar.setZoomEnabled(false);
			swtReader.toolBar.setScaleEnabled(false);
			swtReader.toolBar.setBackEnabled(false);
			swtReader.toolBar.setTocEnabled(false);
			swtReader.toolBar.updateChapterButtons();
			swtReader.toolBar.setCoverEnabled(false);
		}

		/* visible logic */
		if (skin.hasMargins()) {
			if (skin == KindleDevices.kindleDx || (skin == KindleDevices.kindleKeyboard && !firstLoad)) {
				topBar.setVisible(hasBookOpen());
			} else {
				topBar.setVisible(false);
			}

			locationBar.setLayoutData("growx, h 21!");
			storageBar.setLayoutData("growx, h 19!, wrap");
		} else {
			topBar.setVisible(false);
			locationBar.setLayoutData("growx, h 0!");
			storageBar.setLayoutData("growx, h 0!, wrap");
		}

		updateBackground();

		/* update sizes */
		Rectangle bounds = getShell().getBounds();

		Size windowSize = getWindowSize();
		// The shell keeps its origin but takes the skin's clamped window size for the current
		// orientation.
		shell.setBounds(bounds.x, bounds.y, windowSize.width, windowSize.height);

		// Resizable skins drop the fixed-size marks and use a 100x100 scroll minimum so the page
		// follows the window; other skins pin the page to the skin's page size.
		if (skin.isResizable()) {
			scroller.setMinSize(new Point(100, 100));
			pageContainer.setLayoutData("");
			viewHolder.setLayoutData("w " + getPageSize().width + ", h " + getPageSize().height);
		} else {
			scroller.setMinSize(getMinScrollSize());
			pageContainer.setLayoutData("w " + getPageSize().width + "!");
			viewHolder.setLayoutData("w " + getPageSize().width + "!, h " + getPageSize().height + "!");
		}

		// A window that would run past the monitor's right edge is centered horizontally: with a
		// client width of 1920 and a shell width of 1000, x 1000 becomes 460. The top is always
		// set to 0.
		int windowLocationX = shell.getLocation().x;
		if (windowLocationX > (shell.getMonitor().getClientArea().width - shell.getBounds().width)) {
			windowLocationX = shell.getMonitor().getClientArea().width/2 - shell.getBounds().width/2;
		}
		shell.setLocation(windowLocationX, 0);

		logBounds(viewHolder.getBounds(), "viewHolder", skin.getName());
		logBounds(pageContainer.getBounds(), "page", skin.getName());
		logBounds(pageWithArrows.getBounds(), "pageWithArrows", skin.getName());
		logBounds(scroller.getBounds(), "scroller", skin.getName());
		logBounds(kindleScreen.getBounds(), "kindleScreen", skin.getName());
		logBounds(shell.getBounds(), "shell", skin.getName());
		logBounds(leftArrow.getBounds(), "leftArrow", skin.getName());
		logBounds(rightArrow.getBounds(), "rightArrow", skin.getName());
		logBounds(topMargin.getBounds(), "topMargin", skin.getName());
		logBounds(bottomMargin.getBounds(), "bottomMargin", skin.getName());
		logBounds(shell.getMonitor().getBounds(), "clientArea", skin.getName());

		// The current view's position is reapplied first, then refreshLayout sets the top bar and
		// holder size, and then the composite is packed and laid out.
		reapplyViewState();
		refreshLayout();

		pack();
		shell.layout();
	}

	/**
	 * Setting the current item back on the view makes it show that position again under the new
	 * layout. Fixed-layout books on kindlePaperwhite or tablet skins are left untouched, and a
	 * view with no current item is skipped.
	 */
	private void reapplyViewState() {
		/*
		 * fix view state after layout changes
		 */
		if (currentView.getCurrent() != null) {
			if ((skin == KindleDevices.kindlePaperwhite || skin.getKind() == DeviceKind.TABLET) && currentBook.isFixedLayoutBook()) {
				// do not re-apply
			} else {
				currentView.setCurrent(currentView.getCurrent());
			}
		}
	}

	/**
	 * For resizable skins it enforces a 400x400 minimum and sizes viewHolder to the shell bounds
	 * less the window chrome; fixed skins are reset to the skin's window size. In both cases the
	 * view state is then reapplied.
	 */
	public void adjustWindowSize() {
		Rectangle bounds = shell.getBounds();
		Size windowSize = getWindowSize();
		if (getSkin().isResizable()) {
			// fix constraints min size
			if (bounds.width < 400)
				shell.setBounds(bounds.x, bounds.y, 400, bounds.height);
			if (bounds.height < 400)
				shell.setBounds(bounds.x, bounds.y, bounds.width, 400);

			Rectangle viewSize = ReaderWindowSizes.subtractChrome(bounds);

			viewHolder.setLayoutData("grow, w " + viewSize.width + ", h "
					+ viewSize.height);
		} else {
			shell.setBounds(bounds.x, bounds.y, windowSize.width,
					windowSize.height);
		}
		reapplyViewState();
	}

	/**
	 * Grayscale skins get OFF_WHITE and all others WHITE, set on every page widget so that
	 * margins, labels and arrows match the page.
	 */
	private void updateBackground() {
		Color backgroundColor = null;
		if (getSkin().isGrayscale())
			backgroundColor = SwtUtils.OFF_WHITE;
		else
			backgroundColor = SwtUtils.WHITE;

		topMargin.setBackground(backgroundColor);
		bottomMargin.setBackground(backgroundColor);
		percentLabel.setBackground(backgroundColor);
		locationLabel.setBackground(backgroundColor);
		maxLocationLabel.setBackground(backgroundColor);
		kindleScreen.setBackground(backgroundColor);
		viewHolder.setBackground(backgroundColor);
		storageBar.setBackground(backgroundColor);
		pageContainer.setBackground(backgroundColor);
		pageWithArrows.setBackground(backgroundColor);
		leftArrow.setBackground(backgroundColor);
		rightArrow.setBackground(backgroundColor);
	}

	//
	// SIZING
	//
	Size getPageSize() {
		// Page size depends on orientation and the skin's layout mode, so any caller must read it
		// again after either changes.
		return skin.getMarginedSize(landscape, skin.hasLargerZoom());
	}

	/**
	 * The reader area size for the skin and orientation, before clamping to the screen.
	 */
	Size getScrollerSize() {
		return ReaderWindowSizes.getReaderSize(skin, landscape);
	}

	/**
	 * The window size for the skin and orientation, clamped by ReaderWindowSizes.
	 */
	Size getWindowSize() {
		return ReaderWindowSizes.getClampedSize(skin, landscape);
	}

	/**
	 * 40 pixels less than the reader size in each direction: a 600x800 reader gives a 560x760
	 * minimum before the scroll bars appear.
	 */
	Point getMinScrollSize() {
		final Size scrollerSize = getScrollerSize();
		final int minHeight = scrollerSize.height - 40;

		return new Point(scrollerSize.width - 40, minHeight);
	}

	public ImageNavigator getImageNavigator() {
		return imageNavigator;
	}

	public SWTReader getSwtReader() {
		return swtReader;
	}

	public UpdatedTitle getTitleInfo() {
		return updatedTitle;
	}

	public AutoFlipDialog getAutoFlipDialog() {
		return autoFlipDialog;
	}

	/**
	 * Tears down the open book in order: reset the views, return to the book canvas, close
	 * dialogs, turn off the video menu and transcoding, release the manager's views, delete temp
	 * directories, then clear currentBook and hide the bars. firstLoad is set before refreshLayout
	 * and refreshAll so that both use the first-load layout. It can run with no book open, as
	 * openBook does before every open.
	 */
	void closeBook() {
		if (hasBookOpen())
			MetricsReporter.reportBookOpened();
		resetViews();
		showBookPage();

		// close auto flip
		autoFlipDialog.close();

		// evict menu bar
		swtReader.updateBookState(currentBook, false);

		// close info view
		bookInfoDialog.close();

		setVideoMenuEnabled(false);

		// clear book page view
		bookView.clearSearch();

		if (transcoder != null) {
			transcoder.cancel();
		}

		// close current book
		ReaderViewManager.getInstance().release();

		if (pendingDeleteDirectory != null) {
			FileUtils.deleteRecursive(new File(pendingDeleteDirectory));
			pendingDeleteDirectory = null;
		}
		// A failed delete is kept in pendingDeleteDirectory; a second failure replaces the earlier
		// pending path.
		if (tempDirectory != null) {
			if (!FileUtils.deleteRecursive(new File(tempDirectory))) {
				// retry on the next close
				pendingDeleteDirectory = tempDirectory;
			}
		}
		tempDirectory = null;

		currentBook = null;

		/* close view logic */
		locationBar.setVisible(false);
		topBar.setVisible(false);
		storageBar.setVisible(false);
		sliderBar.setVisible(false);

		updateArrows();

		bookView.redraw();

		if (swtReader.isAsin()) {
			swtReader.getAsin().close();
		}
		// The next openBook and refreshLayout treat the screen as a first load again.
		firstLoad = true;
		refreshLayout();
		refreshAll();

		// Update Shell Title
		String shellTitle = (skin).getName() + " Previewer";
		shell.setText(shellTitle);
		swtReader.menuBar.getCloseMenuItem().setEnabled(false);
		swtReader.menuBar.refresh();
		swtReader.menuBar.updateMenus(currentBook, hasBookOpen());
		swtReader.navigationBar.refreshItems();
	}

	/**
	 * Clears each view's state so nothing from the closed book stays behind when the next book
	 * opens.
	 */
	private void resetViews() {
		bookView.clearState();
		tocView.onDispose();
		bookPanel.onHide();
		articleListPanel.clearState();
		searchResultsView.clearResults();
	}

	/**
	 * Maps a fixed book orientation to the landscape flag. UNDEFINED leaves the flag as it is.
	 */
	void updateOrientation() {
		orientation = currentBook.getOrientation();
	
		switch (orientation) {
		case LANDSCAPE:
			this.landscape = true;
			break;
		case PORTRAIT:
			this.landscape = false;
			break;
		case UNDEFINED:
		default:
			// do nothing
		}
	}

	/**
	 * Resets the view of the active skin with the skin's font family; does nothing when no view
	 * exists for the skin.
	 */
	void updateSkinState() {
		ReaderViewManager mgr = ReaderViewManager.getInstance();
		ReaderView view = mgr.getViewFor(skin);
		if (skin == null || view == null)
			return;

		view.setFontFamily(skin.getFontName());
		view.refresh();
	}

	/**
	 * Same as reloadFontSizes with the busy cursor shown while the zoom is reapplied.
	 */
	void refreshFontSizes() {
		reloadFontSizes(true);
	}

	/**
	 * Reloads the font sizes for the current skin and reapplies the stored fontSizeIndex; the index
	 * is applied only while a book is open.
	 */
	void reloadFontSizes(boolean busyCursor) {		
			// The table always comes from the current skin, which may be shorter than the last
			// one; setFontSizeIndex then clamps the stored index, so index 7 with 5 sizes becomes
			// 5.
			fontSizes = skin.getFontSizes();

		if (currentBook != null) {

			// Fixed-layout books on tablet or kindlePaperwhite skins cannot zoom; every other open
			// book can.
			if (fixedLayout
					&& (skin.getKind() == DeviceKind.TABLET || skin == KindleDevices.kindlePaperwhite))
				swtReader.toolBar.setZoomEnabled(false);
			else
				swtReader.toolBar.setZoomEnabled(true);

			setFontSizeIndex(fontSizeIndex, busyCursor);
		}
	}

	/**
	 * Opens a book from a timestamped copy in a fresh temp directory. It closes any open book
	 * first, builds the views for all device modes, picks the skin's view, then restores zoom,
	 * theme, bars, slider range, title and usage stats. On the first run the skin and landscape
	 * flag come from previewerstate.properties.
	 */
	void openBook(String inputFile) throws BookFormatException, BookException {
		// The category starts at 0 and is overwritten later in this method and in setupVideo: 4
		// for video, 2 for comic, 1 for children and 3 for fixed layout.
		MetricsReporter.bookCategory = "0";
		// Only on the first run, while the skin is still the default, do the saved device mode and
		// orientation decide the skin.
		if (skin == null || skin == KindleDevices.kindleDefault) {
			ReaderPageBase defDev = readDeviceModePreference();
			landscape = readLandscapePreference();
			/* reset menu state */
			swtReader.menuBar.refresh();
			swtReader.menuBar.updateMenus(currentBook, hasBookOpen());
			swtReader.navigationBar.refreshItems();
			setSkin(defDev);
		}
		// Any previous book is closed after the skin is settled and before the new temp directory
		// is created.
		closeBook();
		tempDirectory = FileUtils.createTempDirectory();
		// From here on inputFile names the timestamped copy in the temp directory.
		inputFile = PreviewerUtils.copyWithTimestamp(inputFile, tempDirectory);
		bookFormat = BookFormatUtils.detectFileFormat(inputFile);
		// to go back to the bookview
		showBookPage();

		// A listener whose handlers do nothing; onRange returns false.
		SearchListener searchListener = new SearchListener() {
			public void onPage(Canvas2 g, int offset, boolean redraw) {
			}

			public boolean onRange(int start, int length, int count) {
				return false;
			}

			public void onWord(SearchResult start) {
			}
		};
		/*
		 * Setting Page Positions stack as blank Stack
		 */
		pagePositions = new BoundedHistory();

		ReaderViewManager mgr = ReaderViewManager.getInstance();

		// mgr.openBook loads the copy and attachViews binds the resulting views to bookView; the
		// getViewFor calls below depend on both.
		mgr.openBook(shell, canvasDrawer, new ReaderViewConfig(), searchListener, inputFile,
				bookFormat, swtReader);
		mgr.attachViews(inputFile, bookView);

		// Video setup runs only when the manager reports the kindleIphone view as ready; otherwise
		// the video menu stays off.
		if (mgr.isIphoneViewReady()) {
			setupVideo((BookViewManager_Iphone) mgr.getViewFor(KindleDevices.kindleIphone));
		} else {
			setVideoMenuEnabled(false);
		}
		// Set before checkSkinSupport, which may call setSkin and replace currentBook.
		currentBook = mgr.getViewFor(skin);
		bookView.setDocument(currentBook, false);

		checkSkinSupport();

		/* Language needs to change for font change */
		String languageTag = LanguageTag.fromLCID(currentBook.getLanguageCode());
		fontFactory.setFallbackFamily(languageTag);

		// The document is set again here because checkSkinSupport may have changed currentBook
		// through setSkin.
		bookView.setDocument(currentBook, false);
		// Read after the final view is chosen; reloadFontSizes and the theme choice below depend
		// on it.
		fixedLayout = currentBook.isFixedLayoutBook();
		/* for page turn and keyboard navigaton swap state.. */
		orientation = currentBook.getOrientation();
		MenuAction.swapArrowKeys(currentBook.isRightToLeft());
		swtReader.menuBar.refresh();
		imageNavigator = new ImageNavigator(this);

		// Update Shell Title
		swtReader.setWindowTitle(skin.getName() + " Previewer");
		swtReader.updateBookState(currentBook, true);

		// the font menu offers the skin's font families for the open book
		swtReader.toolBar.updateFontSizeMenu(fontSizes.length);
		// Reloaded without the busy cursor; the zoom is applied with the stored font size index.
		reloadFontSizes(false);
		if (!fixedLayout)
			setColorTheme(skin.getColorTheme());
		else
			setColorTheme(ColorTheme.NORMAL);
		sliderBar.setVisible(true);
		locationBar.setVisible(true);
		// The top bar is shown only for skins with margins; the other bars show on every skin.
		if(skin.hasMargins())
		topBar.setVisible(true);
		storageBar.setVisible(true);

		pageSlider.setMaximum(currentBook.getMaxPosition());

		// Get the highlights list
		this.highlightPositions = currentBook
				.getTocPositions();

		/* update status bar regardless */
		updatePosition();

		showBookPage();
		// Built before topBar.redraw, since the top bar paints the truncated title from it.
		updatedTitle = new UpdatedTitle(currentBook
				.getBookInfo());
		topBar.redraw();
		// Request 1 moves to the book's start page, without the busy cursor.
		sendRequest(1, false);
		// The font size is applied once more after the move to the start page.
		setFontSizeIndex(fontSizeIndex, false);
		// Re-Layout!
		redraw();

		// A book with a fixed orientation sets the landscape flag, so a full refresh is needed to
		// resize the window for it.
		if (!orientation.equals(Orientation.UNDEFINED))
			refreshAll();

		// Update Shell Title
		String shellTitle = (skin).getName() + " Previewer";
		if (currentBook != null)
			shellTitle += " - " + currentBook.getBookInfo().getTitle();
		shell.setText(shellTitle);
		// Cleared only after the layout and refresh steps above have run with first-load rules.
		firstLoad = false;
		swtReader.menuBar.getCloseMenuItem().setEnabled(true);
		swtReader.menuBar.refresh();
		swtReader.menuBar.updateMenus(currentBook, hasBookOpen());
		swtReader.navigationBar.refreshItems();
		MetricsReporter.setDeviceModeFlag(skin.getModelCode());
		MetricsReporter.setOrientationFlag((landscape) ? 1 : 0);
		// The hash is taken from the title held by updatedTitle; a hash of 15 characters or more
		// is cut to its first 15.
		String titleHash = TitleHasher.hash(updatedTitle.getUpdatedTitle());
		// The title hash reported with the usage data, cut to at most 15 characters.
		if (titleHash.length() >= 15)
			titleHash = titleHash.substring(0, 15);
		MetricsReporter.title = titleHash;
		// Only MASTER_MOBI and MOBI_8 files are opened again as HtmlBook to read their type.
		if(bookFormat == BookFormatKind.MASTER_MOBI||bookFormat == BookFormatKind.MOBI_8) {
		HtmlBook book = new HtmlBook(inputFile);
		String bookType = book.getBookType();
		// The type is compared after trimming and upper-casing with the English locale, so " comic
		// " counts as COMIC whatever the default locale is.
		if (bookType != null
				&& bookType.trim().toUpperCase(Locale.ENGLISH)
						.equals("COMIC"))
			MetricsReporter.bookCategory = "2";// comic book
		else if (bookType != null
				&& bookType.trim().toUpperCase(Locale.ENGLISH)
						.equals("CHILDREN"))
			MetricsReporter.bookCategory = "1";// kids book
		// Fixed layout sets category 3 only when no comic or children category was set before.
		if (book.isFixedLayout()&& MetricsReporter.bookCategory=="0")// fixed layout
			MetricsReporter.bookCategory = "3";
		// The HtmlBook is flushed once its type and layout have been read.
		book.flush();
		}
		bookInfoDialog.fillValues();
	}

	/**
	 * Reads DEFAULT_ORIENTATION from previewerstate.properties in the working directory. Only the
	 * value 1 means landscape; a missing file, a failed read, a missing key or any other value
	 * gives portrait.
	 */
	private boolean readLandscapePreference() {
		String filePath = System.getProperty("user.dir") + File.separator
				+ "previewerstate.properties";
		File file = new File(filePath);
		Properties prop = new Properties();
		if (file.exists()) {

			try {
				FileInputStream fis = new FileInputStream(filePath);
				prop.load(fis);
				fis.close();
			} catch (FileNotFoundException e) {
				logger
						.info("[File Not Found Exception] unable to find previewerstate.properties file");
			} catch (IOException e) {
				logger
						.info("[IOException ] unable to load from previewerstate.properties file");
			}
		}

		String property = prop.getProperty("DEFAULT_ORIENTATION");

		if (property == null) {
			return false;
		} else if (property.equals("1"))
			return true;
		else
			return false;

	}

	/**
	 * Reads the saved device mode; falls back to the third entry when the
	 * value is missing or out of range.
	 */
	private ReaderPageBase readDeviceModePreference() {
		
		int modeID = -1;
		// The saved mode is an index into this eight-entry array.
		ReaderPageBase[] sizes = { KindleDevices.kindleFire,
				KindleDevices.kindleFireHd,
				KindleDevices.kindleFireHd8,
				KindleDevices.kindlePaperwhite,
				KindleDevices.kindleKeyboard,
				KindleDevices.kindleDx, 
				KindleDevices.kindleIphone,
				KindleDevices.kindleIpad};
		String filePath = System.getProperty("user.dir") + File.separator
				+ "previewerstate.properties";
		File file = new File(filePath);
		Properties prop = new Properties();
		if (file.exists()) {

			try {
				FileInputStream fis = new FileInputStream(filePath);
				prop.load(fis);
				fis.close();
			} catch (FileNotFoundException e) {
				logger
						.info("[File Not Found Exception] unable to find previewerstate.properties file");
			} catch (IOException e) {
				logger
						.info("[IOException ] unable to load from previewerstate.properties file");
			}
		}

		String property = prop.getProperty("DEFAULT_DEVICE_MODE");

		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a missing key also falls back to index 2, kindleFireHd8.
			modeID = Integer.parseInt(property);
		} catch (NumberFormatException e) {
			modeID = 2;
		}

		// Values such as -1 or 8 fall outside the eight entries and fall back to index 2 as well.
		if (modeID < 0 || modeID >= sizes.length) {
			modeID = 2;
		}

		return sizes[modeID];
	}

	/**
	 * Returns the first skin that has an open view, in the order
	 * Paperwhite, Fire, Keyboard, iPad; null if none.
	 */
	ReaderPageBase findAvailableSkin() {
		// A candidate must both be supported by the manager and have a view; support alone is not
		// enough.
		ReaderViewManager mgr = ReaderViewManager.getInstance();

		if( mgr.supportsMode(KindleDevices.kindlePaperwhite)
			&& (mgr.getViewFor(KindleDevices.kindlePaperwhite) != null))
			return KindleDevices.kindlePaperwhite;
		else if( mgr.supportsMode(KindleDevices.kindleFire)
				&& (mgr.getViewFor(KindleDevices.kindleFire) != null))
			return KindleDevices.kindleFire;
		else if( mgr.supportsMode(KindleDevices.kindleKeyboard)
				&& (mgr.getViewFor(KindleDevices.kindleKeyboard) != null))
			return KindleDevices.kindleKeyboard;
		else if( mgr.supportsMode(KindleDevices.kindleIpad)
				&& (mgr.getViewFor(KindleDevices.kindleIpad) != null))
			return KindleDevices.kindleIpad;

		return null;
	}

	/**
	 * Checks that the book can be shown with the current skin and switches
	 * to an available skin otherwise.
	 */
	void checkSkinSupport() {
		ReaderViewManager mgr = ReaderViewManager.getInstance();

		/* first validate the supplied kindle/skin */
		if( !mgr.supportsMode(skin) ) {
			ReaderView view = mgr.getViewFor(skin);
			if (view != null) {
				view.setDrawEnabled(false);
			}
			swtReader.showWarningMessage(SWTReader.getKprMessages().getString("book_unsupported_in_devicemode")
					+ " : " + KindleDevices.kindlePaperwhite.getName(), "");

			setSkin(KindleDevices.kindlePaperwhite);
		}
		/* then if necessary cede to available views*/
		if( (skin == KindleDevices.kindleIphone) || (skin == KindleDevices.kindleIpad) ) {
			if (!mgr.isIphoneViewReady()) {
				final ReaderPageBase availableSkin = findAvailableSkin();
				if ( availableSkin != null) {
					this.swtReader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_iphone_ipad")
							+  ", " + SWTReader.getKprMessages().getString("opening_book_in_view")
							+ " : " + availableSkin.getName() , "");
					setSkin(availableSkin);
				} else{
					this.swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_iphone_ipad"), "");
			}
		}
		}
		else if( (skin == KindleDevices.kindleDx) || (skin == KindleDevices.kindleKeyboard) ) {
			if (!mgr.hasDxView()) {
				final ReaderPageBase availableSkin = findAvailableSkin();
				if ( availableSkin != null) {
				this.swtReader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_kindle_kindledx")
						+  ", " + SWTReader.getKprMessages().getString("opening_book_in_view")
						+ " : " + availableSkin.getName() , "");
				setSkin(availableSkin);
				} else{
					this.swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_kindle_kindledx"), "");
		}
	}
		}
		else if( skin == KindleDevices.kindlePaperwhite ) {
			if( !mgr.hasPaperwhiteView() ) {
				final ReaderPageBase availableSkin = findAvailableSkin();
				if ( availableSkin != null) {
					this.swtReader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_touch")
							+  ", " + SWTReader.getKprMessages().getString("opening_book_in_view")
							+ " : " + availableSkin.getName() , "");
					setSkin(availableSkin);
				} else{
					this.swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_touch"), "");
			}
		}
	}

		else if( !mgr.hasFireView() ) {
			final ReaderPageBase availableSkin = findAvailableSkin();
			if ( availableSkin != null) {
				this.swtReader.showWarningMessage(SWTReader.getKprMessages().getString("unable_to_open_in_android")
						+  ", "+ SWTReader.getKprMessages().getString("opening_book_in_view")
						+ " : " +availableSkin.getName() , "");
				setSkin(availableSkin);
			} else{
				this.swtReader.showErrorMessage(SWTReader.getKprMessages().getString("unable_to_open_in_android"), "");
		}
	}
	}

	/**
	 * Lists the iPhone view's videos into source-videos under the temp directory. When any exist,
	 * the book type becomes video, each video's type is registered and a transcode job is queued,
	 * the worker starts, and the video menu is enabled.
	 */
	private void setupVideo(BookViewManager_Iphone iphoneView) {
		ProgressForwarder progressForwarder = new ProgressForwarder(this);

		ffmpegPathDialog = new FfmpegPathDialog(this);

		// Both video folders sit inside the book's temp directory, so closeBook removes them with
		// it.
		String sourceVideoFilePath = tempDirectory + File.separator + "source-videos" + File.separator;
		String transcodedVideoFilePath = tempDirectory + File.separator + "transcoded-videos" + File.separator;
		// The returned indices decide whether the book counts as a video book and which jobs are
		// queued.
		int[] videoArray = iphoneView.getVideoRecIndices(sourceVideoFilePath);

		if (videoArray.length > 0) {
			MetricsReporter.bookCategory = "4";// video
		
			File file=new File(sourceVideoFilePath);
			// mkdir returns false when the folder already exists or cannot be made; the jobs and
			// the status view are created only when it returns true.
			if (file.mkdir()) {
				transcoder = new TranscodeWorker(iphoneView, this.shell, ffmpegPathDialog,
						Boolean.parseBoolean(SWTReader.transcodeAutomatically), PlatformLauncher.getPlatform().getFfmpegPath());
				iphoneView.setTranscodeManager(transcoder);
				transcoder.setProgressListener(progressForwarder);

				for (int i = 0; i < videoArray.length; i++) {
					// downloadVideo returns the media type, which is registered on the view and
					// passed to the transcode job.
					long mediaType = iphoneView.downloadVideo((long) videoArray[i]);

					// register the type of the video
					iphoneView.addDownloadedMedia(videoArray[i], mediaType);

					transcoder.addJob(videoArray[i], mediaType);
				}

				/*
				 * store the video ids and their tag positions
				 */
				createTranscodeStatusView(videoArray, iphoneView.getVideoTagPositions());
			}
			file=new File(transcodedVideoFilePath);
			file.mkdir();
			// The worker is started after both folders exist, so it has somewhere to write its
			// output.
			transcoder.startWorker();
			setVideoMenuEnabled(true);
		} else {
			setVideoMenuEnabled(false);
		}
	}

	/**
	 * Disabling changes only the menu and its item. Enabling also enables the first three submenu
	 * items and sets the third item's check from the transcodeAutomatically setting.
	 */
	private void setVideoMenuEnabled(boolean enable) {
		this.swtReader.getMenuBar().getTranscodeMenu().setEnabled(enable);
		this.swtReader.getMenuBar().getTranscodeMenuItem().setEnabled(enable);
		if (enable) {
			this.swtReader.getMenuBar().getTranscodeMenu().getItem(0).setEnabled(enable);
			this.swtReader.getMenuBar().getTranscodeMenu().getItem(1).setEnabled(enable);
			this.swtReader.getMenuBar().getTranscodeMenu().getItem(2).setEnabled(enable);
			MenuItem item = this.swtReader.getMenuBar().getTranscodeMenu().getItem(2);
			item.setSelection(Boolean.parseBoolean(SWTReader.transcodeAutomatically));
		}
	}

	/**
	 * Keeps the video ids with their tag positions and enables the second transcode menu item.
	 */
	private void createTranscodeStatusView(int[] videoIds, int[] tagPositions) {
		transcodeStatusView = new TranscodeStatusView(videoIds, tagPositions);
		swtReader.getMenuBar().getTranscodeMenu().getItem(1).setEnabled(true);
	}

	private void buildSlider() {
		sliderBar = new Composite(this, SWT.BORDER);
		sliderBar.setLayoutData("growx, h 25!, wrap");

		MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
		sliderBar.setLayout(layout);

		sliderPercentLabel = new Label(sliderBar, SWT.CENTER);
		sliderPercentLabel.setText("100%");
		// The weights 10, 70 and 20 split the bar's width among the percent label, the slider and
		// the location label.
		sliderPercentLabel.setLayoutData("growx 10");

		pageSlider = new Slider(sliderBar, SWT.NONE);
		pageSlider.setMinimum(0);
		pageSlider.setMaximum(100);
		pageSlider.setIncrement(1);
		pageSlider.setPageIncrement(1);
		// Totally 100% (10 + 70 + 20)
		pageSlider.setLayoutData("growx 70");
		pageSlider.setEnabled(true);

		sliderLocationLabel = new Label(sliderBar, SWT.CENTER);
		sliderLocationLabel.setLayoutData("growx 20");
		sliderLocationLabel.setText("loc 10000 - 10000");

		sliderBar.layout();
		pageSlider.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {

			}

			public void widgetSelected(SelectionEvent event) {
				try {
					// Arrow and page clicks become requests 7 and 8, not position moves; drags and
					// other changes jump to the selected position through request 16.
					if (event.detail == SWT.ARROW_DOWN
							|| event.detail == SWT.PAGE_DOWN) {
						sendRequest(7);
					} else if (event.detail == SWT.ARROW_UP
							|| event.detail == SWT.PAGE_UP) {
						sendRequest(8);
					} else {
						int selection = ((Slider) event.widget).getSelection();
						// Right-to-left books mirror the selection: with max 20000, a slider at
						// 5000 asks for position 15000.
						if (currentBook.isRightToLeft())
							selection = currentBook.getMaxPosition()
									- selection;
						handleRequest(16, SwtUtils.singletonMap("FileLocKey",
								selection));
					}
				} catch (Exception e) {
					// A failing page move is logged at WARNING and does not reach SWT.
					logger
							.log(Level.WARNING,
									"Rendering library error while rendering page",
									e);
				}
				// Focus returns to the book canvas after every slider event.
				bookView.setFocus();
			}

		});
		sliderBar.setVisible(false);
	}

	/**
	 * At the last page the position is forced to max, and at the first page to 0, so the slider
	 * and percent reach both ends even when the start position does not: a last page starting at
	 * 19500 of 20000 shows 100%.
	 */
	void updatePosition() {

		int filePosition = currentBook.getCurrentStartPosition();

		if (!currentBook.canGoNext())
			filePosition = currentBook.getMaxPosition();
		else if (!currentBook.canGoPrevious())
			filePosition = 0;
		sliderPercentLabel.setText(toPercent(filePosition) + "%");
		int position = filePosition;

		if (currentBook.isRightToLeft()) {
			position = currentBook.getMaxPosition()
					- filePosition;
		}
		// The slider is set only when it differs, using the mirrored value for right-to-left
		// books.
		if (pageSlider.getSelection() != position) {
			pageSlider.setSelection(position);
		}

		int startFilePosition = currentBook.getCurrentStartPosition();
		int endFilePosition = currentBook.getCurrentEndPosition();
		final int startLocation = currentBook.getLocationForPosition(startFilePosition);
		int endLocation = currentBook.getLocationForPosition(endFilePosition);

		// the end location never precedes the start location
		if (startLocation > endLocation) {
			endLocation = startLocation;
		}

		// The slider label shows the start location out of the total; the end location is only
		// logged.
		sliderLocationLabel.setText(startLocation + " of "
				+ currentBook.getLocationForPosition(currentBook.getMaxPosition()));

		logger
				.log(
						Level.INFO,
						" The start and End position are " + startLocation
								+ "-" + endLocation + " Start and end File pos "
								+ startFilePosition + "-" + endFilePosition
								+ " Max File postion "
								+ currentBook.getMaxPosition());

		updatePageLabels(filePosition);
	}

	/**
	 * Shows or hides both arrows together, following hasPageArrows.
	 */
	private void updateArrows() {
		if (hasPageArrows()) {
			leftArrow.setVisible(true);
			rightArrow.setVisible(true);
		} else {
			leftArrow.setVisible(false);
			rightArrow.setVisible(false);
		}
	}

	/**
	 * Arrows appear only on skins other than kindleIphone, kindleIpad and kindlePaperwhite, with a
	 * book open, and when the view can scroll a table in either direction.
	 */
	public boolean hasPageArrows() {
		
		return !((skin == KindleDevices.kindleIphone) || (skin == KindleDevices.kindleIpad)|| (skin == KindleDevices.kindlePaperwhite))
				&& hasBookOpen()
				&& (currentBook.canScrollTable(true) || currentBook.canScrollTable(false));
	}

	/**
	 * Sets the font size with the busy cursor shown.
	 */
	public void setFontSizeIndex(int index) {
		setFontSizeIndex(index, true);
	}

	/**
	 * The font size index is one-based and clamped; for a table of 5 entries, 0 becomes 1 and 7
	 * becomes 5, which selects fontSizes[4].
	 */
	public void setFontSizeIndex(int index, boolean busyCursor) {
		// clamp to the font sizes
		if (index < 1)
			index = 1;
		if (index > fontSizes.length)
			index = fontSizes.length;
		// The zoom is applied and the menu selection updated before the clamped index is stored,
		// so getFontSize reads a valid entry.
		bookView.setZoom(fontSizes[index - 1],busyCursor);
		swtReader.fontMenu.selectFontSize(index);
		this.fontSizeIndex = index;
	}

	public void selectFont(String fontName) {
		bookView.selectFont(fontName);
	}

	public void setColorTheme(ColorTheme colorTheme) {
		bookView.setColorTheme(colorTheme, true);
	}

	public void setTwoColumnLayout(boolean enabled) {
		bookView.setTwoColumnLayout(enabled);
	}

	public int getFontSizeIndex() {
		return fontSizeIndex;
	}

	public float getFontSize() {
		return fontSizes[fontSizeIndex - 1];
	}

	public ReaderView getCurrentBookView() {
		return currentBook;
	}

	public boolean hasBookOpen() {
		return currentBook != null && (currentBook.getBookInfo()) != null;
	}

	public ReaderPageBase getSkin() {
		return skin;
	}

	/**
	 * Returns early when the canvas is already visible, so showView's toolbar and bar updates do
	 * not run again.
	 */
	public void showBookPage() {
		if (bookView.isVisible())
			return;
		showView(bookView);
	}

	/**
	 * Switches to the book canvas if another view is showing, then jumps to the given file
	 * position.
	 */
	private void handlePageRequest(int targetPosition) {
		if (!bookView.isVisible()) {
			showBookPage();
		}
		bookView.goToPage(targetPosition);
	}

	/**
	 * The panel is packed and its layout built after it becomes the visible view.
	 */
	private void showBookPanel() {
		showView(bookPanel);
		bookPanel.pack();
		bookPanel.buildLayout();
	}

	private void showArticle(Indexer section, int articleIndex) {
		showView(articleListPanel);
		articleListPanel.selectArticle(section, articleIndex);
	}

	/**
	 * When recordPosition is set, the position held before the switch is pushed onto the back stack.
	 */
	public void showSearchResults(Highlight highlight, boolean recordPosition) {
		// save current state so we can later return to this text page
		HistoryPosition textPage = currentView;
		// Saved before showView changes currentView, so the entry pushed later is the page that
		// was left.
		HistoryItem savedState = textPage
				.getCurrent();

		showView(searchResultsView);
		searchResultsView.pack();

		if (highlight != null) {
			searchResultsView.showResults(highlight);
		}

		if (recordPosition) {
			pushPosition(savedState);
		}
	}

	public void showSearchResults(Highlight highlight) {
		showSearchResults(highlight, false);
	}

	public static SearchResultsView getSearchResultsView() {
		return searchResultsView;
	}

	/**
	 * The tree is rebuilt each time the TOC view is shown.
	 */
	private void showTocView() {
		showView(tocView);
		tocView.rebuildTree();
	}

	/**
	 * Hides the start view and the current view, then shows the new one. The search results view
	 * disables find, rotate, layout, device and navigation controls; other views restore them.
	 * The slider and location bars show only while the book page is visible.
	 */
	private void showView(Composite view) {
		startView.setVisible(false);
		((Composite) currentView).setVisible(false);

		// The cast means every view passed in must be a HistoryPosition as well as a Composite.
		currentView = (HistoryPosition) view;

		((Composite) currentView).setVisible(true);


		/* For providing menu modification ability save the references */
			final MenuItem findOptionItem = swtReader.menuBar.getFindItem();

		if (view == searchResultsView) {
			if (findOptionItem != null) {
				findOptionItem.setEnabled(false);
			}
			swtReader.toolBar.setRotateEnabled(false);
			swtReader.toolBar.setZoomEnabled(false);
			swtReader.toolBar.setScaleEnabled(false);
			swtReader.navigationBar.setToolBarEnabled(false);
		} else {
			if (findOptionItem != null) {
				findOptionItem.setEnabled(true);
			}
			if (hasBookOpen()) {
				swtReader.toolBar.setRotateEnabled(skin.isRotatable()
						&& orientation.equals(Orientation.UNDEFINED));
				swtReader.toolBar.setZoomEnabled(getSkin() == KindleDevices.kindlePaperwhite
						&& fixedLayout);
				swtReader.toolBar.setScaleEnabled(skin.isZoomable());
			}
			swtReader.navigationBar.setToolBarEnabled(true);
		}

		((Composite) currentView).pack();
		viewHolder.layout();

		sliderBar.setVisible(bookView.isVisible());
		locationBar.setVisible(bookView.isVisible());
		// Focus moves to the new view so that keyboard input goes to it.
		view.forceFocus();
	}

	/**
	 * Returns to the start view: it closes the book, switches to kindleDefault, then shows and
	 * refreshes the home panel and rebuilds the menus, toolbar and navigation items for the
	 * no-book state.
	 */
	private void resetToDefaultDevice() {
		closeBook();
		currentBook = null;
		setSkin(KindleDevices.kindleDefault);
		skin = KindleDevices.kindleDefault;
		((Composite) currentView).setVisible(false);
		startView.setVisible(true);
		startView.refresh();
		// refresh menu bar state
		swtReader.updateBookState(currentBook, false);
		swtReader.menuBar.refresh();
		swtReader.menuBar.updateMenus(currentBook, hasBookOpen());
		swtReader.toolBar.rebuildItems();
		swtReader.navigationBar.clearItems();
		swtReader.navigationBar.refreshItems();
	}

	/**
	 * Pops the latest position, shows its view and restores its item. Back is disabled when the
	 * history is empty, so popping the only entry disables it at once.
	 */
	private void goBack() {
		if (!pagePositions.hasEntries()) {
			swtReader.toolBar.setBackEnabled(false);
			return;
		}

		HistoryItem positionState = pagePositions
				.pop();
		if (!pagePositions.hasEntries()) {
			swtReader.toolBar.setBackEnabled(false);
		}
		// The item's position is the view that recorded it, so goBack can return to any view type
		// in the history.
		showView((Composite) positionState.getPosition());
		currentView.setCurrent(positionState);
	}

	/* generic handling of move requests */
	private void dispatchToView(int requestId) {
		// While an image is zoomed, any move request goes back instead of turning the page; an
		// article list takes the request itself, and other views ignore it.
		if (bookView.isVisible()) {
			if (bookView.displayMode == PageCanvas.DisplayMode.ZOOM_IMAGE) {
				goBack();
			} else {
				bookView.requestWithBusyCursor(requestId);
			}
		} else if (articleListPanel.isVisible()) {
			articleListPanel.handleRequest(requestId);
		}
	}

	// pushes given position into the stack, avoiding duplicates
	void pushPosition(final HistoryItem positionState) {
		// skip when the current view is already in this state
		HistoryItem lastState = currentView.getCurrent();
		// Comparing with the view's current item means a request that left the view where it was
		// adds nothing to the history.
		if (positionState == null || lastState.equals(positionState))
			return;

		swtReader.toolBar.setBackEnabled(true);

		pagePositions.push(positionState);
	}

	/**
	 * Handles requests that carry data in the map, under the keys GuideItemKey, SearchText,
	 * FileLocKey, SectionKey and WordLocationKey. An unknown id throws IllegalArgumentException
	 * before any update runs.
	 */
	public void handleRequest(int requestId, Map<String, Object> data) {
		// For providing back option if view changes
		// Get type of the current view
		final HistoryItem savedState = currentView.getCurrent();

		switch (requestId) {
		case 11:
			showBookPage();
			bookView.gotoGuideItem(data.get("GuideItemKey"));
			break;
		case 12:
			showSearchResults((Highlight) data.get("SearchText"));
			break;
		case 13:
		case 14:
			showBookPage();
			bookView.onSearch((Highlight) data.get("SearchText"), requestId);
			break;
		case 16:
		case 35:
			// FileLocKey has to hold an Integer; the slider and other callers pass the target file
			// position under it.
			handlePageRequest(((Integer) data.get("FileLocKey")).intValue());
			break;
		case 17:
			showArticle((Indexer) data.get("SectionKey"), 0);
			break;
		case 20:
			showBookPage();
			bookView.highlightWord((LocationKey) data.get("WordLocationKey"));
			break;
		default:
			throw new IllegalArgumentException(" cant handle request "
					+ requestId);
		}

		/* updates go here */
		switch (requestId) {
		// Cases 11 through 35 fall through into 17, so each refreshes the layout and then pushes
		// the saved state, while 17 only pushes it.
		case 11:
		case 12:
		case 13:
		case 14:
		case 16:
		case 20:
		case 35:
			refreshLayout();
		case 17:
			pushPosition(savedState);
			break;
		default:
			break;
		}
		switch (requestId) {

		// Request 35 keeps the image navigator's state; every other request resets it.
		case 35:
			break;
		default:
			if (getImageNavigator() != null)
				getImageNavigator().reset();
		}
	}

	public void sendRequest(int requestId) {
		sendRequest(requestId, true);
	}

	/**
	 * Handles requests without data. For the ids listed in the final switch, the state saved at
	 * the start is pushed after the request, so Back returns to where the request began.
	 */
	public void sendRequest(int requestId, boolean busyCursor) {
		// The image navigator is reset before every request, unlike handleRequest, which keeps it
		// for request 35.
		if (getImageNavigator() != null) {
			getImageNavigator().reset();
		}
		logger.log(Level.INFO, " Recieved request id " + requestId);

		// retrieve the view state
		final HistoryItem savedState = currentView.getCurrent();

		switch (requestId) {
		// these change pages in the book display
		case 1:
		case 5:
		case 18:
		case 19:
		case 47:
			// These requests first make sure the book canvas is shown, then let it handle the page
			// change.
			showBookPage();

			bookView.dispatchRequest(requestId, busyCursor);
			break;
		case 2:
			goBack();
			break;
		case 3:
			// Sets the content count flag to 2 before checking whether the book has a TOC page.
			MetricsReporter.setContentCountFlag(2);
			if (!bookView.hasTocPage()) {
			Dialogs.showMissingTocMessage(getShell());
			swtReader.toolBar.setTocEnabled(false);
			// Without a table of contents page it returns early and skips the state update and
			// position push below.
			return;
			}
			showBookPage();
			bookView.requestWithBusyCursor(requestId);
			break;

		case 4:
			// A missing cover disables its button and shows a message, but the book page is still
			// shown and the request still dispatched.
			if (!currentBook.hasCover()) {
				swtReader.toolBar.setCoverEnabled(false);
				Dialogs.showMissingCoverMessage(getShell());
			}
			showBookPage();
			bookView.requestWithBusyCursor(requestId);
			MetricsReporter.setContentCountFlag(0);
			break;
		case 6:
			showBookPage();
			autoFlipDialog.show();
			break;
		case 7:
		case 8:
			// Right-to-left books exchange 7 and 8 before dispatch.
			if (currentBook.isRightToLeft()) {
				requestId = (requestId == 7) ? 8 : 7;
			}
			dispatchToView(requestId);
			break;

		case 9:
		case 10:
			// Requests 9 and 10 act only on the book canvas; while an image is zoomed they go back
			// instead.
			if (bookView.isVisible()) {
				if (bookView.displayMode == PageCanvas.DisplayMode.ZOOM_IMAGE) {
					goBack();
				} else {
					if (currentBook.isRightToLeft()) {
						requestId = (requestId == 9) ? 10 : 9;
					}
					bookView.requestWithBusyCursor(requestId);
				}
			}
			break;

		case 15:
			showBookPanel();
			break;
		case 21:
			// Toggles orientation and redoes the full layout; refreshAll turns landscape off again
			// on skins that cannot rotate.
			landscape = !landscape;
			refreshAll();
			break;

		case 22:
			MetricsReporter.setContentCountFlag(1);
			// Without an NCX it disables the button, shows a message and returns, skipping the
			// update switch below.
			if (currentBook.hasNcx()) {
				showTocView();
			} else {
				swtReader.toolBar.setNcxEnabled(false);
				Dialogs.showMissingNcxMessage(getShell());
				return;
			}

			break;
		case 23:
			// Requests 23 to 32 select font sizes 1 to 10; setFontSizeIndex clamps any beyond the
			// skin's table, so 32 on a 5-entry table selects 5.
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
			// Scrolls up by five increments but not past the minimum; since buildLayout multiplied
			// the increment by ten, this is fifty default increments.
			if (scroller.getVerticalBar() != null
					&& scroller.getVerticalBar().getSelection() > scroller
							.getVerticalBar().getMinimum()) {
				int newValue = Math.max(scroller.getOrigin().y - scroller.getVerticalBar().getIncrement()*5,
						scroller.getVerticalBar().getMinimum());
				scroller.setOrigin(scroller.getOrigin().x, newValue);
				this.refreshLayout();
			}
			break;
		case 34:
			// Scrolls down by the same amount, capped at the bar's maximum.
			if (scroller.getVerticalBar() != null
					&& scroller.getVerticalBar().getSelection() < scroller
							.getVerticalBar().getMaximum()) {
				int newValue = Math.min(scroller.getOrigin().y + scroller.getVerticalBar().getIncrement()*5,
						scroller.getVerticalBar().getMaximum());
				scroller.setOrigin(scroller.getOrigin().x, newValue);
				this.refreshLayout();
			}
			break;
		case 36:
			resetToDefaultDevice();
			break;
		case 37:
		case 38:
		case 39:
			// Requests 37 to 39 apply only to zoomable skins with a fixed-layout book.
			if (skin.isZoomable() && currentBook.isFixedLayoutBook())
				bookView.handleRequest(requestId);
			break;
		case 40:
			// A zoom step changes the page size, so refreshAll resizes the window and pages after
			// it.
			if (skin.isZoomable() && skin.canZoomOut()) {
				bookView.handleRequest(requestId);
				refreshAll();
			}
			break;

		case 41:
			if (skin.isZoomable() && skin.canZoomIn()) {
				bookView.handleRequest(requestId);
				refreshAll();
			}
			break;
		case 42:
			// Requests 42 and 43 step forward and backward through the devices of the current
			// kind.
			selectNextDevice(true);
			break;

		case 43:
			selectNextDevice(false);
			break;
		case 44:
			showBookInfo();
			break;
		default:
			// Unknown ids are logged at WARNING; placing default before 45 and 46 does not change
			// which case runs.
			logger.log(Level.WARNING, " Unrecognized request id " + requestId);
			break;
		case 45: 		
		case 46:
			if (bookView.isVisible()) {
				bookView.requestWithBusyCursor(requestId);
			}
			break;
		}
		/* updates go here */
		switch (requestId) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 9:
		case 10:
		case 15:
		case 22:
		case 47:
			// These ids refresh the book state and fall through into 37 to 39, which only push the
			// saved state.
			swtReader.updateBookState(currentBook, hasBookOpen());
		case 37:
		case 38:
		case 39:
			pushPosition(savedState);
			break;
		default:
			break;
		}
	}

	public FfmpegPathDialog getFfmpegPathDialog() {
		return ffmpegPathDialog;
	}

	public TranscodeStatusView getTranscodeStatusView() {
		return transcodeStatusView;
	}

	public TranscodeWorker getTranscoder() {
		return transcoder;
	}

	public boolean isManualTranscode() {
		return manualTranscode;
	}

	public void setManualTranscode(boolean manualTranscode) {
		this.manualTranscode = manualTranscode;
	}

	public BookFormatKind getBookFormat() {
		return this.bookFormat;
	}



	public static ReaderPageBase getStaticSkin() {
		return skin;
	}

	public void setDeviceKind(final DeviceKind deviceKind) {
		// Switches only when the kind differs, and then to that kind's default device.
		if (getSkin().getKind() != deviceKind) {
			setSkin(deviceKind.getDefaultDevice());
		}
	}

	/*
	 * switches to the next or previous skin of the current device kind
	 */
	private void selectNextDevice(boolean forward) {
		// When the skin is missing from the list, the loop ends with index equal to the length;
		// forward then selects entry 1 and backward the last entry. With four devices, index 3
		// forward wraps to 0 and index 0 backward wraps to 3.
		ReaderPageBase[] modes = skin.getKind().getDevices();
		int index = 0;
		for (; index < modes.length; ++index) {
			if (modes[index] == skin)
				break;
		}

		int newIndex;
		if (forward) {
			newIndex = (index + 1) % modes.length;
		} else {
			newIndex = (index - 1 + modes.length) % modes.length;
		}
		setSkin(modes[newIndex]);
	}

	private void showBookInfo() {
		// Opens the book info dialog on this shell.
		this.bookInfoDialog.openDialog(shell);
	}

	public void saveScaleFactor() {
		// Saves the current scale factor for the active skin through SWTReader.
		this.swtReader.saveScaleFactorForSkin(skin);
	}
}
