/*
 * Turns encoded image bytes into Bitmap and Surface objects for the reader. Both decode methods
 * read the format and size from the header, fit the size to maxSize through
 * GrayscaleResizer.fitSize and decode the bytes into ImageData. decodeScaled scales right away,
 * while decodeImage hands the data and sizes to an ImageWrapper that calls back into scaleImage
 * from isDecoded. scaleImage resamples to gray and quantizes to 16 levels when the reader skin is
 * grayscale, and otherwise uses plain SWT scaling.
 */
package com.amazon.epub.reader.dither;

import com.amazon.epub.reader.image.ImageScaleHeader;
import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.ImageUtils;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.Surface;

import java.io.ByteArrayInputStream;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Implementation of the image factory interface in the reader context.
 *
 */
public class ImageFactory implements com.dalvilix.amazon.system.drawing.ImageFactory {
    private final Device device;
    private final ImageScaleHeader scalingPolicy;
	private final ReaderViewComposite readerContext;
    private boolean enabled = true;
    private Logger logger = Logger.getLogger(ImageFactory.class.getPackage().getName());
    
    /**
     * Create an image factory with the specified display
     * @param device the display context
     */
    public ImageFactory(Device device, ImageScaleHeader scalingPolicy, ReaderViewComposite readerContext) {
        this.device = device;
        this.scalingPolicy = scalingPolicy;
		this.readerContext = readerContext;
    }
    
    public Bitmap decodeScaled(byte[] data, Size maxSize, int newFlags) {
    	Size imageSize = new Size();
    	int format = ImageUtils.readImageSize(data, imageSize);
    	Size scaledSize = resolveSize(data, maxSize, new Size(imageSize.width, imageSize.height), newFlags, format);
		ImageData imageData = toImageData(data, format);
    	ImageWrapper result = null;
		// Null is returned when the format is unsupported or the fitted size has a zero side.
		if (null != imageData && scaledSize.width != 0 && scaledSize.height != 0) {
			Image image = scaleImage(imageData, imageSize, scaledSize);
			if (image != null) {
				result = new ImageWrapper(image, scaledSize.width, scaledSize.height);
			}
		}
		return result;
    }
    
    public Surface createSurface(int width, int height) {
        ImageWrapper image = null;
        if (enabled) {
            image = new ImageWrapper(new Image(device, width, height), width, height);
        }
        return image;
    }

    public Bitmap decodeImage(byte[] data, Size maxSize, int newFlags) throws OutOfMemoryError {
    	Size imageSize = new Size();
    	int format = ImageUtils.readImageSize(data, imageSize);
    	Size scaledSize = resolveSize(data, maxSize, new Size(imageSize.width, imageSize.height), newFlags, format);
		ImageData imageData = toImageData(data, format);
        ImageWrapper image = null;
    	if ((imageData != null) && (scaledSize.width!=0) && (scaledSize.height!=0)) {
			// Scaling is deferred: the wrapper keeps the data and both sizes and calls scaleImage
			// on this factory when isDecoded finds no live image.
			image = new ImageWrapper(this, imageData, imageSize, scaledSize);
    	}
        return image;
    }

	protected Image scaleImage(ImageData imageData, Size imageSize, Size scaledSize) {
		Image image = new Image(device, imageData);
		try {
			// Intermediate images are disposed here and the decoded one in the finally block, so
			// only the returned image stays live and the caller owns it.
			if (readerContext.getSkin().isGrayscale()) {
				Image scaled = GrayscaleResizer.resize(image, imageSize.width, imageSize.height, scaledSize.width, scaledSize.height);
				Image quantized = Gray16Quantizer.quantize(scaled);
				scaled.dispose();
				return quantized;
			}
			else {
				return new Image(image.getDevice(), image.getImageData().scaledTo(scaledSize.width, scaledSize.height));
			}
		}
		finally {
			image.dispose();
		}
	}

	private ImageData toImageData(byte[] data, int format) {
		int len = data.length;
		// For format 2 the stream reads only the length returned by removeGifAppExtensions;
		// formats 1 and 3 are read whole.
		if (format == 2) {
		    len = ImageUtils.removeGifAppExtensions(data);
		}
		else if (format != 3 && format != 1) {
		    logger.severe("Unsupported image format - " + format);
		    return null;
		}
		return new ImageData(new ByteArrayInputStream(data,0,len));
	}

	private Size resolveSize(byte[] data, Size maxSize, Size imageSize, int newFlags, int format) {
		// Upscaling is allowed unless the format is 3 or the scaling policy reports the image as
		// scalable; when it is allowed, fitSize starts from double the original size.
		boolean scaleUpImage = format != 3;
		if (scalingPolicy.isScalable(
				format, data, imageSize))
		{
			scaleUpImage = false;
		}
		return fitSize(imageSize, maxSize, scaleUpImage);
	}
    
	private Size fitSize(Size imageSize, Size maxSize, boolean scaleUpImage) {
		// Copies the result into a new Size.
		Size size = GrayscaleResizer.fitSize(imageSize.width, imageSize.height, maxSize.width, maxSize.height, scaleUpImage);
		return new Size(size.width, size.height);
	}
}
