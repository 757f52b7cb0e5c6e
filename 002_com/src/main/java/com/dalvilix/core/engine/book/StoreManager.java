/*
 * Hands out one lazily created StoreManager, made on the first getInstance call and returned on
 * later calls, and exposes the text style it holds.
 */
package com.dalvilix.core.engine.book;

import com.dalvilix.layout.TextStyle;
import com.dalvilix.core.engine.storage.RecordFile;

public class StoreManager
{
  private static StoreManager instance = null;

  private TextStyle style = null;

  private LocalStore store = null;

  private RecordFile config = null;

  public static StoreManager getInstance()
  {
    if (instance == null) {
      instance = new StoreManager();
    }
    return instance;
  }

  public TextStyle getStyle()
  {
    return this.style;
  }
}
