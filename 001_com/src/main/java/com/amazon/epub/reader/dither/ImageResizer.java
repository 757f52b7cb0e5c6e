/*
 * Static helpers that resize an SWT Image to grayscale through a fresh ImageResampler per call,
 * and that compute target sizes keeping the aspect ratio.
 */
package com.amazon.epub.reader.dither;

import com.amazon.imaging.ImageSize;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;

public class ImageResizer extends ImageResampler {
    /**
     * White replaces transparent pixels when no background is given.
     */
    private static final RGB defaultBackground = new RGB(255, 255, 255);

    ImageResizer(ImageSize srcSize, ImageSize dstSize, RGB background) {
        this.background = background;
        configure(srcSize, dstSize);
        ready = true;
    }

    ImageResizer(ImageSize srcSize, ImageSize dstSize) {
        this(srcSize, dstSize, defaultBackground);
    }

    public static Image resize(Image source, ImageSize srcSize, ImageSize dstSize) {
    	// skipIdentity is true by default, so equal sizes still go through convert and come back
    	// as a new Image.
    	if (!skipIdentity && srcSize.equals(dstSize)) {
    		return source;
    	}

        Image dst;
        ImageData data = source.getImageData();
        ImageResizer resample = new ImageResizer(srcSize, dstSize);
        dst = new Image(source.getDevice(), resample.convert(data));
        return dst;
    }

    public static Image resizeTo(Image source,
                                 int srcWidth, int srcHeight,
                                 int dstWidth, int dstHeight) {
        return resize(source,
                      new ImageSize(srcWidth, srcHeight),
                      new ImageSize(dstWidth, dstHeight));
    }
    
    public static ImageSize computeFitBox(int srcWidth, int srcHeight, int maxWidth, int maxHeight)
    {
    	int dstWidth = srcWidth;
    	int dstHeight = srcHeight;
    
    
       // Compares aspect ratios by cross-multiplying, and the wider side binds. Example: 400x300
       // in 600x800 gives 320000 > 180000, so the result is 600x450, enlarged.
       if (dstWidth * maxHeight > dstHeight * maxWidth) {
            dstHeight = dstHeight * maxWidth / dstWidth;
            dstWidth = maxWidth;
        } else {
            dstWidth = dstWidth * maxHeight / dstHeight;
            dstHeight = maxHeight;
       }

        return new ImageSize(dstWidth, dstHeight);
    }
    
    public static ImageSize computeFitSize(int srcWidth, int srcHeight,
                                     int maxWidth, int maxHeight, boolean scaleUp) {
        int dstWidth = srcWidth;
        int dstHeight = srcHeight;

        // With scaleUp the size is doubled first and then shrunk only if it exceeds a limit, so
        // 100x80 in 600x800 becomes 200x160 and 500x400 becomes 600x480.
        if (scaleUp) {
            dstWidth *= 2;
            dstHeight *= 2;
        }
        if (dstWidth > maxWidth || dstHeight > maxHeight) {
            if (dstWidth * maxHeight > dstHeight * maxWidth) {
                dstHeight = dstHeight * maxWidth / dstWidth;
                dstWidth = maxWidth;
            } else {
                dstWidth = dstWidth * maxHeight / dstHeight;
                dstHeight = maxHeight;
            }
        }
        return new ImageSize(dstWidth, dstHeight);
    }
}
