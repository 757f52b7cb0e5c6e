/*
 * Loads a book's large cover art and decodes it into a bitmap scaled to requested bounds.
 * getLargeCover opens a metadata provider, asks it for the big cover resource and, if the provider
 * reports one, passes the raw bytes to getCover. getCover decodes through a DelegatingImageLoader
 * only if the image is big enough. The resource and the provider are disposed in finally whether
 * or not the lookup succeeds.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.MetadataProvider;
import com.amazon.ebook.androidsdk.Resource;
import com.amazon.epub.reader.image.DelegatingImageLoader;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.dalvilix.amazon.system.drawing.Bitmap;
import com.dalvilix.amazon.system.drawing.ImageUtils;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.ImageFactory;

public class HTMLBookWithCover extends HtmlBook {
    private static final int COVERART_MIN_SIZE = 90;

    public HTMLBookWithCover(String path) throws BookException {
        super(path);
    }

    /**
     * Returns null when there is no big cover art, when it is too small, or when an
     * AndroidSDKException is thrown during lookup; that exception is caught here and not passed
     * on. Any resource or provider opened so far is disposed before returning.
     */
    public Bitmap getLargeCover(Size bounds, ImageFactory imageFactory)
            throws AndroidSDKException {
        Bitmap cover = null;
        MetadataProvider metadataProvider = null;
        Resource resource = null;
        try {
            metadataProvider = openMetadataProvider();
            resource = metadataProvider.getBigCoverArt();

            if (metadataProvider.hasBigCoverArt()) {
                byte [] coverBytes = resource.getContent();
                cover = getCover(coverBytes, bounds, true, imageFactory);
            }
        } catch (AndroidSDKException e) {
            //ignore
        } finally {
            if (resource != null) {
                resource.dispose();
            }
            if (metadataProvider != null) {
                metadataProvider.dispose();
            }
        }
        return cover;
    }
    
    /**
     * Reads the image size from the header bytes before decoding, so an undersized cover is
     * rejected without decoding it. The size test uses width plus height: a 40x45 image sums to
     * 85, below COVERART_MIN_SIZE of 90, and gives null; a 60x40 image sums to 100 and is decoded.
     * forLibraryCard only chooses the caching argument, 3 or 2.
     */
    private Bitmap getCover(byte [] coverBytes, Size bounds,
            boolean forLibraryCard, ImageFactory imageFactory) {
        //Convert cover art from raw bytes to an Image.
        if (coverBytes == null) {
            return null;
        }
        Bitmap cover = null;
        Size coverDimensions = new Size();
        ImageUtils.readImageSize(coverBytes, coverDimensions);
        // Copy of the requested bounds used to scale the cover image
        Size scaleBounds = new Size(bounds.width,
                bounds.height);

        if (coverDimensions.height + coverDimensions.width >= COVERART_MIN_SIZE) {
            int caching = forLibraryCard ? 3 : 2;
            cover = new DelegatingImageLoader(imageFactory).decodeScaled(coverBytes,
                    scaleBounds, caching);
        }
        return cover;
    }
}
