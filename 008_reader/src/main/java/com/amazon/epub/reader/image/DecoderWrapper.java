/*
 * Forwards image requests to another factory and sends every decode through decode, so the
 * requested mode never reaches the delegate.
 */
package com.amazon.epub.reader.image;

import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Surface;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Size;

public class DecoderWrapper implements ImageFactory {

    private final ImageFactory delegate;

    public DecoderWrapper(ImageFactory delegate) {
        this.delegate = delegate;
    }

    // always decodes with mode 1, whatever mode is requested
    public Bitmap decode(
            byte[] bytes,
            Size size,
            int valIgnoreHorz) {
        return delegate.decodeImage(bytes, size, 1);
    }
    
    /**
     * The wrapper leaves surfaces alone; they come straight from the delegate.
     */
    public Surface createSurface(int width, int height) {
        return delegate.createSurface(width, height);
    }

    /**
     * Interface entry point; eError lands in decode's third parameter, which decode drops.
     */
    public Bitmap decodeImage(byte[] buffer, Size size,
                                  int eError) throws OutOfMemoryError {
        return decode(buffer, size, eError);
    }
}
