/*
 * Holds one search hit: book identifier, page index, a count, begin and end positions, a context
 * length and the text shown for it, all fixed at construction. Only the text and the end position
 * have getters.
 */
package com.dalvilix.pagination;

import com.dalvilix.common.util.logging.Log;

public class SearchResult {
  private final String bookId;
  private final int pageIndex;
  private final int wordCount;
  private final int beginPosition;
  private final int endPosition;
  private final int contextLength;
  private final String text;

  SearchResult(
      String identifier,
      int index,
      int count,
      int begin,
      int end,
      int length,
      String resultText
  ) {
    // These checks do not return early; every value is assigned below as given.
    Log.logIf(8, begin < 0 || end < 0, "Positions must be >=0");
    Log.logIf(8,
        identifier == null,
        "Book identifier must not be null !");

    this.bookId = identifier;
    this.pageIndex = index;
    this.wordCount = count;
    this.beginPosition = begin;
    this.endPosition = end;
    this.contextLength = length;
    this.text = resultText;
  }

  public String getText() {
    return this.text;
  }

  public int getEndPositionValue() {
    return this.endPosition;
  }
}
