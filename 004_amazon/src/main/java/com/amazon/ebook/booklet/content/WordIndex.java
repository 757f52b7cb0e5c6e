/*
 * Builds and queries a full-text word index kept in an IndexStore. Indexing runs indexDocument,
 * then beginDocument (allocates a doc id, stores the path and commits), then indexContent (stores
 * attributes and passes this index and the segment's content to a ContentWriter), then endDocument
 * (finishes the document and clears per-document state). The fields docId, attributes and
 * pendingWrites hold that per-document state, so addPosition, addWordEntry and putAttributes
 * belong between begin and end. A query reopens the store, groups each word's lines by document
 * and closes the store again. compact reads counters kept as store properties and purges stale ids
 * once enough titles have changed.
 */
package com.amazon.ebook.booklet.content;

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
 * Full text index builder.
 */
public class WordIndex {
  /**
   * Number of word entries to add before the store is flushed.
   */
  static int flushInterval = 400;
  /**
   * Full-text search index.
   */
  public IndexStore store;
  /**
   * Id of the document being indexed; set by beginDocument through allocateDocId and set back to
   * null by endDocument.
   */
  private Integer docId;
  /**
   * Attribute map of the current document, starting with only "Path"; putAttributes merges further
   * entries into it before storing the whole map.
   */
  private Map attributes;
  /**
   * Cache built lazily by getStaleIds under lock and dropped by clearStaleIds; null means the next
   * call rebuilds it.
   */
  private Set staleIds;
  private Object lock = new Object();
  /**
   * Number of addWordEntry calls since the last store flush; reset for each new document and when
   * compaction goes ahead.
   */
  private int pendingWrites = 0;
  /**
   * Indicates the disk is full.
   */
  private boolean diskFull;

  /**
   * Thrown by indexContent when the segment reports cancellation; it is caught there along with
   * every other Throwable, so it only ends that document's content indexing.
   */
  public static class AbortException extends Exception {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Instantiate an indexer for the given directory.
   *
   * @param indexDir directory to store the index.
   */
  public WordIndex(String indexDir) {
    this(new IndexStore(indexDir));
  }

  /**
   * Instantiate an indexer over the given store.
   *
   * @param store the database to build.
   */
  WordIndex(IndexStore store) {
    this.store = store;
  }

  /**
   * Reopen a flushed index file for reading.
   */
  private void reopenStore() throws IOException {
    // Clearing diskFull before opening means a later close error is rethrown again, until
    // noteFailure sees a new "No space left on device" failure.
    diskFull = false;
    store.open();
  }

  /**
   * Close the index.
   *
   * @throws IOException when unable to close the index due to IO errors.
   */
  public void close() throws IOException {
    try {
      store.close();
    } catch (IOException e) {
      // Once noteFailure has marked the disk as full, a failing close is swallowed instead of
      // being rethrown.
      if (!diskFull) {
        throw e;
      }
    }
  }

  /**
   * Locate documents that contain matches in the index.
   *
   * @param results   the results returned in this sink
   * @param words     the set of words to match; all words in this collection
   *                  must be present in each hit.
   * @param fileNames the files to search, null to search all files
   * @param subbooks  list of subbook directories whose indexes are searched as well
   */
  public void collectMatches(ResultSink results, Collection words, Set fileNames,
                      String[] subbooks) {
    // Reopen the store for every query.
    try {
      reopenStore();
    } catch (IOException e) {
      Log.error("Unable to open MasterIndex.", e);
      return;
    }
    try {
      //fileId -> [lines]
      Map fileLines = new HashMap();
      // For every query word, each Line the store returns is appended to the list for its
      // document, so a document's list grows by one per matching line.
      for (Object word1 : words) {
        String word = (String) word1;
        Iterator i = wordIterator(word);
        while (i.hasNext()) {
          Line line = (Line) i.next();
          if (!fileLines.containsKey(line.docId)) {
            fileLines.put(line.docId, new ArrayList());
          }
          List fileLineList = (List) fileLines.get(line.docId);
          fileLineList.add(line);
        }
      }
      for (Object o : fileLines.entrySet()) {
        Map.Entry fileLineEntry = (Map.Entry) o;
        Line[] matchingLines = (Line[]) ((List) fileLineEntry.getValue())
                                       .toArray(new Line[0]);
        // A document counts as a hit only when it has as many lines as there are words; e.g. for
        // {"sea", "ship"} a document with one line for each word has 2 lines and passes, while one
        // with only "sea" has 1 and is skipped.
        if (matchingLines.length == words.size()) {
          Integer fileId = (Integer) fileLineEntry.getKey();
          Map fileAttrs = store.getAttributes(fileId);
          if (fileAttrs != null) {
            String fileName = (String) fileAttrs.get("Path");
            // With a file filter, documents whose path is not in it are skipped; a null filter
            // keeps every file.
            if (fileNames != null && !fileNames.contains(fileName)) {
              continue;
            }
            // Documents without "Metadata Positions" get their lines added as matches on a
            // ContentSection; an existing section is filled only when it has no matches yet, so
            // matches already added from an earlier index are kept as they are.
            if (!hasMetadataPositions(fileAttrs)) {
              ContentSection s = results.get(fileName);
              if (s == null) {
                s = results.create(fileName, this, null);
                results.put(fileName, s);
                s.addMatches(fileAttrs, matchingLines);
              } else {
                // An existing section without matches is filled in now.
                if (s.matchCount() == 0) {
                  s.setIndex(this);
                  s.addMatches(fileAttrs, matchingLines);
                }
              }
              continue;
            }
            // Documents with metadata positions instead yield the metadata words common to all
            // their matching lines; if no word is common, nothing is added.
            String[] matchingWords = intersectWords(fileAttrs, matchingLines);
            if (matchingWords.length > 0) {
              if (results.contains(fileName)) {
                results.get(fileName).addWords(matchingWords);
              }
              else {
                results.put(fileName,
                                results.create(fileName, this, matchingWords));
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      Log.error("Unable to read indexes.", ex);
    } finally {
      // Closing here pairs with reopenStore at the start, so the store is closed again whether or
      // not reading failed.
      try {
        close();
      } catch (IOException e) {
        Log.error("Unable to close MasterIndexFile.", e);
      }
    }
    // Subbook indexes are searched after the main store is closed, each as its own WordIndex under
    // "<subbook>/Index" and adding into the same results; passing null for their subbooks stops
    // further nesting.
    if (subbooks != null) {
      for (int i = 0; i < subbooks.length; ++i) {
        WordIndex nearIndex = new WordIndex(subbooks[i] + File.separator + "Index");
        nearIndex.collectMatches(results, words, fileNames, null);
      }
    }
  }

  private boolean hasMetadataPositions(Map fileAttrs) {
    return fileAttrs.containsKey("Metadata Positions");
  }

  /**
   * Collects the metadata entries from line.start to line.start + count - 1; e.g. start 3 and
   * count 2 give entries 3 and 4, with equal entries collapsed by the set.
   */
  private Set positionsToWords(List metadata, Line line) {
    Set result = new HashSet();
    for (int i = 0; i < line.count; i++) {
      result.add(metadata.get(line.start + i));
    }
    return result;
  }

  /**
   * Starts from the first line's words and keeps only those also found for each later line;
   * collectMatches only calls this with at least one line, since a document's list is created when
   * its first line is added.
   */
  private String[] intersectWords(Map fileAttrs, Line[] lines) {
    List metadata = (List) fileAttrs.get("Metadata Positions");
    String[] emptyWords = new String[0];
    Set matchingWords = positionsToWords(metadata, lines[0]);
    if (lines.length > 1) {
      for (int i = 1; i < lines.length; i++) {
        Set positionStrings = positionsToWords(metadata, lines[i]);
        matchingWords.retainAll(positionStrings);
      }
    }
    return (String[]) matchingWords.toArray(emptyWords);
  }

  /**
   * Reads each line's positions from the PositionIndex, then walks one cursor per line, recording
   * the lowest front position each time all the cursors' front positions lie within windowSize of
   * each other.
   */
  int[] findNearbyPositions(Map fileAttrs, Line[] lines) {
    PositionCursor result = new PositionCursor();
    int minPosition = ((Integer) fileAttrs.get("Min Position")).intValue();
    int maxPosition = ((Integer) fileAttrs.get("Max Position")).intValue();
    int totalWords = ((Integer) fileAttrs.get("Number of Words Indexed"))
                             .intValue();
    // Four times the average gap between indexed words, scaled by the line count; e.g. 2 lines,
    // positions 100 to 1099 and 500 words give 4 * 2 * 1000 / 500 = 16. Multiplying before the
    // integer division keeps the fraction; a word count of zero throws ArithmeticException.
    int windowSize = 4 * lines.length * (maxPosition - minPosition + 1) /
            totalWords;
    PositionCursor[] cursors = new PositionCursor[lines.length];
    PositionIndex idx = new PositionIndex(store.getDirectory(), fileAttrs);
    PositionCursor stars;
    try {
      stars = new PositionCursor(idx.emptyPositions());
      for (int posIndex = 0; posIndex < lines.length; posIndex++) {
        cursors[posIndex] = new PositionCursor(idx.getPositions(lines[posIndex]));
      }
    } finally {
      // The position file is closed as soon as all positions are in the cursors, even if reading
      // threw.
      idx.close();
    }
    if (stars == null) {
      stars = new PositionCursor(0);
    }
    while (true) {
      // Find the range spanned by the cursors
      int startSearch = cursors[0].get(0);
      int endSearch = startSearch;
      for (int posIndex = 1; posIndex < cursors.length; posIndex++) {
        int pos = cursors[posIndex].get(0);
        if (startSearch > pos) {
          startSearch = pos;
        }
        if (endSearch < pos) {
          endSearch = pos;
        }
      }
      int advanceTo;
      // If the spread exceeds the window, advancing to endSearch - windowSize drops positions that
      // cannot share a window with the furthest cursor; e.g. fronts 10 and 50 with window 16
      // advance to 34.
      if (endSearch - startSearch <= windowSize) {
        // Skip the stars at or before the start of the window
        while (!stars.isEmpty() &&
                    stars.get(0) <= startSearch) {
          stars.remove(0);
        }
        // After a recorded window the cursors skip past startSearch + window, at least 1 so a zero
        // window still moves forward; e.g. start 40 and window 16 drop positions below 56. A star
        // lying before endSearch instead suppresses the window and the cursors advance to that
        // star.
        advanceTo = startSearch + Math.max(windowSize, 1);
        if (!stars.isEmpty()
                    && endSearch > stars.get(0)) {
          if (!stars.isEmpty()) {
            advanceTo = stars.get(0);
          }
        } else {
          result.add(startSearch);
        }
      } else {
        advanceTo = endSearch - windowSize;
      }
      // Advance the cursors that are behind; stop when one runs out.
      for (int posIndex = 0; posIndex < cursors.length; posIndex++) {
        PositionCursor cursor = cursors[posIndex];
        while (cursor.get(0) < advanceTo) {
          cursor.remove(0);
          if (cursor.isEmpty()) {
            return result.toArray();
          }
        }
      }
    }
  }

  /**
   * Reopen the index store.
   *
   * @throws IOException when the store cannot be opened.
   */
  public void flush() throws IOException {
    reopenStore();
  }

  public void closeQuietly() {
    try {
      close();
    } catch (IOException e) {
      if (Log.get().isEnabled())
        Log.error("Error closing index.", e);
    }
  }

  public String indexDocument(
          Segment segment, Map attributes, String positionsPath)
          throws Log.CancelledException, IOException {
    String key = null;
    // A cancellation raised here stops before anything is written for this document.
    Log.get().checkCancelled();
    store.markPath(1, segment.getPath());
    beginDocument(segment.getPath(), false);
    key = indexContent(segment, attributes, positionsPath);
    // indexContent catches every Throwable itself, so endDocument runs after it; the returned key
    // is null when content indexing failed or the segment had no content iterator.
    endDocument();
    return key;
  }

  void noteFailure(Throwable throwable) {
    // Only an IOException whose message begins with "No space left on device" sets diskFull; any
    // other failure leaves it as it was.
    if ((throwable instanceof IOException) &&
                throwable.getMessage() != null &&
                throwable.getMessage().startsWith("No space left on device"))
      diskFull = true;
  }

  String indexContent(
          Segment segment, Map metadata, String positionsPath) {
    String key = null;
    Log.event(15, new String[]{
            StringUtils.safeHash(segment.getPath()), "content"});
    Timer timer = new Timer();
    try {
      Iterator indexable = segment.contentIterator();
      // Checked after the iterator is obtained; the AbortException lands in the catch below, is
      // logged, and null is returned.
      if (segment.isCancelled())
        throw new WordIndex.AbortException();
      if (indexable != null) {
        try {
          putAttributes(metadata);
          ContentWriter contentWriter = new ContentWriter(positionsPath);
          String encodedKey = encodeKey(segment.getPath());
          contentWriter.write(this, encodedKey, indexable, segment);
          key = encodedKey;
        } finally {
          // The segment is released even when writing fails, but only when contentIterator
          // returned non-null.
          segment.release();
        }
      }
    } catch (Throwable t) {
      noteFailure(t);
      if (Log.get().isEnabled())
        Log.error("Error creating content index.", t);
    }
    // The end event with the elapsed time is logged whether indexing succeeded or not.
    Log.event(14, new String[]{
            StringUtils.safeHash(segment.getPath()),
            "content",
            String.valueOf(timer.elapsed())});
    return key;
  }

  private String encodeKey(String url)
          throws UnsupportedEncodingException {
    return StringUtils.md5KeyUtf16(url);
  }

  private void allocateDocId() throws IOException {
    docId = store.nextDocId();
  }

  void beginDocument(String url, boolean isTentative) throws IOException {
    // Resets per-document state; isTentative chooses 0 or 1 as the first argument to addDocument,
    // and the commit happens before any content is written.
    pendingWrites = 0;
    allocateDocId();
    attributes = new HashMap();
    attributes.put("Path", url);
    if (isTentative)
      store.addDocument(0, docId, attributes);
    else
      store.addDocument(1, docId, attributes);
    store.commit();
  }

  Set getStaleIds() throws IOException {
    synchronized (lock) {
      // Built on the first call: for every stored path, the ids found under both 0 and 1 are
      // gathered unless store.getReservedIds contains them. The set stays cached until
      // clearStaleIds, which endDocument and compact call.
      if (staleIds == null) {
        Set mtScheduled = store.getReservedIds();
        staleIds = new HashSet();
        String[] urls = store.getPaths();
        for (int i = 0; i < urls.length; ++i) {
          Integer bookId = store.getDocId(0, urls[i]);
          if (bookId != null) {
            if (!mtScheduled.contains(bookId)) {
              staleIds.add(bookId);
            }
          }
          bookId = store.getDocId(1, urls[i]);
          if (bookId != null) {
            if (!mtScheduled.contains(bookId)) {
              staleIds.add(bookId);
            }
          }
        }
      }
      return staleIds;
    }
  }

  void clearStaleIds() {
    synchronized (lock) {
      staleIds = null;
    }
  }

  /**
   * Needs beginDocument first, which creates the attribute map and allocates docId.
   */
  void putAttributes(Map attr) throws IOException {
    if (attr != null)
      attributes.putAll(attr);
    store.putAttributes(docId, attributes);
  }

  void endDocument() throws IOException, Log.CancelledException {
    try {
      Log.get().checkCancelled();
      store.finishDocument(docId);
      Log.get().checkCancelled();
    } finally {
      // Cleared even when finishing fails or is cancelled, so the next document starts fresh; the
      // stale id cache is dropped because the set of documents has changed.
      docId = null;
      attributes = null;
      clearStaleIds();
    }
  }

  /**
   * Get an iterator through all the lines for each word in the index.
   *
   * @return the matching lines.
   */
  Iterator wordIterator(String word) throws IOException {
    return store.getLines(word);
  }

  /**
   * Add a position in the position index for the current document.
   *
   * @param word the word
   * @throws IOException when the entry cannot be written.
   */
  public void addPosition(String word, int position, int length)
          throws IOException {
    Line line = new Line(docId, position, length);
    addWordEntry(word, line);
  }

  /**
   * Add an entry in the word index.
   *
   * @param word the word to index.
   * @param line the entry in the index.
   * @throws java.io.IOException when the entry cannot be written.
   */
  public void addWordEntry(String word, Line line) throws IOException {
    // The store is flushed every flushInterval entries; with 400, the 400th call flushes and
    // resets the count, and the 401st starts again at 1.
    store.addLine(word, line);
    pendingWrites++;
    if (pendingWrites >= flushInterval) {
      store.flush();
      pendingWrites = 0;
    }
  }

  public void compact() throws Log.CancelledException {
    try {
      Set torchIDs = null;
      boolean needsIx = false;
      // Compaction needs the "Needs compaction" property set and titles added plus purged since
      // compaction totalling at least 20; missing counters count as 0, so 15 added and 4 purged
      // (19) skips while 15 and 5 compacts.
      reopenStore();
      try {
        Log.get().checkCancelled();
        Object obj = store.getProperty("Needs compaction");
        needsIx = obj != null;
        if (needsIx) {
          obj = store.getProperty("Titles added since compaction");
          if (obj == null)
            obj = new Integer(0);
          Integer titlesAdded = (Integer) obj;
          obj = store.getProperty("Titles purged since compaction");
          if (obj == null)
            obj = new Integer(0);
          Integer titlesPurged = (Integer) obj;
          needsIx = titlesAdded.intValue() + titlesPurged.intValue() >= 20;
        }
        if (needsIx)
          torchIDs = getStaleIds();
      } finally {
        // The cache and pending count are reset only when compaction goes ahead; the store is
        // closed first and the stale ids gathered while it was open are then passed to purge.
        if (needsIx) {
          clearStaleIds();
          pendingWrites = 0;
        }
        close();
      }
      if (needsIx) {
        store.purge(torchIDs);
      }
    } catch (Log.CancelledException e) {
      throw e;
    }
    catch (Exception e) {
      if (Log.get().isEnabled())
        Log.error("Unable to purge words.", e);
    }
  }
}
