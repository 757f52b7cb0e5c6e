/*
 * Drives reading of one e-book at a time. Opening a book builds the Book and its PageStore, picks
 * a plain text or HTML parser, reads the head for guide items and the TOC, and lays out pages into
 * currentPage, plus nextPage on a background thread when a prelayouter is set. Page turns, jumps
 * and settings changes are carried out by PageParser: it seeks the parser, rebuilds the tag stack,
 * runs createMainFrame to feed elements to the LayoutEngine, and pushes each page start onto
 * pageHistory so pages can be laid out again later. The inner helper classes all change the same
 * fields in place (currentPage, pageHistory, pageNumber, renderer, view size), so every relayout
 * first calls cancelPrelayout to stop the background layout from writing to the same pages. The
 * page start and tag stack can be written to the page store and read back when the book is
 * reopened.
 */
package com.zalratec.core.layout;

import com.dalvilix.layout.BookFormatException;

import com.amazon.imaging.Canvas2;
import com.dalvilix.amazon.system.drawing.Size;
import com.amazon.imaging.Document;
import com.amazon.imaging.ImageDecoderFactory;
import com.amazon.imaging.Sequence;
import com.amazon.reader.security.SecurityProvider;
import com.amazon.threading.TaskRunner;
import com.zalratec.core.ReaderContext;
import com.zalratec.engine.core.api.Age;
import com.zalratec.engine.core.api.HistoryManager;
import com.zalratec.engine.core.api.ReaderEngine;
import com.zalratec.engine.core.layout.book.Book;
import com.zalratec.engine.core.layout.paragraph.ParagraphProperties;
import com.zalratec.core.layout.dictionary.index.DictionaryIndex;
import com.zalratec.core.layout.dictionary.index.IndexException;
import com.zalratec.engine.core.layout.toc.TableOfContents;
import com.dalvilix.common.util.logging.Log;
import com.zalratec.engine.parser.Attributes;
import com.zalratec.engine.parser.ContentParser;
import com.zalratec.engine.parser.HtmlParser;
import com.zalratec.engine.parser.ImageStack;
import com.zalratec.engine.parser.PageHistory;
import com.zalratec.engine.parser.TagAndAttributeStack;
import com.zalratec.engine.parser.Tags;
import com.zalratec.engine.parser.TextChunk;
import com.zalratec.engine.parser.TextParser;
import com.zalratec.engine.parser.TextStyle;
import com.zalratec.engine.parser.dictionary.DictionaryEntryId;
import com.zalratec.engine.parser.dictionary.DictionaryHgId;
import com.zalratec.engine.parser.dictionary.DictionaryRefId;
import com.zalratec.engine.parser.dictionary.EntryId;
import com.zalratec.engine.parser.dictionary.EntryIdParser;
import com.zalratec.engine.parser.style.AnchorStack;
import com.zalratec.engine.parser.style.DisplayTypes;
import com.zalratec.engine.parser.style.PageStyle;
import com.dalvilix.engine.format.pdb.BookStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class maintains all information and methods regarding the current Ebook
 * including: text and page navigation, settings (layout, selections, etc.) and
 * page rendering.
 */
public class BookPager implements ReaderEngine {

  /**
   * A {@code PositionLimit} object abstracts the limit beyond which a tagged
   * element (a table) is considered too large and is flattened.
   */
  protected interface PositionLimit {

    /**
     * Verifies if a length is beyond the limit.
     */
    public boolean exceeds(int length);
  }

  /**
   * Gives the number of backward jump passes that scanPosition may make in multi-jump mode; a
   * count of zero makes both computePreviousPage and gotoPosition skip scanPosition entirely.
   */
  protected interface Counter {
    public int count();
  }

  /**
   * pageLimit is consulted by scanPosition to decide when the text since an open table tag has
   * grown too long. It comes from its own call to createPageLimit in the constructor, separate
   * from the instance handed to LayoutEngine.
   */
  private PositionLimit pageLimit = null;
  private Counter pageCounter = null;

  /**
   * Default {@code PositionLimit} implementation based on a fixed limit.
   */
  protected PositionLimit createPageLimit() {
    // Fixed limit of 5000 text positions: exceeds(5000) is false and exceeds(5001) is true, so a
    // table whose content runs 5001 positions past its opening tag is flattened.
    return new PositionLimit() {

      public boolean exceeds(int position) {
        return position > 5000;
      }
    };
  }

  protected Counter createPageCounter() {
    // Nothing in the default counter increments count, so it always reports 0 and scanPosition
    // never runs; a subclass overrides createPageCounter to allow backward jump passes.
    return new Counter() {

      int count = 0;

      public int count() {
        return count;
      }
    };
  }

  public Ebook getBook() {
    return ebook;
  }

  /**
   * getStartReadingPosition stops scanning for a forward link once the parser is more than this
   * many text positions past the toc guide item.
   */
  private static final int HEURISTIC_THRESHOLD = 2048;
  /**
   * gotoPosition starts rebuilding the tag stack this many positions before the target, and
   * scanPosition steps back by this amount each time it finds a jump.
   */
  private static final int LOCATION_RECOVERY_THRESHOLD = 1000;
  /**
   * Direction codes shared by PageScroller, LinkNavigator and the scroll-arrow callbacks of
   * LayoutListener: 0 moves the view right and 2 moves it left.
   */
  private static final int RIGHT_PAGE_SCROLL = 0;
  private static final int LEFT_PAGE_SCROLL = 2;
  /**
   * These helpers are inner class instances, so they read and write this pager's fields directly
   * and hold no copies of the page state.
   */
  final PageParser parser = new PageParser();
  public final PageNavigator pageNavigator = new PageNavigator();
  public final LayoutSettings layoutSettings = new LayoutSettings();
  public final PositionInfo positionInfo = new PositionInfo();
  public final LinkNavigator linkNavigator = new LinkNavigator();
  public final AnnotationProvider annotationProvider = new AnnotationProvider();
  public final RedrawHelper redrawHelper = new RedrawHelper();
  public final PositionRecorder historyRecorder = new PositionRecorder();
  public final PageScroller scroller = new PageScroller();

  /**
   * Text or HTML parser of the open book, chosen in openBook and null while no book is open; its
   * position and style act as the cursor that every layout pass moves forward.
   */
  private ContentParser renderer;
  /** Class member used to handle Book pdb and data. */
  private final BookStore pdbFactory;
  /** Class member used to handle fonts. */
  private final Document fontFactory;
  /** Class member used to handle images. */
  private final ImageDecoderFactory imageFactory;
  /** Class member used for security. */
  private final SecurityProvider security;
  private final LayoutListener appCommands;
  private final HistoryManager historyManager;
  /**
   * Each entry holds a page start (tag stack, text position, page number and parser state). The
   * top entry describes the page on screen; previousPage pops it, and the relayout methods lay the
   * page out again from it.
   */
  private PageHistory pageHistory;
  /**
   * Optional executor that lays out the next page in the background. prelayoutCancelled is checked
   * by createMainFrame on each parser item, so cancelPrelayout can stop that work early.
   */
  private TaskRunner prelayouter = null;
  private boolean prelayoutCancelled = false;
  private final LayoutEngine layoutEngine;
  final PageCache pageCache;
  /**
   * nextPage is allocated only when a prelayouter exists; it holds the page laid out ahead, and
   * nextPage() swaps it with currentPage.
   */
  private Page nextPage = null;
  Page currentPage;
  private PageStyle pageStyle;
  private ReaderSettings settings;
  private int backgroundColor = 0;
  private boolean annotationsVisible = false;
  private boolean rtl = false;

  /**
   * The offset position (after meta tag, guides, ...) within the text from
   * where the Paragraph parser should begin reading.
   */
  int bookBegin = 0;
  private Vector guideItems = new Vector();

  Book book;
  protected Ebook ebook;
  PageStore store;
  protected TableOfContents toc = null;
  /**
   * Cache filled lazily by getPageAnnotations; page changes and scroll changes set it back to null
   * so the next read queries the store again.
   */
  Annotation[] pageAnnotations;
  private String emptyText = "";
  /** The position at which the last Page was recorded in the history. */
  private int lastRecordedPosition = -1;
  private int topMargin = 0;
  /**
   * View size and margins in pixels, handed to the layout frame by layoutWithCache; the layout
   * methods only log sizes that leave no room inside the margins and do not reject them.
   */
  private int viewWidth, viewHeight, xMargin, yMargin;
  private int fontSize;
  /**
   * Number of the current page, starting at 1. Each forward page increments it; going back
   * decrements it, or estimates it from the text position when the count would drop to zero or
   * below.
   */
  private int pageNumber;
  /**
   * Set when an anchor link (kind 6) is pushed. popLink(6) does nothing while it is false, so an
   * anchor end never pops a link that was not pushed for an anchor.
   */
  private boolean pendingBreak;

  /**
   * Constructs a new {@code BookPager} instance used for browsing and rendering
   * {@code Ebook}s.
   * 
   * @param pdbFactory
   *          the factory object for PDB management utilities
   * @param fontFactory
   *          the factory object for font utilities
   * @param imageFactory
   *          the factory object for image utilities
   * @param security
   *          the factory object for security utilities
   * @param appCommands
   *          the application commands, optional
   * @param historyManager
   *          the history manager used to save states between browsing
   *          sessions, can be {@code null}
   */
  public BookPager(BookStore pdbFactory, Document fontFactory, ImageDecoderFactory imageFactory,
      SecurityProvider security, LayoutListener appCommands, HistoryManager historyManager) {

    // Missing factories are only logged here; the code below uses fontFactory directly when the
    // settings carry no font name or size.
    Log
        .logIf(
            8,
            ((pdbFactory == null) || (fontFactory == null) || (imageFactory == null) || (security == null)),
            "A factory is not defined!\n\tpdbFactory:" + pdbFactory + "\n\tfontFactory"
                + fontFactory + "\n\timageFactory" + imageFactory + "\n\tsecurity" + security
                + "\n\thistoryManager" + historyManager);

    Log
        .logIf(
            4,
            historyManager == null,
            "History Manager is not set. Default will be used and the UI won't have access to it."
                + historyManager);

    Log.logIf(4, appCommands == null,
        "Application commands is not set. Warning: Manual application commands are now deprecated!"
            + appCommands);

    renderer = null;

    this.pdbFactory = pdbFactory;
    this.fontFactory = fontFactory;
    this.imageFactory = imageFactory;
    // LayoutEngine is given its own PositionLimit, so overriding createPageLimit changes both that
    // limit and the pageLimit created further down.
    this.layoutEngine = new LayoutEngine(createPageLimit());
    this.security = security;
    this.appCommands = appCommands;
    // When no history manager is supplied, a default one is built around this pager.
    this.historyManager = historyManager == null ? new Age(this, 7) : historyManager;

    pageHistory = null;
    pageStyle = null;
    book = null;
    ebook = null;
    this.store = null;
    pageAnnotations = null;
    viewWidth = 0;
    viewHeight = 0;
    xMargin = 0;
    yMargin = 0;

    // Settings come from the ReaderContext, or are created fresh when it has none; an invalid font
    // name or size is repaired on the returned object itself, using the font factory's defaults.
    settings = ReaderContext.getInstance().getLayout();

    if (settings == null) {
      settings = new ReaderSettings();
    }

    if (settings.getFontName() == null) {
      Log.log(4, "the settings font name is invalid --> default font name is used");
      settings.setFontName(fontFactory.getDefaultFontName());
    }

    if (settings.getFontSize() <= 0) {
      Log.log(4, "the settings font size is invalid --> default font size is used");
      settings.setFontSize(fontFactory.getDefaultFontSize());
    }
    pageCache = new PageCache();
    // Both fields are still null at this point, so these checks always create them through the
    // overridable factories.
    if (pageLimit == null) {
      pageLimit = createPageLimit();
    }
    if (pageCounter == null) {
      pageCounter = createPageCounter();
    }
  }

  /**
   * Opens a book without laying out a visible page. Book, store and parser are created first,
   * because applySettings reads book.header for the text encoding and gotoStartOfBook needs the
   * parser. Any failure closes the book without saving; a BookFormatException is rethrown as it
   * is, and any other Throwable becomes UNKNOWN_ERROR.
   */
  protected void openBook(Ebook _ebook) throws BookFormatException {

    try {
      Log.trace("TABLE_FEATURE", "[openBook] Opening eBook...");
      ebook = _ebook;
      book = new Book(_ebook.getPath(), pdbFactory, security);
      store = new PageStore(pdbFactory, _ebook.getPath(), book.header.uniqueId,
          book.header.formatVersion);

      if (!HtmlParser.supports(book)) {
        renderer = new TextParser(book);
      } else {
        renderer = new HtmlParser(book);
      }

      // A fresh history holding up to 4 entries is created for each book before gotoStartOfBook
      // clears and uses it.
      pageHistory = new PageHistory(4);

      layoutSettings.applySettings();
      // The guide list is emptied before gotoStartOfBook(true), whose parseGuideItems(false) fills
      // it again. With rendering off, that pass never touches currentPage, which matters because
      // currentPage is only created a few lines below.
      guideItems.removeAllElements();

      parser.gotoStartOfBook(true);
      linkNavigator.resetSelectionToStart();

      // Pages take the current view size; opening before setSize gives pages sized 0 by 0.
      currentPage = new Page(imageFactory, viewWidth, viewHeight);
      // The next page is only needed when a prelayouter exists
      if (prelayouter != null) {
        nextPage = new Page(imageFactory, viewWidth, viewHeight);
      }
      // Load the TOC if the eBook has one
      if (book.header.indexRecord > 0) {
        // The TOC is read from the index records when the header names an index record above 0.
        // Entries are loaded only when entryIndexRecord is non-negative, with the offset
        // indexRecord - firstIndexRecord (for example 12 - 10 = 2). An IndexException leaves the
        // book open but without a TOC.
        try {
          DictionaryIndex dicIndex = new DictionaryIndex(book.getRecords(), book.header.indexRecord);

          toc = new TableOfContents();

          toc.load(dicIndex, book.getCharset());
          if (book.header.entryIndexRecord >= 0) {
            DictionaryIndex entryIndex = new DictionaryIndex(book.getRecords(),
                book.header.entryIndexRecord);
            entryIndex.setEncoding(book.header.entryEncoding);
            toc.loadEntries(entryIndex, book.header.entryCount,
                book.header.indexRecord - book.header.firstIndexRecord);
          }
        } catch (IndexException h) {
          toc = null;
          Log.log(2, "Can't open the TOC for The current eBook(" + ebook.getPath() + ")");
        }
      } else {
        toc = null;
        Log.log(2, "The current eBook(" + ebook.getPath() + ") doesn't contain TOC");
      }

    } catch (BookFormatException e) {
      // closeBook(false) clears every book field, so a failed open leaves the pager as if no book
      // had been opened.
      closeBook(false);
      throw e;

    } catch (Throwable e) {
      Log.log(8, "throwable launched while opening the book --> book closed", e);
      closeBook(false);
      throw new BookFormatException(BookFormatException.UNKNOWN_ERROR);
    }
  }

  /**
   * Opens the book and lays out either the saved page or the first page. Returns true only when a
   * saved position was requested and restoreClosedPage succeeded; otherwise gotoPage(false) lays
   * out page one without pushing a history-manager entry.
   */
  public boolean openBookAt(Ebook _ebook, boolean at_last_position) throws BookFormatException {
    boolean savedPositionFound = at_last_position;

    openBook(_ebook);

    // Any background layout still running from a previous book is stopped before the parser is
    // moved.
    pageNavigator.cancelPrelayout();
    if (at_last_position) {
      savedPositionFound = parser.restoreClosedPage();
    }
    if (!savedPositionFound) {
      parser.gotoPage(false);
    }

    pageNavigator.refreshPage();

    return savedPositionFound;
  }

  /**
   * Saves the current page start, page number and serialized parser state through the PageStore,
   * and copies the position into the Ebook only when the store reports success. If serialization
   * fails, the state bytes are null and the save is still attempted; with no book open it returns
   * false.
   */
  public boolean saveHistory() {
    boolean result = false;

    if (book != null) {
      byte[] imageStack = null;

      try {
        imageStack = annotationProvider.serializeStack();
      } catch (IOException e) {
        Log.log(8, "Write Error int stackImage", e);
      }

      result = store.save(positionInfo.getPosition(), positionInfo.getPageNumber(), imageStack);

      if (result && ebook != null) {
        ebook.setLastPosition(positionInfo.getPosition(), positionInfo.getPageNumber());
      }
    }

    return result;
  }

  /**
   * Prelayout is stopped first so the background thread cannot touch the pages while history is
   * saved and fields are cleared. Afterwards renderer, book, the pages and the caches are null and
   * pageNumber is 0, so methods that use currentPage or book directly must wait for the next open.
   */
  protected void closeBook(boolean save_history) {
    Log.trace("TABLE_FEATURE", "[closeBook] Closing eBook...");

    pageNavigator.cancelPrelayout();

    if (save_history) {
      saveHistory();
    }

    if (book != null) {
      book.close();
    }

    renderer = null;
    ebook = null;
    book = null;
    store = null;
    pageHistory = null;
    pageAnnotations = null;

    pageNumber = 0;

    layoutEngine.reset();

    pageCache.clear();

    currentPage = null;
    nextPage = null;

  }

  public void close() {
    closeBook(true);
  }

  /**
   * Requires an open book, because book is used without a check.
   */
  public boolean hasIndex() {
    return book.hasIndex();
  }

  /**
   * Writes the book path as modified UTF-8, then the parser state from writeState, so a reader of
   * this stream must read the path first. Requires an open book.
   */
  public void saveState(OutputStream stream) throws IOException {
    new DataOutputStream(stream).writeUTF(ebook.getPath());
    parser.writeState(stream);
  }

  /**
   * Overridable hook that returns the work each prelayout thread runs; by default it lays out
   * nextPage.
   */
  protected Runnable getPrelayoutTask() {
    return prelayoutRunnable;
  }

  /**
   * Default implementation of Runnable to do the whole page layout.
   */
  private Runnable prelayoutRunnable = new Runnable() {

    // Lays out the page after currentPage into nextPage while the user reads. The engine is
    // prepared with currentPage as the previous page, and layout continues from where the parser
    // stopped, on a copy of the current tag stack so the current page keeps its own. Annotations
    // between the two page ends are applied and the page is drawn off screen. On the last page
    // nextPage is emptied instead; nextPage() returns early on the last page and never shows it.
    public void run() {
      if (currentPage == null) {
        Log.log(4, "pCurrentPage is null in prelayouting function");
        return;
      }

      Log.logIf(8, (currentPage.getStack() == null), "must not be");

      Log.logIf(8, ((ebook == null) || (book == null) || (renderer == null)),
          "Book is not set!");

      Log.logIf(8, ((viewWidth <= 0) || (viewHeight <= 0)), "size invalid:width="
          + viewWidth + "; height=" + viewHeight);

      Log.logIf(8, ((viewWidth - xMargin) <= 0) || ((viewHeight - yMargin) <= 0),
          "size incompatible with margin:width-xMargin=" + (viewWidth - xMargin)
              + "; height-yMargin=" + (viewHeight - yMargin));

      int type = renderer.getCurrentType();

      // A type of 0 means the parser holds no current item, so one is read before layout starts;
      // parseNextPage, computePreviousPage and parseKnownPage follow the same step.
      if (type == 0) {
        type = renderer.next();
      }

      if (!currentPage.isLastPage()) {

        boolean textOnly = parser.layoutWithCache(currentPage, nextPage);
        parser.createMainFrame(type, textOnly, -1,
            new TagAndAttributeStack(currentPage.getStack()), Integer.MAX_VALUE);

        Annotation[] annotations = annotationProvider.getAnnotations(currentPage.getEndPosition(),
            nextPage.getEndPosition());

        layoutSettings.applyAnnotations(nextPage, annotations);
        Log.log(2, "Next Page prelayouted");
        nextPage.finishLayout();

        nextPage.draw(null, viewWidth, viewHeight, backgroundColor);
      } else {
        nextPage.clear();
        nextPage.reset();
        nextPage.close();
      }
    }
  };

  /**
   * Tracks the focused item on the page. selectionState holds either a link index (0 and up) or a
   * negative code: -101 for the left scroll arrow, -103 for the right arrow, and -102 or -104 for
   * a reset to the start or end. applySelection passes that state to the page cache's link list,
   * and restoreSelection turns the two reset codes into a concrete target.
   */
  public class LinkNavigator {

    private int selectionState = -102;
    private boolean selectionPending = false;

    private LinkNavigator() {
    }

    /**
     * From the end (-104) it tries the right arrow, then the last link, then the left arrow; from
     * the start (-102) it tries the left arrow, then link 0, then the right arrow. For example, a
     * page with 3 links and no scrolling, reset to the end, selects link 2. When nothing
     * qualifies, the state stays unchanged.
     */
    private void restoreSelection() {
      int lastLinkIdx = pageCache.links.getLinkCount();

      switch (selectionState) {
      case -104:
        if (scroller.canScroll(RIGHT_PAGE_SCROLL)) {
          selectionState = -103;
          applySelection();
        } else if (lastLinkIdx > 0) {
          selectionState = lastLinkIdx - 1;
          applySelection();
        } else if (scroller.canScroll(LEFT_PAGE_SCROLL)) {
          selectionState = -101;
          applySelection();
        }
        break;
      case -102:
        if (scroller.canScroll(LEFT_PAGE_SCROLL)) {
          selectionState = -101;
          applySelection();
        } else if (lastLinkIdx > 0) {
          selectionState = 0;
          applySelection();
        } else if (scroller.canScroll(RIGHT_PAGE_SCROLL)) {
          selectionState = -103;
          applySelection();
        }
        break;
      default:
        break;
      }
    }

    /**
     * Reset codes are resolved only while a selection is pending; otherwise the reset code stays
     * in selectionState, and applySelection has already hidden the link highlight.
     */
    private void updateSelection() {
      if (!selectionPending) {
        return;
      } else {
        restoreSelection();
      }
    }

    /**
     * The requested state is saved first because clearHighlight can call resetSelectionToStart,
     * which overwrites selectionState with -102; restoring it keeps the requested arrow or link.
     * Reset codes only deactivate the links, arrow codes also clear the marks, and any value not
     * listed is treated as a link index that is selected and shown.
     */
    private void applySelection() {
      int state = selectionState;
      switch (selectionState) {
      case -106:
      case -105:
      case -104:
      case -102:
        if (pageCache.links.isActive()) {
          pageCache.links.setActive(false);
        }
        break;
      case -103:
      case -101:
        redrawHelper.clearHighlight();
        selectionState = state;
        if (pageCache.links.isActive()) {
          pageCache.links.setActive(false);
        }
        break;
      default:
        redrawHelper.clearHighlight();
        selectionState = state;
        pageCache.links.select(selectionState);
        if (!pageCache.links.isActive()) {
          pageCache.links.show();
        }
        break;
      }
    }

    /**
     * The method used to change the selection state of a link in the current
     * page.
     * 
     * @param x
     *          the x position of the touch event
     * @param y
     *          the y position of the touch event
     * @param makeSelected
     *          the flag used to tell the pager to immediately make the touched
     *          item selected
     * @return the index of the touched element if any, -101 or -103 for the
     *         scroll areas, -1 otherwise
     */
    public int selectLinkAt(int x, int y, boolean makeSelected) {

      // Scroll arrows are tested before links, so an arrow that overlaps a link wins. appCommands
      // is used here without a null check, so touch selection needs a LayoutListener.
      if (scroller.canScroll(LEFT_PAGE_SCROLL) && appCommands.isOnScrollArrow(x, y, LEFT_PAGE_SCROLL)) {
        if (makeSelected) {
          selectionState = -101;
          applySelection();
        }

        return -101;
      }

      if (scroller.canScroll(RIGHT_PAGE_SCROLL) && appCommands.isOnScrollArrow(x, y, RIGHT_PAGE_SCROLL)) {
        if (makeSelected) {
          selectionState = -103;
          applySelection();
        }

        return -103;
      }

      // indexAt returns -1 when no link is under the point; only a hit changes the selection, and
      // only when makeSelected is true.
      int idx = pageCache.links.indexAt(x, y);

      if ((idx != -1) && makeSelected) {
        selectionState = idx;
        applySelection();
      }

      return idx;
    }

    /**
     * Follows only internal links (target type 0): the parser jumps to the link position with
     * page-cache recovery and a history-manager push, and the page is refreshed. With no selection
     * or another target type it logs and returns false, after prelayout has already been
     * cancelled.
     */
    public boolean followSelectedLink() {
      pageNavigator.cancelPrelayout();

      Link currentSelection = pageCache.links.getSelectedLink();

      if ((currentSelection == null) || (currentSelection.getTargetType() != 0)) {
        Log.log(8, "followSelectedLink called but no link selected!");
        return false;
      }

      parser.gotoPosition(currentSelection.getPosition(), false, true);
      pageNavigator.refreshPage();

      return true;
    }

    /**
     * Returns an address only for target type 1; any other selection yields null.
     */
    public String getExternalLinkAddress() {
      Link curSelection = pageCache.links.getSelectedLink();

      if ((curSelection != null) && (curSelection.getTargetType() == 1)) {
        return curSelection.getAddress();
      } else {
        Log.log(8, "getExternalLinkAdress called but no external link selected!");

        return null;
      }
    }

    /**
     * Returns the image record selected in the link list, or null when the list reports -1 for no
     * selected image.
     */
    public byte[] getImageData() {
      int idx = pageCache.links.getSelectedImage();

      if (idx != -1) {
        return book.getImageData(idx);
      } else {
        Log.log(8, "getImagedata called but no image selected!");

        return null;
      }
    }

    /**
     * These set a reset code and hide the link highlight; refresh and scrollPage then call
     * updateSelection to resolve the code.
     */
    private void resetSelectionToEnd() {
      selectionState = -104;
      applySelection();
    }

    private void resetSelectionToStart() {
      selectionState = -102;
      applySelection();
    }
  }

  public class AnnotationProvider extends AnnotationHandler {

    private AnnotationProvider() {
    }

    /**
     * Affects only type-2 annotations, and only on the next applyAnnotations pass; nothing is
     * redrawn here.
     */
    public void setAnnotationsVisible(boolean visible) {
      annotationsVisible = visible;
    }

    /**
     * Stores the change, drops the cached page annotations so they are read again from the store,
     * and reapplies the marks to currentPage; returns whatever the store reported.
     */
    public boolean updateAnnotation(Annotation annotation) {
      boolean result = store.update(annotation);

      pageAnnotations = null;

      layoutSettings.refreshAnnotations();

      return result;
    }

    /**
     * The list of {@code Annotation}s in the current page.
     */
    public Annotation[] getPageAnnotations() {
      // Stays null until a page history and a current page exist. The range runs from the top
      // history entry (the current page start) to the current page end, and the array is reused
      // until something resets pageAnnotations.
      if ((pageAnnotations == null) && (pageHistory != null) && (currentPage != null)) {
        Log.log(2, "Initialization of curentPageAnnotations");

        pageAnnotations = getAnnotations(pageHistory.getPosition(), currentPage.getEndPosition());
      }

      return pageAnnotations;
    }

    /**
     * The list of {@code Annotation}s between two offsets.
     */
    Annotation[] getAnnotations(int fromOffset, int toOffset) {
      // Without an open store it returns null instead of querying.
      if (store == null) {
        Log.log(8, "getAnnotationsBetween() but not mbp !--> return null");

        return null;
      }

      Log.log(2, "Initialization of curentPageAnnotations");

      return store.getAnnotations(fromOffset, toOffset);
    }

    /**
     * Writes the parser state block into a buffer presized by stateSize; the length check only
     * logs when writeStack produced a different number of bytes.
     */
    byte[] serializeStack() throws IOException {
      int byteLength = parser.stateSize();
      ByteArrayOutputStream stackOS = new ByteArrayOutputStream(byteLength);
      parser.writeStack(stackOS);

      Log.logIf(8, stackOS.toByteArray().length != byteLength, "Wrong size");
      return stackOS.toByteArray();
    }
  }

  public class RedrawHelper {

    private RedrawHelper() {
    }

    /**
     * Returns at once when the marks are hidden. Otherwise it hides them and moves the focus back
     * to the start code, which applySelection then overrides with its own saved state.
     */
    public void clearHighlight() {
      if (!pageCache.marks.isVisible()) {
        return;
      } else {
        pageCache.marks.setVisible(false);

        linkNavigator.resetSelectionToStart();
        linkNavigator.updateSelection();
      }
    }
  }

  public class PositionRecorder {

    private PositionRecorder() {
    }

    /**
     * Jumps to positionInStartOfBookText and, once the new page is laid out, adds a mark at offset
     * with the current top margin. A negative position ignores the whole call.
     * lastRecordedPosition becomes one past the offset, for example 4120 for offset 4119.
     */
    void record(int positionInStartOfBookText, int offset, int element_sequence,
        boolean force, boolean fast) {
      final PageMark curPosition = new PageMark(offset, element_sequence, topMargin);

      if (positionInStartOfBookText >= 0) {
        parser.gotoPosition(positionInStartOfBookText, force, fast);
        pageCache.marks.add(curPosition);

        lastRecordedPosition = offset + 1;
        pageNavigator.refreshPage();
      }
    }
  }

  public class PositionInfo {

    private PositionInfo() {
    }

    /**
     * @return The current page number.
     */
    public int getPageNumber() {
      return pageNumber;
    }

    /**
     * @return The position in the text at the end of the current page.
     */
    public int getEndPosition() {
      return currentPage.getEndPosition();
    }

    public int getBeginPosition() {
      return currentPage.getBeginPosition();
    }

    public int getBookLength() {
      return ebook.getLength();
    }

    /**
     * @return The position stored in the page history.
     */
    int getPosition() {
      // Start of the current page as stored on top of pageHistory; this is the value saved with
      // the history and the point where page annotations begin.
      return pageHistory.getPosition();
    }

    /**
     * Finds the TOC section that contains the current page start. Throws IOException when the
     * ebook declares no TOC or the lookup runs past the end of data; returns null when no book is
     * open or the TOC failed to load in openBook.
     */
    public Section getCurrentSection() throws IOException {
      Section result = null;
      int entryOffset = getPosition();

      if (book != null) {
        if (!ebook.hasToc()) {
          throw new IOException("There is not TOC defined for the current eBook");
        }
        if (toc != null) {
          try {
            result = toc.getSection(book, entryOffset);
          } catch (EOFException e) {
            Log.log(8, "EOFException when trying to get the section from position");
            throw new IOException("EOFException when trying to get the section from position");
          }
        }
      }

      return result;
    }

    /**
     * Same lookup as getCurrentSection, then a step back to the preceding section; null when no
     * section was found.
     */
    public Section getPreviousSection() throws IOException {
      Section result = null;
      int entryOffset = getPosition();

      if (book != null) {
        if (!ebook.hasToc()) {
          throw new IOException("There is not TOC defined for the current eBook");
        }
        if (toc != null) {
          try {
            result = toc.getSection(book, entryOffset);

            if (result != null) {
              result = toc.getPreviousSection(result);
            }
          } catch (EOFException e) {
            Log.log(8, "EOFException when trying to get the section from position");
            throw new IOException("EOFException when trying to get the section from position");
          }
        }
      }
      return result;
    }

    /**
     * Same lookup as getCurrentSection, then a step forward to the following section; null when no
     * section was found.
     */
    public Section getNextSection() throws IOException {
      Section result = null;
      int entryOffset = getPosition();

      if (book != null) {
        if (!ebook.hasToc()) {
          throw new IOException("There is not TOC defined for the current eBook");
        }
        if (toc != null) {
          try {
            result = toc.getSection(book, entryOffset);

            if (result != null) {
              result = toc.getNextSection(result);
            }
          } catch (EOFException e) {
            Log.log(8, "EOFException when trying to get the section from position");
            throw new IOException("EOFException when trying to get the section from position");
          }
        }
      }
      return result;
    }

  }

  /**
   * Handles page turns and jumps. Each request cancels background layout, moves the parser through
   * PageParser, and then refresh recomputes scrolling and focus and queues the next prelayout.
   */
  public class PageNavigator {

    /**
     * Run by the prelayouter. The requested flag lets each refresh start at most one thread, and
     * extra runs of the same task return at once.
     */
    private class PrelayoutTask implements Runnable {

      public boolean requested = false;

      public void run() {
        if (!requested) {
          return;
        }

        requested = false;

        try {
          // A new thread is started for each layout; nextPage and cancelPrelayout join on its
          // handle.
          prelayoutThread = new Thread(getPrelayoutTask());
          prelayoutThread.start();

        } catch (IllegalThreadStateException e) {
          Log.log(8, "prelayout error", e);
        }
      }
    }

    private Thread prelayoutThread;
    private PrelayoutTask prelayoutTask = new PrelayoutTask();

    private PageNavigator() {
    }

    /**
     * Pushes the position being left to the history manager and lays out page one.
     */
    public void gotoFirstPage() {
      cancelPrelayout();

      parser.gotoPage(true);
      refreshPage();
    }

    /**
     * Jumps to the toc or start guide item, falling back to the first page; returns whether a
     * guide item was used.
     */
    public boolean gotoToc() {
      cancelPrelayout();

      boolean result = parser.gotoTocGuide();
      refreshPage();

      return result;
    }

    /**
     * Copies the guide list into an array, so callers cannot change guideItems; the Hyperlink
     * objects themselves are shared.
     */
    public Hyperlink[] getGuideItems() {
      Hyperlink[] result = new Hyperlink[guideItems.size()];

      for (int i = 0; i < guideItems.size(); i++) {
        result[i] = (Hyperlink) guideItems.elementAt(i);
      }

      return result;
    }

    /**
     * Dictionary entries (items with entry info) are handed to the application and do not move
     * within the book; they report false when no LayoutListener was given. Other items jump to
     * their position. A null item returns false.
     */
    public boolean followGuideItem(Hyperlink linkFollowed) {
      cancelPrelayout();

      boolean result = false;

      if (linkFollowed != null) {
        if (linkFollowed.hasEntryInfo()) {
          result = appCommands != null;
          if (result) {
            appCommands.openEntry(linkFollowed.getEntryInfo());
          }
        } else {
          result = parser.gotoGuideItem(linkFollowed);
          refreshPage();
        }
      }

      return result;
    }

    /**
     * A pending scroll first resets the focus. When pageHistory holds more than one entry, the
     * current entry is popped and the previous page is laid out again from the new top; otherwise
     * computePreviousPage estimates it. refresh(true, true) then puts the focus at the start.
     */
    public void previousPage() {
      Log.trace("TABLE_FEATURE",
          "[previousPage] Previous page asked... Current page begin position:"
              + currentPage.getBeginPosition() + ". Current page end position:"
              + currentPage.getEndPosition());

      if (scroller.isScrollPending()) {
        linkNavigator.resetSelectionToStart();
        linkNavigator.updateSelection();
      }

      if (!hasPreviousPage()) {
        Log.log(4, "previousPage is not possible --> nothing done");

        return;
      }

      cancelPrelayout();
      // Is it a page we parsed already?
      if (pageHistory.size() > 1) {
        Log.trace("TABLE_FEATURE", "[previousPage] Known Previous Page");

        Log.log(1, "keep the current page as next page");

        currentPage.reset();
        pageHistory.pop();
        parser.parseKnownPage(pageHistory.getPageNumber(), pageHistory.getStack(),
            pageHistory.getPosition(), false);
      } else {
        parser.computePreviousPage();
      }

      refresh(true, true);
    }

    /**
     * When a prelayout thread exists, the finished nextPage is promoted: the current end is pushed
     * onto pageHistory and the two Page objects swap, so the old current page is reused for the
     * next prelayout. Otherwise parseNextPage lays the page out synchronously. Both paths return
     * on the last page without changing pageNumber.
     */
    public void nextPage() {
      Log.trace("TABLE_FEATURE",
          "[nextPage] Next page asked... Current page begin position:"
              + currentPage.getBeginPosition() + ". Current page begin position:"
              + currentPage.getEndPosition());

      if (scroller.detectEdgeScroll()) {
        linkNavigator.resetSelectionToStart();
        linkNavigator.updateSelection();
      }

      // The join is needed because the swap below must not happen while the background layout is
      // still writing nextPage.
      if ((prelayouter != null) && (prelayoutThread != null)) {
        // Wait for the running prelayouting to terminate
        try {
          prelayoutThread.join();
        } catch (InterruptedException e) {
          // Ignore: this is not an error!
        }

        prelayoutThread = null;

        if (currentPage.isLastPage()) {
          return;
        }

        pageNumber++;

        Log.trace("TABLE_FEATURE",
            "[nextPage] Saving the TagStack with Current page end position:"
                + currentPage.getEndPosition() + " and TagStack:"
                + currentPage.getStack().toString());
        try {
          // The pushed entry is the start of the page being promoted, which is the end of the page
          // being left; the parser state is taken at that position.
          pageHistory.push(currentPage.getStack(),
              currentPage.getEndPosition(), pageNumber, renderer
                  .getState(currentPage.getStack(), currentPage.getEndPosition()));
        } catch (IOException e) {
          Log
              .trace("TABLE_FEATURE",
                  "[parseKnownPage] ERROR during history saving: unexpected behaviour !");
          Log.log(8, "ERROR during history saving: unexpected behaviour !");
          e.printStackTrace();
        }

        // The old current page becomes the next buffer and is reset so the next prelayout starts
        // from an empty page.
        Page tmp = currentPage;
        currentPage = nextPage;
        nextPage = tmp;
        nextPage.reset();
        pageCache.setPage(currentPage);

        pageAnnotations = null;

      } else {
        Log.log(2, "no prelayouted page --> calculate current page");

        if (currentPage.isLastPage()) {
          return;
        }

        Log.logIf(4, prelayouter != null,
            "strange pNextPage is null");

        pageNumber++;
        parser.parseNextPage(false);
      }

      refreshPage();

      // The check below only logs when the stored page start lies after the end of the new page.
      Log.logIf(
          8,
          positionInfo.getPosition() > currentPage.getEndPosition(),
          "previous page position is less than current page end position");
    }

    public boolean hasNextPage() {
      return !currentPage.isLastPage();
    }

    /**
     * Compares with bookBegin rather than 0, so the head before the body never counts as a page.
     */
    public boolean hasPreviousPage() {
      return currentPage.getBeginPosition() > bookBegin;
    }

    /**
     * Indicates whether a next section exists.
     * 
     * @return boolean true is a next Section exists.
     */
    public boolean hasNextSection() {
      // Any IOException, including one for a book without a TOC, is logged and answered as false.
      boolean isNextSectionPresent = false;
      if (positionInfo == null) {
        Log.log(8, "Internal error - The position was not instanciated");
      } else {
        try {
          Section nextPosition = positionInfo.getNextSection();
          if (nextPosition != null) {
            isNextSectionPresent = true;
          }
        } catch (IOException ioe) {
          Log.log(8, "Can't open the next Section:" + ioe.getMessage());
        }
      }
      return isNextSectionPresent;
    }

    /**
     * Indicates whether a previous section exists.
     * 
     * @return boolean true is a previous Section exists.
     */
    public boolean hasPreviousSection() {
      boolean isPreviousSectionPresent = false;
      if (positionInfo == null) {
        Log.log(8, "Internal error - The position was not instanciated");
      } else {
        try {
          Section previousPosition = positionInfo.getPreviousSection();
          if (previousPosition != null) {
            isPreviousSectionPresent = true;
          }
        } catch (IOException ioe) {
          Log.log(8, "Can't open the next Section:" + ioe.getMessage());
        }
      }
      return isPreviousSectionPresent;

    }

    /**
     * Raises prelayoutCancelled, which createMainFrame checks on each parser item, waits for the
     * thread to end, then clears the flag so the next layout is not stopped at once. Without a
     * running thread it does nothing, so every relayout can call it first.
     */
    void cancelPrelayout() {
      if ((prelayouter != null) && (prelayoutThread != null)) {
        Log.log(2, "Stop prelayouting if it's still running");

        prelayoutCancelled = true;
        // Wait for the prelayouting to notice the cancellation
        try {
          prelayoutThread.join();
        } catch (InterruptedException e) {
          // Ignore: this is not an error
        }

        prelayoutThread = null;
        Log
            .log(2, "Prelayouting of the current page cancelled --> Ready to prelayout a new page");
        prelayoutCancelled = false;
      }
    }

    /**
     * Runs after every page change: scrolling restarts at offset 0 with limits computed for the
     * new page, the focus is reset to the start or end and resolved, and a prelayout is queued
     * unless one is already requested and a book and page exist.
     */
    private void refresh(boolean revertFocus, boolean clean) {
      scroller.reset();
      scroller.computeScrollLimit();

      if (revertFocus) {
        linkNavigator.resetSelectionToStart();
      } else {
        linkNavigator.resetSelectionToEnd();
      }

      linkNavigator.updateSelection();

      if ((prelayouter != null) && !prelayoutTask.requested && (book != null)
          && (currentPage != null)) {
        Log.logIf(8, (currentPage.getStack() == null),
            "tagAndAttributeStack is null --> must not be");
        prelayoutTask.requested = true;

        prelayouter.execute(prelayoutTask);
      }
    }

    void refreshPage() {
      refresh(true, false);
    }
  }

  public class LayoutSettings {

    private LayoutSettings() {
    }

    /**
     * The new spacing always reaches the frame. The current page is laid out again in place only
     * when a style, a parser and a history entry exist, and the return value tells whether that
     * happened. Relayout here uses prime true, which resets the history to this page alone, so
     * earlier pages are then reached through computePreviousPage.
     */
    public boolean setDefaultParagraphSpacing(int newParagraphSpacing) {
      Log.logIf(8, newParagraphSpacing <= 0, "Invalid newParagraphSpacing="
          + newParagraphSpacing);
      layoutEngine.frame.setParagraphSpacing(newParagraphSpacing);

      if ((pageStyle != null) && (renderer != null) && (pageHistory.size() > 0)) {
        Log.trace("TABLE_FEATURE",
            "[setDefaultParagraphSpacing] setDefaultParagraphSpacing asked... redraw");

        pageNavigator.cancelPrelayout();

        parser.parseKnownPage(pageHistory.getPageNumber(), pageHistory.getStack(),
            pageHistory.getPosition(), true);
        pageNavigator.refreshPage();

        return true;
      }

      return false;
    }

    /**
     * Same flow as setDefaultParagraphSpacing, applied to the paragraph indentation.
     */
    public boolean setDefaultParagraphIndentation(int newParagraphIndentation) {
      Log.logIf(8, newParagraphIndentation <= 0,
          "Invalid newParagraphSpacing=" + newParagraphIndentation);
      layoutEngine.frame.setParagraphIndentation(newParagraphIndentation);

      if ((pageStyle != null) && (renderer != null) && (pageHistory.size() > 0)) {
        Log
            .trace("TABLE_FEATURE",
                "[setDefaultParagraphIndentation] " +
                "setDefaultParagraphIndentation asked... redraw");

        pageNavigator.cancelPrelayout();

        parser.parseKnownPage(pageHistory.getPageNumber(),
            pageHistory.getStack(), pageHistory.getPosition(), true);
        pageNavigator.refreshPage();

        return true;
      }

      return false;
    }

    /**
     * An unchanged size returns true with no relayout. Otherwise the new size is stored, the page
     * buffers are resized, and the current page is laid out again from its stored start when one
     * exists. Returns false when there was nothing to lay out again, for example on a first call
     * before any book is open.
     */
    public boolean setSize(int width, int height) {
      // Early exit if same sizes
      if ((viewWidth == width) && (viewHeight == height)) {
        Log
            .log(
                4,
                "setSize called but this is the same size as before --> page is not recalculated but can be redrawn");

        return true;
      }

      boolean hasFetchedPageCache = ((pageStyle != null) && (renderer != null) && (pageHistory
          .size() > 0));

      Log.trace("TABLE_FEATURE", "[setSize] setSize asked... redraw:"
          + hasFetchedPageCache);

      if (hasFetchedPageCache) {
        pageNavigator.cancelPrelayout();
      }

      viewWidth = width;
      viewHeight = height;

      Log.logIf(8, ((width <= 0) || (height <= 0)), "size invalid:width=" + width
          + "; height=" + height);

      Log.logIf(8, (width - xMargin) <= 0 || (height - yMargin) <= 0,
          "size incompatible with margin:width-xMargin=" + (width - xMargin)
              + "; height-yMargin=" + (height - yMargin));

      if (currentPage != null) {
        currentPage.setSize(imageFactory, viewWidth, viewHeight);
      }

      if ((prelayouter != null) && (nextPage != null)) {
        nextPage.setSize(imageFactory, viewWidth, viewHeight);
      }

      if (hasFetchedPageCache) {
        parser.parseKnownPage(pageHistory.getPageNumber(),
            pageHistory.getStack(), pageHistory.getPosition(), true);
        pageNavigator.refreshPage();
      }

      return hasFetchedPageCache;
    }

    public ReaderSettings getSettings() {
      return settings;
    }

    /**
     * Reapplies the cached or reloaded annotations of the current page as marks on currentPage.
     */
    void refreshAnnotations() {
      Annotation[] annotations = annotationProvider.getPageAnnotations();

      applyAnnotations(currentPage, annotations);
    }

    /**
     * Turns annotations into page marks. Type 4 keeps its own color. Type 2 is kept only while
     * annotations are visible and uses a mix of the background and text colors. Every other type
     * is dropped, because lineHeight (which carries the color here) stays -1. For example, with
     * annotations hidden, a list holding one type 4 and one type 2 annotation yields a single
     * mark.
     */
    private void applyAnnotations(Page p, Annotation[] gs) {
      int squiggledColor = PageMark.mixColors(settings.getBackgroundColor(),
          settings.getTextColor());

      Vector purgedAnnotations = new Vector();

      for (int i = 0; i < gs.length; i++) {
        int lineHeight = -1;

        if (gs[i].getType() == 4) {
          lineHeight = gs[i].getColor();
        } else if (annotationsVisible && (gs[i].getType() == 2)) {
          lineHeight = squiggledColor;
        }

        if (lineHeight != -1) {
          purgedAnnotations.addElement(new PageMark(gs[i].getStart(), gs[i]
              .getEnd(), lineHeight));
        }
      }

      p.setMarks(purgedAnnotations);
    }

    /**
     * Reapplies every reader setting and lays out the current page again when one exists.
     * applySettings reads book.header, so it is skipped while no book is open.
     */
    public void updatePage() {
      boolean hasFetchedPageCache = ((pageHistory != null) && (pageStyle != null)
          && (renderer != null) && (pageHistory.size() > 0));

      Log.trace("TABLE_FEATURE", "[updatePage] updatePage asked... redraw:"
          + hasFetchedPageCache);

      if (hasFetchedPageCache) {
        pageNavigator.cancelPrelayout();
      }

      if (book != null) {
        applySettings();
      }

      if (hasFetchedPageCache) {

        parser.parseKnownPage(pageHistory.getPageNumber(),
            pageHistory.getStack(), pageHistory.getPosition(), true);
        pageNavigator.refreshPage();
      }
    }

    /**
     * Builds the default font and page style from ReaderSettings and passes margins, colors and
     * table settings to the layout engine; flags is 4 with antialiasing on and 1 otherwise.
     * alignment and hyphenation are static fields of PageStyle, so the change applies to every
     * PageStyle user, not only to this pager.
     */
    private void applySettings() {
      int flags = settings.isAntialiased() ? 4 : 1;

      Sequence fontSequence = fontFactory.createFont(settings.getFontName(),
          settings.getFontSize(), settings.getFontStyle(), false, false);

      pageStyle = new PageStyle(fontFactory, new TextStyle(fontSequence, false, settings
          .getTextColor(), 0xFFFFFF, 0x00, 0x00, book.header.textEncoding), (short) flags);

      xMargin = settings.getXMargin();
      yMargin = settings.getYMargin();
      fontSize = settings.getTableFontSize();
      backgroundColor = settings.getBackgroundColor();
      topMargin = settings.getTopMargin();

      layoutEngine.frame.setLineGap(settings.getLineGap());
      layoutEngine.setPageStyle(pageStyle);
      layoutEngine.tables.init(backgroundColor, fontSize, imageFactory);
      layoutEngine.tables.reset();

      PageStyle.alignment = settings.getAlignment();
      PageStyle.hyphenation = settings.getHyphenation();
    }

    /**
     * Draws the page first. When the page can scroll either way, the four margin bands are then
     * painted in the background color over it, covering anything drawn into the margins, and each
     * available arrow is drawn, highlighted while the focus sits on it.
     */
    public void draw(Canvas2 canvas) {

      if (pageCache != null)
        pageCache.draw(canvas, viewWidth, viewHeight, backgroundColor, firstDraw);

      if (scroller.canScroll(LEFT_PAGE_SCROLL) || scroller.canScroll(RIGHT_PAGE_SCROLL)) {
        canvas.setColor(backgroundColor);

        canvas.fillRect(0, 0, viewWidth, yMargin);
        canvas.fillRect(0, viewHeight - yMargin, viewWidth, yMargin);
        canvas.fillRect(0, 0, xMargin, viewHeight);
        canvas
            .fillRect(viewWidth - xMargin, 0, xMargin, viewHeight);

        if (scroller.canScroll(LEFT_PAGE_SCROLL)) {
          if (linkNavigator.selectionState == -101 && firstDraw) {
            appCommands.drawScrollArrow(canvas, LEFT_PAGE_SCROLL, true);
          } else {
            appCommands.drawScrollArrow(canvas, LEFT_PAGE_SCROLL, false);
          }
        }

        if (scroller.canScroll(RIGHT_PAGE_SCROLL)) {
          if (linkNavigator.selectionState == -103 && firstDraw) {
            appCommands.drawScrollArrow(canvas, RIGHT_PAGE_SCROLL, true);
          } else {
            appCommands.drawScrollArrow(canvas, RIGHT_PAGE_SCROLL, false);
          }
        }
      }
    }

    private boolean firstDraw = true;

    public void setRightToLeft(boolean right_to_left) {
      rtl = right_to_left;
    }

    /**
     * Passes the property straight to the frame; no page is laid out again here.
     */
    public boolean setParagraphProperty(int mode, ParagraphProperties properties) {
      return layoutEngine.frame.setProperty(mode, properties);
    }

  }

  /**
   * Parses and lays out the pages of the current book.
   */
  class PageParser {
    /**
     * Frame height recorded by each layoutWithCache call.
     */
    private int guideOffset;

    /**
     * Parses the head of the book up to the body tag, collecting the guide
     * items when the text is not rendered.
     */
    private void parseGuideItems(boolean render_text) throws BookFormatException {
      // parserSafeBreak allows 100 text items or unrecognized tags outside skipped sections before
      // giving up; items inside a skipped section (while tag 65 is open) do not count. If the body
      // tag (2) has not been reached by then, or the parser runs out of items, the book is
      // rejected as INVALID_FORMAT.
      boolean bodyFound = false;
      int parserSafeBreak = 100;
      boolean skipping = false;
      boolean inGuide = false;

      int nextType = renderer.getCurrentType();

      if (nextType == 0) {
        nextType = renderer.next();
      }

      int previousOffset = 0;

      TagAndAttributeStack stack = new TagAndAttributeStack();

      while (!bodyFound && (nextType != 0) && (parserSafeBreak > 0)) {
        switch (nextType) {
        case 1:
        case 5:

          if (!skipping) {
            parserSafeBreak--;
          }

          break;

        case 2:
          boolean[] tag_end = { false };
          boolean[] tag_empty = { false };

          short curTag = renderer.getTag(tag_end, tag_empty);

          switch (curTag) {
          // bookBegin becomes the position of the body tag, the lower bound used by every
          // navigation clamp and by hasPreviousPage.
          case 2:
            bodyFound = true;
            stack.pushTag(curTag, renderer.getAttributes(), renderer.getPosition());
            previousOffset = renderer.getPosition();
            bookBegin = previousOffset;

            break;

          // Guide references are collected only inside an open guide section (tag 67), only from
          // opening tags, and only when both the attribute 5 type and the attribute 66 title are
          // present.
          case 64:
            // Guide references are only collected when the text is not rendered
            if (!render_text && !tag_end[0] && inGuide) {
              String guideType = renderer.getAttributes().getString((short) 5);
              String guideTitle = renderer.getAttributes().getString((short) 66);

              if ((guideType == null) || (guideTitle == null)) {
                Log.log(4, "strange reference in the guide");

                break;
              }

              int positionOffset;

              // An integer position in attribute 59 gives an in-book link. Otherwise the text of
              // attribute 117 is parsed as an entry id and becomes dictionary entry info of type
              // 0, 2 or 1 for an entry, reference or headword id; text that does not parse is
              // dropped.
              if ((positionOffset = renderer.getAttributes().getInt((short) 59)) != -1) {
                Hyperlink aLink = new Hyperlink(guideType, guideTitle, (byte) 2, null);
                aLink.setPosition(positionOffset);
                guideItems.addElement(aLink);
              } else {
                String entryText;

                if ((entryText = renderer.getAttributes().getString((short) 117)) != null) {
                  EntryId tmpId = new EntryIdParser(entryText).parse();

                  if (tmpId != null) {

                    String locator1 = "";
                    String locator2 = "";
                    String locator3 = "";
                    String category = "";
                    String isbn = "";

                    int type = 0;
                    if (tmpId.isEntry()) {
                      locator1 = ((DictionaryEntryId) tmpId).getFirstLocator();
                      category = ((DictionaryEntryId) tmpId).getCategory();
                      type = 0;

                    } else if (tmpId.isReference()) {
                      locator1 = ((DictionaryRefId) tmpId).getFirstLocator();
                      locator2 = ((DictionaryRefId) tmpId).getSecondLocator();
                      category = ((DictionaryRefId) tmpId).getCategory();
                      isbn = ((DictionaryRefId) tmpId).getIsbn();
                      type = 2;
                    } else if (tmpId.isHeadword()) {
                      locator1 = ((DictionaryHgId) tmpId).getFirstLocator();
                      locator2 = ((DictionaryHgId) tmpId).getSecondLocator();
                      locator3 = ((DictionaryHgId) tmpId).getThirdLocator();
                      category = ((DictionaryHgId) tmpId).getCategory();
                      isbn = ((DictionaryHgId) tmpId).getIsbn();
                      type = 1;
                    }

                    EntryInfo entryInfo = new EntryInfo(ebook.getPath(),
                        ebook.getTitle(), book.header.inputLanguage,
                        book.header.outputLanguage, book.header.dictionaryType, locator1,
                        locator2, locator3, category, isbn, type);

                    Hyperlink aLink = new Hyperlink(guideType, guideTitle,
                        (byte) 2, entryInfo);

                    guideItems.addElement(aLink);
                  }
                }
              }
            }

            break;

          case 65:
            skipping = !tag_end[0];

            break;

          case 67:
            inGuide = !tag_end[0];

            break;

          default:

            if (!skipping) {
              parserSafeBreak--;
            }

            break;
          }

          break;

        default:
          break;
        }

        nextType = renderer.next();
      }

      if (!bodyFound) {
        throw new BookFormatException(BookFormatException.INVALID_FORMAT);
      }
      // When rendering, the current page starts with a page-begin marker (kind 6) at the body
      // position and a stack that holds only the body tag.
      if (render_text) {
        PageElement[] elt = new PageElement[1];

        elt[0] = new MarkerElement(6, renderer.getStyle().snapshot(), previousOffset);

        currentPage.init(elt, previousOffset, stack);
      }
    }

    /**
     * Returns the first item whose mode and type string both match exactly, or null.
     */
    private Hyperlink findGuideItem(String groupName, byte mode) {
      for (int i = 0; i < guideItems.size(); i++) {
        Hyperlink currentItem = (Hyperlink) guideItems.elementAt(i);

        if (currentItem.getMode() == mode && currentItem.getType().equals(groupName)) {
          return currentItem;
        }
      }

      return null;
    }

    /**
     * Prefers a "toc" guide item, then "start". If neither exists, or the item found has no
     * position, it lays out the first page with a history-manager push. Returns whether a guide
     * item was used.
     */
    private boolean gotoTocGuide() {
      Hyperlink currentItem;
      boolean found;

      if ((currentItem = findGuideItem("toc", (byte) 2)) == null
          && (currentItem = findGuideItem("start", (byte) 2)) == null) {
        found = false;
      } else {
        found = gotoGuideItem(currentItem);

        Log.logIf(8, !found, "ERROR in GotoTOC : GuideItem found "
            + "but not valid!");
      }

      if (!found) {
        Log.log(2, "GotoTOC: no guide item --> " + "first page is opened.");
        gotoPage(true);
      }

      return found;
    }

    /**
     * Get the position where reading of the eBook should start.
     * 
     * strategy order<br>
     * - stored start reading position<br>
     * - start reference<br>
     * - first link after the toc reference (heuristic)<br>
     * 
     * @return the start reading position or -1
     */
    protected int getStartReadingPosition() {
      // Books with an index always start on the first page (-1). Otherwise a stored start position
      // wins, then a "start" or "other.ms-firstpage" guide item, then the first forward link after
      // the toc item.
      if (hasIndex()) {
        Log.log(2, "book with index or non crossable sections --> start reading is first page");

        return -1;
      }

      if (ebook.getMetadata().startReadingPosition >= 0) {
        return ebook.getMetadata().startReadingPosition;
      }

      Hyperlink currentItem;

      if (((currentItem = findGuideItem("start", (byte) 2)) != null)
          || ((currentItem = findGuideItem("other.ms-firstpage", (byte) 2)) != null)) {
        if (currentItem.getPosition() != -1) {
          return currentItem.getPosition();
        } else {
          Log.log(8, "ERROR in gotoStartReading : " + "GuideItem found but not valid!");
        }
      }

      Log.log(2, "no start guide --> heuristic");

      Hyperlink tocItem;

      if ((tocItem = findGuideItem("toc", (byte) 2)) != null) {
        final int itemPos = tocItem.getPosition();

        if (itemPos == -1) {
          Log.log(8, "TOC guideItem invalid!");

          return -1;
        }

        initParserAt(tocItem.getPosition(), false);

        // midPos is half the text length: with 100000 characters it is 50000, and links at or
        // beyond it are ignored.
        int midPos = book.header.getTextLength() >> 1;
        boolean stop = false;

        do {
          int parserType = renderer.next();

          // stop if parser is beyond HEURISTIC_THRESHOLD from the toc
          if ((renderer.getPosition() - itemPos) > HEURISTIC_THRESHOLD) {
            stop = true;
          }

          switch (parserType) {
          case 0:
            stop = true;

            break;

          case 2:
            boolean[] endTag = { false };
            boolean unused[] = { false };

            switch (renderer.getTag(endTag, unused)) {
            case 2:
              stop = endTag[0];

              break;

            case 48:

              if (!endTag[0]) {
                Link link = new Link(0);

                if (link.parse(((HtmlParser) renderer).getAttributes()) && link.getTargetType() == 0) {
                  int pos = link.getPosition();

                  // first link in the first half of the book and not back into the toc
                  if (pos >= 0 && pos < midPos && !(itemPos <= midPos && pos <= itemPos)) {
                    return pos;
                  }
                }
              }

              break;

            default:
              break;
            }

            break;

          default:
            break;
          }
        } while (!stop);
      }

      Log.log(2, "Heuristic failed --> first page");

      return -1;

    }

    /**
     * Jumps to a guide item that has a position, keeping page-cache recovery off and pushing
     * history; returns false for a null item or one without a position.
     */
    private boolean gotoGuideItem(Hyperlink aGuideItem) {
      Log.logIf(8, (aGuideItem == null), "The guide item is null");

      if ((aGuideItem != null) && (aGuideItem.getPosition() != -1)) {
        gotoPosition(aGuideItem.getPosition(), false, true);

        return true;
      }

      Log.log(8, "guideItem = null or position invalid!");

      return false;
    }

    /**
     * Two seek forms: this one restores images, anchors and a neutralize position rebuilt from a
     * tag stack, and the one below is a plain seek.
     */
    private final void positionParser(int anInt, int aForceBool,
        PageStyle pageStyle, ImageStack imageStack, AnchorStack currentAnchorStack) {
      renderer.seek(anInt, aForceBool, pageStyle, imageStack,
          currentAnchorStack);
    }

    private final void positionParser(int anInt, boolean aForceBool,
        PageStyle pageStyle) {
      renderer.seek(anInt, aForceBool, pageStyle);
    }

    /**
     * Sets the parser first position
     * 
     * @throws BookFormatException
     */
    private void gotoStartOfBook(boolean keepStack)
        throws
        BookFormatException {
      Log.logIf(8, ((ebook == null) || (book == null) || (renderer == null)),
          "Book is not set!");

      Log.logIf(8, ((viewWidth <= 0) || (viewHeight <= 0)), "size invalid:width="
          + viewWidth + "; height=" + viewHeight);

      Log.logIf(8, ((viewWidth - xMargin) <= 0) || ((viewHeight - yMargin) <= 0),
          "size incompatible with margin:width-xMargin=" + (viewWidth - xMargin)
              + "; height-yMargin=" + (viewHeight - yMargin));

      pageNumber = 1;
      positionParser(0, false, pageStyle);

      pageHistory.clear();

      renderer.next();

      parseGuideItems(!keepStack);
    }

    /**
     * Sets the parser first position and parses the first page.
     * 
     * @param keepStack
     *          whether the history manager keeps the current position
     */
    protected void gotoPage(boolean keepStack) {
      Log.logIf(8, ((ebook == null) || (book == null) || (renderer == null)),
          "Book is not set!");

      Log.logIf(8, ((viewWidth <= 0) || (viewHeight <= 0)), "size invalid:width="
          + viewWidth + "; height=" + viewHeight);

      Log.logIf(8, ((viewWidth - xMargin) <= 0) || ((viewHeight - yMargin) <= 0),
          "size incompatible with margin:width-xMargin=" + (viewWidth - xMargin)
              + "; height-yMargin=" + (viewHeight - yMargin));

      if (keepStack) {
        historyManager.push();
      }

      try {
        gotoStartOfBook(false);
      } catch (BookFormatException e) {
        Log.log(8, "must not be (tested in setebook");
      }

      parseNextPage(false);
    }

    /**
     * Points the page cache and the layout frame at the current view rectangle and lets the engine
     * prepare a layout from previousPage into nextPage. The returned flag becomes the initial
     * continueLayout of createMainFrame, so false lays out nothing beyond type-4 items.
     */
    private boolean layoutWithCache(Page previousPage, Page nextPage) {

      pageCache.xOffset = xMargin;
      pageCache.yOffset = yMargin;

      layoutEngine.frame.setBounds(xMargin, yMargin, viewWidth - xMargin, viewHeight - yMargin);

      guideOffset = layoutEngine.frame.getHeight();

      return layoutEngine.prepare(previousPage, nextPage);
    }

    /**
     * Lays out, in place in currentPage, the page that starts where currentPage ended. Its start
     * (stack, end position, page number, parser state) is pushed onto pageHistory before layout,
     * so the top entry matches the page being built. lookForTable moves the parser back to the
     * start of an open table found in the stack.
     */
    private void parseNextPage(boolean lookForTable) {
      Log.logIf(8, ((ebook == null) || (book == null) || (renderer == null)),
          "Book is not set!");

      Log.logIf(8, ((viewWidth <= 0) || (viewHeight <= 0)), "size invalid:width="
          + viewWidth + "; height=" + viewHeight);

      Log.logIf(8, ((viewWidth - xMargin) <= 0) || ((viewHeight - yMargin) <= 0),
          "size incompatible with margin:width-xMargin=" + (viewWidth - xMargin)
              + "; height-yMargin=" + (viewHeight - yMargin));

      int type = renderer.getCurrentType();

      if (type == 0) {
        type = renderer.next();
      }

      TagAndAttributeStack stack = currentPage.getStack();
      int position = currentPage.getEndPosition();

      if (lookForTable) {
        lookForTableTag(stack);
      }

      Log.logIf(8, (stack == null), "TagAndAttributeStack must not be null");

      Log.trace("TABLE_FEATURE",
          "[parseNextPage] Saving the TagStack with Current " +
          "position:" + position + " and TagStack:" + stack.toString());
      try {
        pageHistory.push(stack, position, pageNumber, renderer
            .getState(stack, position));
      } catch (IOException e) {
        Log
            .trace("TABLE_FEATURE",
                "[parseNextPage] ERROR during history saving: unexpected behaviour !");
        Log.log(8, "ERROR during history saving: unexpected behaviour !");
        e.printStackTrace();
      }

      // The same Page is passed as both previous and target because the new page replaces the old
      // one in place.
      boolean textOnly = layoutWithCache(
          currentPage, currentPage);

      pageCache.setPage(currentPage);
      lastRecordedPosition = -1;
      createMainFrame(type, textOnly, -1, stack, Integer.MAX_VALUE);

      currentPage.finishLayout();

      pageAnnotations = null;

      layoutSettings.refreshAnnotations();
    }

    /**
     * Computes the previous page when it is not in the page history: the page
     * is laid out from an estimated earlier position up to the current page
     * begin position.
     */
    private void computePreviousPage() {
      // Lays out the page before the current one when it is not in the history. The parser jumps
      // to an estimated earlier position and lays out up to the current page start while the
      // engine records page starts. It then takes the last start as the previous page begin,
      // rebuilds the stack up to it and lays that page out normally. The history is cleared first,
      // so it afterwards holds only the new page.
      pageHistory.clear();

      final int pagePosition = currentPage.getBeginPosition();

      Log.logIf(8, pagePosition <= 0, "error ??");

      Log.trace("TABLE_FEATURE",
          "[getPreviousPage] Computing unknown previous page. Current page begin position:"
              + pagePosition);

      pageNumber--;

      // Once the count would drop to zero or below, the page number is estimated again from the
      // distance to bookBegin instead.
      if (pageNumber <= 0) {
        book.initPagination(viewWidth, viewHeight, pageStyle.getTextStyle().getLineHeight());
        pageNumber = book.estimatePageNumber(pagePosition - bookBegin);
      }

      // The scan starts one estimated page earlier: for example, with the page at 10000 and an
      // estimated page size of 1500, the scan starts at 8500, and never before bookBegin.
      int tmpScanPosition = pagePosition
          - Book.estimatePageSize(viewWidth, viewHeight, pageStyle.getTextStyle().getLineHeight());

      if (tmpScanPosition < bookBegin) {
        tmpScanPosition = bookBegin;
      }

      if (pageCounter.count() > 0) {
        tmpScanPosition = scanPosition(tmpScanPosition, pagePosition);
      }

      Log.log(2, "Previous page search start from position:" + tmpScanPosition);

      Log.trace(
          "TABLE_FEATURE",
          "[getPreviousPage] Computing unknown previous page. Jumping the parser to the position:"
              + tmpScanPosition);

      initParserAt(tmpScanPosition, true);
      renderer.next();

      int type = renderer.getCurrentType();
      if (type == 0) {
        type = renderer.next();
      }

      TagAndAttributeStack stack = currentPage.getStack();

      boolean textOnly = layoutWithCache(currentPage, currentPage);

      // Page starts are collected fresh for this one pass, so findPageBegin only sees starts found
      // between the scan position and the current page.
      layoutEngine.pageStarts.reset();
      lastRecordedPosition = -1;

      Log.trace("TABLE_FEATURE",
          "[getPreviousPage] Computing unknown previous page. Layouting from @"
              + tmpScanPosition + " to @" + pagePosition);

      // Passing the current page start as endPosition stops layout once the parser reaches it and
      // the engine reports the end.
      createMainFrame(type, textOnly, -1, stack, pagePosition);

      int pageBeginPosition = layoutEngine.pageStarts.findPageBegin(pagePosition);

      // Set page number to 1 if the user is in the first page
      if (pageBeginPosition <= bookBegin) {
        // A previous page that begins at or before the body start is by definition page 1,
        // whatever the estimate said.
        pageNumber = 1;
      }

      Log.trace("TABLE_FEATURE",
          "[getPreviousPage] Computing unknown previous page. Previous page begin position:"
              + pageBeginPosition);

      pageCache.setPage(currentPage);
      pageAnnotations = null;
      layoutSettings.refreshAnnotations();

      // The parser is taken back to the scan position and run up to the found begin to rebuild the
      // tag stack and links, then the previous page is laid out with its table check on.
      initParserAtPosition(tmpScanPosition, pageBeginPosition);
      renderer.next();
      parseNextPage(true);
    }

    /**
     * Elements go to the table being built while inside a table and to the main frame otherwise;
     * the return value is the continue-layout flag.
     */
    private boolean addElement(PageElement element) {
      if (layoutEngine.tables.isInTable()) {
        return layoutEngine.tables.addElement(element);
      }
      return layoutEngine.add(element);
    }

    private Link currentLink() {
      return layoutEngine.getCurrentLink();
    }

    /**
     * Anchor links (kind 6) also raise pendingBreak so the matching popLink(6) pops them.
     */
    private void pushLink(Link link, int position) {
      layoutEngine.pushLink(link, position);
      if (link.getKind() == 6) {
        pendingBreak = true;
      }
    }

    /**
     * Only an anchor pop is guarded: popLink(6) with no anchor pending returns, while every other
     * kind always pops and clears pendingBreak.
     */
    private void popLink(int kind) {
      if (kind == 6 && !pendingBreak) {
        return;
      }
      pendingBreak = false;
      layoutEngine.popLink(kind);
    }

    /**
     * Builds an image element from the first image-record attribute found. Right-to-left text
     * tries attribute 131 first, otherwise 58 first, and 130 comes last in both orders. The
     * attribute that matched picks the mode: 58 gives 2, 130 gives 1 and 131 gives 3. Returns null
     * when no attribute holds a record.
     */
    private ImageElement createImage(int width, int height) {
      HtmlParser htmlParser = (HtmlParser) renderer;
      short[] attrs = new short[3];
      ImageElement image = null;
      if (rtl) {
        attrs[0] = 131;
        attrs[1] = 58;
        attrs[2] = 130;
      } else {
        attrs[0] = 58;
        attrs[1] = 131;
        attrs[2] = 130;
      }
      int recordIndex = -1;
      int attrIndex = 0;
      // First attribute of the list that holds an image record
      while (recordIndex == -1 && attrIndex < attrs.length) {
        recordIndex = htmlParser.getAttributes().getInt(attrs[attrIndex]);
        attrIndex++;
      }
      if (recordIndex != -1) {
        int mode;
        switch (attrs[attrIndex - 1]) {
        case 58:
          mode = 2;
          break;
        case 130:
          mode = 1;
          break;
        case 131:
          mode = 3;
          break;
        default:
          Log.log(8, "must not be");
          mode = 2;
          break;
        }
        // A missing or non-positive attribute 51 falls back to a size hint of 26.
        int sizeHint = htmlParser.getAttributes().getInt((short) 51);
        if (sizeHint <= 0) {
          sizeHint = 26;
        }
        Size size;
        // Explicit sizes are used only when both fit the frame. With a 500 by 700 frame, 300 by
        // 200 is kept, while 600 by 200, or a missing size, becomes 500 by 700.
        if (width > 0 && height > 0) {
          if (width <= layoutEngine.frame.getWidth() && height <= layoutEngine.frame.getHeight()) {
            size = new Size(width, height);
          } else {
            size = new Size(layoutEngine.frame.getWidth(), layoutEngine.frame.getHeight());
          }
        } else {
          size = new Size(layoutEngine.frame.getWidth(), layoutEngine.frame.getHeight());
        }
        image = new ImageElement(imageFactory, renderer.getStyle().snapshot(), book, recordIndex,
            sizeHint, mode, size, renderer.getPosition());
      }
      return image;
    }

    /**
     * Decorations exist only in books with an extended header; otherwise null is returned and the
     * tag adds nothing.
     */
    private DecorationElement createDecoration(int width) {
      if (!book.header.isExtended()) {
        return null;
      }
      int indent = layoutEngine.frame.measureIndent(renderer.getStyle());
      return new DecorationElement((short) 1, renderer.getStyle().snapshot(), -1, indent, width,
          renderer.getAttributes().getInt((short) 52), renderer.getPosition());
    }

    /**
     * Only opening list items of list types 1 or 2 get a marker. Bullet style 1 gives kind 3,
     * style 6 gives kind 4, styles 100 to 104 give kind 10, and any other style gives kind 2.
     */
    private DecorationElement createListMarker(boolean isEnd) {
      short listType = renderer.getStyle().snapshot().getListType();
      if (!isEnd && (listType == 1 || listType == 2)) {
        int kind;
        switch (renderer.getStyle().snapshot().getBulletStyle()) {
        case 1:
          kind = 3;
          break;
        case 6:
          kind = 4;
          break;
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
          kind = 10;
          break;
        default:
          kind = 2;
          break;
        }
        return new DecorationElement((short) kind, renderer.getStyle().snapshot(),
            renderer.getAttributes().getInt((short) 105), layoutEngine.frame.getWidth(), 0,
            renderer.getAttributes().getInt((short) 52), renderer.getPosition());
      }
      return null;
    }

    /**
     * Main layout loop: reads parser items and turns text, breaks and tags into page elements
     * until the engine reports the page is full, the parser ends, or endPosition is reached. Tag
     * handling keeps the tag stack and the links in step with the parser so the page can be
     * restarted later from the stack. Over-long tables are flattened and their content parsed
     * again.
     */
    private void createMainFrame(int type, boolean textOnly, int neutralizePosition,
        TagAndAttributeStack stack, int endPosition) {
      Log.logIf(8, ((ebook == null) || (book == null) || (renderer == null)),
          "Book is not set!");

      Log.logIf(8, ((viewWidth <= 0) || (viewHeight <= 0)), "size invalid:width="
          + viewWidth + "; height=" + viewHeight);

      Log.logIf(8, ((viewWidth - xMargin) <= 0) || ((viewHeight - yMargin) <= 0),
          "size incompatible with margin:width-xMargin=" + (viewWidth - xMargin)
              + "; height-yMargin=" + (viewHeight - yMargin));

      Log.log(2, "CreateMainFrame and parser is at position:" + renderer.getPosition());
      int currentType = type;
      boolean continueLayout = textOnly;
      boolean afterBreak = false;
      layoutEngine.applyStyle(renderer.getStyle());
      // Type-4 items are consumed even after the page is full, and type 0 (end of text) always
      // stops the loop.
      for (; (continueLayout || currentType == 4) && currentType != 0; currentType = renderer.next()) {
        if (prelayoutCancelled) {
          Log.log(2, "Prelayouting stopped : not needed anymore");
          return;
        }
        switch (currentType) {
        case 1:
        // Types 1 and 5 carry text; type 5 is a break text, and the ZWNJ character marks a break
        // with nothing to show.
        case 5: {
          PageStyle style = renderer.getStyle();
          TextChunk text = renderer.getText();
          Log.logIf(8, text.length > 0 && text.charAt(0) == '\u200c' && currentType != 5,
              "ZWNJ must be a break text");
          if (text != null && text.length > 0 && text.charAt(0) != '\u200c') {
            // A marker is placed before break text that does not follow another break, so
            // consecutive breaks share their separating markers.
            if (currentType == 5 && !afterBreak) {
              addElement(new MarkerElement(0, style.snapshot(), renderer.getPosition(), 0));
            }
            continueLayout = addElement(new TextElement(text, style.snapshot(), renderer.getPosition()));
          } else {
            continueLayout = true;
          }
          // Every break ends with a marker once the page still accepts elements, and sets
          // afterBreak so a following break adds no leading marker.
          if (currentType == 5) {
            afterBreak = true;
            if (continueLayout) {
              continueLayout = addElement(new MarkerElement(0, style.snapshot(), renderer.getPosition(), 0));
            }
            break;
          }
          afterBreak = false;
          break;
        }
        case 2: {
          afterBreak = false;
          boolean[] tag_end = { false };
          boolean[] tag_empty = { false };
          short tag = renderer.getTag(tag_end, tag_empty);
          // The tag's style change can itself fill the page, and block markers and the anchor come
          // before the tag-specific element.
          if (!layoutEngine.applyStyle(renderer.getStyle())) {
            continueLayout = false;
          }
          int height = renderer.getAttributes().getInt((short) 55);
          int width = renderer.getAttributes().getInt((short) 54);
          if (!addBlockMarker(tag, getDisplayType(tag, tag_end[0]), tag_end[0], width, height)) {
            continueLayout = false;
          }
          String anchor;
          // Attribute 5 names an anchor: it is stored in the style of non-empty tags and pushed as
          // a kind-6 link at the tag position.
          if ((anchor = renderer.getAttributes().getString((short) 5)) != null) {
            if (!tag_empty[0]) {
              renderer.getStyle().setAnchor(anchor);
            }
            Link link = new Link(6);
            link.setName(anchor);
            pushLink(link, renderer.getPosition());
          }
          // Read as (closing tag with no anchor left in the style) or (anchor on an empty tag), in
          // which case the anchor link is popped at once.
          if (tag_end[0] && renderer.getStyle().getAnchor() == null || anchor != null && tag_empty[0]) {
            popLink(6);
          }
          switch (tag) {
          case 33:
            if (!addDecoration(width)) {
              continueLayout = false;
            }
            break;
          case 40:
            if (!addListMarker(tag_end[0])) {
              continueLayout = false;
            }
            break;
          case 48:
            handleLinkTag(neutralizePosition, tag_end[0]);
            break;
          case 50:
            if (!addImage(width, height)) {
              continueLayout = false;
            }
            break;
          default:
            break;
          }
          // Table tags go to the table builder. A table whose end is already known from an earlier
          // pass is skipped: the stack is cut at its table tag, images and anchors are restored,
          // and the parser seeks past the table end.
          if (Tags.isTableTag(tag)) {
            neutralizePosition = -1;
            int tagPosition = renderer.getPosition();
            int tableEnd = layoutEngine.tables.getTableEnd(tagPosition);
            if (tableEnd > -1) {
              Log.trace("TABLE_FEATURE",
                  "[createMainFrame] Table tag:" + tag + " encountered. Table @" + tagPosition + " "
                      + "already parsed. Taking the parser at the end of the table:" + tableEnd);
              Log.trace("TABLE_FEATURE",
                  "[createMainFrame] Looking inside the TagStack for an opening <table> tag:"
                      + stack.toString() + "");
              // The stack is cut just before each opening table tag found (index i - 1), or
              // emptied when the table tag is the first entry.
              for (int i = 0; i < stack.size(); i++) {
                if (stack.getTag(i) == 44) {
                  Log.logIf(8, layoutEngine.tables.getCurrentTableId() != stack.getPosition(i),
                      "Tag table encountered but isn't the right one since the begenning position doesn't correspond");
                  if (i - 1 < 0) {
                    Log.trace("TABLE_FEATURE",
                        "[createMainFrame] ERROR, the TagAndAttributeStack seems to be wrong, unexpected behaviour");
                    Log.log(8,
                        "The TagAndAttribute Stack seems to be wrong, unexpected behaviour");
                    stack.truncate(0);
                  } else {
                    stack.truncate(i - 1);
                  }
                  Log.trace("TABLE_FEATURE",
                      "[createMainFrame] Tag table found @" + i
                          + ": removing it. New TagStack:" + stack.toString());
                }
              }
              ImageStack imageStack = new ImageStack();
              AnchorStack anchorStack = new AnchorStack();
              Link[] previousPageLink = new Link[1];
              stack.restore(imageStack, anchorStack, pageStyle, previousPageLink);
              stack.normalize();
              positionParser(tableEnd, stack.getNeutralizePosition(), pageStyle, imageStack, anchorStack);
              continueLayout = layoutEngine.tables.applyStyle(renderer.getStyle());
              break;
            }
            continueLayout = layoutEngine.tables.handleTag(tag, tag_end[0], tag_empty[0],
                renderer.getAttributes(), tagPosition);
            break;
          }
          // Outside tables, closing tags pop and opening tags push onto the stack; empty tags do
          // neither, since nothing stays open.
          if (!layoutEngine.tables.isInTable()) {
            if (tag_end[0]) {
              if (!tag_empty[0]) {
                stack.popTag(tag, renderer.getPosition());
              }
              break;
            }
            if (!tag_empty[0]) {
              stack.pushTag(tag, renderer.getAttributes(), renderer.getPosition());
            }
          }
          break;
        }
        case 3:
          continueLayout = addElement(new MarkerElement(0, renderer.getStyle().snapshot(),
              renderer.getPosition()));
          break;
        case 4:
        case 7:
          break;
        case 6:
          Log.log(8, "CDataContent is not used today");
          break;
        default:
          Log.log(8, "type not handled from parser");
          break;
        }
        // Once the table passes its limit, the parser is restarted at the later of the table begin
        // and the page begin, with the stack cut before that table. The HTML parser is then told
        // to flatten the table and parse it as ordinary content.
        if (layoutEngine.tables.isInTable() && layoutEngine.tables.exceedsLimit()) {
          // The table is too large: restart the parsing and flatten it
          int tableBegin = layoutEngine.tables.getTableBeginPosition();
          int pageBegin = currentPage.getBeginPosition();
          Log.trace("TABLE_FEATURE",
              "[createMainFrame] Table begin position @" + tableBegin + " page begin position @" + pageBegin);
          int restartPosition;
          if (currentPage.getBeginPosition() < tableBegin) {
            restartPosition = tableBegin;
            Log.trace("TABLE_FEATURE",
                "[createMainFrame] The parser will be taken to the beginning of table @" + tableBegin);
          } else {
            restartPosition = currentPage.getBeginPosition();
            Log.trace("TABLE_FEATURE",
                "[createMainFrame] The parser will be taken to the beginning of page @" + restartPosition);
          }
          for (int i = 0; i < stack.size(); i++) {
            int tagPosition = stack.getPosition(i);
            if (stack.getTag(i) == 44 && tableBegin == tagPosition) {
              if (i - 1 < 0) {
                Log.trace("TABLE_FEATURE",
                    "[createMainFrame] ERROR, the TagAndAttributeStack seems to be wrong, unexpected behaviour");
                Log.log(8, "The TagAndAttribute Stack seems to be wrong, unexpected behaviour");
                stack.truncate(0);
              } else {
                stack.truncate(i - 1);
              }
              Log.trace("TABLE_FEATURE",
                  "[createMainFrame] Tag table found @" + i + ": removing it. New TagStack:"
                      + stack.toString());
            }
          }
          ImageStack imageStack = new ImageStack();
          AnchorStack anchorStack = new AnchorStack();
          Link[] previousPageLink = new Link[1];
          stack.restore(imageStack, anchorStack, pageStyle, previousPageLink);
          stack.normalize();
          positionParser(restartPosition, stack.getNeutralizePosition(), pageStyle, imageStack, anchorStack);
          Log.trace("TABLE_FEATURE",
              "[createMainFrame] A table which exceed the limit was encountered table id:" + tableBegin
                  + ". The parser was initialized @" + restartPosition);
          layoutEngine.tables.close();
          if (renderer instanceof HtmlParser) {
            ((HtmlParser) renderer).flattenTable(tableBegin);
            ((HtmlParser) renderer).setTableParsing(false);
          } else {
            Log.log(4, "If table is encountered, the parser is expected to be an HTML parser.");
          }
        }
        // The page ends only when the parser has reached endPosition and the engine agrees; the
        // engine is then flushed and deactivated, and an open table is closed. Integer.MAX_VALUE
        // as endPosition leaves the end to the engine's own page-full signal.
        if (renderer.getPosition() >= endPosition && layoutEngine.reachedEnd(renderer.getPosition())) {
          continueLayout = false;
          layoutEngine.flush();
          layoutEngine.setActive(false);
          if (layoutEngine.tables.isInTable()) {
            layoutEngine.tables.close();
          }
        }
      }
      // At end of text a final block marker (kind 1) is added so the last paragraph is closed.
      if (currentType == 0) {
        addElement(new MarkerElement(1, renderer.getStyle().snapshot(), renderer.getPosition()));
      }
      // finishPage always runs. The page is closed when it succeeded at end of text, or when the
      // loop stopped on a tag, which closes only on the body tag of an incomplete page.
      if (layoutEngine.finishPage(renderer.getPosition(), stack) && currentType == 0 || currentType == 2) {
        if (currentType == 2) {
          boolean[] tag_end = { false };
          boolean[] tag_empty = { false };
          if (renderer.getTag(tag_end, tag_empty) == 2 && !currentPage.isComplete()) {
            layoutEngine.closePage();
          }
        } else {
          layoutEngine.closePage();
        }
      }
    }

    /**
     * The display type depends on the tag, whether it closes, and whether the book header is
     * extended.
     */
    private short getDisplayType(int tag, boolean isEnd) {
      return DisplayTypes.forTag(tag, isEnd, book.header.isExtended());
    }

    /**
     * Tags without a block marker never stop the layout, so null counts as success.
     */
    private boolean addBlockMarker(int tag, short display, boolean isEnd, int width, int height) {
      MarkerElement marker = createBlockMarker(tag, display, isEnd, width, height);
      if (marker == null) {
        return true;
      }
      return addElement(marker);
    }

    /**
     * Display 1 gives a width marker (kind 3) when a width is set and the tag is not a table, or a
     * plain block marker (kind 1) otherwise. Display 2 gives kind 3 for opening tag 31 and kind 2
     * for anything else, with the engine's default margin as height for opening tags that have
     * none. Displays 3 and 7 give kinds 4 and 5. A negative width also reduces the style's indent
     * by the marker's indent.
     */
    private MarkerElement createBlockMarker(int tag, short display, boolean isEnd, int width, int height) {
      MarkerElement marker = null;
      switch (display) {
      case 1:
        if (width != -1 && tag != 44) {
          marker = new MarkerElement(3, renderer.getStyle().snapshot(), renderer.getPosition(),
              layoutEngine.currentIndent);
          marker.setWidth(width, layoutEngine.frame.getWidth());
          if (width < 0) {
            renderer.getStyle().adjustIndent(-marker.indent);
            marker.setStyle(renderer.getStyle().snapshot());
          }
        } else {
          marker = new MarkerElement(1, renderer.getStyle().snapshot(), renderer.getPosition());
        }
        marker.setHeight(height, layoutEngine.frame.getHeight());
        break;
      case 2:
        if (layoutEngine.tables.isInTable() && width == -1) {
          width = 0;
        }
        if (tag == 31 && !isEnd) {
          marker = new MarkerElement(3, renderer.getStyle().snapshot(), renderer.getPosition(),
              layoutEngine.currentIndent);
          marker.setWidth(width, layoutEngine.frame.getWidth());
          if (width < 0 && width != -1) {
            renderer.getStyle().adjustIndent(-marker.indent);
            marker.setStyle(renderer.getStyle().snapshot());
          }
        } else {
          marker = new MarkerElement(2, renderer.getStyle().snapshot(), renderer.getPosition());
        }
        if (!isEnd) {
          if (height == -1) {
            height = layoutEngine.defaultMargin;
          }
          marker.setHeight(height, layoutEngine.frame.getHeight());
        }
        break;
      case 3:
        marker = new MarkerElement(4, renderer.getStyle().snapshot(), renderer.getPosition());
        break;
      case 7:
        marker = new MarkerElement(5, renderer.getStyle().snapshot(), renderer.getPosition());
        break;
      default:
        break;
      }
      return marker;
    }

    /**
     * Links at or before neutralizePosition were already restored from the stack, so only their
     * ends are acted on; with -1 every link counts. Only an opening tag whose attributes parse as
     * a link starts a link in the style and pushes it.
     */
    private void handleLinkTag(int neutralizePosition, boolean isEnd) {
      Link link = new Link(0);
      if (renderer.getPosition() > neutralizePosition) {
        HtmlParser htmlParser = (HtmlParser) renderer;
        if (!isEnd) {
          if (link.parse(htmlParser.getAttributes())) {
            renderer.getStyle().startLink();
            pushLink(link, renderer.getPosition());
          }
        } else if (isEnd) {
          popLink(0);
        }
      } else if (isEnd) {
        popLink(0);
      }
    }

    /**
     * Images that fail to load are skipped but do not stop the layout. A clickable image is
     * wrapped in its own kind-5 link unless the current link already targets this image (type 3
     * with the same index).
     */
    private boolean addImage(int width, int height) {
      boolean result = true;
      ImageElement image = createImage(width, height);
      if (image == null) {
        return true;
      }
      if (image.isLoaded()) {
        boolean clickable = image.isClickable();
        boolean needsLink = true;
        if (clickable) {
          Link link = currentLink();
          if (link != null && link.getTargetType() == 3 && link.getImageIndex() == image.getIndex()) {
            needsLink = false;
          }
          if (needsLink) {
            pushLink(new Link(5), renderer.getPosition());
          }
        }
        result = addElement(image);
        if (clickable && needsLink) {
          popLink(5);
        }
      }
      return result;
    }

    private boolean addDecoration(int width) {
      boolean result = true;
      DecorationElement decoration = createDecoration(width);
      if (decoration != null) {
        result = addElement(decoration);
      }
      return result;
    }

    private boolean addListMarker(boolean isEnd) {
      boolean result = true;
      DecorationElement marker = createListMarker(isEnd);
      if (marker != null) {
        result = addElement(marker);
      }
      return result;
    }

    /**
     * Jumps to a text position, clamped between bookBegin and the end of text. A position at or
     * past the end moves 420 characters before the end and forces recovery: with text length 10000
     * and target 12000, the page starts at 9580 and the stack is rebuilt from 8580, or from
     * bookBegin if that is later. The page number is estimated from the position, and the new page
     * is laid out with a fresh history.
     */
    void gotoPosition(int realTextPosition, boolean searchInPageCache,
        boolean keepHistory) {
      Log.logIf(4, (realTextPosition < 0),
          "must not be but catched");

      if (realTextPosition < bookBegin) {
        realTextPosition = bookBegin;
      }

      if (realTextPosition >= book.header.getTextLength()) {
        realTextPosition = book.header.getTextLength() - 420;
        searchInPageCache = true;
      }

      book.initPagination(viewWidth, viewHeight, pageStyle.getTextStyle().getLineHeight());
      pageNumber = book.estimatePageNumber(realTextPosition - bookBegin);

      if (searchInPageCache) {
        int recovery = realTextPosition - LOCATION_RECOVERY_THRESHOLD;
        recovery = recovery > bookBegin ? recovery : bookBegin;
        if (pageCounter.count() > 0) {
          recovery = scanPosition(recovery, realTextPosition);
        }
        Log.trace("TABLE_FEATURE",
            "[gotoPosition] GoToLocation with recovery. To position:"
                + realTextPosition + ". Recovering position:"
                + recovery);
        initParserAtPosition(recovery, realTextPosition);
      } else {
        Log.trace("TABLE_FEATURE",
            "[gotoPosition] GoToLocation without recovery. To position:"
                + realTextPosition);
        initParserAt(realTextPosition, searchInPageCache);
      }

      // The history manager records the position being left only when a page history already
      // exists.
      if (keepHistory && (pageHistory.getStack() != null)) {
        historyManager.push();
      }

      pageHistory.clear();

      renderer.next();

      parseNextPage(true);
    }

    /**
     * Finds a position before {@code initPosition} from which the parsing
     * does not start inside a multi jump table, flattening the tables that
     * exceed the limit.
     */
    private int scanPosition(int firstPosition, int initPosition) {
      int pageCount = 0;
      Log.trace("TABLE_FEATURE",
          "[initParserAtPosition] findTableFreePosition - firstPosition @"
              + firstPosition + " initPosition @" + initPosition);

      boolean jumpFound;
      do {
        initParserAt(firstPosition, true);
        jumpFound = false;

        // Multi-jump mode stays on only while fewer passes than the counter allows have been made.
        renderer.setMultiJumpMode(pageCount < pageCounter.count());

        int tableIdentifier = -1;
        boolean parsing = renderer.getPosition() < initPosition;
        int type = renderer.getPosition() >= initPosition ? renderer.getCurrentType()
            : renderer.next();

        while (parsing && (type != 0)) {
          switch (type) {
          case 1:
          case 3:
          case 5:
            if (tableIdentifier > -1 && pageLimit.exceeds(renderer.getPosition() - tableIdentifier)
                && renderer instanceof HtmlParser) {
              Log.trace("TABLE_FEATURE",
                  "[findTableFreePosition]A table which exceed the limit was found (ID:"
                      + tableIdentifier + ") during step 0. " +
                      "Adding it in the table to flatten array !");
              ((HtmlParser) renderer).flattenTable(tableIdentifier);
              tableIdentifier = -1;
            }
            break;
          case 2:
            boolean[] tag_end = { false };
            boolean[] tag_empty = { false };
            if (renderer.getTag(tag_end, tag_empty) == 44) {
              if (!tag_end[0]) {
                tableIdentifier = renderer.getPosition();
                break;
              }
              tableIdentifier = -1;
              break;
            }
            if (tableIdentifier > -1 && pageLimit.exceeds(renderer.getPosition() - tableIdentifier)
                && renderer instanceof HtmlParser) {
              Log.trace("TABLE_FEATURE",
                  "[findTableFreePosition]A table which exceed the limit was found (ID:"
                      + tableIdentifier + ") during step 0. " +
                      "Adding it in the table to flatten array !");
              ((HtmlParser) renderer).flattenTable(tableIdentifier);
              tableIdentifier = -1;
            }
            break;
          case 8:
            Log.check(!(pageCount < pageCounter.count()),
                "must be in multiJumpTableMode !!!");
            jumpFound = true;
            parsing = false;
            break;
          default:
            break;
          }

          // Reaching initPosition stops the loop, except after a type-4 item, which reads one more
          // item and resumes parsing.
          if (renderer.getPosition() >= initPosition) {
            parsing = false;
          }
          if (!parsing && type != 4) {
            continue;
          }
          type = renderer.next();
          parsing = true;
        }
        // When a jump is found, the scan repeats from further back, unless it already starts at
        // bookBegin.
        if (jumpFound) {
          if (firstPosition == bookBegin) {
            break;
          }
          pageCount++;
          firstPosition = firstPosition - LOCATION_RECOVERY_THRESHOLD > bookBegin ? firstPosition
              - LOCATION_RECOVERY_THRESHOLD
              : bookBegin;
        }
      } while (jumpFound);

      renderer.setMultiJumpMode(false);
      if (firstPosition < bookBegin) {
        Log
            .log(4,
                "[findTableFreePosition] A table free position was found before the book begin position: "
                    + "should not happen !");
        firstPosition = bookBegin;
      }
      Log
          .trace("TABLE_FEATURE",
              "[findTableFreePosition] Table free position @" + firstPosition
                  + ". To find it " + pageCount
                  + " backward jump was made");
      return firstPosition;
    }

    /**
     * Parses from {@code firstPosition} up to {@code initPosition} to rebuild
     * the tag stack and the links, then makes {@code initPosition} the current
     * page begin.
     */
    private void initParserAtPosition(int firstPosition, int initPosition) {
      Log.trace("TABLE_FEATURE",
          "[initParserAtPosition] InitParserAtPosition - firstPosition @"
              + firstPosition + " initPosition @" + initPosition);

      initParserAt(firstPosition, true);

      TagAndAttributeStack currentStack = currentPage.getStack();

      boolean parsing = renderer.getPosition() < initPosition;
      int type = renderer.getPosition() >= initPosition ? renderer.getCurrentType()
          : renderer.next();

      while (parsing && (type != 0)) {
        switch (type) {
        case 2:
          boolean[] tag_end = { false };
          boolean[] tag_empty = { false };
          short curTag = renderer.getTag(tag_end, tag_empty);
          if (curTag == 48) {
            boolean isLink = false;
            Link link = new Link(0);
            HtmlParser htmlParser = (HtmlParser) renderer;

            if (!tag_end[0]) {
              isLink = link.parse(htmlParser.getAttributes());
            }
            if (isLink) {
              renderer.getStyle().startLink();
              pushLink(link, renderer.getPosition());
            } else if (tag_end[0]) {
              popLink(0);
            }
          }
          if (tag_end[0]) {
            if (!tag_empty[0]) {
              currentStack.popTag(curTag, renderer.getPosition());
            }
            break;
          }
          if (!tag_empty[0]) {
            currentStack.pushTag(curTag, renderer.getAttributes(), renderer.getPosition());
          }
          break;
        default:
          break;
        }

        // The same exit rule as scanPosition applies: a type-4 item reached at or after
        // initPosition still advances the parser once more.
        if (renderer.getPosition() >= initPosition) {
          parsing = false;
        }
        if (!parsing && type != 4) {
          continue;
        }
        type = renderer.next();
        parsing = true;
      }
      int state = renderer.getPosition();
      // The new page-begin marker goes first, followed by the elements already on the page, so the
      // layout keeps them after the new start.
      PageElement[] neutralElts = new PageElement[currentPage.elements.size() + 1];
      Log.trace("TABLE_FEATURE",
          "[initParserAtPosition] InitParserAtPosition - Current page begin position @"
              + state);
      neutralElts[0] = new MarkerElement(6, renderer.getStyle().snapshot(), state);
      // Copy the elements of the page after the new begin marker
      for (int i = 0; i < currentPage.elements.size(); i++)
        neutralElts[i + 1] = (PageElement) currentPage.elements.elementAt(i);
      currentPage.init(neutralElts, renderer.getPosition(), currentStack);
    }

    /**
     * Looks for an opening table tag in the stack. When one is found the stack
     * is cut at the table and the parser is taken to the beginning of the
     * table.
     * 
     * @return the table begin position, or -1 if the stack has no table
     */
    private int lookForTableTag(TagAndAttributeStack currentStack) {
      int neutralizeStackPosition = -1;
      int tagFoundIndicator = 0;

      Log.trace("TABLE_FEATURE",
          "[lookForTableTag] Looking for <table> tag in the tagStack");

      int i = 0;
      for (i = 0; i < currentStack.size(); i++) {
        if (currentStack.getTag(i) == 44) {
          neutralizeStackPosition = currentStack.getPosition(i);

          Attributes tableAttributes = currentStack.getAttributes(i);

          Log.trace("TABLE_FEATURE", "[lookForTableTag] Tag <table> found @"
              + neutralizeStackPosition);

          // getTableEnd returns -1 for a table not yet parsed, which therefore has to be opened
          // fresh.
          int tableIdentifier = layoutEngine.tables.getTableEnd(neutralizeStackPosition);

          if (tableIdentifier == -1) {
            Log.trace("TABLE_FEATURE", "[lookForTableTag] Table @"
                + neutralizeStackPosition + " was NOT already parsed so creating a new table...");
            layoutEngine.tables.openTable(
                44,
                false,
                false,
                tableAttributes,
                neutralizeStackPosition);
          } else {
            Log.trace("TABLE_FEATURE", "[lookForTableTag] Table @"
                + neutralizeStackPosition + " was already parsed");
            layoutEngine.tables.resumeTable();
          }
          tagFoundIndicator = 1;
          break;
        }
      }

      if (tagFoundIndicator != 0) {
        currentStack.truncate(i);
        Log.trace("TABLE_FEATURE",
            "[lookForTableTag] Returning the TagStack to the position:" + i
                + ". New TagStack contains:" + currentStack.toString());
        ImageStack imageStack = new ImageStack();
        AnchorStack currentAnchorStack = new AnchorStack();
        Link[] previousPageLink = new Link[1];
        currentStack.restore(imageStack, currentAnchorStack,
            pageStyle, previousPageLink);
        currentStack.normalize();
        int neutralizePosition = currentStack.getNeutralizePosition();
        Log.trace("TABLE_FEATURE", "[lookForTableTag] Taking the parser @"
            + neutralizeStackPosition + " with neutralizeStackPosition:" + neutralizePosition);
        positionParser(neutralizeStackPosition,
            neutralizePosition, pageStyle, imageStack, currentAnchorStack);
      }

      return neutralizeStackPosition;
    }

    /**
     * Seeks with a plain seek and resets the page to a begin marker at aPosition with a stack
     * holding only a body tag at 0. In continuation mode the page's parse position is wherever the
     * seek actually landed; otherwise it is aPosition.
     */
    private void initParserAt(int aPosition, boolean continuationMode) {
      positionParser(aPosition, continuationMode, pageStyle);

      int position;
      if (continuationMode) {
        position = renderer.getPosition();
      } else {
        position = aPosition;
      }

      TagAndAttributeStack currentStack = new TagAndAttributeStack();
      currentStack.pushTag((short) 2, new Attributes(), 0);

      Log
          .trace("TABLE_FEATURE",
              "[initParserAtPosition(int, bool)] Current page reinit " +
              "- Current page begin position:" + aPosition
                  + ". Parser end position:" + position);

      currentPage.init(new PageElement[] { new MarkerElement(6, renderer.getStyle().snapshot(), aPosition) },
          position, currentStack);
    }

    /**
     * Lays out a page again from its stored start. The stack is copied so the stored one stays
     * intact, and when it holds an open table, parsing starts at the table begin while the
     * page-begin marker keeps lastKnownPosition. A link still open from the previous page is added
     * as a block element after the marker. prime true resets the history to this single page
     * before layout.
     */
    private void parseKnownPage(int knownPageNumber, TagAndAttributeStack stack, int lastKnownPosition,
        boolean prime) {
      Log.logIf(8, (stack == null) || (pageStyle == null) || (renderer == null), "ERROR");
      pageNumber = knownPageNumber;

      ImageStack imageStack = new ImageStack();

      AnchorStack anchorStack = new AnchorStack();
      Link[] previousPageLink = new Link[1];

      int parsePos = lastKnownPosition;
      TagAndAttributeStack startStack = new TagAndAttributeStack(stack);

      Log.trace("TABLE_FEATURE",
          "[parseKnownPage] Restoring page begin position:" + lastKnownPosition);

      // When a table is in the stack the parser is taken to the beginning of
      // the table.
      int tableLocationBegin = lookForTableTag(startStack);

      if (tableLocationBegin >= 0) {
        Log.trace("TABLE_FEATURE", "[parseKnownPage] Table found in the previous page. Table begin position:"
            + tableLocationBegin);
        parsePos = tableLocationBegin;
      }

      Log.trace("TABLE_FEATURE", "[parseKnownPage] Parser begin position:"
          + parsePos + ". Restoring page begin position:" + lastKnownPosition);

      startStack.restore(imageStack, anchorStack, pageStyle,
          previousPageLink);

      startStack.normalize();

      int neutralizePosition = startStack.getNeutralizePosition();

      positionParser(parsePos, neutralizePosition, pageStyle, imageStack,
          anchorStack);

      PageElement[] neutralItems;

      // The second element restores the link carried over from the previous page, so it stays
      // active on this one.
      if (previousPageLink[0] != null) {
        neutralItems = new PageElement[2];
        BlockElement link = new BlockElement(
            previousPageLink[0], renderer.getStyle().snapshot(), renderer.getPosition());

        neutralItems[1] = link;
      } else {
        neutralItems = new PageElement[1];
      }

      Log.trace("TABLE_FEATURE",
          "[parseKnownPage] Adding Previous PAGE_BEGIN with position:"
              + lastKnownPosition);
      PageElement pageStart = new MarkerElement(6, renderer.getStyle().snapshot(), lastKnownPosition);

      neutralItems[0] = pageStart;

      currentPage.init(neutralItems, parsePos,
          startStack);

      // One item is always read; when it is type 0, one more is read before layout.
      int type = renderer.next();
      if (type == 0) {
        type = renderer.next();
      }

      if (prime) {
        pageHistory.clear();
        Log.trace("TABLE_FEATURE",
            "[parseKnownPage] Saving the TagStack with Current page position:" + lastKnownPosition
                + " with TagStack:" + stack.toString() + " and page number:" + knownPageNumber);
        try {
          pageHistory.push(stack, lastKnownPosition, knownPageNumber,
              renderer.getState(stack, lastKnownPosition));
        } catch (IOException e) {
          Log.trace("TABLE_FEATURE",
              "[parseKnownPage] ERROR during history saving: unexpected behaviour !");
          Log.log(8, "ERROR during history saving: unexpected behaviour !");
          e.printStackTrace();
        }
      }

      boolean textOnly = layoutWithCache(currentPage, currentPage);
      pageCache.setPage(currentPage);
      lastRecordedPosition = -1;
      createMainFrame(type, textOnly, neutralizePosition, startStack, Integer.MAX_VALUE);
      currentPage.finishLayout();
      pageAnnotations = null;
      layoutSettings.refreshAnnotations();
    }

    /**
     * Returns false when nothing was saved or the saved block cannot be read; otherwise the saved
     * page is laid out at the stored position and page number.
     */
    protected boolean restoreClosedPage() {
      Log.logIf(8, ((ebook == null) || (book == null) || (renderer == null)),
          "Book is not set!");

      Log.logIf(8, ((viewWidth <= 0) || (viewHeight <= 0)), "size invalid:width="
          + viewWidth + "; height=" + viewHeight);

      Log.logIf(8, ((viewWidth - xMargin) <= 0) || ((viewHeight - yMargin) <= 0),
          "size incompatible with margin:width-xMargin=" + (viewWidth - xMargin)
              + "; height-yMargin=" + (viewHeight - yMargin));

      byte[] metaData = store.getSavedState();
      if (metaData == null) {
        return false;
      }
      Log.trace("TABLE_FEATURE", "[restoreClosedPage] Restoring closed page");

      InputStream in = new ByteArrayInputStream(metaData);

      if (!parser.restoreStateFromStack(in, store.getLastPosition(), store.getLastPageNumber())) {
        return false;
      }

      return true;
    }

    /**
     * 48 bytes are the twelve 4-byte integers writeStack writes before the history bytes and the
     * tag stack.
     */
    private int stateSize() {
      return 48 + pageHistory.toByteArray().length + pageHistory.getStack().getSerializedSize();
    }

    /**
     * Writes the "DATA" block: an "EBAR" header with version and empty focus
     * path, an "EBVS" block, the page history and the tag stack.
     */
    private void writeStack(OutputStream os) throws IOException {
      // Layout: marker, length, second marker, version 1, focus path count 0, third marker, the
      // value 4, format version, 1, 8, -1, 0, then the history bytes and the tag stack;
      // restoreStateFromStack reads these fields back in the same order.
      DataOutputStream dos = new DataOutputStream(os);

      dos.writeInt(1145132097);
      // The length counts every byte after this field, which is why 8 (the first two integers) is
      // subtracted from stateSize.
      dos.writeInt(stateSize() - 8);
      dos.writeInt(1161970002);

      dos.writeInt(1);
      dos.writeInt(0);

      dos.writeInt(1161975379);
      dos.writeInt(4);
      dos.writeInt(book.header.formatVersion);
      dos.writeInt(1);
      dos.writeInt(8);
      dos.writeInt(-1);
      dos.writeInt(0);

      dos.write(pageHistory.toByteArray());
      pageHistory.getStack().writeTo(dos);
    }

    /**
     * Reads the block written by writeStack. A wrong first or second marker returns false, and
     * other format errors are caught and also return false. The parser state bytes are then
     * restored, and the page is laid out with prime true so the history restarts at that page.
     */
    private boolean restoreStateFromStack(InputStream is, int lastTextPosition, int lastPageNumber) {
      DataInputStream dis = new DataInputStream(is);

      byte[] pathBytes;
      TagAndAttributeStack stack;

      try {
        if (dis.readInt() != 1145132097) {
          return false;
        }
        int stackEndAt = dis.readInt();

        if (dis.readInt() != 1161970002) {
          return false;
        }

        if (dis.readInt() != 1) {
          throw new Exception("version not supported");
        }

        int focusPathSize = dis.readInt();

        if (focusPathSize != 0) {
          // The focus path is skipped
          Log.log(2, "focus path not supported");
        }

        // Focus path entries are 4 bytes each and are skipped unread.
        dis.skipBytes(focusPathSize << 2);

        if (dis.readInt() != 1161975379) {
          throw new Exception("Wrong format");
        }

        if (dis.readInt() != 4) {
          throw new Exception("Must read 4 I don't know why");
        }

        dis.skipBytes(4);
        dis.readInt();

        int pathBytesSize = dis.readInt();

        dis.skipBytes(pathBytesSize);

        int rendererBytesSize = dis.readInt();
        dis.readInt();
        pathBytes = new byte[rendererBytesSize - 4];
        dis.readFully(pathBytes);

        // The tag stack is what remains after nine fixed 4-byte integers, the focus path, the
        // skipped bytes and the parser state: with stackEndAt 200, no focus path, pathBytesSize 8
        // and rendererBytesSize 20, it is 200 - 8 - 20 - 36 = 136 bytes.
        byte[] stackBytes = new byte[(stackEndAt - (focusPathSize << 2))
            - pathBytesSize - rendererBytesSize - 36];

        dis.readFully(stackBytes);

        Log.logIf(8, (dis.available() != 0),
            "must not be; restoreStateFromStack");

        stack = new TagAndAttributeStack(stackBytes);
      } catch (Exception e) {
        Log.log(8, "READ ERROR", e);

        return false;
      }

      try {
        // A parser state that fails to restore is only logged, and the page is still laid out from
        // the stack.
        renderer.restoreState(pathBytes);
      } catch (IOException e) {
        Log.log(8, "parser error", e);
      }

      Log.trace("TABLE_FEATURE",
          "[restoreStateFromStack] Restoring state from Tag Stack:"
              + stack.toString() + " @ position:" + lastTextPosition);

      parseKnownPage(lastPageNumber, stack, lastTextPosition, true);

      return true;
    }

    /**
     * Prefixes the state block with the current page start and the page number from the history
     * top.
     */
    public void writeState(OutputStream destinationStream) throws IOException {
      DataOutputStream dos = new DataOutputStream(destinationStream);

      dos.writeInt(positionInfo.getPosition());
      dos.writeInt(pageHistory.getPageNumber());

      parser.writeStack(destinationStream);
    }
  }

  /**
   * Returns the full eBook TOC if any.
   */
  public TocProvider getToc() {
    // Returns the TableOfContents loaded in openBook, or null when the book has none or it failed
    // to load.
    return toc;
  }

  /**
   * Horizontal scrolling of pages wider than the view. offset is the current shift in pixels, and
   * scrollLimit is the right edge of the widest element visible on screen plus that offset.
   * canScrollBack and canScrollForward decide which arrows are drawn and which focus states exist.
   */
  public class PageScroller {

    private PageScroller() {
    }

    private int offset = 0;
    private boolean canScrollBack = false;
    private boolean canScrollForward = false;
    private boolean scrollPending = false;

    private boolean hasEdgeScroll = false;

    /**
     * Backward scrolling is possible whenever the offset is non-zero. Forward scrolling is
     * possible only when a visible table overflows on the right. The limit takes each visible
     * element's right edge minus xMargin: an element at left 20 with full width 800 and xMargin 20
     * gives 800, and an offset of 280 makes it 1080.
     */
    private void computeScrollLimit() {

      if (!enabled) {
        return;
      }
      canScrollBack = false;

      if (offset != 0) {
        canScrollBack = true;
      }

      Page p = pageCache.page;

      canScrollForward = false;

      scrollLimit = 0;

      // The limit is the right edge of the widest visible element
      for (int i = 0; i < p.elements.size(); ++i) {
        final PageElement localPageElement = (PageElement) p.elements
            .elementAt(i);
        final boolean isDummy = localPageElement.isHidden()
            || (localPageElement.getWidth() == 0);

        if (isDummy) {
          continue;
        }

        final int top = localPageElement.getTop();
        final int bottom = top + localPageElement.getHeight();

        // Only elements overlapping the band between the top and bottom margins count toward the
        // limit.
        if ((top <= bottomEdge()) && (bottom >= topEdge())) {
          final int survivorWidth;

          if (localPageElement.isTable()) {
            TableElement ef = (TableElement) localPageElement;
            survivorWidth = ef.getFullWidth();

            if (ef.overflowsRight()) {
              canScrollForward = true;
            }
          } else {
            survivorWidth = localPageElement.getWidth();
          }

          if (((localPageElement.getLeft() + survivorWidth) - xMargin) > scrollLimit) {
            scrollLimit = (localPageElement.getLeft() + survivorWidth)
                - xMargin;
          }
        }
      }

      scrollLimit += offset;
    }

    /**
     * Marks an edge scroll when the first table on the page continues before or after this page;
     * any later tables are ignored. It also clears the pending scroll and resets the limit to the
     * current offset.
     */
    private void computeEdgeScroll() {
      if (!enabled) {
        return;
      }
      Page p = pageCache.page;
      scrollPending = false;
      hasEdgeScroll = false;
      scrollLimit = 0;

      // Only the first table of the page is checked
      for (int i = 0; i < p.elements.size(); ++i) {
        PageElement pe;

        if ((pe = (PageElement) p.elements.elementAt(i))
            .isTable()) {
          TableElement ef = (TableElement) pe;

          if (ef.continuesBefore()) {
            hasEdgeScroll = true;
          }

          if (ef.continuesAfter()) {
            hasEdgeScroll = true;
          }

          break;
        }
      }

      scrollLimit += offset;
    }

    /**
     * Moves the cached page view, drops and reapplies the annotation marks for the new view, and
     * recomputes the limits for the new offset.
     */
    private void applyOffset() {
      pageCache.scroll.setOffset(offset);
      pageAnnotations = null;

      layoutSettings.refreshAnnotations();
      computeScrollLimit();
    }

    /**
     * Resets offset and limit; canScrollForward is left alone, and refresh recomputes it right
     * after.
     */
    private void reset() {
      scrollLimit = 0;
      offset = 0;
      canScrollBack = false;

      pageCache.scroll.reset();
    }

    private final int bottomEdge() {
      return viewHeight - yMargin;
    }

    private final int topEdge() {
      return yMargin;
    }

    private final int visibleWidth() {
      return viewWidth - (xMargin << 1);
    }

    /**
     * Moves the view by half of its width in the given direction.
     */
    private void scrollPage(final int count) {
      // Moves by half the visible width and clamps the result between 0 and scrollLimit minus the
      // visible width. With viewWidth 600 and xMargin 20 the step is 280 and the visible width
      // 560; with a limit of 900, two right scrolls give 280 and then 340 instead of 560.
      int step = (viewWidth - xMargin * 2) / 2;

      int roof = scrollLimit;
      switch (count) {
      case RIGHT_PAGE_SCROLL:
        offset += step;

        break;

      case LEFT_PAGE_SCROLL:
        offset -= step;

        break;

      default:
        break;
      }

      if (offset > roof - visibleWidth()) {
        offset = roof - visibleWidth();
      }
      if (offset < 0) {
        offset = 0;
      }

      applyOffset();

      // After scrolling right, the focus goes to the end when more right scrolling remains and to
      // the start otherwise; after scrolling left it always goes to the start.
      if (count == RIGHT_PAGE_SCROLL) {
        if (canScroll(RIGHT_PAGE_SCROLL)) {
          linkNavigator.resetSelectionToEnd();
        } else {
          linkNavigator.resetSelectionToStart();
        }
      } else {
        linkNavigator.resetSelectionToStart();
      }

      linkNavigator.updateSelection();
    }

    private int scrollLimit = 0;

    private boolean detectEdgeScroll() {
      computeEdgeScroll();

      return hasEdgeScroll;
    }

    private boolean isScrollPending() {
      return scrollPending;
    }

    /**
     * While false, computeScrollLimit and computeEdgeScroll return without changing any limits.
     */
    private boolean enabled = true;

    /**
     * Is scrolling possible in the given direction?
     */
    public boolean canScroll(int direction) {
      // Any direction other than the two codes reports false.
      switch (direction) {
      case RIGHT_PAGE_SCROLL:
        return canScrollForward;
      case LEFT_PAGE_SCROLL:
        return canScrollBack;
      default:
        return false;
      }
    }

    /**
     * Directions other than the two codes are ignored.
     */
    public void scroll(int direction) {
      switch (direction) {
      case RIGHT_PAGE_SCROLL:
        scrollPage(RIGHT_PAGE_SCROLL);

        break;

      case LEFT_PAGE_SCROLL:
        scrollPage(LEFT_PAGE_SCROLL);

        break;

      default:
        break;
      }
    }
  }
}
