/*
 * Runs word searches over a book and reads ranges of words back out of it. searchBook, on the
 * inner SearchContext, builds a paged IndexedBook with createBook and finds where the text begins
 * with findStartPosition. It then hands that range to a fresh PageSearchRunner, which runs a
 * background WordSearchThread and reports to the SearchEvent. getWords keeps one IndexedBook open
 * between calls, reopening it only when the book identifier changes, and reads words with a
 * WordSearchThread that has no runner. The cached book stays open until releaseCachedBook runs or
 * another book is requested.
 */
package com.dalvilix.pagination;

import com.dalvilix.layout.BookFormatException;

import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.reader.mobi.view.ReaderSettings;
import com.dalvilix.reader.mobi.parser.PlainTokenReader;
import com.dalvilix.reader.mobi.parser.StyledTokenReader;
import com.dalvilix.reader.mobi.parser.TokenReader;
import com.dalvilix.reader.mobi.parser.WordSearchThread;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.Font2;
import com.dalvilix.reader.mobi.view.pagination.index.IndexedBook;

public class BookSearcher {
  /**
   * Source for every IndexedBook opened here; set once in the constructor.
   */
  private BookStore pdbFactory;
  private SearchIndex searchIndex;
  /**
   * One context per searcher; as an inner class it reaches pdbFactory and the private helpers of
   * its outer instance.
   */
  public final SearchContext searchContext;

  public class SearchContext {
    /**
     * Book kept open between getWords calls; null before the first call and after
     * releaseCachedBook.
     */
    private IndexedBook cachedBook;

    private SearchContext() {
      this.cachedBook = null;
    }

    /**
     * Lays out a book for the page size and starts an asynchronous search, returning before it
     * ends. A negative maxWords means unlimited, and minPosition is raised to the text start.
     * Returns null when createBook returns null.
     */
    public IndexedBook searchBook(
        int initialPosition,
        SearchEvent callback,
        int minPosition,
        int maxWords,
        BookMetadata metadata,
        TextMetrics expectedType,
        FontFactory screenInfo,
        int pageWidth,
        int pageHeight)
        throws BookFormatException {
      IndexedBook book =
          BookSearcher.this.createBook(
              callback, metadata, screenInfo, expectedType, pageWidth, pageHeight);
      if (book == null
      ) {
        return null;
      }
      // The search never begins before the text start, e.g. a requested minPosition of 0 with the
      // text starting at 120 searches from 120.
      int minPos = BookSearcher.this.findStartPosition(book);
      if (minPosition < minPos
      ) {
        minPosition = minPos;
      }
      PageSearchRunner runner = new PageSearchRunner(book);
      if (maxWords < 0
      ) {
        maxWords = Integer.MAX_VALUE;
      }
      // true selects a forward search, so the runner reports progress as given; the last content
      // index bounds the search.
      runner.start(
          callback,
          initialPosition,
          true,
          maxWords,
          minPosition,
          book.content.size() - 1);
      return book;
    }

    public String getWords(
        int initialPosition,
        TextMetrics expectedType,
        BookMetadata metadata,
        int startPosition,
        int endPosition)
        throws BookFormatException {
      // Bad ranges return an empty string instead of throwing; equal start and end pass.
      if (startPosition < 0
          || endPosition < startPosition
      ) {
        Log.log(8,
            "getWords called with wrong beginPosition ("
                + startPosition
                + ") or endPosition ("
                + endPosition
                + ")");
        return "";
      }
      // A request for another book closes the old one before opening the new one, while repeated
      // requests for the same book reuse it.
      if (this.cachedBook == null
          || !metadata.getIdentifier().equals(this.cachedBook.getIdentifier())
      ) {
        this.releaseCachedBook();
        this.cachedBook = new IndexedBook(metadata.getIdentifier(), pdbFactory, expectedType);
      }
      // An endPosition equal to content.size() still passes; only larger values are refused.
      if (endPosition > this.cachedBook.content
          .size()
      ) {
        Log.log(8,
            "getWord called with a endPosition bigger than the size of the book :"
                + endPosition
                + ">"
                + this.cachedBook.content
                .size());
        return "";
      }
      // No runner is passed and start() is not called; readWords is invoked directly with no word
      // limit.
      WordSearchThread searchThread = new WordSearchThread(this.cachedBook, null);
      return searchThread.readWords(initialPosition, startPosition, endPosition, Integer.MAX_VALUE);
    }

    /**
     * When no book is cached only the field is reset.
     */
    public void releaseCachedBook() {
      if (this.cachedBook != null
      ) {
        this.cachedBook.close();
      }
      this.cachedBook = null;
    }
  }


  /**
   * A null source is only logged; it still reaches SearchIndex and every book created later.
   */
  public BookSearcher(BookStore source) {
    this.pdbFactory = source;
    Log.logIf(8,
        source == null,
        "PdbFactory is null");
    this.searchContext = new SearchContext();
    this.searchIndex = new SearchIndex(this.pdbFactory);
  }

  /**
   * On bad page size, font factory or font it calls callback.complete(false) and returns null, so
   * searchBook starts nothing. On success the book is paged and callback gets the range 0 to the
   * last content index.
   */
  private IndexedBook createBook(
      SearchEvent callback,
      BookMetadata metadata,
      FontFactory screenInfo,
      TextMetrics expectedType,
      int pageWidth,
      int pageHeight)
      throws BookFormatException {
    Log.logIf(8, callback == null, "the searchEvent is null");
    Log.logIf(8, metadata == null, "the book is null");
    if (pageWidth <= 0
        || pageHeight <= 0
        || screenInfo == null
    ) {
      Log.log(8,
          "fontFactory==null or Invalid width("
              + pageWidth
              + ") or height("
              + pageHeight
              + "):must be > 0");
      callback.complete(false);
      return null;
    }

    IndexedBook book =
        new IndexedBook(metadata.getIdentifier(), this.pdbFactory, expectedType);

    // A missing TextStyle is replaced by a default, and a missing font name or non-positive size
    // takes the font factory's style name and size.
    TextStyle textStyle = ReaderSettings.get().getTextStyle();
    if (textStyle == null
    ) {
      textStyle = new TextStyle();
    }
    if (textStyle.getFontName() == null
    ) {
      textStyle.setFontName(screenInfo.getStyleName());
    }
    if (textStyle.getLineLimit() <= 0
    ) {
      textStyle.setLineLimit(
          screenInfo.getSize());
    }

    Font2 font =
        screenInfo.createFont(
            textStyle.getFontName(),
            textStyle.getLineLimit(),
            textStyle.isUnderlined(),
            false,
            false);
    // The descent is what setPageSize receives below, so a non-positive value stops layout.
    if (font.getDescent() <= 0
    ) {
      Log.log(8,
          "Invalid font size in the settings:" + font.getDescent());
      callback.complete(false);
      return null;
    }

    book.setPageSize(pageWidth, pageHeight, font.getDescent());

    callback.setRange(0, book.content.size() - 1);

    return book;
  }

  // Scans the first tokens for the tag that marks the start of the book text.
  private int findStartPosition(IndexedBook book) throws BookFormatException {
    TokenReader tokenizer;
    boolean found = false;

    boolean title = false;
    // Books PlainTokenReader can read use it; all others use StyledTokenReader.
    if (PlainTokenReader.canRead(book))
    {
      tokenizer = new PlainTokenReader(book);
    }
    else
    {
      tokenizer= new StyledTokenReader(book);
    }

    int start = 0;
    // Budget of 100 counted words and tags; the start tag must appear before it runs out.
    int wordCount = 100;

    int token = tokenizer.currentToken();
    // A current token of 0 is stepped past once so the loop does not stop before reading anything.
    if (token == 0
    ) {
      token = tokenizer.nextToken();
    }

    while (true) {
      if (found) {
        break;
      }
      if (token == 0
          || wordCount <= 0
      ) {
        break;
      }
      // Tokens 1 and 5 count as words, token 2 reads a tag, and other tokens only advance.
      switch (token) {
        case 1:
        case 5:
          if (!title) {
            wordCount -= 1;
          }
          break;
        case 2:
          {
            boolean[] wordFlag = new boolean[1];
            boolean[] boolArr = new boolean[1];
            int result = tokenizer.readTag(wordFlag, boolArr);
            switch (result) {
              case 64:
              case 67:
                break;
              case 65:
                // Title mode becomes the inverse of wordFlag[0]; while it is on nothing is
                // counted, so title text does not use up the budget.
                title = !wordFlag[0];
                break;
              case 2:
                // Tag result 2 marks the text start; its position is returned and the loop ends.
                start = tokenizer.getPosition();
                found = true;
                break;
              default:
                if (!title) {
                  wordCount -= 1;
                }
                break;
            }
          }
          break;
      }
      token = tokenizer.nextToken();
    }

    // Reaching token 0 or an exhausted budget without the tag is a format error, which searchBook
    // passes on to its caller.
    if (!found
    ) {
      throw new BookFormatException(
          BookFormatException.NO_START_POSITION);
    }
    return start;
  }
}
