/*
 * Connects one background WordSearchThread to a SearchEvent: start configures the thread, handing
 * it this runner, and launches it. advance forwards progress and returns the cancelled state,
 * addWord wraps each hit in a SearchResult with page numbers from the book, and scrollTo reports
 * completion. With view null, scrollTo closes the book instead of highlighting.
 */
package com.dalvilix.pagination;

import com.dalvilix.reader.mobi.parser.WordSearchThread;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.reader.mobi.view.pagination.index.IndexedBook;

public class PageSearchRunner {
  private final IndexedBook cachedBook;
  private PageView view = null;
  private WordSearchThread wordSearchThread;
  SearchEvent callback;
  private boolean isForward;
  private int totalLength;

  PageSearchRunner(IndexedBook indexedBook) {
    this.cachedBook = indexedBook;
  }

  void start(
      SearchEvent searchEvent,
      int currentPosition,
      boolean isForwardSearch,
      int maxContextWords,
      int minSearchPosition,
      int totalWordCount
      ) {
    this.callback = searchEvent;
    this.totalLength = totalWordCount;
    this.isForward = isForwardSearch;
    this.wordSearchThread = new WordSearchThread(this.cachedBook, this);

    this.wordSearchThread.configure(
        maxContextWords, currentPosition, minSearchPosition);

    this.wordSearchThread.start();
  }

  public boolean advance(int progressValue) {
    // Backward searches report progress counted from the end, e.g. totalLength 1000 and value 300
    // report 700.
    if (this.isForward
    ) {
      this.callback.setProgress(progressValue);
    } else {
      Log.logIf(8,
          this.totalLength - progressValue < 0,
          "bad bad bad");
      this.callback.setProgress(
          this.totalLength - progressValue);
    }

    return this.callback.isCancelled();
  }

  public void addWord(
      int startIndex, int endIndex, int contextPosition, String contextText) {
    // The page index of content.size() is passed as the count.
    SearchResult result =
        new SearchResult(this.cachedBook.getIdentifier(),
            this.cachedBook.getPageIndex(startIndex),
            this.cachedBook.getPageIndex(this.cachedBook.content.size()),
            startIndex,
            endIndex,
            contextPosition,
            contextText);
    this.callback.addResult(result);
  }

  public void scrollTo(int startPosition, int speed) {
    if (this.view != null
    ) {
      // Highlights the 40 positions before the match up to its start.
      this.view.scroller.highlight(startPosition - 40, startPosition, speed, true, true);
    } else {
      this.cachedBook.close();
    }

    // Completion counts as success only for a position of 0 or more.
    if (startPosition >= 0
    ) {
      this.callback.complete(true);
    } else {
      this.callback.complete(false);
    }
  }
}
