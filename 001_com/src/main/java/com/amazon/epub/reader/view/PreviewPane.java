/*
 * Shows a book inside a desktop window sized and drawn like a chosen DeviceProfile, built from
 * nested SWT composites laid out with MigLayout. The constructor builds a scrolled "screen"
 * holding a status bar, an arrow row around the page area, and a storage bar, with a slider bar
 * below the scroller. It also stacks five panels in one view holder, and only the panel held in
 * currentPanel is visible. openDocument gets per-profile views from the BookViewHolder singleton,
 * shows the bars and marks the pane open; closeBook reverses this. Numeric ids arriving at
 * handleAction and handleRequest switch panels or forward work to the PageCanvas, then push the
 * previous panel state onto a BackStack that goBack pops. Changing the profile or rotating reruns
 * updateLayout, which resizes the shell from the profile's sizes.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.history.BackStack;
import com.amazon.epub.reader.history.Restorable;
import com.amazon.epub.reader.history.StateHolder;
import com.amazon.epub.reader.wrapper.BookView;
import com.amazon.epub.reader.wrapper.BookViewHolder;
import com.amazon.epub.reader.wrapper.BookViewManager_Iphone;
import com.amazon.epub.reader.autoflip.AutoFlipDialog;
import com.amazon.epub.reader.autoflip.ImageFlipper;
import com.amazon.epub.reader.dither.ImageFactory;
import com.amazon.epub.reader.dither.ImageHintParser;
import com.amazon.epub.reader.dither.SwtGraphics;
import com.amazon.epub.reader.dither.SwtImage;
import com.amazon.epub.reader.font.FontFactory;
import com.amazon.epub.reader.font.ReaderFont;
import com.amazon.epub.reader.font.locale.LocaleTags;
import com.amazon.epub.reader.search.SearchIndexer;
import com.amazon.epub.reader.search.SearchMatch;
import com.amazon.epub.reader.search.SearchResultsView;
import com.amazon.epub.reader.search.SnippetSearch;
import com.amazon.epub.reader.video.FFmpegPathDialog;
import com.amazon.epub.reader.video.StatusReporter;
import com.amazon.epub.reader.video.TranscodeStatusDialog;
import com.amazon.epub.reader.video.VideoTranscoder;
import com.amazon.epub.reader.plat.PlatformLoader;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.amazon.epub.reader.toolbar.MobiBookInfo;
import com.amazon.epub.reader.toolbar.TextTrimmer;
import com.amazon.epub.reader.toolbar.UiUtils;
import com.amazon.imaging.Canvas2;
import com.amazon.imaging.ImageInfo;
import com.amazon.util.FileUtils;
import com.zalratec.core.book.SourceBook;
import com.dalvilix.layout.BookFormatException;
import com.zalratec.core.engine.layout.ElementChange;
import com.zalratec.core.layout.ElementVisitor;
import com.zalratec.core.layout.Hyperlink;
import com.zalratec.core.layout.LayoutListener;
import com.zalratec.core.engine.layout.PageLayout;
import com.dalvilix.layout.Indexer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;

/**
 * As an SWT Composite, every method here touches widgets and so must run on the display thread
 * that owns the shell.
 */
public class PreviewPane extends Composite {
   final Shell shell;

   final PreviewerWindow host;

   /**
    * The page-rendering panel, which is the first currentPanel and the target of most dispatched
    * requests.
    */
   PageCanvas bookView;

   /**
    * The view for the current profile, taken from BookViewHolder; null while no book is open.
    * updateSliderLabels, percentForPage and the progress bar painter dereference it without a
    * check, so they must only run while a book is open.
    */
   BookView currentBook;

   /**
    * This panel and the three below are created hidden in viewHolder and are brought forward only
    * through switchPanel.
    */
   ArticleListView sectionPanel;

   ContentWidget tocPanel;

   SearchResultsView searchPanel;

   TocWidget dictionaryPanel;

   private DeviceProfile skin;

   /**
    * Always one of the five panels; switchPanel casts it to Composite, so anything stored here
    * must be both a Composite and a StateHolder.
    */
   StateHolder currentPanel;

   /**
    * Set by openDocument when a top-level section's title equals "toc" exactly (case-sensitive).
    */
   boolean hasTableOfContents;

   final ImageFactory glyphRenderer;

   SearchIndexer pageIndex;

   AutoFlipDialog navigator;

   SourceBook sourceBook;

   MobiBookInfo positionTracker;

   ImageFlipper controller;

   final FontFactory fontManager;

   /**
    * Zoom values indexed by a 1-based level (level n uses zoomLevels[n - 1]); filled from the
    * profile's font sizes at construction and replaced by updateZoomLevels.
    */
   int[] zoomLevels;

   /**
    * 1-based level into zoomLevels, so the starting value 3 selects the third entry.
    */
   int currentLevel = 3;

   /**
    * Created anew by each openDocument, so back history never carries over from one book to the
    * next.
    */
   BackStack history;

   ScrolledComposite scroller;

   Composite sliderBar;

   Composite screen;

   Composite arrowRow, statusBar, storageBar;

   Button leftArrow, rightArrow;

   Composite pageArea;

   Composite viewHolder;

   Composite locationBar;

   Composite topMargin, bottomMargin;

   /**
    * Positions of TOC entries, drawn as tick marks on the progress bar; null when the book has no
    * TOC.
    */
   List<Integer> tocPositions;

   Label percentLabel;

   Label locationLabel;

   Label totalLabel;

   Composite progressBar;

   Slider pageSlider;

   Label sliderPercentLabel;

   Label sliderLocationLabel;

   private FFmpegPathDialog ffmpegPathDialog;

   private TranscodeStatusDialog transcodeStatusDialog;

   private VideoTranscoder transcoder;

   private boolean fullScreenMode;

   /**
    * Toggled by action 21 and passed to every profile size lookup; updateLayout forces it back to
    * false for profiles that cannot rotate.
    */
   boolean rotated = false;

   /**
    * True before the first openDocument completes and again after closeBook; in that state
    * refreshLayout only re-applies the fixed view holder size.
    */
   boolean closed = true;

   private Logger logger = Logger.getLogger(getClass().getName());

   public boolean isRotated() {
      return rotated;
   }

   /**
    * The order of steps matters. The font factory must exist before the hint parser reads its
    * default size. glyphRenderer must exist before buildPanels hands it to PageCanvas. buildLayout
    * must run before buildPanels because viewHolder is created inside buildPageArea.
    */
   public PreviewPane(Shell shell, PreviewerWindow host, DeviceProfile skin) {
      super(shell, SWT.NONE);
      if (skin == null) {
         throw new IllegalArgumentException(" skin argument can't be null");
      }
      this.skin = skin;
      this.shell = shell;
      this.host = host;
      Display display = shell.getDisplay();
      fontManager = new FontFactory(display, skin, skin.getFontFamily());
      this.setLayoutData("grow");
      ImageHintParser hintParser = new ImageHintParser(display, fontManager.getDefaultFontSize(), this);
      glyphRenderer = new ImageFactory(display, hintParser, this);
      // A starting set only; updateZoomLevels replaces it with one of the DeviceProfile level
      // arrays when the profile changes.
      zoomLevels = skin.getFontSizes();
      buildLayout();
      buildPanels();
      navigator = new AutoFlipDialog(this);
   }

   /**
    * The scroller fills this pane, and the slider bar is added after it as a sibling. The slider
    * therefore sits below the scroll area instead of scrolling with the page.
    */
   private void buildLayout() {
      MigLayout layout = new MigLayout();
      layout.setLayoutConstraints("fill," + "  novisualpadding, gap 0 0, ins 0");
      setLayout(layout);

      scroller = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL
            | SWT.BORDER);
      scroller.setLayoutData(" grow, wrap, shpx 200, shpy" + " 200");

      buildScreen();

      scroller.setContent(screen);
      // The minimum is the profile's screen size less 40 px in each direction; scrollbars appear
      // once the pane is smaller than that.
      scroller.setMinSize(getScrollMinSize());
      scroller.setExpandHorizontal(true);
      scroller.setExpandVertical(true);
      // Multiplies the vertical scroll step by ten so that one wheel or arrow step moves a useful
      // distance through a tall page.
      scroller.getVerticalBar().setIncrement(
            scroller.getVerticalBar().getIncrement() * 10);
      buildSliderBar();
      // Laying out and then packing makes the shell take the preferred size of the content just
      // built.
      shell.layout();
      shell.pack();
   }

   /**
    * Each child ends its row with "wrap", so the build order gives the vertical order: status bar,
    * then arrow row, then storage bar.
    */
   private void buildScreen() {
      screen = new Composite(scroller, SWT.NONE);
      screen.setLayout(new MigLayout("gap 0 0, ins 0, fill"));
      buildStatusBar();
      buildArrowRow();
      buildStorageBar();
      screen.layout();
      screen.pack();
   }

   /**
    * Sizes the view holder to the current page and shows or hides the status
    * bar for the Kindle and Kindle DX skins.
    */
   void refreshLayout() {
      // The size comes from the profile and the current rotation.
      Point size = getPageSize();
      if (closed) {
         viewHolder.setLayoutData("w " + size.x + "!, h " + size.y + "!");
      } else if (skin == DeviceProfile.KINDLE_DX && !statusBar.getVisible()) {
         statusBar.setVisible(true);
         screen.setLayout(new MigLayout("gap 0 0, ins 0, fill"));
         viewHolder.setLayoutData("w " + size.x + "!, h " + size.y + "!");
      } else if (skin == DeviceProfile.KINDLE && statusBar.getVisible()) {
         statusBar.setVisible(false);
         // hidemode 3 lets the hidden 34 px status bar take no space, and the view holder grows by
         // that amount instead; for example, a 600x800 page becomes a 600x834 view holder.
         screen.setLayout(new MigLayout("gap 0 0, ins 0, fill, hidemode 3"));
         viewHolder.setLayoutData("w " + size.x + "!, h " + (size.y + 34)
               + "!");
      }
      screen.layout();
      screen.pack();
   }

   /**
    * Builds a single row in the order left arrow, page area, right arrow. Both arrows start
    * hidden; updateArrowVisibility shows them when hasArrows allows.
    */
   private void buildArrowRow() {
      arrowRow = new Composite(screen, SWT.None);
      arrowRow.setLayout(new MigLayout("gap 0 0, ins 0, fill"));
      arrowRow.setLayoutData("grow, wrap");
      leftArrow = new Button(arrowRow, SWT.PUSH);
      leftArrow.setText("<");
      leftArrow.setLayoutData("grow");
      leftArrow.setVisible(false);
      leftArrow.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            // Goes through handleAction, which forwards 18 to the page canvas. 18 is not in its
            // history list, so arrow clicks add nothing to the back stack.
            handleAction(18);

         }
      });
      buildPageArea();
      rightArrow = new Button(arrowRow, SWT.PUSH);
      rightArrow.setText(">");
      rightArrow.setVisible(false);
      rightArrow.setLayoutData("grow");
      rightArrow.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            handleAction(19);

         }
      });
      arrowRow.layout();
      arrowRow.pack();
   }

   /**
    * The page area is one column because of "wrap": top margin, view holder, bottom margin, then
    * location bar. The trailing "!" fixes widths and heights to the profile's page size.
    */
   private void buildPageArea() {
      pageArea = new Composite(arrowRow, SWT.None);
      pageArea.setLayout(new MigLayout("gap 0 0, ins 0, fill, wrap"));
      pageArea.setLayoutData("w " + getPageSize().x + "!");
      buildTopMargin();
      viewHolder = new Composite(pageArea, SWT.None);
      viewHolder.setLayoutData("w " + getPageSize().x + "!, h "
            + getPageSize().y + "!");
      // hidemode 3 here means the four hidden panels take no space, so the visible panel alone
      // fills the view holder.
      viewHolder.setLayout(new MigLayout(" hidemode 3," + " gap 0 0, ins 0,"
            + " fill"));
      viewHolder.pack();
      viewHolder.layout();
      buildBottomMargin();
      buildLocationBar();
      pageArea.layout();
      pageArea.pack();
   }

   /**
    * All five panels share viewHolder as their parent, and only bookView starts visible, which
    * matches currentPanel.
    */
   private void buildPanels() {
      bookView = new PageCanvas(viewHolder, this, glyphRenderer);
      currentPanel = bookView;
      bookView.setVisible(true);
      tocPanel = new ContentWidget(viewHolder, this);
      tocPanel.setVisible(false);
      sectionPanel = new ArticleListView(viewHolder, this);
      sectionPanel.setVisible(false);
      searchPanel = new SearchResultsView(viewHolder, this);
      searchPanel.setVisible(false);
      dictionaryPanel = new TocWidget(viewHolder, this);
      dictionaryPanel.setLayoutData("grow");
      dictionaryPanel.setVisible(false);
      viewHolder.layout();
      viewHolder.pack();
   }

   /**
    * Needs an open book, since updateSliderLabels reads currentBook.
    */
   public void refresh() {
      updateSliderLabels();
      progressBar.redraw();
      updateArrowVisibility();
   }

   /**
    * Fixed at 34 px high and hidden until a book opens. Its paint listener draws the trimmed title
    * on the left and three icons measured from the right edge.
    */
   private void buildStatusBar() {
      statusBar = new Composite(screen, SWT.NONE);
      MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
      statusBar.setLayout(layout);
      statusBar.setLayoutData("growx, h 34!, wrap");
      statusBar.layout();
      statusBar.pack();
      statusBar.setVisible(false);
      statusBar.setBackgroundImage(UiUtils.loadImage(
            "images/TopBar_MidTexture.gif", statusBar.getDisplay()));
      statusBar.addPaintListener(new PaintListener() {
         public void paintControl(PaintEvent e) {
            SwtGraphics g = new SwtGraphics(e.gc);
            // The font and the three icons are requested from their factories on every paint.
            ReaderFont font = (ReaderFont) fontManager.createFont("SansSerif-aa",
                  16, true, false, false);
            g.setFont(font);
            // The title width depends on rotation, and TextTrimmer shortens the title to fit that
            // width in this font.
            Integer titleWidth = skin.getTitleWidth(rotated);
            String title = positionTracker.getUpdatedTitle();
            String newTitle = TextTrimmer
                  .truncate(title, font, titleWidth.intValue());

            // The title is drawn at x 54, y 9 only when the open book's model has a title.
            if (currentBook != null
                  && currentBook.getModel().getTitle() != null) {
               g.drawText(newTitle.toCharArray(), 0, newTitle.length(), 54, 9,
                     titleWidth.intValue());
            }
            Image battery = UiUtils.loadImage("images/Battery.gif",
                  statusBar.getDisplay());
            ImageInfo batteryImage = new SwtImage(battery, battery.getBounds().x,
                  battery.getBounds().y);
            // The icons sit at fixed distances from the right edge. With a 600 px bar, the battery
            // is at x 510 (600 - 54 - 36), connectivity at 477 (600 - 54 - 69) and network at 447
            // (600 - 54 - 99).
            g.drawImageInfo(batteryImage, statusBar.getBounds().width - 54 - 36,
                  9);
            Image connectivity = UiUtils.loadImage(
                  "images/fullConnectivity.gif", statusBar.getDisplay());
            ImageInfo conn = new SwtImage(connectivity,
                  connectivity.getBounds().x, connectivity.getBounds().y);
            g.drawImageInfo(conn, statusBar.getBounds().width - 54 - 69, 9);
            Image network = UiUtils.loadImage("images/3G.gif", statusBar
                  .getDisplay());
            ImageInfo netw = new SwtImage(
                  network, network.getBounds().x, network.getBounds().y);
            g.drawImageInfo(netw, statusBar.getBounds().width - 54 - 99, 9);
         }
      });
   }

   private void buildTopMargin() {
      topMargin = new Composite(pageArea, SWT.NONE);
      topMargin.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
      topMargin.setLayoutData("grow");
   }

   private void buildBottomMargin() {
      bottomMargin = new Composite(pageArea, SWT.NONE);
      bottomMargin.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
      bottomMargin.setLayoutData("grow");
   }

   /**
    * A 21 px strip with percent, location range and total labels in one row, and the progress bar
    * spanning all three columns below them. The texts set here are placeholders that updateLabels
    * replaces.
    */
   private void buildLocationBar() {
      locationBar = new Composite(pageArea, SWT.NONE);
      MigLayout layout = new MigLayout("fill, ins 0, gap 0 0");
      locationBar.setLayout(layout);
      locationBar.setLayoutData("growx, h 21!");
      percentLabel = new Label(locationBar, SWT.LEFT);
      percentLabel.setText("100%");
      percentLabel.setLayoutData("growx");
      locationLabel = new Label(locationBar, SWT.CENTER);
      locationLabel.setText("locations 100000 - 100000");
      locationLabel.setLayoutData("growx");
      totalLabel = new Label(locationBar, SWT.RIGHT);
      totalLabel.setText("100000");
      totalLabel.setLayoutData("growx, wrap");
      buildProgressBar();
      locationBar.layout();
      locationBar.pack();
      locationBar.setVisible(false);
   }

   private void buildProgressBar() {
      progressBar = new Composite(locationBar, SWT.None);
      progressBar.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
      progressBar.setLayoutData("growx, spanx 3, h 8");
      progressBar.pack();
      progressBar.layout();
      // The fill line is position times width divided by total pages, multiplied before dividing
      // so integer division loses less. For example, position 50 of 200 pages on a 400 px bar
      // gives a 100 px line.
      progressBar.addPaintListener(new PaintListener() {
         public void paintControl(PaintEvent e) {
            GC g = e.gc;
            g.setBackground(UiUtils.SOFT_WHITE);
            g.fillRectangle(0, 0, progressBar.getBounds().width, progressBar
                  .getBounds().height);
            g.drawRoundRectangle(0, 0, progressBar.getBounds().width - 1,
                  5, 3, 2);
            g.drawRectangle(0, 2, 
                  currentBook.getPosition() * progressBar.getBounds().width
                        / currentBook.getModel().getTotalPages(), 1);
            if (tocPositions != null) {
               // Each TOC entry becomes a tick 1 px wide and 2 px high at the same scaled x, so
               // entries near the start of the book sit near the left edge.
               for (Integer tocpos : tocPositions) {
                  g.drawRectangle(tocpos.intValue() * progressBar.getBounds().width
                        / currentBook.getModel().getTotalPages(), 2, 1, 2);
               }
            }
         }
      });
   }

   /**
    * The percentage uses the location passed in, while the range and total labels convert the
    * current book's start, end and page count through UiUtils.toLocation.
    */
   private void updateLabels(int location) {
      percentLabel.setText(percentForPage(location) + "%");
      int startPage = UiUtils.toLocation(currentBook.getStartPosition());
      int endPage = UiUtils.toLocation(currentBook.getPosition());
      locationLabel.setText("locations " + startPage + " - " + endPage);
      int total = UiUtils.toLocation(currentBook.getModel().getTotalPages());
      totalLabel.setText(String.valueOf(total));
   }

   /**
    * Writes the width and height of a component, tab-separated with its name, at INFO level.
    */
   private void logBounds(Rectangle r, String comp, String type) {
      String msg = "the bounds are\t" + r.width + "\t" + r.height + "\tof "
            + comp;
      logger.log(Level.INFO, msg);
   }

   /**
    * Calls ensureLayout first so that the page total is current. The result is truncated, with two
    * exceptions: the last page is forced to 100, and anything below 1 becomes 1. For example, page
    * 3 of 400 gives 0.75, which becomes 0 and is then raised to 1; page 399 gives 99.
    */
   private int percentForPage(int pageNum) {
      currentBook.ensureLayout();
      int pages = currentBook.getModel().getTotalPages();
      int percent = (int) ((double) pageNum / (double) pages * 100);
      if (pageNum == pages) {
         percent = 100;
      } else if (percent < 1) {
         percent = 1;
      }
      return percent;
   }

   /**
    * A 19 px bar with a background image, hidden until a book opens.
    */
   private void buildStorageBar() {
      storageBar = new Composite(screen, SWT.None);
      storageBar.setLayout(new MigLayout("fill, ins 0, gap 0 0"));
      storageBar.setLayoutData("growx, h 19!, wrap");
      storageBar.setBackground(UiUtils.SOFT_WHITE);
      storageBar.layout();
      storageBar.pack();
      storageBar.setBackgroundImage(UiUtils.loadImage(
            "images/Storagebar_Blank.gif", storageBar.getDisplay()));
      storageBar.setVisible(false);
   }

   /**
    * Views and zoom levels change only when the profile actually changes. The title, default font
    * family and layout are reapplied on every call, even when the same profile is passed again.
    */
   public void setProfile(DeviceProfile newSkin) {
      if (skin != newSkin) {
         DeviceProfile oldSkin = skin;
         skin = newSkin;
         fontManager.setFontType(skin);
         verifyBookViews();
         BookViewHolder wrapper = BookViewHolder.getInstance();
         wrapper.switchView(oldSkin, skin);
         // BookViewHolder keeps a view per profile, so the pane swaps to the view already prepared
         // for the new profile instead of reopening the book.
         currentBook = wrapper.getView(skin);
         if (currentBook != null) {
            bookView.setDocument(currentBook);
         }
         updateZoomLevels();
         // Runs after updateZoomLevels so that the toolbar shows the length of the new level
         // array.
         host.toolbar.setLevelCount(zoomLevels.length);
      }
      shell.setText(skin.getName() + " Previewer");
      fontManager.setDefaultFamily(newSkin.getFontFamily());
      updateLayout();
   }

   private void updateLayout() {
      if (!skin.isRotatable()) {
         this.rotated = false;
      }
      if (hasBook()) {
         // The host's menu bar is touched only with a book open, since it is handed currentBook.
         host.toolbar.setMenuBarVisible(skin.isRotatable());
         host.menuBar.refresh();
         host.menuBar.setDocument(currentBook);
      }
      // Skins without margins collapse the three bars to 0 px height instead of hiding them.
      if (skin.hasMargins()) {
         statusBar.setLayoutData("growx, h 34!, wrap");
         locationBar.setLayoutData("growx, h 21!");
         storageBar.setLayoutData("growx, h 19!, wrap");
      } else {
         statusBar.setLayoutData("growx, h 0!, wrap");
         locationBar.setLayoutData("growx, h 0!");
         storageBar.setLayoutData("growx, h 0!, wrap");
      }
      updateBackgrounds();
      // The shell keeps its position but takes the profile's window size for the current rotation.
      Rectangle oldShellBounds = getShell().getBounds();
      Point windowSize = getWindowSize();
      shell.setBounds(oldShellBounds.x, oldShellBounds.y, windowSize.x,
            windowSize.y);
      // Resizable skins get a small scroll minimum and non-fixed sizes (no "!"), so the page
      // can follow the shell. resizeWindow relies on this.
      if (skin.isResizable()) {
         scroller.setMinSize(new Point(100, 100));
         pageArea.setLayoutData("");
         viewHolder.setLayoutData("w " + getPageSize().x + ", h "
               + getPageSize().y);
      } else {
         scroller.setMinSize(getScrollMinSize());
         pageArea.setLayoutData("w " + getPageSize().x + "!");
         viewHolder.setLayoutData("w " + getPageSize().x + "!, h "
               + getPageSize().y + "!");
      }
      viewHolder.pack();
      viewHolder.layout();
      pack();
      shell.layout();
      int locX = shell.getLocation().x;
      // If the shell would extend past the monitor's client width, it is centred horizontally. For
      // example, with a 1280 px client area and a 700 px shell at x 700, which is more than 580,
      // it moves to 640 - 350 = 290. The shell is always placed at y 0.
      if (locX > shell.getMonitor().getClientArea().width
            - shell.getBounds().width) {
         locX = shell.getMonitor().getClientArea().width / 2
               - shell.getBounds().width / 2;
      }
      shell.setLocation(locX, 0);
      logBounds(viewHolder.getBounds(), "viewHolder", this.skin.getName());
      logBounds(pageArea.getBounds(), "page", this.skin.getName());
      logBounds(arrowRow.getBounds(), "pageWithArrows", this.skin.getName());
      logBounds(scroller.getBounds(), "scroller", this.skin.getName());
      logBounds(screen.getBounds(), "kindleScreen", this.skin.getName());
      logBounds(shell.getBounds(), "shell", this.skin.getName());
      logBounds(leftArrow.getBounds(), "leftArrow", this.skin.getName());
      logBounds(rightArrow.getBounds(), "rightArrow", this.skin.getName());
      logBounds(topMargin.getBounds(), "topMargin", this.skin.getName());
      logBounds(bottomMargin.getBounds(), "bottomMargin", this.skin.getName());
      logBounds(shell.getMonitor().getBounds(), "clientArea", this.skin
            .getName());
      // Reapply the current panel's state so it repaints at the new size.
      refreshCurrentPanel();
      // Runs after the profile-based sizing, so its fixed view holder size for a closed pane, and
      // its status bar switching, override what was set above.
      refreshLayout();
   }

   /**
    * Passing the panel its own current state makes it redraw for the new size; a panel with no
    * state is left alone.
    */
   private void refreshCurrentPanel() {
      if (currentPanel.getState() != null) {
         currentPanel.setState(currentPanel.getState());
      }
   }

   public void resizeWindow() {
      Rectangle bookViewBounds;
      Point newShellSize;
      // Each setBounds call below is based on the bounds read here, not on the result of the
      // previous call.
      Rectangle currentShellBounds = shell.getBounds();
      newShellSize = getWindowSize();
      if (getSkin().isResizable()) {
         // Keep the shell at a minimum size of 400*400.
         if (currentShellBounds.width < 400) {
            shell.setBounds(currentShellBounds.x, currentShellBounds.y, 400,
                  currentShellBounds.height);
         }
         if (currentShellBounds.height < 400) {
            shell.setBounds(currentShellBounds.x, currentShellBounds.y,
                  currentShellBounds.width, 400);
         }
         // Let the view holder grow with the shell.
         bookViewBounds =
            DeviceProfile.shrinkForChrome(currentShellBounds);
         viewHolder
               .setLayoutData("grow, w " + bookViewBounds.width + ", h "
                     + bookViewBounds.height);
      } else {
         // Fixed-size profiles snap the shell back to the profile's window size, which undoes any
         // manual resizing.
         shell.setBounds(currentShellBounds.x, currentShellBounds.y,
               newShellSize.x, newShellSize.y);
      }
      refreshCurrentPanel();
   }

   /**
    * Grayscale profiles get SOFT_WHITE and the others get WHITE. The status bar is not recoloured
    * here; it keeps its background image.
    */
   private void updateBackgrounds() {
      Color hue = null;
      if (getSkin().isGrayscale()) {
         hue = UiUtils.SOFT_WHITE;
      } else
         hue = UiUtils.WHITE;
      topMargin.setBackground(hue);
      bottomMargin.setBackground(hue);
      percentLabel.setBackground(hue);
      locationLabel.setBackground(hue);
      totalLabel.setBackground(hue);
      screen.setBackground(hue);
      viewHolder.setBackground(hue);
      storageBar.setBackground(hue);
      pageArea.setBackground(hue);
      arrowRow.setBackground(hue);
      leftArrow.setBackground(hue);
      rightArrow.setBackground(hue);
   }

   Point getPageSize() {
      return skin.getSize(rotated);
   }

   /**
    * The page size is the area the book is drawn in, and the screen size is the device screen.
    * Both depend on rotation, as does the clamped window size below.
    */
   Point getMaxPageSize() {
      return skin.getScreenSize(rotated);
   }

   Point getWindowSize() {
      return skin.getClampedSize(rotated);
   }

   /**
    * For example, a 600x800 screen gives a 560x760 scroll minimum.
    */
   Point getScrollMinSize() {
      Point pageSize = getMaxPageSize();
      return new Point(pageSize.x - 40, pageSize.y - 40);
   }

   public SourceBook getBookSource() {
      return sourceBook;
   }

   public ImageFlipper getController() {
      return controller;
   }

   public PreviewerWindow getHost() {
      return host;
   }

   public MobiBookInfo getRenderer() {
      return positionTracker;
   }

   SearchIndexer getPageIndex() {
      return pageIndex;
   }

   public AutoFlipDialog getNavigator() {
      return navigator;
   }

   /**
    * Tears down the book in a fixed order: panels are reset, the page view is shown, the host is
    * told with the outgoing book, and the canvas drops its document. The shared view holder is
    * then reset and references are cleared. Safe to call with no book open, which openDocument
    * relies on.
    */
   void closeBook() {
      disposePanels();
      showBookView();
      navigator.close();
      // Called while currentBook still refers to the book being closed, so the host receives that
      // book with false.
      host.showDocument(currentBook, false);
      bookView.closeDocument();
      if (transcoder != null) {
         transcoder.cancel();
      }
      BookViewHolder.getInstance().reset();
      currentBook = null;
      sourceBook = null;
      locationBar.setVisible(false);
      statusBar.setVisible(false);
      storageBar.setVisible(false);
      sliderBar.setVisible(false);
      // hasBook is now false, so this hides both arrows.
      updateArrowVisibility();
      bookView.redraw();
      // The search indexer is closed and dropped, so a later open in standalone mode leaves
      // pageIndex null.
      if (pageIndex != null) {
         pageIndex.close();
         pageIndex = null;
      }
      if (host.isBookLoading()) {
         host.getStatusBar().close();
      }
      // Set before refreshLayout so that it takes the closed branch and only re-fixes the view
      // holder size.
      closed = true;
      refreshLayout();
   }

   /**
    * Runs while currentBook is still set.
    */
   private void disposePanels() {
      bookView.clearViewState();
      dictionaryPanel.onShow();
      tocPanel.onShow();
      sectionPanel.clearSelection();
      searchPanel.clearResults();
   }

   /**
    * The KINDLE_IPAD and KINDLE_IPHONE profiles use DeviceProfile.ZOOM_LEVELS; every other profile
    * uses FONT_SIZE_STEPS.
    */
   void updateZoomLevels() {
      if (skin == DeviceProfile.KINDLE_IPAD
            || skin == DeviceProfile.KINDLE_IPHONE) {
         zoomLevels = DeviceProfile.ZOOM_LEVELS;
      } else {
         zoomLevels = DeviceProfile.FONT_SIZE_STEPS;
      }
      // setSizeLevel clamps currentLevel into the new array's length and applies that zoom. With
      // no book the level is left as is.
      if (currentBook != null)
         setSizeLevel(currentLevel);
   }

   /**
    * Any open book is closed first. currentBook must be set before locale, video, index and TOC
    * work, and closed becomes false only after the whole setup succeeds. A BookFormatException leaves
    * the pane in its closed state.
    */
   void openDocument(NullCallbackHandler bookSource, PageLayout document) throws
         BookFormatException {
      showBookView();
      // closeBook runs even when nothing is open; it then only resets panels and shared state.
      closeBook();
      // The previewer needs no layout callbacks.
      LayoutListener layoutListener = new LayoutListener() {
         @Override
         public void onRender(Canvas2 canvas, int x, boolean full) {
         }

         @Override
         public void onElementChanged(ElementChange descendant) {

         }

         @Override
         public boolean canPlace(int width, int height, int limit) {
            return false;
         }
      };
      // Stored before the BookViewHolder is initialised with the same source.
      sourceBook = bookSource;
      BookViewHolder wrapper = BookViewHolder.getInstance();
      wrapper.initialize(shell, bookSource, fontManager, glyphRenderer,
            new BookViewConfig(), layoutListener);
      wrapper.openBookViews(bookView, document);
      // verifyBookViews only reports a view set that failed to open through the host; it does not
      // stop the rest of the setup.
      verifyBookViews();
      currentBook = wrapper.getView(skin);
      // The book's locale becomes a language tag, which selects a fallback font family.
      String tag = LocaleTags.toLanguageTag(currentBook.getLocale());
      // Register the fallback font for the book's language.
      fontManager.setFallbackFamily(tag);
      bookView.setDocument(currentBook);
      // Video setup runs only when the phone-profile view is ready, because initVideo needs that
      // view as a BookViewManager_Iphone.
      if (wrapper.isBookViewReady()) {
         initVideo((BookViewManager_Iphone)wrapper.getView(DeviceProfile.KINDLE_IPHONE));
      }
      controller = new ImageFlipper(this);
      // The search index is built on a daemon thread only when the host is not standalone.
      if (!getHost().isStandalone()) {
         pageIndex = new SearchIndexer(currentBook.getModel().getPath(), bookSource);
         FileUtils.startDaemonThread(pageIndex);
      }
      history = new BackStack();
      host.setTitle(skin.getName() + " Previewer");
      Hyperlink[] topLevelContent = currentBook.getSections();
      host.showDocument(currentBook, true);
      hasTableOfContents = false;
      // Stops at the first top-level section whose title is exactly "toc".
      for (int i = 0; i < topLevelContent.length; i++) {
         if (topLevelContent[i].getTitle().equals("toc")) {
            hasTableOfContents = true;
            break;
         }
      }
      sliderBar.setVisible(true);
      locationBar.setVisible(true);
      statusBar.setVisible(true);
      storageBar.setVisible(true);
      // Replaces the slider's placeholder maximum of 100 with the document's page count, so slider
      // positions are page positions.
      pageSlider.setMaximum(document.getPageCount());
      tocPositions = computeTocPositions();
      updateSliderLabels();
      showBookView();
      positionTracker = new MobiBookInfo(currentBook.getModel());
      statusBar.redraw();
      // Dispatches request 1 to the page canvas. Because 1 is in handleAction's history list, any
      // change from a non-null earlier state is pushed.
      handleAction(1);
      // Reapplies the level the user had, so the font size carries over from the previous book.
      setSizeLevel(currentLevel);
      redraw();
      // Set last, so any exception thrown above leaves the pane closed.
      closed = false;
   }

   /**
    * Checks only the view set that the current profile uses: the phone/tablet views for
    * KINDLE_IPHONE and KINDLE_IPAD, the wrapper views otherwise. A failure shows an error and
    * returns nothing.
    */
   void verifyBookViews() {
      BookViewHolder wrapper = BookViewHolder.getInstance();
      if (skin == DeviceProfile.KINDLE_IPHONE
            || skin == DeviceProfile.KINDLE_IPAD) {
         if (!wrapper.isBookViewReady()) {
            host
                  .showError(
                        "Kindle Previewer was unable to open the book in"
                        + " iPhone/iPad modes", "");
         }
      } else {
         if (!wrapper.isWrapperReady()) {
            host
                  .showError(
                  "Kindle Previewer was unable to open the book in"
                  + " Kindle/Kindle DX modes", "");
         }
      }
   }
   
   /**
    * Videos go under user.dir/LocalLib/<bookId>/source-videos and are transcoded into
    * transcoded-videos. The transcoder is created whenever the source folder is newly made by
    * mkdir or already exists, so startTranscoding always runs the transcoder for this book.
    */
   private void initVideo(BookViewManager_Iphone bookView) {
      StatusReporter sReporter = new StatusReporter(this);
      ffmpegPathDialog = new FFmpegPathDialog(this);
      String bookId = String.valueOf(bookView.getBookId());
      String archivePath = 
            System.getProperty("user.dir") + File.separator + "LocalLib"
            + File.separator + bookId + File.separator + "source-videos"
            + File.separator;
      String requestedCachePath = 
            System.getProperty("user.dir") + File.separator + "LocalLib"
            + File.separator + bookId + File.separator + "transcoded-videos"
            + File.separator;
      // Indices of the book's video records. An empty array skips all video work and disables the
      // video menu items.
      int[] videoIndices = bookView.getVideoRecIndices(archivePath);
      if (videoIndices.length > 0) {
         if (new File(archivePath).mkdir() || new File(archivePath).isDirectory()) {
            transcoder = 
                  new VideoTranscoder(bookView, shell, ffmpegPathDialog, 
                        Boolean.parseBoolean(host.transcodeSetting), PlatformLoader
                              .getPlatform().getFfmpegPath());
            bookView.setTranscodeManager(transcoder);
            transcoder.setListener(sReporter);
            // Each video is downloaded by index, and the result is both recorded on the view and
            // queued on the transcoder under the same index.
            for (int i = 0; i < videoIndices.length; i++) {
               long result = bookView.downloadVideo(videoIndices[i]);
               bookView.addDownloadedMedia(videoIndices[i], result);
               transcoder.addVideo(videoIndices[i], result);
            }
            // Runs before setVideoMenuEnabled(true), which then enables all three items anyway.
            setVideoSegments(videoIndices, bookView.getVideoTagPositions());
         }
         // The output folder is created if missing; an existing folder is fine, as the mkdir
         // result is not checked.
         new File(requestedCachePath).mkdir();
         transcoder.startTranscoding();
         setVideoMenuEnabled(true);
      } else {
         setVideoMenuEnabled(false);
      }
   }

   /**
    * Items 0 to 2 of the host's menu are the video items; when enabled, item 2's selection mirrors
    * transcodeSetting.
    */
   private void setVideoMenuEnabled(boolean enabled) {
      host.getMenuBar().getMenu().getItem(0).setEnabled(enabled);
      host.getMenuBar().getMenu().getItem(1).setEnabled(enabled);
      host.getMenuBar().getMenu().getItem(2).setEnabled(enabled);
      if (enabled) {
         host.getMenuBar().getMenu().getItem(2).setSelection(Boolean.parseBoolean(host.transcodeSetting));
      }
   }

   /**
    * The status dialog is built from the video indices and their tag positions.
    */
   private void setVideoSegments(int[] videoIndices, int[] associatedSegments) {
      transcodeStatusDialog = new TranscodeStatusDialog(videoIndices, associatedSegments);
      host.getMenuBar().getMenu().getItem(1).setEnabled(true);
   }

   /**
    * The growx weights 10, 70 and 20 split the bar's width among the percent label, the slider and
    * the location label.
    */
   private void buildSliderBar() {
      sliderBar = new Composite(this, SWT.BORDER);
      sliderBar.setLayoutData("growx, h 25!, wrap");
      MigLayout sLayout = new MigLayout("fill, ins 0, gap 0 0");
      sliderBar.setLayout(sLayout);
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
         public void widgetDefaultSelected(SelectionEvent e) {
            ;
         }

         public void widgetSelected(SelectionEvent e) {
            try {
               // Arrow and page keys on the slider become page-turn actions 7 and 8. Dragging or
               // clicking the track jumps to the slider's value as a page position through request
               // 16.
               if (e.detail == SWT.ARROW_DOWN || e.detail == SWT.PAGE_DOWN) {
                  handleAction(7);
               } else if (e.detail == SWT.ARROW_UP
                     || e.detail == SWT.PAGE_UP) {
                  handleAction(8);
               } else {
                  Map request = UiUtils.singletonMap("FileLocKey",
                        Integer.valueOf(((Slider)e.widget).getSelection()));
                  handleRequest(16, request);
               }
            } catch (Exception e1) {
               // Rendering failures are logged here instead of escaping the SWT listener.
               logger.log(Level.WARNING,
                     "Rendering library error while rendering page", e1);
            }
            // Focus goes back to the page canvas so keyboard input keeps turning pages.
            bookView.setFocus();
         }
      });
      sliderBar.setVisible(false);
   }

   private void updateSliderLabels() {
      // Chooses the position shown. It is normally the start position. A book without locations
      // shows its last page, which gives 100%. A book with locations but no start location shows
      // 0, which percentForPage displays as 1%.
      int pageLoc = currentBook.getStartPosition();
      if (!currentBook.hasLocations()) {
         pageLoc = currentBook.getModel().getTotalPages();
      } else if (!currentBook.hasStartLocation()) {
         pageLoc = 0;
      }
      sliderPercentLabel.setText(percentForPage(pageLoc) + "%");
      // Set only on change, so updating the labels does not fight a slider the user is dragging.
      if (pageSlider.getSelection() != pageLoc) {
         pageSlider.setSelection(pageLoc);
      }
      int startPage = UiUtils.toLocation(currentBook.getStartPosition());
      int endPage = UiUtils.toLocation(currentBook.getPosition());
      sliderLocationLabel.setText(startPage + " - " + endPage);
      // The location bar shows the same position as the slider labels.
      updateLabels(pageLoc);
   }

   private void updateArrowVisibility() {
      if (hasArrows()) {
         leftArrow.setVisible(true);
         rightArrow.setVisible(true);
      } else {
         leftArrow.setVisible(false);
         rightArrow.setVisible(false);
      }
   }

   /**
    * Returns the positions of the TOC entries, or null if the book has no TOC.
    */
   public List<Integer> computeTocPositions() {
      if (!currentBook.getModel().hasToc()) {
         return null;
      }
      List<Integer> list = new ArrayList<Integer>();
      ElementVisitor root = currentBook.getTocRoot();
      try {
         // Walks the TOC by taking the first entry from readNext and each following one from
         // visitStyle until null. An IOException ends the walk, and the positions gathered so far
         // are returned.
         Indexer key = root.readNext();
         while (key != null) {
            list.add(Integer.valueOf(key.getOffset()));
            key = root.visitStyle(key);
         }
      } catch (IOException e) {
         logger.log(Level.WARNING, " Exception while computing toc positions", e);
      }
      return list;
   }

   /**
    * KINDLE_IPHONE and KINDLE_IPAD never get arrows. Other profiles show them only with a book
    * whose view reports feature 2 or feature 0.
    */
   public boolean hasArrows() {
      if (skin == DeviceProfile.KINDLE_IPHONE
            || skin == DeviceProfile.KINDLE_IPAD) {
         return false;
      } else {
         return hasBook()
               && (currentBook.hasFeature(2) || currentBook
                     .hasFeature(0));
      }
   }

   /**
    * Clamps the level to 1 through zoomLevels.length. For example, 9 with 8 entries becomes 8 and
    * uses zoomLevels[7], while 0 becomes 1. The host's size menu is kept in step with the applied
    * level.
    */
   public void setSizeLevel(int level) {
      if (level < 1) {
         level = 1;
      }
      if (level > zoomLevels.length) {
         level = zoomLevels.length;
      }
      bookView.setZoom(zoomLevels[level - 1]);
      host.sizeMenuBuilder.selectSize(level);
      currentLevel = level;
   }

   public int getSizeLevel() {
      return currentLevel;
   }

   /**
    * Valid only while currentLevel lies within the current zoomLevels. updateZoomLevels re-clamps
    * it by calling setSizeLevel, but only when a book is open.
    */
   public int getZoomLevel() {
      return zoomLevels[currentLevel - 1];
   }

   public BookView getCurrentBook() {
      return currentBook;
   }

   public boolean hasBook() {
      return currentBook != null && currentBook.getModel() != null;
   }

   public DeviceProfile getSkin() {
      return skin;
   }

   /**
    * The early return skips switchPanel's bar toggling and forced focus when the page is already
    * showing.
    */
   private void showBookView() {
      if (bookView.isVisible()) {
         return;
      }
      switchPanel(bookView);
   }

   private void showPage(int destination) {
      if (!bookView.isVisible()) {
         showBookView();
      }
      bookView.goToPage(destination);
   }

   /**
    * Brings tocPanel forward and rebuilds it.
    */
   private void showFindPanel() {
      switchPanel(tocPanel);
      tocPanel.pack();
      tocPanel.rebuild();
   }

   private void showSectionPage(Indexer pageOffset, int searchMatch) {
      switchPanel(sectionPanel);
      sectionPanel.select(pageOffset, searchMatch);
   }

   private void showSearchPanel(SearchMatch match) {
      switchPanel(searchPanel);
      searchPanel.pack();
      searchPanel.setResults(match);
   }

   private void showDictionary() {
      switchPanel(dictionaryPanel);
      dictionaryPanel.rebuildTree();
   }

   /**
    * Any panel passed in must also be a StateHolder, or the cast throws ClassCastException. The
    * slider and location bars are visible only while the page canvas is the visible panel.
    */
   private void switchPanel(Composite panel) {
      ((Composite) currentPanel).setVisible(false);
      currentPanel = (StateHolder) panel;
      ((Composite) currentPanel).setVisible(true);
      ((Composite) currentPanel).pack();
      viewHolder.layout();
      sliderBar.setVisible(bookView.isVisible());
      locationBar.setVisible(bookView.isVisible());
      panel.forceFocus();
   }

   /**
    * Does nothing when the history is empty. Otherwise it pops the saved state, shows the panel
    * that state belongs to, and restores it. Nothing is pushed, so going back leaves no forward
    * entry.
    */
   private void goBack() {
      if (!history.hasEntries()) {
         return;
      }
      Restorable misc = history.pop();
      switchPanel((Composite) misc.getHolder());
      currentPanel.setState(misc);
   }

   /**
    * In ZOOM_IMAGE mode a page turn leaves the zoomed image by going back. The section panel
    * receives turns directly, and the other panels ignore them.
    */
   private void dispatchNavigation(int direction) {
      if (bookView.isVisible()) {
         if (bookView.mode == PageCanvas.RenderMode.ZOOM_IMAGE) {
            goBack();
         } else {
            bookView.dispatchRequest(direction);
         }
      } else if (sectionPanel.isVisible()) {
         sectionPanel.handleRequest(direction);
      }
   }

   void pushState(Restorable oldState) {
      Restorable newState = currentPanel.getState();
      // Only record the previous state when the panel state has changed.
      if (oldState == null || newState.equals(oldState)) {
         return;
      }
      history.push(oldState);
   }

   /**
    * The current state is captured before the switch, so the state recorded in history is the one
    * from before the navigation.
    */
   public void handleRequest(int id, Map<String, Object> data) {
      Restorable oldState = currentPanel.getState();
      switch (id) {
      case 16:
         // The "FileLocKey" value is a page position, as sent by the slider.
         showPage(((Integer) data.get("FileLocKey")).intValue());
         break;
      case 17:
         showSectionPage((Indexer) data.get("Indexer"), 0);
         break;
      case 12:
         showSearchPanel((SearchMatch) data.get("SearchText"));
         break;
      case 13:
      case 14:
         showBookView();
         // The id is passed through so the canvas can tell request 13 from request 14.
         bookView.findText((SearchMatch) data.get("SearchText"), id);
         break;
      case 20:
         showBookView();
         bookView.highlightWord((SnippetSearch) data.get("WordLocationKey"));
         break;
      case 11:
         showBookView();
         bookView.goToSection((Hyperlink) data.get("GuideItemKey"));
         break;
      default:
         // An unknown id throws before anything is pushed onto history.
         throw new IllegalArgumentException(" cant handle request " + id);
      }

      switch (id) {
      case 11:
      case 12:
      case 13:
      case 14:
      case 16:
      case 20:
         refreshLayout();
         // falls through
      case 17:
         // Every request, including 17 which skips refreshLayout, records the previous state once
         // the view has changed.
         pushState(oldState);
         break;
      default:
         break;
      }
   }

   public void handleAction(int id) {
      // Captured before the switch so that history returns to the view shown before this action.
      Restorable oldState = currentPanel.getState();
      switch (id) {
      case 3: // table of contents
         if (!bookView.hasTableOfContents()) {
            Dialogs.showMissingTocWarning(getShell());
            // Returning here skips the history step, since nothing changed.
            return;
         } else {
            showBookView();
            bookView.dispatchRequest(id);
         }
         break;
      case 1:
      case 4: // cover
      case 5:
      case 18:
      case 19:
         // A missing cover only triggers a warning; the cover request is still dispatched.
         if (id == 4 && !currentBook.getModel().hasCover()) {
            Dialogs.showMissingCoverWarning(getShell());
         }
         showBookView();
         bookView.dispatchRequest(id);
         break;
      case 15: // find
         showFindPanel();
         break;
      case 7:
      case 8:
         dispatchNavigation(id);
         break;
      case 9:
      case 10:
         // Actions 9 and 10 apply only to the page canvas; in ZOOM_IMAGE mode they go back.
         if (bookView.isVisible()) {
            if (bookView.mode == PageCanvas.RenderMode.ZOOM_IMAGE) {
               goBack();
            } else {
               bookView.dispatchRequest(id);
            }
         }
         break;
      case 21: // rotate
         // updateLayout resets the flag to false on profiles that cannot rotate, so this toggle
         // has no lasting effect there.
         this.rotated = !this.rotated;
         updateLayout();
         break;
      case 2: // back
         goBack();
         break;
      case 31:
      case 32:
         if (bookView.isVisible()) {
            bookView.dispatchRequest(id);
         }
         break;
      case 22: // TOC view
         if (!currentBook.getModel().hasToc()) {
            Dialogs.showMissingNcxWarning(getShell());
            return;
         } else {
            showDictionary();
         }
         break;
      case 6:
         showBookView();
         navigator.open();
         break;
      // Ids 23 to 30 map to levels 1 to 8. setSizeLevel clamps the level, so id 30 with a 6-entry
      // array selects level 6.
      case 23: // font sizes 1 to 8
         setSizeLevel(1);
         break;
      case 24:
         setSizeLevel(2);
         break;
      case 25:
         setSizeLevel(3);
         break;
      case 26:
         setSizeLevel(4);
         break;
      case 27:
         setSizeLevel(5);
         break;
      case 28:
         setSizeLevel(6);
         break;
      case 29:
         setSizeLevel(7);
         break;
      case 30:
         setSizeLevel(8);
         break;
      default:
         // Unrecognised ids are only logged, and the second switch ignores them.
         logger.log(Level.WARNING, " Unrecognized request id "+ id);
      }
      // Only opening, TOC, cover, request 5, actions 9 and 10, find and TOC view record history.
      // Page turns, arrows, rotation, back and size changes do not.
      switch (id) {
         case 1:
         case 3:
         case 4:
         case 5:
         case 9:
         case 10:
         case 15:
         case 22:
            pushState(oldState);
            break;
         default:
            break;
      }
   }

   /**
    * Gets the FFmpeg path dialog.
    */
   public FFmpegPathDialog getFfmpegPathDialog() {
      return ffmpegPathDialog;
   }

   public TranscodeStatusDialog getTranscodeStatusDialog() {
      return transcodeStatusDialog;
   }

   /**
    * Null until a book with videos is opened. closeBook cancels it but leaves the reference in
    * place.
    */
   public VideoTranscoder getTranscoder() {
      return transcoder;
   }
	
   /**
    * Only stored and reported here; nothing in this pane's layout reads it.
    */
   public boolean isFullScreen() {
      return fullScreenMode;
   }

   public void setFullScreen(boolean fullScreenVar) {
      this.fullScreenMode = fullScreenVar;
   }
}
