package com.amazon.ebook.booklet.htmlreader.impl;

import java.io.IOException;

/**
 * Reads elements record by record from a page stream. Records are tagged with the type constants
 * below.
 */
public interface HTMLPageElementReader {
  /**
   * Type value to indicate that a parsed record is of an unknown type.
   */
  public static final int UNKNOWN_TYPE = -1;

  /**
   * Type value to indicate that a parsed record is of a page information type.
   */
  public static final int PAGE_AVAIL_TYPE = 1;

  /**
   * Type value to indicate that a parsed record is of a page element type.
   */
  public static final int PAGE_ELEMENT_TYPE = 0;

  public static final int VERSION_TYPE = 2;

  public static final int TABLE_TYPE = 3;

  public HTMLElement readNextElement() throws IOException;

  /**
   * Returns an int from advancing to the next line; the shown code does not define its meaning.
   */
  public int gotoNextLine() throws IOException;

  public boolean checkPageAvail(boolean requestNewPage) throws IOException;

  public void close() throws IOException;

}
