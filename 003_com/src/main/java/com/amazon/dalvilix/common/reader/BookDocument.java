/*
 * Wraps one book file for the reader and chooses, at first use, between a MOBI 7 pagination
 * controller and a MOBI 8 HTML book, based on the format FormatUtils reports for the path. open
 * only records the path and cache directory. Every public query first calls ensureOpen, which
 * builds the engine objects once and then reapplies the viewport and anchor. Queries switch on the
 * stored format; when the book cannot be read, they swallow the engine exceptions and return a
 * fixed default such as -1, 1, false, null or an empty result. close drops the MOBI 7 controller
 * and clears the cached metadata.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.ebook.androidsdk.GuideItem;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.content.Locatable;
import com.amazon.dalvilix.common.html.HTMLBook;
import com.amazon.dalvilix.common.html.HTMLPosition;
import com.amazon.dalvilix.common.html.HTMLTableOfContents;
import com.amazon.dalvilix.common.reader.structs.BookSource;
import com.amazon.dalvilix.common.reader.structs.GuideInfo;
import com.amazon.dalvilix.common.reader.types.ContentFormat;
import com.amazon.dalvilix.common.render.Renderer;
import com.amazon.dalvilix.common.utils.NullCallbackHandler;
import com.amazon.kindlepreview.common.utils.FormatUtils;
import com.amazon.dalvilix.common.utils.NoOpListener;
import com.amazon.kindlepreview.common.utils.SystemHelper;
import com.dalvilix.pagination.BookController;
import com.dalvilix.pagination.BookMetadata;
import com.dalvilix.layout.Indexer;
import com.dalvilix.layout.Annotation;
import com.dalvilix.layout.BookFormatException;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class BookDocument
{
  private static Logger logger = Logger.getLogger(BookDocument.class.getName());
  /**
   * Metadata handle built for both MOBI 7 and MOBI 8; BookInfo wraps it, and locateMobi7 reads the
   * book type from it.
   */
  private BookMetadata bookHandle = null;
  private BookController mobi7Reader = null;
  private HTMLBook mobi8Reader = null;
  private BookInfo info = null;
  /**
   * Recreated by open, so each book starts with an unloaded table of contents; it is filled lazily
   * by loadToc for MOBI 8 only.
   */
  private HTMLTableOfContents toc = new HTMLTableOfContents();
  private String path;
  private String cacheDir;
  private Renderer context;
  private int viewWidth = 0;
  private int viewHeight = 0;
  private String anchor = null;
  /**
   * Set by ensureOpen even when the format is unknown, so such a file is not probed again until
   * open is called.
   */
  private boolean opened = false;
  private ContentFormat format = null;
  
  public BookDocument(Renderer context)
  {
    this.context = context;
  }
  
  /**
   * Closes the previous book and records paths; the file is read on the next call that goes
   * through ensureOpen.
   */
  public void open(String path, String cachePath)
  {
    close();
    this.mobi8Reader = null;
    this.toc = new HTMLTableOfContents();
    this.path = path;
    this.cacheDir = cachePath;
    this.opened = false;
  }
  
  /**
   * Only stored here; the size reaches the MOBI 7 view on the next ensureOpen, which ignores a
   * zero width or height.
   */
  public void setViewport(int width, int height)
  {
    this.viewWidth = width;
    this.viewHeight = height;
  }
  
  public void setAnchor(String anchor)
  {
    this.anchor = anchor;
  }
  
  private void ensureOpen()
      throws BookFormatException, BookException
  {
    // The engine objects are built only once per open; if a constructor throws, opened stays false
    // and the next query tries again.
    if (!this.opened)
    {
      NullCallbackHandler source = new NullCallbackHandler();
      this.format = FormatUtils.getReaderFormat(this.path, KindleSkinFactory.fireProfile);
      // An unknown format leaves every reader null, and callers then return their default values.
      if (this.format != null)
      {
        if ((this.format.equals(ContentFormat.MOBI_7)) || (this.format.equals(ContentFormat.MOBI_8)))
        {
          this.bookHandle = new BookMetadata(this.path, source);
        }
        if (this.format.equals(ContentFormat.MOBI_8))
        {
          this.mobi8Reader = new HTMLBook(this.path, this.cacheDir);
        }
        else if (this.format.equals(ContentFormat.MOBI_7))
        {
          this.mobi7Reader = BookController.create(source, this.context.getCanvas(), this.context.getPaint(), new SystemHelper(), new NoOpListener(), null, null, null);
        }
      }
    }
    // Viewport and anchor are applied on every call, so changes made through setViewport or
    // setAnchor after opening still take effect.
    if (this.mobi7Reader != null)
    {
      if ((this.viewWidth != 0) && (this.viewHeight != 0)) {
        this.mobi7Reader.view.setViewSize(this.viewWidth, this.viewHeight);
      }
      if (this.anchor != null) {
        this.mobi7Reader.view.getSettings().setAnchor(this.anchor);
      }
    }
    // Opening and preparing the controller runs after the viewport and anchor are set, and only on
    // the first pass.
    if ((!this.opened) && (this.mobi7Reader != null))
    {
      this.mobi7Reader.open(this.bookHandle, false);
      this.mobi7Reader.prepare(false);
    }
    this.opened = true;
  }
  
  /**
   * Returns -1 on failure; navItem must be a Annotation for MOBI 7 or a GuideItem for MOBI 8.
   */
  public int findPageIndex(Object navItem)
  {
    int result = -1;
    try
    {
      ensureOpen();
      if (this.format == null) {
        return result;
      }
      switch (this.format)
      {
      case MOBI_7: 
        // The index comes from the controller's current page after goTo, not from the annotation
        // itself.
        Annotation guide = (Annotation)navItem;
        
        this.mobi7Reader.navigator.goTo(guide);
        result = this.mobi7Reader.getCurrentPage();
        break;
      case MOBI_8: 
        GuideItem link = (GuideItem)navItem;
        
        result = this.mobi8Reader.getGuideItemPosition(link.getResourceId());
      }
    }
    catch (BookFormatException formatException) {}catch (BookException localBookException) {}
    return result;
  }
  
  public int getMaxPosition()
  {
    // Stays 1 when no book can be read.
    int result = 1;
    try
    {
      ensureOpen();
      if (this.format == null) {
        return result;
      }
      switch (this.format)
      {
      case MOBI_7: 
        result = this.mobi7Reader.pager.getPageCount();
        break;
      case MOBI_8: 
        // MOBI 8 reports the end position minus one, so an end position of 5000 gives 4999.
        result = ((HTMLPosition)this.mobi8Reader.getEndPosition()).getPosition() - 1;
      }
    }
    catch (BookFormatException formatException) {}catch (BookException localBookException) {}
    return result;
  }
  
  public boolean hasNcx()
  {
    try
    {
      ensureOpen();
      if (this.format == null) {
        return false;
      }
      switch (this.format)
      {
      case MOBI_7: 
        return this.bookHandle.hasTableOfContents();
      case MOBI_8: 
        return this.mobi8Reader.hasTableOfContents();
      }
    }
    catch (BookFormatException formatException) {}catch (BookException localBookException) {}
    return false;
  }
  
  public GuideInfo getLinks()
  {
    GuideInfo links = new GuideInfo();
    try
    {
      ensureOpen();
      if (this.format == null) {
        return links;
      }
      switch (this.format)
      {
      case MOBI_7: 
        links.loadMobi7Guide(this.mobi7Reader.navigator.getGuideElements());
        break;
      case MOBI_8: 
        // An empty guide leaves links as the empty GuideInfo created above.
        if ((this.mobi8Reader != null) && (this.mobi8Reader.getGuideItems().size() > 0)) {
          links.loadMobi8Guide(this.mobi8Reader.getGuideItems());
        }
        break;
      }
    }
    catch (BookFormatException formatException) {}catch (BookException localBookException) {}
    return links;
  }
  
  public BookSource getNavigation()
  {
    BookSource source = new BookSource();
    try
    {
      ensureOpen();
      if (this.format == null) {
        return source;
      }
      switch (this.format)
      {
      case MOBI_7: 
        source.setMobi7Content(this.mobi7Reader.getTableOfContents());
        break;
      case MOBI_8: 
        // The MOBI 8 table of contents is parsed on the first request and reused afterwards; if it
        // is still unavailable, source stays empty.
        if (!isTocLoaded()) {
          loadToc();
        }
        if (isTocLoaded()) {
          source.setMobi8Content(this.toc);
        }
        break;
      }
    }
    catch (BookFormatException formatException) {}catch (BookException localBookException) {}
    return source;
  }
  
  public void releaseResources()
  {
    if (this.mobi7Reader != null) {
      // Only the MOBI 7 view is released; the controller itself stays until close.
      this.mobi7Reader.view.release();
    }
  }
  
  public BookInfo getBookInfo()
  {
    // Cached until close. A failed ensureOpen leaves it null, so this method can return null, and
    // a later call retries.
    if (this.info != null) {
      return this.info;
    }
    try
    {
      ensureOpen();
      // Without a metadata handle, as for a format that is neither MOBI 7 nor MOBI 8, the info
      // carries only the path, which then serves as its display name.
      if (this.bookHandle != null)
      {
        BookInfo metadata = new BookInfo(this.bookHandle);
        // Only MOBI 8 fills the language code, content type, region magnification and fixed-layout
        // value; MOBI 7 sets just the title and keeps BookInfo's defaults for the rest.
        switch (this.format)
        {
        case MOBI_7: 
          metadata.setTitle(this.mobi7Reader.getTitle());
          break;
        case MOBI_8: 
          metadata.setLanguageCode(this.mobi8Reader.getLanguage());
          metadata.setTitle(this.mobi8Reader.getTitle());
          metadata.setBookType(this.mobi8Reader.getContentType());
          metadata.setRegionMagnification(this.mobi8Reader.getRegionMagnification());
          metadata.setFixedLayoutValue(this.mobi8Reader.getFixedLayoutValue());
        }
        this.info = metadata;
      }
      else
      {
        this.info = new BookInfo(this.path);
      }
    }
    catch (BookFormatException formatException) {}catch (BookException localBookException) {}
    return this.info;
  }
  
  /**
   * Gives the adjacent section position in the direction chosen by advance, or -1 when there is
   * none or the book cannot be read.
   */
  public int locatePage(boolean advance, int position)
  {
    int iRet;
    try
    {
      ensureOpen();
      if (this.format == null) {
        return -1;
      }
      switch (this.format)
      {
      case MOBI_7: 
        iRet = locateMobi7(advance, position);
        return iRet;
      case MOBI_8: 
        iRet = locateInToc(advance, position);
        return iRet;
      }
    }
    catch (BookFormatException formatException) {}catch (BookException localBookException) {}
    return -1;
  }
  
  public List<Integer> getTocPositions()
  {
    List<Integer> result = null;
    try
    {
      ensureOpen();
      if (this.format == null) {
        return result;
      }
      switch (this.format)
      {
      case MOBI_7: 
        result = getTocPositionsMobi7();
        break;
      case MOBI_8: 
        result = getTocPositionsMobi8();
      }
    }
    catch (BookFormatException formatException) {}catch (BookException localBookException) {}
    return result;
  }
  
  public void close()
  {
    if (this.mobi7Reader != null)
    {
      // The controller is dropped so that the next ensureOpen creates a new one; the MOBI 8 book
      // is only touched here and is cleared by open.
      this.mobi7Reader.close();
      this.mobi7Reader = null;
    }
    if (this.mobi8Reader != null) {
      this.mobi8Reader.touch();
    }
    this.bookHandle = null;
    this.info = null;
  }
  
  private boolean isTocLoaded()
  {
    return (this.toc != null) && (this.toc.isAvailable());
  }
  
  private boolean loadToc()
  {
    if (this.toc != null)
    {
      this.toc.open(this.mobi8Reader, false);
      return this.toc.isAvailable();
    }
    return false;
  }
  
  /**
   * An IOException from seeking is logged and rethrown unchecked, so it passes through the catch
   * clauses in locatePage.
   */
  private int locateMobi7(boolean advance, int position)
  {
    BookMetadata handle = this.bookHandle;
    if (!handle.hasTableOfContents()) {
      return -1;
    }
    try
    {
      // Book types 257-259 are stepped page by page instead of through the table of contents
      if ((handle.getBookType() == 257) || 
        (handle.getBookType() == 258) || 
        (handle.getBookType() == 259)) {
        return locateByFlag(advance, position);
      }
      // Other MOBI 7 books step to the neighbouring table-of-contents entry of the node found at
      // position.
      return TocNavigator.findTocPosition(this.mobi7Reader.getTableOfContents(), getTocNode(position), advance);
    }
    catch (IOException ex)
    {
      logger.log(Level.SEVERE, ex.getMessage());
      throw new RuntimeException(ex);
    }
  }
  
  private Indexer getTocNode(int position)
      throws IOException
  {
    // Seeking repositions the shared controller; the pager's current position afterwards is the
    // node for position.
    this.mobi7Reader.seek(position);
    return this.mobi7Reader.pager.getCurrentPosition();
  }
  
  /**
   * Returns the start position of the page in that direction when one exists, else -1.
   */
  private int locateByFlag(boolean advance, int position)
      throws IOException
  {
    int rPosition = -1;
    if (advance)
    {
      // hasNextPage seeks the controller to position first, so getNextPage is taken relative to
      // that position.
      if (hasNextPage(position)) {
        rPosition = this.mobi7Reader.pager.getNextPage().getIndex();
      }
    }
    else if (hasPreviousPage(position)) {
      rPosition = this.mobi7Reader.pager.getPreviousPage().getIndex();
    }
    // A negative page index is turned into -1.
    return rPosition >= 0 ? rPosition : -1;
  }
  
  private boolean hasNextPage(int position)
  {
    switch (this.format)
    {
    case MOBI_7: 
      this.mobi7Reader.seek(position);
      return this.mobi7Reader.navigator.hasNext();
    // The MOBI 8 branches answer true without checking.
    case MOBI_8: 
      return true;
    }
    return false;
  }
  
  private boolean hasPreviousPage(int position)
  {
    switch (this.format)
    {
    case MOBI_7: 
      this.mobi7Reader.seek(position);
      return this.mobi7Reader.navigator.hasPrevious();
    case MOBI_8: 
      return true;
    }
    return false;
  }
  
  private int locateInToc(boolean next, int position)
  {
    if (this.toc == null) {
      return -1;
    }
    // Also returns -1 when the table of contents cannot be loaded.
    if (!isTocLoaded())
    {
      loadToc();
      if (!isTocLoaded()) {
        return -1;
      }
    }
    Locatable node = loadTocNode(position);
    
    return TocNavigator.findAdjacentTocPosition(this.toc, node, next);
  }
  
  private Locatable loadTocNode(int position)
  {
    Locatable rNode = null;
    try
    {
      // toc is only ever replaced, never set to null, in this class; this branch builds and opens
      // a new one if it is missing.
      if (this.toc == null)
      {
        this.toc = new HTMLTableOfContents();
        this.toc.open(this.mobi8Reader, false);
      }
      rNode = this.toc.entryAtPosition(position);
    }
    catch (BookException e)
    {
      // On failure the node stays null and is passed on to TocNavigator as it is.
      logger.log(Level.WARNING, "Get TOC Node Error", e);
    }
    return rNode;
  }
  
  private List<Integer> getTocPositionsMobi7()
  {
    // hasNcx calls ensureOpen again; harmless once opened.
    if (!hasNcx()) {
      return null;
    }
    return TocNavigator.getTocPositions(this.mobi7Reader.getTableOfContents());
  }
  
  private List<Integer> getTocPositionsMobi8()
  {
    // Positions need both an NCX and a loaded table of contents; otherwise the result is null, the
    // same as for an unreadable book.
    if (!hasNcx()) {
      return null;
    }
    if (!isTocLoaded())
    {
      loadToc();
      if (!isTocLoaded()) {
        return null;
      }
    }
    return TocNavigator.getTocNodePositions(this.toc);
  }
}
