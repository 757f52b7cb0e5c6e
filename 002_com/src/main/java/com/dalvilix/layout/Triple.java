package com.dalvilix.layout;

class Triple
{
  private final int first;
  private final int second;
  private final int third;

  Triple(int first, int second, int third)
  {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  int getFirst()
  {
    return this.first;
  }

  int getSecond() {
    return this.second;
  }

  int getThird() {
    return this.third;
  }

  // Blends two RGB colors channel by channel: 5/8 of the first, 3/8 of the second.
  static int mix(int c1, int c2) {
    int result = 0;
    for (int shift = 0; shift < 3; shift++) {
      // Shifts bind looser than + and >>> binds before <<, so each channel is (5*a + 3*b) / 8
      // shifted back into place. For example a=255, b=0 gives 159. The maximum is 255, so channels
      // never carry into each other.
      result += (c1 & 0xFF) * 5 + (c2 & 0xFF) * 3 >>> 3 << shift * 8;
      c1 >>>= 8;
      c2 >>>= 8;
    }
    // Only the low 24 bits are blended, so any alpha byte in the inputs is dropped.
    return result;
  }
}
