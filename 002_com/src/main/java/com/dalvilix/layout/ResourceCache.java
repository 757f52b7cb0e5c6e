/*
 * Holds a book source with an empty hashtable of entries and closed, dirty and loaded flags; dirty
 * starts true, and a static lock object is shared.
 */
package com.dalvilix.layout;

import com.dalvilix.engine.format.pdb.BookStore;

import java.util.Hashtable;

public class ResourceCache
{
  private static final byte[] magic = { 77, 79, 66, 73, 67, 65, 67, 72, 69 };
  private boolean closed = false;
  private boolean dirty = true;
  private static final Object lock = new Object();
  private BookStore source;
  private boolean loaded = false;
  private Hashtable entries;

  public ResourceCache(BookStore source)
  {
    this.source = source;
    this.entries = new Hashtable();
  }
}
