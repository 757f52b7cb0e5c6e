/*
 * Read-only view of an image's pixel size, animation and decoding state.
 */
package com.dalvilix.amazon.system.drawing;

public interface Bitmap {

    public int getWidth();
    public int getHeight();
    public boolean isAnimated();
    public boolean isReady();
    public boolean isDecoded() throws OutOfMemoryError;
}
