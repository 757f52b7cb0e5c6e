package com.dalvilix.amazon.system.drawing;

import com.dalvilix.mobi.ByteReader;
import com.dalvilix.common.util.logging.Log;

public class ImageUtils {

    private ImageUtils() {
        //this is an all static class
    }

    /**
     * Reads the pixel size of a GIF, BMP or JPEG image.
     *
     * @return image type: 1 = BMP, 2 = GIF, 3 = JPEG, 99 = unknown or unreadable
     */
    public static int readImageSize(final byte[] imageData, Size outValues) {
        int size = 0;
        int resultImageType = 99;
        
        // Null data gives type 99 and a zero size; an array shorter than three bytes is not
        // checked here.
        if (imageData == null){
            outValues.width = 0;
            outValues.height = 0;
            return resultImageType;
        }
        
        if (imageData[0] == 'G' && imageData[1] == 'I' && imageData[2] == 'F') {
            resultImageType = 2;
            // GIF
            ByteReader bytereader = new ByteReader(imageData, false);
            try {
                bytereader.skip(6);
                outValues.width = bytereader.readShort();
                outValues.height = bytereader.readShort();
                Log.log(2, "GIF : width :" + outValues.width + "; height :"
                        + outValues.height);
            } catch (Exception e) {
                Log.log(8, "error", e);
                outValues.width = 0;
                outValues.height = 0;
            }
        } else if (imageData[0] == 'B' && imageData[1] == 'M') {
            resultImageType = 1;
            // BMP
            ByteReader bytereader = new ByteReader(imageData, false);
            try {
                // BMP width and height sit at byte 18: 10 skipped, 4 for the pixel offset, 4
                // skipped.
                bytereader.skip(10);
                int offset = bytereader.readInt();
                bytereader.skip(4);
                outValues.width = bytereader.readInt();
                outValues.height = bytereader.readInt();
                Log.log(2, "BMP : offset :" + offset + " width :" + outValues.width
                        + "; height :" + outValues.height + "; ");
            } catch (Exception e) {
                Log.log(8, "error", e);
                outValues.width = 0;
                outValues.height = 0;
            }
        } else if (imageData[0] == (byte) 0xff && imageData[1] == (byte) 0xD8
                && imageData[2] == (byte) 0xff
                && (byte) (imageData[3] & 0xf0) == (byte) 0xE0) {
            // JPEG, the type stays unknown until a frame header is found
            ByteReader bytereader = new ByteReader(imageData, true);
            bytereader.skip(4);

            outValues.width = 0;
            outValues.height = 0;
            try {
                // Segment lengths include their own two bytes, so size - 2 more are skipped.
                size = bytereader.readShort() & 0xffff;
                bytereader.skip(size - 2);
                byte data_type = 0;
                while (bytereader.readByte() == (byte) 0xff) {
                    data_type = bytereader.readByte();
                    // Only frame markers carry dimensions; reaching scan data or the end means
                    // none were found.
                    if ((data_type == (byte) 0xDA) || (data_type == (byte) 0xD9)) {
                        //start of scan or end of image reached without a frame header
                        break;
                    }
                    switch (data_type) {
                    // start of frame markers
                    case (byte) 0xC0:
                    case (byte) 0xC1:
                    case (byte) 0xC2:
                    case (byte) 0xC3:
                    case (byte) 0xC5:
                    case (byte) 0xC6:
                    case (byte) 0xC7:
                    case (byte) 0xC9:
                    case (byte) 0xCA:
                    case (byte) 0xCB:
                    case (byte) 0xCD:
                    case (byte) 0xCE:
                    case (byte) 0xCF:
                        // Skips the length and precision before reading height then width.
                        bytereader.skip(3);
                        outValues.height = bytereader.readShort() & 0xffff;
                        outValues.width = bytereader.readShort() & 0xffff;
                        bytereader.skip(1);
                        resultImageType = 3;
                        Log.log(2, "JPG : width :" + outValues.width + "; height :"
                                + outValues.height + "; ");
                        return resultImageType;
                    default:
                        break;
                    }
                    // Every other marker segment is skipped by its length field.
                    size = bytereader.readShort() & 0xffff;
                    bytereader.skip(size - 2);
                }
            } catch (Exception e) {
                Log.log(8, "error", e);
                outValues.width = 0;
                outValues.height = 0;
            }
        } else {
            // OTHER
            resultImageType = 99;
            outValues.width = 0;
            outValues.height = 0;
        }
        return resultImageType;
    }

    /**
     * Remove application extension blocks from GIF.
     * 
     * @param imageData pImageData <GIF> data array which will be modified directly and
     *                  wich length will be returned.
     * @return modified <GIF> image data array length.
     */
    public static int removeGifAppExtensions(final byte[] imageData) {
        // The array is compacted in place; bytes past the returned length are stale leftovers.
        int result = imageData.length;
        int newPointer;
        try {
            if (imageData[0] != 'G' || imageData[1] != 'I' || imageData[2] != 'F') {
                Log.log(8, "removeApplicationExtensionBlockFromGIF not on a GIF file");
                return result;
            }
            // Header and screen descriptor take 13 bytes; flags at byte 10 give a colour table of
            // 3*2^(n+1) bytes, present only when the table flag (0x80) is set.
            newPointer = 13 + ((imageData[10] & 0x80) != 0 ? 3  * ( 1 << (1 + (imageData[10] & 0x07))) : 0);
            // now we are just after the header, the logical screen descriptor and the global color table
            byte blockType;
            blockType = imageData[newPointer];
            while (blockType == 0x21) {
                /* extension block: [0x21] [extension type] then data sub-blocks,
                   each starting with its size byte, ended by a 0x00 size byte
                 */               
                switch(imageData[newPointer+1]) {
                    case (byte)0xFF: 
                        //Application Extension Block
                        newPointer += 2;
                        // skipSubBlocks counts the sub-blocks including the closing zero byte.
                        final int skipLength = skipSubBlocks(imageData, newPointer);
                        // Moves the remainder back over the extension, its two header bytes
                        // included, so the next block lands at the old block start.
                        System.arraycopy( imageData,
                                newPointer + skipLength,
                                imageData,
                                newPointer - 2,
                                imageData.length - (newPointer + skipLength));
                        // The pointer returns to where the removed block began, now the next
                        // block.
                        newPointer -= 2;
                        result -= skipLength + 2;
                        break;
                    case (byte)0xF9:
                    case (byte)0xFE:
                    case (byte)0x01:
                    default:
                        //Graphic Extension Block
                        //Comment Extension Block
                        //Plain Text Extension Block
                        newPointer += 2;
                        newPointer += skipSubBlocks(imageData, newPointer);
                        break;
                }
                blockType = imageData[newPointer];
            }
            // Logs when the block after the extensions is not an image descriptor.
            Log.logIf(8, blockType != 0x02C , "wrong GIF decoding");
        } catch (IndexOutOfBoundsException e) {
            Log.log(8, "wrong GIF decoding", e);
        }
        return result;
    }
    
    /**
     * Returns the bytes from pStartIndex through the zero terminator: sizes 3 then 0 give 5.
     */
    private static int skipSubBlocks(final byte[] pImageData, final int pStartIndex) {
        int result = 0;
        boolean doLoop = true;
        while (doLoop) {
            final int size = (0x00ff & pImageData[pStartIndex+result]);
            result += size + 1;  
            if (size == 0) { 
                doLoop = false; 
            }
        }
        return result;
    }
}
