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
}
