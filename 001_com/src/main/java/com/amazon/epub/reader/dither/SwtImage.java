/*
 * Wraps an SWT Image as both a decoded image and a render target with its own canvas. Built
 * directly, the image exists at once. Built with a factory, the image starts null and isComplete
 * makes it from the pending data via ImageFactory.scaleImage. getCanvas opens one SwtGraphics on
 * the image and reuses it until release, and dispose frees the image and then the canvas.
 */
package com.amazon.epub.reader.dither;

import com.amazon.imaging.Canvas2;
import com.amazon.imaging.ImageInfo;
import com.amazon.imaging.ImageSize;
import com.amazon.imaging.RenderSession;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class SwtImage implements ImageInfo, RenderSession {
    public Image image;
    private SwtGraphics graphics;
    final int width;
    final int height;
    ImageData pendingData = null;
    ImageSize pendingSize = null;
    ImageFactory factory = null;
    
    public SwtImage(Image image, int width, int height) {
        super();
        this.image = image;
        this.width = width;
        this.height = height;
    }

    // The image is created from the pending data on first use.
    public SwtImage(ImageFactory factory, ImageData data,ImageSize pendingSize,ImageSize finalSize)
    {
    	this(null,finalSize.width,finalSize.height);
    	this.factory=factory;
    	this.pendingData=data;
    	this.pendingSize=pendingSize;
    }
    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public boolean isAnimated() { return true; }

    public Canvas2 getCanvas() {
        if (graphics == null) {
            graphics = new SwtGraphics(new GC(image));
        }
        return graphics;
    }

    public void release() {
        if (graphics != null) {
            graphics.release();
        }
        graphics = null;
    }

    public void dispose() {
        image.dispose();
        release();
    }

    public boolean isComplete() throws OutOfMemoryError {
        if (!isProgressive()) {
            ImageSize imageSize=new ImageSize(width,height);
        	// Runs whenever there is no live image, so a deferred image is built on the first call
        	// and rebuilt after disposal.
        	image=factory.scaleImage(pendingData,pendingSize,imageSize);
        }
        return isProgressive();
    }

    public boolean isProgressive() {
        // Here this means the image exists and has not been disposed.
        return image != null && !image.isDisposed();
    }
}
