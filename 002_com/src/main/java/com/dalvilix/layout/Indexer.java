package com.dalvilix.layout;

/**
 * Source of titled entries looked up by a string key, as strings or as raw byte arrays.
 */
public abstract interface Indexer
{
  public abstract String getTitle();

  public abstract int getCount();

  public abstract int getSize();

  public abstract String[] lookupStrings(String paramString);

  public abstract byte[][] lookupBytes(String paramString);

  // As a table-of-contents entry: the title is its label, the count its position in the book and
  // the size its depth. The other callers name these as below.
  default int getPosition() { return getCount(); }

  default int getLocation() { return getCount(); }

  default int getLocationInBook() { return getCount(); }

  default int getFileLocation() { return getCount(); }

  default int getOffset() { return getCount(); }

  default int getIndex() { return getCount(); }

  default int getId() { return getCount(); }

  default int getPageNumber() { return getCount(); }

  default int getDepth() { return getSize(); }

  default int getLevel() { return getSize(); }

  default String[] getMetadata(String key) { return lookupStrings(key); }

  default byte[][] getBinaryMetadata(String key) { return lookupBytes(key); }
}
