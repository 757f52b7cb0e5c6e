/*
 * Static helpers for packing integers as big-endian bytes, Python-style slicing of strings and
 * arrays with negative indices and steps, joining, splitting with an optional limit, replacing by
 * split-then-join, trimming given characters, and building MD5 hex keys. One MD5 instance is
 * created when the class loads, and if MD5 is unavailable, md5Hex returns null. The digest and its
 * StringWriter buffer are shared by all callers, so hashing is serialized by locking the buffer.
 */
package com.amazon.ebook.booklet.content;

import com.amazon.ebook.booklet.index.IndexSupport;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class StringUtils
{
	private static MessageDigest digest = null;
	private static StringWriter digestBuffer = new StringWriter();

	static
	{
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException exc)
		{
			IndexSupport.logError("MD5 is not available.", exc);
		}
	}

	//=========================================================================
	public static int bytesToInt(byte[] data, int pos, int length)
	{
		// Reads length bytes big-endian: bytes 0x01, 0x02 give 0x0102 = 258; with more than 4
		// bytes, the earliest ones are shifted out of the int.
		int result = 0;
		for (int i = 0; i < length; i++)
			result = (result << 8) + (data[pos + i] & 0xff);
		return result;
	}

	//=========================================================================
	public static void intToBytes(int value, byte[] data, int pos, int length)
	{
		// Writes the low length bytes big-endian: length 2 and value 258 store 0x01 and then 0x02.
		for (int bits = 8 * (length - 1); bits >= 0; bits -= 8)
			data[pos++] = (byte)(value >>> bits);
	}

	//=========================================================================
	private static int normalizeIndex(int index, int length)
	{
		// Clamps indices above length and adds length to negative ones, once or twice: with length
		// 5, index 7 gives 5, -2 gives 3, and -7 gives -2 and then 3.
		if (index > length)
			index = length;
		else if (index < 0)
			index += length;
		return (index < 0) ? (index + length) : index;
	}
  
	//=========================================================================
	public static Object sliceArray(Object a, int start)
	{
		return sliceArrayStep(a, new Integer(start), null, null);
	}

	//=========================================================================
	public static Object sliceArrayRange(Object a, int start, int end)
	{
		return sliceArrayStep(a, new Integer(start), new Integer(end), null);
	}

	//=========================================================================
	public static String sliceString(String s, int start)
	{
		return sliceStringStep(s, new Integer(start), null, null);
	}

	//=========================================================================
	public static String sliceStringRange(String s, int start, int end)
	{
		return sliceStringStep(s, new Integer(start), new Integer(end), null);
	}

	//=========================================================================
	public static String sliceStringStep(String s, Integer start, Integer stop, Integer step)
	{
		// Step 1 or no step uses substring; any other step goes through the array slicer on the
		// chars.
		if ((step == null) || (step.intValue() == 1))
		{
			int len = s.length();
			int istart = (start == null) ? 0 : normalizeIndex(start.intValue(), len);
			int istop = (stop == null) ? len : normalizeIndex(stop.intValue(), len);
			return s.substring(istart, istop);
		}
		else
			return new String((char[])sliceArrayStep(s.toCharArray(), start, stop, step));
	}

	//=========================================================================
	public static Object sliceArrayStep(Object a, Integer start, Integer stop, Integer step)
	{
		int len = Array.getLength(a);
		int step_i = (step == null) ? 1 : step.intValue();
		int start_i;
		int stop_i;
		if (step_i < 0)
		{
			// With a negative step, the defaults run from the last element down to index 0,
			// because an unnormalized stop of -1 means past the start.
			start_i = (start == null) ? (len - 1) : normalizeIndex(start.intValue(), len);
			stop_i = (stop == null) ? -1 : normalizeIndex(stop.intValue(), len);
		}
		else
		{
			start_i = (start == null) ? 0 : normalizeIndex(start.intValue(), len);
			stop_i = (stop == null) ? len : normalizeIndex(stop.intValue(), len);
		}
		// The element count is ceil((stop - start) / step): start 0, stop 5, step 2 gives
		// ceil(2.5) = 3 (0, 2, 4), and start 4, stop -1, step -2 gives ceil(2.5) = 3 (4, 2, 0).
		int selectionLen = (int)Math.ceil((1.0 * (stop_i - start_i)) / step_i);
		if (selectionLen < 0)
			selectionLen = 0;
		// The result keeps the source's component type, so an int[] yields an int[] and a char[]
		// yields a char[].
		Object selection = Array.newInstance(a.getClass().getComponentType(), selectionLen);
		if (selectionLen > 0)
		{
			// A unit step copies the contiguous block with a single arraycopy.
			if (step_i == 1)
				System.arraycopy(a, start_i, selection, 0, selectionLen);
			else
			{
				int selectionPos = 0;
				if (step_i < 0)
					for (int i = start_i; i > stop_i; i += step_i)
						Array.set(selection, selectionPos++, Array.get(a, i));
				else
					for (int i = start_i; i < stop_i; i += step_i)
						Array.set(selection, selectionPos++, Array.get(a, i));
			}
		}
		return selection;
	}

	//=========================================================================
	public static String joinArray(Object a, String separator)
	{
		int len = Array.getLength(a);
		if (len == 0)
			return "";
		// Elements are converted with String.valueOf, so null entries appear as "null"; the
		// separator goes only between elements.
		StringBuffer yield = new StringBuffer();
		for (int pos = 0; pos < len; pos++)
		{
			yield.append(String.valueOf(Array.get(a, pos)));
			if (pos < (len - 1))
				yield.append(separator);
		}
		return yield.toString();
	}

	//=========================================================================
	public static String[] splitString(Object src, String sep)
	{
		return splitStringLimit(src, sep, Integer.MAX_VALUE);
	}

	//=========================================================================
	public static String[] splitStringLimit(Object src, String sep, int max)
	{
		// src must be a String, and max caps the number of splits; whatever follows the last split
		// is kept as the final piece.
		String s = (String)src;
		List yield = new ArrayList();
		int len = s.length();
		int lastPos = 0;
		int pos = 0;
		// A null separator splits on runs of whitespace and drops leading and trailing whitespace.
		if (sep == null)
		{
			// The loop ends when the count reaches zero, so up to max words are split out
			// here and the rest becomes the final piece.
			while (lastPos < len && max > 0)
			{
				while (lastPos < len && Character.isWhitespace(s.charAt(lastPos)))
					lastPos++;
				if (lastPos < len)
				{
					pos = lastPos + 1;
					while (pos < len && !Character.isWhitespace(s.charAt(pos)))
						pos++;
					yield.add(s.substring(lastPos, pos));
					max--;
					lastPos = pos;
				}
			}
			// The remainder loses its leading whitespace but keeps internal and trailing
			// whitespace: "a b  c " with max 1 gives "a" and "b  c ".
			if ((lastPos < len) && (max >= 0))
			{
				while (lastPos < len && Character.isWhitespace(s.charAt(lastPos)))
					lastPos++;
				if (lastPos < len)
					yield.add(s.substring(lastPos));
			}
		}
		else
		{
			int sepLen = sep.length();
			// Matches are found left to right without overlap and the tail is always added, so
			// "a,,b" split on "," gives "a", "", "b", and a string with no separator yields itself
			// alone.
			while ((pos + sepLen <= len) && (max > 0))
			{
				if (s.regionMatches(pos, sep, 0, sepLen))
				{
					yield.add(s.substring(lastPos, pos));
					pos += sepLen;
					lastPos = pos;
					max--;
				}
				else
					pos++;
			}
			yield.add(s.substring(lastPos, len));
		}
		return (String[])yield.toArray(new String[yield.size()]);
	}

	//=========================================================================
	public static String replaceString(String s, String oldSep, String newSep)
	{
		return replaceStringLimit(s, oldSep, newSep, Integer.MAX_VALUE);
	}
  
	//=========================================================================
	public static String replaceStringLimit(String s, String oldSep, String newSep, int max)
	{
		// max limits how many occurrences are replaced, and with a null oldSep each run of
		// whitespace collapses into newSep.
		return joinArray(splitStringLimit(s, oldSep, max), newSep);
	}

	//=========================================================================
	public static String trimChars(String source, String chars)
	{
		// An empty set trims whitespace with String.trim, a single character is compared directly,
		// and a longer set tests membership with indexOf.
		switch (chars.length())
		{
			case 0:
				return source.trim();
			case 1:
				char trimChar = chars.charAt(0);
				int len = source.length();
				int pos = 0;
				while ((pos < len) && (source.charAt(pos) == trimChar))
					pos++;
				int lastPos = len - 1;
				// The pos <= lastPos check stops the back scan when the front scan consumed
				// everything, which yields an empty string.
				while ((pos <= lastPos) && (source.charAt(lastPos) == trimChar))
					lastPos--;
				return source.substring(pos, lastPos + 1);
		}
		int pos = 0, initPos;
		int len = source.length();
		while ((pos < len) && (chars.indexOf(source.charAt(pos)) >= 0))
			pos++;
		initPos = pos;
		pos = len - 1;
		// If the front scan consumed everything, initPos equals len and the result is the empty
		// substring(len, len).
		while ((pos > initPos) && (chars.indexOf(source.charAt(pos)) >= 0))
			pos--;
		return source.substring(initPos, pos + 1);
	}

	//=========================================================================
	public static String md5Hex(byte[] bytes)
	{
		if (digest == null)
			return null;
		else
		{
			// The lock keeps threads from interleaving the reset, the digest and the reuse of the
			// buffer.
			synchronized (digestBuffer)
			{
				digest.reset();
				byte[] hash = digest.digest(bytes);
				digestBuffer.getBuffer().setLength(0);
				for (int i = 0; i < hash.length; i++)
					digestBuffer.write(Integer.toHexString(1 << 8 | (0xff & hash[i])).substring(1));
				return digestBuffer.toString();
			}
		}
	}

	//=========================================================================
	public static String md5KeyUtf16(String s) throws UnsupportedEncodingException
	{
		// Hashes the string's UTF-16BE bytes and prefixes the hex digest with "y".
		return "y" + md5Hex(s.getBytes("UTF-16BE"));
	}

	//=========================================================================
	public static String safeHash(String source)
	{
		try
		{
			// Any exception produces an empty string instead of propagating.
			return md5KeyUtf16(source);
		}
		catch (Exception exc)
		{
			return "";
		}
	}

}
