/*
 * Decodes encoded image bytes into SWT images sized for the reader screen. Each decode reads the
 * format code and native size, then computes a target size from the screen bounds, the flags and
 * any embedded hint. It builds ImageData, and scaleImage produces the final Image, gray-dithered
 * or plainly scaled depending on the skin. decodeThumbnail defers scaling: the returned SwtImage
 * keeps the data and calls scaleImage back later. decodeRotated instead turns the picture a
 * quarter when that lets it appear larger.
 */
package com.amazon.epub.reader.dither;

import com.amazon.epub.reader.view.PreviewPane;
import com.amazon.imaging.ImageDecoderFactory;
import com.amazon.imaging.ImageInfo;
import com.amazon.imaging.ImageSize;
import com.amazon.imaging.ImageSizeReader;
import com.amazon.imaging.RenderSession;

import java.io.ByteArrayInputStream;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class ImageFactory
	implements ImageDecoderFactory
{
	private final Device device;
	private final PreviewPane context;
	private final ImageHintParser hintParser;
	/**
	 * When false, createSession returns null instead of allocating an offscreen image.
	 */
	private boolean enabled = true;
	private Logger logger = Logger.getLogger(ImageFactory.class.getPackage().getName());
	
	public ImageFactory(Device device, ImageHintParser hintParser, PreviewPane context)
	{
		this.device = device;
		this.hintParser = hintParser;
		this.context = context;
	}

	
	public ImageInfo decodeImage(byte[] pBytes, ImageSize imageSize, int flags)
	{
		ImageSize actualSize = new ImageSize();
		int type = ImageSizeReader.readImageSize(pBytes, actualSize);
		// A copy of the native size is handed on because a hint may rescale it in place, while
		// actualSize must stay the true pixel size for scaleImage.
		ImageSize targetSize = computeTargetSize(pBytes, imageSize, new ImageSize(actualSize.width, actualSize.height), flags,
			type);

		Image image = null;
		ImageData imageData = readImageData(pBytes, type);
		if (imageData != null)
		{
			image = scaleImage(imageData, actualSize, targetSize);
			
			if (image != null)
			{
				return new SwtImage(image, targetSize.width, targetSize.height);
			}
		}
		return null;
	}

	public SwtImage decodeRotated(ImageSize targetScreenSize, byte[] pBytes) 
	{
		ImageSize actualSize = new ImageSize();
		int type = ImageSizeReader.readImageSize(pBytes, actualSize);
		ImageData sourceImageData = readImageData(pBytes, type);
		if (sourceImageData == null)
		{
			return null;
		}

		// After a turn the width and height are swapped, so the fit below uses the rotated shape.
		if (ImageRotator.needsRotation(actualSize, targetScreenSize))
		{
			sourceImageData = ImageRotator.rotate(sourceImageData, 1, actualSize, targetScreenSize);
			int tempVar = actualSize.height;
			actualSize.height = actualSize.width;
			actualSize.width = tempVar;
		}

		// Unlike decodeImage, this fit grows or shrinks the image until it touches the screen box.
		ImageSize targetSize = ImageResizer.computeFitBox(actualSize.width, actualSize.height, targetScreenSize.width,
			targetScreenSize.height);

		Image image = scaleImage(sourceImageData, actualSize, targetSize);
		return new SwtImage(image, targetSize.width, targetSize.height);
	}

	public RenderSession createSession(int width, int height)
	{
		SwtImage swtImage = null;
		if (enabled)
		{
			Image image = new Image(device, width, height);
			swtImage = new SwtImage(image, width, height);
		}
		return swtImage;
	}

	public ImageInfo decodeThumbnail(byte[] pBytes, ImageSize size, int flags)
		throws OutOfMemoryError
	{
		ImageSize actualSize = new ImageSize();
		int type = ImageSizeReader.readImageSize(pBytes, actualSize);
		ImageSize targetSize = computeTargetSize(pBytes, size, new ImageSize(actualSize.width, actualSize.height), flags, type);
		
		ImageData imageData = readImageData(pBytes, type);

		SwtImage swtImage = null;
		// A zero target dimension yields null; otherwise scaling is left to SwtImage.isComplete.
		if(imageData != null && targetSize.width != 0 && targetSize.height != 0 )
		{
			swtImage = new SwtImage(this, imageData ,actualSize, targetSize);
		}
		return swtImage;
	}


	@SuppressWarnings("deprecation")
	protected Image scaleImage(ImageData sourceImageData, ImageSize actualSize, ImageSize targetSize)
	{
		Image image = new Image(device, sourceImageData);
		try
		{
			// The dithering path resamples to 8-bit gray with ImageResizer and then reduces to 16
			// grays, disposing the intermediate image once it is converted.
			if (context.getSkin().isDithering())
			{
				Image scaledImage = ImageResizer.resizeTo(image, actualSize.width, actualSize.height, targetSize.width, targetSize.height);
				Image grayImage = GrayConverter.toGray(scaledImage);
				scaledImage.dispose();
				return grayImage;
			}
			else
			{
				return new Image(image.getDevice(), image.getImageData().scaledTo(targetSize.width, targetSize.height));
			}
		}
		finally
		{
			// Both paths return a new Image, so the temporary full-size one is freed here even if
			// scaling throws.
			image.dispose();
		}
	}

	
	private ImageData readImageData(byte[] pBytes, int type)
	{
		int dataLength = pBytes.length;
		// Only format codes 1, 2 and 3 are read, and code 2 limits the stream to the length
		// returned by stripApplicationExtensions. Any other code is logged and yields null.
		if (type == 2)
		{
			dataLength = ImageSizeReader.stripApplicationExtensions(pBytes);
		}
		else if (type != 3 && type != 1)
		{
			logger.severe("Unsupported image format - " + type);
			return null;
		}
		return new ImageData(new ByteArrayInputStream(pBytes, 0, dataLength));
	}

	private ImageSize computeTargetSize(byte[] pBytes, ImageSize screenSize, ImageSize actualSize, int flags, int type)
	{
		// Flag 3 turns off the doubling in computeFitSize, and a parsed hint does too, since it
		// has already rescaled actualSize. Example: a 300x200 image for a 600x800 screen becomes
		// 600x400 with flag 0 but stays 300x200 with flag 3.
		boolean fitToScreen = flags != 3;
		if (hintParser.applyHint(type, pBytes, actualSize))
		{
			fitToScreen = false;
		}

		return fitSize(actualSize, screenSize, fitToScreen);
	}

	private ImageSize fitSize(ImageSize actualSize, ImageSize screenSize, boolean fitInScreen)
	{
		ImageSize targetSize = ImageResizer.computeFitSize(actualSize.width, actualSize.height, screenSize.width,
			screenSize.height, fitInScreen);
		return new ImageSize(targetSize.width, targetSize.height);
	}
}
