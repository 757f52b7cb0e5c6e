package com.amazon.ebook.booklet.index;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides iterators for content sources to run through SearchIndexer
 * 
 */
public class ContentSource
{

  /**
   * ID for source. Should be unique across all sources.
   */
  private String sourceId;

  /** True if source has been cancelled. */
  protected boolean cancelled = false;

  /** Constructor. */
  public ContentSource(String inSourceId)
  {
    sourceId = inSourceId;
  }

  /** Get source ID. */
  public String getSourceId()
  {
    return sourceId;
  }

  /**
   * Returns current positions in target file; none by default.
   */
  public int[] getPositions()
  {
    // Never null; empty means no current positions.
    return new int[ 0 ];
  }

  /** Returns true if source has been cancelled. */
  public boolean isCancelled()
  {
    return cancelled;
  }

  /**
   * Returns iterator starting from given position.
   */
  public Iterator iteratorFor(int inPosition)
  {
    // return nothing: nobody's here
    return new ArrayList().iterator();
  }

  /**
   * Returns iterator starting from position zero.
   */
  public Iterator iterator()
  {
    // Subclasses overriding iteratorFor also change this.
    return iteratorFor(0);
  }

  /**
   * Called after indexing even on failure; subclasses may free resources here.
   */
  public void release()
  {
    // do nothing.
  }

}
