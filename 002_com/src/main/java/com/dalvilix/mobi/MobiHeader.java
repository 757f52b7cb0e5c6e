/*
 * Parses a Mobipocket or PalmDOC book's PDB header and first record into public fields. The
 * constructor takes name, date, type and creator from the optional PDB header. It then walks
 * record 0 with one big-endian ByteReader whose cursor each private read method advances in turn,
 * so their call order fixes the field layout. formatVersion and headerLength decide which sections
 * are read, and any bytes left before the header's end go to rawTail. Section readers catch and
 * log their own read errors, so the constructor's BookFormatException comes from its explicit
 * format checks.
 */
package com.dalvilix.mobi;

import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.search.TextUtil;

import java.io.EOFException;
import java.io.IOException;

public class MobiHeader {
    public int absTable;
    private int compression = 0;
    public int contentType;
    public int creator;
    public String pdbName;
    public short dataFlags = -1;
    public int embedBase;
    public int encoding = 1252;
    public int exthFlags;
    public int extraHeader1;
    public int extraHeader2;
    public int extraHeader3;
    public int extraHeader4;
    public int extraHeader5;
    public int extraHeader6;
    public int fcisOffset;
    public int fdstCount;
    public int fdstOffset;
    private String fullTitle;
    public int indexCount;
    public int indexField1;
    public int indexField2;
    public int indexField3;
    public int indexField4;
    public int indexField5;
    public int indexField6;
    public int indexField7;
    public int indexField8;
    public int indexField9;
    public int indexRecord;
    public int modificationDate;
    public int formatVersion;
    public int headerLength;
    public int huffOffset;
    public int huffLength;
    public int tableLength;
    public int magic;
    public int minVersion;
    private byte[] rawTail = null;
    public int recordCount;
    public short recordSize;
    public int flagsHigh;
    public int flagsLow;
    public int idxSlaves;
    public int randomId = -1;
    public int reserved = 0;
    public byte[] reserved32;
    public short spare3;
    public int srcsCount;
    public int srcsOffset;
    public int storyLength;
    public int titleLength;
    public int titleOffset;
    public int trailingByteTypes = 0;
    public int type;
    public int voucherLength;
    public int voucherOffset;
    public int voucherTableLength;
    public short version;
    public int flowCount = 0;
    public int flisOffset;
    public int flisCount;
    public int fcisCount;
    public int ffv6Index = -1;
    public short spare1;
    public short spare2;
    private int state = 0;

    /**
     * Reads the big-endian type and creator words at offsets 60 and 64; data shorter than 68 bytes
     * raises CORRUPTED instead of returning false.
     */
    public static boolean isSupportedFile(byte[] data) throws BookFormatException {
        ByteReader bytes = new ByteReader(data, true);
        int type = 0;
        int creator = 0;
        try {
            bytes.skip(60);
            type = bytes.readInt();
            creator = bytes.readInt();
        } catch (IOException e) {
            throw new BookFormatException(BookFormatException.CORRUPTED);
        }
        // Mobipocket or PalmDOC type/creator pair
        if (type != 1112493899 || creator != 1297039945) {
            return type == 1413830772 && creator == 1380270436;
        } else {
            return true;
        }
    }

    /**
     * The first array, when given, is the PDB header, and the second is record 0. Without a PDB
     * header the Mobipocket type and creator are assumed, and pdbName and fullTitle start null.
     */
    public MobiHeader(byte[] nullOrPdbHeaderAndFinishedReadIndexHeaderAndTitle, byte[] fullMobiHeader, boolean tolerateV1ButOnlyForTesting) throws BookFormatException {
        ByteReader dataBuffer;
        if (nullOrPdbHeaderAndFinishedReadIndexHeaderAndTitle != null) {
            dataBuffer = new ByteReader(nullOrPdbHeaderAndFinishedReadIndexHeaderAndTitle, true);
            try {
                // The 32-byte name is cut at its first zero byte and trimmed; skipping 8 puts the
                // date at offset 40, and skipping 16 more puts type and creator at 60 and 64.
                this.pdbName = dataBuffer.readString(32).trim();
                this.fullTitle = this.pdbName;
                dataBuffer.skip(8);
                this.modificationDate = dataBuffer.readInt();
                dataBuffer.skip(16);
                this.type = dataBuffer.readInt();
                this.creator = dataBuffer.readInt();
                dataBuffer.skip(4);
            } catch (IOException e) {
                throw new BookFormatException(BookFormatException.CORRUPTED);
            }
            Log.log(2, "pdbName : " + this.pdbName + ";" + "modificationDate :" + this.modificationDate + ";" + "type :" + this.type + ";" + "creator :" + this.creator);
        } else {
            this.type = 1112493899;
            this.creator = 1297039945;
        }
        dataBuffer = new ByteReader(fullMobiHeader, true);
        if (this.type == 1112493899 && this.creator == 1297039945) {
            // readPdbHeader takes 14 bytes and spare3 two more, so the MOBI block starts at offset
            // 16; that is why its end is computed as headerLength + 16.
            readPdbHeader(dataBuffer);
            // Below 40 bytes there is no room for the 24-byte block at offset 16, so the book is
            // marked format version 0 and none of those fields are read.
            if (fullMobiHeader.length >= 40) {
                try {
                    this.spare3 = dataBuffer.readShort();
                } catch (EOFException e2) {
                    Log.log(8, "dummy error", e2);
                }
                readMobiHeader(dataBuffer);
                if (this.magic != 1297039945) {
                    throw new BookFormatException(BookFormatException.BAD_FORMAT);
                }
                // A declared length under 24 does not cover the version field just read, so
                // version 2 is assumed.
                if (this.headerLength >= 24) {
                    if (this.formatVersion < 2) {
                        throw new BookFormatException(BookFormatException.BAD_FORMAT);
                    }
                    // The minimum lengths are the section sizes read below: 24 + 92 index = 116, +
                    // 92 FFV4 = 208, + 16 FFV5 = 224, + 4 trailer = 228, + 4 FFV6 = 232. Version 4
                    // with length 200 passes the 116 test and fails the 208 one.
                    if (this.formatVersion >= 3 && this.headerLength < 116) {
                        throw new BookFormatException(BookFormatException.CORRUPTED);
                    } else if (this.formatVersion >= 4 && this.headerLength < 208) {
                        throw new BookFormatException(BookFormatException.CORRUPTED);
                    } else if (this.formatVersion >= 6 && this.headerLength < 228) {
                        throw new BookFormatException(BookFormatException.CORRUPTED);
                    }
                } else {
                    this.formatVersion = 2;
                }
                int realRemaining;
                if (this.formatVersion >= 3) {
                    readIndexHeader(dataBuffer);
                }
                if (this.formatVersion >= 4) {
                    readFfv4Header(dataBuffer);
                }
                // Version 5 gets the FFV5 block only when the header reaches the 224 bytes it
                // needs.
                if (this.formatVersion >= 6 || (this.formatVersion == 5 && this.headerLength >= 224)) {
                    readFfv5Header(dataBuffer);
                }
                if (this.formatVersion >= 6) {
                    readTrailerHeader(dataBuffer);
                }
                if (this.formatVersion >= 6 && this.headerLength >= 232) {
                    readFfv6Header(dataBuffer);
                }
                // These are the bytes between the cursor and the header end. A negative value
                // means the sections read went past the declared length; that case is only logged.
                realRemaining = (this.headerLength + 16) - dataBuffer.getPosition();
                Log.logIf(8, realRemaining < 0, "error in header reading");
                if (realRemaining > 0) {
                    readTrailingBytes(dataBuffer, realRemaining);
                }
                Log.logIf(8, (this.headerLength + 16) - dataBuffer.getPosition() != 0, "Bug in the reading of the Mobipocket header record");
            } else {
                this.formatVersion = 0;
            }
        } else if (this.type != 1413830772 || this.creator != 1380270436) {
            throw new BookFormatException(BookFormatException.BAD_FORMAT);
        } else if (fullMobiHeader.length <= 166 || dataBuffer.byteAt(150) != 14) {
            if (fullMobiHeader.length < 14) {
                throw new BookFormatException(BookFormatException.PALM_DOC_WRONG_FORMAT);
            }
            readPdbHeader(dataBuffer);
            // spare2 of 1 gives version 1 with content type 2, hence compression 2; any other
            // value gives version 0 with content type 3, hence compression 0.
            if (this.spare2 == (short) 1) {
                this.formatVersion = 1;
                this.contentType = 2;
            } else {
                this.formatVersion = 0;
                this.contentType = 3;
            }
            this.compression = compressionFromType(this.contentType);
        } else {
            readPdbHeader(dataBuffer);
            this.formatVersion = 1;
            this.contentType = 2;
            this.compression = compressionFromType(this.contentType);
        }
        Log.log(2, "    This book was FFV :" + this.formatVersion + "\n");
    }

    /**
     * Content type 3 maps to 0 and 517 to 1; every other value, including 2, maps to 2.
     */
    public int compressionFromType(int type) {
        if (type == 3) {
            return 0;
        }
        if (type == 517) {
            return 1;
        }
        return 2;
    }

    public int getCompression() {
        return this.compression;
    }

    public void setCompression(int compression) {
        this.compression = compression;
    }

    /**
     * False when either formatVersion or minVersion is 1; true otherwise, version 0 included.
     */
    public boolean isModern() {
        return (this.formatVersion == 1 || this.minVersion == 1) ? false : true;
    }

    public boolean verifyFor(byte[] bytes, TextMetrics metrics, String title) throws BookFormatException {
        return false;
    }

    public String getTitle() {
        return this.fullTitle;
    }

    /**
     * What the parser's HTML check found for this book: 0 not checked, 1 checking, 2 an HTML book.
     */
    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStoryLength() {
        return this.storyLength;
    }

    public byte[] getDataBuffer() {
        return null;
    }

    public String getUniqueId() {
        return formatUniqueId(this.pdbName, this.randomId);
    }

    public static String formatUniqueId(String pdbName, int randomId) {
        StringBuffer unique_id = new StringBuffer();
        // Eight nibbles from the top, each as an uppercase hex digit: randomId 0x1A2B3C4D gives
        // "1A2B3C4D" and the default -1 gives "FFFFFFFF", appended to pdbName after a colon.
        for (int nibble = 28; nibble >= 0; nibble -= 4) {
            int d = (randomId >>> nibble) & 15;
            unique_id.append((char) (d >= 10 ? (d - 10) + 65 : d + 48));
        }
        Log.logIf(8, unique_id.length() != 8, "must not be");
        return pdbName + ":" + unique_id.toString();
    }

    private void readPdbHeader(ByteReader dataBuffer) {
        try {
            // Reads 14 bytes in this order; on a short buffer it stops at the failing field and
            // logs, and later fields keep their earlier values.
            this.version = dataBuffer.readShort();
            this.spare1 = dataBuffer.readShort();
            this.storyLength = dataBuffer.readInt();
            // Masked to unsigned so that counts above 32767 stay positive. embedBase defaults to
            // recordCount + 1 until readIndexHeader overwrites it for version 3 and later.
            this.recordCount = dataBuffer.readShort() & 65535;
            this.embedBase = this.recordCount + 1;
            this.recordSize = dataBuffer.readShort();
            this.spare2 = dataBuffer.readShort();
            Log.log(2, "wVersion : " + this.version + ";  " + "dwStoryLen :" + this.storyLength + ";  " + "wNumRecs :" + this.recordCount + ";  " + "wRecSize :" + this.recordSize + ";  " + "wSpare2 :" + this.spare2);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    private void readMobiHeader(ByteReader dataBuffer) {
        try {
            this.magic = dataBuffer.readInt();
            this.headerLength = dataBuffer.readInt();
            this.contentType = dataBuffer.readInt();
            // Compression is derived at once, so it follows contentType even if a later read
            // fails.
            this.compression = compressionFromType(this.contentType);
            this.encoding = dataBuffer.readInt();
            this.randomId = dataBuffer.readInt();
            this.formatVersion = dataBuffer.readInt();
            Log.log(2, "magic : " + this.magic + ";  " + "hsize :" + this.headerLength + ";  " + "type :" + this.type + ";  " + "content_type :" + this.contentType + ";  " + "encoding :" + this.encoding + ":" + this.encoding + ";  " + "random_id :" + this.randomId + ";  " + "version :" + this.formatVersion);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    private void readIndexHeader(ByteReader dataBuffer) {
        try {
            this.indexRecord = dataBuffer.readInt();
            this.indexCount = dataBuffer.readInt();
            this.indexField1 = dataBuffer.readInt();
            this.indexField2 = dataBuffer.readInt();
            this.indexField3 = dataBuffer.readInt();
            this.indexField4 = dataBuffer.readInt();
            this.indexField5 = dataBuffer.readInt();
            this.indexField6 = dataBuffer.readInt();
            this.indexField7 = dataBuffer.readInt();
            this.indexField8 = dataBuffer.readInt();
            this.indexField9 = dataBuffer.readInt();
            this.titleOffset = dataBuffer.readInt();
            this.titleLength = dataBuffer.readInt();
            this.reserved = dataBuffer.readInt();
            this.flagsHigh = dataBuffer.readInt();
            this.flagsLow = dataBuffer.readInt();
            // dataFlags is -1 when indexRecord is -1. Otherwise it is 0, or, when the top bit of
            // flagsHigh is clear, the low bytes of flagsHigh and flagsLow joined: 0x01 and 0x02
            // give 0x0102 = 258.
            if (this.indexRecord != -1) {
                this.dataFlags = 0;
                if (this.flagsHigh >>> 31 == 0) {
                    this.dataFlags = (short) (this.flagsHigh & 255);
                    this.dataFlags = (short) ((this.dataFlags << 8) | (this.flagsLow & 255));
                }
            } else {
                this.dataFlags = -1;
            }
            this.minVersion = dataBuffer.readInt();
            this.embedBase = dataBuffer.readInt();
            this.huffOffset = dataBuffer.readInt();
            this.huffLength = dataBuffer.readInt();
            this.absTable = dataBuffer.readInt();
            this.tableLength = dataBuffer.readInt();
            this.exthFlags = dataBuffer.readInt();
            Log.log(2, "Index :" + this.indexRecord + " " + this.indexCount + " " + this.indexField1 + " " + this.indexField2 + " " + this.indexField3 + " " + this.indexField4 + " " + this.indexField5 + " " + this.indexField6 + " " + this.indexField7 + " " + this.indexField8 + " " + this.indexField9);
            Log.log(2, "titleOffset :" + this.titleOffset + ";  " + "title_len :" + this.titleLength + ";  " + "title :" + this.fullTitle + "; " + "minVersion:" + this.minVersion + "; " + "embedBase:" + this.embedBase);
            Log.log(2, "Huffman : hufdic : " + this.huffOffset + ";  " + "hufdiclen :" + this.huffLength + ";  " + "absTable :" + this.absTable + "; " + "tableLen:" + this.tableLength);
            // The title is read at an absolute offset in record 0 without moving the cursor; for
            // encodings other than 65001 and 1252 it stays as pdbName.
            if (this.encoding == 65001) {
                this.fullTitle = dataBuffer.readUtf8(this.titleOffset, this.titleLength);
            } else if (this.encoding == 1252) {
                this.fullTitle = dataBuffer.readCp1252(this.titleOffset, this.titleLength);
            } else {
                Log.log(8, "encoding non supported");
            }
            // An empty decoded title falls back to the PDB name before normalizing.
            if (this.fullTitle.length() == 0) {
                this.fullTitle = this.pdbName;
            }
            this.fullTitle = TextUtil.normalize(this.fullTitle);
            Log.log(2, "New big title :" + this.fullTitle);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    private void readFfv4Header(ByteReader dataBuffer) {
        try {
            // 32 raw bytes come before the fifteen FFV4 integers, 92 bytes in all.
            this.reserved32 = dataBuffer.readBytes(32);
            this.idxSlaves = dataBuffer.readInt();
            this.voucherOffset = dataBuffer.readInt();
            this.voucherTableLength = dataBuffer.readInt();
            this.voucherLength = dataBuffer.readInt();
            this.fdstOffset = dataBuffer.readInt();
            this.fdstCount = dataBuffer.readInt();
            this.fcisOffset = dataBuffer.readInt();
            this.fcisCount = dataBuffer.readInt();
            this.flowCount = dataBuffer.readInt();
            this.flisOffset = dataBuffer.readInt();
            this.flisCount = dataBuffer.readInt();
            this.srcsOffset = dataBuffer.readInt();
            this.srcsCount = dataBuffer.readInt();
            this.extraHeader1 = dataBuffer.readInt();
            this.extraHeader2 = dataBuffer.readInt();
            Log.log(2, "FFV4: idx_slaves :" + this.idxSlaves + "; " + "voucherOffset :" + this.voucherOffset + "; " + "voucher_tblen :" + this.voucherTableLength + "; " + "voucher_len :" + this.voucherLength + "; " + "flow_count :" + this.flowCount);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    private void readFfv5Header(ByteReader dataBuffer) {
        try {
            this.extraHeader3 = dataBuffer.readInt();
            this.extraHeader4 = dataBuffer.readInt();
            this.extraHeader5 = dataBuffer.readInt();
            this.extraHeader6 = dataBuffer.readInt();
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    private void readTrailerHeader(ByteReader dataBuffer) {
        try {
            this.trailingByteTypes = dataBuffer.readInt();
            // Values outside 0..7 are logged but kept.
            Log.logIf(8, this.trailingByteTypes < 0 || this.trailingByteTypes > 7, "Wrong trailingByteTypes");
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    private void readFfv6Header(ByteReader dataBuffer) {
        try {
            this.ffv6Index = dataBuffer.readInt();
            Log.log(2, "header FFV6, idx=" + this.ffv6Index);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    private void readTrailingBytes(ByteReader dataBuffer, int realRemaining) {
        try {
            // Keeps the unrecognised header bytes so the cursor ends exactly at the header end.
            this.rawTail = dataBuffer.readBytes(realRemaining);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }
}
