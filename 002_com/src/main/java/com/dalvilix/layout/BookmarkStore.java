/*
 * Keeps a book's annotations in a record file whose name is built from the title, with record 0 a
 * 64-byte header holding a file code, counts, a label record id, the random id and an update time.
 * Each annotation is one record holding its character and section ranges, flags, a version and the
 * ids of companion records for text, alternate text and triple bytes. The constructor checks or
 * rebuilds the header, getBookmarks reads annotations back, and addHighlight and saveAnnotation
 * merge or trim overlapping ones before writing new records. removeRecord deletes an annotation
 * with its companions, and updateHeader stores the label and counts.
 */
package com.dalvilix.layout;

import com.dalvilix.reader.core.format.mobi.annotation.AnnotationComparator;
import com.dalvilix.reader.core.format.mobi.annotation.AnnotationRecord;
import com.dalvilix.mobi.ByteReader;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.core.engine.storage.RecordFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class BookmarkStore extends BaseElement
{
  private final RecordFile recordStore;
  /**
   * Cached copy of record 0 that every header getter reads; the constructor always leaves it set,
   * either from the file or from recreate.
   */
  private byte[] header = null;

  public BookmarkStore(BookStore parent, String key, int randomId, String title)
  {
    StringBuilder sb = new StringBuilder();
    // Only the first 27 characters of a longer title are used, so a 40-character title yields its
    // first 27 characters followed by _PAR.
    if (title.length() > 27) {
      sb = sb.append(title.substring(0, 27));
    }
    else {
      sb = sb.append(title);
    }
    sb = sb.append("_PAR");

    this.recordStore = new RecordFile(parent, key, sb.toString(), "BPAR", 
      new AnnotationComparator());

    // An empty file, or one whose header fails isHeaderValid, is cleared and given a fresh header,
    // which drops any annotations it held.
    if (this.recordStore.size() <= 0) {
      recreate(randomId);
    }
    else if (!isHeaderValid(randomId))
      recreate(randomId);
  }

  public BookmarkStore(BookStore parent, String path, String key, int randomId)
  {
    // The value looked up for path becomes the record file key, and the argument named key is
    // passed on as the title.
    this(parent, parent.lookupValue(path), randomId, key);
  }

  /**
   * Loads record 0 into header, requires the fixed file code, pads a short header to 64 bytes and
   * writes it back, then compares the random id at offset 32. Any exception, such as a missing or
   * unreadable record, yields false so the constructor recreates the file.
   */
  private boolean isHeaderValid(int randomId) {
    try {
      this.header = this.recordStore.getRecordAt(0);
      ByteReader reader = new ByteReader(this.header, true);
      int fileCode = reader.readInt();
      if (fileCode != 1112555858) {
        Log.logIf(8, true, "Wrong file format");
        return false;
      }
      int headerLength = reader.readInt();
      // The length field counts the bytes after the first eight, as 56 plus 8 equals the 64 bytes
      // createHeader writes.
      if ((headerLength < 56) || (this.header.length < 64)) {
        // upgrade a short header by filling the missing tail with defaults
        byte[] defaults = createHeader(randomId);
        // Copies only as many stored bytes as the length field and the record allow; for a 48-byte
        // record whose field says 40, copyLength is 48 and bytes 48 to 63 come from the defaults.
        int copyLength = headerLength + 8 > this.header.length ? 
          this.header.length : headerLength + 8;
        byte[] newHeader = new byte[64];

        System.arraycopy(this.header, 0, newHeader, 0, copyLength);
        System.arraycopy(defaults, copyLength, newHeader, copyLength, 
          defaults.length - copyLength);
        this.header = newHeader;
        this.recordStore.setRecord(this.header, 0);
      }

      // Reads offset 32 of the possibly padded header; if the stored part ended at or before
      // offset 32, the id comes from the defaults and so equals randomId.
      int storedRandomId = getRandomId();
      if (storedRandomId != randomId) {
        Log.log(4, "Random ID doesn't match --> mbp recreated");
        return false;
      }

      return true;
    }
    catch (Exception e)
    {
      Log.logException(2, "Error in reading the .mbp file --> recreated", e);
    }
    return false;
  }

  /**
   * Scans from the last record down. end -1 accepts every record; otherwise a record needs
   * firstChar < end and lastChar >= start. Records with neither text nor note are skipped.
   */
  public SearchHit[] getBookmarks(int start, int end)
  {
    int j = 0;
    Vector res = new Vector();
    boolean wholeBook = end == -1;
    SearchHit[] tmp = null;
    try {
      j = this.recordStore.size();
      while (j > 0) {
        j--;
        AnnotationRecord an = new AnnotationRecord(this.recordStore.getRecordAt(j));
        // A hit must have a version that SearchHit.isValidMask accepts and, unless the whole book
        // is asked for, a range overlapping start to end.
        if ((SearchHit.isValidMask(an.getVersion())) && (
          (wholeBook) || ((an.getFirstChar() < end) && 
          (an.getLastChar() >= start)))) {
          // A hit keeps the record id rather than the scan position j; later reads and removals
          // find the record through getRecord with this id.
          int index = 
            this.recordStore.getRecordId(j);
          String selectedText = null;
          String note = null;
          int textRecord = an.getFirstIndex();
          // An index of -1 means the annotation has no such companion record.
          if (textRecord != -1) {
            selectedText = decodeText(this.recordStore.getRecord(textRecord));
          }
          int noteRecord = an.getSecondIndex();
          if (noteRecord != -1) {
            note = decodeText(this.recordStore.getRecord(noteRecord));
          }
          if ((selectedText != null) || (note != null)) {
            // The triple bytes come from a second read of the annotation record through
            // readNoteBytes.
            byte[] noteText = readNoteBytes(index);
            res.addElement(new SearchHit(index, an, selectedText, note, 
              noteText));
          }
        }
      }
    }
    catch (AnnotationRecord.InvalidAnnotationException e)
    {
    }
    catch (Exception e) {
      // Any other failure clears the file while keeping the random id from the current header, and
      // returns null; an invalid annotation record instead just ends the scan, and the hits found
      // so far are returned.
      int bookRand = getRandomId();
      Log.logException(2, "Error in the bookmark part of the .mbp file --> recreated", 
        e);
      Log.logIf(8, bookRand == 0, "real random ID of the book ?");
      recreate(bookRand);
      return null;
    }

    // Hits were gathered from the last record down, so filling the array from the end of res
    // restores record order; matches at records 1, 2 and 3 give res 3, 2, 1 and an array 1, 2, 3.
    int realSize = res.size();
    tmp = new SearchHit[realSize];
    for (int i = 0; i < realSize; i++) {
      tmp[i] = ((SearchHit)res.elementAt(realSize - 1 - i));
    }
    return tmp;
  }

  public byte[] getLabelBytes()
  {
    // Offset 20 holds the label record id, -1 in a fresh header until updateHeader adds a label.
    int index = ByteReader.readIntAt(this.header, 20, true);
    if (index != -1) {
      return this.recordStore.getRecord(index);
    }
    return null;
  }

  public int getRecordCount()
  {
    // Returns offset 12, where updateHeader writes annotationCount; a fresh header holds 0.
    return ByteReader.readIntAt(this.header, 12, true);
  }

  public int getFirstIndex()
  {
    // Returns offset 16, where updateHeader writes labelRecordCount; a fresh header holds 1.
    return ByteReader.readIntAt(this.header, 16, true);
  }

  public int getRandomId()
  {
    return ByteReader.readIntAt(this.header, 32, true);
  }

  // Builds the 64-byte default .mbp header; the random id sits at offset 32.
  private byte[] createHeader(int randomId)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(1112555858);
      dos.writeInt(56);
      dos.writeInt(-1);
      dos.writeInt(0);
      dos.writeInt(1);
      dos.writeInt(-1);
      dos.writeInt(-1);
      dos.writeInt(127);
      dos.writeInt(randomId);
      // Offset 36 holds the current minute count plus a constant, XORed with a second constant;
      // updateHeader writes the same form.
      dos.writeInt((int)(System.currentTimeMillis() / 60000L) + 12241610 ^ 
        -559038737);
      dos.writeInt(-1);
      dos.writeInt(-1);
      dos.writeInt(-1);
      dos.writeInt(-1);
      dos.writeInt(0);
      dos.writeInt(0);
    }
    catch (IOException ioe) {
      Log.logException(8, "Write error", ioe);
    }
    byte[] result = baos.toByteArray();
    // A length other than 64 is only logged, and the bytes are returned anyway.
    Log.logIf(8, result.length != 64, "bad MBP File implementation");
    return result;
  }

  /**
   * Removes every record and adds a fresh header as the only one, so all annotations are lost.
   */
  private void recreate(int randomId) {
    this.recordStore.clear();
    this.header = createHeader(randomId);
    this.recordStore.addRecord(this.header);
  }

  public SearchHit addHighlight(int firstChar, int lastChar, int firstSect, 
    int lastSect, String text, byte[] triplesBytes, int color)
  {
    // Packs the colour's three low bytes in reverse order into the top three bytes, with 0xF in
    // the low nibble; colour 0x123456 gives flags 0x5634120F.
    int flags = 0 
      | 0xF 
      | 
      (
      color & 0xFF) << 24 | 
      (
      color & 0xFF00) << 8 | 
      (
      color & 0xFF0000) >>> 8;

    // Only existing version 4 hits that overlap the new range are adjusted; hits of other versions
    // are left alone.
    SearchHit[] existingHits = getBookmarks(firstChar, lastChar);
    for (int i = 0; existingHits != null && i < existingHits.length; i++) {
      if (existingHits[i].getVersion() != 4)
        continue;
      int newFirstChar;
      int newLastChar;
      // True only for a partial overlap, where neither range contains the other; when one contains
      // the other, the old hit is simply removed and the new one replaces it.
      if (((existingHits[i].getFirstChar() > firstChar) || 
        (existingHits[i].getLastChar() < lastChar)) && 
        ((existingHits[i].getFirstChar() < firstChar) || 
        (existingHits[i].getLastChar() > lastChar))) {
        // Same colour: the new range grows to cover the old one and the texts are joined; new 10
        // to 20 with old 15 to 30 becomes 10 to 30 with the new text first.
        if (existingHits[i].getColor() == color)
        {
          if (existingHits[i].getFirstChar() > firstChar) {
            lastChar = existingHits[i].getLastChar();
            text = text + existingHits[i].getText();
          }
          else {
            firstChar = existingHits[i].getFirstChar();
            text = existingHits[i].getText() + text;
          }

          removeAnnotation(existingHits[i]);
        }
        else
        {
          // Different colour: the old hit is saved again, trimmed to the part outside the new
          // range, then removed; old 15 to 30 against new 10 to 20 becomes 20 to 30, and old 5 to
          // 15 becomes 5 to 10.
          if (existingHits[i].getFirstChar() > firstChar) {
            newFirstChar = lastChar;
            newLastChar = existingHits[i].getLastChar();
          }
          else {
            newFirstChar = existingHits[i].getFirstChar();
            newLastChar = firstChar;
          }

          saveAnnotation(newFirstChar, newLastChar, 
            existingHits[i].getFirstSection(), existingHits[i].getLastSection(), 
            existingHits[i].getText(), null, 
            getNoteBytes(existingHits[i]), existingHits[i]
            .getFlags(), 4);

          removeAnnotation(existingHits[i]);
        }

      }
      else
        removeAnnotation(existingHits[i]);
    }

    // Version 4 skips the overlap loop in saveAnnotation, so all overlap handling for highlights
    // happens above.
    return saveAnnotation(firstChar, lastChar, firstSect, lastSect, text, null, 
      triplesBytes, flags, 4);
  }

  /**
   * Handles overlaps by version, then writes the companion records and the annotation record and
   * saves, returning null on any failure. Version 1 drops existing version 1 entries with exactly
   * the same range, version 2 merges or trims partial overlaps by flags as addHighlight does by
   * colour, and any other version leaves existing hits untouched.
   */
  private SearchHit saveAnnotation(int firstChar, int lastChar, int firstSect, 
    int lastSect, String text, String alternateText, byte[] triplesBytes, 
    int flags, int version) {
    SearchHit[] existingHits = null;
    int textRecord = -1;
    int alternateTextRecord = -1;
    if (version == 1) {
      // The end is widened by one so an entry starting exactly at lastChar, such as a same-range
      // entry whose firstChar equals lastChar, still overlaps.
      existingHits = getBookmarks(firstChar, lastChar + 1);
    }
    else
    {
      existingHits = getBookmarks(firstChar, lastChar);
    }
    for (int i = 0; existingHits != null && i < existingHits.length; i++) {
      if ((version == 1) && 
        (version == existingHits[i]
        .getVersion())) {
        if ((existingHits[i].getFirstChar() != firstChar) || 
          (existingHits[i].getLastChar() != lastChar))
          continue;
        removeAnnotation(existingHits[i]); continue;
      }

      if ((version != 2) || 
        (version != existingHits[i].getVersion()))
      {
        continue;
      }

      int newFirstChar;
      int newLastChar;
      if (((existingHits[i].getFirstChar() > firstChar) || 
        (existingHits[i].getLastChar() < lastChar)) && 
        ((existingHits[i].getFirstChar() < firstChar) || 
        (existingHits[i].getLastChar() > lastChar))) {
        // Merging needs identical flags; otherwise the old entry is trimmed and saved again with
        // its own version and alternate text.
        if (existingHits[i].getFlags() == flags)
        {
          if (existingHits[i].getFirstChar() > firstChar) {
            lastChar = existingHits[i].getLastChar();
            text = text + existingHits[i].getText();
          }
          else {
            firstChar = existingHits[i].getFirstChar();
            text = existingHits[i].getText() + text;
          }

          removeAnnotation(existingHits[i]);
        }
        else
        {
          if (existingHits[i].getFirstChar() > firstChar) {
            newFirstChar = lastChar;
            newLastChar = existingHits[i].getLastChar();
          }
          else {
            newFirstChar = existingHits[i].getFirstChar();
            newLastChar = firstChar;
          }

          saveAnnotation(newFirstChar, newLastChar, 
            existingHits[i].getFirstSection(), existingHits[i].getLastSection(), 
            existingHits[i].getText(), 
            existingHits[i].getAltText(), 
            getNoteBytes(existingHits[i]), existingHits[i]
            .getFlags(), existingHits[i]
            .getVersion());

          removeAnnotation(existingHits[i]);
        }

      }
      else
        removeAnnotation(existingHits[i]);
    }

    byte[] textBytes = null;
    if (text != null) {
      textBytes = encodeText(text);
    }

    byte[] alternateTextBytes = null;
    if (alternateText != null) {
      alternateTextBytes = encodeText(alternateText);
    }

    // Nothing is written if encoding failed, if both texts are null, or if triplesBytes is null.
    if (((alternateText != null) && 
      (alternateTextBytes == null)) || (
      (text != null) && 
      (textBytes == null)) || (
      (alternateText == null) && (text == null)) || 
      (triplesBytes == null))
    {
      Log.log(8, "Incomplete information in order to save this annotation");
      return null;
    }

    // Companion records are added first so their ids can be stored in the annotation record, which
    // is added last.
    int triplesRecord = this.recordStore.addRecord(triplesBytes);
    AnnotationRecord an = new AnnotationRecord(firstChar, lastChar, 
      firstSect, lastSect, flags, version);

    an.setThirdIndex(triplesRecord);

    if (text != null) {
      textRecord = this.recordStore.addRecord(textBytes);
      an.setFirstIndex(textRecord);
    }

    if (alternateText != null) {
      alternateTextRecord = this.recordStore.addRecord(alternateTextBytes);
      an.setSecondIndex(alternateTextRecord);
    }

    byte[] anBytes = an.toBytes();

    // If the record cannot be serialized, the companion records just added are deleted again.
    if (anBytes == null) {
      Log.log(8, "annotationToSave must not be null");
      this.recordStore.deleteRecord(triplesRecord);
      if (alternateTextRecord > 0) {
        this.recordStore.deleteRecord(alternateTextRecord);
      }
      if (textRecord > 0) {
        this.recordStore.deleteRecord(textRecord);
      }
      return null;
    }
    int index = this.recordStore.addRecord(anBytes);
    // A failed save also deletes the annotation record, removing every record this call added.
    if (!this.recordStore.save()) {
      Log.log(8, "Add annotation: File save error");
      this.recordStore.deleteRecord(triplesRecord);
      if (alternateTextRecord > 0) {
        this.recordStore.deleteRecord(alternateTextRecord);
      }
      if (textRecord > 0) {
        this.recordStore.deleteRecord(textRecord);
      }

      this.recordStore.deleteRecord(index);
      return null;
    }

    // The returned hit carries the annotation record's id, which removeAnnotation needs later.
    return new SearchHit(index, an, text, alternateText, triplesBytes);
  }

  public boolean removeAnnotation(SearchHit annotation) {
    int index = annotation.getIndex();
    return removeRecord(index);
  }

  /**
   * Reads the annotation record by id, deletes each of its seven companion records whose index is
   * not -1, then the record itself. On an exception it logs and returns false, and deletions done
   * before the failure stay done.
   */
  boolean removeRecord(int index) {
    AnnotationRecord an = null;
    try {
      an = new AnnotationRecord(this.recordStore.getRecord(index));
      int indexToRemove = an.getFirstIndex();
      if (indexToRemove != -1) {
        this.recordStore.deleteRecord(indexToRemove);
      }
      indexToRemove = an.getSecondIndex();
      if (indexToRemove != -1) {
        this.recordStore.deleteRecord(indexToRemove);
      }
      indexToRemove = an.getThirdIndex();
      if (indexToRemove != -1) {
        this.recordStore.deleteRecord(indexToRemove);
      }
      indexToRemove = an.getFourthIndex();
      if (indexToRemove != -1) {
        this.recordStore.deleteRecord(indexToRemove);
      }
      indexToRemove = an.getFifthIndex();
      if (indexToRemove != -1) {
        this.recordStore.deleteRecord(indexToRemove);
      }
      indexToRemove = an.getSixthIndex();
      if (indexToRemove != -1) {
        this.recordStore.deleteRecord(indexToRemove);
      }
      indexToRemove = an.getSeventhIndex();
      if (indexToRemove != -1) {
        this.recordStore.deleteRecord(indexToRemove);
      }

      this.recordStore.deleteRecord(index);

      return true;
    }
    catch (Exception e)
    {
      Log.logException(8, "error in deleting bookmark", e);
    }return false;
  }

  public byte[] getNoteBytes(SearchHit oldSelection)
  {
    return readNoteBytes(oldSelection.getIndex());
  }

  /**
   * Returns the companion record at the annotation's third index, which saveAnnotation fills with
   * the triple bytes, or null if the annotation record cannot be read.
   */
  private byte[] readNoteBytes(int index) {
    AnnotationRecord annotationRecord = null;
    try {
      annotationRecord = new AnnotationRecord(this.recordStore.getRecord(index));
    } catch (Exception e) {
      Log.log(8, "why read error ?");
      return null;
    }
    int position = annotationRecord.getThirdIndex();
    return this.recordStore.getRecord(position);
  }

  /**
   * Expects the layout encodeText writes, a fixed 4-byte code, a 4-byte data length and the
   * characters as UTF-16; a wrong code throws, which getBookmarks treats as a damaged file.
   */
  private static String decodeText(byte[] noteBytes)
    throws IOException
  {
    ByteReader reader = new ByteReader(noteBytes, true);
    if (reader.readInt() != 1145132097) {
      throw new IOException("record not good formated");
    }
    int stringLength = reader.readInt();

    return reader.readUtf16String(stringLength);
  }

  /**
   * Writes the code, the byte length of the data and each char as two bytes, so "Hi" gives a
   * length field of 4 and 12 bytes in all; an IOException leaves the result null.
   */
  private static byte[] encodeText(String note)
  {
    byte[] result = null;
    int length = note.length();
    int dataLength = length * 2;
    ByteArrayOutputStream baos = new ByteArrayOutputStream(dataLength + 8);
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(1145132097);
      dos.writeInt(dataLength);
      for (int i = 0; i < length; i++) {
        dos.writeChar(note.charAt(i));
      }
      result = baos.toByteArray();
      Log.logIf(8, result.length != dataLength + 8, "Size ERROR");
    }
    catch (IOException ioe) {
      Log.logException(8, "Write error", ioe);
    }
    return result;
  }

  /**
   * With a null label it only saves. Otherwise it changes the cached header in place: the label
   * replaces its existing record or is added with its id written at offset 20, the counts go to
   * offsets 12 and 16, the update time to offset 36, and the file is saved.
   */
  public boolean updateHeader(int annotationCount, int labelRecordCount, byte[] label)
  {
    if (label == null) {
      return this.recordStore.save();
    }
    int recordCount = this.recordStore.size();
    // An empty file is only logged, and the update goes on.
    if (recordCount <= 0) {
      Log.log(8, "must not be!!");
    }
    int ind = ByteReader.readIntAt(this.header, 20, true);
    if (ind != -1)
      this.recordStore.setRecord(label, ind);
    else {
      ind = this.recordStore.addRecord(label);
      ByteReader.writeIntAt(this.header, 20, true, ind);
    }

    ByteReader.writeIntAt(this.header, 12, true, 
      annotationCount);
    ByteReader.writeIntAt(this.header, 16, true, 
      labelRecordCount);

    int lastUpdate = (int)(System.currentTimeMillis() / 60000L);
    ByteReader.writeIntAt(this.header, 36, true, 
      lastUpdate + 12241610 ^ -559038737);

    return this.recordStore.save();
  }
}
