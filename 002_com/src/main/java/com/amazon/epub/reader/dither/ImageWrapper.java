package com.amazon.epub.reader.dither;

import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Canvas2;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.Surface;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Wraps a SWT image class and implements the Surface and Bitmap interfaces.
 * <p>
 * This class implements two behaviors: A wrapper for pre-existing images, and
 * for an image that is scaled on demand. When constructed with source image data by {@link ImageFactory},
 * the image data is kept in memory and the image is not created until {@link #isDecoded()} is called.
 * <p>
 * {@link #flush()} releases the canvas, so it should only be called when the
 * canvas will no longer be used.
 *
 */
public class ImageWrapper implements Surface, Bitmap {
    public Image             image;
    final int                width;
    final int                height;
    ImageData                sourceData = null;
    Size                     sourceSize = null;
    ImageFactory owner      = null;
    
    private GcCanvas graphics;
    
    public ImageWrapper(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }
    
    /**
     * A lazy wrapper: image stays null until isDecoded() scales sourceData to width by height
     * through the owner.
     */
    public ImageWrapper(ImageFactory owner, ImageData data, Size originalSize, Size newSize) {
        this(null, newSize.width, newSize.height);
        this.owner = owner;
        sourceData = data;
        sourceSize = originalSize;
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getWidth() {
        return width;
    }
    
    public boolean isAnimated() {
        return true;
    }

    /**
     * The GC is created once and reused until flush(); it needs image to be non-null.
     */
    public Canvas2 getCanvas() {
        if(graphics == null) {
            graphics = new GcCanvas(new GC(image));
        }
        return graphics;
    }
    
    public void flush() {
        if(graphics != null) {
            graphics.release();
        }
        graphics = null;
    }
    
    /**
     * Disposes the image and then the canvas; isDecoded() can rebuild it from sourceData later.
     */
    public void disposeImage() {
        if(image != null) {
            image.dispose();
        }
        flush();
    }

    public boolean isDecoded() throws OutOfMemoryError {
        // Scales again whenever the image is missing or disposed. This needs the lazy constructor,
        // because owner is null otherwise.
        if(!isReady()) {
            Size size = new Size(width, height);
			this.image = owner.scaleImage(sourceData, sourceSize, size);
        }
        return isReady();
    }

	/**
	 * This reports whether a live image exists.
	 */
	public boolean isReady() {
		return image != null && !image.isDisposed();
	}
}
