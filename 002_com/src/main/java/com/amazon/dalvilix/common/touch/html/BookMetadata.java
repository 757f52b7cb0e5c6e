package com.amazon.dalvilix.common.touch.html;

import com.amazon.ebook.androidsdk.AndroidSDKException;
import com.amazon.ebook.androidsdk.MetadataProvider;

/**
 * The metadata of an {@link HtmlBook}, copied out of the SDK's metadata provider when the book is
 * opened, so that it stays readable after the provider is disposed.
 */
public class BookMetadata
{
    /**
     * Extended header records of the book's KF8 metadata.
     */
    private static final int EXTH_FIXED_LAYOUT = 122;
    private static final int EXTH_BOOK_TYPE = 123;
    private static final int EXTH_ORIENTATION_LOCK = 124;
    private static final int EXTH_REGION_MAGNIFICATION = 132;
    private static final int EXTH_PRIMARY_WRITING_MODE = 525;

    private final int length;
    private final String title;
    private final String orientationLock;
    private final int language;
    private final String asin;
    private final String contentType;
    private final String writingMode;
    private final int bookTypeCode;
    private final int writingModeFlags;
    private final boolean drmProtected;
    private final String regionMagnification;
    private final String bookType;
    private final String fixedLayoutValue;
    private final boolean fixedLayout;

    public BookMetadata(MetadataProvider metadataProvider) throws AndroidSDKException
    {
        // The SDK metadata object is disposed before the constructor goes on, even when one of its
        // getters throws. If getBookMetadata itself throws, there is nothing to dispose.
        com.amazon.ebook.androidsdk.BookMetadata metadata = metadataProvider.getBookMetadata();
        try
        {
            length = metadata.getBookSize();
            title = metadata.getBookTitle();
            language = metadata.getContentLanguage();
            asin = metadata.getASIN();
            contentType = metadata.getCdeType();
            drmProtected = metadata.hasDRM();
        }
        finally
        {
            metadata.dispose();
        }
        // These reads use the provider, not the metadata object disposed above, so they are still
        // valid here.
        fixedLayoutValue = metadataProvider.getExtraHeaderValueAsString(EXTH_FIXED_LAYOUT);
        // Calling equalsIgnoreCase on the literal makes a missing value give false instead of
        // throwing.
        fixedLayout = "true".equalsIgnoreCase(fixedLayoutValue);
        regionMagnification = metadataProvider.getExtraHeaderValueAsString(EXTH_REGION_MAGNIFICATION);
        // The orientation lock ("portrait", "landscape" or "none") identifies how the book is laid out.
        orientationLock = metadataProvider.getExtraHeaderValueAsString(EXTH_ORIENTATION_LOCK);

        // Book type: 1 comic, 2 children's book, 3 any other book.
        bookType = metadataProvider.getExtraHeaderValueAsString(EXTH_BOOK_TYPE);
        // A missing type is null, which matches neither name and gives 3.
        bookTypeCode = "comic".equalsIgnoreCase(bookType) ? 1 : "children".equalsIgnoreCase(bookType) ? 2 : 3;

        // Writing mode flags: 2 horizontal, 1 left to right; "horizontal-lr" when not given.
        writingMode = metadataProvider.getExtraHeaderValueAsString(EXTH_PRIMARY_WRITING_MODE);
        if (writingMode == null)
        {
            // Both bits are set, the same as an explicit "horizontal-lr".
            writingModeFlags = 3;
        }
        else
        {
            // For example, "horizontal-rl" gives 2, "vertical-lr" gives 1, "vertical-rl" gives 0
            // and "horizontal-lr" gives 3.
            writingModeFlags = (writingMode.startsWith("horizontal") ? 2 : 0) | (writingMode.endsWith("-lr") ? 1 : 0);
        }
    }

    public int getLength()
    {
        return length;
    }

    public String getTitle()
    {
        return title;
    }

    public String getOrientationLock()
    {
        return orientationLock;
    }

    /**
     * The fixed-layout value as written in the book ("true", "false"), or null.
     */
    public String getFixedLayoutValue()
    {
        return fixedLayoutValue;
    }

    public boolean isFixedLayout()
    {
        return fixedLayout;
    }

    /**
     * Always answers the same as isFixedLayout.
     */
    public boolean isFixedLayoutBook()
    {
        return fixedLayout;
    }

    public String getAsin()
    {
        return asin;
    }

    /**
     * True for a book of the e-book content type ("EBOK"), as opposed to personal documents.
     */
    public boolean isEbookOnly()
    {
        return "EBOK".equals(contentType);
    }

    /**
     * The content language's LCID.
     */
    public int getLanguage()
    {
        return language;
    }

    public int getBookTypeCode()
    {
        return bookTypeCode;
    }

    public int getWritingModeFlags()
    {
        return writingModeFlags;
    }

    /**
     * @return the book type as written in the book ("comic", "children"), or null
     */
    public String getContentType()
    {
        return bookType;
    }

    public boolean isDrmProtected()
    {
        return drmProtected;
    }

    /**
     * @return the primary writing mode as written in the book ("horizontal-lr"), or null
     */
    public String getWritingMode()
    {
        return writingMode;
    }

    /**
     * True when the book carries region magnification metadata (a panel comic).
     */
    public boolean hasExtendedMetadata()
    {
        // Only presence is tested; any value read counts, whatever it says.
        return regionMagnification != null;
    }

    public String getRegionMagnification()
    {
        return regionMagnification;
    }

    /**
     * @return the book type as written in the book ("comic", "children"), or null
     */
    public String getBookType()
    {
        return bookType;
    }
}
