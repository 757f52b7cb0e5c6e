package com.amazon.ebook.booklet.content;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Read and write the position index file, which holds the word positions
 * of the documents in the index as fixed size records relative to a
 * minimum position.
 */
class PositionIndex {
  /**
   * Buffer to hold the bytes of one fixed size position.
   */
  private byte[] buffer;
  /**
   * The positions file opened for reading.
   */
  private RandomAccessStore positionsFile;
  /**
   * Output stream for writing the positions file.
   */
  private OutputStream out;
  /**
   * Size of each position in bytes.
   */
  private int recordSize = -1;
  private int indexCount;
  private int dataOffset;
  private int positionsOffset;
  /**
   * The minimum position; stored positions are relative to it.
   */
  private int minPosition;

  /**
   * Instantiate a position index writer.
   *
   * @param indexPath   the file to write.
   * @param minPosition the position that stored positions are relative to.
   * @throws java.io.IOException when the file cannot be opened.
   */
  PositionIndex(String indexPath, int minPosition) throws IOException {
    out = Log.fileSystem().openOutputStream(indexPath);
    out = new BufferedOutputStream(out, 4096);
    buffer = new byte[4];
    this.minPosition = minPosition;
  }

  /**
   * Writes the low width bytes of value through the shared 4-byte buffer, so width must be 1 to 4.
   */
  private int writeBytes(int value, int width)
    throws IOException {
    StringUtils.intToBytes(value, buffer, 0, width);
    out.write(buffer, 0, width);
    return width;
  }

  void writeIndex(int maxDelta, int[] jumps, PositionSource positionSource)
          throws IOException, Log.CancelledException {
    // maxDelta is the byte width of each stored position, not a position value.
    this.recordSize = maxDelta;
    int writeOffset = 0;
    // Header: the record size followed by three 4-byte fields.
    writeOffset += writeBytes(maxDelta, 1);
    // Net header length is 1 + 20 - 8 = 13 bytes: one size byte and three 4-byte fields; data
    // starts at offset 13.
    writeOffset += 20;
    writeOffset -= 8;
    writeBytes(writeOffset, 4);
    writeBytes(positionSource.size(), 4);
    // Third field is the end of the data; e.g. 10 positions of 2 bytes give 13 + 20 = 33.
    writeBytes(writeOffset + positionSource.size() * recordSize, 4);
    Log.get().checkCancelled();
    // The loop depends on next() shrinking positionSource.size(), or it never ends.
    while (positionSource.size() > 0) {
      writePosition(positionSource.next());
    }
    Log.get().checkCancelled();
  }

  /**
   * Write an absolute position to the position index, relative to the min position.
   *
   * @param absolutePosition the position to write.
   * @throws java.io.IOException when the position cannot be written.
   */
  void writePosition(int absolutePosition) throws IOException {
    writeBytes(absolutePosition - minPosition, recordSize);
  }

  /**
   * Instantiate a position reader (without an output stream).
   *
   * @param indexDir   the directory holding the positions file.
   * @param attributes the document attributes naming the file and min position.
   */
  PositionIndex(String indexDir, Map attributes) {
    minPosition = ((Integer) attributes.get("Min Position")).intValue();
    String indexFileName = (String) attributes.get("Index Filename");
    String positionsPath = indexDir + File.separator + indexFileName;
    try {
      positionsFile = new RandomAccessStore(
              positionsPath, "r", 4096);
      // The reader sizes its buffer from the stored record size, matching what writeIndex wrote.
      recordSize = positionsFile.readByte();
      buffer = new byte[recordSize];
      indexCount = positionsFile.readInt();
      dataOffset = positionsFile.readInt();
      positionsOffset = positionsFile.readInt();
    } catch (Exception e) {
      Log.error("Unable to open positions file: " + positionsPath, e);
      if (positionsFile != null) {
        try {
          positionsFile.close();
        } catch (IOException osClose) {
          positionsFile = null;
        }
      }
    }
  }

  /**
   * Closing here frees the file if close was never called; close is safe to run twice since it
   * nulls its fields.
   */
  @Override
  protected void finalize() throws Throwable {
    close();
    super.finalize();
  }

  void close() {
    if (positionsFile != null) {
      try {
        positionsFile.close();
      } catch (IOException e) {
        Log.error("Error closing positions in file.", e);
      }
      positionsFile = null;
    }
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
        Log.error("Error closing positions out file.", e);
      }
      out = null;
    }
  }

  /**
   * Read one absolute position from the position index.
   *
   * @return one absolute position.
   */
  private int readPosition() throws IOException {
    positionsFile.readFully(buffer);
    int delta = StringUtils.bytesToInt(buffer, 0, recordSize);
    return delta + minPosition;
  }

  private int[] readPositions(int offset, int length) {
    try {
      positionsFile.seek(offset);
      int positions[] = new int[length];
      for (int i = 0; i < length; i++) {
        positions[i] = readPosition();
      }
      return positions;
    } catch (Exception e) {
      Log.error("Unable to read positions file", e);
      return emptyPositions();
    }
  }

  /**
   * Line start and count are record indexes within the positions section, scaled by recordSize
   * into a byte offset.
   */
  int[] getPositions(Line line) {
    int extent = line.start;
    int hits = line.count;
    // Offset uses the third header field; e.g. start 5 with 2-byte records reads from
    // positionsOffset + 10.
    return readPositions(positionsOffset + recordSize * extent, hits);
  }

  int[] emptyPositions() {
    return new int[0];
  }
}
