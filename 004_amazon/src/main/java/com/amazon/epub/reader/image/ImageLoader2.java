package com.amazon.epub.reader.image;

import com.amazon.epub.reader.swt.PreviewerComposite;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.ImageUtils;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.Surface;
import com.dalvilix.amazon.system.drawing.ImageFactory;

import java.io.ByteArrayInputStream;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Loads the image respecting scaling and smoothing settings.
 */
public class ImageLoader2 implements ImageFactory {

	private final Device device;
	private final ImageScaleHeader scaleHeader;
	private final PreviewerComposite preferences;
	private boolean enabled = true;
	private Logger logger = Logger.getLogger(ImageLoader2.class.getPackage().getName());

	public ImageLoader2(Device device,ImageScaleHeader scaleHeader, PreviewerComposite preferences) {
		this.device = device;
		this.scaleHeader = scaleHeader;
		this.preferences = preferences;
	}

	/**
	 * Loads the image respecting present scaling parameters.
	 */
	public Bitmap decodeScaled(byte[] content,
			Size pageSize, int minSizeInput) {
		/*
		 * logic:
		 *  - apply scaling constraints from the image header
		 *  - fit the result to the page size
		 */
		Size originalSize = new Size();
		// readFormat fills originalSize from the encoded bytes, and the result selects the
		// decoder.
		int format = ImageUtils.readImageSize(content,originalSize);
		// A copy is passed because computeSize may rewrite the dimensions through the scale
		// header.
		Size maxSize = computeSize(content, pageSize, new Size(
				originalSize.width, originalSize.height), minSizeInput, format);

		SwtImage image = null;
		ImageData imageData = createImageData(content, format);
		if (imageData != null) {
			Image scaledImage = scaleImage(imageData, originalSize, maxSize);
			if (scaledImage != null) {
				image = new SwtImage(scaledImage, maxSize.width, maxSize.height);
			}
		}
		// Null when the format is unsupported or scaling gave no image.
		return image;
	}

	public SwtImage loadScaled(Size pageSize,
			byte[] content) {

		Size originalSize = new Size();
		int format = ImageUtils.readImageSize(content,originalSize);
		ImageData id = createImageData(content, format);

		if(id == null){
			return null;
		}

		// Rotation is skipped only for the paperwhite skin.
		if (PreviewerComposite.skin != DeviceProfiles.paperwhiteProfile) {
			if (ImageRotation.needsRotation(originalSize, pageSize)) {
				id = ImageRotation.rotateImage(id, 1,
						originalSize, pageSize);
				// The width and height are swapped so the fit below uses the rotated orientation.
				int tmp = originalSize.height;
				originalSize.height = originalSize.width;
				originalSize.width = tmp;
			}
		}

		Size maxImageSize = ImageScaler.fitToPage(originalSize.width, originalSize.height, pageSize.width, pageSize.height);
		Image scaledImage = scaleImage(id, originalSize, maxImageSize);
		// Unlike load, this never returns null after decoding, even if scaleImage gives null.
		return new SwtImage(scaledImage, maxImageSize.width, maxImageSize.height);
	}

	@Override
	public Surface createSurface(int width, int height) {
		SwtImage result = null;
		// When disabled, null is returned instead of a blank image.
		if (enabled){
			result = new SwtImage(new Image(device, width, height), width, height);
		}
		return result;
	}


	/**
	 * Loads an image at once, without any caching involved.<br>
	 * 
	 */
	@Override
	public Bitmap decodeImage(byte[] content,
			Size size, int format) throws OutOfMemoryError {
		Bitmap result;
		Size dimensions = new Size();
		int jFormat = ImageUtils.readImageSize(content,dimensions);
		// The format argument is passed as the minSizeInput of computeSize.
		size = computeSize(content, size, new Size(dimensions.width, dimensions.height), format,
				jFormat);

		ImageData id = createImageData(content, jFormat);
		// A zero dimension yields null rather than an empty image.
		if(size.width == 0 || size.height == 0){
			result = null;
		}else{
			result = new SwtImage(this,id, dimensions, size);
		}
		return result;
	}

	/**
	 * Scales the given ImageData into an Image
	 * @param id - the image data
	 * @param fromSize - original size
	 * @param toSize - size to scale to
	 * @return scaled image
	 */
	protected Image scaleImage(ImageData id, Size fromSize, Size toSize) {
		// The intermediate image is always disposed in the finally block; callers own only the
		// returned image.
		Image original = new Image(device, id);
		
		try {
			if (preferences.getSkin().isGrayscale()) {
				Image withResampler = ImageScaler.resample(original, fromSize.width,
						fromSize.height, toSize.width, toSize.height);
				Image grayscale = GrayscaleConverter.toGrayscale(withResampler);
				// Only the resampled copy is disposed here; the grayscale image goes to the
				// caller.
				withResampler.dispose();
				return grayscale;
			} else {
				return new Image(original.getDevice(), original.getImageData()
						.scaledTo(toSize.width, toSize.height));
			}
		} finally {
			original.dispose();
		}
	}
	
	/**
	 * Applies the correct decoder to the content.
	 * @param content - the encoded image
	 * @param format - the image format
	 * @return the decoded image data, or null for an unsupported format
	 */
	private ImageData createImageData(byte[] content, int format){
		int length = content.length;
		
		// For format 2 the stream is cut to the length reported by getDataLength; formats 1 and 3
		// use the whole array.
		if (format == 2) {
			length = ImageUtils.removeGifAppExtensions(content);
		} else if(format != 3 && format != 1){
			logger.severe("Unsupported image format - " + format);
			return null;
		}

		return new ImageData(new ByteArrayInputStream(content, 0, length));
	}
	
	/**
	 * Applies logic to get the resolution at which we want 
	 * to create the image.
	 */
	private Size computeSize(byte[] content,
			Size pageSize, Size originalDimensions, int minSizeInput,
			int format) {

		// Only minSizeInput 3 lets the size vary; any other value keeps it.
		boolean keepSize = minSizeInput != 3;
		// check to see if there is anything in the header that forces
		// size
		if (scaleHeader.isScalable(format, content,
				originalDimensions)) {
			keepSize = false;
		}

		// compute the optimal amount needed
		Size maxSize = computeDimensions(originalDimensions,
				pageSize, keepSize);
		return maxSize;
	}
	
	
	/**
	 * Gets the page and image dimensions and returns the 
	 * optimal image size we'll use to load the image
	 */
	private Size computeDimensions(Size imageSize, Size pageSize,
			boolean keepAspect) {
		Size newSize = ImageScaler.scaleToPage(imageSize.width, imageSize.height,
				pageSize.width, pageSize.height, keepAspect);
		return new Size(newSize.width, newSize.height);

	}	
}
