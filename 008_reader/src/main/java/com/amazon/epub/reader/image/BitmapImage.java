/*
 * Wraps an SWT image and its fixed width and height so it can serve both as a decoded bitmap and
 * as a drawing surface. It hands out one GcCanvas on demand, and drawing code shares that canvas
 * until it is released or the bitmap is disposed.
 */
package com.amazon.epub.reader.image;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Surface;

public class BitmapImage implements Bitmap, Surface {
    public final Image image;
    private GcCanvas cachedGc;
    final int width;
    final int height;

    public BitmapImage(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isDrawable() {
        return true;
    }

    /**
     * The GC-backed canvas is created on the first call and the same instance is returned
     * afterwards, so callers share its font and color state.
     */
    public Canvas2 getCanvas() {
        if (cachedGc == null) {
            cachedGc = new GcCanvas(new GC(image));
        }
        return cachedGc;
    }

    public void releaseCanvas() {
        if (cachedGc != null) {
            cachedGc.dispose();
        }
        cachedGc = null;
    }

    public void dispose() {
        image.dispose();
        releaseCanvas();
    }

    public boolean isCacheable() throws OutOfMemoryError {
        return true;
    }

    public boolean isReady() {
        return true;
    }

}
