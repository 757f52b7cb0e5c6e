/*
 * Decodes image bytes, fully or as a thumbnail, for a requested ImageSize and an int limit, and
 * creates render sessions of given dimensions.
 */
package com.amazon.imaging;

public interface ImageDecoderFactory {
    public ImageInfo decodeThumbnail(byte[] imageStream, ImageSize requestedSize, int limitSize) throws OutOfMemoryError;
    public ImageInfo decodeImage(byte[] imageStream, ImageSize requestedSize, int limitSize) throws OutOfMemoryError;
    public RenderSession createSession(int width, int height);
}
