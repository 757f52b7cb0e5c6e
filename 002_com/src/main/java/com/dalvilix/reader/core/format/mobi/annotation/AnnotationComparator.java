/*
 * Orders raw store records by the int read at offset 0 of each record. It builds AnnotationRecord
 * objects only when both records are annotations, and compares them by version bit 0x40, last
 * section and first char.
 */
package com.dalvilix.reader.core.format.mobi.annotation;

import com.dalvilix.mobi.ByteReader;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.reader.core.store.RecordComparator;

/**
 * Sort order: records of type 1112555858 first, then records of any other type, then annotations.
 * Active annotations (0x40 in version) sort after inactive ones. Among active annotations, the
 * lower last section sorts first; the first character is the final tie-break.
 */
public class AnnotationComparator
  implements RecordComparator
{
  @Override
  public int compare(byte[] o1, byte[] o2)
  {
    // A null record is only logged here, not rejected.
    Log.logIf(8, ((o1 == null) || (o2 == null)), "record must be not null !!");
    
    int typeRecord = ByteReader.readIntAt(o1, 0, true);
    int typeRecord2 = ByteReader.readIntAt(o2, 0, true);
    if (typeRecord == 1112555858)
    {
      return -1;
    }
    if (typeRecord2 == 1112555858)
    {
      return 1;
    }
    // Two records that are both non-annotations compare equal.
    if ((typeRecord != 1112231243) && (typeRecord2 != 1112231243))
    {
      return 0;
    }
    if ((typeRecord != 1112231243) && (typeRecord2 == 1112231243))
    {
      return -1;
    }
    if ((typeRecord == 1112231243) && (typeRecord2 != 1112231243))
    {
      return 1;
    }
    Log.logIf(8, ((typeRecord != 1112231243) || (typeRecord2 != 1112231243)), "error");
    
    AnnotationRecord r = null;
    AnnotationRecord r2 = null;
    try
    {
      r = new AnnotationRecord(o1);
      r2 = new AnnotationRecord(o2);
    }
    catch (Exception e)
    {
      // If either annotation fails to parse, the pair is treated as equal.
      Log.log(8, "file is not good formated");
      return 0;
    }
    boolean oAnn_active = (r.getVersion() & 0x40) != 0;
    boolean nAnn_active = (r2.getVersion() & 0x40) != 0;
    if (oAnn_active != nAnn_active) {
      if (oAnn_active) {
        return 1;
      }
      return -1;
    }
    // The last section is compared only when both annotations are active; inactive ones go
    // straight to the first char.
    if (oAnn_active)
    {
      int lo = r.getLastSection();
      int ln = r2.getLastSection();
      if (lo < ln) {
        return -1;
      }
      if (lo > ln) {
        return 1;
      }
    }
    int oFirstChar = r.getFirstChar();
    int nFirstChar = r2.getFirstChar();
    if (oFirstChar < nFirstChar) {
      return -1;
    }
    if (oFirstChar > nFirstChar) {
      return 1;
    }
    return 0;
  }
}
