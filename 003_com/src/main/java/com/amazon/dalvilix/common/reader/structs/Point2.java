package com.amazon.dalvilix.common.reader.structs;

/**
 * Point data structure with public fields.
 */
public class Point2 {

    public int x;
    public int y;

    // the y coordinate is passed first
    public Point2(int y, int x) {
        this.x = x;
        this.y = y;
    }
}
