/*
 * Plain holder for two ints with public, mutable fields.
 */
package com.amazon.imaging;

public class IntPair {
    public int first;
    public int second;

    public IntPair(int _i, int _j) {
        first = _i;
        second = _j;
    }
}
