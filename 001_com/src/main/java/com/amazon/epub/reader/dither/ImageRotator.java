/*
 * Decides whether a quarter turn lets an image be shown larger on a screen, and turns ImageData by
 * copying pixels one at a time.
 */
package com.amazon.epub.reader.dither;

import com.amazon.imaging.ImageSize;

import org.eclipse.swt.graphics.ImageData;

public class ImageRotator
{
	public static boolean needsRotation(ImageSize actual, ImageSize screen)
	{
		// rotate when the turned image can be shown larger on the screen
		double XRatio = (double)(screen.width) / (double)(actual.width);
		double YRatio = (double)(screen.height) / (double)(actual.height);
		double RXRatio = (double)(screen.width) / (double)(actual.height);
		double RYRatio = (double)(screen.height) / (double)(actual.width);

		// Each fitting ratio is the largest scale that fits both sides. Example: 800x600 on a
		// 600x800 screen fits at 0.75 unturned and 1.0 turned, so it rotates.
		double FittingRatio = (XRatio < YRatio ? XRatio : YRatio);
		double RFittingRatio = (RXRatio < RYRatio ? RXRatio : RYRatio);
		boolean rotate = false;
		if (RFittingRatio > FittingRatio)
		{
			rotate = true;
		}
		return rotate;
	}

	public static ImageData rotate(ImageData source, int direction, ImageSize actual, ImageSize screen)
	{
		ImageSize rotatedImageSize = new ImageSize();
		rotatedImageSize.width = actual.height;
		rotatedImageSize.height = actual.width;
		// The result keeps the same depth and palette, so raw pixel values copy without
		// conversion.
		ImageData rotatedImageData = new ImageData(rotatedImageSize.width, rotatedImageSize.height, source.depth, source.palette);
		for (int x = 0; x < source.width; x++)
		{
			for (int y = 0; y < source.height; y++)
			{
				int newX = 0;
				int newY = 0;
				switch (direction)
				{
				case -1: // clockwise
					newY = x;
					newX = source.height - y - 1;
					break;
				case 1: // counter-clockwise
					// Counter-clockwise: source (0,0) lands at (0, width-1), the bottom-left of
					// the result.
					newX = y;
					newY = source.width - x - 1;
					break;
				}
				int pixel = source.getPixel(x, y);
				rotatedImageData.setPixel(newX, newY, pixel);
			}   
		}
		return rotatedImageData;
	}
}
