package com.amazon.dalvilix.common.touch;

import java.io.Serializable;

/**
 * A position in a book.
 */
public abstract class Location implements Serializable, Comparable
{
  protected int value;
  protected int page;
  protected int offset;
  protected int length;
  protected boolean exact;

  public abstract String format(UserLocationFormat type);

  /**
   * @param object -
   * @return true or false
   */
  @Override
  public abstract boolean equals(Object object);

  @Override
  public String toString()
  {
    // Relies on the abstract format method, so subclasses control this text.
    return "UserLocation long format: "
           + format(UserLocationFormat.NORMALIZED_FORMAT);
  }

  /**
   * @return result as integer
   */
  public Integer toInteger()
  {
    // Boxes the raw value field. The page, offset and length fields are not included.
    return new Integer(this.value);
  }
}
