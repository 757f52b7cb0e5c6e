/*
 * Decodes image bytes into a Bitmap and creates drawable Surfaces of a given size.
 */
package com.dalvilix.amazon.system.drawing;

public interface ImageFactory {

    public Bitmap decodeImage(byte[] imageData, final Size pPreferredSize, final int pImageFlag) throws OutOfMemoryError;

    public Surface createSurface(final int width, final int height);

}
