package com.amazon.dalvilix.common.touch.html;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.BookManager;
import com.amazon.ebook.androidsdk.BookManagerFactory;
import com.amazon.ebook.androidsdk.BookSecurityManager;
import com.amazon.ebook.androidsdk.ContentProvider;
import com.amazon.ebook.androidsdk.MetadataProvider;
import com.amazon.ebook.androidsdk.Resource;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.touch.Location;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;
import com.amazon.dalvilix.common.utils.StringUtil;
import com.dalvilix.amazon.system.drawing.ImageUtils;
import com.dalvilix.amazon.system.drawing.Size;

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
 * A book opened through the Android SDK and read in its HTML form.
 * 
 */
public class HtmlBook
{
    /**
     * Default logger for the class.
     */
    private static final AbstractLogger LOG = AbstractLogger.getLogger("HTMLBook");

    private final String bookPath;
    /**
     * Shared by every book; each call to it returns a new manager that the caller must dispose.
     */
    private static BookManagerFactory bookManagerFactory = new BookManagerFactory();
    private String bookTitle = null;
    private ArrayList guideItems = null;
    private BookMetadata bookMetadata = null;
    private boolean hasBigCoverArt;
    private boolean hasTableOfContents;
    /**
     * Never assigned here, so each query below opens its own manager and disposes it afterwards.
     */
    private BookManager bookManager = null;
    /**
     * Reported as the book type code when no metadata was read.
     */
    private int defaultBookTypeCode = 3;
    private boolean mobi8Mode = false;

    public HtmlBook(String aBookPath) throws BookException
    {
        if (aBookPath == null)
        {
            throw new BookException("path is null");
        }
        bookPath = aBookPath;
        // Metadata is read once, here; the getters below never reopen the book.
        openBook();
    }

    /**
     * Returns null when the SDK fails or the cover is too small; both resources are disposed
     * either way.
     */
    public byte[] getBigCoverArt() throws AndroidSDKException
    {
        byte[] bigCoverArt = null;
        MetadataProvider theProvider = null;
        Resource theBigCover = null;

        try
        {
            theProvider = openMetadataProvider();
            if (theProvider == null)
                return bigCoverArt;
            theBigCover = theProvider.getBigCoverArt();

            // get dimensions
            Size size = new Size();
            // The image is measured before the bytes are copied, so small covers are never copied.
            ImageUtils.readImageSize(theBigCover.getContent(), size);

            // Only covers whose width and height add up to at least 90 are returned
            if (size.height + size.width >= 90)
            {
                // The copy keeps the bytes usable after the resource is disposed in the finally
                // block.
                bigCoverArt = theBigCover.getContent().clone();
            }
        }
        catch (AndroidSDKException sdke)
        {
            return bigCoverArt;
        }
        finally
        {
            if (theBigCover != null)
            {
                theBigCover.dispose();
            }
            if (theProvider != null)
            {
                theProvider.dispose();
            }
        }

        return bigCoverArt;
    }

    /**
     * Opens the book and reads its metadata.
     * 
     * @throws BookException
     */
    private void openBook() throws BookException
    {
        MetadataProvider metadataProvider = null;
        ContentProvider contentProvider = null;
        BookManager mgr = null;
        BookSecurityManager securityManager = null;

        try
        {
            // Every handle opened here is disposed in the finally block, even when the open
            // succeeds.
            mgr = bookManagerFactory.getBookManager(bookPath);
            metadataProvider = mgr.getMetadataProvider();
            bookMetadata = new BookMetadata(metadataProvider);
            hasBigCoverArt = metadataProvider.hasBigCoverArt();

            securityManager = bookManagerFactory.getBookSecurityManager();
            contentProvider = mgr.getContentProvider(securityManager);
            hasTableOfContents = contentProvider.isTableOfContentsAvailable();

            // A book type code of 1 (comic) switches the book to Mobi8 mode; any other value clears
            // it.
            if (bookMetadata.getBookTypeCode() == 1)// Mobi8
            {
                mobi8Mode = true;
            }
            else
            {
                mobi8Mode = false;
            }

        }
        catch (AndroidSDKException sdke)
        {
            LOG.error("Error while obtaining android book metadata from AndroidSDK", sdke);
            // The SDK message is kept on the text but the original exception is not passed as the
            // cause.
            throw new BookException("Unable to Open Book in Mobi8 mode" + sdke.toString());
        }
        finally
        {
            if (metadataProvider != null)
            {
                metadataProvider.dispose();
            }

            if (contentProvider != null)
            {
                contentProvider.dispose();
            }

            if (mgr != null)
            {
                mgr.dispose();
            }

            if (securityManager != null)
            {
                securityManager.dispose();
            }
        }
    }

    /**
     * Gets the guide items information for navigation.
     */
    public ArrayList getGuideItems()
    {
        // The list is filled on first call and cached; after an SDK failure it stays empty and is
        // never retried.
        if (guideItems == null)
        {
            MetadataProvider metadataProvider = null;
            guideItems = new ArrayList();
            try
            {
                metadataProvider = openMetadataProvider();
                if (metadataProvider != null)
                {
                    guideItems.addAll(Arrays.asList(metadataProvider.getGuideItems()));
                }
            }
            catch (AndroidSDKException sdke)
            {
                LOG.error("Error happens when getGuideItem from AndroidSDK", sdke);
            }
            finally
            {
                if (metadataProvider != null)
                {
                    metadataProvider.dispose();
                }

            }
        }
        return guideItems;
    }

    public int getResourcePosition(String resourceId)
    {
        ContentProvider contentProvider = null;
        // -1 is returned when the content provider cannot be opened or the lookup fails.
        int resourcePos = -1;

        try
        {
            contentProvider = openContentProvider();
            if (contentProvider != null)
                resourcePos = contentProvider.getPositionForResource(resourceId);
        }
        catch (AndroidSDKException sdke)
        {
            LOG.error("Error happens when getGuideItemPosition from AndroidSDK", sdke);
        }
        finally
        {
            if (contentProvider != null)
            {
                contentProvider.dispose();
            }
        }
        return resourcePos;
    }

    /**
     * Returns the location at the end of the book.
     */
    public Location getEndPosition()
    {
        int length = getBookLength();

        if (AbstractLogger.isEnabled())
            LOG.debug("HTMLBook: getBookLength get book length " + length);

        // Both the position and the page argument get the book length, and the user location is
        // looked up twice for the same value.
        return HtmlPosition.create(length, length, 0, false, (int)getUserLocationForPosition(length),
            (int)getUserLocationForPosition(length));
    }

    public int getBookLength()
    {
        // -1 marks a book whose metadata could not be read.
        if (bookMetadata == null)
            return -1;
        else
            return bookMetadata.getLength();
    }

    /**
     * Gets the display Title
     * 
     * @return the book title
     */
    public String getTitle()
    {
        if (bookMetadata == null)
            return null;
        else
            return bookMetadata.getTitle();
    }

    /**
     * Gets the orientation lock
     * 
     * @return the orientation lock ("portrait", "landscape" or "none"), or null
     */
    public String getOrientationLock()
    {
        if (bookMetadata == null)
            return null;
        else
            return bookMetadata.getOrientationLock();
    }

    public String getFixedLayoutValue()
    {
        if (bookMetadata == null)
            return null;
        else
            return bookMetadata.getFixedLayoutValue();
    }

    /**
     * returns true is the book is a fixed layout book.
     * 
     * @return Returns true if file is fixed layout.
     */
    public boolean isFixedLayout()
    {
        if (bookMetadata == null)
            return false;
        else
            return bookMetadata.isFixedLayout();
    }

    /**
     * Returns the ASIN of the book
     * 
     * @return the book's ASIN, or null if unknown.
     */
    public String getAsin()
    {
        if (bookMetadata == null)
            return null;
        else
            return bookMetadata.getAsin();
    }

    /**
     * returns true if this is an book that should be ebookOnly.
     * 
     * @return true if this is an book that should be ebookOnly.
     */
    public boolean isEbookOnly()
    {
        if (bookMetadata != null)
            return bookMetadata.isEbookOnly();
        else
            return false;
    }

    /**
     * Always returns -1.
     */
    public int getReservedValue()
    {
        return -1;
    }

    /**
     * Do nothing
     */
    public synchronized void flush()
    {
        // do nothing
    }

    public void finalize()
    {
        // do nothing
    }

    /**
     * Gets the position for a user location.
     */
    public long getPositionForLocation(long userLocation)
    {
        BookManager bookMgr = this.bookManager;
        try
        {
            if (bookMgr == null)
            {
                bookMgr = bookManagerFactory.getBookManager(bookPath);
            }
            // The result is cut to int before widening back to long, so positions past the int
            // range wrap.
            return (int)bookMgr.getPositionForUserLocation(userLocation);
        }
        catch (AndroidSDKException sdke)
        {
            LOG.error("Can't get position from Book Manager for the given locaiton:" + userLocation, sdke);
        }
        finally
        {
            // Only a manager created in this call is disposed; the shared field is left open.
            if (bookMgr != null && bookManager != bookMgr)
            {
                bookMgr.dispose();
            }
        }
        // Reached only after an SDK failure.
        return -1;
    }

    /**
     * Gets the user location for a given position.
     */
    public long getUserLocationForPosition(long position)
    {
        BookManager bookMgr = this.bookManager;

        try
        {
            if (bookMgr == null)
            {
                bookMgr = bookManagerFactory.getBookManager(bookPath);
            }
            return bookMgr.getUserLocationForPosition(position);
        }
        catch (AndroidSDKException sdke)
        {
            LOG.error("Cant get user location from Book Manager for given position:" + position, sdke);
        }
        finally
        {
            if (bookMgr != null && bookMgr != bookManager)
            {
                bookMgr.dispose();
            }
        }
        return -1;
    }

    /**
     * True if the book contains a big cover image.
     * 
     * @return true if the book contains a big cover.
     */
    public boolean hasBigCover()
    {
        return hasBigCoverArt;
    }

    public int getLanguage()
    {
        if (bookMetadata != null)
            return bookMetadata.getLanguage();
        else
            return 0;
    }

    /**
     * Gets the book type code of the book
     */
    public int getBookTypeCode()
    {
        if (bookMetadata != null)
            return bookMetadata.getBookTypeCode();
        else
            return defaultBookTypeCode;
    }

    public String getContentType()
    {
        if (bookMetadata != null)
        {
            return bookMetadata.getContentType();
        }
        return null;
    }

    public boolean isDrmProtected()
    {
        if (bookMetadata != null)
            return bookMetadata.isDrmProtected();
        else
            return false;
    }

    /**
     * True if the book has a table of contents available.
     * 
     * @return true is the book has a table of contents available.
     */
    public boolean hasTableOfContentsAvailable()
    {
        return hasTableOfContents;
    }

    public byte[] getRenderedResource(String resourceName, long port)
    {
        byte[] resourceContent = null;

        InputStream byteInputStream = null;
        ByteArrayOutputStream byteOutputStream = null;
        try
        {

            // The name is URL-encoded but '?' and '=' are restored so a query string keeps its
            // meaning.
            String encodedResourceName =
                StringUtil.replaceAll(StringUtil.replaceAll(URLEncoder.encode(resourceName, "UTF-8"), "%3F", "?"), "%3D", "=");
            String baseUrl = "http://localhost:20450/render/".replace("20450", String.valueOf(port));
            String resourceRenderUrl = (baseUrl + encodedResourceName);
            LOG.info("Request URL for rendered Resource: " + resourceRenderUrl);
            URL url = new URL(resourceRenderUrl);

            byteInputStream = url.openStream();
            byteOutputStream = new ByteArrayOutputStream();

            byte[] bytes = new byte[1024];
            int n = 0;
            // Reads until the stream ends; read returns -1 at the end, which stops the loop.
            while ((n = byteInputStream.read(bytes)) > 0)
            {
                byteOutputStream.write(bytes, 0, n);
            }
            resourceContent = byteOutputStream.toByteArray();
        }
        catch (UnsupportedEncodingException e)
        {
            LOG.error("Failed to Fetch the rendered resource due to UnsupportedEncodingException: " + resourceName, e);
        }
        catch (MalformedURLException e)
        {
            LOG.error("Failed to Fetch the rendered resource due to MalformedURLException: " + resourceName, e);
        }
        catch (IOException e)
        {
            LOG.error("Failed to Fetch the rendered resource due to IOException: " + resourceName, e);
        }
        finally
        {
            if (byteInputStream != null)
            {
                try
                {
                    byteInputStream.close();
                }
                catch (IOException e)
                {
                    LOG.warn("getResourceRenderedContent(): Failed to close input stream");
                }
            }

            if (byteOutputStream != null)
            {
                try
                {
                    byteOutputStream.close();
                }
                catch (IOException e)
                {
                    LOG.warn("getResourceRenderedContent(): Failed to close byte input stream");
                }
            }
        }

        // Null when any step of the request failed.
        return resourceContent;
    }

    /**
     * Gets the raw resource content
     */
    public byte[] getResource(String resourceName)
    {

        ContentProvider cp = null;
        Resource resource = null;
        byte[] resourceContent = null;
        try
        {
            cp = openContentProvider();
            if (cp == null)
                return resourceContent;
            resource = cp.getResource(resourceName);
            // Copied because the resource is disposed in the finally block.
            resourceContent = resource.getContent().clone();

        }
        catch (AndroidSDKException sdke)
        {
            LOG.error("Failed to Fetch the resource:" + resourceName, sdke);
        }
        finally
        {
            if (cp != null)
                cp.dispose();
            if (resource != null)
                resource.dispose();
        }
        return resourceContent;
    }

    /**
     * Open the Content Provider for this book.
     * 
     * @return content provider.
     */
    public ContentProvider openContentProvider()
    {
        BookManager mgr = bookManager;
        ContentProvider cp = null;
        BookSecurityManager securityManager = null;

        try
        {
            if (mgr == null)
            {
                mgr = bookManagerFactory.getBookManager(bookPath);
            }

            securityManager = bookManagerFactory.getBookSecurityManager();
            cp = mgr.getContentProvider(securityManager);
        }
        catch (AndroidSDKException sdke)
        {
            LOG.error("Failed to get the content Provider for book " + bookPath, sdke);
            // These same disposals run again in the finally block, so a failed open disposes each
            // object twice.
            if (mgr != null && mgr != bookManager)
            {
                mgr.dispose();
            }
            if (securityManager != null)
            {
                securityManager.dispose();
            }
        }
        finally
        {
            if (mgr != null && mgr != bookManager)
            {
                mgr.dispose();
            }
            if (securityManager != null)
            {
                securityManager.dispose();
            }
        }
        // The manager and security manager are already disposed at this point; the caller owns and
        // must dispose only the provider.
        return cp;
    }

    /**
     * Open the metadata provider for this book.
     * 
     * @return metadata provider.
     */
    public MetadataProvider openMetadataProvider()
    {
        BookManager mgr = bookManager;
        MetadataProvider mp = null;

        try
        {
            if (mgr == null)
                mgr = bookManagerFactory.getBookManager(bookPath);

            // The caller must dispose the returned provider; the manager that created it is
            // disposed on the way out.
            return mgr.getMetadataProvider();
        }
        catch (AndroidSDKException sdke)
        {
            LOG.error("Failed to get the content Provider for book " + bookPath, sdke);
            if (mgr != null && mgr != bookManager)
            {
                mgr.dispose();
            }
        }
        finally
        {
            if (mgr != null && mgr != bookManager)
            {
                mgr.dispose();
            }
        }
        return mp;
    }

    /**
     * 
     * @return Returns true if the book is a fixed layout book.
     */
    public boolean isFixedLayoutBook()
    {
        if (bookMetadata == null)
        {
            return false;
        }
        else
        {
            return bookMetadata.isFixedLayoutBook();
        }
    }

    /**
     * 
     * @return Return true if the book was opened in Mobi8 mode
     */
    public boolean isMobi8()
    {
        return mobi8Mode;
    }

    /**
     * Gets the writing mode flags (2 horizontal, 1 left to right).
     * 
     * @return the writing mode flags, or 3 if no metadata is available
     */
    public int getWritingModeFlags()
    {
        // 3 (horizontal, left to right) is used when no metadata exists.
        if (bookMetadata == null)
            return 3;
        else
            return bookMetadata.getWritingModeFlags();
    }

    public String getWritingMode()
    {
        if (bookMetadata == null)
            return null;
        else
            return bookMetadata.getWritingMode();
    }

    /**
     * Gets if the book has an extended metadata or not.
     * 
     * @return true if the book has extended metadata.
     */
    public boolean hasExtendedMetadata()
    {
        if (bookMetadata != null)
            return bookMetadata.hasExtendedMetadata();
        else
            return false;
    }

    /**
     * @return the book type as written in the book ("comic", "children"), or null
     */
    public String getBookType()
    {
        if (bookMetadata == null)
            return null;
        else
            return bookMetadata.getBookType();
    }

    /**
     * @return the region magnification metadata of the book, or null
     */
    public String getRegionMagnification()
    {
        if (bookMetadata == null)
            return null;
        else
            return bookMetadata.getRegionMagnification();
    }

    /**
     * @return true if bit 0 of the book's writing mode flags is set
     */
    public boolean hasLegacyFlag()
    {
        // For example writing mode flags of 5 have bit 0 set, so this returns true; 4 returns false.
        return (getWritingModeFlags() & 1) != 0;
    }
}
