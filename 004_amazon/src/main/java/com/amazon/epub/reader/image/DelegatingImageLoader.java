package com.amazon.epub.reader.image;

import com.dalvilix.amazon.system.drawing.Dimension;
import com.dalvilix.amazon.system.drawing.LoadedImage;
import com.dalvilix.amazon.system.drawing.RenderTarget;
import com.dalvilix.amazon.system.drawing.ViewportSurface;

public class DelegatingImageLoader implements ViewportSurface {

    private final ViewportSurface delegate;

    public DelegatingImageLoader(ViewportSurface delegate) {
        this.delegate = delegate;
    }

    @Override
    public LoadedImage load(byte[] content, Dimension pageSize, int pixelDepth) {
        // The caller's pixelDepth is ignored, and 1 is always passed.
        return delegate.load(content, pageSize, 1);
    }

    /**
     * Renderer must use this call to create whole or partial image to render into.
     *
     * @param width  image width
     * @param height image height
     * @return blank Image
     */
    @Override
    public RenderTarget createBlankImage(int width, int height) {
        return delegate.createBlankImage(width, height);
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
    public LoadedImage loadUnscaled(byte[] content, Dimension size, int pixelDepth)
            throws OutOfMemoryError {

        // The unscaled path goes through load, so the delegate's loadUnscaled is never called.
        return load(content, size, pixelDepth);
    }


}
