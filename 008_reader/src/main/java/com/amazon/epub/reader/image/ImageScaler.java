package com.amazon.epub.reader.image;

import org.eclipse.swt.widgets.Display;

import com.amazon.epub.reader.view.ReaderPanel;
import com.dalvilix.amazon.system.drawing.Size;

/**
 * Determines image scaling from scale information embedded in the image
 * bytes after a fixed signature.
 */
public class ImageScaler {

    private final int dpi;
    private final int baseSize;
    private final ReaderPanel settings;
    /**
     * Signature searched for near the end of type 2 image data; the payload follows it with a
     * one-byte length prefix.
     */
    private byte[] signature =
        new byte[] {
            0x21,
            (byte)0xFF,
            0x0B,
            0x4B,
            0x49,
            0x4E,
            0x44,
            0x4C,
            0x45,
            0x20,
            0x20,
            0x31,
            0x2E,
            0x31};

    /*
     * Reads the horizontal display DPI.
     */
    public ImageScaler(Display display, int baseZoom, ReaderPanel settings) {
        // Only the horizontal DPI is used, as the numerator of the 0x6 scale.
        dpi = display.getDPI().x;
        baseSize = baseZoom;
        this.settings = settings;
    }

    /**
     * Determines whether an image should be scaled on the basis of the custom
     * format headers and modifies the image size to reflect the change.
     *
     * @param fmtType The format type of the image.
     * @param bytes   The image bytes.
     * @param size    The current image size.
     */
    boolean shouldScale(int fmtType, byte[] bytes, Size size) {
        // only format type 2 is searched for the scaling header
        if (fmtType == 2) {
            byte[] headerBytes = findPayload(bytes);
            if (headerBytes != null) {
                return applyHeaderScale(headerBytes, size);
            }
        }
        return false;
    }

    /*
     * Calculates the image scaling factor from the header bytes then
     * rescales the size.
     */
    private boolean applyHeaderScale(byte[] bytes, Size size) {
        if (bytes.length == 0) {
            return false;
        }

        // The scale is built as the fraction n/d so it stays integral until fitScale.
        int n = 1;
        int d = 1;

        int encType = readUnsignedByte(bytes, 0);

        // handle zoom factor if given in first bit
        if ((encType & 0x01) != 0) {
            int zoomLevel = settings.getZoomLevel();
            // The zoom ratio zoomLevel/baseSize is applied only for zoom levels between 10 and 50.
            if (zoomLevel > 10 && zoomLevel < 50) {
                n *= zoomLevel;
                d *= baseSize;
            }
        }
        // Bit 0 is cleared so the switch sees only the scale kind.
        encType &= ~0x01;

        // get main component of scale factor
        switch (encType) {
        case 0x0:
            // do nothing
            break;

        case 0x2:
            n *= 3;
            d *= 2;
            break;

        case 0x4:
            n *= 2;
            break;

        case 0x6:
            // Kinds 0x6 and 0x8 need two more bytes after the type byte.
            if (bytes.length < 3) {
                return false;
            }
            n *= dpi;
            // Little-endian 16-bit value; with 300 here and a 96 DPI display the scale is 96/300.
            d *= readUnsignedShort(bytes, 1);
            break;

        case 0x8:
            if (bytes.length < 3) {
                return false;
            }
            n *= readUnsignedByte(bytes, 1);
            d *= readUnsignedByte(bytes, 2);
            break;

        // unsuppored scale factors
        default:
            return false;
        }

        // Returns true when the header was usable, even if the size ends unchanged.
        return fitScale(size, n, d);
    }

    /*
     * Fits the scale factor (given by the scale dimensions) to within
     * reasonabe bounds and rescales the size.
     */
    private boolean fitScale(Size size, int n, int d) {
        if (n <= 0 || d <= 0) {
            return false;
        } else if (n == d) {
            return true;
        }

        // noop if the scale differs from 1 by less than 10%
        if (n > 10 * Math.abs(n - d)) {
            return true;
        }
        // clamp the scale to between 0.1 and 10
        else if (10 * n < 1 * d) {
            n = 1;
            d = 10;
        } else if (n > 10 * d) {
            n = 10;
            d = 1;
        }

        // Integer division rounds down; a zero result is raised to 1 below.
        size.width = (n * size.width) / d;
        size.height = (n * size.height) / d;

        if (size.width <= 0) {
            size.width = 1;
        }
        if (size.height <= 0) {
            size.height = 1;
        }
        return true;
    }

    // ensures the file signature is present at the given offset
    private boolean matchesSignature(byte[] bytes, int n) {
        // Callers keep n + signature.length within the array, so the loop never reads past the
        // end.
        if (bytes[n] != signature[0]) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            if (bytes[n + i] != signature[i]) {
                return false;
            }
        }
        return true;
    }

    // finds and reads the length-prefixed header bytes after the signature
    private byte[] findPayload(byte[] bytes) {
        // Leaves room for the signature and at least the length byte after it.
        int n = bytes.length - signature.length - 2;
        // search for the signature within the last few bytes of file
        while (n > 0) {
            if (matchesSignature(bytes, n)) {
                n += signature.length;
                int l = readUnsignedByte(bytes, n++);
                if (n + l > bytes.length) {
                    return null;
                }
                // read header bytes into smaller array
                byte[] rv = new byte[l];
                for (int i = 0; i < l; i++) {
                    rv[i] = bytes[n + i];
                }
                return rv;
            }
            // The search stops once the offset is more than 50 bytes from the end, so only the
            // tail is scanned.
            if (--n > 0 && bytes.length - n > 50) {
                // checked all possible locations for signature
                break;
            }
        }
        return null;
    }

    /*
     * Reads data at the given offset as an unsigned byte.
     */
    private int readUnsignedByte(byte[] bytes, int n) {
        return bytes[n] & 0xFF;
    }

    /*
     * Reads data at the given offset as an unsigned short.
     */
    private int readUnsignedShort(byte[] bytes, int n) {
        return (bytes[n] & 0xFF) + ((bytes[n + 1] & 0xFF) << 8);
    }
}
