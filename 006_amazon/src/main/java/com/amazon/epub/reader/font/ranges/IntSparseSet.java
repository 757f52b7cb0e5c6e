/*
 * A hash-backed set of ints that also records where the input array first stops counting up by
 * one.
 */
package com.amazon.epub.reader.font.ranges;

import java.util.Hashtable;
import java.util.Map;

public class IntSparseSet {

    private Map map=new Hashtable();
    
    // First value missing from the run that starts at the first element; -1 when the values are contiguous.
    private int firstGap=-1;

    public boolean contains(int i)
    {
        return map.containsKey(new Integer(i));
    }

    public static IntSparseSet of(int[] ints)
    {
        return new IntSparseSet(ints);
    }

    public IntSparseSet()
    {
    }

    /**
     * ints must be non-empty, since ints[0] is read before the loop. For {5,6,8,9}, firstGap is 7;
     * for {5,6,7}, it stays -1. Duplicate values are stored only once.
     */
    public IntSparseSet(int[] ints)
    {
        this();
        int oldInt=ints[0]-1;
        for (int i=0; i<ints.length; i++)
        {
            map.put(new Integer(ints[i]),Boolean.TRUE);
            if (firstGap==-1 && ints[i]!=(oldInt+1))
            {
                firstGap=oldInt+1;
            }
            oldInt=ints[i];
        }
    }

    public int getFirstGap()
    {
        return firstGap;
    }

}
