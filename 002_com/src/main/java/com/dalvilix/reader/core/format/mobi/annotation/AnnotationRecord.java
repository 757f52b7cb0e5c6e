/*
 * Holds one annotation's fixed fields, seven optional index ints and a trailing payload. A record
 * is either built from values or parsed from bytes, and toBytes writes it back in the same layout.
 * The layout is a magic int, a size int, six field ints and seven index ints, 60 bytes in all,
 * followed by the payload. Parsing requires only the magic and the first eight ints; the indexes
 * and payload are optional.
 */
package com.dalvilix.reader.core.format.mobi.annotation;

import com.dalvilix.mobi.ByteReader;
import com.dalvilix.common.util.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class AnnotationRecord
{
  private final int firstChar;
  private final int lastChar;
  private final int firstSection;
  private final int lastSection;
  private final int flags;
  private final int version;
  /**
   * -1 means the index was not read, because the record was built from values or the input ended
   * early.
   */
  private int firstIndex = -1;
  private int secondIndex = -1;
  private int thirdIndex = -1;
  private int fourthIndex = -1;
  private int fifthIndex = -1;
  private int sixthIndex = -1;
  private int seventhIndex = -1;
  private byte[] payload = new byte[0];
  
  public AnnotationRecord(int firstChar, int lastChar, int firstSection, int lastSection, int flags, int version)
  {
    this.firstChar = firstChar;
    this.lastChar = lastChar;
    this.firstSection = firstSection;
    this.lastSection = lastSection;
    this.flags = flags;
    this.version = version;
  }
  
  /**
   * Throws InvalidAnnotationException for a wrong magic or when the input ends within the first
   * eight ints.
   */
  public AnnotationRecord(byte[] data)
    throws AnnotationRecord.InvalidAnnotationException
  {
    ByteReader reader;
    int declaredSize;
    try
    {
      reader = new ByteReader(data, true);
      if (reader.readInt() != 1112231243) {
        throw new InvalidAnnotationException("Not an annotation");
      }
      declaredSize = reader.readInt();
      // 52 is the size without the 8-byte magic and size prefix: 15 ints make 60 bytes. Other
      // sizes are only logged, and parsing continues.
      if ((declaredSize != 52) || (data.length != 60))
      {
        Log.log(4, "mbp not full compatible");
      }
      firstChar = reader.readInt();
      lastChar = reader.readInt();
      firstSection = reader.readInt();
      lastSection = reader.readInt();
      flags = reader.readInt();
      version = reader.readInt();
    }
    catch (EOFException e)
    {
      throw new InvalidAnnotationException("Annotation corrupted");
    }
    try
    {
      firstIndex = reader.readInt();
      secondIndex = reader.readInt();
      thirdIndex = reader.readInt();
      fourthIndex = reader.readInt();
      fifthIndex = reader.readInt();
      sixthIndex = reader.readInt();
      seventhIndex = reader.readInt();
      payload = reader.readBytes(-1);
    }
    catch (EOFException e)
    {
      Log.log(4, "mbp not full compatible");
    }
  }
  
  /**
   * Only the first three indexes have setters.
   */
  public void setFirstIndex(int n_idx)
  {
    firstIndex = n_idx;
  }
  
  public void setSecondIndex(int n_idx)
  {
    secondIndex = n_idx;
  }
  
  public void setThirdIndex(int n_idx)
  {
    thirdIndex = n_idx;
  }
  
  public int getFirstIndex()
  {
    return firstIndex;
  }
  
  public int getSecondIndex()
  {
    return secondIndex;
  }
  
  public int getThirdIndex()
  {
    return thirdIndex;
  }
  
  public int getFourthIndex()
  {
    return fourthIndex;
  }
  
  public int getFifthIndex()
  {
    return fifthIndex;
  }
  
  public int getSixthIndex()
  {
    return sixthIndex;
  }
  
  public int getSeventhIndex()
  {
    return seventhIndex;
  }
  
  public int getFirstChar()
  {
    return firstChar;
  }
  
  public int getLastChar()
  {
    return lastChar;
  }
  
  public int getFirstSection()
  {
    return firstSection;
  }
  
  public int getLastSection()
  {
    return lastSection;
  }
  
  public int getFlags()
  {
    return flags;
  }
  
  public int getVersion()
  {
    return version;
  }
  
  /**
   * Writes 15 big-endian ints, then the payload. The size field is 52 plus the payload length, so
   * a 10-byte payload gives a size of 62 and a 70-byte result.
   */
  public byte[] toBytes()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(60);
    DataOutputStream out = new DataOutputStream(baos);
    byte[] array = null;
    try
    {
      out.writeInt(1112231243);
      out.writeInt(52 + payload.length);
      out.writeInt(firstChar);
      out.writeInt(lastChar);
      out.writeInt(firstSection);
      out.writeInt(lastSection);
      out.writeInt(flags);
      out.writeInt(version);
      out.writeInt(firstIndex);
      out.writeInt(secondIndex);
      out.writeInt(thirdIndex);
      out.writeInt(fourthIndex);
      out.writeInt(fifthIndex);
      out.writeInt(sixthIndex);
      out.writeInt(seventhIndex);
      // Flushing puts the ints into baos before the payload is written straight to baos, keeping
      // the order intact.
      out.flush();
      baos.write(payload, 0, payload.length);
      array = baos.toByteArray();
    }
    catch (IOException e)
    {
      Log.log(4, "Write error", e);
    }
    // The expected length is the 60-byte header plus the payload.
    Log.logIf(8, array.length != 60 + payload.length, "Size ERROR");
    
    return array;
  }
  
  /**
   * Signals bytes that do not start with the annotation magic or end before the fixed fields.
   */
  public static class InvalidAnnotationException
    extends Exception
  {
    InvalidAnnotationException(String msg)
    {
      super(msg);
    }
  }
}
