package com.amazon.epub.reader.image;

import com.amazon.render.graphics.Bitmap;
import com.amazon.render.graphics.Graphic;
import com.amazon.render.graphics.Logger2;
import com.amazon.render.graphics.Size;

public class DecoderWrapper implements Logger2 {

    private final Logger2 delegate;

    public DecoderWrapper(Logger2 delegate) {
        this.delegate = delegate;
    }

    // always decodes with mode 1, whatever mode is requested
    public Bitmap decode(
            byte[] bytes,
            Size size,
            int valIgnoreHorz) {
        // The requested mode is ignored so the delegate always gets mode 1.
        return delegate.decode(bytes, size, 1);
    }
    
    public Graphic createBitmap(int width, int height) {
        return delegate.createBitmap(width, height);
    }

    public Bitmap decodeBytes(byte[] buffer, Size size,
                                  int eError) throws OutOfMemoryError {
        return decode(buffer, size, eError);
    }
}
