package com.amazon.ebook.booklet.content;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import jdbm.helper.Serializer;

/**
 * A generic compressing serializer. Values longer than 32 bytes are stored
 * with a leading byte holding the expansion ratio (0 for uncompressed data)
 * followed by the data.
 */
public class CompressingSerializer implements Serializer {
  /**
   * Shared instance.
   */
  static public final CompressingSerializer INSTANCE = new CompressingSerializer();
  /**
   * Serial version.
   */
  static final long serialVersionUID = 1L;
  /**
   * Compressor using the best compression level.
   */
  static Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
  static Inflater decompressor = new Inflater();
  static byte[] scratch = new byte[1];

  public byte[] serialize(Object object) throws IOException {
    byte[] input = (byte[]) object;
    // Values of 32 bytes or less are stored as-is, with no header byte; deserialize relies on the
    // same cutoff.
    if (input.length <= 32)
      return input;
    if (scratch.length < input.length + 1)
      scratch = new byte[input.length + 1];
    final byte[] compressed = scratch;
    compressor.reset();
    compressor.setInput(input);
    compressor.finish();
    // Output is capped at input length, so incompressible data falls back to the raw copy.
    int cBytes = compressor.deflate(compressed, 1, compressed.length - 1);
    if (cBytes == 0) {
      // Try once more if nothing was produced.
      cBytes = compressor.deflate(compressed, 1, compressed.length - 1);
    }
    byte[] result;
    // Ratio is rounded up; e.g. 1000 bytes compressed to 300 gives ratio 4, which sizes the
    // inflate buffer at 1200.
    int ratio = (int) Math.ceil(
            (((double) input.length) / cBytes));
    // Compressed output under 32 bytes is stored raw, since a stored value of 32 bytes or less
    // would be read back uncompressed.
    if ((cBytes < input.length) && (cBytes >= 32) && (ratio <= 255)) {
      compressed[0] = (byte) ratio;
      result = (byte[]) StringUtils.sliceArrayRange(compressed, 0, 1 + cBytes);
    } else {
      // Raw fallback keeps a leading 0 byte as the uncompressed marker.
      result = new byte[input.length + 1];
      System.arraycopy(input, 0, result, 1, input.length);
    }
    return result;
  }

  public Object deserialize(byte[] serialized)
    throws IOException {
    if (serialized.length <= 32) {
      return serialized;
    }
    // The ratio byte is read as unsigned, so ratios up to 255 read back correctly.
    int ratio = (serialized[0] & 0xFF);
    byte[] result = null;
    if (ratio == 0) {
      result = (byte[]) StringUtils.sliceArray(serialized, 1);
    } else {
      decompressor.reset();
      // Buffer of ratio times compressed size holds the full output because the ratio was rounded
      // up.
      int minBufSize = ratio * (serialized.length - 1);
      if (scratch.length < minBufSize)
        scratch = new byte[minBufSize];
      final byte[] uncompressed = scratch;
      decompressor.setInput(serialized, 1, serialized.length - 1);
      try {
        int uBytes = decompressor.inflate(uncompressed);
        result = (byte[]) StringUtils.sliceArrayRange(uncompressed, 0, uBytes);
      } catch (DataFormatException e) {
        throw new IOException();
      }
    }
    return result;
  }
}
