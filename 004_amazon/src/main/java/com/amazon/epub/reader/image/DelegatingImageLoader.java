package com.amazon.epub.reader.image;

import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Surface;
import com.dalvilix.amazon.system.drawing.ImageFactory;

public class DelegatingImageLoader implements ImageFactory {

    private final ImageFactory delegate;

    public DelegatingImageLoader(ImageFactory delegate) {
        this.delegate = delegate;
    }

    public Bitmap decodeScaled(byte[] content, Size pageSize, int pixelDepth) {
        // The caller's pixelDepth is ignored, and 1 is always passed.
        return delegate.decodeImage(content, pageSize, 1);
    }

    /**
     * Renderer must use this call to create whole or partial image to render into.
     *
     * @param width  image width
     * @param height image height
     * @return blank Image
     */
    @Override
    public Surface createSurface(int width, int height) {
        return delegate.createSurface(width, height);
    }

    /**
     * Loading the image at the given size.<br>
     *
     * @param content -  encoded image content.
     * @param size    - the size we want to paint the image on.
     * @return the loaded image
     * @throws OutOfMemoryError if creating the image runs out of memory
     */
    @Override
    public Bitmap decodeImage(byte[] content, Size size, int pixelDepth)
            throws OutOfMemoryError {

        // The unscaled path goes through decodeScaled; both ask the delegate for decodeImage.
        return decodeScaled(content, size, pixelDepth);
    }


}
