package com.amazon.ebook.androidsdk;

import com.amazon.dalvilix.common.utils.PdbFileReader;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.mobi.ByteReader;
import com.dalvilix.mobi.MobiException;
import com.dalvilix.mobi.MobiHeader;
import com.dalvilix.mobi.MobiParser;
import com.dalvilix.mobi.MobiRecord;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the native book SDK's book (its book manager, metadata and content providers),
 * which this program cannot have. It opens the KF8 part of a book (a KF8 file, or the KF8 half of
 * a joint MOBI file) with the program's own PDB and MOBI reading code and answers from its MOBI
 * header and EXTH records. It holds no native resources, so disposing it does nothing. Encrypted
 * books and books without a KF8 part are refused.
 */
class Kf8Book implements BookManager, MetadataProvider, BookMetadata, ContentProvider {

    /** EXTH records: the record index of the KF8 header in a joint file, and the cover's resource. */
    private static final int EXTH_KF8_BOUNDARY = 121;
    private static final int EXTH_COVER_OFFSET = 201;
    private static final int EXTH_ASIN = 113;
    private static final int EXTH_PUBLISHER = 101;
    private static final int EXTH_CDE_TYPE = 501;

    /** Characters of text to a user location, as the Mobi7 reader counts them (BookReader.getChapterStart). */
    private static final int LOCATION_SIZE = 150;

    private final MobiHeader header;
    private final MobiRecord[] extraHeader;
    private final byte[] cover;

    Kf8Book(String path) throws AndroidSDKException {
        PdbFileReader file;
        try {
            file = new PdbFileReader(path);
        } catch (IOException e) {
            throw new AndroidSDKException("Cannot read " + path + ": " + e.getMessage());
        }
        try {
            byte[] record = file.getRecord(0);
            if (record == null || !MobiHeader.isSupportedFile(file.getHeader())) {
                throw new AndroidSDKException("Not a MOBI book: " + path);
            }
            MobiHeader mobi = new MobiHeader(file.getHeader(), record, false);
            MobiRecord[] exth = readExtraHeader(mobi, record);
            // the images of a joint file are those of its MOBI 7 part, numbered from record 0
            int images = mobi.embedBase;
            // a joint file names the record of its KF8 header
            if (mobi.formatVersion != 8 && find(exth, EXTH_KF8_BOUNDARY) != null) {
                record = file.getRecord(ByteReader.readIntAt(find(exth, EXTH_KF8_BOUNDARY).getData(), 0, true));
                if (record == null) {
                    throw new AndroidSDKException("No KF8 header in " + path);
                }
                mobi = new MobiHeader(file.getHeader(), record, false);
                exth = readExtraHeader(mobi, record);
            }
            if (mobi.formatVersion != 8) {
                throw new AndroidSDKException("No KF8 part in " + path);
            }
            // the encryption type of the text records
            if (mobi.spare2 != 0) {
                throw new AndroidSDKException("Encrypted book: " + path);
            }
            header = mobi;
            extraHeader = exth;
            MobiRecord coverOffset = find(exth, EXTH_COVER_OFFSET);
            cover = coverOffset == null ? null
                : file.getRecord(images + ByteReader.readIntAt(coverOffset.getData(), 0, true));
        } catch (BookFormatException e) {
            throw new AndroidSDKException("Not a MOBI book: " + path);
        } finally {
            file.close();
        }
    }

    private static MobiRecord[] readExtraHeader(MobiHeader mobi, byte[] record) throws AndroidSDKException {
        if (mobi.formatVersion < 4) {
            return new MobiRecord[0];
        }
        try {
            MobiParser parser = new MobiParser();
            parser.parse(mobi, record);
            return parser.getRecords();
        } catch (MobiException e) {
            throw new AndroidSDKException("Bad extra header: " + e.getMessage());
        }
    }

    private static MobiRecord find(MobiRecord[] records, int type) {
        for (int i = 0; i < records.length; i++) {
            if (records[i].getType() == type) {
                return records[i];
            }
        }
        return null;
    }

    // BookManager

    public MetadataProvider getMetadataProvider() {
        return this;
    }

    public ContentProvider getContentProvider(BookSecurityManager bookSecurityManager) {
        return this;
    }

    public long getPositionForUserLocation(long mobiUserLocation) {
        return (mobiUserLocation - 1) * LOCATION_SIZE;
    }

    public long getUserLocationForPosition(long position) {
        return position / LOCATION_SIZE + 1;
    }

    public void dispose() {
    }

    // MetadataProvider

    public BookMetadata getBookMetadata() {
        return this;
    }

    public GuideItem[] getGuideItems() {
        return new GuideItem[0];
    }

    public boolean hasBigCoverArt() {
        return cover != null;
    }

    public Resource getBigCoverArt() throws AndroidSDKException {
        if (cover == null) {
            throw new AndroidSDKException("The book has no cover");
        }
        return new Resource() {
            public byte[] getContent() {
                return cover;
            }

            public void dispose() {
            }
        };
    }

    /**
     * @return the EXTH record of that type as text in the book's encoding, or null when the book has none
     */
    public String getExtraHeaderValueAsString(int index) {
        MobiRecord record = find(extraHeader, index);
        if (record == null) {
            return null;
        }
        try {
            return new String(record.getData(), header.encoding == 1252 ? "windows-1252" : "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    // BookMetadata

    public String getBookTitle() {
        return header.getTitle();
    }

    /** The length of the KF8 text, whose positions the book's positions are. */
    public int getBookSize() {
        return header.storyLength;
    }

    public String getASIN() {
        return getExtraHeaderValueAsString(EXTH_ASIN);
    }

    public String getCdeType() {
        return getExtraHeaderValueAsString(EXTH_CDE_TYPE);
    }

    public String getPublisher() {
        return getExtraHeaderValueAsString(EXTH_PUBLISHER);
    }

    /** The locale (LCID) of the MOBI header. */
    public int getContentLanguage() {
        return header.reserved;
    }

    public boolean hasDRM() {
        return header.spare2 != 0;
    }

    // ContentProvider

    public Resource getResource(String resourceId) throws AndroidSDKException {
        throw new AndroidSDKException("No resource " + resourceId);
    }

    public int getPositionForResource(String resourceId) throws AndroidSDKException {
        throw new AndroidSDKException("No resource " + resourceId);
    }

    public boolean isTableOfContentsAvailable() {
        return false;
    }

    public TableOfContents getTableOfContents() throws AndroidSDKException {
        throw new AndroidSDKException("No table of contents");
    }

    public Skeleton getSkeleton(long skeletonId) throws AndroidSDKException {
        throw new AndroidSDKException("No skeleton " + skeletonId);
    }
}
