/*
 * Wraps one book file opened through the AndroidSDK book manager and answers metadata, position,
 * table-of-contents and resource queries about it. The constructor calls open, which reads the
 * metadata, the cover flag, the table-of-contents flag and the page mode once, then disposes every
 * SDK object it used. Later queries each get a fresh SDK manager or provider on demand and dispose
 * it before returning, unless the bookManager field holds one, which is borrowed and left open.
 * getContentProvider and getMetadataProvider hand their provider to the caller, who must dispose
 * it, as getResource, getGuideItemPosition and getGuideItems do.
 */
package com.amazon.dalvilix.common.html;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.BookManager;
import com.amazon.ebook.androidsdk.BookManagerFactory;
import com.amazon.ebook.androidsdk.BookSecurityManager;
import com.amazon.ebook.androidsdk.ContentProvider;
import com.amazon.ebook.androidsdk.MetadataProvider;
import com.amazon.ebook.androidsdk.Resource;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.content.UserLocation;
import com.amazon.kindlepreview.common.utils.StringUtils;
import com.amazon.dalvilix.common.utils.logging.Logger2;
import com.dalvilix.amazon.system.drawing.Size;
import com.dalvilix.amazon.system.drawing.ImageUtils;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Representation of a Mobi8 book. Gets all information from the book through
 * the AndroidSDK.
 */
public class HTMLBook {
    private static final Logger2 LOG = Logger2.getLogger("HTMLBook");
    /**
     * path names the book in every getBookManager call; pid is added to each security manager
     * before a content provider is requested.
     */
    private final String path;
    private final String pid;
    /**
     * Static, so it is shared by all instances; every book manager and security manager in this
     * class comes from it.
     */
    private static BookManagerFactory bookManagerFactory = new BookManagerFactory();

    // metadata
    private String cachedTitle = null;
    /**
     * Filled on first use by getGuideItems; null means the items have not been fetched yet.
     */
    private ArrayList guideItems = null;

    private HTMLMetadata metadata = null;

    private boolean bigCoverArt;

    private boolean hasToc;

    /**
     * When non-null, the query methods borrow this manager instead of creating one and never
     * dispose it; when null, each call creates and disposes its own.
     */
    private BookManager bookManager = null;

    /**
     * Returned by getPageMode only when metadata is null.
     */
    private int defaultMode = 3;

    /**
     * Set in open, and true only when the metadata page mode equals 1.
     */
    private boolean mobi8 = false;

    /**
     * Opens the book at once, so a constructor that returns has already set the metadata, the
     * cover flag and the table-of-contents flag. A null path or any SDK failure in open surfaces
     * as BookException.
     */
    public HTMLBook(String bookPath, String pid) throws BookException {
        if (bookPath == null) {
            throw new BookException("path is null");
        }
        this.path = bookPath;
        this.pid = pid;
        open();
    }

    /**
     * Returns a copy of the large cover image bytes, or null when there is no provider, no cover,
     * the image is too small, or the SDK fails. The image is kept only if its width plus height
     * reaches 90: a 40 by 40 image sums to 80 and yields null, while a 50 by 50 image sums to 100
     * and is copied. The copy is needed because the resource and the provider are disposed in
     * finally before the method returns.
     */
    public byte[] getBigCoverArt() throws AndroidSDKException {
        byte[] coverArt = null;
        MetadataProvider mp = null;
        Resource bigCoverArt = null;
        Size size = new Size();
        try {
            // getMetadataProvider may return null after logging; then there is no cover.
            mp = getMetadataProvider();
            if (mp == null) {
                return null;
            }
            bigCoverArt = mp.getBigCoverArt();
            if (bigCoverArt == null) {
                return null;
            }
            ImageUtils.readImageSize(bigCoverArt.getContent(), size);

            if ((size.width + size.height) >= 90) {
                coverArt = (byte[]) bigCoverArt.getContent().clone();
            } else {
                coverArt = null;
            }
        } catch (AndroidSDKException e) {
            // no cover art on failure
            coverArt = null;
        } finally {
            if (bigCoverArt != null) {
                bigCoverArt.dispose();
                bigCoverArt = null;
            }
            if (mp != null) {
                mp.dispose();
                mp = null;
            }
        }

        return coverArt;
    }

    /**
     * Open book.
     */
    private void open() throws BookException {
        // The metadata provider feeds HTMLMetadata and the cover flag first. Then the security
        // manager, once this book's pid is added, is passed to getContentProvider to read the
        // table-of-contents flag. All four SDK objects are disposed in finally whether or not a
        // step failed, so open holds none of them afterwards. A failure is logged and rethrown as
        // BookException with the SDK message appended.
        MetadataProvider metaDataProvider = null;
        ContentProvider contentProvider = null;
        BookManager bm = null;
        BookSecurityManager bsm = null;
        try {
            bm = this.bookManagerFactory.getBookManager(this.path);
            metaDataProvider = bm.getMetadataProvider();
            this.metadata = new HTMLMetadata(metaDataProvider);
            this.bigCoverArt = metaDataProvider.hasBigCoverArt();
            bsm = this.bookManagerFactory.getBookSecurityManager();
            bsm.addMachinePID(pid);
            contentProvider = bm.getContentProvider(bsm);
            this.hasToc = contentProvider.isTableOfContentsAvailable();
            this.mobi8 = (this.metadata.getPageMode() == 1);
        } catch (AndroidSDKException e) {
            LOG.error("Error while obtaining android book metadata from AndroidSDK", e);
            throw new BookException("Unable to Open Book in Mobi8 mode" + e.toString());
        } finally {
            if (metaDataProvider != null) {
                metaDataProvider.dispose();
                metaDataProvider = null;
            }
            if (contentProvider != null) {
                contentProvider.dispose();
                contentProvider = null;
            }
            if (bm != null) {
                bm.dispose();
                bm = null;
            }
            if (bsm != null) {
                bsm.dispose();
                bsm = null;
            }
        }
    }

    /**
     * Get the guide items
     *
     * @return guide items, an empty collection if none
     */
    public ArrayList getGuideItems() {
        // The list is assigned before the fetch, so an SDK failure or a null provider still caches
        // an empty list, and later calls return it without retrying.
        if (guideItems == null) {
            MetadataProvider metaDataProvider = null;
            guideItems = new ArrayList();
            try {
                metaDataProvider = getMetadataProvider();
                if (metaDataProvider != null) {
                    guideItems.addAll(Arrays.asList(metaDataProvider.getGuideItems()));
                }
            } catch (AndroidSDKException e) {
                LOG.error("Error happens when getGuideItem from AndroidSDK", e);
            } finally {
                if (metaDataProvider != null) {
                    metaDataProvider.dispose();
                    metaDataProvider = null;
                }
            }
        }
        return guideItems;
    }

    /**
     * Maps a guide item URL to a book position through a fresh content provider, returning -1 if
     * the SDK call fails; the provider is disposed in finally either way.
     */
    public int getGuideItemPosition(String url) {
        int pos = -1;
        ContentProvider cp = null;
        try {
            cp = getContentProvider();
            // A null provider leaves pos at -1.
            if (cp != null) {
                pos = cp.getPositionForResource(url);
            }
        } catch (AndroidSDKException e) {
            LOG.error("Error happens when getGuideItemPosition from AndroidSDK", e);
        } finally {
            if (cp != null) {
                cp.dispose();
                cp = null;
            }
        }
        return pos;
    }

    /**
     * Gets the end of the book wrapped as an {@code HTMLPosition} instance
     *
     * @return The end of the book wrapped as an {@code HTMLPosition} instance
     */
    public UserLocation getEndPosition() {
        // The result uses the book length as both position and last position, with level 0 and
        // isStart false, and the user location for that length as both its location and its end
        // location. HTMLPosition.fromLocation casts this result back to read the end position.
        // With no metadata the length is -1, and -1 is passed on as the position.
        int bookLength = getLength();
        if (Logger2.isDebugEnabled()) {
            LOG.debug("HTMLBook: getBookLength get book length " + bookLength);
        }
        return HTMLPosition.create(bookLength, bookLength, 0, false,
                (int) getLocationForPosition(bookLength), (int) getLocationForPosition(bookLength));
    }

    /**
     * Retrieves and returns the length of the book from its metadata.
     *
     * @return The length of the book, or -1 if there is no metadata
     */
    public int getLength() {
        if (metadata == null) {
            return -1;
        }
        return metadata.getLength();
    }

    /**
     * Gets the book's title
     *
     * @return The book's title
     */
    public String getTitle() {
        if (metadata == null) {
            return null;
        }
        return metadata.getTitle();
    }

    /**
     * Gets the author of the book.
     *
     * @return The author of the book.
     */
    public String getAuthor() {
        if (metadata == null) {
            return null;
        }
        return metadata.getAuthor();
    }

    public String getPublisher() {
        if (metadata == null) {
            return null;
        }
        return metadata.getPublisher();
    }

    public boolean hasPageBreaks() {
        if (metadata == null) {
            return false;
        }
        return metadata.hasPageBreaks();
    }

    /**
     * Gets the book's identifier as retrieved from its metadata.
     *
     * @return The book's identifier, as retrieved from its metadata.
     */
    public String getIdentifier() {
        if (metadata == null) {
            return null;
        }
        return metadata.getIdentifier();
    }

    /**
     * Tells whether the book is locked, as recorded in its metadata.
     */
    public boolean isLocked() {
        return metadata != null && metadata.isLocked();
    }

    /**
     * Always -1, whatever the book state; HTMLPosition.fromLocation uses it as the last user
     * location of a locked book.
     */
    public int getNoValue() {
        return -1;
    }

    public synchronized void touch() {
    }

    @Override
    public void finalize() {
    }

    /**
     * Gets position for a given user location
     * 
     * @param location The user location
     * @return The position for the given user location
     */
    public long getPositionForLocation(long location) {
        // Uses the borrowed bookManager when it is set, or else a fresh manager. The identity
        // check in finally disposes only a manager created here and keeps a borrowed one open. The
        // result stays -1 if the SDK call fails, and the SDK value is narrowed to int before being
        // widened back to long.
        long position = -1L;
        BookManager bm = this.bookManager;;
        try {
            if (bm == null) {
                bm = this.bookManagerFactory.getBookManager(this.path);
            }
            position = (int) bm.getPositionForUserLocation(location);
        } catch (AndroidSDKException sdke)  {
            LOG.error("Can't get position from Book Manager for the given locaiton:" + location, sdke);
        } finally {
            if (bm != null && this.bookManager != bm) {
                bm.dispose();
                bm = null;
            }
        }
        return position;
    }

    /**
     * Gets user location for a given position
     *
     * @param position The position in the book
     * @return The user location for the given position
     */
    public long getLocationForPosition(long position) {
        // Converts in the opposite direction to getPositionForLocation, with the same
        // borrow-or-create handling of the manager and -1 on SDK failure; getEndPosition and
        // HTMLPosition.fromLocation depend on it.
        long location = -1L;
        BookManager bm = this.bookManager;
        try {
            if (bm == null) {
                bm = this.bookManagerFactory.getBookManager(this.path);
            }
            location = bm.getUserLocationForPosition(position);
        } catch (AndroidSDKException sdke)  {
            LOG.error("Cant get user location from Book Manager for given position:" + position, sdke);
        } finally {
            if (bm != null && bm != this.bookManager) {
                bm.dispose();
                bm = null;
            }
        }
        return location;
    }

    /**
     * Cached in open from the metadata provider; getBigCoverArt checks the image size again and
     * can still return null when this is true.
     */
    public boolean hasBigCoverArt() {
        return this.bigCoverArt;
    }

    /**
     * Returns the number of pages in the book
     *
     * @return The number of pages in the book or 0, if indeterminate
     */
    public int getPageCount() {
        if (metadata != null) {
            return metadata.getPageCount();
        }
        return 0;
    }

    /**
     * Returns the page mode of the book
     *
     * @return The page mode of the book or the default page mode
     *         for this book, if page mode is indeterminate
     */
    public int getPageMode() {
        // Falls back to defaultMode, 3, when metadata is null; isMobi8 instead reflects the mode
        // read once in open.
        if (metadata != null) {
            return metadata.getPageMode();
        }
        return this.defaultMode;
    }

    public String getCoverPath() {
        if (metadata != null) {
            return metadata.getCoverPath();
        }
        return null;
    }

    public int getLanguage() {
        return metadata == null ? 0 : metadata.getLanguage();
    }

    public String getContentType() {
        return metadata == null ? null : metadata.getContentType();
    }

    public String getRegionMagnification() {
        return metadata == null ? null : metadata.getRegionMagnification();
    }

    public String getFixedLayoutValue() {
        return metadata == null ? null : metadata.getFixedLayoutValue();
    }

    public boolean isFixedLayout() {
        if (metadata != null) {
            return metadata.isFixedLayout();
        }
        return false;
    }

    public boolean hasTableOfContents() {
        return this.hasToc;
    }

    /**
     * Fetches a resource from the render path of an HTTP server on localhost at startPort,
     * returning the whole body, or null if encoding, URL building or reading fails. The URI is
     * form-encoded and then ? and = are restored so that query strings survive: a/b?x=1 encodes to
     * a%2Fb%3Fx%3D1 and is then turned into a%2Fb?x=1.
     */
    public byte[] getRenderedResource(String uri, long startPort) {
        byte[] renderedContent = null;
        InputStream inStream = null;
        ByteArrayOutputStream output = null;

        try {
            String encodedUri = URLEncoder.encode(uri, "UTF-8");
            encodedUri = StringUtils.replaceAll(encodedUri, "%3F", "?");
            encodedUri = StringUtils.replaceAll(encodedUri, "%3D", "=");
            String serverUrl = "http://localhost:20450/render/";
            // The port is replaced as text, so a startPort of 8080 puts 8080 in place of 20450 in
            // the base URL.
            String currentServerUrl = serverUrl.replace("20450", String.valueOf(startPort));
            String requestUrl = currentServerUrl + encodedUri;
            LOG.info("Request URL for rendered Resource: " + requestUrl);
            inStream = new URL(requestUrl).openStream();
            output = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead;
            // Reads in 1024-byte chunks until read returns 0 or -1; the collected bytes become the
            // result only if the whole read succeeds.
            while ((bytesRead = inStream.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
            renderedContent = output.toByteArray();
        } catch (UnsupportedEncodingException ex) {
            LOG.error("Failed to Fetch the rendered resource due to UnsupportedEncodingException: " + uri, ex);
        } catch (MalformedURLException ex) {
            LOG.error("Failed to Fetch the rendered resource due to MalformedURLException: " + uri, ex);
        } catch (IOException ex) {
            LOG.error("Failed to Fetch the rendered resource due to IOException: " + uri, ex);
        } finally {
            // Each stream is closed on its own, and a failure to close is only logged, so a result
            // already built is still returned.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ioe) {
                    LOG.warn("getResourceRenderedContent(): Failed to close input stream");
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ioe) {
                    LOG.warn("getResourceRenderedContent(): Failed to close byte input stream");
                }
            }
        }
        return renderedContent;

    }

    /**
     * Returns a copy of the resource bytes from a fresh content provider, or null when no provider
     * can be obtained or the SDK fails; the provider and the resource are both disposed in
     * finally.
     */
    public byte[] getResource(String uri) {
        ContentProvider cp = null;
        Resource resource = null;
        byte[] content = null;
        try {
            cp = getContentProvider();
            if (cp != null) {
                resource = cp.getResource(uri);
                // Cloned because the resource is disposed in finally.
                content = (byte[]) resource.getContent().clone();
            }
        } catch (AndroidSDKException ex) {
            LOG.error("Failed to Fetch the resource:" + uri, ex);
        } finally {
            if (cp != null) {
                cp.dispose();
            }
            if (resource != null) {
                resource.dispose();
            }
        }
        return content;

    }

    /**
     * Builds a content provider that the caller owns and must dispose. A new security manager
     * carrying this book's pid is passed to getContentProvider and disposed once the provider
     * exists. A manager created here is disposed before returning, while a borrowed bookManager is
     * left open. Returns null on SDK failure, so callers must check for null.
     */
    public ContentProvider getContentProvider() {
        ContentProvider cp = null;
        BookManager bm = this.bookManager;
        BookSecurityManager bsm = null;
        try {
            if (bm == null) {
                bm = this.bookManagerFactory.getBookManager(this.path);
            }

            bsm = this.bookManagerFactory.getBookSecurityManager();
            bsm.addMachinePID(this.pid);
            cp = bm.getContentProvider(bsm);
        } catch (AndroidSDKException sdke)  {
            LOG.error("Failed to get the content Provider for book " + this.path, sdke);
        } finally {
            if (bm != null && bm != this.bookManager){
                bm.dispose();
                bm = null;
            }
            if (bsm != null) {
                bsm.dispose();
                bsm = null;
            }
        }
        return cp;
    }

    /**
     * Handles the manager in the same borrow-or-create way as getContentProvider but needs no
     * security manager; the caller owns and disposes the returned provider, and null means the SDK
     * call failed.
     */
    public MetadataProvider getMetadataProvider() {
        BookManager bm = this.bookManager;;
        MetadataProvider mp = null;
        try {
            if (bm == null) {
                bm = this.bookManagerFactory.getBookManager(this.path);
            }

            mp = bm.getMetadataProvider();
        } catch (AndroidSDKException sdke)  {
            LOG.error("Failed to get the content Provider for book " + this.path, sdke);
        } finally {
            if (bm != null && bm != this.bookManager) {
                bm.dispose();
                bm = null;
            }
        }
        return mp;
    }

    public boolean hasGuide() {
        if (metadata == null) {
            return false;
        }
        return metadata.hasGuide();
    }

    /**
     * Check if current book is Mobi8 or not
     *
     * @return current book is Mobi8 or not
     */
    public boolean isMobi8() {
        return this.mobi8;
    }

    /**
     * Return the constant indicating page direction.
     *
     * @return The page direction from the metadata, or 3 if there is no metadata.
     */
    public int getPageDirection() {
        // 3 is the fallback direction used when metadata is null.
        return metadata == null ? 3 : metadata.getPageDirection();
    }

    /**
     * Returns the source name from the metadata.
     * <p>
     * The default value is null.
     * </p>
     * @return The source name.
     */
    public String getSourceName() {
        return metadata == null ? null : metadata.getSourceName();
    }

    public boolean hasAudio() {
        return metadata != null ? metadata.hasAudio() : false;
    }

    /**
     * Tests only the lowest bit of the page direction: the fallback 3 gives 3 & 1 = 1, so true,
     * while a direction of 2 gives 0, so false.
     */
    public boolean isVerticalWriting() {
        return (getPageDirection() & 1) != 0;
    }
}
