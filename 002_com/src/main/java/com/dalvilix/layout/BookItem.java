/*
 * Loads one Mobipocket PDB book from a BookStore path, copying header fields and metadata into the
 * object once, at construction. The constructor opens a RecordSource, checks the PDB header,
 * builds a MobiHeader from record 0 and reads cursor values from a BookmarkStore. For format
 * version 4 or later it parses extra metadata and records with MobiParser; otherwise it uses empty
 * ones. The source is closed before the constructor returns. Later reads, such as the cover image,
 * open a fresh source for each call.
 */
package com.dalvilix.layout;

import com.dalvilix.common.util.logging.Log;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.engine.format.pdb.RecordSource;
import com.dalvilix.mobi.ExthMetadata;
import com.dalvilix.mobi.MobiException;
import com.dalvilix.mobi.MobiHeader;
import com.dalvilix.mobi.MobiParser;
import com.dalvilix.mobi.MobiRecord;

/**
 * The BookItem class represents the contents of a Mobipocket PDB file.
 * 
 */

public class BookItem {

    private final String path;
    private final int formatVersion;
    private final String title;
    private int recordCount;
    private final int flags;
    private final String pdbName;
    private final int randomId;
    private final int ncxIndex;
    private final int uniqueId;
    private int cursorPosition;
    private int cursorOffset;
    private final int extraOffset;
    private final int headerOffset;
    private final short encryptionType;
    private final int languageCode;
    private final long fileDate;
    private long modifiedTime;

    private ExthMetadata metadata = null;
    private MobiRecord[] records;
    private final BookStore pdbFactory;
    private final int lastRecord;

    private boolean loaded = false;

    /**
     * Throws UNKNOWN for a null store or a null source, and CORRUPTED for an unsupported header, a
     * missing record 0 or an OutOfMemoryError; a MobiException while parsing is not rethrown.
     */
    public BookItem(String path, BookStore pdbFactory) throws BookFormatException {
        if (pdbFactory == null) {
            Log.log(8, "BookItem constructor called with a null pdbFactory");
            throw new BookFormatException(BookFormatException.UNKNOWN);
        }
        this.path = path;
        this.pdbFactory = pdbFactory;
        RecordSource in = null;
        try {
            in = pdbFactory.openRecords(this.path);
            if (in == null) {
                Log.log(8, "BookItem constructor: getReadPDB(" + this.path + ")returns null");
                throw new BookFormatException(BookFormatException.UNKNOWN);
            }
            // Before throwing, resetMetadata leaves recordCount at -1 and records and metadata
            // empty.
            if (!MobiHeader.isSupportedFile(in.getHeader())) {
                resetMetadata();
                if (in != null) {
                    in.close();
                }
                throw new BookFormatException(BookFormatException.CORRUPTED);
            }
            // record zero holds the header:
            byte[] content = in.getRecord(0);
            if (content == null) {
                Log.log(8, "GetRecord 0 failed");
                resetMetadata();
                if (in != null) {
                    in.close();
                }
                throw new BookFormatException(BookFormatException.CORRUPTED);
            }

            // The header is built from both the PDB header and the bytes of record 0, so both must
            // be present at this point.
            MobiHeader header = new MobiHeader(in.getHeader(), content, false);

            pdbName = header.pdbName;
            randomId = header.randomId;
            title = header.getTitle();
            recordCount = header.contentType;

            formatVersion = header.spare2;

            flags = header.storyLength;
            uniqueId = in.getUniqueId();

            extraOffset = header.embedBase;

            headerOffset = header.modificationDate;

            encryptionType = header.dataFlags;
            ncxIndex = header.ffv6Index;

            // The bookmark store is keyed by store, path, pdbName and randomId, so pdbName and
            // randomId must be assigned before this line.
            BookmarkStore store = new BookmarkStore(pdbFactory, this.path, this.pdbName, this.randomId);

            cursorOffset = store.getRecordCount();
            cursorPosition = store.getFirstIndex();
            lastRecord = -1;

            // fileDate uses the path itself, while modifiedTime uses the value lookupValue returns
            // for it; refreshModified later repeats only the second.
            fileDate = pdbFactory.getModifiedTime(this.path);
            modifiedTime = pdbFactory.getModifiedTime(pdbFactory.lookupValue(this.path));
            languageCode = header.exthFlags;
            // Only format version 4 and above carry data for MobiParser; older books get empty
            // records and metadata.
            if (header.formatVersion >= 4) {
                try {
                    MobiParser parser = new MobiParser();
                    parser.parse(header, content);
                    metadata = (ExthMetadata)parser.getMetadata();
                    // records can be null here if the parser returns none, and getRecords then
                    // returns null.
                    records = parser.getRecords();

                    Log.logIf(2, (parser.getRecords() == null), "No extra header data in this book.");
                    Log.logIf(2, (parser.getRecords() != null), "Metadata now loaded into MetaDataCollection.");

                } catch (MobiException e) { // NOPMD
                    Log.logError(8, "ExtraHeaderData exception raised.", e);
                    records = new MobiRecord[0]; // NOPMD
                    metadata = new ExthMetadata(); // NOPMD
                }
            } else {
                Log.log(2, "No extra header data in this book. (FFV < 4)");
                records = new MobiRecord[0]; // NOPMD
                metadata = new ExthMetadata(); // NOPMD
            }

        } catch (OutOfMemoryError ex) {
            if(in != null)
                in.close();
            
            Log.logError(8, "Out of memory--> not a PDB formatted file", ex);
            resetMetadata();
            throw new BookFormatException(BookFormatException.CORRUPTED);

        }
        finally {
            if(in != null)
                in.close();
        }
        // Reached only when no exception left the try block.
        loaded = true;
    }

    /**
     * Shared by the failure paths so the object holds an empty, non-null record array and
     * metadata.
     */
    private void resetMetadata() {
        recordCount = -1;
        records = new MobiRecord[0];
        metadata = new ExthMetadata();
    }

    /**
     * The metadata description takes precedence; the header title is used only when the metadata
     * or its description is null.
     */
    public String getTitle() {
        if (getMetadata() != null && getMetadata().description != null) {
            return getMetadata().description;
        }

        return title;
    }

    public int getRecordCount() {
        return recordCount;
    }
    
    public String getPath() {
        return path;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * True only when formatVersion, taken from header.spare2, is 1 or 2.
     */
    public boolean isAccessible() {
        return (formatVersion == 1 || formatVersion == 2);
    }

    /**
     * Built from pdbName and randomId, not from the uniqueId field read from the source.
     */
    public String getUniqueId() {
        return MobiHeader.formatUniqueId(pdbName, randomId);
    }

    /**
     * Also refreshes modifiedTime from the store after updating the cursor.
     */
    void setCursor(int offset, int position) {
        this.cursorPosition = position;
        this.cursorOffset = offset;

        refreshModified();
    }

    /**
     * Get the MobiRecords of the BookItem.
     * 
     * @return MobiRecord[]
     */
    public MobiRecord[] getRecords() {
        return this.records;
    }

    /**
     * Get the metadata loaded with the book.
     * 
     * @return MetaDataCollection
     */
    ExthMetadata getMetadata() {
        return metadata;

    }

    public boolean hasCoverImage() {
        return getMetadata().coverOffset >= 0;
    }

    public byte[] getCoverImage() {
        return readRecord(getCoverRecordIndex());
    }

    /**
     * Maps the metadata cover offset to an absolute record number by adding extraOffset; for
     * example, offset 2 with extraOffset 100 gives record 102, and a negative offset gives -1.
     */
    private int getCoverRecordIndex() {
        int coverIndex = getMetadata().coverOffset;

        if (coverIndex < 0) {
            return -1;
        }

        return coverIndex + extraOffset;
    }

    public void refreshModified() {
        this.modifiedTime = pdbFactory.getModifiedTime(pdbFactory.lookupValue(this.path));
    }

    public boolean hasNcx() {
        return (ncxIndex > 0);
    }

    public int getLanguageCode() {
        return languageCode;
    }

    /**
     * Returns null for number 0 or below (so record 0, the header, is never returned), for a null
     * store or source, and for a number not below the record count; the source is closed
     * afterwards.
     */
    private byte[] readRecord(int number) {
        if (number <= 0) {
            return null;
        }
        if (pdbFactory == null) {
            return null;
        }
        RecordSource in = pdbFactory.openRecords(this.path);
        if (in == null) {
            return null;
        }

        byte[] data = null;
        if (number < in.getRecordCount()) {
            data = in.getRecord(number);
        }
        if (in != null) {
            in.close();
        }
        return data;
    }
}
