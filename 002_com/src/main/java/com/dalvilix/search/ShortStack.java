/*
 * A Stack of boxed Short values. getFromTop counts down from the last value pushed (0 is the top),
 * and getAt counts up from the bottom.
 */
package com.dalvilix.search;

import java.util.Stack;

public class ShortStack
    extends Stack {

  public void pushShort(short attr) {
    super.push(new Short(attr));
  }

  public short getFromTop(int i) {
    return ( (Short) this.elementAt(this.size() - 1 - i)).shortValue();
  }

  public short getAt(int i) {
    return ( (Short) this.elementAt(i)).shortValue();
  }

}
