/*
 * Divides the screen into named portrait and landscape areas. Each area holds two fixed rectangles
 * built once from eight integers, taken in the order x, y, width, height, then rx, ry, rw, rh. The
 * getters return those shared instances.
 */
package com.amazon.dalvilix.common.reader.types;

import com.dalvilix.amazon.system.drawing.Rectangle;

public enum ScreenRegion {
    // the first 4 values define the bounds of the screen section,
    // the last 4 values define its relative bounds
    PORTRAIT_TOP_LEFT(0, 0, 63, 63, 0, 0, 50, 50), PORTRAIT_TOP_RIGHT(37, 0,
            63, 63, 50, 0, 50, 50), PORTRAIT_BOTTOM_LEFT(0, 37, 63, 63, 0, 50,
            50, 50), PORTRAIT_BOTTOM_RIGHT(37, 37, 63, 63, 50, 50, 50, 50), LANDSCAPE_TOP_LEFT(
            0, 0, 50, 50, 0, 0, 50, 33), LANDSCAPE_TOP_RIGHT(50, 0, 50, 50, 50,
            0, 50, 33), LANDSCAPE_MIDDLE_LEFT(0, 25, 50, 50, 0, 33, 50, 33), LANDSCAPE_MIDDLE_RIGHT(
            50, 25, 50, 50, 50, 33, 50, 33), LANDSCAPE_BOTTOM_LEFT(0, 50, 50,
            50, 0, 67, 50, 33), LANDSCAPE_BOTTOM_RIGHT(50, 50, 50, 50, 50, 67,
            50, 33),

    /**
     * The centre column starts at 25 with width 50, covering 25 to 75 and overlapping both side
     * columns; its relative rows start at 0, 33 and 67, each 33 high.
     */
    LANDSCAPE_TOP(25, 0, 50, 50, 25, 0, 50, 33), LANDSCAPE_MIDDLE(25, 25, 50,
            50, 25, 33, 50, 33), LANDSCAPE_BOTTOM(25, 50, 50, 50, 25, 67, 50, 33);

    private final Rectangle bounds;
    private final Rectangle relativeBounds;

    ScreenRegion(int x, int y, int width, int height, int rx, int ry, int rw,
            int rh) {
        this.bounds = new Rectangle(x, y, width, height);
        this.relativeBounds = new Rectangle(rx, ry, rw, rh);
    }

    public Rectangle getBounds() {
        return this.bounds;
    }

    public Rectangle getRelativeBounds() {
        return this.relativeBounds;
    }
}
