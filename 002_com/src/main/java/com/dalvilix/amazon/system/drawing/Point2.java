/*
 * Mutable integer point whose two coordinates are public fields.
 */
package com.dalvilix.amazon.system.drawing;

public class Point2
{
    public int posX;
    public int posY;

    public Point2(final int x, final int y) {
        posX = x;
        posY = y;
    }
}
