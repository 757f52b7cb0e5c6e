/*
 * Pairs a touch region with a target rectangle for each portrait and landscape zone, and stores
 * both as Rectangle(x, y, width, height).
 */
package com.amazon.dalvilix.common.reader.enums;

import com.dalvilix.amazon.system.drawing.Rectangle;

public enum TouchZone
{
    /**
     * Portrait regions are 63 square and start at 0 or 37, so neighbouring regions overlap from 37
     * to 63, while the targets tile 50-by-50 quadrants; TOP_RIGHT's region spans 37 to 100
     * horizontally, but its target starts at x 50.
     */
    PORTRAIT_TOP_LEFT(0, 0, 63, 63, 0, 0, 50, 50),
    PORTRAIT_TOP_RIGHT(37, 0, 63, 63, 50, 0, 50, 50),
    PORTRAIT_BOTTOM_LEFT(0, 37, 63, 63, 0, 50, 50, 50),
    PORTRAIT_BOTTOM_RIGHT(37, 37, 63, 63, 50, 50, 50, 50),
    /**
     * Landscape regions are 50 square at offsets 0, 25 or 50, while the targets are 50 wide and 33
     * tall in rows starting at 0, 33 and 67.
     */
    LANDSCAPE_TOP_LEFT(0, 0, 50, 50, 0, 0, 50, 33),
    LANDSCAPE_TOP_RIGHT(50, 0, 50, 50, 50, 0, 50, 33),
    LANDSCAPE_MIDDLE_LEFT(0, 25, 50, 50, 0, 33, 50, 33),
    LANDSCAPE_MIDDLE_RIGHT(50, 25, 50, 50, 50, 33, 50, 33),
    LANDSCAPE_BOTTOM_LEFT(0, 50, 50, 50, 0, 67, 50, 33),
    LANDSCAPE_BOTTOM_RIGHT(50, 50, 50, 50, 50, 67, 50, 33),
    LANDSCAPE_TOP(25, 0, 50, 50, 25, 0, 50, 33),
    LANDSCAPE_MIDDLE(25, 25, 50, 50, 25, 33, 50, 33),
    LANDSCAPE_BOTTOM(25, 50, 50, 50, 25, 67, 50, 33);

    private final Rectangle region;
    private final Rectangle target;

    private TouchZone(int regionX, int regionY, int regionWidth, int regionHeight, int targetX, int targetY, int targetWidth, int targetHeight) {
        this.region = new Rectangle(regionX, regionY, regionWidth, regionHeight);
        this.target = new Rectangle(targetX, targetY, targetWidth, targetHeight);
    }

    public Rectangle getRegion() {
        return this.region;
    }

    public Rectangle getTarget() {
        return this.target;
    }
}
