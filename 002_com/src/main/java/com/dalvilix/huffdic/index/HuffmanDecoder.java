/*
 * Decodes text records compressed with a two-table Huffman scheme whose codes point into
 * dictionary records. The constructor reads the table record and the dictionary records that
 * follow it, checks fixed header constants, and loads a 256-entry first-level table and a 64-int
 * table of per-length pairs. decodeHuffman uses these tables together with dictShift to turn each
 * code into an entry index, then into a dictionary record and an offset inside it. An entry is
 * either copied as it is or is itself Huffman coded, so decoding keeps a stack of per-level bit
 * readers up to 32 levels deep. A lower level resumes only after the level above it has used all
 * its bytes.
 */
package com.dalvilix.huffdic.index;

import com.dalvilix.mobi.ByteReader;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.engine.format.pdb.RecordSource;

import java.io.IOException;

class HuffmanDecoder {

    /**
     * The dictionary records following the huffman record. So dictBlocks[0] is the first dictionary record.
     */
    private final byte[][] dictBlocks;

    /**
     * First level lookup table, indexed by the 8 high bits of the code.
     */
    private final int[] firstLevelTable;

    /**
     * Pairs of (lowest code, base value) for each code length.
     */
    private final int[] limitTable;

    /**
     * Number of bits to shift to get the associated dict index
     */
    private final int dictShift;

    /**
     * nbEntries counts the table record plus the dictionary records, so at least 2 are needed;
     * records recordOffset+1 to recordOffset+nbEntries-1 become dictBlocks. Any exception while
     * checking or reading is logged and rethrown as IOException, including an index past the end
     * of a record in readIntTable.
     */
    HuffmanDecoder(RecordSource source, int recordOffset, int nbEntries) throws IOException {
        byte[] huffRecord = source.readRecord(recordOffset);
        ByteReader headerDecoder = new ByteReader(huffRecord, true);
        if (nbEntries <= 1) {
            throw new IOException("File corrupted");
        }
        dictBlocks = new byte[nbEntries - 1][];
        for (int i = 1; i < nbEntries; i++) {
            dictBlocks[i - 1] = source.readRecord(recordOffset + i);
        }
        ByteReader dec = new ByteReader(dictBlocks[0], true);
        try {
            // Reads alternate between the two records. Each record must start with its own fixed
            // 4-byte constant, then the table record's header length must be 24 and the dictionary
            // record's must be 0x10; || stops at the first mismatch.
            if (headerDecoder.readInt() != 0x48554646 || dec.readInt() != 0x43444943 ||
                    headerDecoder.readInt() != 24 || dec.readInt() != 0x10) {
                throw new IOException("File corrupted OR book not supported");
            }
            // The next two header ints are byte offsets inside the table record: one to the
            // first-level table, one to the limit pairs.
            int huffmanTable = headerDecoder.readInt();
            int dataTable = headerDecoder.readInt();

            // Skips one int of the dictionary header; the int after it is the shift that splits an
            // entry index into a record number and a slot.
            dec.skip(4);
            dictShift = dec.readInt();

            firstLevelTable = readIntTable(huffRecord, huffmanTable, 256);
            // The 64 ints form 32 (lowest code, base value) pairs, one pair per code length from 1
            // to 32.
            limitTable = readIntTable(huffRecord, dataTable, 64);
        } catch (Exception e) {
            Log.logException(8, "read error", e);
            throw new IOException("File corrupted");
        }
    }

    /**
     * Reads big endian ints from a byte array.
     *
     * @param bb    The source.
     * @param start Where does the data really start (offset).
     * @param len   array size returned.
     * @return an int array containing what is in the byte array.
     */
    static int[] readIntTable(byte[] bb, int start, int len) {
        // Each int takes the next 4 bytes from start onward. The first byte needs no mask, because
        // the shift by 24 drops its sign-extended bits. bb must hold start + 4*len bytes, or an
        // ArrayIndexOutOfBoundsException is thrown.
        int[] ta = new int[len];
        int bbi = start;
        for (int i = 0; i < len; i++) {
            ta[i] = (((bb[bbi++])) << 24) | (((bb[bbi++]) & 0xff) << 16) |
                    (((bb[bbi++]) & 0xff) << 8) | (((bb[bbi++]) & 0xff));
        }
        return ta;
    }

    /**
     * Decodes recordDataLen bytes of recordData into uncomp and returns the number of bytes
     * written. On a bad code, index or overflow it logs and returns what was written so far. Each
     * level owns its own bit buffer, 32-bit code window, source array, position and end, so levels
     * never share bit state.
     */
    int decodeHuffman(byte[] recordData, byte[] uncomp, int recordDataLen) {
        int maxRecurse = 32;
        // Each recursion level decodes a dictionary entry which is itself huffman coded.
        int nbRecurs = 0;
        // Position in the result buffer
        int nbResultDest = 0;
        int[] currentCodeFromBuffer = new int[maxRecurse];
        int[] currentCodeLength = new int[maxRecurse];
        // Bits read from the source but not yet moved into the current code
        int[] bitBuffer = new int[maxRecurse];
        int[] nbAvailableBits = new int[maxRecurse];
        byte[][] srcData = new byte[maxRecurse][];
        srcData[0] = recordData;
        int[] srcEnd = new int[maxRecurse];
        srcEnd[0] = recordDataLen;
        int[] srcPos = new int[maxRecurse];
        boolean[] lastCode = new boolean[maxRecurse];
        lastCode[0] = false;
        outerloop:
        while (true) {
            decodeCode:
            {
                // A code is looked up only from a full 32-bit window, or from whatever bits remain
                // once the level's last bytes have been loaded (lastCode).
                if ((nbAvailableBits[nbRecurs] > 0) || lastCode[nbRecurs]) {
                    if (currentCodeLength[nbRecurs] == 0) {
                        // No partial code from the previous round
                        currentCodeFromBuffer[nbRecurs] = bitBuffer[nbRecurs];
                        currentCodeLength[nbRecurs] = nbAvailableBits[nbRecurs];
                        nbAvailableBits[nbRecurs] = 0;
                        // With fewer than 32 bits and more input to come, leave the block to
                        // refill the buffer; the bits are merged on a later pass.
                        if (!lastCode[nbRecurs] && currentCodeLength[nbRecurs] < 32) {
                            break decodeCode;
                        }
                    }
                    else {
                        Log.logIf(8, currentCodeLength[nbRecurs] >= 32, "ERROR");
                        // complete the current code with the buffered bits
                        currentCodeFromBuffer[nbRecurs] |= bitBuffer[nbRecurs] >>> currentCodeLength[nbRecurs];
                        int codeLengthToDecode = 32 - currentCodeLength[nbRecurs];
                        bitBuffer[nbRecurs] <<= codeLengthToDecode;
                        if (nbAvailableBits[nbRecurs] >= codeLengthToDecode) {
                            Log.logIf(8, ((currentCodeLength[nbRecurs] + nbAvailableBits[nbRecurs]) < 32), "ERROR");
                            nbAvailableBits[nbRecurs] -= codeLengthToDecode;
                            currentCodeLength[nbRecurs] = 32;
                        } else {
                            currentCodeLength[nbRecurs] += nbAvailableBits[nbRecurs];
                            nbAvailableBits[nbRecurs] = 0;
                            Log.logIf(8, (currentCodeLength[nbRecurs] >= 32), "ERROR currentCodeLength[nbRecurs]");
                            if (!lastCode[nbRecurs]) {
                                break decodeCode;
                            }
                        }
                    }
                    // The top 8 bits of the window index the first-level table. Bits 0-4 of the
                    // entry give a code length, bit 7 marks that length as final, and bits 8 and
                    // up give the base used to form the entry index.
                    int huffintbuffer = firstLevelTable[currentCodeFromBuffer[nbRecurs] >>> 24];
                    int codeLength = huffintbuffer & 0x1F;
                    int dictIndex = huffintbuffer >>> 8;
                    if (codeLength == 0) {
                        Log.log(8, "error codeLength!!!!");
                        return nbResultDest;
                    }
                    // Takes the top codeLength bits as the code; for example, a length of 5 keeps
                    // bits 27-31 of the window.
                    int code = currentCodeFromBuffer[nbRecurs] >>> (32 - codeLength);
                    if ((huffintbuffer & 0x80) != 128) {
                        // the code is longer: look for its length in the limit table
                        for (; code < limitTable[(codeLength - 1) << 1]; code = currentCodeFromBuffer[nbRecurs] >>> (32 - codeLength)) {
                            Log.logIf(8, ++codeLength > 31, "error codeLength!!!!");
                            if (codeLength > 32) {
                                return nbResultDest;
                            }
                        }
                        dictIndex = limitTable[((codeLength - 1) << 1) + 1];
                    }
                    // If the code needs more bits than the window holds, nothing is consumed and
                    // control falls through to the refill step below.
                    if (codeLength <= currentCodeLength[nbRecurs]) {
                        // remove the decoded code
                        currentCodeFromBuffer[nbRecurs] <<= codeLength;
                        currentCodeLength[nbRecurs] -= codeLength;

                        int entryIndex = dictIndex - code;
                        // which is the dictionary to go to
                        int dictIndLimit = entryIndex >>> dictShift;
                        if (dictIndLimit < 0 || dictIndLimit >= dictBlocks.length || dictBlocks[dictIndLimit] == null) {
                            Log.log(8, "Dictionary index out of range");
                            return nbResultDest;
                        }
                        int dictBlockLength = dictBlocks[dictIndLimit].length;
                        // offset of the entry offset in this dictionary record
                        int dictIndMin = 16 + ((entryIndex - ((entryIndex >>> dictShift) << dictShift)) << 1);
                        if (dictIndMin < 0 || dictIndMin + 1 >= dictBlockLength) {
                            Log.log(8, "Dictionary entry offset out of range");
                            return nbResultDest;
                        }
                        // The slot holds a big-endian offset counted from byte 16 of the record.
                        // At that offset, a 2-byte length word precedes the entry bytes.
                        int dictRecIndexRelativeOffset = 16 + ((dictBlocks[dictIndLimit][dictIndMin++] & 0xff) << 8 | dictBlocks[dictIndLimit][dictIndMin] & 0xff);
                        if (dictRecIndexRelativeOffset + 1 >= dictBlockLength) {
                            Log.log(8, "Dictionary entry out of range");
                            return nbResultDest;
                        }
                        int truelen = (dictBlocks[dictIndLimit][dictRecIndexRelativeOffset++] & 0xff) << 8 | dictBlocks[dictIndLimit][dictRecIndexRelativeOffset++] & 0xff;
                        // Bit 15 of the length word is a flag, and the low 15 bits are the entry's
                        // byte count.
                        int translationResLength = truelen & ~0x8000;
                        if (dictRecIndexRelativeOffset + translationResLength > dictBlockLength) {
                            Log.log(8, "Dictionary entry length out of range");
                            return nbResultDest;
                        }
                        if (truelen != translationResLength) {
                            // the entry is already decoded: copy it
                            if (nbResultDest + translationResLength > uncomp.length) {
                                Log.log(8, "Decoded data exceeds the output buffer");
                                return nbResultDest;
                            }
                            for (int i = 0; i < translationResLength; i++) {
                                uncomp[nbResultDest++] = dictBlocks[dictIndLimit][dictRecIndexRelativeOffset++];
                            }
                            continue;
                        }
                        // the entry is huffman coded: decode it at the next level
                        if (++nbRecurs >= maxRecurse) {
                            Log.log(8, "Too many recursion");
                            return nbResultDest;
                        }
                        srcData[nbRecurs] = dictBlocks[dictIndLimit];
                        srcPos[nbRecurs] = dictRecIndexRelativeOffset;
                        srcEnd[nbRecurs] = dictRecIndexRelativeOffset + translationResLength;
                        currentCodeFromBuffer[nbRecurs] = 0;
                        currentCodeLength[nbRecurs] = 0;
                        nbAvailableBits[nbRecurs] = 0;
                        lastCode[nbRecurs] = false;
                    }
                }
            }
            // Runs when this level has no bytes left to load. Popping stops at the first lower
            // level that still has buffered bits, a pending code on its last bytes, or unread
            // bytes; when level 0 is also empty, decoding ends.
            if (srcPos[nbRecurs] >= srcEnd[nbRecurs]) {
                // this level is finished: go back to the first lower level with data left
                while (nbRecurs > 0) {
                    nbRecurs--;
                    if (nbAvailableBits[nbRecurs] != 0 || lastCode[nbRecurs] && currentCodeLength[nbRecurs] != 0 || srcPos[nbRecurs] < srcEnd[nbRecurs]) {
                        continue outerloop;
                    }
                }
                return nbResultDest;
            }
            // With more than 4 bytes left, a full big-endian 32-bit word is loaded. With exactly 4
            // or fewer, the tail path below runs, so the last bytes of every level set lastCode.
            if (srcEnd[nbRecurs] - srcPos[nbRecurs] > 4) {
                bitBuffer[nbRecurs] = srcData[nbRecurs][srcPos[nbRecurs]++] << 24 | (srcData[nbRecurs][srcPos[nbRecurs]++] & 0xff) << 16
                        | (srcData[nbRecurs][srcPos[nbRecurs]++] & 0xff) << 8 | srcData[nbRecurs][srcPos[nbRecurs]++] & 0xff;
                nbAvailableBits[nbRecurs] = 32;
                continue;
            }
            Log.logIf(8, (nbAvailableBits[nbRecurs] != 0), "error");
            //We are on the last bytes.
            int lastData = 0;
            // Packs the 1 to 4 remaining bytes and left-aligns them. Example: 3 bytes give 24
            // bits, shifted left by 8.
            while (srcEnd[nbRecurs] - srcPos[nbRecurs] > 0) {
                lastData = lastData << 8 | srcData[nbRecurs][srcPos[nbRecurs]++] & 0xff;
                nbAvailableBits[nbRecurs] += 8;
            }
            bitBuffer[nbRecurs] = lastData << (32 - nbAvailableBits[nbRecurs]);
            lastCode[nbRecurs] = true;
        }
    }


}
