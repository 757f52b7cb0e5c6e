package com.zalratec.core.layout;

import com.dalvilix.common.util.logging.Log;

/**
 * Position of an element in a book
 *
 */
public class BookPosition {

   private final String bookId, anchor;
   private final int paragraph, startPosition, endPosition, pageIndex, length;

   BookPosition(String bookId, int page, int paragraph, int startPosition, int endPosition, int length, String anchor) {
      // Negative positions and a null book id are only logged. The object is still built with
      // those values.
      Log.logIf(8, startPosition < 0 || endPosition < 0, "Positions must be >=0");
      Log.logIf(8, bookId == null, "Book identifier must not be null !");
      this.bookId = bookId;
      this.pageIndex = page;
      this.paragraph = paragraph;
      this.startPosition = startPosition;
      this.endPosition = endPosition;
      this.length = length;
      this.anchor = anchor;
   }

   /**
    * Get the reference this position corresponds to
    * @return a reference string
    */
   public String getAnchor() {
      return anchor;
   }

   /**
    * Get end position 
    * @return the end position
    */
   public int getEndPosition() {
     return endPosition;
   }
}
