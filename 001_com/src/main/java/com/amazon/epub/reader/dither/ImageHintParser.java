/*
 * Looks for a scaling hint block near the end of format-2 image bytes and applies it to an
 * ImageSize in place. findHintBlock scans backward for the signature and returns the
 * length-prefixed payload. parseHint turns its first byte into a multiplier and divider, and
 * scaleSize applies that ratio within limits. A true result tells ImageFactory the size came from
 * a hint, so it skips its own doubling.
 */
package com.amazon.epub.reader.dither;

import com.amazon.epub.reader.view.PreviewPane;
import com.amazon.imaging.ImageSize;

import org.eclipse.swt.widgets.Display;

public class ImageHintParser
{

	// GIF application extension header followed by the identifier of the hint block
	private byte[] signature = new byte[] { 33, (byte)255, 11, 75, 73, 78, 68, 76, 69, 32, 32, 49, 46, 49 };
	private final int dpiX;
	private final int targetDpi;
	private final PreviewPane context;

	public ImageHintParser(Display display, int targetDpi, PreviewPane context)
	{
		this.dpiX = display.getDPI().x;
		this.targetDpi = targetDpi;
		this.context = context;
	}

	boolean applyHint(int type, byte[] pBytes, ImageSize imageSize)
	{
		if (type == 2)
		{
			byte[] myData = findHintBlock(pBytes);
			if (myData != null)
			{
				return parseHint(myData, imageSize);
			}
		}
		return false;
	}

	private boolean parseHint(byte[] blockData, ImageSize size)
	{
		if (blockData.length == 0)
			return false;

		int multiplier = 1;
		int divider = 1;

		int firstByte = unsignedByte(blockData, 0);
		// Bit 0 adds a zoom factor of zoom/targetDpi, used only when zoom is strictly between 10
		// and 50; the remaining bits are read separately below.
		if ((firstByte & (1 << 0)) != 0)
		{
			int zoom = context.getZoomLevel();
			if (zoom > 10 && zoom < 50)
			{
				multiplier *= zoom;
				divider *= targetDpi;
			}
		}
		// Bit 0 is cleared first, so a first byte of 5, for example, combines the zoom factor with
		// case 4's doubling.
		switch (firstByte & ~(1 << 0))
		{
		case 0: // no scaling
			break;
		case 2:
			multiplier *= 3;
			divider *= 2;
			break;
		case 4:
			multiplier *= 2;
			break;
		case 6: // device resolution
			if (blockData.length < 3)
				return false;

			multiplier *= dpiX;
			// Little-endian: the byte at index 1 is the low half, so bytes 0x2C, 0x01 give 300.
			divider *= unsignedShort(blockData, 1);
			break;
		case 8: // x and y scaling factors
			if (blockData.length < 3)
				return false;

			multiplier *= unsignedByte(blockData, 1);
			divider *= unsignedByte(blockData, 2);
			break;
		default:
			// cannot parse this hint or the hint is wrong
			return false;
		}

		if (!scaleSize(size, multiplier, divider))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	private boolean scaleSize(ImageSize size, int multiplier, int divider)
	{
		if (multiplier <= 0 || divider <= 0)
		{
			return false;
		}
		else
		{
			if (multiplier == divider)
			{
				return true;
			}

			// ratios close to 1 leave the size unchanged
			if (multiplier > 10 * Math.abs(multiplier - divider))
			{
				// Example: 21/20 passes the test above (21 > 10) and keeps the size, while 12/10
				// fails it (12 < 20) and scales.
				return true;
			}

			// keep the ratio between 1:10 and 10:1
			if (10 * multiplier < divider)
			{
				multiplier = 1;
				divider = 10;
			}
			else if (multiplier > 10 * divider)
			{
				multiplier = 10;
				divider = 1;
			}

			// Integer division truncates, and a result of 0 is raised to 1 below so the size never
			// becomes empty.
			size.width = size.width * multiplier / divider;
			size.height = size.height * multiplier / divider;
			
			if (size.width <= 0)
			{
				size.width = 1;
			}
			if (size.height <= 0)
			{
				size.height = 1;
			}
			
			return true;
		}
	}

	private boolean matchesSignature(byte[] pBytes, int index)
	{
		if (pBytes[index] != signature[0])
			return false;
		for (int i = 0; i < signature.length; i++)
		{
			if (pBytes[index + i] != signature[i])
				return false;
		}
		return true;
	}

	private byte[] findHintBlock(byte[] pBytes)
	{
		// The first candidate leaves room for the signature, a length byte and one payload byte.
		// The loop stops once the position is more than 50 bytes from the end, testing at most 35
		// offsets, and index 0 is never tested.
		int i = pBytes.length - signature.length - 2;
		while (i > 0)
		{
			if (matchesSignature(pBytes, i))
			{
				int blockStart = i + signature.length;
				int dataLength = unsignedByte(pBytes, blockStart++);
				// A payload running past the array end discards the hint.
				if (blockStart + dataLength > pBytes.length)
				{
					return null;
				}
				byte[] myData = new byte[dataLength];
				for (int k = 0; k < dataLength; k++)
				{
					myData[k] = pBytes[blockStart + k];
				}
				return myData;
			}
			i--;

			// only the end of the data is searched
			if (pBytes.length - i > 50)
			{
				break;
			}
		}
		return null;
	}

	private int unsignedByte(byte[] pBytes, int index)
	{
		return 0xff & pBytes[index];
	}

	private int unsignedShort(byte[] pBytes, int index)
	{
		return (0xff & pBytes[index]) + ((0xff & pBytes[index + 1]) << 8);
	}

}
