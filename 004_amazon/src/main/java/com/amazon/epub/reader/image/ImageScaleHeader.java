package com.amazon.epub.reader.image;

import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.dalvilix.amazon.system.drawing.Size;

import org.eclipse.swt.widgets.Display;

public class ImageScaleHeader {

	private final int dpiX;
	private final int dpiY;
	private final ReaderViewComposite preferences;

	/**
	 * Marker byte sequence that findPayload searches for near the end of the content.
	 */
	private byte[] magic = { 0x21, (byte) 0xff, 0x0b, 0x4b, 0x49, 0x4e, 0x44, 0x4c,
			0x45, 0x20, 0x20, 0x31, 0x2e, 0x31 };

	public ImageScaleHeader(Display display, int dpiY,
			ReaderViewComposite preferences) {
		// The horizontal DPI comes from the display; the vertical one is given by the caller.
		dpiX = display.getDPI().x;
		this.dpiY = dpiY;
		this.preferences = preferences;
	}

	/**
	 * Checks whether the image carries a scaling marker and, if so,
	 * applies it to the image size.
	 * 
	 * @return true if it can scale, false if it can't
	 */
	public boolean isScalable(int format, byte[] content,
			Size imageSize) {

		boolean result = false;
		// Only format 2 is checked for the marker.
		if (format == 2) {
			byte rawHeader[] = findPayload(content);
			if (rawHeader != null) {
				result = applyHeader(rawHeader, imageSize);
			}
		}
		return result;
	}

	private boolean applyHeader(byte[] content,
			Size imageSize) {

		if (content.length == 0) {
			return false;
		}

		int type = readUnsignedByte(content, 0);
		int hdpi = 1, vdpi = 1;
		// The low bit of the type flags screen-DPI scaling; the remaining bits select the case
		// below.
		boolean isScreenDPI = ((type & 1) != 0);

		if (isScreenDPI) {
			int fontSize = (int) preferences.getFontSize();
			if (fontSize > 10 && fontSize < 50) {
				hdpi *= fontSize;
				vdpi *= dpiY;
			}
		}

		switch (type & 0xFFFFFFFE) {
		case 0:
			break;
		case 2:
			hdpi *= 3;
			vdpi *= 2;
			break;
		case 4:
			hdpi *= 2;
			vdpi *= 1;
			break;
		case 6:
			// The check needs three bytes, but readUnsignedShort reads offsets 1 and 2.
			if (content.length < 3) {
				return false;
			}
			hdpi *= dpiX;
			vdpi *= readUnsignedShort(content, 1);
			break;
		case 8:
			if (content.length < 3) {
				return false;
			}
			hdpi *= readUnsignedByte(content, 1);
			vdpi *= readUnsignedByte(content, 2);
			break;
		default:
			return false;
		}
		return fitToBounds(imageSize, hdpi, vdpi);
	}

	private boolean fitToBounds(Size imageSize, int hdpi,
			int vdpi) {
		if (hdpi <= 0 || vdpi <= 0)
			return false;
		if (hdpi == vdpi)
			return true;
		// Ratios within about 10 percent leave the size unchanged; for example hdpi 100 and vdpi
		// 95 give 100 > 50.
		if (hdpi > 10 * Math.abs(hdpi - vdpi))
			return true;
		/*
		 * DPI settings that differ by more than a factor of 10 are
		 * clamped to a ratio of 10.
		 */
		if (10 * hdpi < vdpi) {
			hdpi = 1;
			vdpi = 10;
		} else if (hdpi > 10 * vdpi) {
			hdpi = 10;
			vdpi = 1;
		}
		// Both axes use the same factor, for example 300x200 with hdpi 3 and vdpi 2 becomes
		// 450x300.
		imageSize.width = imageSize.width * hdpi / vdpi;
		imageSize.height = imageSize.height * hdpi / vdpi;

		// The result is kept at least 1 pixel in each direction.
		if (imageSize.width <= 0) {
			imageSize.width = 1;
		}
		if (imageSize.height <= 0) {
			imageSize.height = 1;
		}
		return true;
	}

	private boolean matchesHeader(byte[] data, int offset) {
		if (data[offset] != magic[0]) {
			return false;
		}
		for (int i = 0; i < magic.length; i++) {
			if (data[offset + i] != magic[i]) {
				return false;
			}
		}
		return true;
	}

	private byte[] findPayload(byte[] content) {
		// The search starts far enough from the end to leave room for the marker and at least a
		// size byte.
		int c = content.length - magic.length - 2;
		byte[] decodedHeader;
		// look for the magic byte sequence
		while (c > 0) {
			if (matchesHeader(content, c)) {
				// compute the start of the record payload
				int record = c + magic.length;
				// first byte is the payload size
				int size = readUnsignedByte(content, record++);
				// sanity check, make sure we don't overflow
				if (record + size > content.length) {
					return null;
				}
				decodedHeader = new byte[size];
				for (int i = 0; i < size; i++) {
					decodedHeader[i] = content[record + i];
				}
				return decodedHeader;
			}
			c--;
			// if we are not there by 50 bytes, bail out
			if (content.length - c > 50) {
				break;
			}
		}
		return null;
	}

	private int readUnsignedByte(byte[] buffer, int offset) {
		return buffer[offset] & 0xff;
	}

	/**
	 * Little-endian: the low byte comes first.
	 */
	private int readUnsignedShort(byte[] buffer, int offset) {
		return (buffer[offset] & 0xff)
				+ ((buffer[offset + 1] & 0xff) << 8);
	}
}
