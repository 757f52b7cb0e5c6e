package com.amazon.ebook.booklet.index;

import com.amazon.ebook.booklet.content.StringUtils;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

// Reads and writes the positions file of a word index.
class PositionFile
{
  /**
   * Only one of reader and out is set, depending on the constructor used.
   */
  private PositionReader reader;
  private OutputStream out;
  private byte buffer[];
  private int minPosition = 0;
  private int entryWidth = -1;
  private int firstPos;
  private int wordCount;
  private int readPos;

  // opens a positions file for writing; factor=path inSeek=minPosition
  PositionFile(String inFactor, int inSeek) throws IOException
  {

    out = IndexSupport.files().openOutput(inFactor);
    out = new BufferedOutputStream(out, 4096);
    // Four bytes, the widest entry the header writes.
    buffer = new byte[4];

    minPosition = inSeek;
  }

  // encodes inValue into inWidth bytes and writes them
  private int writeInt(int inValue, int inWidth) throws IOException
  {
    StringUtils.intToBytes(inValue, buffer, 0, inWidth);
    out.write(buffer, 0, inWidth);
    return inWidth;
  }

  // Writes the header followed by all positions taken from inSpool.
  void writePositions(int inEntryWidth, int[] inPositions, IntSpool inSpool)
      throws IOException, IndexSupport.AbortedException
  {

    entryWidth = inEntryWidth;

    int firstOffset = 0;

    // write entry width
    firstOffset += writeInt(inEntryWidth, 1);

    int secondOffset = firstOffset;
    // The positions start at 13, right after the 1-byte width and three 4-byte fields (1 + 20 -
    // 8).
    int transferNameOffset = secondOffset + 20;
    int fixmeOffHeadSize = transferNameOffset - 8; // first position starts right after the header

    // write offset of positions
    writeInt(fixmeOffHeadSize, 4);
    // write position count
    writeInt(inSpool.size(), 4);

    // offset end of positions
    writeInt((fixmeOffHeadSize + inSpool.size() * (inEntryWidth)), 4);

    // write positions
    IndexSupport.current().throwIfAborted();
    // Relies on next shrinking the spool; otherwise this loop does not end.
    while (inSpool.size() > 0) // until spool is completed
    {
      writePosition(inSpool.next());
    }
    IndexSupport.current().throwIfAborted();
  }

  // write to position file
  void writePosition(int inPosition) throws IOException
  {
    // positions are stored relative to the minimum position
    int offset = inPosition - minPosition;

    writeInt(offset, entryWidth);
  }

  // opens an existing positions file for reading
  PositionFile(String inFactor, Map inSeek)
  {

    minPosition = ((Integer) inSeek.get("Min Position")).intValue();
    String path = inFactor + File.separator + (String) inSeek.get("Index Filename"); // path + filename
    try
    {
      // open existing file
      reader = new PositionReader(path, "r", 4096);

      // read entry width (how many bytes per number)
      entryWidth = reader.readWidth();
      // Each position is read as entryWidth bytes.
      buffer = new byte[entryWidth];

      // get offsets
      firstPos = reader.readInt();
      wordCount = reader.readInt();
      readPos = reader.readInt();
    }
    catch (Exception ieee)
    {
      // probably corrupted cache. continue gracefully.
      IndexSupport.logError("Unable to open positions file: " + path, ieee);
      // On failure the reader is closed and later reads fail and return an empty array.
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException ioe)
        {
          reader = null;
        }
      }
    }
  }

  @Override
  protected void finalize() throws Throwable
  {
    closeFiles();
    super.finalize();
  }

  void closeFiles()
  {
    if (reader != null)
    {
      try
      {
        reader.close();
      }
      catch (IOException ioe)
      {
        IndexSupport.logError("Error closing positions in file.", ioe);
      }
      reader = null;
    }
    if (out != null)
    {
      try
      {
        out.close();
      }
      catch (IOException ioe)
      {
        IndexSupport.logError("Error closing positions out file.", ioe);
      }
      out = null;
    }
  }

  private int readPosition() throws IOException
  {
    reader.readFully(buffer);
    int value = StringUtils.bytesToInt(buffer, 0, entryWidth);

    // Adds back the minimum subtracted when writing.
    return value + minPosition;
  }

  private int[] readPositions(int inPosition, int inLength)
  {
    try
    {
      reader.seek(inPosition);
      int[] result = new int[inLength];
      for (int i = 0; i < inLength; ++i)
        result[i] = readPosition();
      return result;
    }
    catch (Exception e)
    {
      // fail silently, or as silently as we can after an error.
      IndexSupport.logError("Unable to read positions file", e);
      return new int[0];
    }
  }

  int[] readPositionsFor(IndexEntry inRange)
  {
    // Seeks to the data offset plus entry index times width, then reads fieldId positions.
    return readPositions(readPos + inRange.position * entryWidth, inRange.fieldId);
  }

  int[] emptyPositions()
  {
    // Always empty, so merging never meets a separating empty position.
    return new int[0];
  }

}
