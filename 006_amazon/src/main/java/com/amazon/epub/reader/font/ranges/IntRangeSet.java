/*
 * Stores sorted non-negative integer bounds that alternate between start and end, and answers
 * whether a value falls in one of the half-open ranges they form. parse builds the set from a
 * strictly increasing array.
 */
package com.amazon.epub.reader.font.ranges;

import java.text.ParseException;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class IntRangeSet {

    /**
     * Raw set of Integer bounds wrapped for synchronized access.
     */
    private SortedSet ranges;

    public IntRangeSet() {
        ranges = Collections.synchronizedSortedSet(new TreeSet());
    }

    // The sorted values are start/end pairs; a value is contained when it lies in [start, end).
    public boolean contains(final int c) {
        if (ranges.isEmpty()) {
            return false;
        }
        // The parity of the first bound that is at least c decides the result. With bounds
        // {10,20,30,40}, c=15 meets 20 at count 1 and gives true; c=20 equals a bound at count 1
        // and gives false; c=30 gives true; c=45 runs past every bound and gives false.
        int count = -1;
        for (final int i : (SortedSet<Integer>) ranges) {
            ++count;
            if (i > c) {
                return count % 2 != 0;
            }
            if (i == c) {
                return count % 2 == 0;
            }
        }
        return false;
    }

    /**
     * Returns the end of the first range, for example 20 for {10,20,30,40}. Returns 0 when there
     * are fewer than two bounds.
     */
    public int getSecondBound() {
        if (ranges == null || ranges.size() < 2) {
            return 0;
        }
        final Iterator i = ranges.iterator();
        i.next();
        return (int) i.next();
    }

    /**
     * A null array gives an empty set. Values must be non-negative and strictly increasing,
     * because an equal neighbour fails as a duplicate. The ParseException offset is the array
     * index of the bad value.
     */
    public static IntRangeSet parse(final int[] values) throws ParseException {
        final IntRangeSet rangeSet = new IntRangeSet();
        if (values == null) {
            return rangeSet;
        }
        int previousInt = -1;
        for (int i = 0; i < values.length; ++i) {
            if (previousInt > values[i]) {
                throw new ParseException("values out of order:" + values[i], i);
            }
            final Integer intVal = new Integer(values[i]);
            if (values[i] < 0 || rangeSet.ranges.contains(intVal)) {
                throw new ParseException("bad input:" + values[i], i);
            }
            rangeSet.ranges.add(intVal);
            previousInt = values[i];
        }
        return rangeSet;
    }
}
