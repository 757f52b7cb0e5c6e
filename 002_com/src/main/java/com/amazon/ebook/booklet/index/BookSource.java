/*
 * A MobiBookSource whose book content is the BookStore passed to its constructor, and whose
 * drawing source is a new, empty TextMetrics subclass on each call.
 */
package com.amazon.ebook.booklet.index;

import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.engine.format.pdb.BookStore;

public class BookSource extends MobiBookSource
{
  /**
   * Stays null when the one-argument constructor is used, and getBookContent then returns null.
   */
  BookStore callback;

  public BookSource(String inSourceId)
  {
    super(inSourceId);
  }

  public BookSource(String inSourceId, BookStore inCallback)
  {
    super(inSourceId);
    this.callback = inCallback;
  }

  @Override
  public BookStore getBookContent()
  {
    return this.callback;
  }

  @Override
  public TextMetrics getDrawingSource()
  {
    return new TextMetrics()
    {
    };
  }
}
