/*
 * Opens a book stored as numbered records and turns any text position into a buffer of decoded
 * characters. The constructor parses the header from record 0 and runs the header's check when
 * spare2 is non-zero. getBuffer maps a position to a record with getRecordNumber, strips the
 * trailing entries, decrypts when a decryptor exists and decompresses by the low byte of
 * header.version: 1 means none, 2 PalmDoc, and 72 Huffman through a lazily built HuffmanDecoder
 * and record table. The decoded text goes into a TextBuffer held in a two-slot cache. findWord
 * reads the index bytes kept in the trailing entries of a text record to pick the shortest
 * dictionary word whose range covers a position.
 */
package com.dalvilix.huffdic.index;

import com.dalvilix.amazon.system.text.TextMetrics;
import com.dalvilix.core.engine.factory.BookFactory;
import com.dalvilix.core.engine.factory.Decryptor;
import com.dalvilix.dictionary.index.CollationException;
import com.dalvilix.dictionary.index.EntryTable;
import com.dalvilix.dictionary.index.TagDecoder;
import com.dalvilix.engine.format.pdb.BookStore;
import com.dalvilix.engine.format.pdb.RecordSource;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.mobi.ByteReader;
import com.dalvilix.mobi.MobiHeader;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.search.CharTypes;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * This class will handle the access to the EBook.
 */
public class MobiBook {
    public final MobiHeader header;
    private final RecordSource recordSource;
    private final String path;
    /**
     * Estimated bytes per screen, set by setRecordWindow. It stays -1 until then, and getNbRecords
     * returns 1 while it is not positive.
     */
    private int recordWindowSize = -1;
    /**
     * firstBuffer is the most recently used decoded record and secondBuffer the one before it.
     * getBuffer swaps them on a hit in the second slot and shifts them down on a new record.
     */
    private TextBuffer firstBuffer = null; //cache buffer
    private TextBuffer secondBuffer = null;
    /**
     * Built on the first Huffman record and then reused; recordTable is likewise built on first
     * use by the position helpers.
     */
    private HuffmanDecoder huffmanDecoder;
    private RecordIndex recordTable;
    private int currentRecord;
    /**
     * Highest text record number that getBuffer accepts; text records are numbered from 1, after
     * record 0 which is parsed as the header.
     */
    private final int nbMaxTextRecord;

    /**
     * This constructor handles the initialisation of the book.
     * Initial values are set, properties are read and security checks are performed.
     * @param path    the path to the book.
     * @param fileSys the file system of the book.
     * @param secRes  the security implementation.
     * @throws BookFormatException if there is an error in the initialisation, or if the security is not met.
     */
    public MobiBook(String path, BookStore fileSys, TextMetrics secRes) throws BookFormatException {
        try {
            this.path = path;
            recordSource = fileSys.openRecords(this.path);
            byte[] record0;
            record0 = recordSource.readRecord(0);
            header = new MobiHeader(recordSource.getHeader(), record0, false);
            // Security check on the book
            if (header.spare2 != 0) {
                // When the check fails, both the store entry looked up for the path and the path
                // itself are deleted before the security error is raised.
                if (!header.verifyFor(record0, secRes, this.path)) {
                    fileSys.delete(fileSys.lookupValue(this.path));
                    fileSys.delete(this.path);
                    throw new BookFormatException(BookFormatException.SECURITY_NOT_HANDLED);
                }
            }
            currentRecord = 1;

            nbMaxTextRecord = header.recordCount;
            Log.log(2, "nbMaxTextRecord :" + nbMaxTextRecord);
        } catch (BookFormatException se) {
            close();
            throw se;
        } catch (Exception e) {
            close();
            throw new BookFormatException(BookFormatException.CORRUPTED);
        }
    }

    /**
     * @return the path of the book
     */
    public String getPath() {
        return path;
    }

    /**
     * Get the record source of the book.
     * @return the record source used for this book.
     */
    public RecordSource getRecordSource() {
        return recordSource;
    }



    /**
     * Check if a book contain media files.
     *
     * @return true if the book contains media files.
     */
    public boolean hasMedia() {
        // Media records start at embedBase, which must lie after record 0 and below the record
        // count.
        if (header.embedBase <= 0 || header.embedBase >= recordSource.getRecordCount()) {
            return false;
        }
        return true;
    }

    /**
     * Absolute position just past the buffer's bytes, computed from the record's uncompressed
     * length rather than the char count.
     */
    public int getBufferEnd(TextBuffer buffer){
        return  buffer.beginPos + buffer.uncompressedLength;
    }

    /**
     * Request the buffer of a certain position of the book.
     * If the position is in one of the two cached buffers, that buffer is returned directly.
     *
     * @param pos The position to get the data from.
     * @return A buffer with 1 record of data and its properties, or null.
     */
    public TextBuffer getBuffer(int pos) {
        //if current position pos is cached--> return the cached buffer
        if (firstBuffer != null && firstBuffer.beginPos <= pos && pos < header.storyLength && ( firstBuffer.beginPos + firstBuffer.uncompressedLength) > pos) {
            // A hit needs pos inside the buffer's byte range and before storyLength. The position
            // is converted to a char index within the buffer.
            Log.log(2,"this buffer is cached --> first cached buffer used");
            firstBuffer.setPosition(pos-firstBuffer.beginPos);
            Log.log(2,"Buffer informations:text nb characters="+firstBuffer.nbChars+
            " ,begin pos="+firstBuffer.beginPos +", current Pos="+firstBuffer.currentPos+" ,binary uncompressed length="+firstBuffer.uncompressedLength);
            return firstBuffer;

        } else if (secondBuffer != null && secondBuffer.beginPos <= pos && pos < header.storyLength && (secondBuffer.beginPos + secondBuffer.uncompressedLength) > pos) {
            // A hit in the second slot swaps the two buffers, so the buffer returned is always in
            // the first slot.
            Log.log(2,"this buffer is cached --> second cached buffer used");
            secondBuffer.setPosition(pos - secondBuffer.beginPos);
            TextBuffer bufferTmp = firstBuffer;
            firstBuffer = secondBuffer;
            secondBuffer = bufferTmp;
            Log.log(2,"Buffer informations:text nb characters="+firstBuffer.nbChars+
                    " ,begin pos="+firstBuffer.beginPos +", current Pos="+firstBuffer.currentPos+" ,binary uncompressed length="+firstBuffer.uncompressedLength);
            return firstBuffer;
        }
        //otherwise a new buffer is created
        TextBuffer textBuffer = new TextBuffer();
        // On a miss, the current record is replaced. Record numbers outside 1..nbMaxTextRecord, or
        // a position at or past storyLength, return null.
        currentRecord = getRecordNumber(pos);
        Log.log(2,"record "+ currentRecord+" is requested" );
        if (currentRecord <= 0 || currentRecord > nbMaxTextRecord || pos >= header.storyLength) {
            return null;
        }
        byte[] recUncomp;
        byte[] record = recordSource.readRecord(currentRecord);
        if (record != null) {
            Log.log(2,"record got from the file, size of this buffer is "+record.length);
        }
        else
        {
            return null;
        }

        // Work on a copy of the binary record
        byte[] recordCopy = new byte[record.length];
        // Works on a copy, so decryption and slicing write only into new arrays, never into the
        // array returned by the record source.
        System.arraycopy(record, 0, recordCopy, 0, record.length);
        recUncomp = null;
        int nrTrailingEntries;
        int decompressedLen = 0;
        int uncompressedLength;

        uncompressedLength = header.recordSize;
        // Trailing entries are measured from the end of the record, by the bits of
        // trailingByteTypes above bit 0. They are excluded from the data that is decrypted and
        // decompressed.
        nrTrailingEntries = getTrailingEntriesSize(recordCopy,header.trailingByteTypes);
        byte[] bufferCompressedData = new byte[recordCopy.length - nrTrailingEntries];
        int lenTrailingEntries = 0;
        // A new decryptor is requested on each miss. When none is returned, the bytes are used as
        // they are, even if spare2 is set.
        Decryptor bufferRecreateDecompress = new BookFactory().createDecryptor();
        if (header.spare2 == 0 || bufferRecreateDecompress == null) {
            // Unencrypted book or no decryptor available
            System.arraycopy(recordCopy, 0, bufferCompressedData, 0, recordCopy.length-nrTrailingEntries);
            // For encoding 65001, the low nibble of the last data byte plus one is the size of the
            // trailing multibyte block.
            lenTrailingEntries = getTrailingLength(bufferCompressedData,bufferCompressedData.length, header.encoding);
        }
        else {
            if (bufferRecreateDecompress != null) {
                // For Huffman records, the trailing multibyte block is measured first and copied
                // unchanged after the decrypted part. For other compressions, the whole data area
                // is decrypted and the block is measured afterwards.
                if ((header.version & 0xFF) == 72 ) {
                    // Decrypt only the data, the trailing bytes are copied as they are
                    lenTrailingEntries = getTrailingLength(recordCopy, recordCopy.length - nrTrailingEntries, header.encoding);
                    Log.logIf(8, (lenTrailingEntries>1), "enfin !!!");
                    int sizeData = recordCopy.length - nrTrailingEntries - lenTrailingEntries;
                    bufferRecreateDecompress.decrypt(header.getDataBuffer(), recordCopy, 0, bufferCompressedData, 0, sizeData,true);
                    System.arraycopy(recordCopy, sizeData, bufferCompressedData, sizeData, lenTrailingEntries);
                }
                else {
                    bufferRecreateDecompress.decrypt(header.getDataBuffer(), recordCopy, 0, bufferCompressedData, 0,recordCopy.length - nrTrailingEntries, true);
                    lenTrailingEntries = getTrailingLength(bufferCompressedData, bufferCompressedData.length, header.encoding);
                }
            }
        }
        switch (header.version & 0xFF) {
            case 1: // No compression
                recUncomp = bufferCompressedData;
                decompressedLen = recUncomp.length;
                // Uncompressed 65001 records only drop their final byte. The block bytes already
                // sit before that byte in the data, so nothing is appended.
                if(header.encoding==65001) {
                    lenTrailingEntries = 0;
                    decompressedLen--;
                }
                break;
            case 2: // PalmDoc Compression
                Log.log(2,"Decompress PalmDoc Compression");
                // The output holds recordSize bytes plus 16 spare. Decompression stops before the
                // trailing block, which copyTrailingBytes then appends after the decompressed
                // data.
                recUncomp = new byte[uncompressedLength + 16];
                decompressedLen = decompressPalmDoc(bufferCompressedData, recUncomp, bufferCompressedData.length - lenTrailingEntries);
                lenTrailingEntries = copyTrailingBytes(recUncomp,decompressedLen,bufferCompressedData,header.encoding);
                break;
            case 72: //(H) HuffCDIC bit level decompression:
                // A corrupt table leaves the decoder null, so the switch exits with recUncomp null
                // and getBuffer returns null. Construction is tried again on the next miss.
                if (huffmanDecoder == null) {
                    try {
                        huffmanDecoder = new HuffmanDecoder(recordSource, header.huffOffset, header.huffLength);
                    } catch (IOException e) {
                        Log.logException(8, "File corrupt", e);
                        huffmanDecoder = null;
                    }
                    if (huffmanDecoder == null) {
                        break;
                    }
                }
                if(recordTable==null)
                {
                    initRecordTable();
                }
                // Huffman records vary in size, so the output length comes from the record table
                // instead of header.recordSize.
                uncompressedLength=recordTable.lookupEntry(currentRecord);
                recUncomp = new byte[uncompressedLength+lenTrailingEntries];
                decompressedLen = huffmanDecoder.decodeHuffman(bufferCompressedData,recUncomp,bufferCompressedData.length-lenTrailingEntries);
                lenTrailingEntries = copyTrailingBytes(recUncomp,decompressedLen,bufferCompressedData,header.encoding);
                // A mismatch between the table's size and the decoded size is only logged; the
                // buffer is still built.
                Log.logIf(8, (uncompressedLength != (decompressedLen+lenTrailingEntries)), "EBook.java : error size after huffdic decompression");
                break;
            default:
                lenTrailingEntries = 0;
                Log.log(8,"Should not be default in decompression");
                break;
        }

        // The appended trailing bytes are decoded as part of the text.
        decompressedLen +=lenTrailingEntries;
        if(recUncomp==null)
        {
            Log.log(8,"decompressed is null");
            return null;
        }
        int offsetTmp = 0;
        if (header.encoding == 65001 ) {
            // For 65001 text, decoding starts at the offset that
            // OffsetTranslator.skipContinuationBytes returns for the record's bytes; other
            // encodings start at 0.
            offsetTmp = OffsetTranslator.skipContinuationBytes(recUncomp);
        }
        textBuffer.text = CharTypes.decode(recUncomp, offsetTmp, decompressedLen - offsetTmp, header.encoding).toCharArray();
        if (textBuffer.text == null) {
            Log.log(8,"decoding encoding failed");
            return null;
        }
        // beginPos is a byte position. For 65001 text, the position map translates between bytes
        // and char indexes; otherwise the two are equal.
        textBuffer.beginPos = getRecordStart(currentRecord);
        if(header.encoding == 65001) {
           textBuffer.positionMap = new OffsetTranslator(recUncomp,decompressedLen,pos - textBuffer.beginPos);
        }
        textBuffer.setPosition(pos - textBuffer.beginPos);
        textBuffer.nbChars = textBuffer.text.length;
        textBuffer.uncompressedLength= uncompressedLength;
        Log.log(2, "Buffer created:text nb characters=" + textBuffer.nbChars + " ,begin pos=" + textBuffer.beginPos+", current Pos="+textBuffer.currentPos+" ,binary uncompressed length="+textBuffer.uncompressedLength);
        if(textBuffer.text!= null) {
            // The new buffer goes into the first slot and the old first buffer moves down; the old
            // second buffer is dropped.
            secondBuffer = firstBuffer;
            firstBuffer= textBuffer;
            return textBuffer;
        }
        else
        {
            Log.log(8,"current Buffer has no text");
            return null;
        }

    }

    private void initRecordTable() {
        // Shared by getRecordNumber, getRecordStart and the Huffman branch of getBuffer.
        recordTable=new RecordIndex(recordSource,header.absTable,header.tableLength);
    }

    /**
     * Request the record which contains a position of the book.
     *
     * @param pos The absolute position in the book.
     * @return The record containing this position (1 index based value).
     */
    public int getRecordNumber(int pos) {
        // Huffman books look the position up in the record table, while other books have
        // fixed-size records.
        if (( header.version  & 0xFF) == 72) {
            if(recordTable==null)
            {
                initRecordTable();
            }
            return recordTable.findRecordIndex(pos);
        } else {
            // Example: recordSize 4096 and pos 5000 give 5000 / 4096 + 1 = record 2.
            int record = pos / header.recordSize + 1;
            Log.log(2,"num record of absolute position "+pos+" is "+record);
            return record;
        }
    }

    /**
     * Request the position in the book for a record.
     * The absolute position correspond to the position of the first character in the record, character included.
     *
     * @param record The record to get the position for.
     * @return The position for a record.
     */
    int getRecordStart(int record) {
        if (( header.version  & 0xFF) == 72) {
            if(recordTable==null)
            {
                initRecordTable();
            }
            return recordTable.getRecordOffset(record);
        } else {
            // Example: record 2 with recordSize 4096 starts at position 4096.
            return (record - 1) * header.recordSize;
        }
    }

    /**
     * Get a resource record from its 1 based index.
     * @param index The index of the resource.
     * @return the bytes of the resource, or null if the index is out of range.
     */
    public byte[] getResource(int index) {
        // Index 1 is the record at embedBase. Positions at or below 0, and positions at or past
        // the record count, give null.
        int resourcePos = header.embedBase + index - 1;
        if (resourcePos < recordSource.getRecordCount() && resourcePos > 0) {
            return recordSource.readRecord(resourcePos);
        }
        return null;
    }



    /**
     * Set the size of the record window from the screen size and the font size.
     *
     * @param screenWidth  The width of the screen.
     * @param screenHeight The height of the screen.
     * @param fontSize     The size of the font.
     */
    public void setRecordWindow(int screenWidth, int screenHeight, int fontSize) {
        // Example: a 480x800 screen with font size 16 gives 480*800*14 / 256 = 21000, which the
        // right shift by 3 turns into 2625. The shift applies after the division, because >> binds
        // looser than * and /.
        recordWindowSize = screenWidth * screenHeight * 14 / (fontSize * fontSize) >> 3;
    }

    public static int estimateBufferSize(int screenWidth, int screenHeight, int fontSize) {
        // Example: 480x800 with font 16 gives (384000/256 << 2) + (800/16 << 6) = 6000 + 3200 =
        // 9200.
        return (screenWidth * screenHeight / (fontSize * fontSize) << 2) + (screenHeight / fontSize << 6);
    }

    public int getNbRecords(int requestedSize) {
        if ((recordWindowSize <= 0) || (requestedSize < 0)) {
            return 1;
        }
        // Example: with a window of 2625, a request of 6000 gives 6000/2625 + 1 = 3 records.
        return requestedSize / recordWindowSize + 1;
    }

    /**
     * Close the book: closes the record source and drops the cached buffers.
     */
    public void close() {
        Log.log(2,"Close Book");
        if (recordSource != null) {
            // Also called from the constructor's error path, where recordSource may still be null.
            recordSource.close();
        }
        firstBuffer=null;
        secondBuffer=null;
    }

    /**
     * PalmDoc (LZ77) decompression.
     */
    private static int decompressPalmDoc(byte[] recordCopy, byte[] uncompressedResult, int length) {
        // Reads length bytes of recordCopy and returns the number of bytes written. Any token that
        // would read past length or write past the output stops decoding, and what was written is
        // kept.
        int iRecCur=0;
        byte cTmp;
        int nNbBytesLitteralPass;
        int iPosInResult = 0;

        while (iRecCur < length) {
            cTmp= recordCopy[iRecCur++];
            int cByte = cTmp & 0xFF;
            if ((cByte >= 1) && (cByte <= 8)) {
                // <1 - 8> the following cByte bytes are literals
                nNbBytesLitteralPass = cByte;
                if (iRecCur + nNbBytesLitteralPass > length || iPosInResult + nNbBytesLitteralPass > uncompressedResult.length) {
                    Log.log(8, "PalmDoc literal out of range");
                    break;
                }
                while (nNbBytesLitteralPass-- > 0) {
                    uncompressedResult[iPosInResult++] = recordCopy[iRecCur++];
                }
                continue;

            }

            if (cByte < 128) {
                // 0x00 and 0x09 - 0x7F represent themselves
                if (iPosInResult >= uncompressedResult.length) {
                    Log.log(8, "PalmDoc output out of range");
                    break;
                }
                uncompressedResult[iPosInResult++] = cTmp;
                continue;
            }
            if (cByte >= 192) {
                // <192 - 255> space + (cByte XOR 128)
                if (iPosInResult + 2 > uncompressedResult.length) {
                    Log.log(8, "PalmDoc output out of range");
                    break;
                }
                uncompressedResult[iPosInResult++] = 0x20;
                uncompressedResult[iPosInResult++] = (byte) (cByte ^ 0x80);
                continue;
            }

            // <128 - 191> LZ77 pair: distance in bits 3 to 13, length - 3 in bits 0 to 2
            if (iRecCur >= length) {
                Log.log(8, "PalmDoc truncated LZ77 pair");
                break;
            }
            // Example: bytes 0x80 0x2B give 0x802B. Masking with 0x3FFF and shifting right by 3
            // gives distance 5, and the low 3 bits give 3, so 6 bytes are copied.
            int cCur = (cByte << 8) + (recordCopy[iRecCur++] & 0xFF);
            int m = (cCur & 0x3FFF) >> 3;
            int n = cCur & 7;

            int lz77DistanceBack = m, nRepeatLz77;

            // Repeat for n + 3 bytes
            nRepeatLz77 = n + 3;

            if (lz77DistanceBack > iPosInResult || iPosInResult + nRepeatLz77 > uncompressedResult.length) {
                Log.log(8, "PalmDoc LZ77 pair out of range");
                break;
            }

            // Copying one byte at a time lets a length longer than the distance repeat bytes
            // written by this same pair.
            while (nRepeatLz77-- > 0) {
                uncompressedResult[iPosInResult] = uncompressedResult[iPosInResult - lz77DistanceBack];
                iPosInResult++;
            }

        }
        return iPosInResult;
    }

    /**
     * For encoding 65001, the low nibble of the source's last byte counts the trailing bytes just
     * before it. They are appended to t at offset, and the count is returned. Example: a last byte
     * of 0x02 copies the two bytes before it. Other encodings copy nothing and return 0.
     */
    private static int copyTrailingBytes(byte[] t, int offset, byte[] sourceToCopyFrom, int encoding) {
        int nTrailing;
        if ( encoding == 65001) {
            //Find nTrailing bytes
            if (sourceToCopyFrom.length == 0) {
                return 0;
            }
            nTrailing = sourceToCopyFrom[sourceToCopyFrom.length - 1] & 0xF;
            int srcPos = sourceToCopyFrom.length - nTrailing - 1;
            if (srcPos < 0 || offset < 0 || offset + nTrailing > t.length) {
                Log.log(8, "Trailing bytes out of range");
                return 0;
            }
            System.arraycopy(sourceToCopyFrom,srcPos,t,offset,nTrailing);
        } else {
            nTrailing = 0;
        }
        return nTrailing;

    }
    /**
     * Returns the trailing block size including its count byte, so it is one more than the count
     * copyTrailingBytes uses. length marks the end of the data to inspect.
     */
    private static int getTrailingLength(byte[] sourceToCopyFrom,int length, int encoding) {
        if ( encoding == 65001) {
            //Find nTrailing bytes
            return (sourceToCopyFrom[length-1] & 0xF)+1;

        } else {
            return 0;
        }

    }

    /**
     * Reads a base 128 number backward, ending at pos; the byte with the high bit set is the last one read.
     */
    private static int readBackwardVarInt(byte[] map, int pos) {
        // Each byte read backwards adds 7 bits, the byte nearest pos giving the low bits. Reading
        // stops at a byte with bit 7 set, after 4 bytes, or at the array start. Example: bytes
        // 0x81 0x05 ending at pos give 5 | (1 << 7) = 133.
        int n = 0;
        int i = 0;
        boolean finished = false;
        do {
            finished = ((map[pos-1] & 0x80) != 0);
            n |= (map[pos-1] & 127) << i;
            i += 7;
            pos = pos - 1;
        }while  (!finished &&(i < 4*7) && (pos > 0));
        return n;
    }

    /**
     * Number of bytes of the base 128 number read backward from pos.
     */
    private static int getBackwardVarIntSize(byte[] map, int pos) {
        // Runs the same walk as readBackwardVarInt but returns how many bytes it read, from 1 to
        // 4.
        int n = 0;
        int o = 0;
        int i=0;
        boolean finished = false;
        do {
            finished = ((map[pos-1] & 0x80) != 0);
            n |= (map[pos-1] & 127) << o;
            o += 7;
            pos = pos - 1;
            i++;
        } while (!finished &&(o < 4*7) && (pos > 0));
        return i;
    }
    /**
     * Each set bit of pattern above bit 0 stands for one trailing entry, taken from the end of the
     * record inward. Each entry's size is read as a backward number ending where the previous
     * entry begins, and covers the whole entry. The sizes are summed.
     */
    private static int getTrailingEntriesSize(byte[] map, int pattern) {
        int n = 0;
        int pos = map.length;
        int feature = pattern & 0xFFFFFFFE;
        while (feature != 0) {
            if ((feature & 0x1) > 0) {
                int size = readBackwardVarInt(map, pos);
                n += size;
                pos -= size;
            }
            feature = feature >> 1;
        }
        return n;
    }
    /**
     * Walks the entries selected by pattern from the end, as getTrailingEntriesSize does, while
     * shifting enabled alongside. It stops at the first walked entry whose enabled bit is set and
     * returns that entry's size minus the bytes of its size number, starting where the entry
     * begins. Returns null when no such entry is found or the sizes do not fit.
     */
    private static byte[] getTrailingEntry(byte[] map, int pattern, int enabled) {
        byte[] newarray = null;
        if (map != null){
            if ((pattern & enabled) != 0) {
                boolean finished = false;
                int n = 0;
                int i = 0;
                int pos = map.length;

                int feature = pattern & 0xFFFFFFFE;
                while (feature != 0 && !finished) {
                    if ((feature & 0x1) != 0) {
                        n = readBackwardVarInt(map, pos);
                        i = getBackwardVarIntSize(map, pos);
                        pos = pos - n;
                        if ((enabled & 0x1) != 0) {
                            finished = true;
                        }
                    }
                    feature = feature >> 1;
                    enabled = enabled >> 1;
                }
                if (finished){
                    if (n > i && map.length >= n - i + pos){
                        newarray = new byte[n-i];
                        System.arraycopy(map,pos,newarray, 0, newarray.length);
                    } else {
                        Log.log(8, "Wrong length calculated by getTrailingBytesSpace");
                    }
                }
            }
        }
        return newarray;
    }

    private byte[] getTrailingData(int number) {
        byte[] UTF8Bytes = null;
        // Trailing entries are read only for formatVersion 6 and up; number is a text position,
        // not a record number.
        if (recordSource != null && header.formatVersion >= 6) {
            int recindex = getRecordNumber(number);  //retrieve the record index from absolute position
            if (recindex >= 0) {
                byte[] rec = recordSource.readRecord(recindex);
                if (rec != null) {
                    int trailingDataLength = getTrailingEntriesSize(rec, header.trailingByteTypes);

                    // Copies all trailing entry bytes from the end of the record, or leaves null
                    // when there are none.
                    if (trailingDataLength > 0 && rec.length >= trailingDataLength) {
                        UTF8Bytes = new byte[trailingDataLength];
                        System.arraycopy(rec, rec.length - trailingDataLength, UTF8Bytes, 0, UTF8Bytes.length);
                    }
                }
            }
        }
        return UTF8Bytes;
    }

    private void release(byte[] buf) {
        // nothing to release
    }

    /**
     * Walks the tag entries stored in the trailing index bytes of the record that holds wordAddr,
     * and collects candidate entry addresses in the dictionary's index record. Among the
     * candidates whose full-value range contains wordAddr, the shortest wins. Returns null when an
     * input is missing or nothing matches.
     */
    public String findWord(int wordAddr, EntryTable dictionary) throws EOFException, CollationException {
        String word = null;
        int nbEntriesBefore = 0;

        if (recordSource != null && dictionary != null && wordAddr >= 0) {
            boolean stopLoop = false;
            byte[] raw_index = getTrailingData(wordAddr);
            if (raw_index != null) {
                // With pattern 2, only the last entry at the record's end is read, and only when
                // bit 1 of trailingByteTypes is set.
                byte[] packedIndxTagSection = getTrailingEntry(raw_index, 2, header.trailingByteTypes);
                if (packedIndxTagSection != null) {
                    ByteReader stream;
                    stream = new ByteReader(packedIndxTagSection, true);
                    Vector matchedEntries = new Vector();
                    // Next-record values in the tags are relative to the start position of the
                    // record that holds wordAddr.
                    int firstRecIndxEntry = getFirstEntryAddress(wordAddr);
                    int dictAddrOfNextRecIndx = firstRecIndxEntry;
                    int dictAddrOfEntryCur = -1, dictAddrOfEntryPrec = -1;
                    int currentToPrecRecIndx = 0;
                    TagEntry currentTagX;
                    currentTagX = new TagEntry(stream);

                    while (!stopLoop) {
                        currentTagX.reset();
                        // read returns 0 once the stream is empty, which ends the walk.
                        if (currentTagX.read() > 0) {
                            // Entry data present
                            if (currentTagX.nextRecIndx != -1) {
                                // nNbNextRecIndx is present
                                if (currentTagX.nextRecIndx == 0) {
                                    // Flags this tag so that, after its entries are added,
                                    // nbEntriesBefore records how many matches exist.
                                    currentToPrecRecIndx = 1;
                                }
                                currentTagX.nextRecIndx += firstRecIndxEntry;

                                // The walk stops after the tag whose range, from the previous
                                // boundary up to this one, contains wordAddr.
                                if (wordAddr >= dictAddrOfNextRecIndx && wordAddr < currentTagX.nextRecIndx) {
                                    stopLoop = true;
                                }
                            }
                            int entryAddr;
                            if (currentTagX.tableIndex == -1) {
                                // No table index; use previous
                                currentTagX.tableIndex = dictAddrOfEntryPrec;
                                // Former entry position + entry length
                                entryAddr = dictAddrOfEntryCur + currentTagX.length;
                            }
                            else {
                                // Table index is present
                                currentTagX.tableIndex += header.indexRecord;
                                Log.logIf(8, (currentTagX.entry == -1), "Table index is found but not the entry");
                                entryAddr = currentTagX.entry;
                            }
                            Log.logIf(8, (currentTagX.tableIndex == -1), "Table index is not found");
                            Log.logIf(8, (entryAddr == -1), "Entry is not found");

                            // Only entries that point into the given dictionary's index record are
                            // collected, as valueCount consecutive addresses.
                            if (currentTagX.tableIndex == dictionary.getIndexRecord()) {
                                for (int i = 0; i < currentTagX.valueCount; i++) {
                                    matchedEntries.addElement(new Integer(entryAddr + i));
                                }
                            }
                            int lastEntryAddr = entryAddr + (currentTagX.valueCount - 1);
                            if (currentToPrecRecIndx != 0) {
                                nbEntriesBefore = matchedEntries.size();
                            }
                            if (currentTagX.nextRecIndx != -1 && !stopLoop) {
                                for (int size = matchedEntries.size(); size < matchedEntries.size() - nbEntriesBefore; size--) {
                                    matchedEntries.removeElementAt(size);
                                }
                                dictAddrOfNextRecIndx = currentTagX.nextRecIndx;
                            }
                            // A following tag without a table index reuses this record, and its
                            // address is this tag's last address plus its length.
                            dictAddrOfEntryPrec = currentTagX.tableIndex;
                            dictAddrOfEntryCur = lastEntryAddr;
                            currentToPrecRecIndx = 0;
                        } else {
                            // Entry data isn't present
                            stopLoop = true;
                        }
                    }
                    int size = matchedEntries.size();
                    if (size > 0) {
                        int shortestLength = -1;
                        boolean firstTime = true;
                        int entryAddr;
                        TagDecoder dictTagX
                                = new TagDecoder(dictionary);

                        // Get only shortest matching full value
                        for (int i = 0; i < size; i++) {
                            entryAddr = ((Integer)
                                    matchedEntries.elementAt(i)).intValue();
                            if (i <= 0 || matchedEntries.elementAt(i) != matchedEntries.elementAt(i - 1))
                            {
                                int[] entryInfos;
                                entryInfos = dictTagX.readIntPair(entryAddr);
                                // entryInfos[0] == 1 marks a full value, and [1] and [2] give its
                                // start and length. The entry is kept when wordAddr lies in that
                                // half-open range.
                                if ((entryInfos[0] == 1) && (wordAddr >= entryInfos[1]) && (wordAddr < (entryInfos[1] + entryInfos[2]))) {
                                    // it's a Full value
                                    if (firstTime || (!firstTime && entryInfos[2] <= shortestLength)) {
                                        // The <= comparison lets a later candidate of equal length
                                        // replace an earlier one.
                                        firstTime = false;
                                        shortestLength = entryInfos[2];
                                        word = dictionary.getWord(entryAddr);
                                    }
                                }
                            }
                        }
                    }
                }
                release(raw_index);
            }
        }
        return word;
    }

    /**
     * Returns the start position of the record containing position, or -1 for a negative position.
     */
    private int getFirstEntryAddress(int position) {
        int entryAddr = -1;
        if (position >= 0) {
            // Convert position of word to 1 physical record
            int nRecIndx = getRecordNumber(position);
            if (nRecIndx >= 0) {
                // Get position of the first character of this record
                entryAddr = getRecordStart(nRecIndx);
            }
        }
        return entryAddr;
    }

    private class TagEntry {
        private int entry;
        private int length;
        private int tableIndex;
        private int valueCount;
        private int nextRecIndx;

        private ByteReader reader;

        private TagEntry(ByteReader stream) {
            reader = stream;
        }

        /**
         * Decodes one tag from the shared stream. Returns 0 when the stream was already empty,
         * otherwise the bytes left plus one, so a tag that ends the stream still counts. The
         * fields keep their defaults when only the tag byte was left.
         */
        private int read() throws EOFException {
            int nbBins = 0;

            if (reader.remaining() > 0) {
                length = 0;
                nextRecIndx = -1;
                tableIndex = -1;
                entry = -1;
                valueCount = 1;                  // Default value

                int tagByte = reader.readVarint();
                if (reader.remaining() > 0) {
                    // Example: tag byte 0x2A has bit 0x02 set, so a table index follows and entry
                    // is 0x2A >>> 3 = 5. Without bit 0x02, 0x38 gives length -(0x38 >>> 4) = -3,
                    // because bit 0x08 is set.
                    if ((tagByte & 0x02) != 0) {
                        // Table index present
                        tableIndex = reader.readVarint();
                        entry = tagByte >>> 3;
                    }
                    else {
                        if ((tagByte & 0x08) != 0) {
                            // Negative entry length
                            length = (-(tagByte >>> 4));
                        }
                        else {
                            // Entry length
                            length = (tagByte >>> 4);
                        }
                    }
                    if ((tagByte & 0x04) != 0) {
                        // Number of values
                        valueCount = reader.readByte() & 0xFF;
                    }
                    if ((tagByte & 0x01) != 0) {
                        nextRecIndx = reader.readVarint();
                    }
                }
                nbBins = reader.remaining() + 1;
            }
            return nbBins;
        }

        /**
         * Restores the same defaults that read sets, so a tag read from an empty stream keeps no
         * values from the previous tag.
         */
        private void reset() {
            {
                length = 0;
                nextRecIndx = -1;
                tableIndex = -1;
                entry = -1;
                valueCount = 1;                  // Default value

            }
        }
    }
    /**
     * This class hold the informations regarding a buffer of text.
     */
    public  static class TextBuffer {
        public char[] text; // Decoded text chars
        public int beginPos;            // Absolute position in the book of the first char
        public int currentPos;           // current position relatively to beginPos
        public int nbChars;             // nb Characters in text
        /** Position map of UTF-8 text. */
        private OffsetTranslator positionMap;
        private int uncompressedLength;          //uncompressed record length

        /**
         * pos is a byte offset in the record. With a position map it is turned into a char index;
         * otherwise it is used as it is.
         */
        private  int setPosition(int pos) {
            if (positionMap != null) {
                currentPos= positionMap.findCharBoundary(pos);
            }
            else
            {
                currentPos= pos;
            }
            return currentPos;
        }

        private boolean hasPositionMap()
        {
            if( positionMap != null)
            {
                return true;
            }
            return false;
        }
        /**
         * Turns a position within the buffer into an absolute book position; without a map it is
         * beginPos + pos.
         */
        public  int getAbsolutePosition(int pos)
        {
            if(hasPositionMap())
            {
                return positionMap.computeByteOffset(beginPos,pos);
            }
            else
            {
                return beginPos+pos;
            }
        }
        public  int getCharIndex(int pos) {
            if( hasPositionMap())
            {
                return positionMap.findCharBoundary(pos);
            }
            else {
                return pos;
            }
        }

    }
}
