/*
 * Mutable width and height pair; ImageUtils.readImageSize fills one as an output parameter.
 */
package com.dalvilix.amazon.system.drawing;

public class Size {

    public int width, height;

    public Size() {
        width = 0;
        height = 0;
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
