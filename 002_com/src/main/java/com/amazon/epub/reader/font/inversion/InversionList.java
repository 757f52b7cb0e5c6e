package com.amazon.epub.reader.font.inversion;

import java.text.ParseException;
import java.util.Arrays;

/**
 * A set of chars kept as rising boundaries: a char is in the set when an odd number of boundaries
 * lie at or below it, so {0x20, 0x7F} holds 0x20 to 0x7E.
 */
public class InversionList {
    private final int[] boundaries;

    /**
     * An empty set.
     */
    public InversionList() {
        this(new int[0]);
    }

    private InversionList(int[] boundaries) {
        this.boundaries = boundaries;
    }

    /**
     * Throws ParseException at the first value that does not rise.
     */
    public static InversionList fromArray(int[] values) throws ParseException {
        // An empty array or a single value always passes.
        for (int i = 1; i < values.length; i++) {
            if (values[i] <= values[i - 1]) {
                throw new ParseException("Inversion list values must rise: " + values[i], i);
            }
        }
        // Cloned, so later changes to the caller's array cannot alter the set.
        return new InversionList(values.clone());
    }

    // Number of boundaries at or below c.
    private int countUpTo(int c) {
        int i = Arrays.binarySearch(boundaries, c);
        // For example, with {0x20, 0x7F} and c = 0x41, the search returns -2, which gives a count
        // of 1, so 0x41 is held.
        return i >= 0 ? i + 1 : -i - 1;
    }

    public boolean contains(int c) {
        return (countUpTo(c) & 1) == 1;
    }

    /**
     * The first char the set does not hold; every char below it is in the set (0 when 0 is not).
     */
    public int size() {
        int below = countUpTo(0);
        if ((below & 1) == 0) {
            return 0;
        }
        // When the last boundary opens the range, the set runs on without end.
        return below < boundaries.length ? boundaries[below] : Integer.MAX_VALUE;
    }
}
