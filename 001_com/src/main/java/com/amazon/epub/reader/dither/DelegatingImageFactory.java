/*
 * Adapts another ImageDecoderFactory: every decode request goes to the wrapped factory with a
 * fixed flag value of 1, and session creation passes through unchanged.
 */
package com.amazon.epub.reader.dither;

import com.amazon.imaging.ImageDecoderFactory;
import com.amazon.imaging.ImageInfo;
import com.amazon.imaging.ImageSize;
import com.amazon.imaging.RenderSession;

public class DelegatingImageFactory implements ImageDecoderFactory {
	private final ImageDecoderFactory delegate;
	public DelegatingImageFactory(ImageDecoderFactory delegate) {
		this.delegate = delegate;
	}
	public ImageInfo decodeImage(byte[] buffer, ImageSize maxSize,
			int returnByteCount) {
		return delegate.decodeImage(buffer, maxSize, 1);
	}

	public RenderSession createSession(int renderWidth, int renderHeight) {
		return delegate.createSession(renderWidth, renderHeight);
	}

	public ImageInfo decodeThumbnail(byte[] buffer, ImageSize embeddedMaxSize,
			int returnFlag) throws OutOfMemoryError {
		// Goes through this class's decodeImage, so thumbnails get the same forced flag.
		return decodeImage(buffer, embeddedMaxSize, returnFlag);
	}
}
