/*
 * Mutable width and height; ImageSizeReader fills one in place and writes 0 to both when it cannot
 * read a size.
 */
package com.amazon.imaging;

public class ImageSize {
    public int width;
    public int height;

    public ImageSize() {
        this.width = 0;
        this.height = 0;
    }

    public ImageSize(int _width, int _height) {
        this.width = _width;
        this.height = _height;
    }
}
