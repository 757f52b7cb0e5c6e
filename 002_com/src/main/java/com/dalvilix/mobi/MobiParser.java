/*
 * Reads the EXTH block that follows the MOBI header and turns its type-tagged records first into
 * MobiRecord objects, then into ExthMetadata. parse builds a ParseState that checks the version,
 * the EXTH flag and the block's size. It then walks the records in sequence, each step jumping
 * past the previous item by its stored size. data is addressed with the header's own offsets, so
 * the block is expected at headerLength + 16, and all integers are big-endian. getMetadata uses
 * only the records array that parse filled; before parse, it returns metadata with defaults only.
 */
package com.dalvilix.mobi;

import com.dalvilix.common.util.logging.Log;

import java.io.UnsupportedEncodingException;

public class MobiParser {
    private MobiRecord[] records;
    private String uniqueId;

    /**
     * Throws MobiException for a version below 4 or a malformed EXTH block; without the EXTH flag
     * the result is an empty array, not an error.
     */
    public void parse(MobiHeader header, byte[] data) throws MobiException {
        ParseState state = readParseState(header, data);
        this.uniqueId = state.header.getUniqueId();
        if (state.recordCount <= 0) {
            this.records = new MobiRecord[0];
            return;
        }
        this.records = new MobiRecord[state.recordCount];
        for (int i = 0; i < state.recordCount; i++) {
            // The first pass starts at the EXTH block header and skips its 12 bytes. Each later
            // pass starts at the previous record and skips it by its size, so the records must be
            // contiguous.
            state.headerRange.offset = skipRecordHeader(data, state.headerRange.offset);
            // Checked before readRecord copies the payload, so a size running past the array
            // becomes a MobiException.
            checkRecordBounds(data, state.headerRange.offset);
            this.records[i] = readRecord(data, state.headerRange.offset, state.encoding);
        }
    }

    public MobiRecord[] getRecords() {
        return this.records;
    }

    public MetadataBase getMetadata() {
        return buildMetadata(this.records);
    }

    /**
     * Null records give metadata with only its defaults. For single-valued types a later record
     * overwrites an earlier one, while every type 100 record is kept in file order in authors.
     * Integer types take the first four payload bytes big-endian, or -1 when the payload is
     * shorter.
     */
    public static ExthMetadata buildMetadata(MobiRecord[] records) {
        ExthMetadata metadata = new ExthMetadata();
        int authorCount = 0;
        int i = 0;
        while (records != null && i < records.length) {
            MobiRecord record = records[i];
            switch (record.getType()) {
                case 1:
                    metadata.author = record.getText();
                    break;
                case 2:
                    metadata.publisherName = record.getText();
                    break;
                case 3:
                    metadata.imprint = record.getText();
                    break;
                case 99:
                    metadata.description = record.getText();
                    break;
                case 100:
                    authorCount++;
                    break;
                case 101:
                    metadata.publisher = record.getText();
                    break;
                case 102:
                    metadata.updatedTitle = record.getText();
                    break;
                case 104:
                    metadata.isbn = record.getText();
                    break;
                case 105:
                    metadata.subject = record.getText();
                    break;
                case 106:
                    metadata.publishDate = record.getText();
                    break;
                case 110:
                    metadata.rights = record.getText();
                    break;
                case 113:
                    metadata.asin = record.getText();
                    break;
                case 114:
                    metadata.contentType = ByteReader.readIntAt(record.getData(), 0, true);
                    break;
                case 115:
                    metadata.documentType = ByteReader.readIntAt(record.getData(), 0, true);
                    break;
                case 116:
                    metadata.startOffset = ByteReader.readIntAt(record.getData(), 0, true);
                    break;
                case 201:
                    metadata.coverOffset = ByteReader.readIntAt(record.getData(), 0, true);
                    break;
                case 202:
                    metadata.thumbOffset = ByteReader.readIntAt(record.getData(), 0, true);
                    break;
                case 203:
                    metadata.cdeContentType = ByteReader.readIntAt(record.getData(), 0, true);
                    break;
                default:
                    break;
            }
            i++;
        }
        // A second pass fills authors because its size is known only after counting; records
        // cannot be null here, since authorCount would then be 0.
        if (authorCount > 0) {
            metadata.authors = new String[authorCount];
            int j = 0;
            for (i = 0; i < records.length; i++) {
                if (records[i].getType() == 100) {
                    metadata.authors[j] = records[i].getText();
                    j++;
                }
            }
        }
        return metadata;
    }

    private static ParseState readParseState(MobiHeader header, byte[] data) throws MobiException {
        ParseState state = new ParseState();
        state.header = header;
        // Lower versions lack the FFV4 fields read below.
        if (state.header.formatVersion < 4) {
            throw new MobiException("File format too old. Must be FFV 4 at least.");
        }
        // The EXTH block starts where the header ends, headerLength + 16 bytes into data.
        state.headerRange = new Range(state.header.headerLength + 16, 0);
        state.encoding = state.header.encoding;
        // The ranges built from header fields are merged into one union; Range.merge ignores
        // zero-length ones.
        state.recordTableRange = new Range(state.header.titleOffset, state.header.titleLength);
        state.recordTableRange.merge(new Range(state.header.voucherOffset, state.header.voucherLength));
        state.recordTableRange.merge(new Range(state.header.fdstCount, state.header.fcisOffset));
        // With an empty union the span runs to the end of data; otherwise it runs up to where the
        // union begins.
        if (state.recordTableRange.length == 0) {
            state.headerRange.length = data.length - state.headerRange.offset;
        } else {
            state.headerRange.length = state.recordTableRange.offset - state.headerRange.offset;
        }
        // Bit 0x40 of exthFlags marks an EXTH block; without it recordCount stays 0, and parse
        // returns no records.
        if ((state.header.exthFlags & 64) == 0) {
            return state;
        }
        state.hasExth = true;
        // Twelve bytes are needed for the magic, length and count read next.
        if (state.headerRange.offset < 0 || state.headerRange.offset > data.length - 12) {
            Log.log(8, "Invalid file format for metadata");
            throw new MobiException("Invalid file format");
        }
        ExthHeader exthHeader = new ExthHeader();
        exthHeader.magic = readInt32(data, state.headerRange.offset);
        exthHeader.length = readInt32(data, state.headerRange.offset + 4);
        exthHeader.recordCount = readInt32(data, state.headerRange.offset + 8);
        // "EXTH" magic
        if (exthHeader.magic != 1163416648) {
            Log.log(8, "Invalid file format for metadata");
            throw new MobiException("Invalid file format");
        }
        // Each record has at least an 8-byte header, so no more than (remaining - 12) / 8 can fit:
        // 1000 bytes with the block at 248 allow 92. A negative count passes and yields no
        // records.
        if (exthHeader.recordCount > (data.length - state.headerRange.offset - 12) / 8) {
            Log.log(8, "Invalid file format for metadata");
            throw new MobiException("Invalid file format");
        }
        state.recordCount = exthHeader.recordCount;
        return state;
    }

    /**
     * Needs 8 bytes for type and size, and a size of at least 8 that fits between offset and the
     * end; a size of 8 means an empty payload.
     */
    private static void checkRecordBounds(byte[] data, int offset) throws MobiException {
        if (offset < 0 || offset > data.length - 8) {
            throw new MobiException("Invalid file format");
        }
        int size = readInt32(data, offset + 4);
        if (size < 8 || size > data.length - offset) {
            throw new MobiException("Invalid file format");
        }
    }

    /**
     * At the EXTH block header the 12 header bytes are skipped; anywhere else, the record at
     * offset is skipped by its own size, which includes its 8-byte header.
     */
    private static int skipRecordHeader(byte[] data, int offset) {
        int ret = readInt32(data, offset);
        if (ret == 1163416648) {
            return offset + 12;
        }
        RecordHeader header = new RecordHeader();
        header.type = ret;
        header.size = readInt32(data, offset + 4);
        return offset + header.size;
    }

    private static MobiRecord readRecord(byte[] data, int offset, int encoding) {
        RecordHeader header = new RecordHeader();
        header.type = readInt32(data, offset);
        header.size = readInt32(data, offset + 4);
        // The payload is size - 8 bytes; checkRecordBounds has already made that fit.
        MobiRecord mrecord = new MobiRecord(new byte[(header.size - 8)], header.type);
        System.arraycopy(data, offset + 8, mrecord.getData(), 0, mrecord.getData().length);
        // The listed types and types 500 to 599 are decoded as text and marked non-binary; all
        // others keep binaryData true and text null.
        switch (mrecord.getType()) {
            case 1:
            case 2:
            case 3:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 200:
            case 208:
                mrecord.binaryData = false;
                try {
                    // Only encoding 1252 uses WINDOWS-1252, and any other value is decoded as
                    // UTF-8. If WINDOWS-1252 is unsupported, ISO-8859-1 is tried; if that also
                    // fails, the record stays non-binary with null text.
                    mrecord.text = new String(mrecord.getData(), encoding == 1252 ? "WINDOWS-1252" : "UTF-8");
                    break;
                } catch (UnsupportedEncodingException e1) {
                    try {
                        mrecord.text = new String(mrecord.getData(), encoding == 1252 ? "ISO-8859-1" : "UTF-8");
                    } catch (UnsupportedEncodingException e2) {
                    }
                    break;
                }
            default:
                if (mrecord.getType() < 500 || mrecord.getType() > 599) {
                    return mrecord;
                }
                mrecord.binaryData = false;
                try {
                    mrecord.text = new String(mrecord.getData(), encoding == 1252 ? "WINDOWS-1252" : "UTF-8");
                    return mrecord;
                } catch (UnsupportedEncodingException e3) {
                    try {
                        mrecord.text = new String(mrecord.getData(), encoding == 1252 ? "ISO-8859-1" : "UTF-8");
                        return mrecord;
                    } catch (UnsupportedEncodingException e4) {
                        return mrecord;
                    }
                }
        }
        return mrecord;
    }

    /**
     * Big-endian like readIntAt, but with no bounds check.
     */
    private static int readInt32(byte[] bs, int offset) {
        int ret = (bs[offset] << 8) + (bs[offset + 1] & 255);
        ret = (ret << 8) + (bs[offset + 2] & 255);
        return (ret << 8) + (bs[offset + 3] & 255);
    }

    private static class Range {
        int length;
        int offset;

        Range() {
        }

        Range(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        /**
         * Zero-length ranges are ignored, and an empty receiver takes the other range; otherwise
         * the result is the smallest span covering both: (100, 20) with (150, 10) gives (100, 60).
         */
        void merge(Range r) {
            if (r.length != 0) {
                if (this.length == 0) {
                    this.offset = r.offset;
                    this.length = r.length;
                    return;
                }
                int min = this.offset;
                int max = this.offset + this.length;
                int rmin = r.offset;
                int rmax = r.offset + r.length;
                if (rmin < min) {
                    min = rmin;
                }
                if (rmax > max) {
                    max = rmax;
                }
                this.offset = min;
                this.length = max - min;
            }
        }
    }

    private static class ParseState {
        int encoding;
        int recordCount;
        boolean hasExth;
        MobiHeader header;
        Range headerRange;
        Range recordTableRange;

        private ParseState() {
        }
    }

    private static class RecordHeader {
        public int size;
        public int type;

        public RecordHeader() {
        }
    }

    private static class ExthHeader {
        public int length;
        public int magic;
        public int recordCount;

        public ExthHeader() {
        }
    }
}
