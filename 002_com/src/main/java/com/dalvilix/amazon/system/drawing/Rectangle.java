/*
 * Mutable axis-aligned integer rectangle whose public x, y, width and height fields callers read
 * and write directly. union returns a new bounding rectangle, while add grows this one in place by
 * the same arithmetic; translate, expand and setLocation also mutate in place. intersection
 * reports no overlap with a width and height of -1 rather than null.
 */
package com.dalvilix.amazon.system.drawing;

import java.io.Serializable;

public class Rectangle implements Serializable {
    public int x, y, width, height;

    public Rectangle() {
        this(0, 0, 0, 0);
    }

    public Rectangle(int pX, int pY, int pWidth, int pHeight){
        this.x = pX;
        this.y = pY;
        this.width = pWidth;
        this.height = pHeight;
    }

    public Rectangle(int pWidth, int pHeight){
        this(0, 0, pWidth, pHeight);
    }

    public Rectangle(Rectangle rect){
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    /**
     * Strict comparisons exclude the border: for x=0 and width=10, points at x 0 and 10 fail and
     * only 1 to 9 pass.
     */
    public boolean contains(final int pX, final int pY) {
        return pX > x && pX < x + width && pY > y && pY < y + height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setLocation(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Zero or negative width or height counts as empty, so the -1 result of intersection is empty.
     */
    public boolean isEmpty() {
        if (width > 0 && height > 0){
            return false;
        } else {
            return true;
        }
    }

    public Rectangle union(final Rectangle pRect) {
        final int xMin = Math.min(x, pRect.x);
        final int yMin = Math.min(y, pRect.y);
        final int xMax = Math.max(x + width, pRect.x + pRect.width);
        final int yMax = Math.max(y + height, pRect.y + pRect.height);
        return new Rectangle(xMin, yMin, xMax - xMin, yMax - yMin);
    }

    public void translate(final int pX, final int pY){
        x += pX;
        y += pY;
    }

    /**
     * Grows by pX and pY on every side: expand(2, 3) on a 10x10 at (5,5) gives a 14x16 at (3,2).
     */
    public void expand(int pX, int pY) {
        x -= pX;
        y -= pY;
        width += 2*pX;
        height += 2*pY;
    }

    public void add(final Rectangle pRect) {
        final int xMin = Math.min(x, pRect.x);
        final int yMin = Math.min(y, pRect.y);
        final int xMax = Math.max(x + width, pRect.x + pRect.width);
        final int yMax = Math.max(y + height, pRect.y + pRect.height);
        x = xMin;
        y = yMin;
        width = xMax - xMin;
        height = yMax - yMin;
    }

    /**
     * Each axis takes the other start when it lies strictly inside this range, or this start when
     * it lies within the other range; otherwise the result is (0,0,-1,-1). Touching edges, such as
     * x=0 width=10 against x=10, count as no overlap.
     */
    public Rectangle intersection(final Rectangle pRect) {
        int start_x = 0;
        int start_y = 0;
        if (x < pRect.x && (x + width) > pRect.x) {
            start_x = pRect.x;
        } else {
            if (pRect.x <= x && (pRect.x + pRect.width) > x) {
                start_x = x;
            } else {
                // We return negative width and height
                return new Rectangle(0, 0, -1, -1);
            }
        }

        if (y < pRect.y && (y + height) > pRect.y) {
            start_y = pRect.y;
        } else {
            if (pRect.y <= y && (pRect.y + pRect.height) > y) {
                start_y = y;
            } else {
                // We return negative width and height
                return new Rectangle(0, 0, -1, -1);
            }
        }

        final int end_x = Math.min(x + width, pRect.x + pRect.width);
        final int end_y = Math.min(y + height, pRect.y + pRect.height);

        return new Rectangle(start_x, start_y, end_x - start_x, end_y - start_y);
    }

    /**
     * Edges that only touch do not intersect, matching intersection.
     */
    public boolean intersects(final int pX, final int pY, final int pWidth, final int pHeight) {
        return (pX < x + width) && (pY < y + height) && (pX + pWidth > x) && (pY + pHeight > y);
    }

    public boolean intersects(final Rectangle pRect) {

        if (pRect == null) {
            return false;
        }

        // A rectangle compared with itself is reported as intersecting even when empty.
        if (pRect == this){
            return true;
        } else {
            return intersects(pRect.x, pRect.y, pRect.width, pRect.height);
        }
    }
}
