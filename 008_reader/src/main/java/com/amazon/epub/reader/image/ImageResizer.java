package com.amazon.epub.reader.image;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;

import com.dalvilix.amazon.system.drawing.Size;

/**
 * SWT-based image scaler built on the area-averaging filter.
 */
public class ImageResizer extends AreaAveragingFilter {

    /**
     * Default fill colour for transparent pixels when none is given.
     */
    private static final RGB WHITE_RGB = new RGB(255, 255, 255);

    ImageResizer(Size src, Size dest, RGB fillColor) {
        this.fillColor = fillColor;
        setSize(src, dest);
        configured = true;
    }

    ImageResizer(Size src, Size dest) {
        this(src, dest, WHITE_RGB);
    }

    public static Image resize(Image src, Size imSize, Size iMax) {
        // With preserveIdentity true, equal sizes are still filtered, so the result is always a
        // new gray image.
        if (preserveIdentity == false && imSize.equals(iMax)) {
            // We don't need to resize.
            return src;
        }

        ImageData imageData = src.getImageData();

        ImageResizer resizer = new ImageResizer(imSize, iMax);

        ImageData filteredImageData = resizer.filter(imageData);

        return new Image(src.getDevice(), filteredImageData);
    }

    public static Image resizeTo(Image src, int srcWidth, int srcHeight, 
            int destWidth, int destHeight) {
        return resize(src, new Size(srcWidth, srcHeight), new Size(destWidth, destHeight));
    }

    /**
     * Calculate the correct target size for scaling the image to fit in a
     * width x height window.
     */
    public static Size fitSize(int srcWidth, int srcHeight, int destWidth, int destHeight, boolean scaleUp) {
        // Images already within the window are returned as is (or doubled); smaller images are
        // never scaled further up.
        int resultWidth = srcWidth;
        int resultHeight = srcHeight;

        if (scaleUp == true) {
            resultWidth *= 2 ;
            resultHeight *= 2 ;
        }

        if (resultWidth > destWidth || resultHeight > destHeight) {
            // Cross-multiplying compares the aspect ratios without division; large sizes can
            // overflow int.
            int incoming = (resultWidth) * (destHeight);
            int outgoing = (resultHeight) * (destWidth);

            if (incoming > outgoing) {
                // The width is the limiting dimension
                resultHeight = ((destWidth) * (resultHeight)) / (resultWidth);
                resultWidth = (destWidth);
            } else {
                resultWidth = ((destHeight) * (resultWidth)) / (resultHeight);
                resultHeight = (destHeight);
            }
        }

        return new Size(resultWidth, resultHeight);
    }

    /**
     * Scales the size to fill the given maximum size while keeping the aspect
     * ratio. Unlike the fitSize method, smaller sizes are scaled up as well.
     */
    public static Size fillSize(int srcWidth, int srcHeight, int maxWidth, int maxHeight) {
        int destWidth = srcWidth;
        int destHeight = srcHeight;

        // Always scales so one side equals the maximum: 100x50 into 400x400 gives 400x200.
        int incoming = (destWidth) * (maxHeight);
        int outgoing = (destHeight) * (maxWidth);

        if (incoming > outgoing) {
            // The width is the limiting dimension
            destHeight = ((maxWidth) * (destHeight)) / (destWidth);
            destWidth = (maxWidth);
        } else {
            destWidth = ((maxHeight) * (destWidth)) / (destHeight);
            destHeight = (maxHeight);
        }

        return new Size(destWidth, destHeight);
    }
}
