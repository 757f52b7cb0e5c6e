package com.amazon.dalvilix.common.book.html;

import com.amazon.dalvilix.common.touch.html.HtmlPosition;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.BookManager;
import com.amazon.ebook.androidsdk.BookManagerFactory;
import com.amazon.ebook.androidsdk.BookSecurityManager;
import com.amazon.ebook.androidsdk.ContentProvider;
import com.amazon.ebook.androidsdk.MetadataProvider;
import com.amazon.ebook.androidsdk.Resource;
import com.amazon.ebook.androidsdk.WordIterator;
import com.amazon.dalvilix.common.model.BookMetadata;
import com.amazon.dalvilix.common.model.ContentTypes;
import com.amazon.dalvilix.common.model.UserLocation;
import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.model.UserLocationFormat;
import com.amazon.dalvilix.common.utils.StringUtil;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * HTMLBook: class to represent a Android WebView Book
 */
public class HtmlBook {
    /**
     * Logger for html books
     */
    private static final AbstractLogger LOG = AbstractLogger.getLogger("HTMLBook");

    /**
     * The local path for the book
     */
    private final String path;

    /**
     * The AndroidSDKFactory used to get BookManager, BookSecurityManager
     */
    private static BookManagerFactory bookManagerFactory = new BookManagerFactory();

    /**
     * Book title
     */
    private String bookTitle = null;

    /**
     * String delimiter for multiple authors.
     */
    private static final String AUTHOR_SEPARATOR = ",";

    /**
     * List of guide items
     */
    private ArrayList guideItemList = null;

    /**
     * The HtmlBookMetadata instance for metadata
     */
    private HtmlBookMetadata htmlBookMetadata = null;

    /**
     * Biggest possible width for large cover art image
     */
    private static final int COVERART_IMAGE_WIDTH = 400;

    /**
     * Biggest possible height for large cover art image
     */
    private static final int COVERART_IMAGE_HEIGHT = 400;

    /**
     * Invlid value for clippling limit
     */
    private static final int INVALID_CLIPPING_LIMIT = -1;

    /**
     * Invalid value for UserLocation
     */
    private static final int INVALID_USER_LOCATION = -1;

    /**
     * Invalid mobi8 position
     */
    private static final int INVALID_MOBI8_POSITION = -1;

    /**
     * Whether this book contains big cover art
     */
    private boolean hasBigCoverArt;

    /**
     * Cached bookmanager for book
     */
    private BookManager cachedBookManager = null;

    /**
     * Type of the book
     */
    private int HTML_BOOK = 3;

    /**
     * Whether this book has a table of contents
     */
    private boolean hasTOC;

    /**
     * Whether the book is comic book
     */
    private boolean isComic = false;

    /**
     * Constructor
     * 
     * @param path The file path of the book
     * @throws BookException
     */
    public HtmlBook(String path) throws BookException {
        // A null path is rejected up front because every manager lookup uses it.
        if (path == null) {
            throw new BookException("path is null");
        }
        this.path = path;
        init();
    }

    /**
     * Reads metadata, cover, table-of-contents and comic flags once, then disposes every SDK
     * object it opened. If the SDK throws partway, htmlBookMetadata may stay null and the flags
     * keep their defaults of false. That is why most getters below check for null metadata and
     * fall back to a default.
     */
    private void init() {
        MetadataProvider mdp = null;
        ContentProvider cp = null;
        BookManager bm = null;
        BookSecurityManager bsm = null;
        try {
            bm = bookManagerFactory.getBookManager(path);
            mdp = bm.getMetadataProvider();
            htmlBookMetadata = new HtmlBookMetadata(mdp);
            hasBigCoverArt = mdp.hasBigCoverArt();
            bsm = bookManagerFactory.getBookSecurityManager();
            cp = bm.getContentProvider(bsm);
            hasTOC = cp.isTableOfContentsAvailable();
            // book type 1 marks a comic book
            isComic = (htmlBookMetadata.getBookType() == 1);
        } catch (AndroidSDKException e) {
            LOG.error("Error while obtaining android book metadata" + " from AndroidSDK", e);
        } finally {
            if (mdp != null) {
                mdp.dispose();
            }

            if (cp != null) {
                cp.dispose();
            }

            if (bm != null) {
                bm.dispose();
            }
            if (bsm != null) {
                bsm.dispose();
            }
        }
    }

    /**
     * Return guide items for Htmlbook
     * 
     * @return an arraylist of GuideItem instances
     */
    public ArrayList getGuideItems() {
        // The list is created before the fetch, so a failure or missing provider caches an empty
        // list. Later calls return that same list without retrying. The provider is disposed after
        // its items are copied.
        if (guideItemList == null) {
            MetadataProvider mdp = null;
            guideItemList = new ArrayList();
            try {
                mdp = getMetadataProvider();
                if (mdp != null) {
                    guideItemList.addAll(Arrays.asList(mdp.getGuideItems()));
                }

            } catch (AndroidSDKException e) {
                LOG.error("Error happens when getGuideItem from AndroidSDK", e);
            } finally {
                if (mdp != null) {
                    mdp.dispose();
                }
            }
        }
        return guideItemList;
    }

    /**
     * @param resource Resource path to get position
     * @return Position for the given resource
     */
    public int getPositionForResource(String resource) {
        // Returns -1 when the SDK throws. The provider obtained here is always disposed.
        ContentProvider cp = null;
        try {
            cp = getContentProvider();
            return cp != null ? cp.getPositionForResource(resource) : -1;
        } catch (AndroidSDKException e) {
            LOG.error("Error happens when getGuideItemPosition from AndroidSDK", e);
            return -1;
        } finally {
            if (cp != null) {
                cp.dispose();
            }
        }
    }

    /**
     * @return the internal path.
     */
    public String getPath() {
        return this.path;
    }

    /**
     * utility function to set title for no metadata book
     * 
     * @return the title from file name
     */
    private String getTitleFromFilename() {
        // Returns just the last path element, so "/books/x.azw3" gives "x.azw3". Returns null when
        // the file does not exist.
        String title = null;
        if (path != null) {
            File f = new File(path);
            if (!f.exists()) {
                LOG.error("File " + path + " does not exist.");
                return null;
            }
            title = f.getName();
        } else {
            LOG.error("Path is not defined.");
        }

        return title;
    }

    /**
     * @return a map of all properties of this book
     */
    public Map getFastProperties() {
        // A negative length, including the -1 used for missing metadata, yields null instead of a
        // property map.
        if (getFastBookLength() < 0) {
            return null;
        }

        Map properties = new HashMap();

        properties.put(BookMetadata.title, getTitle());
        properties.put(BookMetadata.sortTitle, getSortTitle());
        properties.put(BookMetadata.authors, getAuthors());
        properties.put(BookMetadata.displayFriendlyAuthors, getDisplayFriendlyAuthors());
        properties.put(BookMetadata.publicationDate, getPublicationDate());
        properties.put(BookMetadata.widgetText2, getWidgetText2());
        properties.put(BookMetadata.type, getContentType());
        // Primitive values are boxed because the map holds only objects.
        properties.put(BookMetadata.accessTime, new Long(getLastAccessTime()));
        properties.put(BookMetadata.group, getGroup());
        properties.put(BookMetadata.sample, isSample());
        properties.put(BookMetadata.isNew, isNew());
        properties.put(BookMetadata.lastReadPosition, getLastReadPosition());
        properties.put(BookMetadata.bookLength, getBookLength());
        properties.put(BookMetadata.cdeType, getCdeType());
        properties.put(BookMetadata.cdeKey, getCdeKey());
        properties.put(BookMetadata.version, new Integer(getVersion()));
        properties.put(BookMetadata.lastReadUserPosition, getLastReadPosition() == null ? null
                : getLastReadPosition().format(UserLocationFormat.SHORT_FORMAT));
        properties.put(BookMetadata.bookUserLength,
                getBookLength().format(UserLocationFormat.SHORT_FORMAT));
        properties.put(BookMetadata.rental, isRental());
        properties.put(BookMetadata.borrowed, isBorrowed());
        return properties;
    }

    /**
     * get a string property
     * 
     * @param propertyName the name of the property
     * @return the property
     * @throws BookException
     */
    public synchronized Object getProperty(String propertyName) throws BookException {

        // Keys are matched exactly and are case-sensitive. An unknown key returns null.
        if ("PATH".equals(propertyName)) {
            return getPath();
        } else if ("TITLE".equals(propertyName)) {
            return getTitle();
        } else if ("DISPLAY_FRIENDLY_AUTHORS".equals(propertyName)) {
            return getDisplayFriendlyAuthors();
        } else if ("AUTHORS".equals(propertyName)) {
            return getAuthors();
        } else if ("CONTENT_TYPE".equals(propertyName)) {
            return getContentType();
        } else if ("ASIN".equals(propertyName)) {
            return getASIN();
        } else if ("CDE_KEY".equals(propertyName)) {
            return getCdeKey();
        } else if ("CDE_TYPE".equals(propertyName)) {
            return getCdeType();
        } else if ("GUID".equals(propertyName)) {
            return getGUID();
        }
        return null;
    }

    /**
     * get a long property
     * 
     * @param propertyName the name of the property
     * @return the property
     * @throws BookException
     */
    public synchronized long getLong(String propertyName) throws BookException {

        // Any key other than LAST_ACCESS_TIME returns Long.MIN_VALUE as a "not present" value.
        if ("LAST_ACCESS_TIME".equals(propertyName)) {
            return getLastAccessTime();
        } else {
            return Long.MIN_VALUE;
        }
    }

    /**
     * get an integer property
     * 
     * @param propertyName the name of the property
     * @return the property
     * @throws BookException
     */
    public synchronized int getInt(String propertyName) throws BookException {

        // Any key other than VERSION returns Integer.MIN_VALUE.
        if ("VERSION".equals(propertyName)) {
            return getVersion();
        } else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * get a boolean property
     * 
     * @param propertyName the name of the property
     * @return the property
     * @throws BookException
     */
    public synchronized boolean getBoolean(String propertyName) throws BookException {

        // Unknown keys return false, which cannot be told apart from a real false value.
        if ("DRM_SETTING".equals(propertyName)) {
            return isEncrypted();
        } else if ("IS_SAMPLE".equals(propertyName)) {
            return isSample();
        } else if ("IS_NEW".equals(propertyName)) {
            return isNew();
        } else {
            return false;
        }
    }

    private int getFastBookLength() {
        return getRawBookLength();
    }

    /**
     * @return the book length.
     */
    public UserLocation getBookLength() {
        int booklen = getRawBookLength();
        if (AbstractLogger.isEnabled()) {
            LOG.info("HTMLBook: getBookLength get book length " + booklen);
        }
        // The same raw length is passed twice, and its user location is computed twice. Each
        // computation opens a temporary manager when none is cached.
        return HtmlPosition.create(booklen, booklen, 0, false,
                (int) getUserLocationForPosition(booklen), (int) getUserLocationForPosition(booklen));
    }

    /**
     * @return raw book length from the metadata, or -1 if there is no metadata
     */
    int getRawBookLength() {
        // -1 marks missing metadata. getFastProperties relies on this negative value.
        if (htmlBookMetadata == null) {
            return -1;
        }
        return htmlBookMetadata.getRawBookLength();
    }

    /**
     * Get Book title
     * 
     * @return the title of the book.
     */
    public String getTitle() {
        if (htmlBookMetadata == null) {
            return getTitleFromFilename();
        } else {
            // The field is refreshed on every call. A null metadata title falls back to the file
            // name.
            bookTitle = htmlBookMetadata.getTitle();
            return bookTitle != null ? bookTitle : getTitleFromFilename();
        }
    }

    /**
     * Get Book sort title
     * 
     * @return sort title
     */
    public String getSortTitle() {
        // The sort title is always the display title.
        return getTitle();
    }

    /**
     * Get book fixed layout
     * 
     * @return whether the book is fixed layout or not
     */
    public String getFixedLayoutString() {
        if (htmlBookMetadata == null) {
            return null;
        }
        return htmlBookMetadata.getFixedLayout();
    }

    /**
     * Get book orientation lock
     * 
     * @return whether the book is locking the orientation or not
     */
    public String getOrientationLock() {
        if (htmlBookMetadata == null) {
            return null;
        }
        return htmlBookMetadata.getOrientationLock();
    }

    /**
     * Get the region magniciation calues in string format for the comic book
     * 
     * @return the string representation of these values
     */
    public String getRegionMagnificationString() {
        if (htmlBookMetadata == null) {
            return null;
        }
        return htmlBookMetadata.getRegionMagnificationString();
    }

    /**
     * Get book override Kindle Fonts
     * 
     * @return whether Kindle Fonts is overrided or not
     */
    public boolean getOverrideKindleFonts() {
        if (htmlBookMetadata == null) {
            return false;
        }
        return htmlBookMetadata.getOverrideKindleFonts();
    }

    /**
     * Get book page direction
     * 
     * @return the page direction
     */
    public String getPageProgressionDirection() {
        if (htmlBookMetadata == null) {
            return null;
        }
        return htmlBookMetadata.getPageProgressionDirection();
    }

    /**
     * Get content class for the book
     * 
     * @return the content class
     */
    public String getContentClass() {
        if (htmlBookMetadata == null) {
            return null;
        }
        return htmlBookMetadata.getContentClass();
    }

    /**
     * Get Autor display string
     * 
     * @return display author
     */
    public String getDisplayFriendlyAuthors() {
        return null;
    }

    /**
     * Get Author string
     * 
     * @return the aggregated other author string
     */
    public String getAuthors() {
        // Authors are joined by a comma with no space, so ["A", "B"] gives "A,B". A null or empty
        // list gives "".
        StringBuffer sbF = new StringBuffer();

        ArrayList list = htmlBookMetadata != null ? htmlBookMetadata.getAuthorList() : null;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sbF.append(AUTHOR_SEPARATOR);
                }
                sbF.append(list.get(i).toString());
            }
        }
        return sbF.toString();
    }

    /**
     * Get Book type
     * 
     * @return the book type
     */
    public Object getContentType() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getContentType();
        }
        return null;
    }

    /**
     * Get ASIN for book
     * 
     * @return the book asin
     */
    public String getASIN() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getASIN();
        }
        return null;
    }

    /**
     * Get cdeKey for the book
     * 
     * @return the book cde key
     */
    public String getCdeKey() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getCdeKey();
        }
        return null;
    }

    /**
     * Get cdeType for book
     * 
     * @return the book cde type
     */
    public String getCdeType() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getCdeType();
        }
        return null;
    }

    /**
     * Get publisher specific book id (GUID)
     * 
     * @return the book GUID
     */
    public String getGUID() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getGUID();
        }
        // An empty string, not null, is returned when there is no metadata.
        return "";
    }

    /**
     * @return the group (collection) to which this book belongs.
     */
    public String getGroup() {
        return "";
    }

    /**
     * @return the date when the book was published.
     */
    public String getPublicationDate() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getPublicationDate();
        }
        // Empty string when there is no metadata.
        return "";
    }

    /**
     * @return a string representing the publisher.
     */
    public String getPublisher() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getPublisher();
        }
        // Empty string when there is no metadata.
        return "";
    }

    /**
     * @return the most recent access time current book
     */
    public long getLastAccessTime() {
        return Long.MIN_VALUE;
    }

    /**
     * @return whether the book was marked as new.
     */
    public boolean isNew() {
        return false;
    }

    /**
     * @return the exact user reading location.
     */
    public UserLocation getLastReadPosition() {
        return null;
    }

    /**
     * @return the format version of this book.
     */
    public int getVersion() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getVersion();
        }
        // 0 is returned when there is no metadata.
        return 0;
    }

    /**
     * @return true if the book is encrypted.
     */
    public boolean isEncrypted() {
        return htmlBookMetadata != null && htmlBookMetadata.isEncrypted();
    }

    /**
     * @return true if the book is a sample.
     */
    public boolean isSample() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.isSample();
        }
        return false;
    }

    /**
     * @return true if the book is marked as TSC.
     */
    public boolean isTSC() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.isTSC();
        }
        return false;
    }

    /**
     * @return whether the user is currently renting this book.
     */
    public boolean isRental() {
        return false;
    }

    /**
     * @return whether the user has borrowed the book.
     */
    public boolean isBorrowed() {
        return false;
    }

    /**
     * @return whether the book's locations match
     */
    public boolean isLocationsMatch() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.isLocationsMatch();
        }
        return false;
    }

    /**
     * @return the book length, ignoring the user view length paradigm.
     */
    public int getFullStoryLength() {
        return -1;
    }

    /**
     * @return the book length, ignoring the user view length paradigm.
     */
    public UserLocation getFullBookLength() {
        // The same value as getBookLength.
        return getBookLength();
    }

    /**
     * @return the position of the first content which is available in sample.
     */
    public int getSampleStartLocation() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getSampleStartLocation();
        }
        // 0 when there is no metadata.
        return 0;
    }

    /**
     * @return the position of the last content which is available in sample.
     */
    public int getSampleEndLocation() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getSampleEndLocation();
        }
        // 0 when there is no metadata.
        return 0;
    }

    /**
     * @return the widget text line 2.
     */
    public String getWidgetText2() {
        return null;
    }

    /**
     * @return the amount of time this content is limited to, -1 means no time
     *         limit
     */
    public int getClippingLimit() {
        if (htmlBookMetadata != null) {
            // -1 means no time limit and is also returned when there is no metadata.
            return htmlBookMetadata.getClippingLimit();
        } else {
            return INVALID_CLIPPING_LIMIT;
        }
    }

    /**
     * @return whether this book can be read only if the user is registered to
     *         the publisher marketplace
     */
    public boolean isPublisherLimit() {
        return false;
    }

    /**
     * Close current book
     */
    public synchronized void close() {}

    @Override
    public void finalize() {}

    /**
     * @param location User location to get position
     * @return Position for the given user location
     */
    public long getPositionForUserLocation(long location) {
        // Uses the cached manager when there is one. Otherwise it opens a temporary manager, which
        // the finally block disposes. Returns -1 if the SDK throws.
        BookManager bm = cachedBookManager;
        try {
            if (bm == null) {
                bm = bookManagerFactory.getBookManager(path);
            }
            return (int) bm.getPositionForUserLocation(location);
        } catch (AndroidSDKException e) {
            LOG.error("Can't get position from Book Manager for the given locaiton:" + location, e);
            return INVALID_MOBI8_POSITION;
        } finally {
            // The identity check keeps the shared cached manager alive while still releasing a
            // temporary one.
            if (bm != null && cachedBookManager != bm) {
                bm.dispose();
            }
        }
    }

    /**
     * @param position Get user location from the given position
     * @return UserLocation for the given position
     */
    public long getUserLocationForPosition(long position) {
        // Same ownership rule as getPositionForUserLocation. The cached manager is reused and a
        // temporary one is disposed. Returns -1 on SDK failure.
        BookManager bm = cachedBookManager;
        try {
            if (bm == null) {
                bm = bookManagerFactory.getBookManager(path);
            }
            return bm.getUserLocationForPosition(position);
        } catch (AndroidSDKException e) {
            LOG.error("Cant get user location from Book Manager for given position:" + position, e);
            return INVALID_USER_LOCATION;
        } finally {
            if (bm != null && bm != cachedBookManager) {
                bm.dispose();
            }
        }
    }

    /**
     * Check if the book has big cover art
     * 
     * @return whether or not the cover art is big
     */
    public boolean hasLargeCover() {
        // Read once in init; false if metadata could not be loaded.
        return hasBigCoverArt;
    }

    /**
     * @return whether the book supports bookmarking.
     */
    public boolean isBookmarkSupportAvailable() {
        return true;
    }

    /**
     * @return whether the book supports clipping.
     */
    public boolean isClippingSupportAvailable() {
        return true;
    }

    /**
     * @return whether the book supports highlighting.
     */
    public boolean isHighlightSupportAvailable() {
        return true;
    }

    /**
     * @return whether the book supports take notes.
     */
    public boolean isNoteSupportAvailable() {
        return true;
    }

    /**
     * Check if the book support Annotation
     * 
     * @return whether annotations are enabled for this book.
     */
    public boolean isAnnotationEnabled() {
        // Annotations require a non-sample book that is not a feed. TSC books qualify only when
        // their locations match.
        return !isSample() && (!isTSC() || isLocationsMatch())
                && !ContentTypes.feed.equals(getContentType());
    }

    /**
     * @return the content language for the current book
     */
    public int getContentLanguage() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getContentLanguage();
        }
        // 0 when there is no metadata.
        return 0;
    }

    /**
     * @return true if the book supports the orientation switch , otherwise,
     *         false
     */
    public boolean isOrientationSwitchAvailable() {
        return true;

    }

    /**
     * @return true if the book supports reflow.
     */
    public boolean isReflowAvailable() {
        return true;
    }

    /**
     * Retrieve the Rights if there are any
     * 
     * @return a message containing information regarding the rights of the
     *         book.
     */
    public String getRights() {
        return null;
    }

    /**
     * @return true if TTS is allowed
     */
    public boolean isTTSAllowed() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.isTTSAllowed();
        }
        return false;
    }

    /**
     * @return true if the book contains TTS metadata
     */
    public boolean isTTSMetdataPresent() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.isTTSMetdataPresent();
        }
        return false;
    }

    /**
     * @return whether the journal is supported.
     */
    public boolean isJournalSupported() {
        return false;
    }

    /**
     * @return whether the book has full screen view
     */
    public boolean hasFullScreenReadingView() {
        return false;
    }

    /**
     * @return Whether lineMargin can be changed
     */
    public boolean isLineMarginChangeable() {
        return true;
    }

    /**
     * @return Whether fontSize can be changed
     */
    public boolean isFontSizeChangable() {
        return true;
    }

    /**
     * @return the annotation list view type
     */
    public int getAnnotationListViewType() {
        return 0;
    }

    /**
     * @return Whether sync last location with device is available
     */
    public boolean isSyncLastLocationAvailable() {
        return false;
    }

    /**
     * @return the book type
     */
    public int getBookType() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getBookType();
        }
        // Without metadata the type falls back to HTML_BOOK (3).
        return HTML_BOOK;
    }

    /**
     * @return the book type as a string
     */
    public String getBookTypeString() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getBookTypeString();
        }
        return null;
    }

    /**
     * @return the watermark
     */
    public String getWatermark() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.getWatermark();
        }
        // Empty string when there is no metadata.
        return "";
    }

    /**
     * @return whether the book has DRM or not
     */
    public boolean hasDRM() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.isEncrypted();
        }
        // Reads the same metadata flag as isEncrypted and, like it, returns false when there is no
        // metadata.
        return false;
    }

    /**
     * @return whether the book has embedded font or not
     */
    public boolean hasEmbeddedFont() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.hasEmbeddedFont();
        }
        return false;
    }

    /**
     * @return if the Is the indexing supported or not
     */
    public boolean isIndexingSupported() {
        return true;
    }

    /**
     * @return Whether the ebook has Table of Contents
     */
    public boolean hasToc() {
        // Read once in init; false if the content provider could not be obtained.
        return hasTOC;
    }

    /**
     * @param resourcePath
     *            : The path of the resource
     * @param port
     *            : The port of the local render server
     * @return : Fetch the rendered resource
     */
    public byte[] getResourceRenderedContent(String resourcePath, int port) {
        byte[] content = null;
        InputStream resourceInputStream = null;
        ByteArrayOutputStream resourceOpStream = null;
        try {
            // URLEncoder also turns '/' into %2F and spaces into '+'. Only '?' and '=' are
            // restored, so a query string still reaches the server. For example, "a/b.html?x=1"
            // becomes "a%2Fb.html?x=1".
            String encodedPath =
                    StringUtil.replaceAll(
                            StringUtil.replaceAll(URLEncoder.encode(resourcePath, "UTF-8"), "%3F",
                                    "?"), "%3D", "=");
            String url = "http://localhost:20450/render/".replace("20450", String.valueOf(port))
                    + encodedPath;
            LOG.debug("Request URL for rendered Resource: " + url);
            resourceInputStream = new URL(url).openStream();
            resourceOpStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead = 0;
            // read returns -1 at end of stream, which ends the loop. Data is copied in 1024-byte
            // chunks.
            while ((bytesRead = resourceInputStream.read(buf)) > 0) {
                resourceOpStream.write(buf, 0, bytesRead);
            }
            // content stays null on any failure, so callers must handle a null result.
            content = resourceOpStream.toByteArray();
        } catch (UnsupportedEncodingException e) {
            LOG.error("Failed to Fetch the rendered resource due to " + "UnsupportedEncodingException: "
                    + resourcePath, e);
        } catch (MalformedURLException e) {
            LOG.error(
                    "Failed to Fetch the rendered resource due to " + "MalformedURLException: "
                            + resourcePath, e);
        } catch (IOException e) {
            LOG.error("Failed to Fetch the rendered resource due to " + "IOException: " + resourcePath,
                    e);
        } finally {
            // Both streams are closed separately, so a failure to close one does not stop the
            // other from being closed.
            if (resourceInputStream != null) {
                try {
                    resourceInputStream.close();
                } catch (IOException e) {
                    LOG.error("getResourceRenderedContent(): Failed to close input stream");
                }
            }
            if (resourceOpStream != null) {
                try {
                    resourceOpStream.close();
                } catch (IOException e) {
                    LOG.error("getResourceRenderedContent(): "
                            + "Failed to close byte input stream");
                }
            }
        }
        return content;
    }

    /**
     * 
     * @param resourcePath
     *            : The path of the resource
     * @return : Fetch the resource
     */
    public byte[] getResourceContent(String resourcePath) {
        // The resource bytes are read before either SDK object is disposed in the finally block.
        // Returns null if the SDK throws.
        ContentProvider kindleContentProvider = null;
        byte[] content = null;
        Resource kindleResource = null;
        try {
            kindleContentProvider = getContentProvider();
            if (kindleContentProvider == null) {
                return null;
            }
            kindleResource = kindleContentProvider.getResource(resourcePath);
            content = kindleResource.getContent();
        } catch (AndroidSDKException e) {
            LOG.error("Failed to Fetch the resource:" + resourcePath, e);
        } finally {
            if (kindleContentProvider != null) {
                kindleContentProvider.dispose();
            }

            if (kindleResource != null) {
                kindleResource.dispose();
            }
        }
        return content;
    }

    /**
     * @return ContentProvider for this book, or null on failure
     */
    public ContentProvider getContentProvider() {
        // The caller owns the returned provider and must dispose it. Returns null if the SDK
        // throws. A manager created here is disposed before returning, but the cached manager is
        // never disposed here. The security manager is always disposed once the provider has been
        // obtained from it.
        BookManager bmgr = cachedBookManager;
        ContentProvider cp = null;
        BookSecurityManager bsm = null;
        try {
            if (bmgr == null) {
                bmgr = bookManagerFactory.getBookManager(path);
            }
            bsm = bookManagerFactory.getBookSecurityManager();
            cp = bmgr.getContentProvider(bsm);
        } catch (AndroidSDKException e) {
            LOG.error("Failed to get the content Provider for book " + path, e);
        } finally {
            if (bmgr != null && bmgr != cachedBookManager) {
                bmgr.dispose();
            }

            if (bsm != null) {
                bsm.dispose();
            }
        }
        return cp;
    }

    /**
     * @return MetadataProvider for this book, or null on failure
     */
    public MetadataProvider getMetadataProvider() {
        // The caller owns the returned provider and must dispose it. Returns null on SDK failure.
        // Only a manager opened here is disposed; the cached one is left open.
        BookManager bmgr = cachedBookManager;
        MetadataProvider mp = null;
        try {
            if (bmgr == null) {
                bmgr = bookManagerFactory.getBookManager(path);
            }
            mp = bmgr.getMetadataProvider();
        } catch (AndroidSDKException e) {
            LOG.error("Failed to get the content Provider for book " + path, e);
        } finally {
            if (bmgr != null && bmgr != cachedBookManager) {
                bmgr.dispose();
            }
        }
        return mp;
    }

    /**
     * @return the WordIterator object.
     */
    public WordIterator getWordIterator() {
        // The content provider is disposed after the iterator is obtained from it. Returns null
        // when no provider could be obtained or the SDK throws.
        ContentProvider cp = getContentProvider();
        WordIterator wi = null;
        if (cp != null) {
            try {
                wi = cp.getWords();
            } catch (AndroidSDKException e) {
                LOG.error("Failed to get the word iterator for book " + path, e);
            } finally {
                cp.dispose();
            }
        }
        return wi;
    }

    /**
     * Method to retrieve the WordIterator object associated with this Book from
     * the given position.
     * 
     * @param position The position in the book from where the WordIterator
     *            returned should start.
     * @return An WordIterator object representing Word from the given position
     *         onwards or null if there was error.
     */
    public WordIterator getWordIterator(int position) {
        // Same as getWordIterator(), but starting at the given position. Returns null on failure.
        ContentProvider cp = getContentProvider();
        WordIterator wi = null;
        if (cp != null) {
            try {
                wi = cp.getWords(position);
            } catch (AndroidSDKException e) {
                LOG.error("Failed to get the word iterator for book " + path + " for position "
                        + position, e);
            } finally {
                cp.dispose();
            }
        }
        return wi;
    }

    /**
     * @return Tamper proofing keys.
     */
    public byte[] getTamperProofKeys() {
        if (htmlBookMetadata == null) {
            return null;
        }
        return htmlBookMetadata.getTamperProofKeys();
    }

    /**
     * @return Tamper proofing values.
     */
    public byte[][] getTamperProofValues() {
        if (htmlBookMetadata == null) {
            return null;
        }
        return htmlBookMetadata.getTamperProofValues();
    }

    /**
     * @return Whethere the book has the fixedlayout metadata tag or not
     */
    public boolean isFixedLayout() {
        if (htmlBookMetadata == null) {
            return false;
        }
        return htmlBookMetadata.isFixedLayout();
    }

    /**
     * @return whether the book is a comic book
     */
    public boolean isComic() {
        // Set only in init, from metadata book type 1. It stays false if init failed.
        return isComic;
    }

    /**
     * @return the primary writing mode flags (2: horizontal, 1: left to right);
     *         3 if there is no metadata
     */
    public int getPrimaryWritingMode() {
        // 3 sets both the horizontal (2) and left-to-right (1) flags.
        if (htmlBookMetadata == null) {
            return 3;
        }
        return htmlBookMetadata.getPrimaryWritingMode();
    }

    /**
     * get the primary writing mode string
     * 
     * @return the writing mode string
     */
    public String getPrimaryWritingModeString() {
        if (htmlBookMetadata == null) {
            return null;
        }
        return htmlBookMetadata.getPrimaryWritingModeString();
    }

    /**
     * isRegionMagnification of a comic book
     * 
     * @return boolean based on the presenece of region mag meta data tag
     */
    public boolean isRegionMagnification() {
        if (htmlBookMetadata != null) {
            return htmlBookMetadata.isRegionMagnification();
        }
        return false;
    }

    /**
     * check if the writing mode is horizontal
     * 
     * @return whether the writing mode has the horizontal flag
     */
    public boolean isHorizontalWritingMode() {
        // Bit 2 is the horizontal flag. With no metadata the default of 3 makes this true.
        return (getPrimaryWritingMode() & 2) != 0;
    }

    /**
     * Check if the writing mode is ltr
     * 
     * @return whether the writing mode has the left to right flag
     */
    public boolean isLeftToRightMode() {
        // Bit 1 is the left-to-right flag. With no metadata the default of 3 makes this true.
        return (getPrimaryWritingMode() & 1) != 0;
    }
}
