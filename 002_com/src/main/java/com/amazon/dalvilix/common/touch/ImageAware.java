package com.amazon.dalvilix.common.touch;

/**
 * Implemented by elements that can report whether they stand for a book image.
 */
public interface ImageAware {
  /**
   * @return true if this element represents an image of the book.
   */
  boolean isImage();
}
