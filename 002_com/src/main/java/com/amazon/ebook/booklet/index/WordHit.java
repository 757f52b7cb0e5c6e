/*
 * One search result for a title, filled in by SearchIndex.search. It holds either the words shared
 * by all tokens, or the metadata and ranges from which positions are merged. getPositions merges
 * lazily through the index's mergePositions and caches the result; setRanges clears that cache. If
 * merging fails, positions stay null, so getPositions returns null and a later call tries again.
 */
package com.amazon.ebook.booklet.index;

import java.util.Map;

/**
 * Represents one search result for one word. Encapsulates SearchIndex,
 * position, and other data, for lazy loading of position info.
 */
public class WordHit
{
  // data
  // ------------------------------------------------------------------------

  protected String word;
  protected String[] paths;
  protected int[] positions = null;
  protected SearchIndex index;
  protected Map fields = null;
  protected IndexEntry[] ranges = null;

  // construction
  // --------------------------------------------------------------------------

  public WordHit()
  {
  }

  public WordHit(String word, SearchIndex si, String[] ps)
  {
    this.word = word;
    this.index = si;
    this.paths = ps;
  }

  // functionality
  // --------------------------------------------------------------------------

  public int[] getPositions()
  {
    loadPositions();
    return positions;
  }

  public boolean isCompleted()
  {
    return false;
  }

  // internals
  // --------------------------------------------------------------------------

  void setIndex(SearchIndex inIndex)
  {
    index = inIndex;
  }

  void setPaths(String[] inPaths)
  {
    paths = inPaths;
  }

  void setRanges(Map inFields, IndexEntry[] inRanges)
  {
    fields = inFields;
    ranges = inRanges;
    // Clears cached positions so that the next getPositions merges the new ranges.
    positions = null;
  }

  private void loadPositions()
  {
    // Needs an index and ranges; if either is missing, getPositions returns whatever is cached,
    // which may be null.
    if (positions == null && index != null && ranges != null)
    {
      try
      {
        positions = index.mergePositions(fields, ranges);
      }
      catch (Exception e)
      {
        IndexSupport.logError("Unable to get content positions.", e);
      }
    }
  }

  int countPositions()
  {
    if (positions != null)
      return positions.length;

    if (ranges != null)
    {
      // Before merging, this gives the smallest per-token count as an estimate, for example counts
      // 5 and 3 give 3.
      int count = ranges[0].fieldId;
      for (int i = 1; i < ranges.length; ++i)
      {
        if (count > ranges[i].fieldId)
          count = ranges[i].fieldId;
      }
      return count;
    }

    return 0;
  }

}
