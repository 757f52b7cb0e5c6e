/*
 * Decides whether a quarter turn lets an image fit a box at a larger scale, and performs that turn
 * on SWT image data.
 */
package com.amazon.epub.reader.image;

import org.eclipse.swt.graphics.ImageData;

import com.dalvilix.amazon.system.drawing.Size;

public class ImageUtils {

    public static boolean needsRotation(Size imgSize, Size iMax) {
        double d1, d2, d3, d4; // ratios
        d1 = iMax.width / (double)imgSize.width;
        d2 = iMax.height / (double)imgSize.height;
        d3 = iMax.width / (double)imgSize.height;
        d4 = iMax.height / (double)imgSize.width;
        // Rotation wins when the turned fit scale is larger; for example 100x200 in a 400x200 box
        // fits at 1 upright but at 2 turned.
        if ((d1 < d2 ? d1 : d2) < (d3 < d4 ? d3 : d4)) {
            return true;
        }
        return false;
    }

    // cardinal -1 and 1 select the two rotation directions
    public static ImageData rotate(ImageData img, int cardinal, Size from, Size to) {
        Size res = new Size();
        res.width = from.height;
        res.height = from.width;
        ImageData newImg =
            new ImageData(res.width, res.height, img.depth, img.palette);

        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) {
                int xt = 0, yt = 0;
                switch (cardinal) {
                case -1:
                    // Cardinal -1 sends the top-left pixel to the top-right and cardinal 1 sends
                    // it to the bottom-left. from must match img's dimensions, since the new image
                    // is sized from from while the loops run over img.
                    xt = img.height - y - 1;
                    yt = x;
                    break;
                case 1:
                    xt = y;
                    yt = img.width - x - 1;
                    break;
                default:
                    break;
                }
                newImg.setPixel(xt, yt, img.getPixel(x, y));
            }
        }
        return newImg;
    }
}
