/*
 * Mutable pair of public ints, first and second, set by the constructor.
 */
package com.amazon.dalvilix.common.reader.structs;

public class IntPair
{
    public int second;
    public int first;
    
    public IntPair(int first, int second)
    {
        this.second = second;
        this.first = first;
    }
}
