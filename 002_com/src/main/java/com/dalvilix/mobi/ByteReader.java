/*
 * Reads fixed-width integers, varints and encoded strings from a byte array through a cursor that
 * the sequential reads advance and the offset-taking methods leave alone. Byte order is fixed per
 * instance for the cursor reads, while the static readIntAt and writeIntAt take it per call. The
 * checked cursor reads throw EOFException before moving the cursor. setPosition and skip check
 * nothing, so a cursor past the end shows as a negative remaining(), and the next checked read
 * throws.
 */
package com.dalvilix.mobi;

import com.dalvilix.common.util.logging.Log;
import com.dalvilix.search.CharTypes;

import java.io.EOFException;

public class ByteReader {
    private boolean bigEndian;
    /**
     * Held as given, not copied; getData hands back this same array.
     */
    protected final byte[] data;
    private int position = 0;

    public ByteReader(byte[] data, boolean bigEndian) {
        this.data = data;
        this.bigEndian = bigEndian;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public byte[] getData() {
        return this.data;
    }

    public int remaining() {
        return this.data.length - this.position;
    }

    public byte byteAt(int i) {
        return this.data[i];
    }

    public byte readByte() throws EOFException {
        if (this.position + 1 > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading one byte");
        }
        int i = this.position;
        this.position = i + 1;
        return this.data[i];
    }

    /**
     * A negative count reads everything from the cursor to the end. There is no length check here,
     * so a count above remaining() makes System.arraycopy throw IndexOutOfBoundsException, not
     * EOFException.
     */
    public byte[] readBytes(int count) throws EOFException {
        if (count < 0) {
            count = this.data.length - this.position;
        }
        byte[] ret = new byte[count];
        System.arraycopy(this.data, this.position, ret, 0, count);
        this.position += count;
        return ret;
    }

    public short readShort() throws EOFException {
        short ret;

        if (this.position + 2 > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading two bytes");
        }
        // Big-endian: the first byte keeps its sign and becomes the high byte, and the second is
        // masked to 0..255; bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2.
        if (this.bigEndian) {
            ret = (short) (((short) this.data[this.position++]) << 8);
            return (short) (ret + (((short) this.data[this.position++]) & 255));
        }
        // Little-endian: the same bytes 0x01 0x02 give 513.
        ret = (short) (((short) this.data[this.position++]) & 255);
        return (short) (ret + (((short) this.data[this.position++]) << 8));
    }

    public int readInt() throws EOFException {
        int ret;

        if (this.position + 4 > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading 4 bytes");
        } else if (this.bigEndian) {
            // Only the first byte is unmasked; after two more shifts its sign lands in bit 31, so
            // bytes 00 00 01 00 give 256 and FF FF FF FE give -2.
            ret = (this.data[this.position++] << 8) + (this.data[this.position++] & 255);
            ret = (ret << 8) + (this.data[this.position++] & 255);
            return (ret << 8) + (this.data[this.position++] & 255);
        } else {
            ret = (this.data[this.position++] & 255) + ((this.data[this.position++] & 255) << 8);
            ret += (this.data[this.position++] & 255) << 16;
            // The last byte needs no mask because shifting it by 24 pushes its sign-extension bits
            // out of the int.
            return ret + (this.data[this.position++] << 24);
        }
    }

    public static int readIntAt(byte[] data, int offset, boolean bigEndian) {
        Log.logIf(8, offset + 4 > data.length, "ERROR !");
        // Too few bytes from offset gives -1 after logging, the same value that a stored FF FF FF
        // FF yields.
        if (offset + 4 > data.length) {
            return -1;
        }
        int ret;

        if (bigEndian) {
            ret = (data[offset++] << 24) + ((data[offset++] & 255) << 16);
            ret += (data[offset++] & 255) << 8;
            return ret + (data[offset++] & 255);
        }
        ret = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
        ret += (data[offset++] & 255) << 16;
        return ret + (data[offset++] << 24);
    }

    public static void writeIntAt(byte[] data, int offset, boolean bigEndian, int value) {
        Log.logIf(8, offset + 4 > data.length, "ERROR !");
        // An out-of-range offset writes nothing; the only trace is the log entry above.
        if (offset + 4 <= data.length) {
            if (bigEndian) {
                data[offset++] = (byte) (value >>> 24);
                data[offset++] = (byte) ((value >>> 16) & 255);
                data[offset++] = (byte) ((value >>> 8) & 255);
                data[offset++] = (byte) (value & 255);
                return;
            }
            data[offset++] = (byte) (value & 255);
            data[offset++] = (byte) ((value >>> 8) & 255);
            data[offset++] = (byte) ((value >>> 16) & 255);
            data[offset++] = (byte) (value >>> 24);
        }
    }

    public static String readCString(byte[] data, int offset, int maxSize) {
        if (maxSize < 0) {
            maxSize = data.length;
        }
        int i = offset;
        // Stops at the first zero byte or after maxSize bytes, so bytes 'A', 'B', 0, 'C' with
        // maxSize 4 give "AB".
        while (i < offset + maxSize && data[i] != 0) {
            i++;
        }
        try {
            // Decodes as code page 1252; on any exception it falls back to new String, which uses
            // the platform default charset.
            return CharTypes.decode(data, offset, i - offset, 1252);
        } catch (Exception e) {
            Log.log(8, "exception");
            return new String(data, offset, i - offset);
        }
    }

    public String readString(int count) throws EOFException {
        if (this.position + count > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading " + count + " bytes");
        }
        // The cursor moves the full count even when a zero byte ends the string early, which keeps
        // fixed-width fields aligned.
        this.position += count;
        return readCString(this.data, this.position - count, count);
    }

    public String readUtf16String(int count) {
        String ret = readUtf16(this.position, count);
        // count is in bytes, so n UTF-16 code units need a count of 2n.
        this.position += count;
        return ret;
    }

    public String readUtf16(int offset, int count) {
        // A range running past the end is only logged; nothing is thrown here.
        Log.logIf(8, offset + count > this.data.length, "this input stream reaches the end before reading UTF16 string");
        return CharTypes.decode(this.data, offset, count, 65002);
    }

    public String readUtf8(int offset, int count) {
        return CharTypes.decode(this.data, offset, count, 65001);
    }

    public String readCp1252(int offset, int count) {
        return CharTypes.decode(this.data, offset, count, 1252);
    }

    public String readEncoded(int offset, int count, int encoding) {
        return CharTypes.decode(this.data, offset, count, encoding);
    }

    public void skip(int count) {
        this.position += count;
    }

    // A set high bit marks the last byte of the value.
    public int readVarint() throws EOFException {
        int value = 0;
        byte b = readByte();
        // Each byte adds seven bits, most significant group first: 0x01 then 0x85 gives (1 << 7) |
        // 5 = 133. Continuation bytes need no mask because their high bit is clear.
        for (int i = 0; i < 8; i++) {
            if ((b & 128) != 0) {
                return (value << 7) | (b & 127);
            }
            value = (value << 7) | b;
            b = readByte();
        }
        return value;
    }
}
