/*
 * Holds one rectangle plus a stacking index; getBounds builds a new Rectangle from the four int
 * fields on every call.
 */
package com.amazon.dalvilix.common.reader.structs;

import com.dalvilix.amazon.system.drawing.Rectangle;

public class PageRegion {
    private int x;
    private int y;
    private int width;
    private int height;
    private int zIndex;

    public Rectangle getBounds(){
        return new Rectangle(x,y,width,height);
    }
    public int getZIndex(){
        return this.zIndex;
    }
}
