/*
 * Reads image dimensions from header bytes without decoding, and strips GIF application extensions
 * in place. readImageSize tells GIF, BMP and JPEG apart by their leading bytes. It writes the size
 * into the caller's ImageSize and returns 2 for GIF, 1 for BMP, and 3 only when a JPEG frame
 * header is found, otherwise 99. stripApplicationExtensions compacts the array and returns its new
 * length, using skipSubBlocks to measure each block chain.
 */
package com.amazon.imaging;

import com.dalvilix.common.util.logging.Log;
import com.zalratec.core.layout.format.io.BufferReader;

public class ImageSizeReader
{
    private ImageSizeReader()
    {
        // cannot construct directly
    }

    /**
     * A null array gives 0 by 0 and 99; other unmatched data ends the same way.
     */
    public static int readImageSize(byte[] image_data, ImageSize size)
    {
        int imagetype = 99;

        if (image_data == null) {
            size.width = 0;
            size.height = 0;
            return imagetype;
        }

        if (image_data[0] == 'G' && image_data[1] == 'I' && image_data[2] == 'F') {
            // GIF
            imagetype = 2;
            BufferReader r = new BufferReader(image_data, false);

            try  {
                // Skips the 6-byte GIF signature and version, reaching the logical screen width
                // and height as two 16-bit fields.
                r.skip(6);
                size.width = r.readShort();
                size.height = r.readShort();

                Log.log(2, "GIF : width :" + size.width + "; height :" + size.height);
            }
            catch (Exception ex)    {
                Log.logException(8, "error", ex);
                // The return value stays 2 even though the size is zeroed, so callers must check
                // the size as well.
                size.width = 0;
                size.height = 0;
            }
        }
        else if (image_data[0] == 'B' && image_data[1] == 'M') {
            // BMP
            imagetype = 1;
            BufferReader r = new BufferReader(image_data, false);

            try {
                // 0x0a skips the signature, file size and reserved fields to reach the pixel-data
                // offset. After the offset, skipping 4 more passes the info-header size, so width
                // and height are read at 0x12 and 0x16.
                r.skip(0x0a);
                int offset = r.readInt();

                r.skip(0x04);
                size.width = r.readInt();
                size.height = r.readInt();

                Log.log(2, "BMP : offset :" + offset + " width :" + size.width + "; height :" + size.height + "; ");
            }
            catch (Exception ex) {
                Log.logException(8, "error", ex);
                size.width = 0;
                size.height = 0;
            }
        }
        else if (image_data[0] == (byte)0xff &&
                 image_data[1] == (byte)0xd8 &&
                 image_data[2] == (byte)0xff &&
                 ((byte)(image_data[3]&0xf0)) == (byte)0xe0) {
            // JFIF
            BufferReader r = new BufferReader(image_data, true);

            r.skip(4); // start marker and app0 marker
            size.width = 0;
            size.height = 0;

            try {
                // A segment length counts its own 2 bytes, so a length of 16 skips 14 more bytes
                // to land on the next marker.
                int count = r.readShort();
                count &= 0xffff;  // make unsigned
                r.skip(count - 2);
                while (true) {
                    byte marker_msb = r.readByte();
                    if (marker_msb != (byte)0xff) break;

                    byte marker_lsb = r.readByte();
                    // Start-of-scan or end-of-image before any frame header ends the scan, leaving
                    // 0 by 0 and type 99.
                    if (marker_lsb == (byte)0xda || marker_lsb == (byte)0xd9) break;

                    switch (marker_lsb) {
                    // Every start-of-frame marker from C0 to CF, except C4, C8 and CC, which are
                    // not frame headers.
                    case (byte)0xc0:
                    case (byte)0xc1:
                    case (byte)0xc2:
                    case (byte)0xc3:
                    case (byte)0xc5:
                    case (byte)0xc6:
                    case (byte)0xc7:
                    case (byte)0xc9:
                    case (byte)0xca:
                    case (byte)0xcb:
                    case (byte)0xcd:
                    case (byte)0xce:
                    case (byte)0xcf:
                        {
                            // start-of-frame segment: height and width follow the first 3 bytes
                            r.skip(3);
                            // The 3 skipped bytes are the 2-byte length and 1-byte sample
                            // precision; the JPEG frame header stores height before width.
                            size.height = r.readShort() & 0xffff;
                            size.width = r.readShort() & 0xffff;
                            r.skip(1);
                            imagetype = 3;

                            Log.log(2, "JPG : width :" + size.width + "; height :" + size.height + "; ");
                            return imagetype;
                        }

                    default: {
                        int count1 = r.readShort();
                        count1 &= 0xffff;
                        r.skip(count1 - 2);
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.logException(8, "error", ex);
                // Only the frame-header case sets a type, so a truncated JPEG returns 99 along
                // with the zeroed size.
                size.width = 0;
                size.height = 0;
            }
        }
        else {
            size.width = 0;
            size.height = 0;
        }
        return imagetype;
    }


    /**
     * Works in place: bytes past the returned length are leftovers. Truncated data throws
     * IndexOutOfBoundsException, which is logged, and the length computed so far is returned.
     */
    public static int stripApplicationExtensions(byte[] src_image)
    {
        int curr_len = src_image.length;

        try {
            if (src_image[0] == (byte)'G' && src_image[1] == (byte)'I' && src_image[2] == (byte)'F') {
                // Starts after the 13-byte header. If bit 7 of byte 10 is set, a global colour
                // table of 2^(n+1) three-byte entries follows. For example, a packed byte 0xF7
                // gives 256 × 3 = 768, so pos is 781.
                int pos = 13 + ((src_image[10] & 0x80) != 0 ? (1 << ( 1 + (src_image[10] & 7) )) * 3 : 0);

                byte idcode = src_image[pos];
                while (idcode == (byte)0x21) {
                    byte code = src_image[++pos];

                    if (code == (byte)0xff) {  // GIF application-block ID to remove
                        // For an extension at p, pos runs from p+2 over len sub-block bytes.
                        // arraycopy then shifts the tail left by len+2 onto p, and pos returns to
                        // p, so the next block is read at the same spot.
                        int len = skipSubBlocks(src_image, ++pos);
                        pos += len;
                        System.arraycopy(src_image, pos, src_image, pos - len - 2, (src_image.length - pos));
                        curr_len -= len + 2;
                        pos -= len + 2;
                    }
                    else {
                        // Other extensions, such as graphic control or comment, are stepped over
                        // unchanged.
                        ++pos;
                        int len = skipSubBlocks(src_image, pos);
                        pos += len;
                    }
                    idcode = src_image[pos];
                }
                Log.logIf(8,  (idcode != (byte)0x2c), "wrong GIF decoding");
            }
            else {
                // not a gif
                Log.log(8,  "removeApplicationExtensionBlockFromGIF not on a GIF file");
            }
        }
        catch (IndexOutOfBoundsException e) {
            Log.logException(8,  "wrong GIF decoding", e);
        }

        return curr_len;
    }


    /**
     * Each sub-block is a length byte plus that many bytes, and the chain ends with a zero length,
     * which is counted. For example, blocks of 11, 3 and 0 give 12 + 4 + 1 = 17.
     */
    private static int skipSubBlocks(byte[] data, int pos)
    {
        int len = 0;
        boolean finished = false;

        while (!finished) {
            int sublen = data[pos + len] & 255;
            len += sublen + 1;

            if (sublen == 0) finished = true;
        }
        ;
        return len;
    }

}
