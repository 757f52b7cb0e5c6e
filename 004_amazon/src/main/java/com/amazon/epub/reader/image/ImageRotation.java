package com.amazon.epub.reader.image;

import com.dalvilix.amazon.system.drawing.Size;

import org.eclipse.swt.graphics.ImageData;

public class ImageRotation {

    /**
     * Returns true if the source image should be
     * rotated before it is scaled to fit the page size.
     * @param imageSize the size of the image
     * @param pageSize the size of the page
     * @return true if a rotated image fits the page better
     */
    public static boolean needsRotation(Size imageSize,Size pageSize){

        // Scale factors for fitting the page directly and with the image turned a quarter.
        double direct_x = (double)pageSize.width / (double)imageSize.width;
        double direct_y = (double)pageSize.height / (double)imageSize.height;
        double cross_x = (double)pageSize.width / (double)imageSize.height;
        double cross_y = (double)pageSize.height / (double)imageSize.width;
        int ret = 0;

        double direct_factor = (direct_x < direct_y)? direct_x: direct_y;
        double cross_factor = (cross_x < cross_y)? cross_x : cross_y;

        // Rotation is chosen only when it allows a strictly larger scale.
        return (cross_factor > direct_factor);
    }
    
    /**
     * The routine for rotating an image.
     * @param image - the image we want to rotate
     * @param rotateFlags - -1 or 1 for the rotation direction, anything else leaves pixels unmoved
     * @param orientation - current size of the image
     * @param pageSize - not used
     * @return The rotated image
     */
    public static ImageData rotateImage(ImageData image, int rotateFlags,
            Size orientation,Size pageSize) {

        Size rotatedSize = new Size();
        rotatedSize.width = orientation.height;
        rotatedSize.height = orientation.width;

        ImageData rotated = new ImageData(rotatedSize.width, rotatedSize.height,
                image.depth, image.palette);

        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int xr = 0;
                int yr = 0;
                switch (rotateFlags) {
                case -1:
                    xr = image.height - y - 1;
                    yr = x;
                    break;
                case 1:
                    xr = y;
                    yr = image.width - x - 1;
                    break;

                }
                // Case 1 maps (x, y) to (y, width-1-x); any other flag writes every pixel to (0,
                // 0).
                rotated.setPixel(xr, yr, image.getPixel(x, y));
            }
        }
        return rotated;
    }
}
