/*
 * Holds two hashtables, one inside a nested Cache that only LocalStore can construct.
 */
package com.dalvilix.core.engine.book;

import java.util.Hashtable;

public class LocalStore
{
  public static class Cache
  {
    private Hashtable entries = new Hashtable();

    private Cache()
    {
    }
  }

  public Cache cache = new Cache();

  private Hashtable table = new Hashtable();
}
