/*
 * Decodes image bytes into SWT-backed bitmaps sized for a target box. decode reads format and
 * size, lets ImageScaler apply embedded scale data, then fits the result to the box. decodeScaled
 * rotates when that fits larger, then fills the box. Both hand a full-size image to
 * createScaledBitmap and dispose it once the scaled copy exists.
 */
package com.amazon.epub.reader.image;

import com.amazon.epub.reader.view.ReaderPanel;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Surface;
import com.dalvilix.amazon.system.drawing.ImageFactory;
import com.dalvilix.amazon.system.drawing.Size;

import java.io.ByteArrayInputStream;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class ImageDecoder implements ImageFactory {

    private final Device device;

    private final ImageScaler scaler;
    
    private final ReaderPanel settings;

    private boolean enabled = true;

    private Logger logger = Logger.getLogger(ImageDecoder.class.getPackage().getName());

    public ImageDecoder(Device device, ImageScaler scaler, ReaderPanel settings) {
        this.device = device;
        this.scaler = scaler;
        this.settings = settings;
    }

    public Bitmap decode(byte[] bits, Size img, int respectHorz) {
        // Mode 3 turns off the doubling that fitSize applies; any other value doubles the source
        // before fitting.
        boolean scaled = respectHorz != 3;

        Size imgSize = new Size();
        int type = com.dalvilix.amazon.system.drawing.ImageUtils.readImageSize(bits, imgSize);
        int w = imgSize.width;
        int h = imgSize.height;
        // the header scaling works on a copy; the original size stays in imgSize
        Size scaledSize = new Size(w, h);

        // When shouldScale returns true, scaledSize carries any header scale and doubling is
        // dropped.
        if (scaler.shouldScale(type, bits, scaledSize)) {
            scaled = false;
        }

        // Example with doubling: a 300x200 image in a 400x400 box becomes 600x400, which is too
        // wide, so it is fitted to 400x266.
        Size iMax = computeTargetSize(scaledSize, img, scaled);

        int byteLen = bits.length;
        // Types 1 and 3 decode the whole buffer. Type 2 first goes through removeGifAppExtensions,
        // whose returned length limits what is decoded. Any other type is logged and yields null.
        switch (type) {
        case 1:
        case 3:
            break;
        case 2:
            byteLen = com.dalvilix.amazon.system.drawing.ImageUtils.removeGifAppExtensions(bits);
            break;
        default:
            logger.severe("Unsupported image format - " + type + " (" +
                          imgSize.width + "," + imgSize.height + ")");
            return null;
        }

        // The full-size image is passed on to createScaledBitmap and disposed afterwards.
        Image fullSizeImage = new Image(device,
                new ByteArrayInputStream(bits, 0, byteLen));

        try {
            // Resampling uses imgSize, the decoded size; the header-scaled size only shaped the
            // target.
            return createScaledBitmap(fullSizeImage, imgSize, iMax);
        } finally {
            fullSizeImage.dispose();
        }
    }

    public BitmapImage decodeScaled(Size iMax, byte[] bits) {
        Size iSrc = new Size();
        int type = com.dalvilix.amazon.system.drawing.ImageUtils.readImageSize(bits, iSrc);
        int srcLen = bits.length;
        switch (type) {
        case 1:
        case 3:
            break;
        case 2:
            srcLen = com.dalvilix.amazon.system.drawing.ImageUtils.removeGifAppExtensions(bits);
            break;
        default:
            logger.severe("Unsupported image format - " + type + " (" +
                          iSrc.width + "," + iSrc.height + ")");
            return null;
        }

        ImageData src = new ImageData(new ByteArrayInputStream(bits, 0, srcLen));

        // Rotation exchanges the source dimensions, so width and height are swapped to describe
        // the rotated data before fill sizing.
        if (ImageUtils.needsRotation(iSrc, iMax)) {
            src = ImageUtils.rotate(src, 1, iSrc, iMax);
            int sw = iSrc.height;
            iSrc.height = iSrc.width;
            iSrc.width = sw;
        }

        // fillSize scales small images up too; for example 200x100 into 300x300 gives 300x150.
        Size targetSize = ImageResizer.fillSize(iSrc.width, iSrc.height, iMax.width, iMax.height);
        Image img = new Image(device, src);

        try {
            return (BitmapImage)createScaledBitmap(img, iSrc, targetSize);
        } finally {
            img.dispose();
        }
    }

    private Bitmap createScaledBitmap(Image img, Size imgSize, Size targetSize) {
        // Both branches build new images, so the caller may dispose img right after. For grayscale
        // skins, the area-averaged 8-bit gray copy is quantized to the 4-bit palette and then
        // disposed, and the returned bitmap owns the quantized image.
        if (settings.getSkin().isGrayscale()) {
            Image scaledImage = ImageResizer.resizeTo(img, imgSize.width, imgSize.height, targetSize.width,
                                                      targetSize.height);

            Image grayLargeImage = GrayscaleQuantizer.quantize(scaledImage);
            scaledImage.dispose();
            scaledImage = null;

            img = grayLargeImage;

            return new BitmapImage(img, targetSize.width, targetSize.height);
            
        } else {
            // Color skins use SWT's own ImageData scaling and are not grayed.
            Image scaledImage = new Image(img.getDevice(), img.getImageData().scaledTo(targetSize.width, targetSize.height));
            return new BitmapImage(scaledImage, targetSize.width, targetSize.height);
        }
    }

    private static Size computeTargetSize(Size imgSize, // Original image size 
            Size img, // Rectangle within which the bitmap must fit
            boolean scaleUp) // true: double the size before fitting
    {
        // Calculate how much the bitmap should be scaled to fit the
        // rectangle without exceeding the maximum size.
        Size targetSize = ImageResizer.fitSize(imgSize.width, imgSize.height, img.width, img.height, scaleUp);

        return new Size(targetSize.width, targetSize.height);
    }

    public Surface createSurface(int width, int height) {
        BitmapImage image = null;
        
        // Returns null while enabled is false.
        if (enabled) {
            image = new BitmapImage(new Image(device, width, height), width, height);
        }

        return image;
    }

    /**
     * eError arrives as decode's mode, so 3 disables doubling.
     */
    public Bitmap decodeImage(byte[] buffer, Size size,
                                  int eError) throws OutOfMemoryError {
        return decode(buffer, size, eError);
    }
}
