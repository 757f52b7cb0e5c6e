/*
 * Builds and queries a word index kept in a MasterIndex store. To index a title, indexContent
 * purges any pending title with the same source id, then calls beginEntry, doIndexContent and
 * commitEntry in that order; the builder feeds words back through addWord and addWordRange, all
 * tagged with the documentId set by beginEntry. search collects the store's entries per title for
 * every token, keeps titles that every token reached, and fills a RecordRegistry with WordHit
 * records; a WordHit later calls mergePositions to turn its ranges into positions. purgeWords
 * compacts the store once enough titles have been added or purged.
 */
package com.amazon.ebook.booklet.index;

import com.amazon.ebook.booklet.content.StringUtils;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides search functionality to index content and intrabook searching.
 */
public class SearchIndex
{
  /**
   * Number of addWord calls allowed before the store is committed and the counter resets; shared
   * by every instance.
   */
  static int flushThreshold = 400;

  public MasterIndex store;
  /**
   * Id of the title being indexed: allocated in beginEntry and set back to null by commitEntry, so
   * words can only be added between those two calls.
   */
  private Integer documentId;
  /**
   * Title metadata, created by beginEntry with the "Path" key and extended by appendFields; the
   * store receives the whole map each time.
   */
  private Map entryFields;
  /**
   * Lazily built in getPurgeIds and dropped by clearPurgeIds, both guarded by monitor.
   */
  private Set purgeIds;

  private Object monitor = new Object();
  private int pendingWrites = 0;

  /**
   * Set when an IOException reports no space on the device; closeStore then swallows close
   * failures, and open resets it.
   */
  private boolean diskFull;

  /**
   * Constructor. Creates or opens existing index store in given directory.
   * 
   * @param inPath
   *          directory for index store
   */
  public SearchIndex(String inPath)
  {
    // Wraps a new MasterIndex rooted at the given directory.
    this(new MasterIndex(inPath));
  }

  SearchIndex(MasterIndex inIndex)
  {
    store = inIndex;
  }

  private void open() throws IOException
  {
    // Reset before each open, so an out-of-space failure from an earlier run does not hide close
    // errors in this one.
    diskFull = false;
    store.open();
  }

  public void closeStore() throws IOException
  {
    try
    {
      store.close();
    }
    catch (IOException e)
    {
      // Close errors are expected once the device is full, so they are rethrown only when that was
      // not seen.
      if (!diskFull)
        throw e;
    }
  }

  // Searching
  // -------------------------------------------------------------------------

  public void search(RecordRegistry inRegistry, Collection inTokens, Set inPaths,
      String inPathPrefixes[])
  {
    try
    {
      open();
    }
    catch (IOException e)
    {
      IndexSupport.logError("Unable to open MasterIndex.", e);
      // Returning here also skips the prefix indexes below, because the whole method exits.
      return;
    }

    try
    {
      // Title id mapped to every IndexEntry that any token matched for that title.
      Map matches = new HashMap();
      Iterator t = inTokens.iterator();
      while (t.hasNext())
      {
        String token = (String) t.next();
        Iterator i = wordsIterator(token);
        while (i.hasNext())
        {
          IndexEntry ent = (IndexEntry) i.next();
          if (!matches.containsKey(ent.titleId))
            matches.put(ent.titleId, new ArrayList());
          ((List) matches.get(ent.titleId)).add(ent);
        }
      }

      Set set = matches.entrySet();
      Iterator i = set.iterator();
      while (i.hasNext())
      {
        Map.Entry e = (Map.Entry) i.next();
        IndexEntry entries[] = (IndexEntry[]) ((List) e.getValue()).toArray(new IndexEntry[0]);
        // Keeps only titles whose entry count equals the token count, for example two tokens and a
        // single entry means the title is skipped.
        if (entries.length != inTokens.size())
          continue;

        Integer titleId = (Integer) e.getKey();

        // Titles whose info is missing from the store are skipped.
        Map meta = store.getTitleInfo(titleId);
        if (meta == null)
          continue;

        String path = (String) meta.get("Path");

        // A null inPaths means no path filter.
        if (inPaths != null && !inPaths.contains(path))
          continue;

        // Titles that carry "Metadata Positions" record the words shared by all tokens; other
        // titles record ranges so that positions can be merged later.
        if (hasPositions(meta))
        {
          String commonWords[] = commonWords(meta, entries);
          if (commonWords.length > 0)
          {
            // An existing record has its word list replaced rather than merged.
            if (inRegistry.hasRecord(path))
              inRegistry.getRecord(path).setPaths(commonWords);
            else
              inRegistry.putRecord(path, inRegistry.newRecord(path, this, commonWords));
          }
        }
        else
        {
          // A new record takes this index and the ranges; an existing record is only updated when
          // it has no positions yet, so earlier results are left alone.
          WordHit h = inRegistry.getRecord(path);
          if (h == null)
          {
            h = inRegistry.newRecord(path, this, null);
            inRegistry.putRecord(path, h);
            h.setRanges(meta, entries);
          }
          else if (h.countPositions() == 0)
          {
            h.setIndex(this);
            h.setRanges(meta, entries);
          }
        }
      }
    }
    catch (Exception e)
    {
      // Read errors are logged and not rethrown; the finally block still closes the store.
      IndexSupport.logError("Unable to read indexes.", e);
    }
    finally
    {
      try
      {
        closeStore();
      }
      catch (IOException e)
      {
        IndexSupport.logError("Unable to close MasterIndexFile.", e);
      }
    }
    // also search the indexes under the given path prefixes
    if (inPathPrefixes != null)
    {
      // Each prefix gets its own index at prefix/Index and fills the same registry; null prefixes
      // there stop any further nesting.
      for (int i = 0; i < inPathPrefixes.length; ++i)
      {
        SearchIndex si = new SearchIndex(inPathPrefixes[i] + File.separator + "Index");
        si.search(inRegistry, inTokens, inPaths, null);
      }
    }
  }

  private boolean hasPositions(Map inMeta)
  {
    return inMeta.containsKey("Metadata Positions");
  }

  /**
   * @param inList
   *          metadata positions
   * @param inRange
   *          range giving the start and the number of entries
   * @return the Set of entries of inList covered by the range
   */
  private Set wordsInRange(List inList, IndexEntry inRange)
  {
    // position is the start index into inList and fieldId is the count, for example position 3 and
    // fieldId 2 add elements 3 and 4.
    Set result = new HashSet();
    for (int i = 0; i < inRange.fieldId; ++i)
      result.add(inList.get(inRange.position + i));

    return result;
  }

  private String[] commonWords(Map inMeta, IndexEntry inRanges[])
  {
    List md = (List) inMeta.get("Metadata Positions");
    String empty[] = new String[0];
    // The first token's set is intersected with each later token's set, so only words reached by
    // every token remain; if there is no overlap, the result is an empty array.
    Set common = wordsInRange(md, inRanges[0]);

    if (inRanges.length > 1)
    {
      for (int i = 1; i < inRanges.length; ++i)
        common.retainAll(wordsInRange(md, inRanges[i]));
    }
    String[] toArray = (String[]) common.toArray(empty);

    return toArray;
  }

  int[] mergePositions(Map inMeta, IndexEntry inRanges[])
  {
    IntList merged = new IntList();

    // Bounds and word count come from the title metadata written during indexing, and a missing
    // key fails on unboxing.
    int minPos = ((Integer) inMeta.get("Min Position")).intValue();
    int maxPos = ((Integer) inMeta.get("Max Position")).intValue();
    int numWords = ((Integer) inMeta.get("Number of Words Indexed")).intValue();

    // allowed spread of a match: 4 * token count * average distance between indexed words
    int rangeSize = (4 * inRanges.length * (maxPos - minPos + 1) / numWords);

    IntList ranges[] = new IntList[inRanges.length];
    IntList examptyRanges;

    // Reads "Min Position" and "Index Filename" from the metadata to find and open the positions
    // file in the store directory.
    PositionFile pf = new PositionFile(store.getDirectory(), inMeta);
    try
    {
      // The per-token lists are read before the finally block closes the file; later work only
      // uses the in-memory lists.
      examptyRanges = new IntList(pf.emptyPositions());

      for (int i = 0; i < inRanges.length; ++i)
      {
        // Each list holds one token's positions in file order, which the merge treats as
        // ascending.
        ranges[i] = new IntList(pf.readPositionsFor(inRanges[i])); // positions for each token
      }
    }
    finally
    {
      pf.closeFiles();
    }

    if (examptyRanges == null)
      examptyRanges = new IntList(0);

    // Each round compares the head position of every token list; it ends only from inside the
    // trimming loop, when a list runs out.
    for (;;)
    {
      int min = ranges[0].get(0);
      int max = min;
      int i = 1;

      for (; i < ranges.length; ++i)
      {
        int v = ranges[i].get(0);
        if (min > v)
          min = v;
        if (max < v)
          max = v;
      }

      // A spread wider than rangeSize cannot match, so the lists move forward to max - rangeSize,
      // for example heads 100 and 300 with rangeSize 80 give pos 220.
      int pos = 0;
      if (max - min > rangeSize)
        pos = max - rangeSize;
      else
      {
        // Boundaries at or before min no longer matter and are discarded.
        while (!examptyRanges.isEmpty() && examptyRanges.get(0) <= min)
          examptyRanges.removeAt(0);

        // After a match, each list skips the rest of that window, for example min 100 and
        // rangeSize 80 give pos 180; Math.max keeps the step at least 1 when rangeSize is 0.
        pos = min + Math.max(rangeSize, 1); // for all other tokens, we will shrink till that point
        // A boundary that falls strictly between min and max blocks the match, and pos jumps to
        // that boundary instead.
        if ((examptyRanges.isEmpty()) || (max <= examptyRanges.get(0)))
          merged.add(min); // no conflict -- lets create matching range
        else
        {
          if (!examptyRanges.isEmpty())
          {
            pos = examptyRanges.get(0);
          }
        }
      }

      // drop positions before pos; stop once any token runs out
      for (int j = 0; j < ranges.length; ++j)
      {
        // pos is always greater than min, so the list holding min loses at least one element each
        // round and the loop makes progress.
        IntList r = ranges[j];
        while (r.get(0) < pos)
        {
          r.removeAt(0);
          if (r.isEmpty())
            return merged.toArray();
        }
      }
    }
  }

  /**
   * Should be called prior to each search.
   */
  public void reopen() throws IOException
  {
    // Clears the disk-full flag and opens the store.
    open();
  }

  /**
   * Should be called after all searches are done.
   */
  public void close()
  {
    // Close errors are logged only when logging is enabled, and never thrown.
    try
    {
      closeStore();
    }
    catch (IOException e)
    {
      if (IndexSupport.current().isLoggable())
        IndexSupport.logError("Error closing index.", e);
    }
  }

  // Indexing
  // -------------------------------------------------------------------------

  /**
   * Constructs and adds index from ContentSource. Static metadata may be
   * provided by inMetadata, and the directory to contain the index by
   * inIndexDir. Returns the path of the created content index, or null.
   * 
   * @param inContent
   *          ContentSource
   * @param inMetadata
   *          static metadata
   * @param inIndexDir
   *          directory for index data
   */
  public String indexContent(ContentSource inContent, Map inMetadata, String inIndexDir)
      throws IndexSupport.AbortedException, IOException
  {
    String path = null;
    IndexSupport.current().throwIfAborted();
    // Removes any earlier pending title with this source id from list 1 before a new id is
    // registered for it.
    store.purgeTitle(1, inContent.getSourceId());
    beginEntry(inContent.getSourceId(), false); // adds the title to the pending list
    // doIndexContent swallows its own errors, so commitEntry still runs and the returned path is
    // null when indexing failed.
    path = doIndexContent(inContent, inMetadata, inIndexDir);
    commitEntry();
    return path;
  }
  
  
  void checkDiskFull(Throwable inThrowable)
  {
    if (inThrowable instanceof IOException)
    {
      // Only an IOException whose message starts with the out-of-space text sets the flag.
      String msg = inThrowable.getMessage();
      if (msg != null && msg.startsWith("No space left on device"))
      {
        diskFull = true;
      }
    }
  }

  /**
   * Performs the indexing of the content. Returns the (relative) path of the
   * created content index.
   * 
   * @param inContent
   *          ContentSource
   * @param inMetadata
   *          static metadata
   * @param inIndexDir
   *          directory for index data
   */
  String doIndexContent(ContentSource inContent, Map inMetadata, String inIndexDir)
  {
    String path = null;
    // Reports the start stage with the source id hashed; the matching end report below adds the
    // elapsed time.
    IndexSupport.reportStage(15,
        new String[] { StringUtils.safeHash(inContent.getSourceId()), "content" });

    ElapsedTimer timer = new ElapsedTimer();
    try
    {
      // get iterator
      Iterator iter = inContent.iterator();

      // bail if cancelled
      if (inContent.isCancelled())
        throw new CancelledException();

      // index
      if (iter != null)
      {
        try
        {
          // Relies on beginEntry having already set entryFields and documentId; it merges the
          // metadata and writes the title info before any words arrive.
          appendFields(inMetadata);
          WordIndexBuilder builder = new WordIndexBuilder(inIndexDir);
          // The content index is named by a key derived from the source id, and that key is also
          // the returned path.
          String contentPath = encodeWord(inContent.getSourceId());
          builder.build(this, contentPath, iter, inContent);
          path = contentPath;
        }
        finally
        {
          // The source is released even when the build throws.
          inContent.release();
        }
      }
    }
    catch (Throwable e)
    {
      // Any failure, including cancellation, is logged and leaves path null; a disk-full
      // IOException also sets the flag that closeStore checks.
      checkDiskFull(e);
      if (IndexSupport.current().isLoggable())
        IndexSupport.logError("Error creating content index.", e);
    }

    IndexSupport.reportStage(14,
        new String[] { StringUtils.safeHash(inContent.getSourceId()), "content",
            String.valueOf(timer.elapsed()) });

    return path;
  }

  private String encodeWord(String word) throws UnsupportedEncodingException
  {
    return StringUtils.md5KeyUtf16(word);
  }

  private void allocateDocumentId() throws IOException
  {
    documentId = store.nextFreeId();
  }

  // Registers a new title entry in list 0 (archive) or list 1 (pending).
  void beginEntry(String inDocId, boolean inArchive) throws IOException
  {
    // Starts a fresh flush count, allocates a new id, and records the title in list 0 or list 1
    // before flushing words.
    pendingWrites = 0;
    allocateDocumentId();
    entryFields = new HashMap();
    entryFields.put("Path", inDocId);
    if (inArchive)
    {
      store.addTitle(0, documentId, entryFields);
    }
    else
    {
      store.addTitle(1, documentId, entryFields);
    }
    store.flushWords();
  }

  Set getPurgeIds() throws IOException
  {
    synchronized (monitor)
    {
      // Computed once and cached until clearPurgeIds; callers receive the cached set itself.
      if (purgeIds == null)
      {
        Set unpurge = store.getPurgeIds();
        purgeIds = new HashSet();

        // Every title id found in list 0 or list 1 is added unless the store exempts it.
        String titleIds[] = store.getTitleIds();
        for (int i = 0; i < titleIds.length; ++i)
        {
          // Put archived and pending titles that are not exempt on the purge list.
          Integer id = store.findTitleId(0, titleIds[i]);
          if (id != null && !unpurge.contains(id))
            purgeIds.add(id);

          id = store.findTitleId(1, titleIds[i]);
          if (id != null && !unpurge.contains(id))
            purgeIds.add(id);
        }
      }
      return purgeIds;
    }
  }

  void clearPurgeIds()
  {
    synchronized (monitor)
    {
      purgeIds = null;
    }
  }

  void appendFields(Map inFields) throws IOException
  {
    if (inFields != null)
      entryFields.putAll(inFields);
    // Writes the full, merged map under the current documentId.
    store.putTitleInfo(documentId, entryFields);
  }

  void commitEntry() throws IOException, IndexSupport.AbortedException
  {
    try
    {
      IndexSupport.current().throwIfAborted();
      // Taking the new title off the purge list keeps a later compaction from removing it.
      store.removeFromPurgeList(documentId);
      IndexSupport.current().throwIfAborted();
    }
    finally
    {
      // Per-entry state and the purge cache are cleared even if the abort check throws.
      documentId = null;
      entryFields = null;
      clearPurgeIds();
    }
  }

  // Iterators
  // ------------------------------------------------------------------------

  Iterator wordsIterator(String inWord) throws IOException
  {
    return store.wordEntries(inWord);
  }

  // Additions
  // -------------------------------------------------------------------------

  public void addWordRange(String inWord, int inNumWords, int inParagraphPos) throws IOException
  {
    // The entry is tagged with the current documentId, so this only works between beginEntry and
    // commitEntry.
    addWord(inWord, new IndexEntry(documentId, inNumWords, inParagraphPos));
  }

  // writes to Pending index
  public void addWord(String inWord, IndexEntry indexEntry) throws IOException
  {
    store.addWordEntry(inWord, indexEntry);
    pendingWrites += 1;

    // we need to flush this periodically, otherwise we'll be
    // collecting words without end, and crash with an OOM exception.
    if (pendingWrites >= flushThreshold)
    {
      // For example, the 400th add commits the pending words and restarts the count.
      store.commit();
      pendingWrites = 0;
    }
  }

  // Maintenance
  // -------------------------------------------------------------------------

  public void purgeWords() throws IndexSupport.AbortedException
  {
    Set purge = null;
    boolean needCompaction = false;

    try
    {
      open();
      try
      {
        IndexSupport.current().throwIfAborted();

        // Compaction needs both the "Needs compaction" flag and at least 20 titles added plus
        // purged, for example 12 added and 8 purged compacts while 12 and 7 do not; a missing
        // counter counts as 0.
        needCompaction = (store.getExtra("Needs compaction") != null);

        if (needCompaction)
        {
          Integer added = (Integer) store.getExtra("Titles added since compaction");
          if (added == null)
            added = new Integer(0);

          Integer purged = (Integer) store.getExtra("Titles purged since compaction");
          if (purged == null)
            purged = new Integer(0);

          // if 20 or more titles purged or added, recompact
          needCompaction = (added.intValue() + purged.intValue()) >= 20;
        }
        if (needCompaction)
        {
          // The purge set is read while the store is still open, because compact runs after it is
          // closed.
          purge = getPurgeIds();
        }
      }

      finally
      {
        if (needCompaction)
        {
          // Drops the cached purge set and the flush count so that later indexing starts fresh.
          clearPurgeIds();
          pendingWrites = 0;
        }
        closeStore();
      }

      if (needCompaction)
      {
        // Compaction runs on the closed store and is given the ids to drop.
        store.compact(purge);
      }

    }
    catch (IndexSupport.AbortedException e)
    {
      // Aborts are passed to the caller, while every other failure is only logged.
      throw e;
    }
    catch (Exception e)
    {
      if (IndexSupport.current().isLoggable())
      {
        IndexSupport.logError("Unable to purge words.", e);
      }
    }
  }

  // Utility
  // -------------------------------------------------------------------------

  public static class CancelledException extends Exception
  {
    private static final long serialVersionUID = 1L;
  }

}
