package com.dalvilix.mobi.reader.util;

import java.util.Vector;

/**
 * Stand-in for the book engine's Vector helper.
 */
public final class VectorUtils {

    private VectorUtils() {
    }

    /** Appends every element of source to target, in order. */
    public static void addAll(Vector target, Vector source) {
        for (int i = 0; source != null && i < source.size(); i++) {
            target.addElement(source.elementAt(i));
        }
    }
}
