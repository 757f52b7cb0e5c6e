/*
 * Builds and drives the reader window of a book previewer: a scrollable simulated device screen
 * with a top bar, a page area between two arrow buttons, a location bar and a storage bar, plus a
 * location slider below it. One BookCanvas shows whichever of two page managers fits the current
 * DeviceProfile, epubView or iphoneView, while four other panels share the same holder and only
 * one panel is visible at a time. handleAction and handleRequest are the entry points for
 * commands. Each reads the active view's history source first, runs the command, then may push
 * that source onto PageHistory so restoreHistory can go back. setSkin and the orientation toggle
 * both go through refreshLayout, which resizes the shell from the profile's sizes, and methods
 * that read currentView, such as refresh and the progress bar painter, expect a book opened by
 * openBook.
 */
package com.amazon.epub.reader.view;

import com.amazon.common.content.ContentProvider;
import com.amazon.common.events.BookAdapter;
import com.amazon.epub.reader.font.FontFactory;
import com.amazon.epub.reader.font.MixedFont;
import com.amazon.epub.reader.history.HistorySource;
import com.amazon.epub.reader.history.HistoryTarget;
import com.amazon.epub.reader.history.PageHistory;
import com.amazon.epub.reader.image.ImageDecoder;
import com.amazon.epub.reader.image.ImageScaler;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.amazon.epub.reader.text.WordLocation;
import com.amazon.epub.reader.util.BookTitleReader;
import com.amazon.epub.reader.util.TextTruncator;
import com.amazon.epub.reader.util.UiUtils;
import com.amazon.epub.reader.wrapper.BookView;
import com.amazon.epub.reader.wrapper.BookViewManager;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.ebook.engine.book.model.Annotations;
import com.dalvilix.layout.BookFormatException;
import com.ebook.engine.book.model.BookMetadata;
import com.ebook.engine.book.model.SecurityMonitor;
import com.ebook.engine.book.model.Settings;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.Indexer;
import com.dalvilix.engine.format.pdb.BookStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;

/**
 * Defines reader panel. Layout and set of views are handled here.
 */
public class ReaderPanel extends Composite {
	/** parent shell */
	final Shell shell;
	/**
	 * Owner window; it is told the number of size levels and the selected one, shows errors, and
	 * is told when a book is shown or closed.
	 */
	final MainWindow controller;
	/**
	 * The single canvas that renders pages; setBook rebinds it to whichever manager is current.
	 */
	BookCanvas bookView;
	/**
	 * Either epubView or iphoneView, chosen by the skin; null while no book is open. Most location
	 * and progress code reads it without a null check.
	 */
	BookView currentView;
	/**
	 * Manager for non-touch profiles; iphoneView serves the two touch profiles that setSkin tests
	 * by identity. Both are created for every opened book so a skin change can swap them and carry
	 * the reading position across.
	 */
	BookViewManager epubView;
	// view of the book which has iphone specific layout
	BookViewManager_Iphone iphoneView;
	ArticleGridPanel sectionView;
	InfoPanel infoView;
	SearchResultsPanel searchView;
	TocView locationView;
	private DeviceProfile skin;
	/**
	 * The visible panel inside viewHolder, always one of the five views made in createViews, each
	 * of which is both a Composite and a HistoryTarget; its source is what history records.
	 */
	HistoryTarget activeView;
	boolean hasToc;
	/** The image decoder */
	final ImageDecoder renderer;
	SearchIndex touchHandler;
	BookStore book;
	BookTitleReader locator;
	/** The font factory */
	final FontFactory fontManager;
	/**
	 * Values indexed by currentPage - 1 and passed to bookView.gotoPosition by setPage, taken from
	 * the font factory's regular sizes; iphoneZoomLevels holds the italic sizes used instead for
	 * touch profiles.
	 */
	final int[] zoomLevels;
	final int[] iphoneZoomLevels;
	/**
	 * One-based index into zoomLevels or iphoneZoomLevels, starting at the third entry; setPage
	 * keeps it between 1 and the array length.
	 */
	int currentPage = 3;
	PageHistory history;
	ScrolledComposite scroller;
	Composite sliderBar;
	Composite screen;
	Composite pageArea;
	Composite topBar;
	Composite storageBar;
	Button leftArrow;
	Button rightArrow;
	Composite pageContainer;
	Composite viewHolder;
	Composite locationBar;
	Composite topMargin;
	Composite bottomMargin;
	/** the list of all toc positions */
	List<Integer> tocPositions;
	/** text describing the percentage of the book that has been read */
	Label percentLabel;
	/** text describing the current location */
	Label locationLabel;
	/** text describing the total number of locations in the book */
	Label totalLocationLabel;
	/** progress bar with tics for every toc entry */
	Composite progressBar;
	/** the slider that lets us jump to any location in the book */
	Slider pageSlider;
	/**
	 * Slider bar labels for the percent read and the scaled start and end locations of the current
	 * page.
	 */
	Label sliderPercentLabel;
	Label sliderLocationLabel;

	//////////////////////////////////////////////////////////////////////
	// handle landscape orientation
	boolean landscape = false;

	public boolean isLandscape() {
		return landscape;
	}

	private Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * The skin must be non-null. The font factory is built before the image scaler because the
	 * scaler takes its default size, and initLayout must run before createViews because the views
	 * are children of viewHolder, which initLayout creates.
	 */
	public ReaderPanel(final Shell source, final MainWindow controller,
			final DeviceProfile skin) {
		super(source, SWT.NONE);
		if (skin == null)
			throw new IllegalArgumentException(" skin argument can't be null");
		this.skin = skin;
		this.shell = source;
		this.controller = controller;
		touchHandler = new SearchIndex(this);
		Display display = source.getDisplay();
		fontManager = new FontFactory(display, skin.getFontName());
		setLayoutData("grow");
		ImageScaler imageScaler = new ImageScaler(display, fontManager
				.getDefaultSize(), this);
		renderer = new ImageDecoder(display, imageScaler, this);
		zoomLevels = fontManager.getRegularSizes();
		iphoneZoomLevels = fontManager.getItalicSizes();
		initLayout();
		createViews();
	}

	/**
	 * The root layout holds two rows: the scrolled device screen and, below it, the slider bar.
	 * The screen's minimum scroll size is the page size less a 20 pixel border on each side.
	 */
	private void initLayout() {
		MigLayout layout = new MigLayout();
		layout.setLayoutConstraints("fill,  novisualpadding, gap 0 0, ins 0");
		setLayout(layout);

		scroller = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL);
		scroller.setLayoutData(" grow, wrap, shpx 200, shpy 200");
		createScreen();
		scroller.setContent(screen);
		scroller.setMinSize(getMinScrollSize());
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		// Each vertical scroll step moves ten times the default increment.
		scroller.getVerticalBar().setIncrement(
				scroller.getVerticalBar().getIncrement() * 10);

		createSliderBar();

		shell.layout();
		shell.pack();
	}

	/**
	 * Adds top bar, page area and storage bar to the screen in that order; each of them ends its
	 * row with wrap.
	 */
	private void createScreen() {
		screen = new Composite(scroller, SWT.NONE);
		screen.setLayout(new MigLayout("gap 0 0, ins 0, fill"));
		createTopBar();
		createArrows();
		createStorageBar();
		screen.layout();
		screen.pack();
	}

	/**
	 * Lays out one row of left arrow, page column and right arrow. Both arrows start hidden and
	 * updateArrows shows them only when isNavigable holds; they send actions 18 and 19, which
	 * handleAction passes on to bookView.
	 */
	private void createArrows() {
		pageArea = new Composite(screen, SWT.NONE);
		pageArea.setLayout(new MigLayout("gap 0 0, ins 0, fill"));
		pageArea.setLayoutData("grow, wrap");

		leftArrow = new Button(pageArea, SWT.PUSH);
		leftArrow.setText("<");
		leftArrow.setLayoutData("grow");
		leftArrow.setVisible(false);
		leftArrow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent content) {
				handleAction(18);
			}
		});

		createViewHolder();

		rightArrow = new Button(pageArea, SWT.PUSH);
		rightArrow.setText(">");
		rightArrow.setVisible(false);
		rightArrow.setLayoutData("grow");
		rightArrow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent content) {
				handleAction(19);
			}
		});

		pageArea.layout();
		pageArea.pack();
	}

	/**
	 * Adds top margin, view holder, bottom margin and location bar to the page container in that
	 * order. The trailing "!" in each MigLayout size fixes width and height at the profile's view
	 * size; refreshLayout swaps these for soft hints on resizable profiles.
	 */
	private void createViewHolder() {
		pageContainer = new Composite(pageArea, SWT.NONE);

		pageContainer.setLayout(new MigLayout("gap 0 0, ins 0, fill, wrap"));
		pageContainer.setLayoutData("w " + getViewHolderSize().x + "!");

		createTopMargin();
		viewHolder = new Composite(pageContainer, SWT.NONE);
		viewHolder.setLayoutData("w " + getViewHolderSize().x + "!, h "
				+ getViewHolderSize().y + "!");
		// hidemode 3 keeps hidden panels out of the layout, so only the visible one of the five
		// views takes space.
		viewHolder
				.setLayout(new MigLayout(" hidemode 3, gap 0 0, ins 0, fill"));
		viewHolder.pack();
		viewHolder.layout();
		createBottomMargin();
		createLocationBar();

		pageContainer.layout();
		pageContainer.pack();
	}

	/**
	 * All five views share viewHolder; only bookView starts visible and becomes activeView, and
	 * switchView later toggles visibility among them.
	 */
	private void createViews() {
		bookView = new BookCanvas(viewHolder, this, renderer);
		activeView = bookView;
		bookView.setVisible(true);

		infoView = new InfoPanel(viewHolder, this);
		infoView.setVisible(false);
		sectionView = new ArticleGridPanel(viewHolder, this);
		sectionView.setVisible(false);
		searchView = new SearchResultsPanel(viewHolder, this);
		searchView.setVisible(false);
		locationView = new TocView(viewHolder, this);
		locationView.setLayoutData("grow");
		locationView.setVisible(false);

		viewHolder.layout();
		viewHolder.pack();
	}

	/**
	 * Updates slider, location labels, progress ticks and arrows; it needs an open book because
	 * updateSlider reads currentView.
	 */
	public void refresh() {
		updateSlider();
		progressBar.redraw();
		updateArrows();
	}

	/**
	 * Fixed 34 pixel high title bar, hidden until a book opens. The bold title font is owned here
	 * and released when the bar is disposed.
	 */
	private void createTopBar() {
		topBar = new Composite(screen, SWT.NONE);
		MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
		topBar.setLayout(layout);
		topBar.setLayoutData("growx, h 34!, wrap");
		topBar.layout();
		topBar.pack();
		topBar.setVisible(false);

		topBar.setBackgroundImage(UiUtils.loadImage("images/TopBar_MidTexture"
				+ ".gif", topBar.getDisplay()));

		final Font titleFont = new Font(topBar.getDisplay(), new FontData(
				"Helvetica_LT_75_Bold", 12, SWT.BOLD));
		topBar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(final DisposeEvent event) {
				titleFont.dispose();
			}
		});

		// Draws the title at x 54, y 9 only when the current document has a title, then three
		// status images anchored to the right edge: for a 600 pixel wide bar they land at x 510,
		// 477 and 447. The title text comes from locator and is cut to the skin's title width for
		// the current orientation.
		topBar.addPaintListener(new PaintListener() {
			public void paintControl(final PaintEvent content) {
				GC gc = content.gc;
				gc.setFont(titleFont);
				MixedFont font = (MixedFont) fontManager.createFont(
						"SansSerif-aa", 12, true, false, false);
				String title = TextTruncator
						.truncate(locator.getTitle(), font, skin
								.getTitleWidth(landscape));
				if (currentView != null
						&& currentView.getDocument().getTitle() != null) {
					gc.drawText(title, 54, 9, true);
				}
				gc.drawImage(UiUtils.loadImage("images/Battery.gif", topBar
						.getDisplay()), topBar.getBounds().width - 54 - 36, 9);
				gc.drawImage(UiUtils.loadImage("images/fullConnectivity.gif",
						topBar.getDisplay()), topBar.getBounds().width - 54
						- 36 - 33, 9);
				gc.drawImage(UiUtils.loadImage("images/3G.gif", topBar
						.getDisplay()), topBar.getBounds().width - 54 - 36 - 63,
						9);
			}
		});
	}

	private void createTopMargin() {
		topMargin = new Composite(pageContainer, SWT.NONE);

		topMargin.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
		topMargin.setLayoutData("grow");
	}

	private void createBottomMargin() {
		bottomMargin = new Composite(pageContainer, SWT.NONE);

		bottomMargin.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
		bottomMargin.setLayoutData("grow");
	}

	/**
	 * Three labels share the first row and are rewritten by updateLocationText; the progress bar
	 * spans all three columns on the next row. The bar starts hidden and openBook shows it.
	 */
	private void createLocationBar() {
		locationBar = new Composite(pageContainer, SWT.NONE);
		MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
		locationBar.setLayout(layout);
		locationBar.setLayoutData("growx, h 21!");
		percentLabel = new Label(locationBar, SWT.LEFT);
		percentLabel.setText("100%");
		percentLabel.setLayoutData("growx");
		locationLabel = new Label(locationBar, SWT.CENTER);
		locationLabel.setText("locations 100000 - 100000");
		locationLabel.setLayoutData("growx");
		totalLocationLabel = new Label(locationBar, SWT.RIGHT);
		totalLocationLabel.setText("100000");
		totalLocationLabel.setLayoutData("growx, wrap");
		createProgressBar();
		locationBar.layout();
		locationBar.pack();
		locationBar.setVisible(false);
	}

	private void createProgressBar() {
		progressBar = new Composite(locationBar, SWT.NONE);

		progressBar.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
		progressBar.setLayoutData("growx, spanx 3, h 8");
		progressBar.pack();
		progressBar.layout();

		// Paints the track, a marker at the reading end position and one tick per TOC position,
		// each at position * width / lastLocation. With width 500 and last location 10000, an
		// entry at 2500 gives x = 125. The product is formed in int before the division, and
		// currentView must be set whenever this paints.
		progressBar.addPaintListener(new PaintListener() {
			public void paintControl(final PaintEvent content) {
				GC gc = content.gc;
				gc.setBackground(UiUtils.paperColor);
				gc.fillRectangle(0, 0, progressBar.getBounds().width,
						progressBar.getBounds().height);
				gc
						.drawRoundRectangle(0, 0,
								progressBar.getBounds().width - 1, 5, 3, 2);
				gc.drawRectangle(0, 2, currentView.getEndPosition()
						* progressBar.getBounds().width
						/ currentView.getDocument().getLastLocation(), 1);
				if (tocPositions != null) {
					for (Integer tocEntry : tocPositions) {
						gc.drawRectangle(tocEntry
								* progressBar.getBounds().width
								/ currentView.getDocument().getLastLocation(),
								2, 1, 2);
					}
				}
			}
		});
	}

	/**
	 * The percent comes from the location passed in, while both location texts come from the
	 * view's own start and end positions and the document's last location, each passed through
	 * UiUtils.scaleDown.
	 */
	private void updateLocationText(final int targetLocation) {
		percentLabel.setText(pageToPercent(targetLocation) + "%");
		int firstLoc = UiUtils.scaleDown(currentView.getCurrentStartPosition());
		int lastLoc = UiUtils.scaleDown(currentView.getEndPosition());
		locationLabel.setText("locations " + firstLoc + " - " + lastLoc);
		int finalLoc = UiUtils.scaleDown(currentView.getDocument()
				.getLastLocation());

		totalLocationLabel.setText(String.valueOf(finalLoc));
	}

	/**
	 * Logs a widget's width and height at INFO level under the given label.
	 */
	private void logBounds(final Rectangle bounds,
			final String stringRepresentation, final String skinName) {
		String eventText = "the bounds are\t" + bounds.width + "\t"
				+ bounds.height + "\tof " + stringRepresentation;
		logger.log(Level.INFO, eventText);
	}

	/**
	 * The parameter is a location and shadows the field of the same name. Locations are recomputed
	 * first so lastLocation is current. The result is clamped to 1..100 with the exact end mapped
	 * to 100: with 1000 locations, 250 gives 25, 5 gives 0.5 truncated to 0 and raised to 1, and
	 * 1000 gives 100.
	 */
	private int pageToPercent(final int currentPage) {
		currentView.computeLocations();
		int maxPage = currentView.getDocument().getLastLocation();
		int percent = (int) ((currentPage / (double) maxPage) * 100);
		if (currentPage == maxPage) {
			percent = 100;
		} else if (percent < 1) {
			percent = 1;
		}
		return percent;
	}

	/**
	 * Fixed 19 pixel bottom bar, hidden until a book opens.
	 */
	private void createStorageBar() {
		storageBar = new Composite(screen, SWT.NONE);
		storageBar.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
		storageBar.setLayoutData("growx, h 19!, wrap");
		storageBar.setBackground(UiUtils.paperColor);
		storageBar.layout();
		storageBar.pack();

		storageBar.setBackgroundImage(UiUtils.loadImage(
				"images/Storagebar_Blank.gif", storageBar.getDisplay()));
		storageBar.setVisible(false);
	}

	/**
	 * Swaps the current manager to match the new profile. Moving into a touch profile from another
	 * kind puts iphoneView at epubView's start position; moving back out copies iphoneView's
	 * position to epubView only if iphoneView loaded, and moving between the two touch profiles
	 * keeps the position. setPage(currentPage) reapplies the size level, clamped to the new
	 * array's length, and the navigator learns how many levels exist.
	 */
	public void setSkin(final DeviceProfile newSkin) {
		if (skin != newSkin) {
			DeviceProfile oldSkin = skin;
			skin = newSkin;
			// whenever we switch out of any touch devices, i.e iPad or iPhone,
			// we should restore the location.
			if (skin == DeviceProfile.KINDLE_IPHONE
					|| skin == DeviceProfile.KINDLE_IPAD) {
				currentView = iphoneView;
				if (currentView != null) {
					bookView.setBook(currentView);
					if (oldSkin != DeviceProfile.KINDLE_IPAD
							&& oldSkin != DeviceProfile.KINDLE_IPHONE) {
						iphoneView.gotoPosition(epubView.getCurrentStartPosition());
					}
					setPage(currentPage);
				}
				controller.navigator.setSizeCount(iphoneZoomLevels.length);
				if (iphoneView != null && !iphoneView.isLoaded()) {
					controller.showError("Kindle Previewer was unable to open the book in iPhone/iPad modes", "");
				}
			} else {
				currentView = epubView;
				if (currentView != null) {
					bookView.setBook(currentView);
					if (oldSkin == DeviceProfile.KINDLE_IPAD
							|| oldSkin == DeviceProfile.KINDLE_IPHONE) {
						if (iphoneView.isLoaded()) {
							epubView.gotoPosition(iphoneView.getCurrentStartPosition());
						}
					}
					setPage(currentPage);
				}
				controller.navigator.setSizeCount(zoomLevels.length);
			}
		}
		// These steps run even when the skin is unchanged, so passing the current skin still
		// refreshes title, font name and layout.
		shell.setText(skin.getName() + " Previewer");
		fontManager.setFontName(newSkin.getFontName());

		refreshLayout();
	}

	/**
	 * Profiles that cannot be rotated are forced back to portrait. Profiles without margins
	 * collapse the three bars to zero height rather than removing them.
	 */
	private void refreshLayout() {
		// Orientation is settled here, before any size is read, because every size getter depends
		// on landscape.
		if (!skin.isRotatable())
			landscape = false;
		controller.navigator.setOrientationEnabled(skin.isRotatable());
		if (skin.hasMargins()) {
			topBar.setLayoutData("growx, h 34!, wrap");
			locationBar.setLayoutData("growx, h 21!");
			storageBar.setLayoutData("growx, h 19!, wrap");
		} else {
			topBar.setLayoutData("growx, h 0!, wrap");
			locationBar.setLayoutData("growx, h 0!");
			storageBar.setLayoutData("growx, h 0!, wrap");
		}

		// The shell is resized to the profile's clamped size before the view constraints are
		// recomputed.
		updateBackground();
		Rectangle currentBounds = getShell().getBounds();

		Point newSize = getShellSize();

		shell.setBounds(currentBounds.x, currentBounds.y, newSize.x,
				newSize.y);
		// Resizable profiles get soft size hints and a small scroll minimum so the view can follow
		// the window. Other profiles fix the view size exactly with "!".
		if (skin.isResizable()) {
			scroller.setMinSize(new Point(100, 100));
			pageContainer.setLayoutData("");
			viewHolder.setLayoutData("w " + getViewHolderSize().x + ", h "
					+ getViewHolderSize().y);
		} else {
			scroller.setMinSize(getMinScrollSize());
			pageContainer.setLayoutData("w " + getViewHolderSize().x + "!");
			viewHolder.setLayoutData("w " + getViewHolderSize().x + "!, h "
					+ getViewHolderSize().y + "!");
		}
		System.out.println("the bounds of view holder from reset skin are "
				+ getViewHolderSize().x + " " + getViewHolderSize().y);
		viewHolder.pack();
		viewHolder.layout();
		pack();

		shell.layout();
		int widthToSet = shell.getLocation().x;
		// Keeps the shell on the monitor: if its left edge would push it past the right side, it
		// is centred instead. For a 1280 wide client area and a 600 wide shell, x 800 exceeds 680
		// and becomes 640 - 300 = 340. The top is always set to 0.
		if (widthToSet > shell.getMonitor().getClientArea().width
				- shell.getBounds().width) {
			widthToSet = (shell.getMonitor().getClientArea().width / 2)
					- (shell.getBounds().width / 2);
		}
		shell.setLocation(widthToSet, 0);
		logBounds(viewHolder.getBounds(), "viewHolder", skin.getName());
		logBounds(pageContainer.getBounds(), "page", skin.getName());
		logBounds(pageArea.getBounds(), "pageWithArrows", skin.getName());
		logBounds(scroller.getBounds(), "scroller", skin.getName());
		logBounds(screen.getBounds(), "kindleScreen", skin.getName());
		logBounds(shell.getBounds(), "shell", skin.getName());
		logBounds(leftArrow.getBounds(), "leftArrow", skin.getName());
		logBounds(rightArrow.getBounds(), "rightArrow", skin.getName());
		logBounds(topMargin.getBounds(), "topMargin", skin.getName());
		logBounds(bottomMargin.getBounds(), "bottomMargin", skin.getName());
		logBounds(shell.getMonitor().getBounds(), "clientArea", skin
				.getName());
	}

	/**
	 * Resizable profiles get at least 400 by 400 and a view hint from subtractChrome applied to
	 * the bounds read before that correction; other profiles snap back to the fixed size from
	 * getShellSize.
	 */
	public void resizeWindow() {

		Rectangle currentBounds = shell.getBounds();
		Point newSize = getShellSize();
		if (getSkin().isResizable()) {
			if (currentBounds.width < 400)
				shell.setBounds(currentBounds.x, currentBounds.y, 400,
						currentBounds.height);
			if (currentBounds.height < 400)
				shell.setBounds(currentBounds.x, currentBounds.y,
						currentBounds.width, 400);

			Rectangle availableSpace = DeviceProfile
					.subtractChrome(currentBounds);

			viewHolder.setLayoutData("grow, w " + availableSpace.width + ", h "
					+ availableSpace.height);
		} else {
			shell.setBounds(currentBounds.x, currentBounds.y, newSize.x,
					newSize.y);
		}
	}

	/**
	 * Grayscale profiles use the paper colour, others pure white, on every page-area widget so
	 * margins, labels and arrows match the page.
	 */
	private void updateBackground() {
		Color pageBackgroundColor = UiUtils.pureWhite;

		if (getSkin().isGrayscale()) {
			pageBackgroundColor = UiUtils.paperColor;
		}
		topMargin.setBackground(pageBackgroundColor);
		bottomMargin.setBackground(pageBackgroundColor);
		percentLabel.setBackground(pageBackgroundColor);
		locationLabel.setBackground(pageBackgroundColor);
		totalLocationLabel.setBackground(pageBackgroundColor);
		screen.setBackground(pageBackgroundColor);
		viewHolder.setBackground(pageBackgroundColor);
		storageBar.setBackground(pageBackgroundColor);
		pageContainer.setBackground(pageBackgroundColor);
		pageArea.setBackground(pageBackgroundColor);
		leftArrow.setBackground(pageBackgroundColor);
		rightArrow.setBackground(pageBackgroundColor);
	}

	/**
	 * These three sizes come from the skin for the current orientation, so they change when
	 * landscape is toggled.
	 */
	Point getViewHolderSize() {
		return skin.getSize(landscape);
	}

	Point getPageSize() {
		return skin.getWindowLocation(landscape);
	}

	Point getShellSize() {
		return skin.getClampedLocation(landscape);
	}

	/**
	 * The page size less a 20 pixel border per side: 600 by 800 gives 560 by 760.
	 */
	Point getMinScrollSize() {
		Point max = getPageSize();
		return new Point(max.x - 20 * 2, max.y - 20 * 2);
	}

	public BookStore getBook() {
		return book;
	}

	public BookTitleReader getLocator() {
		return locator;
	}

	SearchIndex getTouchHandler() {
		return touchHandler;
	}

	/**
	 * Works with no book open, since the manager steps are guarded by null checks. The controller
	 * is told the book is closing while currentView still refers to it, search mode is cleared on
	 * both managers before they are dropped, and all bars are hidden. With no book, updateArrows
	 * hides both arrows.
	 */
	void closeBook() {
		disposeViews();
		showPageView();
		controller.showBook(currentView, false);
		if (currentView != null) {
			if (epubView != null)
				epubView.setSearchMode(false);
			if (iphoneView != null)
				iphoneView.setSearchMode(false);
			epubView = null;
			iphoneView = null;
		}
		currentView = null;
		book = null;
		locationBar.setVisible(false);
		topBar.setVisible(false);
		storageBar.setVisible(false);
		sliderBar.setVisible(false);
		updateArrows();
		bookView.redraw();
	}

	/**
	 * Resets the saved state or content of each of the five panels.
	 */
	private void disposeViews() {
		bookView.clearSavedState();
		locationView.clear();
		infoView.clear();
		sectionView.reset();
		searchView.clearSavedState();
	}

	/**
	 * closeBook runs first so any previous book's views and managers are cleared before the new
	 * ones are built. The same NullCallbackHandler serves as both the BookStore book and the input to both
	 * managers.
	 */
	void openBook(final NullCallbackHandler input, final BookMetadata bookMetaData)
			throws BookFormatException {
		showPageView();
		closeBook();
		// Settings given to both managers; every callback does nothing and onStateChange reports
		// false.
		Settings settings = new Settings() {
			public void onContentChanged(ContentProvider contentProvider,
					int itemIndex, boolean modalDebounceState) {
			}

			public boolean onStateChange(int state, int sideEffect,
					int hadState) {
				return false;
			}

			public void setSecurityMonitor(SecurityMonitor securityMonitor) {
			}
		};
		book = input;
		epubView = BookViewManager.create(input, fontManager, renderer,
				new BookListener(), settings, null, null, null);
		iphoneView = BookViewManager_Iphone.create(shell, input, fontManager,
				renderer, new BookListener(), settings, null, null, null);
		// bookView is bound to each manager before that manager opens and moves to its
		// start-reading point, then rebound to the one matching the skin.
		bookView.setBook(epubView);
		epubView.openBook(bookMetaData, false);
		epubView.gotoStartReading(false);
		bookView.setBook(iphoneView);
		iphoneView.openBook(bookMetaData, false);
		iphoneView.gotoStartReading(false);
		if (skin == DeviceProfile.KINDLE_IPHONE
				|| skin == DeviceProfile.KINDLE_IPAD) {
			currentView = iphoneView;
			bookView.setBook(currentView);
			if (!iphoneView.isLoaded()) {
				controller.showError("Kindle Previewer was unable to open the book in iPhone/iPad modes", "");
			}
		} else {
			currentView = epubView;
			bookView.setBook(currentView);
		}
		history = new PageHistory();
		controller.setTitle(skin.getName() + " Previewer");
		Annotation[] spine = currentView.getSpineItems();

		controller.showBook(currentView, true);
		// hasToc becomes true when any spine item's text is exactly "toc".
		hasToc = false;
		for (int i = 0; i < spine.length; i++) {
			if (spine[i].getText().equals("toc")) {
				hasToc = true;
				break;
			}
		}
		sliderBar.setVisible(true);
		locationBar.setVisible(true);
		topBar.setVisible(true);
		storageBar.setVisible(true);
		// The slider's range is the book's maximum location, so slider selections are locations
		// passed straight to request 16.
		pageSlider.setMaximum(bookMetaData.getMaxLocation());
		tocPositions = computeTocPositions();
		updateSlider();
		showPageView();
		// locator is built from the current document, and topBar's painter reads the title through
		// it.
		locator = new BookTitleReader(currentView.getDocument());
		topBar.redraw();
		// Runs action 1 through bookView and may record history, then reapplies the remembered
		// size level and repaints.
		handleAction(1);
		setPage(currentPage);
		redraw();
	}

	/**
	 * Slider row under the scroller, hidden until a book opens; its three cells take 10, 70 and 20
	 * shares of extra width.
	 */
	private void createSliderBar() {
		sliderBar = new Composite(this, SWT.BORDER);
		sliderBar.setLayoutData("growx, h 25!, wrap");

		MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
		sliderBar.setLayout(layout);
		sliderPercentLabel = new Label(sliderBar, SWT.CENTER);
		sliderPercentLabel.setText("100%");
		sliderPercentLabel.setLayoutData("growx 10");
		pageSlider = new Slider(sliderBar, SWT.NONE);
		pageSlider.setMinimum(0);
		pageSlider.setMaximum(100);
		pageSlider.setIncrement(1);
		pageSlider.setPageIncrement(1);
		pageSlider.setLayoutData("growx 70");
		pageSlider.setEnabled(true);

		sliderLocationLabel = new Label(sliderBar, SWT.CENTER);
		sliderLocationLabel.setLayoutData("growx 20");
		sliderLocationLabel.setText("loc 10000 - 10000");
		sliderBar.layout();
		pageSlider.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(final SelectionEvent selection) {
			}

			// Steps down by arrow or page send action 7, steps up send action 8, and any other
			// selection, such as a drag, jumps to the selected location through request 16.
			// Exceptions are logged rather than thrown, and focus returns to bookView in every
			// case.
			public void widgetSelected(final SelectionEvent selection) {
				try {
					if (selection.detail == SWT.ARROW_DOWN
							|| selection.detail == SWT.PAGE_DOWN) {
						handleAction(7);
					} else if (selection.detail == SWT.ARROW_UP
							|| selection.detail == SWT.PAGE_UP) {
						handleAction(8);
					} else {
						// jump to the location chosen with the slider
						handleRequest(16,
								UiUtils.singletonMap(
										"FileLocKey",
										((Slider) selection.widget)
												.getSelection()));
					}
				} catch (Exception e) {
					logger.log(Level.WARNING,
							"Rendering library error while rendering page", e);
				}
				bookView.setFocus();
			}
		});

		sliderBar.setVisible(false);

	}

	/**
	 * At the book's edges the shown location snaps to the last location when the view can't go
	 * forward and to 0 when it can't go back. The slider is only set when its selection differs,
	 * and the local currentPage shadows the field and holds a location.
	 */
	private void updateSlider() {
		int currentLocation = currentView.getCurrentStartPosition();
		if (!currentView.canGoNext()) {
			currentLocation = currentView.getDocument().getLastLocation();
		} else if (!currentView.canGoPrevious()) {
			currentLocation = 0;
		}
		int currentPage = currentLocation;
		sliderPercentLabel.setText(pageToPercent(currentLocation) + "%");
		if (pageSlider.getSelection() != currentPage) {
			pageSlider.setSelection(currentPage);
		}
		int firstLoc = UiUtils.scaleDown(currentView.getCurrentStartPosition());
		int lastLoc = UiUtils.scaleDown(currentView.getEndPosition());
		sliderLocationLabel.setText(firstLoc + " - " + lastLoc);
		updateLocationText(currentLocation);
	}

	/**
	 * Shows both arrows only when isNavigable holds.
	 */
	private void updateArrows() {
		if (isNavigable()) {
			leftArrow.setVisible(true);
			rightArrow.setVisible(true);
		} else {
			leftArrow.setVisible(false);
			rightArrow.setVisible(false);
		}
	}

	/**
	 * Returns null, not an empty list, when the document has no NCX, and the progress painter
	 * checks for that. Positions are collected in annotation order; on an IOException a warning is
	 * logged and the positions gathered so far are returned.
	 */
	public List<Integer> computeTocPositions() {
		if (!currentView.getDocument().hasNcx())
			return null;
		List<Integer> positions = new ArrayList<Integer>();
		Annotations annotations = currentView.getAnnotations();
		Indexer stream;
		try {
			stream = annotations.getFirst();
			while (stream != null) {
				positions.add(stream.getPosition());
				stream = annotations.getNext(stream);
			}
		} catch (IOException ioe) {
			logger.log(Level.WARNING, " Exception while computing toc positions", ioe);
		}
		return positions;
	}

	/**
	 * Always false for touch profiles; otherwise requires an open book that can navigate with code
	 * 2 or 0.
	 */
	public boolean isNavigable() {
		if (skin == DeviceProfile.KINDLE_IPHONE
				|| skin == DeviceProfile.KINDLE_IPAD) {
			return false;
		} else {
			return hasBook()
					&& (currentView.canNavigate(2) || currentView.canNavigate(0));
		}
	}

	/**
	 * Clamps pageNumber to between 1 and the length of the current profile's array, then moves
	 * bookView to that entry: with six entries, 9 becomes 6 and uses index 5, and 0 becomes 1 and
	 * uses index 0. The size menu and currentPage take the clamped value.
	 */
	public void setPage(int pageNumber) {
		if (pageNumber < 1) {
			pageNumber = 1;
		}
		if (skin == DeviceProfile.KINDLE_IPHONE
				|| skin == DeviceProfile.KINDLE_IPAD) {
			if (pageNumber > iphoneZoomLevels.length) {
				pageNumber = iphoneZoomLevels.length;
			}
			bookView.gotoPosition(iphoneZoomLevels[pageNumber - 1]);
		} else {
			if (pageNumber > zoomLevels.length) {
				pageNumber = zoomLevels.length;
			}
			bookView.gotoPosition(zoomLevels[pageNumber - 1]);
		}
		controller.sizeMenu.selectSize(pageNumber);
		currentPage = pageNumber;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getZoomLevel() {
		return zoomLevels[currentPage - 1];
	}

	public BookView getCurrentView() {
		return currentView;
	}

	public boolean hasBook() {
		return currentView != null && currentView.getDocument() != null;
	}

	/**
	 * Return the currently selected skin used to render the content.
	 * 
	 * @return the skin
	 */
	public DeviceProfile getSkin() {
		return skin;
	}

	/**
	 * Does nothing when bookView already shows, so it can precede every page command.
	 */
	private void showPageView() {
		if (bookView.isVisible()) {
			return;
		}
		switchView(bookView);
	}

	/**
	 * Brings the page view forward if needed, then seeks to the position.
	 */
	private void showLocation(final int position) {
		if (!bookView.isVisible()) {
			showPageView();
		}
		bookView.seekTo(position);
	}

	private void showInfo() {
		switchView(infoView);
		infoView.pack();
		infoView.refresh();
	}

	private void showSection(final Indexer section, final int scrollPosition) {
		switchView(sectionView);
		sectionView.showArticle(section, scrollPosition);
	}

	private void showSearchResults(final String searchTerm) {
		switchView(searchView);
		searchView.pack();
		searchView.search(searchTerm);
	}

	private void showLocationView() {
		switchView(locationView);
		locationView.populate();
	}

	/**
	 * The parameter shadows the currentView field and names the panel to show; it must also be a
	 * HistoryTarget or the cast fails. The slider and location bars show only while bookView is
	 * the visible panel, and the new panel takes focus.
	 */
	private void switchView(final Composite currentView) {
		((Composite) activeView).setVisible(false);
		activeView = (HistoryTarget) currentView;
		((Composite) activeView).setVisible(true);
		((Composite) activeView).pack();
		viewHolder.layout();
		sliderBar.setVisible(bookView.isVisible());
		locationBar.setVisible(bookView.isVisible());
		currentView.forceFocus();
	}

	/**
	 * Returns to the last recorded panel and restores its source there; action 2 is not in
	 * handleAction's push list, so this return is not recorded again.
	 */
	private void restoreHistory() {
		if (!history.hasEntries()) {
			return;
		}
		HistorySource source = history.pop();
		switchView((Composite) source.getTarget());
		activeView.setSource(source);
	}

	/**
	 * Actions 7 and 8 go to bookView, or to sectionView when bookView is hidden and sectionView
	 * shows; with any other panel showing they are ignored.
	 */
	private void navigate(final int navPodId) {
		if (bookView.isVisible()) {
			bookView.handleCommand(navPodId);
		} else if (sectionView.isVisible()) {
			sectionView.handleRequest(navPodId);
		}
	}

	/**
	 * Records the source that was active before a command, only if it is non-null and differs from
	 * the source after the command, so commands that don't move leave history unchanged.
	 * activeView.getSource() must not return null.
	 */
	void pushHistory(final HistorySource oldSource) {
		HistorySource currentSource = activeView.getSource();
		if (oldSource == null || currentSource.equals(oldSource)) {
			return;
		}
		history.push(oldSource);
	}

	/**
	 * The source is taken before the request runs and pushed afterwards. Each request reads its
	 * argument from content under a fixed key: FileLocKey, SectionKey, SearchText, GuideItemKey or
	 * WordLocationKey. An unknown ID throws IllegalArgumentException before any history is
	 * recorded.
	 */
	public void handleRequest(final int requestID,
			final Map<String, Object> content) {
		HistorySource source = activeView.getSource();
		switch (requestID) {
		case 16:
			// Unboxing throws NullPointerException if FileLocKey is missing.
			int filePosition = (Integer) content.get("FileLocKey");
			showLocation(filePosition);
			break;

		case 17:
			Indexer section = (Indexer) content.get("SectionKey");
			showSection(section, 0);
			break;

		case 12:
			String searchTerm = (String) content.get("SearchText");
			showSearchResults(searchTerm);
			break;

		case 13:
		case 14:
			showPageView();
			bookView.navigateSearch((String) content.get("SearchText"), requestID);
			break;

		case 11:
			showPageView();
			bookView.gotoNavPoint((Annotation) content.get("GuideItemKey"));
			break;

		case 20:
			showPageView();
			bookView.highlightLocation((WordLocation) content
					.get("WordLocationKey"));
			break;

		default:
			throw new IllegalArgumentException(" cant handle request "
					+ requestID);
		}

		// Every request handled above is a candidate for history; this switch lists all seven.
		switch (requestID) {
		case 11:
		case 20:
		case 16:
		case 17:
		case 12:
		case 13:
		case 14:
			pushHistory(source);
			break;

		default:
		}
	}

	/**
	 * As in handleRequest, the prior source is captured first and pushed afterwards for the
	 * actions in the second switch. Unknown IDs only log a warning. Actions 3 and 22 return early
	 * when the book lacks a TOC or NCX, so no history is recorded for them then.
	 */
	public void handleAction(final int messageID) {
		HistorySource source = activeView.getSource();
		switch (messageID) {
		case 2:
			restoreHistory();
			break;

		case 1:
		case 5:
		case 6:
		case 18:
		case 19:
			showPageView();
			bookView.handleCommand(messageID);
			break;

		// A missing cover only warns; the command still runs.
		case 4:
			if (!currentView.getDocument().hasCover()) {
				Dialogs.showMissingCoverWarning(getShell());
			}
			showPageView();
			bookView.handleCommand(messageID);
			break;

		case 3:
			if (!bookView.hasToc()) {
				Dialogs.showMissingTocWarning(getShell());
				return;
			}
			showPageView();
			bookView.handleCommand(messageID);
			break;

		case 7:
		case 8:
			navigate(messageID);
			break;

		case 15:
			showInfo();
			break;

		case 21:
			// refreshLayout sets landscape back to false when the skin cannot rotate.
			landscape = !landscape;
			refreshLayout();
			break;

		case 22:
			if (!currentView.getDocument().hasNcx()) {
				Dialogs.showMissingNcxWarning(getShell());
				return;
			}
			showLocationView();
			break;

		// Actions 23 to 28 select size levels 1 to 6.
		case 23:
			setPage(1);
			break;

		case 24:
			setPage(2);
			break;

		case 25:
			setPage(3);
			break;

		case 26:
			setPage(4);
			break;

		case 27:
			setPage(5);
			break;

		case 28:
			setPage(6);
			break;

		// Only acts while the page view shows; 9 and 10 still reach pushHistory either way.
		case 9:
		case 10:
		case 29:
		case 30:
			if (bookView.isVisible()) {
				bookView.handleCommand(messageID);
			}
			break;

		default:
			logger.log(Level.WARNING, " Unrecognized request id " + messageID);
		}

		switch (messageID) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 9:
		case 10:
		case 15:
		case 22:
			pushHistory(source);
			break;

		default:
		}
	}

	/**
	 * Empty listener, so BookAdapter's behaviour applies; openBook gives each manager its own
	 * instance.
	 */
	static class BookListener extends BookAdapter {

	}
}
